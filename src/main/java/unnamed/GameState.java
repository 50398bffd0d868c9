/*
 * Holds mutable per-game values as public fields, along with the ScriptContext passed to its
 * constructor, which is kept but never read here.
 */
package unnamed;

public class GameState {
   public int level;
   public int score;
   public int lives;
   public String name;
   public int speed;
   public int health;
   public int ammo;
   public int coins;
   public int timer;
   public int stage;
   public int experience;
   public String title;
   public String message;
   public String tip;
   public int combo;
   public String description;
   public int flags;
   private final ScriptContext game;

   public GameState(ScriptContext game) {
      this.game = game;
   }
}
