/*
 * Drives the Controller end to end with Spring's mock request, response and session objects. One
 * session is shared by all calls within a test, so login and captcha state carry from call to
 * call. Each test starts from an empty temporary folder and cleared database fields. Setting
 * Controller.userDatabase to null mid-test makes the next request reload both databases, which is
 * how the tests check what was stored. Helpers build the login, register and offer form posts.
 */
package Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private MockServletContext context;
    private MockHttpSession session;
    private MockHttpServletResponse response;
    
    @Before
    public void start() throws Exception
    {
        // The xml subfolder must exist before the first request, which builds the databases
        // against this context.
        folder.newFolder("xml");
        context = new MockServletContext("file:" + folder.getRoot().getAbsolutePath());
        session = new MockHttpSession(context);
        // The database fields are static and outlive a single test, so clearing them makes
        // send("") build new databases over this test's empty folder.
        Controller.userDatabase = null;
        send("");
    }
    
    private MockHttpServletRequest send(String path, String... parameters) throws Exception
    {
        // Every call is a POST; the path also becomes the servlet path because the Controller
        // takes its page name from getServletPath, not from the URI.
        MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", path);
        request.setServletPath(path);
        request.setSession(session);
        // Parameters come as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < parameters.length; i += 2)
        {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        // A new response on each call means the field always reflects the latest call, such as its
        // redirect or forward target.
        response = new MockHttpServletResponse();
        new Controller().service(request, response);
        // Returned so tests can read the request attributes the model set, such as formError or
        // formSuccess.
        return request;
    }
    
    private MockHttpServletRequest login(String email, String password) throws Exception
    {
        return send("/home", "textbox_mail", email, "password_login", password, "submit_login", "Einloggen");
    }
    
    private void storeUser(String email, String password) throws Exception
    {
        // Writes the user straight into the database, skipping the register form and its captcha;
        // createUser keeps its second argument as is, so the hash is passed here.
        Controller.userDatabase.saveUser(User.createUser(email, User.hashPassword(password, email)));
    }
    
    private MockHttpServletRequest register(String email, String password, String repetition, boolean rightCaptcha) 
                                            throws Exception
    {
        // Fetching the captcha first puts a new Captcha in the session, whose answer the register
        // post then repeats or spoils by appending x.
        send("/captcha");
        String answer = ((Captcha) session.getAttribute("CAPTCHA")).getAnswer();
        return send("/register", "register_email", email, "register_password", password, 
                    "register_password_wdh", repetition, "register_captcha", rightCaptcha == true ? answer : answer + "x", 
                    "register_submit", "Registrieren");
    }
    
    private MockHttpServletRequest offer(String button, String name, String mobile) throws Exception
    {
        // The button argument becomes the submit parameter's name, so one helper covers
        // offer_check, offer_send and offer_back.
        return send("/createoffer", "offer_name", name, "offer_mobile", mobile, "offer_type", "search",
                    "offer_description", "Suche ein gut erhaltenes Fahrrad mit drei Gängen, gern auch älter.", 
                    button, "x");
    }
    
    @Test
    public void homeListsTheNewest25OffersFirstAlsoAfterARestart() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        // The first stored user is read back under id "1".
        User anna = Controller.userDatabase.getUser("1");
        for(int i = 1; i <= 30; i++)
        {
            Controller.offerDatabase.saveOffer("Angebot " + i, "0123456789", "Beschreibung", "offer", anna);
        }
        // With 30 offers the newest 25 are ids 30 down to 6, so after the reload index 0 must hold
        // Angebot 30 and index 24 Angebot 6.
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
        
        // The mail differs in case and has a trailing space, yet it logs in as the stored
        // lower-case address.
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
        // The mock context path is empty, so the redirect to contextPath + "/" is just "/".
        assertEquals("/", response.getRedirectedUrl());
    }
    
    @Test
    public void captchaIsAPngImageKeptInTheSession() throws Exception
    {
        send("/captcha");
        
        assertEquals("image/png", response.getContentType());
        // Decoding the response bytes back into an image shows that a readable PNG was written,
        // not just the content type.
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
        // After the reload, the second registration is found under id "2" by its lower-case mail,
        // although it was entered as "Bert@".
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
        // None of the four refused attempts may have stored bert.
        assertEquals(false, Controller.userDatabase.userExists("bert@example.de"));
    }
    
    @Test
    public void createofferChecksAndSendsAnOfferListedFirstOnHome() throws Exception
    {
        // Without user_login the Controller redirects to the root before any model runs.
        send("/createoffer");
        assertEquals("/", response.getRedirectedUrl());
        storeUser("anna@example.de", "geheim");
        login("anna@example.de", "geheim");
        
        // offer_check only validates the fields; offer_send then stores the offer, which must come
        // first on home after the reload.
        assertEquals("true", offer("offer_check", "Fahrrad", "0123456789").getAttribute("offer_check_correct"));
        assertEquals("/WEB-INF/createoffer.jsp", response.getForwardedUrl());
        assertEquals("Angebot erfolgreich erstellt!", 
                     offer("offer_send", "Fahrrad", "0123456789").getAttribute("formSuccess"));
        Controller.userDatabase = null;
        send("");
        
        Offer first = (Offer) ((List<?>) session.getAttribute("all_offers")).get(0);
        assertEquals("Fahrrad", first.getName());
        assertEquals("search", first.getType());
        assertEquals("anna@example.de", first.getUser().getEmail());
    }
    
    @Test
    public void usersRegisteringAndSendingOffersAtOnceKeepEveryOneWithItsOwnId() throws Exception
    {
        String[] names = {"anna", "bert", "carla", "dora"};
        ExecutorService pool = Executors.newFixedThreadPool(names.length);
        List<Future<?>> runs = new ArrayList<>();
        for(String name : names)
        {
            // Four threads each store 20 users and 20 offers at the same time through the shared
            // static databases.
            runs.add(pool.submit(() -> 
            {
                for(int i = 1; i <= 20; i++)
                {
                    storeUser(name + i + "@example.de", "geheim");
                    Controller.offerDatabase.saveOffer("Angebot " + name + i, "0123456789", "Beschreibung", "offer", 
                                                       Controller.userDatabase.getUser("1"));
                }
                return null;
            }));
        }
        for(Future<?> run : runs)
        {
            // get rethrows any exception from a task, so a failed save fails the test.
            run.get();
        }
        pool.shutdown();
        Controller.userDatabase = null;
        send("");
        
        Set<Object> userIds = new HashSet<>();
        Set<String> offerNames = new HashSet<>();
        for(String name : names)
        {
            for(int i = 1; i <= 20; i++)
            {
                userIds.add(Controller.userDatabase.getData("id", true, "email", name + i + "@example.de"));
            }
        }
        for(Offer offer : Controller.offerDatabase.getOffers(80))
        {
            offerNames.add(offer.getName());
        }
        // Reading back 80 distinct ids and 80 distinct offer names shows that no concurrent write
        // was lost and no id was handed out twice.
        assertEquals(80, userIds.size());
        assertEquals(80, offerNames.size());
    }
    
    @Test
    public void createofferCheckRefusesAShortNameAndAMobileWithLetters() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        login("anna@example.de", "geheim");
        
        // "Rad" has 3 characters, under the 5 the check demands.
        assertEquals("Der Name muss mindestens 5 Zeichen beinhalten!", 
                     offer("offer_check", "Rad", "0123456789").getAttribute("formError"));
        MockHttpServletRequest request = offer("offer_check", "Fahrrad", "0123456789ab");
        assertEquals("Die Handy-Nummer darf nur aus Zahlen bestehen!", request.getAttribute("formError"));
        assertNull(request.getAttribute("offer_check_correct"));
    }
    
    @Test
    public void createofferBackGivesTheValuesAgain() throws Exception
    {
        storeUser("anna@example.de", "geheim");
        login("anna@example.de", "geheim");
        
        MockHttpServletRequest request = offer("offer_back", "Fahrrad", "0123456789");
        
        assertEquals("Fahrrad", request.getAttribute("offer_name"));
        assertEquals("0123456789", request.getAttribute("offer_mobile"));
        assertEquals("search", request.getAttribute("offer_type"));
        assertNull(request.getAttribute("offer_check_correct"));
        // offer_back only hands the values back to the form; nothing is saved, so the store stays
        // empty.
        assertEquals(0, Controller.offerDatabase.getOffers(25).size());
    }
}
