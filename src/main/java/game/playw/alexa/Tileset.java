package game.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.playw.j2me.util.ResourceLoader;

/**
 * The tile images and tile flags of one graphic set, for a map of cols x rows cells.
 * <p>
 * tilesetN.png holds the 20x20 tiles side by side in one row: tile id t has its top-left corner
 * at (t * 20, 0). Id 0 is the empty tile and is never drawn, so its slot may be blank.
 * <p>
 * graphicSetN.nfo: one unsigned byte, the tile count n, then n flag bytes, the flags of tile ids
 * 0 to n - 1 in order. Flag bit 0 set means the tile is solid; the other bits are unused.
 */
public final class Tileset {

    private final Image image;
    private final int cols;
    private final int rows;
    private byte[] flags;

    public Tileset(String image, int cols, int rows) {
        this.image = ResourceLoader.getInstance().loadImage(image);
        this.cols = cols;
        this.rows = rows;
    }

    /** Reads the tile flags of the .nfo resource name into set. */
    public static void loadInfo(String name, Tileset set) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
            set.flags = new byte[in.readUnsignedByte()];
            in.readFully(set.flags);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True outside the map's cols x rows, or when the tile's info marks it solid. */
    public boolean isSolid(int col, int row, int tile) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return true;
        }
        return (flags[tile] & 1) != 0;
    }

    /** Draws tile (not 0) with its top-left corner at (x, y). */
    public void drawTile(Graphics g, int tile, int x, int y) {
        g.drawRegion(image, tile * 20, 0, 20, 20, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
