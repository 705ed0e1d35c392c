<%@page pageEncoding="UTF-8"%>
<%@include file="header.jsp"%>
        <h1>Angebot erstellen</h1>
        <p><c:out value="${formError}"/><c:out value="${formSuccess}"/></p>
        <form method="post" action="createoffer">
            <c:choose>
                <c:when test="${offer_check_correct == 'true'}">
                    Name: <c:out value="${offer_name}"/><br>
                    HandyNr.: <c:out value="${offer_mobile}"/><br>
                    Beschreibung: <c:out value="${offer_description}"/><br>
                    Typ: <c:out value="${offer_type}"/><br>
                    <input type="hidden" name="offer_name" value="<c:out value="${offer_name}"/>">
                    <input type="hidden" name="offer_mobile" value="<c:out value="${offer_mobile}"/>">
                    <input type="hidden" name="offer_description" value="<c:out value="${offer_description}"/>">
                    <input type="hidden" name="offer_type" value="<c:out value="${offer_type}"/>">
                    <input type="submit" name="offer_back" value="Zurück">
                    <input type="submit" name="offer_send" value="Abschicken">
                </c:when>
                <c:otherwise>
                    Name: <input type="text" name="offer_name" value="<c:out value="${offer_name}"/>"><br>
                    HandyNr.: <input type="text" name="offer_mobile" value="<c:out value="${offer_mobile}"/>"><br>
                    Beschreibung: <textarea name="offer_description"><c:out value="${offer_description}"/></textarea><br>
                    Typ: <select name="offer_type">
                        <option value="offer">Angebot</option>
                        <option value="search" ${offer_type == 'search' ? 'selected' : ''}>Gesuch</option>
                    </select><br>
                    <input type="submit" name="offer_check" value="Prüfen">
                </c:otherwise>
            </c:choose>
        </form>
    </body>
</html>
