/*
 * Plays single games through the emulator with a person's keys and soft keys: the name form, the
 * briefing, turns, fights and the ends of missions. It reads private state through Game.get to
 * check each step. Each test starts on the main menu, and the cheat flag, a static that outlives a
 * test, is cleared after each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A new single game, a player's turn, the computer's turn, the cheat code and a mission's end. */
public class SingleGameTest {

    @Before
    public void onTheMainMenu() throws Exception {
        Game.startOnTheMainMenu();
    }

    @After
    public void noCheat() {
        MainMIDlet.cheatEnabled = false;
    }

    private static AiPlayer player() {
        return Game.mission().team1;
    }

    @Test
    public void newGameRefusesAnEmptyNameAndANameStartsMissionOnesBriefing() throws Exception {
        MenuCanvas menu = Game.menu();
        Form form = Game.newGameForm(1);
        ((TextField) form.get(0)).setString("");
        Game.command("Confirm");
        // An empty name keeps the same form up, in state 3.
        assertSame("an empty name is refused", form, Game.current());
        assertEquals(3, menu.state);

        ((TextField) form.get(0)).setString("Ann");
        Game.command("Confirm");
        Game.waitFor("the battle screen", () -> Game.current() instanceof MissionScreen);
        assertNull("the menu's thread stopped", Game.get(menu, "tickThread"));
        assertEquals("Ann", Game.mission().recordSuffix);
        assertEquals(1, Game.mission().save_data[0]);
        // Mission 1's briefing is GameData's text 1, shown in state 6 while it scrolls up.
        assertEquals(new GameData().getText(1), Game.mission().tutorial);
        assertEquals(6, Game.missionState());
        int y = Game.mission().text_y;
        Game.waitFor("the briefing to scroll", () -> Game.mission().text_y < y);
        Game.waitFor("Round 1 / Turn to you", () -> Game.missionState() == 0);
        assertEquals(1, Game.mission().save_data[1]);
        // Key 5 leaves Round 1 / Turn to you for the turn itself, state 1.
        Game.key(Game.KEY_5);
        assertEquals(1, Game.missionState());
        assertEquals("the hero is under the cursor", 2, Game.unitAt(player().cursorX, player().cursorY).rank);
    }

    @Test
    public void playersTurnSelectsMovesRestsCancelsShowsTheSmallMapAndEndsWithKey3() throws Exception {
        Game.newSingleGame("Bea");
        Game.key(Game.KEY_1);
        assertFalse((Boolean) Game.get(Game.mission(), "show_small_map"));
        Game.key(Game.KEY_1);
        assertTrue((Boolean) Game.get(Game.mission(), "show_small_map"));

        Unit archer = Game.unitAt(1, 4);
        Game.cursorTo(1, 4);
        Game.key(Game.FIRE);
        assertEquals(1, player().phase);
        assertTrue(player().reachableTiles.size() > 1);
        // The archer at (1, 4) is selected, and one step left puts the cursor on a reachable cell,
        // so the hint reads Move.
        Game.key(Game.LEFT);
        assertEquals("Move", player().hint);
        Game.key(Game.FIRE);
        Game.waitFor("the unit to arrive and offer its actions", () -> player().phase == 3);
        assertEquals(0, archer.tileX);
        assertEquals(4, archer.tileY);
        assertEquals("it faces up and left", 5, archer.facing);
        // With no enemy in reach, the first action flag reads 1 and Attack cannot be picked.
        assertEquals("no enemy in reach: Attack is locked", 1, player().turnFlags[0]);
        Game.command("Cancel");
        assertEquals(0, player().phase);
        assertEquals("Cancel turns it back to its first facing", 2, archer.facing);
        assertTrue(archer.ready);

        Game.key(Game.FIRE, Game.FIRE);
        Game.waitFor("its actions", () -> player().phase == 3);
        // DOWN past the locked Attack, then FIRE, makes the archer rest.
        Game.key(Game.DOWN, Game.FIRE);
        Game.awaitIdle();
        assertFalse("it rested", archer.ready);
        assertEquals(1, archer.ammo);
        assertEquals("its selection is cleared", Unit.STATE_IDLE, archer.state);
        assertEquals(1, Game.missionState());

        // The hero at (1, 5) has not acted, so key 3 ends the turn while a unit is still ready.
        assertTrue(Game.unitAt(1, 5).ready);
        Game.key(Game.KEY_3);
        Game.waitFor("key 3 to end the turn: Turn to Monster", () -> Game.missionState() == 2);
    }

    @Test
    public void attackDrawsTheCounterattackAndReplenishHeals() throws Exception {
        Game.newSingleGame("Cid");
        Unit hero = Game.unitAt(1, 5);
        Unit monster = Game.unitAt(4, 5);
        // At the turn's start the cursor is on the hero at (1, 5), so FIRE selects it.
        Game.key(Game.FIRE);
        Game.cursorTo(4, 5);
        assertEquals("Attack", player().hint);
        Game.key(Game.FIRE);
        Game.awaitIdle();
        assertEquals("the hero stands next to the monster", 3, hero.tileX);
        // 15 damage in whole steps of 8 makes one step, taking the monster from 100 to 92. The
        // counterattack's 30 makes three steps, 24, taking the hero from 100 to 76.
        assertEquals("15 damage, applied in whole steps of 8", 92, monster.hp);
        assertEquals("the counterattack: 30 damage in steps of 8", 76, hero.hp);
        assertFalse(hero.ready);

        Unit friend = Game.unitAt(1, 4);
        Game.cursorTo(1, 4);
        Game.key(Game.FIRE);
        // The cursor on the wounded hero at (3, 5) shows Replenish, not Attack, since the hero is
        // a friend.
        Game.cursorTo(hero.tileX, hero.tileY);
        assertEquals("Replenish", player().hint);
        Game.key(Game.FIRE);
        Game.awaitIdle();
        assertEquals(GameData.hitPoints[0], hero.hp);
        // Replenishing spends the archer's one ammo and its action, and brings the hero back to
        // full hit points.
        assertEquals(0, friend.ammo);
        assertFalse(friend.ready);
    }

    @Test
    public void theCheatCodeKeepsTheHeroFromDamage() throws Exception {
        // On the main menu, five presses of key code 52, one of 54 and then UP turn the cheat on.
        Game.key(52, 52, 52, 52, 52, 54, Game.UP);
        assertTrue(MainMIDlet.cheatEnabled);
        Game.newSingleGame("Dee");
        Unit hero = Game.unitAt(1, 5);
        assertTrue(hero.invincible);
        Game.key(Game.FIRE);
        Game.cursorTo(4, 5);
        Game.key(Game.FIRE);
        Game.awaitIdle();
        // The hero's attack still lands its 8 points, while the counterattack leaves the hero at
        // 100.
        assertEquals(92, Game.unitAt(4, 5).hp);
        assertEquals("the counterattack did nothing", 100, hero.hp);
    }

    @Test
    public void computersTurnMovesTheMonstersThenANewRoundBegins() throws Exception {
        Game.newSingleGame("Eve");
        Unit leader = Game.unitAt(4, 5);
        Game.key(Game.KEY_3);
        Game.waitFor("Turn to Monster", () -> Game.missionState() == 2);
        // FIRE clears Turn to Monster, and the computer plays in state 3 until round 2 begins.
        Game.key(Game.FIRE);
        assertEquals(3, Game.missionState());
        assertNotNull(Game.mission().team2.focusedUnit);
        Game.waitFor("round 2", () -> Game.missionState() == 0);
        assertEquals(2, Game.mission().save_data[1]);
        assertTrue("the leader moved toward the hero", leader.tileX < 4);
        assertTrue("every unit is ready again", leader.ready && Game.unitAt(1, 5).ready);
    }

    /**
     * Index of the music MainMIDlet is playing; the assertion messages name 4 as win.mid and 5 as
     * loss.mid.
     */
    private static int music() throws Exception {
        return (Integer) Game.get(MainMIDlet.instance, "currentMusic");
    }

    /**
     * Sets every unit of type 3 or more, the monsters, to 0 hit points. mapGrid is indexed by row,
     * so x runs to a row's length and y to the number of rows.
     */
    private static void monstersFall() {
        for (int x = 0; x < player().mapGrid[0].length; x++) {
            for (int y = 0; y < player().mapGrid.length; y++) {
                Unit u = Game.unitAt(x, y);
                if (u != null && u.unitType >= 3) {
                    u.hp = 0;
                }
            }
        }
    }

    @Test
    public void winOpensTheNextMissionAndAZoneMissionIsWonByReachingTheZone() throws Exception {
        Game.newSingleGame("Fay");
        // With every monster at 0, the game sees the win by itself, with no key pressed.
        monstersFall();
        Game.waitFor("Our side / Win", () -> Game.missionState() == 4);
        assertEquals("/win.mid", 4, music());
        Game.key(Game.FIRE);
        assertEquals(2, Game.mission().save_data[0]);
        assertEquals(6, Game.missionState());

        Game.toFirstTurn();
        monstersFall();
        Game.waitFor("mission 2 won", () -> Game.missionState() == 4);
        Game.key(Game.FIRE);
        assertEquals(3, Game.mission().save_data[0]);
        Game.toFirstTurn();
        Unit hero = player().focusedUnit;
        assertEquals(2, hero.rank);
        // Mission 3 is won by the hero standing at (12, 5), placed there directly rather than
        // walked.
        hero.tileX = 12;
        hero.tileY = 5;
        Game.waitFor("the hero in the zone wins", () -> Game.missionState() == 4);
    }

    @Test
    public void lossAndTheEndingAfterMission10LeadBackToTheMenu() throws Exception {
        Game.newSingleGame("Gus");
        MenuCanvas menu = (MenuCanvas) Game.get(MainMIDlet.instance, "menuCanvas");
        Game.unitAt(1, 5).hp = 0;
        Game.waitFor("Our side / Loss", () -> Game.missionState() == 5);
        assertEquals("/loss.mid", 5, music());
        Game.key(Game.FIRE);
        // After the loss, FIRE returns to the same menu canvas, idle and with its thread running.
        Game.waitFor("the main menu", () -> Game.current() == menu && menu.state == 1);
        assertNotNull("the menu's thread runs again", Game.get(menu, "tickThread"));

        Game.newSingleGame("Hal");
        // Set after the briefing began, so the win counts as the end of mission 10 and finishes
        // the missions.
        Game.mission().save_data[0] = 10;
        monstersFall();
        Game.waitFor("Congratulation! / Missions finished", () -> Game.missionState() == 4);
        Game.key(Game.FIRE);
        // State 8 scrolls GameData's text 100, the ending, and then the menu returns by itself.
        assertEquals(8, Game.missionState());
        assertEquals(new GameData().getText(100), Game.mission().tutorial);
        Game.waitFor("the ending to scroll by, then the main menu", () -> Game.current() == menu);
    }
}
