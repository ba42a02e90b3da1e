/*
 * Holds one unit's movement and display state on a hex map whose columns alternate in vertical
 * offset. A move takes three calls in order: computeReachable searches from the unit's current cell
 * (tileX, tileY) and records the cheapest known predecessor of each cell in reachable,
 * moveTo turns one destination into a stack of steps, and advance is then called once per frame
 * to animate and pop each step. update runs a separate timed sequence on state, tick, pendingValue and
 * hp. load, save and copyFrom move eight fields through an 8-byte record.
 */
import java.util.Stack;
import java.util.Vector;

public class Unit {
    
    static final int STATE_IDLE = 0;
    static final int STATE_START = 1;
    static final int STATE_PAUSE = 2;
    static final int STATE_TURN = 3;
    static final int STATE_DROP = 4;
    static final int STATE_FALL = 5;
    static final int STATE_LAND = 6;  
    static final int STATE_SETTLE = 7;
    
    boolean invincible;
    boolean ready;
    int unitType;
    int state = STATE_IDLE;
    int hp;
    int rank;
    int tileX;
    int tileY;
    int tick;
    int pendingValue;
    int facing;
    /** The facing that setState or load gave the unit, which resetFacing turns it back to. */
    int defaultFacing;
    
    AiPlayer board;
    byte[] stateBytes;
    Stack moveStack;
    
    /**
     * Display displacement built up by advance during one step; both return to 0 when the unit
     * reaches the next cell.
     */
    int offsetY;
    int offsetX;
    /**
     * Entries are {{x, y, weight}, {fromX, fromY}}, at most one per destination cell as kept by
     * addEdge; nothing in this class clears the list between searches.
     */
    Vector reachable;
    int frameWidth;
    int[] attacks;
    int attack;
    int attackRange;
    int frameHeight;
    int[] costRow;
    int moveRange;
    int lastCost;
    int ammo;

    private final int[] frameWidths = {26, 32, 36, 26, 32, 36};
    private final int[] frameHeights = {24, 34, 32, 24, 34, 32};
    
    public Unit(int type, AiPlayer world) {
        ready = true;
        offsetX = 0;
        offsetY = 0;
        reachable = new Vector();
        moveStack = new Stack();
        moveRange = 3;
        pendingValue = 0;
        rank = 2;
        facing = 0;
        lastCost = 6;
        attacks = new int[]{15, 25, 25, 15, 25, 25};
        tick = 0;
        stateBytes = new byte[]{0,0,0,0,0,0,0,0};
        invincible = false;
        unitType = type;
        board = world;
        frameHeight = frameHeights[unitType];
        frameWidth = frameWidths[unitType];
        attackRange = GameData.attackRanges[unitType];
        moveRange = GameData.moveRanges[unitType];
        // unitType % 3 makes indices 0 and 3, 1 and 4, and 2 and 5 share one row.
        costRow = GameData.unitPowers[unitType % 3];
        attack = attacks[unitType];
    }

    /**
     * A DROP or LAND lasts five calls, since tick grows by 6 up to 30, and becomes SETTLE; the
     * SETTLE block then runs in that same call.
     */
    void update() {
        if (state == STATE_DROP || state == STATE_LAND) {
            tick += 6;
            if (tick >= 30) {
                state = STATE_SETTLE;
                tick = 0;
            }
        }
        if (state == STATE_SETTLE) {
            int step = 8;
            // Only whole steps of 8 are applied: pendingValue 20 at hp 10 gives 12/18, then
            // 4/26, then IDLE, so a remainder under 8 is dropped.
            if (pendingValue > step - 1) {
                pendingValue -= step;
                hp = hp + step;
                if (hp > GameData.hitPoints[unitType]) {
                        hp = GameData.hitPoints[unitType];
                        pendingValue = 0;
                }
            } else if (pendingValue < 1 - step) {
                pendingValue += step;
                hp -= step;
                // Reaching 0 switches to FALL, for which update has no branch, so the unit stays
                // in FALL until other code changes state.
                if (hp < 0) {
                        hp = 0;
                        pendingValue = 0;
                        state = STATE_FALL;
                }
            } else {
                    state = STATE_IDLE;
            }
        }
    }

    // Explores the hex cells reachable from (x, y) within the budget,
    // recording the cheapest predecessor of each cell in reachable.
    Vector computeReachable(int x, int y, int budget, boolean useTerrain) {
        int width = board.mapGrid[0].length;
        int height = board.mapGrid.length;
        // The zero-weight self entry means no path that loops back with positive weight can
        // replace the start cell.
        if (x == tileX && y == tileY) {
           addEdge(x, y, x, y, 0);
        }
        // Directions are tried as up, upper right, lower right, down, lower left, upper left, the
        // same order advance uses for facing 0 to 5.
        if (y - 1 >= 0) {
            // Weight is the cost spent from the full moveRange: with moveRange 3 and unit costs the first
            // step weighs 3 - 3 + 1 = 1, the next 3 - 2 + 1 = 2.
            lastCost = cost(x, y - 1, useTerrain);
            if (budget - lastCost >= 0 && addEdge(x, y, x, y - 1, moveRange - budget + lastCost)) {
                computeReachable(x, y - 1, budget - lastCost, useTerrain);
            }
        }
        if (x + 1 < width) {
            // From an even column the side neighbours lie on rows y - 1 and y, from an odd one on
            // y and y + 1; from (2,5) the right ones are (3,4) and (3,5), from (3,5) they are
            // (4,5) and (4,6).
            int upRow = (x % 2 == 0) ? y - 1 : y;
            int downRow = (x % 2 == 0) ? y : y + 1;
            if (upRow >= 0) {
                lastCost = cost(x + 1, upRow, useTerrain);
                if (budget - lastCost >= 0) {
                    addEdge(x, y, x + 1, upRow, moveRange - budget + lastCost);
                    computeReachable(x + 1, upRow, budget - lastCost, useTerrain);
                }
            }
            if (downRow < height) {
                lastCost = cost(x + 1, downRow, useTerrain);
                if (budget - lastCost >= 0) {
                    addEdge(x, y, x + 1, downRow, moveRange - budget + lastCost);
                    computeReachable(x + 1, downRow, budget - lastCost, useTerrain);
                }
            }
        }
        if (y + 1 < height) {
            lastCost = cost(x, y + 1, useTerrain);
            if (budget - lastCost >= 0) {
                addEdge(x, y, x, y + 1, moveRange - budget + lastCost);
                computeReachable(x, y + 1, budget - lastCost, useTerrain);
            }
        }
        if (x - 1 >= 0) {
            int upRow = (x % 2 == 0) ? y - 1 : y;
            int downRow = (x % 2 == 0) ? y : y + 1;
            if (downRow < height) {
                lastCost = cost(x - 1, downRow, useTerrain);
                if (budget - lastCost >= 0) {
                    addEdge(x, y, x - 1, downRow, moveRange - budget + lastCost);
                    computeReachable(x - 1, downRow, budget - lastCost, useTerrain);
                }
            }
            if (upRow >= 0) {
                lastCost = cost(x - 1, upRow, useTerrain);
                if (budget - lastCost >= 0) {
                    addEdge(x, y, x - 1, upRow, moveRange - budget + lastCost);
                    computeReachable(x - 1, upRow, budget - lastCost, useTerrain);
                }
            }
        }
        return null;
    }

    /**
     * computeReachable ends only because every step cost is positive: 1 without terrain, 100 for a cell
     * findUnitAt reports as occupied, otherwise the GameData.moveCosts entry for
     * mapGrid[y][x].
     */
    private int cost(int x, int y, boolean useTerrain) {
        if (!useTerrain) {
            return 1;
        }
        if (board.findUnitAt(x, y) != null) {
            return 100;
        }
        return GameData.moveCosts[board.mapGrid[y][x]];
    }

    /**
     * Keeps the array itself, so a later save writes into the caller's array. Values the
     * constructor derived from unitType, such as frameWidth, frameHeight and moveRange, are not recomputed.
     */
    void load(byte[] bytes) {
        stateBytes = bytes;
        unitType = bytes[0];
        ready = bytes[1] == 1;
        tileX = bytes[2];
        tileY = bytes[3];
        hp = bytes[4];
        ammo = bytes[5];
        rank = bytes[6];
        facing = bytes[7];
        defaultFacing = facing;
    }

    void copyFrom(Unit other) {
        unitType = other.unitType;
        ready = other.ready;
        tileX = other.tileX;
        tileY = other.tileY;
        hp = other.hp;
        ammo = other.ammo;
        rank = other.rank;
        facing = other.facing;
    }

    void setState(int x, int y, int startHp, int startAmmo, int startRank, int startFacing) {
        tileX = x;
        tileY = y;
        hp = startHp;
        ammo = startAmmo;
        facing = startFacing;
        defaultFacing = startFacing;
        rank = startRank;
    }

    void resetFacing(int f) {
        facing = f;
    }

    void clearState() {
        state = STATE_IDLE;
    }

    /**
     * The stack top {x, y, weight} is the next cell; each call nudges offsetX or offsetY toward it
     * and sets facing.
     */
    void advance() {
        if (moveStack.empty()) {
            state = STATE_IDLE;
            return;
        }
        int[] top = (int[]) moveStack.peek();
        int px = top[0];
        int py = top[1];
        if (px < tileX) {
            offsetX -= 12;
            // Same parity rule as computeReachable: the same row from an even column, or the lower row from
            // an odd one, is the lower diagonal, so offsetY grows.
            if ((tileX % 2 == 0 && py == tileY) || 
                (tileX % 2 == 1 && py > tileY)) {
                offsetY += 8;
                facing = 4;
            } else {
                offsetY -= 8;
                facing = 5;
            }
        } else if (px > tileX) {
            offsetX += 12;
            if ((tileX % 2 == 0 && py == tileY) ||
                (tileX % 2 == 1 && py > tileY)) {
                offsetY += 8;
                facing = 2;
            } else {
                offsetY -= 8;
                facing = 1;
            }
        } else if (py > tileY) {
            offsetY += 15;
            facing = 3;
        } else {
            offsetY -= 15;
            facing = 0;
        }
        // Every step completes after two calls: offsetX reaches plus or minus 24, or offsetY reaches
        // plus or minus 30 while offsetX is 0; diagonal offsets reach only 16.
        if (offsetX < -23 || offsetX > 23 || 
            (offsetX == 0 && (offsetY > 29 || offsetY < -29))) {
            offsetX = 0;
            offsetY = 0;
            tileX = px;
            tileY = py;
            moveStack.pop();
            if (moveStack.isEmpty()) {
                state = STATE_IDLE;
            }
        }
    }

    // Walks the predecessor edges from (x, y) back to the current cell,
    // pushing each step onto moveStack.
    void moveTo(int x, int y) {
        // (x, y) must have an entry from the last computeReachable whose chain leads back to (tileX,
        // tileY), since each pass needs an entry for the current cell. Steps are pushed
        // destination first, so the first step ends on top; the current cell itself pushes
        // nothing.
        int cx = x;
        int cy = y;
        while (cx != tileX || cy != tileY) {
            for (int idx = 0; idx < reachable.size(); ++idx) {
                int[][] entry = (int[][]) reachable.elementAt(idx);
                if (entry[0][0] == cx && entry[0][1] == cy) {
                    moveStack.push(entry[0]);
                    cx = entry[1][0];
                    cy = entry[1][1];
                    break;
                }
            }
        }
    }

    /**
     * Appends a new cell, and replaces an existing one only with a strictly lower weight: against
     * a stored weight of 2, a new 2 returns false and a new 1 replaces it and returns true.
     */
    private boolean addEdge(int fromX, int fromY, int toX, int toY, int weight) {
        int[][] edge = new int[][]{{toX, toY, weight}, {fromX, fromY}};
        int idx = 0;
        while (idx < reachable.size()) {
            int[][] existing = (int[][]) reachable.elementAt(idx);
            if (toX == existing[0][0] && toY == existing[0][1]) {
                if (weight < existing[0][2]) {
                    reachable.setElementAt(edge, idx);
                    return true;
                }
                break;
            }
            idx++;
        }
        if (idx == reachable.size()) {
            reachable.addElement(edge);
            return true;
        }
        return false;
    }

    /**
     * Casts keep the low 8 bits, so hp 200 is stored as -56 and load returns -56; every
     * field must stay within -128 to 127.
     */
    void save() {
        stateBytes[0] = (byte) unitType;
        stateBytes[1] = (byte) (ready ? 1 : 0);
        stateBytes[2] = (byte) tileX;
        stateBytes[3] = (byte) tileY;
        stateBytes[4] = (byte) hp;
        stateBytes[5] = (byte) ammo;
        stateBytes[6] = (byte) rank;
        stateBytes[7] = (byte) facing;
    }
}
