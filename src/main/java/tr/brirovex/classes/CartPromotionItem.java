/*
 * Holds one prize's id, name and image exactly as passed; the getters only read them, and nothing
 * changes them after construction.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One prize of the gift wheel: fields 0, 1, 2 of a [#] record.
 */
public class CartPromotionItem implements Serializable {
    private String id;
    private String name;
    private String image;

    /**
     * The arguments follow the record order: id, name, image.
     */
    public CartPromotionItem(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
