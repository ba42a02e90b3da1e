/*
 * Extends the platform's default input method handler with two extra input modes, numbers 5 and 6,
 * each backed by its own table of characters per numeric key. The constructor swaps in this
 * class's mode list and mode-name table. setInputMethodClient and setInputMode choose the matching
 * table whenever one of the two extra modes is active and leave every other mode to the base
 * class.
 */
package com.sun.midp.lcdui.i18n;

import com.sun.midp.lcdui.DefaultInputMethodHandler;
import com.sun.midp.lcdui.InputMethodClient;

/**
 * Input method handler with Russian (Cyrillic) key maps.
 */
public class DefaultInputMethodHandler_ru extends DefaultInputMethodHandler {

    /** Input mode identifiers */
    protected static final int IM_KANJI =	5;
    protected static final int IM_KANA =	6;

    /**
     * Constructor.
     */
    public DefaultInputMethodHandler_ru() {
        // Seven slots, so mode numbers 0 to 6, including the two extra ones, fit. The arrays
        // assigned below are instance fields initialised before this body runs, so they are
        // non-null here.
        super.allowedModes = new int[7];
        super.supportedInputModes = jaInputModes;
        // The table maps mode names to internal numbers; "LATIN" appears for 1, 2 and 4, so one
        // name can stand for several numbers.
        super.inputModeConvTable = jaInputModeConvTable;
    }

    /**
     * Set the input method client.
     * <p>Specify the input method client to which key events are sent.
     * The input method may defer handling events and send the
     * processed character to the input method client later.
     *
     * @param imc the input method client to which key events are sent.
     */

    public void setInputMethodClient(InputMethodClient imc) {

        super.setInputMethodClient(imc);
        // Only modes 5 and 6 change keyMap here; any other mode keeps whatever the base call
        // chose.
        switch (super.inputMode) {
          case IM_KANJI:
            super.keyMap = kanjiKeyMap;
          break;
          case IM_KANA:
            super.keyMap = kanaKeyMap;
          break;
        }
    }

    /**
     * Set the input mode.
     *
     * @param requestedMode the input mode to be selected.
     *
     * @return true if the input mode was set
     */

    protected boolean setInputMode(int requestedMode) {
        // check for overridden modes
        if (super.setInputMode(requestedMode)) {
            return true;
        }

        // Reached only when the base class refuses the mode; anything other than 5 or 6 is then
        // refused too.
        switch (requestedMode) {
          case IM_KANJI:
            super.keyMap = kanjiKeyMap;
          break;
          case IM_KANA:
            super.keyMap = kanaKeyMap;
          break;
          default:
            return false;
        }

        super.inputMode = requestedMode;
        // imc must already be set through setInputMethodClient, otherwise this call throws
        // NullPointerException.
        super.imc.setInputMode(requestedMode);
        return true;
    }

    /** Key maps: lowercase Cyrillic (KANA mode) and uppercase Cyrillic (KANJI mode). */

    protected char kanaKeyMap[][] = {
        { '0' },
        { '.', ',', '1', '?', '(', ')', '/', '@' },
        { '\u0430', '\u0431', '\u0432', '\u0433', '2' },
        { '\u0434', '\u0435', '\u0436', '\u0437', '3' },
        { '\u0438', '\u0439', '\u043a', '\u043b', '4' },
        { '\u043c', '\u043d', '\u043e', '\u043f', '5' },
        { '\u0440', '\u0441', '\u0442', '\u0443', '6' },
        { '\u0444', '\u0445', '\u0446', '\u0447', '7' },
        { '\u0448', '\u0449', '\u044a', '\u044b', '8' },
        { '\u044c', '\u044d', '\u044e', '\u044f', '9' },
        { '\0' },
        { ' ' }
        };

    /**
     * Same layout as kanaKeyMap with each letter's code 0x20 lower: row i holds key i's
     * characters, rows 2 to 9 end with their digit, and row 1 holds punctuation and '1'.
     */
    protected char kanjiKeyMap[][] = {
        { '0' },
        { '.', ',', '1', '?', '(', ')', '/', '@' },
        { '\u0410', '\u0411', '\u0412', '\u0413', '2' },
        { '\u0414', '\u0415', '\u0416', '\u0417', '3' },
        { '\u0418', '\u0419', '\u041a', '\u041b', '4' },
        { '\u041c', '\u041d', '\u041e', '\u041f', '5' },
        { '\u0420', '\u0421', '\u0422', '\u0423', '6' },
        { '\u0424', '\u0425', '\u0426', '\u0427', '7' },
        { '\u0428', '\u0429', '\u042a', '\u042b', '8' },
        { '\u042c', '\u042d', '\u042e', '\u042f', '9' },
        { '\0' },
        { ' ' }
        };


    /** Input modes just supported by this subclass */
    protected String jaInputModes[] = {
        "KANJI",
        "HALFWIDTH_KATAKANA",
        "LATIN",
        "LATIN_DIGITS"
        };

    /**
     * Input mode conversion table.
     * Columns: (IM constants) (internal constants)
     */
    protected Object jaInputModeConvTable[][] = {
        { "KANJI", new Integer(IM_KANJI) },
        { "HALFWIDTH_KATAKANA", new Integer(IM_KANA) },
        { "LATIN", new Integer(1) },
        { "LATIN", new Integer(2) },
        { "LATIN_DIGITS", new Integer(3) },
        { "LATIN", new Integer(4) }
        };

}
