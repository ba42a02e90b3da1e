/*
 * Drives the main menu through the game's key and command helpers: the screens seen at start,
 * moving and wrapping through the five items, and the Operating Direction that moves on by itself.
 * It also covers the sound choice and the Help topics. Each test starts from the menu's idle state
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu and its Operating Direction, the sound option and Help. */
public class MenuTest {

    @Before
    public void onTheMainMenu() throws Exception {
        Game.start();
        // A test of another class may still be leaving a screen, so this waits for state 1 rather
        // than asserting it.
        Game.waitFor("the main menu", () -> Game.current() instanceof MenuCanvas && Game.menu().state == 1);
    }

    @Test
    public void startShowsTheSplashThenTheLoadingBarThenTheMainMenu() throws Exception {
        // Game.shown is filled once per JVM, by the first start, so the count holds whichever test
        // class ran first.
        assertEquals(3, Game.shown.size());
        assertTrue(Game.shown.get(0) instanceof SplashCanvas);
        LoadingScreen loading = (LoadingScreen) Game.shown.get(1);
        assertTrue("the bar grew", (Integer) Game.get(loading, "progress") > 0);
        assertNull("the loading screen's worker was stopped", Game.get(loading, "worker"));
        assertTrue(Game.shown.get(2) instanceof MenuCanvas);
        assertNotNull("the menu's thread runs", Game.get(Game.menu(), "tickThread"));
    }

    @Test
    public void menuMovesThroughItsItemsAndOperatingDirectionGoesOnByItself() throws Exception {
        int from = (Integer) Game.get(Game.menu(), "selectedIndex");
        Game.key(Game.DOWN, Game.DOWN);
        // Two steps down wrap through the five items: from item 4, (4 + 2) % 5 is 1.
        assertEquals((from + 2) % 5, Game.get(Game.menu(), "selectedIndex"));
        Game.key(Game.UP, Game.UP);
        assertEquals(from, Game.get(Game.menu(), "selectedIndex"));
        while ((Integer) Game.get(Game.menu(), "selectedIndex") != 0) {
            Game.key(Game.UP);
        }
        Game.key(Game.UP);
        assertEquals("up from the first item wraps to Exit", 4, Game.get(Game.menu(), "selectedIndex"));

        Game.chooseMenuItem(0);
        assertEquals(MenuCanvas.STATE_OPERATING_DIRECTION, Game.menu().state);
        // Single game is item 0, and it sets side 1 on the shared mission.
        assertEquals(1, Game.mission()._side);
        int offset = (Integer) Game.get(Game.menu(), "scrollOffset");
        Game.waitFor("the text to scroll", () -> (Integer) Game.get(Game.menu(), "scrollOffset") < offset);
        // The text scrolls and then gives way to the New game / Load choice, state 2, with no key
        // pressed.
        Game.waitFor("New game / Load with no key pressed", () -> Game.menu().state == 2);
        Game.command("return");
        assertEquals(1, Game.menu().state);
    }

    @Test
    public void closeSoundTurnsMusicOffAndOpenSoundBackOn() throws Exception {
        Game.chooseMenuItem(2);
        assertEquals(6, Game.menu().state);
        // The marked entry follows the current music setting, so Close Sound is one step down.
        assertEquals("Open Sound is marked while music is on", 0, Game.get(Game.menu(), "selectedIndex"));
        Game.key(Game.DOWN, Game.FIRE);
        assertFalse(MainMIDlet.musicEnabled);
        assertEquals(1, Game.menu().state);

        Game.chooseMenuItem(2);
        assertEquals("Close Sound is marked while music is off", 1, Game.get(Game.menu(), "selectedIndex"));
        Game.key(Game.UP, Game.FIRE);
        assertTrue(MainMIDlet.musicEnabled);
    }

    @Test
    public void helpListsFourTopicsAndShowsATopicsText() throws Exception {
        Game.chooseMenuItem(3);
        Game.waitFor("the topics", () -> Game.current() instanceof List);
        List topics = (List) Game.current();
        assertEquals(4, topics.size());
        assertEquals("Introduction", topics.getString(0));
        assertEquals("About", topics.getString(3));

        topics.setSelectedIndex(2, true);
        ((MenuCanvas) Game.get(MainMIDlet.instance, "menuCanvas")).commandAction(List.SELECT_COMMAND, topics);
        Game.waitFor("the topic's text", () -> Game.current() instanceof Form);
        Form text = (Form) Game.current();
        assertEquals("Control", text.getTitle());
        // Topic 2's text names key 3 as giving up the round.
        assertTrue(((StringItem) text.get(0)).getText().contains("Number key3: give up the round"));

        Game.command("Back");
        Game.waitFor("the topics again", () -> Game.current() == topics);
        Game.command("Back");
        Game.waitFor("the main menu", () -> Game.current() instanceof MenuCanvas);
        assertEquals(1, Game.menu().state);
        // Back leaves the menu idle on Help, item 3.
        assertEquals(3, Game.get(Game.menu(), "selectedIndex"));
    }
}
