/*
 * Holds dataset items grouped by dataset name and keyed by label, refreshed incrementally from
 * KS_SRV_DataSet. getDatasetItemMap first runs updateDatasetItems, which at most once per five
 * seconds fetches only entries whose field 6 is later than the lastModified watermark. It merges
 * those entries into the per-dataset maps and then advances the watermark. The watermark,
 * lastModifiedAt and datasetMap are shared static state, updated together under one lock.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DatasetCache extends Cache {
	private static Logger logger = SurveyLogger.getLogger();
	
	private static final Object lock = new Object();
	/**
	 * Millisecond time of the last clear or of the last batch of new items, so callers can detect
	 * a change.
	 */
	private static long lastModifiedAt = 0;
	/**
	 * Watermark in whole seconds, placed directly into the qualification; "0" fetches every entry.
	 */
	private static String lastModified = "0";
	
	private static final ConcurrentHashMap<String, Long> expirationChecks = new ConcurrentHashMap<>();
	
	// Aggregate Maps for Datasets
	private static Map<String, Map<String, DatasetItem>> datasetMap = new ConcurrentHashMap<>();

	private DatasetCache() {
	}

	public static int getCount() {
		return datasetMap.size();
	}

	public static void clear() {
		// The full reload this triggers still waits for the five-second window under key "All".
		lastModified = "0";
		lastModifiedAt = System.currentTimeMillis();
		datasetMap.clear();
	}

	public static long getLastModifiedAt() {
		return lastModifiedAt;
	}
	
	public static Map<String, Map<String, DatasetItem>> getDatasets() {
		// This is the live map, so callers see later merges.
		return datasetMap;
	}
	
	public static Map<String, DatasetItem> getDatasetItemMap(String dataset) throws Exception {
		updateDatasetItems();
		Map<String, DatasetItem> result = datasetMap.get(dataset);
		return result;
	}
	
	private static void updateDatasetItems() throws Exception {
		Profiler.start("DatasetCache.updateIfExpired");
		Long lastCheck = expirationChecks.get("All");
		Long now = System.currentTimeMillis();
		// One throttle key, "All", covers every dataset: after a check at 10,000 ms, calls until
		// 15,000 ms return the cached maps without a query.
		if ((lastCheck == null) || (lastCheck < (System.currentTimeMillis()-(5*1000)))) {
			expirationChecks.put("All", now);
			if (logger.isTraceEnabled()) logger.trace("DatasetCache: Retrieving dataset items modified after " + lastModified + "...");
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			Profiler.start("DatasetCache.retrieveNewDatasetItems");
			String qualification = "'6' > " + lastModified;  
			SimpleEntry[] datasetEntries = helper.getSimpleEntryList("KS_SRV_DataSet", qualification,
					DatasetItem.FIELDS,
					new String[] {"6"});
			Profiler.stop("DatasetCache.retrieveNewDatasetItems");
			if (datasetEntries.length > 0) {
				if (logger.isDebugEnabled()) logger.debug("DatasetCache: Retrieved " + datasetEntries.length + " items from " + "KS_SRV_DataSet" + " using: " + qualification);
				synchronized (lock) {
					SimpleEntry lastEntry = datasetEntries[datasetEntries.length-1];
					if (lastEntry.getEntryFieldType("6").length() == 0) {
						// If no modified date has been returned, then re-run the last retrieval with only the entry id & modified date values.
						// Note: This is only done for the last item so that readily available modified date values can be ignored.
						lastEntry = helper.getSingleSimpleEntry("KS_SRV_DataSet", "'1'=\"" + lastEntry.getEntryId() + "\"",
								new String[] {"6"});
					}
					String lastModifiedString = lastEntry.getEntryFieldValue("6");
					SimpleDateFormat dateFormatter = new SimpleDateFormat(helper.getSimpleDateFormat());
					long lastModifiedLong = dateFormatter.parse(lastModifiedString).getTime();
					// Milliseconds become whole seconds: 90,500 ms gives "90", so the next query
					// is '6' > 90.
					lastModified = String.valueOf(lastModifiedLong / 1000);
					lastModifiedAt = System.currentTimeMillis();
					// Items merge into copies that replace the published maps, so a reader never
					// sees a map change under it.
					Map<String, Map<String, DatasetItem>> mergedMaps = new HashMap<>();
					for (int i=0; i < datasetEntries.length; i++) {
						DatasetItem item = new DatasetItem(datasetEntries[i]);
						Map<String, DatasetItem> itemsMap = mergedMaps.get(item.getDataset());
						if (itemsMap == null) {
							Map<String, DatasetItem> publishedMap = datasetMap.get(item.getDataset());
							// Copying the published map keeps its order and its items that aren't
							// in this batch.
							itemsMap = publishedMap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(publishedMap);
							mergedMaps.put(item.getDataset(), itemsMap);
						}
						// An item whose label already exists in its dataset replaces the earlier
						// one.
						itemsMap.put(item.getLabel(), item);
					}
					// Each merged map replaces its dataset's map whole; datasets without new items
					// keep theirs.
					datasetMap.putAll(mergedMaps);
				}
			} else {
				if (logger.isTraceEnabled()) logger.debug("DatasetCache: Retrieved " + datasetEntries.length + " items from " + "KS_SRV_DataSet" + " using: " + qualification);
			}
		}
		Profiler.stop("DatasetCache.updateIfExpired");
	}
	
}
