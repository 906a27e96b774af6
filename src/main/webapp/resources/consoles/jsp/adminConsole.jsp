<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.util.TreeMap, com.kd.kineticSurvey.beans.CurrentProperties, com.kd.kineticSurvey.servlets.ConfigServlet" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%
	TreeMap<Object, Object> properties = new TreeMap<Object, Object>(new CurrentProperties().getProperties());
	pageContext.setAttribute("properties", properties);
	// The forms post the web user's password back in clear text; ConfigServlet encrypts it again when asked to.
	String webUserPassword = (String) properties.get("DEFAULT_PWD");
	if (webUserPassword != null && "true".equalsIgnoreCase((String) properties.get("ENCRYPT_PASSWORD"))) {
		webUserPassword = ConfigServlet.decryptString(webUserPassword, (String) properties.get("ENCRYPTION_SEED"));
	}
	pageContext.setAttribute("webUserPassword", webUserPassword);
%>
<c:url var="configServlet" value="/ConfigServlet"/>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Admin Console</title>
</head>
<body>
	<h1>Admin Console</h1>
	<p>
		User: <c:out value="${sessionScope.UserContext.userName}"/>
		| Authentication type: <c:out value="${authType}"/>
		<c:if test="${not empty sessionScope.kineticTaskServer}">| Task server: <c:out value="${sessionScope.kineticTaskServer}"/></c:if>
	</p>
	<p>Applications: <select name="application">${sessionScope.applicationOptions}</select></p>

	<c:forEach var="message" items="${[configSuccessMessage, importSuccessMessage, exportSuccessMessage]}">
		<c:if test="${not empty message}"><p class="success">${fn:replace(fn:escapeXml(message), '&lt;br/&gt;', '<br/>')}</p></c:if>
	</c:forEach>
	<c:forEach var="message" items="${[configErrorMessage, importErrorMessage, exportErrorMessage]}">
		<c:if test="${not empty message}"><p class="error">${fn:replace(fn:escapeXml(message), '&lt;br/&gt;', '<br/>')}</p></c:if>
	</c:forEach>

	<h2>Web properties</h2>
	<p>
		<a href="${configServlet}">display</a>
		| <a href="${configServlet}?configPage=edit">edit</a>
		| <a href="${configServlet}?configPage=changeRemedy">change the Remedy server</a>
		| <a href="${configServlet}?configPage=changeAdminUser">change the administrator</a>
	</p>

	<c:choose>
		<c:when test="${configPage == 'edit'}">
			<form action="${configServlet}" method="post">
				<table>
					<c:forEach var="property" items="${properties}">
						<c:if test="${property.key != 'CONFIG_ADMIN_PWD'}">
							<tr>
								<td><c:out value="${property.key}"/></td>
								<td>
									<c:choose>
										<c:when test="${property.key == 'ENCRYPT_PASSWORD'}">
											<select name="ENCRYPT_PASSWORD">
												<option value="true" ${property.value == 'true' ? 'selected' : ''}>true</option>
												<option value="false" ${property.value == 'true' ? '' : 'selected'}>false</option>
											</select>
										</c:when>
										<c:when test="${property.key == 'DEFAULT_PWD'}">
											<input type="password" name="DEFAULT_PWD" value="${fn:escapeXml(webUserPassword)}">
										</c:when>
										<c:otherwise>
											<input type="text" name="${fn:escapeXml(property.key)}" value="${fn:escapeXml(property.value)}">
										</c:otherwise>
									</c:choose>
								</td>
							</tr>
						</c:if>
					</c:forEach>
				</table>
				<input type="submit" name="UpdateProperties" value="Save">
			</form>
		</c:when>
		<c:when test="${configPage == 'changeRemedy'}">
			<form action="${configServlet}" method="post">
				<table>
					<tr><td>DEFAULT_SERVER</td><td><input type="text" name="DEFAULT_SERVER" value="${fn:escapeXml(properties['DEFAULT_SERVER'])}"></td></tr>
					<tr><td>DEFAULT_USER</td><td><input type="text" name="DEFAULT_USER" value="${fn:escapeXml(properties['DEFAULT_USER'])}"></td></tr>
					<tr><td>DEFAULT_PWD</td><td><input type="password" name="DEFAULT_PWD" value="${fn:escapeXml(webUserPassword)}"></td></tr>
					<tr><td>ENCRYPT_PASSWORD</td><td>
						<select name="ENCRYPT_PASSWORD">
							<option value="true" ${properties['ENCRYPT_PASSWORD'] == 'true' ? 'selected' : ''}>true</option>
							<option value="false" ${properties['ENCRYPT_PASSWORD'] == 'true' ? '' : 'selected'}>false</option>
						</select>
					</td></tr>
					<tr><td>DEFAULT_TCP</td><td><input type="text" name="DEFAULT_TCP" value="${fn:escapeXml(properties['DEFAULT_TCP'])}"></td></tr>
					<tr><td>DEFAULT_RPC</td><td><input type="text" name="DEFAULT_RPC" value="${fn:escapeXml(properties['DEFAULT_RPC'])}"></td></tr>
				</table>
				<input type="submit" name="ChangeRemedy" value="Save">
			</form>
		</c:when>
		<c:when test="${configPage == 'changeAdminUser'}">
			<form action="${configServlet}" method="post">
				<table>
					<tr><td>CONFIG_ADMIN_USER</td><td><input type="text" name="CONFIG_ADMIN_USER" value="${fn:escapeXml(properties['CONFIG_ADMIN_USER'])}"></td></tr>
					<tr><td>CONFIG_ADMIN_PWD_OLD</td><td><input type="password" name="CONFIG_ADMIN_PWD_OLD"></td></tr>
					<tr><td>CONFIG_ADMIN_PWD</td><td><input type="password" name="CONFIG_ADMIN_PWD"></td></tr>
					<tr><td>CONFIG_ADMIN_PWD_CONFIRM</td><td><input type="password" name="CONFIG_ADMIN_PWD_CONFIRM"></td></tr>
				</table>
				<input type="submit" name="ChangeAdminUser" value="Save">
			</form>
		</c:when>
		<c:otherwise>
			<table>
				<c:forEach var="property" items="${properties}">
					<tr>
						<td><c:out value="${property.key}"/></td>
						<td><c:out value="${fn:endsWith(property.key, '_PWD') ? '********' : property.value}"/></td>
					</tr>
				</c:forEach>
			</table>
		</c:otherwise>
	</c:choose>
</body>
</html>
