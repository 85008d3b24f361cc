/*
 * Turns a stream status result into the Audio63233 track-info dialog. It removes dialog 3, clears
 * the old info, fills the fields and shows dialog 2. A usable result adds the current song under
 * the title and a multi-line status block in trackInfoShoutcast. A null or StreamInfo.empty()
 * result shows only the item's title and description.
 */
package com.sylalor.sahih16;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio63233 activity;
    final AudioItem item;
    
    StreamInfoCallback(Audio63233 a, AudioItem i) {
        activity = a;
        item = i;
    }
    
    @Override
    public void onInfoReceived(StreamInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();    
        // The test uses != against StreamInfo.empty(), so it excludes that exact instance, not an
        // equal copy.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0) {
                // A non-empty song name is placed after a blank line: for example, the title, an
                // empty line, then the song.
                activity.trackInfoTitle = item.getTitle() + newLine
                        + newLine + info.getCurrentSong();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line, joined by the platform line
            // separator.
            activity.trackInfoShoutcast = (info.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + newLine
                    + activity.getString(R.string.metadata_current_listeners,
                                        info.getCurrentListeners(),
                                        info.getUniqueListeners())
                    + newLine
                    + activity.getString(R.string.metadata_peak_listeners,
                                         info.getPeakListeners())
                    + newLine
                    + activity.getString(R.string.metadata_max_listeners,
                                         info.getMaxListeners())
                    + newLine
                    + activity.getString(R.string.metadata_bitrate,
                                         info.getBitrate());
        }
        else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.scrollToTrackInfoTop();
        activity.showDialog(2);
    }
}
