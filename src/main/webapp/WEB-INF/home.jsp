<%@page pageEncoding="UTF-8"%>
<%@include file="header.jsp"%>
        <h1>Die neuesten Angebote</h1>
        <c:forEach var="offer" items="${all_offers}">
            <h2><c:out value="${offer.name}"/> (<c:out value="${offer.type}"/>)</h2>
            <p>Handy: <c:out value="${offer.mobile}"/>, E-Mail: <c:out value="${offer.user.email}"/></p>
            <p><c:out value="${offer.description}"/></p>
        </c:forEach>
    </body>
</html>
