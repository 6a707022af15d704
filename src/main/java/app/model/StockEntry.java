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

    public String symbol, title, market, boardCode, sector, category, exchange, exchangeShort;
    public int typeCode, recordOffset, halfHourOffset, rank, sortValue, hits;
    public String rankText;

    /**
     * Takes the ticker, the display name and the market: the ticker fills code and symbol, the
     * name fills name and title, the market fills description, market and boardCode; selected
     * starts false and sortOrder at 1.
     */
    public StockEntry(String symbol, String name, String market){
        this.code = this.symbol = symbol;
        this.name = this.title = name;
        this.description = this.market = this.boardCode = market;
        this.selected = false;
        this.sortOrder = 1;
    }
}
