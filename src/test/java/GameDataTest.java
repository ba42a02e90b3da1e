/*
 * Reads each map's resource byte by byte beside getMap. Every cell must be one hexadecimal
 * character, upper or lower case, with nothing between or after the cells. Each file must also
 * hold at least one letter, so that both cases are really tested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class GameDataTest {

    @Test
    public void mapsParseHexDigitsInEitherCase() throws Exception {
        // map01.o writes terrains 10 to 13 as a to d, map02.o as A to D
        for (int id = 1; id <= 2; id++) {
            int[][] map = new GameData().getMap(id);
            InputStream in = GameData.class.getResourceAsStream("/map0" + id + ".o");
            boolean letters = false;
            for (int y = 0; y < map.length; y++) {
                for (int x = 0; x < map[y].length; x++) {
                    char c = (char) in.read();
                    assertEquals(Character.digit(c, 16), map[y][x]);
                    letters |= Character.isLetter(c);
                }
            }
            assertTrue(letters);
            assertEquals(-1, in.read());
        }
    }
}
