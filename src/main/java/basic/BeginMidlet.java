/*
 * Entry MIDlet that builds one GameCanvas on the first startApp, starts its thread and makes it
 * current, and forwards pauseApp to pauseGame. Exit and external-URL requests are stored in static
 * flags instead of being acted on at once. requestPlatform stores the URL and raises pendingExit,
 * and launchPlatform later issues the platform request.
 */
package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class BeginMidlet extends MIDlet {
	private static BeginMidlet instance;
	public GameCanvas game;
	private static int firstRun = 1;
	public static boolean pendingExit = false;
	public static boolean needsInit = true;
	public static String platformUrl;
	public static boolean launching;
	// Set by GameCanvas.pauseGame and cleared by GameCanvas.updateGame on the next key.
	public static boolean paused;

	public BeginMidlet() {
		instance = this;
	}

	protected void startApp() {
		// The GameCanvas and its thread are built only once; later startApp calls, such as after
		// pauseApp, reuse them.
		if (game == null) {
			game = new GameCanvas();
			game.startGameThread();
			needsInit = false;
		}
		Display.getDisplay(this).setCurrent(game);
		if (firstRun == 1) {
			game.resumeGame();
		}
	}

	protected void pauseApp() {
		game.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static final BeginMidlet getInstance() {
		return instance;
	}

	public static void requestExit() {
		pendingExit = true;
	}

	/**
	 * Only records the request; platformRequest itself is issued later by launchPlatform.
	 */
	public static void requestPlatform(String url, boolean flag) {
		launching = true;
		platformUrl = url;
		pendingExit = true;
	}

	public void destroy() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void launchPlatform() {
		// launching is cleared before the request, so it stays false even when platformRequest
		// throws; every failure is only printed.
		launching = false;
		try {
			platformRequest(platformUrl);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
