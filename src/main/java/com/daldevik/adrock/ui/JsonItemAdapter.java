/*
 * Adapts a JSON array of objects to a list widget: each row is a padded TextView showing an
 * element's "name" string, and each row id is the element's "id" number.
 */
package com.daldevik.adrock.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonItemAdapter extends BaseAdapter implements ListAdapter {
	private final JSONArray items;
	private final Context context;

	@Override
	public Object getItem(int position) {
		return getJsonItem(position);
	}

	public JsonItemAdapter(Context context, JSONArray items) {
		assert context != null;
		assert items != null;
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	public final JSONObject getJsonItem(int index) {
		// optJSONObject yields null instead of throwing when the index is out of range or the
		// element is not an object.
		return items.optJSONObject(index);
	}

	@Override
	public long getItemId(int position) {
		// optLong gives 0 when "id" is absent or not numeric, so such rows all report id 0.
		return getJsonItem(position).optLong("id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast straight to TextView, which holds because getView only ever
		// hands out TextViews.
		TextView tv = (TextView) (convertView == null ? new TextView(context) : convertView);
		tv.setPadding(10, 15, 0, 15);
		tv.setText(getJsonItem(position).optString("name"));
		return tv;
	}
}
