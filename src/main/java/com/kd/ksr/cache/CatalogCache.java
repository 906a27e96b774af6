/*
 * Caches catalogs by instance id in a shared static map. getCatalogByInstanceId loads a missing
 * catalog from KS_RQT_ServiceCatalog_base through retrieveCatalogByInstanceId. It revalidates a
 * cached one through isExpired, which compares the stored modified date with field 6 on the
 * server. Expiry queries are throttled per instance id, so for five seconds after a check a cached
 * catalog is returned without a query.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Catalog;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CatalogCache extends Cache {
	private static Logger logger = SurveyLogger.getLogger();
	
	/**
	 * Millisecond time of the last expiry query for each catalog instance id; clear() leaves it
	 * untouched.
	 */
	private static final ConcurrentHashMap<String, Long> expirationChecks = new ConcurrentHashMap<>();
	
	// Aggregate Maps for Catalogs
	private static Map<String, Catalog> idMap = new ConcurrentHashMap<>();

	private CatalogCache() {
	}

	public static int getCount() {
		return idMap.size();
	}

	public static void clear() {
		if (logger.isTraceEnabled()) logger.trace("CatalogCache: Clearing CatalogCache...");
		idMap.clear();
	}

	public static void removeCatalog(String instanceId) {
		if (logger.isTraceEnabled()) logger.trace("CatalogCache: Removing " + instanceId + " from CatalogCache...");
		idMap.remove(instanceId);
	}

	public static Catalog[] getCatalogs() {
		Catalog[] catalogs = new Catalog[0];
		// toArray sizes a new array to the values present at that moment, so the result is a
		// snapshot that later cache changes don't alter.
		catalogs = idMap.values().toArray(catalogs);
		return catalogs;
	}


	///////////////////
	// Retrieval

	public static Catalog getCatalogByInstanceId(String instanceId) throws Exception {
		// The get, fetch and put are separate steps, so two threads that miss together may both
		// query the server; the later put wins.
		Catalog result = idMap.get(instanceId);
		if (result == null) {
			result = retrieveCatalogByInstanceId(instanceId);
			if (result != null) {
				idMap.put(instanceId, result);
			}
		} else {
			if (isExpired(result)) {
				result = retrieveCatalogByInstanceId(instanceId);
				if (result == null) {
					// A catalog that expired and can no longer be found is dropped, and null is
					// returned.
					idMap.remove(instanceId);
				} else {
					idMap.put(instanceId, result);
				}
			}
		}
		return result;
	}




	///////////////////
	// Expiration

	public static boolean isExpired(Catalog catalog) throws Exception {
		boolean isExpired = false;
		Profiler.start("CatalogCache.isExpired");
		Long lastCheck = expirationChecks.get(catalog.getInstanceId());
		Long now = System.currentTimeMillis();
		// Example: after a check at 10,000 ms, a call at 14,000 ms skips the query (10,000 is not
		// below 9,000) and reports not expired; at 16,000 ms the query runs.
		if ((lastCheck == null) || (lastCheck < (System.currentTimeMillis()-(5*1000)))) {
			// The time is stored before the query, so a query that throws still suppresses checks
			// for five seconds.
			expirationChecks.put(catalog.getInstanceId(), now);
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			Profiler.start("CatalogCache.isExpired - Query");
			String currentModifiedDate = helper.getSimpleFieldValue("KS_RQT_ServiceCatalog_base",
					"'1'=\"" + escapeQualificationValue(catalog.getRequestId()) + "\"",
					"6");
			Profiler.stop("CatalogCache.isExpired - Query");
			isExpired = !catalog.getModifiedDate().equals(currentModifiedDate);
		}
		Profiler.stop("CatalogCache.isExpired");
		return isExpired;
	}

	private static Catalog retrieveCatalogByInstanceId(String instanceId) throws Exception {
		if (logger.isTraceEnabled()) logger.trace("CatalogCache: Retrieving catalog " + instanceId + "...");
		Catalog result = null;
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("CatalogCache.retrieveCatalogByInstanceId");
		Profiler.setAttribute("Instance Id", instanceId);
		SimpleEntry catalogEntry = helper.getSingleSimpleEntry("KS_RQT_ServiceCatalog_base",
				"'700001923' = \"" + escapeQualificationValue(instanceId) + "\"");
		Profiler.stop("CatalogCache.retrieveCatalogByInstanceId");
		if (catalogEntry != null) {
			result = new Catalog(catalogEntry);
		}
		return result;
	}

	private static String escapeQualificationValue(String value) {
		// Doubling each quote keeps the value inside the quoted literal, e.g. a"b becomes a""b;
		// null passes through.
		return value == null ? null : value.replace("\"", "\"\"");
	}

}
