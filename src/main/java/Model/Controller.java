package Model;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

@WebServlet(urlPatterns = {"", "/home", "/logout"})
public class Controller extends HttpServlet
{
    public static UserDatabase userDatabase = null;
    public static OfferDatabase offerDatabase = null;
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF-8");
        HttpSession session = request.getSession();
        String page = request.getServletPath().isEmpty() == true ? "home" : request.getServletPath().substring(1);
        
        if(userDatabase == null)
        {
            try {
                userDatabase = new UserDatabase("userdb", session);
                offerDatabase = new OfferDatabase("offerdb", session);
            } catch (ParserConfigurationException | SAXException | TransformerException ex) {
                throw new ServletException(ex);
            }
        }
        
        HashMap<String, Object> attributes = new HashMap<>();
        for(String name : Collections.list(session.getAttributeNames()))
        {
            attributes.put(name, session.getAttribute(name));
        }
        
        Model_2 model;
        if(page.equals("logout") == true)
        {
            model = new LogoutModel(attributes, request.getParameterMap(), request);
        }
        else
        {
            model = new HomeModel(attributes, request.getParameterMap(), request);
        }
        
        for(Map.Entry<String, Object> entry : model.run().entrySet())
        {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
        
        if("true".equals(request.getAttribute("remove_login")) == true)
        {
            session.removeAttribute("user_login");
        }
        
        if(page.equals("logout") == true)
        {
            Model_2.locate(response, request.getContextPath() + "/");
            return;
        }
        
        request.getRequestDispatcher("/WEB-INF/" + page + ".jsp").forward(request, response);
    }
    
    public static boolean isNumeric(String text)
    {
        return text.matches("[0-9]+");
    }
}
