package com.kd.ksr.profiling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The timings of a profiler aggregated by section name.  The timings keep their attributes, so a
 * profile can be narrowed to one template or split into groups by an attribute.
 */
public class Profile {
	private final List<Profiler.Timing> timings;
	private final List<Entry> entries;

	Profile(List<Profiler.Timing> timings) {
		this.timings = timings;

		Map<String, Entry> byName = new LinkedHashMap<>();
		for (Profiler.Timing timing : timings) {
			Entry entry = byName.get(timing.name);
			if (entry == null) {
				entry = new Entry(timing.name);
				byName.put(timing.name, entry);
			}
			entry.add(timing.duration);
		}
		entries = new ArrayList<>(byName.values());
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Double.compare(b.total, a.total);
			}
		});
	}

	/** One entry per section name, the largest total first. */
	public List<Entry> getEntries() {
		return entries;
	}

	/** The profile of the timings whose "Template Id" attribute equals the template id. */
	public Profile forTemplate(String templateId) {
		List<Profiler.Timing> matching = new ArrayList<>();
		for (Profiler.Timing timing : timings) {
			if (templateId.equals(timing.attributes.get("Template Id"))) {
				matching.add(timing);
			}
		}
		return new Profile(matching);
	}

	/**
	 * A profile per value of the attribute, ordered by value; timings without the attribute are
	 * grouped under the empty string.
	 */
	public Map<String, Profile> getGroups(String attributeName) {
		Map<String, List<Profiler.Timing>> grouped = new TreeMap<>();
		for (Profiler.Timing timing : timings) {
			String value = timing.attributes.get(attributeName);
			if (value == null) {
				value = "";
			}
			List<Profiler.Timing> group = grouped.get(value);
			if (group == null) {
				group = new ArrayList<>();
				grouped.put(value, group);
			}
			group.add(timing);
		}
		Map<String, Profile> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<Profiler.Timing>> group : grouped.entrySet()) {
			result.put(group.getKey(), new Profile(group.getValue()));
		}
		return result;
	}


	/** The aggregated timings (ms) of one section name. */
	public static class Entry {
		private final String name;
		private int count;
		private double total;
		private double min;
		private double max;

		private Entry(String name) {
			this.name = name;
		}

		private void add(double duration) {
			if (count == 0 || duration < min) {
				min = duration;
			}
			if (count == 0 || duration > max) {
				max = duration;
			}
			count++;
			total += duration;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		public double getTotal() {
			return total;
		}

		public double getAverage() {
			return total / count;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}
	}
}
