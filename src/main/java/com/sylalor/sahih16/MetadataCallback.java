package com.sylalor.sahih16;

/**
 * Receives the tags read by a metadata task.
 */
public interface MetadataCallback {
    
    void onResult(AudioMetadata meta);
    
}
