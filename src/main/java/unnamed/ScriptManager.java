/*
 * Handles script-switch events as an EventListener. loadMapScript and toScript read a script name
 * from the calling context, load that script through SpriteLoader, and pair caller and new script
 * in a NullHandler. The pair goes on the shared static stack and the new script runs from main.
 * returnScript pops the latest pair and calls setWaiting(true) on its caller. Each new
 * ScriptManager replaces the stack, dropping pending pairs.
 */
package unnamed;

import java.util.Vector;

public class ScriptManager   implements EventListener
{

    public static String currentScript = "";
    public static Vector tempStack;
    
	


	public ScriptManager()
	{
		ScriptManager.tempStack = new Vector();
	}

	public NullHandler pop()
	{
		int size = ScriptManager.tempStack.size();
		if (size < 1) { return null; }
		NullHandler ret = (NullHandler)ScriptManager.tempStack.elementAt(size-1);
		ScriptManager.tempStack.removeElementAt(size-1);
		return ret;
	}

	public void push(NullHandler h)
	{
		if (h == null) {
			GameCanvas.showMessage("addTemp() null");
			return;
		}
		ScriptManager.tempStack.addElement(h);
	}
	
        
	  public void onEvent(ScriptContext sc, String evt)
	  {
		if (evt.equals("loadMapScript")) {
			String name = sc.readString();
			ScriptManager.currentScript = name;
			sc.setWaiting(false);
			NullHandler t = new NullHandler();
			t.primary = sc;
			t.secondary = SpriteLoader.loadScript(name, t);
			push(t);
			t.secondary.run("main");
		}
		else if (evt.equals("toScript")) {
			String name = sc.readString();
			sc.setWaiting(false);
			NullHandler t = new NullHandler();
			t.primary = sc;
			t.secondary = SpriteLoader.loadScript(name, t);
			push(t);
			t.secondary.run("main");
		}
		else if (evt.equals("returnScript")) {
			NullHandler t = this.pop();
			if (t != null) {
				  t.primary.setWaiting(true);
			}
		}
	}
}
