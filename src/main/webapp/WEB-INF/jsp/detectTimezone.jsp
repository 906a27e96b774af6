<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Loading</title>
</head>
<body>
	<p>Loading...</p>
	<noscript><p>This page needs JavaScript to find your time zone.</p></noscript>
	<script>
		// Sends the browser's offset to this same address; the answer sets the tz cookie, then the page reloads.
		var url = window.location.href.split('#')[0];
		var request = new XMLHttpRequest();
		request.open('GET', url + (url.indexOf('?') < 0 ? '?' : '&') + 'tzOffset=' + new Date().getTimezoneOffset());
		request.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
		request.onload = function () {
			if (request.status == 200 && JSON.parse(request.responseText).responseCode == 200) {
				window.location.reload();
			}
		};
		request.send();
	</script>
</body>
</html>
