/*
 * Supplies the PIN settings list with two rows whose title and summary come from parallel static
 * resource arrays, reusing row views through a holder in their tag.
 */
package com.galmera.security2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmera.security2.R;

/**
 * Two fixed rows: 0 the lock PIN, 1 the unlock PIN. PINList opens SetPIN for the row by position,
 * so the order must stay as it is.
 */
public class PINListAdapter extends BaseAdapter {
	private Context _ctx;

	/**
	 * TITLES and SUMMARIES must keep the same length; getCount follows TITLES.
	 */
	private static final int[] TITLES = { R.string.lock_pin, R.string.unlock_pin };
	private static final int[] SUMMARIES = { R.string.lock_pin_summary, R.string.unlock_pin_summary };

	public PINListAdapter(Context ctx) {
		_ctx = ctx;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Object getItem(int position) {
		// The title's string resource id, boxed.
		return TITLES[position];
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
			// New rows are inflated without a parent and their two text views looked up once;
			// recycled rows take them from the tag.
			convertView = inflater.inflate(R.layout.pin_list_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.titleView.setText(TITLES[position]);
		// Position 1 shows unlock_pin with unlock_pin_summary; both are rewritten on every call
		// because recycled rows keep their old text.
		holder.descView.setText(SUMMARIES[position]);
		return convertView;
	}

	private static final class ViewHolder {
		TextView titleView;
		TextView descView;
	}
}
