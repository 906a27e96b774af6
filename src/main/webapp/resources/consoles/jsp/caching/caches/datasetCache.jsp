<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Dataset Cache</title>
</head>
<body>
	<p><a href="CacheManager">Cache Manager</a></p>
	<h1>Dataset Cache</h1>
	<p>Last updated: <c:out value="${lastUpdated}"/></p>
	<c:choose>
		<c:when test="${empty datasetMapList}">
			<p>No datasets are cached.</p>
		</c:when>
		<c:otherwise>
			<table border="1" cellpadding="3" cellspacing="0">
				<tr><th>Name</th><th>Dataset Item Count</th></tr>
				<c:forEach var="row" items="${datasetMapList}">
					<tr>
						<td><c:out value="${row['Name']}"/></td>
						<td><c:out value="${row['Dataset Item Count']}"/></td>
					</tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>
	<form action="CacheManager" method="post">
		<input type="hidden" name="action" value="flushCache">
		<input type="hidden" name="cache" value="dataset">
		<input type="submit" value="Flush the dataset cache">
	</form>
</body>
</html>
