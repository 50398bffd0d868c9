package unnamed;
import java.util.Vector;

public class GameWorld extends Layer
    implements Drawable, Renderable {
    public static Camera camera;
    public static byte gameState;
    public static String[] levelNames;
    public static boolean canAttackFreely = true;
    private static short frameTick;
    public static MessageReader currentScript;
    public static Player2 player;
    public static Vector effectList = new Vector<>();
    public static Vector effects = new Vector<>();
    public static Vector effects2 = new Vector<>();
    public static Vector sprites = new Vector<>();
    public static Vector balls = new Vector<>();
    public static byte byteC;
    private static MessageReader brushI;
    private static MessageReader brushJ;
    private static MessageReader brushK;
    public static MessageReader activeScript;
    private static String lastMessage;
    public static boolean enemiesActive;
    public static boolean canAttack = true;
    public static byte[] actionTable = {1, 1, 1};
    public static short[] flags = {1, 1};
    private Sprite background;
    static boolean flagT;
    public boolean previousLoaded;
    public static short backPlayerX;
    public static short backPlayerY;
    public static byte backPlayerDir;
    public static boolean worldFlag;
    public static Player2 judgedEnemy;
    public static short backTimer;
    public static boolean attributeBonus;
    private boolean localFlag;
    private byte stateByte;
    private static boolean flagAl;
    boolean flagS = false;
    public static boolean toggleFlag;
    public static boolean drawPlayerState = true;
    public static boolean actionFlagA;
    public static boolean actionFlagB;

    // Dispatches a player-related script command by name.
    private void processPlayerCommand(MessageReader reader, String method) {
        // Reads arguments in a fixed order: keep flag, facing, tile x, tile y, then whatever
        // setViewBounds consumes. Reordering these reads shifts every later argument.
        if (method.equals("playerToNewArea")) {
            boolean keepPosition = reader.readBoolean();
            player.facing = (byte) reader.readInt();
            player.refreshFacing(true);
            int tx = reader.readInt();
            int ty = reader.readInt();
            // The script gives x before y, but the call receives them as (ty, tx).
            centerCameraOn(ty, tx);
            Player2.backTimer = 1;
            if (!keepPosition) {
                // The camera is recentred only when the script asks not to keep the position.
                centerCamera();
            }
            flagT = true;
            setViewBounds(reader);
        } else if (method.equals("drawPlayerState")) {
            drawPlayerState = reader.readBoolean();
        } else if (method.equals("changePlayerAction")) {
            // Each action set spans 8 action indices, so set 2 gives offset 16. The byte cast
            // wraps for sets above 15 (16 * 8 = 128 becomes -128).
            player.actionOffset = (byte) (reader.readInt() * 8);
            // Sets 0 and 1 (offsets 0 and 8) turn attacking off. Every other set turns it on.
            if (player.actionOffset == 0 || player.actionOffset == 8) {
                canAttack = false;
                actionFlagA = false;
                actionFlagB = false;
            } else {
                canAttack = true;
                actionFlagB = true;
                actionFlagA = true;
            }
            // Maps facing to an index within the set: facing 1 gives 0, 2 gives 1, 0 gives 2, 3
            // gives 3. Any other facing leaves the current action unchanged.
            if (player.facing == 1) {
                player.setAction(0 + player.actionOffset);
            } else if (player.facing == 0) {
                player.setAction(2 + player.actionOffset);
            } else if (player.facing == 3) {
                player.setAction(3 + player.actionOffset);
            } else if (player.facing == 2) {
                player.setAction(1 + player.actionOffset);
            }
        } else if (method.equals("getPlayerLevel")) {
            reader.pushResult(player.level);
        } else if (method.equals("setPlayerLevel")) {
            player.setLevel(reader.readInt());
        } else if (method.equals("playerChange")) {
            boolean useStored = reader.readBoolean();
            if (useStored) {
                player.sprite.imageIndex = player.extraChance;
            } else {
                // The current image is freed before the sword sprite is loaded in its place.
                int freed = player.sprite.imageIndex;
                GraphicsUtil.freeImage(freed);
                player.sprite.imageIndex = 0;
                // The sprite is attached while action 24 is current, then the previous action is
                // put back so the visible action does not change.
                int savedAction = player.getAction();
                player.setAction(24);
                player.setBodySprite(
                        GraphicsUtil.loadSprite(
                                "/sword.sprite", "sword2_0", GameUtil.defaultFlags));
                player.setAction(savedAction);
            }
        } else if (method.equals("getBackPlayerX")) {
            reader.pushResult(backPlayerX);
        } else if (method.equals("getBackPlayerY")) {
            reader.pushResult(backPlayerY);
        } else if (method.equals("getBackPlayerDir")) {
            reader.pushResult(backPlayerDir);
        } else if (method.equals("addPlayerAttribute")) {
            player.attackLevel += (short) reader.readInt();
        } else if (method.equals("setPlayerActionBack")) {
            player.sprite.reverse = reader.readBoolean();
        } else if (method.equals("setPlayerNextAction")) {
            player.pendingAction = (byte) reader.readInt();
        } else if (method.equals("setViewToPlayer")) {
            setViewTo(player, reader, reader.readBoolean());
        } else if (method.equals("setPlayerTo")) {
            boolean keepPosition = reader.readBoolean();
            int tx = reader.readInt();
            int ty = reader.readInt();
            centerCameraOn(ty, tx);
            // The pixel position is the tile position plus the offset for the current facing. The
            // targets are set to the same values so both agree.
            player.pixelX = (short) (
                    player.posX + Player2.moveOffsets[player.facing][0]);
            player.pixelY = (short) (
                    player.posY + Player2.moveOffsets[player.facing][1]);
            Player2.targetX = player.pixelX;
            Player2.targetY = player.pixelY;
            if (!keepPosition) {
                centerCamera();
            }
        } else if (method.equals("setPlayerSite")) {
            int tx = reader.readInt();
            int ty = reader.readInt();
            player.setPosition(ty, tx);
            player.pixelX = (short) (
                    player.posX + Player2.moveOffsets[player.facing][0]);
            player.pixelY = (short) (
                    player.posY + Player2.moveOffsets[player.facing][1]);
            Player2.targetX = player.pixelX;
            Player2.targetY = player.pixelY;
            centerCamera();
        } else if (method.equals("getPlayerMapX")) {
            reader.pushResult(player.mapX());
        } else if (method.equals("getPlayerMapY")) {
            reader.pushResult(player.mapY());
        } else if (method.equals("getPlayerX")) {
            reader.pushResult(player.posX);
        } else if (method.equals("getPlayerY")) {
            reader.pushResult(player.posY);
        } else if (method.equals("setPlayerAction")) {
            int action = reader.readInt();
            player.setAction(action);
            player.setMode(0);
        } else if (method.equals("setPlayerAlive")) {
            player.playerAlive = reader.readBoolean();
        } else if (method.equals("setPlayerRoute")) {
            // Keeps the old enemy state in previousLoaded before enemies are paused for the route.
            previousLoaded = enemiesActive;
            enemiesActive = false;
            player.runCommand(reader, "setRoute");
        } else if (method.equals("setPlayerLook")) {
            int idx = reader.readInt();
            setLookSprite(0, idx);
        } else if (method.equals("closePlayerLook")) {
            // This is the only command here that checks for a missing player.
            if (player != null) {
                player.clearLook(null);
            }
        } else if (method.equals("movePlayerTo")) {
            player.runCommand(reader, "moveTo");
        } else if (method.equals("setPlayerSpeed")) {
            // The script gives y first, but setSpeed takes x first.
            int sy = reader.readInt();
            int sx = reader.readInt();
            player.setSpeed(sx, sy);
        } else if (method.equals("initPlayer")) {
            player.loadActor();
        } else if (method.equals("setPlayerDir")) {
            player.facing = (byte) reader.readInt();
            player.refreshFacing(true);
        } else if (method.equals("setPlayerInv")) {
            player.active = reader.readBoolean();
        } else if (method.equals("setPlayerAttribute")) {
            int value = reader.readInt();
            int type = reader.readInt();
            // Only types 1 and 2 do anything. The value is truncated to short.
            switch (type) {
                case 1:
                    player.agility = (short) value;
                    break;
                case 2:
                    player.damage = (short) value;
                    break;
                default:
                    break;
            }
        } else if (method.equals("initPlayer")) {
            player.loadActor();
        } else if (method.equals("setPlayerCanDead")) {
            canAttackFreely = reader.readBoolean();
        } else if (method.equals("getPlayerCanDead")) {
            reader.pushFlag(canAttackFreely);
        } else {
            // An unknown command is only logged, and no result is pushed for it.
            System.out.println("player没有这个方法:" + method +
                    "  脚本" + reader.scriptName);
        }
    }
}
