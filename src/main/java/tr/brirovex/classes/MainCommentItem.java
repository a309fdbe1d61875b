package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One store comment: fields 0-5 of a [#] record. A type of "REPLY" marks the store's answer; star
 * is the rating as a number string.
 */
public class MainCommentItem implements Serializable {
    /**
     * id is stored but has no getter.
     */
    private String id;
    private String name;
    private String comment;
    private String date;
    /**
     * The rating is kept as text; callers parse it where a number is needed.
     */
    private String star;
    private String type;

    /**
     * Arguments follow record fields 0 to 5 in order.
     */
    public MainCommentItem(String id, String name, String comment, String date, String star, String type) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.date = date;
        this.star = star;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public String getStar() {
        return star;
    }

    public String getType() {
        return type;
    }
}
