<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="currentView" value="${empty view ? 'list' : view}"/>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Service Item Report</title>
</head>
<body>
	<p><a href="PerformanceManager">Performance Manager</a></p>
	<h1>Service Item Report: <c:out value="${Template.name}"/></h1>
	<p>
		Template id: <c:out value="${Template.instanceId}"/>
		<c:choose>
			<c:when test="${not empty recording}"><br>Profile: recording <c:out value="${recording.id}"/></c:when>
			<c:when test="${not empty profile}"><br>Profile: global</c:when>
		</c:choose>
	</p>
	<p>
		View:
		<c:forEach var="v" items="list,groupedList,groupedGraph">
			<c:choose>
				<c:when test="${v == currentView}"><b>${v}</b></c:when>
				<c:otherwise><a href="<c:url value='PerformanceManager'><c:param name='srv' value='${Template.instanceId}'/><c:param name='view' value='${v}'/><c:if test='${not empty recording}'><c:param name='rid' value='${recording.id}'/></c:if></c:url>">${v}</a></c:otherwise>
			</c:choose>
		</c:forEach>
	</p>

	<c:choose>
		<c:when test="${empty profile}">
			<p>No such recording</p>
		</c:when>
		<c:otherwise>
			<c:set var="templateProfile" value="${profile.forTemplate(Template.instanceId)}"/>
			<c:choose>
				<c:when test="${empty templateProfile.entries}">
					<p>Nothing has been timed for this template.</p>
				</c:when>

				<c:when test="${currentView == 'groupedList'}">
					<c:forEach var="group" items="${templateProfile.getGroups('Page Name')}">
						<h2><c:out value="${empty group.key ? '(no page)' : group.key}"/></h2>
						<table border="1" cellpadding="3" cellspacing="0">
							<tr><th>Name</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th><th>Min (ms)</th><th>Max (ms)</th></tr>
							<c:forEach var="e" items="${group.value.entries}">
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
					</c:forEach>
				</c:when>

				<c:when test="${currentView == 'groupedGraph'}">
					<c:set var="groups" value="${templateProfile.getGroups('Page Name')}"/>
					<%-- The largest total of all groups is the full width; entries are sorted by total, so it is a first entry. --%>
					<c:set var="maxTotal" value="${0}"/>
					<c:forEach var="group" items="${groups}">
						<c:if test="${group.value.entries[0].total > maxTotal}"><c:set var="maxTotal" value="${group.value.entries[0].total}"/></c:if>
					</c:forEach>
					<c:forEach var="group" items="${groups}">
						<h2><c:out value="${empty group.key ? '(no page)' : group.key}"/></h2>
						<table border="0" cellpadding="2" cellspacing="0" width="100%">
							<c:forEach var="e" items="${group.value.entries}">
								<tr>
									<td width="30%"><c:out value="${e.name}"/></td>
									<td width="60%"><div style="background-color: #4a6fa5; height: 14px; width: ${e.total * 100 / maxTotal}%;"></div></td>
									<td width="10%"><fmt:formatNumber value="${e.total}" maxFractionDigits="3"/> ms</td>
								</tr>
							</c:forEach>
						</table>
					</c:forEach>
				</c:when>

				<c:otherwise>
					<table border="1" cellpadding="3" cellspacing="0">
						<tr><th>Name</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th><th>Min (ms)</th><th>Max (ms)</th></tr>
						<c:forEach var="e" items="${templateProfile.entries}">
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
		</c:otherwise>
	</c:choose>
</body>
</html>
