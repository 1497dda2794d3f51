/*
 * Tests TileMap with hand-built kind tables and a 20 by 20 map written in its stream format.
 * Walking is checked by sending key codes to a BattleScene whose cursor stands on that map. The
 * emulator and tables are set up once for the class; a new map is built for each test that needs
 * one. Scrolling is checked in pixels against a 12 by 12 view.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap's blocking, as the walker meets it, its tile kinds and its scrolling within the map.
 */
public class TileMapTest {
    @BeforeClass
    public static void view() {
        new Handset().emulate();
        // A 12-wide view on a 20-wide map clamps originX at 20 - 12 = 8, as the scrolling test
        // shows.
        TileMap.init(12, 12);
        byte[] tables = new byte[768];
        // Every tile is a solid fill, so no picture is needed; tile 1 is impassable.
        java.util.Arrays.fill(tables, 0, 256, (byte) -1);
        tables[256 + 1] = 104;
        TileMap.loadTables(new DataInputStream(new ByteArrayInputStream(tables)));
    }

    /** A 20x20 map walled round, a blocking object at (5,5) and an overlay at (6,6). */
    private static TileMap map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(20);
        out.writeShort(20);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                out.write(x == 0 || y == 0 || x == 19 || y == 19 ? 1 : 0);
            }
        }
        // 800 zero bytes follow the 400 tile ids, then the entry count and four bytes per entry,
        // each entry starting with its x and y.
        out.write(new byte[800]);
        out.writeShort(2);
        out.write(new byte[] {5, 5, 0, 0, 6, 6, 0, 64});
        return new TileMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    }

    private static BattleScene walkerAt(int x, int y) throws IOException {
        BattleScene walker = new BattleScene(null);
        walker.tileMap = map();
        walker.cursorX = x;
        walker.cursorY = y;
        return walker;
    }

    /**
     * Keys are ASCII codes of the keypad digits: 50 is '2' up, 54 '6' right, 56 '8' down.
     */
    private static void step(BattleScene walker, int key, int times) {
        for (int i = 0; i < times; i++) {
            walker.handleKeyRepeat(key);
        }
    }

    @Test
    public void wallsAndObjectsBlockButOverlaysDoNot() throws IOException {
        BattleScene walker = walkerAt(72, 88);
        step(walker, 54, 5);
        // Each step moves 4 pixels: once the object is removed, five steps from x 72 reach 92, but
        // while it stands at (5,5) the walker stops at 76.
        assertEquals(76, walker.cursorX);
        step(walker, 50, 20);
        // Row 0 is wall and covers y 0 to 15, so walking up stops at y 16.
        assertEquals(16, walker.cursorY);
        walker = walkerAt(104, 88);
        step(walker, 56, 4);
        // Walking down from (104,88) passes over the overlay at (6,6) and reaches y 104 after four
        // steps.
        assertEquals(104, walker.cursorY);
        walker.tileMap.removeEntry(5, 5);
        walker.cursorX = 72;
        walker.cursorY = 88;
        step(walker, 54, 5);
        assertEquals(92, walker.cursorX);
    }

    @Test
    public void tileIdsAbove127HaveTheirOwnKind() throws IOException {
        TileMap map = map();
        TileMap.tileKinds[200] = 104;
        // Tile ids are stored row by row, so tile (2,3) sits at index 2 + 3 * 20.
        map.tileIds[2 + 3 * 20] = (byte) 200;
        assertEquals(104, map.tileTypeAt(2 * 16, 3 * 16));
    }

    @Test
    public void scrollingShiftsWholeTilesAndStopsAtTheEdges() throws IOException {
        TileMap map = map();
        // Each axis is clamped separately: x 100 goes down to 8, the widest origin for this map,
        // and y -3 goes up to 0.
        map.setOrigin(100, -3);
        assertEquals(8, map.originX);
        assertEquals(0, map.originY);
        map.scrollX(20);
        assertEquals(8, map.originX);
        assertEquals(16, map.scrollX(0));
        map.setOrigin(0, 0);
        assertEquals(0, map.scrollY(-4));
        // 20 pixels is one whole tile plus 4 pixels, so originY becomes 1 and row 0 is drawn at
        // -(16 + 4) = -20.
        map.scrollY(20);
        assertEquals(1, map.originY);
        assertEquals(-20, map.toScreenY(0));
        // Scrolling back 8 pixels leaves 12 pixels in all, so originY goes back to 0 and row 0 is
        // drawn at -12.
        map.scrollY(-8);
        assertEquals(0, map.originY);
        assertEquals(-12, map.toScreenY(0));
    }
}
