/*
 * Shows a caller-owned list of SuperAppInfo in a list view, taking each row's icon and name from
 * the entry at its position and reusing rows through a holder in their tag.
 */
package com.galmera.security2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.data.SuperAppInfo;

import java.util.List;

/**
 * One row per trusted app, icon and name, in the order of the given list.
 */
public class TrustAppListAdapter extends BaseAdapter {
	private Context _ctx;
	/**
	 * The caller's list itself, not a copy; after changing it the caller must call
	 * notifyDataSetChanged so the count and rows match.
	 */
	private List<SuperAppInfo> _apps;

	public TrustAppListAdapter(Context ctx, List<SuperAppInfo> apps) {
		_ctx = ctx;
		_apps = apps;
	}

	@Override
	public int getCount() {
		return _apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the list entry itself; an index past the end throws IndexOutOfBoundsException.
		return _apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SuperAppInfo info = _apps.get(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the icon and name views are looked up once per new row.
			convertView = inflater.inflate(R.layout.trust_list_row, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may carry another app's icon, so an app without one gets the default.
		if (info.bitmap != null) {
			holder.iconView.setImageBitmap(info.bitmap);
		} else {
			holder.iconView.setImageResource(R.drawable.default_app_icon);
		}
		// Like the icon, the name is set on every call so a recycled row shows this app's name.
		holder.nameView.setText(info.name);
		return convertView;
	}

	private static final class ViewHolder {
		ImageView iconView;
		TextView nameView;
	}
}
