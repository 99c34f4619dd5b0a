package com.daldevik.adrock.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One ad row inside the overlay's white card: the ad's title and its first line.
 */
public final class AdItemView extends LinearLayout {
	private TextView titleText;
	private TextView lineText;

	public AdItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(10, 5, 10, 5);
		titleText = new TextView(context);
		titleText.setTextColor(0xff282728);
		titleText.setTextSize(16);
		addView(titleText);
		lineText = new TextView(context);
		lineText.setTextColor(0xff606060);
		lineText.setTextSize(12);
		addView(lineText);
	}

	public void bind(JSONObject ad) {
		titleText.setText(ad.optString("title"));
		lineText.setText(ad.optString("line_1"));
	}
}
