/*
 * Holds the fields of one SMS message. Neither constructor sets id, so it stays -1 until it is
 * assigned directly.
 */
package com.galmera.security2.strongbox.sms.data;

public class SmsMessageItem {
	public long id = -1;
	public long threadId;
	public String address;
	public long date;
	public int type;
	public String body;
	public int read;

	public SmsMessageItem() {

	}

	public SmsMessageItem(long threadId, String address, long date, int type,
			String body, int read) {
		this.threadId = threadId;
		this.address = address;
		this.date = date;
		this.type = type;
		this.body = body;
		this.read = read;
	}
}
