package com.sylalor.sahih16;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    /**
     * Returns the versionName of this app's own package, or an empty string when the package
     * manager throws NameNotFoundException.
     */
    private static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return versionName;
    }

    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The themed wrapper is used both to inflate the view and to build the dialog, so the
        // layout and the dialog frame share the AboutDialog style. The title and all strings still
        // come from the plain context.
        Context dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View rootView = View.inflate(dialogContext, R.layout.about_dialog, null);
        TextView textView = (TextView)rootView.findViewById(R.id.app_version);
        // Each view lookup is null-checked, so a layout that lacks any of these ids still yields a
        // dialog with the remaining fields filled.
        if (textView != null) {
            textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        }
        textView = (TextView)rootView.findViewById(R.id.app_developer);
        if (textView != null) {
            textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView)rootView.findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
        }
        textView = (TextView)rootView.findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }
        // The separator is made visible, while the three andromo views, the custom text and the
        // analytics notice are set to GONE whenever they exist in the layout.
        View view = rootView.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = rootView.findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = rootView.findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = rootView.findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        textView = (TextView)rootView.findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
		Analytics.isEnabled();
		view = rootView.findViewById(R.id.analytics_notice);
		if (view != null) {
		  view.setVisibility(View.GONE);
	    }
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return (new AlertDialog.Builder(dialogContext)).setTitle(title).setView(rootView).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }
}
