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
    /**
     * Each resource is built in memory between begin() and end(); begin() replaces both fields, so
     * no bytes of one file reach the next.
     */
    private static String folder;
    private static ByteArrayOutputStream bytes;
    private static DataOutputStream out;

    public static void main(String[] args) throws Exception
    {
        // The output folder is required: without an argument this throws
        // ArrayIndexOutOfBoundsException before any file is written.
        folder = args[0];
        // On a clean build the classes folder does not exist yet.
        new java.io.File(folder).mkdirs();
        writeTitle();
        writeIcon();
        writeMenu();
        writeFontTables();
        writeTexts();
        writeTables();
        writeTerrain();
        writeCockpit();
        writeLevelArt();
        // The start is in world units, so cell 149 << 12 = 610304. Level t spans 2 by 5 map widths
        // and level u spans 5 by 5.
        writeLevel('t', 149 << 12, 600 << 12, 90, 2, 5, new int[][] {
                // type 0, ground targets of stage 2, north of the start
                {149, 575, 0, 0}, {162, 585, 0, 0}, {136, 590, 0, 0},
                // type 1, planes of stage 3, farther and farther from the start, so they come one by one
                {149, 480, 0, 1}, {40, 600, 0, 1}, {240, 520, 0, 1}, {149, 300, 0, 1}, {30, 250, 0, 1}, {230, 150, 0, 1},
                // type 3, markers of stage 4 at the corners of the strip
                {146, 521, 0, 3}, {152, 521, 0, 3}, {146, 539, 0, 3}, {152, 539, 0, 3}});
        // Slots 0-9 are the gates, 10 and 21 the escorts, 11-20 the convoy, 22-27 the type 4
        // targets, 28 their guard and 29 the last plane. All 30 must be set, because writeLevel
        // reads every entry and a null one throws.
        int[][] spawns = new int[30][];
        for (int k = 0; k < 10; k++) {
            // type 3, the gates of stage 5 in a line ahead of the start
            spawns[k] = new int[] {149, 580 - 20 * k, 0, 3};
        }
        // stage 6: a convoy of type 2 heading east for the bound, with a type 1 escort at each end
        spawns[10] = new int[] {120, 230, 0, 1};
        for (int k = 0; k < 10; k++) {
            // x runs from 100 to 145 and y alternates between 220 and 230, so k = 3 sits at 115,
            // 230.
            spawns[11 + k] = new int[] {100 + 5 * k, 220 + k % 2 * 10, 0, 2};
        }
        spawns[21] = new int[] {150, 250, 0, 1};
        // stage 7: six type 4 on a flat field (cells 13-29, 2-34 of the tile), where a low plane
        // sees them level with its aim, and a type 1 guarding them
        for (int k = 0; k < 6; k++) {
            // x 270 to 285 falls on tile cells 14 to 29 (270 % 128 = 14), and y 400 on cell 16,
            // inside the field. A seventh at 288 would land on cell 32, off it.
            spawns[22 + k] = new int[] {270 + 3 * k, 400, 0, 4};
        }
        spawns[28] = new int[] {277, 370, 0, 1};
        // stage 8: the last plane
        spawns[29] = new int[] {149, 100, 0, 1};
        writeLevel('u', 149 << 12, 600 << 12, 90, 5, 5, spawns);
    }

    private static void begin() 
    {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    /**
     * The file is named by the single character and replaces any file of that name.
     */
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
        // The count is one byte, so a palette holds at most 255 colours. Example: 0xABC, 0x123 are
        // written as AB C1 23.
        out.writeByte(colors.length);
        for (int i = 0; i < colors.length; i += 2) {
            // With an odd count the missing partner is 0, which leaves the low nibble of the
            // second byte empty.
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
        // Minus binds tighter than the shift, so this is 1 << (8 - bits): 63 for 2 bits, 127 for 1
        // and only 1 for 7. Every index must be non-negative and below 1 << bits, or it spills
        // into the count bits.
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
                // A count of 0 in the high bits marks the run as long.
                runs.write(indices[i]);
                // A count that is a multiple of 255 ends with a 0 byte, so the count always ends
                // on a byte below 255. A flat 176 x 208 picture is one run of 36608, written as
                // 143 bytes of 255 and then 143.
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
        // Both sizes are shorts, so each stream must stay below 65536 bytes.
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
                // Each value is cut to elementSize bytes, low byte first. A negative value keeps
                // its two's complement, so -5 in one byte is 0xFB.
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

    private static void sprites(int bits, int count, int width, int height, int index) throws Exception
    {
        for (int i = 0; i < count; i++) {
            picture(bits, width, height, index);
        }
    }

    private static void littleEndian(int value, int size) throws Exception
    {
        for (int b = 0; b < size; b++) {
            // RIFF fields are little-endian, while DataOutputStream's writeShort and writeInt are
            // big-endian.
            out.writeByte(value >> (b << 3));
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
            // Entries 5, 11, 17 and so on are the space; the rest stay in 0 to letters - 1 for a
            // non-negative seed. Example: seed 1 with 58 letters gives 13, 20, 27, 34, 41, then
            // the space.
            text[i] = i % 6 == 5 ? space : (seed * 13 + i * 7) % letters;
        }
        return text;
    }

    private static int[][] lines(int seed, int count, int length, int letters, int space)
    {
        int[][] text = new int[count][];
        for (int i = 0; i < count; i++) {
            // Line lengths cycle through length, length - 2 and length - 4, so length must exceed
            // 4. lines(2, 3, 12, ...) gives 12, 10, 8.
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
            // Example: needle(118, 192, 10, 8, 0, 45) puts its first rim point at 128, 61 and its
            // pivot at 118, 61.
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
        // The byte after the palette is the index width in bits and must match the bits given to
        // each picture that follows; 2 bits cover these four colours.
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

        // The 35 sets: 0-2 glyph widths, 3 pitch steps, 4 depth slices, 5-10 main-font labels,
        // 11-15 menu-font items and 16-34 ticker messages.
        int[][] sets = new int[35][];
        int[] mainWidths = repeat(113, 6);
        // Code 112 is the space that the main-font texts use (glyphs(..., 58, 112)). It is one
        // past the 112 atlas offsets in p and gets a narrower width. Codes 17 and 110 do the same
        // for the other two fonts.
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
        // The increment sees i after i++, so the steps run 1 to 16, then by 2 up to 48, then by 4
        // up to 112. The cap of 127 keeps each value within a signed byte and never applies with
        // these steps.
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

    /**
     * r: sin of 0..90 degrees in 12-bit fixed point, and the ratios (small / large * 1024) from
     * which the angle rounds to k degrees.
     */
    private static void writeTables() throws Exception
    {
        int[] sine = new int[91];
        for (int d = 0; d <= 90; d++) {
            // In 12-bit fixed point sine[30] = 2048 and sine[90] = 4096.
            sine[d] = (int)Math.round(4096 * Math.sin(Math.toRadians(d)));
        }
        int[] ratios = new int[47];
        for (int k = 1; k <= 45; k++) {
            // Entry k is the ratio at k - 0.5 degrees, the edge between k - 1 and k. Rounded up,
            // ratios[1] = 9 and ratios[45] = 1007; entry 0 stays 0.
            ratios[k] = (int)Math.ceil(1024 * Math.tan(Math.toRadians(k - 0.5)));
        }
        // The largest possible ratio is 1024, when small equals large, so every ratio lies below
        // this entry.
        ratios[46] = 1025;
        begin();
        arrays(2, new int[][] {sine, ratios});
        end('r');
    }

    /**
     * i: a 128 x 128 height map that tiles, larger values lying lower: rolling hills, low ground
     * that draws as water, and a flat field where the landing strip lies (cell 149, 530 is cell
     * 21, 18 of the tile). c: the terrain colours with their texture and band maps.
     */
    private static void writeTerrain() throws Exception
    {
        int scaleBits = 1;
        byte[] values = new byte[128 * 128];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Both terms repeat within 128 cells in x and y, so the map tiles without a seam.
                // hills spans -48 to 48, giving heights 28 to 124.
                double hills = 30 * Math.sin(Math.PI * x / 32) * Math.sin(Math.PI * y / 32)
                        + 18 * Math.cos(Math.PI * (x + 2 * y) / 64);
                int height = (int)(76 - hills);
                if (Math.abs(x - 21) <= 8 && Math.abs(y - 18) <= 16) {
                    height = 80;
                }
                // After the shift the heights are 0 to 63, which fit in six bits and leave two for
                // the run count; the field's 80 becomes 40. countShift is derived from scaleBits,
                // so the two change together.
                values[y * 128 + x] = (byte)(Math.max(0, Math.min(127, height)) >> scaleBits);
            }
        }
        // A run up to 3 fits in the two count bits above the six value bits; a longer one takes
        // its count, at most 127, from the count stream.
        ByteArrayOutputStream counts = new ByteArrayOutputStream();
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int countShift = 7 - scaleBits;
        for (int i = 0; i < values.length; ) {
            int count = 1;
            while (i + count < values.length && values[i + count] == values[i] && count < 127) {
                count++;
            }
            if (count < 1 << 8 - countShift) {
                runs.write(count << countShift | values[i]);
            } else {
                runs.write(values[i]);
                counts.write(count);
            }
            i += count;
        }
        begin();
        out.writeShort(128);
        out.writeShort(128);
        out.writeByte(scaleBits);
        // These sizes are ints, unlike rle's shorts. The count stream is written before the runs.
        out.writeInt(counts.size());
        out.writeInt(runs.size());
        counts.writeTo(out);
        runs.writeTo(out);
        end('i');

        byte[] texture = new byte[32 * 32];
        byte[] bands = new byte[32 * 32];
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                texture[y * 32 + x] = (byte)((x * 5 + y * 3 + x * y % 7) % 3);
                // Precedence makes this ((x / 8 + y / 8) & 1) | 2: 8 x 8 squares alternating
                // between indices 2 and 3. The texture uses indices 0 to 2, so both fit the 2 bits
                // of rle.
                bands[y * 32 + x] = (byte)(x / 8 + y / 8 & 1 | 2);
            }
        }
        begin();
        palette(new int[] {0x6A8, 0x4C9, 0x58B, 0x3BF});
        out.writeByte(2);
        out.writeShort(32);
        out.writeShort(32);
        rle(2, texture);
        out.writeShort(32);
        out.writeShort(32);
        rle(2, bands);
        end('c');
    }

    /**
     * d: the cockpit frame, the briefing panel, one portrait per difficulty, the dashboard and
     * the ticker-font atlas, each a flat colour of its own. x: the eight stage briefings in
     * ticker glyphs, six lines each so that they scroll.
     */
    private static void writeCockpit() throws Exception
    {
        // 70 entries need 7-bit indices (64 < 70 <= 128), hence writeByte(7). Only the first nine
        // are set and the rest are 0x000. With 7 bits, rle inlines only single pixels, so each
        // flat picture becomes one long run.
        int[] colors = new int[70];
        int[] used = {0x000, 0x555, 0x444, 0x666, 0x9A8, 0xA76, 0x67A, 0x888, 0xFF8};
        System.arraycopy(used, 0, colors, 0, used.length);
        begin();
        palette(colors);
        out.writeByte(7);
        picture(7, 176, 54, 1);
        picture(7, 132, 27, 1);
        picture(7, 132, 24, 2);
        picture(7, 22, 154, 3);
        picture(7, 142, 47, 4);
        picture(7, 37, 37, 5);
        picture(7, 37, 37, 6);
        picture(7, 30, 25, 7);
        picture(7, 115, 9, 8);
        end('d');

        int[][][] briefings = new int[8][][];
        for (int stage = 0; stage < 8; stage++) {
            // Each briefing has lines of 17, 15 and 13 glyphs, repeated once.
            briefings[stage] = lines(stage + 40, 6, 17, 67, 110);
        }
        begin();
        texts(briefings);
        end('x');
    }

    /**
     * f: two scenery sprites; k to o: the sprites of entity types 0 to 4 (index 0 is not drawn);
     * j: the sky; e: four explosion frames; h: the shot sound, a tenth of a second of silence.
     */
    private static void writeLevelArt() throws Exception
    {
        begin();
        palette(new int[] {0x000, 0x363});
        out.writeByte(1);
        picture(1, 12, 20, 1);
        picture(1, 20, 12, 1);
        end('f');

        int[] entityColors = {0x552, 0x933, 0x393, 0xFF0, 0x339};
        int[][] entitySizes = {{28, 20}, {24, 12}, {24, 16}, {8, 24}, {20, 20}};
        for (int type = 0; type < 5; type++) {
            begin();
            palette(new int[] {0x000, entityColors[type]});
            out.writeByte(1);
            // Type 3 has two frames and the other types nine. The files are named 'k' + type, so
            // 'k' to 'o'.
            sprites(1, type == 3 ? 2 : 9, entitySizes[type][0], entitySizes[type][1], 1);
            end((char)('k' + type));
        }

        begin();
        palette(new int[] {0x8AE});
        out.writeByte(1);
        picture(1, 360, 101, 0);
        end('j');

        begin();
        palette(new int[] {0x000, 0xF80});
        out.writeByte(1);
        for (int i = 0; i < 4; i++) {
            picture(1, 8 + i * 4, 8 + i * 4, 1);
        }
        end('e');

        int samples = 800;
        begin();
        out.writeBytes("RIFF");
        // The RIFF size counts the file less its first 8 bytes: 36 header bytes plus 800 samples
        // is 836, and the whole file is 844 bytes.
        littleEndian(36 + samples, 4);
        out.writeBytes("WAVEfmt ");
        // 16-byte PCM header: mono, 8000 samples a second, 8 bits
        littleEndian(16, 4);
        littleEndian(1, 2);
        littleEndian(1, 2);
        littleEndian(8000, 4);
        // The byte rate is 8000 samples times one channel times one byte.
        littleEndian(8000, 4);
        littleEndian(1, 2);
        littleEndian(8, 2);
        out.writeBytes("data");
        littleEndian(samples, 4);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, so 128 is silence.
            out.writeByte(128);
        }
        end('h');
    }

    /**
     * t, u: a level. The start in world units (cell << 12), the heading, the bounds in map
     * widths, the shade parameters, then the spawns as cell x, cell y, direction, type with the
     * cells written << 4.
     */
    private static void writeLevel(char name, int x, int y, int heading, int width, int height, int[][] spawns)
            throws Exception
    {
        begin();
        out.writeInt(x);
        out.writeInt(y);
        out.writeShort(heading);
        out.writeByte(width);
        out.writeByte(height);
        byte[] shades = {4, 6, 5, 12, 6, 2};
        out.write(shades);
        out.writeShort(spawns.length);
        for (int i = 0; i < spawns.length; i++) {
            // Spawn cells are shifted by 4, unlike the start's shift by 12, so 149, 575 is written
            // as 2384, 9200.
            out.writeInt(spawns[i][0] << 4);
            out.writeInt(spawns[i][1] << 4);
            out.writeByte(spawns[i][2]);
            out.writeByte(spawns[i][3]);
        }
        end(name);
    }
}
