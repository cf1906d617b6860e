import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. One thread runs run() as a fixed 100 ms loop, and gameState chooses what each
 * tick does. Input handling posts a request in counter, and the next tick serves it.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static String menuLabel = "菜单";
    public static String selectLabel = "选择";
    public static String startLabel = "开始";
    public static String backLabel = "返回";
    public static String okLabel = "确定";
    public static String blankLabel = "";
    public static String cancelLabel = "取消";
    public static String changeLabel = "改变";

    /**
     * Never returns. Each tick it filters the keys, calls handleInput(), steps the startup states
     * -3/-2/0, serves any pending request, handles input for the current state, then repaints
     * synchronously.
     */
    public void run() {

        long startTimesss;

        // Images that fail to load stay null; the exception is dropped.
        try {
            bgImage2 = Image.createImage("/monternet.png");
            backgroundA = Image.createImage("/bbox50.png");
            arrowImage = Image.createImage("/com2usload.png");
        } catch (Exception e) {
        }

        gameState = -3;
        setSoftKeys(blankLabel, blankLabel);

        while (true) {
            startTimesss = System.currentTimeMillis();
            // Edge detection: a bit counts as pressed only on the tick it first appears in
            // chargeLevel. chargeLevel is then cleared, so a key reads as held only if its bit is
            // set again before the next tick.
            pressedKeys = chargeLevel & ~prevKeyStates;
            prevKeyStates = chargeLevel;
            chargeLevel = 0;
            // extraKeyStates is not cleared here, so its bits count as held until other code
            // clears them.
            int keysDown = prevKeyStates | extraKeyStates;
            if (keysDown != 0) {
                // Hold filter for newKeys. With the same keys held, tick 1 reports them and tick 2
                // reports 0. From tick 3 on every tick is nonzero, because the keyHold else branch
                // leaves newKeys at the previous tick's value.
                if (repeatCountA < 2) {
                    newKeys = repeatCountA == 0 ? keysDown : 0;
                    ++repeatCountA;
                } else if (keyHold < 1) {
                    newKeys = keyHold == 0 ? keysDown : 0;
                    ++keyHold;
                } else {
                    keyHold = 0;
                }
            } else {
                // Releasing every key restarts the filter, so the next press reports on its first
                // tick.
                newKeys = 0;
                repeatCountA = 0;
                keyHold = 0;
            }
            handleInput();
            // The startup states -3, -2 and 0 are separate ifs, not else-ifs, so finishing one
            // runs the next in the same tick. State 0 ends at 1, whose input handling also runs
            // this tick.
            if (gameState == -3) {
                // Starting from 0, idleTicks grows by 18 for 17 ticks to 306, so the 18th tick
                // leaves the splash.
                if (idleTicks <= 298) {
                    idleTicks += 18;
                    repaint();
                    sleep(10);
                } else {
                    // The splash image is dropped before leaving -3 so its memory is free for the
                    // loads in state 0.
                    bgImage2 = null;
                    System.gc();
                    markStartTime();
                    gameState = -2;
                }
            }
            if (gameState == -2) {
                repaint();

                // Stays in -2 until elapsedTime() reaches 1500 after markStartTime() above.
                if (elapsedTime() >= 1500L) {
                    if (ballSprite != null) {
                        ballSprite = null;
                    }
                    System.gc();
                    gameState = 0;
                }
            }
            if (gameState == 0) {
                loadImages("eff.dat", frameImages, 0, 36);
                // serviceRepaints blocks until the pending paint finishes, so the screen updates
                // before the slow loading below.
                repaint();
                serviceRepaints();
                cameraDepth = 620;
                cameraY = 66;
                animCount = 14;
                palette = new int[animCount];
                saveData = new byte[10];
                recordBuffer = new byte[10];
                courtLines = new byte[4];
                candidates = new int[9];
                candidateKeys = new int[9];
                heightSamples = new byte[2];
                aimOffsets = new short[2];
                choices = new byte[2];
                flags = new byte[2];
                currentUnit = new byte[2];
                cardState = new byte[2];
                sideStates = new byte[2];
                missFlags = new byte[2];
                hint = new byte[2];
                spriteXs = new short[4];
                cellX = new short[4];
                // The right shift binds looser than subtraction. With cameraDepth 620: 3072000/620
                // = 4954, -4954 >> 8 = -20 (the arithmetic shift floors), and adding cameraY 66
                // gives baseY 46. cameraDepth must not be 0 here.
                baseY = (byte) ((0 / (cameraDepth - 0) - 3072000 / (cameraDepth - 0) >> 8) + cameraY);
                lastShot = 0;
                bgVariant = 0;
                menuPage = 0;
                difficulty = 0;
                difficulty2 = 0;
                dialogOpen = true;
                netState = 36;
                ballSpin = 52;

                // The 140 slots cover three starting offsets: eff.spt at 0, and hum.spt at
                // cellX[0] = 36 and at cellX[2] = 88. That leaves 52 slots after 88, ending at
                // index 139.
                int totalSprites = netState + ballSpin;
                int allocatedSpriteCount = totalSprites + ballSpin;
                spriteParams = new short[allocatedSpriteCount][];
                frameBuffers = new byte[allocatedSpriteCount][];
                animFrames = new byte[allocatedSpriteCount][];
                cellTypes = new byte[allocatedSpriteCount];
                cellLevels = new byte[allocatedSpriteCount];
                // Units 0 and 1 share offset 36, and units 2 and 3 share 88.
                cellX[0] = netState;
                cellX[1] = cellX[0];
                cellX[2] = (short) (netState + ballSpin);
                cellX[3] = cellX[2];
                loadLevelData("eff.spt", 0, -1);
                loadLevelData("hum.spt", cellX[0], -1);
                loadLevelData("hum.spt", cellX[2], -1);
                // These three tables are needed only while the .spt files load. Dropping them lets
                // the collector reclaim them; cellTypes and cellLevels are kept.
                spriteParams = null;
                frameBuffers = null;
                animFrames = null;
                System.gc();
                RecordStore recordStore = null;
                // Any exception from the record store is swallowed, so startup still reaches state
                // 1.
                try {
                    recordStore = RecordStore.openRecordStore("hum", true);
                    try {
                        // First run. RMS numbers a new store's record IDs from 1, so record 1 is
                        // the one-byte setting read back below. Records 2 to 6 are the five
                        // 10-byte slots that menuPage 0 to 4 address as menuPage + 2.
                        if (recordStore.getNumRecords() == 0) {
                            recordBuffer[0] = 0;
                            int levelIndex;
                            recordStore.addRecord(recordBuffer, 0, 1);
                            // Byte 0 of 15 marks a slot as unused. The difficulty 1 screen refuses
                            // such slots, and hint values 0 to 5 never produce it.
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
                        RecordStore.deleteRecordStore("hum");
                    }
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                recordStore = null;
                System.gc();
                onResume();
                loadImages("hum.dat", frameImages, 36, 52);
                recordBuffer = loadRecord(1);
                // A nonzero byte 0 in record 1 means paused; state 21 writes the same byte.
                // onPausedChanged is called either way, so the handler sees the stored setting.
                if (recordBuffer[0] != 0) {
                    paused = true;
                }
                onPausedChanged(paused);
                counter = 0;
                // aiLevel holds the state to return to from a menu; here it is 0.
                aiLevel = gameState;
                backgroundA = null;
                arrowImage = null;
                System.gc();
                resetAll();
                boxTop = 0;
                boxHeight = 0;
                resetState();
                System.gc();
                gameState = 1;
            }

            // counter is a pending request posted by the input switch below and served here on a
            // later tick. 1 usually advances, -1 goes back or opens a menu, and other values pick
            // menu entries. It is cleared to 0 at the end of this block, so a value a case ignores
            // is dropped.
            if (counter != 0) {
                switch (gameState) {
                    case 1:
                        if (counter == -1) {
                            aiLevel = gameState;
                            gameState = 7;
                            enterMenu(0);
                            break;
                        }
                        releaseImages();
                        System.gc();
                        posX = new short[4];
                        posY = new short[4];
                        posZ = new short[4];
                        velX = new short[4];
                        bulletX = new short[4];
                        bulletY = new short[4];
                        prevVelocityX = new short[4];
                        anchorX = new short[4];
                        anchorY = new short[4];
                        serveCount = new short[4];
                        mobX = new short[4];
                        animState = new byte[4];
                        animVariant = new byte[4];
                        animFrame = new byte[4];
                        bounceTable = new short[4];
                        frameCountdown = new byte[4];
                        actionFlags2 = new int[4];
                        actionMask = new int[4];
                        recordFlags = new byte[4];
                        hitTimes = new int[4];
                        actionFlags = new int[4];
                        jumpXs = new short[4];
                        energy = new short[4];
                        bodyType = new byte[4];
                        ballControl = new byte[4];
                        actionState = new byte[4];
                        actionTimer = new short[4];
                        bonusFlags = new byte[4];
                        colors = new byte[4];
                        bgTiles = new byte[4];
                        animFrame2 = new byte[4];
                        aimAngle = new byte[4];
                        cellStates = new byte[4];
                        attackPhase = new byte[4];
                        cellBuf = new byte[4];
                        idleLimit = new byte[4];
                        animState2 = new byte[4];
                        cellTypes2 = new byte[4];
                        delayTimer = new byte[4];

                        int count8 = 8;
                        playerFlags = new byte[count8];
                        itemCounts = new byte[count8];
                        itemFlags = new byte[count8];
                        itemX = new short[count8];
                        data = new byte[count8];
                        cpuXs = new short[count8];
                        cpuYs = new short[count8];
                        cpuSpeeds = new short[count8];
                        cpuTimes = new short[count8];
                        cpuStates = new short[count8];
                        cpuFlags = new byte[count8];
                        cpuTargets = new byte[count8];
                        itemActive = new boolean[count8];
                        cpuLevel = 0;
                        cpuState = 7;
                        cursorX4 = 0;
                        cursorY = 0;
                        dialogChoice = 0;
                        dialogState = 0;
                        gameState = 2;
                        setSoftKeys(selectLabel, backLabel);
                        setSoundState(1);
                        hint[0] = 0;
                        drawPlayer(cellX[0], ballSpin, hint[0] + 0);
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
                        // Calendar.get(2) is the zero-based MONTH, hence the +1 for 1 to 12;
                        // get(5) is DAY_OF_MONTH. Both are stamped into saveData bytes 1 and 2.
                        calendar = Calendar.getInstance();
                        saveData[1] = (byte) (calendar.get(2) + 1);
                        saveData[2] = (byte) calendar.get(5);
                        resetPositions();
                        aiFlags |= 32;
                        setSoundState(2);
                        animStep = 0;
                        frameCounter = 0;
                        calendar = null;
                        // barHeight must fit a byte: lineHeight up to 31 keeps lineHeight*4+3 at
                        // 127 or less. With lineHeight 12: barHeight 51, bottomLimit 64, center
                        // 17, and baseY2 = 17 + (47 >> 1) = 40, halfway between center and
                        // bottomLimit.
                        barHeight = (byte) (lineHeight * 4 + 3);
                        bottomLimit = (byte) (120 - barHeight - 5);
                        int center = 5 + lineHeight;
                        baseY2 = (byte) (center + (bottomLimit - center >> 1));
                        System.gc();
                        break;
                    case 2:
                        if (counter == -1) {
                            aiLevel = gameState;
                            gameState = 7;
                            enterMenu(1);
                            bgVariant = 0;
                            break;
                        }
                        rollDigits();
                        dirtyFlags |= 8;
                        gameState = 3;
                        startGame();
                        break;
                    case 3:
                        // Only request 1 acts in state 3; other values are cleared below,
                        // unserved.
                        if (counter != 1) {
                            break;
                        }
                        releaseImages();
                        gameState = 4;
                        setSoundState(1);
                        setSoftKeys(blankLabel, blankLabel);
                        // bg2 0 to 5 selects bg.png and bg1.png to bg5.png. Any other value keeps
                        // the previous bgImage.
                        if (bg2 == 0) {
                            bgImage = loadImageFromPath("bg.png");
                        } else if (bg2 == 1) {
                            bgImage = loadImageFromPath("bg1.png");
                        } else if (bg2 == 2) {
                            bgImage = loadImageFromPath("bg2.png");
                        } else if (bg2 == 3) {
                            bgImage = loadImageFromPath("bg3.png");
                        } else if (bg2 == 4) {
                            bgImage = loadImageFromPath("bg4.png");
                        } else if (bg2 == 5) {
                            bgImage = loadImageFromPath("bg5.png");
                        }
                        playMusic(0);
                        playSound(8, 1);
                        removeSprite(-1);
                        int targetIdx;
                        // count the 256-wide steps needed to cover each distance and sum the shrinking remainders
                        for (targetIdx = 0; targetIdx < 2; targetIdx++) {
                            int currentTotal = 0;
                            int tempValue;
                            int levelCounter = 1;

                            tempValue = distances[targetIdx];
                            while (true) {
                                currentTotal += tempValue;
                                tempValue -= 256;
                                if (tempValue <= 0) {
                                    break;
                                }
                                levelCounter++;
                            }

                            // With distances {1408, 1536}: 1408 takes 6 steps summing
                            // 1408+1152+896+640+384+128 = 4608. 1536 takes 6 steps summing 5376,
                            // its last remainder reaching exactly 0. A distance of 0 or less still
                            // yields 1 step, with itself as the total.
                            heightSamples[targetIdx] = (byte) levelCounter;
                            aimOffsets[targetIdx] = (short) currentTotal;
                        }
                        resetUnit(0);
                        resetUnit(1);
                        aiMode = 0;
                        this.activeIndex = 0;
                        aiFlags &= -5;
                        frameCounter = 0;
                        setSoundState(2);
                        System.gc();
                        // >>> 1 makes the value non-negative before %, so spawnMode is 4 or 6, and
                        // the offsets below fall in -14336..14335 and -13824..13823. random must
                        // be set before this state runs.
                        spawnMode = (byte) ((random.nextInt() >>> 1) % 2 == 0 ? 4 : 6);
                        spawnSprite(5, (random.nextInt() >>> 1) % 28672 - 14336, 0, (random.nextInt() >>> 1) % 27648 - 13824, spawnMode, false);

                        if (aiMode == 0 && frameCounter == 0) {
                            resetRound();
                        }
                        updateBall();
                        updateCourtSide(0);
                        updateCourtSide(1);
                        stepUnit(0);
                        stepUnit(1);
                        stepUnit(2);
                        stepUnit(3);
                        updateProjectiles();
                        updatePair(0);
                        updatePair(2);
                        switch (aiMode) {
                            case 0:
                                if (frameCounter > 0) {
                                    frameCounter--;
                                }
                                if (frameCounter == 0) {
                                    playSound(7, 1);
                                    cellStates[0] = 0;
                                    cellStates[1] = 0;
                                    cellStates[2] = 0;
                                    cellStates[3] = 0;
                                    aiMode = 1;
                                    dialogOpen = true;
                                }
                                break;
                            case 1:
                                if (bounceCount == 2) {
                                    break;
                                }
                                chooseAction(bounceCount, 3);
                                bounceCount = 2;
                                break;
                            case 2:
                                if (frameCounter > 0) {
                                    frameCounter--;
                                }
                                if (frameCounter != 0) {
                                    break;
                                }
                                if (choices[0] > 6 || choices[1] > 6) {
                                    playSound(8, 1);
                                    aiMode = 4;
                                } else {
                                    aiMode = 3;
                                }
                                dialogOpen = true;
                                break;
                            case 3:
                                if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                                    aiMode = 0;
                                    dialogOpen = true;
                                }
                                break;
                            case 4:
                                if ((pressedKeys & 0x10020) == 0 && (pressedKeys & 0x20000) == 0) {
                                    break;
                                }
                                playSound(1, 1);
                                counter = 1;
                                break;
                        }
                        if (counter == 1) {
                            break;
                        }
                        if (aiMode == 1 && isRunning) {
                            cellStates[0] = 2;
                            cellStates[1] = 2;
                            cellStates[2] = 2;
                            cellStates[3] = 2;
                            chooseAction(0, 2);
                            chooseAction(1, 2);
                            byte oldIdx = this.activeIndex;
                            this.activeIndex = (byte) (courtMode != 0 ? 0 : 1);
                            if (this.activeIndex != oldIdx) {
                                switch (cardState[this.activeIndex]) {
                                    case 0:
                                        currentUnit[this.activeIndex] = 1;
                                        break;
                                    case 1:
                                        currentUnit[this.activeIndex] = 0;
                                        break;
                                    case 2:
                                        currentUnit[this.activeIndex] = 3;
                                        break;
                                    default:
                                        currentUnit[this.activeIndex] = 2;
                                }
                                cardState[this.activeIndex] = currentUnit[this.activeIndex];
                            } else {
                                currentUnit[this.activeIndex] = cardState[this.activeIndex];
                            }
                            choices[this.activeIndex]++;
                            if (choices[0] >= 6 || choices[1] >= 6) {
                                aiFlags |= 4;
                            }
                            playSound(7, 1);
                            aiMode = 2;
                            frameCounter = 10;
                        }
                        updatePlayerAi(0);
                        updatePlayerAi(1);
                        updatePlayerAi(2);
                        updatePlayerAi(3);
                        updateSprites();
                        break;
                    case 4:
                        // Opening the in-game menu (state 17) clears canAcceptInput; leaving by
                        // the back request sets it again.
                        if (counter == -1) {
                            canAcceptInput = false;
                            aiLevel = gameState;
                            gameState = 17;
                            enterMenu(2);
                            break;
                        }
                        releaseImages();
                        gameState = 5;
                        commitChoice(0);
                        break;
                    case 5:
                        switch (counter) {
                            case 1:
                                releaseImages();
                                gameState = 3;
                                startGame();
                                break;
                            case 2:
                                blockTimer = 2;
                                needsRedraw = true;
                                break;
                            case 3:
                                releaseImages();
                                gameState = 9;
                                setupPlayer(0);
                                setSoftKeys(okLabel, cancelLabel);
                                break;
                            case 4:
                                releaseImages();
                                gameState = 1;
                                resetAll();
                                break;
                            case -1:
                                saveData[7] = defense;
                                saveData[8] = offense;
                                saveData[9] = combo;
                                // A tie counts as not won; side 0 must have more than side 1 to
                                // advance.
                                if (choices[0] <= choices[1]) {
                                    blockTimer = 1;
                                    setSoundState(1);
                                    needsRedraw = true;
                                } else {
                                    releaseImages();
                                    // difficulty2 counts stages up to 3. Winning at 3 shows the
                                    // ending (state 6); otherwise the next stage starts.
                                    if (difficulty2 == 3) {
                                        gameState = 6;
                                        setSoundState(1);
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
                                        difficulty2++;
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
                        commitChoice(1);
                        break;
                    case 8:
                        if (counter == -1) {
                            clearText();
                            // flashTimer holds the menu state (7 or 17) recorded when this screen
                            // opened.
                            gameState = flashTimer;
                            enterMenu(0);
                            break;
                        }
                        gameState = 10;
                        difficulty = 2;
                        buildSummary();
                        break;
                    case 10:
                        gameState = 8;
                        difficulty = 1;
                        break;
                    case 9:
                        clearText();
                        System.gc();
                        releaseImages();
                        gameState = 1;
                        resetAll();
                        break;
                    case 7:
                    case 17:
                        switch (counter) {
                            case 1:
                                refreshScreen();
                                releaseImages();
                                // Same allocation and reset as the start path in case 1 of this
                                // switch; keep the two in step. Unlike case 1, this path leaves
                                // the soft-key labels unchanged.
                                posX = new short[4];
                                posY = new short[4];
                                posZ = new short[4];
                                velX = new short[4];
                                bulletX = new short[4];
                                bulletY = new short[4];
                                prevVelocityX = new short[4];
                                anchorX = new short[4];
                                anchorY = new short[4];
                                serveCount = new short[4];
                                mobX = new short[4];
                                animState = new byte[4];
                                animVariant = new byte[4];
                                animFrame = new byte[4];
                                bounceTable = new short[4];
                                frameCountdown = new byte[4];
                                actionFlags2 = new int[4];
                                actionMask = new int[4];
                                recordFlags = new byte[4];
                                hitTimes = new int[4];
                                actionFlags = new int[4];
                                jumpXs = new short[4];
                                energy = new short[4];
                                bodyType = new byte[4];
                                ballControl = new byte[4];
                                actionState = new byte[4];
                                actionTimer = new short[4];
                                bonusFlags = new byte[4];
                                colors = new byte[4];
                                bgTiles = new byte[4];
                                animFrame2 = new byte[4];
                                aimAngle = new byte[4];
                                cellStates = new byte[4];
                                attackPhase = new byte[4];
                                cellBuf = new byte[4];
                                idleLimit = new byte[4];
                                animState2 = new byte[4];
                                cellTypes2 = new byte[4];
                                delayTimer = new byte[4];

                                int count9 = 8;
                                playerFlags = new byte[count9];
                                itemCounts = new byte[count9];
                                itemFlags = new byte[count9];
                                itemX = new short[count9];
                                data = new byte[count9];
                                cpuXs = new short[count9];
                                cpuYs = new short[count9];
                                cpuSpeeds = new short[count9];
                                cpuTimes = new short[count9];
                                cpuStates = new short[count9];
                                cpuFlags = new byte[count9];
                                cpuTargets = new byte[count9];
                                itemActive = new boolean[count9];
                                cpuLevel = 0;
                                cpuState = 7;
                                cursorX4 = 0;
                                cursorY = 0;
                                dialogChoice = 0;
                                dialogState = 0;
                                gameState = 2;
                                setSoundState(1);
                                hint[0] = 0;
                                drawPlayer(cellX[0], ballSpin, hint[0] + 0);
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
                                resetPositions();
                                aiFlags |= 32;
                                setSoundState(2);
                                animStep = 0;
                                frameCounter = 0;
                                calendar = null;
                                barHeight = (byte) (lineHeight * 4 + 3);
                                bottomLimit = (byte) (120 - barHeight - 5);
                                // center was declared in case 1 of the outer switch and is still
                                // in scope here. It is assigned before use, as Java requires.
                                center = 5 + lineHeight;
                                baseY2 = (byte) (center + (bottomLimit - center >> 1));
                                System.gc();
                                break;

                            case -1:
                                setSoundState(2);
                                refreshScreen();
                                if (gameState == 2 || gameState == 7) {
                                    rollDigits();
                                    resetAll();
                                    gameState = 1;
                                    System.gc();
                                }
                                if (gameState == 1) {
                                    playMusic(14);
                                    setSoftKeys(startLabel, menuLabel);
                                }
                                if (gameState == 17) {
                                    gameState = aiLevel;
                                    setSoftKeys(blankLabel, blankLabel);
                                }
                                // blinkPattern has 8 entries, so the state reached here must be 0
                                // to 7. State 7 leads to 1 (entry 1); state 17 returns to aiLevel,
                                // e.g. 4 (entry 0).
                                onLevelChanged(blinkPattern[gameState]);
                                canAcceptInput = true;
                                break;
                            case 2:
                                refreshScreen();
                                switch (aiLevel) {
                                    case 2:
                                        rollDigits();
                                        System.gc();
                                        gameState = 1;
                                        resetAll();
                                        break;
                                    case 4:
                                        releaseImages();
                                        aiLevel = gameState;
                                        gameState = 7;
                                        enterMenu(2);
                                        canAcceptInput = true;
                                }
                                break;
                            case 3:
                                refreshScreen();
                                // Remembers the menu state so screens 8, 20, 21 and 23 can return
                                // to it.
                                flashTimer = gameState;
                                gameState = 8;
                                setupPlayer(1);
                                setSoftKeys(okLabel, backLabel);
                                break;
                            case 20:
                                refreshScreen();
                                flashTimer = gameState;
                                gameState = 20;
                                onIdle();
                                setSoftKeys(blankLabel, backLabel);
                                break;
                            case 21:
                                refreshScreen();
                                flashTimer = gameState;
                                gameState = 21;
                                onQuiet();
                                setSoftKeys(changeLabel, backLabel);
                                break;
                            case 23:
                                refreshScreen();
                                flashTimer = gameState;
                                gameState = 23;
                                setSoftKeys(blankLabel, backLabel);
                                break;
                            case 6:
                                refreshScreen();
                                gameState = aiLevel;
                                break;
                        }
                        break;
                }
                dialogOpen = true;
                // Clears only bit 0x04 of dirtyFlags. The narrowing back to byte keeps the other
                // bits, including 0x80. Bit 0x04 is set again before every repaint below.
                dirtyFlags &= 0xfb;
                counter = 0;
                resetState();
            }

            switch (gameState) {
                case 1:
                    if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                        playSound(1, 1);
                        counter = 1;
                    }
                    // + binds tighter than &, so animStep cycles 0 to 15 here and 0 to 7 in state
                    // 2.
                    animStep = (byte) (animStep + 1 & 0xf);
                    dialogOpen = true;
                    break;
                case 2:
                    if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                        playSound(1, 1);
                        saveData[0] = hint[0];
                        counter = 1;
                    } else {
                        int needUpdate = 0;
                        if ((newKeys & 0x2010) != 0) {
                            if (hint[0] > 0) {
                                hint[0]--;
                                needUpdate = 1;
                            }
                        } else if ((newKeys & 0x4040) != 0) {
                            // hint[0] stays within 0 to 5. On select, the chosen value becomes
                            // saveData[0].
                            if (hint[0] < 5) {
                                hint[0]++;
                                needUpdate = 1;
                            }
                        }
                        if (needUpdate != 0) {
                            drawPlayer(cellX[0], ballSpin, hint[0] + 0);
                            resetPositions();
                        }
                        updatePlayerAi(0);
                        updatePlayerAi(1);
                        animStep = (byte) (animStep + 1 & 7);
                    }
                    break;
                case 3:
                    if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                        playSound(1, 1);
                        counter = 1;
                    }
                    updatePlayerAi(2);
                    updatePlayerAi(3);
                    break;
                case 4:
                    if (aiMode == 0 && frameCounter == 0) {
                        resetRound();
                    }
                    updateBall();
                    updateCourtSide(0);
                    updateCourtSide(1);
                    stepUnit(0);
                    stepUnit(1);
                    stepUnit(2);
                    stepUnit(3);
                    updateProjectiles();
                    updatePair(0);
                    updatePair(2);
                    // aiMode cycle: 0 counts frameCounter down, then starts play (1). 1 waits for
                    // isRunning below, which scores and pauses (2). 2 goes to 4 once a side passed
                    // 6, else to 3. 3 waits for a key and returns to 0. 4 waits for a key and
                    // posts counter 1.
                    switch (aiMode) {
                        case 0:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            if (frameCounter == 0) {
                                playSound(7, 1);
                                cellStates[0] = 0;
                                cellStates[1] = 0;
                                cellStates[2] = 0;
                                cellStates[3] = 0;
                                aiMode = 1;
                                dialogOpen = true;
                            }
                            break;
                        case 1:
                            // chooseAction runs once per new bounceCount value, which is then
                            // parked at 2 until other code changes it.
                            if (bounceCount == 2) {
                                break;
                            }
                            chooseAction(bounceCount, 3);
                            bounceCount = 2;
                            break;
                        case 2:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            if (frameCounter != 0) {
                                break;
                            }
                            if (choices[0] > 6 || choices[1] > 6) {
                                playSound(8, 1);
                                aiMode = 4;
                            } else {
                                aiMode = 3;
                            }
                            dialogOpen = true;
                            break;
                        case 3:
                            if ((pressedKeys & 0x10020) != 0) {
                                playMusic(0);
                                aiMode = 0;
                                dialogOpen = true;
                            }
                            break;
                        case 4:
                            if ((pressedKeys & 0x10020) == 0) {
                                break;
                            }
                            playSound(1, 1);
                            counter = 1;
                            break;
                    }
                    // counter 1 here means aiMode 4 just posted the results request, so the rest
                    // of the tick is skipped.
                    if (counter == 1) {
                        break;
                    }
                    if (aiMode == 1 && isRunning) {
                        cellStates[0] = 2;
                        cellStates[1] = 2;
                        cellStates[2] = 2;
                        cellStates[3] = 2;
                        chooseAction(0, 2);
                        chooseAction(1, 2);
                        byte oldIdx = this.activeIndex;
                        // courtMode picks the side credited this rally: nonzero credits side 0,
                        // zero credits side 1.
                        this.activeIndex = (byte) (courtMode != 0 ? 0 : 1);
                        // When the credited side changes, its unit swaps within its pair: 0 and 1
                        // trade, 2 becomes 3, and 3 or any other value becomes 2. Otherwise the
                        // side keeps its cardState.
                        if (this.activeIndex != oldIdx) {
                            switch (cardState[this.activeIndex]) {
                                case 0:
                                    currentUnit[this.activeIndex] = 1;
                                    break;
                                case 1:
                                    currentUnit[this.activeIndex] = 0;
                                    break;
                                case 2:
                                    currentUnit[this.activeIndex] = 3;
                                    break;
                                default:
                                    currentUnit[this.activeIndex] = 2;
                            }
                            cardState[this.activeIndex] = currentUnit[this.activeIndex];
                        } else {
                            currentUnit[this.activeIndex] = cardState[this.activeIndex];
                        }
                        choices[this.activeIndex]++;
                        // Bit 4 of aiFlags is raised when a side reaches 6. That is one point
                        // before case 2's "more than 6" check ends the match at 7.
                        if (choices[0] >= 6 || choices[1] >= 6) {
                            aiFlags |= 4;
                        }
                        playSound(7, 1);
                        aiMode = 2;
                        // A 10-tick pause, about one second, in aiMode 2 before the next mode.
                        frameCounter = 10;
                    }
                    updatePlayerAi(0);
                    updatePlayerAi(1);
                    updatePlayerAi(2);
                    updatePlayerAi(3);
                    updateSprites();
                    break;
                case 5:
                    if (blockTimer == 0) {
                        // Hop animation: from offset 0 with velocity 10, the offset runs 10, 18,
                        // 24, 28, 30, 30, 28, 24, 18, 10, 0 and resets on the 12th tick, so one
                        // hop takes 12 ticks.
                        bounceOffset += bounceVelocity;
                        bounceVelocity -= 2;
                        if (bounceOffset < 0) {
                            bounceOffset = 0;
                            bounceVelocity = 10;
                        }

                        if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                            playSound(1, 1);
                            dialogOpen = true;
                            counter = -1;
                        }

                        dialogOpen = true;

                    } else {
                        if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                            playSound(1, 1);
                            dialogOpen = true;
                            // Result dialog. With cursorMode 0, position 0 posts 1 (restart at
                            // state 3), and position 1 posts 2 and switches to cursorMode 2. With
                            // cursorMode 2, positions 0 and 1 post 3 and 4. These values match
                            // cases 1 to 4 of the state 5 request handler.
                            if (cursorPos == 0) {
                                counter = (byte) (cursorMode + 1);
                            } else {
                                counter = (byte) (cursorMode + 2);
                                if (cursorMode == 0) {
                                    cursorMode = 2;
                                    cursorPos = 0;
                                }
                            }
                        } else if ((newKeys & 0x9104) != 0) {
                            cursorPos = (byte) (cursorPos ^ 1);
                            dialogOpen = true;
                        }
                    }
                    break;
                case 6:
                    // From frameCounter 0, animStep advances every 10 ticks and reaches 3 after
                    // 30. Only then does a key post counter 1.
                    if (animStep >= 3) {
                        if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x20000) != 0) {
                            playSound(1, 1);
                            counter = 1;
                        }
                    } else {
                        ++frameCounter;
                        if (frameCounter % 10 == 0) {
                            ++animStep;
                            if (animStep == 3) {
                                setSoundState(4);
                            }
                            cursorPos = 1;
                        }
                    }
                    break;
                case 7:
                case 17:
                    if ((newKeys & 0x1004) != 0) {
                        playSound(0, 1);
                        lastShot--;
                        if (lastShot < 0) {
                            lastShot = 5;
                        }
                        dialogOpen = true;
                    } else if ((newKeys & 0x8100) != 0) {
                        playSound(0, 1);
                        lastShot++;
                        if (lastShot >= 6) {
                            lastShot = 0;
                        }
                        dialogOpen = true;
                    }
                    if ((newKeys & 0x10020) == 0 && (newKeys & 0x20000) == 0) {
                        break;
                    }
                    // Entries 0 to 5 post requests served by the 7/17 handler. 0 returns to
                    // aiLevel when opened from state 4 (request 6), otherwise posts 1. 1 posts 20,
                    // 2 posts 21, 3 posts 3 and 4 posts 23. 5 quits from state 7 or posts 2 from
                    // state 17.
                    switch (lastShot) {
                        case 0:
                            if (aiLevel == 4) {
                                playSound(1, 1);
                                counter = 6;
                            } else {
                                canAcceptInput = true;
                                playSound(1, 1);
                                counter = 1;
                            }
                            break;
                        case 1:
                            playSound(1, 1);
                            counter = 20;
                            break;
                        case 2:
                            playSound(1, 1);
                            counter = 21;
                            break;
                        case 3:
                            playSound(1, 1);
                            counter = 3;
                            break;
                        case 4:
                            playSound(1, 1);
                            counter = 23;
                            break;
                        case 5:
                            playSound(1, 1);
                            if (gameState == 7) {
                                shutdown();
                            } else {
                                counter = 2;
                            }
                            break;
                    }
                    break;
                case 8:
                case 9:
                case 10:
                    if ((pressedKeys & 0x10020) == 0 && (pressedKeys & 0x20000) == 0) {
                        // With difficulty 2 the side keys drive moveCursor instead of the page.
                        // moveCursor(0) returning 1 also shifts ballX2; other nonzero results only
                        // redraw.
                        if (difficulty == 2) {
                            if ((newKeys & 0x1004) != 0) {
                                if (moveCursor(1) != 0) {
                                    playSound(0, 1);
                                    ballX2 -= moveStep;
                                    dialogOpen = true;
                                }
                            } else if ((newKeys & 0x8100) != 0) {
                                byte b = moveCursor(0);
                                if (b == 1) {
                                    playSound(0, 1);
                                    ballX2 += moveStep;
                                }
                                if (b != 0) {
                                    dialogOpen = true;
                                }
                            }
                            break;
                        }
                        if ((newKeys & 0x1004) != 0) {
                            playSound(0, 1);
                            menuPage--;
                            if (menuPage < 0) {
                                menuPage = 4;
                            }
                            dialogOpen = true;
                        } else if ((newKeys & 0x8100) != 0) {
                            playSound(0, 1);
                            menuPage++;
                            if (menuPage >= 5) {
                                menuPage = 0;
                            }
                            dialogOpen = true;
                        }
                        // dialogOpen may already be true from earlier in the tick, so the slot
                        // record can reload on ticks without a page change.
                        if (dialogOpen) {
                            recordBuffer = loadRecord(menuPage + 2);
                        }
                        break;
                    }
                    // difficulty chooses the slot screen's action. 1 accepts only a slot whose
                    // byte 0 isn't 15. 0 first writes all 10 bytes of saveData to the slot. 2 just
                    // posts the request.
                    if (difficulty == 1) {
                        if (recordBuffer[0] != 15) {
                            playSound(1, 1);
                            counter = 1;
                        }
                    } else {
                        playSound(1, 1);
                        if (difficulty == 0) {
                            saveRecord(menuPage + 2, saveData, 10);
                        }
                        counter = 1;
                    }
                    break;
                case 20:
                    // Keeps loadCount within 0 to 3.
                    if ((pressedKeys & 0x4040) != 0 && loadCount > -1 && loadCount < 3) {
                        loadCount++;
                    }
                    if ((pressedKeys & 0x2010) != 0 && loadCount < 4 && loadCount > 0) {
                        loadCount--;
                    }
                    if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = flashTimer;
                        counter = 0;
                        enterMenu(0);
                    }
                    break;
                case 21:
                    // Both checks run on the same tick, so a press carrying both bits returns to
                    // flashTimer's state and still toggles.
                    if ((pressedKeys & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = flashTimer;
                        counter = 0;
                        setSoftKeys(selectLabel, backLabel);
                    }
                    if ((pressedKeys & 0x10020) == 0 && (pressedKeys & 0x20000) == 0) {
                        break;
                    }
                    // The toggle is written to record 1 at once; startup reads the same byte.
                    paused = !paused;
                    onPausedChanged(paused);
                    recordBuffer[0] = (byte) (paused ? 1 : 0);
                    saveRecord(1, recordBuffer, 1);
                    dialogOpen = true;
                    playSound(0, 1);
                    break;
                case 23:
                    if ((pressedKeys & 0x10020) != 0 || (pressedKeys & 0x40000) != 0) {
                        playSound(1, 1);
                        gameState = flashTimer;
                        counter = 0;
                        enterMenu(0);
                    }
                    break;
            }
            dirtyFlags |= 4;
            repaint();
            serviceRepaints();
            // Fixed 100 ms tick: the remainder is slept, and the collector runs only when time is
            // left. A slow tick isn't made up.
            long elapsedDelta = System.currentTimeMillis() - startTimesss;
            if (elapsedDelta < 100L) {
                try {
                    Thread.sleep(100L - elapsedDelta);
                    System.gc();
                } catch (Exception e) {
                }
            }
        }
    }

    private final byte[] stepTable = {5, 10, 15, 20};
    private final byte[] rateTable = {30, 50, 80, 90};
    /**
     * Indexed by gameState when leaving a menu; its 8 entries cover states 0 to 7.
     */
    private final byte[] blinkPattern = {0, 1, 0, 1, 0, 1, 1, 0};
    private int cameraDepth;
    private short cameraY;
    private short[][] spriteParams;
    private byte[][] frameBuffers;
    private byte[][] animFrames;
    private byte[] cellTypes;
    private byte[] cellLevels;
    /**
     * Inputs to the 256-step loop in state 3. The summed totals (4608 and 5376) must fit a short.
     */
    private final short[] distances = {1408, 1536};
    private byte bottomLimit;
    private byte barHeight;
    private byte baseY2;
    /**
     * 0 or 2; offsets the result dialog's requests.
     */
    private byte cursorMode;
    private byte bounceOffset;
    private byte bounceVelocity;
    private short ballX2;
    private short moveStep;
    public boolean dialogOpen;
    public boolean needsRedraw;
    private byte dirtyFlags;
    private boolean paused;
    private Random random;
    private byte lineHeight;
    private int prevKeyStates;
    private int extraKeyStates;
    /**
     * Key bits gathered between ticks; run() consumes and clears them every tick.
     */
    private int chargeLevel;
    /**
     * Keys newly down this tick.
     */
    private int pressedKeys;
    /**
     * Keys after the hold filter, so a held key repeats.
     */
    private int newKeys;
    private byte repeatCountA;
    private byte keyHold;
    private byte animStep;
    private int frameCounter;
    private byte cursorPos;
    /**
     * Slot layout: byte 0 is the hint choice (15 = unused), 1 the month, 2 the day, 3 to 6 set to
     * 15, and 7 to 9 hold defense, offense and combo.
     */
    private byte[] saveData;
    private int[] palette;
    private byte animCount;
    private Calendar calendar;
    private byte aiFlags;
    private byte[] courtLines;
    private Image bgImage;
    private byte gameState;
    /**
     * Pending request; see the handler in run().
     */
    private byte counter;
    /**
     * State to return to when a menu closes.
     */
    private byte aiLevel;
    private byte aiMode;
    private byte blockTimer;
    private byte activeIndex;
    private byte bounceCount;
    private byte baseY;
    /**
     * Menu cursor, 0 to 5, wrapping.
     */
    private byte lastShot;
    private byte bgVariant;
    private byte netState;
    private short ballSpin;
    /**
     * Stage counter, 0 to 3.
     */
    private byte difficulty2;
    /**
     * Slot page 0 to 4, read as record ID menuPage + 2.
     */
    private byte menuPage;
    private byte difficulty;
    private int[] candidates;
    private int[] candidateKeys;
    private byte[] recordBuffer;
    private byte boxTop;
    private byte boxHeight;
    private byte spawnMode;
    private short cursorX4;
    private short cursorY;
    private byte dialogChoice;
    private byte dialogState;
    private byte[] heightSamples;
    private short[] aimOffsets;
    private byte defense;
    private byte offense;
    private byte combo;
    private byte[] choices;
    private byte[] flags;
    private byte[] currentUnit;
    private byte[] cardState;
    private byte[] sideStates;
    private byte[] missFlags;
    private byte[] hint;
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
    private byte[] recordFlags;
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
    private byte courtMode;
    private byte turnIndex;
    private short roundTicks;
    private boolean isRunning;
    private byte[] playerFlags;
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
    Image overlayImage;
    Image[] frameImages;
    byte[] imageData;
    private Image bgImage2;
    private Image ballSprite;
    private Image backgroundA;
    private Image arrowImage;
    static boolean canAcceptInput = true;
    /**
     * State (7 or 17) to return to from screens 8, 20, 21 and 23. It is static, so all instances
     * share it.
     */
    static byte flashTimer = 0;
    private static int digitCount = 10;
    private int idleTicks;
    String statusText;
    int bg2;
    int extraCount;
    static int loadCount = 0;
}
