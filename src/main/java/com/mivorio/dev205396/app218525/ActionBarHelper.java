package com.mivorio.dev205396.app218525;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar set-up, theme slot, titles and common menu items (about, settings) shared by
 * every screen.
 */
final class ActionBarHelper {

    /**
     * The theme slot of the calling screen: 0, the app's only theme, which the manifest sets.
     */
    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * Slot 0 is already in force, so there is nothing to apply.
     */
    static void applyTheme(int id) {
    }

    static void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    static void applyTitle(ActionBar actionBar) {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * The title of the calling screen, handed to the screens it opens.
     */
    static String getActivityTitle(Activity activity, int themeId) {
        return activity.getTitle().toString();
    }

    static void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.common_menu, menu);
    }

    /**
     * About opens dialog 0, the About dialog of every screen; settings opens the settings screen.
     * @return true if the item was one of the common items.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                activity.showDialog(0);
                return true;
            case R.id.settings:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return true;
            default:
                return false;
        }
    }
}
