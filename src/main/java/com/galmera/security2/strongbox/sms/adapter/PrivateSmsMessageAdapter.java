/*
 * Renders each message of a conversation as one styled text block in a single TextView per row.
 * bindView builds a SmsMessageItem from the cursor, passes it to formatMessage to compose the
 * text, and picks a light blue background for inbox messages and the plain background otherwise.
 * formatMessage joins a sender label, the body, a shrunken spacer line and a smaller, tinted
 * timestamp, using span offsets taken as the text grows. newView stores the content view in a tag
 * so that bindView can find it without searching.
 */
package com.galmera.security2.strongbox.sms.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Telephony.Sms;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.util.DateUtil;

public class PrivateSmsMessageAdapter extends ResourceCursorAdapter {

    /**
     * One span instance is reused for every outgoing label.
     */
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

	/**
	 * Kept for string resources and timestamp formatting inside formatMessage, which gets no
	 * context argument.
	 */
	private Context _ctx;
	private String _name;
	

    /**
     * name is put in front of incoming messages.
     */
    public PrivateSmsMessageAdapter(Context context, Cursor cursor, String name) {
        super(context, R.layout.private_sms_message_row, cursor);
        _ctx = context;
		_name = name;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageRowViews views = (MessageRowViews) view.getTag();
        
        final SmsMessageItem item = PrivateMediaDBHelper.buildSmsMessageItem(cursor);

        views.content.setText(formatMessage(item));
        
        if(item.type == Sms.MESSAGE_TYPE_INBOX){
        	views.content.setBackgroundResource(R.drawable.listitem_background_lightblue);
        } else {
        	views.content.setBackgroundResource(R.drawable.listitem_background);
        }
    }

    private CharSequence formatMessage(SmsMessageItem item) {
        SpannableStringBuilder buf = null;

        // Incoming messages are labelled with the name given to the constructor, left unbolded;
        // all other types get the "me" string in bold.
        if (item.type == Sms.MESSAGE_TYPE_INBOX) {
			buf = new SpannableStringBuilder(_name);

            buf.append(": ");
        } else {
            buf = new SpannableStringBuilder(_ctx.getString(R.string.me));
            buf.append(": ");
            // The bold span covers only the label and its ": ", because it is set before the body
            // is appended.
            buf.setSpan(STYLE_BOLD, 0, buf.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        final String body = item.body;

        // An empty or null body leaves only the label on the first line.
        if (!TextUtils.isEmpty(body)) {
            buf.append(body);
        }

        buf.append("\n");
        // The offset marks where the spacer newline starts; e.g. "Me: hi\n" has length 7, so the
        // 3-pixel span covers index 7 to 8.
        int offset = buf.length();

        buf.append("\n");
        buf.setSpan(new AbsoluteSizeSpan(3), offset, buf.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The timestamp starts after the spacer, at index 8 in that example, and both timestamp
        // spans run from there to the end.
        offset = buf.length();
        
        final long date = item.date;
        final String timestamp = DateUtil.formatTimeStampString(_ctx, date, false);
        buf.append(timestamp);
        buf.setSpan(new AbsoluteSizeSpan(12), offset, buf.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        int color = Color.parseColor("#bf000000");
        buf.setSpan(new ForegroundColorSpan(color), offset,
                buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return buf;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        MessageRowViews views = new MessageRowViews();
        views.content = (TextView) view.findViewById(R.id.forum_message_content);
        view.setTag(views);
        return view;
    }

    private static final class MessageRowViews {
        public TextView content;
    }
}
