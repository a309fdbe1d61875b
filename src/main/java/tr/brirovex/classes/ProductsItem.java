/*
 * Serializable, read-only record of one product: id, name, description, price, image, a sub value
 * and a cart value, all strings fixed at construction.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class ProductsItem implements Serializable {
    private String id;
    private String name;
    private String desc;
    private String image;
    private String sub;
    private String price;
    private String cart;

    /**
     * Parameters run id, name, desc, price, image, sub, cart, which differs from the field order.
     * Match call sites to this signature.
     */
    public ProductsItem(String id, String name, String desc, String price, String image, String sub,String cart) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.image = image;
        this.sub = sub;
        this.price = price;
        this.cart = cart;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }

    public String getSub() {
        return sub;
    }

    public String getPrice() {
        return price;
    }

    public String getCart() {
        return cart;
    }
}
