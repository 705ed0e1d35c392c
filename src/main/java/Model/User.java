/*
 * Holds one account and derives the stored password hash; createUser keeps its password argument
 * unchanged, stamps the current time and leaves the id at 0.
 */
package Model;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class User
{
    private int id;
    private String email;
    private String password;
    private Date creationDate;
    
    public static User createUser(String email, String password)
    {
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        user.setCreationDate(new Date());
        return user;
    }
    
    // One-way hash (SHA-256) of the password with the e-mail, as hex text
    public static String hashPassword(String password, String email) throws NoSuchAlgorithmException, 
                                                                            UnsupportedEncodingException
    {
        // Appending the e-mail makes the same password hash differently per account; the e-mail
        // must be the identical string when the hash is checked later, since "Anna@x" and "anna@x"
        // give different digests.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((password + email).getBytes("UTF-8"));
        // BigInteger drops leading zero bytes, so %064x pads back to 64 hex digits, two per byte
        // of the 32-byte digest; signum 1 stops a leading 1 bit from making the number negative.
        return String.format("%064x", new BigInteger(1, hash));
    }

   /*
    *  Getter & setter
    */
    
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }
}
