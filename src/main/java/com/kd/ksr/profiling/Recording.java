package com.kd.ksr.profiling;

import java.util.Date;

/**
 * A named profiler that collects the sections timed on threads where it is the active recording,
 * from its start until it is ended.
 */
public class Recording {
	private final String id;
	private final Profiler profiler;
	private final Date startTime = new Date();
	private volatile Date endTime;

	Recording(String id, Profiler profiler) {
		this.id = id;
		this.profiler = profiler;
	}

	public String getId() {
		return id;
	}

	public Profiler getProfiler() {
		return profiler;
	}

	public boolean active() {
		return endTime == null;
	}

	public void end() {
		if (endTime == null) {
			endTime = new Date();
		}
	}

	public Date getStartTime() {
		return startTime;
	}

	/** When the recording was ended, or null while it is active. */
	public Date getEndTime() {
		return endTime;
	}
}
