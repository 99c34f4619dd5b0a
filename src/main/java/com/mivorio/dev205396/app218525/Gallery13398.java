/*
 * Full-screen photo viewer that pages through a fixed list of asset images named in the
 * Gallery13398_photo_files string array. onCreate wires a PhotoPagerAdapter into the
 * PhotoViewPager, and the adapter builds one PhotoViewerFragment per page from parallel file,
 * title and caption arrays. The page listener methods keep each visible fragment's caption in step
 * with the shared captionVisible flag and refresh the share intent. Sharing hands out content URIs
 * served by FileAssetProvider. Setting a wallpaper streams the asset into WallpaperManager, and
 * wallpaperPending lets WallpaperReceiver confirm success with a toast. Lifecycle methods drive
 * analytics sessions and banner and interstitial ads.
 */
package com.mivorio.dev205396.app218525;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery13398 extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener {

    // Data
    private boolean hasStartIndex = false;

    /**
     * Gates the wallpaper items in both menus, and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = true;

    /**
     * Gates the share menu item, the share context item and createShareIntent, which returns null
     * when this is false.
     */
    private boolean shareEnabled = true;

    /**
     * Caption state for a fresh start. While it is false, the captions toggle is removed from the
     * options menu.
     */
    private boolean captionsDefault = false;

    /** Shows a toast once a pending wallpaper change has been applied */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int pendingPosition = -1;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already shown instead
     * of stacking toasts.
     */
    private Toast toast = null;

    /** Action bar share action provider */
    private ShareActionProvider shareActionProvider = null;
 
    private PhotoPagerController pagerController = null;
    
    /** Wallpaper pending */
    private boolean wallpaperPending = false;

    /** Caption state */
    private boolean captionVisible = captionsDefault;

    /** Cache manager */
    private BitmapLoader photoCacheManager = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.photo_viewer);

        // Start session
        AnalyticsHelper.startSession(this);

        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        // The action bar may be absent, so its setup is skipped when it is null.
        if (ab != null) {
            ActionBarHelper.setupActionBar(ab);
            ActionBarHelper.applyTitle(ab);
        }

        // Restore caption state
        if (savedInstanceState != null)
            captionVisible = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionVisible = captionsDefault;

        // Initialize cache manager
        photoCacheManager = BitmapLoader.create(this);

        // Listen for wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the pair spans the whole life of the
        // activity.
        registerReceiver(wallpaperReceiver, filter);

        // Create and configure the pager adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 20 dp to pixels for the current screen density; for example, a density of 2.0
        // gives 40 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);

        // Set page change listener to update captions
        pager.setOnPageChangeListener(this);

        // Set start index if any
        if (hasStartIndex) {
            // Get initial index position
            int initialIndexPosition = -1;
            // Runs only when hasStartIndex is set. The index_position extra selects the first
            // page, and -1 (extra absent) leaves the pager where it is.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                initialIndexPosition = extras.getInt("index_position", -1);
            if (initialIndexPosition != -1)
                pager.setCurrentItem(initialIndexPosition);
        }

        // Show banner ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.photoAdHolder), ViewUtils.SlideDirection.UP);

        AppInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop listening for wallpaper changes
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Builds an ACTION_SEND intent whose stream is a FileAssetProvider content URI for the photo
     * at position. It returns null when sharing is off or the position has no file.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent result = new Intent(Intent.ACTION_SEND);
            result.setType("image/jpeg");
            String path = getPhotoPath(position);
            if (path != "") {
                // The provider strips the leading slash from this URI's path, so the text after
                // the authority must be exactly the asset path built by getPhotoPath.
                Uri uriToImage = Uri.parse("content://com.mivorio.dev205396.app218525.provider.FileAssetProvider/" + path);
                result.putExtra(Intent.EXTRA_STREAM, uriToImage);
                return result;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using. The result stays null when there is
     * nothing to share.
     */
    private Intent createShareChooser(int position) {
        Intent result = null;
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null)
                result = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return result;
    }

    /**
     * Maps a page position to its asset path by prefixing the gallery folder. Out-of-range
     * positions and empty array entries give an empty string.
     */
    private String getPhotoPath(int position) {
        String result = "";
        Resources r = getResources();
        String[] photo_files = r.getStringArray(R.array.Gallery13398_photo_files);
        if ((position >= 0) && (position < photo_files.length) && !"".equals(photo_files[position])) {
            result = "Gallery13398/gallery_218525_205396_13398/" + photo_files[position];
        }
        return result;
    }

    /**
     * Gets the page's fragment through instantiateItem, which returns the fragment already held
     * for that position or creates one through getItem, and also refreshes the weak reference in
     * fragmentRefs. Positions outside 0..count-1 are ignored, which covers position+1 on the last
     * page.
     */
    private void updateCaption(int position, boolean captionVisible, boolean switchCaption) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoFrag != null)
                photoFrag.setCaptionVisible(captionVisible, switchCaption);
        }
    }

    /**
     * Both the page at position and the next page, which can be partly on screen, receive the
     * current caption state with switchCaption false.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Update captions before and after
        updateCaption(position, captionVisible, false);
        updateCaption(position + 1, captionVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * When the page changes, the pager is notified, the new page's caption is synced, and the
     * share provider gets an intent for the current item so that sharing targets the photo on
     * screen.
     */
    @Override
    public final void onPageSelected(int position) {

        pager.clearCurrentView();

        // Update caption
        updateCaption(position, captionVisible, false);

        // Update share action provider
        if (shareActionProvider != null)
            shareActionProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
    }

    /**
     * Dialog id 0 is the About dialog, which the about menu item opens through showDialog(0).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Refreshes the analytics notice each time the About dialog is shown, since a managed dialog
     * is created only once per id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 0:
                AboutDialogs.updateAnalyticsNotice(dialog);
                break;
        }
    }

    /**
     * Items for disabled features are removed before the share item is looked up, so when sharing
     * is off no action provider is attached.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault)
                menu.removeItem(R.id.captions);
            if (!shareEnabled)
                menu.removeItem(R.id.share);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
            ActionBarHelper.inflateMenu(inflater, menu);
        }
        MenuItem actionItem = menu.findItem(R.id.share);
        if (actionItem != null) {
            // The share item's action provider keeps its history in share_history.xml and starts
            // with an intent for the page on screen when the menu is built.
            shareActionProvider = (ShareActionProvider) actionItem.getActionProvider();
            shareActionProvider.setShareHistoryFileName("share_history.xml");
            if (shareActionProvider != null)
                shareActionProvider.setShareIntent(createShareIntent(pager.getCurrentItem()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.about:
                showDialog(0);
                handled = true;
                break;
            // The toggle is applied to the current page with switchCaption true, and every other
            // live fragment gets false. Fragments already collected return null from getFragment
            // and are skipped, and pages created later pick up captionVisible in getItem.
            case R.id.captions:
                captionVisible = !captionVisible; 
                int iPosition = pager.getCurrentItem();
                updateCaption(iPosition, captionVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment photoFrag = (PhotoViewerFragment) pagerAdapter.getFragment(i);
                    if ((i != iPosition) && (photoFrag != null)) {
                        photoFrag.setCaptionVisible(captionVisible, false);
                    }
                }
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareChooser(pager.getCurrentItem()));
                handled = true;
                break;
            case R.id.set_as_wallpaper:
                setAsWallpaper(pager.getCurrentItem());
                handled = true;
                break;
            default:
                // Unhandled items go first to the common action bar handler, then to the
                // superclass.
                handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result = false;
		// Context actions apply to the current page, not to the view that was pressed.
		int iPosition = pager.getCurrentItem();
		if (iPosition != -1) {
			switch (item.getGroupId()) {
			case 1: // wallpaper
				{
		        if (wallpaperEnabled)
		        	setAsWallpaper(iPosition);
		        result = true;
				}
				break;
			// Group 2 is consumed without any action.
			case 2:
				result = true;
				break;
			case 3: // share
		        if (shareEnabled) {
		            Intent shareIntent = createShareChooser(iPosition);
		            if (shareIntent != null)
		            	startActivity(shareIntent);
		        }
		        result = true;
				break;
			}
		}
		// The superclass gets the item only when no group matched.
		if (!result)
			result = super.onContextItemSelected(item);
		return result;
	}

    /**
     * Streams the asset straight into WallpaperManager. wallpaperPending is set before the stream
     * call so that the ACTION_WALLPAPER_CHANGED broadcast, handled by WallpaperReceiver, can
     * report success. On IOException the flag is cleared and a failure toast is shown instead.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // Set wallpaper from the asset stream
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(Gallery13398.this).setStream(is);
                    } finally {
                        is.close();
                    }

                    AnalyticsHelper.trackEvent("Photo", "Set as wallpaper", photoPath);
                    AnalyticsHelper.trackEventLocal("Photo", "Set as wallpaper");
                } catch (IOException e) {
                    wallpaperPending = false;
                    showToast("Failed to set wallpaper.");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Saved under CaptionState and read back in both onCreate and onRestoreInstanceState,
        // defaulting to true when the key is missing.
        if (b != null)
            b.putBoolean("CaptionState", captionVisible);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        if (saved != null)
            captionVisible = saved.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(saved);
    }

    // Lifecycle
    @Override
    protected void onStart() {
        super.onStart();

        // An interstitial is shown on every start; it is prepared again in onPause and its state
        // is reset in onStop.
        AdManager.showInterstitial(this);

        // Track activity
        AnalyticsHelper.trackActivity(this, "Photo");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdManager.resetAdState();

        // Stop session
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        
        AdManager.prepareInterstitial();
        
    }

    /**
     * Null or empty text is ignored. The single toast is created lazily with empty text and then
     * given each new message, so quick successive messages replace each other.
     */
    private void showToast(String value) {
        if (value != null && value.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(value);
                toast.show();
            }
        }
    }

    // Photo Collection Pager
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references to the fragments the adapter has handed out, keyed by position, so the
         * activity can reach live pages without keeping destroyed ones alive.
         */
        private Map<Integer, WeakReference<Fragment>> fragmentRefs =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            Resources r = getResources();
            String[] photo_files = r.getStringArray(R.array.Gallery13398_photo_files);
            return photo_files.length;
        }

        /**
         * Returns null for positions never instantiated, and for positions whose fragment has been
         * collected or cleared.
         */
        public final Fragment getFragment(int position) {
            Fragment result = null;
            WeakReference<Fragment> fragment_ref = fragmentRefs.get(position);
            if (fragment_ref != null) {
                result = fragment_ref.get();
            }
            return result;
        }

        /**
         * Builds a new fragment from the three parallel arrays at position, passing the current
         * caption state and the shared BitmapLoader.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment f = null;
            Resources r = getResources();
            if (r != null) {
                String[] photo_files = r.getStringArray(R.array.Gallery13398_photo_files);
                String[] photo_titles = r.getStringArray(R.array.Gallery13398_photo_titles);
                String[] photo_captions = r.getStringArray(R.array.Gallery13398_photo_captions);
                if ((photo_files != null) && (photo_titles != null) && (photo_captions != null))
                    f = PhotoViewerFragment.newInstance(
                            "Gallery13398/gallery_218525_205396_13398/" + photo_files[position],
                            photo_titles[position],
                            photo_captions[position],
                            captionVisible,
                            photoCacheManager);
            }
            return f;
        }

        /**
         * Clears the weak reference but keeps the map entry, so getFragment returns null for that
         * position until the page is instantiated again.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null)
                fragmentRef.clear();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) o;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null)
                    fragmentRef.clear();
                // Every instantiation replaces the stored reference with the fragment returned by
                // the superclass, whether that fragment was reused or newly made.
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return o;
        }
    }

    /**
     * Fires on any wallpaper change. Only a change that follows setAsWallpaper, marked by
     * wallpaperPending, shows the success toast, and the flag is then cleared so each request gets
     * one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                showToast("Wallpaper set successfully.");
                wallpaperPending = false;
            }
        }
    }
}
