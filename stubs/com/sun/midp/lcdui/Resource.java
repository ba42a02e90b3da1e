/*
 * Stand-in for the MIDP platform's Resource class, which no registry serves: only the members
 * that com.sun.midp.lcdui.i18n.Resource_ru extends and calls. getString looks the key up in the
 * contents of the class Resource_<locale> in com.sun.midp.lcdui.i18n, the locale being the
 * microedition.locale property, and gives the key back where there is no such class or key.
 */
package com.sun.midp.lcdui;

public abstract class Resource {

    public abstract Object[][] getContents();

    public static String getString(String key) {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return key;
        }
        Object[][] contents;
        try {
            contents = ((Resource) Class.forName("com.sun.midp.lcdui.i18n.Resource_" + locale)
                    .newInstance()).getContents();
        } catch (Exception e) {
            return key;
        }
        for (int i = 0; i < contents.length; i++) {
            if (contents[i][0].equals(key)) {
                return (String) contents[i][1];
            }
        }
        return key;
    }
}
