/*
 * Loads level maps, object lists and tile images straight from the resources, without starting the
 * game. Only the emulator's device is needed, and it is set up once before the class. The tests
 * cover level 0's size and solid edges, whether the object lists cover every kind and id, how the
 * object loader treats damaged files, and whether drawing one tile keeps to the clip.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.playw.j2me.util.ResourceLoader;

public class TileMapTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // init is guarded by a flag, so a call from another test class that already set up the
        // device does nothing.
        EmulatorSetup.init();
    }

    /**
     * Level 0 is walled in, its start stands on a solid tile with room above, and it holds every
     * object kind; all levels together hold every object id. Each load numbers keys from 0.
     */
    @Test
    public void loadsLevels() {
        TileMap map = TileMap.load("level0.map");
        assertEquals(70, map.getCols());
        assertEquals(16, map.getRows());
        Tileset set = new Tileset("tileset0.png", map.getCols(), map.getRows());
        Tileset.loadInfo("graphicSet0.nfo", set);
        // Column -1 lies outside the map yet counts as solid, so the left edge stops the player
        // like a wall.
        assertTrue(set.isSolid(-1, 3, 0));
        assertTrue(set.isSolid(0, 3, map.getTile(0, 0, 3)));

        // Object kinds and ids index these arrays directly, so any kind above 10 or id above 70
        // throws and fails the test.
        boolean[] kinds = new boolean[11];
        boolean[] ids = new boolean[71];
        for (int level = 0; level < 8; level++) {
            Actor[] items = TileMap.loadItems("level" + level + ".map.items");
            for (int i = 0; i < items.length; i++) {
                Actor a = items[i];
                ids[a.getSubState()] = true;
                if (level == 0) {
                    kinds[a.getKind()] = true;
                }
                if (level == 0 && a.getSubState() == 17) {
                    // Object positions are in pixels over 20 px tiles, so x = 130 gives column 6.
                    int col = a.getX() / 20;
                    int row = a.getY() / 20;
                    assertTrue(set.isSolid(col, row, map.getTile(0, col, row)));
                    // The tile above must be free on layer 0 and yet drawn on layer 1.
                    assertFalse(set.isSolid(col, row - 1, map.getTile(0, col, row - 1)));
                    assertTrue(map.getTile(1, col, row - 1) != 0);
                }
            }
        }
        for (int k = 0; k < kinds.length; k++) {
            assertTrue("kind " + k, kinds[k]);
        }
        // Every id from 10 to 38 must appear in some level, except 12 and 31.
        for (int id = 10; id <= 38; id++) {
            assertTrue("id " + id, ids[id] || id == 12 || id == 31);
        }
        // These counters hold only what the last load left them at, which is level 7: two keys and
        // no notes.
        assertEquals(2, Actor.keyCount);
        assertEquals(0, Actor.noteCount);
    }

    /** An unknown type, a cut record or the end of the data keeps the records before it. */
    @Test
    public void damagedItemsKeepEarlierRecords() throws Exception {
        // The damaged files are written into the directory holding the test classes, so loadItems
        // can find them by bare name.
        File dir = new File(TileMapTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Three endings follow the two whole records: an unknown type byte 99, a record cut off
        // after three bytes, and nothing at all.
        byte[][] tails = { { 99 }, { 10, 0, 1 }, {} };
        for (int i = 0; i < tails.length; i++) {
            File file = new File(dir, "damaged" + i + ".map.items");
            file.deleteOnExit();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            // The data is a leading short 5 followed by two whole records, each made of two bytes
            // and two ints.
            out.writeShort(5);
            out.writeByte(4);
            out.writeByte(1);
            out.writeInt(50);
            out.writeInt(100);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(90);
            out.writeInt(100);
            out.write(tails[i]);
            out.close();
            Actor[] items = TileMap.loadItems(file.getName());
            // In every case only the two whole records come back, and the second one has id 32.
            assertEquals(2, items.length);
            assertEquals(32, items[1].getSubState());
        }
        // A missing file yields an empty array rather than an exception.
        assertEquals(0, TileMap.loadItems("missing.map.items").length);
    }

    /** drawTile copies the tile's slot of the image and leaves the clip as it was. */
    @Test
    public void drawsTileInClip() {
        Image tiles = ResourceLoader.getInstance().loadImage("tileset0.png");
        int[] expected = new int[1];
        // Slot 2 starts at x = 2 * 20 = 40, so this samples pixel (45, 10) of the tileset, column
        // 5 of that slot.
        tiles.getRGB(expected, 0, 1, 2 * 20 + 5, 10, 1, 1);
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // The clip covers only the left 10 px of the 20 px target.
        g.setClip(0, 0, 10, 20);
        new Tileset("tileset0.png", 1, 1).drawTile(g, 2, 0, 0);
        assertEquals(10, g.getClipWidth());
        int[] pixels = new int[1];
        image.getRGB(pixels, 0, 1, 5, 10, 1, 1);
        assertEquals(expected[0], pixels[0]);
        image.getRGB(pixels, 0, 1, 15, 10, 1, 1);
        // Pixel x = 15 lies outside the clip and keeps the new mutable image's white, while x = 5
        // matches the source pixel.
        assertEquals(0xFFFFFFFF, pixels[0]);
    }
}
