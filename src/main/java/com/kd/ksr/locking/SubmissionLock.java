/*
 * Models a lock record that ties a submission to the user who holds it. createLock writes a new
 * record holding the submission id, the template instance id and the user name, then wraps the
 * entry it sent. The static checks treat any non-null lock as locked and count ownership only on
 * an exact user-name match.
 */
package com.kd.ksr.locking;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Template;

/**
 * A lock record (KS_SRV_SubmissionLock) that reserves a submission for the user who holds it.
 */
public class SubmissionLock {
	public static final String FORM = "KS_SRV_SubmissionLock";
	public static final String FIELDID_SUBMISSION_ID = "700000900";
	public static final String FIELDID_LOCKED_BY = "700000901";
	public static final String FIELDID_TEMPLATE_ID = "700000800";

	private String lockedBy;

	public SubmissionLock(SimpleEntry entry) {
		this.lockedBy = entry.getEntryFieldValue(FIELDID_LOCKED_BY);
	}

	public String getLockedBy() {
		return lockedBy;
	}

	/**
	 * Only presence counts as locked; the holder is not examined.
	 */
	public static boolean isSubmissionLocked(SubmissionLock lock) {
		return lock != null;
	}

	public static boolean userOwnsSubmissionLock(SubmissionLock lock, UserContext userContext) {
		// A null lock, user context or holder each gives false, and the name comparison is
		// case-sensitive.
		return lock != null && userContext != null && lock.getLockedBy() != null
				&& lock.getLockedBy().equals(userContext.getUserName());
	}

	public static SubmissionLock createLock(String submissionId, Template template, UserContext userContext) throws Exception {
		SimpleEntry entry = new SimpleEntry();
		entry.setFormName(FORM);
		entry.setEntryFieldValue(FIELDID_SUBMISSION_ID, submissionId);
		entry.setEntryFieldValue(FIELDID_TEMPLATE_ID, template.getInstanceId());
		entry.setEntryFieldValue(FIELDID_LOCKED_BY, userContext.getUserName());
		// The returned lock is built from the entry that was sent, so its holder is the current
		// user name and is not read back from the server.
		new ArsHelper(RemedyHandler.getDefaultHelperContext(), FORM).doSetSimpleEntry(entry, true);
		return new SubmissionLock(entry);
	}
}
