/*
 * Serializable, read-only record of one address: an id, a post value and address text, fixed by
 * the constructor.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class AddressItem implements Serializable{
    private String id;
    private String post;
    private String address;

    public AddressItem(String id, String post, String address) {
        this.id = id;
        this.post = post;
        this.address = address;

    }

    public String getId() {
        return id;
    }

    public String getPost() {
        return post;
    }

    public String getAddress() {
        return address;
    }
}
