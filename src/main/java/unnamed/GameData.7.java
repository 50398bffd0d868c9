package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameData extends Layer implements Renderable, Runnable {
    ItemMenu backButton;
    //UI显示项
    ItemMenu[] buttons = new ItemMenu[10];
    public final byte cellLimit;
    public final byte dropLimit;
    public final byte buttonGap;
    public final byte columnCount;
    public final byte spacing;
    public final byte visibleCount;
    ItemMenu[] extraButtons;
    public final byte tabCount;
    public final byte lineCount;

    public ItemMenu noteBox;

    public static short offsetX2;
    public static short offsetY;
    public static short contentWidth;
    public static short dialogHeight;

    public static byte category;

    private short[][] slotX;
    private short[][] slotY;
    private short[] fixedX;
    private short[] fixedY;

    public short[] craftSlots;

    private short selectedIndex2;

    private byte currentPage;
    public static short actionMode;
    public static boolean busy;
    public static byte selectedIndex;
    private static int[] actionCodes;
    private static short[] comboCodes = new short[4];
    private boolean inLearnMenu;

    private Player2 player;
    private static Game game;
    private Actor[] bagItems;
    private Vector messageQueue2;// 对话消息队列
    private boolean dialogOpen;// 对话框显示
    private byte messageDelay;// 对话框间隔
    private byte cursorMode;
    public static boolean loadPending;

    public static short contentWidth2 = (short) (GameData.viewWidth - GraphicsUtil.scale(206));

    public static byte contentY;

    short animTimer;

    private ItemMenu leftCursor;

    private ItemMenu buyButton;

    private ItemMenu[] cursorButtons;

    public static byte menuIndex = 0;

    public static byte[] craftBuffer;

    public static byte selectedIndex2Value = -1;
    public static byte lastState = 0;
    public static MessageReader bgMusic;

    Vector messages;

    public static MessageReader sfxMusic;

    public static boolean revivalFlag;
    private static byte noteSlot;
    public byte phase2;

    private String smsAddress;
    private String smsText;

    Actor buyEquip;
    public boolean canBuyNote;

    public static boolean hasPendingTransition;
    public boolean returnSend;

    public String[] noteExtras;

    public String[] buttonLabels;

    public byte[] notePrices;

    public byte smsResult;
    //短信发送的结果 0失败,1成功

    boolean hasInfo;
    Vector infoLines;
    Actor currentSample;

    public static String ucCode;
    public static String ucAccount;
    public static int ucAmount;

    public void loadShopItems(int type, int minLevel, int maxLevel) {
        this.selectedIndex2 = 0;
        this.animTimer = 0;
        this.currentPage = 2;
        this.phase2 = 1;
        String[] ids;
        String[] levels;
        {
            Vector itemIds = new Vector();
            int weaponCount = 0;
            switch (type) {
                case 0:
                    if (Actor.weaponDb == null) {
                        Actor.weaponDb = GameUtil.loadTable("/gamedb/weapon.db");
                    }
                    ids = GameUtil.getColumn(Actor.weaponDb, 0);
                    levels = GameUtil.getColumn(Actor.weaponDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        // Bubble sort by numeric level, ascending. The id swap mirrors the level
                        // swap so that ids[k] and levels[k] always describe the same row. A
                        // non-numeric level makes Integer.parseInt throw NumberFormatException.
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        // Both bounds are inclusive, so minLevel == maxLevel picks exactly that
                        // level. Because the list is already sorted, itemIds comes out in
                        // ascending level order.
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                case 1:
                    if (Actor.recoveryDb == null) {
                        Actor.recoveryDb = GameUtil.loadTable("/gamedb/recovery.db");
                    }
                    ids = GameUtil.getColumn(Actor.recoveryDb, 0);
                    levels = GameUtil.getColumn(Actor.recoveryDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            System.out.println("id:" + ids[k] + " lv:" + level);
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                //普通道具
                case 2:
                    if (Actor.physicDb == null) {
                        Actor.physicDb = GameUtil.loadTable("/gamedb/physic.db");
                    }
                    ids = GameUtil.getColumn(Actor.physicDb, 0);
                    levels = GameUtil.getColumn(Actor.physicDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                case 5:
                    if (Actor.weaponDb == null) {
                        Actor.weaponDb = GameUtil.loadTable("/gamedb/weapon.db");
                    }
                    ids = GameUtil.getColumn(Actor.weaponDb, 0);
                    levels = GameUtil.getColumn(Actor.weaponDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    // For type 5, weapons are placed first and recovery items after them.
                    // weaponCount marks the boundary that the bag loop uses to pick the item type
                    // for each slot.
                    weaponCount = itemIds.size();
                    if (Actor.recoveryDb == null) {
                        Actor.recoveryDb = GameUtil.loadTable("/gamedb/recovery.db");
                    }
                    String[] recoveryIds = GameUtil.getColumn(Actor.recoveryDb, 0);
                    String[] recoveryLevels = GameUtil.getColumn(Actor.recoveryDb, 2);
                    for (int pass = 0; pass < recoveryLevels.length; ++pass) {
                        for (int j = 1; j < recoveryLevels.length - pass; ++j) {
                            if (Integer.parseInt(recoveryLevels[j - 1]) > Integer.parseInt(recoveryLevels[j])) {
                                String tmpLevel = new String(recoveryLevels[j - 1]);
                                recoveryLevels[j - 1] = new String(recoveryLevels[j]);
                                recoveryLevels[j] = new String(tmpLevel);

                                String tmpId = new String(recoveryIds[j - 1]);
                                recoveryIds[j - 1] = new String(recoveryIds[j]);
                                recoveryIds[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < recoveryIds.length; ++k) {
                        int level = Integer.parseInt(recoveryLevels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(recoveryIds[k]);
                        }
                    }
                    break;
            }
            int itemType = type;
            //武器为0 恢复道具为1
            this.bagItems = new Actor[16];
            // The bag and buyButton both hold 16 entries. Any matches beyond 16 are dropped. For a
            // type other than 0, 1, 2 or 5, itemIds stays empty and every bag slot stays null.
            for (int slot = 0; slot < this.bagItems.length && slot < itemIds.size(); ++slot) {
                if (type == 5) {

                    // Type 5 mixes two tables. With 3 matching weapons, slots 0 to 2 are created
                    // as type 0 and slot 3 onward as type 1.
                    if (slot < weaponCount) {
                        itemType = 0;
                    } else {
                        itemType = 1;
                    }
                }
                this.bagItems[slot] = Actor.createItem
                        (itemType, Integer.parseInt((String) itemIds.elementAt(slot)), 1);
            }
        }

        this.craftSlots = new short[7];
        category = 60;
        this.slotX = new short[2][];
        this.slotY = new short[2][];
        this.slotX[0] = new short[14];
        this.slotY[0] = new short[14];
        this.slotX[1] = new short[12];
        this.slotY[1] = new short[12];

        for (int i = 0; i < this.slotX[0].length; ++i) {
            this.slotX[0][i] = (short) (21 + i % 7 * 19 + offsetX2);
            this.slotY[0][i] = (short) (15 + i / 7 * 19 + offsetY);
        }

        for (int i = 0; i < this.slotX[1].length; ++i) {
            this.slotX[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            this.slotY[1][i] = (short) (89 + i / 6 * 19 + offsetY);
        }

        this.fixedX = new short[]{
                (short) (4), (short) (14),
                (short) (96),
                (short) (6), (short) (19), (short) (19), (short) (19),
                (short) (93), (short) (93), (short) (93)};
        this.fixedY = new short[]{
                (short) (16), (short) (64), (short) (64), (short) (90),
                (short) (140), (short) (156), (short) (172),
                (short) (140), (short) (156), (short) (172)};

        // Grid 0 is 7 columns by 2 rows with a 19 px pitch. For example, i = 8 gives column 1, row
        // 1, so x = 40 + offsetX2 and y = 41 + offsetY.
        for (int i = 0; i < this.slotX[0].length; ++i) {
            this.slotX[0][i] = (short) (21 + i % 7 * 19 + offsetX2);
            this.slotY[0][i] = (short) (22 + i / 7 * 19 + offsetY);
        }

        // Grid 1 is 6 columns by 2 rows. For example, i = 7 gives column 1, row 1, so x = 44 +
        // offsetX2 and y = 122 + offsetY.
        for (int i = 0; i < this.slotX[1].length; ++i) {
            this.slotX[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            this.slotY[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        this.fixedX = new short[]{
                (short) (7), (short) (14),
                (short) (96),
                (short) (7), (short) (19), (short) (19), (short) (19),
                (short) (93), (short) (93), (short) (93)};
        this.fixedY = new short[]{
                (short) (6), (short) (71), (short) (71), (short) (87),
                (short) (153), (short) (169), (short) (185),
                (short) (153), (short) (169), (short) (185)};


        // fixedY is indexed by fixedX.length, so both arrays must keep the same length. The
        // offsets are added in place, so this loop must run exactly once after the final arrays
        // are assigned.
        for (int i = 0; i < this.fixedX.length; ++i) {
            this.fixedX[i] += offsetX2;
            this.fixedY[i] += offsetY;
        }

        this.initButtons();
    }

    private void initButtons() {
        short left = contentWidth2;
        byte top = contentY;

        int x = left + 10;
        int y = top + 29;
        // Index 8 of buttons serves as the framed panel that starts focused and active. The other
        // two menus created here start inactive.
        this.buttons[8] = new ItemMenu(this, (byte) 1, 1,
                x, y, contentWidth - 20, 45, 0, 0);
        this.buttons[8].setAllColors(6579300, 4671303, 3355443, 3355443);
        this.buttons[8].addItem("");
        this.buttons[8].setFocused(true);
        this.buttons[8].setActive(true);
        this.buyButton = new ItemMenu(this, (byte) 0, 8,
                x + 3, y + 4, 17, 17, 3, 3);
        this.buyButton.setAllColors(6053208, 12500670, 2237213, 3750201);

        // One entry per bag slot, so the count matches the 16 entries of bagItems.
        for (int i = 0; i < 16; ++i) {
            this.buyButton.addItem("buyProp" + i);
        }

        this.buyButton.setFocused(true);
        this.buyButton.setActive(false);

        int lowerY = top + 115;
        this.leftCursor = new ItemMenu(this, (byte) 10, 3, x + 4, lowerY - 12, 25, 11, 3, 0);
        this.leftCursor.setAllColors(3947833, 7697781, 3947833, 5066061);

        for (int i = 0; i < 3; ++i) {
            this.leftCursor.addItem("");
        }

        this.leftCursor.setFocused(false);
        this.leftCursor.setActive(false);

        // cursorButtons must already be allocated. This loop only fills its slots, and each menu
        // records its own index in currentPage.
        for (int i = 0; i < this.cursorButtons.length; ++i) {
            this.cursorButtons[i] = new ItemMenu(this, (byte) 0, 8, x + 4, lowerY + 4, 17, 17, 3, 3);

            this.cursorButtons[i].setAllColors(6053208, 12500670, 2237213, 3750201);

            for (int j = 0; j < 16; ++j) {
                this.cursorButtons[i].addItem("prop" + j);
            }

            this.cursorButtons[i].setFocused(false);
            this.cursorButtons[i].setActive(false);
            this.cursorButtons[i].currentPage = i;
        }
    }

    /**
     * A null data array only clears busy and leaves the previous actionCodes and comboCodes in
     * place.
     */
    public static void setData(int[] data, int v) {
        loadPending = false;
        if (data != null) {
            actionMode = (short) v;
            selectedIndex = 0;
            busy = true;
            actionCodes = data;
            comboCodes[0] = (short) (offsetX2 + contentWidth / 2);
            comboCodes[1] = (short) (offsetY + 44);
            // The box is six characters wide, and each code gets one text line plus 3 px, with 8
            // px padding. For example, 4 codes with fontHeight 12 give 15 * 4 + 8 = 68.
            comboCodes[2] = (short) (Game.charWidth * 6);
            comboCodes[3] = (short) ((Game.fontHeight + 3) * actionCodes.length + 8);
        } else {
            busy = false;
        }
    }

    public void openScreen(int x, int y) {
        this.inLearnMenu = true;
        actionMode = 100;
        selectedIndex = 0;
        actionCodes = new int[4];
        GraphicsUtil.setAlpha(220);
        comboCodes[0] = (short) (offsetX2 + contentWidth / 2);
        comboCodes[2] = (short) 20;
        comboCodes[3] = (short) 68;
        // This is computed after comboCodes[3] because it centres the box vertically on that
        // height. With dialogHeight 200, it lands at offsetY + 66.
        comboCodes[1] = (short) (offsetY + dialogHeight / 2 - comboCodes[3] / 2);
    }

    public void addMessage(String msg) {
        this.messageQueue2.addElement(msg);
        this.dialogOpen = true;
        this.messageDelay = 12;
        // -1 marks a message without a timed mode. addTimedMessage stores its mode here instead.
        this.cursorMode = -1;
    }

    public void addTimedMessage(String msg, int v) {
        this.messageQueue2.addElement(msg);
        this.dialogOpen = true;
        this.messageDelay = 12;
        this.cursorMode = (byte) v;
    }

    public void clearMessages() {
        this.messageQueue2.removeAllElements();
        this.dialogOpen = false;
        this.cursorMode = -1;
    }


    public void onEvent(MessageReader reader, String event) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Menu    " + event);
        if (event.equals("setNoteOption")) {
            int count = reader.readInt();
            craftBuffer = new byte[count];
            messages.removeAllElements();
            // The loop counts down, but the write index count - i - 1 runs 0 to count - 1, so
            // craftBuffer keeps the order the values were read. Each entry is read as an int
            // followed by a string, and that pairing must match the writer.
            for (int i = count - 1; i >= 0; --i) {
                craftBuffer[count - i - 1] = (byte) reader.readInt();
                messages.addElement(reader.readString());
            }
            // noteBox is built only on the first call. Later calls refresh craftBuffer and
            // messages only.
            if (noteBox == null) {
                this.noteBox = new ItemMenu(this, (byte) 12,
                        1, contentWidth2 + 10, contentY + 10, 164,
                        Game.fontHeight + 4, 0, 5);
                this.noteBox.setAllColors(6579300, 4671303, 4605510,
                        3552822);
                for (int i = 0; i < messages.size(); ++i) {
                    this.noteBox.addItem((String) messages.elementAt(i));
                }
                this.noteBox.setFocused(true);
                this.noteBox.setActive(true);
            }
            category = 90;
        } else if (event.equals("initNote")) {
            // The layer is pushed before the two ints are read. The reader is kept in bgMusic and
            // released with setWaiting(false) as the last step.
            enterScreen();
            Game.pushLayer(this);
            Game.hideCursor();
            lastState = (byte) reader.readInt();
            noteSlot = (byte) reader.readInt();
            startNote(noteSlot, lastState);
            bgMusic = reader;
            reader.setWaiting(false);
        } else if (event.equals("getSelect")) {
            reader.writeByte(menuIndex);
        } else if (event.equals("getNoteState")) {
            reader.writeByte(selectedIndex2Value);
        } else if (event.equals("getNoteSelect")) {
            reader.writeByte(selectedIndex);
        } else if (event.equals("setNoteInfo")) {
            String priceList = reader.readString();
            String progressText = reader.readString();
            // An empty string sets noteExtras to null rather than to an empty array, so readers of
            // noteExtras must check for null.
            if (progressText.equals("")) {
                noteExtras = null;
            } else {
                noteExtras = GameUtil.splitString(progressText, '|');
            }
            buttonLabels = GameUtil.splitString(priceList, '|');
            int priceCode = reader.readInt();
            // The int packs the prices as decimal digits. For example, 7 gives {7} and 12 gives
            // {1, 2}.
            notePrices = new byte[priceCode / 10 + 1];
            if (notePrices.length == 1) {
                notePrices[0] = (byte) (priceCode % 10);
            } else {
                notePrices[0] = (byte) (priceCode / 10);
                notePrices[1] = (byte) (priceCode % 10);
            }
            // This is read after the price int, so the field order must match the writer.
            selectedIndex2Value = (byte) reader.readInt();
            category = 90;
        } else if (event.equals("updateInfo")) {
            String labels = reader.readString();
            String extras = reader.readString();
            if (extras.equals("")) {
                this.noteExtras = null;
            } else {
                this.noteExtras = GameUtil.splitString(extras, '|');
            }
            this.buttonLabels = GameUtil.splitString(labels, '|');
        } else if (event.equals("setCue")) {
            reader.readBoolean();
            addTimedMessage(reader.readString(), 20);
        } else if (event.equals("sendSms")) {
            reader.setWaiting(false);
            sfxMusic = reader;
            // -1 means pending until Payment.request returns. Then 1 means it returned true and 0
            // means it returned false.
            smsResult = -1;
            hasPendingTransition = true;
            if (Payment.request(BeginMidlet.getInstance(), Game.getInstance(), ucCode, "102", "19", ucAccount, "01", ucAmount)) {
                smsResult = 1;
            } else {
                smsResult = 0;
            }
        } else if (event.equals("return")) {
            goBack();
        } else if (event.equals("setRevival")) {
            revivalFlag = reader.readBoolean();
            if (revivalFlag) {
                this.player.setAlive(true);
                // Revival is applied only when the flag read is true. A false flag leaves the
                // player's state untouched.
                this.player.revivalTime = 20;
            }
        } else if (event.equals("getIsBuyNote")) {
            reader.writeBoolean(canBuyNote);
        } else if (event.equals("addBuyEquip")) {
            // Skipping items already owned keeps the same equipment from being added to the bag
            // twice.
            if (buyEquip != null && !Actor.isOwned(buyEquip)) {
                addToBag(buyEquip);
            }
        } else if (event.equals("getBuyEquipName")) {
            // Nothing is written when buyEquip is null.
            if (buyEquip != null) {
                reader.writeString(buyEquip.name);
            }
        } else if (event.equals("setReturnState")) {
            lastState = (byte) reader.readInt();
        } else if (event.equals("getReturnState")) {
            reader.writeByte(lastState);
        } else if (event.equals("getNoteMoney")) {
            // This requires setNoteInfo to have run, and selectedIndex must be below
            // notePrices.length. Otherwise the index is out of range.
            reader.writeByte(notePrices[selectedIndex]);
        } else if (event.equals("returnSend")) {
            returnSend = true;
        } else if (event.equals("setUC")) {
            // Read order is amount, then account, then code, and it must match the writer.
            ucAmount = reader.readInt();
            ucAccount = reader.readString();
            ucCode = reader.readString();
        } else if (event.equals("updatePaidMoney")) {
            Payment.updatePaidMoney(ucAccount, 0);
        }
    }

    public static void startNote(int menu, int state) {
        lastState = (byte) state;
        menuIndex = (byte) menu;
        selectedIndex = 0;

        openPage("main");
    }

    public void run() {
        hasPendingTransition = true;
        MessageConnection connection = null;

        try {
            String address;
            if (this.smsAddress.startsWith("sms://")) {
                address = this.smsAddress;
            } else {
                address = "sms://" + this.smsAddress;
            }

            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
                this.smsResult = 0;
                return;
            }
            message.setAddress(address);
            message.setPayloadText(this.smsText);
            connection.send(message);
        } catch (IOException e) {
            this.smsResult = 0;
            return;
        } catch (Throwable e) {
            this.smsResult = 0;
            return;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                this.smsResult = 0;
                return;
            }

            // The result is 1 only after both send and close have succeeded.
            this.smsResult = 1;
        } else {
            this.smsResult = 0;
        }
    }

    /**
     * The first line is a fixed heading. Requirement codes 1 to 6 map to labels, and an unknown
     * code adds no line. A null item changes nothing.
     */
    public void showRequirements(Actor item) {
        if (item != null) {
            this.hasInfo = true;
            if (this.infoLines == null) {
                this.infoLines = new Vector();
            }

            this.infoLines.removeAllElements();
            this.infoLines.addElement("无法装备");

            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.infoLines.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.infoLines.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.infoLines.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.infoLines.addElement("精力需求：" + item.requirementValues[i]);
                        break;
                    case 5:
                        this.infoLines.addElement("需求：无");
                        break;
                    case 6:
                        this.infoLines.addElement("等级需求：" + item.requirementValues[i]);
                }
            }

        }
    }

    public void drawInfo(Graphics g) {
        if (this.hasInfo) {
            int size = this.infoLines.size();
            int left = offsetX2;
            // The box sits above the vertical middle and grows upward with each line. For example,
            // with dialogHeight 200, fontHeight 12 and 3 lines, top = offsetY + 49 and height = 12
            // + 13 * 3 = 51.
            int top = offsetY + dialogHeight / 2 - Game.fontHeight * size - 15;
            drawBorder(left, top, contentWidth, 12 + (Game.fontHeight + 1) * size);
            for (int i = 0; i < size; ++i) {
                GraphicsUtil.drawText((String) this.infoLines.elementAt(i),
                        Game.screenWidth / 2, top + 4 + (Game.fontHeight + 1) * i, 2, 16777215, 5000);
            }

        }
    }

    /**
     * infoLines is set back to null here. showRequirements and showEquipDetail recreate it when
     * needed.
     */
    public void hideInfo() {
        this.infoLines = null;
        this.hasInfo = false;
    }

    public void showEquipDetail(Actor item) {
        if (item != null) {

            this.currentSample = item;
            if (this.infoLines == null) {
                this.infoLines = new Vector();
            }
            this.infoLines.removeAllElements();
            // equipKind 0 lists attack stats. Every other kind lists defence stats.
            if (item.equipKind == 0) {
                this.infoLines.addElement("攻击力：" + item.attackPower);
                this.infoLines.addElement("法伤：" + item.magicDamage);
                this.infoLines.addElement("暴击：" + item.mpBonus);
            } else {
                this.infoLines.addElement("防御力：" + item.defense2);
                this.infoLines.addElement("闪避：" + item.dodgeRate);
            }

            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.open(this.player.vitality);
                        this.infoLines.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.open(this.player.strengthLevel);
                        this.infoLines.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.open(this.player.agilityLevel);
                        this.infoLines.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.open(this.player.wisdomLevel);
                        this.infoLines.addElement("精力需求：" + item.requirementValues[i]);
                        break;

                    case 6:
                        this.infoLines.addElement("等级需求：" + item.requirementValues[i]);
                        break;
                    // Unlike showRequirements, an unknown code, including 5, still adds the "none"
                    // line.
                    default:
                        this.infoLines.addElement("需求：无");
                }
            }

            int size = this.infoLines.size();
            String text = "";

            for (int i = 0; i < size; ++i) {
                // Entries are joined with the literal "/n" separator, with none after the last
                // entry.
                text = text + this.infoLines.elementAt(i) + (i == size - 1 ? "" : "/n");
            }

            this.showMessage(text);
        }
    }

    private void open(short value) {}

}
