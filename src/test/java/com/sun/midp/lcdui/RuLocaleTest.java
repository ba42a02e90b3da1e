/*
 * Checks the Russian locale against the platform's Resource lookup and input-method handler, with
 * microedition.locale set to "ru" once for the class. The string test resolves through Resource_ru
 * and formats dates and times with it directly. The mode test drives DefaultInputMethodHandler_ru
 * through an anonymous client that stores each mode it is told in told. It then compares row 2 of
 * the key map.
 */
package com.sun.midp.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.midp.lcdui.i18n.DefaultInputMethodHandler_ru;
import com.sun.midp.lcdui.i18n.Resource_ru;

/** The ru-locale strings and date formats, and the input modes 5 and 6, as the platform uses them. */
public class RuLocaleTest {
    /**
     * Written only by the anonymous client's setInputMode.
     */
    private int told;

    @BeforeClass
    public static void russian() {
        // Resource.getString reads this property on every call, so setting it once before the
        // tests suffices.
        System.setProperty("microedition.locale", "ru");
    }

    @Test
    public void stringsAndDatesComeOutInRussian() {
        assertEquals("\u041d\u0430\u0437\u0430\u0434", Resource.getString("Back"));
        assertEquals("noon", Resource.getString("noon"));
        // A key the ru contents lack comes back unchanged.
        assertEquals("a key it does not hold", Resource.getString("a key it does not hold"));

        Resource_ru ru = new Resource_ru();
        String date = "\u041f\u043d 5.\u041c\u0430\u0440\u0442/2026";
        assertEquals(date, ru.getLocalizedDateString("Mon", "5", "March", "2026"));
        // The AM/PM marker goes before the time, in line with isLocalizedAMPMafterTime being
        // false.
        assertEquals("PM09:12:34", ru.getLocalizedTimeString("09", "12", "34", "PM"));
        assertEquals(date + " 09:12:34",
                ru.getLocalizedDateTimeString("Mon", "5", "March", "2026", "09", "12", "34", null));
        assertFalse(ru.isLocalizedAMPMafterTime());
    }

    /**
     * Builds key 2's expected row: four consecutive code points, then the digit.
     */
    private static char[] cyrillic(int from) {
        return new char[] {(char) from, (char) (from + 1), (char) (from + 2), (char) (from + 3), '2'};
    }

    @Test
    public void modes5And6TypeUpperAndLowerCaseCyrillic() {
        DefaultInputMethodHandler handler = new DefaultInputMethodHandler_ru();
        InputMethodClient client = new InputMethodClient() {
            public void setInputMode(int mode) {
                told = mode;
            }
        };
        handler.setInputMethodClient(client);

        // Modes 5 and 6 lie outside the base handler's 1 to 4.
        assertTrue(handler.setInputMode(5));
        assertArrayEquals(cyrillic(0x410), handler.keyMap[2]);
        assertEquals(5, told);
        assertTrue(handler.setInputMode(6));
        assertArrayEquals(cyrillic(0x430), handler.keyMap[2]);
        assertEquals(6, told);

        // Rebinding a client leaves the current map in place.
        handler.setInputMethodClient(client);
        assertArrayEquals("a new client keeps mode 6's map", cyrillic(0x430), handler.keyMap[2]);
        // A refused mode leaves inputMode and the map as they were.
        assertFalse("mode 7 is refused", handler.setInputMode(7));
        assertEquals(6, handler.inputMode);
        // Mode 2 returns to the base lower-case Latin map.
        assertTrue(handler.setInputMode(2));
        assertEquals('a', handler.keyMap[2][0]);
    }
}
