/*
 * Serializable group of choices for a product: id, name, price, extra, the available selections
 * and the ones picked. Unlike the other fields, both lists are mutable and replaceable through
 * setters.
 */
package tr.brirovex.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductSelectionMainItem implements Serializable {
    /**
     * Fields are package-private, so other classes in this package can change them directly,
     * bypassing the setters.
     */
    String id;
    String name;
    String extra;
    String price;
    ArrayList<ProductSelectionItem> selections;
    ArrayList<ProductSelectionItem> selected_items;

    /**
     * Parameters pass price before extra, the reverse of the field order, so check call sites when
     * adding arguments.
     */
    public ProductSelectionMainItem(String id, String name, String price, String extra, ArrayList<ProductSelectionItem> selections) {
        this.id = id;
        this.name = name;
        this.extra = extra;
        this.price = price;
        // The caller's list is stored as given, so later edits to it through either reference are
        // seen by both.
        this.selections = selections;
        // selected_items starts as an empty list, never null, so getSelected_items can be added to
        // at once.
        this.selected_items = new ArrayList<>();
    }

    /**
     * Returns the live list; adding to it changes this item's selection in place.
     */
    public ArrayList<ProductSelectionItem> getSelected_items() {
        return selected_items;
    }

    public void setSelected_items(ArrayList<ProductSelectionItem> selected_items) {
        this.selected_items = selected_items;
    }

    public ArrayList<ProductSelectionItem> getSelections() {
        return selections;
    }

    public void setSelections(ArrayList<ProductSelectionItem> selections) {
        this.selections = selections;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }

    public String getPrice() {
        return price;
    }

}
