import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the game in MicroEmulator, once per JVM, and plays it with a user's keys and soft keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53;
    /** The screens shown while the game started, in order. */
    static final List<Displayable> shown = new ArrayList<Displayable>();

    private Game() {
    }

    static synchronized void start() throws Exception {
        if (MainMIDlet.instance != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (!(current() instanceof MenuCanvas) && System.currentTimeMillis() < end) {
            if (current() != null && !shown.contains(current())) {
                shown.add(current());
            }
            Thread.sleep(2);
        }
        shown.add(current());
    }

    /** Starts the game if it has not started, and leaves a mission that an earlier test left open. */
    static void startOnTheMainMenu() throws Exception {
        start();
        if (current() instanceof MissionScreen) {
            leaveToMainMenu();
        }
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(MainMIDlet.instance);
    }

    static DisplayAccess display() {
        return host().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) current();
    }

    static MissionScreen mission() {
        return MainMIDlet.instance.missionScreen;
    }

    /** Presses keys on the current screen; on the battle screen each waits until the game took it. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            if (current() instanceof MissionScreen) {
                mission().keyPressed(code);
                waitFor("key " + code + " to be taken", () -> (Integer) get(mission(), "pending_key") != code);
            } else {
                menu().keyPressed(code);
            }
        }
    }

    /** Chooses the soft key or menu command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable d = current();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                if (d instanceof MissionScreen) {
                    waitFor("command " + label + " to be taken", () -> (Integer) get(mission(), "pending_key") == -100
                            || (Integer) get(mission(), "pending_key") == 100);
                }
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Reads a private field, such as MissionScreen's state, that no other member shows. */
    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int missionState() throws Exception {
        return (Integer) get(mission(), "state");
    }

    /** On the main menu, moves to the item (0 Single game ... 4 Exit) and chooses it. */
    static void chooseMenuItem(int item) throws Exception {
        while ((Integer) get(menu(), "selectedIndex") != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: Single game (side 1) or Multiplay (side 2), past the Operating Direction, New game. */
    static Form newGameForm(int side) throws Exception {
        chooseMenuItem(side - 1);
        key(FIRE, FIRE);
        return (Form) current();
    }

    /** From the main menu, a new single game under this name, on its player's first turn. */
    static void newSingleGame(String name) throws Exception {
        ((TextField) newGameForm(1).get(0)).setString(name);
        command("Confirm");
        waitFor("the briefing", () -> current() instanceof MissionScreen && missionState() == 6);
        toFirstTurn();
    }

    /** Past the briefing, which may already have scrolled by, and the round's start, to the first turn. */
    static void toFirstTurn() throws Exception {
        while (missionState() != 1) {
            key(FIRE);
        }
    }

    /** Leaves a mission through the in-game menu's "Main menu" and waits for the main menu. */
    static void leaveToMainMenu() throws Exception {
        while (current() instanceof MissionScreen) {
            int state = missionState();
            if (state == 1 || state == 3) {
                command("Quit");
                key(DOWN, DOWN, FIRE);
            } else if (state != 9) {
                key(FIRE);
            }
            Thread.sleep(50);
        }
        waitFor("the main menu", () -> current() instanceof MenuCanvas && menu().state == 1);
    }

    /** Moves the player's cursor with the arrow keys to the cell. */
    static void cursorTo(int x, int y) throws Exception {
        AiPlayer player = mission().team1;
        while (player.cursorX != x) {
            key(player.cursorX < x ? RIGHT : LEFT);
        }
        while (player.cursorY != y) {
            key(player.cursorY < y ? DOWN : UP);
        }
    }

    static void awaitIdle() throws Exception {
        waitFor("the player's side to be idle", () -> mission().team1.phase == 0);
    }

    static Unit unitAt(int x, int y) {
        return mission().team1.findUnitAt(x, y);
    }
}
