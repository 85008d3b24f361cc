package com.sylalor.sahih16;

/**
 * The status a live stream's server reports: listeners, status (0 is offline), bitrate and the
 * song now playing.
 */
public final class StreamInfo {
    
    /**
     * Zero counts, status 0 (offline) and an empty song.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    
    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String currentSong;
    
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }
    
    /** The shared instance for a status that could not be read; callers compare by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }
    
    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song"; the song may itself
     * hold commas. Returns empty() for anything else.
     */
    static StreamInfo parse(String line) {
        // A limit of 7 keeps further commas in the song: "3,1,9,100,40,128,A, B" gives the song
        // "A, B".
        String[] parts = line.trim().split(",", 7);
        // Fewer than seven fields gives EMPTY.
        if (parts.length == 7) {
            try {
                // Spaces around each number are allowed; a non-integer field gives EMPTY.
                return new StreamInfo(Integer.parseInt(parts[0].trim()),
                                      Integer.parseInt(parts[1].trim()),
                                      Integer.parseInt(parts[2].trim()),
                                      Integer.parseInt(parts[3].trim()),
                                      Integer.parseInt(parts[4].trim()),
                                      Integer.parseInt(parts[5].trim()),
                                      parts[6].trim());
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Always the shared instance, so callers can test the result with == empty().
        return EMPTY;
    }
    
    public int getCurrentListeners() {
        return currentListeners;
    }
    
    public int getStatus() {
        return status;
    }
    
    public int getPeakListeners() {
        return peakListeners;
    }
    
    public int getMaxListeners() {
        return maxListeners;
    }
    
    public int getUniqueListeners() {
        return uniqueListeners;
    }
    
    public int getBitrate() {
        return bitrate;
    }
    
    public String getCurrentSong() {
        return currentSong;
    }
    
}
