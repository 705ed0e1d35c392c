<%@page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html>
    <head>
        <meta charset="UTF-8">
        <title>Angebote</title>
    </head>
    <body>
        <a href=".">Startseite</a>
        <c:choose>
            <c:when test="${empty user_login}">
                <form method="post" action="">
                    <input type="text" name="textbox_mail" placeholder="E-Mail">
                    <input type="password" name="password_login" placeholder="Passwort">
                    <input type="submit" name="submit_login" value="Einloggen">
                    <a href="register">Registrieren</a>
                </form>
                <c:out value="${loginError}"/>
            </c:when>
            <c:otherwise>
                Eingeloggt als <c:out value="${user_login.email}"/>
                <a href="createoffer">Angebot erstellen</a>
                <a href="logout">Ausloggen</a>
            </c:otherwise>
        </c:choose>
        <hr>
