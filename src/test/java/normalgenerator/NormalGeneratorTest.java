/*
 * Tests NormalGenerator's static pipeline: main's image round trip, the colour encoding of
 * normals, pixel scaling and conversion back to an image, the wall, edge and fill passes,
 * blurring, and the console dumps. Tests that check printed output run the call through printed,
 * which captures System.out. The main test reads and deletes maze_normals.png in the working
 * directory, so it depends on where it runs.
 */
package normalgenerator;

import static normalgenerator.NormalGenerator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

// Surefire runs these in target/, so main's maze_normals.png lands there.
class NormalGeneratorTest {

    /**
     * Restores the original stream in finally so that a throwing call cannot leave later tests
     * writing into the buffer.
     */
    private static String printed(Executable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            call.execute();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void mainWritesNormalsThirtyTwoTimesTheInputSize(@TempDir Path dir) throws Throwable {
        File output = new File("maze_normals.png");
        // Removing any leftover file first means the later read proves that this run wrote it.
        output.delete();
        BufferedImage maze = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        maze.setRGB(0, 0, 0xffffff);
        maze.setRGB(1, 0, 0xffffff);
        File input = dir.resolve("maze.png").toFile();
        ImageIO.write(maze, "png", input);

        // The console text main prints for this input is compared exactly, newlines included.
        assertEquals("-1\n@\n", printed(() -> NormalGenerator.main(new String[] { input.getPath() })));

        BufferedImage normals = ImageIO.read(output);
        // 3 × 32 = 96 wide and 2 × 32 = 64 high.
        assertEquals(96, normals.getWidth());
        assertEquals(64, normals.getHeight());
        int[] pixels = normals.getRGB(0, 0, 96, 64, null, 0, 96);
        // Only checks that the two white cells produced at least one non-flat normal somewhere,
        // not where.
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p != COLOR_FLAT));

        output.delete();
        // For a missing input, main must throw before it writes anything, so no output file
        // appears.
        assertThrows(IOException.class, () -> NormalGenerator.main(new String[] { dir.resolve("none.png").toString() }));
        assertFalse(output.exists());
    }

    @Test
    void normalColorEncodesTheNormalizedVector() {
        // Normalised (0, 1, 1) is about (0, 0.707, 0.707), and each component maps so that 0 gives
        // 127, 0.707 gives 217 and 1 gives 255.
        assertEquals(new Color(127, 217, 217), normalColor(0, 1, 1));
        assertEquals(new Color(127, 217, 217).getRGB(), COLOR_UP);
        assertEquals(new Color(127, 127, 255).getRGB(), COLOR_FLAT);
    }

    @Test
    void scaleImageRepeatsPixelsAndBuffer2imageDropsAlpha() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0x80123456);
        img.setRGB(1, 0, 0xffabcdef);
        // A factor of 2 turns each source pixel into a 2×2 block, and the alpha of 0x80 survives
        // in the buffer.
        int[][] buffer = scaleImage(img, 2);
        int[] row = { 0x80123456, 0x80123456, 0xffabcdef, 0xffabcdef };
        assertArrayEquals(new int[][] { row, row }, buffer);

        BufferedImage back = buffer2image(buffer);
        // (1,1) lies in source pixel 0's block, and it reads back opaque because the alpha is
        // dropped.
        assertEquals(0xff123456, back.getRGB(1, 1));
        assertEquals(0xffabcdef, back.getRGB(2, 0));
    }

    // '#' is opaque white, '~' translucent white and '.' black; the result reads U, D, L, R or '.' for flat.
    private static String edges(String... rows) {
        int[][] buffer = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < buffer[0].length; x++) {
                char c = rows[y].charAt(x);
                // '~' keeps white's RGB with alpha 0x7f.
                buffer[y][x] = c == '#' ? COLOR_WALL : c == '~' ? 0x7fffffff : 0xff000000;
            }
        }
        mapWalls(buffer);
        mapEdges(buffer);
        fillNormals(buffer);
        String result = "";
        for (int[] row : buffer) {
            for (int color : row) {
                // '?' flags any colour outside the five, so an unexpected result can't pass as one
                // of them.
                result += color == COLOR_UP ? 'U' : color == COLOR_DOWN ? 'D' : color == COLOR_LEFT ? 'L'
                        : color == COLOR_RIGHT ? 'R' : color == COLOR_FLAT ? '.' : '?';
            }
            result += "\n";
        }
        return result;
    }

    @Test
    void edgePassColoursEachOpenSideInOrderUpDownLeftRight() {
        // A wall takes the first open side found in the order up, down, left, right, and
        // translucent cells count as open. For example, the top wall at column 4 is open to the
        // left and below, and it reads D. Out-of-bounds sides are not open, and open cells and
        // enclosed walls stay flat.
        assertEquals("R.L.D.\n"
                   + ".U.U.L\n"
                   + "R.L.U.\n"
                   + ".U.U..\n",
                edges("#.#.##",
                      "####.#",
                      "#~#.##",
                      "######"));
    }

    @Test
    void blurImageAveragesInBoundsNeighboursFromASnapshot() {
        int[][] buffer = { { 0xff102030, 0xff405060 }, { 0xff708090, 0xffa0b0c0 } };
        blurImage(buffer, 0);
        // A radius of 0 leaves every pixel unchanged.
        assertArrayEquals(new int[][] { { 0xff102030, 0xff405060 }, { 0xff708090, 0xffa0b0c0 } }, buffer);

        int black = Color.BLACK.getRGB();
        buffer = new int[][] { { new Color(40, 0, 0).getRGB(), black, black }, { black, black, black }, { black, black, black } };
        blurImage(buffer, 1);
        int[][] red = new int[3][3];
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                red[y][x] = new Color(buffer[y][x]).getRed();
            }
        }
        // The counts include only in-bounds cells, and the division truncates: the corner gives
        // 40/4 = 10, its edge neighbours give 40/6 ≈ 6 and the centre gives 40/9 ≈ 4. An in-place
        // pass would have fed the corner's new 10 into (1,0) and given less.
        assertArrayEquals(new int[][] { { 10, 6, 0 }, { 6, 4, 0 }, { 0, 0, 0 } }, red);
    }

    @Test
    void logBufferAndListColorsPrintOneCharacterPerPixel() throws Throwable {
        // 27 prints the same letter as 1, -1 prints '@' (the character before 'A'), and a blank
        // line follows the grid.
        assertEquals("AB\nB@\n\n", printed(() -> logBuffer(new int[][] { { 0, 1 }, { 27, -1 } })));

        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x010203);
        // The pixel prints in java.awt.Color's toString form, followed by a line holding '>'.
        assertEquals("java.awt.Color[r=1,g=2,b=3]\n>\n", printed(() -> listColors(img)));
    }
}
