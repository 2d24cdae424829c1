/*
 * Feeds a list view with three fixed categories, pairing static icon and name resources with
 * counts supplied by the caller. Rows come from one layout and are reused through a holder kept in
 * each row's tag.
 */
package com.galmera.security2.strongbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.security2.R;

/**
 * Three fixed rows: 0 pictures, 1 videos, 2 SMS, each with its count, e.g. "Video (3)". counts
 * holds the numbers in the same order.
 */
public class StrongboxMenuAdapter extends BaseAdapter {
	private Context _ctx;
	/**
	 * The caller's array itself, indexed by row, so it needs at least three entries; a changed
	 * count shows once the list redraws.
	 */
	private int[] _counts;

	private static final int[] ICONS = { R.drawable.strongbox_pic, R.drawable.strongbox_video,
			R.drawable.strongbox_sms };
	private static final int[] NAMES = { R.string.picture, R.string.video, R.string.sms };

	public StrongboxMenuAdapter(Context ctx, int[] counts) {
		_ctx = ctx;
		_counts = counts;
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's count as a boxed Integer, not its name.
		return _counts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; findViewById runs only for new rows, and the tag lets
			// recycled rows skip it.
			convertView = inflater.inflate(R.layout.strongbox_menu_row, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.typeView = (TextView) convertView.findViewById(R.id.type);
			holder.countView = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.iconView.setImageResource(ICONS[position]);
		holder.typeView.setText(NAMES[position]);
		// Set on every call so a reused row never keeps another row's count; counts {5, 3, 0} make
		// row 1 read " (3)".
		holder.countView.setText(" (" + _counts[position] + ")");
		return convertView;
	}

	private static final class ViewHolder {
		ImageView iconView;
		TextView typeView;
		TextView countView;
	}
}
