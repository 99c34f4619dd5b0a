/*
 * Builds a full-screen opt-in view: a title, a body text, terms loaded from eula.html inside a
 * hidden ScrollView, a link that switches between the terms and the body with its image, and a row
 * of cancel and OK buttons. The caller wires the buttons through getAccept and getReject.
 * setDefaultText or setTexts fill the title and body, and applyOptions recolours the views and
 * shows or hides the image.
 */
package com.daldevik.adrock.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldevik.ads.AssetImageLoader;
import com.daldevik.ads.StringUtils;

public final class OptInDialogView extends LinearLayout {

	private TextView               titleText;
	private TextView               eulaText;
	private ImageView              optInImage;
	private Button                 acceptButton;
	private Button                 rejectButton;
	private TextView               bodyText;

	public OptInDialogView(final Context context) {
		super(context);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);

		this.setBackgroundColor(Color.WHITE);

		this.setPadding(5, 5, 5, 5);

		titleText = new TextView(context);
		titleText.setLayoutParams(
		    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		titleText.setTextColor(0xFF00ADE2);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleText.setTypeface(null, Typeface.BOLD);

		titleText.setTextSize(22f);
		titleText.setPadding(0, 0, 0, 8);

		addView(titleText);

		bodyText = new TextView(context);
		bodyText.setPadding(8, 0, 8, 0);
		bodyText.setLayoutParams(
		    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bodyText.setBackgroundColor(Color.WHITE);
		bodyText.setTextColor(0xff282728);
		bodyText.setTextSize(13f);

		addView(bodyText);

		eulaText = new TextView(context);
		// Height 0 with weight 10 makes the scroll view share the spare height with the image
		// (weight 1); the toggle hides one of them, so whichever is shown takes that space.
		LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
		scrollParams.weight = 10;
		eulaText.setLayoutParams(
		    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		eulaText.setTextColor(0xff282728);
		eulaText.setPadding(5, 5, 5, 5);
		eulaText.setTextSize(10f);

		// The terms are parsed as HTML, so markup in eula.html becomes styled text instead of
		// showing as tags.
		eulaText.setText(Html.fromHtml(AssetImageLoader.loadText("eula.html")));

		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(scrollParams);
		scrollView.addView(eulaText);
		scrollView.setVisibility(View.GONE);
		addView(scrollView);

		final TextView toggleEula = new TextView(context);
		toggleEula.setLayoutParams(
		    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		toggleEula.setTextColor(0xff66a5ec);
		toggleEula.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		toggleEula.setText("show terms of service");
		toggleEula.setTextSize(13f);
		toggleEula.setPadding(5, 5, 5, 5);
		toggleEula.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// optInImage is assigned further down the constructor; this works because the
				// listener reads it only on a click, after construction has finished.
				if (scrollView.getVisibility() == View.GONE) {
					scrollView.setVisibility(View.VISIBLE);
					bodyText.setVisibility(View.GONE);
					optInImage.setVisibility(View.GONE);
					((TextView) v).setText("hide terms of service");
				} else {
					scrollView.setVisibility(View.GONE);
					bodyText.setVisibility(View.VISIBLE);
					optInImage.setVisibility(View.VISIBLE);
					((TextView) v).setText("show terms of service");
				}
			}

		});

		addView(toggleEula);

		optInImage = new ImageView(context);
		LayoutParams optInImageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
		optInImageLayoutParams.weight = 1;
		optInImage.setLayoutParams(optInImageLayoutParams);
		optInImage.setMaxHeight(218);
		optInImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		optInImage.setPadding(5, 5, 5, 0);

		optInImage.setImageBitmap(AssetImageLoader.loadBitmap("opt-in.png"));
		addView(optInImage);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(
		    new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setGravity(Gravity.BOTTOM);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(5, 5, 5, 5);

		addView(linearLayout);

		rejectButton = new Button(context);
		LayoutParams rejectParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
		// The 8px right margin separates the two buttons, and the equal weights of 0.45 split the
		// row width evenly between them.
		rejectParams.setMargins(0, 0, 8, 0);
		rejectParams.weight = 0.45f;

		// getReject returns the field that was just assigned, so these calls act on rejectButton.
		getReject().setLayoutParams(rejectParams);
		getReject().setText(android.R.string.cancel);
		setButtonStyle(rejectButton);

		linearLayout.addView(rejectButton);

		acceptButton = new Button(context);
		LayoutParams acceptParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
		acceptParams.weight = 0.45f;
		getAccept().setLayoutParams(acceptParams);
		getAccept().setText(android.R.string.ok);
		setButtonStyle(acceptButton);

		linearLayout.addView(acceptButton);
	}

	/**
	 * Every "{app_name}" placeholder is replaced: "Foo" gives the title "Foo is FREE" and a body
	 * that starts "Thank you for downloading Foo."
	 */
	public void setDefaultText(String app_name) {
		titleText.setText(app_name + " is FREE");
		String text = "Thank you for downloading {app_name}.\n\n" +
		    "To make sure we can keep on developing more FREE apps in the future please enable 'Caller ads' on your phone. " +
		    " This means that from time to time you may see an ad on your phone when making calls to businesses.\n\n"
		    + "This feature can be disabled at any time from {app_name} settings";
		text = text.replace("{app_name}", app_name);
		bodyText.setText(text);
	}

	/**
	 * Lightens by scaling the HSV value by 1.4 (0.5 becomes 0.7), and the gradient runs from that
	 * lighter colour at y=0 to the given colour at y=40; CLAMP holds the given colour below 40.
	 * The text colour test compares signed ints: opaque white 0xFFFFFFFF is -1, above 0xFF800000,
	 * so it gets dark text, while opaque black 0xFF000000 is lower and gets white text.
	 */
	private static void styleButton(Button button, int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		hsv[2] *= 1.4f; // value component
		int lighter = Color.HSVToColor(hsv);
		button.setTextColor(colour > 0xFF800000 ? 0xFF282728 : Color.WHITE);
		StateListDrawable drawable = new StateListDrawable();
		// Pressed state
		ShapeDrawable pressed = new ShapeDrawable();
		pressed.setPadding(new Rect(10, 10, 10, 10));
		pressed.getPaint().setColor(colour);
		pressed.getPaint().setStrokeWidth(1.0f);
		pressed.setShape(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
		// The pressed state is added first because StateListDrawable uses the first matching
		// entry, and the empty state set added next matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// Default state
		Shader shader = new LinearGradient(0f, 40f, 0f, 0f, colour, lighter, Shader.TileMode.CLAMP);

		ShapeDrawable gradient = new ShapeDrawable();
		gradient.setPadding(new Rect(10, 10, 10, 10));
		gradient.getPaint().setShader(shader);
		gradient.getPaint().setStrokeWidth(1.0f);
		gradient.setShape(new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null, null));
		drawable.addState(new int[] {}, gradient);

		button.setBackgroundDrawable(drawable);
		// Set after the background, because setting a background drawable applies its 10px
		// padding; this replaces that with 0 on the sides and 20 on top and bottom.
		button.setPadding(0, 20, 0, 20);
	}

	/**
	 * Only centers the text and adds a small black shadow; background colours come from
	 * styleButton, through applyOptions.
	 */
	private void setButtonStyle(Button btn) {
		btn.setGravity(Gravity.CENTER);
		btn.setShadowLayer(2f, 1f, 1f, Color.BLACK);
	}

	public Button getAccept() {
		return acceptButton;
	}

	public Button getReject() {
		return rejectButton;
	}

	/**
	 * A null or empty title or body leaves the previous text. dir is read only when body is
	 * non-empty and must then be non-null: "rtl" aligns the body right, and any other value aligns
	 * it left.
	 */
	public void setTexts(String title, String body, String dir) {
		if (StringUtils.isNotEmpty(title)) {
			titleText.setText(title);
		}
		if (StringUtils.isNotEmpty(body)) {

			bodyText.setText(body);
			if (dir.equals("rtl")) {
				bodyText.setGravity(Gravity.RIGHT);
			} else {
				bodyText.setGravity(Gravity.LEFT);
			}
		}
	}

	public void applyOptions(OptInDialogOptions options) {
		// Buttons get coloured backgrounds only when descriptions are shown; otherwise they keep
		// the platform look. The header colour goes to accept and the footer colour to reject.
		if (options.isShowDescription()) {
			styleButton(this.acceptButton, options.getHeaderColor());
			styleButton(this.rejectButton, options.getFooterColor());
		}
		titleText.setTextColor(options.getSecondaryColor());
		titleText.setBackgroundColor(options.getAccentColor());
		eulaText.setTextColor(options.getPrimaryColor());
		eulaText.setBackgroundColor(options.getAccentColor());
		bodyText.setTextColor(options.getPrimaryColor());
		bodyText.setBackgroundColor(options.getAccentColor());
		this.setBackgroundColor(options.getAccentColor());

		// Visibility is set both ways, so a later call with the logo enabled brings the image
		// back.
		if (!options.isShowLogo()) {
			optInImage.setVisibility(View.GONE);
		} else {
			optInImage.setVisibility(View.VISIBLE);
		}

	}

}
