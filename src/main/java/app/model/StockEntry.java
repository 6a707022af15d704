package app.model;

public class StockEntry {
    public String name;
    public int count;
    public String code;
    public String description;

    public int type;
    public boolean selected;

    public int position;
    public int sortOrder;
    public String label;
    public String hint;
    public String note;

    /**
     * The first argument fills name and the third fills description; selected starts false and
     * sortOrder at 1.
     */
    public StockEntry(String stock, String code, String name){
        this.name = stock;
        this.code = code;
        this.description = name;
        this.selected = false;
        this.sortOrder = 1;
    }
}
