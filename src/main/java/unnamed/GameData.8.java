package unnamed;
import java.util.Vector;

public class GameData extends GameScreen implements GameListener, Runnable
{
	private Sprite panelSprite;
	private Sprite borderSprite;
    private static Sprite leftButton;
	private static Sprite effectChannel;
	public static Sprite frame;
	private Sprite cursorSprite;
	private Sprite arrowSprite;
	private Sprite iconSprite;
	private byte mode;
	ItemMenu[] buttons = new ItemMenu[10];
    public final byte majorVersion;
    public final byte rowCount;
    public final byte columnCount;
    public final byte listCount;
    public final byte visibleColumns;
    public short[] data;
    public short dataIndex;
    public static boolean closing = false;
	private static Item sharedSample;
	private Monster buffer;
	private Item[] items;
    private int selectedIndex;
    private String name;
    Vector infoLines;
    public static boolean inMaterialMenu;
    Item currentSample;

    public void reset2() {
        infoLines = null;
        // inMaterialMenu is static, so this clears it for every GameData, not only this one.
        inMaterialMenu = false;
        currentSample = null;
    }
	
    /**
     * Music plays on the leftButton sprite, with volume set first so the level applies to this
     * playback. It throws NullPointerException while leftButton is unassigned.
     */
    public static void playMusic(int musicID, int musicLen, int vol)
    {
        leftButton.setVolume(vol);
        leftButton.play(musicID, musicLen, 5000);
    }

    /**
     * Same order as playMusic, on the effectChannel sprite.
     */
    public static void playEffect(int voiceID, int voiceLen, int hs)
    {
        effectChannel.setVolume(hs);
        effectChannel.play(voiceID, voiceLen, 5000);
    }

    /**
     * Same order as playMusic, on the frame sprite.
     */
    public static void playVoice(int effectID, int effectLen, int hs)
    {
        frame.setVolume(hs);
        frame.play(effectID, effectLen, 5000);
    }

    static Item getSharedSample()
    {
        return sharedSample;
    }

    /**
     * These accessors take the instance explicitly, so a null ism throws NullPointerException.
     */
    static Sprite getCursorSprite(GameData ism)
    {
        return ism.cursorSprite;
    }

    static Sprite getArrowSprite(GameData ism)
    {
        return ism.arrowSprite;
    }

    static Item[] getItems(GameData ism)
    {
        return ism.items;
    }

    static Monster getBuffer(GameData ism)
    {
        return ism.buffer;
    }

    static Sprite getBorderSprite(GameData ism)
    {
        return ism.borderSprite;
    }

    static byte getMode(GameData ism)
    {
        return ism.mode;
    }

    static Sprite getPanelSprite(GameData ism)
    {
        return ism.panelSprite;
    }

    /**
     * Returns the stored string so the assignment can be used inside an expression.
     */
    static String setName(GameData ism, String s)
    {
        ism.name = s;
        return s;
    }

    static String getName(GameData ism)
    {
        return ism.name;
    }

    static int setSelectedIndex(GameData ism, int i1)
    {
        ism.selectedIndex = i1;
        return i1;
    }
}
