package com.sylalor.sahih16;

/**
 * Runnable that shows the track info dialog with only the item's title and URL, and empty artist,
 * album, year and stream fields.
 */
final class TrackStateUpdater implements Runnable {
    final Audio63234 owner;
    final AudioItem item;

    TrackStateUpdater(Audio63234 ownerParam, AudioItem itemParam) {
        owner = ownerParam;
        item = itemParam;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so it never stays open beneath dialog 2.
        owner.removeDialog(3);
        Audio63234.access$4400(owner);
        Audio63234.access$5100(owner);
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoUrl = item.getUrl();
        Audio63234.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
