package com.sylalor.sahih16;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The track list: one row of the screen's row layout per playlist item, showing its title
 * (android.R.id.text1) and description (text2). The current row is activated, its title bold and
 * marked with a play icon while playing or preparing and a pause icon while paused.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row for the new playlist; null shows an empty list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the playlist is shuffled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled completely: text, style, icon and activation are all set each
		// time, so nothing carries over from its last position.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView description = (TextView) row.findViewById(android.R.id.text2);

		// A row layout without text1 or text2 is allowed; the missing view is skipped.
		if (title != null) {
			title.setText(item != null ? item.getTitle() : "");
			title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
			// 0 clears any icon left from an earlier use of the row.
			int icon = 0;
			if (current) {
				PlayerState state = playlist.getPlayerState();
				if (state == PlayerState.Playing || state == PlayerState.Preparing) {
					icon = R.drawable.ic_media_play;
				} else if (state == PlayerState.Paused) {
					icon = R.drawable.ic_media_pause;
				}
			}
			title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		if (description != null) {
			description.setText(item != null ? item.getDescription() : "");
		}
		row.setActivated(current);
		return row;
	}
}
