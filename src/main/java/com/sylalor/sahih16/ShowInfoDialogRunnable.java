/*
 * Shows dialog 2 with track info taken only from the item's title and description, after removing
 * dialog 3 and clearing the old info. Artist, album, year and Shoutcast fields are set empty, and
 * showingTrackInfo is set.
 */
package com.sylalor.sahih16;

final class ShowInfoDialogRunnable implements Runnable {
    final Audio63233 activity;
    final AudioItem item;
    
    ShowInfoDialogRunnable(Audio63233 a, AudioItem i) {
        activity = a;
        item = i;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.scrollToTrackInfoTop();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
