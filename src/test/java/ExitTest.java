/*
 * Chooses Exit, main menu item 4, with the key delivered as the host would deliver it. It then
 * checks that the host drops the MIDlet's context and that the menu's tick thread is gone.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheGame() throws Exception {
        Game.start();
        MenuCanvas menu = Game.menu();
        while ((Integer) Game.get(menu, "selectedIndex") != 4) {
            Game.key(Game.DOWN);
        }
        // as the host delivers a key, on its event thread
        Game.display().keyPressed(Game.FIRE);
        Game.waitFor("the game to be destroyed", () -> MIDletBridge.getMIDletContext(MainMIDlet.instance) == null);
        assertNull("the menu's thread stopped", Game.get(menu, "tickThread"));
    }
}
