/*
 * Serializable, read-only record of one tab setting holding title, prep, type and badge strings
 * fixed at construction.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class TabSettingMainItem implements Serializable{
    private String title;
    private String prep;
    private String type;
    private String badge;

    /**
     * badge comes last here, though its getter is listed first.
     */
    public TabSettingMainItem(String title, String prep, String type,String badge) {
        this.title = title;
        this.prep = prep;
        this.type = type;
        this.badge=badge;
    }

    public String getBadge() {
        return badge;
    }

    public String getTitle() {
        return title;
    }

    public String getPrep() {
        return prep;
    }

    public String getType() {
        return type;
    }
}
