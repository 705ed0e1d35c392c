/*
 * Keeps user accounts in the XML store as user elements with id and email attributes and password
 * and creationDate children. saveUser appends an account with the next id and rewrites the file,
 * getUser rebuilds a User from an id, and userExists and getData answer lookups. Unlike
 * OfferDatabase, getData queries from the fixed root /userdb rather than from the store's file
 * name.
 */
package Model;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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

public class UserDatabase extends Database
{
    public UserDatabase(String name, HttpSession session) throws ParserConfigurationException, SAXException, 
                                                                 IOException, TransformerConfigurationException, 
                                                                 TransformerException
    {
        super(name, session);
    }
    
    public User getUser(String userid)
    {
        // Three separate lookups by the id attribute; an id with no user yields empty strings, and
        // the creationDate parse below then throws NumberFormatException.
        String email = this.getData("email", true, "id", userid).toString();
        String password = this.getData("password", false,"id", userid).toString();
        int id = Integer.parseInt(userid);
        String creation = this.getData("creationDate", false, "id", userid).toString();
        
        // saveUser writes creationDate as yyyy-MM-dd, so the split yields year, month and day in
        // that order.
        String vals[] = creation.split("-");
        
        User user = new User();
        // Date(int, int, int) counts years from 1900 and months from 0
        user.setCreationDate(new Date(Integer.parseInt(vals[0]) - 1900, Integer.parseInt(vals[1]) - 1, Integer.parseInt(vals[2])));
        user.setEmail(email);
        user.setPassword(password);
        user.setId(id);
        
        return user;
    }
    
    public synchronized void saveUser(User user) throws TransformerConfigurationException, TransformerException
    {
        Element database = this.getXml().getDocumentElement();              
        int lastid = 0;       
        
        NodeList users = this.getXml().getElementsByTagName("user");
        
        // The new id is one more than the value at attribute index 1 of the last user element;
        // with no users the first id is 1.
        if(users.getLength() > 0)
        {
            lastid = Integer.parseInt(users.item(users.getLength() - 1).getAttributes().item(1).getNodeValue());
        }       
       
        Element userNode = this.getXml().createElement("user");
        database.appendChild(userNode);
        userNode.setAttribute("id", Integer.toString(lastid + 1));
        // Email is stored exactly as passed in; RegisterModel hands it over already trimmed and
        // lowercased, which is the form userExists and loginUser look up.
        userNode.setAttribute("email", user.getEmail());
        
        Element password = this.getXml().createElement("password");
        password.appendChild(this.getXml().createTextNode(user.getPassword()));
        userNode.appendChild(password);
        
        // Day precision only; getUser and loginUser both parse this yyyy-MM-dd form.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Element creation = this.getXml().createElement("creationDate");
        creation.appendChild(this.getXml().createTextNode(dateFormat.format(date)));
        userNode.appendChild(creation);
        
        
        // Rewrites the whole file each time; because the method is synchronized, two saves on this
        // instance cannot compute the same id.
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
    
    public boolean userExists(String mail)
    {
        // The attribute query returns the matched email as a string, or an empty string when no
        // user has it; null only comes back after a logged XPath error.
        Object data = this.getData("email", true, "email", mail);
        if(data == null || data.equals(""))
        {
            return false;
        }        
        return true;
    }
    
    @Override
    public synchronized Object getData(String nodeName, boolean attribute, String attributeName, String attributeValue)
    {
        try
        {
            String expression = "";
            
            // Without both filter values the result is a NodeList of the root children named
            // nodeName instead of a string.
            if(attributeName.equals("")  == true ||
               attributeValue.equals("") == true)
            {
                expression = "/userdb/" + nodeName;
                return this.getxPath().compile(expression).evaluate(this.getXml(),XPathConstants.NODESET);
            }
            
            if(attribute == true)
            {
                expression = "/userdb/user[@" + attributeName + "=" + toXPathLiteral(attributeValue) + "]/@" + nodeName;
            }
            else
            {
                expression = "/userdb/user[@" + attributeName + "=" + toXPathLiteral(attributeValue) + "]/" + nodeName;
            }
            
            return this.getxPath().compile(expression).evaluate(this.getXml());
        }
        catch (XPathExpressionException ex) 
        {
            Logger.getLogger(UserDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
