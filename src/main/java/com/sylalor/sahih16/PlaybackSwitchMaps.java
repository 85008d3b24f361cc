/*
 * Holds four lookup tables, one per enum, each indexed by a constant's ordinal and holding a case
 * number starting at 1. Each table is sized from values(), so any constant not listed keeps the
 * default 0. Every assignment sits in its own try block catching NoSuchFieldError. A listed
 * constant missing at run time therefore leaves its slot at 0 instead of failing class
 * initialisation.
 */
package com.sylalor.sahih16;

final class PlaybackSwitchMaps {
    static final int[] PLAY_MODE_CASES = new int[PlayMode.values().length];
    static final int[] PLAYLIST_STATUS_CASES;
    static final int[] PLAYER_STATE_CASES;
    static final int[] REPEAT_MODE_CASES;

    static {
        try {
            PLAY_MODE_CASES[PlayMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAY_MODE_CASES[PlayMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        PLAYLIST_STATUS_CASES = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        PLAYER_STATE_CASES = new int[PlayerState.values().length];
        try {
            // Example: whatever ordinal Paused has, its slot reads 4, and any player state not
            // listed here reads 0.
            PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        REPEAT_MODE_CASES = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
