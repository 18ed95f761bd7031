package game.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import com.playw.j2me.util.ResourceLoader;

/**
 * A level's two tile layers of 20x20 cells, and the reader of its object records. All numbers are
 * big-endian as DataInputStream reads them.
 * <p>
 * levelN.map: short cols, short rows, byte graphic set of layer 0, byte graphic set of layer 1,
 * then cols * rows unsigned bytes of layer 0 tile ids row by row from the top (left to right
 * within a row), then the same for layer 1. Tile id 0 is empty. Layer 0 is the solid layer
 * (walls, floors, ceilings; its graphic set's flags say which ids are solid); layer 1 is
 * decoration drawn behind it and never solid.
 * <p>
 * levelN.map.items: short record count, then per record one type byte followed by the fields the
 * Actor reader for that type reads (ints are 4 bytes; x, y are the object's bottom centre in map
 * pixels):
 * <ul>
 * <li>0 readPickup: byte subclass (pickup 31 + subclass), int x, int y</li>
 * <li>1 readProp: byte subclass (21 + subclass), byte unused, int x, int y</li>
 * <li>2 readDecor: byte subclass (24 + subclass), int x, int y</li>
 * <li>3 readMine: byte blast radius, int unused, int x, int y</li>
 * <li>4 readTrigger: byte subclass (15 + subclass: note, key, start, marker, marker,
 * checkpoint), int x, int y</li>
 * <li>5 readDoor: byte subclass (door 10 + subclass: locked, open), byte unused, int x, int y</li>
 * <li>6 readCrate: byte subclass (crate 13 + subclass), byte drop (pickup 31 + drop), int x,
 * int y</li>
 * <li>7 readTrap: byte subclass (trap 29 + subclass), byte blast radius, int x, int y</li>
 * <li>8 readBeam: int a, int b (it sweeps from angle -a to -a - b degrees), int sweep
 * duration ms, int beam length (low 8 bits), int x, int y</li>
 * <li>9 readElevator: int x, int y, byte n, then n points of int x, int y; x, y is
 * point 0</li>
 * <li>10 readEnemy: byte subclass (37 + subclass), byte lane 0..2, byte drop (pickup
 * 31 + drop), byte unused, byte facing (0 right, 1 left), int unused, int ms between shots,
 * int x, int y, byte n, then n route points of int x, int y; x, y is point 0</li>
 * </ul>
 * The records are read in order up to the count; a record that cannot be read, an unknown type
 * byte or the end of the data ends the list.
 */
public final class TileMap {

    private int cols;
    private int rows;
    private final int[] sets = new int[2];
    private final byte[][] tiles = new byte[2][];

    /** Reads the .map resource name. */
    public static TileMap load(String name) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
            TileMap map = new TileMap();
            map.cols = in.readShort();
            map.rows = in.readShort();
            map.sets[0] = in.readByte();
            map.sets[1] = in.readByte();
            for (int i = 0; i < 2; i++) {
                map.tiles[i] = new byte[map.cols * map.rows];
                in.readFully(map.tiles[i]);
            }
            in.close();
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the .map.items resource name into objects, numbering notes and keys from 0. A missing
     * resource gives no objects.
     */
    public static Actor[] loadItems(String name) {
        Actor.noteCount = 0;
        Actor.keyCount = 0;
        Vector items = new Vector();
        byte[] data = ResourceLoader.getInstance().loadBytes(name);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    Actor a = null;
                    switch (in.readByte()) {
                        case 0:  a = Actor.readPickup(in); break;
                        case 1:  a = Actor.readProp(in); break;
                        case 2:  a = Actor.readDecor(in); break;
                        case 3:  a = Actor.readMine(in); break;
                        case 4:  a = Actor.readTrigger(in); break;
                        case 5:  a = Actor.readDoor(in); break;
                        case 6:  a = Actor.readCrate(in); break;
                        case 7:  a = Actor.readTrap(in); break;
                        case 8:  a = Actor.readBeam(in); break;
                        case 9:  a = Actor.readElevator(in); break;
                        case 10: a = Actor.readEnemy(in); break;
                    }
                    if (a == null) {
                        break;
                    }
                    items.addElement(a);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Actor[] result = new Actor[items.size()];
        items.copyInto(result);
        return result;
    }

    /** Graphic set number of layer 0 or 1. */
    public int getTileset(int layer) {
        return sets[layer];
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    public int getWidth() {
        return cols * 20;
    }

    public int getHeight() {
        return rows * 20;
    }

    /** Tile id of a cell of layer 0 or 1; 0 is empty, and so is every cell outside the map. */
    public int getTile(int layer, int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return tiles[layer][row * cols + col] & 0xFF;
    }
}
