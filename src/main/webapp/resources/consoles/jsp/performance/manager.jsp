<%@ page contentType="text/html; charset=UTF-8" import="com.kd.ksr.profiling.Profiler" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%
	pageContext.setAttribute("analyticsEnabled", Profiler.isGlobalAnalyticsEnabled());
	pageContext.setAttribute("recordings", Profiler.getRecordings());
	pageContext.setAttribute("globalProfile", Profiler.getGlobalProfile());
%>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Performance Manager</title>
</head>
<body>
	<h1>Performance Manager</h1>
	<c:if test="${not empty warning}"><p class="warning">${warning}</p></c:if>

	<h2>Global analytics</h2>
	<p>
		Global analytics are <b>${analyticsEnabled ? 'on' : 'off'}</b>:
		<c:choose>
			<c:when test="${analyticsEnabled}"><a href="PerformanceManager?action=disable">turn off</a></c:when>
			<c:otherwise><a href="PerformanceManager?action=enable">turn on</a></c:otherwise>
		</c:choose>
		| <a href="PerformanceManager?action=clear">clear the global profile</a>
		| <a href="<c:url value='PerformanceManager'><c:param name='rid' value='Global'/></c:url>">view the global recording</a>
	</p>

	<h2>Service item report</h2>
	<form action="PerformanceManager" method="get">
		Template id: <input type="text" name="srv">
		<input type="submit" value="Report from the global profile">
	</form>

	<h2>Recordings</h2>
	<p>
		<a href="PerformanceManager?action=startRecording">start a recording</a>
		| <a href="PerformanceManager?action=clearRecordings">clear all recordings</a>
	</p>
	<c:choose>
		<c:when test="${empty recordings}">
			<p>No recordings.</p>
		</c:when>
		<c:otherwise>
			<table border="1" cellpadding="3" cellspacing="0">
				<tr><th>Id</th><th>Active</th><th>Start</th><th>End</th><th>Actions</th><th>Service item report</th></tr>
				<c:forEach var="r" items="${recordings}">
					<tr>
						<td><a href="<c:url value='PerformanceManager'><c:param name='rid' value='${r.id}'/></c:url>"><c:out value="${r.id}"/></a></td>
						<td>${r.active() ? 'yes' : 'no'}</td>
						<td><fmt:formatDate value="${r.startTime}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
						<td><fmt:formatDate value="${r.endTime}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
						<td>
							<c:if test="${r.active()}"><a href="<c:url value='PerformanceManager'><c:param name='action' value='endRecording'/><c:param name='id' value='${r.id}'/></c:url>">end</a> |</c:if>
							<a href="<c:url value='PerformanceManager'><c:param name='action' value='deleteRecording'/><c:param name='id' value='${r.id}'/></c:url>">delete</a>
						</td>
						<td>
							<form action="PerformanceManager" method="get">
								<input type="hidden" name="rid" value="<c:out value='${r.id}'/>">
								Template id: <input type="text" name="srv">
								<input type="submit" value="Report">
							</form>
						</td>
					</tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>

	<h2>Global profile</h2>
	<c:choose>
		<c:when test="${empty globalProfile.entries}">
			<p>Nothing has been timed.</p>
		</c:when>
		<c:otherwise>
			<table border="1" cellpadding="3" cellspacing="0">
				<tr><th>Name</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th><th>Min (ms)</th><th>Max (ms)</th></tr>
				<c:forEach var="e" items="${globalProfile.entries}">
					<tr>
						<td><c:out value="${e.name}"/></td>
						<td>${e.count}</td>
						<td><fmt:formatNumber value="${e.total}" maxFractionDigits="3"/></td>
						<td><fmt:formatNumber value="${e.average}" maxFractionDigits="3"/></td>
						<td><fmt:formatNumber value="${e.min}" maxFractionDigits="3"/></td>
						<td><fmt:formatNumber value="${e.max}" maxFractionDigits="3"/></td>
					</tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>
</body>
</html>
