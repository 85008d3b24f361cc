package com.sylalor.sahih16;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

final class ActionBarStyler {
	/**
	 * The action bar display options for a kind of screen: a "list" screen is a top screen and
	 * shows home and title; any other kind also offers home as up.
	 */
	int getStyle(Context context, String name) {
		int options = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
		// A null name is not "list" either, so it also gets home as up.
		return "list".equals(name) ? options : options | ActionBar.DISPLAY_HOME_AS_UP;
	}
}
