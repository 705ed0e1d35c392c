package Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import nl.captcha.Captcha;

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
    
    private MockHttpServletRequest register(String email, String password, String repetition, boolean rightCaptcha) 
                                            throws Exception
    {
        send("/captcha");
        String answer = ((Captcha) session.getAttribute("CAPTCHA")).getAnswer();
        return send("/register", "register_email", email, "register_password", password, 
                    "register_password_wdh", repetition, "register_captcha", rightCaptcha == true ? answer : answer + "x", 
                    "register_submit", "Registrieren");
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
    
    @Test
    public void captchaIsAPngImageKeptInTheSession() throws Exception
    {
        send("/captcha");
        
        assertEquals("image/png", response.getContentType());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())));
        assertNotNull(session.getAttribute("CAPTCHA"));
    }
    
    @Test
    public void registerWritesUsersWithTheNextIdWhoThenLogIn() throws Exception
    {
        register("anna@example.de", "geheim", "geheim", true);
        MockHttpServletRequest request = register("Bert@example.de", "passwort", "passwort", true);
        
        assertEquals("Dein Account wurde erfolgreich erstellt! Du kannst dich nun einloggen.", 
                     request.getAttribute("formSuccess"));
        assertEquals("/WEB-INF/register.jsp", response.getForwardedUrl());
        Controller.userDatabase = null;
        send("");
        assertEquals("2", Controller.userDatabase.getData("id", true, "email", "bert@example.de"));
        login("bert@example.de", "passwort");
        assertEquals("bert@example.de", ((User) session.getAttribute("user_login")).getEmail());
    }
    
    @Test
    public void registerRefusesAMissingFieldAWrongCaptchaAndAKnownMail() throws Exception
    {
        register("anna@example.de", "geheim", "geheim", true);
        
        assertEquals("Du hast nicht alle notwendigen Felder angegeben!", 
                     register("bert@example.de", "", "", true).getAttribute("formError"));
        assertEquals("Dein Passwort und dessen Wiederholung stimmt nicht überein!", 
                     register("bert@example.de", "geheim", "anders", true).getAttribute("formError"));
        assertEquals("Das Captcha wurde leider falsch eingegeben!", 
                     register("bert@example.de", "geheim", "geheim", false).getAttribute("formError"));
        assertEquals("Diese Mail-Adresse wurde bereits registriert!", 
                     register("anna@example.de", "geheim", "geheim", true).getAttribute("formError"));
        assertEquals(false, Controller.userDatabase.userExists("bert@example.de"));
    }
}
