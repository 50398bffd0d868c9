/*
 * Represents one object placed in a GameWorld: its pixel position, stats, facing, movement flags
 * and draw settings, with animation and drawing forwarded to an optional Sprite2. update ticks the
 * sprite each frame and applies pendingAction once sprite.advanceRepeat() returns true. While
 * sprite is null, getAction returns 0 and the drawing and action methods do nothing.
 */
package unnamed;

public class Actor {

    public byte state = 0;

    public boolean enabled;
    public short hp, maxHp, attack, defense;
    public byte dirX, dirY;


    public byte cooldown; 
    public byte actorMode; 
    public byte actorKind; 


    public short posX, posY;
    public short boxWidth, boxHeight, actorId; 
    public byte offsetY;      
    public boolean onStage = true; 

    public byte slideHint = -1;
    /**
     * -1 means no action is queued; update sets it back to -1 once the queued action has been
     * applied.
     */
    public byte pendingAction = -1;  
    public byte velocityX = 6;        
    public byte velocityY = 6;        
    public boolean hasFixedDepth;     
    public int fixedDepth = -1;         
    public boolean moving;            
    public boolean alive = true;
    public byte drawLayer, drawOrder;
    public boolean visible;
    public boolean penetrable;
    public byte blockMode;


    public GameWorld owner;

    public short[] tiles;
    public Sprite2 sprite;

    public Actor(GameWorld owner) {
        this.owner = owner;
    }


    public void setPos(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Converts the pixel position to 16-pixel grid cells, e.g. posX 40 gives column 2; integer
     * division truncates toward zero, so posX -8 also gives column 0.
     */
    public int getCol() { return posX / 16; }
    public int getRow() { return posY / 16; }


    public int getAction() {
        if (sprite == null) return 0;
        return sprite.getAction();  
    }

    public void setAction(int action) {
        if (sprite == null) return;
        // Indexes at or past the sprite's action count are printed and ignored, leaving the
        // current action in place; negative values are not checked here.
        if (action >= sprite.getActionCount()) {
            System.out.println("动作设置错误  " + this + " " + action);
            return;
        }
        sprite.setAction(action);
    }

    public void update() {
        if (sprite != null) {
            sprite.tick();
            // switch to the queued action once the current one has finished
            if (pendingAction != -1 && sprite.advanceRepeat()) {
                sprite.setAction(pendingAction);
                pendingAction = -1;
            }
        }
    }


    /**
     * While hasFixedDepth is set, fixedDepth is the depth (sortY) the sprite is drawn at
     * instead of its y. offsetY shifts only this call, not drawAt.
     */
    public void draw(int x, int y) {
        if (sprite != null) {
            if (hasFixedDepth) {
                sprite.drawAt(x, y + offsetY, fixedDepth);
            } else {
                sprite.drawAt(x, y + offsetY);
            }
        }
    }

    /**
     * Passes the third argument straight to the sprite and applies neither offsetY nor
     * hasFixedDepth.
     */
    public void drawAt(int x, int y, int frame) {
        if (sprite != null) sprite.drawAt(x, y, frame);
    }
}
