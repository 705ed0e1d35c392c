/*
 * Stores offers as offer elements under the root of an XML file and turns them back into Offer
 * objects. saveOffer appends one offer with the next id and rewrites the whole file; getOffers
 * reads the last entries in document order and completes each with its owner from
 * Controller.userDatabase. The DOM and file handling come from Database, and both offer methods
 * are synchronized on this instance so a save and a read do not run interleaved.
 */
package Model;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfferDatabase extends Database
{
    public OfferDatabase(String name, HttpSession session) throws ParserConfigurationException, SAXException, 
                                                                  IOException, TransformerConfigurationException, 
                                                                  TransformerException
    {
        super(name, session);
    }
    
    @Override
    public Object getData(String nodeName, boolean attribute, String attributeName, String attributeValue)
    {
        try
        {
            String expression = "";
            
            // Without both filter values the query returns a NodeList of every root child named
            // nodeName; getData("offer", false, "", "") selects all offers.
            if(attributeName.equals("")  == true ||
               attributeValue.equals("") == true)
            {
                expression = "/" + this.getFilename() + "/" + nodeName;
                return this.getxPath().compile(expression).evaluate(this.getXml(),XPathConstants.NODESET);
            }
            
            // With a filter the result is the string value of the first match, empty when nothing
            // matches; attribute chooses between an attribute (/@name) and a child element (/name)
            // of the matched user element.
            if(attribute == true)
            {
                expression = "/" + this.getFilename() + "/user[@" + attributeName + "=" + toXPathLiteral(attributeValue) + "]/@" + nodeName;
            }
            else
            {
                expression = "/" + this.getFilename() + "/user[@" + attributeName + "=" + toXPathLiteral(attributeValue) + "]/" + nodeName;
            }
            
            return this.getxPath().compile(expression).evaluate(this.getXml());
        }
        catch (XPathExpressionException ex) 
        {
            // Compile errors are logged and the method then returns null, so callers see null
            // rather than an exception.
            Logger.getLogger(UserDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public synchronized ArrayList<Offer> getOffers(int limit) throws XPathExpressionException
    {                                      
        String expression = "/" + this.getFilename() + "/offer";
        
        // evaluate expression                        
        ArrayList<Offer> offerlist = new ArrayList<>();                         
        NodeList offers = (NodeList) this.getxPath().compile(expression).evaluate(this.getXml(),
                                                                                    XPathConstants.NODESET);
        

        // Starts limit entries before the end so only the newest are read: with 30 offers and
        // limit 25 the loop covers indices 5 to 29, with 10 offers it covers 0 to 9.
        for (int i = Math.max(0, offers.getLength() - limit); i < offers.getLength(); i++) 
        {
            // Each offer element needs type, id and user_id attributes; a missing one makes
            // getNamedItem return null.
            String type    = offers.item(i).getAttributes().getNamedItem("type").getNodeValue();
            String id      = offers.item(i).getAttributes().getNamedItem("id").getNodeValue();
            String userid = offers.item(i).getAttributes().getNamedItem("user_id").getNodeValue();
            
            // Child texts are fetched with one query per field keyed by the id attribute; evaluate
            // returns an empty string for a missing child.
            String exp = "/" + this.getFilename() + "/offer[@id='" + id + "']/name";
            String name = this.getxPath().compile(exp).evaluate(this.getXml());  
            
            exp = "/" + this.getFilename() + "/offer[@id='" + id + "']/mobile";
            String mobile = this.getxPath().compile(exp).evaluate(this.getXml());  
            
            exp = "/" + this.getFilename() + "/offer[@id='" + id + "']/description";
            String description = this.getxPath().compile(exp).evaluate(this.getXml());             
            
            Offer o = new Offer();
            o.setId(Integer.parseInt(id));
            o.setDescription(description);
            o.setMobile(mobile);
            o.setName(name);
            o.setType(type);
            // Each offer triggers one user lookup by its user_id, which itself reads three values
            // from the user store.
            o.setUser(Controller.userDatabase.getUser(userid));
            
            offerlist.add(o);            
        }
            
        return offerlist;        
    }
    
    public synchronized void saveOffer(String name, String mobile, String description, String type, User user) 
                                throws TransformerConfigurationException, TransformerException
    {
        Element database = this.getXml().getDocumentElement();              
        int lastid = 0;
        
        NodeList offers = this.getXml().getElementsByTagName("offer");
        
        // The new id is one more than the value at attribute index 0 of the last offer element; an
        // empty store starts at 1.
        if(offers.getLength() > 0)
        {
            lastid = Integer.parseInt(offers.item(offers.getLength() - 1).getAttributes().item(0).getNodeValue());
        }       
       
        Element offerNode = this.getXml().createElement("offer");
        // The element is already in the document, so the attributes and children set below land in
        // place.
        database.appendChild(offerNode);
        offerNode.setAttribute("id", Integer.toString(lastid + 1));
        offerNode.setAttribute("user_id", Integer.toString(user.getId()));
        offerNode.setAttribute("type", type);
        
        Element offername = this.getXml().createElement("name");
        offername.appendChild(this.getXml().createTextNode(name));
        offerNode.appendChild(offername);
        
        Element offermobile = this.getXml().createElement("mobile");
        offermobile.appendChild(this.getXml().createTextNode(mobile));
        offerNode.appendChild(offermobile);
        
        Element offerdescription = this.getXml().createElement("description");
        offerdescription.appendChild(this.getXml().createTextNode(description));
        offerNode.appendChild(offerdescription);
       
        // Offers record date and minute, unlike users, whose creationDate holds only the day.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();
        Element creation = this.getXml().createElement("creationDate");
        creation.appendChild(this.getXml().createTextNode(dateFormat.format(date)));
        offerNode.appendChild(creation);
        
        
        // The whole document is serialized over the file on every save; a failure here throws
        // after the in-memory document already holds the new offer.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(this.getXml());
        StreamResult result = new StreamResult(
                                               new File(
                                                        this.getSession().getServletContext().getRealPath("") + "/xml/" 
                                                        + this.getFilename() + ".xml"
                                                       )
                                              );
        transformer.transform(source, result);
    }
}
