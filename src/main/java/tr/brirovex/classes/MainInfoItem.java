package tr.brirovex.classes;

import java.io.Serializable;

/**
 * One line of the store hours: day, opening and closing time.
 */
public class MainInfoItem implements Serializable {
    private String day;
    /**
     * Opening and closing times are kept as received text, with no time parsing here.
     */
    private String open;
    private String close;

    public MainInfoItem(String day, String open, String close) {
        this.day = day;
        this.open = open;
        this.close = close;
    }

    public String getDay() {
        return day;
    }

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }
}
