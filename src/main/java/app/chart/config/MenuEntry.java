/*
 * Holds one dialog menu row: the id given to listeners, its title, and whether it shows as
 * checked.
 */
package app.chart.config;

public class MenuEntry{
    public int id ;
    public String title ;
    public boolean checked;

    public MenuEntry(int id, String title, boolean checked){
        this.id = id;
        this.title = title;
        this.checked = checked;
    }
}
