/*
 * Builds the app's about dialog from a themed layout, filling in the app version, developer and
 * blurb text, making the logo and banner open a website, and showing the analytics notice only
 * when analytics is turned on. The activity creates it through createAboutDialog and calls
 * updateAnalyticsNotice each time the dialog is shown, so the notice follows the current setting.
 */
package com.mivorio.dev205396.app218525;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

final class AboutDialogs {
    /**
     * Returns "" when the package can't be found, so the version text is still formatted with an
     * empty version.
     */
    private static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
            		context.getPackageName(), PackageManager.GET_META_DATA);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    static AlertDialog createAboutDialog(final Context context) {
    	String title = String.format("About %s", context.getString(R.string.app_name));

    	// The layout and the builder both use this themed wrapper, so the dialog and its views get
    	// the AboutDialog style.
    	Context wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
    	View view = View.inflate(wrapper, R.layout.about_dialog, null);

    	TextView app_version = (TextView) view.findViewById(R.id.app_version);
        if(app_version != null) {
        	String version = getAppVersion(context);
        	app_version.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, version)));
        }

        TextView app_developer = (TextView) view.findViewById(R.id.app_developer);
        if (app_developer != null) {
            // Needed so that links in the HTML text respond to taps.
            app_developer.setMovementMethod(LinkMovementMethod.getInstance());
	    	app_developer.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by_as_link)));
	    	app_developer.setVisibility(View.VISIBLE);
        }

        // Shared by the logo and the banner; a device with no activity able to open the link gets
        // a toast instead of a crash.
        View.OnClickListener logoClick = new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
	    		try {
	    			UrlLauncher.openUrl(context, "http://www.appmaker.example/?utm_source=about&utm_medium=app&utm_campaign=app_about");
	    		} catch (ActivityNotFoundException e) {
	    			Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT).show();
	    		}
			}
        };
        // Every view lookup is null-checked, so the dialog still builds from layouts that lack any
        // of these views.
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.GONE);
        }

        TextView blurbText = (TextView) view.findViewById(R.id.about_mivorio);
        if(blurbText != null) {
        	blurbText.setMovementMethod(LinkMovementMethod.getInstance());
	    	blurbText.setText(Html.fromHtml(context.getString(R.string.about_dialog_mivorio_blurb)));
        }
    	
        View logoView = view.findViewById(R.id.mivorio_logo);
        if(logoView != null) {
        	logoView.setOnClickListener(logoClick);
        }
        
        View bannerView = view.findViewById(R.id.mivorio_banner);
        if(bannerView != null) {
        	bannerView.setOnClickListener(logoClick);
        }

        View notice = view.findViewById(R.id.analytics_notice);
        if(notice != null) {
        	notice.setVisibility(AnalyticsHelper.loadEnabled(context) ? View.VISIBLE : View.GONE);
        }
       
        AnalyticsHelper.trackAdEvent("About Dialog", "Shown");
        return new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Leaves the notice as it is when analytics is disabled as a whole; otherwise shows or hides
     * it based on the saved setting.
     */
    static void updateAnalyticsNotice(Dialog dialog) {
    	if(AnalyticsHelper.isEnabled()) {
	        final View notice = dialog.findViewById(R.id.analytics_notice);
	        if(notice != null) {
	        	notice.setVisibility(AnalyticsHelper.loadEnabled(dialog.getContext()) ? View.VISIBLE : View.GONE);
	        }
    	}
    }
}
