/*
 * A named, ordered list of stock entries, saved to and loaded from a file derived from its title.
 * read and write use the same field order for each entry, so the two must change together. Lookups
 * are linear scans that compare symbols exactly.
 */
package app.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import app.model.StockEntry;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;

public class WatchList
{
  /**
   * Not written by write, so it is lost on save and load.
   */
  public int type;
  Vector<StockEntry> group = new Vector<StockEntry>();
  public boolean modified=false;
  String title = "";

  public WatchList(String title) {
     this.title = title;
  }
  
  public WatchList() {
  }
  
  /**
   * Ignores an entry whose symbol is already present, so adding the same symbol twice keeps the
   * first entry.
   */
  public void addEntry(StockEntry entry) {
    if (containsSymbol(entry.symbol)) return;
    group.addElement(entry);
  }
  
  /**
   * Appends everything without the symbol check that addEntry performs.
   */
  public void addEntries(Collection<StockEntry> entries) {
     group.addAll(entries);
  }

  public void clear() {
    group.removeAllElements();
  }

  public boolean containsSymbol(String symbol)
  {
    // null is answered false before the scan, because String.compareTo would throw on it.
    if (symbol == null) return false;
    StockEntry entry = findEntry(symbol);
    return (entry != null);
  }

  /**
   * An index outside the list gives an empty string rather than an exception.
   */
  public String getSymbol(int index) {
     if ((index>=0) && (index < group.size())) {
         return group.elementAt(index).symbol;
     }
     return "";
  }
  
  public String getTitle() {
    return this.title;
  }

  /**
   * Returns the first entry whose symbol matches exactly, case included, or null.
   */
  public StockEntry findEntry(String symbol) {
    for (int i=0;i<group.size();i++) {
      StockEntry entry = group.elementAt(i); 
      if (entry.symbol.compareTo(symbol) == 0) {
         return entry; 
      }
    }
    return null;
  }

  public StockEntry getEntry(int index)
  {
    if ((index >= 0) && (index < group.size())) {
      return group.elementAt(index);
    }
    return null;
  }
  
  public ArrayList<String> getSymbols() {
      ArrayList<String> symbols = new ArrayList<String>();
      for(StockEntry entry: group) {
          symbols.add(entry.symbol);
      }
      return symbols;
  }

  public int size() {
    return group.size();
  }
  
  public boolean isSpecial() {
      return (this.type == 10);
  }

  public boolean titleEquals(String title1)
  {
    return (this.title.compareTo(title1) == 0);
  }

  /**
   * Appends to the current entries rather than replacing them. Every field of an entry is read
   * before an empty symbol is skipped, so the stream stays aligned with write's layout.
   */
  public void read(BinaryReader reader) {
      this.title = reader.readString();
      int count = reader.readInt();
      for(int i = 0; i < count; i++)  {
          String symbol = reader.readString();
          String name = reader.readString();
          int typeCode = reader.readInt();
          String sector = reader.readString();
          String category = reader.readString();
          if (DataUtil.isNullOrEmpty(symbol)) continue;
          StockEntry entry = new StockEntry(symbol, name, "");
          entry.category = category;
          entry.sector = sector;
          entry.typeCode = typeCode;
          group.addElement(entry);
        }
    }

    /**
     * A missing file leaves the list unchanged.
     */
    public void load() {
        String filename = String.format("fx%s.gr",  this.getTitle());
        BinaryReader reader = FileStore.readFile(Constants.dataDir, filename);
        if (reader != null) {
            this.read(reader);
        }
    }
    
    /**
     * Also deletes the stock's history files, but only when the symbol was in the list.
     */
    public void remove(String symbol) {
      StockEntry entry = findEntry(symbol);
      if (entry != null) {
        this.group.removeElement(entry);
        ShareData.deleteHistoryFiles(symbol);    
      }
    }

    public void write(BinaryWriter writer) {
        writer.writeString(title);
        writer.writeInt(group.size());
        for(int i=0;i<group.size();i++) {
            StockEntry entry = group.elementAt(i);
            writer.writeString(entry.symbol);
            writer.writeString(entry.name);
            writer.writeInt(entry.typeCode);
            writer.writeString(entry.sector);
            writer.writeString(entry.category);
        }
    }    

    /**
     * The file name comes from the title, so after setTitle, save writes to a different file and
     * leaves the old one in place.
     */
    public void save() {
      String filename = String.format("fx%s.gr",  this.getTitle());
      BinaryWriter writer = new BinaryWriter(1024);
      this.write(writer);
      FileStore.writeFile(writer, Constants.dataDir, filename);
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Sorts in place by String.compareTo on symbols, so the order is case-sensitive by character
     * code. Collections.sort keeps equal symbols in their current order.
     */
    public void sort(boolean ascending)
    {
        if (ascending) {
             Collections.sort(group, new Comparator<StockEntry>() {
                @Override
                public int compare(StockEntry left, StockEntry right) {
                    return left.symbol.compareTo(right.symbol);
                }
            });    
        } else {
             Collections.sort(group, new Comparator<StockEntry>() {
                    @Override
                    public int compare(StockEntry left, StockEntry right) {
                        return right.symbol.compareTo(left.symbol);
                    }
                });    
            
        }
           
    }
 

}
