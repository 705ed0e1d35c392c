/*
 * Common base of the page models. It keeps the attributes map (where subclasses read user_login
 * and CAPTCHA), the request parameters and the request, and starts a fresh sessionData map that
 * run returns. When the parameters contain submit_login, the constructor tries to log the user in
 * before any subclass code runs, so every model handles the login form. Failures are reported
 * through the loginError request attribute; success puts a User under user_login in sessionData.
 */
package Model;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Model_2
{
    private HashMap<String, Object> attributes = null;
    private Map<String,String[]> parameters = null;
    private HashMap<String, Object> sessionData = null;
    private HttpServletRequest request = null;  
    
    public abstract HashMap<String, Object> run();    
    
    public Model_2(HashMap<String, Object> attributes,Map<String,String[]> parameters, HttpServletRequest request)
    {
        this.attributes = attributes;
        this.parameters = parameters;
        this.request    = request;
        this.sessionData = new HashMap<>();
        
        // Runs inside the constructor, so a subclass's run already finds user_login in
        // getSessionData when the login succeeded.
        if(this.parameters.containsKey("submit_login") == true)
        {
            try {
                loginUser();
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(HomeModel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(HomeModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }         
    }
    
    /**
     * Sends a 302 Found redirect to url; it only sets status and header and leaves committing the
     * response to the caller.
     */
    public static void locate(HttpServletResponse res, String url)
    {
        res.setStatus(HttpServletResponse.SC_FOUND);
        res.setHeader("Location", url); 
    }
    
    private void loginUser() throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // Lowercased and trimmed the same way as at registration, so both the lookup and the hash
        // input match the stored account.
        String email = this.getParameters().get("textbox_mail")[0].trim().toLowerCase();
        String password = this.getParameters().get("password_login")[0];
        
        if(email.isEmpty() == true ||
           password.isEmpty() == true)
        {
            this.getRequest().setAttribute("loginError", "Du hast nicht alle Felder angegeben!");
            return;
        }
        
        if(Controller.userDatabase.userExists(email) == false)
        {
            this.getRequest().setAttribute("loginError", "Diese E-Mail Adresse ist nicht registriert!");
            return;
        }
        
        // The hash takes the email as its second input, so it equals the value RegisterModel
        // stored only for the same normalized email.
        password = User.hashPassword(password, email);
        String accPass = Controller.userDatabase.getData("password", false, "email", email).toString();
        
        if(accPass.equals(password) == false)
        {
            this.getRequest().setAttribute("loginError", "Das Passwort stimmt nicht mit der E-Mail Adresse überein!");
            return;
        }
        
        User user = new User();
        user.setEmail(email);
        // id is read as an attribute of the user element, while password and creationDate are
        // child elements.
        user.setId(Integer.parseInt(Controller.userDatabase.getData("id", true, "email", email).toString()));
        user.setPassword(password);
        String date = Controller.userDatabase.getData("creationDate", false, "email", email).toString();
        // Matches the yyyy-MM-dd form UserDatabase.saveUser writes; a failed parse aborts the
        // login with loginError and no user_login.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");        

        try {
            user.setCreationDate(dateFormat.parse(date));
        } catch (ParseException ex) {
            this.getRequest().setAttribute("loginError", "Fehler beim Formatieren des Datums!");
            return;
        }
        
        this.getSessionData().put("user_login", user);
    }

   /*
    *  Getter & setter
    */  
    
    public HashMap<String, Object> getAttributes()
    {
        return attributes;
    }

    public Map<String,String[]> getParameters() 
    {
        return parameters;
    }
    
    public HashMap<String, Object> getSessionData()
    {
        return sessionData;
    }

    public HttpServletRequest getRequest() 
    {
        return request;
    }
}
