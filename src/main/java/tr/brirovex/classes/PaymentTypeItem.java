package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One payment option: fields 0-3 of a [#] record, so "Cash[#]C" gives name "Cash" and seperator
 * "C". The seperator "CC" marks card payment.
 */
public class PaymentTypeItem implements Serializable {
    private String name;
    private String seperator;
    private String image;
    /**
     * id is stored but has no getter.
     */
    private String id;

    /**
     * All four arguments are Strings, so a swapped order still compiles. Keep them in record
     * order.
     */
    public PaymentTypeItem(String name, String seperator, String image, String id) {
        this.name = name;
        this.seperator = seperator;
        this.image = image;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getSeperator() {
        return seperator;
    }
}
