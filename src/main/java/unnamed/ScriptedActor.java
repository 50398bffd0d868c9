/*
 * An Actor whose per-tick behaviour in update() is chosen by actorMode: waiting on stored routes,
 * stepping through owner.moveObject, a timed idle animation, following a route, patrolling, or a
 * scripted straight walk. Route text from setRoute is split into two-character steps that
 * followRoute consumes with a small state machine, picking a target in one state and walking to it
 * in the other, before handing control back to mode 0. updateRoutes picks the next stored route
 * when its pause runs out. Scripts drive the actor through onEvent and triggerScript, and draw
 * layers the body, an overlay and a marker sprite above it.
 */
package unnamed;

import java.util.Vector;

/**
 * Script-driven actor. actorMode holds the mode that update() switches on. setTarget stores the
 * move target in hp and attack. By followRoute's assignments, dirX 0..3 means up, down, left,
 * right. Actions 0..3 are standing (down, left, up, right) and 4..7 walking in the same order.
 */
public class ScriptedActor extends Actor implements EventListener {

    /**
     * Checked on the player in followRoute: while it is true, route actors keep walking without
     * the overlap test against the player.
     */
    public boolean blocked = false;
    public ScriptContext scriptHandler;
    public String scriptName = "";
    /**
     * Static, so every instance shares the last player direction read by the facing events.
     */
    private static byte lastDirection;
    /**
     * Script paused by a setRoute event; followRoute calls setWaiting(true) on it when the route
     * ends.
     */
    public ScriptContext routeSource;
    /**
     * When false, a route step walks without changing dirX and shows the opposite walk action, so
     * the actor moves backwards.
     */
    public boolean routeFacing = true;
    /**
     * When false, a route step shows the standing action instead of the walk action while it
     * moves.
     */
    public boolean routeTurning = true;
    private String[] routeSteps;
    /**
     * routeState 1 reads the next step and 2 walks toward the target; before any setRoute it is 0,
     * and followRoute does nothing.
     */
    private byte routeStep;
    private byte routeState;
    /**
     * Facing restored when the route ends; taken at setRoute and updated on each walking tick of
     * an actor with routes.
     */
    private byte savedDirection;
    /**
     * dirX chosen when a step starts, re-applied on each walking tick because the talking-NPC
     * branch rewrites dirX.
     */
    private byte nextDirection;
    public short patrolMinX;
    public short patrolMaxX;
    public boolean hasRoutes;
    public Vector routeList;
    /**
     * One signed pause per route; a negative value also makes the route be walked back in reverse
     * before the actor moves on.
     */
    public byte[] routePauses;
    private byte pauseLeft;
    private byte routeIndex;
    /**
     * True right after a reversed run, so the next timeout advances instead of reversing again.
     */
    private boolean routeReversed = true;
    public Sprite2 moveAction;
    public Sprite2 lookAction;
    public boolean lookActive;
    public byte lookStep;
    /**
     * Height of sprite part 0, refreshed on each draw, used to lift marker sprites above the
     * actor.
     */
    public short markerOffset = 0;
    public byte idleStart;
    /**
     * Completed repeat rounds in mode 10, compared with idleLimit.
     */
    public byte idleCounter;
    public byte idleLimit;
    public byte idleDuration;
    /**
     * Ticks waited between idle rounds, counted up to idleDuration.
     */
    public byte waitCounter;
    public boolean idleDone;
    /**
     * Extra repeats used up before rounds are counted; setIdle resets it to 0.
     */
    public byte repeatsLeft;
    /**
     * -1 keeps the idle sprite frozen on its last frame; any other value is shown when the idle
     * animation ends and returns the actor to mode 0.
     */
    public byte idleEndAction = -1;
    public boolean blinking;
    public byte blinkCounter;
    public byte blinkLimit = 10;
    /**
     * Once blinkCounter passes blinkLimit, keeps the actor hidden on every draw.
     */
    public boolean blinkForever;
    /**
     * Gates faceTarget; cleared when the actor gets within half a box of its target.
     */
    public boolean followingPlayer;
    public Sprite2 secondaryAction;
    public Sprite2 interactAction;
    public boolean hasInteractAction;
    public boolean bodyHidden;
    public Sprite2 overlayAction;
    /**
     * Added to action numbers in walkInDirection, followRoute and resetFacing.
     */
    public byte animOffset;

    public ScriptedActor(GameWorld world) {
        super(world);
        // followRoute's end-of-route handling only switches the scene state when actorKind is 3.
        actorKind = 1;
    }

    /**
     * The mode shares the actorMode field, so every mode change goes through here.
     */
    public void setMode(int mode) {
        actorMode = (byte)mode;
    }

    /**
     * The sprite starts on its last action; updateMove switches to lookStep once that action
     * reaches its last frame.
     */
    public void setMoveAction(Sprite2 sprite2) {
        moveAction = sprite2;
        if(moveAction != null) moveAction.setAction(moveAction.getActionCount()-1);
    }

    /**
     * lookActive mirrors whether a sprite was given; draw shows lookAction only for idle actors.
     */
    public void setLookMotion(Sprite2 lookSprite, int action) {
        lookAction = lookSprite;
        if(lookAction != null) {
            lookAction.setAction(action);
            lookActive = true;
        } else {
            lookActive = false;
        }
    }

    /**
     * Restarts the last action, so lookStep takes effect only after that action plays through
     * again.
     */
    public void setLookDirection(int action) {
        if(moveAction != null) {
            lookStep = (byte)action;
            moveAction.setAction(moveAction.getActionCount()-1);
        } else {
            GameCanvas.showMessage("setLookAction wrong: null");
        }
    }

    /**
     * Only called when moveAction is non-null. The sprite is drawn markerOffset pixels above the
     * actor, and fixedDepth replaces screenY as the third argument while an action is pending.
     */
    public void updateMove(int screenX, int screenY) {
        moveAction.tick();
        if (hasFixedDepth) {
            moveAction.drawAt(screenX, screenY - markerOffset, fixedDepth);
        } else {
            moveAction.drawAt(screenX, screenY - markerOffset, screenY);
        }
        if(moveAction.isLastFrame()) moveAction.setAction(lookStep);
    }

    /**
     * The actor is hidden on odd blinkCounter values. Example with blinkLimit 10: counts 1, 3 … 11
     * are hidden; on the next call the counter exceeds the limit, and blinking ends so the actor
     * draws from then on, or with blinkForever it stays hidden.
     */
    public void draw(int screenX, int screenY) {
        if(blinking) {
            if(blinkCounter > blinkLimit) {
                if(blinkForever) {
                    return;
                }
                blinking = false;
            }
            blinkCounter++;
            if(blinkCounter % 2 == 1) {
                return;
            }
        }
        super.draw(screenX, screenY);
        if(overlayAction != null) {
            overlayAction.tick();
            overlayAction.drawAt(screenX, screenY);
        }
        if(sprite != null) {
            // Read after super.draw, so markers use the current sprite's height, and the previous
            // value stays when sprite is null.
            markerOffset = (short)sprite.getPartHeight(0);
        }
        // A move sprite replaces the idle markers entirely.
        if(moveAction != null) {
            updateMove(screenX, screenY);
        } else {
            // Only idle actors other than the talking NPC show a marker. interactAction wins over
            // lookAction and is drawn 5 px higher.
            if(actorMode == 0 && GameWorld.talkNpc != this) {
                if(interactAction != null) {
                    interactAction.tick();
                    interactAction.drawAt(screenX, (screenY - markerOffset) - 5, screenY);
                } else if(lookAction != null) {
                    lookAction.tick();
                    lookAction.drawAt(screenX, screenY - markerOffset, screenY);
                }
            }
        }
    }

    public void update() {
        // The base update runs before the mode logic on every tick.
        super.update();
        switch(actorMode) {
            // Mode 0 clears moving and lets stored routes start the next walk.
            case 0:
                moving = false;
                updateRoutes();
                break;
            // Mode 1 takes one step and, when following the player, re-aims at the stored target.
            case 1:
                walkInDirection();
                faceTarget(hp, attack);
                break;
            // setIdle sets waitCounter to idleDuration, so the first tick plays the idle action at
            // once. With idleLimit above 0, each true advanceRepeat counts a round; after
            // idleLimit rounds the actor stands facing dirX and waits idleDuration ticks before
            // starting again. Example setIdle(2, 30, 8, -1): two rounds, 30 ticks standing, then
            // again.
            case 10:
                // Reached after a single pass to the last frame when idleLimit is 0.
                if(idleDone) {
                    if(idleEndAction == -1) {
                        if(sprite != null) {
                            sprite.setFrame(sprite.getFrameCount()-1);
                        }
                        if(overlayAction != null) {
                            overlayAction.setFrame(overlayAction.getFrameCount()-1);
                        }
                    } else {
                        setAction(idleEndAction);
                        actorMode = 0;
                        idleEndAction = -1;
                    }
                    idleCounter++;
                } else if(waitCounter >= idleDuration) {
                    setAction(idleStart);
                    if(idleLimit != 0 || repeatsLeft == 1) {
                        if(sprite.advanceRepeat()) {
                            if(repeatsLeft == 0) {
                                idleCounter++;
                                if(idleCounter >= idleLimit) {
                                    if(dirX == 1) {
                                        setAction(0);
                                    } else if(dirX == 0) {
                                        setAction(2);
                                    } else if(dirX == 2) {
                                        setAction(1);
                                    } else if(dirX == 3) {
                                        setAction(3);
                                    }
                                    idleCounter = 0;
                                    waitCounter = 0;
                                }
                            } else {
                                repeatsLeft--;
                            }
                        }
                    } else if(sprite.isLastFrame()) {
                        idleDone = true;
                    }
                } else {
                    waitCounter++;
                }
                break;
            case 30:
                // Mode 30 counts as moving for the whole route, pauses included.
                moving = true;
                followRoute();
                break;
            // Patrol along x between hp and patrolMinX at velocityX per tick, turning by toggling
            // dirX between 0 and 1. dirY 7 expects hp to the right of patrolMinX and 5 to the
            // left. A step can pass an end by up to velocityX - 1 before the turn.
            case 32:
                if(dirY == 7) {
                    if(dirX == 0) {
                        if(posX < hp) {
                            posX += velocityX;
                        } else {
                            dirX = 1;
                        }
                    } else if(dirX == 1) {
                        if(posX > patrolMinX) {
                            posX -= velocityX;
                        } else {
                            dirX = 0;
                        }
                    }
                } else if(dirY == 5) {
                    if(dirX == 0) {
                        if(posX > hp) {
                            posX -= velocityX;
                        } else {
                            dirX = 1;
                        }
                    } else if(dirX == 1) {
                        if(posX < patrolMinX) {
                            posX += velocityX;
                        } else {
                            dirX = 0;
                        }
                    }
                }
                break;
            case 40:
                // Mode 40 changes posX/posY directly, one velocity step per tick in dirX, without
                // calling owner.moveObject.
                moving = true;
                switch(dirX) {
                    case 0:
                        setAction(6);
                        posY -= velocityY;
                        break;
                    case 1:
                        setAction(4);
                        posY += velocityY;
                        break;
                    case 2:
                        setAction(5);
                        posX -= velocityX;
                        break;
                    case 3:
                        setAction(7);
                        posX += velocityX;
                        break;
                }
                faceTarget(hp, attack);
                // The owner's local script is passed setWaiting(true) and then cleared, so this
                // happens only on the first such tick.
                if(!followingPlayer && owner.localScript != null) {
                    owner.localScript.setWaiting(true);
                    owner.localScript = null;
                }
                break;
        }
    }

    /**
     * One step in dirX through owner.moveObject. If moving is false afterwards and slideHint is
     * set, a sideways step is tried along the axis slideHint names, using the dirX codes (2 is
     * left, 0 is up).
     */
    private void walkInDirection() {
        switch(dirX) {
            case 0:
                // animOffset shifts only the main walk action; the sideways retry uses the plain
                // actions 4 to 7.
                setAction(6 + animOffset);
                owner.moveObject(this, 0, -velocityY, false);
                // moving is read right after owner.moveObject, so the retry depends on what that
                // call left in it.
                if(!moving && slideHint != -1) {
                    setAction(slideHint == 2 ? 5 : 7);
                    owner.moveObject(this, slideHint == 2 ? -velocityX : velocityX, 0, false);
                }
                break;
            case 1:
                setAction(4 + animOffset);
                owner.moveObject(this, 0, velocityY, false);
                if(!moving && slideHint != -1) {
                    setAction(slideHint == 2 ? 5 : 7);
                    owner.moveObject(this, slideHint == 2 ? -velocityX : velocityX, 0, false);
                }
                break;
            case 2:
                setAction(5 + animOffset);
                owner.moveObject(this, -velocityX, 0, false);
                if(!moving && slideHint != -1) {
                    setAction(slideHint == 0 ? 6 : 4);
                    owner.moveObject(this, 0, slideHint == 0 ? -velocityY : velocityY, false);
                }
                break;
            case 3:
                setAction(7 + animOffset);
                owner.moveObject(this, velocityX, 0, false);
                if(!moving && slideHint != -1) {
                    setAction(slideHint == 0 ? 6 : 4);
                    owner.moveObject(this, 0, slideHint == 0 ? -velocityY : velocityY, false);
                }
                break;
        }
    }

    /**
     * routeList holds pairs of a route string and a byte[] of candidate next indices. pauseLeft
     * counts down only while in mode 0. setRoute switches to mode 30 and resetFacing brings the
     * actor back, so each duration acts as the pause after its route finishes.
     */
    public void updateRoutes() {
        if(!hasRoutes) {
            return;
        }
        // Pre-decrement: with a pause of 3, the next route starts on the third mode-0 tick after
        // the previous one ends.
        if(--pauseLeft <= 0) {
            byte candidates[] = (byte[])routeList.elementAt(routeIndex * 2 + 1);
            // A random candidate equal to the current index, or an empty list, falls through to
            // the reverse-or-advance rules below.
            if(candidates.length > 0) {
                byte next = candidates[DrawUtil.randomInt(candidates.length)];
                if(next != routeIndex) {
                    routeIndex = next;
                    setRoute((String)routeList.elementAt(routeIndex * 2));
                    pauseLeft = (byte)Math.abs(routePauses[routeIndex]);
                    routeReversed = false;
                    return;
                }
            }
            // Reversal walks the steps back to front with opposite letters. Example: U2L1 becomes
            // R1D2; letters come out upper case, and any other character is kept as it is.
            if(routePauses[routeIndex] < 0 && !routeReversed) {
                String route = (String)routeList.elementAt(routeIndex * 2);
                StringBuffer sb = new StringBuffer();
                for(int i = route.length() - 1; i >= 0; i -= 2) {
                    char dir = route.charAt(i - 1);
                    switch(dir) {
                        case 85: // 'U'
                        case 117: // 'u'
                            dir = 'D';
                            break;

                        case 68: // 'D'
                        case 100: // 'd'
                            dir = 'U';
                            break;

                        case 76: // 'L'
                        case 108: // 'l'
                            dir = 'R';
                            break;

                        case 82: // 'R'
                        case 114: // 'r'
                            dir = 'L';
                            break;
                    }
                    sb.append(dir);
                    sb.append(route.charAt(i));
                }

                setRoute(sb.toString());
                pauseLeft = (byte)Math.abs(routePauses[routeIndex]);
                routeReversed = true;
            } else {
                // Sequential advance wraps around; with three routes, index 2 goes to 0.
                routeIndex++;
                if(routeIndex >= routePauses.length) {
                    routeIndex = 0;
                }
                setRoute((String)routeList.elementAt(routeIndex * 2));
                pauseLeft = (byte)Math.abs(routePauses[routeIndex]);
                routeReversed = false;
            }
        }
    }

    /**
     * Called on each tick in mode 30. State 1 turns the next step into a target 16 pixels per unit
     * away and switches to state 2; state 2 walks toward it and returns to state 1 on arrival, so
     * at most one step is read per tick.
     */
    public void followRoute() {
        if(routeState == 1) {
            // Route done: restore the saved facing and go back to mode 0. For the player scene
            // this chains the transportRoutes through transportStep 1 and 2. Otherwise the script
            // that started the route is re-enabled, but only released when actorKind is 3.
            if(routeStep >= routeSteps.length) {
                dirX = savedDirection;
                resetFacing(true);
                routeSteps = null;
                if(GameWorld.transportStep == 1) {
                    if(actorKind == 3) {
                        if(GameWorld.transportNpc != null) {
                            GameWorld.player.setRoute(GameWorld.transportRoutes[2]);
                            GameWorld.transportNpc.setRoute(GameWorld.transportRoutes[2]);
                            GameWorld.transportStep = 2;
                            GameWorld.player.routeTurning = false;
                        } else {
                            GameWorld.transportStep = 0;
                            GameWorld.transportRoutes = null;
                        }
                    }
                } else if(GameWorld.transportStep == 2) {
                    GameWorld.player.setRoute(GameWorld.transportRoutes[1]);
                    GameWorld.transportStep = 0;
                    GameWorld.transportRoutes = null;
                    GameWorld.transportNpc = null;
                    GameWorld.player.routeTurning = true;
                } else if(routeSource != null) {
                    routeSource.setWaiting(true);
                    if(actorKind == 3) {
                        GameWorld.playerControl = owner.savedPlayerControl;
                        routeSource = null;
                    }
                }
                return;
            }
            char dir = routeSteps[routeStep].charAt(0);
            // The distance is charAt(1) minus '0'. A non-digit shows a message and returns without
            // advancing, so the same step is tried again on the next tick.
            int dist = routeSteps[routeStep].charAt(1) - 48;
            if(dist < 0 || dist > 9) {
                GameCanvas.showMessage((new StringBuffer()).append("routeLogic step wrong:").append(routeSteps[routeStep]).toString());
                return;
            }
            // Consecutive steps with the same letter merge into one walk: U2U3 gives dist 5 and
            // leaves routeStep on the last merged step, which arrival then passes. Letters must
            // match exactly, so U and u stay separate.
            for(int next = routeStep + 1; next < routeSteps.length && routeSteps[next].charAt(0) == dir; next++) {
                dist += routeSteps[next].charAt(1) - 48;
                routeStep++;
            }

            switch(dir) {
                case 68: // 'D'
                case 100: // 'd'
                    // A zero distance only turns (when routeFacing is set) and moves on to the
                    // next step; the state stays 1.
                    if(dist == 0) {
                        if(routeFacing) {
                            setAction(0 + animOffset);
                        }
                        routeStep++;
                        break;
                    }
                    if(routeFacing) {
                        if(routeTurning) {
                            setAction(4 + animOffset);
                        } else {
                            setAction(0 + animOffset);
                        }
                        dirX = 1;
                    } else {
                        setAction(6 + animOffset);
                    }
                    // Example: D3 from posY 40 targets posY 88.
                    setTarget(posX, posY + dist * 16);
                    routeState = 2;
                    break;

                case 76: // 'L'
                case 108: // 'l'
                    if(dist == 0) {
                        if(routeFacing) {
                            setAction(1 + animOffset);
                        }
                        routeStep++;
                        break;
                    }
                    if(routeFacing) {
                        if(routeTurning) {
                            setAction(5 + animOffset);
                        } else {
                            setAction(1 + animOffset);
                        }
                        dirX = 2;
                    } else {
                        setAction(7 + animOffset);
                    }
                    setTarget(posX - dist * 16, posY);
                    routeState = 2;
                    break;

                case 82: // 'R'
                case 114: // 'r'
                    if(dist == 0) {
                        if(routeFacing) {
                            setAction(3 + animOffset);
                        }
                        routeStep++;
                        break;
                    }
                    if(routeFacing) {
                        if(routeTurning) {
                            setAction(7 + animOffset);
                        } else {
                            setAction(3 + animOffset);
                        }
                        dirX = 3;
                    } else {
                        setAction(5 + animOffset);
                    }
                    setTarget(posX + dist * 16, posY);
                    routeState = 2;
                    break;

                case 85: // 'U'
                case 117: // 'u'
                    if(dist == 0) {
                        if(routeFacing) {
                            setAction(2 + animOffset);
                        }
                        routeStep++;
                        break;
                    }
                    if(routeFacing) {
                        if(routeTurning) {
                            setAction(6 + animOffset);
                        } else {
                            setAction(2 + animOffset);
                        }
                        dirX = 0;
                    } else {
                        setAction(4 + animOffset);
                    }
                    setTarget(posX, posY - dist * 16);
                    routeState = 2;
                    break;

                default:
                    // An unknown letter shows a message and leaves routeStep unchanged.
                    GameCanvas.showMessage((new StringBuffer()).append("routeLogic dir wrong:").append(routeSteps[routeStep]).toString());
                    break;
            }
            // Also recorded for zero-distance and backward steps, where dirX keeps its previous
            // value.
            nextDirection = dirX;
        } else if(routeState == 2) {
            dirX = nextDirection;
            int preX = posX;
            int preY = posY;
            // Each axis steps by its own speed and is clamped to the target, never overshooting.
            // With posX 10, hp 32 and velocityX 4 the sequence is 14, 18, ... 30, 32.
            if(posX < hp) {
                posX = (short)Math.min(posX + velocityX, hp);
            } else if(posX > hp) {
                posX = (short)Math.max(posX - velocityX, hp);
            }
            if(posY < attack) {
                posY = (short)Math.min(attack, posY + velocityY);
            } else if(posY > attack) {
                posY = (short)Math.max(attack, posY - velocityY);
            }
            // For actors with routes a move is undone and a standing pose shown when actorsOverlap
            // returns true for an unblocked player, or when this is the talking NPC. The talking NPC
            // also turns to face opposite the player. While walking, savedDirection tracks the
            // current facing, so the route ends facing the last walk direction.
            if(hasRoutes) {
                boolean blockedOrHit = false;
                if(GameWorld.talkNpc == this) {
                    GameWorld mapScene = GameCanvas.getInstance().mapScene;
                    dirX = (byte)(GameWorld.player.dirX ^ 1);
                    blockedOrHit = true;
                }
                if(GameWorld.player.blocked || !GameWorld.actorsOverlap(this, GameWorld.player)) {
                    savedDirection = dirX;
                    if(dirX == 1) {
                        setAction(4);
                    } else if(dirX == 0) {
                        setAction(6);
                    } else if(dirX == 2) {
                        setAction(5);
                    } else if(dirX == 3) {
                        setAction(7);
                    }
                } else {
                    blockedOrHit = true;
                }
                if(blockedOrHit) {
                    posX = (short)preX;
                    posY = (short)preY;
                    if(dirX == 1) {
                        setAction(0);
                    } else if(dirX == 0) {
                        setAction(2);
                    } else if(dirX == 2) {
                        setAction(1);
                    } else if(dirX == 3) {
                        setAction(3);
                    }
                }
            }
            // Arrival needs an exact match, which the clamped steps reach unless an undone move
            // keeps the actor in place.
            if(posX == hp && posY == attack) {
                routeStep++;
                routeState = 1;
            }
        }
    }

    public void setTarget(int x, int y) {
        hp = (short)x;
        attack = (short)y;
    }

    public void setScriptHandler(ScriptContext reader) {
        scriptHandler = reader;
    }

    public void setScriptName(String name) {
        scriptName = name;
    }

    /**
     * The script is loaded by scriptName on first use and then kept. Returns false only when no
     * name is set or loading gave null.
     */
    public boolean triggerScript(String function) {
        if(scriptHandler == null && scriptName != null && !scriptName.equals("")) {
            setScriptHandler(SpriteLoader.loadScript(scriptName, owner));
        }
        if(scriptHandler != null) {
            scriptHandler.run(function);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Arguments are read from reader in sequence, so each branch's read order must match what the
     * script supplies.
     */
    public void onEvent(ScriptContext reader, String event) {
        if(event.equals("addToMap")) {
            GameWorld.addNpc(this);
        } else if(event.equals("initKSpriteX")) {
            // The first string is the image path and the second is passed as loadSprite's first
            // argument; the image is freed right after the sprite is built.
            String imagePath = reader.readString();
            sprite = SpriteLoader.loadSprite(reader.readString(), imagePath);
            SpriteLoader.freeImage(imagePath);
        } else if(event.equals("faceToPlayer")) {
            // lastDirection is the player's dirX. ^1 flips up/down and left/right, so the actor
            // faces opposite lastDirection with the matching standing action.
            lastDirection = GameWorld.player.dirX;
            dirX = (byte)(lastDirection ^ 1);
            switch(lastDirection) {
                case 0:
                    setAction(0);
                    break;

                case 1:
                    setAction(2);
                    break;

                case 2:
                    setAction(3);
                    break;

                case 3:
                    setAction(1);
                    break;
            }
        } else if(event.equals("backToPlayer")) {
            // The actor faces the way the player faces, with its back to the player.
            lastDirection = GameWorld.player.dirX;
            dirX = lastDirection;
            setAction(lastDirection == 0 ? 2 : lastDirection == 1 ? 0 : lastDirection == 2 ? 1 : 3);
        } else if(event.equals("setAction")) {
            setAction(reader.readInt());
        } else if(event.equals("getId")) {
            // Writes actorId back into reader for the script.
            reader.putInt(actorId);
        } else if(event.equals("setRoute")) {
            // Reads routeFacing, then whether to hold the script, then the route. A held script is
            // passed setWaiting(false) until followRoute passes it true at the route's end.
            routeFacing = reader.readBoolean();
            boolean holdScript = reader.readBoolean();
            setRoute(reader.readString());
            if(holdScript) {
                routeSource = reader;
                routeSource.setWaiting(false);
            } else {
                routeSource = null;
            }
        } else if(!event.equals("moveTo") && event.equals("setSpeed")) {
            velocityY = (byte)reader.readInt();
            velocityX = (byte)reader.readInt();
        }
    }

    /**
     * Each call appends one route and its successor list and grows routePauses by one. The
     * first call seeds pauseLeft. Durations are stored as bytes.
     */
    public void addRoute(String route, int duration, byte[] data) {
        if(routeList == null) {
            routeList = new Vector();
            routePauses = new byte[0];
            pauseLeft = (byte)Math.abs(duration);
        }
        hasRoutes = true;
        routeList.addElement(route);
        routeList.addElement(data);
        byte oldPauses[] = routePauses;
        // The pause array is rebuilt one slot longer on each call; route i sits at routeList index
        // 2i and its candidates at 2i+1.
        routePauses = new byte[routeList.size() / 2];
        System.arraycopy(oldPauses, 0, routePauses, 0, oldPauses.length);
        // The sign is kept so a negative duration can trigger reversal; pauseLeft always takes the
        // absolute value.
        routePauses[routePauses.length - 1] = (byte)duration;
    }

    /**
     * An odd-length route shows a message and leaves the current route untouched. Example: U2L1
     * splits into U2 and L1.
     */
    public void setRoute(String route) {
        int count = route.length();
        if(count % 2 != 0) {
            GameCanvas.showMessage((new StringBuffer()).append("setRoute wrong:").append(route).toString());
            return;
        }
        count /= 2;
        routeSteps = new String[count];
        for(int k = 0; k < count; k++) {
            routeSteps[k] = route.substring(k * 2, k * 2 + 2);
        }

        routeStep = 0;
        routeState = 1;
        // The starting facing is saved so followRoute can restore it after the last step.
        savedDirection = dirX;
        setMode(30);
    }

    /**
     * Only while following the player. The x axis is checked before y, and an offset within half
     * of boxWidth/boxHeight stops following. A stopped actor always drops to a standing pose.
     */
    public void faceTarget(int x, int y) {
        if(!followingPlayer) {
            return;
        }
        // Example: boxWidth 16, posX 10, x 20: 10 - 20 = -10 is at most -8, so the actor turns
        // right (dirX 3).
        if(posX - x <= -(boxWidth / 2)) {
            dirX = 3;
        } else if(posX - x > boxWidth / 2) {
            dirX = 2;
        } else if(posY - y <= -(boxHeight / 2)) {
            dirX = 1;
        } else if(posY - y > boxHeight / 2) {
            dirX = 0;
        } else {
            followingPlayer = false;
            resetFacing(true);
        }
        // Runs even after a new direction was picked, so an actor whose moving flag is false
        // stops.
        if(!moving) {
            resetFacing(true);
        }
    }

    public void resetFacing(boolean force) {
        // With force false, only an actor in mode 1 is stopped.
        if(actorMode != 1 && !force) {
            return;
        }
        // Mode 0 lets updateRoutes resume on the next tick.
        setMode(0);
        if(dirX == 1) {
            setAction(0 + animOffset);
        } else if(dirX == 0) {
            setAction(2 + animOffset);
        } else if(dirX == 2) {
            setAction(1 + animOffset);
        } else if(dirX == 3) {
            setAction(3 + animOffset);
        }
    }

    public void setSpeed(int dx, int dy) {
        velocityX = (byte)dx;
        velocityY = (byte)dy;
    }

    public void setIdle(int loops, int ticks, int startAction, int endAction) {
        idleLimit  = (byte)loops;
        idleDuration = (byte)ticks;
        idleStart = (byte)startAction;
        idleCounter = 0;
        waitCounter = idleDuration;
        idleDone = false;
        repeatsLeft = 0;
        idleEndAction = (byte)endAction;
        setAction(idleStart);
        setMode(10);
    }

    public void setInteractAction(Sprite2 sprite2) {
        // An existing marker is only replaced by null, so changing it means clearing it first.
        if(interactAction == null || sprite2 == null) {
            interactAction = sprite2;
            if(interactAction != null) {
                hasInteractAction = true;
            } else {
                hasInteractAction = false;
            }
        }
    }

    public void setAction(int action) {
        // Indices at or beyond the sprite's action count are ignored; the overlay follows the same
        // index.
        if(sprite == null) return;
        if(action >= sprite.getActionCount()) return;
        sprite.setAction(action);
        if(overlayAction != null) {
            overlayAction.setAction(action);
        }
    }

}
