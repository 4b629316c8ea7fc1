<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>dis</title>
<script type="text/javascript">
${content}
</script>
</head>
<body></body>
</html>
