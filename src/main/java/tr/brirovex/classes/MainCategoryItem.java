/*
 * Serializable, read-only record of one main category: id, name, description, image, a sub value
 * and a message, all strings fixed by the constructor.
 */
package tr.brirovex.classes;

import java.io.Serializable;

public class MainCategoryItem implements Serializable{
    private String id;
    private String name;
    private String desc;
    private String image;
    private String sub;
    private String message;

    /**
     * Parameter order matches field order, with message last.
     */
    public MainCategoryItem(String id, String name, String desc, String image, String sub,String message) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.image = image;
        this.sub = sub;
        this.message=message;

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

    public String getMessage() {
        return message;
    }
}
