/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A server error carrying one status message; the exception message is the status text.
 */
public class ARException extends Exception {
	private final List<StatusInfo> lastStatus = new ArrayList<StatusInfo>();

	public ARException(long messageNum, String messageText) {
		super(messageText);
		lastStatus.add(new StatusInfo(messageNum, messageText));
	}

	public List<StatusInfo> getLastStatus() {
		return lastStatus;
	}
}
