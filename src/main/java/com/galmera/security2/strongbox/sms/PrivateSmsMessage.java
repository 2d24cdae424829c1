/*
 * Shows the messages of one private SMS thread, given its id and address as intent extras. The
 * contact name is looked up first in DataCache, then through ContactHelper, whose result is stored
 * in the cache, and the address is used when the name is empty. The thread's message cursor is
 * then handed to the adapter along with that name.
 */
package com.galmera.security2.strongbox.sms;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.galmera.logger.AndroidLogger;
import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.adapter.PrivateSmsMessageAdapter;
import com.galmera.security2.strongbox.sms.data.DataCache;
import com.galmera.util.ContactHelper;
import com.galmera.util.StringUtil;

public class PrivateSmsMessage extends ListActivity {
	public static final String THREADID = "tid";
	public static final String ADDRESS = "address";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_sms_message);
		AdMgr.initAd(this);
		LoggerFactory.setLogger(new AndroidLogger());
		init();
	}
	
	private void init() {
		// A missing id extra gives -1, which is passed unchanged to the message query.
		long tid = getIntent().getLongExtra(THREADID, -1);
		String address = getIntent().getStringExtra(ADDRESS);
		String name = DataCache.getContactNameByNumber(address);
		if(name == null) {
			name = ContactHelper.getContactInstance().getNameByNumber(this, address);
			DataCache.addContactNumberName(address, name);
		}
		if(StringUtil.isEmpty(name)) {
			name = address;
		}
		
		((TextView) findViewById(R.id.from)).setText(name);
		Cursor c = PrivateMediaDBHelper.fetchSmsMessageItemCursorById(tid);
		startManagingCursor(c);
		PrivateSmsMessageAdapter adapter = new PrivateSmsMessageAdapter(this, c, name);
		getListView().setAdapter(adapter);
	}
}
