package com.sylalor.sahih16;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

final class ActivityUtil {
	static final int DIALOG_ABOUT_ID = 0;

	private ActivityUtil() {
	}

	/** The theme the manifest gives the screen (or the application's theme when the screen has none). */
	static int getThemeIndex(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	static void configureActionBar(ActionBar bar, boolean homeAsUp, int displayOptions) {
		bar.setDisplayOptions(displayOptions);
		// This runs after setDisplayOptions, so homeAsUp overrides any DISPLAY_HOME_AS_UP bit that
		// displayOptions carried.
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar bar, int themeIndex) {
		bar.setTitle(getAppTitle(activity, themeIndex));
		applyActionBarTheme(bar, themeIndex);
	}

	/** Gives the action bar the background of the theme's action bar style. */
	static void applyActionBarTheme(ActionBar bar, int themeIndex) {
		// A theme id of 0 means there is no theme to read from, so the bar is left unchanged.
		if (bar == null || themeIndex == 0) {
			return;
		}
		Context context = bar.getThemedContext();
		TypedArray a = context.obtainStyledAttributes(themeIndex, new int[] { android.R.attr.actionBarStyle });
		int style = a.getResourceId(0, 0);
		// Each TypedArray is recycled as soon as its value is read, before the next
		// obtainStyledAttributes call.
		a.recycle();
		if (style == 0) {
			return;
		}
		a = context.obtainStyledAttributes(style, new int[] { android.R.attr.background });
		Drawable background = a.getDrawable(0);
		a.recycle();
		if (background != null) {
			bar.setBackgroundDrawable(background);
		}
	}

	static String getAppTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	/** Answers the default options menu; false for an item it does not handle. */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(DIALOG_ABOUT_ID);
			return true;
		}
		return false;
	}
}
