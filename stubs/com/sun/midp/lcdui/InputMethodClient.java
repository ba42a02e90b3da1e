/*
 * Stand-in for the MIDP platform's InputMethodClient, which no registry serves: the text input
 * that an input method handler tells which input mode it has switched to.
 */
package com.sun.midp.lcdui;

public interface InputMethodClient {

    void setInputMode(int mode);
}
