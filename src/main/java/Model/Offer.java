/*
 * Holds one offer as a plain bean linked to the user who posted it, and orders offers so that
 * sorting puts the highest id first.
 */
package Model;

public class Offer implements Comparable<Offer>
{
    private int id;
    private String name;
    private String mobile;
    private String description;
    private String type;
    private User user;
    
    // Newest (highest id) first
    @Override
    public int compareTo(Offer other)
    {
        // With this id 30 and other id 6, Integer.compare(6, 30) is negative, so 30 sorts before
        // 6; equal ids compare as 0.
        return Integer.compare(other.id, this.id);
    }

   /*
    *  Getter & setter
    */
    
    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }
}
