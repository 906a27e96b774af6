/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

/**
 * One status message returned by the server: a message number and its text.
 */
public class StatusInfo {
	private final long messageNum;
	private final String messageText;

	public StatusInfo(long messageNum, String messageText) {
		this.messageNum = messageNum;
		this.messageText = messageText;
	}

	public long getMessageNum() {
		return messageNum;
	}

	public String getMessageText() {
		return messageText;
	}

	public String toString() {
		return "ERROR (" + messageNum + "): " + messageText;
	}
}
