<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<title>Cache Manager</title>
</head>
<body>
	<h1>Cache Manager</h1>
	<ul>
		<li><a href="CacheManager?cache=answer">Answer cache</a></li>
		<li><a href="CacheManager?cache=catalog">Catalog cache</a></li>
		<li><a href="CacheManager?cache=dataset">Dataset cache</a></li>
		<li><a href="CacheManager?cache=page">Page cache</a></li>
		<li><a href="CacheManager?cache=template">Template cache</a></li>
	</ul>
</body>
</html>
