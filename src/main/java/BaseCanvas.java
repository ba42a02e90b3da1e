/*
 * A Canvas whose paint draws nothing, carrying named device key codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
    
    /**
     * Negative values, unlike the positive standard key codes Canvas defines.
     */
    static final int KEY_DOWN = -2;
    static final int KEY_SOFT_RIGHT = -11;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_SOFT_LEFT = -10;
    static final int KEY_GAME_A = -6;
    static final int KEY_GAME_B = -7;
    static final int KEY_FIRE = -5;
    static final int KEY_UP = -1;

    public void paint(Graphics graphics) {
        // Default paint implementation
    }
}
