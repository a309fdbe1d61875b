package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One choice inside an option group or extras list: fields 0-3 of a [#] record (id, name, price,
 * extra) and the count the user picked.
 */
public class ProductSelectionItem implements Serializable {
    private String id;
    private String name;
    /**
     * The price is kept as text; callers parse it.
     */
    private String price;
    /**
     * extra is stored but has no getter.
     */
    private String extra;
    /**
     * count is the only field that changes. setCount updates this same instance wherever it is
     * held.
     */
    private int count;

    public ProductSelectionItem(String id, String name, String price, String extra, int count) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.extra = extra;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    /**
     * No range check is made, so any int, including a negative one, is kept.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
