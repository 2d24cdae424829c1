/*
 * Binds application rows from a database cursor to list rows showing icon, name, date/size text
 * and a checkbox, and keeps check state in a map the caller supplies so it survives view
 * recycling. newView stores a ViewHolder in each row's tag, which bindView reads back. Filtering
 * swaps in a new cursor queried by keyword and the saved sort order.
 */
package com.galmera.security2.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.scanner.application.PreferenceMgr;

import java.util.Map;

public class AppListAdapter extends ResourceCursorAdapter {

	Map<SuperAppInfo, Boolean> _mapCheckBoxStatus = null;

	public AppListAdapter(Context ctx, Cursor c,
			Map<SuperAppInfo, Boolean> mapCheckBoxStatus) {
		super(ctx, R.layout.app_list_row, c);
		_mapCheckBoxStatus = mapCheckBoxStatus;
		// A PreferenceMgr is built per query, so a sort order changed after construction applies
		// to the next filter.
		setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				String keyword = constraint.toString();
				PreferenceMgr preferenceMgr = new PreferenceMgr(ctx);
				return ApplicationDBHelper.fetchAppInfoCursor(keyword,
						preferenceMgr.getOrderBy());
			}
		});
	}

	@Override
	public void bindView(View view, Context arg1, Cursor cursor) {
		final SuperAppInfo info = ApplicationDBHelper.buildAppInfoItem(cursor);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.appName.setText(info.name);
		if (info.bitmap != null) {
			holder.icon.setImageBitmap(info.bitmap);
		} else {
			holder.icon.setImageResource(R.drawable.default_app_icon);
		}
		// Size is shown with a KB suffix; for example, size 120 gives "<date> / 120KB".
		String appInfo = info.date + " / " + info.size + "KB";
		holder.appInfo.setText(appInfo);

		// The first bind records an app as unchecked. Each bind builds a new SuperAppInfo, so
		// finding the entry again on later binds relies on SuperAppInfo equality.
		if (!_mapCheckBoxStatus.containsKey(info)) {
			_mapCheckBoxStatus.put(info, false);
		}

		holder.checkBox.setChecked(_mapCheckBoxStatus.get(info));

		// The listener is rebound each time so a recycled checkbox flips the entry of the app it
		// now shows, not the one it showed before.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean checked = !_mapCheckBoxStatus.get(info);
				_mapCheckBoxStatus.put(info, checked);
			}
		});
	}

	@Override
	public View newView(Context ctx, Cursor arg1, ViewGroup parent) {
		View v = super.newView(ctx, arg1, parent);

		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) v.findViewById(R.id.app_icon);
		holder.appName = (TextView) v.findViewById(R.id.app_name);
		holder.appInfo = (TextView) v.findViewById(R.id.app_info);

		holder.checkBox = (CheckBox) v.findViewById(R.id.check_box);
		v.setTag(holder);
		return v;
	}

	class ViewHolder {
		ImageView icon;
		TextView appName;
		TextView appInfo;
		CheckBox checkBox;
	}
}
