/*
 * Drives the player screens under Robolectric, with ShadowMediaPlayer in place of real media. Each
 * test starts a screen through the shared Host, taps rows or buttons and advances the main looper
 * clock. It then checks both the AudioService state and what the screen's views show. The
 * before-method makes every source last ten seconds, so a test reaches a track end or progress
 * ticks just by idling the looper; a test may swap that provider before starting its screen.
 * tapRow, click and play each end with host.settle(), so assertions run after that step.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screens' controls, with ShadowMediaPlayer as the media device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Length of every shadow source in milliseconds. Tests pass a track end with DURATION / 1000 +
	 * 1, which is 11 seconds against a 10-second track.
	 */
	private static final int DURATION = 10000;

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Host.
	 */
	private final Host host = new Host();
	/**
	 * Taken from the Host by start, or by bind in the rotation test; it stays null until then, and
	 * tests read player state, position and duration from it.
	 */
	private AudioService service;

	/**
	 * Runs before each test, so a test that installs its own media info provider replaces this one
	 * before it starts a screen.
	 */
	@Before
	public void mediaDevice() {
		// Every source plays for ten seconds and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Asset sources are named by their offset: the default naming reads FileDescriptor's
		// private field, which the module system closes.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/**
	 * The service is read only after the screen has started, so the test holds the instance the
	 * Host has once the screen is up.
	 */
	private <T extends SherlockListActivity> T start(Class<T> screen) {
		T activity = host.start(screen);
		service = host.service(AudioService.class);
		return activity;
	}

	/**
	 * performItemClick needs a row view, so getView builds a fresh one for the position; the
	 * position doubles as the row id.
	 */
	private void tapRow(SherlockListActivity activity, int position) {
		ListView list = activity.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	private void click(SherlockListActivity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	/** Lets the given playing time pass, running what falls due. */
	private void play(long seconds) {
		// Moves the paused main looper clock forward by the given seconds and runs every message
		// that falls due in that span, including the screen's one-second ticks and the player's
		// completion.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		host.settle();
	}

	private static int visibility(SherlockListActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static String text(SherlockListActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Audio63233 lists "Second tone" at row 1; the tap must start the service, switch the buttons
	 * and update the screen's own playlist copy.
	 */
	@Test
	public void rowTapPlaysThatTrackAndControlsFollow() {
		Audio63233 activity = start(Audio63233.class);

		tapRow(activity, 1);

		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Second tone", service.getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
		assertEquals(View.GONE, visibility(activity, R.id.play));
		assertEquals("Second tone", text(activity, R.id.track_title));
		assertEquals(PlayerState.Playing, activity.playlist.getPlayerState());
		assertEquals(1, activity.playlist.getCurrentIndex());
		// The 10000 ms DURATION formatted as minutes and seconds.
		assertEquals("0:10", text(activity, R.id.time_total));

		// The current time ticks once a second while playing.
		play(3);
		int progress = activity.seekBar.getProgress();
		// Three seconds of looper time must have run at least two one-second ticks, so the bar
		// holds at least 2000 ms; on failure the message shows the real value.
		assertTrue(String.valueOf(progress), progress >= 2000);
		// Whatever tick the bar stopped on, the current-time label must show that same value.
		assertEquals(TimeFormatter.formatTime(progress), text(activity, R.id.time_current));
	}

	/**
	 * Two seconds are played on row 0 of Audio63234 before pausing, which gives the resume check a
	 * known position.
	 */
	@Test
	public void pauseShowsPlayAndBlinksThenPlayResumes() {
		Audio63234 activity = start(Audio63234.class);
		tapRow(activity, 0);
		play(2);

		click(activity, R.id.pause);

		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		assertEquals(View.GONE, visibility(activity, R.id.pause));
		// Visibility right after the pause: it must differ 500 ms later and match again after
		// another 500 ms, so the label flips every half second.
		int shown = visibility(activity, R.id.time_current);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(shown != visibility(activity, R.id.time_current));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(shown, visibility(activity, R.id.time_current));

		click(activity, R.id.play);

		// The paused track goes on where it was, and the blinking ends with the time shown.
		assertEquals(PlayerState.Playing, service.getPlayerState());
		int position = service.getCurrentPosition();
		// The two seconds played before the pause put the position at 2000 or more. It must also
		// stay under 2500, although a full second of looper time passed while paused, so paused
		// time did not count.
		assertTrue(String.valueOf(position), position >= 2000 && position < 2500);
		// 1500 ms is three half-second steps, so a blink still running would leave the label
		// flipped; it must be visible.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));
		assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
	}

	/**
	 * No row was tapped, so the play button has no current track and falls back to index 0.
	 */
	@Test
	public void playButtonWithNoCurrentTrackPlaysTheFirst() {
		Audio63234 activity = start(Audio63234.class);

		click(activity, R.id.play);

		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(0, activity.playlist.getCurrentIndex());
		assertEquals("First tone", text(activity, R.id.track_title));
	}

	@Test
	public void rotationKeepsThePausedTrackAndTheStatusText() {
		// The service is bound first because this test builds the activity itself with an
		// ActivityController, which it needs in order to call recreate.
		service = host.bind(AudioService.class);
		ActivityController<Audio63233> controller = Robolectric.buildActivity(Audio63233.class).setup();
		host.settle();
		tapRow(controller.get(), 1);
		click(controller.get(), R.id.pause);
		// A custom status text set before rotation; after recreate it must be shown instead of a
		// title derived from the track.
		controller.get().setTrackTitle("Status");

		// recreate tears down the activity and builds a new one from its saved state, so the test
		// must fetch the new instance from controller.get() afterwards.
		controller.recreate();
		host.settle();
		Audio63233 activity = controller.get();

		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(1, activity.playlist.getCurrentIndex());
		assertEquals("Status", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		int shown = visibility(activity, R.id.time_current);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The new instance picks the paused blinking back up: the label's visibility flips within
		// half a second.
		assertTrue(shown != visibility(activity, R.id.time_current));
		// On the way the list position and player state went to the preferences.
		assertEquals("Paused", activity.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
	}

	/**
	 * Four seconds are played first, so the reset to zero cannot pass by accident.
	 */
	@Test
	public void stopMenuItemResetsSeekBarAndTime() {
		Audio63233 activity = start(Audio63233.class);
		tapRow(activity, 0);
		play(4);

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();

		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals(0, activity.seekBar.getProgress());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		// Once stopped, the service reports -1 as its position while the bar shows 0.
		assertEquals(-1, service.getCurrentPosition());
	}

	/**
	 * Row 1 is the last row of Audio63233 here, so next has nowhere to go while repeat is off.
	 */
	@Test
	public void nextAtLastTrackStopsWhenRepeatIsOff() {
		Audio63233 activity = start(Audio63233.class);
		tapRow(activity, 1);

		click(activity, R.id.next);

		assertEquals(PlayerState.Stopped, service.getPlayerState());
		// The screen keeps the last index even though playback stopped.
		assertEquals(1, activity.playlist.getCurrentIndex());
	}

	@Test
	public void nextAtLastTrackWrapsWhenRepeatingAll() {
		Audio63233 activity = start(Audio63233.class);
		// Each tap of the repeat box steps the mode. Other tests here show the order OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF, so two taps from the start give ALL_TRACKS.
		click(activity, R.id.indicator_repeat_box);
		click(activity, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tapRow(activity, 1);

		click(activity, R.id.next);

		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("First tone", service.getCurrentItem().getTitle());
		assertEquals("First tone", text(activity, R.id.track_title));
	}

	/**
	 * Audio63234's rows are, in order, "First tone", "Second tone" and "Remote tone"; this test
	 * walks from the first to the last.
	 */
	@Test
	public void trackEndMovesOnAsTheRepeatModeSays() {
		Audio63234 activity = start(Audio63234.class);
		tapRow(activity, 0);

		// Repeat off: the end of the first track starts the second.
		play(DURATION / 1000 + 1);
		// Eleven seconds passes the ten-second end of the first track, so the completion has moved
		// play to row 1.
		assertEquals("Second tone", service.getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// Repeating the current track: its end starts it again.
		click(activity, R.id.indicator_repeat_box);
		// One tap put the mode at ONE_TRACK, so the end of "Second tone" starts it again rather
		// than moving to row 2.
		play(DURATION / 1000 + 1);
		assertEquals("Second tone", service.getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, service.getPlayerState());
		// A position below DURATION shows the track restarted rather than sitting at its end.
		assertTrue(service.getCurrentPosition() < DURATION);

		// Repeat off again at the last track: its end stops playback.
		click(activity, R.id.indicator_repeat_box);
		click(activity, R.id.indicator_repeat_box);
		// A manual next moves from row 1 to row 2, the last row, so its end has no next track
		// under OFF.
		click(activity, R.id.next);
		assertEquals("Remote tone", service.getCurrentItem().getTitle());
		play(DURATION / 1000 + 1);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
	}

	@Test
	public void seekBarDragSeeksThePlayer() {
		Audio63233 activity = start(Audio63233.class);
		tapRow(activity, 0);
		SeekBar seekBar = activity.seekBar;

		// Calls the screen's listener directly with fromUser set to true, as a drag would; 7000 ms
		// falls inside the ten-second track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		// Runs only what is due now, without moving the clock, so no tick can shift the position
		// past 7000 ms.
		ShadowLooper.idleMainLooper();

		assertEquals(7000, service.getCurrentPosition());
		assertEquals("0:07", text(activity, R.id.time_current));
		assertEquals(7000, seekBar.getProgress());
	}

	@Test
	public void sourceThatFailsToPrepareGivesErrorAndStopped() throws Exception {
		// Robolectric makes setDataSource throw this IOException for that exact URI, which is row
		// 2 of Audio63234.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote_tone.wav"),
				new IOException("connection refused"));
		Audio63234 activity = start(Audio63234.class);

		tapRow(activity, 2);

		assertEquals(PlayerState.Stopped, service.getPlayerState());
		Intent error = null;
		// Scans every broadcast the application sent and keeps the last ERROR one.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.sylalor.sahih16.broadcast.ERROR".equals(sent.getAction())) {
				error = sent;
			}
		}
		String message = error.getStringExtra("com.sylalor.sahih16.extra.ERROR_MESSAGE");
		assertTrue(message, message.contains("Remote tone") && message.contains("connection refused"));
		// The screen puts the error message in the title field.
		assertEquals(message, text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play));
		// Nothing was prepared, so the service reports -1 for the duration.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void playerErrorGivesErrorAndStopped() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			// The shadow player raises an error half a second into playback, so play(1) passes it.
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		Audio63233 activity = start(Audio63233.class);

		tapRow(activity, 0);
		play(1);

		assertEquals(PlayerState.Stopped, service.getPlayerState());
		// The title field shows a message built from the failing track's title.
		assertTrue(text(activity, R.id.track_title).startsWith("Unable to play First tone"));
	}
}
