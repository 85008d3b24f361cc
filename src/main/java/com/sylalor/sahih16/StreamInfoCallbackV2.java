/*
 * Turns stream server statistics for one item into the owner's track-info fields, removing dialog
 * 3 first and showing dialog 2 last. With usable info, the title gets the current song appended
 * and trackInfoShoutcast gets a multi-line status and listener summary. Otherwise only the item
 * title is used and the summary is empty.
 */
package com.sylalor.sahih16;

final class StreamInfoCallbackV2 implements StreamInfoListener {
    final Audio63235 owner;
    final AudioItem item;

    StreamInfoCallbackV2(Audio63235 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamInfo streamInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The check against StreamInfo.empty() compares references, not equals, and null also
        // takes the fallback branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (streamInfo.getCurrentSong().length() > 0) {
                // Example: item title Radio and current song Track A give Radio, two line
                // separators, then Track A. An empty song leaves the title alone.
                owner.trackInfoTitle = item.getTitle() + nl + nl + streamInfo.getCurrentSong();
            } else {
                owner.trackInfoTitle = item.getTitle();
            }
            String status;
            // Any non-zero status counts as online.
            if (streamInfo.getStatus() != 0) {
                status = owner.getString(R.string.metadata_status_online);
            } else {
                status = owner.getString(R.string.metadata_status_offline);
            }
            String listenerInfo = owner.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners());
            String peakListeners = owner.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners());
            String maxListeners = owner.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners());
            String bitrate = owner.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
            // Lines are joined with the platform line separator in this order: status, current and
            // unique listeners, peak, max, then bitrate.
            StringBuilder text = new StringBuilder();
            text.append(status).append(nl).append(listenerInfo).append(nl).append(peakListeners)
                    .append(nl).append(maxListeners).append(nl).append(bitrate);
            owner.trackInfoShoutcast = text.toString();
        } else {
            owner.trackInfoTitle = item.getTitle();
            owner.trackInfoShoutcast = "";
        }
        // Artist, album and year are empty in both branches; only title, summary and description
        // carry content here.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.getDescription();
        owner.showingTrackInfo = true;
        owner.scrollToTrackInfoTop();
        owner.showDialog(2);
    }
}
