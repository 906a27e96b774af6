/*
 * Renders admin views of the in-memory caches, and lets a POST remove a single entry or flush a
 * whole cache. doGet chooses a cache by the "cache" parameter and turns each cached entry into a
 * map of column label to string value. It stores that list as a request attribute and forwards to
 * the matching JSP, or to the general manager page when the value is missing or unknown. doPost
 * branches first on "action" and then on "cache", calls the static removal or clear method, and
 * redirects to the GET view of the same cache. "answer" is accepted only for removal and "dataset"
 * only for flushing.
 */
package com.kd.ksr.servlets;

import com.kd.ksr.beans.Catalog;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.CatalogCache;
import com.kd.ksr.cache.DatasetCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: CacheManager
 *
 */
@SuppressWarnings("serial")
public class CacheManager extends HttpServlet {


     
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public CacheManager() {
		super();
	}   	
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Each of the six branches below assigns a dispatcher, so the forward at the end always
		// has one.
		RequestDispatcher		dispatcher		= null;

		
		// The literal comes first so that a missing parameter (null) just fails the comparison and
		// falls through to the later branches.
		if ( "answer".equals(request.getParameter("cache")) ) {
			// The two maps memoize lookups for this request only: with three submissions of one
			// template, the template is fetched once and reused for the other two.
			List<Map<String, String>>						pageMapList			= new ArrayList<Map<String, String>>();
			Map<String, Template>							templateMap			= new HashMap<String, Template>();
			Map<String, Page>								templatePageMap		= new HashMap<String, Page>();
			
			try {
				for ( SubmissionAnswers		submission : AnswerCache.getSubmissionAnswers() ) {
					for ( SubmissionPageAnswers		submissionPage : submission.getPages() ) {
						Template					template			= null;
						Page						templatePage		= null;
												
						// The lookup key is the submission's template instance id, but the stored
						// key is the id read back from the fetched template, so a later hit needs
						// the two to be equal.
						if ( (template = templateMap.get(submission.getTemplateInstanceId())) == null ) {
							template = TemplateCache.getTemplateByInstanceId(submission.getTemplateInstanceId());
							templateMap.put(template.getInstanceId(), template);
						}
						
						// Pages are memoized by page instance id alone, so the first fetched page
						// for an id is reused for every later submission page with that id.
						if ( (templatePage = templatePageMap.get(submissionPage.getPageInstanceId())) == null ) {
							templatePage = PageCache.getPageByInstanceId(template.getInstanceId(), submissionPage.getPageInstanceId());
							templatePageMap.put(templatePage.getInstanceId(), templatePage);
						}

						Map<String, String>	columnMap		= new HashMap<String, String>();
						
						
						columnMap.put("Submission Id", submission.getInstanceId());
						columnMap.put("Template Name", template.getName());
						columnMap.put("Template Id", template.getInstanceId());
						columnMap.put("Page Name", templatePage.getName());
						columnMap.put("Page Id", templatePage.getInstanceId());
						// Age is in milliseconds since the page answers were created: created at
						// 1,000,000 and now 1,045,000 gives "45000".
						columnMap.put("Age", String.valueOf(System.currentTimeMillis() - submissionPage.getObjectCreationTimestamp()));
						
						pageMapList.add(columnMap);
					}
				}
			}catch ( Exception e ) {
				// Wrapping lets checked exceptions from the lookups escape a method that declares
				// only ServletException and IOException; no partial list is forwarded.
				throw new RuntimeException("There was a problem building up the AnswerCache display.", e);
			}
			
			
			// Rows go to the view as a request attribute, so they live only for this forward.
			request.setAttribute("pageMapList", pageMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/answerCache.jsp");			
		} else if ( "catalog".equals(request.getParameter("cache")) ) {
			List<Map<String, String>>		catalogMapList		= new ArrayList<Map<String, String>>();
			
			
			for ( Catalog	catalog : CatalogCache.getCatalogs() ) {
				Map<String, String>		columnMap		= new HashMap<String, String>();
				
				
				columnMap.put("Catalog Name", catalog.getName());
				columnMap.put("Catalog Id", catalog.getInstanceId());
				columnMap.put("Modified At", catalog.getModifiedDate());
				
				catalogMapList.add(columnMap);
			}
					
			request.setAttribute("catalogMapList", catalogMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/catalogCache.jsp");
		} else if ( "dataset".equals(request.getParameter("cache")) ) {
			List<Map<String, String>>						datasetMapList		= new ArrayList<Map<String, String>>();
			// Each dataset name maps to its own map of items, so the item count shown is the size
			// of that inner map.
			Map<String, Map<String, DatasetItem>>			datasetMap			= DatasetCache.getDatasets(); 
	
			
			for ( String datasetName : datasetMap.keySet() ) {
				Map<String, String>		columnMap		= new HashMap<String, String>();
				
				columnMap.put("Name", datasetName);
				columnMap.put("Dataset Item Count", String.valueOf(datasetMap.get(datasetName).size()));
				
				datasetMapList.add(columnMap);
			}
			
			String									lastUpdated		= "";
			
			// A timestamp of 0 is treated as never loaded. Otherwise the elapsed milliseconds are
			// divided as integers, so 12,500 ms becomes "12s ago", appended to the empty string.
			if ( DatasetCache.getLastModifiedAt() == 0 ) {
				lastUpdated = "Never";
			} else {
				lastUpdated += (System.currentTimeMillis() - DatasetCache.getLastModifiedAt())/1000+"s ago";
			}
			
			
			request.setAttribute("lastUpdated", lastUpdated);			
			request.setAttribute("datasetMapList", datasetMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/datasetCache.jsp");
		} else if ( "page".equals(request.getParameter("cache")) ) {
			List<Map<String, String>>						pageMapList			= new ArrayList<Map<String, String>>();
			Map<String, Template>							templateMap			= new HashMap<String, Template>();
			
			try {
				for ( Page		templatePage : PageCache.getPages() ) {
					// The same per-request template memo as the answer view, keyed by the template
					// instance id.
					Template		template		= templateMap.get(templatePage.getTemplateInstanceId());
					
					if ( template == null ) {
						template = TemplateCache.getTemplateByInstanceId(templatePage.getTemplateInstanceId());
						templateMap.put(template.getInstanceId(), template);
					}
					
					Map<String, String>	columnMap		= new HashMap<String, String>();
					
					
					columnMap.put("Template Name", template.getName());
					columnMap.put("Template Id", template.getInstanceId());
					columnMap.put("Page Name", templatePage.getName());
					columnMap.put("Page Id", templatePage.getInstanceId());
					
					pageMapList.add(columnMap);
				}
			}catch ( Exception e ) {
				// Any lookup failure aborts the view the same way as in the answer branch.
				throw new RuntimeException("There was a problem building up the AnswerCache display.", e);
			}
			
			
			request.setAttribute("pageMapList", pageMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/pageCache.jsp");			
			
		} else if ( "template".equals(request.getParameter("cache")) ) {
			List<Map<String, String>>		templateMapList		= new ArrayList<Map<String, String>>();
			
			
			for ( Template	template : TemplateCache.getTemplates() ) {
				Map<String, String>		columnMap		= new HashMap<String, String>();
				
				
				columnMap.put("Template Name", template.getName());
				columnMap.put("Template Id", template.getInstanceId());
				columnMap.put("Modified At", template.getModifiedDate());
				
				templateMapList.add(columnMap);
			}
			
					
			request.setAttribute("templateMapList", templateMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/templateCache.jsp");
		} else {
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/cacheManager.jsp");
		}
		
			
		// Forwarding needs an uncommitted response, and nothing above writes to it.
		dispatcher.forward(request, response);
	}  	
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Unsupported action or cache values raise a RuntimeException instead of rendering a page.
		if ( "removeCacheItem".equals(request.getParameter("action")) ) {
			if ( "answer".equals(request.getParameter("cache")) ) {
				// The ids are passed exactly as received, so a missing parameter arrives as null.
				AnswerCache.removePageQuestions(request.getParameter("templateId"), request.getParameter("submissionId"), request.getParameter("pageId"));
				// Redirecting after the change sends the browser back to the list of the same
				// cache, so a reload repeats the GET and not the removal. The cache value is one
				// of the matched literals.
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "catalog".equals(request.getParameter("cache")) ) {
				CatalogCache.removeCatalog(request.getParameter("catalogId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "page".equals(request.getParameter("cache")) ) {
				PageCache.removePage(request.getParameter("templateId"), request.getParameter("pageId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "template".equals(request.getParameter("cache")) ) {
				TemplateCache.removeTemplate(request.getParameter("templateId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else {
				throw new RuntimeException("Not supported.");
			}
		} else if ( "flushCache".equals(request.getParameter("action")) ) {
			// Flushing covers catalog, dataset, page and template; the answer cache has no flush
			// branch here.
			if ( "catalog".equals(request.getParameter("cache")) ) {
				CatalogCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "dataset".equals(request.getParameter("cache")) ) {
				DatasetCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "page".equals(request.getParameter("cache")) ) {
				PageCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else if ( "template".equals(request.getParameter("cache")) ) {
				TemplateCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache="+request.getParameter("cache"));
			} else {
				throw new RuntimeException("Not supported.");
			}
		} else {
			throw new RuntimeException("Unexpected action.");
		}
		
	}   
}
