package com.sylalor.sahih16;

/**
 * Lookup tables that map each enum constant's ordinal to a case number from 1 upward, so a switch
 * over these enums stays stable even if the constants are reordered.
 */
final class PlaybackSwitchMaps {
    /**
     * Sized by values().length, so every ordinal has a slot; ordinals with no case stay 0.
     */
    static final int[] $SwitchMap$com$muslim$sahih16$PlayOrder = new int[PlayMode.values().length];
    static final int[] $SwitchMap$com$muslim$sahih16$PlaylistResult;
    static final int[] $SwitchMap$com$muslim$sahih16$PlayerState;
    static final int[] $SwitchMap$com$muslim$sahih16$RepeatMode;

    static {
        // Each assignment is guarded separately: a constant missing at run time throws
        // NoSuchFieldError, and the other mappings are still filled in.
        try {
            $SwitchMap$com$muslim$sahih16$PlayOrder[PlayMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlayOrder[PlayMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$muslim$sahih16$PlaylistResult = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$muslim$sahih16$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$muslim$sahih16$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$muslim$sahih16$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$muslim$sahih16$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$muslim$sahih16$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$muslim$sahih16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
