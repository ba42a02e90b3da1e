/*
 * Runs one mission of a turn-based game on a hex map: it builds units and the map from mission
 * data or saved records, takes key input, advances a turn state machine, and draws everything into
 * an off-screen image. Key presses and soft commands only write `pending_key`; a separate game
 * thread started by `start` consumes it once per frame, after `update` has scrolled text and the
 * camera. The `state` field drives both `handleKey` and `paint`. A briefing leads to
 * `resume_state`, then round start (0), player one turn (1), enemy round start (2) and player two
 * turn (3) cycle until a win (4) or loss (5), with a menu (7), ending text (8) and loading (9)
 * besides. `loadImages` must run first, because mission setup and saving return false until assets
 * are loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MissionScreen extends BaseCanvas implements CommandListener, Runnable
{
  /**
   * Target length of one game-loop frame in milliseconds; `run` waits out whatever part of it
   * `update`, input handling and painting did not use.
   */
  private static int frameDelay = 120;
  /**
   * Volatile so that `stop`, called from another thread, is seen by the loop in `run`, which keeps
   * going only while this field still holds the running thread.
   */
  private volatile Thread _gameThread = null;

  private boolean _asset_loaded = false;
  /**
   * These constants give the numbers that `state`, `last_state` and `resume_state` hold, although
   * the code compares against the bare numbers.
   */
  private static final int STATE_PLAYER_ROUND_START = 0;
  private static final int STATE_PLAYER_ONE_TURN = 1;
  private static final int STATE_ENEMY_ROUND_START = 2;
  private static final int STATE_PLAYER_TWO_TURN = 3;
  private static final int STATE_WIN = 4;
  private static final int STATE_LOSS = 5;
  private static final int STATE_BRIEFING = 6;
  private static final int STATE_MENU = 7;
  private static final int STATE_ENDING = 8;
  private static final int STATE_LOADING = 9;
  /**
   * With side 1 the screen uses mission numbering, the round limit, campaign advance and the "Turn
   * to you"/"Monster" labels; with side 2 it shows Player 1/Player 2 labels and goes to loading
   * after any result.
   */
  int _side = 1;
  /**
   * Starts at 6, the briefing, and every mission setup sets it back to 6.
   */
  private int state = 6;
  private int _menu_idx = 0;
  /**
   * Menu rows are chosen by `_menu_idx` 0 to 2; `handleKey` treats row 0 as save-and-continue, row
   * 1 as save-then-load and row 2 as load without saving.
   */
  String[] _menuItems = { "Save game", "Save and leave", "Main menu" };
  private GameData game_data = new GameData();
  private Image heart_img;
  private Image shield_img;
  private Image[] img_tiles = null;
  private Image[] img_frames = null;
  private Image[] img_borders = null;
  private Image img_highlight;
  private Image[][] img_units = null;
  private int[][] map;
  AiPlayer team1 = new AiPlayer(1);
  AiPlayer team2 = null;
  /**
   * The team whose cursor, hint and action menu `paint` shows; `handleKey` switches it at each
   * round-start banner.
   */
  private AiPlayer activeTeam = team1;
  private Vector _units = new Vector();
  private int[] _round_limit;
  private boolean show_small_map = true;
  private boolean redraw_map = true;
  int difficulty = 1;
  private int cRound;
  private Image backImage = null;
  /**
   * Vertical offset of scrolled briefing or ending text inside the frame; it is reset to 128 when
   * text starts and lowered each frame until the text has passed.
   */
  int text_y = 128;
  private int last_state;
  String tutorial;
  String recordSuffix;
  /**
   * -100 means no key is waiting; 100 is the idle tick that `update` injects during turns, and
   * other values are key codes or the synthetic codes from `commandAction`.
   */
  private int pending_key = -100;
  private int _current_level;
  private Command cmdOK = null;
  private Command cmdCancel = null;
  private Command cmdExit = null;
  private int camera_x;
  private int camera_y;
  int textLength = 0;
  /**
   * State that the briefing hands over to when it is dismissed or has scrolled out; a saved game
   * keeps it in `save_data[2]`.
   */
  private int resume_state;

  /**
   * Turns soft commands into synthetic key codes in `pending_key`, so that commands and keys reach
   * the same state machine in `handleKey`. Exit yields -7 while the menu is open, which closes it,
   * and -6 otherwise, which opens it during a turn.
   */
  public void commandAction(Command c, Displayable s)
  {
    try
    {
      if (c == cmdOK) {
        pending_key = -5;
      }
      else if (c == cmdCancel) {
        pending_key = -7;
      }
      else if (c == cmdExit)
      {
        if (this.state == 7)
          pending_key = -7;
        else
          pending_key = -6;
      }
    }
    catch (Exception e) {
    }
  }

  public MissionScreen() {
    // Save header layout: index 0 mission number, 1 round counter, 2 state to resume, 3 unit
    // count; it starts at mission 1, round 1.
    this.save_data = new byte[] { 1, 1, 0, 0 };

    this.cmdOK = new Command("OK", Command.OK, 2);
    this.cmdCancel = new Command("Cancel", Command.OK, 2);
    this.cmdExit = new Command("Quit", Command.BACK, 2);
    setCommandListener(this);
  }

  public synchronized void start()
  {
    isIdle();

    startThread();
  }

  /**
   * Builds a fresh second team for each mission, with side 0 when `_side` is 1 and side 2
   * otherwise, so no state carries over between missions.
   */
  private void resetEnemyTeam() {
    if (this._side == 1) this.team2 = new AiPlayer(0); else
      this.team2 = new AiPlayer(2);
  }

  /**
   * Finds the top-left tile of the 8x8 block drawn around the camera, backed off by one tile to
   * cover partly visible edges and clamped so the block stays on the map. Example: camera (70, 95)
   * gives column 70/23 = 3 and row (95 - 15)/30 = 2, which become (2, 1). On a map 10 columns
   * wide, column 4 would be pulled back to 2. On a map narrower than 8 the result goes negative,
   * and `paint` skips those tiles.
   */
  private int[] getViewportTile()
  {
    int[] tile = new int[2];

    tile[0] = (this.camera_x / 23);
    tile[1] = ((this.camera_y - tile[0] % 2 * 15) / 30);

    if (tile[0] > 0)
    {
      tile[0] -= 1;
    }
    if (tile[1] > 0) {
      tile[1] -= 1;
    }
    if (tile[0] + 8 > this.map[0].length) {
      tile[0] = (this.map[0].length - 8);
    }
    if (tile[1] + 8 > this.map.length) {
      tile[1] = (this.map.length - 8);
    }
    return tile;
  }

  byte[] save_data;

  // odd columns of the hex grid sit half a tile lower
  static int tileToPixelY(int x, int y)
  {
    // Example: column 3, row 2 gives 60 + 15 = 75.
    return y * 30 + x % 2 * 15;
  }

  /**
   * Restores a saved mission from records in the order `saveGame` writes them: element 0 is the
   * header and each later element is one unit's bytes. A unit type below 3 joins team1 and any
   * other type joins team2. The map, round limits and text are looked up from the mission number
   * in header byte 0, and header byte 2 becomes the state entered after the briefing.
   */
  boolean loadFromRecords(Vector vec) {
    if (!this._asset_loaded) {
      return false;
    }

    this.redraw_map = true;

    this._units.removeAllElements();

    resetEnemyTeam();

    for (int i = 1; i < vec.size(); i++) {
      Unit u = null;
      byte[] rec = (byte[])vec.elementAt(i);

      if (rec[0] < 3)
        u = new Unit(rec[0], this.team1);
      else {
        u = new Unit(rec[0], this.team2);
      }
      u.load(rec);
      u.save();
      this._units.addElement(u);
    }

    byte[] data = (byte[])vec.elementAt(0);

    this.map = this.game_data.getMap(data[0]);

    this._round_limit = GameData.getRoundLimits(data[0]);

    this.tutorial = this.game_data.getText(data[0]);

    this.team1.bind(this._units, this.map, this._round_limit);

    this.team2.bind(this._units, this.map, this._round_limit);

    this.save_data = data;
    this.state = 6;
    this.text_y = 128;
    this.resume_state = data[2];

    this.team1.phase = 0;
    this.team2.phase = 0;
    this.camera_x = 0;
    this.camera_y = 0;

    // Removes OK, Cancel and Exit before adding all three again, so the command set is the same
    // whichever path led here.
    updateCommands(true);

    addCommand(this.cmdExit);
    addCommand(this.cmdOK);
    addCommand(this.cmdCancel);

    if (this.team1.side != 0)
      this.team1.resetSelection();

    if (this.team2.side != 0)
      this.team2.resetSelection();

    return true;
  }

  /**
   * Sets up a mission from its static data and resets the header to round 1 with resume state 0,
   * so play starts at player one's round banner once the briefing ends. Every unit is placed with
   * `setState` and then has `save()` called before it joins the shared list that both teams are
   * bound to.
   */
  boolean startMission(int nMission)
  {
    if (!this._asset_loaded) {
      return false;
    }

    this.redraw_map = true;

    this._units.removeAllElements();

    resetEnemyTeam();

    int[][] unit_data = this.game_data.getUnits(nMission);
    for (int i = 0; i < unit_data.length; i++) {
      Unit u = null;

      if (unit_data[i][0] < 3)
        u = new Unit(unit_data[i][0], this.team1);
      else {
        u = new Unit(unit_data[i][0], this.team2);
      }
      u.setState(unit_data[i][2], unit_data[i][3], unit_data[i][4], unit_data[i][5], unit_data[i][6], unit_data[i][7]);

      u.save();
      this._units.addElement(u);
    }

    this.map = this.game_data.getMap(nMission);
    this._round_limit = GameData.getRoundLimits(nMission);
    this.tutorial = this.game_data.getText(nMission);

    this.team1.bind(this._units, this.map, this._round_limit);

    this.team2.bind(this._units, this.map, this._round_limit);

    this.save_data[0] = ((byte)nMission);
    this.save_data[1] = 1;
    this.state = 6;
    this.text_y = 128;
    this.resume_state = 0;
    this.save_data[2] = 0;

    this.team1.phase = 0;
    this.team2.phase = 0;
    this.camera_x = 0;
    this.camera_y = 0;

    updateCommands(true);

    addCommand(this.cmdExit);
    addCommand(this.cmdOK);
    addCommand(this.cmdCancel);

    if (this.team1.side != 0)
      this.team1.resetSelection();

    if (this.team2.side != 0)
      this.team2.resetSelection();

    return true;
  }

  /**
   * Marks every unit ready again when a side's turn ends, and calls `save()` on each.
   */
  private void refreshUnits() {
    for (int i = 0; i < this._units.size(); i++) {
      Unit u = (Unit)this._units.elementAt(i);
      u.ready = true;
      u.save();
    }
  }

  boolean isIdle() {
    if (this._asset_loaded) {
    }

    return false;
  }

  /**
   * Loads all sprites once; the flag guards against reloading and gates mission setup. Unit
   * sprites are 6 types by 6 frames, named by type plus 11 and frame plus 1, and indexed in
   * `paint` as `[unitType][facing]`. `backImage` is the 128x127 off-screen buffer every frame is
   * drawn into.
   */
  void loadImages()
  {
    if (this._asset_loaded) {
      return;
    }

    int i = 0;

    this.img_tiles = new Image[14];

    for (i = 0; i < 14; i++) {
      this.img_tiles[i] = MainMIDlet.loadImage(new StringBuffer().append("/5_").append(i + 1).append(".png").toString());
    }
    this.img_highlight = MainMIDlet.loadImage("/6.png");

    this.img_frames = new Image[4];
    this.img_frames[0] = MainMIDlet.loadImage("/3.png");

    this.img_frames[1] = MainMIDlet.loadImage("/3_90.png");

    this.img_frames[2] = MainMIDlet.loadImage("/3_180.png");

    this.img_frames[3] = MainMIDlet.loadImage("/3_270.png");


    this.img_borders = new Image[4];
    this.img_borders[0] = MainMIDlet.loadImage("/4.png");

    this.img_borders[1] = MainMIDlet.loadImage("/4_90.png");

    this.img_borders[2] = MainMIDlet.loadImage("/4_180.png");

    this.img_borders[3] = MainMIDlet.loadImage("/4_270.png");

    this.backImage = Image.createImage(127 + 1, 127);

    this.heart_img = MainMIDlet.loadImage("/8.png");

    this.shield_img = MainMIDlet.loadImage("/10.png");

    this.img_units = new Image[6][];

    for (int type = 0; type < 6; type++)
    {
      this.img_units[type] = new Image[6];
      for (int frame = 0; frame < 6; frame++) {
        this.img_units[type][frame] = MainMIDlet.loadImage(new StringBuffer().append("/").append(11 + type).append("_").append(frame + 1).append(".png").toString());
      }
    }
    this._asset_loaded = true;
  }

  private boolean isReady()
  {
    return true;
  }

  /**
   * Accepts tiles from the viewport corner up to 8 tiles past it inclusive, so units on the edge
   * one tile past the drawn block are still drawn.
   */
  private boolean isInView(int x, int y)
  {
    int[] view = getViewportTile();

    if ((x < view[0]) || (x > view[0] + 8) || (y < view[1]) || (y > view[1] + 8))
    {
      return false;
    }
    return true;
  }

  public void keyPressed(int keyCode)
  {
    try
    {
      // These codes are dropped here and reach the game only through `commandAction`, so a soft
      // key is not handled twice.
      if ((keyCode == -6) || (keyCode == -7))
      {
        return;
      }

      this.pending_key = keyCode;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Applies one key, or the idle tick 100, to the state machine and returns the key it acted on;
   * `run` clears `pending_key` only if it still equals that value, so a key written during
   * handling is kept for the next frame. Codes 49, 50, 53 and 56 are the MIDP number keys 1, 2, 5
   * and 8.
   */
  public int handleKey(int key)
  {
    try
    {
      if (!this._asset_loaded) {
        return key;
      }

      if (key == -10) {
        key = -6;
      }

      // Outside the two turn states, navigation and confirm keys play the select sound; during
      // turns the team's own handling deals with feedback.
      if ((this.state != 3) && (this.state != 1) && ((key == -2) || (key == -1) || (key == 50) || (key == 56) || (key == 53) || (key == -6) || (key == -5) || (key == -7)))
      {
        MainMIDlet.instance.playSelectMusic();
      }

      if (((this.state == 1) || (this.state == 3)) && (key == 49))
      {
        this.show_small_map = (!this.show_small_map);
        return key;
      }

      // Remembers the turn state so the menu can return to it.
      if (((this.state == 1) || (this.state == 3)) && (key == -6))
      {
        this._menu_idx = 0;
        this.last_state = this.state;
        this.state = 7;
        return key;
      }

      switch (this.state)
      {
      case 6:
        // Down keys raise the text by 16 px and up keys lower it by 20 px, on top of the 8 px per
        // frame auto-scroll done in `update`.
        if ((key == -2) || (key == 56))
          this.text_y -= 16;
        else if ((key == -1) || (key == 50))
          this.text_y += 20;
        else if ((key == -6) || (key == -7) || (key == -5))
        {
          this.state = this.resume_state;
        }break;
      case 7:
        // Moving up adds 2 modulo 3, which steps back one row with wraparound: from row 0 it gives
        // row 2.
        if ((key == 50) || (key == -1))
          this._menu_idx = ((this._menu_idx + 2) % 3);
        else if ((key == 56) || (key == -2))
          this._menu_idx = ((this._menu_idx + 1) % 3);
        else if (key == -7)
          this.state = this.last_state;
        else
          if ((key == 53) || (key == -6) || (key == -5))
          {
            if (this._menu_idx == 0)
            {
              this.state = this.last_state;
              saveGame();
              this._menu_idx = 0;
            }
            else {
              this.state = this.last_state;
              if (this._menu_idx == 1)
              {
                saveGame();
              }
              this._menu_idx = 0;
              this.state = 9;
              updateCommands(false);
            }
          }break;
      case 9:
        break;
      case 8:
        this.text_y -= 16;
        break;
      case 1:
        // Victory is checked before defeat, and the check runs on every idle tick, so a side wiped
        // out during the turn ends the mission at once.
        if (this.team2.isDefeated())
        {
          MainMIDlet.instance.playResultMusic(false);
          this.state = 4;
        }
        else if (this.team1.isDefeated())
        {
          MainMIDlet.instance.playResultMusic(true);
          this.state = 5;
        }
        else
        {
          // When player one's turn ends the state is copied into the header so that a save made
          // now resumes at the enemy round banner.
          if (this.team1.isTurnOver())
          {
            if (this.team1.isDefeated())
            {
              MainMIDlet.instance.playResultMusic(true);
              this.state = 5;
              refreshUnits();
              this.save_data[2] = ((byte)this.state);
            }
            else {
              this.state = 2;
              refreshUnits();
              this.save_data[2] = ((byte)this.state);
            }
          }
          else
          {
            this.team1.handleKey(key);
          }
        }break;
      case 3:
        if (this.team2.isDefeated())
        {
          MainMIDlet.instance.playResultMusic(false);
          this.state = 4;
        }
        else if (this.team1.isDefeated())
        {
          MainMIDlet.instance.playResultMusic(true);
          this.state = 5;
        }
        else
        {
          if (this.team2.isTurnOver())
          {
            // The round counter advances only after the second side's turn, so one round is one
            // turn for each side.
            this.save_data[1] = ((byte)(this.save_data[1] + 1));

            if (this.team2.isDefeated())
            {
              MainMIDlet.instance.playResultMusic(false);
              this.state = 4;
              refreshUnits();
              this.save_data[2] = ((byte)this.state);
            }
            else if ((this._side == 1) && (this.save_data[1] > this._round_limit[1]))
            {
              // With side 1, exceeding the round limit is a loss. Example: with `_round_limit[1]`
              // of 12, the counter becomes 13 after the twelfth enemy turn, and 13 > 12 ends the
              // mission.
              MainMIDlet.instance.playResultMusic(true);
              this.state = 5;
              refreshUnits();
              this.save_data[2] = ((byte)this.state);
            }
            else {
              this.state = 0;
              refreshUnits();
              this.save_data[2] = ((byte)this.state);
            }
          }
          else
          {
            this.team2.handleKey(key);
          }
        }break;
      case 2:
        // Round banners wait for a real key, because `update` injects the idle tick 100 only
        // during turns; the key then activates the next team, rebinds it to the shared units and
        // map, and sets its focused unit's state to 1.
        if (key != 100)
        {
          this.activeTeam = this.team2;
          this.activeTeam.bind(this._units, this.map, this._round_limit);

          this.activeTeam.focusedUnit.state = 1;
          this.state = 3;
        }
        break;
      case 0:
        if (key != 100)
        {
          this.activeTeam = this.team1;
          this.activeTeam.bind(this._units, this.map, this._round_limit);

          this.activeTeam.focusedUnit.state = 1;
          this.state = 1;
        }
        break;
      case 4:
        if (key != 100)
        {
          if (this._side == 2) {
            this.state = 9;
            updateCommands(false);
          }
          else {
            // Winning advances the campaign: reaching mission 11 shows the ending text (text id
            // 100) in state 8 instead of starting a new mission.
            this.save_data[0] = ((byte)(this.save_data[0] + 1));

            if (this.save_data[0] == 11)
            {
              this.tutorial = this.game_data.getText(100);
              this.text_y = 128;
              this.state = 8;
            }
            else {
              startMission(this.save_data[0]);
            }
          }
        }break;
      case 5:
        if (key != 100)
        {
          this.state = 9;
          updateCommands(false);
        }
        break;
      default:
        break;
      }

      repaint();
      return key;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return key;
    }
  }

  /**
   * Draws the frame into `backImage`, translated by the camera so that map drawing uses world
   * pixels, while HUD elements add `cx`/`cy` to stay fixed on screen; the buffer is copied to the
   * display at the end. Clip rectangles are also in world pixels, which is why each overlay resets
   * the clip to the camera's 128x128 view.
   */
  public void paint(Graphics g) {
    int cx = this.camera_x;
    int cy = this.camera_y;
    try
    {
      if ((!this._asset_loaded) || (null == this.backImage))
        return;
      Graphics _g = this.backImage.getGraphics();
      if (9 == this.state) {
        _g.setColor(255, 255, 255);
        _g.fillRect(0, 0, 176, 208);
        _g.setColor(0, 0, 0);
        _g.drawString("Loading...", 64, 64, 1 | 0x40);

        g.drawImage(this.backImage, 0, 0, 20);
        return;
      }

      _g.translate(-cx, -cy);

      _g.setFont(Font.getFont(0, 0, 8));

      if (8 != this.state) {
        // The map is redrawn every frame in turn and banner states, and in other states outside
        // the briefing and menu only when `redraw_map` is set, which the mission setup routines
        // do.
        if ((this.state == 1) || (this.state == 3) || ((this.state != 6) && (this.state != 7) && (this.redraw_map)) || (this.state == 0) || (this.state == 2) || (this.state == 4) || (this.state == 5))
        {
          this.redraw_map = false;

          _g.setColor(190, 159, 64);
          _g.fillRect(cx, cy, 128, 128);
          int[] view = getViewportTile();
          int x;
          // Columns sit 23 px apart while each tile image is clipped to 32x30, so neighbouring hex
          // tiles overlap horizontally.
          for (int y = view[1]; y < view[1] + 8; y++)
            for (x = view[0]; x < view[0] + 8; x++)
              if (y < 0) break;
              else if ((y >= this.map.length) || (x < 0) || (x >= this.map[0].length) || (y < 0) || (y >= this.map.length)) {
                continue;
              }
              else
              {
                _g.setClip(x * 23, tileToPixelY(x, y), 32, 30);

                _g.drawImage(this.img_tiles[this.map[y][x]], x * 23, tileToPixelY(x, y), 20);
              }
          Vector reachableTiles;

          // Reachable tiles and the cursor are shown for team1 in state 1, and for team2 in state
          // 3 only when its side is 2.
          if (this.state == 1) {
            reachableTiles = this.team1.reachableTiles;
          }
          else if ((this.state == 3) && (this.team2.side == 2))
            reachableTiles = this.team2.reachableTiles;
          else {
            reachableTiles = null;
          }

          if (reachableTiles != null)
          {
            _g.setClip(cx, cy, 128, 128);

            for (int i = 0; i < reachableTiles.size(); i++)
            {
              int[][] tilePos = (int[][])reachableTiles.elementAt(i);

              MainMIDlet.instance.drawIcon(_g, tilePos[0][0] * 23, tileToPixelY(tilePos[0][0], tilePos[0][1]), true, 1090453660);
            }

          }

          if ((this.state == 1) || ((this.state == 3) && (this.team2.side == 2)))
          {
            int dx = 0;
            int dy = 0;

            if (this.state == 1) {
              dx = this.team1.cursorX;
              dy = this.team1.cursorY;
            } else if ((this.state == 3) && (this.team2.side == 2)) {
              dx = this.team2.cursorX;
              dy = this.team2.cursorY;
            }

            _g.setClip(cx, cy, 128, 128);
            MainMIDlet.instance.drawIcon(_g, dx * 23, tileToPixelY(dx, dy), false, -16724954);

            // The cursor icon is drawn twice, 1 px apart, which thickens its outline.
            MainMIDlet.instance.drawIcon(_g, dx * 23 + 1, tileToPixelY(dx, dy), false, -16724954);
          }

          for (int i2 = 0; i2 < this._units.size(); i2++) {
            Unit u = (Unit)this._units.elementAt(i2);
            if (!isInView(u.tileX, u.tileY))
              continue;
            // Each unit type modulo 3 has its own pixel nudge: remainder 0 moves right 3 and down
            // 1, remainder 1 left 3 and down 2, remainder 2 up 2, on top of the unit's animation
            // offsets.
            if (u.unitType % 3 == 0) {
              _g.setClip(u.tileX * 23 + u.offsetX + 3, tileToPixelY(u.tileX, u.tileY) + u.offsetY + 1, u.frameWidth, u.frameHeight);

              _g.drawImage(this.img_units[u.unitType][u.facing], u.tileX * 23 + u.offsetX + 3, tileToPixelY(u.tileX, u.tileY) + u.offsetY + 1, 20);
            }
            else if (u.unitType % 3 == 1) {
              _g.setClip(u.tileX * 23 - 3 + u.offsetX, tileToPixelY(u.tileX, u.tileY) + u.offsetY + 2, u.frameWidth, u.frameHeight);

              _g.drawImage(this.img_units[u.unitType][u.facing], u.tileX * 23 - 3 + u.offsetX, tileToPixelY(u.tileX, u.tileY) + u.offsetY + 2, 20);
            }
            else if (u.unitType % 3 == 2) {
              _g.setClip(u.tileX * 23 + u.offsetX, tileToPixelY(u.tileX, u.tileY) + u.offsetY - 2, u.frameWidth, u.frameHeight);

              _g.drawImage(this.img_units[u.unitType][u.facing], u.tileX * 23 + u.offsetX, tileToPixelY(u.tileX, u.tileY) + u.offsetY - 2, 20);
            }

            // Units that have already acted this turn get a dark overlay until `refreshUnits`
            // marks them ready again.
            if (!u.ready) {
              _g.setClip(cx, cy, 128, 128);
              MainMIDlet.instance.drawIcon(_g, u.tileX * 23, tileToPixelY(u.tileX, u.tileY), true, 1610612736);
            }

            if (u.state == 4) {
              _g.setClip(u.tileX * 23 + 4, tileToPixelY(u.tileX, u.tileY) + 3, 16, 16);

              // The heart and shield images are vertical strips of 16 px frames; the 16x16 clip
              // shows one, picked by `tick / 10`. Example: tick 25 shifts the image up 32 px and
              // shows the third frame.
              _g.drawImage(this.heart_img, u.tileX * 23 + 4, tileToPixelY(u.tileX, u.tileY) + 3 - u.tick / 10 * 16, 20);
            }
            else
            {
              // Any state other than 4 or 6 skips the rest of this unit here.
              if (u.state != 6)
                continue;
              _g.setClip(u.tileX * 23 + 4, tileToPixelY(u.tileX, u.tileY) + 3, 16, 16);
              _g.drawImage(this.shield_img, u.tileX * 23 + 4, tileToPixelY(u.tileX, u.tileY) + 3 - u.tick / 10 * 16, 20);
            }
          }

          for (int i2 = 0; i2 < this._units.size(); i2++) {
            Unit u = (Unit)this._units.elementAt(i2);
            // A unit in state 2 shows the action menu: used actions, per `turnFlags`, are
            // darkened, the current `turnIndex` gets a green marker, and its label is written in
            // the top HUD.
            if (u.state == 2) {
              int x_pos = u.tileX * 23;
              int y_pos = tileToPixelY(u.tileX, u.tileY);

              _g.setClip(cx, cy, 128, 128);
              _g.drawImage(this.img_highlight, x_pos, y_pos, 20);

              for (int i = 0; i < 3; i++) {
                if (this.activeTeam.turnFlags[i] != 1)
                  continue;
                MainMIDlet.instance.drawPanel(_g, x_pos, y_pos + 8 * i, 8, 8, true, 1610612736);
              }

              MainMIDlet.instance.drawPanel(_g, x_pos, y_pos + 8 * this.activeTeam.turnIndex, 8, 8, false, -16711936);

              String s = null;
              if (this.activeTeam.turnIndex == 0)
                s = "Attack";
              else if (this.activeTeam.turnIndex == 1)
                s = "Replenish";
              else if (this.activeTeam.turnIndex == 2) {
                s = "Rest";
              }
              _g.setClip(cx, cy, 128, 128);
              _g.setFont(Font.getFont(0, 0, 8));
              _g.setColor(255, 255, 255);
              _g.drawString(s, cx + 100, cy + 12, 1 | 0x40);
            }

            if ((this.activeTeam != null) && 
              (this.activeTeam.phase == 1) && 
              (this.activeTeam.hint != null)) {
              _g.setClip(cx, cy, 128, 128);
              _g.setFont(Font.getFont(0, 0, 8));
              _g.setColor(255, 255, 255);
              _g.drawString(this.activeTeam.hint, cx + 110, cy + 12, 1 | 0x40);
            }

            // Units in state 1 or 7 get a health bar: black up to the type's maximum hp divided by
            // 5, then red up to current hp divided by 5, so 40 hp is 8 px. On the last map column
            // the bar moves 33 px left to stay over the map.
            if ((u.state == 1) || (u.state == 7))
            {
              _g.setClip(cx, cy, 128, 128);

              _g.setColor(0, 0, 0);
              int barDx = 0;
              int barDy = 0;
              if (u.tileX == this.map[0].length - 1)
              {
                barDx = -33;
                barDy = 0;
              }
              _g.fillRect(u.tileX * 23 + 24 + barDx, tileToPixelY(u.tileX, u.tileY) + barDy + 4, GameData.hitPoints[u.unitType] / 5, 3);

              _g.setColor(255, 0, 0);
              _g.fillRect(u.tileX * 23 + 24 + barDx, tileToPixelY(u.tileX, u.tileY) + barDy + 4, u.hp / 5, 3);

              // The replenish count is shown only when no team is active or the active team's
              // phase is not 1, since phase 1 uses that HUD space for the hint.
              if ((this.activeTeam == null) || (this.activeTeam.phase == 1)) continue;
              _g.setClip(cx, cy, 128, 128);
              _g.setFont(Font.getFont(0, 0, 8));
              _g.setColor(255, 255, 255);
              _g.drawString(new StringBuffer().append("Replenish: ").append(u.ammo).append("").toString(), cx + 80, cy + 12, 1 | 0x40);
            }

          }

          // The minimap draws each tile as 3 px and lowers odd columns by 1 px, the same half-tile
          // stagger as the big map. The viewport box follows the camera scaled by 1/8 horizontally
          // and 1/10 vertically, and the clip is widened to the whole world plus one tile so the
          // overlay is not cut by earlier clips.
          if (this.show_small_map)
          {
            int w = 23 * this.map[0].length + 23;
            int h = 30 * this.map.length + 30;

            _g.setClip(0, 0, w, h);
            int map_width = this.map[0].length * 3 + 1;
            int map_height = this.map.length * 3 + 2;

            _g.setColor(0, 0, 0);
            _g.fillRect(cx, cy, map_width, map_height);

            int screen_w = 8;
            int screen_h = 6;

            _g.setColor(255, 255, 255);
            _g.drawRect(cx + 1 + 1 + cx / 8, cy + 1 + 1 + cy / 10, screen_w * 2 - 1, screen_h * 2 - 1);

            for (int i2 = 0; i2 < this._units.size(); i2++) {
              Unit u = (Unit)this._units.elementAt(i2);

              // Units with negative hp or in state 5 are left off the minimap; type below 3 is
              // drawn red and the rest blue, the same type split used to assign teams.
              if ((u.hp < 0) || (u.state == 5)) continue;
              if (u.unitType < 3)
                _g.setColor(255, 0, 0);
              else {
                _g.setColor(0, 0, 255);
              }
              _g.fillRect(cx + 1 + u.tileX * 3, cy + 1 + u.tileX % 2 + u.tileY * 3, 2, 2);
            }
          }
        }
      }

      // The briefing is also drawn behind the menu when the menu was opened from it. `textLength`
      // is stored from the wrapped text so `update` knows when the scroll has passed all of it.
      if ((this.state == 6) || ((this.state == 7) && (this.last_state == 6)))
      {
        _g.setFont(Font.getFont(0, 0, 8));

        MainMIDlet.drawImageFrame(_g, this.img_frames, this.img_borders, cx, cy, 127, 127);

        _g.setClip(cx + 3, cy + 10, 122, 108);

        _g.setColor(255, 255, 255);

        if (this._side == 1) {
          _g.drawString(new StringBuffer().append("Mission ").append(this.save_data[0]).toString(), cx + 63, cy + this.text_y - 18, 1 | 0x40);
        }

        this.textLength = MainMIDlet.drawWrappedText(_g, this.tutorial, '*', cx + 8, cy + this.text_y, 18);
      }

      // Banner text depends on state and side; after the last mission, mission 10, `isWin` is
      // cleared so the cup is not drawn over the final congratulation.
      if ((this.state == 0) || (this.state == 2) || (this.state == 4) || (this.state == 5))
      {
        boolean isWin = true;

        _g.setClip(cx, cy, 128, 128);

        MainMIDlet.drawImageFrame(_g, this.img_frames, this.img_borders, cx + 13, cy + 35, 100, 65);

        String text1 = new String();
        String text2 = new String();

        if (this.state == 0) {
          if (this._side == 1) {
            text1 = new StringBuffer().append("Round ").append(this.save_data[1]).toString();
            text2 = "Turn to you";
          }
          else {
            text1 = new StringBuffer().append("Round ").append(this.save_data[1]).toString();
            text2 = "Player 1";
          }
        }
        else if (this.state == 2) {
          if (this._side == 1) {
            text1 = new StringBuffer().append("Round ").append(this.save_data[1]).toString();
            text2 = "Turn to Monster";
          }
          else {
            text1 = new StringBuffer().append("Round ").append(this.save_data[1]).toString();
            text2 = "Player 2";
          }

        }
        else if (this.state == 4) {
          if (this._side == 1)
          {
            if (this.save_data[0] == 10) {
              text1 = "Congratulation!";
              text2 = "Missions finished";
              isWin = false;
            }
            else {
              text1 = "Our side";
              text2 = "Win";
            }
          }
          else {
            text1 = "Player 1";
            text2 = "Win";
          }

        }
        else if (this.state == 5) {
          if (this._side == 1) {
            text1 = "Our side";
            text2 = "Loss";
          } else {
            text1 = "Player 2";
            text2 = "Win";
          }

        }

        // With side 2 either result has a winner and gets the cup; with side 1 only a win does,
        // and a loss shows the skull. These images are loaded again on every frame the banner is
        // drawn.
        if (((this._side == 2) && ((this.state == 4) || (this.state == 5))) || ((this._side == 1) && (this.state == 4)))
        {
          if (isWin)
          {
            Image img_cup = MainMIDlet.loadImage("/2.png");
            _g.drawImage(img_cup, cx + 30 - 8, cy + 52, 20);
          }

        }
        else if ((this._side == 1) && (this.state == 5))
        {
          Image img_skull = MainMIDlet.loadImage("/17.png");
          _g.drawImage(img_skull, cx + 30 - 8, cy + 52, 20);
        }

        _g.setColor(255, 255, 255);

        _g.drawString(text1, cx + 63, cy + 45 + 5, 17 | 0x10);

        _g.setFont(Font.getFont(0, 0, 8));

        _g.drawString(text2, cx + 63, cy + 62 + 5, 17 | 0x10);
      }

      if (this.state == 7) {
        _g.setFont(Font.getFont(0, 0, 8));

        MainMIDlet.drawImageFrame(_g, this.img_frames, this.img_borders, cx + 13, cy + 35, 100, 65);

        _g.setColor(255, 255, 255);

        // Draws every row in white, then draws the selected row again in red over it.
        for (int i = 0; i < this._menuItems.length; i++)
          _g.drawString(this._menuItems[i], cx + 63, cy + 57 + i * 14, 1 | 0x40);
        _g.setColor(255, 0, 0);
        _g.drawString(this._menuItems[this._menu_idx], cx + 63, cy + 57 + this._menu_idx * 14, 1 | 0x40);

        _g.setClip(cx, cy, 128, 128);
        _g.setColor(255, 255, 255);
      }

      if (this.state == 8) {
        _g.setFont(Font.getFont(0, 0, 8));

        MainMIDlet.drawImageFrame(_g, this.img_frames, this.img_borders, cx, cy, 127, 127);

        _g.setClip(cx + 3, cy + 10, 122, 108);

        _g.setColor(255, 255, 255);

        this.textLength = MainMIDlet.drawWrappedText(_g, this.tutorial, '*', cx + 8, cy + this.text_y, 18);
      }

      g.drawImage(this.backImage, 0, 0, 20);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops every image, the map, units and text so memory can be reclaimed, and clears the loaded
   * flag; a mission needs `loadImages` again before it can start.
   */
  synchronized void unloadAssets()
  {
    if (this._asset_loaded) {
      this.img_tiles = null;
      this.img_highlight = null;
      this.img_frames = null;
      this.img_borders = null;

      this.heart_img = null;
      this.shield_img = null;
      this.img_units = null;
      this._units.removeAllElements();

      this.map = null;
      this._round_limit = null;

      this.tutorial = null;

      this.backImage = null;

      System.gc();

      this._asset_loaded = false;
    }
    updateCommands(false);
  }

  /**
   * Always removes OK and Cancel; passing true also removes Exit, which mission setup then adds
   * back together with the others.
   */
  private void updateCommands(boolean inuse)
  {
    removeCommand(this.cmdOK);
    removeCommand(this.cmdCancel);
    if (inuse)
      removeCommand(this.cmdExit);
  }

  /**
   * Game loop: each frame runs `update`, handles at most one pending key, paints synchronously,
   * and then waits out the rest of `frameDelay`. Example: if the work took 45 ms, it waits 75 ms.
   * Exceptions are printed and the loop carries on; it ends only when `stop` clears `_gameThread`
   * or another thread replaces it.
   */
  public void run()
  {
    Thread thisThread = Thread.currentThread();
    while (thisThread == this._gameThread)
      try {
        long ts = System.currentTimeMillis();

        update();

        if (-100 != this.pending_key) {
          int k = handleKey(this.pending_key);
          if (this.pending_key == k) {
            this.pending_key = -100;
          }
        }
        repaint();
        serviceRepaints();

        synchronized (this) {
          // In the loading state the loop pauses 200 ms so the "Loading..." frame stays visible,
          // then asks the MIDlet to start the game with false.
          if (9 == this.state)
          {
            wait(200L);

            MainMIDlet.instance.startGame(false); } 
        }
        ts = System.currentTimeMillis() - ts;
        if (ts < frameDelay)
          synchronized (this) {
            wait(frameDelay - ts);
          }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  /**
   * Rewrites the whole store named by the side digit plus `recordSuffix`: it deletes the store,
   * which prints an exception if none exists, then adds the header and one record per unit in list
   * order, which is the order `loadFromRecords` expects. Header byte 3 is set to the unit count
   * first. The method returns false on every path.
   */
  private boolean saveGame()
  {
    if (!this._asset_loaded)
      return false;

    String storeName = String.valueOf(this._side) + this.recordSuffix;
    try
    {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);

      this.save_data[3] = ((byte)this._units.size());

      rs.addRecord(this.save_data, 0, this.save_data.length);

      for (int i = 0; i < this._units.size(); i++) {
        Unit unit = (Unit)this._units.elementAt(i);
        rs.addRecord(unit.stateBytes, 0, unit.stateBytes.length);
      }
      rs.closeRecordStore();
    } catch (RecordStoreException rse) {
      rse.printStackTrace();
    }
    return false;
  }

  /**
   * Moves the camera in 30 px jumps once the target comes within 5 px of the view edge, then
   * clamps it. Example: target x 100 with the camera at 0 gives 100 + 32 > 123, so the camera
   * moves to 30. On a 10-column map the right clamp gives 10 * 23 + 8 - 126 = 112, and the left
   * and top limits are -2.
   */
  private void scrollCamera(int pixelX, int pixelY) {
    int diffx = 30;
    int diffy = 30;

    if (pixelX - this.camera_x < 5) {
      this.camera_x -= diffx;
      if (this.camera_x < -2)
        this.camera_x = -2;
    }
    else if (pixelX + 32 - this.camera_x > 128 - 5) {
      this.camera_x += diffx;

      if (this.camera_x + 128 > this.map[0].length * 23 + 8) {
        this.camera_x = (this.map[0].length * 23 + 8 - 126);
      }

    }

    if (pixelY - this.camera_y < 5) {
      this.camera_y -= diffy;
      if (this.camera_y < -2)
        this.camera_y = -2;
    }
    else if (pixelY + 30 - this.camera_y > 128 - 5) {
      this.camera_y += diffy;

      // The bottom clamp uses map height * 30 - 111 as the camera position once the view passes
      // map height * 30 + 15.
      if (this.camera_y + 128 > this.map.length * 30 + 15) {
        this.camera_y = (this.map.length * 30 - 111);
      }

    }
  }

  public synchronized void startThread() {
    this._gameThread = new Thread(this);
    this._gameThread.start();
  }

  public synchronized void stop(boolean needSave)
  {
    if (needSave) {
      saveGame();
    }

    this._gameThread = null;
  }

  /**
   * Per-frame work done before input: camera follow, auto-scrolling text, and idle ticks. The
   * camera follows team1's cursor in states 1 and 2 and team2's in states 3 and 0, but it scrolls
   * only in states 1, 3, 8 and 9, and in states 8 and 9 the target stays at (0, 0).
   */
  private void update() {
    try {
      int lookat_x = 0;
      int lookat_y = 0;

      if ((this.state == 1) || (this.state == 2))
      {
        lookat_x = this.team1.getCursorX();
        lookat_y = this.team1.getCursorY();
      }
      else if ((this.state == 3) || (this.state == 0)) {
        lookat_x = this.team2.getCursorX();
        lookat_y = this.team2.getCursorY();
      }

      if ((this.state != 4) && (this.state != 0) && (this.state != 2) && (this.state != 5) && (this.state != 6) && (this.state != 7))
      {
        scrollCamera(lookat_x * 23, tileToPixelY(lookat_x, lookat_y));
      }

      // The briefing scrolls 8 px per frame and ends 88 px after its text has passed. Example:
      // with `textLength` 200 it ends once `text_y` drops below -288, about 53 frames after
      // starting at 128.
      if (this.state == 6) {
        this.text_y -= 8;
        if (this.text_y < -this.textLength - 48 - 40)
          this.state = this.resume_state; 
      }
      else {
        // during a turn, key code 100 is fed as an idle tick to the active side
        if ((this.state == 1) || (this.state == 3))
        {
          // When the active side is nonzero and its phase is not 2, 5, 8 or 10, the tick fills in
          // only when no key is waiting. Otherwise any waiting key except -6 is replaced by the
          // tick, so -6 can still open the menu.
          if ((this.activeTeam.side != 0) && (this.activeTeam.phase != 2) && (this.activeTeam.phase != 5) && (this.activeTeam.phase != 8) && (this.activeTeam.phase != 10))
          {
            if (this.pending_key == -100)
              this.pending_key = 100;
          }
          else if (this.pending_key != -6) {
            this.pending_key = 100;
          }
        }

        if (this.state == 8) {
          this.text_y -= 2;
          // The ending scrolls 2 px per frame and, once its text has passed, moves to the loading
          // state and removes OK and Cancel.
          if (this.text_y < -this.textLength - 48) {
            this.state = 9;
            updateCommands(false);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
