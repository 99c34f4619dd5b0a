package com.mivorio.dev205396.app218525;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The launcher: lists the app's screens with their titles and icons; a tap opens the screen, or
 * the store link for the last entry.
 */
public class HomeActivity extends SherlockListActivity {

    /**
     * The screen of each entry, in the order of R.array.activity_titles and R.array.activity_icons;
     * null marks the store link.
     */
    private static final String[] SCREENS = {
        "Youtube31388", "Youtube31390", "Youtube31391", "Youtube31470", "Youtube31671",
        "Youtube31754", "Youtube32081", "Youtube32339", "Youtube32443", "Youtube32642",
        "Gallery13398", null
    };

    private AsyncDrawableLoader iconLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.startSession(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar);
            ActionBarHelper.applyTitle(actionBar);
        }

        iconLoader = AsyncDrawableLoader.create(this);
        setListAdapter(new EntryAdapter(this, getResources().getStringArray(R.array.activity_titles)));

        AppInitializer.initialize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.trackActivity(this, "Home");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (SCREENS[position] == null) {
            new Market6757().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is the About dialog.
        if (id == 0) {
            return AboutDialogs.createAboutDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            AboutDialogs.updateAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.inflateMenu(getSupportMenuInflater(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * A row per entry: its icon, loaded in the background, and its title.
     */
    private final class EntryAdapter extends ArrayAdapter<String> {

        EntryAdapter(Context context, String[] titles) {
            super(context, R.layout.home_list_row, R.id.home_row_title, titles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) row.findViewById(R.id.home_row_icon);
            // The tag tells the callback whether the row still shows this entry when the icon arrives.
            icon.setTag(position);
            Drawable d = iconLoader.loadIcon(position, new TagCheckingCallback(icon, position));
            icon.setImageDrawable(d);
            return row;
        }
    }
}
