import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    private int frameRate;
    private final byte[][] actionFrames = {{36}, {37}, {32}, {34},
            {32, 33, 33}, {34, 35, 35}, {48, 49, 0}, {50, 51, 0},
            {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0},
            {4, 5, 0}, {6, 7, 0}, {8, 9, 0}, {10, 11, 0},
            {29, 29}, {30, 30}, {17}, {18},
            {19}, {20}, {44, 44}, {45, 45},
            {46, 46}, {47, 47}, {0}, {2},
            {1, 1}, {3, 3}, {38, 39, 0}, {40, 41, 0},
            {42, 43, 0}, {16}, {31}, {12, 13},
            {14, 15}, {21, 22, 23, 24, 23, 24, 24}, {25, 26, 27, 28, 27, 28, 28}, {23, 24, 23, 24, 24},
            {27, 28, 27, 28, 28}, {34, 35, 35}, {30, 45, 2, 3, 3}
    };
    private final byte[][] jumpFrames = {{127}, {-1, -2, 127}, {4, 4, 126}, {3, 3, 126},
            {-4, 127}, {-2, 127}, {3, 3, 126}, {5, 9, 126},
            {3, 3, 126}, {2, 127}, {-7, -4, -1, -1, -2, -2, 127}, {-1, -1, -2, -2, 127},
            {-8, -2, 127}, {-6, -6, -2, -2, 127}
    };
    private final byte[][] frameSequences = {{8, 9, 10, 10}, {13, 14, 14}, {6, 7, 7}, {11, 12, 12},
            {22}, {23, 22, 0}, {24}, {25, 26, 0},
            {27}, {28, 29, 0}
    };
    /**
     * Each row has the same length as the row at the same index in frameSequences, so both tables
     * must gain or lose entries together.
     */
    private final byte[][] frameDelays = {{-2, -2, -2, 127}, {-2, -2, 127}, {-2, -3, 127}, {-2, -3, 127},
            {127}, {5, 5, 126}, {127}, {5, 5, 126},
            {127}, {5, 5, 126}
    };
    private final byte[] hitOffsets = {0, 15, 30, 45};
    private final byte[] hitSpreads = {10, 35, 50, 35};
    private final byte[] angleLevels = {5, 10, 15, 20};
    private final byte[] ballSpeeds = {10, 20, 40, 60};
    private final byte[] retreatChanceLow = {15, 20, 20, 15};
    private final byte[] thresholds = {30, 50, 80, 90};
    private final byte[] hitStrengths = {10, 20, 40, 70};
    private final byte[] reloadTicksA = {12, 10, 8, 6};
    private final byte[] recoveryRates = {20, 18, 14, 12};
    private final byte[] moveCosts = {12, 10, 8, 6};
    private final byte[] jumpHeights = {16, 14, 10, 6};
    private final byte[] bonusA = {2, 4, 2, 0, 1, 1};
    private final byte[] bonusB = {2, 0, 3, 4, 2, 1};
    private final byte[] bonusC = {2, 2, 1, 2, 3, 4};
    private final short[] cruiseSpeed = {512, 576, 640, 704, 768};
    private final short[] burstSpeed = {800, 800, 1000, 1000, 1000};
    private final short[] bgOffsets = {3584, 5376, 7168, 8960, 10752};
    private final short[] netOffsets = {1152, 1728, 2304, 2880, 3456};
    private final short[] stepLimits = {1280, 1408, 1536, 1664, 1792};
    private final short[] courtSizes = {128, 160, 192, 224, 256};
    private final short[] ballArcs = {1664, 1830, 1997, 2163, 2330};
    private final short[] scrollSteps = {192, 240, 288, 336, 384};
    private final short[] forceValues = {3300, 3400, 3500, 3600, 3700};
    private final short[] bonusTable = {450, 475, 500, 525, 550};
    private final short[] ballTimes = {0, 120, 282, 578, 698, 818, 938, 1058, 1178, 1298};
    private final short[] ballDelaysShort = {120, 162, 296, 120, 120, 120, 120, 120, 120, 376};
    private final byte[] blinkPattern = {0, 1, 0, 1, 0, 1, 1, 0};
    private int textColor;
    private int shadowColor;
    private byte soundState;
    static final String[] resourceNames = new String[]{
            "Game", "Game_title", "Record", "Result",
            "se_move1", "se_menu(select)", "se_attack", "se_receive",
            "se_toss(beep)", "se_serve", "se_bound", "se_gamestart",
            "se_pass", "select", "Title"
    };
    private int frameTick;
    private int lastSoundIndex;
    protected static Player bgmPlayer = null;
    protected int lastKey;
    private int cameraDepth;
    private short cameraY;
    private short hitX;
    private short ballHeight;
    private short[][] layoutTable;
    private byte[][] spriteTable;
    private byte[][] bodyTable;
    private byte[] cellTypes;
    private byte[] cellLevels;
    int[][] palettes = {
            {11096357, 8402964, 5448459, 4872827, 44783, 65535, 2611930},
            {16098414, 9922374, 6238482, 7209988, 13240842, 16711680, 15663875},
            {11096357, 8402964, 5448459, 6750824, 12256189, 16515327, 13185483},
            {16098414, 9922374, 6238482, 7808768, 11943170, 16733184, 13125125},
            {11096357, 8402964, 5448459, 3564290, 6269701, 9109248, 6996228},
            {16098414, 9922374, 6238482, 1114760, 2033118, 2033118, 271595},
            {11096357, 8402964, 5448459, 8801030, 16747008, 15793920, 16774656}
    };
    static byte noneFlag = -1;
    private final short[] initialTimers = {1408, 1536};
    private byte bottomLimit;
    private byte barHeight;
    private byte baseY2;
    private byte cursorMode;
    private byte bounceOffset;
    private byte bounceVelocity;
    private final short[] ballXs = {918, 1525, 2113, 2709, 3284, 3885};
    private final short[] ballYs = {607, 588, 596, 575, 601, 601};
    private final byte[] serveOrder = {1, 2, 3};
    private byte menuTop;
    private byte menuItemHeight;
    private String currentText;
    private byte lineCount;
    private byte phase;
    private short ballX2;
    private short ballY;
    private byte animStep2;
    private byte listTop;
    private byte cursorRow;
    private byte cursorCol;
    private byte charsPerLine;
    public boolean dialogOpen;
    public boolean needsRedraw;
    public byte difficulty3;
    private byte dirtyFlags;
    private boolean paused;
    private byte textBaseline;
    private Graphics graphics;
    private Random random;
    private InputStream dataStream;
    private ByteArrayOutputStream buffer;
    protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font font;
    private byte lineHeight;
    private int prevKeyStates;
    private int extraKeyStates;
    private int chargeLevel;
    private int flags2;
    private int newKeys;
    private byte repeatCountA;
    private byte keyHold;
    private int lastFrame;
    private int frameTarget;
    private byte animStep;
    private int frameCounter;
    private byte cursorPos;
    private byte[] saveData;
    private int ballFrameIdx;
    private int randomSeed;
    private int elapsedTicks;
    private byte animPhase;
    private int[] palette;
    private byte animCount;
    private Calendar calendar;
    private byte aiFlags;
    private byte[] courtLines;
    private Image bgImage;
    private byte gameState;
    private byte counter;
    private byte aiLevel;
    private byte aiMode;
    private byte blockTimer;
    private byte activeIndex;
    private byte chargeLevel2;
    private byte serveTimer;
    private byte lastShot;
    private byte bgVariant;
    private byte netState;
    private short ballSpin;
    private byte difficulty2;
    private byte hintCount;
    private short cameraX;
    private byte menuPage;
    private byte difficulty;
    private int[] candidates;
    private int[] candidateKeys;
    private byte[] recordBuffer;
    private byte aggression;
    private byte boxTop;
    private byte boxHeight;
    private byte fadeLevel;
    private short cursorX4;
    private short cursorY;
    private byte dialogChoice;
    private byte dialogState;
    private byte[] heightSamples;
    private short[] aimOffsets;
    private byte attackPower;
    private byte defense;
    private byte combo;
    private byte[] choices;
    private byte[] flags;
    private byte[] currentUnit;
    private byte[] cardState;
    private byte[] hint;
    private byte[] missFlags;
    private byte[] animData;
    private short[] spriteXs;
    private short[] cellX;
    private short[] posX;
    private short[] posY;
    private short[] posZ;
    private short[] velX;
    private short[] bulletX;
    private short[] bulletY;
    private short[] prevVelocityX;
    private short[] anchorX;
    private short[] anchorY;
    private short[] serveCount;
    private short[] mobX;
    private byte[] animState;
    private byte[] animVariant;
    private byte[] animFrame;
    private short[] bounceTable;
    private byte[] frameCountdown;
    private int[] actionFlags2;
    private int[] actionMask;
    private byte[] cpuOrders;
    private int[] hitTimes;
    private int[] actionFlags;
    private short[] jumpXs;
    private short[] energy;
    private byte[] bodyType;
    private byte[] ballControl;
    private byte[] actionState;
    private short[] actionTimer;
    private byte[] bonusFlags;
    private byte[] colors;
    private byte[] bgTiles;
    private byte[] animFrame2;
    private byte[] aimAngle;
    private byte[] cellStates;
    private byte[] attackPhase;
    private byte[] cellBuf;
    private byte[] idleLimit;
    private byte[] animState2;
    private byte[] cellTypes2;
    private byte[] delayTimer;
    private int aimX;
    private short aimHeight;
    private int ballZ;
    private int prevBallX;
    private short prevBallY;
    private int endTime;
    private short aimDx;
    private short ballVelY;
    private short aimDy;
    private short bounceSpeed;
    private short gravityStep;
    private short ballX;
    private short courtY;
    private short ballY2;
    private byte courtMode;
    private byte bounceCount;
    private byte cooldownEnd;
    private short cursorX2;
    private short cursorY2;
    private short aimX2;
    private byte aimDir;
    private short contactX;
    private short contactY;
    private short contactZ;
    private byte fxType;
    private short fxLife;
    private boolean fireRequested;
    private boolean isRunning;
    private byte[] activeFlags;
    private byte[] itemCounts;
    private byte[] itemFlags;
    private short[] itemX;
    private byte[] data;
    private short[] cpuXs;
    private short[] cpuYs;
    private short[] cpuSpeeds;
    private short[] cpuTimes;
    private short[] cpuStates;
    private byte[] cpuFlags;
    private byte[] cpuTargets;
    private byte cpuLevel;
    private byte cpuState;
    private boolean[] itemActive;
    protected Thread gameThread;
    static boolean initialized = false;
    private Midlet midlet;
    Image background;
    Image backgroundImage;
    /**
     * Entries 38 to 47 hold the digit strings "0" to "9" in order; formatNumber picks digits by
     * adding the digit value to 38, so these ten entries must stay together and in order.
     */
    private String[] textTable = new String[]{
            "", "请稍候", "效果", "开", "关", "纪录存储", "返回标题", "主菜单", "声音", "本场成绩",
            "赛点", "本方", "对方", "-", "性感女神杯", "对战队伍", "确认中", "开始！", "胜利", "失败",
            "是", "否", "选择队伍", "力量", "速度", "技巧", "还要玩一局？", "恭喜胜利！",
            "存储纪录", "信息", "继续游戏", "退出游戏", "web", "月", "日", "", ":", " vs ",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "。", "-第一战-", "-第二战-", "-半决赛-", "-决胜战-",
            "早安美少女队", "魔力美少女队", "动感美少女队", "梦幻美少女队",
            "晚安美少女队", "性感美少女队", "今天我们一起去了在海滩举行的沙滩排球大赛。",
            "可是刚进行了一场比赛我们便稀里糊涂地输了。", "对手尽是一些泛泛之辈，我们自当轻松应战。",
            "我们一定要勇敢的面对对手的挑战，在气势上要压倒他们。", "击败一切对手向着胜利的方向前进。",
            "真是非常强大的对手啊，我们简直是被打得找不到北...", "所遇到的对手都要比想象的厉害，一分未得就败下阵来。",
            "真是强大的对手啊！没得几分就败下阵来了...", "一定要继续努力啊否则下面的比赛一定会输掉的~",
            "太棒了！这次的胜利十分完美！我们的实力决不容小觑！", "本次的胜利来的真是轻松啊。我们的实力难道真是变强了？",
            "真不愧是决赛！这次的对手真是非常的强大。尽管比赛的过程十分的惊险但是总算是赢了下来！",
            "啊、真危险！虽然是赢得了比赛的胜利但是依然感觉到胆颤心惊、要继续加油啊！",
            "这就是我们华丽的特殊攻击！", "我们真是一对绝佳搭档，我们的实力可以让对手胆寒！",
            "继续加油，我们已经丢掉很多球了。接下来不管什么样子的来球我们都要努力接住！",
            "太可惜了，就差一场比赛就可以进入决赛了，继续努力啊！", "真是太厉害了！",
            "下一次比赛绝对不能再输了！", "嗯，希望在下一次排球大赛当中依然能够获取冠军！"
    };
    static final int courtMargin = 36;
    static final int MAX_ITEMS = 52;
    Image frameImage;
    Image[] frameImages;
    InputStream fileStream;
    int chunkLength;
    /**
     * The 52 slots match MAX_ITEMS; the array is static, so cached entries are shared by every
     * GameScreen instance.
     */
    static final byte[][] frameCache = new byte[52][];
    int[] frameIds;
    byte[] chunkBuffer;
    byte[] lengthBuffer;
    /**
     * One static 10240-byte buffer shared by all instances, so two users must never fill it at the
     * same time.
     */
    static byte[] scratchBuf = new byte[10240];
    int frameIndex;
    long[] crcTable;
    int crcTableReady;
    private Image bgImage2;
    private Image ballSprite;
    private Image backgroundA;
    private Image arrowImage;
    private Image cursorImage;
    private static final byte STATE_MINUS_3 = -3;
    private static final byte STATE_MINUS_2 = -2;
    private static final byte STATE_20 = 20;
    private static final byte STATE_21 = 21;
    private static final byte STATE_22 = 22;
    private static final byte STATE_23 = 23;
    private static final byte STATE_24 = 24;
    protected long startMillis;
    static boolean firstLaunch = true;
    static boolean resumeFlag = false;
    static byte launchMode = 0;
    // device key codes
    protected static final int KEY_SOFT_LEFT = -6;
    protected static final int KEY_SOFT_RIGHT = -7;
    protected static final int KEY_UP = -1;
    protected static final int KEY_DOWN = -2;
    protected static final int KEY_LEFT = -3;
    protected static final int KEY_RIGHT = -4;
    protected static final int KEY_FIRE = -5;
    public static String labelMenu = "菜单";
    public static String labelSelect = "选择";
    public static String labelStart = "开始";
    public static String labelBack = "返回";
    public static String labelOk = "确定";
    public static String leftSoftLabel = "";
    public static String rightSoftLabel = "";
    public static String centerSoftLabel = "";
    public static String labelCancel = "取消";
    public static String labelChange = "改变";
    private static int repeatInterval = 10;
    private int repeatTimer;
    String infoText;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int scrollX;
    int scrollY;
    int scrollMax;
    int pageIndex;
    int pageCount;
    int itemIndex;
    int itemCount;
    int rowIndex;
    int rowCount;
    int colIndex;
    int colCount;
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    int markX;
    int markY;
    int markStep;
    static Image sharedImage;
    static final int maxRows = 6;
    static final int maxCols = 4;
    static int loadCount = 0;
    static final String[] helpText = new String[]{
            "炎热的夏天，在海",
            "滩边与美女们玩一",
            "场沙滩排球，感受",
            "运动的魅力和激情",
            "，快来吧！",
            "",
            "[基本操作]",
            "移动：方向键/2，8",
            "，4，6对应上下左",
            "右四个方向，1，3",
            "，7，9对应左上，",
            "右上，左下，右下",
            "四个斜方向。",
            "功能键：",
            "中间键/5键：发球",
            "、接球、传球、扣",
            "球、拦网。",
            "1-9号键：发球及扣",
            "球时可将球打向相",
            "应方向。",
            "0号键：两次击球过",
            "网。",
            "右软键呼出菜单。",
            ""
    };
    int helpScroll;

    /**
     * Zeroes every key-state field and the repeat and hold counters, so the next frame starts with
     * no key held, pressed or repeating.
     */
    private void resetState() {
        prevKeyStates = 0;
        extraKeyStates = 0;
        flags2 = 0;
        newKeys = 0;
        repeatCountA = 0;
        keyHold = 0;
    }

    /**
     * Writes the first length bytes of record over an existing record in the "hum" store; any
     * failure is swallowed and the caller gets no signal.
     */
    private void saveRecord(int recordId, byte[] record, int length) {
        RecordStore store = null;
        try {
            // The true flag creates the store if it is missing, so opening only fails on storage
            // errors.
            store = RecordStore.openRecordStore("hum", true);
            // The inner try lets a failed write still reach closeRecordStore; setRecord does not
            // add records, so an id that does not exist yet makes it throw and the write is
            // dropped.
            try {
                store.setRecord(recordId, record, 0, length);
            } catch (Exception ignored) {
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        // The store reference is cleared before collection is requested, so the closed store is no
        // longer reachable from this method.
        store = null;
        System.gc();
    }

    /**
     * Returns a copy of the record's bytes, or null when the store cannot be opened or the record
     * cannot be read; callers must check for null.
     */
    private byte[] loadRecord(int recordId) {
        byte[] record = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("hum", true);

            try {
                // A failed read leaves record as null but still lets the store be closed below.
                record = store.getRecord(recordId);
            } catch (Exception ignored) {
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        store = null;
        System.gc();
        return record;
    }

    // builds the decimal text of a value from the digit entries of the text table, without a sign
    private String formatNumber(int value) {
        // Starts empty, so only digits are ever appended; a negative value comes out as the digits
        // of its magnitude.
        String result = "";
        int divisor = 1000000000;
        int started = 0;
        if (value < 0) {
            result = "";
        }

        int absValue = value >= 0 ? value : -value;

        // Walks ten decimal places from 10^9 down to 10^0, enough for any positive int.
        for (int pos = 0; pos < 10; ++pos) {
            int digit;
            // The last place is always emitted, so zero gives "0" rather than an empty string.
            if (pos == 9) {
                digit = absValue;
                started = 1;
            } else {
                // Leading zeros are skipped until the first nonzero digit sets started; later
                // zeros are kept. For 305 the places 10^9 to 10^3 give 0 and are skipped, then
                // 10^2 gives 3, 10^1 gives 0 and the last place gives 5, so the result is "305".
                digit = absValue / divisor;
                if (digit != 0) {
                    started = 1;
                }
            }

            if (started != 0) {
                result = result + textTable[38 + digit];
            }

            // Removes the emitted digit before the divisor shrinks, so each later place sees only
            // the remainder; at the last place the divisor is 1 and absValue ends at 0.
            absValue -= digit * divisor;
            divisor /= 10;
        }

        return result;
    }

    /**
     * Draws text with a one-pixel shadow in shadowColor below and to the right, then the main text
     * in textColor on top.
     */
    private void drawShadowText(String text, int x, int y, int extra) {
        this.font.stringWidth(text);
        // The width of one full-width glyph is used as a horizontal indent, so the text starts one
        // character to the right of x.
        int textHeight = this.font.stringWidth("上");
        int textX = x + textHeight;
        // y is scaled by 3/2 and moved down 3 pixels; for y = 10 the text top lands at 18, plus
        // textBaseline.
        int textY = y * 3 / 2 + 3;
        this.graphics.setColor(this.shadowColor);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner of the
        // text. The shadow is drawn twice, at (+1, +1) and (+1, 0), which thickens it on the
        // right.
        this.graphics.drawString(text, textX + 1, textY + 1 + this.textBaseline, 20);
        this.graphics.drawString(text, textX + 1, textY + this.textBaseline, 20);
        this.graphics.setColor(this.textColor);
        // Drawn last so the main text covers the shadow copies wherever they overlap.
        this.graphics.drawString(text, textX, textY + this.textBaseline, 20);
    }

}
