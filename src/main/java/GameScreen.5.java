import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: rendering, input, resource loading and match flow.
 */
public class GameScreen extends GameCanvas implements Runnable {
    private int tickInterval;
    private final byte[] stepValues = {5, 10, 15, 20};
    private final byte[] thresholdValues = {30, 50, 80, 90};
    private int foregroundColor;
    private int backgroundColor;
    private int pendingIndex;
    private int currentMusic;
    protected int pendingAction;
    private short scrollOffset;
    private short[][] spriteRects;
    private byte[][] animData;
    private byte[][] frameData;
    private byte[] moduleData;
    private byte[] paletteData;
    static byte savedState = -1;
    private byte resultCursor;
    private byte animFrame;
    private byte animDelay;
    private byte menuTop;
    private byte menuHeight;
    private String messageText;
    private byte messageLines;
    private byte messageScroll;
    private short scrollBarPos;
    private short scrollBarStep;
    private byte scrollBarLength;
    private byte messageTop;
    private byte messageHeight;
    private byte messageTextTop;
    private byte charsPerLine;
    public boolean overlayVisible;
    public boolean repaintNeeded;
    private byte stateFlags;
    private boolean audioEnabled;
    private Graphics bufferGraphics;
    private Random random;
    private ByteArrayOutputStream recordBuffer;
    private Font font;
    private byte lineHeight;
    private int keyStates;
    private int pressedKeys;
    private int offsetX;
    private int offsetY;
    private byte menuIndex;
    private int tickCounter;
    private byte blinkCounter;
    private byte[] saveData;
    private int loadStep;
    private int loadTarget;
    private int loadProgress;
    private byte loadPhase;
    private int[] scoreTable;
    private byte gameFlags;
    private byte[] opponentOrder;
    private Image titleImage;
    private byte gameState;
    private byte keyLock;
    private byte previousState;
    private byte dialogType;
    private byte resultMode;
    private byte firstPlayer;
    private byte roundPhase;
    private byte menuSelection;
    private byte menuType;
    private short playerY;
    private byte selectedSlot;
    private byte ballState;
    private short ballTimer;
    private byte infoPage;
    private byte infoMode;
    private byte[] recordData;
    private byte serveDelay;
    private byte dialogTop;
    private byte dialogHeight;
    private short pitchWidth;
    private byte statPower;
    private byte statSpeed;
    private byte statSkill;
    private byte[] scores;
    private byte[] teams;
    private short[] playerX;
    private short[] ballPathX;
    private short[] ballPathY;
    private short[] ballPathZ;
    private short[] shadowX;
    private short[] shadowY;
    private short[] shadowSize;
    private short[] effectX;
    private short[] effectY;
    private short[] effectTimer;
    private short[] crowdX;
    private short[] crowdY;
    private byte[] crowdFrame;
    private byte[] crowdType;
    private byte[] effectType;
    private short[] trailPoints;
    private byte[] trailAlpha;
    private int[] lineColors;
    private int[] fillColors;
    private byte[] tileMap;
    private int[] palette;
    private int[] altPalette;
    private short[] netX;
    private short[] netY;
    private byte[] netFrame;
    private byte[] netState;
    private byte[] bounceFlags;
    private short[] bounceHeights;
    private byte[] animFrames;
    private byte[] animDelays;
    private byte[] animSequence;
    private byte[] moveTable;
    private byte[] hitTable;
    private byte[] aiTable;
    private byte[] aiWeights;
    private byte[] aiTargets;
    private byte[] serveTable;
    private byte[] courtTable;
    private byte[] zoneTable;
    private byte[] spinTable;
    private short courtWidth;
    private byte[] frameOrder;
    private byte[] frameFlags;
    private byte[] frameTimes;
    private short[] spriteOffsets;
    private byte[] spriteIds;
    private short[] clipX;
    private short[] clipY;
    private short[] clipWidth;
    private short[] clipHeight;
    private short[] clipOffsets;
    private byte[] clipFrames;
    private byte[] clipFlags;
    private boolean[] visibleFlags;
    protected Thread thread;
    static boolean paused = false;
    private Midlet midlet;
    Image menuBackground;
    Image logoImage;
    static final int IMAGE_COUNT = 52;
    Image[] images;
    InputStream resourceStream;
    int chunkLength;
    static final byte[][] imageBytes = new byte[52][];
    int[] imageLengths;
    byte[] chunkData;
    byte[] lengthHeader;
    static byte[] sharedBuffer = new byte[10240];
    int loadedImages;
    long[] crcTable;
    int crcTableReady;
    private Image panelImage;
    private Image iconImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image frameImage;
    protected long timerStart;
    static byte statusFlag = 0;
    public static String textMenu = "\u83dc\u5355";
    public static String textSelect = "\u9009\u62e9";
    public static String textStart = "\u5f00\u59cb";
    public static String textBack = "\u8fd4\u56de";
    public static String textOk = "\u786e\u5b9a";
    public static String textEmpty = "";
    private static int listLimit = 10;
    private int frameCount;
    String statusText;
    int statusValue;

    /** Releases the match data and returns to the title screen. */
    private void resetAll() {
        frameOrder = null;
        frameFlags = null;
        frameTimes = null;
        spriteOffsets = null;
        spriteIds = null;
        clipX = null;
        clipY = null;
        clipWidth = null;
        clipHeight = null;
        clipOffsets = null;
        clipFrames = null;
        clipFlags = null;
        visibleFlags = null;
        ballPathX = null;
        ballPathY = null;
        ballPathZ = null;
        shadowX = null;
        shadowY = null;
        shadowSize = null;
        effectX = null;
        effectY = null;
        effectTimer = null;
        crowdX = null;
        crowdY = null;
        crowdFrame = null;
        crowdType = null;
        effectType = null;
        trailPoints = null;
        trailAlpha = null;
        lineColors = null;
        fillColors = null;
        tileMap = null;
        palette = null;
        altPalette = null;
        netX = null;
        netY = null;
        netFrame = null;
        netState = null;
        bounceFlags = null;
        bounceHeights = null;
        animFrames = null;
        animDelays = null;
        animSequence = null;
        moveTable = null;
        hitTable = null;
        aiTable = null;
        aiWeights = null;
        aiTargets = null;
        serveTable = null;
        courtTable = null;
        zoneTable = null;
        spinTable = null;
        // The match arrays are released before the title image is loaded, so the collector can
        // reclaim that memory first.
        System.gc();
        setSoundState(1);
        setSoftKeys(textStart, textMenu);
        titleImage = loadImageFromPath("title.png");
        if (!paused) {
            playMusic(14);
            paused = false;
        }
        selectedSlot = 0;
        setSoundState(2);
        menuIndex = 0;
        System.gc();
    }

    /** Picks four distinct values out of six, never repeating the one in teams[0]. */
    private void rollDigits() {
        int count = 0;
        int attempts = 0;
        // Marks teams[0] as used so no opponent repeats it. For example, teams[0] = 2 starts the
        // mask at 0b000100.
        int usedMask = 1 << teams[0];
        while (count != 4) {
            // The unsigned shift makes the value non-negative, so the remainder is always 0..5.
            int pick = (byte) ((random.nextInt() >>> 1) % 6);
            if ((usedMask & 1 << pick) != 0) {
                if (++attempts < 5) {
                    continue;
                }
                // after several collisions take the first free value
                for (pick = 0; pick < 6 && (usedMask & 1 << pick) != 0; pick++) {}
            }
            usedMask |= 1 << pick;
            attempts = 0;
            opponentOrder[count] = (byte) pick;
            count++;
        }
        teams[1] = opponentOrder[0];
        refreshSelection();
    }

    private void startGame() {
        setSoundState(1);
        setSoftKeys(textOk, textEmpty);
        teams[1] = opponentOrder[selectedSlot];
        if ((stateFlags & 8) != 0) {
            if (selectedSlot != 0) {}
            loadProgress = 0;
            // gameState is switched to 24 only while the two players are drawn, then restored. Bit
            // 8 of stateFlags is cleared so this runs once.
            savedState = gameState;
            gameState = 24;
            drawPlayer(playerX[0], playerY, teams[0] + 0);
            drawPlayer(playerX[2], playerY, teams[1] + 0);
            gameState = savedState;
            stateFlags &= 0xf7;
        }
        System.gc();
        repaintNeeded = true;
        playMusic(1);
        // 15 marks this slot as started with no result yet. buildReport stops reading entries at
        // the first 15.
        saveData[3 + selectedSlot] = 15;
        statPower = saveData[7];
        statSpeed = saveData[8];
        statSkill = saveData[9];
        resetPositions();
        gameFlags |= 0x20;
        setSoundState(4);
        tickCounter = 0;
        System.gc();
        updatePlayerAi(2);
        updatePlayerAi(3);
    }

    private void resetRound() {
        resetPositions();
        int firstSide;
        int secondSide;
        // firstPlayer picks which side starts; sides are the playerX indices 0 and 2.
        if (firstPlayer == 0) {
            firstSide = 0;
            secondSide = 2;
        } else {
            firstSide = 2;
            secondSide = 0;
        }
        assignSide(0, firstSide);
        assignSide(1, secondSide);
        resetPlayer(0);
        resetPlayer(1);
        roundPhase = 2;
        tickCounter = 15;
        ballState = 0;
        ballTimer = 0;
        serveDelay = 10;
        // Keeps bits 0x80, 0x40 and 0x04 and clears the rest, including 0x20 set by startGame.
        gameFlags &= 0xc4;
    }

    /** Draws the score dialog for dialog types 3 and 4. */
    private void drawMenu(Graphics graphics) {
        switch (dialogType) {
            case 3:
            case 4:
                {
                    if (!overlayVisible) {
                        return;
                    }
                    foregroundColor = 16777215;
                    backgroundColor = 0;
                    int separatorWidth = font.stringWidth(texts[35]);
                    dialogHeight = (byte) ((lineHeight << 1) + 6);
                    int rowHeight = dialogHeight >> 1;
                    String title;
                    if (dialogType == 4) {
                        title = texts[9];
                    } else {
                        // Dialog type 3 shows a title only while gameFlags bit 4 is set.
                        title = (gameFlags & 4) == 0 ? null : texts[10];
                    }
                    dialogTop = (byte) (60 - rowHeight);
                    int centerX = 60;
                    int rightX = 110;
                    int headerLineY;
                    int bottomLineY;
                    int rowY;
                    if (title != null) {
                        dialogTop -= rowHeight;
                        int titleY = dialogTop + 2;
                        headerLineY = dialogTop + rowHeight;
                        bottomLineY = headerLineY + rowHeight;
                        dialogHeight += rowHeight;
                        drawBox(10, titleY, 100, dialogHeight - 4);
                        bufferGraphics.setColor(16777215);
                        // Lines drawn straight on bufferGraphics take logical coordinates times
                        // 3/2; for example centerX 60 becomes x = 90.
                        bufferGraphics.drawLine(15, headerLineY * 3 / 2, rightX * 3 / 2, headerLineY * 3 / 2);
                        drawText(title, 8, titleY, 104, true);
                        rowY = titleY + rowHeight;
                    } else {
                        rowY = dialogTop + 2;
                        headerLineY = rowY;
                        bottomLineY = dialogTop + rowHeight;
                        drawBox(10, rowY, 100, dialogHeight - 4);
                    }
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawLine(centerX * 3 / 2, headerLineY * 3 / 2, centerX * 3 / 2, bottomLineY * 3 / 2);
                    bufferGraphics.drawLine(15, bottomLineY * 3 / 2, rightX * 3 / 2, bottomLineY * 3 / 2);
                    drawText(texts[11], 8, rowY, 52, true);
                    drawText(texts[12], centerX + 8 + 8 + 8, rowY, 52, true);
                    String firstScore = toNumberString(scores[0]);
                    String secondScore = toNumberString(scores[1]);
                    int scoreY = rowY + (rowHeight - 1);
                    drawText(firstScore, 32, scoreY, 52, true);
                    drawText(texts[13], centerX - (separatorWidth >> 1) + 8 + 8 + 8, scoreY, separatorWidth, true);
                    drawText(secondScore, centerX, scoreY, 52, true);
                    dialogTop++;
                    dialogHeight -= 2;
                    return;
                }
            default:
                return;
        }
    }

    private void finishMatch(int result) {
        repaintNeeded = true;
        if (result == 0) {
            if (scores[0] <= scores[1]) {}
            // Packs both scores as 4-bit nibbles, so each must be 0..15. A first score of 8 or
            // more makes the byte negative, which buildReport masks back.
            saveData[3 + selectedSlot] = (byte) (scores[0] << 4 | scores[1]);
            playMusic(3);
            resultMode = 0;
            resultCursor = 0;
            setSoundState(4);
            setSoftKeys(textOk, textEmpty);
        } else {
            resultMode = 2;
            resultCursor = 2;
            setSoundState(1);
        }
        animFrame = 0;
        animDelay = 10;
        blinkCounter = 0;
        repaintNeeded = true;
        System.gc();
    }

    private void openMenu(int type) {
        resetMenu();
        menuType = (byte) type;
        menuSelection = 0;
        repaintNeeded = true;
        menuTop = (byte) ((5 + lineHeight) * 3 / 2);
        menuHeight = (byte) (lineHeight * 6);
        // centre the menu vertically
        menuTop += 120 - menuTop - menuHeight >> 1;
        setSoundState(3);
        setSoftKeys(textSelect, textBack);
        System.gc();
    }

    private void refreshScreen() {
        repaintNeeded = true;
        System.gc();
    }

    private void updateExtras() {}

    private void drawExtras() {}

    private void openInfo(int mode) {
        messageText = new String("");
        infoMode = (byte) mode;
        infoPage = 0;
        repaintNeeded = true;
        messageHeight = (byte) (lineHeight * 6 + 2);
        // With lineHeight 10: height 62, top (58 >> 1) + 16 = 45, text top 45 + 6 = 51.
        messageTop = (byte) ((120 - messageHeight >> 1) + 16);
        messageTextTop = (byte) (messageTop + (messageHeight - lineHeight * 5 >> 1));
        // Characters per line assume every glyph is as wide as one CJK character; a 12-pixel glyph
        // gives 12.
        charsPerLine = (byte) (150 / font.stringWidth("\u4e00"));
        setSoundState((byte) (infoMode != 0 ? 3 : 5));
        recordData = loadRecord(2);
        System.gc();
    }

    /** Builds the record text from recordData and sets up its scroll bar. */
    private void buildReport() {
        messageScroll = 0;
        messageLines = 0;
        messageText = "";
        handleTextField(new StringBuffer().append(toNumberString(recordData[1])).append(texts[33]).append(toNumberString(recordData[2])).append(texts[34]).toString());
        handleTextField(texts[59]);
        int lastMask = 0;
        int zeroCount = 0;
        int finalEntry = 0;
        int allMask = 0;
        int entry;
        for (entry = 0; entry < 4; entry++) {
            byte value = recordData[3 + entry];
            if (value == 15) {
                break;
            }
            // lastMask is reset every entry, so after the loop it reflects only the last filled
            // entry. allMask accumulates across entries 0..2.
            lastMask = 0;
            // The & 0xf undoes the sign extension of the negative bytes produced when the high
            // nibble is 8 or more.
            int high = value >> 4 & 0xf;
            int low = value & 0xf;
            if (high == 7) {
                if (entry == 3) {
                    finalEntry = 1;
                } else if (low == 0) {
                    allMask |= 1;
                } else if (low != 1 && low != 2) {
                    if (low != 3 && low != 4) {
                        allMask |= 8;
                    } else {
                        allMask |= 4;
                    }
                } else {
                    allMask |= 2;
                }
                if (low == 0) {
                    lastMask |= 1;
                } else if (low != 1 && low != 2) {
                    if (low != 3 && low != 4) {
                        lastMask |= 8;
                    } else {
                        lastMask |= 4;
                    }
                } else {
                    lastMask |= 2;
                }
                if (low == 0) {
                    zeroCount++;
                }
            } else if (low == 7) {
                if (high == 0) {
                    lastMask |= 1;
                } else if (high != 1 && high != 2) {
                    if (high != 3 && high != 4) {
                        lastMask |= 8;
                    } else {
                        lastMask |= 4;
                    }
                } else {
                    lastMask |= 2;
                }
            }
        }
        // After the loop entry is the count of filled entries; the decrement makes it the last
        // filled index. If the first entry is already 15, entry becomes -1 and the default branch
        // runs with texts[48].
        switch (--entry) {
            case 0:
                handleTextField(texts[60]);
                break;
            default:
                {
                    int textIndex;
                    if ((allMask & 8) != 0) {
                        textIndex = 62;
                    } else if ((allMask & 4) != 0) {
                        textIndex = 63;
                    } else {
                        textIndex = 61;
                    }
                    handleTextField(texts[textIndex]);
                    handleTextField(texts[49 + entry]);
                    if (finalEntry == 0) {
                        int resultIndex;
                        if ((lastMask & 1) != 0) {
                            resultIndex = 64;
                        } else if ((lastMask & 2) != 0) {
                            resultIndex = 65;
                        } else if ((lastMask & 4) != 0) {
                            resultIndex = 66;
                        } else {
                            resultIndex = 67;
                        }
                        handleTextField(texts[resultIndex]);
                        break;
                    }
                    int resultIndex;
                    if ((lastMask & 1) != 0) {
                        resultIndex = 68;
                    } else if ((lastMask & 2) != 0) {
                        resultIndex = 69;
                    } else if ((lastMask & 4) != 0) {
                        resultIndex = 70;
                    } else {
                        resultIndex = 71;
                    }
                    handleTextField(texts[resultIndex]);
                    // Adds a line only when one of bytes 7..9 is strictly largest, or byte 9 is
                    // non-zero. Ties otherwise add nothing.
                    if (recordData[7] > recordData[8] && recordData[7] > recordData[9]) {
                        handleTextField(texts[72]);
                    } else if (recordData[8] > recordData[7] && recordData[8] > recordData[9]) {
                        handleTextField(texts[73]);
                    } else if (recordData[9] != 0) {
                        handleTextField(texts[74]);
                    }
                    if (zeroCount != 3 && zeroCount == 4) {
                        handleTextField(texts[76]);
                    }
                    break;
                }
        }
        int closingIndex = finalEntry != 0 ? 78 : 77;
        handleTextField(texts[closingIndex]);
        // The page count truncates and is at least 1.
        int pages = messageLines / 6;
        if (pages == 0) {
            pages = 1;
        }
        // scroll bar values in 8.8 fixed point
        int barSpan = (messageHeight << 8) / pages;
        int barStep = barSpan / 6;
        scrollBarLength = (byte) (barSpan - barStep * (messageLines % 6) + 255 >> 8);
        scrollBarStep = (short) barStep;
        scrollBarPos = (short) (messageTop << 8);
    }

    /** Appends a paragraph padded with spaces to whole lines. */
    private void handleTextField(String enter) {
        // Pads each paragraph to whole lines so the next one starts on a fresh line. With 10 chars
        // per line, 23 chars get 7 spaces and count as 3 lines. charsPerLine is set by openInfo,
        // which must run first.
        int padding = enter.length() % charsPerLine;
        if (padding != 0) {
            padding = charsPerLine - padding;
        }
        for (int pad = 0; pad < padding; pad++) {
            enter = new StringBuffer().append(enter).append(" ").toString();
        }
        messageLines += enter.length() / charsPerLine;
        messageText = new StringBuffer().append(messageText).append(enter).toString();
    }

    private void clearText() {
        messageText = null;
        System.gc();
    }

    /** Scrolls the message one line down (0) or up; returns 1 if it moved. */
    private byte scrollText(int direction) {
        if (direction == 0) {
            // Stops once the last six lines are on screen.
            if (messageScroll == messageLines - 6) {
                return 0;
            }
            messageScroll++;
        } else {
            if (messageScroll <= 0) {
                return 0;
            }
            messageScroll--;
        }
        return 1;
    }

    public void begin() {
        startThread();
    }

    protected void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify() {
        pause();
    }

    public void pause() {
        paused = true;
        stopMusic();
        keyStates = 0;
        pressedKeys = 0;
        // Pausing during play opens menu 2 and remembers state 4 in previousState so play can
        // resume.
        if (gameState == 4) {
            openMenu(2);
            gameState = 17;
            previousState = 4;
        }
    }

    public void showNotify() {
        paused = false;
        // Only tracks below 4, 13 and 14 are restarted on return to the foreground.
        if (gameState > 0 && (currentMusic < 4 || currentMusic == 14 || currentMusic == 13)) {
            playMusic(currentMusic);
        }
    }

    public void exit() {
        sleep(500);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        sleep(5000);
    }

    public GameScreen(Midlet midlet) {
        super(false);
        tickInterval = 20;
        foregroundColor = 16777215;
        backgroundColor = 0;
        pendingIndex = -1;
        currentMusic = -1;
        pendingAction = -1;
        spriteRects = null;
        animData = null;
        frameData = null;
        moduleData = null;
        paletteData = null;
        bufferGraphics = null;
        font = null;
        this.midlet = null;
        // Sized for each image plus its copy 52 slots higher.
        images = new Image[140];
        resourceStream = null;
        chunkLength = 0;
        imageLengths = new int[52];
        chunkData = null;
        lengthHeader = new byte[5];
        loadedImages = 0;
        crcTable = new long[256];
        crcTableReady = 0;
        panelImage = null;
        iconImage = null;
        arrowImage = null;
        cursorImage = null;
        frameImage = null;
        timerStart = 0L;
        frameCount = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        System.gc();
        menuBackground = loadImageFromPath("menuBg.png");
        logoImage = loadImageFromPath("1.png");
        font = null;
        overlayVisible = false;
        repaintNeeded = false;
        menuIndex = 0;
        tickCounter = 0;
        blinkCounter = 0;
        stateFlags = 0;
        gameFlags = 0;
        initResources();
        recordBuffer = new ByteArrayOutputStream(2048);
        random = new Random();
        for (int i = 0; i < 4; i++) {}
        audioEnabled = false;
        setAudioEnabled(audioEnabled);
        offsetX = -2;
        offsetY = 20;
        System.gc();
        loadTarget = 20155;
        loadProgress = 0;
        loadStep = 0;
        loadPhase = 0;
        gameState = -3;
    }

    public synchronized void handleKeys() {
        // Keys are ignored until stateFlags bit 4 is set.
        if ((stateFlags & 4) == 0) {
            return;
        }
        if (gameState != 5 && gameState != 6 && (gameState <= 10 || gameState == 17)) {
            if (gameState != 1 && gameState != 4) {
                if ((keyStates & 0x40000) != 0) {
                    if (keyLock != 0) {
                        return;
                    }
                    if (gameState == 6 && menuIndex < 3) {
                        return;
                    }
                    if (gameState != 3) {
                        playEffect(1, 1);
                    }
                    // keyLock -1 ignores further presses of this key until it is cleared.
                    keyLock = -1;
                    if (gameState == 17) {
                        playMusic(0);
                    }
                }
            } else {
                if ((gameState == 1 || gameState == 4) && (keyStates & 0x40000) != 0) {
                    if (keyLock != 0) {
                        return;
                    }
                    previousState = gameState;
                    if (gameState == 6 && menuIndex < 3) {
                        return;
                    }
                    playEffect(1, 1);
                    keyLock = -1;
                }
                if (gameState == 1 && (keyStates & 0x20000) != 0) {
                    playEffect(1, 1);
                    keyLock = 1;
                    // menuIndex wraps within 0..15.
                    menuIndex = (byte) (menuIndex + 1 & 0xf);
                    overlayVisible = true;
                }
            }
            return;
        }
    }

    /**
     * Reads images from a resource packed as a 5-digit length header followed by
     * the image bytes, repeated count times. With count 1 only the raw bytes are read.
     */
    protected void loadImages(String path, Image[] target, int first, int count) {
        try {
            resourceStream = getClass().getResourceAsStream(path);
            // With count 1 no Image is created; the bytes are left in chunkData for the caller.
            if (count == 1) {
                resourceStream.read(lengthHeader);
                chunkLength = Integer.parseInt(new String(lengthHeader));
                chunkData = new byte[chunkLength];
                resourceStream.read(chunkData);
                return;
            }
            int loaded = 0;
            int slot = first;
            while (loaded < count) {
                resourceStream.read(lengthHeader);
                // Each record starts with a 5-character ASCII decimal length, for example "01234"
                // for a 1234-byte image.
                chunkLength = Integer.parseInt(new String(lengthHeader));
                chunkData = new byte[chunkLength];
                resourceStream.read(chunkData);
                target[slot] = Image.createImage(chunkData, 0, chunkLength);
                // Only the batch loaded at slot 36 keeps raw copies. They are indexed by loaded,
                // starting at 0, which is the same index loadRecolored reads, so that batch must
                // hold at most 52 images.
                if (first == 36) {
                    // keep the raw bytes so the images can be recoloured later
                    imageLengths[loaded] = chunkLength;
                    imageBytes[loaded] = new byte[chunkLength];
                    System.arraycopy(chunkData, 0, imageBytes[loaded], 0, chunkLength);
                }
                // A second copy goes 52 slots higher; images has 140 entries, so slot must stay
                // below 88.
                target[slot + 52] = Image.createImage(chunkData, 0, chunkLength);
                loadedImages++;
                // Progress keeps counting across calls because loadedImages is never reset here.
                loadProgress = 12 + loadedImages;
                // Forces a paint now so the progress display updates while this thread is blocked
                // loading.
                repaint();
                serviceRepaints();
                loaded++;
                slot++;
            }
            chunkData = null;
            resourceStream.close();
            resourceStream = null;
            System.gc();
        } catch (Exception ignored) {}
    }

    public long crc32(byte[] data, int length) {
        // Standard CRC-32 as used by PNG: the register starts at all ones and the result is
        // inverted at the end.
        return updateCrc(4294967295L, data, length) ^ 0xffffffffL;
    }

    public long updateCrc(long crc, byte[] data, int length) {
        long value = crc;
        if (crcTableReady == 0) {
            buildCrcTable();
        }
        for (int n = 0; n < length; n++) {
            // data[n] is sign-extended before the xor, but only the low 8 bits are used for the
            // index, so negative bytes index correctly.
            int index = (int) (value ^ data[n]) & 0xff;
            // value stays below 2^32 because it starts at 0xffffffff and every table entry is a
            // 32-bit value. The signed shift therefore never brings in sign bits.
            value = crcTable[index] ^ value >> 8;
        }
        return value;
    }

    /**
     * Fills the 256-entry lookup table once; updateCrc builds it lazily on first use.
     */
    public void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    // 0xedb88320 is the bit-reversed CRC-32 polynomial, which matches the
                    // right-shifting update loop.
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            crcTable[n] = value;
        }
        crcTableReady = 1;
    }

    /** Returns the red (0), green (1) or blue (2) byte of an RGB colour. */
    public byte colorComponent(int color, int component) {
        // The result is a signed byte so it compares directly with the signed bytes in chunkData,
        // including components of 128 and above.
        byte value = 0;
        switch (component) {
            case 0:
                value = (byte) ((color & 0xff0000) >> 16);
                break;
            case 1:
                value = (byte) ((color & 0xff00) >> 8);
                break;
            case 2:
                value = (byte) (color & 0xff);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Replaces palette colours in the PNG held in chunkData and rewrites the
     * PLTE chunk's CRC. Only indexed-colour images are changed.
     */
    public void recolorPalette(int[] sourceColors, int[] targetColors) {
        try {
            // Offset 25 is the colour-type byte of the IHDR chunk (8-byte signature, 4 length, 4
            // type, 4 width, 4 height, 1 bit depth). Type 3 means indexed colour; other types have
            // no palette to swap.
            if (chunkData[25] != 3) {
                return;
            }
            // If no PLTE chunk is found, paletteStart stays 0 and the length read at index -1
            // throws. The catch below swallows it before anything is written, so chunkData keeps
            // its original bytes.
            int paletteStart = 0;
            for (int pos = 25; pos < chunkData.length; pos++) {
                // "PLTE"
                if (chunkData[pos] == 80 && chunkData[pos + 1] == 76 && chunkData[pos + 2] == 84 && chunkData[pos + 3] == 69) {
                    paletteStart = pos;
                    break;
                }
            }
            // Only the low byte of the big-endian chunk length is read. With 8 palette entries it
            // is 24, so crcInput gets 28 bytes: the four type bytes plus the RGB data, which is
            // exactly what a PNG chunk CRC covers.
            int paletteLength = 4 + chunkData[paletteStart - 1];
            byte[] crcInput = new byte[paletteLength];
            for (int n = 0; n < crcInput.length; n++) {
                crcInput[n] = chunkData[paletteStart + n];
            }
            // Palette entries are 3-byte RGB triples starting right after the 4-byte chunk type.
            // crcInput and chunkData are patched together so the CRC is computed over the new
            // colours.
            for (int entry = paletteStart + 4; entry < paletteStart + paletteLength; entry += 3) {
                for (int c = 0; c < sourceColors.length; c++) {
                    if (chunkData[entry] == colorComponent(sourceColors[c], 0) && chunkData[entry + 1] == colorComponent(sourceColors[c], 1) && chunkData[entry + 2] == colorComponent(sourceColors[c], 2)) {
                        int offset = entry - paletteStart;
                        crcInput[offset] = colorComponent(targetColors[c], 0);
                        chunkData[paletteStart + offset] = colorComponent(targetColors[c], 0);
                        crcInput[offset + 1] = colorComponent(targetColors[c], 1);
                        chunkData[paletteStart + offset + 1] = colorComponent(targetColors[c], 1);
                        crcInput[offset + 2] = colorComponent(targetColors[c], 2);
                        chunkData[paletteStart + offset + 2] = colorComponent(targetColors[c], 2);
                        // Ends the inner loop once a source colour matches. The first listed match
                        // wins, and a recoloured entry is never matched again by a later source
                        // colour.
                        c = sourceColors.length + 1;
                    }
                }
            }
            // The CRC follows the chunk data directly and is stored big-endian, most significant
            // byte first.
            int crcPos = paletteStart + paletteLength;
            long crc = crc32(crcInput, crcInput.length);
            Long.toString(crc, 16);
            // This mask keeps bits 24 and up. That yields the top byte only because crc never
            // exceeds 32 bits.
            chunkData[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
            chunkData[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
            chunkData[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
            chunkData[crcPos + 3] = (byte) (crc & 0xffL);
            return;
        } catch (Exception ignored) {}
    }

    protected void loadRecolored(Image[] target, int first, int count, int[] sourceColors, int[] targetColors) {
        try {
            int loaded = 0;
            int slot = first;
            while (loaded < count) {
                // Each pass copies the pristine bytes kept by loadImages, so recolouring never
                // alters imageBytes and can be repeated with other colours.
                chunkLength = imageLengths[loaded];
                chunkData = new byte[chunkLength];
                System.arraycopy(imageBytes[loaded], 0, chunkData, 0, chunkLength);
                recolorPalette(sourceColors, targetColors);
                target[slot] = Image.createImage(chunkData, 0, chunkLength);
                loadProgress++;
                repaint();
                serviceRepaints();
                loaded++;
                slot++;
            }
            chunkData = null;
            System.gc();
        } catch (Exception ignored) {}
    }

    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    protected void startTimer() {
        timerStart = System.currentTimeMillis();
    }

    protected long elapsedTime() {
        return System.currentTimeMillis() - timerStart;
    }
}
