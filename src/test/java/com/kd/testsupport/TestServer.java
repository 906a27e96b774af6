/*
 * Starts the web application once per test JVM in embedded Jetty on a free port, and gives tests a
 * small HTTP client to use against it. start first copies the seed JSON files and
 * survey.properties into a new temporary folder, then points the system properties ar.data.dir and
 * survey.properties at those copies, so tests change only the copies. Browser.send calls start
 * itself for relative paths, so tests need not call start first. Each Browser keeps its own cookie
 * jar and the status, Location and body of its last response.
 */
package com.kd.testsupport;

import com.bmc.arsys.api.ARServerUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application through its own web.xml in embedded Jetty, once per test JVM, on a copy of
 * the stand-in server's seed data and of the web properties in a temporary folder.
 */
public final class TestServer {
	/**
	 * Null until the first start; start uses it to return early on every later call.
	 */
	private static Server server;
	private static String base;
	private static File dataDir;
	private static File propertiesFile;

	private TestServer() {
	}

	/** The application's base URL, e.g. http://localhost:12345/survey */
	public static synchronized String start() throws Exception {
		// Synchronized, so two tests starting at once do not build two servers.
		if (server != null) {
			return base;
		}
		File dir = Files.createTempDirectory("survey-test").toFile();
		dataDir = new File(dir, "ar-data");
		copySeedData(dataDir);
		propertiesFile = new File(dir, "survey.properties");
		Files.copy(new File("src/main/webapp/WEB-INF/survey.properties").toPath(), propertiesFile.toPath());
		// These must be set before the stores are reset and the context starts. ArStore.forServer
		// reads ar.data.dir only when it first builds a store, and resetStores drops stores cached
		// from an earlier folder.
		System.setProperty("ar.data.dir", dataDir.getPath());
		System.setProperty("survey.properties", propertiesFile.getPath());
		ARServerUser.resetStores();

		// Port 0 lets Jetty choose a free port; the real port is read back once the server has
		// started.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/survey");
		// Limits the container jars scanned at startup to those whose file name contains
		// "taglibs", so their tag libraries are found.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*taglibs.*\\.jar$");
		// Registers the Jasper initializer so JSPs compile; the starter bean runs it when the
		// context starts.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		context.addServlet(com.kd.kineticSurvey.servlets.DisplayPageBehindLicense.class, "/DisplayPageBehindLicense");
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/survey";
		return base;
	}

	/** Copies the stand-in server's seed data into the folder. */
	public static void copySeedData(File dataDir) throws IOException {
		dataDir.mkdirs();
		// The path is relative to the working directory, so tests must run from the project root.
		// REPLACE_EXISTING lets a folder be seeded again.
		for (File json : new File("stubs/data").listFiles()) {
			Files.copy(json.toPath(), new File(dataDir, json.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static File getDataDir() {
		return dataDir;
	}

	public static File getPropertiesFile() {
		return propertiesFile;
	}

	/** A browser of its own: keeps its cookies, follows no redirects. */
	public static class Browser {
		/**
		 * Cookies are sent in insertion order; a Set-Cookie with the same name replaces the value
		 * in place.
		 */
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();
		/**
		 * Hold the last response only; each send overwrites them.
		 */
		public int status;
		public String location;
		public String body;

		public Browser() {
			cookies.put("tz", "-60");
		}

		public Browser get(String path) throws Exception {
			return send("GET", path, null);
		}

		/** Pairs of name, value. */
		public Browser post(String path, String... form) throws Exception {
			StringBuilder data = new StringBuilder();
			// Takes the arguments as name/value pairs, so form needs an even length. For example,
			// "a","1 2","b","&" gives a=1+2&b=%26.
			for (int i = 0; i < form.length; i += 2) {
				data.append(data.length() > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			return send("POST", path, data.toString());
		}

		private Browser send(String method, String path, String data) throws Exception {
			// An absolute URL, such as a Location header, is used as it is; a relative path is
			// appended to the base URL.
			HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : start() + path).openConnection();
			// Redirects are not followed, so tests can check the status and location; follow does
			// the next step.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			StringBuilder cookieHeader = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			connection.setRequestProperty("Cookie", cookieHeader.toString());
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(data.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			status = connection.getResponseCode();
			location = connection.getHeaderField("Location");
			List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String setCookie : setCookies) {
					// Keeps only the name=value part before the first ";", so attributes such as
					// Path or Expires are dropped.
					String pair = setCookie.split(";", 2)[0];
					cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
			}
			// HttpURLConnection throws from getInputStream on error statuses, so those bodies come
			// from the error stream.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			body = bytes.toString("UTF-8");
			return this;
		}

		/** Follows the redirect of the last response. */
		public Browser follow() throws Exception {
			return get(location);
		}
	}
}
