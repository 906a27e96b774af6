<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Page Cache</title>
</head>
<body>
	<p><a href="CacheManager">Cache Manager</a></p>
	<h1>Page Cache</h1>
	<c:choose>
		<c:when test="${empty pageMapList}">
			<p>No pages are cached.</p>
		</c:when>
		<c:otherwise>
			<table border="1" cellpadding="3" cellspacing="0">
				<tr><th>Template Name</th><th>Template Id</th><th>Page Name</th><th>Page Id</th><th></th></tr>
				<c:forEach var="row" items="${pageMapList}">
					<tr>
						<td><c:out value="${row['Template Name']}"/></td>
						<td><c:out value="${row['Template Id']}"/></td>
						<td><c:out value="${row['Page Name']}"/></td>
						<td><c:out value="${row['Page Id']}"/></td>
						<td>
							<form action="CacheManager" method="post">
								<input type="hidden" name="action" value="removeCacheItem">
								<input type="hidden" name="cache" value="page">
								<input type="hidden" name="templateId" value="<c:out value="${row['Template Id']}"/>">
								<input type="hidden" name="pageId" value="<c:out value="${row['Page Id']}"/>">
								<input type="submit" value="Remove">
							</form>
						</td>
					</tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>
	<form action="CacheManager" method="post">
		<input type="hidden" name="action" value="flushCache">
		<input type="hidden" name="cache" value="page">
		<input type="submit" value="Flush the page cache">
	</form>
</body>
</html>
