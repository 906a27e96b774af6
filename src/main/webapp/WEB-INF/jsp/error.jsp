<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Error</title>
</head>
<body>
	<h1>Error</h1>
	<c:if test="${not empty templateName}">
		<p>Template: <c:out value="${templateName}"/></p>
	</c:if>
	<p><c:out value="${errorMessage}"/></p>
</body>
</html>
