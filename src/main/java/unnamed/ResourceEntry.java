/*
 * Describes one loadable resource by id, size and path, and parses a list of them from a stream.
 * The stream holds a count, then, per entry, three unsigned shorts and a name that is prefixed
 * with TileMap.basePath.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceEntry
{
    short id;
    short width;
    short height;
    String path;

    public ResourceEntry(final int id, final int width, final int height, final String path) {
        // Stored as short, so any value above 32767 from readUShort becomes negative.
        this.id = (short) id;
        this.width = (short) width;
        this.height = (short) height;
        this.path = path;
    }
    
    /**
     * Returns null for a null stream or on an IOException, discarding any entries already read.
     */
    public static ResourceEntry[] readEntries(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            final int count = DrawUtil.readUShort(inputStream, 1);
            final ResourceEntry[] array = new ResourceEntry[count];
            for (int i = 0; i < count; ++i) {
                final int id = DrawUtil.readUShort(inputStream, 1);
                final int width = DrawUtil.readUShort(inputStream, 1);
                final int height = DrawUtil.readUShort(inputStream, 1);
                final String name = DrawUtil.readStringByFormat(inputStream, 0);
                // basePath is read while parsing, so later changes to it do not alter paths
                // already built.
                final String path = new StringBuffer().append(TileMap.basePath).append(name).toString();
                array[i] = new ResourceEntry(id, width, height, path);
            }
            return array;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public int getWidth() {
        return this.width;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    public String getPath() {
        return this.path;
    }
}
