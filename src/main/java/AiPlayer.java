/*
 * Runs one side's turn in a battle on a six-direction grid with offset columns, as a phase state
 * machine driven by handleKey. Player sides move a cursor and confirm with keys, while side 0
 * plans each unit's action itself and only advances on the tick. bind must be called first to
 * share the unit list, terrain grid and scenario parameters, and unit ownership follows each
 * unit's type band. A unit's action runs from selection through the move animation and the action
 * menu (or a computed plan), then the target's animation, a possible counterattack and dying, and
 * resetSelection returns everything to idle. The planner scores attack and replenish spots with
 * planAttack, falls back to findBestTarget for plain moves, and measures distances with
 * moveDistance, while isTurnOver and isDefeated tell the caller when the turn or the battle ends.
 */
import java.util.Vector;

public class AiPlayer {
  /**
   * Phase codes 0–4 and 10 are named here, and phases 5 to 9 appear as bare numbers in handleKey:
   * 5 is the target reacting to a hit, 6 a counterattack on the active unit, 7 choosing a unit to
   * replenish, 8 the replenish animation and 9 the end of the unit's action.
   */
  private static final int PHASE_IDLE      = 0;
  private static final int PHASE_SELECT    = 1;
  private static final int PHASE_MOVE      = 2;
  private static final int PHASE_CHOOSE_ACTION = 3;
  private static final int PHASE_CHOOSE_TARGET = 4;

  /**
   * pendingAction uses 3 (open the action menu), ATTACK, REPLENISH and REST, and PHASE_MOVE reads
   * it once the move animation ends.
   */
  static final int ACTION_STAY    = 4;
  static final int ACTION_SUPPORT = 7;
  static final int ACTION_ATTACK  = 5;
  static final int PHASE_DYING    = 10;
  static final int ACTION_HEAL    = 6;
  static final int DIR_NONE       = 0;
  static final int DIR_DOWN       = 2;
  static final int ACTION_REST    = 9;
  static final int DIR_UP         = 1;
  static final int DIR_LEFT       = 3;
  static final int ACTION_REPLENISH = 8;

  /**
   * bind overwrites mode from the scenario parameters, and the planner and isDefeated branch on
   * the values 1 and 4.
   */
  static final int MODE_NORMAL  = 0;
  static final int MODE_ALT     = 1;
  static final int MODE_SPECIAL = 2;

  /**
   * Unit under the cursor while browsing, and the target of the attack or replenish once an action
   * starts.
   */
  Unit focusedUnit;
  /**
   * Unit carrying out the current move and action, set on selection and used by every later phase.
   */
  Unit activeUnit;

  /**
   * Highlighted action-menu entry: 0 attack, 1 replenish, 2 end the unit's action, matching the
   * switch in PHASE_CHOOSE_ACTION.
   */
  int turnIndex;

  private int mode;
  int phase;
  int cursorX;
  int cursorY;
  private int pendingAction;
  /**
   * Value findPathCost reported for the chosen destination; it is subtracted from the attacker's
   * damage, and resetSelection sets it to 0.
   */
  int pathCost;

  /**
   * Side 0 is computer-controlled, and isSideUnit gives side 1 unit types 0–2 and sides 0 or 2
   * unit types 3–5.
   */
  int side;
  /**
   * One entry per menu option, where 1 marks it unavailable; only the first two are ever set to 1,
   * so option 2 stays selectable.
   */
  int[] turnFlags;
  /**
   * Terrain codes indexed by [row][column]; the row count bounds cursor Y and each row's length
   * bounds cursor X.
   */
  int[][] mapGrid;
  /**
   * Scenario settings from bind: [0] is the mode, [2]..[5] the zone as min X, min Y, max X, max Y,
   * and [6] and [7] unit-count thresholds for isDefeated.
   */
  int[] params;
  /**
   * Label for what confirming would do at the cursor, or null.
   */
  String hint;

  private Vector units;
  /**
   * Tiles the active unit may use for the current step; it is assigned the unit's own reachable
   * Vector and set to null by resetSelection.
   */
  Vector reachableTiles;

  /**
   * Both constructors set the same starting state, and this one also records which side is played.
   */
  AiPlayer(int s) {
    this.mode = MODE_ALT;
    this.phase = PHASE_IDLE;
    this.cursorX = 0;
    this.cursorY = 0;
    this.activeUnit = null;
    this.pathCost = 0;
    this.focusedUnit = null;
    this.pendingAction = 3;
    this.turnFlags = new int[]{0, 0, 0};
    this.turnIndex = 0;
    this.hint = null;

    side = s;
  }

  /**
   * Leaves side at Java's default 0, the computer-controlled side.
   */
  AiPlayer() {
    this.mode = MODE_ALT;
    this.phase = PHASE_IDLE;
    this.cursorX = 0;
    this.cursorY = 0;
    this.activeUnit = null;
    this.pathCost = 0;
    this.focusedUnit = null;
    this.pendingAction = 3;
    this.turnFlags = new int[]{0, 0, 0};
    this.turnIndex = 0;
    this.hint = null;
  }

  /**
   * Cancels any action in progress through selectNextUnit, then marks every own unit as having
   * acted so that isTurnOver reports true.
   */
  private void finishTurn() {
    this.selectNextUnit();
    for (int i = 0; i < this.units.size(); i++) {
      Unit u = (Unit) this.units.elementAt(i);
      if (this.isSideUnit(this.side, u)) {
        u.ready = false;
      }
    }
    this.resetSelection();
  }

  /**
   * Plans a fallback move as {x, y, kind, score}, where kind 2 is move-and-rest and kind 3 is
   * move-and-replenish-self, or returns null when no tile is picked. The unit aimed at is the
   * highest-ranked enemy, the first one found on ties. In any mode other than 1 or 4, no tile is
   * picked and the result is null.
   */
  private int[] findBestTarget(Unit unit) {
    Unit target = null;
    for (int i = 0; i < this.units.size(); i++) {
      Unit u = (Unit) this.units.elementAt(i);
      if (this.isSideUnit(this.side, u)) continue;
      if (target == null) {
        target = u;
      } else if (target.rank < u.rank) {
        target = u;
      }
    }
    // Both start at 1000, so the first tile considered wins unless its distance is 1000 or more.
    int minDist = 1000;
    int secDist = 1000;
    int[] best = null;
    int bestTerrain = 0;
    // The unit's reachable list is rebuilt with its move range before the scan; the first row of
    // each entry holds x, y and a third value.
    unit.reachable.removeAllElements();
    unit.computeReachable(unit.tileX, unit.tileY, unit.moveRange, true);
    for (int i = 0; i < unit.reachable.size(); i++) {
      int[][] tile = (int[][]) unit.reachable.elementAt(i);
      // Mode 4 gets as close to the target as possible and breaks ties by closeness to the zone.
      if (this.mode == 4) {
        if (minDist > this.distanceScore(tile[0][0], tile[0][1], target)) {
          minDist = this.distanceScore(tile[0][0], tile[0][1], target);
          secDist = this.distanceScore(tile[0][0], tile[0][1], null);
          best = tile[0];
        } else if (minDist == this.distanceScore(tile[0][0], tile[0][1], target)
            && secDist > this.distanceScore(tile[0][0], tile[0][1], null)) {
          minDist = this.distanceScore(tile[0][0], tile[0][1], target);
          secDist = this.distanceScore(tile[0][0], tile[0][1], null);
          best = tile[0];
        }
      } else if (this.mode == MODE_ALT) {
        // Mode 1: a unit outside the zone heads for the tile nearest the zone, and a unit already
        // inside picks the tile with the highest terrain table value.
        if (unit.tileX < this.params[2] || unit.tileX > this.params[4]
            || unit.tileY < this.params[3] || unit.tileY > this.params[5]) {
          if (secDist > this.distanceScore(tile[0][0], tile[0][1], null)) {
            secDist = this.distanceScore(tile[0][0], tile[0][1], null);
            best = tile[0];
          }
        } else if (bestTerrain < this.terrainCost(unit.unitType, tile[0][0],
            tile[0][1])) {
          bestTerrain = this.terrainCost(unit.unitType, tile[0][0], tile[0][1]);
          best = tile[0];
        }
      }
    }
    if (best != null) {
      int[] result = new int[4];
      result[0] = best[0];
      result[1] = best[1];
      result[2] = 2;
      // The score is a third of the chosen tile's terrain value plus the target's rank times the
      // unit's current distance to it. E.g. terrain 6, rank 2 and distance 4 give 2 + 8 = 10,
      // which the integer division below cuts to 1 if the unit stays put.
      result[3] = this.terrainCost(unit.unitType, result[0], result[1]) / 3
          + target.rank
              * this.moveDistance(unit.tileX, unit.tileY, target.tileX,
                  target.tileY);
      if (result[0] == unit.tileX && result[1] == unit.tileY) {
        result[3] /= 10;
      }
      // A weakened unit with supplies left turns the move into a self-replenish (kind 3) and gains
      // a bonus scaled by its own rank.
      if (unit.hp < GameData.replenishAmount && unit.ammo > 0) {
        result[2] = 3;
        result[3] += GameData.replenishAmount / 3 * (unit.rank + 1);
      }
      return result;
    }
    return null;
  }

  // keyCode 100 is the animation tick; the computer side (0) only acts on it
  void handleKey(int keyCode) {
    // Key codes: 51 ends a player side's turn at once, confirm is 53 or -5, directions go through
    // moveCursor, and 100 is the tick that advances the animation phases.
    if (this.side != 0 && keyCode == 51) {
      this.finishTurn();
      return;
    }
    if (this.side == 0 && keyCode != 100) return;
    // -7 cancels an action in progress or moves the cursor to another unit; only player sides get
    // here with it.
    if (keyCode == -7) {
      this.selectNextUnit();
      return;
    }
    // Each case applies its own key filter: cursor and menu phases ignore the tick, while
    // animation phases advance only on it.
    switch (this.phase) {
      case PHASE_IDLE: {
        if (this.side != 0 && keyCode == 100)
          break;
        // The computer plans its whole action from idle: it picks a unit, puts the cursor on the
        // plan's coordinates and enters PHASE_MOVE with the action to run after the move.
        if (this.side == 0) {
          int[] best = this.chooseBestUnit();
          // chooseBestUnit leaves -1000 here when no ready unit of type 3 or higher exists, and
          // evaluateUnit gives -1000 when it has no plan, so either case ends the turn.
          if (best[4] <= -1000) {
            this.finishTurn();
            break;
          }
          // For kinds 0 and 1 these are the target's tile, and for kinds 2 and 3 they are the
          // destination.
          this.cursorX = best[1];
          this.cursorY = best[2];
          this.activeUnit = (Unit) this.units.elementAt(best[0]);
          switch (best[3]) {
            // Attack: planAttack picks a tile within attack range of the target, and the unit
            // walks there.
            case 0: {
              this.focusedUnit = this.findUnitAt(best[1], best[2]);
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              int[] target = this.planAttack(this.activeUnit, this.focusedUnit,
                  this.activeUnit.attackRange);
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              this.reachableTiles = this.activeUnit.reachable;
              this.activeUnit.moveTo(target[0], target[1]);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.pendingAction = ACTION_ATTACK;
              this.phase = PHASE_MOVE;
              break;
            }
            // Replenish a friend: the stand tile must be adjacent (range 1), and one unit of ammo
            // is spent before the move.
            case 1: {
              this.focusedUnit = this.findUnitAt(best[1], best[2]);
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              int[] attackPos = this.planAttack(this.activeUnit,
                  this.focusedUnit, 1);
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              this.reachableTiles = this.activeUnit.reachable;
              this.activeUnit.ammo--;
              this.activeUnit.moveTo(attackPos[0], attackPos[1]);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.pendingAction = ACTION_REPLENISH;
              this.phase = PHASE_MOVE;
              break;
            }
            // Move and rest: the unit walks to the planned tile, and phase 9 then ends its action.
            case 2: {
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              this.reachableTiles = this.activeUnit.reachable;
              this.activeUnit.moveTo(best[1], best[2]);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.pendingAction = ACTION_REST;
              this.phase = PHASE_MOVE;
              break;
            }
            case 3: {
              System.out.println("asdfasdfasdfasdfasdfasdfasdfa");
              // Self-replenish: the unit is its own target, so PHASE_MOVE applies replenishAmount
              // to it after the move.
              this.focusedUnit = this.activeUnit;
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.moveRange, true);
              this.reachableTiles = this.activeUnit.reachable;
              this.activeUnit.ammo--;
              this.activeUnit.moveTo(best[1], best[2]);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.pendingAction = ACTION_REPLENISH;
              this.phase = PHASE_MOVE;
              break;
            }
          }
          break;
        }
        // Only a ready own unit can be picked, and its movement area is computed before entering
        // PHASE_SELECT.
        if (keyCode == 53 || keyCode == -5) {
          Unit u = this.findUnitAt(this.cursorX, this.cursorY);
          if (u != null && u.ready && this.isSideUnit(this.side, u)) {
            this.activeUnit = u;
            // This stores a reference to the unit's reachable Vector, not a copy.
            this.reachableTiles = u.reachable;
            this.activeUnit.reachable.removeAllElements();
            this.activeUnit.computeReachable(u.tileX, u.tileY,
                u.moveRange, true);
            this.phase = PHASE_SELECT;
          }
          break;
        }
        this.moveCursor(keyCode);
        break;
      }
      case PHASE_SELECT: {
        if (keyCode == 100) break;
        if (keyCode == 53 || keyCode == -5) {
          this.hint = null;
          // Confirming on an empty tile moves there only if findPathCost finds the tile in the
          // movement area; -1 means it is not there.
          if (this.focusedUnit == null) {
            this.pathCost = this.findPathCost(this.cursorX, this.cursorY,
                this.reachableTiles);
            if (this.pathCost != -1) {
              this.activeUnit.moveTo(this.cursorX, this.cursorY);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.pendingAction = 3;
              this.phase = PHASE_MOVE;
            }
          } else if (this.cursorX == this.activeUnit.tileX
              && this.cursorY == this.activeUnit.tileY) {
            // Confirming on the unit's own tile skips the move and opens the action menu.
            this.activeUnit.moveTo(this.cursorX, this.cursorY);
            this.activeUnit.state = 3;
            this.reachableTiles.removeAllElements();
            this.pendingAction = 3;
            this.phase = PHASE_MOVE;
          } else if (!this.isSideUnit(this.side, this.focusedUnit)) {
            // With an enemy under the cursor, planAttack chooses the move target, and nothing
            // happens if it finds no usable tile in range.
            this.activeUnit.reachable.removeAllElements();
            this.activeUnit.computeReachable(this.activeUnit.tileX,
                this.activeUnit.tileY, this.activeUnit.moveRange, true);
            int[] attackPos = this.planAttack(this.activeUnit,
                this.focusedUnit, this.activeUnit.attackRange);
            if (attackPos != null) {
              this.pathCost = this.findPathCost(attackPos[0], attackPos[1],
                  this.reachableTiles);
              this.pendingAction = ACTION_ATTACK;
              this.activeUnit.moveTo(attackPos[0], attackPos[1]);
              this.activeUnit.state = 3;
              this.reachableTiles.removeAllElements();
              this.phase = PHASE_MOVE;
            }
          } else if (this.activeUnit.ammo > 0) {
            // A friend under the cursor is replenished from an adjacent tile, and ammo is spent
            // only after such a tile is found.
            this.activeUnit.reachable.removeAllElements();
            this.activeUnit.computeReachable(this.activeUnit.tileX,
                this.activeUnit.tileY, this.activeUnit.moveRange, true);
            int[] supportPos = this.planAttack(this.activeUnit,
                this.focusedUnit, 1);
            if (supportPos == null) break;
            this.activeUnit.ammo--;
            this.pendingAction = ACTION_REPLENISH;
            this.activeUnit.moveTo(supportPos[0], supportPos[1]);
            this.activeUnit.state = 3;
            this.reachableTiles.removeAllElements();
            this.phase = PHASE_MOVE;
          }
          break;
        }
        // Any other key moves the cursor and refreshes the hint for the new tile.
        this.moveCursor(keyCode);
        if (this.focusedUnit == null) {
          if (this.findPathCost(this.cursorX, this.cursorY, this.reachableTiles) != -1) {
            this.hint = "Move";
            break;
          }
          this.hint = null;
          break;
        }
        if (!this.isSideUnit(this.side, this.focusedUnit)) {
          this.hint = "Attack";
          break;
        }
        // Over a friend, with no ammo left, the hint is left as it was.
        if (this.activeUnit.ammo <= 0) break;
        if (this.cursorX == this.activeUnit.tileX
            && this.cursorY == this.activeUnit.tileY) {
          this.hint = "Move";
          break;
        }
        this.hint = "Replenish";
        break;
      }
      case PHASE_MOVE: {
        if (keyCode != 100) break;
        // Each tick advances the move animation, and the steps below run only once the unit's
        // state is back to 0.
        this.activeUnit.advance();
        if (this.activeUnit.state != 0) break;
        // pendingAction 3 opens the action menu after working out which options apply.
        if (this.pendingAction == 3) {
          this.activeUnit.state = 2;
          this.activeUnit.reachable.removeAllElements();
          this.activeUnit.computeReachable(this.activeUnit.tileX,
              this.activeUnit.tileY, this.activeUnit.attackRange, false);
          // Scans for any enemy inside the attack range; reaching the end of the list means there
          // is none, which disables the attack option.
          int i = 0;
          while (i < this.units.size()) {
            Unit u = (Unit) this.units.elementAt(i);
            if (this.isSideUnit(this.side, u)
                || this.findPathCost(u.tileX, u.tileY,
                    this.activeUnit.reachable) == -1) {
              ++i;
              continue;
            }
            break;
          }
          if (i == this.units.size()) {
            this.turnFlags[0] = 1;
          }
          this.reachableTiles.removeAllElements();
          if (this.activeUnit.ammo <= 0) {
            this.turnFlags[1] = 1;
          } else {
            this.turnFlags[1] = 0;
          }
          // Moves the highlight to the first enabled option: flags {1,0,0} give 1, {0,1,0} and
          // {1,1,0} give 2, and all clear keeps 0.
          for (int i2 = 0; i2 < 2; ++i2) {
            if (this.turnFlags[i2] > this.turnFlags[i2 + 1]) {
              this.turnIndex = i2 + 1;
            }
          }
          this.phase = PHASE_CHOOSE_ACTION;
          break;
        }
        // Damage is stored as a negative pendingValue on the target: attack plus the attacker's
        // terrain value minus pathCost. For an invincible target it is not set here.
        if (this.pendingAction == ACTION_ATTACK) {
          this.setFacing(this.activeUnit, this.focusedUnit);
          if (!this.focusedUnit.invincible) {
            this.focusedUnit.pendingValue = -(this.activeUnit.attack
                + this.terrainCost(this.activeUnit.unitType,
                    this.activeUnit.tileX, this.activeUnit.tileY)
                - this.pathCost);
          }
          this.focusedUnit.state = 4;
          MainMIDlet.instance.playBattleMusic();
          this.phase = 5;
          break;
        }
        // Replenishing sets the target's pendingValue to replenishAmount and its state to 6, then
        // waits in phase 8.
        if (this.pendingAction == ACTION_REPLENISH) {
          this.setFacing(this.activeUnit, this.focusedUnit);
          this.focusedUnit.pendingValue = GameData.replenishAmount;
          this.focusedUnit.state = 6;
          MainMIDlet.instance.playSupplyMusic();
          this.phase = 8;
          break;
        }
        // REST is turned back into 3 before phase 9 ends the unit's action.
        if (this.pendingAction != ACTION_REST) break;
        this.pendingAction = 3;
        this.phase = 9;
        break;
      }
      // Menu phase: confirm runs the highlighted option, and directions cycle the highlight unless
      // both attack and replenish are disabled.
      case PHASE_CHOOSE_ACTION: {
        if (keyCode == 100) break;
        if (keyCode == 53 || keyCode == -5) {
          // Option 0 swaps the shown area to the attack range, option 1 swaps it to adjacent tiles
          // and spends ammo, and option 2 ends the action.
          switch (this.turnIndex) {
            case 0: {
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, this.activeUnit.attackRange, false);
              this.phase = PHASE_CHOOSE_TARGET;
              this.pendingAction = 3;
              break;
            }
            case 1: {
              this.activeUnit.reachable.removeAllElements();
              this.activeUnit.computeReachable(this.activeUnit.tileX,
                  this.activeUnit.tileY, 1, false);
              this.activeUnit.ammo--;
              this.pendingAction = 3;
              this.phase = 7;
              break;
            }
            case 2: {
              this.phase = 9;
              this.pendingAction = 3;
            }
          }
          this.activeUnit.state = 0;
          break;
        }
        if (this.turnFlags[0] == 1 && this.turnFlags[1] == 1) {
          break;
        }
        this.cycleTurn(keyCode);
        break;
      }
      case PHASE_CHOOSE_TARGET: {
        if (keyCode == 100) break;
        if (keyCode == 53 || keyCode == -5) {
          // Only an enemy standing inside the attack area just computed can be targeted; any other
          // confirm is ignored.
          Unit u = this.findUnitAt(this.cursorX, this.cursorY);
          if (u == null
              || this.findPathCost(u.tileX, u.tileY, this.reachableTiles) == -1
              || this.isSideUnit(this.side, u)) {
            break;
          }
          this.focusedUnit = u;
          this.reachableTiles.removeAllElements();
          this.setFacing(this.activeUnit, this.focusedUnit);
          if (!this.focusedUnit.invincible) {
            this.focusedUnit.pendingValue = -(this.activeUnit.attack
                + this.terrainCost(this.activeUnit.unitType,
                    this.activeUnit.tileX, this.activeUnit.tileY)
                - this.pathCost);
          }
          this.focusedUnit.state = 4;
          MainMIDlet.instance.playBattleMusic();
          this.phase = 5;
          break;
        }
        this.moveCursor(keyCode);
        break;
      }
      // Runs the target's hit animation: state 5 sends it to PHASE_DYING, and state 0 allows a
      // counterattack if the attacker is within the target's attack range.
      case 5: {
        if (keyCode != 100) break;
        this.focusedUnit.update();
        if (this.focusedUnit.state != 0) {
          if (this.focusedUnit.state != 5)
            break;
          this.phase = PHASE_DYING;
          break;
        }
        if (this.canReach(this.focusedUnit, this.activeUnit)) {
          this.setFacing(this.focusedUnit, this.activeUnit);
          if (!this.activeUnit.invincible) {
            // Counter damage has no pathCost term: it is the target's attack plus the terrain
            // value at its own tile.
            this.activeUnit.pendingValue = -(this.focusedUnit.attack
                + this.terrainCost(this.focusedUnit.unitType,
                    this.focusedUnit.tileX, this.focusedUnit.tileY));
          }
          this.activeUnit.state = 4;
          MainMIDlet.instance.playBattleMusic();
          this.phase = 6;
          this.reachableTiles.removeAllElements();
          break;
        }
        // No counter is possible, so the attacker's action is over.
        this.activeUnit.ready = false;
        this.resetSelection();
        this.phase = PHASE_IDLE;
        break;
      }
      // Counterattack animation on the active unit, ending the same way as phase 5.
      case 6: {
        if (keyCode != 100) break;
        this.activeUnit.update();
        if (this.activeUnit.state == 0) {
          this.activeUnit.ready = false;
          this.resetSelection();
          this.phase = PHASE_IDLE;
          break;
        }
        if (this.activeUnit.state != 5)
          break;
        this.phase = PHASE_DYING;
        break;
      }
      // Choosing the replenish target: it must be an own unit inside the adjacent area.
      case 7: {
        if (keyCode == 100) break;
        if (keyCode == 53 || keyCode == -5) {
          Unit u = this.findUnitAt(this.cursorX, this.cursorY);
          if (u == null) break;
          if (this.findPathCost(u.tileX, u.tileY, this.reachableTiles) == -1)
            break;
          if (!this.isSideUnit(this.side, u)) break;
          this.focusedUnit = u;
          this.reachableTiles.removeAllElements();
          this.setFacing(this.activeUnit, this.focusedUnit);
          this.focusedUnit.pendingValue = GameData.replenishAmount;
          this.focusedUnit.state = 6;
          MainMIDlet.instance.playSupplyMusic();
          this.phase = 8;
          break;
        }
        this.moveCursor(keyCode);
        break;
      }
      // Waits for the replenish animation to finish before the active unit is marked as spent.
      case 8: {
        if (keyCode != 100) break;
        this.focusedUnit.update();
        if (this.focusedUnit.state != 0) break;
        this.activeUnit.ready = false;
        this.resetSelection();
        this.phase = PHASE_IDLE;
        break;
      }
      // Runs on any key or tick, so ending an action takes one extra call.
      case 9: {
        this.activeUnit.ready = false;
        this.resetSelection();
        this.phase = PHASE_IDLE;
        break;
      }
      // A unit in state 5 loses 3 hp per tick until its hp reaches 0 or less, and is then removed
      // from the shared list; the target is checked before the attacker.
      case PHASE_DYING: {
        if (keyCode != 100) break;
        if (this.focusedUnit.state == 5) {
          this.focusedUnit.hp -= 3;
          if (this.focusedUnit.hp <= 0) {
            this.units.removeElement(this.focusedUnit);
            this.activeUnit.ready = false;
            this.resetSelection();
            this.phase = PHASE_IDLE;
          }
          break;
        }
        if (this.activeUnit.state != 5) break;
        this.activeUnit.hp -= 3;
        if (this.activeUnit.hp <= 0) {
          this.units.removeElement(this.activeUnit);
          this.activeUnit.ready = false;
          this.resetSelection();
          this.phase = PHASE_IDLE;
        }
        break;
      }
    }
  }

  /**
   * Turns fromUnit toward toUnit: 0 for the same column at a smaller or equal row, 3 for a larger
   * row, 1 and 2 to the right (2 the lower), 5 and 4 to the left (4 the lower). In an even column
   * a neighbour on the same row counts as lower, while in an odd column only a larger row does.
   */
  private void setFacing(Unit fromUnit, Unit toUnit) {
    if (fromUnit == null || toUnit == null) {
      return;
    }
    int fromX = fromUnit.tileX;
    int fromY = fromUnit.tileY;
    int toX = toUnit.tileX;
    int toY = toUnit.tileY;
    if (toX > fromX) {
      if (fromX % 2 == 0 && toY == fromY || fromX % 2 == 1 && toY > fromY) {
        fromUnit.facing = 2;
      } else {
        fromUnit.facing = 1;
      }
    } else if (toX < fromX) {
      if (fromX % 2 == 0 && toY == fromY || fromX % 2 == 1 && toY > fromY) {
        fromUnit.facing = 4;
      } else {
        fromUnit.facing = 5;
      }
    } else if (toY > fromY) {
      fromUnit.facing = 3;
    } else {
      fromUnit.facing = 0;
    }
  }

  int getCursorX() {
    return this.cursorX;
  }

  int getCursorY() {
    return this.cursorY;
  }

  /**
   * Plans one computer unit's action as {x, y, kind, score}. Kinds 0 (attack) and 1 (replenish)
   * come from planAttack, with x, y the target's tile, and kinds 2 and 3 come from findBestTarget,
   * with x, y the destination. An action beats the fallback move when its score is at least as
   * high.
   */
  private int[] evaluateUnit(Unit unit) {
    unit.reachable.removeAllElements();
    unit.computeReachable(unit.tileX, unit.tileY, unit.moveRange, true);
    int[] bestAction = null;
    int bestScore = 0;
    // Type 5 units consider a single target: the first unit in the list, replaced by any unit of
    // type below 3 with positive rank that is closer by distanceScore from the unit's current
    // tile.
    if (unit.unitType == 5) {
      Unit nearest = null;
      for (int i = 0; i < this.units.size(); i++) {
        Unit u = (Unit) this.units.elementAt(i);
        if (nearest == null) {
          nearest = u;
        }
        if (u.unitType >= 3 || u.rank <= 0) continue;
        int dist1 = this.distanceScore(unit.tileX, unit.tileY, nearest);
        int dist2 = this.distanceScore(unit.tileX, unit.tileY, u);
        if (dist2 < dist1) {
          nearest = u;
        }
      }
      bestAction = this.planAttack(unit, nearest, unit.attackRange);
    } else {
      // Other types try every unit: enemies within attack range, and other friends from an
      // adjacent tile while ammo remains. A later candidate replaces the best only with a strictly
      // higher score.
      for (int i = 0; i < this.units.size(); i++) {
        int[] candidate = null;
        Unit target = (Unit) this.units.elementAt(i);
        if (this.isSideUnit(this.side, target)) {
          if (target.equals(unit) || unit.ammo <= 0) continue;
          candidate = this.planAttack(unit, target, 1);
        } else {
          candidate = this.planAttack(unit, target, unit.attackRange);
        }
        if (candidate == null) continue;
        if (bestAction == null) {
          bestAction = candidate;
          continue;
        }
        if (bestAction[5] >= candidate[5]) continue;
        bestAction = candidate;
      }
    }
    int[] bestMove = this.findBestTarget(unit);
    if (bestAction != null && (bestMove == null || bestMove[3] <= bestAction[5])) {
      int[] moveResult = new int[4];
      moveResult[0] = bestAction[2];
      moveResult[1] = bestAction[3];
      moveResult[2] = bestAction[4];
      moveResult[3] = bestAction[5];
      return moveResult;
    }
    if (bestMove != null) {
      return bestMove;
    }
    // No plan at all scores -1000, which handleKey treats as the end of the turn.
    return new int[]{0, 0, 0, -1000};
  }

  /**
   * Returns {unit index, x, y, kind, score} for the first ready unit of type 3 or above in list
   * order; later units are planned on later idle ticks, once this one is no longer ready.
   */
  private int[] chooseBestUnit() {
    int[] result = new int[]{0, 0, 0, 0, -1000};
    for (int i = 0; i < this.units.size(); i++) {
      Unit unit = (Unit) this.units.elementAt(i);
      if (unit.unitType <= 2 || !unit.ready) continue;
      int[] plan = this.evaluateUnit(unit);
      result[0] = i;
      for (int j = 0; j < 4; j++) {
        result[j + 1] = plan[j];
      }
      return result;
    }
    return result;
  }

  /**
   * Returns the first unit in list order on the tile, or null.
   */
  Unit findUnitAt(int tx, int ty) {
    for (int i = 0; i < this.units.size(); i++) {
      Unit u = (Unit) this.units.elementAt(i);
      if (u.tileX != tx || u.tileY != ty) continue;
      return u;
    }
    return null;
  }

  /**
   * Clamps the tile into the zone params[2]..params[5] to find its nearest zone tile; e.g. zone X
   * 5..8 with tx 2 gives zoneX 5. With no target, the result is the distance to the zone (0 inside
   * it). Mode 1 adds the distance to the target, and other modes use only the target distance.
   */
  private int distanceScore(int tx, int ty, Unit target) {
    int zoneX = tx < this.params[2] ? this.params[2] : (tx > this.params[4] ? this.params[4] : tx);
    int zoneY = ty < this.params[3] ? this.params[3] : (ty > this.params[5] ? this.params[5] : ty);
    if (target == null) {
      return this.moveDistance(tx, ty, zoneX, zoneY);
    }
    if (this.mode == MODE_ALT) {
      return this.moveDistance(tx, ty, zoneX, zoneY)
          + this.moveDistance(tx, ty, target.tileX, target.tileY);
    }
    return this.moveDistance(tx, ty, target.tileX, target.tileY);
  }

  /**
   * Looks up GameData.unitPowers by unit class (type mod 3) and the terrain code at the tile;
   * callers add it to attack and use it to prefer tiles.
   */
  int terrainCost(int unitType, int tileX, int tileY) {
    return GameData.unitPowers[unitType % 3][this.mapGrid[tileY][tileX]];
  }

  /**
   * Counts the steps between two tiles on the offset-column grid: the column difference plus any
   * rows the diagonal steps do not cover, with that allowance shifted by column parity. E.g. (0,0)
   * to (2,0) gives 2, and (0,0) to (1,3) gives 1 + 3 = 4.
   */
  private int moveDistance(int ax, int ay, int bx, int by) {
    // The points are ordered by column so that the parity tests use the left column; vertical
    // holds the column difference and horizontal the row difference.
    int rightX = Math.max(ax, bx);
    int leftX = rightX == ax ? bx : ax;
    int rightY = rightX == ax ? ay : by;
    int leftY = rightX == ax ? by : ay;
    int vertical = Math.abs(ax - bx);
    int horizontal = Math.abs(ay - by);
    if (leftX % 2 == 0) {
      if (rightY > leftY) {
        if (horizontal <= vertical / 2) {
          return vertical;
        }
        return vertical + (horizontal - vertical / 2);
      }
      if (horizontal - rightX % 2 >= vertical / 2) {
        return vertical + (horizontal - rightX % 2 - vertical / 2);
      }
      return vertical;
    }
    if (rightY > leftY) {
      if (horizontal - (rightX + 1) % 2 <= vertical / 2) {
        return vertical;
      }
      return vertical + (horizontal - (rightX + 1) % 2 - vertical / 2);
    }
    if (horizontal >= vertical / 2) {
      return vertical + (horizontal - vertical / 2);
    }
    return vertical;
  }

  /**
   * Picks a tile within range of the target that the attacker can move to and scores the action
   * from there, returning {x, y, targetX, targetY, kind, score} with kind 0 against an enemy and 1
   * for a friend, or null when no such tile exists. The target's reachable list is overwritten
   * with its range area, while the attacker's list must already hold its movement area.
   */
  private int[] planAttack(Unit attacker, Unit target, int range) {
    int[] best = null;
    Vector attackerMoves = attacker.reachable;
    target.reachable.removeAllElements();
    target.computeReachable(target.tileX, target.tileY, range, false);
    Vector targetReachable = target.reachable;
    for (int i = 0; i < targetReachable.size(); ++i) {
      int[][] tile = (int[][]) targetReachable.elementAt(i);
      int tx = tile[0][0];
      int ty = tile[0][1];
      // The target's own tile is never used as a stand spot.
      if (tx == target.tileX && ty == target.tileY
          || this.findPathCost(tx, ty, attackerMoves) == -1) continue;
      if (best == null) {
        best = tile[0];
        continue;
      }
      // costA is read before any swap below, so each rule compares against the best tile held when
      // this tile's checks began.
      int costA = this.terrainCost(attacker.unitType, best[0], best[1]);
      int costB = this.terrainCost(attacker.unitType, tile[0][0], tile[0][1]);
      // The first save_data byte decides which rules apply: since && binds before ||, values 5, 7,
      // 8 and 9 apply to every side, and 1, 2 and 4 only to side 0.
      byte level = MainMIDlet.instance.missionScreen.save_data[0];
      if (this.side == 0 && (level == 1 || level == 2 || level == 4)
          || level == 5 || level == 7 || level == 8 || level == 9) {
        // Three checks run in turn and the last one that passes wins: a smaller movement value,
        // then a higher terrain value, then, unless the target's class is 2, a larger third value
        // in the target's range list.
        if (this.findPathCost(tile[0][0], tile[0][1], attackerMoves) < this.findPathCost(best[0], best[1], attackerMoves)) {
          best = tile[0];
        }
        if (costA < costB) {
          best = tile[0];
        }
        if (target.unitType % 3 != 2
            && best[2] < tile[0][2]) {
          best = tile[0];
        }
        continue;
      }
      // Otherwise only mode 4 compares tiles, preferring the tile closest to the target and then
      // the one closest to the zone; other modes keep the first valid tile.
      if (this.mode != 4) continue;
      int distBest = this.distanceScore(best[0], best[1], target);
      int distBestNoUnit = this.distanceScore(best[0], best[1], null);
      if (distBest > this.distanceScore(tile[0][0], tile[0][1], target)) {
        best = tile[0];
        continue;
      }
      if (distBest != this.distanceScore(tile[0][0], tile[0][1], target)
          || distBestNoUnit <= this.distanceScore(tile[0][0], tile[0][1], null)) continue;
      best = tile[0];
    }
    if (best != null) {
      int[] result = new int[6];
      result[0] = best[0];
      result[1] = best[1];
      result[2] = target.tileX;
      result[3] = target.tileY;
      int score = 0;
      if (this.isSideUnit(this.side, target)) {
        result[4] = 1;
        // The replenish score is a third of replenishAmount per rank step, plus a full
        // replenishAmount per step for a target below 35 hp, or minus three times the amount that
        // would exceed the maximum. E.g. amount 30, rank 1, maximum 100 and hp 90 give 20 - 3*20 =
        // -40.
        score = GameData.replenishAmount / 3 * (target.rank + 1) ;
        if (target.hp < 35) {
          score += GameData.replenishAmount * (target.rank + 1) ;
        } else if (GameData.hitPoints[target.unitType] - target.hp < GameData.replenishAmount) {
          score -= (GameData.replenishAmount - GameData.hitPoints[target.unitType] + target.hp)
              * 3;
        }
      } else {
        result[4] = 0;
        // Expected damage is half of (attack plus the stand tile's terrain value minus its
        // movement value), times target rank + 1. A kill scores double; otherwise the target's
        // counter is subtracted, and a counter at least equal to the attacker's hp turns the
        // damage into a penalty too. E.g. attack 20, terrain 4, movement 2 and rank 1 give 22, and
        // against a counter of 18 with 40 attacker hp the score is 4.
        int dmg = attacker.attack
            + this.terrainCost(attacker.unitType, best[0], best[1])
            - this.findPathCost(best[0], best[1], attackerMoves);
        dmg /= 2;
        dmg *= target.rank + 1;
        if (target.hp <= dmg) {
          score = dmg * 2;
        } else {
          int counter = target.attack
              + this.terrainCost(target.unitType, target.tileX, target.tileY);
          if (attacker.hp <= counter) {
            score = -dmg - counter;
          } else {
            score = dmg - counter;
          }
        }
      }
      result[5] = score;
      return result;
    }
    return null;
  }

  /**
   * Searches a reachable list linearly for the tile and returns the entry's third value, or -1
   * when the tile is absent, which callers treat as out of reach.
   */
  private int findPathCost(int tx, int ty, Vector reachable) {
    for (int i = 0; i < reachable.size(); ++i) {
      int[][] tile = (int[][]) reachable.elementAt(i);
      if (tile[0][0] != tx || tile[0][1] != ty) continue;
      return tile[0][2];
    }
    return -1;
  }

  /**
   * Up (-1, 50) moves the highlight back one option and down (-2, 56) forward one, each skipping a
   * single disabled neighbour by adding its flag. E.g. at 2 with flags {0,1,0}, up gives
   * (2+2+3-1)%3 = 0.
   */
  private void cycleTurn(int keyCode) {
    if (keyCode == -1 || keyCode == 50) {
      this.turnIndex = (this.turnIndex + 2 + 3 - this.turnFlags[(this.turnIndex + 2) % 3]) % 3;
    } else if (keyCode == -2 || keyCode == 56) {
      this.turnIndex = (this.turnIndex + 1 + this.turnFlags[(this.turnIndex + 1) % 3]) % 3;
    }
  }

  /**
   * Must be called before play: it shares the caller's unit Vector, map and parameters, and puts
   * the cursor and focus on the own unit with the highest positive rank, the first such unit on
   * ties.
   */
  void bind(Vector unitList, int[][] map, int[] scenarioParams) {
    this.units = unitList;
    this.params = scenarioParams;
    this.mode = scenarioParams[0];
    this.mapGrid = map;
    int highestRank = 0;
    for (int i = 0; i < this.units.size(); i++) {
      Unit u = (Unit) this.units.elementAt(i);
      if (!this.isSideUnit(this.side, u) || highestRank >= u.rank) continue;
      highestRank = u.rank;
      this.cursorX = u.tileX;
      this.cursorY = u.tileY;
      this.focusedUnit = u;
      // With the cheat flag on, each side 1 unit that raises the running highest rank becomes
      // invincible.
      if (this.side == 1 && MainMIDlet.cheatEnabled) {
        u.invincible = true;
      }
    }
    // The highest rank on side 1 is stored as the difficulty, which isDefeated later counts
    // against.
    if (this.side == 1) {
      MainMIDlet.instance.missionScreen.difficulty = highestRank;
    }
  }

  /**
   * Clears the menu flags, shown area and pathCost, and empties the reachable list and state of
   * every unit in the list, not only the acting one.
   */
  void resetSelection() {
    this.turnFlags[0] = 0;
    this.turnFlags[1] = 0;
    this.turnFlags[2] = 0;
    this.turnIndex = 0;
    this.reachableTiles = null;
    for (int i = 0; i < this.units.size(); i++) {
      Unit u = (Unit)this.units.elementAt(i);
      u.reachable.removeAllElements();
      u.clearState();
    }
    this.pathCost = 0;
  }

  /**
   * True when unit2 stands inside unit1's attack range; as a side effect it overwrites unit1's
   * reachable list.
   */
  private boolean canReach(Unit unit1, Unit unit2) {
    unit1.reachable.removeAllElements();
    unit1.computeReachable(unit1.tileX, unit1.tileY, unit1.attackRange, false);
    if (this.findPathCost(unit2.tileX, unit2.tileY, unit1.reachable) != -1) {
      return true;
    }
    return false;
  }

  /**
   * True once no own unit is still ready.
   */
  boolean isTurnOver() {
    for (int i = 0; i < this.units.size(); ++i) {
      Unit u = (Unit) this.units.elementAt(i);
      if (!this.isSideUnit(this.side, u) || !u.ready)
        continue;
      return false;
    }
    return true;
  }

  /**
   * Units with 3 hp or less count as lost in every rule here. When the mission screen's _side is
   * 2, defeat comes only when no own unit of positive rank remains.
   */
  boolean isDefeated() {
    if (MainMIDlet.instance.missionScreen._side == 2) {
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        if (!this.isSideUnit(this.side, u) || u.rank <= 0 || u.hp <= 3)
          continue;
        return false;
      }
      return true;
    }
    // Side 1 is defeated when fewer than params[6] of its units at the difficulty rank remain.
    if (this.side == 1) {
      int count = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        if (!this.isSideUnit(this.side, u)
            || u.rank != MainMIDlet.instance.missionScreen.difficulty
            || u.hp <= 3)
          continue;
        ++count;
      }
      if (count >= this.params[6]) {
        return false;
      }
      return true;
    }
    // Mode 4: defeat comes when params[6] or more enemies of the difficulty rank stand in the
    // zone, or when fewer than params[7] own ranked units remain.
    if (this.mode == 4) {
      int count = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        if (this.isSideUnit(this.side, u) || u.rank != MainMIDlet.instance.missionScreen.difficulty
            || u.hp <= 3
            || u.tileX < this.params[2] || u.tileX > this.params[4]
            || u.tileY < this.params[3] || u.tileY > this.params[5])
          continue;
        ++count;
      }
      if (count >= this.params[6]) {
        return true;
      }
      count = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        if (!this.isSideUnit(this.side, u) || u.rank <= 0 || u.hp <= 3)
          continue;
        ++count;
      }
      if (count < this.params[7]) {
        return true;
      }
      return false;
    }
    // Mode 1: defeat comes when fewer than params[6] own ranked units remain, and any other mode
    // reports true.
    if (this.mode == MODE_ALT) {
      int count = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        if (!this.isSideUnit(this.side, u) || u.rank <= 0 || u.hp <= 3)
          continue;
        ++count;
      }
      if (count >= this.params[6]) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * The siden argument is not read; ownership comes from the side field and the unit's type band
   * (type / 3).
   */
  private boolean isSideUnit(int siden, Unit unit) {
    if (this.side == 1 && unit.unitType / 3 == 0 || (this.side == 0 || this.side == 2)
        && unit.unitType / 3 == 1) {
      return true;
    }
    return false;
  }

  /**
   * Moves the cursor one tile within the map bounds, then moves the highlight: the old focused
   * unit's state drops to 0, and the unit now under the cursor, if any, gets state 1.
   */
  private void moveCursor(int keyCode) {
    switch (keyCode) {
      case -1:
      case 50: {
        if (this.cursorY - 1 < 0) break;
        --this.cursorY;
        break;
      }
      case -2:
      case 56: {
        if (this.cursorY + 1 >= this.mapGrid.length) break;
        ++this.cursorY;
        break;
      }
      case -3:
      case 52: {
        if (this.cursorX - 1 < 0) break;
        --this.cursorX;
        break;
      }
      case -4:
      case 54: {
        if (this.cursorX + 1 >= this.mapGrid[this.cursorY].length) break;
        ++this.cursorX;
      }
    }
    // Runs for every key, including keys that did not move the cursor.
    if (this.focusedUnit != null) {
      this.focusedUnit.state = 0;
      this.focusedUnit = null;
    }
    Unit unit = this.findUnitAt(this.cursorX, this.cursorY);
    if (unit != null) {
      this.focusedUnit = unit;
      this.focusedUnit.state = 1;
    }
  }

  /**
   * Outside idle, this cancels the current action: flags, facings and states are reset and the
   * cursor returns to the active unit. In idle, it focuses the highest-ranked own unit when the
   * cursor is on no unit, and otherwise the next unit of either side in list order, wrapping
   * around.
   */
  private void selectNextUnit() {
    int maxRank;
    if (this.phase != PHASE_IDLE) {
      this.turnFlags[0] = 0;
      this.turnFlags[1] = 0;
      this.turnFlags[2] = 0;
      this.turnIndex = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit u = (Unit) this.units.elementAt(i);
        u.resetFacing(u.defaultFacing);
        u.state = 0;
      }
      this.cursorX = this.activeUnit.tileX;
      this.cursorY = this.activeUnit.tileY;
      this.focusedUnit = this.activeUnit;
      this.reachableTiles.removeAllElements();
      this.phase = PHASE_IDLE;
      return;
    }
    Unit u = this.findUnitAt(this.cursorX, this.cursorY);
    if (u == null) {
      maxRank = 0;
      for (int i = 0; i < this.units.size(); ++i) {
        Unit t = (Unit) this.units.elementAt(i);
        if (!this.isSideUnit(this.side, t) || maxRank >= t.rank)
          continue;
        this.cursorX = t.tileX;
        this.cursorY = t.tileY;
        this.focusedUnit = t;
        maxRank = t.rank;
      }
      return;
    }
    u.state = 0;
    // Wraps with modulo; e.g. the last of 5 units goes to index 0.
    int idx = (this.units.indexOf(u) + 1) % this.units.size();
    u = (Unit) this.units.elementAt(idx);
    this.cursorX = u.tileX;
    this.cursorY = u.tileY;
    this.focusedUnit = u;
  }
}
