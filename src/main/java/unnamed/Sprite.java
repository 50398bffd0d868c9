package unnamed;

/**
 * A script function: each frame is one instruction.
 */
public class Sprite {
	public String name;
	public int id;
	public byte[][] frames;
}
