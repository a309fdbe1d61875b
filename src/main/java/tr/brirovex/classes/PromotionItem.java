/*
 * Holds one promotion's eight strings exactly as passed, set once in the constructor with no
 * parsing or checks, and exposes all but status through getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One promotion (gift) of the user: fields 0-7 of a [#] record in this order. The status field is
 * kept but not read.
 */
public class PromotionItem implements Serializable {
    private String id;
    private String code;
    private String category;
    private String type;
    private String desc;
    private String date;
    private String image;
    private String status;

    /**
     * The argument order is the record's, so field 1 becomes code, field 4 desc and field 6 image.
     */
    public PromotionItem(String id, String code, String category, String type, String desc, String date, String image, String status) {
        this.id = id;
        this.code = code;
        this.category = category;
        this.type = type;
        this.desc = desc;
        this.date = date;
        this.image = image;
        this.status = status;
    }

    /**
     * Every getter returns the stored string as it is, including null if null was passed.
     */
    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }
}
