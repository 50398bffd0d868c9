/*
 * Represents a placed scene object as an Actor of kind 2 that also listens for events. Its event
 * handling answers "getId" by pushing its actorId into the asking ScriptContext. The static tables
 * list sprite and image resource paths side by side, indexed alike.
 */
package unnamed;

public class Prop extends Actor implements EventListener {
   public static String[] spritePaths = new String[]{"/box.sprite", "/box.sprite", "/gc.sprite", "/kdw.sprite", "/mtong.sprite"};
   public static String[] imagePaths = new String[]{"/box.png", "/box.png", "/gc.png", "/kdw.png", "/mtong.png"};
   public static byte kindBox = 0;
   public static byte kindBoxAlt = 1;
   public static byte kindGc = 2;
   public static byte kindKdw = 3;
   public static byte kindMtongA = 6;
   public static byte kindMtongB = 7;
   public static byte kindMtongC = 8;
   public static byte kindNine = 9;
   public byte[] data;
   public byte type;
   public short[] offsets;
   public short frameCount;
   public short frameIndex;
   public byte kind;
   public String label = "";
   public boolean visible;
   public boolean removed;

   /**
    * The id is kept in actorId, which a "getId" event pushes back to the reader.
    */
   public Prop(GameWorld world, int id) {
      super(world);
      this.actorId = (short)id;
      this.actorKind = 2;
   }

   /**
    * Every other event name is ignored.
    */
   public void onEvent(ScriptContext reader, String event) {
      if (event.equals("getId")) {
         reader.putInt(this.actorId);
      }

   }
}
