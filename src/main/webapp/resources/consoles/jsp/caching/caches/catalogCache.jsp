<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Catalog Cache</title>
</head>
<body>
	<p><a href="CacheManager">Cache Manager</a></p>
	<h1>Catalog Cache</h1>
	<c:choose>
		<c:when test="${empty catalogMapList}">
			<p>No catalogs are cached.</p>
		</c:when>
		<c:otherwise>
			<table border="1" cellpadding="3" cellspacing="0">
				<tr><th>Catalog Name</th><th>Catalog Id</th><th>Modified At</th><th></th></tr>
				<c:forEach var="row" items="${catalogMapList}">
					<tr>
						<td><c:out value="${row['Catalog Name']}"/></td>
						<td><c:out value="${row['Catalog Id']}"/></td>
						<td><c:out value="${row['Modified At']}"/></td>
						<td>
							<form action="CacheManager" method="post">
								<input type="hidden" name="action" value="removeCacheItem">
								<input type="hidden" name="cache" value="catalog">
								<input type="hidden" name="catalogId" value="<c:out value="${row['Catalog Id']}"/>">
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
		<input type="hidden" name="cache" value="catalog">
		<input type="submit" value="Flush the catalog cache">
	</form>
</body>
</html>
