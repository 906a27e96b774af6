<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Recording</title>
</head>
<body>
	<p><a href="PerformanceManager">Performance Manager</a></p>
	<c:choose>
		<c:when test="${empty recording}">
			<h1>Recording</h1>
			<p>No such recording</p>
		</c:when>
		<c:otherwise>
			<h1>Recording <c:out value="${recording.id}"/></h1>
			<p>
				Active: ${recording.active() ? 'yes' : 'no'}<br>
				Start: <fmt:formatDate value="${recording.startTime}" pattern="yyyy-MM-dd HH:mm:ss"/><br>
				End: <fmt:formatDate value="${recording.endTime}" pattern="yyyy-MM-dd HH:mm:ss"/>
			</p>
			<c:set var="recordingProfile" value="${recording.profiler.buildProfile()}"/>
			<c:choose>
				<c:when test="${empty recordingProfile.entries}">
					<p>Nothing has been timed.</p>
				</c:when>
				<c:otherwise>
					<table border="1" cellpadding="3" cellspacing="0">
						<tr><th>Name</th><th>Count</th><th>Total (ms)</th><th>Average (ms)</th><th>Min (ms)</th><th>Max (ms)</th></tr>
						<c:forEach var="e" items="${recordingProfile.entries}">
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
