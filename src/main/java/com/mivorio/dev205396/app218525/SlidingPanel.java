/*
 * A LinearLayout panel pinned to the bottom of a RelativeLayout parent, opened and closed with a
 * vertical slide. setOpen flips the isOpen flag. Opening sets bottom-aligned layout params, makes
 * the panel visible and slides it up from its own height. Closing slides it down with a fade and
 * hides it when the animation ends, or hides it at once if it is not animated or not on screen.
 * The slide duration comes from a styled attribute and defaults to 300 ms. SavedState carries a
 * single int through a Parcel.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		animationDuration = styledAttrs
				.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
		styledAttrs.recycle();
		// Loaded once and reused on every animated close.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public final void setOpen(boolean bVisible, boolean bAnimated) {
		// Asking for the current state does nothing, so an animation already running is not
		// restarted.
		if (bVisible == isOpen)
			return;
		Rect r = new Rect();
		// getLocalVisibleRect returns false when no part of the panel is on screen; closing then
		// hides it at once without animating.
		boolean bViewVis = getLocalVisibleRect(r);

		Animation anim = null;
		AnimationSet aniSet = new AnimationSet(true);

		isOpen = bVisible;
		if (isOpen) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Replaces any existing layout params, which assumes the parent is a RelativeLayout.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(lp);

			setVisibility(View.VISIBLE);
			if (bAnimated) {
				// Starts one panel height below its final place; with a height of 120 it slides
				// from 120 px down to 0. Before layout the height can be 0, and then there is no
				// visible motion.
				anim = new TranslateAnimation(0, 0, getHeight(), 0);
			}
		} else {
			if (bAnimated && bViewVis) {
				anim = new TranslateAnimation(0, 0, 0, getHeight());
				// GONE is set only when the slide ends, so the panel stays visible while it moves.
				anim.setAnimationListener(animationListener);

				aniSet.addAnimation(fadeAnimation);
			} else {
				setVisibility(View.GONE);
			}
		}
		if (bAnimated && anim != null) {
			aniSet.addAnimation(anim);
			// The set's duration replaces that of each child, the fade included. With the set
			// built as shared, every child also uses this interpolator.
			aniSet.setDuration(animationDuration);
			aniSet.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(aniSet);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends BaseSavedState {
		int state;

		public SavedState(Parcel in) {
			super(in);
			state = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The extra int is written after the superclass state and read back in the same order
			// in the Parcel constructor.
			out.writeInt(state);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel p) {
				return new SavedState(p);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
