/*
 * Reads the launcher entries from the manifest and checks that they are exactly the three screens,
 * in manifest order. It then starts each screen with the placeholder HTTP server running and
 * compares the list rows' text1 with the screen's own resource arrays. Resource names are built
 * from the screen's simple class name, e.g. Audio63234 reads Audio63234_track_titles and
 * Audio63234_track_types.
 */
package com.sylalor.sahih16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each launcher entry of the manifest opens its screen with its placeholder tracks listed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void eachLauncherScreenListsItsTracks() throws Exception {
		Host host = new Host();
		HttpServer server = host.servePlaceholders();
		try {
			List<String> screens = StartRunner.launcherActivities();
			assertEquals(Arrays.asList("com.sylalor.sahih16.Audio63233", "com.sylalor.sahih16.Audio63234",
					"com.sylalor.sahih16.Audio63235"), screens);
			for (String name : screens) {
				Activity activity = host.start(Class.forName(name).asSubclass(Activity.class));
				String screen = activity.getClass().getSimpleName();
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				List<String> rows = new ArrayList<String>();
				// Each row view is made fresh from the adapter, without laying out the list.
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
				}
				String[] titles = activity.getResources().getStringArray(
						activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
				String[] types = activity.getResources().getStringArray(
						activity.getResources().getIdentifier(screen + "_track_types", "array", activity.getPackageName()));
				List<String> expected = new ArrayList<String>();
				for (int i = 0; i < titles.length; i++) {
					// The remote playlist entry is expanded into the track it lists.
					expected.add(types[i].equals("playlist") ? "Remote tone" : titles[i]);
				}
				// The screen name is the failure message, so a mismatch shows which screen failed.
				assertEquals(screen, expected, rows);
				assertTrue(activity.getTitle().length() > 0);
			}
		} finally {
			server.stop(0);
		}
	}
}
