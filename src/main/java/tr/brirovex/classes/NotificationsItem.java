/*
 * Holds one notification's id, title, text and date strings, set once in the constructor and read
 * only through the getters.
 */
package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One notification of the user: fields 0-3 of a [#] record.
 */
public class NotificationsItem implements Serializable {
    private String id;
    private String title;
    private String text;
    private String date;

    /**
     * The argument order matches the record: field 0 id, 1 title, 2 text, 3 date.
     */
    public NotificationsItem(String id, String title, String text, String date) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
