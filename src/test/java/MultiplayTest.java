/*
 * Plays multiplay from its name form through the map choice into mission 11. There both sides take
 * keys from the same keypad, one after the other. Key 3 ends each side's turn, and the end of the
 * second side's turn starts round 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MultiplayTest {

    @Test
    public void multiplayTakesANameAndAMapThenTwoPeoplePlayMission11() throws Exception {
        Game.start();
        ((TextField) Game.newGameForm(2).get(0)).setString("Ivy");
        Game.command("Confirm");
        Game.waitFor("the map choice", () -> Game.current() instanceof MenuCanvas && Game.menu().state == 8);
        Game.key(Game.DOWN);
        assertEquals(1, Game.get(Game.menu(), "selectedIndex"));
        // Down and then back up leaves the first map selected, which is mission 11.
        Game.key(Game.UP, Game.FIRE);
        Game.waitFor("the briefing", () -> Game.current() instanceof MissionScreen && Game.missionState() == 6);
        assertEquals(11, Game.mission().save_data[0]);
        assertEquals(2, Game.mission()._side);
        AiPlayer second = Game.mission().team2;
        assertEquals("player two is a person, not the computer", 2, second.side);

        Game.toFirstTurn();
        Game.key(Game.KEY_3);
        Game.waitFor("Player 2", () -> Game.missionState() == 2);
        Game.key(Game.FIRE);
        // State 3 is the second player's turn, so LEFT moves that player's cursor and not the
        // first's.
        assertEquals(3, Game.missionState());
        int x = second.cursorX;
        Game.key(Game.LEFT);
        assertEquals("player two's keys move player two's cursor", x - 1, second.cursorX);
        Game.key(Game.KEY_3);
        Game.waitFor("round 2, Player 1", () -> Game.missionState() == 0);
        assertEquals(2, Game.mission().save_data[1]);
    }
}
