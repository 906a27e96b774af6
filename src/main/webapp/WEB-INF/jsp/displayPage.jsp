<%@ page contentType="text/html; charset=UTF-8" import="com.kd.ksr.beans.Page" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="survey" value="${requestScope.customerSurvey}"/>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title><c:out value="${survey.pageName}"/></title>
</head>
<body>
	<h1><c:out value="${survey.pageName}"/></h1>
	<c:if test="${not empty sessionScope.UserContext.errorMessage}">
		<p class="error"><c:out value="${sessionScope.UserContext.errorMessage}"/></p>
	</c:if>
	<c:forEach var="text" items="${survey.page.dynamicTexts}">
		<p><c:out value="${text.getEntryFieldValue(Page.FIELDID_TEXT)}"/></p>
	</c:forEach>
	<form action="${pageContext.request.contextPath}/SubmitPage" method="post">
		<input type="hidden" name="csrv" value="${fn:escapeXml(survey.customerSurveyInstanceID)}">
		<input type="hidden" name="templateID" value="${fn:escapeXml(survey.surveyTemplateInstanceID)}">
		<input type="hidden" name="sessionID" value="${fn:escapeXml(pageContext.session.id)}">
		<input type="hidden" name="pageID" value="${fn:escapeXml(survey.pageInstanceID)}">
		<input type="hidden" name="queryString" value="${fn:escapeXml(pageContext.request.queryString)}">
		<c:forEach var="question" items="${survey.page.questions}">
			<c:set var="questionId" value="${question.getEntryFieldValue(Page.FIELDID_QUESTION_INSTANCE_ID)}"/>
			<c:set var="answer" value="${survey.answers[questionId]}"/>
			<p>
				<label for="SRVQSTN_${fn:escapeXml(questionId)}"><c:out value="${question.getEntryFieldValue(Page.FIELDID_QUESTION_LABEL)}"/></label>
				<c:choose>
					<c:when test="${question.getEntryFieldValue(Page.FIELDID_QUESTION_ANSWER_TYPE) == 'List'}">
						<select id="SRVQSTN_${fn:escapeXml(questionId)}" name="SRVQSTN_${fn:escapeXml(questionId)}">
							<option value=""></option>
							<c:forEach var="choice" items="${survey.questionChoices[questionId]}">
								<option value="${fn:escapeXml(choice.value)}"${choice.value == answer ? ' selected' : ''}><c:out value="${choice.label}"/></option>
							</c:forEach>
						</select>
					</c:when>
					<c:otherwise>
						<input type="text" id="SRVQSTN_${fn:escapeXml(questionId)}" name="SRVQSTN_${fn:escapeXml(questionId)}" value="${fn:escapeXml(answer)}">
					</c:otherwise>
				</c:choose>
			</p>
		</c:forEach>
		<p><input type="submit" value="Submit"></p>
	</form>
</body>
</html>
