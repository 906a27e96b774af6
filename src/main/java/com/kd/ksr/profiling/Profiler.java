package com.kd.ksr.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times nested sections per thread.  The static methods are the facade used by the rest of the
 * application: what is timed goes to the global profiler while global analytics are enabled, and
 * to the thread's active recording.  An instance collects the finished timings of one profile.
 */
public class Profiler {
	/** Attributes a closing section takes from its enclosing open sections when it lacks them. */
	private static final String[] INHERITED_ATTRIBUTES = {"Template Name", "Template Id", "Page Name", "Page Id", "JSP Page"};

	private static volatile boolean globalAnalyticsEnabled = false;
	private static volatile Recording globalRecording = new Recording("Global", new Profiler());
	private static final Map<String, Recording> recordings = new ConcurrentHashMap<>();

	private static final ThreadLocal<Recording> activeRecording = new ThreadLocal<>();
	private static final ThreadLocal<Deque<Section>> openSections = new ThreadLocal<>();

	private final List<Timing> timings = new ArrayList<>();


	///////////////////
	// Timing

	public static void start(String name) {
		if (!globalAnalyticsEnabled && activeRecording.get() == null) {
			return;
		}
		Deque<Section> sections = openSections.get();
		if (sections == null) {
			sections = new ArrayDeque<>();
			openSections.set(sections);
		}
		sections.push(new Section(name));
	}

	public static void stop(String name) {
		Deque<Section> sections = openSections.get();
		if (sections == null || sections.isEmpty()) {
			return;
		}
		boolean open = false;
		for (Section section : sections) {
			if (section.name.equals(name)) {
				open = true;
				break;
			}
		}
		if (!open) {
			return;
		}

		long now = System.nanoTime();
		Recording recording = activeRecording.get();
		Profiler global = globalAnalyticsEnabled ? globalRecording.getProfiler() : null;
		Profiler recorded = recording != null && recording.active() ? recording.getProfiler() : null;

		Section section;
		do {
			section = sections.pop();
			inheritAttributes(section, sections);
			Timing timing = new Timing(section.name, section.startTime, (now - section.startNanos) / 1000000d, section.attributes);
			if (global != null) {
				global.add(timing);
			}
			if (recorded != null) {
				recorded.add(timing);
			}
		} while (!section.name.equals(name));
	}

	public static void setAttribute(String name, String value) {
		Deque<Section> sections = openSections.get();
		if (sections == null || sections.isEmpty()) {
			return;
		}
		sections.peek().attributes.put(name, value);
	}

	/** Gives the section the inherited attributes it lacks, from the nearest enclosing section that has them. */
	private static void inheritAttributes(Section section, Deque<Section> enclosing) {
		for (String attribute : INHERITED_ATTRIBUTES) {
			if (section.attributes.get(attribute) != null) {
				continue;
			}
			for (Section outer : enclosing) {
				String value = outer.attributes.get(attribute);
				if (value != null) {
					section.attributes.put(attribute, value);
					break;
				}
			}
		}
	}


	///////////////////
	// Recordings

	public static void setActiveRecording(Recording recording) {
		activeRecording.set(recording);
	}

	public static void clearActiveRecording() {
		activeRecording.remove();
	}

	public static Recording startRecording(String id) {
		Recording recording = new Recording(id, new Profiler());
		recordings.put(id, recording);
		return recording;
	}

	public static Recording getRecording(String id) {
		return recordings.get(id);
	}

	/** The recordings kept, oldest first. */
	public static List<Recording> getRecordings() {
		List<Recording> result = new ArrayList<>(recordings.values());
		Collections.sort(result, new Comparator<Recording>() {
			public int compare(Recording a, Recording b) {
				return a.getStartTime().compareTo(b.getStartTime());
			}
		});
		return result;
	}

	public static void removeRecording(String id) {
		recordings.remove(id);
	}

	public static void clearRecordings() {
		recordings.clear();
	}


	///////////////////
	// Global analytics

	public static void enableGlobalAnalytics() {
		globalAnalyticsEnabled = true;
	}

	public static void disableGlobalAnalytics() {
		globalAnalyticsEnabled = false;
	}

	public static boolean isGlobalAnalyticsEnabled() {
		return globalAnalyticsEnabled;
	}

	/** Discards what the global profiler collected; the global recording starts over. */
	public static void resetGlobalProfiler() {
		globalRecording = new Recording("Global", new Profiler());
	}

	public static Profile getGlobalProfile() {
		return globalRecording.getProfiler().buildProfile();
	}

	public static Recording getGlobalRecording() {
		return globalRecording;
	}


	///////////////////
	// Instance

	private synchronized void add(Timing timing) {
		timings.add(timing);
	}

	public Profile buildProfile() {
		List<Timing> copy;
		synchronized (this) {
			copy = new ArrayList<>(timings);
		}
		return new Profile(copy);
	}


	/** A section of the current thread that is still open. */
	private static class Section {
		private final String name;
		private final long startTime = System.currentTimeMillis();
		private final long startNanos = System.nanoTime();
		private final Map<String, String> attributes = new HashMap<>();

		private Section(String name) {
			this.name = name;
		}
	}

	/** A finished section: its name, start (epoch ms), duration (ms) and attributes. */
	static class Timing {
		final String name;
		final long startTime;
		final double duration;
		final Map<String, String> attributes;

		Timing(String name, long startTime, double duration, Map<String, String> attributes) {
			this.name = name;
			this.startTime = startTime;
			this.duration = duration;
			this.attributes = attributes;
		}
	}
}
