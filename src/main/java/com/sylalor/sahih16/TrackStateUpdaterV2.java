package com.sylalor.sahih16;

/**
 * Runnable that shows the track info dialog with only title and URL, leaving the other fields
 * empty.
 */
final class TrackStateUpdaterV2 implements Runnable {
    final Audio63235 owner;
    final AudioItem item;

    TrackStateUpdaterV2(Audio63235 ownerParam, AudioItem itemParam) {
        owner = ownerParam;
        item = itemParam;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so it is not left under dialog 2.
        owner.removeDialog(3);
        Audio63235.access$4400(owner);
        Audio63235.access$5100(owner);
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.getUrl();
        Audio63235.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
