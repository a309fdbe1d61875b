package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One tip choice of the cart details: fields 0, 1, 2 of a [#] record. The name is the numeric
 * amount (parsed and added to the total); values is the label shown before it, such as a currency
 * sign.
 */
public class TipItem implements Serializable {
    /**
     * id is stored but has no getter.
     */
    private String id;
    private String name;
    private String values;

    public TipItem(String id, String name, String values) {
        this.id = id;
        this.name = name;
        this.values = values;
    }

    public String getName() {
        // Returned as text; callers parse it to add it to the total.
        return name;
    }

    public String getValues() {
        return values;
    }
}
