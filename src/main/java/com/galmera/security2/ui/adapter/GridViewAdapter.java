/*
 * Turns two caller-supplied parallel arrays of resource ids into grid cells, reusing cell views
 * through a holder stored in their tag.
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

/**
 * Main menu grid. Cell i shows icon i above name i, so both arrays must have the same length and
 * order (see GridMenuUtil).
 */
public class GridViewAdapter extends BaseAdapter {
	private Context _ctx;
	private int[] _icons;
	private int[] _names;

	public GridViewAdapter(Context ctx, int[] icons, int[] names) {
		_ctx = ctx;
		_icons = icons;
		_names = names;
	}

	@Override
	public int getCount() {
		// The icon array decides the cell count, so a shorter names array throws
		// ArrayIndexOutOfBoundsException when the extra cells are drawn.
		return _icons.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the name's string resource id, boxed, not its text.
		return _names[position];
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
			// Inflated without a parent; the holder spares a findViewById for each view on every
			// reuse.
			convertView = inflater.inflate(R.layout.main_menu_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.menu_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.iconView.setImageResource(_icons[position]);
		// Both values are set on every call, since a recycled cell still shows its previous item.
		holder.nameView.setText(_names[position]);
		return convertView;
	}

	private static final class ViewHolder {
		ImageView iconView;
		TextView nameView;
	}
}
