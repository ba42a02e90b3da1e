/*
 * Exercises a Unit placed on a 5 by 5 terrain grid beside a second unit. It checks which cells the
 * unit can reach under terrain costs, how it animates along a chosen path, how a pending hp change
 * settles frame by frame, and how its state round-trips through an 8-byte record. The @Before
 * method puts both units on one AiPlayer and binds the unit list, map and round-1 limits, after
 * which each test reads and sets Unit's fields directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Unit's reachable-cell search, its path and step animation, hp settling, and its 8-byte record. */
public class UnitTest {
    private final Vector<Unit> units = new Vector<Unit>();
    private final int[][] map = new int[5][5];
    private Unit unit;

    @Before
    public void aSwordsmanInTheMiddleOfAPlain() {
        // The grid is indexed [y][x], so this marks cell (2,1), directly above the unit.
        map[1][2] = 4; // terrain 4 costs 8 to enter, plain terrain 0 costs 5
        AiPlayer board = new AiPlayer(0);
        unit = new Unit(0, board);
        // Arguments are column, row, hp, ammo, rank and facing, in the order the record test finds
        // them in bytes 2 to 7.
        unit.setState(2, 2, 100, 1, 1, 3);
        Unit friend = new Unit(1, board);
        // The friend stands directly below the unit, so it blocks that neighbour for movement.
        friend.setState(2, 3, 100, 1, 1, 3);
        units.addElement(unit);
        units.addElement(friend);
        board.bind(units, map, GameData.getRoundLimits(1));
    }

    /**
     * Each reachable entry's first row holds column, row and accumulated cost; -1 marks a cell
     * absent from the search.
     */
    private int weight(int x, int y) {
        for (int i = 0; i < unit.reachable.size(); i++) {
            int[][] entry = (int[][]) unit.reachable.elementAt(i);
            if (entry[0][0] == x && entry[0][1] == y) {
                return entry[0][2];
            }
        }
        return -1;
    }

    @Test
    public void reachableCellsFollowTerrainCostsAndAvoidOccupiedCells() {
        unit.computeReachable(2, 2, unit.moveRange, true);
        assertEquals(0, weight(2, 2));
        assertEquals("one step on plain", 5, weight(3, 1));
        assertEquals("one step onto terrain 4", 8, weight(2, 1));
        assertEquals("two steps on plain", 10, weight(3, 0));
        // Entering (2,1) spends 8 and one more plain step would total 13, while 10 is still
        // reachable, so the unit's moveRange lies between 10 and 12.
        assertEquals("after terrain 4 too little is left", -1, weight(2, 0));
        assertEquals("a unit stands there", -1, weight(2, 3));
        assertEquals("round the friend, odd column", 10, weight(1, 3));
        assertEquals("three steps", -1, weight(2, 4));

        unit.reachable.removeAllElements();
        // The false flag drops terrain costs and occupancy, so range 1 yields the start cell plus
        // its six hex neighbours.
        unit.computeReachable(2, 2, 1, false);
        assertEquals("range without terrain: the cell and its six neighbours", 7, unit.reachable.size());
        assertTrue("a unit standing there does not block a range", weight(2, 3) >= 0);
    }

    @Test
    public void aMoveStepsAlongThePathTwoFramesACell() {
        unit.computeReachable(2, 2, unit.moveRange, true);
        // The path runs (2,2) to (3,1) to (3,0), one stack entry per step.
        unit.moveTo(3, 0);
        assertEquals(2, unit.moveStack.size());
        // Motion only begins from STATE_TURN; advance is one frame.
        unit.state = Unit.STATE_TURN;

        // The first frame of a cell sets a half-way offset and the facing, and the second commits
        // the tile and clears the offset.
        unit.advance();
        assertEquals("half way up and to the right", 12, unit.offsetX);
        assertEquals(-8, unit.offsetY);
        assertEquals(1, unit.facing);
        assertEquals(2, unit.tileX);
        unit.advance();
        assertEquals(3, unit.tileX);
        assertEquals(1, unit.tileY);
        assertEquals(0, unit.offsetX);

        unit.advance();
        assertEquals("half way up", -15, unit.offsetY);
        assertEquals(0, unit.facing);
        unit.advance();
        assertEquals(0, unit.tileY);
        assertEquals(Unit.STATE_IDLE, unit.state);
    }

    @Test
    public void hpSettlesInWholeStepsOf8WithTheClampAndTheFall() {
        // Five frames of drop apply one step of 8 (100 to 92). Two settle frames then take 8 more,
        // and the 4 left over is lost.
        unit.pendingValue = -20;
        unit.state = Unit.STATE_DROP;
        for (int i = 0; i < 5; i++) {
            unit.update();
        }
        assertEquals(Unit.STATE_SETTLE, unit.state);
        assertEquals(92, unit.hp);
        unit.update();
        unit.update();
        assertEquals("the remainder under 8 is dropped", 84, unit.hp);
        assertEquals(Unit.STATE_IDLE, unit.state);

        // 90 + 40 is capped at 100 and the rest of the pending value is cleared.
        unit.hp = 90;
        unit.pendingValue = 40;
        unit.state = Unit.STATE_SETTLE;
        unit.update();
        unit.update();
        assertEquals("clamped at the type's hit points", 100, unit.hp);
        assertEquals(0, unit.pendingValue);

        // Reaching 0 hp switches to STATE_FALL, which further updates keep.
        unit.hp = 10;
        unit.pendingValue = -20;
        unit.state = Unit.STATE_SETTLE;
        unit.update();
        unit.update();
        assertEquals(0, unit.hp);
        assertEquals(Unit.STATE_FALL, unit.state);
        unit.update();
        assertEquals("a fallen unit stays fallen", Unit.STATE_FALL, unit.state);
    }

    @Test
    public void theRecordCarriesTypeReadinessCellHpAmmoRankAndFacing() {
        // Byte 0 is the unit type and byte 1 is readiness, with false stored as 0.
        unit.setState(3, 4, 90, 1, 2, 5);
        unit.ready = false;
        unit.save();
        assertArrayEquals(new byte[] {0, 0, 3, 4, 90, 1, 2, 5}, unit.stateBytes);

        // load needs no board and keeps the very array it is given.
        Unit restored = new Unit(2, null);
        restored.load(unit.stateBytes);
        assertSame(unit.stateBytes, restored.stateBytes);
        assertEquals(0, restored.unitType);
        assertEquals(false, restored.ready);
        assertEquals(3, restored.tileX);
        assertEquals(4, restored.tileY);
        assertEquals(90, restored.hp);
        assertEquals(1, restored.ammo);
        assertEquals(2, restored.rank);
        assertEquals(5, restored.facing);
    }
}
