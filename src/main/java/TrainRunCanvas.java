/*
 * Runs a full-screen flight game on a fixed 176 x 208 canvas. It loads packed resources, keeps all
 * game state in static fields, simulates each tick and ray-casts terrain into a 16-bit
 * frameBuffer. It then projects and clips sprites and draws the cockpit, menus and text screens
 * over the result. After the constructor loads fonts, title art and any saved game, startGame
 * launches the main loop in run. A screen change goes through nextScreen: the loop captures and
 * fades out the old picture, actionThread calls applyScreenChange then enterScreen, and the new
 * picture is captured and faded in while menuThread animates a spinner. In flight each tick calls
 * updateGame, buildDrawList and renderView, then paint composes sprites, view and HUD, and
 * progress is kept in a single RecordStore record.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and shared by up to three threads started on this instance: mainThread
 * runs the frame loop, actionThread loads the next screen and menuThread animates the spinner.
 * renderView is the only synchronized method, so the other shared fields rely on the transition
 * states in run to order their use.
 */
public final class TrainRunCanvas extends FullCanvas implements Runnable 
{
    /**
     * Shared by loadSound, playSound and unloadAll. It is null whenever the sound resource could
     * not be loaded.
     */
    public static Player soundPlayer;
    /**
     * Set by paint to the DirectGraphics of the latest Graphics. captureScreen reads the flight
     * screen back through it, so a paint must have happened before a fade out starts.
     */
    public static Object directGraphics;
    // end points of the loading spinner needle
    private static final short [] needleXs = new short [] {164, 164, 154, 154};
    /**
     * Indexed by spinnerFrame together with needleXs; drawIcon draws the needle from the fixed
     * pivot at (159, 16) to one of these four points.
     */
    private static final short [] needleYs = new short [] {11, 21, 21, 11};
    /**
     * Set once updateGame sees the low 16 bits of keyBits equal a fixed key combination. From then
     * on, holding the key mapped to bit 16 stops forward movement.
     */
    private static boolean unlockFlag = false;
    /**
     * Held-key bits built by pressKey. Bits 0 to 8 are actions: 0 and 1 pitch, 2 and 3 turn, 4
     * fire, 5 and 6 the soft keys, 7 star and 8 pound. Every key code from 48 up also sets bit
     * keyCode - 39, so the 0 key is bit 9 and the 9 key bit 18. pollKeyAction clears bits 4 to 6
     * after each press.
     */
    private static int keyBits = 0;
    private static Stack pressedKeys = new Stack();
    private static Stack releasedKeys = new Stack();
    private static long splashDelay;
    private static byte leftLabel;
    private static byte rightLabel;
    public static byte screenMode;
    public static byte transitionState;
    public static byte nextScreen;
    public static byte targetScreen;
    public static int heading = 0;
    public static byte headingIndex = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int pixelCount;
    public static boolean repaintNeeded;
    public static byte angleScale;
    public static byte columnCount;
    public static int playerX;
    public static int playerY;
    public static byte steerIndex;
    public static byte endCountdown;
    public static byte [] messageText;
    public static byte flashTimer;
    public static int elapsedMillis;
    public static long lastTickTime;
    public static long nextFrameTime;
    public static Graphics canvasGraphics;
    public static short [] frameBuffer;
    public static byte [] terrainHeights;
    public static byte [] textureMap;
    public static byte [] shadeMap;
    public static byte [] horizonMap;
    public static short headingShort;
    public static short tiltX;
    public static short tiltY;
    public static short cameraY;
    public static int [] columnOffsets;
    public static boolean spritesVisible;
    public static short altitude;
    public static byte [] drawOrder;
    public static int [] spriteDistances;
    /**
     * Ascending depth slices used by renderView. Sprite distances are snapped to these values so
     * that updateSpriteLines can match them exactly.
     */
    public static byte [] scaleSteps;
    public static short [][] levelParams;
    public static byte reloadTimer;
    public static byte levelIndex;
    public static short [] dashboardSprite;
    public static short columnMask;
    public static short rowMask;
    public static short mapWidth;
    public static int maxX;
    public static short mapHeight;
    public static int maxY;
    public static int [] columnHeights;
    public static short [] columnGroundHeights;
    public static int [] columnX;
    public static int [] columnY;
    public static short [][] objectData;
    public static byte [][] objectTextures;
    private static byte [] spriteWidths;
    private static byte [] spriteHeights;
    private static byte objectCount;
    private static int [][] objectPositions;
    private static short [] paletteTable;
    private static byte [][][] enemySprites;
    // per entity: [10] type, [12] health, [14] state
    private static short [][] entityData;
    private static short [][] entityDefaults;
    private static short [][] entityLines;
    private static short [][] objectClipLines;
    private static short [][] spriteScaleW;
    private static short [][] spriteScaleH;
    private static short [] killsByType;
    private static byte killCount;
    private static short score;
    private static int [][] spawnData;
    private static byte [] entityTypes;
    private static byte spawnCount;
    private static byte shakeTimer;
    private static byte [] slotState;
    private static byte [] slotType;
    private static byte [][] explosionTextures;
    private static short [][] explosionData;
    private static short [] explosionHeights;
    private static short [] explosionWidths;
    private static short [] explosionPalette;
    private static short [][] hudSprites;
    private static short [] tickerFontPixels;
    private static short [][] compassPoints;
    private static short [][] altimeterPoints;
    private static short [][] fuelPoints;
    private static short health;
    private static byte difficulty;
    private static byte effectTimer;
    private static short groundAhead;
    private static int [] gaugeCoords;
    private static byte panelState;
    private static byte animOffset;
    private static byte animSpeed;
    private static int countdown;
    private static byte briefingIndex;
    private static byte [][] visibleRows;
    private static byte [][][] briefingTexts;
    private static byte rowIndex;
    private static byte colIndex;
    private static byte animMode;
    private static byte scrollRow;
    private static byte pendingEvent;
    private static byte stageMode;
    private static int timeLeft;
    private static boolean timedMode;
    private static byte forcedPitch;
    private static byte bounceFlag;
    private static byte landingStep;

    private static short [][] menuFontPixels;
    private static byte [][] messageLines;

    private static short [] bgPixels;
    private static short [] menuPixels;
    private static short [] statusPixels;
    private static short [] textFontPixels;

    private static byte [] glyphWidths;
    private static byte [] menuGlyphWidths;
    private static byte [] tickerGlyphWidths;

    private static short [] fontOffsets;
    private static short [] menuFontOffsets;
    /**
     * Start offsets of ticker font glyphs in tickerFontPixels.
     */
    private static short [] tickerFontOffsets;

    private static byte menuSelection;
    private static boolean gameStarted;
    private static boolean levelLoaded;
    private static byte fadeStep;
    private static short [] screenSnapshot;
    private static short [] pixelPaletteIndex;
    private static short [] paletteColors;
    private static short [][] colorChannels;
    private static short [] titlePixels;
    public static short [] sinTable;
    public static byte [] arcTable;
    public static int [] invTable;
    public static byte [] indexMap;
    public static byte [] distinctValues;
    public static short [][] shadeTable;
    public static short [][] mulTable;

    private static final Random random = new Random( System.currentTimeMillis() );

    public static byte [][] colorBands;
    public static byte [][] shadeParams;
    public static short [] lightWeights;
    public static byte [] cornerIndex;
  
    private static byte soundOn;

    public static short [] horizonPalette;
    public static short [][] enemyPalettes;
    private static Image splashImage;
    /**
     * Far corners of the view cone from the last renderView. placeObject uses them to spawn ahead
     * of the player.
     */
    private static int leftFarX, leftFarY, rightFarX, rightFarY;
    private static short textTop;
    private static byte scrollDir;
    private static int totalHeight;
    private static int scrollOffset;
    private static int scrollBarHeight;
    private static int visibleHeight;
    private static byte loadDepth;
    private static boolean running;
    private static boolean paused;

    public Thread mainThread;
    public Thread actionThread;
    public Thread menuThread;

    private static byte fuelMarks;
    private static short fuelTicks;

    private static DataInputStream resourceStream;

    private static byte lastMessageKind;

    private static short messageScroll;
    private static short targetX;
    private static short targetY;
    private static short targetW;
    private static short targetH;

    private static byte spinnerFrame;
    private static short[] iconPixels;
    private static byte[][] messageTexts;
    private static byte hitRadius = 15;
    private static byte [] steerTable;
    private static byte [][] labelTexts;
    private static byte [][] menuTexts;
    private static short [][] cockpitPoints;

    /**
     * Frees the maths tables used only while flying. buildLookupTables must run again before
     * sampleHeight or the renderer is used.
     */
    private static void releaseTables()
    {
        sinTable = null;
        arcTable = null;
        indexMap = null;
        distinctValues = null;
        shadeTable = null;
        mulTable = null;
        lightWeights = null;
        cornerIndex = null;
    }

    private static void buildLookupTables() throws Exception {
       byte[] pattern = new byte[256];
        short[][] tableData = new short[2][];
        short[] weightsCopy = new short[pattern.length];
        int numValues = 0;
        mulTable = new short[16][16];
        indexMap = new byte[pattern.length];
        distinctValues = new byte[90];
        shadeTable = new short[128][90];
        lightWeights = new short[4];
        cornerIndex = new byte[4];
        readArrays(114, 0, 0, tableData, 0);
        sinTable = new short[360];
        int idx;
        for (idx = 0; idx < 90; idx++) {
            sinTable[idx] = tableData[0][idx];
            sinTable[90 + idx] = tableData[0][90 - idx];
            sinTable[180 + idx] = (short)-tableData[0][idx];
            sinTable[270 + idx] = (short)-tableData[0][90 - idx];
        }
        int k = 0;
        arcTable = new byte[1025];
        for (idx = 0; idx <= 1024; idx++) {
            if (idx >= tableData[1][k + 1])
                k++;
            arcTable[idx] = (byte)k;
        }
        for (idx = 0; idx < 16; idx++) {
            for (k = 0; k < 16; k++) {
                pattern[(idx << 4) + k] = (byte)(idx * k & 255);
            }
        }
        for (idx = 0; idx < pattern.length; idx++) {
            weightsCopy[pattern[idx] & 255]++;
        }
        for (idx = 0; idx < pattern.length; idx++) {
            if (weightsCopy[idx] != 0) {
                for (int pos = 0; pos < pattern.length; pos++) {
                    if ((pattern[pos] & 255) == idx) {
                        indexMap[pos] = (byte)numValues;
                    }
                }
                distinctValues[numValues++] = (byte)idx;
            }
        }
        // Premultiplies each height 0..127 by each product, so sampleHeight needs four lookups and
        // no multiplies.
        for (idx = 0; idx < 128; idx++) {
            for (k = 0; k < 90; k++) {
                shadeTable[idx][k] = (short)(idx * (distinctValues[k] & 255));
            }
        }
        for (idx = 0; idx < 16; idx++) {
            for (k = 0; k < 16; k++) {
                mulTable[idx][k] = (short)(idx * k);
            }
        }
        System.gc();
    }

    private static void closeResource() 
    {
        try 
        {
            resourceStream.close();
        }
        catch(Exception e) 
        {
        }
        finally 
        {
            resourceStream = null;
        }
    }

    private static void openResource(int resourceId) throws Exception
    {
        closeResource();
        resourceStream = new DataInputStream(Class.forName("PeregonMIDlet").getResourceAsStream("/" + (char)resourceId));
    }

    public TrainRunCanvas() throws Exception
    {
        try
        {
            DeviceControl.setLights(0, 100);
        }
        catch(Exception e){}

        screenWidth = 176;
        screenHeight = 208;
        columnCount = (byte)(screenWidth >> 1);
        pixelCount = screenWidth * screenHeight;
        angleScale = (byte)(4096 / screenWidth);
        soundOn = 1;
        buildInvTable(160);
        openResource(97);
        Object palette = readPalette(resourceStream);
        int paletteSize = resourceStream.readByte() & 255;
        titlePixels = (short[])readSprite(resourceStream, palette, paletteSize, (byte)-1);
        ((short[])palette)[0] = 4095;
        ((short[])palette)[1] = -2203;
        ((short[])palette)[2] = -4096;
        textFontPixels = (short[])readSprite(resourceStream, palette, paletteSize, (byte)-1);
        closeResource();
        openResource(98);
        Object iconPalette = readPalette(resourceStream);
        int iconPaletteSize = resourceStream.readByte() & 255;
        iconPixels = (short[])readSprite(resourceStream, iconPalette, iconPaletteSize, (byte)-1);
        closeResource();
        nextScreen = 100;
        screenMode = 115;
        transitionState = 111;
        leftLabel = -1;
        rightLabel = -1;
        gameStarted = false;
        loadFonts();
        loadGame();
        visibleHeight = screenHeight - 50;
        lastTickTime = System.currentTimeMillis();
        objectCount = 10;
        try
        {
            splashImage = Image.createImage("/logo.png");
            splashDelay = 1500L;
        }
        catch(Exception e)
        {
            splashDelay = 0L;
        }
    }

    public  final void startGame()
    {
        running = true;
        mainThread = new Thread(this);
        mainThread.start();
    }
    
    public static void stopGame()
    {
        running = false;
    }

    private static void loadTerrain(int resourceId) throws Exception 
    {
        openResource(resourceId);
        mapWidth = resourceStream.readShort();
        mapHeight = resourceStream.readShort();
        byte scaleBits = resourceStream.readByte();
        int valueBits = scaleBits + 1;
        int countShift = 8 - valueBits;
        int valueMask = (1 << countShift) - 1;
        int countMask = (1 << valueBits) - 1 << countShift;
        int mapLength = mapWidth * mapHeight;
        int countsLength = resourceStream.readInt();
        int valuesLength = resourceStream.readInt();
        byte [] rleCounts = new byte[countsLength];
        byte [] rleValues = new byte[valuesLength];
        for (int total = countsLength; total > 0; total -= resourceStream.read(rleCounts, countsLength - total, total)) { }
        for (int total = valuesLength; total > 0; total -= resourceStream.read(rleValues, valuesLength - total, total)) { }
        closeResource();
        terrainHeights = new byte[mapLength];
        int outCount = 0;
        int idxRleCnt = 0;
        for (int idxRleVal = 0; idxRleVal < valuesLength; ++idxRleVal) {
            int value = rleValues[idxRleVal] & 255;
            byte count;
            // a value with count bits set carries its own run length
            if ((value & countMask) != 0) {
                count = (byte)(value >> countShift);
                value &= valueMask;
            } else {
                count = rleCounts[idxRleCnt++];
            }
            int h = value << scaleBits;
            for (int i = 0; i < count; ++i) {
                terrainHeights[outCount++] = (byte)h;
            }
        }
        System.gc();  
        blurTerrain(terrainHeights, 1, mapWidth, mapHeight, mapLength);
    }

    private static void blurTerrain(byte[] terrain, int passes, int width, int height, int size) {
        int maxCol = width - 1;
        int lastRowStart = (height - 1) * width;
        byte[] copy = new byte[size];
        System.arraycopy(terrain, 0, copy, 0, size);
        for (int pass = 0; pass < passes; pass++) {
            for (int rowOffset = 0; rowOffset < size; rowOffset += width) {
                for (int col = 0; col < width; col++) {
                    int sum = copy[(rowOffset + width & lastRowStart) + col]
                            + copy[rowOffset + (col + 1 & maxCol)]
                            + copy[(rowOffset - width & lastRowStart) + col]
                            + copy[rowOffset + (col - 1 & maxCol)];
                    terrain[rowOffset + col] = (byte)(sum >> 2);
                }
            }
        }
    }

    private static void buildInvTable(int size) {
        int[] table = invTable = new int[size];

        for (int i = 1; i < table.length; ++i) {
            table[i] = 4096 / i + 1;
        }
        table[0] = 0;
    }

    public static void clearInvTable() {
         invTable = null;
    }

    private static int cosine(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
           angle %= 360;
        }
        if (angle > 90) {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    private static int sine(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
           angle %= 360;
        }
        return sinTable[angle];
    }

    public final void hideNotify()
    {
        super.hideNotify();
        paused = true;
        canvasGraphics = null;
        keyBits = 0;
        saveGame();
    }

    public final void showNotify()
    {
        paused = false;
    }

    // bilinear interpolation of the four surrounding terrain heights
    private static short sampleHeight(int x0, int x1, int y0, int y1, int fracX, int fracY) {
        int doubleFracX = fracX << 1;
        lightWeights[3] = (short)((fracY << 4) + fracX);
        lightWeights[1] = (short)(240 - lightWeights[3] + doubleFracX);
        lightWeights[2] = (short)(15 - doubleFracX + lightWeights[3]);
        lightWeights[0] = (short)(255 - lightWeights[3]);
        cornerIndex[0] = terrainHeights[x0 + y0];
        cornerIndex[2] = terrainHeights[x0 + y1];
        cornerIndex[1] = terrainHeights[x1 + y0];
        cornerIndex[3] = terrainHeights[x1 + y1];
        return (short)(shadeTable[cornerIndex[0]][indexMap[lightWeights[0]]] +
                       shadeTable[cornerIndex[1]][indexMap[lightWeights[1]]] +
                       shadeTable[cornerIndex[2]][indexMap[lightWeights[2]]] +
                       shadeTable[cornerIndex[3]][indexMap[lightWeights[3]]] >> 7);
    }

    private static short sampleHeightAt(int worldX, int worldY) {
        int cellX = worldX >> 12 & columnMask;
        int fracX = worldX >> 8 & 15;
        int cellY = worldY >> 5 & rowMask;
        return sampleHeight(cellX, cellX + 1 & columnMask, cellY, cellY + 128 & rowMask, fracX, worldY >> 8 & 15);
    }

    // palette entries are packed as 12-bit colors, two per three bytes
    private static Object readPalette(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedByte();
        short[] palette = new short[count];
        for (int i = 0; i < count; i += 2) {
            byte b1 = stream.readByte();
            byte b2 = stream.readByte();

            palette[i] = (short)(0xF000 | (b1 & 255) << 4 | b2 >> 4 & 15);
            if ((palette[i] & 0xFFF) == 0xF0F) {
                palette[i] = (short)0xF0F;
            }
            if (i < palette.length - 1) {
               palette[i + 1] = (short)(0xF000 | (b2 & 15) << 8 | stream.readByte() & 255);
               if ((palette[i + 1] & 0xFFF) == 0xF0F) 
               {
                   palette[i + 1] = (short)0xF0F;
               }
            }
        }
        return palette;
    }

    private static Object readSprite(DataInputStream stream, Object paletteObj, int bitDepth, byte mode) throws Exception 
    {
        short width = stream.readShort();
        short height = stream.readShort();
        byte[] indices = readRleBytes(stream, bitDepth, false, width * height);
        short[] colors = new short[indices.length];
        short[] palette = (short[])paletteObj;

        for (int i = 0; i < indices.length; ++i) {
            colors[i] = palette[indices[i] & 255];
        }
        System.gc();
        if (mode == -1) {
            return colors;
        }

        Image image;
        try{
        image = DirectUtils.createImage(width, height, 0);
        } catch(Exception e){return null;}
        DirectGraphics gfx = DirectUtils.getDirectGraphics(image.getGraphics());
        gfx.drawPixels(colors, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        return image;
    }
    
    private static byte[] readRleBytes(DataInputStream stream, int indexBits, boolean hasSize, int size) throws Exception {
        int idxExtend = 0;
        int scaleBits = 8 - indexBits;
        int valueMask = (1 << indexBits) - 1;
        int countMask = (1 << scaleBits) - 1 << indexBits;
        if (hasSize) {
            size = stream.readShort() * stream.readShort();
        }

        short runsLength = stream.readShort();
        short extendLength = stream.readShort();
        byte[] runs = new byte[runsLength];
        byte[] extend = new byte[extendLength];

        for (int total = runsLength; total > 0; total -= stream.read(runs, runsLength - total, total)) {
        }

        for (int total = extendLength; total > 0; total -= stream.read(extend, extendLength - total, total)) {
        }

        byte[] out = new byte[size];
        int count;
        int idxOut = 0;
        for (int i = 0; i < runsLength; i++) {
            int value = runs[i] & 255;
            if ((value & countMask) != 0) {
                count = value >> indexBits;
                value &= valueMask;
            } else {
                // long runs: every 0xFF byte adds 255 to the count
                count = 0;
                while (~extend[idxExtend] == 0) {
                    count += 255;
                    idxExtend++;
                }
                count += extend[idxExtend++] & 255;
            }
            for (int j = 0; j < count && idxOut < size; j++) {
                out[idxOut++] = (byte)value;
            }
        }
        return out;
    }


    public static boolean applyScreenChange(byte screen, byte subScreen) 
    {
        leftLabel = -1;
        rightLabel = -1;

        switch (screen) {
            case 0:
                messageLines = null;
                menuPixels = null;
                if (subScreen == 1) {
                    break;
                }
            case 1:
                // Leaving the game saves first, but a finished flight on its way to the results
                // (10) is not kept: the saved game stays the last one saved while it was live.
                if (subScreen != 10) {
                    saveGame();
                }
                if (subScreen == 0) {
                    releaseTables();
                } else if (subScreen == 10) {
                    unloadLevel();
                } else {
                    unloadAll();
                }
                break;
            case 2:
            case 3:
            case 110:
                messageLines = null;
                if (subScreen != 3 && subScreen != 2) {
                    bgPixels = null;
                    menuFontPixels = null;
                    statusPixels = null;
                }
                break;
            case 10: 
            case 20: 
            case 30:
                messageLines = null;
                break;
            case 100:
                titlePixels = null;
                break;
            default:
                break;
        }
        System.gc();
        return false;
    }

    private static boolean enterScreen(byte from, byte to) throws Exception 
    {
        textTop = 25;
        switch (to) {
            case 0:
                rightLabel = 1;
                leftLabel = 2;
                loadBriefingLines();
                if (from == 1) {
                    break;
                }
                elapsedMillis = 0;
            case 1:
                if (from == 0) {
                    buildLookupTables();
                    lastTickTime = System.currentTimeMillis();
                }
                else {
                    loadLevel();
                    lastTickTime = System.currentTimeMillis();
                }
                break;
            case 2:
                leftLabel = 2;
                messageLines = loadTextSet(1);
                break;
            case 3: 
                leftLabel = 2;
                messageLines = loadTextSet(4);
                break;
            case 4:
                PeregonMIDlet.quit();
                return false;
            case 10:
                gameStarted = false;
                leftLabel = 5;
                buildResultLines();
                loadMenuGraphics();
                break;
            case 20: 
                rightLabel = 4;
                leftLabel = 2;
                messageLines = loadTextSet(2);
                loadMenuGraphics();
                break;
            case 30:
                leftLabel = 2;
                gameStarted = false;
                messageLines = loadTextSet(3);
                loadMenuGraphics();
                break;
            case 110:
                leftLabel = 0;
                if (!gameStarted && difficulty == 0) {
                    menuSelection = 0;
                } else {
                    menuSelection = 1;
                }
                loadMenuGraphics();
                break;
            default:
                break;
        }
        screenMode = to;
        return false;
    }

    private static void loadMenuGraphics() throws Exception 
    {
        openResource(103);
        Object palette = readPalette(resourceStream);
        int paletteSize = resourceStream.readByte() & 255;
        bgPixels = (short[])readSprite(resourceStream, palette, paletteSize, (byte)-1);
        menuPixels = (short[])readSprite(resourceStream, palette, paletteSize, (byte)-1);
        ((short[])palette)[0] = 4095;
        statusPixels = (short[])readSprite(resourceStream, palette, paletteSize, (byte)-1);
        menuFontPixels = new short[2][];
        byte[] texIndices = readRleBytes(resourceStream, paletteSize, true, 0);
        menuFontPixels[0] = new short[texIndices.length];

        for (int i = 0; i < texIndices.length; ++i) {
            menuFontPixels[0][i] = ((short[])palette)[texIndices[i] & 255];
        }
        // second coloring for the highlighted menu item
        for (int q = 0; q < ((short[])palette).length; q++) {
            if ((((short[])palette)[q] & 0xFFF) == 1075) {
                ((short[])palette)[q] = (short)-3294;
                break;
            }
        }
        menuFontPixels[1] = new short[texIndices.length];
        for (int i = 0; i < texIndices.length; ++i) {
            menuFontPixels[1][i] = ((short[])palette)[texIndices[i] & 255];
        }
        closeResource();
    }

    // builds the "score" and "time" lines of the results screen
    private static void buildResultLines() {
        byte[] prefix = messageTexts[17];
        byte[] timePrefix = messageTexts[18];
        int length = timePrefix.length;
        byte[] digits = new byte[6];
        int digitCount = 1;
        int remaining = score;
        messageLines = new byte[2][];

        int i = 0;
        while (i < digits.length) {
            digits[i] = (byte)(remaining % 10);
            digits[i] += 58;
            if ((remaining /= 10) == 0) {
                break;
            }
            i++;
            digitCount++;
        }
        messageLines[0] = new byte[prefix.length + digitCount];
        for (int j = 0; j < messageLines[0].length; j++) {
            if (j < prefix.length) {
                messageLines[0][j] = prefix[j];
            } else {
                messageLines[0][j] = digits[--digitCount];
            }
        }

        messageLines[1] = new byte[length + 8];
        int hours = elapsedMillis / 1000 % 86400 / 3600;
        int minutes = elapsedMillis / 1000 % 3600 / 60;
        int seconds = elapsedMillis / 1000 % 60;
        System.arraycopy(timePrefix, 0, messageLines[1], 0, length);

        messageLines[1][length++] = (byte)(hours / 10 + 58);
        messageLines[1][length++] = (byte)(hours % 10 + 58);
        messageLines[1][length++] = (byte)111;
        messageLines[1][length++] = (byte)(minutes / 10 + 58);
        messageLines[1][length++] = (byte)(minutes % 10 + 58);
        messageLines[1][length++] = (byte)111;
        messageLines[1][length++] = (byte)(seconds / 10 + 58);
        messageLines[1][length] = (byte)(seconds % 10 + 58);
    }

    private static void loadLevel() throws Exception 
    {
        columnMask = 127;
        rowMask = 16256;

        buildLookupTables();
        loadTerrainMaps();

        if (!levelLoaded) {
            try {
                openResource(difficulty + 116);
                playerX = resourceStream.readInt();
                playerY = resourceStream.readInt();
                heading = resourceStream.readShort();
                maxX = resourceStream.readByte() * mapWidth << 12;
                maxY = resourceStream.readByte() * mapWidth << 12;
                shadeParams = new byte[2][3];

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        shadeParams[i][j] = resourceStream.readByte();
                    }
                }

                spawnData = new int[resourceStream.readShort()][4];

                for (int i = 0; i < spawnData.length; i++) {
                    spawnData[i][0] = resourceStream.readInt();
                    spawnData[i][1] = resourceStream.readInt();
                    spawnData[i][2] = resourceStream.readByte();
                    spawnData[i][3] = resourceStream.readByte();
                }
                closeResource();
            } catch (Exception e) {
                e.printStackTrace();
                maxX = 1152;
                maxY = 1152;
                spawnData = new int[1][4];
            }

            objectPositions = new int[objectCount][3];
            objectData = new short[objectCount][13];

            stageMode = (byte)(difficulty == 0 ? 0 : 4);
            pendingEvent = 0;
            forcedPitch = 0;
            bounceFlag = 0;
            landingStep = 0;
            timedMode = false;
            elapsedMillis = 0;
            health = 255;
            fuelMarks = 11;
            fuelTicks = 256;
            killsByType = new short[5];
            killCount = 0;
            score = 0;
            effectTimer = 0;
            altitude = (short)(sampleHeightAt(playerX, playerY) - 100);
            initLevelParams();
        }

        spawnCount = (byte)spawnData.length;

        switch (difficulty) {
            case 0:
                entityTypes = new byte[] {0, 1, 3};
                targetX = 149;
                targetY = 530;
                targetW = 3;
                targetH = 10;
                break;
            case 1:
                entityTypes = new byte[] {1, 3, 2, 4};
                targetX = 149;
                targetY = 530;
                targetW = 3;
                targetH = 10;
                break;
            default:
                break;
        }
        loadScenery();
        loadEntities();
        headingIndex = (byte)(16 - ((heading << 9) / 45 + 128 >> 8 & 15) & 15);
        headingShort = (short)heading;
        steerIndex = 5;
        cameraY = 62;
        columnOffsets = new int[columnCount];
        keyBits = 0;
        flashTimer = 0;
        endCountdown = 0;
        lastMessageKind = -1;
        messageScroll = 65;

        if (!levelLoaded) {
            slotState = new byte[spawnCount + objectCount + 3];
            slotType = new byte[entityData.length + objectCount + 3];

            for (int q = 0; q < slotState.length; q++) {
                slotState[q] = -1;
                if (q < objectCount) {
                    slotType[q] = 0;
                } else if (q < spawnCount + objectCount) {
                    slotType[q] = 1;
                } else {
                    slotType[q] = 2;
                }
            }
        }
        loadCockpit();

        openResource(106);
        horizonPalette = (short[])readPalette(resourceStream);
        int horizonBits = resourceStream.readByte() & 255;
        horizonMap = readRleBytes(resourceStream, horizonBits, true, 0);
        closeResource();

        openResource(101);
        explosionTextures = new byte[4][];
        explosionWidths = new short[4];
        explosionHeights = new short[4];
        explosionPalette = (short[])readPalette(resourceStream);
        int texBits = resourceStream.readByte() & 255;

        for (int i = 0; i < explosionTextures.length; i++) {
            explosionWidths[i] = (short)(byte)resourceStream.readShort();
            explosionHeights[i] = (short)(byte)resourceStream.readShort();
            explosionTextures[i] = readRleBytes(resourceStream, texBits, false, explosionWidths[i] * explosionHeights[i]);
        }
        closeResource();

        explosionData = new short[3][12];
        for (int i = 0; i < explosionData.length; i++) {
            explosionData[i][10] = 4;
        }
        levelLoaded = true;
        columnHeights = new int[columnCount];
        columnY = new int[columnCount];
        columnX = new int[columnCount];
        columnGroundHeights = new short[columnCount];
        spriteDistances = null;
        drawOrder = null;
        entityLines = null;
        objectClipLines = null;
        frameBuffer = new short[27104];
        gameStarted = true;
        updateGame();
        buildDrawList();
        renderView();
        loadSound();
        saveGame();
        System.gc();
    }

    private static void initLevelParams() 
    {
        levelParams = new short[2][4];
        levelParams[0][0] = 30;
        levelParams[0][1] = 60;
        levelParams[0][2] = 6;
        levelParams[0][3] = 50;
        levelParams[1][0] = 100;
        levelParams[1][1] = 100;
        levelParams[1][2] = 4;
        levelParams[1][3] = 50;
        reloadTimer = 0;
        levelIndex = 0;
    }

    /**
     * Loads the sprites for the entity types in entityTypes and, on a fresh level, creates
     * entityData from spawnData.
     */
    private static void loadEntities() throws Exception
    {
        int typeCount;
        if (entityTypes != null) {
            typeCount = entityTypes.length;
        } else {
            entityTypes = new byte[5];
            for (byte j = 0 ; j < entityTypes.length; j++) {
                entityTypes[j] = j;
            }
            typeCount = 5;
        }

        enemySprites = new byte[5][][];
        enemyPalettes = new short[5][];
        spriteScaleW = new short[5][];
        spriteScaleH = new short[5][];

        for (int i = 0; i < typeCount; i++) {
            int sprites = 9;
            if (entityTypes[i] == 3)
            {
                sprites = 2;
            }
            spriteScaleW[entityTypes[i]] = new short[sprites];
            spriteScaleH[entityTypes[i]] = new short[sprites];
            openResource(entityTypes[i] + 107);
            enemyPalettes[entityTypes[i]] = (short[])readPalette(resourceStream);
            enemySprites[entityTypes[i]] = new byte[sprites][];
            int bits = resourceStream.readByte() & 255;

            for (int s = 0; s < sprites; s++) {
                spriteScaleW[entityTypes[i]][s] = resourceStream.readShort();
                spriteScaleH[entityTypes[i]][s] = resourceStream.readShort();
                enemySprites[entityTypes[i]][s] = readRleBytes(resourceStream, bits, false,
                        spriteScaleW[entityTypes[i]][s] * spriteScaleH[entityTypes[i]][s]);
            }
            closeResource();
        }

        entityDefaults = new short[][]{
                {140, 20, 10},
                {90, 20, 10},
                {140, 0, 30},
                {100, 0, 20},
                {1, 0, 0}
        };

        if (!levelLoaded) {
            entityData = new short[spawnData.length][18];
            for (int i = 0; i < entityData.length; i++) {
                entityData[i][10] = (short)spawnData[i][3];
                entityData[i][0] = 0;
                entityData[i][1] = entityDefaults[entityData[i][10]][1];

                if (entityData[i][10] == 2) {
                    entityData[i][2] = 0;
                } else {
                     entityData[i][2] = sampleHeightAt(spawnData[i][0] << 8, spawnData[i][1] << 8);
                }
                entityData[i][3] = -1;
                entityData[i][4] = -1;
                if (entityData[i][10] != 1) {
                    entityData[i][5] = (short)spawnData[i][2];
                }
                entityData[i][6] = -1;
                entityData[i][7] = -1;
                entityData[i][8] = -1;
                entityData[i][9] = -1;
                entityData[i][11] = -1;
                entityData[i][12] = entityDefaults[entityData[i][10]][0];
                entityData[i][13] = 0;
                entityData[i][14] = 1;
                entityData[i][15] = -1;
                entityData[i][16] = 1;
                entityData[i][17] = (short)randomSigned(2);
            }
        }
    }

    private static void loadScenery() throws Exception {
        objectTextures = new byte[2][];
        spriteWidths = new byte[2];
        spriteHeights = new byte[2];
        openResource(102);
        paletteTable = (short[])readPalette(resourceStream);
        int bits = resourceStream.readByte() & 255;
        for (int i = 0; i < 2; i++) {
            spriteWidths[i] = (byte)resourceStream.readShort();
            spriteHeights[i] = (byte)resourceStream.readShort();
            objectTextures[i] = readRleBytes(resourceStream, bits, false, spriteWidths[i] * spriteHeights[i]);
        }
        closeResource();
    }

    private static void loadCockpit() throws Exception
    {
        openResource(100);
        Object palette = readPalette(resourceStream);
        byte bits = resourceStream.readByte();
        hudSprites = new short[6][0];
        ((short[])palette)[68] = (short)-26961;
        for (int i = 0; i < hudSprites.length; i++) {
            if (i == 5) {
                // one picture per difficulty, only the current one is kept
                switch (difficulty) {
                    case 0:
                        hudSprites[i] = (short[])readSprite(resourceStream, palette, bits, (byte)-1);
                        readSprite(resourceStream, palette, bits, (byte)-1);
                        break;
                    case 1:
                        readSprite(resourceStream, palette, bits, (byte)-1);
                        hudSprites[i] = (short[])readSprite(resourceStream, palette, bits, (byte)-1);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                hudSprites[i] = (short[])readSprite(resourceStream, palette, bits, (byte)-1);
            }
        }
        dashboardSprite = (short[])readSprite(resourceStream, palette, bits, (byte)-1);
        ((short[])palette)[68] = (short)4095;
        tickerFontPixels = (short[])readSprite(resourceStream, palette, bits, (byte)-1);
        closeResource();

        // Even rows of cockpitPoints hold x and odd rows hold y of each gauge's needle points. The
        // last point is the pivot.
        compassPoints = new short[][]{cockpitPoints[0], cockpitPoints[1]};
        altimeterPoints = new short[][]{cockpitPoints[2], cockpitPoints[3]};
        fuelPoints = new short[][]{cockpitPoints[6], cockpitPoints[7]};
        // First four values are x, last four are y, of the artificial horizon box. drawCockpit
        // replaces the y values.
        gaugeCoords = new int[]{43, 75, 75, 43, 179, 179, 211, 211};
        panelState = 0;
        countdown = 10;
        briefingTexts = new byte[8][][]; 
        readArrays(120, 0, 0, briefingTexts, 0);
        messageText = new byte[65];
        for (int i = 0; i < messageText.length; i++) 
        {
             messageText[i] = 110;
        }

        System.gc();
    }

    private static void unloadLevel() {
        objectData = null;
        entityData = null;
        spawnData = null;
        levelParams = null;
        explosionData = null;
        unloadAll();
        System.gc();
    }

    private static void unloadAll() 
    {
        frameBuffer = null;
        drawOrder = null;
        columnGroundHeights = null;
        columnHeights = null;
        columnX = null;
        columnY = null;
        horizonMap = null;
        objectTextures = null;
        enemySprites = null;
        explosionTextures = null;
        spriteScaleW = null;
        spriteScaleH = null;
        spriteWidths = null;
        spriteHeights = null;
        explosionWidths = null;
        explosionHeights = null;
        explosionData = null;
        enemyPalettes = null;
        horizonPalette = null;
        paletteTable = null;
        explosionPalette = null;
        entityLines = null;
        objectClipLines = null;
        unloadCockpit();
        entityDefaults = null;

        if (soundPlayer != null) {
            try{
            soundPlayer.stop();
            soundPlayer.close();
            } catch(Exception e){}
        }
        soundPlayer = null;
        releaseTables();
        unloadTerrain();
        System.gc();
    }

    private static void unloadCockpit() 
    {
        hudSprites = null;
        dashboardSprite = null;
        fuelPoints = null;
        altimeterPoints = null;
        compassPoints = null;
        gaugeCoords = null;
        messageText = null;
        briefingTexts = null;
        tickerFontPixels = null;
        System.gc();
    }
    
    private static void unloadTerrain() 
    {
        terrainHeights = null;
        textureMap = null;
        shadeMap = null;
        colorBands = null;
    }

    private static void loadTerrainMaps() throws Exception
    {
        loadTerrain(105);
        openResource(99);
        Object colors = readPalette(resourceStream);
        int bits = resourceStream.readByte() & 255;
        textureMap = readRleBytes(resourceStream, bits, true, 0);
        shadeMap = readRleBytes(resourceStream, bits, true, 0);
        closeResource();
        // Splits each 4444 colour into 4-bit channels for the mulTable blends in drawTerrainSlice.
        colorBands = new byte[((short[])colors).length][3];
        for (int i = 0; i < colorBands.length; i++) {
            colorBands[i][2] = (byte)(((short[])colors)[i] >> 8 & 15); // red
            colorBands[i][1] = (byte)(((short[])colors)[i] >> 4 & 15); // green
            colorBands[i][0] = (byte)(((short[])colors)[i] & 15); // blue
        }
        System.gc();
    }

    private static void resetFrameBuffer() 
    {
        frameBuffer = frameBuffer == null ? new short [27104] : frameBuffer;
    }

    private static void pressKey(int keyCode, boolean down) 
    {
        int action = -1;
        int bitIndex = 9 + keyCode - 48;

        switch (keyCode) 
        {
        case -7:
            action = 6;
            break;
        case -6:
            action = 5;
            break;
        case -5:
        case 53:
            action = 4;
            break;
        case -4:
        case 54:
            action = 2;
            break;
        case -3:
        case 52:
            action = 3;
            break;
        case -2:
        case 56:
            action = 1;
            break;
        case -1:
        case 50:
            action = 0;
            break;
        case 35: // #
            action = 8;
            break;
        case 42: // *
            action = 7;
            break;
        default:
            break;
        }

        if (action != -1) 
        {
            if (down) {
                keyBits |= 1 << action;
            } else {
                keyBits &= ~(1 << action);
            }
        }

        // digit keys also get a bit of their own from bit 9 upwards
        if (bitIndex >= 9) {
            if (down) {
                keyBits |= 1 << bitIndex;
                return;
            }
            keyBits &= ~(1 << bitIndex);
        }
    }

    private byte pollKeyAction() 
    {
        int actionBits = keyBits >> 4 & 7;
        keyBits &= ~0x70;

        if (actionBits == 0) {
            return 111;
        }

        // Fire or the left soft key goes to actionForBits. The right soft key alone goes to
        // defaultAction.
        if ((actionBits & 3) != 0) {
            return actionForBits(actionBits);
        }
        return defaultAction();
    }

    private static byte defaultAction() 
    {
        switch (screenMode) {
        case 0:
            return 1;
        case 1:
            if (countdown <= 0 && panelState == 0) {
                countdown = 1;
            }
            return 111;
        case 20:
            gameStarted = false;
            levelLoaded = false;
            return 1;
        default:
            return 111;
        }
    }

    private static byte actionForBits(int actionBits) 
    {
        switch (screenMode) {
            case 0:
            case 1:
                if (endCountdown != 0) {
                    return 111;
                }
                // The left soft key without fire in flight opens the pause menu (110). Otherwise
                // bit 4 is set so updateGame treats the key as fire or panel input.
                if ((actionBits & 1) == 0 && panelState == 0) {
                    break;
                }
                keyBits |= 0x10;
                return 111;
            case 10:
                // A negative endCountdown means the game was lost, so the next screen is 20.
                if (endCountdown < 0) {
                    return 20;
                }
                if (difficulty == 1) {
                    difficulty = 0;
                    return 30;
                } 
                gameStarted = false;
                levelLoaded = false;
                difficulty++;      
                return 0;
            case 20: 
                loadGame();
                break;
            case 100:
                return 111;
            case 110:
                if (menuSelection == 1) {
                    loadGame();
                    if (!gameStarted) {
                        levelLoaded = false;
                    } else {
                        levelLoaded = true;
                    }
                } else if (menuSelection == 0) {
                    difficulty = 0;
                    levelLoaded = false;
                }
                return menuSelection;
            default:
                break;
        }
        return 110;
    }

    public final void keyPressed(int keyCode) {
        if (nextScreen != 111) {
            return;
        }
        if (transitionState != 111) {
            return;
        }
        if (splashImage != null) {
            return;
        }
        pressedKeys.push(new Integer(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releasedKeys.push(new Integer(keyCode));
    }

    public static boolean saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("peregon", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);

                out.writeByte(difficulty);
                out.writeByte(soundOn);
                out.writeByte(gameStarted ? 1 : -1);

                if (gameStarted)
                {
                    out.writeShort(heading);
                    out.writeInt(playerX); 
                    out.writeInt(playerY); 
                    out.writeShort(altitude);
                    out.writeInt(maxX); 
                    out.writeInt(maxY); 
                    out.writeInt(elapsedMillis);
                    out.writeShort(health);
                    out.writeByte(fuelMarks); 
                    out.writeShort(fuelTicks); 
                    out.writeInt(countdown);
                    out.writeInt(timeLeft);
                    out.writeByte(pendingEvent);
                    out.writeByte(stageMode);
                    out.writeByte(briefingIndex);
                    out.writeBoolean(timedMode);
                    out.writeByte(killCount); 
                    out.writeShort(score); 

                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 3; j++) {
                            out.writeByte(shadeParams[i][j]);
                        }
                    }

                    int a = spawnData.length;
                    out.writeShort(a);
                    for (int i = 0; i < a; i++) {
                        int inner = spawnData[i].length;
                        out.writeShort(inner); 
                        for (int j = 0; j < inner; j++) {
                            out.writeInt(spawnData[i][j]);
                        }
                    }

                    a = entityData.length;
                    out.writeShort(a);
                    for (int i = 0; i < a; i++) {
                        int inner = entityData[i].length;
                        out.writeShort(inner); 
                        for (int j = 0; j < inner; j++) {
                            out.writeShort(entityData[i][j]);
                        }
                    }

                    a = slotState.length;
                    out.writeShort(a); 
                    for (int i = 0; i < a; i++) {
                        out.writeByte(slotState[i]);
                    }

                    a = objectPositions.length;
                    out.writeShort(a); 
                    for (int i = 0; i < a; i++) {
                        int inner = objectPositions[i].length;
                        out.writeShort(inner); 
                        for (int j = 0; j < inner; j++) {
                            out.writeInt(objectPositions[i][j]);
                        }
                    }

                    a = objectData.length;
                    out.writeShort(a); 
                    for (int i = 0; i < a; i++) {
                        int inner = objectData[i].length;
                        out.writeShort(inner); 
                        for (int j = 0; j < inner; j++) {
                            out.writeShort(objectData[i][j]);
                        }
                    }

                    for (int i = 0; i < 5; i++) {
                        out.writeShort(killsByType[i]);
                    }
            
                    out.writeShort(levelParams[levelIndex][1]);
                }
                byte[] bytes = buffer.toByteArray();
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(bytes, 0, bytes.length);
                }
                else
                {
                    store.setRecord(1, bytes, 0, bytes.length); 
                }
            } catch (IOException e) {
                return false;
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("peregon", false);

            try 
            {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                difficulty = in.readByte();
                soundOn = in.readByte();

                if (in.readByte() > 0) 
                {
                    gameStarted = true;

                    heading = in.readShort();
                    playerX = in.readInt(); 
                    playerY = in.readInt(); 
                    altitude = in.readShort();
                    maxX = in.readInt(); 
                    maxY = in.readInt(); 
                    elapsedMillis = in.readInt();
                    health = in.readShort();
                    fuelMarks = in.readByte(); 
                    fuelTicks = in.readShort(); 
                    countdown = in.readInt();
                    timeLeft = in.readInt();
                    pendingEvent = in.readByte();
                    stageMode = in.readByte();
                    briefingIndex = in.readByte();
                    timedMode = in.readBoolean();
                    killCount = in.readByte(); 
                    score = in.readShort(); 

                    shadeParams = new byte[2][3];
                    for (int i = 0; i < 2; i++) 
                    {
                        for (int j = 0; j < 3; j++) 
                        {
                            shadeParams[i][j] = in.readByte();
                        }
                    }

                    short a;
                    spawnData = new int[a = in.readShort()][];
                    for (int i = 0; i < a; i++) 
                    {
                        short inner = in.readShort();
                        spawnData[i] = new int[inner];
                        for (int j = 0; j < inner; j++) 
                        {
                            spawnData[i][j] = in.readInt();
                        }
                    }

                    entityData = new short[a = in.readShort()][];
                    for (int i = 0; i < a; i++) 
                    {
                        short inner = in.readShort();
                        entityData[i] = new short[inner];
                        for (int j = 0; j < inner; j++) 
                        {
                            entityData[i][j] = in.readShort();
                        }
                    }

                    slotState = new byte[a = in.readShort()];
                    for (int i = 0; i < a; i++) 
                    {
                        slotState[i] = in.readByte();
                    }

                    objectPositions = new int[a = in.readShort()][];
                    for (int i = 0; i < a; i++) 
                    {
                        short inner = in.readShort();
                        objectPositions[i] = new int[inner];
                        for (int j = 0; j < inner; j++) 
                        {
                            objectPositions[i][j] = in.readInt();
                        }
                    }

                    objectData = new short[a = in.readShort()][];
                    for (int i = 0; i < a; i++) 
                    {
                        short inner = in.readShort();
                        objectData[i] = new short[inner];
                        for (int j = 0; j < inner; j++) 
                        {
                            objectData[i][j] = in.readShort();
                        }
                    }

                    killsByType = new short[5];
                    for (int i = 0; i < 5; i++) 
                    {
                        killsByType[i] = in.readShort();
                    }

                    objectCount = (byte)objectData.length;
                    spawnCount = (byte)spawnData.length;
                    slotType = new byte[slotState.length];

                    for (int i = 0; i < slotState.length; i++) 
                    {
                        if (i < objectCount) 
                        {
                            slotType[i] = 0;
                        } 
                        else if (i < objectCount + spawnCount) 
                        {
                            slotType[i] = 1;
                        } 
                        else 
                        {
                            slotType[i] = 2;
                        }
                    }
                    initLevelParams();
                    levelParams[levelIndex][1] = in.readShort();
                }
            } catch (IOException e)
            { 
                e.printStackTrace();
                return false;
            } finally {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e) { return false; }
    }

    // grabs the screen and prepares its palette for the fade effect
    private static void captureScreen(boolean inGame) 
    {
        colorChannels = null;
        Image image = null;

        if (!inGame) {
            try {
                image = Image.createImage(screenWidth, screenHeight);
            } catch (Exception e2) {
            }
        }
        screenSnapshot = new short[pixelCount];

        if (inGame) {
            ((DirectGraphics)directGraphics).getPixels(screenSnapshot, 0, 176, 0, 0, 176, screenHeight, DirectGraphics.TYPE_USHORT_444_RGB);
        } else {
            transitionState = 111;
            DirectGraphics gfx = DirectUtils.getDirectGraphics(image.getGraphics());
            drawFrame(image.getGraphics(), gfx);
            gfx.getPixels(screenSnapshot, 0, 176, 0, 0, 176, screenHeight, DirectGraphics.TYPE_USHORT_444_RGB);
            transitionState = 80;
        }
        pixelPaletteIndex = null;
        paletteColors = null;

        int colorCount = buildPaletteIndex(screenSnapshot);
        buildColorChannels(paletteColors, inGame, colorCount);

        if (!inGame) {
            for (int i = 0; i < colorCount; i++) 
            {
                paletteColors[i] = (short)(0xF000 | colorChannels[2][i] << 4 & 0xF00 | colorChannels[1][i] & 0x0F0
                        | colorChannels[0][i] >> 4 & 0x00F);
            }

            for (int i = 0; i < pixelCount; i++) {
                screenSnapshot[i] = paletteColors[pixelPaletteIndex[i] & 0xFFFF];
            }
        }
    }

    // rows 0-2 current color, 3 gray level, 4-6 per-step deltas, 7-9 second color
    private static void buildColorChannels(Object paletteObj, boolean inGame, int colorCount) {
        int[] channels = new int[((short[])paletteObj).length];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = ((short[])paletteObj)[i];
        }

        for (int i = 0; i < colorCount; i++) {
            int idx = inGame ? 0 : 7;
            int secondIdx = inGame ? 7 : 0;
            short blue;
            colorChannels[idx][i] = blue = (short) (channels[i] << 4 & 0xF0);
            short green;
            colorChannels[idx + 1][i] = green = (short) (channels[i] & 0xF0);
            short red;
            colorChannels[idx + 2][i] = red = (short) (channels[i] >> 4 & 0xF0);

            colorChannels[secondIdx][i] = 119;
            colorChannels[secondIdx + 1][i] = 119;
            colorChannels[secondIdx + 2][i] = 136;

            colorChannels[3][i] = (short) Math.max(0, (short) Math.min(255, (red + green + blue + 8) / 3));
            colorChannels[4][i] = (short) ((colorChannels[3][i] + 16 - colorChannels[2][i]
                    + (colorChannels[3][i] > colorChannels[2][i] ? 4 : -4)) / 8);
            colorChannels[5][i] = (short) ((colorChannels[3][i] - colorChannels[1][i]
                    + (colorChannels[3][i] > colorChannels[1][i] ? 4 : -4)) / 8);
            colorChannels[6][i] = (short) ((colorChannels[3][i] - colorChannels[0][i]
                    + (colorChannels[3][i] > colorChannels[0][i] ? 4 : -4)) / 8);
        }
    }

    /**
     * Gives each distinct colour an index in order of first appearance. Indices are kept as shorts
     * and read with & 0xFFFF, so every distinct colour maps uniquely.
     */
    private static int buildPaletteIndex(Object snapshot) {
        Hashtable table = new Hashtable();
        int distinct = 0;

        for (int i = 0; i < pixelCount; i ++) 
        {
            Integer key = new Integer(((short[])snapshot)[i]);
            if (table.get(key) == null) 
            {
                table.put(key, new Integer(distinct));
                distinct++;
            }
        }
        paletteColors = new short[distinct];
        colorChannels = new short[10][distinct];
        Enumeration keys = table.keys();

        while (keys.hasMoreElements()) 
        {
            Object key = keys.nextElement();
            paletteColors[((Integer)table.get(key)).shortValue()] = ((Integer)key).shortValue();
        }
        pixelPaletteIndex = new short[pixelCount];
        for (int i = 0; i < pixelPaletteIndex.length; i++) {
            pixelPaletteIndex[i] = ((Integer)table.get(new Integer(((short[])snapshot)[i])))
               .shortValue();
        }

        return distinct;
    }

    private static void releaseSnapshot() 
    {
        pixelPaletteIndex = null;
        colorChannels = null;
        screenSnapshot = null;
        paletteColors = null;
    }

    private static void animateColors() 
    {
        try
        {
            int length = paletteColors.length;
            for (int i = 0; i < length; i++) 
            {
                if (fadeStep == 8) 
                {
                   short[] ch2 = colorChannels[2];
                   short[] ch1 = colorChannels[1];
                   short[] ch0 = colorChannels[0];
                   short gray = colorChannels[3][i];
                   ch0[i] = gray;
                   ch1[i] = gray;
                   ch2[i] = gray;
                    colorChannels[2][i] = (short)Math.max(0, Math.min(colorChannels[2][i] + 16, 255));
                    colorChannels[4][i] = (short)(colorChannels[9][i] - colorChannels[2][i] + (colorChannels[9][i] > colorChannels[2][i] ? 4 : -4) >> 3);
                    colorChannels[5][i] = (short)(colorChannels[8][i] - colorChannels[3][i] + (colorChannels[8][i] > colorChannels[3][i] ? 4 : -4) >> 3);
                    colorChannels[6][i] = (short)(colorChannels[7][i] - colorChannels[3][i] + (colorChannels[7][i] > colorChannels[3][i] ? 4 : -4) >> 3);
                } 
                else if (fadeStep == 16) 
                {
                    colorChannels[2][i] = colorChannels[9][i];
                    colorChannels[1][i] = colorChannels[8][i];
                    colorChannels[0][i] = colorChannels[7][i];
                } 
                else 
                {
                    colorChannels[2][i] = (short)Math.min(Math.max(0, colorChannels[4][i] + colorChannels[2][i]), 255);
                    colorChannels[1][i] = (short)Math.min(Math.max(0, colorChannels[5][i] + colorChannels[1][i]), 255);
                    colorChannels[0][i] = (short)Math.min(Math.max(0, colorChannels[6][i] + colorChannels[0][i]), 255);
                }

                paletteColors[i] = (short)(0xF000 | Math.min(colorChannels[2][i] + 8, 255) << 4 & 0xF00
                        | Math.min(colorChannels[1][i] + 8, 255) & 0x0F0 | Math.min(colorChannels[0][i] + 8, 255) >> 4 & 0x00F);
            }

            for (int i = 0; i < pixelCount; i++) {
                screenSnapshot[i] = paletteColors[pixelPaletteIndex[i] & 0xFFFF];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        try {
            if (Thread.currentThread() == mainThread) {
                if (splashImage != null) {
                    try {
                        repaint(0, 0, screenWidth, screenHeight);
                        serviceRepaints();
                        Thread.sleep(splashDelay);
                    } catch (Exception e1) {
                    }
                }
                try {
                    splashImage = Image.createImage("/logo_.png");
                    splashDelay = 1500L;
                } catch (Exception pngException) {
                    splashDelay = 0L;
                }
                if (splashImage != null) {
                    try {
                        repaint(0, 0, screenWidth, screenHeight);
                        serviceRepaints();
                        Thread.sleep(splashDelay);
                    } catch (Exception e2) {
                    }
                }
                splashImage = null;

                nextFrameTime = 0L;
                splashDelay = 2000L;

                while (running) {
                    long delay = 100L;
                    if (!paused) {
                        try {
                            if (nextScreen != 111) {
                                targetScreen = nextScreen;
                                nextScreen = 111;

                                if (targetScreen == 100) {
                                    transitionState = 111;
                                    screenMode = targetScreen;
                                } else {
                                    menuThread = new Thread(this);
                                    menuThread.start();
                                    captureScreen(true);
                                    transitionState = 20;
                                    fadeStep = 0;
                                }
                            }

                            // transitionState 20 fades out, 40 loads in the background, 0/30 fades the new
                            // screen in
                            transition: {
                                if (transitionState != 111) {
                                    delay = 150L;
                                    releasedKeys = new Stack();
                                    pressedKeys = new Stack();
                                    keyBits = 0;
                                    repaintNeeded = true;
                                    switch (transitionState) {
                                        case 0:
                                            captureScreen(false);
                                            transitionState = 30;
                                            break;
                                        case 20:
                                        case 30:
                                            break;
                                        case 40:
                                            try {
                                                // transitionState 80 shows the loading background
                                                // until the action thread sets it to 0 or 111.
                                                transitionState = 80;
                                                actionThread = new Thread(this);
                                                actionThread.start();
                                                break transition;
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                                break transition;
                                            }
                                        default:
                                            break transition;
                                    }
                                    fadeStep++;
                                    animateColors();
                                    repaintNeeded = true;
                                    if (fadeStep >= 16) 
                                    {
                                        if (transitionState == 20) 
                                        {
                                            transitionState = 40;
                                            repaintNeeded = false;
                                        } 
                                        else 
                                        {
                                            releaseSnapshot();
                                            transitionState = 111;
                                        }
                                        fadeStep = 0;
                                    }
                                }
                            }

                            if (transitionState == 111) {
                                while (!pressedKeys.empty()) {
                                    int keyCode = ((Integer)pressedKeys.pop()).intValue();
                                    pressKey(keyCode, true);
                                    nextScreen = pollKeyAction();
                                }

                                int direction = keyBits & 3;

                                switch (screenMode) {
                                    case 1:
                                        delay = 10L;
                                        if (endCountdown == 0) {
                                            updateGame();
                                            resetFrameBuffer();
                                            buildDrawList();
                                            renderView();
                                            long now = System.currentTimeMillis();
                                            elapsedMillis += (int)(now - lastTickTime);
                                            if (timedMode) {
                                                timeLeft -= (int)(now - lastTickTime);
                                            }
                                            lastTickTime = now;
                                            repaintNeeded = true;
                                            break;
                                        }
                                        if (Math.abs(endCountdown) == 1) {
                                            nextScreen = 10;
                                            break;
                                        }
                                        if (messageScroll >= messageText.length) {
                                            endCountdown = (byte)(endCountdown < 0 ? endCountdown + 1 : endCountdown - 1);
                                            delay = 50L;
                                            break;
                                        }
                                        messageText = paddedMessage();
                                        delay = 200L;
                                        repaintNeeded = true;
                                        break;
                                    case 100:
                                        repaint(0, 0, screenWidth, screenHeight);
                                        serviceRepaints();
                                        Thread.sleep(splashDelay);
                                        nextScreen = 110;
                                        break;
                                    case 110:
                                        delay = 100L;
                                        if (moveMenuCursor(direction)) {
                                            repaintNeeded = true;
                                        }
                                        break;        
                                    default:
                                    {
                                        delay = screenMode == 30 ? 150L : 50L;
                                        int scroll = direction == 0 && screenMode == 30 ? 2 : direction;
                                        if (scroll != 0 && scroll != 3) {
                                            scrollDir = (byte)(1 - (scroll >> 1 << 1));
                                            totalHeight = (messageLines.length - 1) * 15 + 14;
                                            textTop += 15 * scrollDir;
                                            if (25 - textTop < 0) {
                                                textTop = 25;
                                            } else if (textTop + totalHeight - 25 - visibleHeight < 0) {
                                                if (totalHeight <= visibleHeight) {
                                                    textTop = 25;
                                                } else {
                                                    textTop = (short)(25 + visibleHeight - totalHeight);
                                                }
                                            }
                                            repaintNeeded = true;
                                        }
                                        break;
                                    }
                                }

                                while (!releasedKeys.empty() && pressedKeys.empty()) {
                                    int keyCode = ((Integer)releasedKeys.pop()).intValue();
                                    pressKey(keyCode, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (repaintNeeded && running && !paused) {
                            repaintNeeded = false;
                            try {
                                repaint(0, 0, screenWidth, screenHeight);
                                serviceRepaints();
                            } catch (Exception exception) {
                            }
                        }
                        if (screenMode == 1) {
                            if (nextFrameTime + delay <= System.currentTimeMillis()) {
                                delay = 1L;
                            }
                            nextFrameTime = System.currentTimeMillis();
                        }
                        else if (transitionState == 80) {
                            long due = nextFrameTime + delay;
                            if (due > System.currentTimeMillis()) {
                                delay = (int)(due - System.currentTimeMillis());
                            }
                            nextFrameTime = System.currentTimeMillis();
                        }
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (Exception sleepException) {
                    }
                }
            } else if (Thread.currentThread() == actionThread) {
                try {
                    // Frees the old screen, then loads targetScreen.
                    applyScreenChange(screenMode, targetScreen);
                    enterScreen(screenMode, targetScreen);
                    Thread.sleep(100L);
                    if (targetScreen == 4) 
                    {
                        transitionState = 111;
                        repaintNeeded = false; 
                    }
                    else if (targetScreen == 100) 
                    {
                        transitionState = 111;
                        repaintNeeded = true; 
                    }
                    else 
                    {
                        transitionState = 0;
                        fadeStep = 0;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (Thread.currentThread() == menuThread) {
                while ((transitionState != 111 || targetScreen != screenMode) && running) {
                    try {
                        spinnerFrame = (byte)(spinnerFrame + 1 & 3);
                        repaint(0, 0, screenWidth, screenHeight);
                        serviceRepaints();
                        try {
                            Thread.sleep(200L);
                        } catch (Exception sleepException) {
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean moveMenuCursor(int direction) {
        if (direction != 0 && direction != 3) {
            menuSelection = (byte)((menuSelection + ((direction >> 1 << 1) - 1) + 5) % 5);
            keyBits &= ~3;
            return true;
        }
        return false;
    }

    private static void handleStageTimeout() 
    {
        if (timeLeft <= 0) {
            switch (stageMode) {
                case -7:
                case -5:
                case -2:
                    messageText = buildStatusText((byte)5);
                    pendingEvent = -1;
                    break;
                case -1:
                    pendingEvent = 1;
                    return;
                default:
                    break;
            }
        }
    }

    private static void updateGame() 
    {
        if (timedMode) {
            handleStageTimeout();
        }
        if (pendingEvent != 0) {
            if (pendingEvent > 0) {
                countdown = countdown <= 0 ? 20 : countdown;
                stageMode = (byte)Math.abs(stageMode);
                score += 10;
                timedMode = false;
            } else {
                messageText = buildStatusText((byte)1);
                endCountdown = -20;
            }
            pendingEvent = 0;
        }

        if (effectTimer != 0) {
            effectTimer = effectTimer > 0 ? (byte)(effectTimer - 1) : (byte)(effectTimer + 1);
            if (effectTimer == 0 && health <= 0) {
                health = 0;
                messageText = buildStatusText((byte)14);
                messageText = buildStatusText((byte)1);
                endCountdown = -20;
            }
        }

        int dxHeading = 0;
        int dyHeading = 0;
        int turnEdge = 0;
        int speedShift = 1;
        int ignoreKeysFlag = 0;

        if ((keyBits & 0xFFFF) == 46080) {
            unlockFlag = true;
        }

        if (landingStep != 0) 
        {
            if (landingStep > 0) 
            {
                speedShift = 1 + Math.abs(landingStep >> 2);
                landingStep++;
                if (speedShift == 5) 
                {
                    messageText = buildStatusText((byte)0);
                    endCountdown = 20;
                }
            }
            landingStep = (byte)-landingStep;
        }

        int soundToggleBit = keyBits >> 12 & 1;
        if (soundToggleBit != 0 && Math.abs(soundOn) == 1) {
            soundOn = (byte)(-soundOn * 5);
            messageText = soundOn > 0 ? buildStatusText((byte)12) : buildStatusText((byte)13);
        }

        int lockBit = unlockFlag ? keyBits >> 16 & 1 : 0;
        if (lockBit == 0) 
        {
            dxHeading = cosine(heading) >> speedShift;
            dyHeading = -sine(heading) >> speedShift;

            int nextX = playerX + dxHeading;
            int nextY = playerY + dyHeading;

            if (nextX > maxX) 
            {
                nextX = playerX;
                turnEdge = dyHeading > 0 ? 1 : 2;
            }
            else if (nextX < 0) 
            {
                nextX = playerX;
                turnEdge = dyHeading > 0 ? 2 : 1;
            }

            if (nextY > maxY) 
            {
                nextY = playerY;
                turnEdge = turnEdge == 0 ? (dxHeading > 0 ? 2 : 1) : turnEdge;
            }
            else if (nextY < 0) 
            {
                nextY = playerY;
                turnEdge = turnEdge == 0 ? (dxHeading > 0 ? 1 : 2) : turnEdge;
            }

            if (turnEdge != 0) 
            {
                if (flashTimer == 0) 
                {
                    messageText = buildStatusText((byte)2);
                    messageText = buildStatusText((byte)7);
                }
                bounceFlag = 1;
                flashTimer = 5;
            } 
            else 
            {
                bounceFlag = 0;
            }

            playerX = nextX;
            playerY = nextY;
        }

        // random gusts while stage 5 is active
        if (stageMode == -5 && randomSigned(5) == 0) 
        {
            int turnDir = randomSigned(3);
            if (turnDir > 0) 
            {
                forcedPitch = (byte)turnDir;
                ignoreKeysFlag = 1;
            }
            else if (turnDir < 0) 
            {
                bounceFlag = 1;
                turnEdge = -turnDir;
                ignoreKeysFlag = 1;
            }
        }

        countdown = countdown > 0 ? countdown - 1 : -1;
        if (countdown == 0) 
        {
           forcedPitch = 1;
           startStage();
           panelState = 1;
           animOffset = -47; 
           animSpeed = 4;
           rowIndex = 0;
           colIndex = 0;
           scrollRow = 0;
           visibleRows = new byte[briefingTexts[briefingIndex].length][];
           for (int i = 0; i < visibleRows.length; i++) {
               visibleRows[i] = new byte[briefingTexts[briefingIndex][i].length];
               for (int j = 0; j < visibleRows[i].length; j++) {
                 visibleRows[i][j] = -1;
               }
           }
        }

        if (animSpeed != 0) 
        {
           animOffset += animSpeed;
           if (animOffset >= 36 && animSpeed > 0)
           {
               animSpeed = 0;
               animMode = 1;
               keyBits = 0;
               forcedPitch = -1;
           }
           else if (animOffset <= -47 && animSpeed < 0) 
           {
               panelState = 0;
               forcedPitch = 0;
           }
        } 
        else if (animMode > 0) 
        {
            // reveal the briefing text one character per frame
            for (int i = 0; i < 1 && animMode > 0; i++) {
               visibleRows[rowIndex][colIndex] = briefingTexts[briefingIndex][rowIndex][colIndex];
               colIndex++;
               if (colIndex >= briefingTexts[briefingIndex][rowIndex].length) {
                   rowIndex++;
                   colIndex = 0;
                   if (rowIndex > 3 && rowIndex < briefingTexts[briefingIndex].length) {
                       scrollRow++;
                   }
               }
               if (rowIndex >= briefingTexts[briefingIndex].length) {
                   animMode = 0;
               }
            }
        } 
        else if (animMode < 0) 
        {
           for (int i = 0; i < visibleRows.length; i++) 
           {
               visibleRows[i] = new byte[briefingTexts[briefingIndex][i].length];
               for (int j = 0; j < visibleRows[i].length; j++) 
               {
                  visibleRows[i][j] = briefingTexts[briefingIndex][i][j];
               }
           }
           scrollRow = (byte)(visibleRows.length - 4);
           animMode = 0;
        }

        if (forcedPitch == 0 && bounceFlag == 0 && landingStep == 0) 
        {
           switch (stageMode) 
           {
               case -7:
               case -5:
               case -2:
               case -1:
                   timedMode = true;
                   break;
               default:
                   break;
           }
        } 
        else 
        {
           keyBits &= ~0xC;
        }

        int steerDir = keyBits & 3;
        if (steerDir == 0 && forcedPitch < 1) 
        {
            if (steerIndex != 5) 
            {
                steerIndex = (byte)(steerIndex < 5 ? steerIndex + 1 : steerIndex - 1);
                cameraY = (short)(62 + (steerTable[steerIndex] << 3));
            }
        }
        else
        {
            if (steerDir == 3) 
            {
                keyBits &= ~3;
            }
            int steerSign = steerDir != 0 ? 1 - (steerDir >> 1 << 1) : 0;
            if (panelState != 0 && steerSign != 0) 
            {
                if (animMode == 0 && animSpeed == 0) 
                {
                    scrollRow -= steerSign;
                    if (scrollRow < 0) 
                    {
                        scrollRow = 0;
                    }
                    else if (scrollRow + 4 > visibleRows.length) 
                    {
                        scrollRow = (byte)(visibleRows.length - 4);
                    }
                }
                else 
                {
                    keyBits |= 0x10;
                }
            } 
            else 
            {
               if (steerSign >= 0 && forcedPitch != 1) 
               {
                   if (steerSign > 0 || forcedPitch == 2) 
                   {
                       steerIndex = (byte)(steerIndex > 0 ? steerIndex - 1 : steerIndex);
                       altitude += 8;
                   }
               }
               else 
               {
                   steerIndex = (byte)(steerIndex < 10 ? steerIndex + 1 : steerIndex);
                   altitude -= 8;
               }
               cameraY = (short)(62 + (steerTable[steerIndex] << 3));
            }
        }

        groundAhead = sampleHeightAt(playerX + (dxHeading >> 2), playerY + (dyHeading >> 2));
        groundAhead = groundAhead > 190 ? (short)190 : groundAhead;
        checkCollisions();
        if (altitude > 220) {
            altitude = 220;
        }
        int turnKeys = keyBits >> 2 & 3;
        int turnDirection = bounceFlag != 0 ? turnEdge : turnKeys;
        if (turnDirection != 0) {
            if (turnDirection == 3) {
                keyBits &= ~0xC;
            }
            int turnSign = 1 - (turnDirection >> 1 << 1);
            heading += turnSign > 0 ? -5 : 5;
            heading = heading >= 360 ? heading - 360 : heading < 0 ? heading + 360 : heading;
            headingShort = (short) heading;
            headingIndex = (byte)(16 - ((heading << 9) / 45 + 128 >> 8 & 15) & 15);
            tiltX = (short) (turnSign < 0 ? tiltX - 5 : tiltX + 5);
            tiltX = tiltX > 32 ? (short)32 : tiltX < -32 ? (short)-32 : tiltX;
            tiltY = (short) (turnSign < 0 ? tiltY + 5 : tiltY - 5);
            tiltY = tiltY > 32 ? (short)32 : tiltY < -32 ? (short)-32 : tiltY;
            updateColumnOffsets();
        }
        else if (tiltX != tiltY) {
            tiltX = (short) (Math.abs(tiltX) > 1 ? tiltX - (tiltX >> 1) : 0);
            tiltY = (short) (Math.abs(tiltY) > 1 ? tiltY - (tiltY >> 1) : 0);
            updateColumnOffsets();
        }

        int actionBits = keyBits >> 4 & 7;
        if (actionBits != 0) 
        {
            if (panelState == 0) 
            {
                if (reloadTimer == 0) 
                {
                    reloadTimer = (byte)levelParams[levelIndex][2];
                    if (levelIndex == 0) 
                    {
                        short hitIndex = sampleHit(columnCount, 77, 20, 20);
                        if (hitIndex != -1) 
                        {
                            spawnExplosion(hitIndex, (short)0);
                            entityData[hitIndex][15] = 1;
                        }
                        playSound();
                    }
                    shakeTimer = 6;
                }
            }
            else 
            {
                if (animSpeed > 0) 
                {
                    animOffset = 36;
                }
                else if (animSpeed < 0) 
                {
                    animOffset = -47;
                }
                else if (animMode != 0) 
                {
                    animMode = -1;
                    keyBits = 0;
                }
                else 
                {
                    animSpeed = -4;
                    keyBits = 0;
                }
                keyBits &= ~0x10;
            }
        }

        if (reloadTimer != 0) 
        {
            reloadTimer--;
        }

        if (explosionData != null) 
        {
            for (int i = 0; i < explosionData.length; i++) 
            {
                if (slotState[objectCount + spawnCount + i] != -1) 
                {
                    // Effect frames advance each tick. After four frames the slot is freed for
                    // spawnExplosion.
                    explosionData[i][10]++;
                    if (explosionData[i][10] >= 4) 
                    {
                        slotState[objectCount + spawnCount + i] = -1;
                    }
                }
            }
        }
        fuelTicks--;
        if (fuelTicks < 0) 
        {
            fuelTicks = 256;
            fuelMarks--;
            if (fuelMarks <= 2 && fuelMarks != 0) 
            {
                flashTimer = 5;
                messageText = buildStatusText((byte)3);
            }
            if (fuelMarks <= 0) 
            {
                health = 0;
                messageText = buildStatusText((byte)4);
                messageText = buildStatusText((byte)1);
                endCountdown = -20;
            }
        }
        updateEntities();

        if (shakeTimer != 0) 
        {
            shakeTimer--;
            if ((shakeTimer & 1) == 0) 
            {
                cameraY += 3;
            }
            else 
            {
                cameraY -= 3;
            }
        }

        if (Math.abs(soundOn) > 1) 
        {
            soundOn = (byte)(Math.abs(soundOn) > 1 ? soundOn + (soundOn > 0 ? -1 : 1) : soundOn);
        }

        if (flashTimer != 0) {
            flashTimer--;
        }
        if (ignoreKeysFlag != 0) 
        {
            bounceFlag = 0;
            forcedPitch = 0;
        }
        messageText = paddedMessage();
    }

    private static void checkCollisions() {
        if (altitude + hitRadius > groundAhead) 
        {
            if (stageMode == -4 && Math.abs((playerX >> 12) - targetX) <= targetW - 1 && Math.abs((playerY >> 12) - targetY) <= targetH - 1)
            {
                if ((playerY >> 12) - targetY < 0 && headingIndex == 4) {
                    landingStep = 1;
                    messageText = buildStatusText((byte)8);
                    stageMode = (byte)Math.abs(stageMode);
                    score += 10;
                } else if ((playerY >> 12) - targetY >= 0 && headingIndex == 12) {
                    landingStep = 1;
                    messageText = buildStatusText((byte)8);
                    stageMode = (byte)Math.abs(stageMode);
                    score += 10;
                }
            }

            if (effectTimer == 0 && landingStep == 0)
            {
                takeDamage(10);
                messageText = buildStatusText((byte)15);
            }

            altitude = (short)(groundAhead - hitRadius);
            return;
        } 
        if (altitude + (hitRadius << 4) < groundAhead)
        {
            if (flashTimer == 0) {
                messageText = buildStatusText((byte)16);
            }
            altitude = (short)(groundAhead - (hitRadius << 4));
        }
    }

    private static void updateColumnOffsets() 
    {
        int step = (tiltY - tiltX) * invTable[columnCount];
        int delta = step > 0 ? step + 1 : step;
        int offsetAcc = tiltX << 12;
        for (int col = 0; col < columnCount; col++, offsetAcc += delta) {
            columnOffsets[col] = offsetAcc >> 12;
        }
    }

    private static void startStage() 
    {
        if (stageMode < 0) return;
        timedMode = false;
        stageMode = (byte)(-(stageMode + 1));
        fuelMarks = 11;
        // The briefing text index follows the stage number: stage 1 uses briefingTexts[0].
        briefingIndex = (byte)(Math.abs(stageMode) - 1);
        switch (Math.abs(stageMode))
        {
            case 1:
                timeLeft = 60000;
                return;
            case 2:
                for (byte q = 0; q < entityData.length; q++) 
                {
                    if (entityData[q][10] == 0) 
                    {
                        slotState[q + objectCount] = q;
                    }
                }
                timeLeft = 180000;
                return;
            case 3:
                for (byte q = 0; q < entityData.length; q++) 
                {
                    if (entityData[q][10] == 1) 
                    {
                        slotState[q + objectCount] = q;
                    }
                }
                break;
            case 4:
                fuelMarks = 5;
                for (byte q = 0; q < entityData.length; q++) 
                {
                    if (entityData[q][10] == 3) 
                    {
                        slotState[q + objectCount] = q;
                    }
                }
                break;
            case 5:
                for (byte q = 0; q < entityData.length; q++) 
                {
                    if (entityData[q][10] == 3) 
                    {
                        slotState[q + objectCount] = q;
                        break;
                    }
                }
                health = 127;
                timeLeft = 600000;
                return;
            case 6:
                for (byte q = 10; q < entityData.length; q++) 
                {
                    if (entityData[q][10] != 2 && entityData[q][10] != 1) 
                    {
                        if (entityData[q][10] == 4)
                        {
                            break;
                        }
                    }
                    else
                    {
                        slotState[q + objectCount] = q;
                    }
                }
                takeDamage(-1);
                return;
            case 7:
            {
               boolean seenType4 = false;
               for (byte q = 0; q < entityData.length - 1; q++) {
                   if (entityData[q][10] == 4) {
                       seenType4 = true;
                   }
                   if (seenType4 && entityData[q][10] == 1 || entityData[q][10] == 4)
                   {
                       slotState[q + objectCount] = q;
                   }
               }
               timeLeft = 300000;
               return;
            }
            case 8:
                takeDamage(-1);
                slotState[entityData.length - 1 + objectCount] = (byte)(entityData.length - 1);
                entityData[entityData.length - 1][12] = 1500;
                break;
            default:
                break;
        }
    }

    /**
     * Resource "/h" is played as WAV. Failure leaves soundPlayer null, and playSound then retries.
     */
    private static void loadSound() 
    {
        try 
        {
            InputStream stream;
            soundPlayer = Manager.createPlayer(
              stream = Class.forName("PeregonMIDlet").getResourceAsStream("/h"),
              "audio/x-wav");
            soundPlayer.realize();
            soundPlayer.prefetch();
            stream.close();
        } 
        catch (Exception e) 
        {
        }
    }

    private static void playSound() 
    {
       if (soundOn > 0) 
       {
           try 
           {
               soundPlayer.start();
           } 
           catch (Exception e) 
           {
               if (soundPlayer != null) {
                   soundPlayer.close();
               }
               soundPlayer = null;
               loadSound();
           }
       }
    }

    // drops the characters that scrolled out of the ticker and pads the rest with blanks
    private static byte[] paddedMessage() 
    {
        int startIndex = -1;
        for (int i = 0; i < 20; i += tickerGlyphWidths[messageText[startIndex]] + 1) 
        {
            startIndex++;
        }
        int remaining = messageText.length - startIndex;
        byte[] padded = new byte[Math.max(remaining, 65)];
        System.arraycopy(messageText, startIndex, padded, 0, remaining);
        while (remaining < 65) {
            padded[remaining++] = 110;
        }
        return padded;
    }
    
    private static short sampleHit(int x, int y, int w, int h) {
        short found = -1;
        for (int i = drawOrder.length - 1; i >= 0; i--) 
        {
            if (drawOrder[i] != -1 && slotState[drawOrder[i]] != -1 && slotType[drawOrder[i]] == 1) 
            {
                byte slot = slotState[drawOrder[i]];
                if (entityData[slot][10] != 3) 
                {
                    int left = entityData[slot][9] - (entityData[slot][6] >> 1);
                    short top = entityData[slot][8];
                    if (left < x + w && left + entityData[slot][6] > x - w && top - h < y && top + entityData[slot][7] + h > y) {
                        short newHealth = (short)Math.max(entityData[slot][12] - levelParams[levelIndex][3], 0);
                        entityData[slot][12] = entityData[slot][12] == -1 ? (short)-1 : newHealth;
                        entityData[slot][13] = 0;
                        if (entityData[slot][12] <= 0) 
                        {
                            found = (short)slot;
                            if (entityData[slot][12] == 0 && entityData[slot][14] == 1) 
                            {
                                killsByType[entityData[slot][10]]++;
                                if (stageMode == -3 && entityData[slot][10] == 1) 
                                {
                                    killCount++;
                                }
                                else if (stageMode == -6 && entityData[slot][10] == 2) 
                                {
                                    killCount++;
                                }
                                else if (stageMode == -7 && entityData[slot][10] == 4) 
                                {
                                    killCount++;
                                }
                                switch (entityData[slot][10]) 
                                {
                                    case 0:
                                        score += 10;
                                        break;
                                    case 1:
                                        score += 5;
                                        break;
                                    case 2:
                                        score += 3;
                                        break;
                                    case 4:
                                        score++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        entityData[slot][14] = 2;
                        return found;
                    }
                }
            }
        }

        return found;
    }

    private static void spawnExplosion(short x, short y) {
        int freeIndex = -1;
        for (int i = 0; i < explosionData.length; i++) 
        {
            if (explosionData[i][10] >= 4) 
            {
                freeIndex = i;
                break;
            }
        }
        if (freeIndex == -1) {
            return;
        }
        explosionData[freeIndex][0] = x;
        explosionData[freeIndex][1] = y;
        explosionData[freeIndex][10] = 0;
        explosionData[freeIndex][2] = entityData[x][2];
        slotState[spawnCount + objectCount + freeIndex] = (byte)freeIndex;
    }

    private static void updateEntities() {
        for (short index = 0; index < entityData.length; index++) {
            if (slotState[objectCount + index] == -1) {
                continue;
            }
            short[] ent = entityData[index];
            if (ent[10] == 3 && stageMode == -5 && ent[3] <= 8 && ent[3] > 0) {
                if (index < 9) {
                    slotState[objectCount + index] = -1;
                    slotState[objectCount + index + 1] = (byte)index;
                    messageText = buildStatusText((byte)9);
                } else {
                    slotState[objectCount + index] = -1;
                    pendingEvent = 1;
                }
            }
            if (ent[14] != 1) {
                if (ent[14] == -1) {
                    continue;
                }
                if (ent[14] != 3) {
                    int mask = ent[10] == 0 ? 7 : 3;
                    ent[13] = (short)(ent[13] + 1 & mask);
                    if (ent[10] == 0) {
                        spawnExplosion(index, (short)randomSigned(ent[6] >> 1));
                    }
                    ent[15] = (short)((ent[13] & 1) == 0 ? -1 : 10);
                    if (ent[13] == 0) {
                        if (ent[12] <= 0) {
                            ent[14] = 3;
                            ent[15] = -1;
                            if (stageMode == -2 && ent[10] == 0) {
                                pendingEvent = 1;
                            } else if (stageMode == -3 && ent[10] == 1) {
                                if (killCount == 5) {
                                    killCount = 0;
                                    pendingEvent = 1;
                                }
                            } else if (stageMode == -6 && ent[10] == 2) {
                                if (killCount == 10) {
                                    killCount = 0;
                                    pendingEvent = 1;
                                }
                            } else if (stageMode == -7 && ent[10] == 4) {
                                if (killCount == 6) {
                                    killCount = 0;
                                    pendingEvent = 1;
                                }
                            } else if (stageMode == -8 && ent[10] == 1) {
                                messageText = buildStatusText((byte)0);
                                endCountdown = 20;
                            }
                        } else {
                            ent[14] = 1;
                        }
                    }
                }
            }
            int ground = sampleHeightAt(spawnData[index][0] << 8, spawnData[index][1] << 8);
            if (ent[12] > 0) {
                if (ent[10] == 1) {
                    ent[2] = (short)Math.min(altitude + ent[17] * 20, ground - 8);
                    short facing = (short)(16 - (((ent[11] + 180) % 360 << 2) + 45) / 90 & 15);
                    if (ent[3] > 198 && ent[16] > 0) {
                        ent[5] = turnToward(ent[5], facing);
                    }
                    ent[16] = (short)-ent[16];
                    moveInDirection((byte)ent[5], spawnData[index], 12);
                    if (ent[0] >= 20 && facing == ent[5]) {
                        ent[0] = 0;
                        if (ent[3] < 792) {
                            playSound();
                            if (randomInt(2) == 0) {
                                takeDamage(index == entityData.length - 1 ? 20 : 10);
                            }
                        }
                    } else {
                        ent[0]++;
                    }
                } else if (ent[10] == 2) {
                    moveInDirection((byte)ent[5], spawnData[index], 6);
                    if (spawnData[index][0] << 8 > maxX + 792) {
                        messageText = buildStatusText((byte)11);
                        messageText = buildStatusText((byte)1);
                        endCountdown = -20;
                    }
                }
            } else if (ent[12] == 0) {
                // destroyed: sink to the ground
                ent[2] += 8;
                ground += 10;
                switch (ent[10]) {
                    case 0:
                        ground += 10;
                        if (ent[2] > ground) {
                            ent[2] = (short)ground;
                            ent[12] = -1;
                        }
                        break;
                    case 1:
                    case 2:
                        moveInDirection((byte)ent[5], spawnData[index], 6);
                        if (ent[2] > ground) {
                            ent[2] = (short)ground;
                            ent[12] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // turns one of 16 directions a step toward the target, the short way round
    private static short turnToward(short current, short target) {
        if (target != -1) {
            if (target == current) {
                return current;
            }
            int dir = current;
            int steps = 0;
            while (dir != target) {
                dir = dir + 1 & 15;
                if (++steps >= 8) {
                    break;
                }
            }
            if (steps >= 8) {
                return (short)(current - 1 & 15);
            }
            return (short)(current + 1 & 15);
        }
        return (short)(current + 1 & 15);
    }

    private static void moveInDirection(byte direction, int[] position, int speed) {
        switch (direction) {
            case 0:
                break;
            case 1:
                position[1] += speed >> 1;
                break;
            case 2:
                position[1] += speed;
                position[0] += speed;
                return;
            case 3:
                position[0] += speed >> 1;
            case 4:
                position[1] += speed;
                return;
            case 5:
                position[0] -= speed >> 1;
                position[1] += speed;
                return;
            case 6:
                position[0] -= speed;
                position[1] += speed;
                return;
            case 7:
                position[1] += speed >> 1;
            case 8:
                position[0] -= speed;
                return;
            case 9:
                position[0] -= speed;
                position[1] -= speed >> 1;
                return;
            case 10:
                position[1] -= speed;
                position[0] -= speed;
                return;
            case 11:
                position[0] -= speed >> 1;
            case 12:
                position[1] -= speed;
                return;
            case 13:
                position[1] -= speed;
                position[0] += speed >> 1;
                return;
            case 14:
                position[1] -= speed;
                position[0] += speed;
                return;
            case 15:
                position[1] -= speed >> 1;
                position[0] += speed;
            default:
                return;
        }
        position[0] += speed;
    }

    private static void takeDamage(int amount) {
        if (amount == -1) {
            health = 255;
            messageText = buildStatusText((byte)10);
            return;
        }
        health -= amount;
        if (effectTimer <= 0) {
            effectTimer = 10;
        }
        if (health < 0) {
            health = 0;
            countdown = -1;
        }
        messageText = buildStatusText((byte)6);

        try {
            DeviceControl.startVibra(100, 400L);
        } catch (Exception vibraException) {
            try {
                PeregonMIDlet.display.vibrate(400);
            } catch (Exception displayException) {
            }
        }
    }

    private static byte relativeHeadingIndex(int headingValue, int target) {
        return (byte)(24 - (target - (16 - ((headingValue << 9) / 45 + 128 >> 8) & 15) & 15) & 15);
    }

    private static void placeObject(int objectIndex, boolean fromPlayer) {
       int radius = 198;
       if (!fromPlayer)
       {
            radius += 16;
       }

       int playerCellX = playerX >> 8;
       int playerCellY = playerY >> 8;
       int offsetX;
       int offsetY;
       if (leftFarX > playerX && rightFarX > playerX) {
           offsetX = randomInt(radius);
       } 
       else if (leftFarX < playerX && rightFarX < playerX) {
           offsetX = -randomInt(radius);
       } 
       else {
           offsetX = randomSigned(radius);
       }
       if (leftFarY > playerY && rightFarY > playerY) {
           offsetY = randomInt(radius);
       } 
       else if (leftFarY < playerY && rightFarY < playerY) {
           offsetY = -randomInt(radius);
       } 
       else {
           offsetY = randomSigned(radius);
       }
       if (steerIndex < 2) {
           offsetX = -offsetX;
           offsetY = -offsetY;
       }

       int cellX = playerCellX + offsetX;
       int cellY = playerCellY + offsetY;
       int absX = Math.abs(offsetX);
       int absY = Math.abs(offsetY);
        
       // push objects placed inside the view range out to its edge
       if (!fromPlayer && absX < 198 && absY < 198) {
           if (absX > absY) {
                int edge = offsetX > 0 ? 198 : -198;
                cellX = (playerX >> 8) + edge;
           } else if (absX < absY) {
                int edge = offsetY > 0 ? 198 : -198;
                cellY = (playerY >> 8) + edge;
           } else {
                cellX = (playerX >> 8) + 198 + offsetX;
                cellY = (playerY >> 8) + 198 + offsetY;
           }
       }

       short groundHeight = sampleHeightAt(cellX << 8, cellY << 8);
       boolean blocked = false;
       for (int i = 0; i < objectCount; i++) 
       {
             if (slotState[i] != -1) 
             {
                 int dx = Math.abs(objectPositions[i][0] - cellX);
                 int dy = Math.abs(objectPositions[i][1] - cellY);
                 if (dx < 16 && dy < 16 && i != objectIndex) 
                 {
                       blocked = true;
                       break;
                 }
             }
       }
        
       if (!blocked && 
            Math.abs((cellX >> 4) - targetX) <= targetW && 
            Math.abs((cellY >> 4) - targetY) <= targetH)
       {
            blocked = true;
       }

       if (groundHeight < 190 && !blocked) 
       {
           objectPositions[objectIndex][0] = cellX;
           objectPositions[objectIndex][1] = cellY;
           objectPositions[objectIndex][2] = randomInt(2);
           slotState[objectIndex] = (byte)objectIndex;
           objectData[objectIndex][2] = sampleHeightAt(objectPositions[objectIndex][0] << 8, objectPositions[objectIndex][1] << 8);
           objectData[objectIndex][3] = -1;
           objectData[objectIndex][4] = (short)spriteWidths[objectPositions[objectIndex][2]];
           objectData[objectIndex][5] = (short)spriteHeights[objectPositions[objectIndex][2]];
           objectData[objectIndex][6] = -1;
           objectData[objectIndex][7] = -1;
           objectData[objectIndex][8] = -1;
           objectData[objectIndex][9] = -1;
           objectData[objectIndex][10] = (short)objectPositions[objectIndex][2];
           objectData[objectIndex][11] = -1;
           return;
       }
       slotState[objectIndex] = -1;
    }

    // projects every active slot onto the screen and sorts the visible ones far to near
    private static void buildDrawList() {
       short[] tmpShort = null;
       int[] tmpInt = null;

       spritesVisible = false;
       spriteDistances = spriteDistances == null ? new int[slotState.length] : spriteDistances;
       drawOrder = drawOrder == null ? new byte[slotState.length] : drawOrder;
       entityLines = entityLines == null ? new short[entityData.length][] : entityLines;
       objectClipLines = objectClipLines == null ? new short[objectCount][] : objectClipLines;
       int[] distances = new int[slotState.length];
       for (int i = 0; i < drawOrder.length; i++) 
       {
           drawOrder[i] = -1;
           distances[i] = -1;
           spriteDistances[i] = 0;
           if (i < entityData.length) 
           {
               entityLines[i] = null;
           }
           if (i < objectCount) 
           {
               objectClipLines[i] = null;
           }
       }

       int leftHeading = heading - 30 - 5;
       int rightHeading = heading + 30 + 5;
       int scanOffset = 0;
       byte wrapAngle = 0;
       int playerCellX = playerX >> 8;
       int playerCellY = playerY >> 8;
       if (leftHeading < 0) {
           leftHeading += 360;
           rightHeading += 360;
       }
       if (rightHeading > 360) {
           wrapAngle = (byte)(rightHeading - 360);
       }
    
       int slotIndex = 0;    
       for (int i = 0; i < slotState.length; i++) 
       {
          if (slotState[i] == -1) {
            switch (slotType[i]) 
            {
               case 0:
                  placeObject(i, targetScreen != screenMode);
                  break;
               case 1:
                  entityData[i - objectCount][3] = -1;
                  continue;
               default:
                  continue;
            }
          }
        
          switch (slotType[i]) 
          {
             case 0:
                tmpShort = objectData[i];
                tmpInt = objectPositions[i];
                break;
             case 1:
                tmpShort = entityData[i - objectCount];
                tmpInt = spawnData[i - objectCount];
                break;
             case 2:
                tmpShort = explosionData[i - objectCount - spawnCount];
                explosionData[i - objectCount - spawnCount][2] = entityData[tmpShort[0]][2];
                tmpInt = spawnData[tmpShort[0]];
                break;
             default:
                break;
          }
           
          int spriteWidth = -1;
          int dxCell = tmpInt[0] - playerCellX;
          int dyCell = playerCellY - tmpInt[1];
          int absDx = Math.abs(dxCell);
          int absDy = Math.abs(dyCell);
          if (absDx <= 216 && absDy <= 216) {
              if (absDx == 0 && absDy == 0) {
                  continue;
              }
          } else if (slotType[i] == 0) {
              placeObject(i, false);
          }

          int angle;
          if (absDx >= absDy) 
          {
              angle = arcTable[(absDy << 10) / absDx];
          }
          else
          {
              angle = 90 - arcTable[(absDx << 10) / absDy];
          }

          if (dyCell < 0) 
          {
              if (dxCell < 0) 
              {
                  angle += 180;
              }
              else 
              {
                  angle = 360 - angle;
              }
          }
          else if (dxCell < 0) 
          {
              angle = 180 - angle;
          }

          if (angle < wrapAngle) 
          {
              angle += 360;
          }

          int modAngle;
          int dist;
          if ((modAngle = angle % 180) > 15 && modAngle < 165)
          {
              dist = Math.abs((dyCell << 12) / sine(angle));
          }
          else
          {
              dist = Math.abs((dxCell << 12) / cosine(angle));
          }

          // live aircraft and explosions are seen from further away
          int farVisible = slotType[i] == 1 && tmpShort[10] == 1 && tmpShort[12] > -1 || slotType[i] == 2 ? 1 : 0;
          int maxDist = farVisible != 0 ? 792 : 198;

          if (angle >= leftHeading && angle <= rightHeading && dist <= maxDist && dist > 1)
          {
              spritesVisible = true;
              spriteDistances[i] = dist >> 1;
              scanOffset = Math.min(screenWidth - 1, Math.max((rightHeading - angle) * 2986 >> 10, 0));
              if (spriteDistances[i] >= invTable.length) {
                  buildInvTable(spriteDistances[i] + 1);
              } else if (spriteDistances[i] <= 0) {
                  continue;
              }
              int yPos = ((tmpShort[2] - altitude) * invTable[spriteDistances[i]] >> 7) + cameraY;
              if (farVisible == 0) 
              {
                  if (spriteDistances[i] > scaleSteps[scaleSteps.length - 1]) {
                      spriteDistances[i] = scaleSteps[scaleSteps.length - 1];
                  }
                  for (int step = 0; step < scaleSteps.length; step++) 
                  {
                      if (scaleSteps[step] > spriteDistances[i]) 
                      {
                          if (scaleSteps[step] - spriteDistances[i] < spriteDistances[i] - scaleSteps[step - 1]) {
                              spriteDistances[i] = scaleSteps[step];
                              break;
                          }
                          spriteDistances[i] = scaleSteps[step - 1];
                          break;
                      }
                  }
              }

              int maxScale = 8000;
              int frameIndex = 0;
              switch (slotType[i]) 
              {
                  case 0:
                      yPos += columnOffsets[scanOffset >> 1];
                      break;
                  case 1:
                      if (tmpShort[5] != -1)
                      {
                          tmpShort[4] = (short)relativeHeadingIndex(angle, tmpShort[5]);
                      }
                      else
                      {
                          tmpShort[4] = 0;
                      }
                      frameIndex = tmpShort[4] > 8 ? 16 - tmpShort[4] : tmpShort[4];   
                      if (tmpShort[10] == 3) 
                      {
                          yPos += columnOffsets[scanOffset >> 1];
                          maxScale = stageMode == -5 ? 40000 : 20000; 
                          frameIndex = stageMode == -5 ? 1 : 0;
                      }
                      break;
                  default:
                      break;
              }
              tmpShort[7] = (short)(maxScale / ((dist << 1) + Math.min(yPos, screenHeight) + 10));
              switch (slotType[i]) 
              {
                  case 0:
                      spriteWidth = tmpShort[4] * tmpShort[7] / tmpShort[5];
                      tmpShort[8] = (short)(yPos - tmpShort[7] + 2);
                      break;
                  case 1:
                      switch (tmpShort[10]) 
                      {
                          case 0:
                              tmpShort[7] = (short)(tmpShort[7] * spriteScaleH[0][frameIndex] >> 5);
                              spriteWidth = spriteScaleW[tmpShort[10]][frameIndex] * tmpShort[7] / spriteScaleH[tmpShort[10]][frameIndex];
                              break;
                          case 3:
                              spriteWidth = spriteScaleW[tmpShort[10]][frameIndex] * tmpShort[7] / spriteScaleH[tmpShort[10]][frameIndex];
                              tmpShort[7] = (short)(frameIndex == 0 ? tmpShort[7] : tmpShort[7] << 3);
                              if (frameIndex == 1 && yPos > tmpShort[7]) 
                              {
                                  yPos = 154;
                              }
                              break;
                          default:
                              spriteWidth = spriteScaleW[tmpShort[10]][frameIndex] * tmpShort[7] / spriteScaleH[tmpShort[10]][frameIndex];
                              break;
                      }
                      tmpShort[8] = (short)(yPos - tmpShort[7] + 7);
                      break;
                  case 2:
                  {
                      tmpShort[7] = (short)(explosionHeights[tmpShort[10]] * tmpShort[7] / explosionHeights[3]);
                      spriteWidth = explosionWidths[tmpShort[10]] * tmpShort[7] / explosionHeights[tmpShort[10]];
                      tmpShort[8] = (short)(yPos - tmpShort[7] + 5);
                      int lineX = scanOffset + tmpShort[1];
                      scanOffset = Math.min(screenWidth - 1, Math.max(lineX, 0));
                      tmpShort[8] += columnOffsets[scanOffset >> 1];
                      break;
                  }
                  default:
                      break;
              }
          }
          tmpShort[3] = (short)dist;
          distances[i] = dist;
          if (slotType[i] <= 1) 
          {
              tmpShort[11] = (short)angle;
          }
          if (spriteWidth > 0) 
          {
              tmpShort[9] = (short)scanOffset;
              tmpShort[6] = (short)spriteWidth;
              drawOrder[slotIndex] = (byte)i;
              slotIndex++;
          }
       }
      
       for (int i = 0; i < drawOrder.length - 1; i++) 
       {
           for (int j = i + 1; j < drawOrder.length && drawOrder[j] != -1; j++) 
           {
               if (distances[drawOrder[j]] > distances[drawOrder[i]]) 
               {
                   byte swap = drawOrder[j];
                   drawOrder[j] = drawOrder[i];
                   drawOrder[i] = swap;
               }
           }
       }
    }

    // casts one row of terrain across the screen columns (voxel landscape)
    private static void drawTerrainSlice(int x1, int y1, int x2, int y2, int scaleIndex) {
        int stepX = (x2 - x1) * angleScale >> 11;
        int stepY = (y2 - y1) * angleScale >> 11;
        int adjX = stepX < 0 ? stepX + 1 : stepX;
        int adjY = stepY < 0 ? stepY + 1 : stepY;

        int col = 0;
        while (col < columnCount) {
            int columnHeight = columnHeights[col];
            column: {
                if (columnHeights[col] <= 0) {
                    columnX[col] = x1;
                    columnY[col] = y1;
                    break column;
                }

                // skip terrain hidden below the camera
                if (scaleIndex > 32 && columnHeight < cameraY + columnOffsets[col]) {
                    int clip = columnHeight - (cameraY + columnOffsets[col]) << 1;
                    if (altitude <= clip) {
                        columnX[col] = x1;
                        columnY[col] = y1;
                        break column;
                    }
                    int rowX = x1 >> 12 & columnMask;
                    int rowY = y1 >> 5 & rowMask;
                    if (terrainHeights[rowX + rowY] - altitude >= -clip) {
                        columnX[col] = x1;
                        columnY[col] = y1;
                        break column;
                    }
                }

                if (columnX[col] == -1) 
                {
                    columnX[col] = x1;
                    columnY[col] = y1;
                }

                short sampled = sampleHeightAt(x1, y1);
                int clamped = Math.min(sampled, 200);
                if (columnGroundHeights[col] == -1) 
                {
                    columnGroundHeights[col] = sampled;
                }

                int target = Math.min(Math.max(((clamped - altitude) * invTable[scaleIndex] >> 7) + cameraY + columnOffsets[col], 0), 153);

                int remaining;
                if ((remaining = columnHeight - target) > 0) 
                {
                    int shade = 64 - (clamped >> 1);
                    int pixelPos = (col << 1) + ((columnHeight << 5) + (columnHeight << 4) + (columnHeight << 7));
                    int inc = invTable[remaining];
                    int heightAcc = columnGroundHeights[col] << 4;
                    int dx = (x1 - columnX[col]) * inc >> 8;
                    int dy = (y1 - columnY[col]) * inc >> 8;
                    int dh = (sampled - columnGroundHeights[col]) * inc >> 8;
                    int sx = dx < 0 ? dx + 1 : dx;
                    int sy = dy < 0 ? dy + 1 : dy;
                    int sh = dh < 0 ? dh + 1 : dh;
                    int accX = columnX[col] << 4;
                    int accY = columnY[col] << 4;
                    for (; remaining > 0; remaining--) 
                    {
                        int texX = accX >> 4;
                        int texY = accY >> 4;
                        int texIndex = (texX >> 7 & 0x1F) + (texY >> 2 & 0x3E0);
                        byte band = shadeMap[(texX >> 9 & 0x1F) + (texY >> 4 & 0x3E0)];
                        int cb;
                        int cg;
                        int cr;
                        if (heightAcc < 3200) 
                        {
                            if (Math.abs((x1 >> 12) - targetX) <= targetW && Math.abs((y1 >> 12) - targetY) <= targetH) {
                                cb = 96;
                                cg = 96;
                                cr = 96;
                            } else {
                                cg = cr = Math.max(0, Math.min((cb = mulTable[colorBands[textureMap[texIndex]][1]][colorBands[band][0]]
                                        + mulTable[shadeParams[0][2]][15 - colorBands[band][0]]) + shade, 255));
                            }
                        } else {
                            short channel = mulTable[colorBands[textureMap[texIndex]][2]][colorBands[band][1]];
                            cr = channel + mulTable[shadeParams[1][2]][15 - colorBands[band][1]];
                            cg = channel + mulTable[shadeParams[1][1]][15 - colorBands[band][1]];
                            cb = channel + mulTable[shadeParams[1][0]][15 - colorBands[band][1]];
                        }

                        short packed = (short)(0xF000 | (cr & 0xF0) << 4 | cg & 0xF0 | (cb & 0xF0) >> 4);

                        frameBuffer[pixelPos] = packed;
                        frameBuffer[pixelPos + 1] = packed;
                        pixelPos -= screenWidth;
                        accX += sx;
                        accY += sy;
                        heightAcc += sh;
                    }
                    columnHeights[col] = target;
                }
                columnX[col] = x1;
                columnY[col] = y1;
                columnGroundHeights[col] = sampled;
            }
            col++;
            x1 += adjX;
            y1 += adjY;
        }
    }

    private static synchronized void renderView() {
        int viewAngle = 360 - heading;
        int cosMinus = cosine(viewAngle - 30) >> 3;
        int cosPlus = cosine(viewAngle + 30) >> 3;
        int sinMinus = sine(viewAngle - 30) >> 3;
        int sinPlus = sine(viewAngle + 30) >> 3;
        for (int i = 0; i < columnCount; i++) {
            // cockpitPoints[4] holds the starting bottom row of each column.
            columnHeights[i] = cockpitPoints[4][i];
            columnX[i] = playerX;
            columnY[i] = playerY;
            columnGroundHeights[i] = (short) -1;
        }
        leftFarX = playerX + (cosine(450 - heading) >> 4);
        leftFarY = playerY + (sine(450 - heading) >> 4);
        rightFarX = playerX + (cosine(270 - heading) >> 4);
        rightFarY = playerY + (sine(270 - heading) >> 4);

        byte prevScale = 0;
        for (int i = 1; i < scaleSteps.length; i++) {
            byte scale = scaleSteps[i];
            int delta = scale - prevScale;
            prevScale = scale;
            rightFarX += cosMinus * delta;
            rightFarY += sinMinus * delta;
            leftFarX += cosPlus * delta;
            leftFarY += sinPlus * delta;
            drawTerrainSlice(rightFarX, rightFarY, leftFarX, leftFarY, scale);
            updateSpriteLines(scale);
        }
        drawHorizon();
    }

    // records the terrain edge in front of each sprite reaching this depth
    private static void updateSpriteLines(int scale) {
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] == -1 || slotState[drawOrder[i]] == -1 || spriteDistances[drawOrder[i]] != scale) {
                continue;
            }
            switch (slotType[drawOrder[i]]) {
                case 0: {
                    int k = drawOrder[i];
                    objectClipLines[k] = new short[objectData[k][6]];
                    int rowStart = objectData[k][9] - (objectData[k][6] >> 1) >> 1;
                    int row = rowStart < 0 ? rowStart + 1 : rowStart;
                    for (int line = 1; line < objectClipLines[k].length; line += 2, row++) {
                        if (row >= 0 && row < columnCount) {
                            objectClipLines[k][line] = (short) (columnHeights[row] + 2);
                            objectClipLines[k][line - 1] = (short) (columnHeights[row] + 2);
                        }
                    }
                    break;
                }
                case 1: {
                    int k = drawOrder[i] - objectCount;
                    entityLines[k] = new short[entityData[k][6]];
                    switch (entityData[k][10]) {
                        case 0:
                            if (entityData[k][12] > -1) {
                                for (int line = 1; line < entityLines[k].length; line += 2) {
                                    entityLines[k][line] = 153;
                                    entityLines[k][line - 1] = 153;
                                }
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    int rowStart = entityData[k][9] - (entityData[k][6] >> 1) >> 1;
                    int row = rowStart < 0 ? rowStart + 1 : rowStart;
                    for (int line = 1; line < entityLines[k].length; line += 2, row++) {
                        if (row >= 0 && row < columnCount) {
                            entityLines[k][line] = (short) (columnHeights[row] + 2);
                            entityLines[k][line - 1] = (short) (columnHeights[row] + 2);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    private static int randomSigned(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return random.nextInt() % bound;
    }

    private static void drawObjects()
    {
        for (int i = 0; i < drawOrder.length; i++) 
        {
            byte slot = drawOrder[i];
            if (slot != -1 && slotState[slot] != -1 && slotType[slot] < 2) 
            {
                drawSprite(slot, slotType[slot]);
                if (slotType[slot] == 1 && entityData[slot - objectCount][14] == 2 && entityData[slot - objectCount][12] <= 0) 
                {
                    for (int j = 0; j < explosionData.length; j++)
                    {
                        if (slotState[objectCount + spawnCount + j] != -1) 
                        {
                            drawSprite(j, 2);
                        }
                    }
                }
            }
        }
    }

    private static void drawSprite(int index, int type)
    {
        short[] clipLines = null;
        int skipped = 0;
        int step = 0;
        int skipTop = 0;
        int flip = 0;
        short highlight = -1;
        short[] data;
        byte[] bitmap;
        short[] palette;
        int drawHeight;
        short width;
        short height;

        switch (type) 
        {
            case 0:
                data = objectData[index];
                bitmap = objectTextures[objectData[index][10]];
                palette = new short[paletteTable.length];
                System.arraycopy(paletteTable, 0, palette, 0, palette.length);
                drawHeight = data[7];
                clipLines = objectClipLines[index];
                if (data[8] + drawHeight < columnHeights[data[9] >> 1]) 
                {
                    data[8] = (short)(columnHeights[data[9] >> 1] + drawHeight + 2);
                }
                width = data[4];
                height = data[5];
                break;
            case 1:
            {
                int i = index - objectCount;
                data = entityData[i];
                int frame = data[4];
                if (data[4] > 8) 
                {
                    frame = 16 - data[4];
                    flip = 1;
                }
                if (data[10] == 3) 
                {
                    frame = stageMode == -5 ? 1 : 0;
                    flip = data[9] >= columnCount ? 1 : 0;
                }
                bitmap = enemySprites[data[10]][frame];
                palette = new short[enemyPalettes[data[10]].length];
                System.arraycopy(enemyPalettes[data[10]], 0, palette, 0, palette.length);
                drawHeight = data[7];
                clipLines = entityLines[i];
                highlight = data[15];
                width = spriteScaleW[data[10]][frame];
                height = spriteScaleH[data[10]][frame];
                break;
            }
            case 2:
                data = explosionData[index];
                bitmap = explosionTextures[data[10]];
                palette = new short[explosionPalette.length];
                System.arraycopy(explosionPalette, 0, palette, 0, palette.length);
                drawHeight = data[7];
                width = explosionWidths[data[10]];
                height = explosionHeights[data[10]];
                break;
            default:
                return;
        }

        int half = data[6] + 1 >> 1;
        if (data[9] - half < 0) 
        {
            skipped = -data[9] + half;
            data[6] -= skipped;
            data[9] = (short)half;
        }
        if (data[8] < 0)
        {
            drawHeight += data[8];
            skipTop = -data[8] + 1;
            data[8] = 0;
        }
        if (skipped + data[6] != 0) 
        {
            step = (width << 8) / (skipped + data[6]);
        }
        int srcX = skipped * step;
        if (flip != 0) 
        {
            srcX = (width - 1 << 8) - srcX;
        }
        // blinking hit highlight
        if (highlight != -1) 
        {
            for (int i = 0; i < palette.length; i++) 
            {
                palette[i] = (short)(0xFF00 | palette[i]);
            }
        }
        int base = data[8] * screenWidth + data[9] - half;
        int rowShift = 0;
        int offset = -half;
        int column = 0;
        while (column < data[6])
        {
            int x = data[9] + offset;
            if (x >= 0 && x <= screenWidth - 1) 
            {
                int src = srcX < 0 ? 0 : srcX;
                int clip = 0;
                int lineIndex = skipped == 0 ? 0 : skipped - 1;
                if (clipLines != null && lineIndex < clipLines.length)
                {
                    clip = data[8] + drawHeight - clipLines[lineIndex];
                }
                if (type == 1 && data[10] != 3)
                {
                    rowShift = columnOffsets[x >> 1] * screenWidth;
                }
                blitRow(base + column + rowShift, src >> 8, data[7], bitmap, width, height, skipTop, palette, clip);
                srcX = flip != 0 ? src - step : src + step;
            }
            offset++;
            column++;
            skipped++;
        }
    }

    // draws one scaled column from both ends toward the middle
    private static void blitRow(int dest, int srcOffset, int height, byte[] bitmap, int stride, int span, int skipTop, Object target, int clip) {
        int visible;
        if ((visible = height - Math.max(clip, 0)) - skipTop <= 1) {
            return;
        }
        int perStep = (span << 8) / height;
        int stepOff = skipTop * perStep;
        int lastOff = perStep * (visible - 1);
        int mid = visible - skipTop - 1;
        int maxPos = frameBuffer.length - 1;
        int maxSrc = bitmap.length - 1;
        short[] pal = (short[]) target;
        int rightPos = dest + ((mid << 5) + (mid << 4) + (mid << 7));
        for (int half = visible - skipTop >> 1; half >= 0; half--) {
            int leftSrc = srcOffset + (stepOff >> 8) * stride;
            int rightSrc = srcOffset + (lastOff >> 8) * stride;
            if (dest < maxPos && leftSrc < maxSrc && dest >= 0 && bitmap[leftSrc] != 0) {
                frameBuffer[dest] = pal[bitmap[leftSrc]];
            }
            if (rightPos < maxPos && rightSrc < maxSrc && rightPos >= 0 && bitmap[rightSrc] != 0) {
                frameBuffer[rightPos] = pal[bitmap[rightSrc]];
            }
            dest += screenWidth;
            rightPos -= screenWidth;
            stepOff += perStep;
            lastOff -= perStep;
        }
    }

    // fills the sky above the terrain in every column
    private static void drawHorizon() 
    {
        int horizonLeft = -headingShort + 360 >> 1 << 1;
        int horizonTop = 62 - cameraY;

        int colH = 0;
        while (colH < columnCount)
        {
            int h;
            if ((h = columnHeights[colH]) > 0) 
            {
                if (horizonLeft >= 360) 
                {
                    horizonLeft %= 360;
                }
                int rowAdj = h + horizonTop - columnOffsets[colH];
                int srcIdx;
                if (rowAdj < 0) 
                {
                    srcIdx = horizonLeft - ((rowAdj << 8) + (rowAdj << 6) + (rowAdj << 5) + (rowAdj << 3));
                }
                else if (rowAdj < 100) 
                {
                    srcIdx = horizonLeft + ((rowAdj << 8) + (rowAdj << 6) + (rowAdj << 5) + (rowAdj << 3));
                }
                else 
                {
                    int mirror = 200 - rowAdj - 1;
                    srcIdx = horizonLeft + ((mirror << 8) + (mirror << 6) + (mirror << 5) + (mirror << 3));
                }
                int dstPos = (colH << 1) + ((h << 5) + (h << 4) + (h << 7));
                while (h >= 0) 
                {
                    try {
                        frameBuffer[dstPos] = horizonPalette[horizonMap[srcIdx] & 255];
                        frameBuffer[dstPos + 1] = horizonPalette[horizonMap[srcIdx + 1] & 255];
                        srcIdx = rowAdj > 0 && rowAdj <= 100 ? rowAdj < 100 ? srcIdx - 360 : srcIdx : srcIdx + 360;
                        dstPos -= screenWidth;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    h--;
                    rowAdj--;
                }
            }
            colH++;
            horizonLeft += 2;
        }
    }

    public final void paint(Graphics g) 
    {
        if (splashImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        canvasGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (Thread.currentThread() == menuThread) 
        {
            canvasGraphics.setClip(149, 6, 21, 21);
            drawIcon(canvasGraphics, directGraphics);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        drawFrame(canvasGraphics, directGraphics);
        if ((transitionState != 111 || targetScreen != screenMode) && canvasGraphics != null && directGraphics != null) 
        {
            drawIcon(canvasGraphics, directGraphics);
        }
    }

    // returns the index of the first glyph that did not fit, -1 on a terminator
    private static int drawGlyphs(Object target, byte[] text, int startX, int startY, int spacing, int glyphHeight, 
      short[] offsets, byte[] widths, byte spaceGlyph, Object atlas, int atlasWidth, int otherHeight, int splitGlyph, int maxX) {
        int cursorX = startX;
        if (startY < 0) {
            return -1;
        }
        try {
            for (int i = 0; i < text.length; i++) {
                if (text[i] >= 0 && text[i] < spaceGlyph) {
                    if (cursorX + widths[text[i]] > maxX) {
                        return i;
                    }
                    try {
                        short glyph = offsets[text[i]];
                        int gy = text[i] < splitGlyph ? glyphHeight : otherHeight - 1;
                        ((DirectGraphics)target).drawPixels((short[])atlas, true, glyph, atlasWidth,
                           cursorX, startY, widths[text[i]], gy, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        cursorX += widths[text[i]] + spacing;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (text[i] == spaceGlyph) {
                    cursorX += widths[spaceGlyph];
                } else if (text[i] == -1) {
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.length;
    }

    private static void drawMenuLabels(Object target, byte firstLabel, byte secondLabel) {
        if (firstLabel != -1) {
            drawGlyphs(target, labelTexts[firstLabel], 5, 192, 0, 14, fontOffsets,
                    glyphWidths, (byte) 112, textFontPixels, 102, 13, 101, screenWidth);
        }

        if (secondLabel != -1) {
            int linelen = 0;
            for (int i = 0; i < labelTexts[secondLabel].length; i++) {
                linelen += glyphWidths[labelTexts[secondLabel][i]];
            }
            int startX = screenWidth - linelen - 5;
            drawGlyphs(target, labelTexts[secondLabel], startX, 192, 0, 14, fontOffsets,
                    glyphWidths, (byte) 112, textFontPixels, 102, 13, 101, screenWidth);
        }
    }

    private static void drawNumber(Object target, int value, int x, int y, int spacing, boolean leftAlign)
    {
        byte[] text;
        int digitCount = 0;
        int textWidth = 0;
        if (value >= 0 && value < 2) 
        {
            text = new byte[] {58, (byte)(value + 58)};
            textWidth = glyphWidths[text[0]] + glyphWidths[text[1]];
        } 
        else 
        {
            for (int p = 1; p <= value; p *= 10)
            {
                digitCount++;
            }
            if (digitCount < 2)
            {
               digitCount++;
            }
            text = new byte[digitCount];
            int d = 0;
            int place = 1;
            while (d < digitCount) 
            {
                text[digitCount - d - 1] = (byte)(value / place % 10 + 58);
                textWidth += glyphWidths[text[digitCount - d - 1]] + spacing;
                d++;
                place *= 10; 
            }
        }
        drawGlyphs(target, text, leftAlign ? x : x - textWidth, y, spacing, 14, fontOffsets, glyphWidths, (byte) 112, 
          textFontPixels, 102, 13, 101, screenWidth);
    }

    // cockpit: artificial horizon, panels and the stage timer
    private static void drawCockpit(Graphics g, Object target) {
        try {
            ((DirectGraphics)target).drawPixels(hudSprites[2], true, 0, 132, 22, 0, 132, 24, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            int horizon;
            int rightY = Math.max(Math.min((horizon = 32 - (steerTable[steerIndex] << 1) >> 1) + tiltY + 179, 211), 179);
            int leftY = Math.max(Math.min(horizon + tiltX + 179, 211), 179);
            int[] coords = new int[4];
            System.arraycopy(gaugeCoords, 4, coords, 0, 4);
            coords[2] = leftY;
            coords[3] = rightY;
            ((DirectGraphics)target).fillPolygon(gaugeCoords, 0, coords, 0, 4, -13881806);
            System.arraycopy(gaugeCoords, 4, coords, 0, 4);
            coords[0] = rightY;
            coords[1] = leftY;
            ((DirectGraphics)target).fillPolygon(gaugeCoords, 0, coords, 0, 4, -13881806);
            g.setColor(8750469);
            g.drawLine(gaugeCoords[0], rightY, gaugeCoords[1] - 1, leftY);
            g.setColor(16777215);
            g.drawLine(gaugeCoords[0], 195, gaugeCoords[1], 195);
            ((DirectGraphics)target).drawPixels(hudSprites[0], true, 0, 176, 0, screenHeight - 54, 176, 54, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            ((DirectGraphics)target).drawPixels(hudSprites[1], true, 0, 132, 22, screenHeight - 54 - 27, 132, 27, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            ((DirectGraphics)target).drawPixels(hudSprites[3], true, 0, 22, 0, 0, 22, 154, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            ((DirectGraphics)target).drawPixels(hudSprites[3], true, 0, 22, screenWidth - 22, 0, 22, 154, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            g.setColor(16711680);
            if (timedMode && Math.abs(stageMode) > 1) 
            {
                int minutes = timeLeft / 1000 % 3600 / 60;
                int seconds = timeLeft / 1000 % 60;
                drawNumber(target, minutes, columnCount - 1, 10, 1, false);
                drawGlyphs(target, new byte[]{111}, columnCount - 1, 10, -1, 14, fontOffsets,
                    glyphWidths, (byte) 112, textFontPixels, 102, 13, 101, screenWidth);
                drawNumber(target, seconds, columnCount + 3, 10, 1, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // compass, altimeter and fuel needles
    private static void drawNeedles(Graphics g) 
    {
        g.setColor(255);
        g.drawLine(compassPoints[0][headingIndex >> 1], compassPoints[1][headingIndex >> 1], compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        g.setColor(16711680);
        int oppositeIdx = headingIndex + 8 >> 1 & 7;
        g.drawLine(compassPoints[0][oppositeIdx], compassPoints[1][oppositeIdx], compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        g.setColor(0);
        g.drawLine(compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1], compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        g.setColor(11176038);
        int countPoint;
        if ((countPoint = (groundAhead - altitude) / (hitRadius << 1)) < 9) {
            g.drawLine(altimeterPoints[0][countPoint], altimeterPoints[1][countPoint], altimeterPoints[0][altimeterPoints[0].length - 1], altimeterPoints[1][altimeterPoints[1].length - 1]);
        } else {
            System.out.println("countPoint = " + countPoint + " real height " + (groundAhead - altitude));
        }
        g.setColor(10066312);
        g.drawLine(fuelPoints[0][fuelMarks], fuelPoints[1][fuelMarks], fuelPoints[0][fuelPoints[0].length - 1], fuelPoints[1][fuelPoints[1].length - 1]);
    }

    // radar dots for the entities
    private static void drawRadarDots(Graphics g) {
        for (int i = 0; i < entityData.length; i++) {
            int size = -1;
            if (entityData[i][14] == -1) {
                continue;
            }
            if (entityData[i][12] <= 0) {
                g.setColor(255);
            }
            else
            {
                switch (entityData[i][10]) 
                {
                    case 3:
                        g.setColor(16776960);
                        break;
                    default:
                        g.setColor(16711680);
                        break;
                }
            }
            long scaledX = entityData[i][3] * 128;
            if (entityData[i][3] == -1) {
                continue;
            }
            if (scaledX < 25344L) 
            {
                size = 1;
            }
            else if (entityData[i][12] > 0) 
            {
                scaledX = 25344L;
                size = 2;
            }
            if (size != -1) {
                g.fillRect(25 + (int)(scaledX * sine(heading - entityData[i][11]) >> 23),
                        192 + (int)(-scaledX * cosine(heading - entityData[i][11]) >> 23), size, size);
            }
        }
    }

    // mission briefing panel sliding in from the top
    private static void drawPanel(Object target, Graphics g) {
        ((DirectGraphics)target).drawPixels(hudSprites[4], false, 0, 142, 17, animOffset, 142, 47, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if (animSpeed <= 0) 
        {
            int rowY = 0;
            for (int i = scrollRow; i < scrollRow + 4; i++) {
                drawGlyphs(target, visibleRows[i], 22, animOffset + 5 + rowY, 1, 9, tickerFontOffsets, tickerGlyphWidths, (byte) 110, tickerFontPixels, 115, 9, 90, 117);
                rowY += 9;
            }
            g.setColor(5590349);
            g.drawLine(111, animOffset + 5, 111, animOffset + 5 + 37);
            g.setColor(10790052);
            g.fillRect(111, animOffset + 5 + 37 * scrollRow / visibleRows.length, 1, 152 / visibleRows.length);
        } 
        ((DirectGraphics)target).drawPixels(hudSprites[5], true, 0, 37, 117, animOffset + 5, 37, 37, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private static void drawIcon(Graphics g, Object target) {
        try {
            ((DirectGraphics)target).drawPixels(iconPixels, true, 0, 21, 149, 6, 21, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            g.setColor(0);
            g.drawLine(159, 16, 159, 11);
            g.drawLine(159, 16, needleXs[spinnerFrame], needleYs[spinnerFrame]);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the current screen or the state of the transition. transitionState 0 draws nothing while
     * the new screen is being captured.
     */
    private static void drawFrame(Graphics g, Object target) {
        if (transitionState == 0) {
            return;
        }
        if (transitionState == 111)
        {
            switch (screenMode) 
            {
                case 0:
                case 2: 
                case 3: 
                case 10: 
                case 20: 
                case 30: 
                {
                    ((DirectGraphics)target).drawPixels(menuPixels, false, 0, 176, 0, 0, 176, screenHeight, 0,
                        DirectGraphics.TYPE_USHORT_444_RGB);
                    totalHeight = (messageLines.length - 1) * 15 + 14;
                    scrollBarHeight = visibleHeight * visibleHeight / totalHeight;
                    scrollOffset = (25 - textTop) * visibleHeight / totalHeight;
                    int textY;
                    if (totalHeight <= visibleHeight)
                    {
                        textY = textTop + (visibleHeight - (messageLines.length - 1) * 15 - 14 >> 1);
                        textY -= 15;
                    }
                    else 
                    {
                        textY = textTop - 15;
                    }
                    for (int i = 0; i < messageLines.length; i++) {
                        int linelen = 0;
                        textY += 15;
                        if (textY >= 25 && textY <= screenHeight - 25 - 14) {
                            for (int j = 0; j < messageLines[i].length; j++)
                            {
                                linelen += glyphWidths[messageLines[i][j]] - 1;
                            }
                            int textLeft;
                            if (scrollBarHeight + 2 < visibleHeight) {
                                textLeft = 166 - linelen >> 1;
                            }
                            else {
                                textLeft = screenWidth - linelen >> 1;
                            }
                            textLeft = Math.max(0, screenMode == 2 ? 22 : textLeft);
                            drawGlyphs(target, messageLines[i], textLeft, textY, -1, 14, fontOffsets, glyphWidths,
                                  (byte) 112, textFontPixels, 102, 13, 101, screenWidth);
                        }
                    }

                    // scroll bar
                    if (scrollBarHeight + 2 < visibleHeight) {
                        int color = g.getColor();
                        g.setColor(9208425);
                        g.fillRect(166, 25, 6, visibleHeight);
                        g.setColor(13485750);
                        g.drawRect(171, 26, 1, visibleHeight - 3);
                        g.drawRect(167, 25 + visibleHeight - 2, 4, 1);
                        g.setColor(10064514);
                        g.drawRect(171, 25 + visibleHeight - 1, 1, 1);
                        g.setColor(5590328);
                        g.fillRect(166, 25 + scrollOffset, 6, scrollBarHeight);
                        g.setColor(11445123);
                        g.drawRect(166, 25 + scrollOffset, 1, scrollBarHeight - 1);
                        g.drawRect(166, 25 + scrollOffset, 5, 0);
                        g.setColor(3352599);
                        g.drawRect(166, 25, 6, visibleHeight - 1);
                        g.setColor(color);
                    }
                    break;
                }
                case 1:
                    if (spritesVisible) {
                        drawObjects();
                    }
                    ((DirectGraphics)target).drawPixels(frameBuffer, false, 0, 176, 0, 0, 176, 154, 0, DirectGraphics.TYPE_USHORT_444_RGB);

                    if (panelState == 1)
                    {
                        drawPanel(target, g);
                    }
                    drawCockpit(g, target);
                    if ((effectTimer & 1) == 0) {
                        ((DirectGraphics)target).drawPixels(dashboardSprite, true, 0, 30, 73, 182, 30, 25, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    drawRadarDots(g);
                    drawNeedles(g);
                    messageScroll = (short)drawGlyphs(target, messageText, 23, 135, 1, 9, tickerFontOffsets, tickerGlyphWidths,  
                        (byte) 110, tickerFontPixels, 115, 9, 90, 153);
                    break;

                case 100: 
                    ((DirectGraphics)target).drawPixels(titlePixels, false, 0, 176, 0, 0, 176, screenHeight, 0,
                        DirectGraphics.TYPE_USHORT_444_RGB);
                    break;

                case 110: 
                {
                    ((DirectGraphics)target).drawPixels(bgPixels, false, 0, 176, 0, 0, 176, screenHeight, 0,
                        DirectGraphics.TYPE_USHORT_444_RGB);
                    ((DirectGraphics)target).drawPixels(statusPixels, true, 0, 124, 26, 7, 124, 51, 0,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);

                    int menuY = 73;
                    for (int i = 0; i < 5; i++) {
                        int spacing = i == menuSelection ? 2 : 1;
                        int menuWidth = 0;
                        for (int j = 0; j < menuTexts[i].length; j++) {
                            menuWidth += menuGlyphWidths[menuTexts[i][j]] + spacing;
                        }
                        int menuX = screenWidth - menuWidth >> 1;
                        drawGlyphs(target, menuTexts[i], menuX, menuY, spacing, 14, menuFontOffsets, menuGlyphWidths,
                            (byte) 17, menuFontPixels[spacing == 1 ? 0 : 1], 148, 13, 0, screenWidth);
                        menuY += 21;
                    }
                    break;
                }
                default:
                    break;
            }

            drawMenuLabels(target, leftLabel, rightLabel);
            return;
        }
        if (transitionState != 20 && transitionState != 30) 
        {
            if (transitionState == 80) 
            {
                g.setColor(8943479);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawIcon(canvasGraphics, directGraphics);
            }
            return;
        }
        ((DirectGraphics)target).drawPixels(screenSnapshot, false, 0, 176, 0, 0, 176, screenHeight, 0,
            DirectGraphics.TYPE_USHORT_444_RGB);
        drawIcon(canvasGraphics, directGraphics);
    }

    // reads nested byte/short arrays; nested calls reuse the open stream
    private static void readArrays(int resourceId, int nestedType, int nestedSize, Object target, int nestedCount)
    {
        try 
        {
            byte type;
            byte elementSize;
            short count;
            if (resourceStream == null) 
            {
                loadDepth = 0;
                openResource(resourceId);
                type = resourceStream.readByte();
                elementSize = resourceStream.readByte();
                count = resourceStream.readShort();
            } 
            else 
            {
                type = (byte)nestedType;
                elementSize = (byte)nestedSize;
                count = (short)nestedCount;
            }
            for (int i = 0; i < count; i++) 
            {
                switch (type) 
                {
                    case 0:
                    {
                        int value = 0;
                        for (int b = 0; b < elementSize; b++) {
                            value |= resourceStream.read() << (b << 3); 
                        }
                        if (elementSize == 1) {
                            ((byte[])target)[i] = (byte)value; 
                            break;
                        }
                        ((short[])target)[i] = (short)value; 
                        break;
                    }
                    case 1: 
                    case 2: 
                    {
                        short length = resourceStream.readShort(); 
                        if (type == 1) 
                        {
                            if (elementSize == 1) 
                                ((byte[][])target)[i] = new byte[length]; 
                            else 
                                ((short[][])target)[i] = new short[length]; 
                        } 
                        else 
                        {
                            if (elementSize == 1) 
                                ((byte[][][])target)[i] = new byte[length][]; 
                            else 
                                ((short[][][])target)[i] = new short[length][]; 
                        }
                        loadDepth++;
                        readArrays(-1, type - 1, elementSize, ((Object[])target)[i], length);
                        loadDepth--;
                        break;
                    }
                    default:
                        break;
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            System.out.println(resourceId);
        } finally 
        {
            try 
            {
                if (loadDepth == 0)
                {
                    closeResource();
                }
            } catch (Exception e2) 
            {
                e2.printStackTrace();
                System.out.println("resourceStream = " + resourceStream);
            }
        }
    }

    private static byte[][] loadTextSet(int index) {
        byte[][][] sets = new byte[6][][];
        readArrays(115, 0, 0, sets, 0);
        return sets[index - 1];
    }

    private static void loadBriefingLines() {
        messageLines = null;
        messageLines = loadTextSet(difficulty + 5);
    }

    // appends a status message to the scrolling ticker
    private static byte[] buildStatusText(byte kind) 
    {
        if (endCountdown != 0) {
            return messageText;
        }

        int length = messageText.length;
        if (lastMessageKind == kind && messageScroll < 65) {
            return messageText;
        }

        lastMessageKind = kind;
        if (kind == 6) {
            // damage percentage
            int pct = (255 - health) * 100 / 255;
            messageTexts[6][messageTexts[6].length - 3] = (byte)(pct % 10 + 67);
            int tens = pct / 10;
            messageTexts[6][messageTexts[6].length - 4] = (byte)(tens > 0 ? tens % 10 + 67 : 110);
            int hundreds = tens / 10;
            messageTexts[6][messageTexts[6].length - 5] = (byte)(hundreds > 0 ? hundreds % 10 + 67 : 110);
        }

        int total = messageTexts[kind].length + length + (messageScroll <= 65 ? 3 : 0);
        byte[] built = new byte[total];
        System.arraycopy(messageText, 0, built, 0, length);
        while (length < total - messageTexts[kind].length) {
            built[length++] = 110;
        }
        System.arraycopy(messageTexts[kind], 0, built, length, messageTexts[kind].length);
        return built;
    }

    private static void loadFonts() {
        short[][] sets = new short[11][];
        readArrays(112, 0, 0, sets, 0);
        fontOffsets = sets[0];
        menuFontOffsets = sets[1];
        tickerFontOffsets = sets[2];
        cockpitPoints = new short[8][];
        for (int i = 0; i < cockpitPoints.length; i++) {
            cockpitPoints[i] = sets[i + 3];
        }
        for (int q = 1; q < cockpitPoints.length; q += 2) {
            for (int k = 0; k < cockpitPoints[q].length; k++) {
                cockpitPoints[q][k] += 131;
            }
        }
        labelTexts = new byte[6][];
        menuTexts = new byte[5][];
        messageTexts = new byte[19][];
        byte[][] byteSets = new byte[25 + labelTexts.length + menuTexts.length + messageTexts.length][];
        readArrays(113, 0, 0, byteSets, 0);
        glyphWidths = byteSets[0];
        menuGlyphWidths = byteSets[1];
        tickerGlyphWidths = byteSets[2];
        steerTable = byteSets[3];
        scaleSteps = byteSets[4];
        for (int k = 0; k < labelTexts.length; k++) {
            labelTexts[k] = byteSets[5 + k];
        }
        for (int k = 0; k < menuTexts.length; k++) {
            menuTexts[k] = byteSets[11 + k];
        }
        for (int k = 0; k < messageTexts.length; k++) {
            messageTexts[k] = byteSets[16 + k];
        }
    }
}
