/*
 * Serializable, read-only record of one cart line, holding product, pricing, quantity, image and
 * option data as twelve strings fixed at construction. There are no setters, so any change to a
 * line means building a new CartItem.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class CartItem implements Serializable{
    /**
     * Every field is a String, including price, quantity and both totals. Any arithmetic therefore
     * needs parsing by the caller, and a malformed value fails there, not here.
     */
    private String cart_id;
    private String product_cart_name;
    private String product_price;
    private String product_quantity;
    private String product_image;
    private String product_descreption;
    private String product_name_only;
    private String category_id;
    private String product_id;
    private String totalAmount;
    private String perTotal;
    /**
     * Options are kept as one string rather than a collection, so their structure is whatever the
     * producer encoded.
     */
    private String option_list;

    /**
     * Twelve positional strings in field order; a swapped pair compiles silently, so keep call
     * sites matched to this exact order.
     */
    public CartItem(String cart_id, String product_cart_name, String product_price, String product_quantity, String product_image,String product_descreption,String product_name_only,String category_id,String product_id,String totalAmount,String perTotal,String option_list) {
        this.cart_id = cart_id;
        this.product_cart_name = product_cart_name;
        this.product_price = product_price;
        this.product_quantity = product_quantity;
        this.product_image = product_image;
        this.product_descreption = product_descreption;
        this.product_name_only = product_name_only;
        this.category_id = category_id;
        this.product_id = product_id;
        this.totalAmount=totalAmount;
        this.perTotal=perTotal;
        this.option_list=option_list;
    }

    /**
     * Getters return the stored references unchanged; null passed to the constructor comes back as
     * null.
     */
    public String getCart_id() {
        return cart_id;
    }

    public String getProduct_cart_name() {
        return product_cart_name;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getProduct_quantity() {
        return product_quantity;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getProduct_descreption() {
        return product_descreption;
    }

    public String getProduct_name_only() {
        return product_name_only;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getPerTotal() {
        return perTotal;
    }

    public String getOption_list() {
        return option_list;
    }
}
