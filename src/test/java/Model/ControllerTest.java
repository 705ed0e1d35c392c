package Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

// Calls the Controller as the container does, its real path pointed at a temporary folder
public class ControllerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private MockServletContext context;
    private MockHttpSession session;
    private MockHttpServletResponse response;
    
    @Before
    public void start() throws Exception
    {
        folder.newFolder("xml");
        context = new MockServletContext("file:" + folder.getRoot().getAbsolutePath());
        session = new MockHttpSession(context);
        Controller.userDatabase = null;
        send("");
    }
    
    private MockHttpServletRequest send(String path, String... parameters) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", path);
        request.setServletPath(path);
        request.setSession(session);
        for(int i = 0; i < parameters.length; i += 2)
        {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        response = new MockHttpServletResponse();
        new Controller().service(request, response);
        return request;
    }
    
    private MockHttpServletRequest login(String email, String password) throws Exception
    {
        return send("/home", "textbox_mail", email, "password_login", password, "submit_login", "Einloggen");
    }
    
    private void storeUser(String email, String password) throws Exception
    {
        Controller.userDatabase.saveUser(User.createUser(email, User.decryptPassword(password, email)));
    }
    
    @Test
    public void homeListsTheNewest25OffersFirstAlsoAfterARestart() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        User anna = Controller.userDatabase.getUser("1");
        for(int i = 1; i <= 30; i++)
        {
            Controller.offerDatabase.saveOffer("Angebot " + i, "0123456789", "Beschreibung", "offer", anna);
        }
        Controller.userDatabase = null;
        
        send("");
        
        List<?> offers = (List<?>) session.getAttribute("all_offers");
        assertEquals(25, offers.size());
        assertEquals("Angebot 30", ((Offer) offers.get(0)).getName());
        assertEquals("Angebot 6", ((Offer) offers.get(24)).getName());
        assertEquals("anna@example.de", ((Offer) offers.get(0)).getUser().getEmail());
        assertEquals("/WEB-INF/home.jsp", response.getForwardedUrl());
    }
    
    @Test
    public void loginKeepsAStoredUserLoggedIn() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        
        MockHttpServletRequest request = login("Anna@example.de ", "geheim");
        
        assertNull(request.getAttribute("loginError"));
        assertEquals("anna@example.de", ((User) session.getAttribute("user_login")).getEmail());
    }
    
    @Test
    public void loginRefusesAnUnknownMailAndAWrongPassword() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        
        assertEquals("Diese E-Mail Adresse ist nicht registriert!", 
                     login("bert@example.de", "geheim").getAttribute("loginError"));
        assertEquals("Das Passwort stimmt nicht mit der E-Mail Adresse überein!", 
                     login("anna@example.de", "falsch").getAttribute("loginError"));
        assertNull(session.getAttribute("user_login"));
    }
    
    @Test
    public void logoutEndsTheLogin() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        login("anna@example.de", "geheim");
        
        send("/logout");
        
        assertNull(session.getAttribute("user_login"));
        assertEquals("/", response.getRedirectedUrl());
    }
}
