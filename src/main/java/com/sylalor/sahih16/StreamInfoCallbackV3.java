/*
 * Turns fetched metadata for one item into the owner's track-info fields after removing dialog 3
 * and clearing old info. Title and description come from the item; artist, album and year come
 * from the metadata, or are empty strings when it is null. It then shows dialog 2.
 */
package com.sylalor.sahih16;

final class StreamInfoCallbackV3 implements MetadataCallback {
    final Audio63235 owner;
    final AudioItem item;

    StreamInfoCallbackV3(Audio63235 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioMetadata metaData) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.getTitle();
        if (metaData != null) {
            owner.trackInfoArtist = metaData.getArtist();
            owner.trackInfoAlbum = metaData.getAlbum();
            owner.trackInfoYear = metaData.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.showingTrackInfo = true;
        owner.scrollToTrackInfoTop();
        owner.showDialog(2);
    }
}
