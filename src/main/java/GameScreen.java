import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Vertical offset, 20 from the constructor. It is added to the loading bar and the settings
     * row, and half of it to the loading caption.
     */
    private int layoutOffsetY;
    /**
     * Body cell offsets per animation id, added to bodyCellStart by loadFrame. Row animId is read
     * at the same step index as animHolds row animVar, so it must be at least as long as the steps
     * that row plays before its 126 or 127 marker.
     */
    private final byte[][] animCells = {{36}, {37}, {32}, {34},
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
    /**
     * Per-frame holds per animation variant. A positive count holds that many ticks, 127 stops the
     * animation, 126 loops it to step 0, and a negative count holds its magnitude and flags the
     * frame, which makes setAnimation lock the unit for the animation's length.
     */
    private final byte[][] animHolds = {{127}, {-1, -2, 127}, {4, 4, 126}, {3, 3, 126},
            {-4, 127}, {-2, 127}, {3, 3, 126}, {5, 9, 126},
            {3, 3, 126}, {2, 127}, {-7, -4, -1, -1, -2, -2, 127}, {-1, -1, -2, -2, 127},
            {-8, -2, 127}, {-6, -6, -2, -2, 127}
    };
    /**
     * Frame numbers per sprite sequence. loadSpriteFrame uses them as cell indices for both
     * drawing and anchors.
     */
    private final byte[][] frameSequences = {{8, 9, 10, 10}, {13, 14, 14}, {6, 7, 7}, {11, 12, 12},
            {22}, {23, 22, 0}, {24}, {25, 26, 0},
            {27}, {28, 29, 0}
    };
    /**
     * Holds for frameSequences, row for row, with the same 126 and 127 markers. Rows 5, 7 and 9
     * loop and the other rows stop.
     */
    private final byte[][] frameDelays = {{-2, -2, -2, 127}, {-2, -2, 127}, {-2, -3, 127}, {-2, -3, 127},
            {127}, {5, 5, 126}, {127}, {5, 5, 126},
            {127}, {5, 5, 126}
    };
    /**
     * Lower edge of pickShotKeys' roll band for side 1, by matchStage. hitSpreads gives the band's
     * width, so stage 2 spans rolls 30 to 79.
     */
    private final byte[] hitOffsets = {0, 15, 30, 45};
    private final byte[] hitSpreads = {10, 35, 50, 35};
    private final byte[] angleLevels = {5, 10, 15, 20};
    private final byte[] ballSpeeds = {10, 20, 40, 60};
    private final byte[] retreatChanceLow = {15, 20, 20, 15};
    /**
     * Percent chance, by matchStage, that randomizeJitter sets a side-1 AI bit. Side 0 always uses
     * entry 1, which is 50.
     */
    private final byte[] thresholds = {30, 50, 80, 90};
    private final byte[] hitStrengths = {10, 20, 40, 70};
    private final byte[] reloadTicksA = {12, 10, 8, 6};
    private final byte[] recoveryRates = {20, 18, 14, 12};
    private final byte[] moveCosts = {12, 10, 8, 6};
    private final byte[] jumpHeights = {16, 14, 10, 6};
    /**
     * Ratings per team 0 to 5. teamPower indexes the five-entry spike and special-return tables
     * and decides who wins a block; all three ratings are drawn as bars of value + 1 marks.
     */
    private final byte[] teamPower = {2, 4, 2, 0, 1, 1};
    /**
     * Indexes runSpeeds. Values 1 and 2 also pick a different run animation row in
     * updatePlayerAnimation.
     */
    private final byte[] teamSpeed = {2, 0, 3, 4, 2, 1};
    /**
     * Indexes shotSideX, which sets how far across an aimed shot lands.
     */
    private final byte[] teamSkill = {2, 2, 1, 2, 3, 4};
    /**
     * Walk distance per tick on each axis, indexed by teamSpeed.
     */
    private final short[] runSpeeds = {512, 576, 640, 704, 768};
    private final short[] burstSpeed = {800, 800, 1000, 1000, 1000};
    /**
     * X offset from centre of a shot aimed left or right, by teamSkill.
     */
    private final short[] shotSideX = {3584, 5376, 7168, 8960, 10752};
    private final short[] netOffsets = {1152, 1728, 2304, 2880, 3456};
    private final short[] stepLimits = {1280, 1408, 1536, 1664, 1792};
    private final short[] courtSizes = {128, 160, 192, 224, 256};
    /**
     * Spike distance per step, by teamPower. Spikes are planned with zero gravity, so they fly in
     * a straight line at this speed.
     */
    private final short[] spikeSpeeds = {1664, 1830, 1997, 2163, 2330};
    private final short[] scrollSteps = {192, 240, 288, 336, 384};
    /**
     * Launch speed and gravity of the return of a special spike, both indexed by the opposing
     * team's teamPower.
     */
    private final short[] specialLaunchSpeeds = {3300, 3400, 3500, 3600, 3700};
    private final short[] specialGravities = {450, 475, 500, 525, 550};
    private final short[] ballTimes = {0, 120, 282, 578, 698, 818, 938, 1058, 1178, 1298};
    private final short[] ballDelaysShort = {120, 162, 296, 120, 120, 120, 120, 120, 120, 376};
    /**
     * Value handed to onLevelChanged for the state reached after backing out of a menu, indexed 0
     * to 7.
     */
    private final byte[] blinkPattern = {0, 1, 0, 1, 0, 1, 1, 0};
    private int textColor;
    private int shadowColor;
    /**
     * Last mode set through setScreenMode.
     */
    private byte screenMode;
    /**
     * Sound names. 0 to 3, 13 and 14 are tracks; 4 to 12 are effects reached through playSound's +
     * 4. playMusic adds the ".mid" extension.
     */
    static final String[] resourceNames = new String[]{
            "Game", "Game_title", "Record", "Result",
            "se_move1", "se_menu(select)", "se_attack", "se_receive",
            "se_toss(beep)", "se_serve", "se_bound", "se_gamestart",
            "se_pass", "select", "Title"
    };
    private int frameTick;
    /**
     * Written by playMusic and stopMusic. showNotify restarts it when it names a looping track.
     */
    private int lastSoundIndex;
    /**
     * One static player shared by tracks and effects. stopMusic closes it before any new one is
     * created.
     */
    protected static Player bgmPlayer = null;
    /**
     * Index of the resource now playing, or -1.
     */
    protected int currentTrack;
    /**
     * Projection distance. A depth z is drawn with divisor cameraDepth - (z >> 8), so points at
     * larger z, on side 0's half, come out larger.
     */
    private int cameraDepth;
    /**
     * Screen row of height 0 at depth 0, added after projection.
     */
    private short cameraY;
    /**
     * Intersection written by lineIntersect on a hit. Which world axes it holds depends on the
     * plane the caller tested.
     */
    private short crossingX;
    private short crossingY;
    /**
     * Outline tables filled by loadOutlines. These three tables are only kept during loading,
     * while cellAnchorX and cellAnchorY stay.
     */
    private short[][] cellPoints;
    private byte[][] cellOffsetsX;
    private byte[][] cellOffsetsY;
    /**
     * Drawing anchor per cell, indexed by frame number 0 to 139. Drawing code subtracts it from
     * the projected point.
     */
    private byte[] cellAnchorX;
    private byte[] cellAnchorY;
    /**
     * Row 0 lists the seven colours found in the stored body images. recolorPalette replaces entry
     * c of row 0 with entry c of the team's row, so team 0 keeps the stored colours.
     */
    int[][] palettes = {
            {11096357, 8402964, 5448459, 4872827, 44783, 65535, 2611930},
            {16098414, 9922374, 6238482, 7209988, 13240842, 16711680, 15663875},
            {11096357, 8402964, 5448459, 6750824, 12256189, 16515327, 13185483},
            {16098414, 9922374, 6238482, 7808768, 11943170, 16733184, 13125125},
            {11096357, 8402964, 5448459, 3564290, 6269701, 9109248, 6996228},
            {16098414, 9922374, 6238482, 1114760, 2033118, 2033118, 271595},
            {11096357, 8402964, 5448459, 8801030, 16747008, 15793920, 16774656}
    };
    /**
     * Holds gameState while startGame shows state 24 during recolouring.
     */
    static byte savedGameState = -1;
    /**
     * Vertical launch speed per jump kind. Kind 0 is chosen when the spiker stands within 6912 of
     * the net and kind 1 otherwise; state 3 derives jumpSteps and jumpPeaks from these.
     */
    private final short[] jumpVelocities = {1408, 1536};
    /**
     * Team screen layout rows, computed when a match is set up. The attribute panel starts 10
     * below bottomLimit.
     */
    private byte bottomLimit;
    private byte barHeight;
    private byte baseY2;
    /**
     * Result prompt state: 0 on the first question page, 2 on the second. It selects textTable[26
     * + cursorMode] and the request posted on confirm.
     */
    private byte cursorMode;
    /**
     * Height and speed of the marker that bounces on the score page, in logical units.
     */
    private byte bounceOffset;
    private byte bounceVelocity;
    private final short[] ballXs = {918, 1525, 2113, 2709, 3284, 3885};
    private final short[] ballYs = {607, 588, 596, 575, 601, 601};
    /**
     * Tile frames for the three wipe steps of the ending.
     */
    private final byte[] tileSprites = {1, 2, 3};
    /**
     * Menu box top row and height, set by openMenu.
     */
    private byte menuTop;
    private byte menuItemHeight;
    /**
     * Report text built by buildReport, padded so that it splits evenly into lines of
     * charsPerLine.
     */
    private String currentText;
    private byte lineCount;
    /**
     * Top line shown by the report, kept between 0 and lineCount - 6 by scrollText.
     */
    private byte firstVisibleLine;
    /**
     * Top of the scroll thumb in 8.8 fixed point; it moves by scrollStep per line.
     */
    private short scrollOffset;
    private short scrollStep;
    private byte thumbHeight;
    private byte listTop;
    private byte recordBoxHeight;
    private byte firstRowY;
    /**
     * Characters per report line, set by openRecordScreen.
     */
    private byte charsPerLine;
    /**
     * Set when screen content changed. paint clears it in every state except play.
     */
    public boolean screenChanged;
    /**
     * One-shot request that paint turns into screenChanged.
     */
    public boolean needsRedraw;
    public byte difficulty3;
    /**
     * Value 4 lets handleKeys run and is set again at the end of every tick. Value 8 asks
     * startGame to recolour both teams.
     */
    private byte dirtyFlags;
    private boolean soundOff;
    /**
     * Vertical offset that centres the glyphs inside a text line.
     */
    private byte textBaseline;
    /**
     * Graphics of the current paint call, used by the draw helpers.
     */
    private Graphics graphics;
    private Random random;
    private InputStream dataStream;
    private ByteArrayOutputStream buffer;
    protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font font;
    private byte lineHeight;
    /**
     * pressedKey from the previous tick, kept for edge detection.
     */
    private int prevKeyStates;
    /**
     * Bits of keys currently down, set by keyPressed and cleared by keyReleased.
     */
    private int heldKeys;
    /**
     * Bit of the latest key event. run() consumes it each tick.
     */
    private int pressedKey;
    /**
     * Bits that appeared this tick.
     */
    private int keysJustPressed;
    /**
     * Keys with auto-repeat applied, used for cursor movement.
     */
    private int newKeys;
    private byte repeatCount;
    private byte keyHold;
    /**
     * Translation applied by paint: x always, y only in play.
     */
    private int viewShiftX;
    private int viewShiftY;
    /**
     * Animation counter whose use depends on the state: the title and team-choice blink, and the
     * ending steps.
     */
    private byte animStep;
    /**
     * Tick counter for play countdowns, idle timing and ending pacing.
     */
    private int frameCounter;
    private byte cursorPos;
    /**
     * Slot data of the current run. Byte 0 is the team, 1 the month, 2 the day, 3 to 6 the stage
     * results, and 7 to 9 attackPower, defense and combo.
     */
    private byte[] saveData;
    private int ballFrameIdx;
    private int randomSeed;
    /**
     * Loading bar progress; 100 fills the bar.
     */
    private int loadProgress;
    private byte animPhase;
    /**
     * Sort keys for the drawing order in play.
     */
    private int[] depthOrder;
    private byte depthSlotCount;
    private Calendar calendar;
    /**
     * Bits for AI and match state. Values 1, 2, 8 and 16 are rolled by randomizeJitter, 4 marks
     * match point and 32 freezes facing.
     */
    private byte aiFlags;
    /**
     * Opponent team for each of the four stages.
     */
    private byte[] opponents;
    private Image bgImage;
    /**
     * Screen state. -3 and -2 are the splashes, 0 loading, 1 title, 2 team choice, 3 versus
     * screen, 4 play, 5 results, 6 ending, 7 main menu, 8 and 10 record viewer and report, 9
     * saving, 17 in-game menu, 20 help, 21 settings, 23 about and 24 recolouring.
     */
    private byte gameState;
    /**
     * Request posted for the next tick, or 0 when there is none.
     */
    private byte pendingRequest;
    /**
     * State to return to from a menu.
     */
    private byte returnState;
    /**
     * Rally cycle in play, stepped by the play case of run().
     */
    private byte playPhase;
    /**
     * Results page: 0 score, 1 first question, 2 second question.
     */
    private byte resultPage;
    /**
     * Side that serves the next rally.
     */
    private byte servingSide;
    /**
     * Side about to receive, or 2 for none.
     */
    private byte receivingSide;
    /**
     * Screen row where the net tiles are drawn.
     */
    private byte grassRowY;
    private byte menuCursor;
    private byte menuType;
    /**
     * First body frame. bodyCellCount frames per team follow it.
     */
    private byte bodyCellBase;
    private short bodyCellCount;
    /**
     * Stage 0 to 3 of the current run.
     */
    private byte matchStage;
    /**
     * Ticks in a row in which the airborne spiker's box held the ball.
     */
    private byte spikeReachTicks;
    /**
     * Ticks the key-driven server has waited; passing 80 forces the toss.
     */
    private short serveWait;
    private byte selectedSlot;
    /**
     * Record screen mode: 0 save, 1 browse, 2 report.
     */
    private byte infoMode;
    /**
     * Shot candidates and their distance scores, used by pickShotKeys.
     */
    private int[] candidates;
    private int[] candidateKeys;
    private byte[] recordBuffer;
    /**
     * Ticks left before a CPU server tosses.
     */
    private byte cpuServeDelay;
    private byte boxTop;
    private byte boxHeight;
    /**
     * Idle row of the wandering sprite; the row after it is its moving row.
     */
    private byte wanderSequence;
    private short wanderStepX;
    private short wanderStepZ;
    private byte wanderMoveTicks;
    private byte wanderIdleTicks;
    /**
     * Ticks to the top of each jump kind and the height gained by then.
     */
    private byte[] jumpSteps;
    private short[] jumpPeaks;
    /**
     * Match counts saved in saveData bytes 7 to 9 and read back by buildReport.
     */
    private byte attackPower;
    private byte defense;
    private byte combo;
    /**
     * Points per side. The side credited with a rally gains one, and a side passing 6 ends the
     * match.
     */
    private byte[] sideScores;
    /**
     * Rally phase per side: 0 holding the serve, 1 tossed, 2 waiting, 3 receiving, 4 passed, 5 set
     * for a spike.
     */
    private byte[] sidePhase;
    /**
     * Unit of each side that plays next.
     */
    private byte[] currentUnit;
    /**
     * Unit that served last for each side.
     */
    private byte[] servingUnit;
    /**
     * Per side; nonzero makes the first touch a set.
     */
    private byte[] twoTouchReturn;
    /**
     * Jump kind for the side's next spike.
     */
    private byte[] jumpType;
    /**
     * Team of each side, 0 to 5.
     */
    private byte[] teams;
    /**
     * Flags per unit: 1, 2 and 4 lock, 32 key-driven, 64 airborne, 128 diving, 512 at anchor, 1024
     * landing stop.
     */
    private short[] unitFlags;
    /**
     * First frame of each unit's body set: units 0 and 1 at 36, units 2 and 3 at 88.
     */
    private short[] bodyCellStart;
    /**
     * World position per unit. y is height and z is depth across the net.
     */
    private short[] posX;
    private short[] posY;
    private short[] posZ;
    /**
     * Motion per tick: walking step, jump step or dive speed.
     */
    private short[] velX;
    private short[] velY;
    private short[] velZ;
    private short[] prevVelocityX;
    /**
     * Point that computeDirectionBits steers the unit toward.
     */
    private short[] anchorX;
    private short[] anchorZ;
    private short[] serveCount;
    private short[] mobX;
    /**
     * Animation id, variant row and step per unit.
     */
    private byte[] currentAnim;
    private byte[] currentHolds;
    private byte[] currentAnimStep;
    /**
     * Body frame to draw and the ticks left on it.
     */
    private short[] frameCell;
    private byte[] frameHold;
    /**
     * Action bits that choose the animation. actionMask is the bit the current animation clears
     * when it ends.
     */
    private int[] actionBits;
    private int[] actionMask;
    /**
     * Role per unit: 0 none, 1 server, 2 receiver, 4 pass target, 5 spiker waiting, 6 spiker
     * airborne, 7 blocker.
     */
    private byte[] unitRoles;
    /**
     * Key masks that feed stepUnit: movement here, actions in actionKeys.
     */
    private int[] moveKeys;
    private int[] actionKeys;
    /**
     * Projected screen point per unit, together with the anchor fields below.
     */
    private short[] screenX;
    private short[] screenY;
    private byte[] frameAnchorX;
    private byte[] frameAnchorY;
    private byte[] screenShiftX;
    private short[] groundScreenY;
    /**
     * Idle timers and the idle animation chosen for each unit.
     */
    private byte[] idleCountdown;
    private byte[] idlePlayTicks;
    private byte[] idleAnim;
    private byte[] idleHolds;
    /**
     * 0 or 1, picking which way an animation faces.
     */
    private byte[] facing;
    /**
     * Control mode: 0 normal, 1 follow the given keys, 2 stand still.
     */
    private byte[] controlMode;
    private byte[] attackPhase;
    /**
     * Ticks of walking before the run animation starts.
     */
    private byte[] runDelay;
    /**
     * Knock-back steps left.
     */
    private byte[] idleLimit;
    /**
     * Which hit box tryHitPlayer uses for the unit.
     */
    private byte[] hitBoxType;
    /**
     * Ticks since the jump started; equal to jumpSteps at the top of the jump.
     */
    private byte[] airTicks;
    /**
     * Ticks in which the unit skips steering.
     */
    private byte[] delayTimer;
    /**
     * Ball position. The prevBall fields hold the position one step earlier.
     */
    private int ballPosX;
    private short ballPosY;
    private int ballPosZ;
    private int prevBallX;
    private short prevBallY;
    private int prevBallZ;
    /**
     * Per-step x and z motion, plus the vertical speed.
     */
    private short ballStepX;
    private short ballVelY;
    private short ballStepZ;
    /**
     * Launch speed or distance per step, and gravity per step.
     */
    private short bounceSpeed;
    private short gravityStep;
    /**
     * Where the planned path ends.
     */
    private short ballTargetX;
    private short ballTargetY;
    private short ballTargetZ;
    /**
     * -1 while in flight, otherwise the half the ball landed on.
     */
    private byte landedSide;
    /**
     * Steps in the planned path and steps flown so far.
     */
    private byte ballStepsTotal;
    private byte ballStepsDone;
    private short ballScreenX;
    private short ballScreenY;
    private short shadowScreenY;
    /**
     * Nonzero while planTrajectory is fitting the peak.
     */
    private byte fittingPeak;
    /**
     * Ball position at the last touch.
     */
    private short contactX;
    private short contactY;
    private short contactZ;
    /**
     * 1 while a special spike flies.
     */
    private byte specialSpike;
    /**
     * Depth reach of the receive box, hitBoxType 2.
     */
    private short reachDepth;
    /**
     * Set when the planned arc is too low to clear the net.
     */
    private boolean hitsNet;
    /**
     * Set once the ball has touched the floor.
     */
    private boolean ballLanded;
    /**
     * Sprite slots, where kind 0 marks an empty slot; the following arrays hold sequence, step,
     * frame, hold, position and projected point.
     */
    private byte[] spriteKinds;
    private byte[] spriteSequences;
    private byte[] spriteSteps;
    private short[] spriteFrames;
    private byte[] spriteHolds;
    private short[] spriteX;
    private short[] spriteY;
    private short[] spriteZ;
    private short[] spriteScreenX;
    private short[] spriteScreenY;
    private byte[] spriteAnchorX;
    private byte[] spriteAnchorY;
    /**
     * Where the ring search starts, and the last slot index.
     */
    private byte nextSpriteSlot;
    private byte lastSpriteSlot;
    /**
     * True where a spawn may take the slot.
     */
    private boolean[] spriteFree;
    protected Thread gameThread;
    /**
     * True while the canvas is hidden.
     */
    static boolean inBackground = false;
    private Midlet midlet;
    Image background;
    Image backgroundImage;
    /**
     * Entries are used by index: 38 to 47 are the digits, 49 + matchStage the stage headings, 53 +
     * team the team names, and 59 onward the report sentences.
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
    /**
     * Frames per body set.
     */
    static final int MAX_ITEMS = 52;
    Image frameImage;
    /**
     * All drawn frames: 0 to 35 effects, 36 to 87 and 88 to 139 the two body sets.
     */
    Image[] frameImages;
    InputStream fileStream;
    /**
     * Length of the bytes held in chunkBuffer.
     */
    int chunkLength;
    /**
     * The array is static, so cached entries are shared by every GameScreen instance.
     */
    static final byte[][] frameCache = new byte[MAX_ITEMS][];
    /**
     * Byte lengths of the cached body frames.
     */
    int[] frameCacheLengths;
    /**
     * Work buffer holding one PNG for decoding or recolouring.
     */
    byte[] chunkBuffer;
    /**
     * Five-digit length header read before each image.
     */
    byte[] lengthBuffer;
    static byte[] scratchBuf = new byte[10240];
    int frameIndex;
    /**
     * CRC-32 lookup table, built on first use.
     */
    long[] crcTable;
    int crcTableReady;
    private Image firstSplash;
    private Image secondSplash;
    private Image loadingBackground;
    private Image loadingLogo;
    private Image cursorImage;
    /**
     * The splash states are negative and come before loading state 0.
     */
    private static final byte STATE_FIRST_SPLASH = -3;
    private static final byte STATE_SECOND_SPLASH = -2;
    private static final byte STATE_HELP = 20;
    private static final byte STATE_SETTINGS = 21;
    private static final byte STATE_22 = 22;
    private static final byte STATE_ABOUT = 23;
    private static final byte STATE_LOADING_PLAYERS = 24;
    protected long startMillis;
    static boolean firstLaunch = true;
    static boolean resumeFlag = false;
    static byte menuReturnState = 0;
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
    /**
     * Splash progress, increased by 18 each tick.
     */
    private int splashTimer;
    String infoText;
    int textX;
    int textY;
    int textWidth;
    /**
     * Team shown on the team screen; when play starts it selects the background image.
     */
    int shownTeam;
    int scrollX;
    int scrollY;
    int scrollMax;
    /**
     * Scratch layout values reused by paint.
     */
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
    /**
     * About image, loaded once and kept.
     */
    static Image sharedImage;
    static final int maxRows = 6;
    static final int maxCols = 4;
    /**
     * Help page 0 to 3, kept between visits.
     */
    static int helpPage = 0;
    /**
     * 24 lines, six per help page.
     */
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
    /**
     * Left pixel offset shared by all help lines.
     */
    int helpScroll;

    /**
     * Clears every key-tracking field that run() derives masks from, so repeat counting restarts.
     * heldKeys is cleared too, so a key still down reads as up until keyPressed adds it again. It
     * is called on each served request and whenever a menu opens.
     */
    private void resetState() {
        prevKeyStates = 0;
        heldKeys = 0;
        keysJustPressed = 0;
        newKeys = 0;
        repeatCount = 0;
        keyHold = 0;
    }

    /**
     * Overwrites an existing record of the store named "hum", creating the store if it is absent.
     * Every failure is swallowed, and setRecord on an ID that does not exist throws inside the
     * inner try, so nothing is written then. Callers use record 1 for the sound flag and records 2
     * to 6 for the result slots.
     */
    private void saveRecord(int recordId, byte[] record, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("hum", true);
            try {
                store.setRecord(recordId, record, 0, length);
            } catch (Exception ignored) {
            }
            // Placed after the inner try, so the store is closed even when setRecord fails.
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        store = null;
        System.gc();
    }

    /**
     * Reads one record from the same store. It returns null when the store cannot be opened or the
     * ID does not exist, because the exception is swallowed before record is assigned.
     */
    private byte[] loadRecord(int recordId) {
        byte[] record = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("hum", true);

            try {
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
        // Scans ten decimal places from 10^9 down. Places before the first nonzero digit are
        // skipped and the last place is always emitted, so 305 gives "305" and 0 gives "0".
        String result = "";
        int divisor = 1000000000;
        int started = 0;
        if (value < 0) {
            result = "";
        }

        int absValue = value >= 0 ? value : -value;

        for (int pos = 0; pos < 10; ++pos) {
            int digit;
            if (pos == 9) {
                // At the last place divisor is 1, so the remaining value itself is the digit and
                // started is forced on; this is why zero still prints one digit.
                digit = absValue;
                started = 1;
            } else {
                digit = absValue / divisor;
                if (digit != 0) {
                    started = 1;
                }
            }

            if (started != 0) {
                // Entries 38 to 47 of textTable are the digit strings 0 to 9, so digit must stay
                // within 0 to 9.
                result = result + textTable[38 + digit];
            }

            absValue -= digit * divisor;
            divisor /= 10;
        }

        return result;
    }

    /**
     * Draws help lines. x is already in screen pixels and is shifted right by the width of one CJK
     * character; y is a logical row scaled by 3/2 plus 3. The colours come from shadowColor and
     * textColor, which callers set first.
     */
    private void drawShadowText(String text, int x, int y, int extra) {
        this.font.stringWidth(text);
        int textX = x + this.font.stringWidth("上");
        int textY = y * 3 / 2 + 3;
        this.graphics.setColor(this.shadowColor);
        // With the TOP | LEFT anchor, x and y give the top-left corner of the
        // text. The shadow is drawn twice, at (+1, +1) and (+1, 0), which thickens it on the
        // right.
        this.graphics.drawString(text, textX + 1, textY + 1 + this.textBaseline, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(text, textX + 1, textY + this.textBaseline, Graphics.TOP | Graphics.LEFT);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString(text, textX, textY + this.textBaseline, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in scaled coordinates, centered in width when width >= 0, with an optional shadow. */
    private void drawShadowedText(String text, int x, int y, int width, boolean shadow)
    {
        // x is taken in screen pixels, while width and y are logical. Centring works in pixels:
        // width 112 is 168 px, so a 48 px string starts (168 - 48) / 2 + 4 = 64 px right of x.
        int textWidth = this.font.stringWidth(text);
        if (width >= 0)
        {
            x += (width * 3 / 2 - textWidth >> 1) + 4;
        }
        // Same y mapping as drawSprite's small frames, logical row times 3/2 plus 3, with
        // textBaseline added to sit the glyphs inside the line.
        int baseY = y * 3 / 2 + 3;

        if (shadow)
        {
            this.graphics.setColor(this.shadowColor);
            // The shadow is drawn twice, one pixel right and at two heights, before the text goes
            // on top.
            this.graphics.drawString(text, x + 1, baseY + 1 + this.textBaseline, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawString(text, x + 1, baseY + this.textBaseline, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setColor(this.textColor);
        this.graphics.drawString(text, x, baseY + this.textBaseline, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @param text       the original string
     * @param width      width to center each line in, or negative for no centering
     * @param firstLine  first line to display
     * @param lineCount  number of lines to display
     * @param lineLength Number of letters per line
     */
    private void drawWrappedText(String text, int x, int y, int width, boolean shadow, int firstLine, int lineCount, int lineLength)
    {
        // Each line is a fixed slice of lineLength characters, so text must hold at least
        // (firstLine + lineCount) * lineLength characters or substring throws. appendParagraph
        // pads every paragraph to whole lines to meet this. x is converted from logical units to
        // pixels here, because drawShadowedText takes pixels.
        for (int line = 0; line < lineCount; line++)
        {
            int start = (firstLine + line) * lineLength;
            drawShadowedText(text.substring(start, start + lineLength), x * 3 / 2, y +
                                          line * this.lineHeight, width, shadow);
        }
    }

    /**
     * Sets mode 0 without the collection that setScreenMode may run.
     */
    private void resetScreenMode()
    {
        this.screenMode = 0;
    }

    /**
     * Records which screen layout is active. A repeated mode returns at once, and leaving any mode
     * other than 0 and 1 runs the garbage collector first.
     */
    private void setScreenMode(int state)
    {
        if (state == this.screenMode)
        {
            return;
        }
        if (this.screenMode != 0 && this.screenMode != 1)
        {
            System.gc();
        }
        this.screenMode = (byte) state;
    }

    // ---- Resource loading helpers ------------------------------------
    private synchronized Image loadImageFromPath(String path)
    {
        while (true) // retries until the image loads
        {
            try
            {
                // Resource paths are absolute from the jar root, so "title.png" is read as
                // "/title.png". The method returns only with an image, so a resource that never
                // loads keeps the caller in this loop.
                Image image = Image.createImage(new StringBuffer().append("/").append(path).toString());
                System.gc();
                return image;
            } catch (Exception ex)
            {
            }
        }
    }

    /** Decodes raw byte data into an Image */
    private synchronized Image createImageFromBytes(byte[] data, int length)
    {
        // Retries the same decode until it succeeds, like loadImageFromPath. data must hold a
        // complete image in its first length bytes.
        while (true)
        {
            try
            {
                Image image = Image.createImage(data, 0, length);
                System.gc();
                return image;
            } catch (Exception ex)
            {
            }
        }
    }

    private synchronized void openResource(String name)
    {
        while (true)
        {
            try
            {
                // getResourceAsStream reports a missing resource by returning null rather than
                // throwing, so the loop ends on the first pass and dataStream may be null.
                this.dataStream = getClass().getResourceAsStream(name);
                return;
            } catch (Exception ex)
            {
            }
        }
    }

    private void closeResource()
    {
        try
        {
            this.dataStream.close();
        } catch (Exception ex)
        {
        }
        // dataStream is cleared even when close throws.
        this.dataStream = null;
    }

    private synchronized int readByte()
    {
        while (true)
        {
            try
            {
                // Returns 0 to 255, or -1 at the end of the stream. An IOException is retried
                // rather than reported.
                return this.dataStream.read();
            } catch (Exception ex)
            {
            }
        }
    }

    private void onBytesRead(int byteCount)
    {
    }

    private void onSoundOffChanged(boolean isSoundOff)
    {
    }

    private void onTextChanged(String text, int x, int y, int width, int height)
    {
    }

    private void onStart()
    {
    }

    private void onLevelChanged(int level)
    {
    }

    private void onEnd()
    {
    }

    private void onDataLoaded(String name, short[] xs, short[] ys, int count)
    {
    }

    /** Plays a sound effect */
    private void playSound(int index, int variant)
    {
        // variant is not read. Effect n plays resourceNames[n + 4] through the same single player
        // as the music, so starting an effect stops the current track; playSound(5, 1) plays entry
        // 9.
        playMusic(index + 4);
    }

    // ---- Audio playback ----------------------------------------------
    private void playMusic(int trackIndex)
    {
        // With the sound off, or a negative index, nothing plays. trackIndex must be below the 15
        // resourceNames entries.
        if (soundOff || trackIndex < 0)
        {
            return;
        }
        this.lastSoundIndex = trackIndex;
        stopMusic();
        try
        {
            // Each sound is a MIDI file named after its resourceNames entry and streamed from the
            // jar.
            bgmPlayer =
                    Manager.createPlayer((getClass()).getResourceAsStream(
                            new StringBuffer().append("/").append(
                                    resourceNames[trackIndex]).append(
                                    ".mid").toString()), "audio/midi");
            currentTrack = trackIndex;
            // Tracks 0 to 2, 13 and 14 repeat 255 times. Track 3 and every effect, index 4 and up
            // apart from 13 and 14, play once.
            if (this.currentTrack >= 3 && this.currentTrack != 14 && this.currentTrack != 13)
            {
                this.bgmPlayer.setLoopCount(1);
            } else
            {
                this.bgmPlayer.setLoopCount(255);
            }
            this.bgmPlayer.start();
        } catch (Exception ex)
        {
        }
    }

    private void stopMusic()
    {
        // Nothing is stopped while the sound is off or when currentTrack is negative.
        if (soundOff || this.currentTrack < 0)
        {
            return;
        }
        try
        {
            // currentTrack is -1 only after a stop. The current track is copied into
            // lastSoundIndex before the player is stopped, closed and dropped.
            if (this.currentTrack != -1)
            {
                this.lastSoundIndex = this.currentTrack;
                currentTrack = -1;
                this.bgmPlayer.stop();
                this.bgmPlayer.close();
                this.bgmPlayer = null;
            }
        } catch (Exception ex)
        {
        }
    }

    protected void pauseApp()
    {

    }

    /**
     * Approximates sqrt(dx*dx + dy*dy) by Newton iteration on quarter-scaled
     * deltas.
     */
    private int approxDistance(int x1, int y1, int x2, int y2)
    {
        // Quartering the deltas keeps dx*dx + dy*dy within int range for larger offsets, so the
        // result is always a multiple of 4. >> floors negative values, e.g. -401 >> 2 = -101.
        int dx = x1 - x2 >> 2;
        int dy = y1 - y2 >> 2;
        int distSq = dx * dx + dy * dy;

        // ---- Newton iteration (result scaled by 4) -------------------
        if (distSq == 0)
        {
            return 0;
        }

        // Newton's method starts from 1. For (0,0)-(400,300) the quarter deltas are 100 and 75 and
        // distSq is 15625; the guesses run 7813, 3907, 1955, 981, 498, 264, 161, 129, 125, 125,
        // and the method returns 125 << 2 = 500.
        int guess = 1;
        int prev;
        do
        {
            prev = guess;
            guess = distSq / guess + guess >> 1;
            if ( (guess - prev >= 0 ? guess - prev : -(guess - prev)) <= 1)
            {
                break;
            }
        }
        while (guess != prev);
        return guess << 2;
    }

    // ---- Geometry ----------------------------------------------------

    /**
     * Tests segment (x1,y1)-(x2,y2) vs segment (x3,y3)-(x4,y4). On hit, writes the
     * intersection into crossingX/crossingY and returns 1.
     *
     * @return 1 = segments intersect, 0 = no hit, 2 = parallel
     */
    private int lineIntersect(int x1, int y1, int x2, int y2,
                                int x3, int y3, int x4, int y4)
    {
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;

        // ---- parameter solver (8-bit fixed-point) --------------------
        long lenSqA = dx1 * dx1 + dy1 * dy1;
        long lenSqB = dx2 * dx2 + dy2 * dy2;
        long dot = dx1 * dx2 + dy1 * dy2;

        // A zero denominator means the segments are parallel, or one has zero length because its
        // squared length and the dot product are both 0. Either case is reported as 2.
        long denom = lenSqA * lenSqB - dot * dot;
        if (denom == 0)
        {
            return 2;
        }

        // pA and pB project the offset between the two start points onto each direction. Together
        // with the squared lengths they solve the two-line system, with the only division at the
        // end.
        int ox = x1 - x3;
        int oy = y1 - y3;
        long pA = ox * dx1 + oy * dy1;
        long pB = ox * dx2 + oy * dy2;

        // t = (pB*dot - pA*lenSqB) * 256 / denom, u = (pB*lenSqA - pA*dot) * 256 / denom
        int t = (int) ( (pB * dot - pA * lenSqB << 8) / denom);
        // t and u are segment parameters in 8.8 fixed point, 0..256 spanning each segment. E.g.
        // (0,0)-(256,0) against (128,-128)-(128,128) gives t = u = 128, crossingX 128, crossingY 0.
        if (t < 0 || t > 256)
        {
            return 0;
        }

        int u = (int) ( (pB * lenSqA - pA * dot << 8) / denom);
        if (u < 0 || u > 256)
        {
            return 0;
        }

        // Only a hit writes crossingX and crossingY. On 0 or 2 they keep their previous values.
        this.crossingX = (short) (x1 + (t * dx1 >> 8));
        this.crossingY = (short) (y1 + (t * dy1 >> 8));
        return 1;
    }

    /**
     * Loads outline data from a resource: a group count, then per group a point
     * count and four bytes per point.
     */
    private void loadOutlines(String name, int dstStart, int count)
    {
        // count is not read. The file's own group count decides how many slots from dstStart are
        // filled.
        int groupCount, cellCount;
        int minX, minY, maxX, maxY;

        try
        {
            openResource(name);

            // readByte returns -1 at the end of the stream, which makes the for loops below skip.
            groupCount = this.readByte();
            onBytesRead(1);
            for (int i = 0; i < groupCount; i++)
            {
                cellCount = this.readByte();
                onBytesRead(1);

                int dst = dstStart + i;
                // Each group's arrays are sized by its own point count and written at dstStart +
                // i. A file with more groups than the slots left after dstStart runs past the
                // 140-entry tables, and the catch below then ends the load.
                this.cellPoints[dst] = new short[cellCount];
                this.cellOffsetsX[dst] = new byte[cellCount];
                this.cellOffsetsY[dst] = new byte[cellCount];

                minX = 65535;
                maxX = -1;
                minY = 65535;
                maxY = -1;

                for (int cell = 0; cell < cellCount; cell++)
                {
                    // Each point is four bytes: a cell number, signed x and y offsets (the byte
                    // casts turn 128 to 255 into negatives), and a flags byte whose fields are
                    // unpacked but not kept.
                    this.cellPoints[dst][cell] = (short) this.readByte();
                    this.cellOffsetsX[dst][cell] = (byte) this.readByte();
                    this.cellOffsetsY[dst][cell] = (byte) this.readByte();

                    int flagsByte = this.readByte();
                    int hasNext = (flagsByte >> 7) & 1;
                    int bDirection = (flagsByte >> 6) & 1;
                    int bank = (flagsByte >> 4) & 3;
                    int edgeType = (flagsByte >> 1) & 7;
                    onBytesRead(4);

                    byte cellX = this.cellOffsetsX[dst][cell];
                    byte cellY = this.cellOffsetsY[dst][cell];
                    if (cellX < minX)
                    {
                        minX = cellX;
                    }
                    if (cellX > maxX)
                    {
                        maxX = cellX;
                    }
                    if (cellY < minY)
                    {
                        minY = cellY;
                    }
                    if (cellY > maxY)
                    {
                        maxY = cellY;
                    }
                }

                // Drawing anchor offsets from the group's bounds
                this.cellAnchorX[dst] = (byte) ( ( (maxX + 8 - minX) >> 1) + 1);
                // E.g. x offsets -4 to 4 give an x anchor of ((4 + 8 + 4) >> 1) + 1 = 9, and a
                // largest y offset of 10 gives a y anchor of 18. drawSpriteAtDepth and
                // projectToScreen subtract these so the cell sits over its foot point.
                this.cellAnchorY[dst] = (byte) (maxY + 8);
            }

            closeResource();
            System.gc();
        } catch (Exception ex)
        {
        }
    }

    private void recolorBody(int firstFrame, int frameCount, int team)
    {
        // Below state 3, drawSprite recolours body frames from frameCache on every draw, so frames
        // are only rebuilt into frameImages in later states. startGame switches to state 24 around
        // its calls for this reason. team indexes palettes, whose row 0 holds the source colours.
        if (gameState > 2)
        {
            this.loadRecolored(this.frameImages, firstFrame, frameCount, this.palettes[0],
                          this.palettes[team]);
        }
    }

    private void drawSprite(Graphics g, int frame, int x, int y)
    {
        try
        {
            // Frames 0 to 35 are the effect images from eff.dat and are drawn 3 px lower than body
            // frames.
            if (frame < 36)
            {
                // Frame 30, drawn by drawSpriteRow and by the menu and result cursors, uses image
                // 4 instead.
                if (frame == 30)
                {
                    frame = 4;
                }
                g.drawImage(this.frameImages[frame], x * 3 / 2, y * 3 / 2 + 3, 0);
            } else if (this.gameState < 3)
            {
                // Frames 36-87 and 88-139 decode the same 52 frameCache chunks, recoloured via
                // teams[0] or teams[1]. Each draw builds and drops a new Image.
                if (frame < 88)
                {
                    this.chunkLength = this.frameCacheLengths[frame - 36];
                    this.chunkBuffer = new byte[this.chunkLength];
                    // Decodes from a copy of the cached chunk, with frameCacheLengths giving its byte
                    // length.
                    System.arraycopy(frameCache[frame - 36], 0, this.chunkBuffer, 0, this.chunkLength);
                    recolorPalette(palettes[0], palettes[this.teams[0]]);
                    this.frameImage = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
                    g.drawImage(this.frameImage, x * 3 / 2, y * 3 / 2, 0);
                    this.frameImage = null;
                    this.chunkBuffer = null;
                } else
                {
                    this.chunkLength = this.frameCacheLengths[frame - 36 - MAX_ITEMS];
                    this.chunkBuffer = new byte[this.chunkLength];
                    System.arraycopy(frameCache[frame - 36 - MAX_ITEMS], 0, this.chunkBuffer, 0, this.chunkLength);
                    recolorPalette(palettes[0], palettes[this.teams[1]]);
                    this.frameImage = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
                    g.drawImage(this.frameImage, x * 3 / 2, y * 3 / 2, 0);
                    this.frameImage = null;
                    this.chunkBuffer = null;
                }
            } else
            {
                // From state 3 on, frames 36 to 139 are read from frameImages, which loadRecolored
                // has rebuilt for each team.
                g.drawImage(this.frameImages[frame], x * 3 / 2, y * 3 / 2, 0);
            }
        } catch (Exception ex)
        {
        }
    }

    private void drawSpriteAtDepth(Graphics g, int frame, int worldX, int baseY, int worldY)
    {
        // Screen offset = world * 500 / distance, then >> 8, offset by 61 and the frame's anchors.
        // E.g. worldX 2560 at distance 1000 gives 5, drawn at 66 - cellAnchorX[frame]. A zero
        // distance throws here, outside drawSprite's catch.
        int distance = this.cameraDepth - (worldY >> 8);
        drawSprite(g, frame, (worldX * 500 / distance >> 8) + 61 - this.cellAnchorX[frame], (worldY *
                500 / distance - baseY * 500 / distance >> 8) + this.cameraY - this.cellAnchorY[frame]);
    }

    /**
     * Same projection as drawSpriteAtDepth, with offsetY added in logical rows after projecting.
     * The team screen uses it to raise the pair onto its panel.
     */
    private void drawSpriteAtDepthOffset(Graphics g, int frame, int worldX, int baseY, int worldY, int offsetY)
    {
        int distance = this.cameraDepth - (worldY >> 8);
        drawSprite(g, frame, (worldX * 500 / distance >> 8) + 61 - this.cellAnchorX[frame], (worldY *
                500 / distance - baseY * 500 / distance >> 8) + this.cameraY - this.cellAnchorY[frame] +
                            offsetY);
    }

    // ---- Menu widgets -------------------------------------------------
    /** Rounded panel: white border 1px + filled interior. */
    void drawRoundedPanel(int x, int y, int w, int h)
    {
        // Resets the clip to the whole 176 by 220 screen. The white round rect is one pixel larger
        // on every side, so it shows as a border around the 0xb800de fill; the colour is left
        // white for the text that follows.
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setColor(0xffffff);
        this.graphics.fillRoundRect(x * 3 / 2 - 1, y * 3 / 2 - 1, w * 3 / 2 + 2, h * 3 / 2 + 2, 12, 12);
        this.graphics.setColor(0xb800de);
        this.graphics.fillRoundRect(x * 3 / 2, y * 3 / 2, w * 3 / 2, h * 3 / 2, 12, 12);
        this.graphics.setColor(0xffffff);
    }

    void drawSpriteRow(Graphics g, int x, int y, int count)
    {
        // Draws count copies of frame 30, 9 logical units apart, as a bar. The team screen passes
        // a rating plus 1, so a rating of 0 still shows one mark.
        for (int i = 0; i < count; i++)
        {
            drawSprite(g, 30, x, y + 10);
            x += 9;
        }
    }

    // ---- Round setup ---------------------------------------------------
    private void resetGame()
    {
        // Parks the ball at the origin with a default arc, then zeroes every motion field, so
        // nothing moves until a serve plans a new path. It is reached through refreshPlayers.
        setBallState(0, 0, 0);
        this.prevBallX = this.ballPosX;
        this.prevBallY = this.ballPosY;
        this.prevBallZ = this.ballPosZ;
        setGravity(0xa00, 0x180);
        // Planning toward the ball's own position fills ballTarget and ballStepsTotal with
        // consistent values before the step fields are cleared.
        planTrajectory(0, 0, 0, 0);
        this.ballStepX = 0;
        this.ballVelY = 0;
        this.ballStepZ = 0;
        // -1 means no landing yet. updatePlayerAnimation and updatePair compare it with the side
        // indices 0 and 1.
        this.landedSide = -1;
        this.ballStepsTotal = 0;
        this.ballStepsDone = 0;
        this.ballScreenX = 0;
        this.ballScreenY = 0;
        this.shadowScreenY = 0;
        this.contactX = 0;
        this.contactY = 0;
        this.contactZ = 0;
        this.hitsNet = false;
        this.specialSpike = 0;
        // reachDepth is the depth extent of the hitBoxType 2 hit box in tryHitPlayer.
        this.reachDepth = 1280;
        this.ballLanded = false;
    }

    private void setBallState(int ballPosX, int height, int ballPosZ)
    {
        this.ballPosX = ballPosX;
        this.ballPosY = (short) height;
        this.ballPosZ = ballPosZ;
    }

    // ---- Trajectory planner ------------------------------------------
    /**
     * Aims the ball at (targetX, targetY, targetZ) and computes its per-frame
     * velocity. With gravity set, the launch speed is tuned until the arc peaks at
     * targetY (only when fitPeak is nonzero); without gravity, the ball descends in a
     * straight line at bounceSpeed.
     */
    private void planTrajectory(int targetX, int targetY, int targetZ, int fitPeak)
    {
        int steps;

        // ballStepsDone restarts at 0, so ballStepsTotal - ballStepsDone is the number of steps
        // still to go, which stepUnit and isBallOutOfReach read.
        this.ballTargetX = (short) targetX;
        this.ballTargetY = (short) targetY;
        this.ballTargetZ = (short) targetZ;

        this.ballStepsDone = 0;
        this.fittingPeak = (byte) fitPeak;
        this.specialSpike = 0;

        // Any nonzero gravityStep plans an arc with bounceSpeed as the launch speed. Zero plans a
        // straight descent, as spikes set with setGravity(speed, 0) get.
        if (this.gravityStep != 0)
        {
            // fitPeak 0 skips the tuning and takes bounceSpeed as given.
            boolean locked = this.fittingPeak == 0;
            int phase = 0; // 0=unknown, 1=too-high, 2=too-low

            // Outer: adjust vertical speed until the peak height matches targetY
            // Inner: step ball simulation until the peak (and, once locked, the target height) is reached
            while (true)
            {
                steps = 1;
                int height = this.ballPosY;
                // Each pass re-simulates from the current height, with bounceSpeed already moved
                // by one unit in the pass before.
                this.ballVelY = this.bounceSpeed;
                int vel = this.ballVelY;
                while (true)
                {
                    height += vel;
                    vel -= this.gravityStep;
                    if (vel <= 0)
                    {
                        if (!locked)
                        {
                            // The phase guard lets bounceSpeed move in one direction only. Once
                            // lowered it is never raised, and once raised it is never lowered. The
                            // first peak at or past ballTargetY locks the search, so the result is the
                            // first speed whose peak crosses ballTargetY.
                            if (phase != 2 && height > this.ballTargetY)
                            {
                                // too high: lower bounce
                                this.bounceSpeed--;
                                phase = 1;
                            } else if (phase != 1 && height < this.ballTargetY)
                            {
                                // too low: raise bounce
                                this.bounceSpeed++;
                                phase = 2;
                            } else
                            {
                                // Locking during tuning falls straight to the break below, so
                                // steps counts frames up to the peak only. When fitPeak is 0 from the
                                // start, the locked path keeps stepping until the ball falls back
                                // to ballTargetY.
                                locked = true;
                                this.fittingPeak = 0;
                            }
                        } else if (height > this.ballTargetY)
                        {
                            // still above the target: keep falling
                            steps++;
                            continue;
                        }
                        break;
                    }
                    steps++;
                }
                if (locked)
                {
                    break;
                }
            }
        } else
        {
            // Without gravity the ball travels in a straight line. steps is the x-z distance over
            // bounceSpeed, at least 2, plus one. E.g. distance 4000, bounceSpeed 1000 and
            // ballPosY 3000 give 5 steps and gravityStep -600, reaching height 0 on the fifth
            // frame. bounceSpeed must be nonzero.
            steps = approxDistance(this.ballTargetX, this.ballTargetZ, this.ballPosX, this.ballPosZ) /
                                      this.bounceSpeed;
            if (steps < 2)
            {
                steps = 2;
            }
            steps++;
            // gravityStep becomes a negative constant speed. updateBall sees it negative and
            // copies it into ballVelY each step instead of accelerating the ball.
            this.gravityStep = (short) -(this.ballPosY / steps);
            this.ballVelY = this.gravityStep;
        }
        // Integer division truncates toward zero, so the ball can stop short of the target by up
        // to steps-1 units per axis. ballStepsTotal is a byte and wraps above 127 steps.
        this.ballStepX = (short) ( (this.ballTargetX - this.ballPosX) / steps);
        this.ballStepZ = (short) ( (this.ballTargetZ - this.ballPosZ) / steps);
        this.ballStepsTotal = (byte) steps;
    }

    /** Moves the ball to the last contact point. */
    private void restoreBall()
    {
        // contactX, contactY and contactZ were set by tryHitPlayer at the struck face, so the next
        // planned path starts there rather than deeper inside the body box.
        this.ballPosX = this.contactX;
        this.ballPosY = this.contactY;
        this.ballPosZ = this.contactZ;
    }

    // ---- Ball setters --------------------------------------------------
    private void setGravity(int bounce, int gravity)
    {
        // planTrajectory reads bounceSpeed as the launch speed of an arc or as the distance per
        // step of a straight drop, and gravityStep as the loss of vertical speed per step.
        this.bounceSpeed = (short) bounce;
        this.gravityStep = (short) gravity;
    }

    private int isBallAhead(int z)
    {
        // Used as a facing value: 1 when the ball is at or beyond z, else 0.
        return (this.ballPosZ >= z) ? 1 : 0;
    }

    /**
     * Classifies the ball against a point: 0 when more than 2048 behind in z, 1 when more than
     * 2048 ahead, otherwise 2 or 3 by which side of x it lies.
     */
    private int zoneOfBall(int x, int z)
    {
        if (this.ballPosZ < z - 2048)
        {
            return 0;
        }
        if (this.ballPosZ > z + 2048)
        {
            return 1;
        }
        return (this.ballPosX >= x) ? 3 : 2;
    }

    private int tryHitPlayer(int player, int mode)
    {
        int rangeX, rangeY;

        // Only a falling ball in normal flight can be hit
        if (this.ballVelY > 0 || this.hitsNet || this.ballLanded)
        {
            return 0;
        }

        // ---- Ray endpoints: current vs target -------------------------
        int px, py, pz;
        // Mode 0 tests the step the ball just made. Any other mode tests the path from the
        // previous position straight to the landing target at height 0.
        if (mode == 0)
        {
            px = this.ballPosX;
            py = this.ballPosY;
            pz = this.ballPosZ;
        } else
        {
            px = this.ballTargetX;
            py = 0;
            pz = this.ballTargetZ;
        }

        // ---- Hit box per player type ----------------------------------
        switch (this.hitBoxType[player])
        {
            // Half-width and height of the hit box in world units, chosen by hitBoxType. Case 3
            // derives them from frameAnchorX and the anchor height of the player's frame, e.g.
            // frameAnchorX 4 gives 1408.
            case 2:
                rangeX = 0xb00; // x
                rangeY = 0x1194; // y
                break;
            case 1:
                rangeX = 0xa00; // x
                rangeY = 0x1b20; // y
                break;
            case 6:
                rangeX = 0xa00; // x
                rangeY = 0x1980; // y
                break;
            case 3:
                rangeX = this.frameAnchorX[player] * 352;
                rangeY = this.cellAnchorY[this.frameCell[player]] * 272;
                break;
            case 4:
            case 5:
            default:
                rangeX = 0xb00; // x
                rangeY = 0x1980; // y
                break;
        }

        // ---- Velocity component signs (decides plane vs ray side) -----
        int dxNow = px - this.prevBallX;
        int dzNow = pz - this.prevBallZ;

        // ---- Body box geometry (x,y,z) --------------------------------
        int minX = this.posX[player] - rangeX;
        int maxX = this.posX[player] + rangeX;
        // The box spans posY to posY + rangeY in height and posX ± rangeX across.
        int topY = this.posY[player] + rangeY;
        int zLo, zHi;

        if (this.hitBoxType[player] == 2)
        {
            // Box spans from a fixed offset to reachDepth in depth, mirrored for players 2 and 3
            int offset = -0x1400;
            int reachZ = this.reachDepth;
            if (player >= 2)
            {
                offset = -offset;
                reachZ = -reachZ;
                dzNow = -dzNow;
            }
            zLo = offset + this.posZ[player];
            zHi = reachZ + this.posZ[player];
        } else
        {
            // Box types other than 2 are centred on the player, 0x8c0 = 2240 units deep each way.
            int sideZ = 0x8c0;
            zLo = this.posZ[player] - sideZ;
            zHi = this.posZ[player] + sideZ;
        }

        // ---- Top face ---------------------------------------------------
        boolean hit = lineIntersect(this.prevBallZ, this.prevBallY, pz, py, zLo, topY, zHi,
                                              topY) == 1;
        if (hit)
        {
            // The test above ran in the z-y plane, so crossingX is the depth where the path meets the
            // top face. The next test finds x in the x-y plane.
            this.contactZ = this.crossingX;
            hit = lineIntersect(this.prevBallX, this.prevBallY, px, py, minX, topY,
                                      maxX, topY) == 1;
            if (hit)
            {
                // The contact is lifted 128 units above the top face, so a ball restored there
                // starts above the box.
                this.contactY = (short) (topY + 128);
                this.contactX = this.crossingX;
            }
        }
        if (!hit)
        {
            // Outward normal depends on player team (player 0,1 vs 2,3)
            int push;
            if (dzNow < 0)
            {
                // push is +128 or -128 depending on the player's team. 65408 acts as -128 once the
                // sum is cast to short, because 65408 = 65536 - 128.
                push = (player <= 1) ? 128 : 65408; // normal push direction
                hit = lineIntersect(this.prevBallZ, this.prevBallY, pz, py, zHi,
                                          this.posY[player], zHi, topY) == 1;
                if (hit)
                {
                    this.contactY = this.crossingY;
                    hit = lineIntersect(this.prevBallX, this.prevBallZ, px, pz, minX,
                                              zHi, maxX, zHi) == 1;
                    if (hit)
                    {
                        this.contactX = this.crossingX;
                        this.contactZ = (short) (zHi + push);
                    }
                }
            } else
            {
                push = (player <= 1) ? 65408 : 128;
                hit = lineIntersect(this.prevBallZ, this.prevBallY, pz, py, zLo,
                                          this.posY[player], zLo, topY) == 1;
                if (hit)
                {
                    this.contactY = this.crossingY;
                    hit = lineIntersect(this.prevBallX, this.prevBallZ, px, pz, minX,
                                              zLo, maxX, zLo) == 1;
                    if (hit)
                    {
                        this.contactX = this.crossingX;
                        this.contactZ = (short) (zLo + push);
                    }
                }
            }
            // ---- Side faces at minX / maxX ---------------------------
            if (!hit)
            {
                if (dxNow < 0)
                {
                    hit = lineIntersect(this.prevBallX, this.prevBallY, px, py, maxX,
                                              this.posY[player], maxX, topY) == 1;
                    if (hit)
                    {
                        this.contactY = this.crossingY;
                        hit = lineIntersect(this.prevBallX, this.prevBallZ, px, pz, maxX,
                                                  zLo, maxX, zHi) == 1;
                        if (hit)
                        {
                            // In this x-z test crossingX is x and crossingY is z, which is why
                            // contactZ takes crossingY.
                            this.contactZ = this.crossingY;
                            this.contactX = (short) (maxX + 128); // push off +x
                        }
                    }
                } else
                {
                    hit = lineIntersect(this.prevBallX, this.prevBallY, px, py, minX,
                                              this.posY[player], minX, topY) == 1;
                    if (hit)
                    {
                        this.contactY = this.crossingY;
                        hit = lineIntersect(this.prevBallX, this.prevBallZ, px, pz, minX,
                                                  zLo, minX, zHi) == 1;
                        if (hit)
                        {
                            this.contactX = (short) (minX - 128); // push off -x
                            this.contactZ = this.crossingY;
                        }
                    }
                }
            }
        }
        // ===== Hit result =====
        if (hit)
        {
            // Types 2 and 4 check the contact height, and type 6 (the block box) has its own
            // codes. Every other type reports 1.
            if (this.hitBoxType[player] != 4 && this.hitBoxType[player] != 2)
            {
                if (this.hitBoxType[player] == 6)
                {
                    if (this.specialSpike == 1)
                    {
                        return 4;
                    }
                    // Return codes for hitBoxType 6 are checked in order. 4 when specialSpike is 1, 3
                    // when airTicks is more than 2 away from jumpSteps[0], 2 when the
                    // contact lies within half the box width of posX, otherwise 1.
                    if (this.airTicks[player] < this.jumpSteps[0] - 2 ||
                            this.airTicks[player] > this.jumpSteps[0] + 2)
                    {
                        return 3;
                    }
                    rangeY = rangeX >> 1;
                    if (this.contactX >= this.posX[player] - rangeY &&
                            this.contactX <= this.posX[player] + rangeY)
                    {
                        return 2;
                    }
                }
            } else if (this.contactY > rangeY * 8 / 10)
            {
                // For hitBoxType 2 and 4, a contact above 8/10 of the box height returns 5. E.g.
                // rangeY 0x1980 = 6528 gives a threshold of 5222.
                return 5;
            }
        } else
        {
            // No face crossed -- check if the end point lies inside the
            // body box, and take it as the contact.
            int inDepth;
            // The mirrored box of hitBoxType 2 for players 2 and 3 has zLo above zHi, so the
            // bounds are swapped there.
            if (zLo <= zHi)
            {
                inDepth = (pz >= zLo && pz <= zHi) ? 1 : 0;
            } else
            {
                inDepth = (pz <= zLo && pz >= zHi) ? 1 : 0;
            }
            if (px >= minX && px <= maxX && py <= topY && py >= this.posY[player] &&
                    inDepth != 0)
            {
                this.contactX = (short) px;
                this.contactY = (short) py;
                this.contactZ = (short) pz;
                if (this.hitBoxType[player] != 4 && this.hitBoxType[player] != 2)
                {
                    if (this.hitBoxType[player] == 6)
                    {
                        if (this.specialSpike == 1)
                        {
                            return 4;
                        }
                        if (this.airTicks[player] < this.jumpSteps[0] - 2 ||
                                this.airTicks[player] > this.jumpSteps[0] + 2)
                        {
                            return 3;
                        }
                        rangeY = rangeX >> 1;
                        if (this.contactX >= this.posX[player] - rangeY &&
                                this.contactX <= this.posX[player] + rangeY)
                        {
                            return 2;
                        }
                    }
                } else if (this.contactY > rangeY * 8 / 10)
                {
                    return 5;
                }
            } else
            {
                return 0;
            }
        }
        // 1 is the plain hit code; 0 means no contact.
        return 1;
    }

    /**
     * Advances the ball one frame and plays hit/bounce sounds.
     */
    private void updateBall()
    {
        int toWallZ;
        // The previous position is kept so tryHitPlayer can test the segment the ball just
        // travelled.
        this.prevBallX = this.ballPosX;
        this.prevBallY = this.ballPosY;
        this.prevBallZ = this.ballPosZ;
        this.ballPosX += this.ballStepX;
        this.ballPosY += this.ballVelY;
        this.ballPosZ += this.ballStepZ;

        if (this.specialSpike == 1)
        {
            // While a special spike flies, each step leaves a trail sprite of kind 2 with sequence
            // 1. keepFree true leaves its slot free for the next spawn.
            spawnSprite(2, this.ballPosX, this.ballPosY, this.ballPosZ, 1, true);
        }
        if (this.ballLanded)
        {
            // ---- Running: gravity + floor bounce --------------------
            if (this.ballPosY <= 0)
            {
                this.ballPosY = 0;
                // Each floor contact halves the horizontal step, so the ball rolls to a stop.
                this.ballStepX = (short) (this.ballStepX * 5 / 10);
                this.ballStepZ = (short) (this.ballStepZ * 5 / 10);
                // The bounce sound is skipped while ballScreenX is outside -8..120 or ballScreenY
                // outside -8..136, and once bounceSpeed is 0.
                if (this.ballScreenX < -8 || this.ballScreenX > 120 || this.ballScreenY < -8 ||
                        this.ballScreenY > 136);
                else if (this.bounceSpeed != 0)
                {
                    playSound(6, 1);
                }

                // Each contact keeps 7/10 of bounceSpeed and drops it to 0 below 512, so from 1536
                // the bounces run 1075, 752, 526 and then 0.
                this.bounceSpeed = (short) (this.bounceSpeed * 7 / 10);
                if (this.bounceSpeed < 512)
                {
                    this.bounceSpeed = 0;
                }
                this.ballVelY = this.bounceSpeed;
            } else
            {
                this.ballVelY -= this.gravityStep;
            }
            // A landed ball takes no net or player tests.
            return;
        }
        // ---- In flight: net plane test ------------------------------
        if (this.hitsNet)
        {
            toWallZ = 0;

            // Only a step that crosses z = 0 can hit the net. toWallZ puts the ball back 1472
            // units on the side it came from.
            if (this.prevBallZ >= 0 && this.ballPosZ <= 0)
            {
                toWallZ = 1472;
            } else if (this.prevBallZ <= 0 && this.ballPosZ >= 0)
            {
                toWallZ = -1472;
            }
            if (toWallZ != 0 && lineIntersect(this.prevBallZ, this.prevBallY, this.ballPosZ,
                    this.ballPosY, 0, -10, 0, 16000) == 1)
            {
                // On a net hit the ball stops at the crossing height and drops straight down under
                // gravity 384.
                playSound(9, 1);
                this.ballPosY = this.crossingY;
                this.ballPosZ = toWallZ;
                this.ballStepX = 0;
                this.ballStepZ = 0;
                this.ballVelY = 0;
                this.gravityStep = 384;
            }
        }
        // ---- Reached the floor ------------------------------------------
        if (this.ballPosY <= 0)
        {
            // A player may still take the ball before it lands
            if (tryHitPlayer(0, 0) != 0 || tryHitPlayer(1, 0) != 0 || tryHitPlayer(2, 0) != 0 || tryHitPlayer(3, 0) != 0)
            {
                return;
            }
            playSound(6, 1);
            this.ballPosY = 0;
            // gravityStep 0 gives the short 128/32 bounce. Any other value, including the negative
            // one left by a straight drop, gives the 1536/448 bounce.
            if (this.gravityStep == 0)
            {
                setGravity(128, 32);
            } else
            {
                setGravity(1536, 448); // 0x600
            }
            this.ballVelY = this.bounceSpeed;
            this.ballStepsDone = 0;
            // landedSide is 1 when the ball comes down at z <= 0, the half placeSide gives side 1,
            // and 0 on side 0's half. run() credits the point from it.
            this.landedSide = (byte) ( (this.ballPosZ <= 0) ? 1 : 0);
            this.hitsNet = false;
            this.ballLanded = true;
        } else
        {
            // A negative gravityStep is a straight drop at constant speed; otherwise the vertical
            // speed falls by gravityStep each step.
            if (this.gravityStep >= 0)
            {
                this.ballVelY -= this.gravityStep;
            } else
            {
                this.ballVelY = this.gravityStep;
            }
            // Counts steps flown since the last plan, for comparison with ballStepsTotal.
            this.ballStepsDone++;
        }
    }

    /**
     * Resets one player slot to its initial state.
     */
    private void resetPlayer(int player)
    {
        // Clears every flag and sets 512 (no steering). setPlayerPosition below clears 512 again
        // through the anchor setters.
        setFlags(player, 512, 0);
        setPlayerPosition(player, 0, 0, 0);
        this.velX[player] = 0;
        this.velY[player] = 0;
        this.velZ[player] = 0;
        this.prevVelocityX[player] = this.velX[player];
        setAnchorX(player, 0);
        setAnchorZ(player, 0);
        this.serveCount[player] = 0;
        this.mobX[player] = 0;

        // currentAnim is set to 1 first so that setAnimation(..., 0, ...) is not skipped by its
        // same-animation check and frame 0 gets loaded.
        this.currentAnim[player] = 1;
        setAnimation(player, 0, 0, 0);
        // actionBits 1 matches the actionMask used for the plain standing animation.
        this.actionBits[player] = 1;
        this.actionMask[player] = 0;
        setRole(player, 0);
        // controlMode 2 makes setTarget feed zero keys and stepUnit refuse to walk or act. Every
        // unit therefore stands still until playPhase 0 counts down and run() sets the modes to 0.
        this.controlMode[player] = 2;

        setUnitKeys(player, 0, 0);
        // 120 marks a unit that has not been projected yet; the serve marker in paint checks
        // screenX[0] against it.
        this.screenX[player] = 120;
        this.screenY[player] = 120;
        this.frameAnchorX[player] = 0;
        this.frameAnchorY[player] = 0;
        this.screenShiftX[player] = 0;
        this.groundScreenY[player] = 0;
        // -1 switches the idle timer off until updatePlayerAnimation reseeds it.
        this.idleCountdown[player] = -1;
        this.idlePlayTicks[player] = 30;
        this.idleAnim[player] = 30;
        this.idleHolds[player] = 6;
        this.facing[player] = 1;
        this.attackPhase[player] = 0;
        this.runDelay[player] = 10;
        this.idleLimit[player] = 5;
        this.hitBoxType[player] = 0;
        this.airTicks[player] = 0;
        this.delayTimer[player] = 0;

        // ---- Initial flags differ for player 0 ------------------------
        if (player == 0)
        {
            // Only unit 0 gets flag 32, the key-driven unit. setTarget and stepUnit read the flag
            // to use the player's keys, and the other units are driven by takeTurn.
            setFlags(player, 32, 65535);
        } else
        {
            setFlags(player, 0, -33);
        }
    }

    // ---- Position setters (mirror x/z into the anchor fields) --------
    private void setPlayerPosition(int player, int x, int y, int z)
    {
        this.posX[player] = (short) x;
        this.posY[player] = (short) y;
        this.posZ[player] = (short) z;
        // Position and anchor are set together, so computeDirectionBits finds the unit already on
        // its anchor and returns no direction.
        setAnchorX(player, x);
        setAnchorZ(player, z);
    }

    private void setAnchorX(int player, int x)
    {
        this.anchorX[player] = (short) x;
        // -513 clears flag 512, which turns steering toward the new anchor back on.
        setFlags(player, 0, -513);
    }

    private void setAnchorZ(int player, int z)
    {
        this.anchorZ[player] = (short) z;
        setFlags(player, 0, -513);
    }

    private void setPlayerVelocity(int player, int targetX, int targetZ)
    {
        // The velocity is the unit direction scaled to 256, then multiplied by 10: a target 3000
        // units along +x gives vx 256 and velX 2560. Flag 128 marks the dive, which stepUnit
        // slides and halves each tick.
        int dist = approxDistance(this.posX[player], this.posZ[player], targetX, targetZ);
        int vx, vz;
        if (dist == 0)
        {
            vx = 0;
            vz = 0;
        } else
        {
            // normalize (targetX-x, targetZ-z) to unit, scaled by 256
            vx = (targetX - this.posX[player] << 8) / dist;
            vz = (targetZ - this.posZ[player] << 8) / dist;
        }
        this.velX[player] = (short) (vx * 10);
        this.velZ[player] = (short) (vz * 10);
        setFlags(player, 128, 65535);
    }

	private void startJump(int p, int destX, int destZ, int jumpKind) {
		setAnchorX(p, destX);
		setAnchorZ(p, destZ);
		byte stepCount = jumpSteps[jumpKind]; // number of steps for the motion
		// jumpSteps[jumpKind] is the step count and must not be 0, or the division throws. With destX
		// - posX = 2048 and 8 steps, velX becomes 256 per step. jumpKind must be 0 or 1 to index
		// jumpVelocities.
		velX[p] = (short) ((destX - posX[p]) / stepCount);
		velZ[p] = (short) ((destZ - posZ[p]) / stepCount);
		// Flag 64 (airborne) makes stepUnit apply the velocity and subtract 256 from velY each
		// tick until updatePair lands the unit.
		setFlags(p, 64, 65535);
		velY[p] = jumpVelocities[jumpKind];
		airTicks[p] = 0;
	}

	private void setTarget(int p, int a, int b) {
		// Case 2 targets (0, 0). With flag 32 set, the default case uses the stored heldKeys
		// and keysJustPressed instead of a and b.
		switch (controlMode[p]) {
			case 1:
				setUnitKeys(p, a, b);
			break;
			case 2:
				setUnitKeys(p, 0, 0);
			break;
			default:
				if ((unitFlags[p] & 32) != 0) {
					setUnitKeys(p, heldKeys, keysJustPressed);
				} else {
					setUnitKeys(p, a, b);
				}
			break;
		}
	}

	private void setUnitKeys(int p, int a, int b) {
		moveKeys[p] = a;
		actionKeys[p] = b;
	}

	// Returns the direction bits that move the player toward its anchor, or 0 once it is there.
	private int computeDirectionBits(int p) {
		// A positive delayTimer holds the unit still for that many calls.
		if (delayTimer[p] > 0) {
			--delayTimer[p];
			return 0;
		}
		// 512 (already there) and 128 (diving) stop steering.
		if ((unitFlags[p] & 512) != 0 || (unitFlags[p] & 128) != 0) {
			return 0;
		}

		int i = 0;
		// While airborne no direction is produced; i stays 0, so the unit is marked as arrived
		// below.
		if ((unitFlags[p] & 64) == 0) {
			if (anchorX[p] < posX[p]) { // needs moving to -x
				// The direction values are the key masks a player would press: 8208 is LEFT|NUM4,
				// 16448 RIGHT|NUM6, 4100 UP|NUM2 and 33024 DOWN|NUM8. stepUnit therefore moves AI
				// units with the same key tests as the player.
				i |= 8208;
			} else if (anchorX[p] > posX[p]) { // needs moving to +x
				i |= 16448;
			}
			if (anchorZ[p] < posZ[p]) { // needs moving to -z
				i |= 4100;
			} else if (anchorZ[p] > posZ[p]) { // needs moving to +z
				i |= 33024;
			}
		}
		if (i == 0) {
			// Arrival sets 512, which keeps this method returning 0 until an anchor setter clears
			// it.
			setFlags(p, 512, 65535);
		}
		return i;
	}

	private int isFarFromNet(int p) {
		int z = posZ[p];
		if (z < 0) {
			z = -z;
		}
		// 6912 is half the 13824 baseline depth. Within it a unit counts as near the net, where
		// stepUnit allows a block jump.
		if (z > 6912) {
			return 1;
		}
		return 0;
	}

	private boolean canAct(int p) {
		// A unit can act only when it is not airborne (64) and not diving (128), and when none of
		// actions 0x800, 0x1000 and 0x2000 is running. Those are set by a lost block, a dive and
		// the recovery after a lost block.
		return (unitFlags[p] & 64) == 0 && (unitFlags[p] & 128) == 0 && (actionBits[p] & 0x800) == 0 && (actionBits[p] & 0x1000) == 0 && (actionBits[p] & 0x2000) == 0;
	}

	// Returns 1 when the ball is about to arrive and lies outside the area the player can still reach.
	private byte isBallOutOfReach(int defIdx) {
		if ((unitFlags[defIdx] & 128) != 0) {
			return 0;
		}
		// Only the last four steps before landing are tested; earlier the ball is reported as
		// reachable.
		int t = ballStepsTotal - ballStepsDone;
		if (t > 4) {
			return 0;
		}
		int i = defIdx >> 1; // 0 for near side, non-zero for far side
		if (t > 0) {
			--t;
		} else {
			t = 0;
		}
		// The x window grows by the unit's speed for each remaining step past the first. With 3
		// steps left and velX 512 it is posX ± (512 * 2 + 2816) = ± 3840.
		int z = (velX[defIdx] >= 0 ? velX[defIdx] : -velX[defIdx]) * t + 2816;
		int left = posX[defIdx] - z;
		int right = posX[defIdx] + z;
		int n = (velZ[defIdx] >= 0 ? velZ[defIdx] : -velZ[defIdx]) * t;
		int b = n + reachDepth;
		int a = n + 5120;
		boolean zOk;
		// The box reaches 5120 plus the motion margin on one side of the player and reachDepth plus
		// the margin on the other, mirrored between the two sides.
		if (i == 0) {
			zOk = ballTargetZ > posZ[defIdx] - a && ballTargetZ < posZ[defIdx] + b;
		} else {
			zOk = ballTargetZ < posZ[defIdx] + a && ballTargetZ > posZ[defIdx] - b;
		}
		boolean xOk = ballTargetX > left && ballTargetX < right;
		if (zOk && xOk) {
			return 0;
		}
		return 1;
	}

	private int classifyRelativeSide(int a, int b, int targetX, int targetY, int r) {
		int d = approxDistance(targetX, targetY, a, b);
		int c = 0, s = 0;
		if (d != 0) {
			// c and s are the direction scaled to 256; only s is used, as localY = -s.
			c = ((targetX - a) << 8) / d;
			s = ((targetY - b) << 8) / d;
		}
		int localY = (c * 0 + s * -256) >> 8;
		// With r = 192, a direction whose z share is below -192/256 gives 0, one above 192/256
		// gives 1, and anything else gives 2 or 3 by x. E.g. velZ -512 with velX 0 gives s = -256,
		// so localY 256 and result 0.
		if (localY > r) {
			return 0;
		}
		if (localY < -r) {
			return 1;
		}
		return targetX >= a ? 3 : 2;
	}

	/**
	 * Keeps the bits of keepMask, then sets setBits. 65535 keeps everything and only adds, a
	 * negative mask such as -65 clears a single bit (here 64), and 0 clears everything.
	 */
	private void setFlags(int p, int setBits, int keepMask) {
		unitFlags[p] &= keepMask;
		unitFlags[p] |= setBits;
	}

	private void updatePair(int sd) {
		// sd is the first unit of a side (0 or 2) and pl its partner. The first loop settles
		// landings and knock-back for both, then the pair is separated and kept in its half.
		int pl = sd + 1, z = 0;
		for (; z < 2; ++z) {
			int path = sd + z;
			// posY only goes below 0 at the end of a jump, since stepUnit lowers velY by 256 each
			// airborne tick. Landing clears flag 64, actions 0x40 and 0x400 (mask -1089) and the
			// role.
			if (posY[path] < 0) { // landed
				posY[path] = 0;
				velX[path] = 0;
				velY[path] = 0;
				velZ[path] = 0;
				setFlags(path, 0, -65);
				airTicks[path] = 0;
				actionBits[path] &= -1089;
				setRole(path, 0);
			}
			// A grounded, free player is stopped in place while landedSide equals the index of the
			// opposite side.
			if (posY[path] <= 0 && landedSide == (path >> 1 ^ 1) && (unitFlags[path] & 64) == 0 && (unitFlags[path] & 128) == 0) {
				startJump(path, posX[path], posZ[path], 0);
				// Flag 1024 marks this stand-still jump, so updatePlayerAnimation still shows the
				// end-of-rally pose while flag 64 is set.
				setFlags(path, 1024, 65535);
			}
			if ((actionBits[path] & 0x800) != 0 && posY[path] == 0) {
				// 0x800 holds the player in motion (flag 64) for idleLimit more steps, then
				// turns into 0x2000.
				if (idleLimit[path] > 0) {
					setFlags(path, 64, 65535);
					--idleLimit[path];
					continue;
				}
				actionBits[path] &= -2049;
				actionBits[path] |= 8192;
				setFlags(path, 0, -65);
			}
		}

		// keep the two players of one side from overlapping
		int x0 = posX[sd], z0 = posZ[sd], x1 = posX[pl], z1 = posZ[pl];
		int diffX = x0 - x1;
		int diffZ = z0 - z1;
		int sx = diffX >= 0 ? diffX : -diffX;
		int sz = diffZ >= 0 ? diffZ : -diffZ;
		// Units closer than 4096 in x and 1280 in z overlap and are pushed apart.
		if (sx < 4096 && sz < 1280) {
			if (velX[sd] == 0 && velZ[sd] == 0 && velX[pl] == 0 && velZ[pl] == 0) { // both standing still
				// Both standing still: the one on the left moves to -x and the other to +x. With sd
				// on the left and sx = 1000, gap = 1548 and they end exactly 4096 apart.
				int gap = 4096 - sx >> 1;
				if (diffX > 0) {
					gap = -gap;
				}
				x0 -= gap;
				x1 += gap + gap % 2;
			} else {
				// A unit is movable when it is on the ground and not serving (1), receiving (2) or
				// a pass target (4). If both can move, each is shoved by the other's velocity. If
				// only one can, that one has its own step undone and is shoved while the other
				// stays. If neither can, both are undone and shoved.
				boolean movableSd = (unitFlags[sd] & 64) == 0 && unitRoles[sd] != 4 && unitRoles[sd] != 1 && unitRoles[sd] != 2;
				boolean movablePl = (unitFlags[pl] & 64) == 0 && unitRoles[pl] != 4 && unitRoles[pl] != 1 && unitRoles[pl] != 2;
				boolean pushSd;
				if (movablePl) {
					pushSd = movableSd;
				} else {
					x0 -= velX[sd];
					z0 -= velZ[sd];
					pushSd = true;
				}
				if (pushSd) {
					x0 += velX[pl];
					z0 += velZ[pl];
					if (velZ[pl] != 0) {
						// A sideways nudge of 512 in x, or 160 in z, separates units when the
						// partner moves along the other axis, so they do not stay in line.
						x0 += diffX >= 0 ? 512 : -512;
					}
					if (velX[pl] != 0) {
						z0 += diffZ >= 0 ? 160 : -160;
					}
				}
				boolean pushPl;
				if (movableSd) {
					pushPl = movablePl;
				} else {
					x1 -= velX[pl];
					z1 -= velZ[pl];
					pushPl = true;
				}
				if (pushPl) {
					x1 += velX[sd];
					z1 += velZ[sd];
					if (velZ[sd] != 0) {
						x1 += diffX >= 0 ? -512 : 512;
					}
					if (velX[sd] != 0) {
						z1 += diffZ >= 0 ? -160 : 160;
					}
				}
			}
		}

		// push both players back inside their half of the court
		int cx1, cz1, cx2, cz2;
		// x is held within ±14336 for both sides. z is held within 1728 to 13824 for side 0 and
		// -13824 to -1728 for side 1, which keeps each side out of the 1728 strip at the net.
		if (x0 > 14336) {
			cx1 = 14336 - x0;
		} else if (x0 < -14336) {
			cx1 = -(x0 + 14336);
		} else {
			cx1 = 0;
		}
		if (x1 > 14336) {
			cx2 = 14336 - x1;
		} else if (x1 < -14336) {
			cx2 = -(x1 + 14336);
		} else {
			cx2 = 0;
		}
		switch (sd) {
			case 0:
			case 1:
				if (z0 > 13824) {
					cz1 = 13824 - z0;
				} else if (z0 < 1728) {
					cz1 = 1728 - z0;
				} else {
					cz1 = 0;
				}
				if (z1 > 13824) {
					cz2 = 13824 - z1;
				} else if (z1 < 1728) {
					cz2 = 1728 - z1;
				} else {
					cz2 = 0;
				}
				break;
			default:
				if (z0 > -1728) {
					cz1 = -(z0 + 1728);
				} else if (z0 < -13824) {
					cz1 = -(z0 + 13824);
				} else {
					cz1 = 0;
				}
				if (z1 > -1728) {
					cz2 = -(z1 + 1728);
				} else if (z1 < -13824) {
					cz2 = -(z1 + 13824);
				} else {
					cz2 = 0;
				}
				break;
		}
		x0 += cx1;
		x1 += cx2;
		z0 += cz1;
		z1 += cz2;
		int pushX = x0 - x1;
		int pushZ = z0 - z1;
		if ((pushX >= 0 ? pushX : -pushX) < 4096 && (pushZ >= 0 ? pushZ : -pushZ) < 1280) {
			// still overlapping: each player also takes the other's correction
			x0 += cx2;
			x1 += cx1;
			z0 += cz2;
			z1 += cz1;
		}

		posX[sd] = (short) x0;
		posZ[sd] = (short) z0;
		posX[pl] = (short) x1;
		posZ[pl] = (short) z1;
	}

	private void setRole(int index, int n) {
		unitRoles[index] = (byte) n;
	}

	private void setAnimation(int index, int animId, int animVar, int actionMask) {
		// Returns at once when the animation is already playing, so callers can request it every
		// tick without restarting it. animVar picks the animHolds row and may differ from animId.
		if (currentAnim[index] == animId) {
			return;
		}
		currentAnim[index] = (byte) animId;
		currentHolds[index] = (byte) animVar;
		currentAnimStep[index] = 0;
		if ((unitFlags[index] & 4) != 0) {
			setFlags(index, 0, -8);
		}
		// The bit that started the previous animation is dropped from actionBits before the new
		// one starts.
		actionBits[index] &= ~this.actionMask[index];
		// A flagged first frame sets lock flags 1, 2 and 4 for the animation's length, and keeps
		// actionMask so the bit is cleared when the animation ends. In stepUnit, flag 2 stops
		// walking and flag 1 stops actions. Without a flag, actionMask is 0 and the bit stays set.
		if (loadFrame(index, animId, animVar, 0) == 0) {
			this.actionMask[index] = 0;
		} else {
			setFlags(index, 7, 65535);
			this.actionMask[index] = actionMask;
		}
	}

	private byte loadFrame(int index, int animId, int animVar, int frameId) {
		// screenShiftX shifts the sprite's screen x: +3 for animation 24, -3 for 25.
		frameCell[index] = (short) (bodyCellStart[index] + animCells[animId][frameId]);
		frameHold[index] = animHolds[animVar][frameId];
		switch (animId) {
			case 24:
				screenShiftX[index] = 3;
			break;
			case 25:
				screenShiftX[index] = -3;
			break;
			default:
				screenShiftX[index] = 0;
			break;
		}
		if (frameHold[index] < 0) { // a negative duration marks the frame
			frameHold[index] = (byte) -frameHold[index];
			return 1;
		}
		return 0;
	}

	private void updatePlayerAnimation(int p) {
		int i;
		// Facing is refreshed only while none of actions 0x20, 0x100, 0x1000 and 0x2000 runs;
		// aiFlags value 0x20 freezes it.
		if ((actionBits[p] & 0x100) == 0 && (actionBits[p] & 0x1000) == 0 && (actionBits[p] & 0x2000) == 0 && (actionBits[p] & 0x20) == 0) {
			if ((aiFlags & 0x20) == 0) {
				// Past phase 2 a unit faces the ball; otherwise side 0 faces 0 and side 1 faces 1.
				if (sidePhase[p >> 1] > 2) {
					facing[p] = (byte) isBallAhead(posZ[p]);
				} else {
					switch (p) {
						case 0:
						case 1:
							facing[p] = 0;
						break;
						default:
							facing[p] = 1;
						break;
					}
				}
			}
		}
		boolean acting = true;
		// Actions are checked in priority order, so the first set bit chooses the animation; (p >>
		// 1) picks the side's variant row.
		if ((actionBits[p] & 0x8) != 0) {
			setAnimation(p, (p >> 1) + 4, 1, 0x8);
		} else if ((actionBits[p] & 0x4) != 0) {
			setAnimation(p, (p >> 1) + 2, 0, 0x4);
		} else if ((actionBits[p] & 0x800) != 0) {
			setAnimation(p, (p >> 1) + 35, 9, 0x800);
		} else if ((actionBits[p] & 0x400) != 0) {
			setAnimation(p, (p >> 1) + 22, 4, 0x400);
		} else if ((actionBits[p] & 0x40) != 0) {
			setAnimation(p, (p >> 1) + 26, 0, 0x40);
		} else if ((actionBits[p] & 0x80) != 0) {
			setAnimation(p, (p >> 1) + 28, 5, 0x80);
		} else if ((actionBits[p] & 0x100) != 0) {
			setAnimation(p, 18 + facing[p], 0, 0x100);
		} else if ((actionBits[p] & 0x10) != 0) {
			setAnimation(p, 16 + facing[p], 4, 0x10);
		} else if ((actionBits[p] & 0x2000) != 0) {
			setAnimation(p, 39 + facing[p], 11, 0x2000);
		} else if ((actionBits[p] & 0x1000) != 0) {
			setAnimation(p, 37 + facing[p], 10, 0x1000);
		} else if ((actionBits[p] & 0x20) != 0) {
			setAnimation(p, 22 + facing[p], 4, 0x20);
		} else if ((actionBits[p] & 0x00000002) != 0) {
			int a, v;
			// runDelay counts down from 10 while moving. Until it reaches 0 the start-up walk (6
			// or 7) plays, then a run whose rows depend on teamSpeed.
			if (runDelay[p] == 0) {
				facing[p] = (byte) classifyRelativeSide(0, 0, velX[p], velZ[p], 192);

				switch (teamSpeed[teams[p >> 1]]) {
					case 1:
					case 2:
						a = 12 + facing[p];
						v = 2;
					break;
					default:
						a = 8 + facing[p];
						v = 3;
					break;
				}
			} else {
				switch (p) {
					case 0:
					case 1:
						facing[p] = (byte) (velZ[p] > 0 ? 1 : 0);
					break;
					default:
						facing[p] = (byte) (velZ[p] < 0 ? 0 : 1);
					break;
				}
				a = 6 + facing[p];
				v = 2;
			}

			setAnimation(p, a, v, 0x00000002);
		} else if ((actionBits[p] & 0x200) != 0) {
			setAnimation(p, idleAnim[p], idleHolds[p], 512);
			acting = false;
		} else {
			if ((unitFlags[p] & 8) != 0) {
				setFlags(p, 0, -9);
			}
			setAnimation(p, 0 + facing[p], 0, 1);
			acting = false;
		}
		// After a landing, every unit that is on the ground (the 1024 stand-still jump counts) and
		// not diving shows animation 33 if its side was credited and 34 otherwise.
		if (landedSide != -1) {
			if (((unitFlags[p] & 64) == 0 || (unitFlags[p] & 1024) != 0) && (unitFlags[p] & 128) == 0) {
				switch (p) {
					case 0:
					case 1:
						i = landedSide != 0 ? 33 : 34;
					break;
					default:
						i = landedSide != 0 ? 34 : 33;
					break;
				}
				setAnimation(p, i, 0, 1);
				acting = true;
			}
		}
		// idle animation timer: counts down, then plays a random idle animation
		if (!acting && idleCountdown[p] >= 0) {
			if (idleCountdown[p] > 0) {
				if (frameCounter == 0) {
					--idleCountdown[p];
				}
				if (idleCountdown[p] == 0) {
					actionBits[p] |= 0x200;
				}
			} else if (idlePlayTicks[p] > 0) {
				--idlePlayTicks[p];
			} else {
				idleCountdown[p] = -1;
			}
		} else {
			actionBits[p] &= -513;
			// Each time the unit acts the timer is reseeded: 20 to 39 in play and 10 to 14
			// elsewhere. State 3 picks idle animation 41 or 42, other states 30 to 32.
			if (gameState == 4) {
				idleCountdown[p] = (byte) (20 + (random.nextInt() >>> 1) % 20);
			} else {
				idleCountdown[p] = (byte) (10 + (random.nextInt() >>> 1) % 5);
			}
			if (gameState == 3) {
				idlePlayTicks[p] = (byte) (20 + (random.nextInt() >>> 1) % 15);
				i = (random.nextInt() >>> 1) % 2;
				idleAnim[p] = (byte) (41 + i);
				idleHolds[p] = (byte) (12 + i);
			} else {
				idlePlayTicks[p] = (byte) (30 + (random.nextInt() >>> 1) % 20);
				i = (random.nextInt() >>> 1) % 3;
				idleAnim[p] = (byte) (30 + i);
				idleHolds[p] = (byte) (6 + i);
			}
		}
		if (frameHold[p] != 127) { // 127 holds the current frame
			if (frameHold[p] == 0) {
				++currentAnimStep[p];
				int animId = currentAnim[p];
				int animVar = currentHolds[p];
				int frame = currentAnimStep[p];
				if (animHolds[animVar][frame] == 126) { // 126 restarts the animation
					currentAnimStep[p] = 0;
					frame = currentAnimStep[p];
				}
				loadFrame(p, animId, animVar, frame);
				if (animHolds[animVar][frame] == 127) { // 127 ends the animation
					if ((unitFlags[p] & 4) != 0) {
						setFlags(p, 0, -8);
					}
					// The end marker clears the action bit that started the animation, so the next
					// call falls back to a lower-priority animation.
					actionBits[p] &= ~actionMask[p];
					return;
				}
			}
			--frameHold[p];
		}
	}

	private void projectToScreen(Graphics graphics, int index) {
		int spriteLeft = this.screenX[index] - this.frameAnchorX[index];
		int spriteTop = this.screenY[index] - this.frameAnchorY[index];
		if (spriteLeft < 0) {
			int clip = 0;
		}

		if (spriteTop < 0) {
			int clip = 0;
		}

		spriteLeft = this.screenX[index] - 13;
		spriteTop = this.groundScreenY[index] - 6;
		if (spriteLeft < 0) {
			int clip = 0;
		}

		if (spriteTop < 0) {
			int clip = 0;
		}

		// perspective projection of the player's world position
		short z = this.posZ[index];
		// depth must stay non-zero. With posX = 2560 and depth = 100, x = (2560 * 500 / 100 >> 8)
		// + 61 = 111, before screenShiftX.
		int depth = this.cameraDepth - (z >> 8);
		this.screenX[index] = (short) ((this.posX[index] * 500 / depth >> 8) + 61 + this.screenShiftX[index]);
		this.screenY[index] = (short) ((z * 500 / depth - this.posY[index] * 500 / depth >> 8) + this.cameraY);
		// groundScreenY projects height 0 at the same depth; the unit's shadow is drawn there.
		this.groundScreenY[index] = (short) ((z * 500 / depth - 0 / depth >> 8) + this.cameraY);
		z = this.frameCell[index];
		// The anchors follow the current cell so paint can subtract them.
		this.frameAnchorX[index] = this.cellAnchorX[z];
		this.frameAnchorY[index] = this.cellAnchorY[z];
	}

	// 候補を評価値順に並べ替え、難易度に応じた確率で一つ選ぶ
	private int pickShotKeys(int side, int unit, int target, int mode) {
		int count;
		// Candidates are aim key masks: 8208 LEFT|NUM4, 16448 RIGHT|NUM6, 4100 UP|NUM2, 2 NUM1, 8
		// NUM3, 65568 FIRE|NUM5, 128 NUM7, 512 NUM9 and 33024 DOWN|NUM8. Mode 2 offers only the
		// last three, all short shots; mode 1 offers the first six and mode 0 all nine.
		if (mode == 2) {
			candidates[0] = 128;
			candidates[1] = 512;
			candidates[2] = 33024;
			count = 3;
		} else {
			candidates[0] = 8208;
			candidates[1] = 16448;
			candidates[2] = 4100;
			candidates[3] = 2;
			candidates[4] = 8;
			candidates[5] = 65568;
			if (mode == 0) {
				candidates[6] = 128;
				candidates[7] = 512;
				candidates[8] = 33024;
				count = 9;
			} else {
				count = 6;
			}
		}

		for (int idx = 0; idx < count; idx++) {
			// planFire with launchBall 0 only scores a key: the distance from where that shot
			// would land to the nearer opponent. The ball is not moved.
			candidateKeys[idx] = planFire(side, candidates[idx], 1, 0);
		}

		// Insertion sort ascending by that distance, so the last entry lands farthest from both
		// opponents.
		for (int idx = 1; idx < count; idx++) {
			int cand = candidates[idx];
			int key = candidateKeys[idx];
			int pos;
			for (pos = idx - 1; pos >= 0 && candidateKeys[pos] > key; pos--) {
				candidates[pos + 1] = candidates[pos];
				candidateKeys[pos + 1] = candidateKeys[pos];
			}

			candidates[pos + 1] = cand;
			candidateKeys[pos + 1] = key;
		}

		// The roll picks a band. Below low returns the highest-keyed candidate, below high a
		// random middle one, otherwise the lowest-keyed. With matchStage = 1 and aiFlags bit 1
		// clear, low = 15 and high = 50, so rolls 0-14, 15-49 and 50-99 fall in the three bands.
		int low = (aiFlags & 1) == 0 ? 0 : 20;
		int roll = (random.nextInt() >>> 1) % 100;
		int high;
		if (side == 1) {
			low += this.hitOffsets[this.matchStage];
			high = low + this.hitSpreads[this.matchStage];
		} else {
			low += 15;
			high = low + 30;
		}
		// Mode 2 forces the first band, which always takes the farthest landing.
		if (mode == 2) { roll = -1; }
		int pick;
		if (roll < low) {
			pick = count - 1;
		} else if (roll < high) {
			// The middle band keeps entries 1 to count - 2 whose distance is at least 1024 below
			// the best and picks one at random. When none is kept it falls back to entry 0, the
			// nearest.
			int cap = candidateKeys[count - 1] - 1024;
			int n = 1;
			count--;
			for (int k = 1; k < count; k++) {
				if (candidateKeys[k] <= cap) {
					candidates[n] = candidates[k];
					n++;
				}
			}
			pick = (n > 1) ? ((random.nextInt() >>> 1) % (n - 1) + 1) : 0;
		} else {
			pick = 0;
		}
		return candidates[pick];
	}

	/**
	 * This only acts while sidePhase[side] <= 2. Example with ballTargetX at -2000: the unit with the larger
	 * x goes to 8752 and the other to -5584, keeping them 14336 apart.
	 */
	private void placeInFormation(int side, int unit, int other) {
		if (sidePhase[side] <= 2) {
			int formationX;
			// When the other side is in phase 5, only units with role 0 move, to x positions
			// chosen around ballTargetX. Otherwise each unit takes the x half its partner does not
			// stand in.
			if (sidePhase[side ^ 1] == 5) {
				if (unitRoles[unit] != 0) {
					return;
				}

				if (ballTargetX < -7168) {
					formationX = posX[unit] >= posX[other] ? 1792 : -8960;
				} else if (ballTargetX > 7168) {
					formationX = posX[unit] <= posX[other] ? -1792 : 8960;
				} else if (ballTargetX < 0) {
					formationX = (posX[unit] >= posX[other]) ? (ballTargetX + 10752) : (ballTargetX - 3584);
				} else {
					formationX = (posX[unit] >= posX[other]) ? (ballTargetX + 3584) : (ballTargetX - 10752);
				}
			} else {
				formationX = (posX[other] < 0) ? 7168 : -7168;
			}

			setAnchorX(unit, formationX);
			// Depth 5184 is the same line placeSide uses for the unit that is not serving.
			if (side == 0) {
				if (posZ[unit] != 5184) {
					setAnchorZ(unit, 5184);
				}
			} else if (posZ[unit] != -5184) {
				setAnchorZ(unit, -5184);
			}
		}
	}

	// モーションの選択と移動
	private void takeTurn(int side) {
		if (side == 0) {
			switch (sidePhase[side]) {
			case 2:
			case 3:
				// Key 0 (bit 1 of keysJustPressed) flips twoTouchReturn on every side-0 turn in
				// states 2 and 3. twoTouchReturn later chooses action 2 over action 1.
				if ((keysJustPressed & 1) != 0) {
					twoTouchReturn[side] ^= 1;
				}
				break;
			}
		}

		// unit is the side's active unit. The action codes set below are: 1 pass to partner, 2 set
		// for a spike, 3 and 5 block returns, 4 block deflection, 6 straight return over the net,
		// 7 lost block.
		byte unit = currentUnit[side];
		int opp = side ^ 1;
		byte outOfReach = 0;
		byte action = 0;
		switch (sidePhase[side]) {
		case 0:
			// Phase 0: the server holds the ball 1024 above itself, 128 toward the net, with no
			// gravity. Flag 2 stops it walking and role 1 marks it as server.
			setFlags(unit, 2, 65535);
			setBallState(posX[unit], posY[unit] + 1024, posZ[unit] + (side != 0 ? 128 : -128));
			setGravity(0, 0);
			setRole(unit, 1);
			break;

		case 3:
			byte neighbor;
			switch (unit) {
			case 0: neighbor = 1; break;
			case 1: neighbor = 0; break;
			case 2: neighbor = 3; break;
			default: neighbor = 2; break;
			}

			// neighbor ends up as the unit farther from the net, so the two passes below test the
			// nearer unit first, then the farther one.
			if (side == 0) {
				if (posZ[unit] > posZ[neighbor]) {
					neighbor = unit;
				}
			} else if (posZ[unit] < posZ[neighbor]) {
				neighbor = unit;
			}

			for (int pass = 0; pass < 2; pass++) {
				switch (neighbor) {
				case 0: neighbor = 1; break;
				case 1: neighbor = 0; break;
				case 2: neighbor = 3; break;
				default: neighbor = 2; break;
				}

				if (unitRoles[neighbor] == 7) {
					// A blocker (role 7) uses box type 6. Any touch moves the ball back to the
					// contact point first.
					hitBoxType[neighbor] = 6;
					int hit = tryHitPlayer(neighbor, 0);
					if (hit != 0) { restoreBall(); }
					// Code 1 deflects the ball (action 4).
					if (hit == 1) {
						action = 4;
						unit = neighbor;
						break;
					} else if (hit == 2 || hit == 3 || hit == 4) {
						// teams indexes teamPower, so it must stay 0..5. The table's values
						// 0..4 also index the five-entry specialLaunchSpeeds and specialGravities further down.
						if (teamPower[teams[side]] >= teamPower[teams[opp]] && hit != 4) {
							// The blocking side wins when its teamPower is at least the opponent's
							// and the ball was not a special spike: code 2 gives action 3 and code
							// 3 gives action 5.
							action = (byte)((hit != 2) ? 5 : 3);
						} else {
							// Otherwise the blocker is knocked back (0x800) for idleLimit 5 steps,
							// drifting 96 per tick away from the net. Its partner is sent to the
							// landing point and a hit effect is spawned.
							playSound(5, 1);
							actionBits[neighbor] |= 2048;
							velZ[neighbor] = (short)((side != 0) ? -96 : 96);
							idleLimit[neighbor] = 5;
							setRole(neighbor, 0);
							int nextUnit;
							switch (neighbor) {
							case 0: nextUnit = 1; break;
							case 1: nextUnit = 0; break;
							case 2: nextUnit = 3; break;
							default: nextUnit = 2; break;
							}
							setAnchorX(nextUnit, ballTargetX);
							setAnchorZ(nextUnit, ballTargetZ);
							spawnSprite(4, ballPosX, ballPosY, posZ[neighbor] + (side != 0 ? 64 : -64), 3, false);
							action = 7;
						}

						unit = neighbor;
						break;
					}
				}

				if ((unitFlags[neighbor] & 64) == 0) {
					// A diving unit (128) uses the cell-sized box type 3; any other unit uses the
					// deep type 2 box, whose reach shrinks after the first touch.
					hitBoxType[neighbor] = (byte)(((unitFlags[neighbor] & 128) != 0) ? 3 : 2);
					int hit = tryHitPlayer(neighbor, 0);
					if (hit != 0) { restoreBall(); }
					if (hit >= 1) {
						if (this.specialSpike == 1) {
							// A special spike throws the unit into dive action 0x1000 facing the
							// ball, and action 1 then returns the ball along the special path.
							actionBits[neighbor] |= 4096;
							facing[neighbor] = (byte)isBallAhead(posZ[neighbor]);
							spawnSprite(4, ballPosX, ballPosY, posZ[neighbor] + (side != 0 ? 64 : -64), 3, false);
							action = 1;
						} else {
							if ((unitFlags[neighbor] & 128) == 0) {
								// Codes above 1 show action 0x20 and code 1 shows 0x10. A diving
								// unit keeps its dive animation.
								actionBits[neighbor] |= (hit != 1) ? 32 : 16;
							}

							action = (byte)((this.twoTouchReturn[side] != 0) ? 2 : 1);
						}

						unit = neighbor;
						break;
					}

					// With aiFlags value 8 rolled for this receive, the active unit is given the
					// dive key when the ball will land out of its reach.
					if (unit == neighbor && (aiFlags & 8) != 0 && !hitsNet) {
						outOfReach = isBallOutOfReach(neighbor);
					}
				}
			}

			if (action != 0) {
				// A successful touch narrows reachDepth to 320 for the next box. chooseAction(...,
				// 3) restores 1280.
				reachDepth = 320;
			}
			break;

		case 4:
			// Phase 4 is the partner's touch after a pass; any hit becomes a set (action 2).
			hitBoxType[unit] = (byte)(((unitFlags[unit] & 128) != 0) ? 3 : 4);
			int hit = tryHitPlayer(unit, 0);

			// aiFlags value 16 lets this unit dive for a ball it can't reach.
			if ((aiFlags & 16) != 0) { outOfReach = isBallOutOfReach(unit); }

			if (hit != 0) {
				restoreBall();
				if ((unitFlags[unit] & 128) == 0) {
					actionBits[unit] |= (hit != 1) ? 32 : 16;
				}
				action = 2;
			}
			break;

		case 6:
			// Phase 6 turns any touch into the straight return of action 6.
			hitBoxType[unit] = (byte)(((unitFlags[unit] & 128) != 0) ? 3 : 4);

			if (tryHitPlayer(unit, 0) != 0) {
				restoreBall();
				actionBits[unit] |= 32;
				action = 6;
			}
			break;
		}

		switch (action) {
		case 1:
		case 2:
			// combo counts passes and sets made by the key-driven unit while diving.
			if ((unitFlags[unit] & 128) != 0 && (unitFlags[unit] & 32) != 0) { combo++; }
			break;
		}

		int other;
		switch (unit) {
		case 0: other = 1; break;
		case 1: other = 0; break;
		case 2: other = 3; break;
		default: other = 2; break;
		}

		// Action 1 falls back to 6 when the partner has flag 2048, 4096 or 8192 set, unless specialSpike
		// is 1.
		if (action == 1) {
			if (
				(actionBits[other] & 2048) != 0
					|| (actionBits[other] & 4096) != 0
					|| (actionBits[other] & 8192) != 0
			) {
				if (specialSpike != 1) { action = 6; }
			}
		} else if (action == 2 && !canAct(other) && specialSpike != 1) {
			action = 6;
		}

		if (action != 0) {
			// After any touch the partner becomes the side's active unit.
			currentUnit[side] = (byte)other;
		}

		switch (action) {
		case 1:
			randomizeJitter(side, 4);
			// Action 1: the passer steps back to |z| - 6912 from the net on its own side, at least
			// 3456.
			int dist = (posZ[unit] >= 0) ? posZ[unit] : -posZ[unit];
			dist -= 6912;
			if (dist < 3456) { dist = 3456; }
			if (side == 1) { dist = -dist; }

			setAnchorX(unit, posX[unit]);
			setAnchorZ(unit, dist);

			int tx = posX[other];
			int ty = posZ[other];
			short launchSpeed;
			short shotGravity;
			if (specialSpike == 1) {
				// A special spike is returned to a random point 3584 to 10752 across and 3456 to
				// 6912 deep from the partner, clamped to the side's own court, at a speed set by
				// the opponent's teamPower.
				int jx = (random.nextInt() >>> 1) % 21504 - 10752;
				if ((jx >= 0 ? jx : -jx) < 3584) {
					jx = (jx >= 0) ? 3584 : -3584;
				}
				tx += jx;

				int jy = (random.nextInt() >>> 1) % 13824 - 6912;
				if ((jy >= 0 ? jy : -jy) < 3456) {
					jy = (jy >= 0) ? 3456 : -3456;
				}
				ty += jy;

				if (tx > 14336) {
					tx = 14336;
				} else if (tx < -14336) {
					tx = -14336;
				}

				if (side == 0) {
					if (ty > 13824) {
						ty = 13824;
					} else if (ty < 1728) {
						ty = 1728;
					}
				} else if (ty > -1728) {
					ty = -1728;
				} else if (ty < -13824) {
					ty = -13824;
				}

				byte speedIdx = this.teamPower[this.teams[opp]];
				launchSpeed = this.specialLaunchSpeeds[speedIdx];
				shotGravity = this.specialGravities[speedIdx];
			} else {
				// A normal pass arcs onto the partner with speed 2560 and gravity 384.
				launchSpeed = 2560;
				shotGravity = 384;
			}

			setAnchorX(other, tx);
			setAnchorZ(other, ty);
			setGravity(launchSpeed, shotGravity);
			planTrajectory(anchorX[other], 0, anchorZ[other], 0);

			if ((actionBits[unit] & 32) != 0) {
				facing[unit] = (byte)isBallAhead(posZ[unit]);
				// A touch in the 0x20 pose turns the unit toward the ball and plays effect 4;
				// other touches play effect 3.
				playSound(4, 1);
			} else {
				playSound(3, 1);
			}

			setRole(unit, 0);
			setRole(other, 4);
			chooseAction(side, 4);
			break;

		case 2: {
			// Action 2 sends the partner toward the net and floats the ball there, peaking
			// jumpPeaks + 5632 high, which is the height the partner's jump reaches at its top
			// plus 5632.
			randomizeJitter(side, 0);
			// Example: with the partner at |posZ| 10000, jumpType becomes 1 and tx = 2832 is
			// raised to 7168, so ty = 7104. jumpType indexes jumpPeaks.
			dist = (posZ[other] >= 0) ? posZ[other] : -posZ[other];

			int minDist;
			if (dist <= 6912) {
				jumpType[side] = 0;
				minDist = 1728;
			} else {
				jumpType[side] = 1;
				minDist = 7168;
			}

			tx = dist - 7168;
			if (tx < minDist) { tx = minDist; }

			ty = tx - 64;
			if (side == 1) {
				tx = -tx;
				ty = -ty;
			}

			setAnchorX(other, posX[other]);
			setAnchorZ(other, tx);
			setGravity(896, 112);
			planTrajectory(anchorX[other], jumpPeaks[jumpType[side]] + 5632, ty, 1);

			if ((actionBits[unit] & 32) != 0) {
				facing[unit] = (byte)classifyRelativeSide(posX[unit], posZ[unit], ballTargetX, ballTargetZ, 96);
				playSound(4, 1);
			} else {
				playSound(3, 1);
			}

			setRole(unit, 0);
			setRole(other, 5);
			// controlMode 1 makes setTarget pass the computed keys even to the key-driven unit, so
			// a player's spiker is walked to its anchor until take-off sets the mode back to 0.
			controlMode[other] = 1;

			chooseAction(side, 5);
			break;
		}

		case 3: {
			playSound(5, 1);
			// A won block returns the ball with the short shot that lands farthest from the
			// opponents.
			int fireAngle = pickShotKeys(side, unit, other, 2);

			setGravity(896, 384);
			// launchBall 1 plans the real path and marks a net fault if the arc is too low at z =
			// 0.
			planFire(side, fireAngle, 0, 1);
			setRole(unit, 0);
			setRole(other, 0);
			chooseAction(side, 2);

			this.receivingSide = (byte)opp;
			break;
		}

		case 4:
			playSound(5, 1);
			// The deflection goes 7168 across the court, away from the side of the blocker the
			// ball was on.
			if (ballPosX < posX[unit]) {
				tx = ballPosX - 7168;
			} else {
				tx = ballPosX + 7168;
			}

			if (tx > 14336) {
				tx = 14336;
			} else if (tx < -14336) {
				tx = -14336;
			}

			int dirSide;
			if ((random.nextInt() >>> 1) % 2 == 0) {
				dirSide = (side != 0) ? 1 : 0;
				// 62080 goes through planTrajectory's short cast, so the ball lands at z -3456.
				// dirSide 1 marks a ball that stays on the blocking side, which then plays it as a
				// pass target.
				ty = 62080;
			} else {
				dirSide = (side != 1) ? 1 : 0;
				ty = 3456;
			}

			setGravity(1024, 256);
			planTrajectory(tx, 0, ty, 0);

			if (dirSide == 0) {
				chooseAction(side, 2);
				this.receivingSide = (byte)opp;
			} else {
				setAnchorX(other, tx);
				setAnchorZ(other, ty);
				setRole(unit, 0);
				setRole(other, 4);
				chooseAction(side, 4);
			}
			break;

		case 5:
			playSound(5, 1);

			dist = approxDistance(ballStepX, ballStepZ, 0, 0);
			int sx;
			int sy;
			if (dist == 0) {
				sx = 0;
				sy = 0;
			} else {
				// Each component is scaled so the direction's length is about 256, and times 32
				// about 8192. If approxDistance returns 500 for ballStepX 300 and ballStepZ 400, sx = 153
				// and sy = 204, giving offsets of 4896 and 6528. The zero check avoids dividing by
				// zero.
				sx = (ballStepX << 8) / dist;
				sy = (ballStepZ << 8) / dist;
			}

			tx = ballPosX + sx * 32;
			ty = ballPosZ + sy * 32;

			if (tx > 14336) {
				tx = 14336;
			} else if (tx < -14336) {
				tx = -14336;
			}

			if (ty > 13824) {
				ty = 13824;
			} else if (ty < -13824) {
				ty = -13824;
			}

			setGravity(1024, 384);
			planTrajectory(tx, 0, ty, 0);
			setAnchorX(other, tx);
			setAnchorZ(other, ty);
			setRole(unit, 0);
			setRole(other, 4);
			chooseAction(side, 4);
			break;

		case 6:
			playSound(4, 1);

			setGravity(2560, 384);
			// 60352 is -5184 after the short cast, so side 0 returns to z -5184 and side 1 to
			// 5184, straight across from the unit.
			ty = (side != 0) ? 5184 : 60352;
			planTrajectory(posX[unit], 0, ty, 0);

			if ((unitFlags[unit] & 128) == 0) {
				facing[unit] = (byte)((side != 0) ? 1 : 0);
			}

			setRole(unit, 0);
			setRole(other, 0);
			chooseAction(side, 2);

			receivingSide = (byte)opp;
			break;
		}

		// Both units take up formation again before the AI keys are chosen.
		placeInFormation(side, unit, other);
		placeInFormation(side, other, unit);
		int arcA = 0;
		int arcB = 0;
		switch (this.sidePhase[side]) {
		// arcA is the action key mask given to the active unit: 65568 (FIRE|NUM5) in phase 0 and
		// for a dive. arcB, for the partner, stays 0.
		case 0: arcA = 65568; break;

		case 1:
			hitBoxType[unit] = 1;
			// A CPU server aims with pickShotKeys once the tossed ball is inside its type 1 box.
			if ((unitFlags[unit] & 32) == 0 && tryHitPlayer(unit, 0) != 0) { arcA = pickShotKeys(side, unit, other, 0); }
			break;

		case 3:
		case 4:
			if (outOfReach != 0) { arcA = 65568; }
			break;

		case 5:
			hitBoxType[unit] = 5;
			// With aiFlags bit 1 set this only acts at spikeReachTicks 3, otherwise only at 2. Any other
			// count leaves arcA at 0.
			if ((unitFlags[unit] & 32) == 0 && spikeReachTicks > 0 && unitRoles[unit] == 6) {
				if ((aiFlags & 1) != 0) {
					if (spikeReachTicks != 3) { break; }
				} else {
					if (spikeReachTicks != 2) { break; }
					// With aiFlags value 1 clear and value 2 set, a spiker with an airborne
					// blocker within 2560 in x picks one of the three short shots at random
					// instead of the ranked choice.
					if ((aiFlags & 2) != 0) {
						int sideA;
						int sideB;
						if (side == 0) {
							sideA = 2;
							sideB = 3;
						} else {
							sideA = 0;
							sideB = 1;
						}

						boolean blocked = false;
						if (
							unitRoles[sideA] == 7
								&& posX[sideA] >= posX[unit] - 2560
								&& posX[sideA] <= posX[unit] + 2560
						) {
							blocked = true;
						}

						if (
							unitRoles[sideB] == 7
								&& posX[sideB] >= posX[unit] - 2560
								&& posX[sideB] <= posX[unit] + 2560
						) {
							blocked = true;
						}
						if (blocked) {
							switch ((random.nextInt() >>> 1) % 3) {
							case 0:
								arcA = 128;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;

							case 1:
								arcA = 512;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;

							default:
								arcA = 33024;
								setTarget(unit, computeDirectionBits(unit), arcA);
								setTarget(other, computeDirectionBits(other), arcB);
								return;
							}
						}
					}
				}

				arcA = pickShotKeys(side, unit, other, 1);
			}
			break;
		}

		// Final keys for both units. setTarget keeps a key-driven unit on the player's keys.
		setTarget(unit, computeDirectionBits(unit), arcA);
		setTarget(other, computeDirectionBits(other), arcB);
	}

	// Enters a rally phase for one side. Phase 3 also picks the receiver: the unit nearer the
	// landing point, unless it cannot act.
	private void chooseAction(int side, int phase) {
		sidePhase[side] = (byte) phase;
		if (phase == 3) {
			int u = side << 1;
			// u becomes the unit that can act and is nearer the landing point. If neither can act,
			// u + 1 is taken.
			if (!canAct(u) || canAct(u + 1) && approxDistance(posX[u + 1], posZ[u + 1], ballTargetX, ballTargetZ)
					< approxDistance(posX[u], posZ[u], ballTargetX, ballTargetZ)) {
				u++;
			}
			currentUnit[side] = (byte) u;
			setAnchorX(u, ballTargetX);
			setAnchorZ(u, ballTargetZ);
			// Role 2 marks the receiver, whose anchor moves to the predicted landing point.
			setRole(u, 2);
			reachDepth = 1280;
			randomizeJitter(side, 3);
		} else if (phase == 5) {
			// A new set phase restarts the spiker's in-reach count.
			spikeReachTicks = 0;
			randomizeJitter(side, 1);
		}
	}

	// Moves one unit by its move keys and carries out its action keys: toss, serve, spike
	// take-off and hit, block, dive.
	private void stepUnit(int unit) {
		int side = unit >> 1, keys = actionKeys[unit], r = unitRoles[unit], f = unitFlags[unit];
		if ((f & 64) != 0) {
			// airborne or frozen; a spiker counts the ticks the ball is in reach
			posX[unit] += velX[unit];
			posZ[unit] += velZ[unit];
			posY[unit] += velY[unit];
			velY[unit] -= 256;
			airTicks[unit]++;
			actionBits[unit] &= ~2;
			// Only an airborne spiker (role 6) counts consecutive ticks with the ball inside its
			// box; any miss resets the count.
			if (r == 6) {
				spikeReachTicks = (byte) (tryHitPlayer(unit, 0) != 0 ? spikeReachTicks + 1 : 0);
			}
		} else if ((f & 128) != 0) {
			// dive: slide to a stop, free again when the dive animation ends
			posX[unit] += velX[unit];
			posZ[unit] += velZ[unit];
			// Halving each tick stops a 2560 dive in about a dozen ticks. The dive ends when its
			// animation clears 0x1000.
			velX[unit] /= 2;
			velZ[unit] /= 2;
			if ((actionBits[unit] & 0x1000) == 0) {
				setFlags(unit, 0, -129);
				velX[unit] = velZ[unit] = 0;
			}
			return;
		} else {
			// walk; lock bit 2 and the server stay put, a unit led by its anchor stops on it
			int sp = runSpeeds[teamSpeed[teams[side]]], m = moveKeys[unit], dx = 0, dz = 0;
			boolean free = controlMode[unit] != 2 && canAct(unit);
			if (free && (f & 2) == 0 && r != 1) {
				// The masks match the help text's keys: 0x2092 is LEFT or NUM1, NUM4, NUM7; 0x4248
				// RIGHT or NUM3, NUM6, NUM9; 0x100E UP or NUM1, NUM2, NUM3; 0x8380 DOWN or NUM7,
				// NUM8, NUM9.
				dx = (m & 0x2092) != 0 ? -sp : (m & 0x4248) != 0 ? sp : 0;
				dz = (m & 0x100E) != 0 ? -sp : (m & 0x8380) != 0 ? sp : 0;
				if ((f & 32) == 0 || controlMode[unit] == 1) {
					int ax = anchorX[unit] - posX[unit], az = anchorZ[unit] - posZ[unit];
					// An AI unit, or one in controlMode 1, never overshoots its anchor: each axis
					// step is cut to the distance left.
					if (ax * ax < dx * dx) {
						dx = ax;
					}
					if (az * az < dz * dz) {
						dz = az;
					}
				}
			}
			posX[unit] += dx;
			posZ[unit] += dz;
			velX[unit] = (short) dx;
			velZ[unit] = (short) dz;
			if ((dx | dz) == 0) {
				actionBits[unit] &= ~2;
				// Standing still re-arms runDelay, so the next move starts with the start-up walk
				// again.
				runDelay[unit] = 10;
			} else {
				actionBits[unit] |= 2;
				if (runDelay[unit] > 0) {
					runDelay[unit]--;
				}
			}
			// lock bit 1: no actions
			if (!free || (f & 1) != 0) {
				return;
			}
			if (r == 1 && sidePhase[side] == 0) {
				// toss: the CPU waits out its serve delay, the player has 8 s
				if ((f & 32) == 0 ? cpuServeDelay-- <= 0 : (keys & 0x10020) != 0 || ++serveWait > 80) {
					// The toss plans an arc that peaks at height 8192 over the server and moves
					// the side to phase 1, where the serve can be hit.
					setGravity(1792, 256);
					planTrajectory(ballPosX, 8192, ballPosZ, 1);
					actionBits[unit] |= 8;
					chooseAction(side, 1);
				}
			} else if (r == 5 && sidePhase[side] == 5
					&& ballStepsTotal - ballStepsDone <= jumpSteps[jumpType[side]]) {
				// spike take-off: at the top together with the set, one ball step past it
				startJump(unit, ballTargetX + ballStepX, ballTargetZ + ballStepZ, jumpType[side]);
				setRole(unit, 6);
				actionBits[unit] |= 0x40;
				controlMode[unit] = 0;
			} else if ((keys & 0x10020) != 0 && sidePhase[side ^ 1] == 5 && isFarFromNet(unit) == 0) {
				// block jump at the net
				startJump(unit, posX[unit], side == 0 ? 1728 : -1728, 0);
				// Role 7 makes takeTurn test this unit with block box type 6 while it is in the
				// air.
				setRole(unit, 7);
				actionBits[unit] |= 0x400;
			} else if ((keys & 0x10020) != 0 && sidePhase[side] > 2 && sidePhase[side] != 5) {
				// dive toward the landing point
				setPlayerVelocity(unit, ballTargetX, ballTargetZ);
				// The 0x1000 dive also blocks canAct until its animation ends.
				actionBits[unit] |= 0x1000;
				facing[unit] = (byte) isBallAhead(posZ[unit]);
			}
		}
		// 0x1F3FE covers NUM1 to NUM9 plus the arrows and FIRE, but not NUM0, which toggles
		// twoTouchReturn instead.
		if ((keys & 0x1F3FE) != 0 && (r == 1 ? sidePhase[side] == 1 : r == 6 && sidePhase[side] == 5)
				&& tryHitPlayer(unit, 0) != 0) {
			// serve (a lob) or spike (straight down at the team's power), aimed by the keys
			restoreBall();
			if (r == 1) {
				setGravity(2560, 384);
			} else {
				// A spike has no gravity, so planTrajectory makes it a straight drop at
				// spikeSpeeds[teamPower] units per step.
				setGravity(spikeSpeeds[teamPower[teams[side]]], 0);
			}
			planFire(side, keys, 0, 1);
			if (r == 6 && airTicks[unit] == jumpSteps[jumpType[side]]) {
				// hit at the top of the jump: special spike
				specialSpike = 1;
				if (side == 0) {
					// attackPower, saved in saveData[7], counts special spikes by side 0.
					attackPower++;
				}
			}
			playSound(r == 1 ? 5 : 2, 1);
			// The swing replaces the jump action 0x40 with 0x80, and both units of the side lose
			// their roles.
			actionBits[unit] = actionBits[unit] & ~0x40 | 0x80;
			setRole(unit, 0);
			setRole(unit ^ 1, 0);
			chooseAction(side, 2);
			receivingSide = (byte) (side ^ 1);
		}
	}

	// Target of a shot: left/centre/right by the aim keys, deep (up), middle or short (down) in
	// the opposing court. Returns the distance from the target to the nearer opponent; a nonzero
	// launchBall also launches the ball with the gravity already set and marks a net fault.
	private int planFire(int side, int keyMask, int a, int launchBall) {
		// x is the side offset for this team's skill, 3584 to 10752. o is the first unit of the
		// opposing side.
		int x = shotSideX[teamSkill[teams[side]]], o = (side ^ 1) << 1;
		int tx = (keyMask & 0x2092) != 0 ? -x : (keyMask & 0x4248) != 0 ? x : 0;
		// The default 8640 is mid-court. E.g. side 1 with NUM9 aims at (shotSideX, 3456), close to
		// the net on side 0's half.
		int tz = (keyMask & 0x100E) != 0 ? 12096 : (keyMask & 0x8380) != 0 ? 3456 : 8640;
		if (side == 0) {
			tz = -tz;
		}
		if (launchBall != 0) {
			planTrajectory(tx, 0, tz, 0);
			if ((ballPosZ ^ tz) < 0) {
				// height n steps on, where the path crosses z = 0; the net top is 6144
				int n = (Math.abs(ballPosZ) - 1) / Math.abs(ballStepZ) + 1;
				int g = gravityStep < 0 ? 0 : gravityStep;
				// E.g. from z 13696 with ballStepZ -1600, n = 13695 / 1600 + 1 = 9 steps, and the
				// height there is ballPosY + 9 * ballVelY - g * 36.
				hitsNet = ballPosY + n * ballVelY - g * n * (n - 1) / 2 < 6144;
			}
		}
		// The score used by pickShotKeys: the distance from the aim point to the nearer opposing
		// unit.
		return Math.min(approxDistance(tx, tz, posX[o], posZ[o]),
				approxDistance(tx, tz, posX[o + 1], posZ[o + 1]));
	}

	// Rolls aiFlags bit n for the coming phase: side 1 by stage, the player's partner at 50%.
	private void randomizeJitter(int side, int n) {
		// E.g. side 1 in stage 2 sets the bit 80% of the time; side 0 always uses thresholds[1],
		// 50%.
		if ((random.nextInt() >>> 1) % 100 < thresholds[side == 1 ? matchStage : 1]) {
			aiFlags |= 1 << n;
		} else {
			aiFlags &= ~(1 << n);
		}
	}

	// Match start for one side: no points, unit 0 or 2 serves first, two-touch return off.
	private void resetUnit(int side) {
		sideScores[side] = 0;
		servingUnit[side] = currentUnit[side] = (byte) (side << 1);
		twoTouchReturn[side] = 0;
	}

	// Round start: the server on the baseline with the ball in hand, the other units in
	// placeInFormation's formation.
	private void placeSide(int side) {
		// s is +1 for side 0 and -1 for side 1, so side 0 lines up at positive z.
		int s = 1 - (side << 1), u = side << 1;
		if (sidePhase[side] == 0) {
			u = currentUnit[side];
			// The server stands on the baseline at z ±13824 and x 7168, with the ball 1024 high
			// and 128 nearer the net.
			setPlayerPosition(u, 7168, 0, s * 13824);
			setBallState(7168, 1024, s * 13696);
		} else {
			setPlayerPosition(u, 7168, 0, s * 5184);
		}
		// The other unit (u ^ 1) always takes x -7168 at depth 5184. When the side is not serving,
		// unit u stands at x 7168 on the same line.
		setPlayerPosition(u ^ 1, -7168, 0, s * 5184);
	}

	// スプライトの生成
	private void spawnSprite(int kind, int x, int y, int z, int sequence, boolean keepFree) {
		// Positions are stored as shorts, so spawns beyond ±30000 in x or z are dropped.
		if (x < -30000 || x > 30000 || z < -30000 || z > 30000) { return; }
		// Slots 0..lastSpriteSlot form a ring searched from nextSpriteSlot, and spriteFree true marks a free
		// slot. When the ring is full the spawn is dropped.
		int slot = nextSpriteSlot;
		while (!spriteFree[slot]) {
			slot++;
			if (slot > lastSpriteSlot) { slot = 0; }
			if (slot == nextSpriteSlot) { return; }
		}

		spriteX[slot] = (short)x;
		spriteY[slot] = (short)y;
		spriteZ[slot] = (short)z;
		spriteKinds[slot] = (byte)kind;
		// keepFree true leaves the slot marked free while the sprite plays, so the next spawn may
		// take it. The special spike trail spawns this way every step.
		spriteFree[slot] = keepFree;
		resetSprite(slot, sequence);

		// The next search starts after this slot and wraps after lastSpriteSlot.
		nextSpriteSlot = (byte)(slot + 1);
		if (nextSpriteSlot > lastSpriteSlot) { nextSpriteSlot = 0; }
	}

	// スプライトの消去（-1 で全消去）
	private void removeSprite(int index) {
		// -1 clears every slot; any other index frees just that slot.
		if (index == -1) {
			for (int idx = lastSpriteSlot; idx >= 0; idx--) {
				spriteKinds[idx] = 0;
				spriteFree[idx] = true;
			}
		} else {
			computeSpriteOffset(index);
			spriteKinds[index] = 0;
			spriteFree[index] = true;
		}
	}

	private void resetSprite(int index, int sequence) {
		spriteSequences[index] = (byte)sequence;
		// Restarting at step 0 loads the sequence's first frame and hold.
		spriteSteps[index] = 0;
		loadSpriteFrame(index, sequence, 0);
	}

	/**
	 * seq picks matching rows of frameSequences (frames) and frameDelays (holds), which must
	 * be the same length. A negative hold is stored as its magnitude, so -3 holds for 3.
	 */
	private void loadSpriteFrame(int index, int seq, int step) {
		byte frame = frameSequences[seq][step];
		spriteFrames[index] = frame;
		spriteHolds[index] = frameDelays[seq][step];
		if (spriteHolds[index] < 0) { spriteHolds[index] = (byte)(- spriteHolds[index]); }
		spriteAnchorX[index] = cellAnchorX[frame];
		spriteAnchorY[index] = (byte)(cellAnchorY[frame] + 1);
	}

	private void updateSprites() {
		for (int idx = lastSpriteSlot; idx >= 0; idx--) {
			// Kind 0 marks an empty slot, and a hold of 127 keeps a sprite on its current frame.
			if (spriteKinds[idx] != 0 && spriteHolds[idx] != 127) {
				if (spriteHolds[idx] == 0) {
					spriteSteps[idx]++;
					byte seq = spriteSequences[idx];
					byte step = spriteSteps[idx];
					// 126 loops back to step 0; 127 ends the sequence and frees the slot.
					if (frameDelays[seq][step] == 126) {
						spriteSteps[idx] = 0;
						step = 0;
					}
					loadSpriteFrame(idx, seq, step);
					if (frameDelays[seq][step] == 127) {
						removeSprite(idx);
						continue;
					}
				}

				// The hold counts down once per tick, and the step advances when it reaches 0.
				spriteHolds[idx]--;
			}
		}
	}

	// スプライト座標計算
	private void computeSpriteOffset(int index) {
		int dx = spriteScreenX[index] - spriteAnchorX[index];
		int dy = spriteScreenY[index] - spriteAnchorY[index];
		if (dx < 0) { int pad = 0; }
		if (dy < 0) { int pad = 0; }
	}

	private void drawEntity(Graphics graphics, int index) {
		if (spriteKinds[index] == 0) { return; }
		drawSprite(graphics, spriteFrames[index], spriteScreenX[index] - spriteAnchorX[index], spriteScreenY[index] - spriteAnchorY[index]);
	}

	private void updateWanderers() {
		for (int idx = lastSpriteSlot; idx >= 0; idx--) {
			// Kind 5 alternates between idling, counted by wanderIdleTicks, and moving, counted by
			// wanderMoveTicks.
			if (spriteKinds[idx] == 5) {
				// The wander fields are single values, so every kind 5 sprite would share one
				// timer and step; only one is spawned, when play begins.
				if (wanderIdleTicks > 0) {
					wanderIdleTicks--;

					if (wanderIdleTicks == 0) {
						// A move lasts 24, 29, 34 or 39 ticks at ±128 per tick in x, and the
						// direction is reversed if the whole move would leave ±14336.
						wanderMoveTicks = (byte)(24 + 5 * ((random.nextInt() >>> 1) % 4));
						wanderStepX = (short)((random.nextInt() >>> 1) % 2 != 0 ? -128 : 128);

						int nx = spriteX[idx] + wanderStepX * wanderMoveTicks;
						if (nx > 14336 || nx < -14336) { wanderStepX = (short)(- wanderStepX); }

						switch ((random.nextInt() >>> 1) % 3) {
						// z drifts 16 to 63 per tick either way, or not at all, and is reversed if
						// the move would leave -15360 to 14848.
						case 0: wanderStepZ = (short)(16 + (random.nextInt() >>> 1) % 48); break;
						case 1: wanderStepZ = (short)(-(16 + (random.nextInt() >>> 1) % 48)); break;
						default: wanderStepZ = 0; break;
						}

						int ny = spriteZ[idx] + wanderStepZ * wanderMoveTicks;
						if (ny > 14848 || ny < -15360) { wanderStepZ = (short)(- wanderStepZ); }

						// Rows 6/7 and 8/9 are idle/looping pairs. A wanderSequence of 6 or more
						// switches to the pair matching the x direction, and wanderSequence + 1 selects
						// the looping row.
						if (this.wanderSequence >= 6) {
							this.wanderSequence = (byte)((wanderStepX >= 0) ? 8 : 6);
						}

						resetSprite(idx, wanderSequence + 1);
					}
				} else if (wanderMoveTicks > 0) {
					wanderMoveTicks--;
				} else {
					wanderStepX = 0;
					wanderStepZ = 0;
					resetSprite(idx, wanderSequence);
					// Between moves the sprite idles 20 to 39 ticks on its idle row.
					wanderIdleTicks = (byte)(20 + (random.nextInt() >>> 1) % 20);
				}

				spriteX[idx] += wanderStepX;
				spriteZ[idx] += wanderStepZ;
			}
		}
	}

    /** Releases the match data and returns to the title screen. */
    private void returnToTitle() {
        // Drops every per-unit and sprite array. A new match reallocates them in the request
        // handler, so nothing may read them before that.
        spriteKinds = null;
        spriteSequences = null;
        spriteSteps = null;
        spriteFrames = null;
        spriteHolds = null;
        spriteX = null;
        spriteY = null;
        spriteZ = null;
        spriteScreenX = null;
        spriteScreenY = null;
        spriteAnchorX = null;
        spriteAnchorY = null;
        spriteFree = null;
        posX = null;
        posY = null;
        posZ = null;
        velX = null;
        velY = null;
        velZ = null;
        prevVelocityX = null;
        anchorX = null;
        anchorZ = null;
        serveCount = null;
        mobX = null;
        currentAnim = null;
        currentHolds = null;
        currentAnimStep = null;
        frameCell = null;
        frameHold = null;
        actionBits = null;
        actionMask = null;
        unitRoles = null;
        moveKeys = null;
        actionKeys = null;
        screenX = null;
        screenY = null;
        frameAnchorX = null;
        frameAnchorY = null;
        screenShiftX = null;
        groundScreenY = null;
        idleCountdown = null;
        idlePlayTicks = null;
        idleAnim = null;
        idleHolds = null;
        facing = null;
        controlMode = null;
        attackPhase = null;
        runDelay = null;
        idleLimit = null;
        hitBoxType = null;
        airTicks = null;
        delayTimer = null;
        System.gc();
        setScreenMode(1);
        setSoftKeys(labelStart, labelMenu);
        // The title background replaces bgImage, and track 14 starts unless the app is in the
        // background.
        bgImage = loadImageFromPath("title.png");
        if (!inBackground) {
            playMusic(14);
            inBackground = false;
        }
        // matchStage resets so the next run starts from the first stage.
        matchStage = 0;
        setScreenMode(2);
        animStep = 0;
        System.gc();
    }

    /** Picks four distinct values out of six, never repeating the one in teams[0]. */
    private void pickOpponents() {
        int count = 0;
        int attempts = 0;
        // usedMask has one bit per team. teams[0]'s bit is set first, so the player's team is
        // never an opponent.
        int usedMask = 1 << teams[0];
        while (count != 4) {
            int pick = (random.nextInt() >>> 1) % 6;
            if ((usedMask & 1 << pick) != 0) {
                // After five collisions in a row the code falls back to a scan. With six teams and
                // one excluded, a free value always remains for each of the four picks.
                if (++attempts < 5) {
                    continue;
                }
                // after several collisions take the first free value
                for (pick = 0; pick < 6 && (usedMask & 1 << pick) != 0; pick++) {}
            }
            usedMask |= 1 << pick;
            attempts = 0;
            opponents[count] = (byte) pick;
            count++;
        }
        // teams[1] takes the first opponent; startGame reloads it from opponents[matchStage].
        teams[1] = opponents[0];
        refreshSelection();
    }

    private void startGame() {
        setScreenMode(1);
        setSoftKeys(labelOk, centerSoftLabel);
        // teams[1] becomes the opponent of the current stage.
        teams[1] = opponents[matchStage];
        if ((dirtyFlags & 8) != 0) {
            if (matchStage != 0) {}
            loadProgress = 0;
            // gameState is switched to 24 only while the two players are recoloured, then restored. Bit
            // 8 of dirtyFlags is cleared so this runs once.
            savedGameState = gameState;
            gameState = STATE_LOADING_PLAYERS;
            recolorBody(bodyCellStart[0], bodyCellCount, teams[0] + 0);
            recolorBody(bodyCellStart[2], bodyCellCount, teams[1] + 0);
            gameState = savedGameState;
            dirtyFlags &= 0xf7;
        }
        System.gc();
        needsRedraw = true;
        playMusic(1);
        // 15 marks this stage's result as not played; finishMatch replaces it with the score.
        saveData[3 + matchStage] = 15;
        // The three counts continue from saveData, where the results screen stores them after each
        // match.
        attackPower = saveData[7];
        defense = saveData[8];
        combo = saveData[9];
        refreshPlayers();
        // Value 0x20 freezes facing until resetRound clears it.
        aiFlags |= 0x20;
        setScreenMode(4);
        frameCounter = 0;
        System.gc();
        // The opponents' animations are stepped once so the versus screen shows them posed.
        updatePlayerAnimation(2);
        updatePlayerAnimation(3);
    }

    private void resetRound() {
        refreshPlayers();
        int side0Phase;
        int side1Phase;
        // servingSide picks which side serves: phase 0 serves with the ball in hand, 2 waits.
        if (servingSide == 0) {
            side0Phase = 0;
            side1Phase = 2;
        } else {
            side0Phase = 2;
            side1Phase = 0;
        }
        chooseAction(0, side0Phase);
        chooseAction(1, side1Phase);
        placeSide(0);
        placeSide(1);
        // 2 means no side is waiting to receive; a hit over the net sets it to the other side.
        receivingSide = 2;
        // 15 ticks pass before play starts, counted down in playPhase 0.
        frameCounter = 15;
        spikeReachTicks = 0;
        serveWait = 0;
        // The CPU server waits 10 ticks before tossing.
        cpuServeDelay = 10;
        // 0xc4 keeps value 4 (match point) and values 64 and 128. It clears the rolled AI values
        // 1, 2, 8 and 16 and the facing freeze 0x20.
        aiFlags &= 0xc4;
    }

    /** Draws the score dialog for dialog types 3 and 4. */
    private void drawScoreDialog(Graphics graphics) {
        switch (playPhase) {
            case 3:
            case 4:
                {
                    if (!screenChanged) {
                        return;
                    }
                    textColor = 16777215;
                    shadowColor = 0;
                    int separatorWidth = font.stringWidth(textTable[35]);
                    // Two text rows plus 6; with lineHeight 13 that is 32, halved to a 16-unit
                    // row.
                    boxHeight = (byte) ((lineHeight << 1) + 6);
                    int rowHeight = boxHeight >> 1;
                    String title;
                    if (playPhase == 4) {
                        title = textTable[9];
                    } else {
                        // Dialog type 3 shows a title only while aiFlags bit 4 is set.
                        title = (aiFlags & 4) == 0 ? null : textTable[10];
                    }
                    // The box is centred on logical row 60 and grows upward by one row when a
                    // title is shown.
                    boxTop = (byte) (60 - rowHeight);
                    int centerX = 60;
                    int rightX = 110;
                    int headerLineY;
                    int bottomLineY;
                    int rowY;
                    if (title != null) {
                        boxTop -= rowHeight;
                        int titleY = boxTop + 2;
                        headerLineY = boxTop + rowHeight;
                        bottomLineY = headerLineY + rowHeight;
                        boxHeight += rowHeight;
                        drawRoundedPanel(10, titleY, 100, boxHeight - 4);
                        graphics.setColor(16777215);
                        // Lines drawn straight on graphics take logical coordinates times
                        // 3/2; for example centerX 60 becomes x = 90.
                        graphics.drawLine(15, headerLineY * 3 / 2, rightX * 3 / 2, headerLineY * 3 / 2);
                        drawShadowedText(title, 8, titleY, 104, true);
                        rowY = titleY + rowHeight;
                    } else {
                        rowY = boxTop + 2;
                        headerLineY = rowY;
                        bottomLineY = boxTop + rowHeight;
                        drawRoundedPanel(10, rowY, 100, boxHeight - 4);
                    }
                    graphics.setColor(16777215);
                    graphics.drawLine(centerX * 3 / 2, headerLineY * 3 / 2, centerX * 3 / 2, bottomLineY * 3 / 2);
                    graphics.drawLine(15, bottomLineY * 3 / 2, rightX * 3 / 2, bottomLineY * 3 / 2);
                    // Row labels for the two sides, then the two scores split by textTable[13];
                    // formatNumber prints the byte scores.
                    drawShadowedText(textTable[11], 8, rowY, 52, true);
                    drawShadowedText(textTable[12], centerX + 8 + 8 + 8, rowY, 52, true);
                    String firstScore = formatNumber(sideScores[0]);
                    String secondScore = formatNumber(sideScores[1]);
                    int scoreY = rowY + (rowHeight - 1);
                    drawShadowedText(firstScore, 32, scoreY, 52, true);
                    drawShadowedText(textTable[13], centerX - (separatorWidth >> 1) + 8 + 8 + 8, scoreY, separatorWidth, true);
                    drawShadowedText(secondScore, centerX, scoreY, 52, true);
                    boxTop++;
                    boxHeight -= 2;
                    return;
                }
            default:
                return;
        }
    }

    private void finishMatch(int result) {
        needsRedraw = true;
        // Result 0 ends a match. The score is packed as own << 4 | opponent into this stage's byte
        // (7-3 gives 0x73), and the score page, resultPage 0, shows with track 3.
        if (result == 0) {
            if (sideScores[0] <= sideScores[1]) {}
            saveData[3 + matchStage] = (byte) (sideScores[0] << 4 | sideScores[1]);
            playMusic(3);
            resultPage = 0;
            cursorMode = 0;
            setScreenMode(4);
            setSoftKeys(labelOk, centerSoftLabel);
        } else {
            // Result 1 comes from the ending and goes straight to the second question page.
            resultPage = 2;
            cursorMode = 2;
            setScreenMode(1);
        }
        bounceOffset = 0;
        // The marker on the score page restarts its bounce with speed 10.
        bounceVelocity = 10;
        cursorPos = 0;
        needsRedraw = true;
        System.gc();
    }

    private void openMenu(int type) {
        resetState();
        menuType = (byte) type;
        menuCursor = 0;
        needsRedraw = true;
        // E.g. lineHeight 13: menuTop = 18 * 3 / 2 = 27, six rows are 78 high, and adding (120 -
        // 27 - 78) >> 1 = 7 gives 34.
        menuTop = (byte) ((5 + lineHeight) * 3 / 2);
        menuItemHeight = (byte) (lineHeight * 6);
        // centre the menu vertically
        menuTop += 120 - menuTop - menuItemHeight >> 1;
        setScreenMode(3);
        setSoftKeys(labelSelect, labelBack);
        System.gc();
    }

    private void refreshScreen() {
        needsRedraw = true;
        System.gc();
    }

    private void updateExtras() {}

    private void drawExtras() {}

    private void refreshSelection() {}

    private void openRecordScreen(int mode) {
        currentText = new String("");
        infoMode = (byte) mode;
        selectedSlot = 0;
        needsRedraw = true;
        recordBoxHeight = (byte) (lineHeight * 6 + 2);
        // E.g. lineHeight 13: the box is 80 high, listTop is (40 >> 1) + 16 = 36 and firstRowY is
        // 36 + ((80 - 65) >> 1) = 43.
        listTop = (byte) ((120 - recordBoxHeight >> 1) + 16);
        firstRowY = (byte) (listTop + (recordBoxHeight - lineHeight * 5 >> 1));
        // charsPerLine is how many CJK-width characters fit in 150 px, e.g. 12 for a 12 px glyph;
        // appendParagraph pads to it.
        charsPerLine = (byte) (150 / font.stringWidth("\u4e00"));
        // Saving (infoMode 0) uses mode 5 and browsing uses mode 3. recordBuffer starts with slot
        // 0's record, record 2.
        setScreenMode(infoMode != 0 ? 3 : 5);
        recordBuffer = loadRecord(2);
        System.gc();
    }

    /** Builds the record text from recordBuffer and sets up its scroll bar. */
    private void buildReport() {
        firstVisibleLine = 0;
        lineCount = 0;
        currentText = "";
        // The first paragraph is the slot's saved month and day, from bytes 1 and 2.
        appendParagraph(new StringBuffer().append(formatNumber(recordBuffer[1])).append(textTable[33]).append(formatNumber(recordBuffer[2])).append(textTable[34]).toString());
        appendParagraph(textTable[59]);
        int lastMask = 0;
        int zeroCount = 0;
        int wonFinal = 0;
        int allMask = 0;
        int entry;
        // Bytes 3 to 6 hold one result per stage in play order, with the own score in the high
        // nibble. 15 ends the list, and 7 is the score a winner reaches.
        for (entry = 0; entry < 4; entry++) {
            byte stageResult = recordBuffer[3 + entry];
            if (stageResult == 15) {
                break;
            }
            lastMask = 0;
            int ownScore = stageResult >> 4 & 0xf;
            int opponentScore = stageResult & 0xf;
            if (ownScore == 7) {
                // allMask gathers, over all won stages except stage index 3, the band of the
                // opponent's score: 1 for 0, 2 for 1 or 2, 4 for 3 or 4, 8 for more. lastMask
                // holds only the latest decided stage's band, taken from the own score when that
                // stage was lost.
                if (entry == 3) {
                    wonFinal = 1;
                } else if (opponentScore == 0) {
                    allMask |= 1;
                } else if (opponentScore != 1 && opponentScore != 2) {
                    if (opponentScore != 3 && opponentScore != 4) {
                        allMask |= 8;
                    } else {
                        allMask |= 4;
                    }
                } else {
                    allMask |= 2;
                }
                if (opponentScore == 0) {
                    lastMask |= 1;
                } else if (opponentScore != 1 && opponentScore != 2) {
                    if (opponentScore != 3 && opponentScore != 4) {
                        lastMask |= 8;
                    } else {
                        lastMask |= 4;
                    }
                } else {
                    lastMask |= 2;
                }
                if (opponentScore == 0) {
                    zeroCount++;
                }
            } else if (opponentScore == 7) {
                if (ownScore == 0) {
                    lastMask |= 1;
                } else if (ownScore != 1 && ownScore != 2) {
                    if (ownScore != 3 && ownScore != 4) {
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
        // runs with textTable[48].
        switch (--entry) {
            case 0:
                appendParagraph(textTable[60]);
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
                    appendParagraph(textTable[textIndex]);
                    // textTable[49 + entry] names the last stage reached.
                    appendParagraph(textTable[49 + entry]);
                    if (wonFinal == 0) {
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
                        appendParagraph(textTable[resultIndex]);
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
                    appendParagraph(textTable[resultIndex]);
                    // The largest of the three saved counts picks a closing line. When neither of
                    // the first two is strictly largest, textTable[74] is added only if byte 9 is
                    // nonzero.
                    if (recordBuffer[7] > recordBuffer[8] && recordBuffer[7] > recordBuffer[9]) {
                        appendParagraph(textTable[72]);
                    } else if (recordBuffer[8] > recordBuffer[7] && recordBuffer[8] > recordBuffer[9]) {
                        appendParagraph(textTable[73]);
                    } else if (recordBuffer[9] != 0) {
                        appendParagraph(textTable[74]);
                    }
                    if (zeroCount != 3 && zeroCount == 4) {
                        appendParagraph(textTable[76]);
                    }
                    break;
                }
        }
        appendParagraph(textTable[wonFinal != 0 ? 78 : 77]);
        // With lineCount 14 and recordBoxHeight 80: pages is 2, barSpan 10240, barStep 1706 and
        // thumbHeight (10240 - 3412 + 255) >> 8 = 27 units.
        int pages = lineCount / 6;
        if (pages == 0) {
            pages = 1;
        }
        // scroll bar values in 8.8 fixed point
        int barSpan = (recordBoxHeight << 8) / pages;
        int barStep = barSpan / 6;
        thumbHeight = (byte) (barSpan - barStep * (lineCount % 6) + 255 >> 8);
        scrollStep = (short) barStep;
        // The thumb starts at the list top in 8.8 fixed point and moves by scrollStep per line.
        scrollOffset = (short) (listTop << 8);
    }

    /** Appends a paragraph padded with spaces to whole lines. */
    private void appendParagraph(String paragraph) {
        // Pads each paragraph to whole lines so the next one starts on a fresh line. With 10 chars
        // per line, 23 chars get 7 spaces and count as 3 lines. charsPerLine is set by openRecordScreen,
        // which must run first.
        int padding = paragraph.length() % charsPerLine;
        if (padding != 0) {
            padding = charsPerLine - padding;
        }
        for (int pad = 0; pad < padding; pad++) {
            paragraph = new StringBuffer().append(paragraph).append(" ").toString();
        }
        lineCount += paragraph.length() / charsPerLine;
        currentText = new StringBuffer().append(currentText).append(paragraph).toString();
    }

    private void clearText() {
        // Drops the text so it can be collected; paint only reads currentText while infoMode is 2.
        currentText = null;
        System.gc();
    }

    /** Scrolls the message one line down (0) or up; returns 1 if it moved. */
    private byte scrollText(int direction) {
        if (direction == 0) {
            if (firstVisibleLine == lineCount - 6) {
                return 0;
            }
            firstVisibleLine++;
        } else {
            if (firstVisibleLine <= 0) {
                return 0;
            }
            firstVisibleLine--;
        }
        return 1;
    }

    public void begin() {
        startThread();
    }

    protected void startThread() {
        // Only the first call starts a thread. run() never returns, so later calls do nothing.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen, and the game pauses.
     */
    protected void hideNotify() {
        pause();
    }

    public void pause() {
        inBackground = true;
        stopMusic();
        // Key state is cleared so no key stays down across the pause.
        heldKeys = 0;
        pressedKey = 0;
        // Pausing during play opens menu 2 and remembers state 4 in returnState so play can
        // resume.
        if (gameState == 4) {
            openMenu(2);
            gameState = 17;
            returnState = 4;
        }
    }

    public void showNotify() {
        inBackground = false;
        // Only tracks 0 to 3, 13 and 14 are resumed, and only after loading has finished.
        if (gameState > 0 && (lastSoundIndex < 4 || lastSoundIndex == 14 || lastSoundIndex == 13)) {
            playMusic(lastSoundIndex);
        }
    }

    public void exit() {
        // destroyApp and notifyDestroyed end the MIDlet; the sleeps pause this thread before and
        // after.
        sleep(500);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        sleep(5000);
    }

    public GameScreen(Midlet midlet) {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which the
        // input code needs.
        super(false);
        layoutOffsetY = 20;
        textColor = 16777215;
        shadowColor = 0;
        frameTick = -1;
        lastSoundIndex = -1;
        currentTrack = -1;
        cellPoints = null;
        cellOffsetsX = null;
        cellOffsetsY = null;
        cellAnchorX = null;
        cellAnchorY = null;
        graphics = null;
        font = null;
        this.midlet = null;
        // 140 frames: 36 effect images, then two 52-frame body sets at 36 and 88.
        frameImages = new Image[140];
        fileStream = null;
        chunkLength = 0;
        frameCacheLengths = new int[MAX_ITEMS];
        chunkBuffer = null;
        lengthBuffer = new byte[5];
        frameIndex = 0;
        crcTable = new long[256];
        crcTableReady = 0;
        firstSplash = null;
        secondSplash = null;
        loadingBackground = null;
        loadingLogo = null;
        cursorImage = null;
        startMillis = 0L;
        splashTimer = 0;
        // Full-screen mode gives the 176 by 220 area that paint draws on.
        setFullScreenMode(true);
        this.midlet = midlet;
        System.gc();
        // Both menu images load before the thread starts, retrying until they succeed.
        background = loadImageFromPath("menuBg.png");
        backgroundImage = loadImageFromPath("1.png");
        font = null;
        screenChanged = false;
        needsRedraw = false;
        animStep = 0;
        frameCounter = 0;
        cursorPos = 0;
        dirtyFlags = 0;
        aiFlags = 0;
        resetScreenMode();
        buffer = new ByteArrayOutputStream(2048);
        random = new Random();
        for (int i = 0; i < 4; i++) {}
        soundOff = false;
        onSoundOffChanged(soundOff);
        viewShiftX = -2;
        viewShiftY = 20;
        System.gc();
        randomSeed = 20155;
        loadProgress = 0;
        ballFrameIdx = 0;
        animPhase = 0;
        // The thread starts in the first splash; run() sets the same state again.
        gameState = STATE_FIRST_SPLASH;
    }

    public synchronized void handleKeys() {
        // Keys are ignored until dirtyFlags bit 4 is set.
        if ((dirtyFlags & 4) == 0) {
            return;
        }
        // Soft keys are handled here in states up to 10 other than 5 and 6, and in 17. 0x40000 is
        // the right soft key and 0x20000 the left.
        if (gameState != 5 && gameState != 6 && (gameState <= 10 || gameState == 17)) {
            if (gameState != 1 && gameState != 4) {
                if ((heldKeys & 0x40000) != 0) {
                    if (pendingRequest != 0) {
                        return;
                    }
                    if (gameState == 6 && animStep < 3) {
                        return;
                    }
                    if (gameState != 3) {
                        playSound(1, 1);
                    }
                    // pendingRequest -1 ignores further presses of this key until it is cleared.
                    pendingRequest = -1;
                    if (gameState == 17) {
                        playMusic(0);
                    }
                }
            } else {
                if ((gameState == 1 || gameState == 4) && (heldKeys & 0x40000) != 0) {
                    if (pendingRequest != 0) {
                        return;
                    }
                    // On the title or in play, the right soft key opens a menu and records the
                    // state to return to.
                    returnState = gameState;
                    if (gameState == 6 && animStep < 3) {
                        return;
                    }
                    playSound(1, 1);
                    pendingRequest = -1;
                }
                // On the title the left soft key starts a game, as FIRE does in run().
                if (gameState == 1 && (heldKeys & 0x20000) != 0) {
                    playSound(1, 1);
                    pendingRequest = 1;
                    // animStep wraps within 0..15.
                    animStep = (byte) (animStep + 1 & 0xf);
                    screenChanged = true;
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
            fileStream = getClass().getResourceAsStream(path);
            // With count 1 no Image is created; the bytes are left in chunkBuffer for the caller.
            if (count == 1) {
                fileStream.read(lengthBuffer);
                chunkLength = Integer.parseInt(new String(lengthBuffer));
                chunkBuffer = new byte[chunkLength];
                fileStream.read(chunkBuffer);
                return;
            }
            int loaded = 0;
            int slot = first;
            while (loaded < count) {
                fileStream.read(lengthBuffer);
                chunkLength = Integer.parseInt(new String(lengthBuffer));
                chunkBuffer = new byte[chunkLength];
                fileStream.read(chunkBuffer);
                target[slot] = Image.createImage(chunkBuffer, 0, chunkLength);
                if (first == 36) {
                    // keep the raw bytes so the images can be recoloured later
                    frameCacheLengths[loaded] = chunkLength;
                    frameCache[loaded] = new byte[chunkLength];
                    System.arraycopy(chunkBuffer, 0, frameCache[loaded], 0, chunkLength);
                }
                // A second copy goes 52 slots higher; frameImages has 140 entries, so slot must stay
                // below 88.
                target[slot + 52] = Image.createImage(chunkBuffer, 0, chunkLength);
                frameIndex++;
                // Progress keeps counting across calls because frameIndex is never reset here.
                loadProgress = 12 + frameIndex;
                repaint();
                serviceRepaints();
                loaded++;
                slot++;
            }
            chunkBuffer = null;
            fileStream.close();
            fileStream = null;
            System.gc();
        } catch (Exception ignored) {}
    }

    public long crc32(byte[] data, int length) {
        return updateCrc(4294967295L, data, length) ^ 0xffffffffL;
    }

    public long updateCrc(long crc, byte[] data, int length) {
        long value = crc;
        if (crcTableReady == 0) {
            buildCrcTable();
        }
        for (int n = 0; n < length; n++) {
            int index = (int) (value ^ data[n]) & 0xff;
            value = crcTable[index] ^ value >> 8;
        }
        return value;
    }

    public void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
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
        // The result is a signed byte so it compares directly with the signed bytes in chunkBuffer,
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
     * Replaces palette colours in the PNG held in chunkBuffer and rewrites the
     * PLTE chunk's CRC. Only indexed-colour images are changed.
     */
    public void recolorPalette(int[] sourceColors, int[] targetColors) {
        try {
            if (chunkBuffer[25] != 3) {
                return;
            }
            // If no PLTE chunk is found, paletteStart stays 0 and the length read at index -1
            // throws. The catch below swallows it before anything is written, so chunkBuffer keeps
            // its original bytes.
            int paletteStart = 0;
            for (int pos = 25; pos < chunkBuffer.length; pos++) {
                // "PLTE"
                if (chunkBuffer[pos] == 80 && chunkBuffer[pos + 1] == 76 && chunkBuffer[pos + 2] == 84 && chunkBuffer[pos + 3] == 69) {
                    paletteStart = pos;
                    break;
                }
            }
            int paletteLength = 4 + chunkBuffer[paletteStart - 1];
            byte[] crcInput = new byte[paletteLength];
            for (int n = 0; n < crcInput.length; n++) {
                crcInput[n] = chunkBuffer[paletteStart + n];
            }
            // Palette entries are 3-byte RGB triples starting right after the 4-byte chunk type.
            // crcInput and chunkBuffer are patched together so the CRC is computed over the new
            // colours.
            for (int entry = paletteStart + 4; entry < paletteStart + paletteLength; entry += 3) {
                for (int c = 0; c < sourceColors.length; c++) {
                    if (chunkBuffer[entry] == colorComponent(sourceColors[c], 0) && chunkBuffer[entry + 1] == colorComponent(sourceColors[c], 1) && chunkBuffer[entry + 2] == colorComponent(sourceColors[c], 2)) {
                        int offset = entry - paletteStart;
                        crcInput[offset] = colorComponent(targetColors[c], 0);
                        chunkBuffer[paletteStart + offset] = colorComponent(targetColors[c], 0);
                        crcInput[offset + 1] = colorComponent(targetColors[c], 1);
                        chunkBuffer[paletteStart + offset + 1] = colorComponent(targetColors[c], 1);
                        crcInput[offset + 2] = colorComponent(targetColors[c], 2);
                        chunkBuffer[paletteStart + offset + 2] = colorComponent(targetColors[c], 2);
                        c = sourceColors.length + 1;
                    }
                }
            }
            int crcPos = paletteStart + paletteLength;
            long crc = crc32(crcInput, crcInput.length);
            Long.toString(crc, 16);
            chunkBuffer[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
            chunkBuffer[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
            chunkBuffer[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
            chunkBuffer[crcPos + 3] = (byte) (crc & 0xffL);
            return;
        } catch (Exception ignored) {}
    }

    protected void loadRecolored(Image[] target, int first, int count, int[] sourceColors, int[] targetColors) {
        try {
            int loaded = 0;
            int slot = first;
            while (loaded < count) {
                // Each pass copies the pristine bytes kept by loadImages, so recolouring never
                // alters frameCache and can be repeated with other colours.
                chunkLength = frameCacheLengths[loaded];
                chunkBuffer = new byte[chunkLength];
                System.arraycopy(frameCache[loaded], 0, chunkBuffer, 0, chunkLength);
                recolorPalette(sourceColors, targetColors);
                target[slot] = Image.createImage(chunkBuffer, 0, chunkLength);
                loadProgress++;
                repaint();
                serviceRepaints();
                loaded++;
                slot++;
            }
            chunkBuffer = null;
            System.gc();
        } catch (Exception ignored) {}
    }

    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    protected void startTimer() {
        startMillis = System.currentTimeMillis();
    }

    protected long elapsedTime() {
        return System.currentTimeMillis() - startMillis;
    }

    /**
     * Never returns. Each tick it filters the keys, calls handleKeys(), steps the startup states
     * -3/-2/0, serves any pending request, handles input for the current state, then repaints
     * synchronously.
     */
    public void run() {

        long tickStart;

        try {
            firstSplash = Image.createImage("/monternet.png");
            loadingBackground = Image.createImage("/bbox50.png");
            loadingLogo = Image.createImage("/com2usload.png");
        } catch (Exception e) {
        }

        gameState = STATE_FIRST_SPLASH;
        setSoftKeys(centerSoftLabel, centerSoftLabel);

        while (true) {
            tickStart = System.currentTimeMillis();
            // Edge detection: a bit counts as pressed only on the tick it first appears in
            // pressedKey. pressedKey is then cleared, so a key reads as held only if its bit is
            // set again before the next tick.
            keysJustPressed = pressedKey & ~prevKeyStates;
            prevKeyStates = pressedKey;
            pressedKey = 0;
            // heldKeys is not cleared here, so its bits count as held until other code
            // clears them.
            int keysDown = prevKeyStates | heldKeys;
            if (keysDown != 0) {
                if (repeatCount < 2) {
                    newKeys = repeatCount == 0 ? keysDown : 0;
                    ++repeatCount;
                } else if (keyHold < 1) {
                    newKeys = keyHold == 0 ? keysDown : 0;
                    ++keyHold;
                } else {
                    keyHold = 0;
                }
            } else {
                newKeys = 0;
                repeatCount = 0;
                keyHold = 0;
            }
            handleKeys();
            if (gameState == STATE_FIRST_SPLASH) {
                // Starting from 0, splashTimer grows by 18 for 17 ticks to 306, so the 18th tick
                // leaves the splash.
                if (splashTimer <= 298) {
                    splashTimer += 18;
                    repaint();
                    sleep(10);
                } else {
                    firstSplash = null;
                    System.gc();
                    startTimer();
                    gameState = STATE_SECOND_SPLASH;
                }
            }
            if (gameState == STATE_SECOND_SPLASH) {
                repaint();

                // Stays in -2 until elapsedTime() reaches 1500 after startTimer() above.
                if (elapsedTime() >= 1500L) {
                    if (secondSplash != null) {
                        secondSplash = null;
                    }
                    System.gc();
                    gameState = 0;
                }
            }
            if (gameState == 0) {
                loadImages("eff.dat", frameImages, 0, 36);
                repaint();
                serviceRepaints();
                cameraDepth = 620;
                cameraY = 66;
                depthSlotCount = 14;
                depthOrder = new int[depthSlotCount];
                saveData = new byte[10];
                recordBuffer = new byte[10];
                opponents = new byte[4];
                candidates = new int[9];
                candidateKeys = new int[9];
                jumpSteps = new byte[2];
                jumpPeaks = new short[2];
                sideScores = new byte[2];
                sidePhase = new byte[2];
                currentUnit = new byte[2];
                servingUnit = new byte[2];
                twoTouchReturn = new byte[2];
                jumpType = new byte[2];
                teams = new byte[2];
                unitFlags = new short[4];
                bodyCellStart = new short[4];
                // The right shift binds looser than subtraction. With cameraDepth 620: 3072000/620
                // = 4954, -4954 >> 8 = -20 (the arithmetic shift floors), and adding cameraY 66
                // gives grassRowY 46. cameraDepth must not be 0 here.
                grassRowY = (byte) ((0 / (cameraDepth - 0) - 3072000 / (cameraDepth - 0) >> 8) + cameraY);
                menuCursor = 0;
                menuType = 0;
                selectedSlot = 0;
                infoMode = 0;
                matchStage = 0;
                screenChanged = true;
                bodyCellBase = 36;
                bodyCellCount = 52;

                // The 140 slots cover three starting offsets: eff.spt at 0, and hum.spt at
                // bodyCellStart[0] = 36 and at bodyCellStart[2] = 88. That leaves 52 slots after 88, ending at
                // index 139.
                int allocatedSpriteCount = bodyCellBase + bodyCellCount + bodyCellCount;
                cellPoints = new short[allocatedSpriteCount][];
                cellOffsetsX = new byte[allocatedSpriteCount][];
                cellOffsetsY = new byte[allocatedSpriteCount][];
                cellAnchorX = new byte[allocatedSpriteCount];
                cellAnchorY = new byte[allocatedSpriteCount];
                bodyCellStart[0] = bodyCellBase;
                bodyCellStart[1] = bodyCellStart[0];
                bodyCellStart[2] = (short) (bodyCellBase + bodyCellCount);
                bodyCellStart[3] = bodyCellStart[2];
                loadOutlines("eff.spt", 0, -1);
                loadOutlines("hum.spt", bodyCellStart[0], -1);
                loadOutlines("hum.spt", bodyCellStart[2], -1);
                // These three tables are needed only while the .spt files load. Dropping them lets
                // the collector reclaim them; cellAnchorX and cellAnchorY are kept.
                cellPoints = null;
                cellOffsetsX = null;
                cellOffsetsY = null;
                System.gc();
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore("hum", true);
                    try {
                        // First run. RMS numbers a new store's record IDs from 1, so record 1 is
                        // the one-byte setting read back below. Records 2 to 6 are the five
                        // 10-byte slots that selectedSlot 0 to 4 address as selectedSlot + 2.
                        if (recordStore.getNumRecords() == 0) {
                            recordBuffer[0] = 0;
                            int levelIndex;
                            recordStore.addRecord(recordBuffer, 0, 1);
                            // Byte 0 of 15 marks a slot as unused. The infoMode 1 screen refuses
                            // such slots, and teams values 0 to 5 never produce it.
                            saveData[0] = 15;
                            saveData[3] = 15;
                            saveData[4] = 15;
                            saveData[5] = 15;
                            saveData[6] = 15;
                            saveData[7] = 0;
                            saveData[8] = 0;
                            saveData[9] = 0;

                            for (levelIndex = 0; levelIndex < 5; ++levelIndex) {
                                recordStore.addRecord(saveData, 0, 10);
                            }
                        }
                    } catch (Exception e) {
                        // An open store can't be deleted; the close after this catch then throws
                        // into the outer one.
                        recordStore.closeRecordStore();
                        RecordStore.deleteRecordStore("hum");
                    }
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                recordStore = null;
                System.gc();
                onEnd();
                loadImages("hum.dat", frameImages, 36, MAX_ITEMS);
                recordBuffer = loadRecord(1);
                // A nonzero byte 0 in record 1 means the sound is off; state 21 writes the same byte.
                // onSoundOffChanged is called either way, so the handler sees the stored setting.
                if (recordBuffer[0] != 0) {
                    soundOff = true;
                }
                onSoundOffChanged(soundOff);
                pendingRequest = 0;
                // returnState holds the state to return to from a menu; here it is 0.
                returnState = gameState;
                loadingBackground = null;
                loadingLogo = null;
                System.gc();
                returnToTitle();
                boxTop = 0;
                boxHeight = 0;
                resetState();
                System.gc();
                gameState = 1;
            }

            // pendingRequest is posted by the input switch below and served here on a
            // later tick. 1 usually advances, -1 goes back or opens a menu, and other values pick
            // menu entries. It is cleared to 0 at the end of this block, so a value a case ignores
            // is dropped.
            if (pendingRequest != 0) {
                switch (gameState) {
                    case 1:
                        if (pendingRequest == -1) {
                            returnState = gameState;
                            gameState = 7;
                            openMenu(0);
                            break;
                        }
                        releaseImages();
                        System.gc();
                        posX = new short[4];
                        posY = new short[4];
                        posZ = new short[4];
                        velX = new short[4];
                        velY = new short[4];
                        velZ = new short[4];
                        prevVelocityX = new short[4];
                        anchorX = new short[4];
                        anchorZ = new short[4];
                        serveCount = new short[4];
                        mobX = new short[4];
                        currentAnim = new byte[4];
                        currentHolds = new byte[4];
                        currentAnimStep = new byte[4];
                        frameCell = new short[4];
                        frameHold = new byte[4];
                        actionBits = new int[4];
                        actionMask = new int[4];
                        unitRoles = new byte[4];
                        moveKeys = new int[4];
                        actionKeys = new int[4];
                        screenX = new short[4];
                        screenY = new short[4];
                        frameAnchorX = new byte[4];
                        frameAnchorY = new byte[4];
                        screenShiftX = new byte[4];
                        groundScreenY = new short[4];
                        idleCountdown = new byte[4];
                        idlePlayTicks = new byte[4];
                        idleAnim = new byte[4];
                        idleHolds = new byte[4];
                        facing = new byte[4];
                        controlMode = new byte[4];
                        attackPhase = new byte[4];
                        runDelay = new byte[4];
                        idleLimit = new byte[4];
                        hitBoxType = new byte[4];
                        airTicks = new byte[4];
                        delayTimer = new byte[4];

                        int count8 = 8;
                        spriteKinds = new byte[count8];
                        spriteSequences = new byte[count8];
                        spriteSteps = new byte[count8];
                        spriteFrames = new short[count8];
                        spriteHolds = new byte[count8];
                        spriteX = new short[count8];
                        spriteY = new short[count8];
                        spriteZ = new short[count8];
                        spriteScreenX = new short[count8];
                        spriteScreenY = new short[count8];
                        spriteAnchorX = new byte[count8];
                        spriteAnchorY = new byte[count8];
                        spriteFree = new boolean[count8];
                        nextSpriteSlot = 0;
                        lastSpriteSlot = 7;
                        wanderStepX = 0;
                        wanderStepZ = 0;
                        wanderMoveTicks = 0;
                        wanderIdleTicks = 0;
                        gameState = 2;
                        setSoftKeys(labelSelect, labelBack);
                        setScreenMode(1);
                        teams[0] = 0;
                        recolorBody(bodyCellStart[0], bodyCellCount, teams[0] + 0);
                        System.gc();
                        needsRedraw = true;
                        playMusic(13);
                        saveData[0] = 15;
                        saveData[3] = 15;
                        saveData[4] = 15;
                        saveData[5] = 15;
                        saveData[6] = 15;
                        saveData[7] = 0;
                        saveData[8] = 0;
                        saveData[9] = 0;
                        calendar = Calendar.getInstance();
                        saveData[1] = (byte) (calendar.get(2) + 1);
                        saveData[2] = (byte) calendar.get(5);
                        refreshPlayers();
                        aiFlags |= 32;
                        setScreenMode(2);
                        animStep = 0;
                        frameCounter = 0;
                        calendar = null;
                        barHeight = (byte) (lineHeight * 4 + 3);
                        bottomLimit = (byte) (120 - barHeight - 5);
                        int center = 5 + lineHeight;
                        baseY2 = (byte) (center + (bottomLimit - center >> 1));
                        System.gc();
                        break;
                    case 2:
                        if (pendingRequest == -1) {
                            returnState = gameState;
                            gameState = 7;
                            openMenu(1);
                            menuType = 0;
                            break;
                        }
                        pickOpponents();
                        dirtyFlags |= 8;
                        gameState = 3;
                        startGame();
                        break;
                    case 3:
                        if (pendingRequest != 1) {
                            break;
                        }
                        releaseImages();
                        gameState = 4;
                        setScreenMode(1);
                        setSoftKeys(centerSoftLabel, centerSoftLabel);
                        // shownTeam 0 to 5 selects bg.png and bg1.png to bg5.png. Any other value keeps
                        // the previous bgImage.
                        if (shownTeam == 0) {
                            bgImage = loadImageFromPath("bg.png");
                        } else if (shownTeam == 1) {
                            bgImage = loadImageFromPath("bg1.png");
                        } else if (shownTeam == 2) {
                            bgImage = loadImageFromPath("bg2.png");
                        } else if (shownTeam == 3) {
                            bgImage = loadImageFromPath("bg3.png");
                        } else if (shownTeam == 4) {
                            bgImage = loadImageFromPath("bg4.png");
                        } else if (shownTeam == 5) {
                            bgImage = loadImageFromPath("bg5.png");
                        }
                        playMusic(0);
                        playSound(8, 1);
                        removeSprite(-1);
                        int jumpKind;
                        // count the ticks until each launch velocity, slowed by 256 a tick, is spent and sum the heights
                        for (jumpKind = 0; jumpKind < 2; jumpKind++) {
                            int peakHeight = 0;
                            int velocity;
                            int stepCount = 1;

                            velocity = jumpVelocities[jumpKind];
                            while (true) {
                                peakHeight += velocity;
                                velocity -= 256;
                                if (velocity <= 0) {
                                    break;
                                }
                                stepCount++;
                            }

                            // With jumpVelocities {1408, 1536}: 1408 takes 6 steps summing
                            // 1408+1152+896+640+384+128 = 4608. 1536 takes 6 steps summing 5376,
                            // its last remainder reaching exactly 0. A velocity of 0 or less still
                            // yields 1 step, with itself as the total.
                            jumpSteps[jumpKind] = (byte) stepCount;
                            jumpPeaks[jumpKind] = (short) peakHeight;
                        }
                        resetUnit(0);
                        resetUnit(1);
                        playPhase = 0;
                        this.servingSide = 0;
                        aiFlags &= -5;
                        frameCounter = 0;
                        setScreenMode(2);
                        System.gc();
                        // >>> 1 makes the value non-negative before %, so wanderSequence is 4 or 6, and
                        // the offsets below fall in -14336..14335 and -13824..13823. random must
                        // be set before this state runs.
                        wanderSequence = (byte) ((random.nextInt() >>> 1) % 2 == 0 ? 4 : 6);
                        spawnSprite(5, (random.nextInt() >>> 1) % 28672 - 14336, 0, (random.nextInt() >>> 1) % 27648 - 13824, wanderSequence, false);

                        if (playPhase == 0 && frameCounter == 0) {
                            resetRound();
                        }
                        updateBall();
                        takeTurn(0);
                        takeTurn(1);
                        stepUnit(0);
                        stepUnit(1);
                        stepUnit(2);
                        stepUnit(3);
                        updateWanderers();
                        updatePair(0);
                        updatePair(2);
                        switch (playPhase) {
                            case 0:
                                if (frameCounter > 0) {
                                    frameCounter--;
                                }
                                if (frameCounter == 0) {
                                    playSound(7, 1);
                                    controlMode[0] = 0;
                                    controlMode[1] = 0;
                                    controlMode[2] = 0;
                                    controlMode[3] = 0;
                                    playPhase = 1;
                                    screenChanged = true;
                                }
                                break;
                            case 1:
                                if (receivingSide == 2) {
                                    break;
                                }
                                chooseAction(receivingSide, 3);
                                receivingSide = 2;
                                break;
                            case 2:
                                if (frameCounter > 0) {
                                    frameCounter--;
                                }
                                if (frameCounter != 0) {
                                    break;
                                }
                                if (sideScores[0] > 6 || sideScores[1] > 6) {
                                    playSound(8, 1);
                                    playPhase = 4;
                                } else {
                                    playPhase = 3;
                                }
                                screenChanged = true;
                                break;
                            case 3:
                                if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                                    playPhase = 0;
                                    screenChanged = true;
                                }
                                break;
                            case 4:
                                if ((keysJustPressed & 0x10020) == 0 && (keysJustPressed & 0x20000) == 0) {
                                    break;
                                }
                                playSound(1, 1);
                                pendingRequest = 1;
                                break;
                        }
                        if (pendingRequest == 1) {
                            break;
                        }
                        if (playPhase == 1 && ballLanded) {
                            controlMode[0] = 2;
                            controlMode[1] = 2;
                            controlMode[2] = 2;
                            controlMode[3] = 2;
                            chooseAction(0, 2);
                            chooseAction(1, 2);
                            byte previousServingSide = this.servingSide;
                            this.servingSide = (byte) (landedSide != 0 ? 0 : 1);
                            if (this.servingSide != previousServingSide) {
                                switch (servingUnit[this.servingSide]) {
                                    case 0:
                                        currentUnit[this.servingSide] = 1;
                                        break;
                                    case 1:
                                        currentUnit[this.servingSide] = 0;
                                        break;
                                    case 2:
                                        currentUnit[this.servingSide] = 3;
                                        break;
                                    default:
                                        currentUnit[this.servingSide] = 2;
                                }
                                servingUnit[this.servingSide] = currentUnit[this.servingSide];
                            } else {
                                currentUnit[this.servingSide] = servingUnit[this.servingSide];
                            }
                            sideScores[this.servingSide]++;
                            if (sideScores[0] >= 6 || sideScores[1] >= 6) {
                                aiFlags |= 4;
                            }
                            playSound(7, 1);
                            playPhase = 2;
                            frameCounter = 10;
                        }
                        updatePlayerAnimation(0);
                        updatePlayerAnimation(1);
                        updatePlayerAnimation(2);
                        updatePlayerAnimation(3);
                        updateSprites();
                        break;
                    case 4:
                        // Opening the in-game menu (state 17) clears firstLaunch; leaving by
                        // the back request sets it again.
                        if (pendingRequest == -1) {
                            firstLaunch = false;
                            returnState = gameState;
                            gameState = 17;
                            openMenu(2);
                            break;
                        }
                        releaseImages();
                        gameState = 5;
                        finishMatch(0);
                        break;
                    case 5:
                        switch (pendingRequest) {
                            case 1:
                                releaseImages();
                                gameState = 3;
                                startGame();
                                break;
                            case 2:
                                resultPage = 2;
                                needsRedraw = true;
                                break;
                            case 3:
                                releaseImages();
                                gameState = 9;
                                openRecordScreen(0);
                                setSoftKeys(labelOk, labelCancel);
                                break;
                            case 4:
                                releaseImages();
                                gameState = 1;
                                returnToTitle();
                                break;
                            case -1:
                                saveData[7] = attackPower;
                                saveData[8] = defense;
                                saveData[9] = combo;
                                if (sideScores[0] <= sideScores[1]) {
                                    resultPage = 1;
                                    setScreenMode(1);
                                    needsRedraw = true;
                                } else {
                                    releaseImages();
                                    // matchStage counts stages up to 3. Winning at 3 shows the
                                    // ending (state 6); otherwise the next stage starts.
                                    if (matchStage == 3) {
                                        gameState = 6;
                                        setScreenMode(1);
                                        try {
                                            bgImage = Image.createImage("/end.png");
                                        } catch (Exception e) {
                                        }
                                        playMusic(2);
                                        animStep = 0;
                                        frameCounter = 0;
                                        cursorPos = 1;
                                        needsRedraw = true;
                                        System.gc();
                                    } else {
                                        matchStage++;
                                        dirtyFlags |= 8;
                                        gameState = 3;
                                        startGame();
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        releaseImages();
                        gameState = 5;
                        finishMatch(1);
                        break;
                    case 8:
                        if (pendingRequest == -1) {
                            clearText();
                            // menuReturnState holds the menu state (7 or 17) recorded when this screen
                            // opened.
                            gameState = menuReturnState;
                            openMenu(0);
                            break;
                        }
                        gameState = 10;
                        infoMode = 2;
                        buildReport();
                        break;
                    case 10:
                        gameState = 8;
                        infoMode = 1;
                        break;
                    case 9:
                        clearText();
                        System.gc();
                        releaseImages();
                        gameState = 1;
                        returnToTitle();
                        break;
                    case 7:
                    case 17:
                        switch (pendingRequest) {
                            case 1:
                                refreshScreen();
                                releaseImages();
                                // Same allocation and reset as the start path in case 1 of the outer
                                // switch; keep the two in step. Unlike case 1, this path leaves
                                // the soft-key labels unchanged.
                                posX = new short[4];
                                posY = new short[4];
                                posZ = new short[4];
                                velX = new short[4];
                                velY = new short[4];
                                velZ = new short[4];
                                prevVelocityX = new short[4];
                                anchorX = new short[4];
                                anchorZ = new short[4];
                                serveCount = new short[4];
                                mobX = new short[4];
                                currentAnim = new byte[4];
                                currentHolds = new byte[4];
                                currentAnimStep = new byte[4];
                                frameCell = new short[4];
                                frameHold = new byte[4];
                                actionBits = new int[4];
                                actionMask = new int[4];
                                unitRoles = new byte[4];
                                moveKeys = new int[4];
                                actionKeys = new int[4];
                                screenX = new short[4];
                                screenY = new short[4];
                                frameAnchorX = new byte[4];
                                frameAnchorY = new byte[4];
                                screenShiftX = new byte[4];
                                groundScreenY = new short[4];
                                idleCountdown = new byte[4];
                                idlePlayTicks = new byte[4];
                                idleAnim = new byte[4];
                                idleHolds = new byte[4];
                                facing = new byte[4];
                                controlMode = new byte[4];
                                attackPhase = new byte[4];
                                runDelay = new byte[4];
                                idleLimit = new byte[4];
                                hitBoxType = new byte[4];
                                airTicks = new byte[4];
                                delayTimer = new byte[4];

                                int count9 = 8;
                                spriteKinds = new byte[count9];
                                spriteSequences = new byte[count9];
                                spriteSteps = new byte[count9];
                                spriteFrames = new short[count9];
                                spriteHolds = new byte[count9];
                                spriteX = new short[count9];
                                spriteY = new short[count9];
                                spriteZ = new short[count9];
                                spriteScreenX = new short[count9];
                                spriteScreenY = new short[count9];
                                spriteAnchorX = new byte[count9];
                                spriteAnchorY = new byte[count9];
                                spriteFree = new boolean[count9];
                                nextSpriteSlot = 0;
                                lastSpriteSlot = 7;
                                wanderStepX = 0;
                                wanderStepZ = 0;
                                wanderMoveTicks = 0;
                                wanderIdleTicks = 0;
                                gameState = 2;
                                setScreenMode(1);
                                teams[0] = 0;
                                recolorBody(bodyCellStart[0], bodyCellCount, teams[0] + 0);
                                System.gc();
                                needsRedraw = true;
                                playMusic(13);
                                saveData[0] = 15;
                                saveData[3] = 15;
                                saveData[4] = 15;
                                saveData[5] = 15;
                                saveData[6] = 15;
                                saveData[7] = 0;
                                saveData[8] = 0;
                                saveData[9] = 0;
                                calendar = Calendar.getInstance();
                                saveData[1] = (byte) (calendar.get(2) + 1);
                                saveData[2] = (byte) calendar.get(5);
                                refreshPlayers();
                                aiFlags |= 32;
                                setScreenMode(2);
                                animStep = 0;
                                frameCounter = 0;
                                calendar = null;
                                barHeight = (byte) (lineHeight * 4 + 3);
                                bottomLimit = (byte) (120 - barHeight - 5);
                                center = 5 + lineHeight;
                                baseY2 = (byte) (center + (bottomLimit - center >> 1));
                                System.gc();
                                break;

                            case -1:
                                setScreenMode(2);
                                refreshScreen();
                                if (gameState == 2 || gameState == 7) {
                                    pickOpponents();
                                    returnToTitle();
                                    gameState = 1;
                                    System.gc();
                                }
                                if (gameState == 1) {
                                    playMusic(14);
                                    setSoftKeys(labelStart, labelMenu);
                                }
                                if (gameState == 17) {
                                    gameState = returnState;
                                    setSoftKeys(centerSoftLabel, centerSoftLabel);
                                }
                                // blinkPattern has 8 entries, so the state reached here must be 0
                                // to 7. State 7 leads to 1 (entry 1); state 17 returns to returnState,
                                // e.g. 4 (entry 0).
                                onLevelChanged(blinkPattern[gameState]);
                                firstLaunch = true;
                                break;
                            case 2:
                                refreshScreen();
                                switch (returnState) {
                                    case 2:
                                        pickOpponents();
                                        System.gc();
                                        gameState = 1;
                                        returnToTitle();
                                        break;
                                    case 4:
                                        releaseImages();
                                        returnState = gameState;
                                        gameState = 7;
                                        openMenu(2);
                                        firstLaunch = true;
                                }
                                break;
                            case 3:
                                refreshScreen();
                                menuReturnState = gameState;
                                gameState = 8;
                                openRecordScreen(1);
                                setSoftKeys(labelOk, labelBack);
                                break;
                            case 20:
                                refreshScreen();
                                menuReturnState = gameState;
                                gameState = STATE_HELP;
                                updateExtras();
                                setSoftKeys(centerSoftLabel, labelBack);
                                break;
                            case 21:
                                refreshScreen();
                                menuReturnState = gameState;
                                gameState = STATE_SETTINGS;
                                drawExtras();
                                setSoftKeys(labelChange, labelBack);
                                break;
                            case 23:
                                refreshScreen();
                                menuReturnState = gameState;
                                gameState = STATE_ABOUT;
                                setSoftKeys(centerSoftLabel, labelBack);
                                break;
                            case 6:
                                refreshScreen();
                                gameState = returnState;
                                break;
                        }
                        break;
                }
                screenChanged = true;
                dirtyFlags &= 0xfb;
                pendingRequest = 0;
                resetState();
            }

            switch (gameState) {
                case 1:
                    if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                        playSound(1, 1);
                        pendingRequest = 1;
                    }
                    animStep = (byte) (animStep + 1 & 0xf);
                    screenChanged = true;
                    break;
                case 2:
                    if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                        playSound(1, 1);
                        saveData[0] = teams[0];
                        pendingRequest = 1;
                    } else {
                        int needUpdate = 0;
                        if ((newKeys & 0x2010) != 0) {
                            if (teams[0] > 0) {
                                teams[0]--;
                                needUpdate = 1;
                            }
                        } else if ((newKeys & 0x4040) != 0) {
                            // teams[0] stays within 0 to 5. On select, the chosen value becomes
                            // saveData[0].
                            if (teams[0] < 5) {
                                teams[0]++;
                                needUpdate = 1;
                            }
                        }
                        if (needUpdate != 0) {
                            recolorBody(bodyCellStart[0], bodyCellCount, teams[0] + 0);
                            refreshPlayers();
                        }
                        updatePlayerAnimation(0);
                        updatePlayerAnimation(1);
                        animStep = (byte) (animStep + 1 & 7);
                    }
                    break;
                case 3:
                    if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                        playSound(1, 1);
                        pendingRequest = 1;
                    }
                    updatePlayerAnimation(2);
                    updatePlayerAnimation(3);
                    break;
                case 4:
                    if (playPhase == 0 && frameCounter == 0) {
                        resetRound();
                    }
                    updateBall();
                    takeTurn(0);
                    takeTurn(1);
                    stepUnit(0);
                    stepUnit(1);
                    stepUnit(2);
                    stepUnit(3);
                    updateWanderers();
                    updatePair(0);
                    updatePair(2);
                    // playPhase cycle: 0 counts frameCounter down, then starts play (1). 1 waits for
                    // ballLanded below, which scores and pauses (2). 2 goes to 4 once a side passed
                    // 6, else to 3. 3 waits for a key and returns to 0. 4 waits for a key and
                    // posts pendingRequest 1.
                    switch (playPhase) {
                        case 0:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            if (frameCounter == 0) {
                                playSound(7, 1);
                                controlMode[0] = 0;
                                controlMode[1] = 0;
                                controlMode[2] = 0;
                                controlMode[3] = 0;
                                playPhase = 1;
                                screenChanged = true;
                            }
                            break;
                        case 1:
                            // chooseAction runs once per new receivingSide value, which is then
                            // parked at 2 until other code changes it.
                            if (receivingSide == 2) {
                                break;
                            }
                            chooseAction(receivingSide, 3);
                            receivingSide = 2;
                            break;
                        case 2:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            if (frameCounter != 0) {
                                break;
                            }
                            if (sideScores[0] > 6 || sideScores[1] > 6) {
                                playSound(8, 1);
                                playPhase = 4;
                            } else {
                                playPhase = 3;
                            }
                            screenChanged = true;
                            break;
                        case 3:
                            if ((keysJustPressed & 0x10020) != 0) {
                                playMusic(0);
                                playPhase = 0;
                                screenChanged = true;
                            }
                            break;
                        case 4:
                            if ((keysJustPressed & 0x10020) == 0) {
                                break;
                            }
                            playSound(1, 1);
                            pendingRequest = 1;
                            break;
                    }
                    // pendingRequest 1 here means playPhase 4 just posted the results request, so the rest
                    // of the tick is skipped.
                    if (pendingRequest == 1) {
                        break;
                    }
                    if (playPhase == 1 && ballLanded) {
                        controlMode[0] = 2;
                        controlMode[1] = 2;
                        controlMode[2] = 2;
                        controlMode[3] = 2;
                        chooseAction(0, 2);
                        chooseAction(1, 2);
                        byte previousServingSide = this.servingSide;
                        // landedSide picks the side credited this rally: nonzero credits side 0,
                        // zero credits side 1.
                        this.servingSide = (byte) (landedSide != 0 ? 0 : 1);
                        // When the credited side changes, its unit swaps within its pair: 0 and 1
                        // trade, 2 becomes 3, and 3 or any other value becomes 2. Otherwise the
                        // side keeps its servingUnit.
                        if (this.servingSide != previousServingSide) {
                            switch (servingUnit[this.servingSide]) {
                                case 0:
                                    currentUnit[this.servingSide] = 1;
                                    break;
                                case 1:
                                    currentUnit[this.servingSide] = 0;
                                    break;
                                case 2:
                                    currentUnit[this.servingSide] = 3;
                                    break;
                                default:
                                    currentUnit[this.servingSide] = 2;
                            }
                            servingUnit[this.servingSide] = currentUnit[this.servingSide];
                        } else {
                            currentUnit[this.servingSide] = servingUnit[this.servingSide];
                        }
                        sideScores[this.servingSide]++;
                        if (sideScores[0] >= 6 || sideScores[1] >= 6) {
                            aiFlags |= 4;
                        }
                        playSound(7, 1);
                        playPhase = 2;
                        // A 10-tick pause, about one second, in playPhase 2 before the next mode.
                        frameCounter = 10;
                    }
                    updatePlayerAnimation(0);
                    updatePlayerAnimation(1);
                    updatePlayerAnimation(2);
                    updatePlayerAnimation(3);
                    updateSprites();
                    break;
                case 5:
                    if (resultPage == 0) {
                        bounceOffset += bounceVelocity;
                        bounceVelocity -= 2;
                        if (bounceOffset < 0) {
                            bounceOffset = 0;
                            bounceVelocity = 10;
                        }

                        if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                            playSound(1, 1);
                            screenChanged = true;
                            pendingRequest = -1;
                        }

                        screenChanged = true;

                    } else {
                        if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                            playSound(1, 1);
                            screenChanged = true;
                            if (cursorPos == 0) {
                                pendingRequest = (byte) (cursorMode + 1);
                            } else {
                                pendingRequest = (byte) (cursorMode + 2);
                                if (cursorMode == 0) {
                                    cursorMode = 2;
                                    cursorPos = 0;
                                }
                            }
                        } else if ((newKeys & 0x9104) != 0) {
                            cursorPos = (byte) (cursorPos ^ 1);
                            screenChanged = true;
                        }
                    }
                    break;
                case 6:
                    // From frameCounter 0, animStep advances every 10 ticks and reaches 3 after
                    // 30. Only then does a key post pendingRequest 1.
                    if (animStep >= 3) {
                        if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x20000) != 0) {
                            playSound(1, 1);
                            pendingRequest = 1;
                        }
                    } else {
                        ++frameCounter;
                        if (frameCounter % 10 == 0) {
                            ++animStep;
                            if (animStep == 3) {
                                setScreenMode(4);
                            }
                            cursorPos = 1;
                        }
                    }
                    break;
                case 7:
                case 17:
                    if ((newKeys & 0x1004) != 0) {
                        playSound(0, 1);
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        screenChanged = true;
                    } else if ((newKeys & 0x8100) != 0) {
                        playSound(0, 1);
                        menuCursor++;
                        if (menuCursor >= 6) {
                            menuCursor = 0;
                        }
                        screenChanged = true;
                    }
                    if ((newKeys & 0x10020) == 0 && (newKeys & 0x20000) == 0) {
                        break;
                    }
                    // Entries 0 to 5 post requests served by the 7/17 handler. 0 returns to
                    // returnState when opened from state 4 (request 6), otherwise posts 1. 1 posts 20,
                    // 2 posts 21, 3 posts 3 and 4 posts 23. 5 quits from state 7 or posts 2 from
                    // state 17.
                    switch (menuCursor) {
                        case 0:
                            if (returnState == 4) {
                                playSound(1, 1);
                                pendingRequest = 6;
                            } else {
                                firstLaunch = true;
                                playSound(1, 1);
                                pendingRequest = 1;
                            }
                            break;
                        case 1:
                            playSound(1, 1);
                            pendingRequest = 20;
                            break;
                        case 2:
                            playSound(1, 1);
                            pendingRequest = 21;
                            break;
                        case 3:
                            playSound(1, 1);
                            pendingRequest = 3;
                            break;
                        case 4:
                            playSound(1, 1);
                            pendingRequest = 23;
                            break;
                        case 5:
                            playSound(1, 1);
                            if (gameState == 7) {
                                exit();
                            } else {
                                pendingRequest = 2;
                            }
                            break;
                    }
                    break;
                case 8:
                case 9:
                case 10:
                    if ((keysJustPressed & 0x10020) == 0 && (keysJustPressed & 0x20000) == 0) {
                        // With infoMode 2 the side keys drive scrollText instead of the page.
                        // scrollText(0) returning 1 also shifts scrollOffset; other nonzero results only
                        // redraw.
                        if (infoMode == 2) {
                            if ((newKeys & 0x1004) != 0) {
                                if (scrollText(1) != 0) {
                                    playSound(0, 1);
                                    scrollOffset -= scrollStep;
                                    screenChanged = true;
                                }
                            } else if ((newKeys & 0x8100) != 0) {
                                byte scrolled = scrollText(0);
                                if (scrolled == 1) {
                                    playSound(0, 1);
                                    scrollOffset += scrollStep;
                                }
                                if (scrolled != 0) {
                                    screenChanged = true;
                                }
                            }
                            break;
                        }
                        if ((newKeys & 0x1004) != 0) {
                            playSound(0, 1);
                            selectedSlot--;
                            if (selectedSlot < 0) {
                                selectedSlot = 4;
                            }
                            screenChanged = true;
                        } else if ((newKeys & 0x8100) != 0) {
                            playSound(0, 1);
                            selectedSlot++;
                            if (selectedSlot >= 5) {
                                selectedSlot = 0;
                            }
                            screenChanged = true;
                        }
                        // screenChanged may already be true from earlier in the tick, so the slot
                        // record can reload on ticks without a page change.
                        if (screenChanged) {
                            recordBuffer = loadRecord(selectedSlot + 2);
                        }
                        break;
                    }
                    // infoMode chooses the slot screen's action. 1 accepts only a slot whose
                    // byte 0 isn't 15. 0 first writes all 10 bytes of saveData to the slot. 2 just
                    // posts the request.
                    if (infoMode == 1) {
                        if (recordBuffer[0] != 15) {
                            playSound(1, 1);
                            pendingRequest = 1;
                        }
                    } else {
                        playSound(1, 1);
                        if (infoMode == 0) {
                            saveRecord(selectedSlot + 2, saveData, 10);
                        }
                        pendingRequest = 1;
                    }
                    break;
                case STATE_HELP:
                    // Keeps helpPage within 0 to 3.
                    if ((keysJustPressed & 0x4040) != 0 && helpPage > -1 && helpPage < 3) {
                        helpPage++;
                    }
                    if ((keysJustPressed & 0x2010) != 0 && helpPage < 4 && helpPage > 0) {
                        helpPage--;
                    }
                    if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = menuReturnState;
                        pendingRequest = 0;
                        openMenu(0);
                    }
                    break;
                case STATE_SETTINGS:
                    // Both checks run on the same tick, so a press carrying both bits returns to
                    // menuReturnState's state and still toggles.
                    if ((keysJustPressed & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = menuReturnState;
                        pendingRequest = 0;
                        setSoftKeys(labelSelect, labelBack);
                    }
                    if ((keysJustPressed & 0x10020) == 0 && (keysJustPressed & 0x20000) == 0) {
                        break;
                    }
                    // The toggle is written to record 1 at once; startup reads the same byte. The
                    // playing track stops before the sound goes off.
                    stopMusic();
                    soundOff = !soundOff;
                    onSoundOffChanged(soundOff);
                    recordBuffer[0] = (byte) (soundOff ? 1 : 0);
                    saveRecord(1, recordBuffer, 1);
                    screenChanged = true;
                    playSound(0, 1);
                    break;
                case STATE_ABOUT:
                    if ((keysJustPressed & 0x10020) != 0 || (keysJustPressed & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = menuReturnState;
                        pendingRequest = 0;
                        openMenu(0);
                    }
                    break;
            }
            dirtyFlags |= 4;
            repaint();
            serviceRepaints();
            long elapsedDelta = System.currentTimeMillis() - tickStart;
            if (elapsedDelta < 100L) {
                try {
                    Thread.sleep(100L - elapsedDelta);
                    System.gc();
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * 将一个键码映射到按键位掩码上
	 * @param keyCode  键码
	 * @return  按键位掩码
	 */
	private int keyToMask( int keyCode )
	{
		switch( keyCode )
			{
			case KEY_SOFT_RIGHT:
	            return 262144;
	        case KEY_SOFT_LEFT:
	            return 131072;
	        case KEY_FIRE:
	            return 65536;
	        case KEY_RIGHT:
	            return 16384;
	        case KEY_LEFT:
	            return 8192;
	        case KEY_DOWN:
	            return 32768;
	        case KEY_UP:
	            return 4096;
	            
			case Canvas.KEY_NUM0:
				return 1;
				
			case Canvas.KEY_NUM1:
				return 2;
				
			case Canvas.KEY_NUM2:
				return 4;
				
			case Canvas.KEY_NUM3:
				return 8;
				
			case Canvas.KEY_NUM4:
				return 16;
				
			case Canvas.KEY_NUM5:
				return 32;
				
			case Canvas.KEY_NUM6:
				return 64;
				
			case Canvas.KEY_NUM7:
				return 128;
				
			case Canvas.KEY_NUM8:
				return 256;
				
			case Canvas.KEY_NUM9:
				return 512;

			}
		
		return 0;
		} // keyToMask
	
	
	// -------------------------------------------------------------------------
	/**
	 * KEY_PRESSED
	 * @param keyCode 键码
	 */
	
	protected synchronized void keyPressed( int keyCode )
	{
		switch( gameState ) 
		{
		
		case STATE_FIRST_SPLASH:
			startTimer();
			firstSplash = null;
			
			System.gc();
			gameState = STATE_SECOND_SPLASH;
			break;
		case STATE_SECOND_SPLASH:
			secondSplash = null;
			
			System.gc();
			gameState = 0;
			break;
		default:
			// A new press adds its bit to the held keys, which keyReleased clears bit by bit;
			// pressedKey reports only the new key.
			this.heldKeys |= keyToMask(keyCode);
			this.pressedKey = keyToMask(keyCode);
			break;
		
		}  
	}
		

	
	// -------------------------------------------------------------------------
	/**
	 * KEY_RELEASED
	 * @param keyCode 键码
	 */
	protected synchronized void keyReleased( int keyCode )
	{

		this.heldKeys &= ~keyToMask(keyCode);
	} // keyReleased
	
	public void setSoftKeys( String leftSoftKey, String rightSoftKey)
	{
	    GameScreen.leftSoftLabel = leftSoftKey;
	    GameScreen.rightSoftLabel = rightSoftKey;
	}
	
	public void paintSoftKeys(Graphics g)
	{
	
		if ((leftSoftLabel == " ") && (rightSoftLabel == " "))
		   {
			  
		      return;
		   }
		   g.setClip( 0, 0, 176, 220 );	
		   
		   g.setFont(smallFont);
		   g.setColor( 12058846 );
		   g.fillRect( 0, 220 - lineHeight, 176, lineHeight);
		   g.setColor( 0xffffff );
		   
		   if (leftSoftLabel != " ")
			   {
			      // Both labels sit on row 219 inside the bar.
			      g.drawString( leftSoftLabel, 4, 219, Graphics.BOTTOM | Graphics.LEFT);		    
			   }
		   
		   if (rightSoftLabel != " ")
			   {
				g.drawString( rightSoftLabel, 172, 219, Graphics.BOTTOM | Graphics.RIGHT);
			   }
	}
	
	/**
	 * 显示启动画面，文字按进度逐渐展开
	 */
	private void paintSplash( Graphics g )
	{
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 176, 220 );
		if (splashTimer >= 110 && splashTimer <= 298)
		{
			if (splashTimer == 298)
			{
				splashTimer += 2;
				return;
			}
			g.translate( 0, 0 );
			g.setClip( 0, 0, 176, 220 );
			g.drawImage( firstSplash, 30, 48, Graphics.TOP | Graphics.LEFT );
		}
		g.setFont( largeFont );
		g.setColor( 0xff0000 );
		g.setClip( 0, 147, splashTimer * 3 / 2, 30 );
		// The text is drawn at x 89 and 90 to thicken it.
		for (int i = 0; i < 2; i++)
		{
			g.drawString( "\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", 90 + i - 1, 147, Graphics.TOP | Graphics.HCENTER );
		}
	}
	
	
	private void paintAbout() {
		 
        this.drawRoundedPanel( 4, 5, 112, this.lineHeight );
		this.textColor = 0xffffff;
		this.shadowColor = 0;	
		this.drawShadowedText( "\u5173\u4e8e", 4, 5, 112, true );
			
		this.drawRoundedPanel( 4, 30, 112,  80);
		try {
			if (sharedImage == null) {
				sharedImage = Image.createImage("/about.png");
			}
		} catch (Exception e) {
			// 图片加载失败时忽略
		}
		this.graphics.drawImage(sharedImage, 90, 160, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	
	private void paintHelp( Graphics g )
	{ 
		
		this.drawRoundedPanel( 4, 5, 112, this.lineHeight );
		this.textColor = 0xffffff;
		this.shadowColor = 0;
		this.drawShadowedText( "\u64cd\u4f5c\u8bf4\u660e", 4, 5, 112, true );
			
		this.markX = 28;
		this.helpScroll = (112 - font.stringWidth(helpText[0]))/2 + font.stringWidth("上");
		
		this.drawRoundedPanel( 4, markX, 112,  this.lineHeight * 6);
		// Page helpPage shows entries helpPage*6 to helpPage*6+5, so pages 0 to 3 read helpText
		// up to index 23.
		for(int i= helpPage * 6 ,j = 0; i < helpPage * 6 + 6; i++ ,j++ )
			{
			this.drawShadowText( helpText[ i ], this.helpScroll, markX  + j * this.lineHeight, 112 );	
			}
		
		// 画左右翻页箭头
		if( helpPage > 0 )
		{
			  drawSprite(g, 32, 8, markX + this.lineHeight * 5); 
		}
		
		if( helpPage  < 3 )
		{
			 drawSprite(g,33, 104, markX + this.lineHeight * 5); 
		}
			 
	} 

	/**
	     * 显示游戏设置项
	     */
	private void paintSettings()
	{
		 
	   this.drawRoundedPanel( 4, 5, 112, this.lineHeight );

	   this.textColor = 0xffffff;
	   this.shadowColor = 0;

	   this.drawShadowedText("\u8bbe\u7f6e" , 
					4, 5, 112, true);
	   if (soundOff == false)
	   { 
		   infoText = textTable[8]+ "： " +textTable[3];
		
	   } 
	   else
	   {
		 
		   infoText = textTable[8]+ "： " +textTable[4];

	   }
	   //画音乐设为开、关               
	   this.markX = 48 + this.layoutOffsetY;
		this.drawRoundedPanel( 4, markX, 112,  this.lineHeight);
		this.drawShadowedText( infoText, 4, markX, 112, true);
	   
	 } // paintSettings

    public synchronized void paint(Graphics g) {
        switch (gameState) {
            case STATE_FIRST_SPLASH:
                paintSplash(g);
                return;

            case STATE_SECOND_SPLASH:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 220);
                if (secondSplash == null) {
                    try {
                        secondSplash = Image.createImage("/success_logo.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(secondSplash, 0, 0, 0);
                return;
        }
        this.graphics = g;
        //绘制所有文字使用一个字体
        if (this.font == null) {
            this.font = this.smallFont;
            lineHeight = (byte) (this.font.getHeight() - 2);
            textBaseline = (byte)(lineHeight - this.font.getBaselinePosition() >> 1);
            lineHeight ++;
        }

        if (gameState > 0) {
            graphics.setColor( 0x000000 );
            graphics.setClip( 0 , 0 , 176, 220);
            graphics.fillRect( 0 , 0 , 176, 220);
            if (gameState == 4) {
                // Only the game state shifts vertically. In every other state viewShiftY -
                // viewShiftY is 0, so only the horizontal shift applies.
                graphics.translate( viewShiftX , viewShiftY);
            } else {
                graphics.translate( viewShiftX , viewShiftY - viewShiftY);
            }
            graphics.setClip( -viewShiftX , -viewShiftY , 180 - viewShiftX , 226);
        }
        graphics.setFont( font );

        if ( gameState == 4 && twoTouchReturn[0] != 0 ) {
        }

        switch (gameState) {
            case 0://加载界面
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                if (loadingBackground != null) {
                    graphics.drawImage(loadingBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (loadingLogo != null) {
                    graphics.drawImage(loadingLogo, 0, 0, 0);
                }
                textColor = 0xffffff;
                shadowColor = 0x000000;
                // The text moves by half of layoutOffsetY while the bar below moves by all of it.
                drawShadowedText(textTable[1] , 0 , 59 - lineHeight + 40 + 6 + (layoutOffsetY / 2) , 120, true);
                //进度条
                graphics.setColor( 0x000000 );
                graphics.drawRect( 12 , 159 + layoutOffsetY , 154 , 16 );
                graphics.setColor( 0xffffff );
                graphics.fillRect( 15 , 162 + layoutOffsetY , 150 , 12 );
                graphics.setColor( 0xff0000 );
                graphics.fillRect( 15 , 162 + layoutOffsetY - 1, (loadProgress * 3) / 2 , 12 );
                break;

            case 1:
                //背景图
                graphics.drawImage(bgImage,  - viewShiftX,  0, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                drawCheckerboard(0);

                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawRoundedPanel(4, 5, 112, lineHeight);
                drawShadowedText(textTable[22], 19, 5 , 91, true );
                pageCount = bottomLimit + 10;
                colCount = pageCount + barHeight;
                drawRoundedPanel(4, pageCount, 112, barHeight);
                drawShadowedText(textTable[53 + teams[0]], 4, pageCount , 112, true );
                //人物属性
                pageCount += lineHeight;
                graphics.drawLine(6 , pageCount*3/2 , 174 , pageCount*3/2);
                colIndex = pageCount;
                pageCount++;
                drawShadowedText(textTable[23], 5, pageCount , 65, true );
                pageCount += lineHeight;
                graphics.drawLine(6 , pageCount*3/2 , 174 , pageCount*3/2);
                pageCount++;
                drawShadowedText(textTable[24], 5, pageCount , 65, true );
                pageCount += lineHeight;
                graphics.drawLine(6 , pageCount*3/2 , 174 , pageCount*3/2);
                pageCount++;
                drawShadowedText(textTable[25], 5, pageCount , 65, true );
                graphics.drawLine(94 , colIndex*3/2 , 94 , colCount*3/2);
                break;

            case 3:
                drawCheckerboard(0);
                rowCount = lineHeight << 1;
                textColor = 0xffffff;
                shadowColor = 0x000000;
                pageCount = 5;
                drawRoundedPanel(4, pageCount, 112, rowCount);
                drawShadowedText(textTable[14], 4, pageCount, 112, true);
                pageCount += lineHeight;
                drawShadowedText(textTable[49 + matchStage], 4, pageCount, 112, true);
                // Places the bottom panel 5 units above 120. For example, lineHeight 13 gives
                // rowCount 26 and a y of 89.
                pageCount = 120 - rowCount - 5 - 0;
                drawRoundedPanel(4, pageCount, 112, rowCount);
                drawShadowedText(textTable[15], 4, pageCount, 112, true);
                pageCount += lineHeight;
                drawShadowedText(textTable[53 + teams[1]], 4, pageCount, 112, true);
                break;

            case 4:
                // Drawing at (-viewShiftX, -viewShiftY) cancels the translation made above, so the
                // background stays fixed on screen while the sprites move.
                graphics.drawImage(bgImage, - viewShiftX, - viewShiftY, Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                textColor = 0xffffff;
                shadowColor = 0x000000;
                switch (resultPage) {
                    case 0:
                        pageCount = 4;
                        drawCheckerboard(0);

                        drawRoundedPanel(4, pageCount, 112, lineHeight * 3);
                        drawShadowedText(textTable[14], 4, pageCount , 112, true );
                        drawShadowedText(textTable[14], 4, pageCount , 112, true );
                        infoText = textTable[49 + matchStage];
                        // A tie selects textTable[19].
                        infoText += sideScores[0] <= sideScores[1] ? textTable[19] : textTable[18];
                        pageCount += lineHeight;
                        drawShadowedText(infoText, 4, pageCount, 112, true);
                        //比分
                        infoText = formatNumber(sideScores[0]) + textTable[13] + formatNumber(sideScores[1]);
                        pageCount += lineHeight;
                        drawShadowedText(infoText, 4, pageCount, 112, true);
                        break;
                    case 1:
                    case 2:
                        drawCheckerboard(0);

                        drawRoundedPanel(4, 8, 112, lineHeight);
                        drawShadowedText(textTable[26 + cursorMode], 4, 8, 112, true );
                        pageCount = 60 - lineHeight;
                        drawRoundedPanel(30, pageCount, 60, lineHeight * 2);
                        drawShadowedText(textTable[20], 90, pageCount, -1, true );
                        drawShadowedText(textTable[21], 90, pageCount+lineHeight, -1, true );
                        break;
                    default:
                        break;
                }
                break;

            case 6:
                drawCheckerboard(0);

                textWidth = 6 + (lineHeight << 1);
                textWidth += 59;
                textWidth = (120 - textWidth >> 1) - 24;
                graphics.translate(0, textWidth*3/2);
                graphics.drawImage(bgImage, 18, 39, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0x461C01);
                graphics.drawRect( 18 ,39 ,142 ,82);
                graphics.drawRect( 15 ,36 ,148 ,88);
                graphics.setColor(0x95552C);
                graphics.drawRect( 16 ,37 ,145 ,85);
                pageCount = 89;
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawRoundedPanel(4, pageCount, 112 , lineHeight << 1);
                drawShadowedText(textTable[27], 0 , pageCount, 120, true );
                pageCount += lineHeight;
                drawShadowedText(textTable[53 + teams[0]], 0 , pageCount, 120, true );
                graphics.translate(0, -textWidth*3/2);
                break;

            case 7:
            case 17:
                drawCheckerboard(menuType);

                drawRoundedPanel(4, 5, 112, lineHeight);
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawShadowedText(textTable[7], 4, 5, 112, true);
                pageCount = menuTop;
                drawRoundedPanel(4, pageCount, 112, menuItemHeight);
                if (gameState == 7) {
                    drawShadowedText("\u5f00\u59cb", 4, pageCount, 112, true);
                } else {
                    drawShadowedText("\u7ee7\u7eed", 4, pageCount , 112, true);
                }
                pageCount += lineHeight;
                drawShadowedText("\u5e2e\u52a9", 4, pageCount , 112, true );
                pageCount += lineHeight;
                drawShadowedText("\u8bbe\u7f6e", 4, pageCount , 112, true );
                pageCount += lineHeight;
                drawShadowedText("\u7eaa\u5f55", 4, pageCount , 112, true );
                pageCount += lineHeight;
                drawShadowedText("\u5173\u4e8e", 4, pageCount , 112, true );
                pageCount += lineHeight;
                drawShadowedText("\u9000\u51fa", 4, pageCount , 112, true );
                break;

            case 8:
            case 9:
            case 10:
                drawCheckerboard(0);
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawRoundedPanel(4, 5, 112, lineHeight);
                drawShadowedText("\u7eaa\u5f55\u5b58\u50a8", 4, 5, 112, true );
                graphics.translate( 0, 0 );
                drawRoundedPanel(4, listTop, 112, recordBoxHeight);
                if (infoMode != 2) {
                    //列表
                    graphics.drawLine(24 , listTop*3/2 , 24 , (listTop + recordBoxHeight)*3/2);
                    pageCount = firstRowY;
                    for (boxY = 0; boxY < 5; boxY++) {
                        // Only the row at selectedSlot gets the red highlight.
                        if (boxY == selectedSlot) {
                            graphics.setColor( 0xff0000 );
                            graphics.fillRect( 6, (pageCount-1) * 3/2 , 18 , lineHeight*3/2 );
                            textColor = 0xffffff;
                            shadowColor = 0x000000;
                        }
                        drawShadowedText( formatNumber(boxY + 1) , 2 , pageCount, 16, true );
                        pageCount += lineHeight ;
                    }
                    pageCount = listTop + 1;
                    if (recordBuffer[0] != 0x0f) {
                        infoText = formatNumber(recordBuffer[1]) + textTable[33] + formatNumber(recordBuffer[2]) + textTable[34];
                        drawShadowedText( infoText, 30, pageCount , -1, true );
                        pageCount += lineHeight;
                        drawShadowedText( textTable[53 + recordBuffer[0]] , 30, pageCount , -1, true );
                        pageCount += lineHeight;
                        for (boxY = 0; boxY < 4; boxY++) {
                            textWidth = recordBuffer[3 + boxY];
                            if (textWidth != 0x0f) {
                                infoText = textTable[49 + boxY] + textTable[35];
                                //胜负
                                infoText += formatNumber((textWidth >> 4) & 0x0f) + textTable[36] + formatNumber(textWidth & 0x0f);
                                drawShadowedText( infoText, 30, pageCount , -1, true );
                                pageCount += lineHeight;
                            } else {
                                break;
                            }
                        }
                    } else {
                        drawShadowedText("\u672a\u8bb0\u5f55" , 22, 70 - (lineHeight>>1) , 94, true );
                    }
                } else {
                    graphics.setColor( 0xFFFFFF );
                    pageIndex = 108;
                    pageCount = listTop;
                    textX = 8;
                    textY = recordBoxHeight;
                    pageIndex--;
                    pageCount--;
                    textX++;
                    textY++;
                    graphics.drawRect( pageIndex * 3/2 , pageCount * 3/2 , textX * 3/2 , textY * 3/2);
                    //滚动条
                    graphics.setColor( 0x61B971 );
                    graphics.fillRect( 162 , listTop * 3/2 , 12 , recordBoxHeight*3/2 );
                    // The thumb top is in 8.8 fixed point. For example, 0x1400 becomes 20, which
                    // is pixel 30.
                    pageCount = scrollOffset >> 8;
                    textWidth = pageCount + thumbHeight - 1;
                    graphics.setColor( 0xB0B0B0 );
                    graphics.fillRect( 162 , pageCount*3/2 , 12 , thumbHeight*3/2 );
                    graphics.setColor( 0xe0e0e0 );
                    graphics.drawLine( 162 , pageCount*3/2 , 172 , pageCount*3/2 );
                    graphics.drawLine( 162 , pageCount*3/2 , 162 , textWidth*3/2 );
                    graphics.setColor( 0x808080 );
                    graphics.drawLine( 162 , textWidth*3/2 , 172 , textWidth*3/2 );
                    graphics.drawLine( 172 , pageCount*3/2 , 172 , textWidth*3/2 );
                    pageCount = listTop + 1;
                    drawWrappedText( currentText,  6, pageCount , -1, true , firstVisibleLine, 6, charsPerLine);
                }

                graphics.translate( 0, 0 );
                break;

            case STATE_HELP:
                drawCheckerboard(0);

                paintHelp(g);
                break;

            case STATE_SETTINGS:
                drawCheckerboard(0);
                paintSettings();
                break;

            case STATE_ABOUT:
                drawCheckerboard(0);
                paintAbout();
                break;

            case STATE_LOADING_PLAYERS:
                graphics.setColor( 0x000000 );
                graphics.fillRect( 0 , 0 , 176, 220 );
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawShadowedText(textTable[1] , 0 , 59 - lineHeight + 40 + 6 + (layoutOffsetY / 2) , 120, true );
                //进度条
                graphics.setColor( 0xffffff );
                graphics.drawRect( 12 , 159 + layoutOffsetY , 160 , 16 );
                graphics.setColor( 0xffffff );
                graphics.fillRect( 15 , 162 + layoutOffsetY , 156 , 12 );
                graphics.setColor( 0xff0000 );
                graphics.fillRect( 15 , 162 + layoutOffsetY - 1, (loadProgress * 3) / 2 , 12 );
                return;

            default:
                break;
        }

        // needsRedraw is consumed once and turns into screenChanged.
        if ( needsRedraw ) {
            screenChanged = true;
            needsRedraw = false;
        }

        // screenChanged can only remain set in the game state.
        if ( gameState != 4 ) {
            screenChanged = false;
        }

        //绘制动画
        switch (gameState) {
            case 2:
                pageCount = baseY2 - 4;
                shownTeam = teams[0];
                if(animStep < 4){
                    if(shownTeam > 0){
                        drawSprite( g , 32 , 16 , pageCount );
                    }
                    if(shownTeam < 5){
                        drawSprite( g , 33 , 96 , pageCount );
                    }
                }
                pageCount = baseY2 - 60 + 7;
                drawSpriteAtDepthOffset( g , frameCell[0], -5120, 0, 0 , pageCount);
                drawSpriteAtDepthOffset( g , frameCell[1], 5120, 0, 0 , pageCount);
                //属性条
                rowCount = lineHeight + 1;
                pageCount = bottomLimit + rowCount + ( ( lineHeight - 8 ) >> 1 ) - 0;
                drawSpriteRow( g , 64 , pageCount , teamPower[shownTeam]+1 );
                pageCount += rowCount;
                drawSpriteRow( g , 64 , pageCount , teamSpeed[shownTeam]+1 );
                pageCount += rowCount;
                drawSpriteRow( g , 64 , pageCount , teamSkill[shownTeam]+1 );
                break;

            case 3:
                drawSpriteAtDepth( g , frameCell[2], -5120, 0, 1536);
                drawSpriteAtDepth( g , frameCell[3], 5120, 0, 1536);
                break;

            case 4:
                pageIndex = ballScreenX - 4;
                pageCount = ballScreenY - 8;
                if(pageIndex < 0){
                    pageIndex = 0;
                }
                if(pageCount < 0){
                    pageCount = 0;
                }
                pageIndex = ballScreenX - 4;
                pageCount = shadowScreenY - 6;
                if(pageIndex < 0){
                    pageIndex = 0;
                }
                if(pageCount < 0){
                    pageCount = 0;
                }
                //投影到屏幕
                boxX = cameraDepth - (ballPosZ >> 8);

                // Positions are 8.8 fixed point and are shifted down after scaling. For example,
                // ballPosX 2560 with divisor 500 gives 2560 >> 8 = 10, plus 61 = 71.
                ballScreenX = (short)((ballPosX * 500 / boxX >> 8) + 61);
                ballScreenY = (short)((ballPosZ * 500 / boxX - ballPosY * 500 / boxX >> 8) + cameraY);
                shadowScreenY = (short)((ballPosZ * 500 / boxX - 0 / boxX >> 8) + cameraY);

                projectToScreen(g,0);
                projectToScreen(g,1);
                projectToScreen(g,2);
                projectToScreen(g,3);

                boxY = lastSpriteSlot;
                // Counts down from lastSpriteSlot, so lastSpriteSlot must be a valid index into spriteKinds
                // and the sprite arrays. Inactive sprites keep their last projected position.
                while(boxY >= 0){
                    if(spriteKinds[boxY] != 0){
                        computeSpriteOffset(boxY);

                        itemIndex = spriteZ[ boxY ];
                        boxX = cameraDepth - (itemIndex >> 8);
                        spriteScreenX[boxY] = (short)((spriteX[boxY] * 500 / boxX >> 8) + 61);
                        spriteScreenY[boxY] = (short)((itemIndex * 500 / boxX - spriteY[boxY] * 500 / boxX >> 8) + cameraY);
                    }
                    boxY--;
                }

                //绘制影子
                if(ballPosY > 14336){
                    scrollX = 18;
                }else if(ballPosY > 10240){
                    scrollX = 17;
                }else{
                    scrollX = 15;
                }
                drawSprite( g , scrollX, ballScreenX - 4 , shadowScreenY - 6);
                drawSprite( g , 16, screenX[0] - 13 , groundScreenY[0] - 6);
                drawSprite( g , 16, screenX[1] - 13 , groundScreenY[1] - 6);
                drawSprite( g , 16, screenX[2] - 13 , groundScreenY[2] - 6);
                drawSprite( g , 16, screenX[3] - 13 , groundScreenY[3] - 6);

                //按深度排序：0-3球员，4球，5草，6以后其他物体
                for(boxY = depthSlotCount-1; boxY >= 0; boxY--){
                    switch(boxY){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            itemCount = posZ[boxY];
                            break;
                        case 4:
                            itemCount = ballPosZ;
                            break;
                        case 5:
                            itemCount = 0;
                            break;
                        default:
                            // Slots from 6 upward map to entity 0 and onward, so depthSlotCount - 6
                            // must not exceed the length of spriteZ.
                            itemCount = spriteZ[boxY - 6];
                            break;
                    }
                    depthOrder[boxY] = (itemCount << 8) | boxY;
                }
                for(boxY = 1; boxY < depthSlotCount; boxY++){
                    itemCount = depthOrder[boxY];
                    boxW = boxY - 1;
                    while(boxW >= 0 && depthOrder[boxW] < itemCount){
                        depthOrder[boxW+1] = depthOrder[boxW];
                        boxW--;
                    }
                    depthOrder[boxW+1] = itemCount;
                }
                for(boxY = depthSlotCount-1; boxY >= 0; boxY--){
                    rowIndex = depthOrder[boxY] & 0xff;
                    switch(rowIndex){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            //球员
                            drawSprite( g , frameCell[rowIndex], screenX[rowIndex] - frameAnchorX[rowIndex] , screenY[rowIndex] - frameAnchorY[rowIndex]);
                            break;
                        case 4:
                            //球
                            scrollX = specialSpike != 0 ? 5 : 4;
                            drawSprite( g , scrollX, ballScreenX - 4, ballScreenY - 8 );
                            break;
                        case 5:
                            for(pageIndex = 4; pageIndex < 116; pageIndex += 8){
                                drawSprite( g , 19, pageIndex, grassRowY);
                            }
                            break;
                        default:
                            drawEntity( g , rowIndex - 6);
                            break;
                    }
                }

                //绘制提示图
                if(twoTouchReturn[0] != 0){
                    drawSprite( g , 31, 4, 108);
                }

                // sidePhase[0] puts both markers at the same offset. Otherwise currentUnit[0] chooses
                // which of the two is raised by 38.
                if(playPhase == 0 && frameCounter != 0 && screenX[0] != 120){
                    if(sidePhase[0] != 0){
                        colIndex = -2;
                        colCount = -2;
                    }else if(currentUnit[0] == 0){
                        colIndex = 38;
                        colCount = -2;
                    }else{
                        colIndex = -2;
                        colCount = 38;
                    }
                    drawSprite( g , 20, screenX[0] - 19, screenY[0] - colIndex);
                    drawSprite( g , 21, screenX[1] - 19, screenY[1] - colCount);
                }

                drawSprite( g , 34, 0, 0);
                break;

            case 5:
                switch (resultPage) {
                    case 0:
                        if (sideScores[0] > sideScores[1]) {
                            scrollY = 16;
                            scrollMax = 31;
                            pageIndex = 15;
                            colIndex = 90 - (bounceOffset >> 2);
                            colCount = 91;
                        } else {
                            scrollY = 31;
                            scrollMax = 16;
                            pageIndex = 70;
                            colIndex = 91;
                            colCount = 90 - (bounceOffset >> 2);
                        }
                        scrollX = bodyCellStart[0] + scrollY;
                        drawSprite(g, scrollX, 15, colIndex);
                        drawSprite(g, scrollX, 35, colIndex);
                        scrollX = bodyCellStart[2] + scrollMax;
                        drawSprite(g, scrollX, 70, colCount);
                        drawSprite(g, scrollX, 90, colCount);
                        drawSprite(g, 35, pageIndex, 82 - bounceOffset);
                        break;
                    case 1:
                    case 2:
                        pageCount = 60 - lineHeight + lineHeight * cursorPos;
                        drawSprite( g , 30 , 32 , pageCount + (( lineHeight - 8 ) >> 1 ) );
                        break;
                    default:
                        break;
                }
                break;

            case 6:
                if ( cursorPos != 0) {
                    if ( animStep <= 3 && animStep == 3 ) {
                        animStep ++;
                    }
                    if ( animStep < 3 ) {
                        for(pageIndex = 0; pageIndex < 120; pageIndex += 8){
                            for(pageCount = 0; pageCount < 120; pageCount += 8){
                                // tileSprites supplies the tile sprite, so animStep must be 0 to 2
                                // here.
                                drawSprite( g , tileSprites[ animStep] , pageIndex, pageCount );
                            }
                        }
                    }
                    cursorPos = 0;
                }
                break;

            case 7:
            case 17:
                //菜单箭头
                drawSprite( g , 30 , 30 , menuTop + (( lineHeight - 8 ) >> 1) + 1 + menuCursor * lineHeight - 3);
                break;

            default:
                break;
        }

        // Undoes whichever translation was applied at the top. When viewShiftY is 0 both branches
        // do the same thing.
        if ( graphics.getTranslateY() == viewShiftY ) {
            graphics.translate( -viewShiftX, -viewShiftY);
        } else {
            graphics.translate( -viewShiftX, viewShiftY - viewShiftY);
        }

        if (gameState == 4) {
            drawScoreDialog( g );
        } else if ( gameState > 0 ) {
            paintSoftKeys( g );
        }
    }

    private void refreshPlayers() {
        resetGame();
        resetPlayer(0);
        resetPlayer(1);
        resetPlayer(2);
        resetPlayer(3);
        screenChanged = true;
    }

    private void releaseImages() {
        onStart();
        bgImage = null;
        System.gc();
    }

    private void drawCheckerboard(int variant) {
        graphics.translate( -viewShiftX, 0);
        graphics.setClip( 0, 0, 176, 220 );
        int y = 0;
        while (y < 220)
        {
            int colorA, colorB;
            if (y % 10 == 0)
            {
                colorA = 0xff51b3;
                colorB = 0xff81b3;
            }
            else
            {
                colorA = 0xff81b3;
                colorB = 0xffffff;
            }
            for (int x = 0; x < 186; x += 5)
            {
                if (x % 10 == 0)
                {
                    graphics.setColor(colorA);
                }
                else
                {
                    graphics.setColor(colorB);
                }
                graphics.fillRect(x, y, 5, 5);
            }
            y += 5;
        }
        graphics.translate( viewShiftX, 0);
        graphics.setClip( 0, 0, 180, 176 );
        graphics.drawImage( background, 0, 0, 0 );
    }
}
