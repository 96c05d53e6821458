import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Writes the game's resources, each named by one character, into the folder given as the first
 * argument. The build runs it (java src/build/MakeResources.java target/classes). Pictures and
 * font atlases are blank placeholders of one flat colour; tables, maps, texts and levels are
 * working data. The formats are the ones TrainRunCanvas reads.
 */
public class MakeResources
{
    private static String folder;
    private static ByteArrayOutputStream bytes;
    private static DataOutputStream out;

    public static void main(String[] args) throws Exception
    {
        folder = args[0];
        writeTitle();
        writeIcon();
        writeMenu();
        writeFontTables();
        writeTexts();
    }

    private static void begin() 
    {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    private static void end(char name) throws Exception
    {
        FileOutputStream file = new FileOutputStream(folder + "/" + name);
        file.write(bytes.toByteArray());
        file.close();
    }

    /**
     * 12-bit colours, two in three bytes: R0G0 B0R1 G1B1. An odd count writes only the first two
     * bytes of the last triple.
     */
    private static void palette(int[] colors) throws Exception
    {
        out.writeByte(colors.length);
        for (int i = 0; i < colors.length; i += 2) {
            int second = i + 1 < colors.length ? colors[i + 1] : 0;
            out.writeByte(colors[i] >> 4);
            out.writeByte((colors[i] & 15) << 4 | second >> 8);
            if (i + 1 < colors.length) {
                out.writeByte(second & 255);
            }
        }
    }

    /**
     * Run-length palette indices. A run that fits in the high (8 - bits) bits is one byte; a
     * longer one is its index alone, with the count in the extension stream: 255 for each 0xFF,
     * then the rest.
     */
    private static void rle(int bits, byte[] indices) throws Exception
    {
        int maxInline = (1 << 8 - bits) - 1;
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        ByteArrayOutputStream extend = new ByteArrayOutputStream();
        for (int i = 0; i < indices.length; ) {
            int count = 1;
            while (i + count < indices.length && indices[i + count] == indices[i]) {
                count++;
            }
            if (count <= maxInline) {
                runs.write(count << bits | indices[i]);
            } else {
                runs.write(indices[i]);
                for (int left = count; ; left -= 255) {
                    if (left < 255) {
                        extend.write(left);
                        break;
                    }
                    extend.write(255);
                }
            }
            i += count;
        }
        out.writeShort(runs.size());
        out.writeShort(extend.size());
        runs.writeTo(out);
        extend.writeTo(out);
    }

    private static byte[] flat(int size, int index)
    {
        byte[] indices = new byte[size];
        java.util.Arrays.fill(indices, (byte)index);
        return indices;
    }

    /**
     * A flat picture: short width, short height, then the runs. Used for sprites and for the
     * pictures read "with size".
     */
    private static void picture(int bits, int width, int height, int index) throws Exception
    {
        out.writeShort(width);
        out.writeShort(height);
        rle(bits, flat(width * height, index));
    }

    /**
     * Arrays of type 1: a count, then per array its length and its values, little-endian.
     */
    private static void arrays(int elementSize, int[][] lists) throws Exception
    {
        out.writeByte(1);
        out.writeByte(elementSize);
        out.writeShort(lists.length);
        for (int i = 0; i < lists.length; i++) {
            list(elementSize, lists[i]);
        }
    }

    private static void list(int elementSize, int[] values) throws Exception
    {
        out.writeShort(values.length);
        for (int j = 0; j < values.length; j++) {
            for (int b = 0; b < elementSize; b++) {
                out.writeByte(values[j] >> (b << 3));
            }
        }
    }

    /**
     * Arrays of type 2 with byte elements: a count of texts, each a count of lines.
     */
    private static void texts(int[][][] sets) throws Exception
    {
        out.writeByte(2);
        out.writeByte(1);
        out.writeShort(sets.length);
        for (int i = 0; i < sets.length; i++) {
            out.writeShort(sets[i].length);
            for (int j = 0; j < sets[i].length; j++) {
                list(1, sets[i][j]);
            }
        }
    }

    private static int[] repeat(int count, int value)
    {
        int[] values = new int[count];
        java.util.Arrays.fill(values, value);
        return values;
    }

    /**
     * A placeholder run of glyphs, different for every seed: codes below letters, a space after
     * every five.
     */
    private static int[] glyphs(int seed, int length, int letters, int space)
    {
        int[] text = new int[length];
        for (int i = 0; i < length; i++) {
            text[i] = i % 6 == 5 ? space : (seed * 13 + i * 7) % letters;
        }
        return text;
    }

    private static int[][] lines(int seed, int count, int length, int letters, int space)
    {
        int[][] text = new int[count][];
        for (int i = 0; i < count; i++) {
            text[i] = glyphs(seed * 31 + i, length - i % 3 * 2, letters, space);
        }
        return text;
    }

    /**
     * Needle points on a circle: count rim points from the start angle on, in steps, then the
     * pivot. y is written less the 131 rows that loadFonts adds.
     */
    private static int[][] needle(int cx, int cy, int radius, int count, int start, int step)
    {
        int[][] points = new int[2][count + 1];
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(start + i * step);
            points[0][i] = cx + (int)Math.round(radius * Math.cos(angle));
            points[1][i] = cy + (int)Math.round(radius * Math.sin(angle)) - 131;
        }
        points[0][count] = cx;
        points[1][count] = cy - 131;
        return points;
    }

    // a: title picture and the main-font atlas. Palette [0..2] are replaced after the title.
    private static void writeTitle() throws Exception
    {
        begin();
        palette(new int[] {0x000, 0x000, 0x000, 0x258});
        out.writeByte(2);
        picture(2, 176, 208, 3);
        picture(2, 102, 14, 1);
        end('a');
    }

    // b: the loading icon
    private static void writeIcon() throws Exception
    {
        begin();
        palette(new int[] {0xDDD});
        out.writeByte(1);
        picture(1, 21, 21, 0);
        end('b');
    }

    /**
     * g: menu background, text background, menu header and the menu-font atlas. The font uses
     * 0x433, which the highlighted copy swaps for another colour.
     */
    private static void writeMenu() throws Exception
    {
        begin();
        palette(new int[] {0x346, 0xCB9, 0x722, 0x433});
        out.writeByte(2);
        picture(2, 176, 208, 0);
        picture(2, 176, 208, 1);
        picture(2, 124, 51, 2);
        picture(2, 148, 12, 3);
        end('g');
    }

    /**
     * p: glyph offsets (every glyph starts at the atlas corner) and the cockpit needles; q:
     * glyph widths, pitch steps, depth slices, soft-key labels, menu items and ticker messages.
     */
    private static void writeFontTables() throws Exception
    {
        int[][] compass = needle(118, 192, 10, 8, 0, 45);
        int[][] altimeter = needle(142, 192, 10, 9, 180, 30);
        int[][] fuel = needle(164, 192, 10, 12, 180, 15);
        begin();
        arrays(2, new int[][] {repeat(112, 0), repeat(17, 0), repeat(110, 0),
                compass[0], compass[1], altimeter[0], altimeter[1], repeat(88, 153), new int[0], fuel[0], fuel[1]});
        end('p');

        int[][] sets = new int[35][];
        int[] mainWidths = repeat(113, 6);
        mainWidths[112] = 4;
        int[] menuWidths = repeat(18, 8);
        menuWidths[17] = 5;
        int[] tickerWidths = repeat(111, 4);
        tickerWidths[110] = 3;
        sets[0] = mainWidths;
        sets[1] = menuWidths;
        sets[2] = tickerWidths;
        sets[3] = new int[] {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
        // Dense slices near the plane, sparser ones far away.
        int[] steps = new int[48];
        for (int i = 0, d = 1; i < steps.length; i++, d += i < 16 ? 1 : i < 32 ? 2 : 4) {
            steps[i] = Math.min(d, 127);
        }
        sets[4] = steps;
        for (int k = 0; k < 6; k++) {
            sets[5 + k] = glyphs(k + 1, 4 + k % 3, 58, 112);
        }
        for (int k = 0; k < 5; k++) {
            sets[11 + k] = glyphs(k + 7, 7 + k, 17, 17);
        }
        for (int k = 0; k < 19; k++) {
            sets[16 + k] = glyphs(k + 12, 14 + k % 5, 67, 110);
        }
        begin();
        arrays(1, sets);
        end('q');
    }

    /**
     * s: the text screens: help (long enough to scroll), game over, ending (scrolls by itself),
     * about, and the briefings of difficulty 0 and 1.
     */
    private static void writeTexts() throws Exception
    {
        begin();
        texts(new int[][][] {lines(1, 24, 22, 58, 112), lines(2, 3, 12, 58, 112), lines(3, 18, 20, 58, 112),
                lines(4, 5, 18, 58, 112), lines(5, 7, 20, 58, 112), lines(6, 7, 20, 58, 112)});
        end('s');
    }
}
