/*
 * Holds one SMS conversation's date, message count, address and snippet. Neither constructor sets
 * id, so it stays -1.
 */
package com.galmera.security2.strongbox.sms.data;

public class SmsThreadItem {
	public long id = -1;
	public long date;
	public long messageCount;
	public String address;
	public String snippet;

	public SmsThreadItem() {

	}

	public SmsThreadItem(long date, long messageCount, String address,
			String snippet) {
		this.date = date;
		this.messageCount = messageCount;
		this.address = address;
		this.snippet = snippet;
	}
}
