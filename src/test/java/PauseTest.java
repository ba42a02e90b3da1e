/*
 * Has the host pause and resume the app, first on the main menu and then in the middle of a
 * battle. It checks that each screen's thread is dropped on pause and started again on resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theHostPausesAndResumesTheMenuAndTheBattle() throws Exception {
        Game.start();
        MenuCanvas menu = Game.menu();
        Game.host().pauseApp();
        assertNull("the menu's thread stopped", Game.get(menu, "tickThread"));
        Game.host().startApp();
        assertNotNull("the menu's thread runs again", Game.get(menu, "tickThread"));
        Game.waitFor("the menu", () -> Game.current() == menu);

        Game.newSingleGame("Max");
        MissionScreen battle = Game.mission();
        Game.host().pauseApp();
        assertNull("the battle's thread stopped", Game.get(battle, "_gameThread"));
        // Pausing leaves the battle on the player's turn.
        assertEquals(1, Game.missionState());
        Game.host().startApp();
        Game.waitFor("the battle", () -> Game.current() == battle);
        assertNotNull(Game.get(battle, "_gameThread"));
        // Game.key waits for the battle to take the key, so this press times out unless input
        // works again.
        Game.key(Game.KEY_1);
        assertFalse("keys are taken again", (Boolean) Game.get(battle, "show_small_map"));
    }
}
