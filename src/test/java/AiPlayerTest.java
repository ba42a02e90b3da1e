/*
 * Exercises AiPlayer's rules apart from the battle loop. Each test places units on a blank 6 by 6
 * map and binds the player and monster sides to one shared unit list, map and limits array. It
 * then changes hit points, positions or readiness and checks the outcome. The game is started
 * first because the rules use Game.mission(), its side and its difficulty, and the private
 * moveDistance and planAttack are reached through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** AiPlayer's hex distance, the defeat and turn-over rules, and its choice of an attack position. */
public class AiPlayerTest {
    private final Vector<Unit> units = new Vector<Unit>();
    private final int[][] map = new int[6][6];
    private final AiPlayer player = new AiPlayer(1);
    private final AiPlayer monsters = new AiPlayer(0);
    /**
     * Tests that need other values replace the array before calling bind().
     */
    private int[] limits = {4, 100, -1, -1, -1, -1, 1, 1};

    @Before
    public void theGameRuns() throws Exception {
        Game.start();
        // The mission is shared by every test class and a multiplay game leaves side 2 on it, so
        // each test goes back to a single game's side.
        Game.mission()._side = 1;
    }

    private Unit unit(int type, int x, int y, int rank) {
        // Types 0 to 2 belong to the player and 3 upward to the monsters, so unit(3, ...) makes a
        // monster.
        Unit u = new Unit(type, type < 3 ? player : monsters);
        u.setState(x, y, GameData.hitPoints[type], 1, rank, 0);
        units.addElement(u);
        return u;
    }

    private void bind() {
        // Must follow a test's unit() calls; the single-game test reads the difficulty off the
        // hero's rank once this has run.
        player.bind(units, map, limits);
        monsters.bind(units, map, limits);
    }

    private int distance(int ax, int ay, int bx, int by) throws Exception {
        Method m = AiPlayer.class.getDeclaredMethod("moveDistance", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(player, ax, ay, bx, by);
    }

    @Test
    public void hexDistanceCountsStepsOnColumnsThatAlternateInOffset() throws Exception {
        // Worked pairs: within one column the distance is the row difference, 3. From odd column
        // 1, the cell (2, 1) one right and one down is a single step. From even column 0, (4, 3)
        // takes 5 steps, and so does the way back.
        assertEquals(3, distance(0, 0, 0, 3));
        assertEquals("from an even column down and right", 4, distance(0, 0, 4, 2));
        assertEquals(5, distance(0, 0, 4, 3));
        assertEquals(5, distance(4, 3, 0, 0));
        assertEquals("from an even column up and right", 4, distance(0, 3, 3, 0));
        assertEquals(2, distance(0, 0, 2, 0));
        assertEquals("from an odd column down and right", 1, distance(1, 0, 2, 1));
        assertEquals(3, distance(1, 0, 3, 2));
        assertEquals("from an odd column up and right", 3, distance(1, 2, 3, 0));
        assertEquals(2, distance(1, 0, 3, 0));
    }

    @Test
    public void aSingleGameIsLostWithTheHeroAndWonWithTheMonsterLeadersOrTheZone() {
        Unit hero = unit(0, 0, 0, 2);
        unit(1, 1, 0, 1);
        Unit leader = unit(3, 5, 5, 1);
        Unit grunt = unit(4, 4, 5, 0);
        // With these limits the cell (3, 2) counts as the zone, as the later assertions show.
        limits = new int[] {4, 100, 2, 2, 3, 3, 1, 1};
        bind();
        assertEquals("the hero's rank is the difficulty", 2, Game.mission().difficulty);
        assertFalse(player.isDefeated());
        assertFalse(monsters.isDefeated());

        // Hit points of 3 already count the hero as fallen, and the rank 1 friend left standing
        // does not save the side.
        hero.hp = 3;
        assertTrue("the hero fell; a rank 1 unit does not hold the field", player.isDefeated());

        hero.hp = 100;
        leader.hp = 0;
        assertTrue("no monster of rank above 0 stands", monsters.isDefeated());
        // The rank 0 grunt still stands at full health, yet it does not keep the monsters in the
        // field.
        assertEquals(100, grunt.hp);

        leader.hp = 100;
        hero.tileX = 3;
        hero.tileY = 2;
        assertTrue("the hero reached the zone", monsters.isDefeated());

        // With entry 6 raised, the one hero in the zone no longer wins, so this checks the other
        // way to win, the fallen leaders.
        limits[6] = 2;
        leader.hp = 0;
        assertTrue("the monster leaders fell, though too few heroes reached the zone", monsters.isDefeated());
    }

    @Test
    public void inMultiplayEachSideIsBeatenWhenNoUnitOfRankAbove0Stands() {
        Game.mission()._side = 2;
        Unit first = unit(0, 0, 0, 1);
        unit(1, 1, 0, 0);
        Unit second = unit(3, 5, 5, 1);
        AiPlayer other = new AiPlayer(2);
        bind();
        other.bind(units, map, limits);
        assertFalse(player.isDefeated());
        assertFalse(other.isDefeated());
        first.hp = 2;
        assertTrue(player.isDefeated());
        second.hp = 0;
        assertTrue(other.isDefeated());
    }

    @Test
    public void aTurnIsOverWhenNoUnitOfTheSideIsReady() {
        Unit a = unit(0, 0, 0, 2);
        Unit b = unit(2, 1, 0, 1);
        unit(3, 5, 5, 1);
        bind();
        assertFalse(player.isTurnOver());
        a.ready = false;
        assertFalse(player.isTurnOver());
        b.ready = false;
        // Only the player's own units count; the ready monster keeps only the monsters' turn open.
        assertTrue("the monster still ready is not the player's", player.isTurnOver());
        assertFalse(monsters.isTurnOver());
    }

    @Test
    public void resettingTheSelectionClearsEveryUnitsStateAndReach() {
        Unit a = unit(0, 0, 0, 2);
        Unit b = unit(3, 5, 5, 1);
        bind();
        a.state = 1;
        b.state = 2;
        a.computeReachable(0, 0, a.moveRange, true);
        player.resetSelection();
        assertEquals(Unit.STATE_IDLE, a.state);
        assertEquals(Unit.STATE_IDLE, b.state);
        assertEquals(0, a.reachable.size());
    }

    @Test
    public void theComputerEndsAUnitsTurnWithoutAPlanAndAttacksWhereItHasNoMove() {
        for (int[] row : map) Arrays.fill(row, 4);
        Unit hero = unit(0, 0, 5, 2);
        Unit monster = unit(3, 5, 0, 1);
        limits = new int[] {1, 100, 4, 0, 5, 1, 1, 1};
        bind();
        // Key 100 lets the monster side act; far from the hero at (0, 5), the monster finds no
        // plan and its turn ends.
        monsters.handleKey(100);
        assertFalse("no target in reach and no better ground in the zone", monster.ready);

        monster.ready = true;
        hero.tileX = 5;
        hero.tileY = 1;
        // Now the hero stands one step from the monster at (5, 1), so it attacks without moving:
        // phase 2, with the hero as its focus.
        monsters.handleKey(100);
        assertEquals(2, monsters.phase);
        assertEquals(hero, monsters.focusedUnit);
    }

    @Test
    public void replenishingAFriendOutOfReachLeavesTheUnitSelected() {
        Unit hero = unit(0, 0, 0, 2);
        unit(1, 5, 5, 1);
        unit(3, 5, 0, 1);
        bind();
        player.handleKey(53);
        player.cursorX = 5;
        player.cursorY = 4;
        player.handleKey(56);
        // The friend at (5, 5) lies beyond the hero's reach from (0, 0), so choosing it does
        // nothing: the hero stays selected in phase 1 with its ammo at 1.
        player.handleKey(53);
        assertEquals(1, player.phase);
        assertEquals(1, hero.ammo);
    }

    @Test
    public void anAttackPositionNextToTheTargetIsChosenTowardTheZone() throws Exception {
        Unit hero = unit(0, 3, 1, 2);
        Unit target = unit(3, 3, 3, 1);
        Game.mission().save_data[0] = 3;
        Method plan = AiPlayer.class.getDeclaredMethod("planAttack", Unit.class, Unit.class, int.class);
        plan.setAccessible(true);

        limits = new int[] {4, 100, 5, 5, 5, 5, 1, 1};
        bind();
        hero.computeReachable(3, 1, hero.moveRange, true);
        int[] choice = (int[]) plan.invoke(player, hero, target, hero.attackRange);
        // Cell (4, 3), next to the target at (3, 3), is chosen; entries 2 and 3 repeat the
        // target's cell.
        assertArrayEquals(new int[] {4, 3, 3, 3, 0}, new int[] {choice[0], choice[1], choice[2], choice[3], choice[4]});

        // With entries 2 and 4 lowered to 0, the choice moves to (2, 3), the target's other side.
        limits = new int[] {4, 100, 0, 5, 0, 5, 1, 1};
        bind();
        choice = (int[]) plan.invoke(player, hero, target, hero.attackRange);
        assertEquals(2, choice[0]);
        assertEquals(3, choice[1]);
    }
}
