<%@page pageEncoding="UTF-8"%>
<%@include file="header.jsp"%>
        <h1>Registrieren</h1>
        <p><c:out value="${formError}"/><c:out value="${formSuccess}"/></p>
        <form method="post" action="register">
            E-Mail: <input type="text" name="register_email" value="<c:out value="${register_email}"/>"><br>
            Passwort: <input type="password" name="register_password"><br>
            Passwort wiederholen: <input type="password" name="register_password_wdh"><br>
            <img src="captcha" alt="Captcha"><br>
            Captcha: <input type="text" name="register_captcha"><br>
            <input type="submit" name="register_submit" value="Registrieren">
        </form>
    </body>
</html>
