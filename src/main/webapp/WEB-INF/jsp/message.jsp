<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title><c:out value="${sessionScope.messageInfo.pageName}"/></title>
</head>
<body>
	<h1><c:out value="${sessionScope.messageInfo.pageName}"/></h1>
	<p><c:out value="${sessionScope.messageInfo.messageText}"/></p>
</body>
</html>
