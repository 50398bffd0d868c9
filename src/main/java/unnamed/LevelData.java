/*
 * Plain data holder for one level's bytes, grids and text fields, all public, with no behaviour
 * beyond the constructor.
 */
package unnamed;

public class LevelData {

    public byte type;
    public byte flags;
    public byte level;
    public byte tiles[];
    public byte attributes[];
    public byte tileGrid[][];
    public byte colors[];
    public byte palette[];
    public byte layers[];
    public byte count;
    public String name;
    public byte kind;
    public String description;
    public String author;
    public String versionText;
    public String comment;
    public boolean enabled;

    /**
     * String fields start empty rather than null; the arrays stay null until assigned.
     */
    public LevelData() {
        name = "";
        description = "";
        author = "";
        versionText = "";
        comment = "";
    }
}
