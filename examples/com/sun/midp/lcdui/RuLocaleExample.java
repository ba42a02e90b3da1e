/*
 * Example: does the MIDP platform's part for the ru locale and no more. With microedition.locale
 * set to ru it looks strings up through Resource.getString, has Resource_ru format a date, a time
 * and both, and switches a DefaultInputMethodHandler_ru between input modes, printing for each
 * mode the characters of key 2 and the mode that the handler told its client.
 */
package com.sun.midp.lcdui;

import java.io.PrintStream;

import com.sun.midp.lcdui.i18n.DefaultInputMethodHandler_ru;
import com.sun.midp.lcdui.i18n.Resource_ru;

public class RuLocaleExample {

    private static int toldMode = 0;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        System.setProperty("microedition.locale", "ru");

        String[] keys = {"Back", "March", "Mon", "noon", "Not in the table"};
        for (int i = 0; i < keys.length; i++) {
            out.println(keys[i] + ": " + Resource.getString(keys[i]));
        }

        Resource_ru ru = new Resource_ru();
        out.println("date: " + ru.getLocalizedDateString("Mon", "5", "March", "2026"));
        out.println("time: " + ru.getLocalizedTimeString("09", "12", "34", "PM"));
        out.println("date and time: "
                + ru.getLocalizedDateTimeString("Mon", "5", "March", "2026", "09", "12", "34", null));
        out.println("AM/PM after the time: " + ru.isLocalizedAMPMafterTime());
        out.println("first day of the week: " + ru.getLocalizedFirstDayOfWeek());

        DefaultInputMethodHandler handler = new DefaultInputMethodHandler_ru();
        handler.setInputMethodClient(new InputMethodClient() {
            public void setInputMode(int mode) {
                toldMode = mode;
            }
        });
        int[] modes = {5, 6, 2};
        for (int i = 0; i < modes.length; i++) {
            boolean set = handler.setInputMode(modes[i]);
            StringBuffer row = new StringBuffer();
            for (int c = 0; c < handler.keyMap[2].length; c++) {
                row.append(c == 0 ? "" : " ").append(handler.keyMap[2][c]);
            }
            out.println("mode " + modes[i] + " set " + set + ", key 2: " + row + ", client told " + toldMode);
        }
    }
}
