/*
 * Keeps templates in a static map keyed by instance id and fills it lazily.
 * getTemplateByInstanceId answers from the map and, on a miss, queries the template form once
 * inside a profiler section and stores the template it builds. clear and removeTemplate drop
 * entries so the next lookup reloads them, and getTemplates returns an array of whatever is cached
 * at that moment.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Template;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static cache of templates keyed by instance id, loaded on a miss.
 */
public class TemplateCache {
	/**
	 * Every caller shares this map, and the concurrent map lets threads read and insert without
	 * outside locking; it cannot hold null values, so a lookup that finds nothing is never cached.
	 */
	private static Map<String, Template> idMap = new ConcurrentHashMap<>();

	private TemplateCache() {
	}

	public static void clear() {
		idMap.clear();
	}

	public static void removeTemplate(String instanceId) {
		idMap.remove(instanceId);
	}

	public static Template[] getTemplates() {
		return idMap.values().toArray(new Template[0]);
	}

	/**
	 * Returns null when no template has this instance id.
	 */
	public static Template getTemplateByInstanceId(String instanceId) throws Exception {
		Template result = idMap.get(instanceId);
		if (result == null) {
			Profiler.start("TemplateCache.retrieveTemplateByInstanceId");
			Profiler.setAttribute("Instance Id", instanceId);
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			// The qualifier compares the instance-id field with the escaped id in double quotes,
			// so an id of ABC becomes a test of that field against "ABC".
			SimpleEntry entry = helper.getSingleSimpleEntry(Template.FORM,
					"'" + Template.FIELDID_INSTANCE_ID + "' = \"" + RemedyHandler.escape(instanceId) + "\"");
			Profiler.stop("TemplateCache.retrieveTemplateByInstanceId");
			// A missing record leaves result null and stores nothing, so every later lookup of
			// that id queries the server again.
			if (entry != null) {
				result = new Template(entry);
				idMap.put(instanceId, result);
			}
		}
		return result;
	}
}
