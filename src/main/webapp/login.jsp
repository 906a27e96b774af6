<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Login</title>
</head>
<body>
	<h1>Login</h1>
	<c:if test="${not empty sessionScope.UserContext.errorMessage}">
		<p class="error"><c:out value="${sessionScope.UserContext.errorMessage}"/></p>
	</c:if>
	<form action="Login" method="post">
		<p>User name: <input type="text" name="UserName"></p>
		<p>Password: <input type="password" name="Password"></p>
		<p>Authentication: <input type="text" name="Authentication"></p>
		<p><input type="submit" value="Login"></p>
	</form>
</body>
</html>
