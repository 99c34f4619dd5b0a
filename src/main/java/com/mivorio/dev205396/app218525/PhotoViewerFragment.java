package com.mivorio.dev205396.app218525;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One gallery page: the photo in a PhotoPagerImageView, with its title and caption in a SlidingPanel.
 * The photo, the texts and the caption state travel in the arguments. The BitmapLoader cannot, so a
 * page re-created after a restore makes its own.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    private BitmapLoader loader = null;
    private PhotoPagerImageView imageView = null;
    private SlidingPanel captionPanel = null;

    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionVisible, BitmapLoader loader) {
        PhotoViewerFragment f = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        f.setArguments(args);
        f.loader = loader;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
        ((TextView) page.findViewById(R.id.photoTitle)).setText(args.getString(ARG_TITLE));
        ((TextView) page.findViewById(R.id.photoCaption)).setText(args.getString(ARG_CAPTION));
        captionPanel = (SlidingPanel) page.findViewById(R.id.captionPanel);
        captionPanel.setOpen(args.getBoolean(ARG_CAPTION_VISIBLE), false);

        imageView = (PhotoPagerImageView) page.findViewById(R.id.photo);
        registerForContextMenu(imageView);
        if (loader == null)
            loader = BitmapLoader.create(getActivity());
        String path = args.getString(ARG_PATH);
        imageView.setTag(path);
        BitmapDrawable bd = loader.loadBitmap(path, new BitmapLoadCallback(imageView, path));
        if (bd != null)
            imageView.setImageBitmapReset(bd.getBitmap());
        return page;
    }

    /** switchCaption animates the change. The state is kept in the arguments for a restore. */
    public void setCaptionVisible(boolean visible, boolean switchCaption) {
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionPanel != null)
            captionPanel.setOpen(visible, switchCaption);
    }

    public PhotoPagerImageView getImageView() {
        return imageView;
    }
}
