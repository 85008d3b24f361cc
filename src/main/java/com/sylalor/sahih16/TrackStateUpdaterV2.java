/*
 * Shows track info for one item without any fetched metadata. It removes dialog 3 and calls
 * clearTrackInfo and scrollToTrackInfoTop before filling fields. Only title and description come
 * from the item, and artist, album, year and summary are empty. It marks the info as shown and
 * opens dialog 2.
 */
package com.sylalor.sahih16;

final class TrackStateUpdaterV2 implements Runnable {
    final Audio63235 owner;
    final AudioItem item;

    TrackStateUpdaterV2(Audio63235 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.scrollToTrackInfoTop();
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
