/*
 * Binds the system conversation threads cursor into list rows that show the participants, the
 * snippet, the message count, the date and a checkbox. Columns are read by position, so the
 * cursor's projection must keep the order this code expects. Recipient ids become addresses
 * through the canonical-address content provider, and addresses become names through
 * ContactHelper; both lookups go through DataCache first and store their results there. Checkbox
 * state lives in the caller's map, keyed by thread id, and newView caches the row's views in a
 * ThreadRowViews tag that bindView reads.
 */
package com.galmera.security2.strongbox.sms.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Threads;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.android.mms.pdu.CharacterSets;
import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.strongbox.sms.data.DataCache;
import com.galmera.util.ContactHelper;
import com.galmera.util.DateUtil;
import com.galmera.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SmsThreadsAdapter extends ResourceCursorAdapter {

    private Map<Long, Boolean> _mapCheckBoxStatus = null;
	private Context _ctx;

	public SmsThreadsAdapter(final Context ctx, final Cursor cursor,
			Map<Long, Boolean> mapCheckBoxStatus) {
        super(ctx, R.layout.sms_threads_row, cursor);
		_ctx = ctx;
        _mapCheckBoxStatus = mapCheckBoxStatus;
    }

    @Override
    public void bindView(final View view, final Context context,
    		final Cursor cursor) {
		// In the group branch address stays "", so a thread whose joined name is empty shows a
		// blank name.
		String address = "";
		String name = null;
		String content;
		// Columns are fetched by index; the names given to the values here follow how they are
		// used below.
		final String recipient_ids = cursor.getString(3);
		final int type = cursor.getInt(7);

		// For any type but a common thread, recipient ids are space-separated. Each id is resolved to
		// an address and then to a name. The parts are joined with ", ", using the name where one
		// exists and the address otherwise, e.g. "A, B".
		if (type != Threads.COMMON_THREAD) { // group chat
			String[] ids = recipient_ids.split(" ");
			String[] addresses = new String[ids.length];
			String[] names = new String[ids.length];
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < ids.length; i++) {
				addresses[i] = DataCache.getAddressByRecipientIds(ids[i]);
				if (StringUtil.isEmpty(addresses[i])) {
					addresses[i] = getAddressByRecipientIDs(ids[i]);
					DataCache.addRecipientIdsAddress(ids[i], addresses[i]);
				}

				names[i] = DataCache.getContactNameByNumber(addresses[i]);
				if (names[i] == null) {
					names[i] = getNameByNumber(addresses[i]);
					DataCache.addContactNumberName(addresses[i], names[i]);
				}

				if (StringUtil.isEmpty(names[i])) {
					if (i == 0)
						sb.append(addresses[i]);
					else
						sb.append(", " + addresses[i]);
				} else {
					if (i == 0)
						sb.append(names[i]);
					else
						sb.append(", " + names[i]);
				}
			}

			name = sb.toString();
		} else {
			// A common thread holds one recipient id, resolved like a single part of the group
			// case.
			address = DataCache.getAddressByRecipientIds(recipient_ids);
			// An empty cached address triggers the provider query again, so an address that
			// resolves to "" is looked up on every bind.
			if (StringUtil.isEmpty(address)) {
				address = getAddressByRecipientIDs(recipient_ids);
				DataCache.addRecipientIdsAddress(recipient_ids, address);
			}
			name = DataCache.getContactNameByNumber(address);
			if (name == null) {
				name = getNameByNumber(address);
				DataCache.addContactNumberName(address, name);
			}
		}

		final Long count = cursor.getLong(2);
		content = cursor.getString(4);
		final int charset = cursor.getInt(5);
		// The snippet is stored as ISO-8859-1 text; re-decode it with its real charset
		if (charset != CharacterSets.ANY_CHARSET && content != null) {
			try {
				// Each ISO-8859-1 character maps to exactly one byte, so this recovers the stored
				// bytes for decoding with the charset's MIME name.
				final byte[] bytes = content.getBytes("iso-8859-1");
				final String charsetName = CharacterSets.getMimeName(charset);
				content = new String(bytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				LoggerFactory.logger.error(getClass(),
						"ISO_8859_1 must be supported!");
			}
		}

		// Both an empty original snippet and an empty decoded one fall back to the "no subject"
		// string.
		if (StringUtil.isEmpty(content)) {
			content = _ctx.getString(R.string.no_subject);
		}

		final ThreadRowViews views = (ThreadRowViews) view.getTag();

		if (StringUtil.isEmpty(name))
			views.nameView.setText(address);
		else
			views.nameView.setText(name);

		views.contentView.setText(content);
		// A count of 1 shows nothing; a count of 12 shows " (12)".
		if (count.longValue() == 1L)
			views.countView.setText("");
		else {
			views.countView.setText(new StringBuilder(" (").append(
					count).append(")").toString());
		}
        views.contentView.setText(content);

        final long id = cursor.getLong(0);
        // Seeding the map with false ensures that the later get() and the click toggle always find
        // a value for this id.
        if (!_mapCheckBoxStatus.containsKey(id)) {
            _mapCheckBoxStatus.put(id, false);
        }
        views.checkbox.setChecked(_mapCheckBoxStatus.get(id));
        // The listener is set again on each bind because recycled rows move to other thread ids;
        // it flips the stored state, not the view's.
        views.checkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                _mapCheckBoxStatus.put(id, !_mapCheckBoxStatus.get(id));
            }
        });

		final long date = cursor.getLong(1);
		final String timestamp = DateUtil.formatTimeStampString(_ctx, date,
				false);
		views.dateView.setText(timestamp);
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		final View view = super.newView(context, cursor, parent);

		final ThreadRowViews views = new ThreadRowViews();
		views.nameView = (TextView) view.findViewById(R.id.field_name);
		views.contentView = (TextView) view.findViewById(R.id.content);
		views.countView = (TextView) view.findViewById(R.id.count);
		views.checkbox = (CheckBox) view.findViewById(R.id.thread_check_box);
		views.dateView = (TextView) view.findViewById(R.id.date);

		view.setTag(views);

		return view;
	}

	/**
	 * Queries the canonical-address URI for one recipient id and returns the first column of the
	 * first row, or "" if no row is found or any exception is thrown.
	 */
	private String getAddressByRecipientIDs(String recipient_ids) {
		String address = "";

		final Uri uri = Uri
				.parse("content://mms-sms/canonical-address/" + recipient_ids);
		Cursor c = null;
		try {
			c = _ctx.getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				address = c.getString(0);
			}
		} catch (Exception e) {
			return address;
		} finally {
			// The cursor is closed in every case, including after the early return in the catch
			// block.
			if (c != null)
				c.close();
		}

		return address;
	}

	/**
	 * Public wrapper that supplies the adapter's stored context to the contact lookup.
	 */
	public String getNameByNumber(String number) {
		return ContactHelper.getContactInstance().getNameByNumber(_ctx, number);
	}

	private static final class ThreadRowViews {
		TextView nameView;
		TextView contentView;
		TextView countView;
        CheckBox checkbox;
		TextView dateView;
	}
}
