/*
 * Caches each template's pages as an ordered map from page id to Page, held in a static map keyed
 * by template id. loadTemplatePages builds that map from three queries: page and dynamic text
 * elements, page questions, and branching options. It groups the last three by page id and builds
 * one Page per page element, in order-index order. getPageByInstanceId rechecks a cached page's
 * modified date, at most every five seconds per page, and reloads the whole template when the date
 * differs. getNextPage follows the page order, and after the last page it falls back to a default
 * confirmation page loaded under its own template.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.PageBranchOption;
import com.kd.ksr.beans.Template;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class PageCache extends Cache {
	// Elements form and page related fields
	private static final String ELEMENTS_FORM = "KS_SRV_ContentsElementHTML";
	private static final String FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID = "700000800";
	private static final String FIELDID_ELEMENT_TYPE = "700001202";
	private static final String FIELDID_ELEMENT_ORDER_INDEX = "700001211";
	/**
	 * Elements, questions and branching options all carry the page id in this field, which is why
	 * FIELDID_QUESTION_PAGE_ID and a literal in loadTemplatePages hold the same value.
	 */
	private static final String FIELDID_ELEMENT_PAGE_ID = "700002303";
	// Page questions form and filter fields
	private static final String PAGE_QUESTIONS_FORM = "KS_SRV_PageQuestions";
	private static final String FIELDID_QUESTION_TEMPLATE_ID = "700000850";
	private static final String FIELDID_QUESTION_PAGE_ID = "700002303";
	// Default Confirmation Page and Template ids
	private static final String KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE = "KS005056C00008xvw3QwtrI[Fw3wMA";
	/**
	 * Each template constant pairs with the confirm-page constant above it in
	 * getDefaultConfirmationPagesAndTemplates, which fixes the template a default confirmation
	 * page is loaded from.
	 */
	private static final String KINETIC_SURVEY_DEFAULT_TEMPLATE = "KS005056C00008JPw3QwFjw8Fw3QMA";
	private static final String KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE = "KS000C29497A1AWmO#RQ1e#mDQJw8A";
	private static final String KINETIC_REQUEST_DEFAULT_TEMPLATE = "KS000C29497A1ARmO#RQNaGmDQJg8A";
	
	private static Logger logger = SurveyLogger.getLogger();

	/**
	 * Keyed by a page's request id, not by template.
	 */
	private static final ConcurrentHashMap<String, Long> expirationChecks = new ConcurrentHashMap<>();
	
	// Aggregate Maps for Pages
	private static Map<String, Map<String, Page>> templateMap = new ConcurrentHashMap<>();

	private PageCache() {
	}

	public static int getCount() {
		int count = 0;
		for (Map<String, Page> pageMap : templateMap.values()) {
			count = count + pageMap.size();
		}
		return count;
	}

	public static void clear() {
		if (logger.isTraceEnabled()) logger.trace("PageCache: Clearing PageCache...");
		templateMap.clear();
	}

	public static Page[] getPages() {
		List<Page> pageList = new ArrayList<>();
		for (String templateId : templateMap.keySet()) {
			Map<String, Page> pageMap = templateMap.get(templateId);
			for (String pageId : pageMap.keySet()) {
				pageList.add(pageMap.get(pageId));
			}
		}
		return pageList.toArray(new Page[pageList.size()]);
	}

	public static void removePage(String templateId, String pageId) {
		if (logger.isTraceEnabled()) logger.trace("PageCache: Removing " + templateId + " from PageCache...");
		Map<String, Page> pageMap = templateMap.get(templateId);
		if (pageMap != null) {
			// The template's map stays in place, so getTemplatePageMap won't reload it;
			// getPageByInstanceId reloads the template on its next miss for this page.
			pageMap.remove(pageId);
		}
	}

	public static void removeTemplatePages(String templateId) {
		if (logger.isTraceEnabled()) logger.trace("PageCache: Removing " + templateId + " from PageCache...");
		templateMap.remove(templateId);
	}

	public static Map<String, Page> getTemplatePageMap(String templateId) throws Exception {
		Map<String, Page> pageMap = templateMap.get(templateId);
		// This path never checks expiry, unlike getPageByInstanceId.
		if (pageMap == null) {
			pageMap = loadTemplatePages(templateId);
		}
		return pageMap;
	}

	public static Page getNextPage(Map<String, Page> pageMap, String currentPageId) throws Exception {
		Page nextPage = null;
		Page currentPage = pageMap.get(currentPageId);
		if (currentPage != null) {
			Collection<Page> templatePages = pageMap.values();
			ArrayList<Page> templatePagesList = new ArrayList<Page>(templatePages);
			// For maps built by loadTemplatePages, iteration order is ascending order index, so
			// the next page is the one after the current one in that order.
			int currentPageIndex = templatePagesList.indexOf(currentPage);
			// Get the next page within the template if it exists
			if (templatePagesList.size() > currentPageIndex + 1) {
				nextPage = templatePagesList.get(currentPageIndex + 1);
			}
			// Else, get the default confirmation page based on the originating application (Kinetic Survey vs Kinetic Request)
			else {
				Template template = TemplateCache
						.getTemplateByInstanceId(currentPage.getTemplateInstanceId());
				// An exact string match is needed; any other value selects
				// KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE.
				if (template.getApplication().equals("Kinetic Survey")) {
					nextPage = getDefaultConfirmationPage(KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE);
				} else {
					nextPage = getDefaultConfirmationPage(KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE);
				}
			}
		} else {
			throw new Exception("Current Page is Null");
		}
		return nextPage;
	}

	private static HashMap<String, String> getDefaultConfirmationPagesAndTemplates() {
		HashMap<String, String> defaultPagesAndTemplates = new HashMap<>();
		defaultPagesAndTemplates.put(KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE, KINETIC_SURVEY_DEFAULT_TEMPLATE);
		defaultPagesAndTemplates.put(KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE, KINETIC_REQUEST_DEFAULT_TEMPLATE);
		return defaultPagesAndTemplates;
	}

	private static Page getDefaultConfirmationPage(String pageInstanceId) throws Exception {
		HashMap<String, String> defaultPagesAndTemplates =
				getDefaultConfirmationPagesAndTemplates();
		Page page = null;
		// Ids outside the two default confirmation pages give null; a match is fetched through
		// getPageByInstanceId under its paired template, which is cached like any other.
		for (String id : defaultPagesAndTemplates.keySet()) {
			if (id.equals(pageInstanceId)) {
				page = getPageByInstanceId(defaultPagesAndTemplates.get(id), id);
				break;
			}
		}
		return page;
	}

	public static Page[] getPagesByTemplateId(String templateId) throws Exception {
		Page[] results = null;
		Map<String, Page> pageMap = getTemplatePageMap(templateId);
		results = pageMap.values().toArray(new Page[pageMap.size()]);
		return results;
	}

	public static Page getPageByInstanceId(String templateId, String pageId) throws Exception {
		Map<String, Page> pageMap = templateMap.get(templateId);
		if (pageMap == null) {
			pageMap = loadTemplatePages(templateId);
		}
		Page result = pageMap.get(pageId);
		if (result != null) {
			if (isExpired(result)) {
				// An expired page reloads its whole template, refreshing every page in it; a page
				// that no longer exists then yields null.
				pageMap = loadTemplatePages(templateId);
				result = pageMap.get(pageId);
			}
		} else {
			// Check if the page is a default confirmation page, unless this is already its own template
			if (!templateId.equals(getDefaultConfirmationPagesAndTemplates().get(pageId))) {
				result = getDefaultConfirmationPage(pageId);
			}
			if (result == null) {
				// A page id found neither in the cache nor among the defaults reloads the
				// template, and each such miss reloads it again.
				pageMap = loadTemplatePages(templateId);
				result = pageMap.get(pageId);
			}
		}
		return result;
	}

	/*
	 * This method checks if a cached page is expired by comparing its modified
	 * date against the modified date of the actual page in the database.
	 */
	public static boolean isExpired(Page page) throws Exception {
		boolean isExpired = false;
		Profiler.start("PageCache.isExpired");
		// Only check at most once every 5 seconds (per page)
		Long lastCheck = expirationChecks.get(page.getRequestId());
		Long now = System.currentTimeMillis();
		// Example: after a check at 10,000 ms, a call at 14,000 ms reports not expired; at 16,000
		// ms, 10,000 is below 11,000 and the query runs.
		if ((lastCheck == null) || (lastCheck < (System.currentTimeMillis()-(5*1000)))) {
			// Stored before the query, so a failing query still suppresses checks for five
			// seconds.
			expirationChecks.put(page.getRequestId(), now);
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			Profiler.start("PageCache.isExpired - Query");
			String currentModifiedDate = helper.getSimpleFieldValue(ELEMENTS_FORM, "'1'=\"" + escapeQualificationValue(page.getRequestId()) + "\"",
					"6");
			Profiler.stop("PageCache.isExpired - Query");
			isExpired = !page.getModifiedDate().equals(currentModifiedDate);
		}
		Profiler.stop("PageCache.isExpired");
		return isExpired;
	}

	private static Map<String, Page> loadTemplatePages(String templateId) throws Exception {
		if (logger.isTraceEnabled()) logger.trace("PageCache: Retrieving template pages for template " + templateId + "...");
		// Clear pages from map
		templateMap.remove(templateId);
		Map<String, Page> pageIdToPageMap = new LinkedHashMap<>();
		Profiler.start("PageCache.loadTemplatePages");
		Profiler.setAttribute("Instance Id", templateId);
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		
		Profiler.start("PageCache.loadTemplatePages - Retrieve Pages And Dynamic Text");
		// Sorting by order index fixes the page order getNextPage relies on and each page's
		// dynamic text order.
		SimpleEntry[] elementEntries = helper.getSimpleEntryList(ELEMENTS_FORM,
				"'" + FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID + "' = \"" + escapeQualificationValue(templateId) + "\"" +
				"AND ('" + FIELDID_ELEMENT_TYPE + "' = \"Page\" " +
				"OR '" + FIELDID_ELEMENT_TYPE + "' =\"DynamicText\")",
				null,
				new String[] { FIELDID_ELEMENT_ORDER_INDEX });
		Profiler.stop("PageCache.loadTemplatePages - Retrieve Pages And Dynamic Text");
		
		Profiler.start("PageCache.buildPage - Retrieve Page Questions");
		// No sort is given, so questions keep the order the server returns.
		SimpleEntry[] questionEntries = helper.getSimpleEntryList(PAGE_QUESTIONS_FORM,
				"'" + FIELDID_QUESTION_TEMPLATE_ID + "'=\"" + escapeQualificationValue(templateId) + "\"");
		Profiler.stop("PageCache.buildPage - Retrieve Page Questions");
		
		// Page branching options are sorted by order index
		Profiler.start("PageCache.buildPage - Retrieve Page Branch Options");
		SimpleEntry[] pageBranchEntries = helper.getSimpleEntryList("KS_SRV_PageBranchingOptions",
				"'700000800'=\"" + escapeQualificationValue(templateId) + "\"",
				PageBranchOption.fieldIds,
				new String[] { "700001211" });
		Profiler.stop("PageCache.buildPage - Retrieve Page Branch Options");

		List<SimpleEntry> pageEntries = new ArrayList<>();
		Map<String, List<SimpleEntry>> pageDynamicTextsMap = new LinkedHashMap<>();
		// Sort elements out into pages and non-pages, where dynamic text entries are stored per page
		for (SimpleEntry entry : elementEntries) {
			String elementType = entry.getEntryFieldValue(FIELDID_ELEMENT_TYPE);
			if ("Page".equals(elementType)) {
				pageEntries.add(entry);
			} else if ("DynamicText".equals(elementType)) {
				String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
				List<SimpleEntry> entryList = pageDynamicTextsMap.get(pageId);
				if (entryList == null) {
					entryList = new ArrayList<>();
					pageDynamicTextsMap.put(pageId, entryList);
				}
				entryList.add(entry);
			} else {
				throw new RuntimeException("Unexpected Element Type: " + elementType);
			}
		}
		
		Map<String, List<SimpleEntry>> pageQuestionsMap = new LinkedHashMap<>();
		for (SimpleEntry entry : questionEntries) {
			String pageId = entry.getEntryFieldValue(FIELDID_QUESTION_PAGE_ID);
			List<SimpleEntry> entryList = pageQuestionsMap.get(pageId);
			if (entryList == null) {
				entryList = new ArrayList<>();
				pageQuestionsMap.put(pageId, entryList);
			}
			entryList.add(entry);
		}
		
		Map<String, List<PageBranchOption>> pageBranchOptionsMap = new LinkedHashMap<>();
		for (SimpleEntry entry : pageBranchEntries) {
			String pageId = entry.getEntryFieldValue("700002303");
			List<PageBranchOption> entryList = pageBranchOptionsMap.get(pageId);
			if (entryList == null) {
				entryList = new ArrayList<>();
				pageBranchOptionsMap.put(pageId, entryList);
			}
			entryList.add(new PageBranchOption(entry));
		}

		for (SimpleEntry entry : pageEntries) {
			String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
			
			// Pages without branch options, questions or dynamic texts get empty arrays, not null.
			PageBranchOption[] pageBranchOptions = new PageBranchOption[0];
			List<PageBranchOption> pageBranchOptionList = pageBranchOptionsMap.get(pageId);
			if (pageBranchOptionList != null) {
				pageBranchOptions = pageBranchOptionList.toArray(new PageBranchOption[pageBranchOptionList.size()]);
			}

			SimpleEntry[] pageQuestionEntries = new SimpleEntry[0];
			List<SimpleEntry> pageQuestionEntryList = pageQuestionsMap.get(pageId);
			if (pageQuestionEntryList != null) {
				pageQuestionEntries = pageQuestionEntryList.toArray(new SimpleEntry[pageQuestionEntryList.size()]);
			}
			
			SimpleEntry[] pageDynamicTextElements = new SimpleEntry[0];
			List<SimpleEntry> pageElementEntryList = pageDynamicTextsMap.get(pageId);
			if (pageElementEntryList != null) {
				pageDynamicTextElements = pageElementEntryList.toArray(new SimpleEntry[pageElementEntryList.size()]);
			}
			
			Page page = new Page(entry, pageBranchOptions, pageQuestionEntries, pageDynamicTextElements);
			// A later page with the same instance id replaces the earlier one but keeps its
			// position.
			pageIdToPageMap.put(page.getInstanceId(), page);
		}
		// The map is published only after every page is built, so readers see no entry or a
		// complete one.
		templateMap.put(templateId, pageIdToPageMap);
		Profiler.stop("PageCache.loadTemplatePages");
		return pageIdToPageMap;
	}

	private static String escapeQualificationValue(String value) {
		// Doubling each quote keeps the value inside the quoted literal, e.g. a"b becomes a""b.
		return value == null ? null : value.replace("\"", "\"\"");
	}

}
