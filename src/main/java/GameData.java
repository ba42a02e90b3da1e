/*
 * Holds fixed game tables and loads per-mission data from bundled resource files, keyed by a
 * mission id from 1 to 13. getRoundLimits picks one of four shared limit arrays, getUnits reads a
 * file of 8-byte records into an int[size][8] table, getText returns a mission's story text, and
 * getMap reads a grid of w*h characters and turns hex digit characters into cell values. Each
 * loader picks a file name and its dimensions in a switch, then reads exactly that many bytes; on
 * an IOException it prints the stack trace and returns null. Ids outside the switch leave the name
 * null and the sizes zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameData {
 
    /**
     * Six entries, the same length as hitPoints and moveRanges.
     */
    final static int attackRanges[] = {1, 1, 2, 1, 1, 2};
    final static int hitPoints[] = {100, 100, 120, 100, 100, 120};
 
    /**
     * These fields are not final, so code anywhere in the package can change them at run time, and
     * the change holds for every later reader.
     */
    static int replenishAmount = 40;
    static int moveRanges[] = {10, 13, 15, 10, 13, 15};
    /**
     * Fourteen entries, matching the length of each row of unitPowers.
     */
    static int moveCosts[] = {5, 7, 7, 7, 8, 6, 5, 5, 5, 5, 5, 5, 5, 6};
    /**
     * Three rows of fourteen values; a lookup needs a row below 3 and a column below 14, or it
     * throws ArrayIndexOutOfBoundsException.
     */
    final static int unitPowers[][] = {
            { 10, 20, 20, 10,  0,  5, 15, 15, 15, 15, 15, 15, 15, 30},
            { 10, 35,  5, 35, 35, 10,  5,  5,  5,  5,  5,  5,  5, 10},
            { 10, 10, 15,  5,  5, 20, 20, 20, 20, 20, 20, 20, 20, 30}
    };
 
 
    /**
     * Each limit table has eight entries; getRoundLimits returns one of these four.
     */
    private static final int roundLimitsA[] = {
             4, 100, 11,  4, 13,  6, 1, 1
    };
 
    private static final int roundLimitsB[] = {
             4, 100, 11,  6, 13,  9, 1, 1
    };
 
    private static final int roundLimitsC[] = {
             4, 100, 13, 13, 17, 16, 1, 1
    };
 
    /**
     * Slots 2 to 5 hold -1 here, where the other tables hold positive numbers.
     */
    private static final int roundLimitsD[] = {
             4, 100, -1, -1, -1, -1, 1, 1
    };
 
    /**
     * Returns the shared array itself, not a copy, so a caller that writes into it changes the
     * limits for every later call. Ids 3, 6 and 10 each have their own table, the other ids from 1
     * to 13 share roundLimitsD, and any other id yields null.
     */
    static int[] getRoundLimits(int mid) {
        switch (mid) {
            case 3:
                return roundLimitsA;
            case 6:
                return roundLimitsB;
            case 10:
                return roundLimitsC;
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                return roundLimitsD;
            default:
                return null;
        }
    }
 
 
    /**
     * Unit files hold size records of 8 bytes each, with no header. For example, id 4 selects
     * chess04.o with 12 records, so 96 bytes are read into a 12 by 8 table.
     */
    int[][] getUnits(int mid) {
        String fname = null;
        int[][] pieces = null;
        int size = 0;
        // These names have no leading slash, so Class.getResourceAsStream resolves them against
        // this class's package, which for a class in the default package is the resource root.
        switch (mid) {
            case 1:
                fname = "chess01.o";
                size = 6;
                break;
            case 2:
                fname = "chess02.o";
                size = 10;
                break;
            case 3:
                fname = "chess03.o";
                size = 10;
                break;
            case 4:
                fname = "chess04.o";
                size = 12;
                break;
            case 5:
                fname = "chess05.o";
                size = 12;
                break;
            case 6:
                fname = "chess06.o";
                size = 14;
                break;
            case 7:
                fname = "chess07.o";
                size = 14;
                break;
            case 8:
                fname = "chess08.o";
                size = 16;
                break;
            case 9:
                fname = "chess09.o";
                size = 16;
                break;
            case 10:
                fname = "chess10.o";
                size = 10;
                break;
            case 11:
                fname = "chess11.o";
                size = 6;
                break;
            case 12:
                fname = "chess12.o";
                size = 10;
                break;
            case 13:
                fname = "chess13.o";
                size = 18;
                break;
        }
        try {
            InputStream is = this.getClass().getResourceAsStream(fname);
            byte[] tmpBuffer = new byte[size * 8];
            // readFully throws EOFException if the file is shorter than size*8 bytes; the catch
            // then leaves pieces null, so a short file yields null rather than a partial table.
            new DataInputStream(is).readFully(tmpBuffer, 0, size * 8);
            is.close();
            pieces = new int[size][8];
            for (int i = 0; i < size; ++i) {
                for (int j = 0; j < 8; ++j) {
                    // Bytes are signed, so each field ranges from -128 to 127. Record i, field j
                    // sits at byte i*8+j; record 2, field 3 is byte 19.
                    pieces[i][j] = tmpBuffer[i * 8 + j];
                }
            }
 
        } catch (IOException ie) {
            ie.printStackTrace();
        }
 
        return pieces;
    }
 
 
    /**
     * Ids 1 to 13 and 100 have a text, and any other id returns null. Each text starts with two
     * spaces, and ids 11 to 13 end with the same victory and failure line.
     */
    String getText(int id) {
        String story = null;
        switch (id) {
            case 1:
                story = "  According to the news from the skirmish"
                                + ", a troop of monsters has breached our line of defense. It's"
                                + " terrible if they get close to the throne."
                                + " They must be destroyed and their purpose must be known!";
                break;
            case 2:
                story = "  They get more and more aggressive and this time they make provocation near the border."
                                + " It's the high time to give them a lesson."
                                + " Now please lead holy warriors to destroy them!";
                break;
            case 3:
                story = "  Through persistent efforts, leader of manikins"
                                + " decides to join us. The anti-monster strength has"
                                + " been stronger in this way. However, the leader raises a demand:"
                                + " convoy him to the mysterious virgin land---Sandicana,"
                                + " since they believe deeply that only by gaining Advise of the"
                                + " Virtues can one win the war on the battle fields."
                                + " Sounds funny though, do it so in order to defeat monsters"
                                + " as soon as possible. Keep it in mind that moving southeast"
                                + " and then you can get to Sandicana.";
                break;
            case 4:
                story = "  After several failures, the monsters begin to act."
                                + " This time they assemble a troop of tens of thousands,"
                                + " planning to breach our west line of defense."
                                + " Now please lead your soldiers to defend our country!";
                break;
            case 5:
                story = "  Well done! The enemy has begun to retreat."
                                + " But don't give them any chance to regain their strength."
                                + " Their way back home has been blocked and you,"
                                + " fearless hero, fetch some booty as much as possible!";
                break;
            case 6:
                story = "  One month ago the envoy sent to fairy country alliance disappeared."
                                + " No news anywhere, which is a bad news to our alliance."
                                + " But he is found on the road just now, badly wounded."
                                + " What's more, his position is much near to the enemy"
                                + " and so we might lose him at any time!"
                                + " Some one must be sent to save him!";
                break;
            case 7:
                story = "  Recently the enemy becomes more and more aggressive."
                                + " No one knows how long we can insist."
                                + " However, there's a special feeling, warm and full of hope.";
                break;
            case 8:
                story = "  Hold on, our heroes! The monsters' attack can't smash our iron will."
                                + " What you're defending is your family members and friends!";
                break;
            case 9:
                story = "  The decisive battle comes at last!"
                                + " For the honor of heroes, fight energetically!";
                break;
            case 10:
                story = "  The war ends finally. When everyone"
                                + " is immersing in happiness, you have a"
                                + " last task: convoy the worshipful fairy"
                                + " king to his country. Though we have won"
                                + " the war, don't neglect the potential danger:"
                                + " if any accident occurs to the king ," +
                                " the result is very severe. Ok. Come on! The king is in the southeast.";
                break;
 
            case 100:
                story = "  The war ends. The monsters"
                                + " are driven back to their home again and"
                                + " the Yadica continent resumes"
                                + " its vital force. People are all jubilating"
                                + " for the great victory! But the monsters"
                                + " haven't been destroyed completely and they will stage a"
                                + " comeback one day. However, as long as the descendant of the ancient hero exists"
                                + ", the monsters will never occupy the Yadica continent!";
                break;
            case 11:
                story = "  Fight, warriors! Destroy any enemy you meet!"
                                + " Victory: no enemies. Failure: no warriors.";
                break;
            case 12:
                story = "  The decisive battle!" 
                                + " Victory: no enemies. Failure: no warriors";
                break;
            case 13:
                story = "  Glorious warriors," + " Calm the outrage of the land with your courage!" 
                                + " Victory: no enemies. Failure: no warriors";
                break;
        }
        return story;
    }
 
 
 
    /**
     * Ids 11, 12 and 13 reuse the files and sizes of ids 3, 6 and 10. The grid is read as w*h
     * contiguous bytes with no row separators and returned as map[row][column]; id 5, for example,
     * reads 126 bytes into 7 rows of 18.
     */
    int[][] getMap(int id) {
        String fname = null;
        int[][] map = null;
        int w = 0;
        int h = 0;
        // Offset stays 0 for every id, so the skip before reading moves nothing.
        int offset = 0;
        switch (id) {
            case 1:
                w = 7;
                h = 10;
                fname = "/map01.o";
                break;
            case 2:
                w = 11;
                h = 10;
                fname = "/map02.o";
                break;
            case 3:
                w = 14;
                h = 7;
                fname = "/map03.o";
                break;
            case 4:
                w = 14;
                h = 14;
                fname = "/map04.o";
                break;
            case 5:
                w = 18;
                h = 7;
                fname = "/map05.o";
                break;
            case 6:
                w = 14;
                h = 10;
                fname = "/map06.o";
                break;
            case 7:
                w = 14;
                h = 14;
                fname = "/map07.o";
                break;
            case 8:
                w = 18;
                h = 14;
                fname = "/map08.o";
                break;
            case 9:
                w = 14;
                h = 17;
                fname = "/map09.o";
                break;
            case 10:
                w = 18;
                h = 17;
                fname = "/map10.o";
                break;
            case 11:
                w = 14;
                h = 7;
                fname = "/map03.o";
                break;
            case 12:
                w = 14;
                h = 10;
                fname = "/map06.o";
                break;
            case 13:
                w = 18;
                h = 17;
                fname = "/map10.o";
                break;
        }
        try {
            InputStream is = this.getClass().getResourceAsStream(fname);
            byte[] tmpBuffer = new byte[w * h];
            is.skip(offset);
            new DataInputStream(is).readFully(tmpBuffer, 0, w * h);
            is.close();
            map = new int[h][w];
            // Map cells are stored as hex digit characters; other bytes are kept as they are.
            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    // Cell (i, j) comes from byte i*w+j; with w 18, row 2, column 5 is byte 41.
                    if (tmpBuffer[i * w + j] >= '0' && tmpBuffer[i * w + j] <= '9') {
                        map[i][j] = tmpBuffer[i * w + j] - '0';
                    } else if (tmpBuffer[i * w + j] >= 'a' && tmpBuffer[i * w + j] <= 'f') {
                        // Lowercase and uppercase letters map alike: 'c' gives 99 - 97 + 10 = 12,
                        // and 'C' gives 67 - 65 + 10 = 12.
                        map[i][j] = tmpBuffer[i * w + j] - 'a' + 10;
                    } else if (tmpBuffer[i * w + j] >= 'A' && tmpBuffer[i * w + j] <= 'F') {
                        map[i][j] = tmpBuffer[i * w + j] - 'A' + 10;
                    } else {
                        // Any other byte is stored as its signed value, so these cells can fall
                        // outside 0 to 15.
                        map[i][j] = tmpBuffer[i * w + j];
                    }
                }
            }
 
        } catch (IOException ie) {
            ie.printStackTrace();
        }
 
        // Null when reading failed, because map is only allocated after readFully succeeds.
        return map;
    }
 
}
