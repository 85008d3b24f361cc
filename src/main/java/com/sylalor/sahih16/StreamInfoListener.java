package com.sylalor.sahih16;

/**
 * Receives the status read from a live stream's server.
 */
public interface StreamInfoListener {
    
    /**
     * Compare info with StreamInfo.empty() by identity to detect an unread status.
     */
    void onInfoReceived(StreamInfo info);
    
}
