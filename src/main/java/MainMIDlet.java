/*
 * Runs the MIDlet lifecycle and switches the display between a splash, a loading screen, the menu
 * canvas and the mission screen. startApp loads three tile images once and resumes whichever
 * screen pauseApp recorded in lastScreenState, or shows a SplashCanvas on a first start. startGame
 * and the two startLevel methods build the screens through initGameScreens, stop the screen being
 * left and record the new one in screenState. The same object also plays MIDI music through a
 * single Player and offers drawing helpers for frames, octagonal tile outlines, panels and wrapped
 * text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements Runnable {
 
    /**
     * Values for screenState, which the start methods set, and for lastScreenState, which pauseApp
     * sets and startApp reads.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_MISSION = 2;
 
    private Image tileImage = null;
    private Image selectedTileImage = null;
    private Image bonusImage = null;
 
    private static volatile byte lockFlag = 0;
    /**
     * Set in the constructor to the most recently created MIDlet, giving static access to it.
     */
    static MainMIDlet instance;
    MissionScreen missionScreen;
    private MenuCanvas menuCanvas;
    InputStream midiStream = null;
 
    /**
     * Type code of the music the player holds, 1 to 5, or 0 when none is loaded.
     */
    private int currentMusic = 0;
    private int screenState = STATE_NONE;
    private Player player = null;
 
    /**
     * Checked only when a track is requested; clearing it does not stop a player that is already
     * running.
     */
    static boolean musicEnabled = true;
    static int lastScreenState = -1;
    static boolean cheatEnabled = false;
 
 
    public MainMIDlet() {
        instance = this;
    }
 
    /**
     * Returns null when the image cannot be read, so callers receive null instead of an exception.
     */
    static Image loadImage(String fname) {
        Image img = null;
        try {
            img = Image.createImage(fname);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }
 
    /**
     * Stops the mission screen, then the menu's thread and resources; notifyDestroyed comes last,
     * since it tells the application manager the MIDlet is done.
     */
    public void destroyApp(boolean unconditional) {
        if (missionScreen != null) {
            missionScreen.stop(false);
        }
        if (menuCanvas != null) {
            menuCanvas.stopThread();
            menuCanvas.releaseResources();
        }
        notifyDestroyed();
    }
 
    /**
     * nms holds the top, left, bottom and right edge tiles, and nmc the top-left, top-right,
     * bottom-right and bottom-left corners, as the draw positions show; anchor 20 is Graphics.TOP
     * | Graphics.LEFT. Nothing is drawn if either array is null or the frame is under 30 pixels
     * wide or high.
     */
    static void drawImageFrame(Graphics gc, Image[] nms, Image[] nmc, int x, int y, int w, int h) {
        if (null == nms || null == nmc || w < 30 || h < 30) {
            return;
        }
        gc.setColor(0x754C24);
        gc.fillRect(x, y, w, h);
        gc.drawImage(nmc[0], x, y, 20);
        // Edges are tiled a whole number of times, using nms[0]'s size as the step on every side.
        // With w 100 and 16-pixel tiles, 6 tiles cover 96 pixels and the rest shows the fill
        // colour.
        for (int j = 0; j < (w / nms[0].getWidth()); ++j) {
            gc.drawImage(nms[0], x + (j * nms[0].getWidth()), y, 20);
            gc.drawImage(nms[2], x + (j * nms[0].getWidth()),
                             y + (h - nms[0].getHeight()), 20);
        }
        for (int i = 0; i < (h / nms[0].getWidth()); ++i) {
            gc.drawImage(nms[1], x, y + (i * nms[0].getWidth()), 20);
            gc.drawImage(nms[3], x + (w - nms[0].getHeight()),
                             y + (i * nms[0].getWidth()), 20);
        }
 
        // Corners are drawn after the edges so they cover the tile ends.
        gc.drawImage(nmc[0], x, y, 20);
        gc.drawImage(nmc[1], x + (w - nmc[0].getWidth()), y, 20);
        gc.drawImage(nmc[2], x + (w - nmc[0].getWidth()),
                         y + (h - nmc[0].getHeight()), 20);
        gc.drawImage(nmc[3], x, y + (h - nmc[0].getHeight()), 20);
    }
 
    /**
     * The octagon points span 0 to 30 on each axis, and the ninth point repeats the first so eight
     * segments close the outline. With dev false the outline is stroked in color and the previous
     * colour is restored. With dev true an image is drawn instead, and the selected tile is used
     * only when color is exactly 0x60000000.
     */
    void drawIcon(Graphics g, int x, int y, boolean dev, int color) {
        int[] px = new int[9];
        int[] py = new int[9];
 
        px[0] = x + 0;
        py[0] = y + 13;
 
        px[1] = x + 8;
        py[1] = y + 0;
 
        px[2] = x + 21;
        py[2] = y + 0;
 
        px[3] = x + 30;
        py[3] = y + 13;
 
        px[4] = x + 30;
        py[4] = y + 16;
 
        px[5] = x + 21;
        py[5] = y + 30;
 
        px[6] = x + 8;
        py[6] = y + 30;
 
        px[7] = x + 0;
        py[7] = y + 16;
 
        px[8] = x + 0;
        py[8] = y + 13;
 
        if (!dev) {
            int save = g.getColor();
            g.setColor(color);
            for (int i = 0; i < 8; ++i) {
                g.drawLine(px[i], py[i], px[i + 1], py[i + 1]);
            }
            g.setColor(save);
        } else if (color == 0x60000000) {
            g.drawImage(selectedTileImage, x, y, 20);
        } else {
            g.drawImage(tileImage, x, y, 20);
        }
    }
 
    /**
     * When show is false, a rectangle outline is drawn in color. When it is true, four grey lines
     * at y, y+3, y+5 and y+7 are drawn and color is not used. The caller's colour is restored
     * either way.
     */
    void drawPanel(Graphics gc, int x, int y, int w, int h, boolean show, int color) {
        int save = gc.getColor();
        if (!show) {
            gc.setColor(color);
            gc.drawRect(x, y, w, h);
        } else {
            gc.setColor(50, 50, 50);
            gc.drawLine(x, y, x + w, y);
            gc.drawLine(x, y + 3, x + w, y + 3);
 
            gc.drawLine(x, y + 5, x + w, y + 5);
            gc.drawLine(x, y + 7, x + w, y + 7);
        }
 
        gc.setColor(save);
    }
 
    /**
     * Synchronized and guarded, so the background thread from run() and the start methods build
     * the screens only once; if either screen already exists, nothing is created.
     */
    private synchronized void initGameScreens() {
        if (menuCanvas != null || missionScreen != null) {
            return;
        }
 
        menuCanvas = new MenuCanvas();
        menuCanvas.initResources();
 
        missionScreen = new MissionScreen();
    }
 
    // Draws the text in lines of at most width characters, also breaking at splitter; returns the line count.
    static int drawWrappedText(Graphics gc, String text, char splitter, int x, int y, int width) {
        // h counts the lines drawn, each 14 pixels below the last. ignore skips a space left at a
        // break point so the next line does not start with it.
        int h = 0;
        int ignore = 0;
        StringBuffer b = new StringBuffer(text);
        for (int i = 0; i < b.toString().length();) {
            int s = i + ignore, e;
            ignore = 0;
            // A skipped space at the very end can push s past the text's length.
            if (s > b.toString().length()) {
                break;
            }
            if (s + width >= b.toString().length()) {
                e = b.toString().length();
            } else {
                e = s + width;
                String subs = b.toString().substring(s, e);
                int t = subs.indexOf(splitter);
                // A splitter within the next width characters ends the line there; the splitter
                // itself is not drawn, and reading resumes after it.
                if (t != -1) {
                    gc.drawSubstring(subs, 0, t, x, y + h * 14, Graphics.TOP | Graphics.LEFT);
                    i = s + t + 1;
                    h++;
                    continue;
                }
                if (b.toString().charAt(e) == ' ' || b.toString().charAt(e - 1) == ' ') {
                    if (b.toString().charAt(e) == ' ') {
                        ignore = 1;
                    }
                } else {
                    // A break inside a word inserts '-' into the buffer at e-1, so the line shows
                    // width-1 characters plus the hyphen, and the displaced character starts the
                    // next line. For "abcdefgh" with width 5 this draws "abcd-" and then "efgh".
                    // If the character before the hyphen is a space, the hyphen becomes a space.
                    b.insert(e - 1, '-');
                    if (b.toString().charAt(e - 2) == ' ') {
                        b.setCharAt(e - 1, ' ');
                    }
                }
            }
            gc.drawString(b.toString().substring(s, e), x, y + h * 14, Graphics.TOP | Graphics.LEFT);
            i = e;
            h++;
        }
        return h;
    }
 
    /**
     * Records which screen was showing so startApp can bring it back on resume.
     */
    public void pauseApp() {
        if (Display.getDisplay(this).getCurrent() == this.missionScreen) {
            this.missionScreen.stop(false);
            lastScreenState = STATE_MISSION;
        } else if (Display.getDisplay(this).getCurrent() == this.menuCanvas) {
            menuCanvas.stopThread();
            lastScreenState = STATE_MENU;
        }
    }
 
    void playBattleMusic() {
        playMusic(1);
    }
 
    void playResultMusic(boolean lost) {
        if (!lost) {
            playMusic(4);
        } else {
            playMusic(5);
        }
    }
 
    void playSelectMusic() {
        playMusic(2);
    }
 
    /**
     * Types 1 to 5 map to the fire, select, supplay, win and loss MIDI resources. A new Player is
     * built only when the type changes, and the old one is closed first; the same type reuses the
     * current player with stop and then start. currentMusic is set only after start succeeds, so a
     * failed change of track is tried again on the next call.
     */
    private void playMusic(int type) {
        if (!MainMIDlet.musicEnabled) {
            return;
        }
        try {
            if (currentMusic != type) {
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                    this.currentMusic = 0;
                }
 
                if (type == 1) {
                    midiStream = getClass().getResourceAsStream("/fire.mid");
                }
                if (type == 3) {
                    midiStream = getClass().getResourceAsStream("/supplay.mid");
                }
                if (type == 5) {
                    midiStream = getClass().getResourceAsStream("/loss.mid");
                }
                if (type == 2) {
                    midiStream = getClass().getResourceAsStream("/select.mid");
                }
                if (type == 4) {
                    midiStream = getClass().getResourceAsStream("/win.mid");
                }
 
                this.player = Manager.createPlayer(midiStream, "audio/midi");
                this.player.realize();
            }
            this.player.stop();
            this.player.start();
 
            this.currentMusic = type;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    void playSupplyMusic() {
        playMusic(3);
    }
 
    private void quit() {
        this.destroyApp(false);
    }
 
    public void run() {
        initGameScreens();
    }
 
    /**
     * Does nothing while screenState is already STATE_MENU. The 500 ms wait runs inside
     * synchronized(this) because Object.wait needs the monitor, and the loading screen stays
     * current until the screens are ready. The menu's state becomes 1 with or without
     * loadFromSavedRecords.
     */
    void startGame(boolean loadFromSavedRecords) {
        if (screenState != STATE_MENU) {
 
            LoadingScreen loading = new LoadingScreen();
 
            Display.getDisplay(this).setCurrent(loading);
            synchronized (this) {
                try {
                    this.wait(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            initGameScreens();
 
            missionScreen.loadImages();
            missionScreen.stop(false);
 
            menuCanvas.initResources();
            menuCanvas.savedRecords = null;
            if (loadFromSavedRecords) {
                menuCanvas.state = 1;
            } else {
                menuCanvas.state = 1;
            }
 
            // The loading screen is stopped before the menu thread starts and the menu becomes
            // current.
            loading.stop();
 
            menuCanvas.startThread();
            Display.getDisplay(this).setCurrent(menuCanvas);
            screenState = STATE_MENU;
        }
    }
 
    /**
     * Builds the screens on a new thread through run(); the guard in initGameScreens keeps a later
     * startGame from building them again.
     */
    void startBackgroundThread() {
        new Thread(this).start();
    }
 
    public void startApp() {
        // Images are loaded only while still null, since startApp runs again on every resume.
        if (null == selectedTileImage) {
            selectedTileImage = loadImage("/19.png");
        }
        if (null == tileImage) {
            tileImage = loadImage("/18.png");
        }
        if (null == bonusImage) {
            bonusImage = loadImage("/20.png");
        }
 
        if (STATE_MENU == lastScreenState && null != menuCanvas) {
            menuCanvas.startThread();
            Display.getDisplay(this).setCurrent(menuCanvas);
        } else if (STATE_MISSION == lastScreenState && null != missionScreen) {
            missionScreen.startThread();
            Display.getDisplay(this).setCurrent(missionScreen);
        } else {
            Display.getDisplay(this).setCurrent(new SplashCanvas());
        }
    }
 
    /**
     * Sets the menu state to 9 first. Record lists with fewer than two entries, or ones that
     * loadFromRecords rejects, go back to startGame(false). The menu thread is stopped and its
     * resources released before the mission screen takes over.
     */
    void startLevel(Vector recordLevelList) {
        menuCanvas.state = 9;
        if (recordLevelList.size() < 2) {
            startGame(false);
            return;
        }
        if (screenState != STATE_MISSION) {
            initGameScreens();
            menuCanvas.stopThread();
            menuCanvas.releaseResources();
 
            missionScreen.loadImages();
            if (missionScreen.loadFromRecords(recordLevelList)) {
                missionScreen.startThread();
                Display.getDisplay(this).setCurrent(missionScreen);
                screenState = STATE_MISSION;
            } else {
                startGame(false);
            }
        }
    }
 
    /**
     * Follows the same steps as startLevel, but picks the mission by id through startMission and
     * falls back to startGame(false) when that returns false. Nothing happens while screenState is
     * already STATE_MISSION.
     */
    void startLevelById(int lid) {
        if (screenState != STATE_MISSION) {
            initGameScreens();
            menuCanvas.state = 9;
            menuCanvas.stopThread();
            menuCanvas.releaseResources();
 
            missionScreen.loadImages();
            if (missionScreen.startMission(lid)) {
                missionScreen.startThread();
                Display.getDisplay(this).setCurrent(missionScreen);
                screenState = STATE_MISSION;
            } else {
                startGame(false);
            }
        }
    }
}
