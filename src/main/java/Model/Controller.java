/*
 * Routes every request of the web app through one servlet. It derives a page name from the servlet
 * path, builds the shared user and offer databases on the first request, and serves the captcha
 * image directly. For the other pages it copies the session attributes into a map and hands them,
 * with the request parameters, to a page model. It writes the model's result back into the
 * session, then redirects or forwards to the page's JSP.
 */
package Model;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import nl.captcha.Captcha;

@WebServlet(urlPatterns = {"", "/home", "/register", "/captcha", "/createoffer", "/logout"})
public class Controller extends HttpServlet
{
    // Static and shared by all requests; only this field is checked for null, so clearing it makes
    // the next request rebuild both databases.
    public static UserDatabase userDatabase = null;
    public static OfferDatabase offerDatabase = null;
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF-8");
        HttpSession session = request.getSession();
        // The empty pattern maps the context root, whose servlet path is empty, to "home";
        // otherwise the leading slash is dropped, so "/createoffer" gives "createoffer".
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
        
        if(page.equals("captcha") == true)
        {
            // The captcha is kept in the session so a later register post can be checked against
            // its answer; this branch returns before any model runs.
            Captcha captcha = new Captcha.Builder(200, 50).addText().addBackground().addNoise().build();
            session.setAttribute("CAPTCHA", captcha);
            response.setContentType("image/png");
            ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
            return;
        }
        
        if(page.equals("createoffer") == true && session.getAttribute("user_login") == null)
        {
            Model_2.locate(response, request.getContextPath() + "/");
            return;
        }
        
        // Models get a copy of the session attributes, not the session; their changes take effect
        // only through the map that run returns, and keys missing from that map stay as they were.
        HashMap<String, Object> attributes = new HashMap<>();
        for(String name : Collections.list(session.getAttributeNames()))
        {
            attributes.put(name, session.getAttribute(name));
        }
        
        Map<String, String[]> parameters = request.getParameterMap();
        Model_2 model;
        switch(page)
        {
            case "register":
                model = new RegisterModel(attributes, parameters, request);
                break;
            case "createoffer":
                model = new CreateofferModel(attributes, parameters, request);
                break;
            case "logout":
                model = new LogoutModel(attributes, parameters, request);
                break;
            default:
                model = new HomeModel(attributes, parameters, request);
        }
        
        for(Map.Entry<String, Object> entry : model.run().entrySet())
        {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
        
        // Runs after the copy-back, so a user_login returned by the model cannot outlive a request
        // that set remove_login to the string "true".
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
        // Accepts one or more ASCII digits and nothing else: "0123456789" passes, while "", "-1",
        // "12 3" and "0123456789ab" fail.
        return text.matches("[0-9]+");
    }
}
