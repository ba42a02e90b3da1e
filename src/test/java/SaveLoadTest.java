/*
 * Saves, leaves and loads single games through the in-game menu and the Load list, checking the
 * record stores the game writes. The stores live in memory, as Game starts the emulator with them
 * there. Each test starts from the main menu, after leaving any mission an earlier test left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu, and loading and deleting saved games. */
public class SaveLoadTest {

    @Before
    public void onTheMainMenu() throws Exception {
        Game.startOnTheMainMenu();
    }

    private static boolean saved(String storeName) {
        // The list is null when no store exists.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(storeName);
    }

    private static List saveList() throws Exception {
        Game.chooseMenuItem(0);
        // Past the Operating Direction, then down from New game to Load.
        Game.key(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitFor("the saved games", () -> Game.current() instanceof List);
        return (List) Game.current();
    }

    @Test
    public void inGameMenuSavesSavesAndLeavesAndGoesToTheMainMenu() throws Exception {
        Game.newSingleGame("Jo");
        Game.command("Quit");
        // Quit opens the in-game menu, state 7, whose first entry saves.
        assertEquals(7, Game.missionState());
        Game.key(Game.FIRE);
        assertEquals("Save game goes back to the turn", 1, Game.missionState());
        // The store's name is the side followed by the player's name.
        RecordStore store = RecordStore.openRecordStore("1Jo", false);
        assertEquals("the mission's record and one a unit", 7, store.getNumRecords());
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        Game.command("Quit");
        // Down to Save and leave.
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitFor("Save and leave: the main menu", () -> Game.current() instanceof MenuCanvas);

        Game.newSingleGame("Kim");
        Game.leaveToMainMenu();
        assertFalse("Main menu leaves without saving", saved("1Kim"));
    }

    @Test
    public void aSavedGameLoadsFromTheListAndASaveIsDeleted() throws Exception {
        Game.newSingleGame("Lu");
        Game.cursorTo(1, 4);
        Game.key(Game.FIRE, Game.LEFT, Game.FIRE);
        Game.waitFor("the archer's actions", () -> Game.mission().team1.phase == 3);
        // DOWN past Attack and then FIRE make the archer rest at (0, 4).
        Game.key(Game.DOWN, Game.FIRE);
        Game.awaitIdle();
        // the units' records are taken when a turn ends; a saved game resumes from there
        Game.key(Game.KEY_3);
        Game.waitFor("Turn to Monster", () -> Game.missionState() == 2);
        Game.key(Game.FIRE);
        Game.command("Quit");
        // Save and leave while the monsters' turn is showing.
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitFor("the main menu", () -> Game.current() instanceof MenuCanvas && Game.menu().state == 1);

        List list = saveList();
        assertEquals("Lu", list.getString(0));
        list.setSelectedIndex(0, true);
        Game.command("Select");
        Game.waitFor("the saved mission", () -> Game.current() instanceof MissionScreen);
        assertEquals(1, Game.mission().save_data[0]);
        // The loaded game has the archer, type 1, at (0, 4) where it rested, and nothing at its
        // start, (1, 4).
        assertEquals(1, Game.unitAt(0, 4).unitType);
        assertEquals(null, Game.unitAt(1, 4));
        Game.key(Game.FIRE);
        assertEquals("it goes on at the monsters' turn", 2, Game.missionState());
        Game.leaveToMainMenu();

        list = saveList();
        list.setSelectedIndex(0, true);
        Game.command("Delete");
        // Delete removes both the list entry and the record store.
        assertEquals(0, list.size());
        assertFalse(saved("1Lu"));
        Game.command("Back");
        Game.waitFor("the main menu", () -> Game.current() instanceof MenuCanvas);
        // Back returns to the New game / Load choice, not to the idle menu, so return is chosen
        // afterwards.
        assertEquals("back at New game / Load", 2, Game.menu().state);
        Game.command("return");
    }
}
