/*
 * A header view for the pull-to-refresh list that shows a label, an arrow and a progress bar. The
 * owner moves it between states by calling showPullState, showReleaseState, flipBackToPull and
 * showRefreshingState. The release and pull-back calls rotate the arrow half a turn one way or the
 * other, and the refreshing state swaps the arrow for the spinner. The labels are chosen when it
 * is built and can be replaced later; a new label only shows at the next state call.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PullToRefreshHeader extends FrameLayout {

    private final TextView mTitleText;

    private final ProgressBar mProgressBar;
    private final ImageView mArrowImage;

    private final Animation mFlipDownAnimation, mFlipUpAnimation;
    private String mReleaseLabel, mPullLabel, mRefreshingLabel;


    // ===========================================================
    // Constructors
    // ===========================================================

    public PullToRefreshHeader(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);

        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);

        mTitleText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        mArrowImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        mProgressBar = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);

        final LinearInterpolator interpolator = new LinearInterpolator();
        
        // Rotates around the view's centre; fillAfter keeps the arrow at -180 after the 150 ms
        // animation instead of snapping back.
        mFlipDownAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipDownAnimation.setInterpolator(interpolator);
        mFlipDownAnimation.setDuration(150);
        mFlipDownAnimation.setFillAfter(true);

        mFlipUpAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipUpAnimation.setInterpolator(interpolator);
        mFlipUpAnimation.setDuration(150);
        mFlipUpAnimation.setFillAfter(true);

        mReleaseLabel = releaseLabel;
        mPullLabel = pullLabel;
        mRefreshingLabel = refreshingLabel;
        
        // Mode 2 uses the up arrow and every other mode the down arrow.
        switch (mode) {
			case 2:
				mArrowImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
				break;
			default:
				mArrowImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
				break;
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setTextColor(final int color) {
        mTitleText.setTextColor(color);
    }
    
    public void setRefreshingLabel(String refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        mReleaseLabel = releaseLabel;
    }
    
    public void setPullLabel(String pullLabel) {
        mPullLabel = pullLabel;
    }

    
    public void showReleaseState() {
        mTitleText.setText(mReleaseLabel);
        // The running animation is cleared first so the flip always starts from a clean state.
        mArrowImage.clearAnimation();
        mArrowImage.startAnimation(mFlipDownAnimation);
    }

    public void showRefreshingState() {
        mTitleText.setText(mRefreshingLabel);
        mArrowImage.clearAnimation();
        // INVISIBLE keeps the arrow's space in the layout while the progress bar is shown.
        mArrowImage.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void showPullState() {
        mTitleText.setText(mPullLabel);
        // Undoes showRefreshingState. The arrow keeps whatever rotation its last animation left.
        mArrowImage.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    public void flipBackToPull() {
        mTitleText.setText(mPullLabel);
        mArrowImage.clearAnimation();
        mArrowImage.startAnimation(mFlipUpAnimation);
    }
}
