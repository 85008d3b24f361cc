package com.sylalor.sahih16;

/**
 * Ordinal-to-case tables for switches over these enums; slots for ordinals without a case stay 0.
 */
final class PlaybackSwitchMapsV2 {
    static final int[] $SwitchMap$com$muslim$sahih16$PlayOrder = new int[PlayMode.values().length];
    static final int[] $SwitchMap$com$muslim$sahih16$PlaylistResult;
    static final int[] $SwitchMap$com$muslim$sahih16$PlayerState;
    static final int[] $SwitchMap$com$muslim$sahih16$RepeatMode;

    static {
        // A separate try for each constant means one missing constant does not leave the rest
        // unmapped.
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
