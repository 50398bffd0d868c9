package unnamed;

/**
 * What a screen reports to when it has finished: GameCanvas, given to each screen through
 * setCanvas. sceneId is the number the screen got through setSceneId.
 */
public interface GameHost {
    void onSceneFinished(int sceneId, int reason, int selectedIndex, String selectedText);
}
