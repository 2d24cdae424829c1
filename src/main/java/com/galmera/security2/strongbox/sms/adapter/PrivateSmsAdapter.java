/*
 * Binds each row of a private SMS thread cursor to a list row that shows the contact name or
 * number, the snippet, the message count, the date and a selection checkbox. newView inflates the
 * row and stores its child views in a ViewHolder tag, and bindView reads that tag, so bindView
 * relies on the view having come from newView. Names come from DataCache first, then from
 * ContactHelper, and the lookup result is then handed to the cache. Checkbox state is kept in the
 * map the caller passes in, keyed by thread item id, so the caller can read what the user ticked.
 */
package com.galmera.security2.strongbox.sms.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.PrivateSms;
import com.galmera.security2.strongbox.sms.data.DataCache;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.util.ContactHelper;
import com.galmera.util.DateUtil;
import com.galmera.util.StringUtil;

import java.util.Map;

public class PrivateSmsAdapter extends ResourceCursorAdapter {

	private int _showMode = PrivateSms.SHOW_MODE_DEFAULT;
	/**
	 * The adapter keeps the caller's map reference, not a copy, so toggles made here are visible
	 * to the caller.
	 */
	private Map<Long, Boolean> _mapSelected = null;

	public PrivateSmsAdapter(Context ctx, Cursor c, int showMode,
			Map<Long, Boolean> mapSelected) {
		super(ctx, R.layout.private_sms_threads_row, c);

		_showMode = showMode;
		_mapSelected = mapSelected;
	}

	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		final SmsThreadItem item = PrivateMediaDBHelper
				.buildSmsThreadItem(cursor);

		String name = null;
		String content;
		ViewHolder holder = (ViewHolder) view.getTag();

		final String number = item.address;
		// A null cache result means the number has not been looked up yet; whatever ContactHelper
		// returns is then passed to the cache.
		name = DataCache.getContactNameByNumber(number);
		if (name == null) {
			name = ContactHelper.getContactInstance().getNameByNumber(context,
					number);
			DataCache.addContactNumberName(number, name);
		}

		content = item.snippet;

		final ViewHolder views = (ViewHolder) view.getTag();

		// With no known name, the raw number is shown instead.
		if (StringUtil.isEmpty(name))
			views.nameView.setText(number);
		else
			views.nameView.setText(name);

		views.contentView.setText(content);
		// A single message shows no count; five messages show " (5)".
		if (item.messageCount == 1)
			views.countView.setText("");
		else {
			views.countView.setText(" (" + item.messageCount + ")");
		}
		views.contentView.setText(content);

		// Any mode but the default reveals the checkbox.
		if (_showMode != PrivateSms.SHOW_MODE_DEFAULT)
			holder.checkbox.setVisibility(View.VISIBLE);
		else
			holder.checkbox.setVisibility(View.GONE);

		// Registering an unseen id as unchecked guarantees that the click handler's get() finds a
		// value and does not unbox null.
		Boolean selected = _mapSelected.get(item.id);
		if (selected == null) {
			selected = false;
			_mapSelected.put(item.id, selected);
		}

		final long date = item.date;
		String dateStampString = DateUtil.formatTimeStampString(context,
				date, false);
		views.dateView.setText(dateStampString);
		holder.checkbox.setChecked(selected);

		// The listener is set again on every bind because recycled rows change items; it flips the
		// map entry rather than reading the checkbox.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_mapSelected.put(item.id, !_mapSelected.get(item.id));
			}
		});
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) view.findViewById(R.id.field_name);
		holder.contentView = (TextView) view.findViewById(R.id.content);
		holder.countView = (TextView) view.findViewById(R.id.count);
		holder.checkbox = (CheckBox) view.findViewById(R.id.thread_check_box);
		holder.dateView = (TextView) view.findViewById(R.id.date);

		view.setTag(holder);

		return view;
	}

	/**
	 * Cached child views of one row, filled once in newView.
	 */
	class ViewHolder {
		TextView nameView;
		TextView contentView;
		TextView countView;
		CheckBox checkbox;
		TextView dateView;
	}

}
