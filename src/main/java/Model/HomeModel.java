/*
 * Builds the home page data: loads up to the last 25 offers in file order from
 * Controller.offerDatabase, sorts them by Offer's natural ordering and stores the list in the
 * returned map under all_offers.
 */
package Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPathExpressionException;

public class HomeModel extends Model_2
{    
    public HomeModel(HashMap<String, Object> attributes, Map<String, String[]> parameters ,HttpServletRequest request)
    {             
         super(attributes, parameters, request);
    }  
    
    @Override
    public HashMap<String, Object> run()
    {
        ArrayList<Offer> offerList;
        try {
            offerList = Controller.offerDatabase.getOffers(25);
            Collections.sort(offerList);
            this.getSessionData().put("all_offers", offerList);
        } catch (XPathExpressionException ex) {
            // On a query failure the error is logged and all_offers is simply absent from the
            // result.
            Logger.getLogger(HomeModel.class.getName()).log(Level.SEVERE, null, ex);
        }        
        
        return this.getSessionData();
    }
}
