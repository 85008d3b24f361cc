/*
 * Fluent setters store each tag and return the builder, and build passes whatever was set to
 * AudioMetadata.
 */
package com.sylalor.sahih16;

/**
 * Collects the tags read from a file into an AudioMetadata.
 */
public final class AudioMetadataBuilder {
    
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;
    
    public AudioMetadataBuilder setTitle(String value) {
        title = value;
        return this;
    }
    
    public AudioMetadataBuilder setArtist(String value) {
        artist = value;
        return this;
    }
    
    public AudioMetadataBuilder setAlbum(String value) {
        album = value;
        return this;
    }
    
    public AudioMetadataBuilder setYear(String value) {
        year = value;
        return this;
    }
    
    public AudioMetadataBuilder setDuration(String value) {
        duration = value;
        return this;
    }
    
    public AudioMetadataBuilder setGenre(String value) {
        genre = value;
        return this;
    }
    
    /**
     * Unset tags stay null, which AudioMetadata reads as missing, so a builder with nothing set
     * yields the empty result. The builder keeps its values, so build can be called again.
     */
    public AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
    
}
