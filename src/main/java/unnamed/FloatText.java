/*
 * Draws a short-lived floating number once per render call. Kind 1 drifts down by age and stops
 * after about 21 calls. Kind 2 drifts up while sliding right in shrinking steps until the offset
 * reaches 50. Once finished, the object removes itself from the shared goldEffects list.
 */
package unnamed;

class FloatText {
   public FloatText(GameWorld owner, int type, int value) {
      this.owner = owner;
      kind = (byte)type;
      this.value = (short)value;
      alive = true;
   }

   public void render() {
      int frame;
      switch (kind) {
         case 1:
            frame = 151;
            if (age > 10) {
               frame = 152;
            }

            String numberText = "" + value;
            // Right-aligns the digits in five 7-pixel cells: a value of 42 gives idx 3, so it
            // starts 21 pixels further right than a five-digit value.
            int idx = 5 - numberText.length();
            int xOffset = posX + idx * 7 + 16;
            DrawUtil.drawDigitStringAligned(frame, numberText, xOffset, posY + age, 7, 7, 5000, 0, 0);
            if (age++ > 20) {
               alive = false;
               age = 0;
            }
            break;
         case 2:
            frame = 151;
            if (slideOffset > 40) {
               frame = 152;
            }

            String valueText = "" + value;
            int len = 5 - valueText.length();
            int xStart = posX + len * 7 + 16;
            DrawUtil.drawDigitStringAligned(frame, valueText, xStart + slideOffset, posY + age, 7, 7, 5000, 0, 0);
            --age;
            if (slideOffset == 0) {
               slideOffset = 10;
            }

            // The step halves the remaining distance to 50 but is never below 1: from 10 the
            // offset goes 30, 40, 45, 47, 48, 49, 50.
            slideOffset += Math.max(1, (50 - slideOffset) / 2);
            if (slideOffset >= 50) {
               alive = false;
            }
      }

      if (!alive) {
         GameWorld.goldEffects.removeElement(this);
      }

   }

   private final GameWorld owner;
   short posX;
   short posY;
   short value;
   byte kind;
   boolean alive;
   int age;
   int slideOffset;
}
