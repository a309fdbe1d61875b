package tr.brirovex.classes;

/**
 * The signed-in user, kept as JSON under "USER" in the preferences. The fields are public and
 * read directly; the constructor order is the order of the log-in reply's [#] fields.
 */
public class USER {
    public String id;
    public String name;
    public String surname;
    public String email;
    public String image;
    public String mobile;
    public String city;
    public String sub_city;
    public String pass;

    /**
     * Gson builds USER through this constructor when reading the stored JSON, so fields missing
     * from the JSON stay null.
     */
    public USER() {
    }

    /**
     * The order is id, name, surname, email, image, mobile, city, sub_city, pass. All are Strings,
     * so a swap is not caught at compile time.
     */
    public USER(String id, String name, String surname, String email, String image, String mobile, String city, String sub_city, String pass) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.image = image;
        this.mobile = mobile;
        this.city = city;
        this.sub_city = sub_city;
        this.pass = pass;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Changes only this object. The stored JSON under "USER" changes only when it is saved again.
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Changes only this object. The stored JSON changes only when it is saved again.
     */
    public void setPass(String pass) {
        this.pass = pass;
    }
}
