/*
 * Keeps two fixed-size static tables, one of ScriptLoader entries and one of ScriptContext
 * objects, each with a parallel used-flag array, plus a table of EventListeners keyed by id.
 * createObject gets an entry for a script name through acquireEntry. It then either rebuilds a
 * state-3 object of the same entry and owner in its own slot, or fills the first free slot through
 * spawnObject, which records slot and entry on the context. updateObjects ticks used objects and
 * frees finished ones, while release, releaseOthers and clearAll free slots and entries directly.
 * The arrays exist only after the first getInstance call, so that call must come before any static
 * helper.
 */
package unnamed;

import java.util.Hashtable;

public final class ObjectPool
{
	static ObjectPool instance;
	/**
	 * Maps an id string to its listener; registering again with the same id replaces the earlier
	 * listener.
	 */
	Hashtable listeners;
	public static int entryCount = 100;
	public static ScriptLoader[] entries;
	public static boolean[] entryUsed;
	public static int objectCount = 100;
	public static boolean[] objectUsed;
	public static ScriptContext[] objects;
	
	private ObjectPool()
	{
		// Every entry starts as a non-null ScriptLoader, so findEntryByName depends on its
		// scriptName null check to skip unloaded entries.
		ObjectPool.entries = new ScriptLoader[ObjectPool.entryCount];
		ObjectPool.entryUsed = new boolean[ObjectPool.entryCount];
		for (int i=0; i<ObjectPool.entryCount; i++) {
			ObjectPool.entries[i] = new ScriptLoader();
		}
		ObjectPool.objects = new ScriptContext[ObjectPool.objectCount];
		ObjectPool.objectUsed = new boolean[ObjectPool.objectCount];
		for (int i=0; i<ObjectPool.objectCount; i++) {
			ObjectPool.objectUsed[i] = false;
			ObjectPool.objects[i] = null;
		}
		this.listeners = new Hashtable();
	}
	
	public static ObjectPool getInstance()
	{
		if (ObjectPool.instance == null) {
			ObjectPool.instance = new ObjectPool();
		}
		return ObjectPool.instance;
	}
	
	public void register(EventListener el, String id)
	{
		this.listeners.put(id, el);
	}
	
	/**
	 * An id with no registered listener is ignored, so the event is dropped without error.
	 */
	public void dispatch(ScriptContext sc, String id, String event)
	{
		EventListener el = (EventListener)this.listeners.get(id);
		if (el != null) {
			el.onEvent(sc, event);
		}
	}
	
	public void updateObjects()
	{
		int l = ObjectPool.objectCount;
		for (int i=0; i < l; i++) {
			if (ObjectPool.objectUsed[i]) {
				if (ObjectPool.objects[i] != null) {
					ObjectPool.objects[i].tick();
					// Freeing a finished object (state 4) here leaves its entry's use count unchanged,
					// unlike releaseSlot.
					if (ObjectPool.objects[i].state == 4) {
						ObjectPool.objectUsed[i] = false;
						ObjectPool.objects[i] = null;
					} 
				}
			}
		}
	}
	
	/**
	 * Reuses an entry whose stored name equals scriptName. Otherwise a fresh loader takes the
	 * first free entry, gets its index as version and loads the script. Returns -1 when all
	 * entryCount entries are used.
	 */
	public static int acquireEntry(String scriptName)
	{
		int entry = ObjectPool.findEntryByName(scriptName);
		if (entry > -1) {
			return entry;
		}
		entry = ObjectPool.findFreeEntry();
		if (entry == -1) {
			return -1;
		}
		ObjectPool.entries[entry] = new ScriptLoader();
		ObjectPool.entries[entry].version = (byte)entry;
		ObjectPool.entryUsed[entry] = true;
		ObjectPool.entries[entry].load(scriptName);
		return entry;
	}
	
	/**
	 * Matches the built path against used entries only; for example, name hero gives /hero.s.
	 */
	public static int findEntryByPath(String name)
	{
		String scriptPath = new StringBuffer().append("/").append(name).append(".s").toString();
		for (int i = 0; i < ObjectPool.entryCount; i++) {
			if (ObjectPool.entryUsed[i] && ObjectPool.entries[i].scriptName.equals(scriptPath)) {
				return i;
			}
		}
		return -1;
	}
	
	public static int findFreeEntry()
	{
		for (int i = 0; i < ObjectPool.entryCount; i++) {
			if (ObjectPool.entryUsed[i] == false) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Unlike findEntryByPath, this compares the name exactly and does not look at the used flags.
	 */
	public static int findEntryByName(String name)
	{
		for (int i = 0; i < ObjectPool.entryCount; i++) {
			if (ObjectPool.entries[i] != null && ObjectPool.entries[i].scriptName != null && ObjectPool.entries[i].scriptName.equals(name)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The caller picks the entry and slot; the slot is taken without checking whether it is free.
	 */
	public ScriptContext spawnObject(int entry, int slot, EventListener owner)
	{
		ObjectPool.objectUsed[slot] = true;
		ObjectPool.objects[slot] = ObjectPool.entries[entry].newContext(owner, true);
		ObjectPool.objects[slot].setSlot(slot);
		ObjectPool.objects[slot].setEntry(entry);
		return ObjectPool.objects[slot];
	}
	
	public static void release(ScriptContext sc, boolean force)
	{
		if (sc == null) {
			return;
		}
		ObjectPool.releaseSlot(sc.getEntry(), sc.getSlot(), force);
	}
	
	private static void releaseSlot(int entry, int slot, boolean force) 
	{
		// Without force, an object in state 2 is kept. Otherwise the slot is freed and the entry's
		// use count drops. At zero the entry is dropped, so the next acquireEntry loads the script
		// again, while a count of 2 drops to 1 and keeps the entry.
		if(!force && ObjectPool.objects[slot] != null && ObjectPool.objects[slot].state == 2) {
			return;
		}
        ObjectPool.objectUsed[slot] = false;
        ObjectPool.objects[slot] = null;
        if (ObjectPool.entries[entry] != null) {
            ObjectPool.entries[entry].decrementUseCount();
            if (ObjectPool.entries[entry].getUseCount() == 0) {
            	ObjectPool.entryUsed[entry] = false; 
            	ObjectPool.entries[entry] = null;
            }
        }
    }
	
	public static void releaseOthers(ScriptContext sc)
	{
		int l = ObjectPool.entries.length;
		for (int i = 0; i < l; i++) {
			if (sc.getEntry() != i) {
				ObjectPool.entryUsed[i] = false;
				ObjectPool.entries[i] = null;
			}
		}
		l = ObjectPool.objects.length;
		for (int i = 0; i < l; i++) {
			if (sc.getSlot() != i) {
				ObjectPool.objectUsed[i] = false;
				ObjectPool.objects[i] = null;
			} 
		}
		// Only one object is left, so the kept entry's use count is set to 1.
		ObjectPool.entries[sc.getEntry()].setUseCount(1);
	}
	
	/**
	 * Registered listeners stay.
	 */
	public static void clearAll()
	{
		int l = ObjectPool.entries.length;
		for (int i = 0; i < l; i++) {
			ObjectPool.entryUsed[i] = false;
			ObjectPool.entries[i] = null;
		}
		l = ObjectPool.objects.length;
		for (int i = 0; i < l; i++) {
			ObjectPool.objectUsed[i] = false;
			ObjectPool.objects[i] = null;
		}
	}
	
	public ScriptContext createObject(String scriptName, EventListener owner)
	{
		int entry = ObjectPool.acquireEntry(scriptName);
		if (entry != -1) {
			System.out.println("createObject()");
			for (int l = 0; l < ObjectPool.objectCount; l++) {
				// A slot qualifies only if its object is in state 3, still records this slot and
				// entry, and has an equal owner; it then gets a context built with false instead
				// of true.
				if (ObjectPool.objects[l] != null && ObjectPool.objects[l].state == 3 && ObjectPool.objects[l].getSlot() == l && ObjectPool.objects[l].getEntry() == entry && ObjectPool.objects[l].owner.equals(owner)) {
					ObjectPool.objectUsed[l] = true;
					ObjectPool.objects[l] = ObjectPool.entries[entry].newContext(owner, false);
					ObjectPool.objects[l].setSlot(l);
					ObjectPool.objects[l].setEntry(entry);
					System.out.println("createObject() return");
					return ObjectPool.objects[l];
				}
			}
		}
		int slot = -1;
		for (int l = 0; l < ObjectPool.objectCount; l++) {
			if (ObjectPool.objectUsed[l] == false) {
				slot = l;
				break;
			} 
		}
		// With no free entry or slot nothing is created and the result is null.
		if (entry == -1 || slot == -1) {
			return null;
		}
		return this.spawnObject(entry, slot, owner);
	}
}
