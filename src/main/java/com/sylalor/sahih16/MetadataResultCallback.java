/*
 * Fills the activity's track-info fields from extracted metadata and shows dialog 2, after
 * removing dialog 3 and clearing the old info. Title and description come from the item. A null
 * result leaves artist, album and year empty, and the Shoutcast field is set empty.
 */
package com.sylalor.sahih16;

final class MetadataResultCallback implements MetadataCallback {
    final Audio63233 activity;
    final AudioItem item;
    
    MetadataResultCallback(Audio63233 a, AudioItem i) {
        activity = a;
        item = i;
    }
    
    @Override
    public void onResult(AudioMetadata meta) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.getTitle();
        if (meta != null) {
            activity.trackInfoArtist = meta.getArtist();
            activity.trackInfoAlbum = meta.getAlbum();
            activity.trackInfoYear = meta.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.scrollToTrackInfoTop();
        activity.showDialog(2);
    }
}
