/*
 * Handles logout by only flagging remove_login on the request; the returned map holds a user only
 * if the inherited login step ran.
 */
package Model;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class LogoutModel extends Model_2
{
    public LogoutModel(HashMap<String, Object> attributes, Map<String, String[]> parameters, HttpServletRequest request)
    {
        super(attributes, parameters, request);
    }

    @Override
    public HashMap<String, Object> run()
    {
        this.getRequest().setAttribute("remove_login", "true");
        return this.getSessionData();
    }
    
}
