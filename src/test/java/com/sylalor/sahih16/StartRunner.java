package com.sylalor.sahih16;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part. Reads the launcher entries from the manifest, starts each
 * screen under Robolectric (with AudioService bound and the services it starts run) and prints its title and list rows. Run with
 * mvn -q test -Dtest=StartRunner (surefire leaves it out otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
	/**
	 * Launcher activity class names in manifest order. The path is relative, so the working
	 * directory must be the module root.
	 */
	static List<String> launcherActivities() throws Exception {
		String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		List<String> names = new ArrayList<String>();
		// Only entries whose android:name is the first attribute and starts with a dot are
		// matched. Group 2 is everything up to the closing tag, which is where the intent filters
		// sit.
		Matcher m = Pattern.compile("<activity\\s+android:name=\"\\.(\\w+)\"(.*?)</activity>", Pattern.DOTALL).matcher(manifest);
		while (m.find()) {
			if (m.group(2).contains("android.intent.category.LAUNCHER")) {
				names.add("com.sylalor.sahih16." + m.group(1));
			}
		}
		return names;
	}

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// This machine serves the placeholder data's remote addresses while the screens run.
		com.sun.net.httpserver.HttpServer server = host.servePlaceholders();
		for (String name : launcherActivities()) {
			Activity activity = host.start(Class.forName(name).asSubclass(Activity.class));
			System.out.println("== " + name + ": " + activity.getTitle());
			ListView list = (ListView) activity.findViewById(android.R.id.list);
			ListAdapter adapter = list.getAdapter();
			// A screen with no adapter prints only its title.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				android.view.View row = adapter.getView(i, null, list);
				// Each row must hold both a text1 and a text2 view. If either is missing, getText
				// is called on null and fails.
				System.out.println("  " + (i + 1) + ". " + ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText()
						+ " - " + ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText());
			}
		}
		server.stop(0);
	}
}
