/*
 * Handles the create-offer form for whichever of three submit buttons is present in the request
 * parameters. offer_check validates the fields, offer_send stores the offer through the shared
 * Controller.offerDatabase, and offer_back only echoes the fields back. Each path reads the same
 * four offer_* parameters and reports through request attributes (the fields, formError,
 * formSuccess and offer_check_correct), not through the returned map. run returns the session data
 * from Model_2, which holds only what the inherited login step may have added.
 */
package Model;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

public class CreateofferModel extends Model_2
{
    public CreateofferModel(HashMap<String, Object> attributes, Map<String, String[]> parameters, HttpServletRequest request)
    {
        super(attributes, parameters, request);
    }

    @Override
    public HashMap<String, Object> run()
    {
        // The buttons are tested in this order, so if several keys arrive together only the first
        // match runs; with none of them, nothing is set on the request.
        if (this.getParameters().containsKey("offer_check") == true)
        {
            this.checkOffer();
        }
        else if(this.getParameters().containsKey("offer_send") == true)
        {
            // Transformer failures while writing the offer file are logged and swallowed, so the
            // request ends with neither formSuccess nor formError.
            try {
                this.createOffer();
            } catch (TransformerConfigurationException ex) {
                Logger.getLogger(CreateofferModel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TransformerException ex) {
                Logger.getLogger(CreateofferModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if(this.getParameters().containsKey("offer_back") == true)
        {
            this.getBack();
        }
        
        return this.getSessionData();
    }   
    
    private void getBack()
    {
        // Copies the four fields back to the request without any validation, trimming only name
        // and mobile, so the form can be shown again with the user's input.
        String name = this.getParameters().get("offer_name")[0].trim();
        String mobile = this.getParameters().get("offer_mobile")[0].trim();
        String description = this.getParameters().get("offer_description")[0];
        String type = this.getParameters().get("offer_type")[0];
        
        this.getRequest().setAttribute("offer_name", name);       
        this.getRequest().setAttribute("offer_mobile", mobile);
        this.getRequest().setAttribute("offer_description", description);
        this.getRequest().setAttribute("offer_type", type);
    }
    
    private void checkOffer()
    {
        String name         = this.getParameters().get("offer_name")[0].trim();
        String mobile       = this.getParameters().get("offer_mobile")[0].trim();
        String description  = this.getParameters().get("offer_description")[0];
        String type         = this.getParameters().get("offer_type")[0];
        
        this.getRequest().setAttribute("offer_name", name);
        this.getRequest().setAttribute("offer_mobile", mobile);
        this.getRequest().setAttribute("offer_description", description);
        this.getRequest().setAttribute("offer_type", type);
        
        // Checks stop at the first failure, so formError carries exactly one message; the fields
        // are already on the request either way.
        if(name.isEmpty()   == true || 
           mobile.isEmpty() == true || 
           description.isEmpty() == true || 
           type.isEmpty() == true)
        {
            this.getRequest().setAttribute("formError", "Du hast nicht alle Daten angegeben!");
            return;
        }
        
        if(name.length() < 5)
        {
            this.getRequest().setAttribute("formError", "Der Name muss mindestens 5 Zeichen beinhalten!");
            return;
        }
        
        // Length is tested before content: "12345abcde" passes this check and is only rejected by
        // the isNumeric test further down.
        if(mobile.length() < 10)
        {
            this.getRequest().setAttribute("formError", "Die HandyNr. muss numerisch sein und muss minimal 10 Zeichen beinhalten!");
            return;
        }
        
        // Counts every character, including leading and trailing spaces, because description is
        // not trimmed; 49 characters are rejected, 50 pass.
        if(description.length() < 50)
        {
            this.getRequest().setAttribute("formError", "Die Beschreibung muss länger als 50 Zeichen sein!");
            return;
        }
        
        if(type.equals("search") == false && type.equals("offer") == false)
        {
            this.getRequest().setAttribute("formError", "Fehler bei der Typ-Auswahl!"); 
            return;
        }
        
        if(Controller.isNumeric(mobile) == false)
        {
            this.getRequest().setAttribute("formError", "Die Handy-Nummer darf nur aus Zahlen bestehen!"); 
            return;
        }
        
        // offer_check_correct is set only when every check above has passed.
        this.getRequest().setAttribute("offer_check_correct", "true");
        this.getRequest().setAttribute("formSuccess", "Alle Eingaben sind korrekt, du kannst das Angebot mit einem Klick auf 'Abschicken' erstellen!");
    }
    
    private void createOffer() throws TransformerConfigurationException, TransformerException
    {
        String name         = this.getParameters().get("offer_name")[0].trim();
        String mobile       = this.getParameters().get("offer_mobile")[0].trim();
        String description  = this.getParameters().get("offer_description")[0];
        String type         = this.getParameters().get("offer_type")[0];
        
        // The owner is the User stored under user_login in the attributes map, and the fields are
        // stored as submitted; the checks of checkOffer are not repeated here.
        Controller.offerDatabase.saveOffer(name, mobile, description, type, 
                                           (User) this.getAttributes().get("user_login"));
        // Reached only when saveOffer returns normally; a thrown exception skips it.
        this.getRequest().setAttribute("formSuccess", "Angebot erfolgreich erstellt!");
    }
}
