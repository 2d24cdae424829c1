package com.galmera.security2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galmera.security2.db.DBHelper;
import com.galmera.security2.ui.adapter.PINListAdapter;
import com.galmera.security2.util.SecurityUtil;

public class PINList extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_list);
		DBHelper.init(this);
		init();
	}

	public void init() {
		// With no stored PIN it opens SetPIN to set both PINs and finishes, so Back does not return
		// to an empty list.
		if (SecurityUtil.isStoredPIN(this)) {
			initListView();
		} else {
			Intent i = new Intent(this, SetPIN.class);
			i.putExtra(SetPIN.TYPE, SetPIN.TYPE_INIT);
			startActivity(i);
			finish();
		}
	}

	private void initListView() {
		getListView().setAdapter(new PINListAdapter(this));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {					
					int type;
					// Row 0 opens SetPIN for the lock PIN; every other row for the unlock PIN.
					if (position == 0) {
						type = SetPIN.TYPE_LOCK_PIN;
					} else {
						type = SetPIN.TYPE_UNLOCK_PIN;
					}
					Intent i = new Intent(PINList.this, SetPIN.class);
					i.putExtra(SetPIN.TYPE, type);
					startActivity(i);				
			}
		});
	}
}
