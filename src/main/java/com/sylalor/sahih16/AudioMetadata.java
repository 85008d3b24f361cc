package com.sylalor.sahih16;

/**
 * The tags of an audio file; a missing tag is null.
 */
public final class AudioMetadata {
    
    /**
     * Built with every tag null and shared by every empty() call.
     */
    private static final AudioMetadata EMPTY = new AudioMetadataBuilder().build();
    
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;
    
    /**
     * Package-private, so instances come from AudioMetadataBuilder.
     */
    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }
    
    /** The shared result of a file whose tags could not be read. */
    public static AudioMetadata empty() {
        return EMPTY;
    }
    
    public String getArtist() {
        return artist;
    }
    
    public String getAlbum() {
        return album;
    }
    
    public String getYear() {
        return year;
    }
    
}
