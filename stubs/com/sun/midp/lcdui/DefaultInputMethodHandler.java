/*
 * Stand-in for the MIDP platform's default input method handler, which no registry serves: only
 * the members that com.sun.midp.lcdui.i18n.DefaultInputMethodHandler_ru uses. It knows the
 * platform's own modes 1 to 4 (upper-case Latin, lower-case Latin, digits, symbols), each with a
 * key map whose row k holds the characters of key k, tells its client the mode it switches to, and
 * refuses any other mode.
 */
package com.sun.midp.lcdui;

public class DefaultInputMethodHandler {

    protected int[] allowedModes = {1, 2, 3, 4};
    protected String[] supportedInputModes = {"LATIN", "LATIN_DIGITS"};
    protected Object[][] inputModeConvTable = {
        {"LATIN", new Integer(1)}, {"LATIN", new Integer(2)},
        {"LATIN_DIGITS", new Integer(3)}, {"LATIN", new Integer(4)}};
    protected int inputMode = 1;
    protected char[][] keyMap = keyMapOf(1);
    protected InputMethodClient imc;

    private static final String[] KEYS = {
        "0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "\0", " "};

    private static char[][] keyMapOf(int mode) {
        char[][] map = new char[KEYS.length][];
        for (int k = 0; k < KEYS.length; k++) {
            String row = KEYS[k];
            if (mode == 1) {
                row = row.toUpperCase();
            } else if (mode == 3) {
                row = row.substring(row.length() - 1);
            } else if (mode == 4) {
                row = ".,?!'\"-()@/:;";
            }
            map[k] = row.toCharArray();
        }
        return map;
    }

    public void setInputMethodClient(InputMethodClient imc) {
        this.imc = imc;
    }

    protected boolean setInputMode(int mode) {
        if (mode < 1 || mode > 4) {
            return false;
        }
        keyMap = keyMapOf(mode);
        inputMode = mode;
        imc.setInputMode(mode);
        return true;
    }
}
