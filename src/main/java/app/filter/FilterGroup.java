/*
 * Keeps a named, ordered list of filter conditions and persists it. load and write share one
 * layout: the name, a count, then each condition's own record. save writes a marker int, a version
 * int, the name and an empty string before the count and conditions, then stores the result in a
 * file named from the group name.
 */
package app.filter;

import app.settings.Constants;
import app.settings.WatchList;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;

import java.util.Vector;

public class FilterGroup {
    /**
     * name of group
     */
    String name;
    Vector<FilterCondition> conditions;
    public boolean modified;

    public FilterGroup(String _name){
        name = _name;
        conditions = new Vector<>();
    }

    public Vector<FilterCondition> getConditions() {
        return conditions;
    }

    public String getName() {
        return name;
    }

    /**
     * Clears and reuses a given list, or creates one when wl is null, and returns the same object
     * either way.
     */
    WatchList writeTo(WatchList wl){
        if(wl != null)
            wl.clear();
        else
            wl = new WatchList();
        // list type: filter result
        wl.type = 2;
        wl.setTitle(getName());
        return wl;
    }

    public boolean load(BinaryReader dis) {
        name = dis.readString();
        int tmp = dis.readInt();
        // A count above 10 is rejected before any condition is read. Loaded conditions are
        // appended to those already present, so a fresh group is expected.
        if(tmp > 10){
            return false;
        }
        for (int i = 0; i < tmp; i++) {
            FilterCondition item = new FilterCondition();
            conditions.add(item);
            item.read(dis);
        }

        return true;
    }

    public void save() {
        String fName = toFileName(name);
        BinaryWriter dos = new BinaryWriter(5*1024);
        // file header: magic number, version
        dos.writeInt(0xaabbccdd);
        dos.writeInt(1);
        dos.writeString(name);
        dos.writeString("");

        dos.writeInt(conditions.size());
        for (FilterCondition item : conditions) {
            item.write(dos);
        }

        FileStore.writeFile(dos, Constants.dataDir, fName);
    }

    public void write(BinaryWriter dos) {
        dos.writeString(name);

        // condition
        int tmp = conditions.size();
        dos.writeInt(tmp);
        for (int i = 0; i < tmp; i++) {
            FilterCondition item = conditions.elementAt(i);
            item.write(dos);
        }
    }

    /**
     * Lower-cases the name and swaps spaces for underscores, so "My Set" becomes "my_set.filter".
     * A null name falls back to name.filter.
     */
    public static String toFileName(String name){
        String fName = "name.filter";
        try{
            fName = name.toLowerCase().replace(' ', '_')+".filter";
        }catch(Throwable ex){
        }
        return fName;
    }

    /**
     * Copies the elements into the existing vector, so later changes to the caller's vector do not
     * affect this group. This method does not set modified.
     */
    public void setConditions(Vector<FilterCondition> aconditions) {
            conditions.clear();
            conditions.addAll(aconditions);
    }

    /**
     * The file name from toFileName follows the new name, so a later save writes under the new
     * file.
     */
    public void rename(String newName) {
        modified = true;
        name = newName;
    }
}
