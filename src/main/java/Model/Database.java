/*
 * Base class for the XML-file stores. The constructor binds one DOM document to the file
 * xml/<name>.xml under the web application's real path, loading it when present and otherwise
 * creating and writing a file that holds only an empty root element named after the store.
 * Subclasses read that document through getXml and the shared XPath instance and write it back to
 * the same path themselves; getData is their query entry point.
 */
package Model;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class Database
{
    private DocumentBuilderFactory docFactory = null;
    private DocumentBuilder docBuilder = null;
    private Document xml = null;
    private String filename = "";
    /**
     * One XPath object per store, reused by every subclass query instead of being created per
     * call.
     */
    private XPath xPath = XPathFactory.newInstance().newXPath();  
    private HttpSession session;
    
    public Database(String name, HttpSession session) throws ParserConfigurationException, SAXException, 
                                                             IOException, TransformerConfigurationException, 
                                                             TransformerException
    {
        docFactory = DocumentBuilderFactory.newInstance();
        docBuilder = docFactory.newDocumentBuilder();           
        this.session = session; // Member beschreiben
        this.filename = name; // Member beschreiben
        
        // The subclasses rebuild this same path when saving, so changing the directory or
        // extension here means changing it there too.
        File xmlFile = new File(session.getServletContext().getRealPath("") + "/xml/" + this.filename + ".xml"); 
        if(xmlFile.exists() == true)
        {
            xml = docBuilder.parse(xmlFile);     
        }
        else
        {
            Document doc = docBuilder.newDocument();
            // The root element takes the store's name, so the name "userdb" gives a root
            // <userdb/>; UserDatabase queries start at /userdb, while OfferDatabase queries start
            // from getFilename.
            Element rootElement = doc.createElement(this.filename);
            doc.appendChild(rootElement);     

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(
                                                   new File(
                                                            session.getServletContext().getRealPath("") + "/xml/" 
                                                            + this.filename + ".xml"
                                                           )
                                                  );
            // Writes the empty document to disk at once, so the file exists from the first
            // construction on; the in-memory document then grows from this root.
            transformer.transform(source, result);
            xml = doc;
        }   
    }  
    
    public abstract Object getData(String nodeName, boolean attribute, String attributeName, String attributeValue);
    
    // Builds an XPath string literal; values containing an apostrophe are joined with concat()
    protected static String toXPathLiteral(String value)
    {
        // Values without an apostrophe are just wrapped in single quotes: abc becomes 'abc'.
        if(value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        // Each apostrophe closes the current quoted part and is inserted as a double-quoted piece:
        // O'Brien becomes concat('O',"'",'Brien').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }
    
    public Document getXml() 
    {
        return xml;
    }

    public String getFilename() 
    {
        return filename;
    }

    /**
     * Only changes the name used for later query expressions and save paths; the loaded document
     * is not reloaded.
     */
    public void setFilename(String filename) 
    {
        this.filename = filename;
    }

    public XPath getxPath()
    {
        return xPath;
    }
    
    public HttpSession getSession()
    {
        return this.session;
    }
    
}
