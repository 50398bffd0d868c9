/*
 * Full-screen scene painted over a background of chosen colour. It shows a timed image (mode 1), a
 * sprite board played to its last frame (mode 2) or a music on/off prompt (mode 3); mode 0 paints
 * only the background. update and init end the scene through host.onSceneFinished when the timer
 * runs out, the board reaches its last frame or a prompt key is taken. The mode, image, board and
 * position are static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameScreen {

	private static byte displayMode;

	public static Image image;

	private static short posX;

	private static short posY;

	private static short timer;

	public static Sprite2 board;

	private static byte lastIndex;

	private short bgRed;

	private short bgGreen;

	private short bgBlue;

	public MenuScreen(int id, int delay) {
		super(id, delay);
	}

	public void showImage(Image image, int x, int y, int delay) {
		displayMode = 1;
		MenuScreen.image = image;
		posX = (short) x;
		posY = (short) y;
		timer = (short) delay;
		// A null image falls back to background-only mode after the fields are already set.
		if (image == null) {
			displayMode = 0;
		}
	}

	public void showMusicPrompt() {
		displayMode = 3;
	}

	public void showBoard(Sprite2 sprite, int x, int y) {
		board = sprite;
		posX = (short) x;
		posY = (short) y;
		displayMode = 2;
		if (sprite == null) {
			displayMode = 0;
		} else {
			// lastIndex is the final frame: a board of 8 frames finishes at frame 7.
			lastIndex = (byte) (board.getFrameCount() - 1);
		}
	}

	public void setBackground(int red, int green, int blue) {
		bgRed = (short) red;
		bgGreen = (short) green;
		bgBlue = (short) blue;
	}

	public void init() {
		if (displayMode == 3) {
			// Either accepted key sets the music volume, 50 or 0, and ends the scene.
			if (KeyState.consumeKey(262144)) {
				GameCanvas.musicVolume = 50;
				host.onSceneFinished(sceneId, 0, 0, null);
			} else if (KeyState.consumeKey(524288)) {
				System.out.println("KEY_BACK");
				GameCanvas.musicVolume = 0;
				host.onSceneFinished(sceneId, 0, 0, null);
			}

		}
	}

	public void releaseResources() {
		image = null;
		board = null;
	}

	public void update() {
		if (displayMode == 1) {
			// With delay 3 the timer reads 2, 1, 0, -1, so the scene ends on the fourth update.
			timer--;
			if (timer < 0) {
				host.onSceneFinished(sceneId, 0, 0, null);
			}
		} else if (displayMode == 2) { /* 剧情面板显示状态 */
			board.tick();
			if (board.getFrame() >= lastIndex) {
				host.onSceneFinished(sceneId, 0, 0, null);
			}
		} else if (displayMode == 3) {
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public void paintScreen(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(bgRed, bgGreen, bgBlue);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (displayMode == 1) {
			// Anchor 3 is HCENTER|VCENTER, so posX/posY is the image centre.
			g.drawImage(image, posX, posY, 3);
		} else if (displayMode == 2) { /* 剧情面板显示状态 */
			board.drawAt(posX, posY);
		} else if (displayMode == 3) {
			g.setColor(0xffffff);
			g.drawString("是否开启音乐", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					g.BOTTOM | g.HCENTER);
			g.drawString("是", 5, GameCanvas.screenHeight - 5, g.BOTTOM | g.LEFT);
			g.drawString("否", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5,
					g.BOTTOM | g.RIGHT);
		}
	}

}
