/*
 * Handles the registration form when register_submit is present. It reads email, password,
 * repeated password and captcha answer, checks them one after another and, if all pass, stores a
 * new user with a hashed password through Controller.userDatabase. Outcomes go to the request as
 * formError or formSuccess, and the normalized email is echoed back as register_email. Storage
 * errors are logged in run and leave the request without a result message.
 */
package Model;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import nl.captcha.Captcha;

public class RegisterModel extends Model_2
{
    public RegisterModel(HashMap<String, Object> attributes, Map<String, String[]> parameters, HttpServletRequest request)
    {
        super(attributes, parameters, request);
    }

    @Override
    public HashMap<String, Object> run() 
    {
        if(this.getParameters().containsKey("register_submit") == true)
        {
            try {
                this.registerUser();
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(RegisterModel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(RegisterModel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TransformerConfigurationException ex) {
                Logger.getLogger(RegisterModel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TransformerException ex) {
                Logger.getLogger(RegisterModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return this.getSessionData();
    }
    
    public void registerUser() throws UnsupportedEncodingException, NoSuchAlgorithmException, 
                                      TransformerConfigurationException, TransformerException
    {
        // Email is trimmed and lowercased so one address in different case maps to one account;
        // both passwords are used exactly as typed.
        String email         = this.getParameters().get("register_email")[0].trim().toLowerCase();
        String password      = this.getParameters().get("register_password")[0];
        String password_wdh  = this.getParameters().get("register_password_wdh")[0];
        String captcha       = this.getParameters().get("register_captcha")[0].trim();
        
        this.getRequest().setAttribute("register_email", email);
        
        Pattern p = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher m = p.matcher(email);
        boolean matchFound = m.matches();
        
        if(email.isEmpty() == true         ||
               password.isEmpty() == true     ||
               password_wdh.isEmpty() == true ||
               captcha.isEmpty() == true) 
            {
                this.getRequest().setAttribute("formError", 
                               "Du hast nicht alle notwendigen Felder angegeben!");
                return;
            }
            
            // Both bounds are inclusive: 3 and 30 characters pass, 2 or 31 fail.
            if(password.length() < 3 || password.length() > 30)
            {
                this.getRequest().setAttribute("formError", 
                               "Das Passwort muss zwischen 3 und 30 Zeichen haben!");
                return;
            }
            
            if(matchFound == false)
            {
                this.getRequest().setAttribute("formError", 
                               "Du musst eine gültige Mail-Adresse angeben!");
                return;
            }
            
            if(password.equals(password_wdh) == false)
            {
                this.getRequest().setAttribute("formError", 
                               "Dein Passwort und dessen Wiederholung stimmt nicht überein!");
                return;
            }
            
            // The expected answer is the Captcha object kept under CAPTCHA in the attributes map;
            // isCorrect compares the typed answer against it.
            Captcha cap = (Captcha) this.getAttributes().get("CAPTCHA");
            if(cap.isCorrect(captcha) == false)
            {
                this.getRequest().setAttribute("formError", 
                               "Das Captcha wurde leider falsch eingegeben!");
                return;
            }
            
            // The user store is queried only when every earlier check has passed.
            if(Controller.userDatabase.userExists(email) == true)
            {
                this.getRequest().setAttribute("formError", 
                               "Diese Mail-Adresse wurde bereits registriert!");
                return;
            }
            
            // Hashed with the normalized email, the same input loginUser in Model_2 uses, so the
            // stored value can be compared directly at login.
            password = User.hashPassword(password, email);
            Controller.userDatabase.saveUser(User.createUser(email, password));
            this.getSessionData().remove("register_email");
            this.getRequest().setAttribute("formSuccess", 
                           "Dein Account wurde erfolgreich erstellt! Du kannst dich nun einloggen.");
    }
}
