import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas holding ball flight, hit tests and per-player state in parallel arrays indexed by
 * player 0..3. Drawing scales logical coordinates by 3/2. The hit tests mirror players 2 and 3 in
 * depth against players 0 and 1.
 */
public class GameScreen extends GameCanvas implements Runnable
{
    private int textColor;

    private int shadowColor;

    private byte soundState;

    /** Track names, played from /<name>.mid */
    static final String[] resourceNames = {
        "Game", "Game_title", "Record", "Result",
        "se_move1", "se_menu(select)", "se_attack", "se_receive",
        "se_toss(beep)", "se_serve", "se_bound", "se_gamestart",
        "se_pass", "select", "Title"
    };

    /** Index of the last track played */
    private int lastSoundIndex;

    /** MIDI player for the current track. */
    protected static Player bgmPlayer = null;
    /**
     * Set to -1 by stopMusic once the track is closed.
     */
    protected int lastKey;

    private int cameraDepth;
    private short cameraY;

    /**
     * Hit point on the first segment, written by lineIntersect.
     */
    private short hitX;
    private short ballHeight;

    private short[][] pointX;
    private byte[][] offsetX;
    private byte[][] offsetY;
    /**
     * Per-frame anchor offsets subtracted when drawing, filled by loadLevelData.
     */
    private byte[] cellTypes;
    private byte[] cellLevels;

    private boolean paused;

    private byte textBaseline;
    private Graphics graphics;
    private Random random;

    private InputStream resStream;

    private ByteArrayOutputStream buffer;

    private Font font;

    private byte lineHeight;
    private int[] palette;
    private byte gameState;

	private byte boxTop;
    private byte fadeLevel;
    private short cursorX4;

    private short cursorY;
    private byte[] heightSamples;

    private byte defense;
    private byte[] animData;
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
    private short[] bounceTable;
    private int[] actionFlags2;
    private int[] actionMask;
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

    /**
     * Current ball x, height and depth. prevBallX, prevBallY and endTime hold the same three from
     * the previous frame.
     */
    private int aimX;
    private short aimHeight;
    private int ballZ;
    private int prevBallX;

    private short prevBallY;
    private int endTime;

    /**
     * Per-frame ball step in x, height and depth.
     */
    private short aimDx;
    private short ballVelY;
    private short aimDy;
    private short bounceSpeed;
    /**
     * A negative value means constant descent at that speed.
     */
    private short gravityStep;
    /**
     * Target position set by planTrajectory.
     */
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
    static final int MAX_ITEMS = 52;

    Image frameImage;
    Image[] frameImages;
    int chunkLength;
    /**
     * One encoded chunk per slot, reached by drawSprite from frames 36-87 and 88-139.
     */
    static final byte[][] frameCache = new byte[52][];
    /**
     * Byte length of each frameCache entry.
     */
    int[] frameIds;
    byte[] chunkBuffer;

    static byte flashTimer = 0;

    String statusText;
    int frameTime;

    /** Draws text in scaled coordinates, centered in width when width >= 0, with an optional shadow. */
    private void drawShadowedText(String text, int x, int y, int width, boolean shadow)
    {
        int textWidth = this.font.stringWidth(text);
        if (width >= 0)
        {
            // x is used unscaled here while y is scaled by 3/2. E.g. width 100 and a 60-pixel
            // string: (150 - 60) >> 1 = 45, plus 4, moves x by 49.
            x += (width * 3 / 2 - textWidth >> 1) + 4;
        }
        int baseY = y * 3 / 2 + 3;

        if (shadow)
        {
            this.graphics.setColor(this.shadowColor);
            // The shadow is drawn twice, one pixel right and at two heights, before the text goes
            // on top. 0x14 is TOP | LEFT.
            this.graphics.drawString(text, x + 1, baseY + 1 + this.textBaseline, 0x14);
            this.graphics.drawString(text, x + 1, baseY + this.textBaseline, 0x14);
        }
        this.graphics.setColor(this.textColor);
        this.graphics.drawString(text, x, baseY + this.textBaseline, 0x14);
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
        for (int line = 0; line < lineCount; line++)
        {
            // Lines are fixed-length slices, so text needs at least (firstLine + lineCount) *
            // lineLength characters or substring throws. x is scaled here, and y is left for
            // drawShadowedText to scale.
            int start = (firstLine + line) * lineLength;
            drawShadowedText(text.substring(start, start + lineLength), x * 3 / 2, y +
                                          line * this.lineHeight, width, shadow);
        }
    }

    private void resetSoundState()
    {
        this.soundState = 0;
    }

    private void setSoundState(int state)
    {
        if (state == this.soundState)
        {
            return;
        }
        // Garbage is collected only when leaving a state other than 0 and 1.
        if (this.soundState != 0 && this.soundState != 1)
        {
            System.gc();
        }
        this.soundState = (byte) state;
    }

    // ---- Resource loading helpers ------------------------------------
    private synchronized Image loadImageFromPath(String path)
    {
        while (true) // retries until the image loads
        {
            try
            {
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
                this.resStream = getClass().getResourceAsStream(name);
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
            this.resStream.close();
        } catch (Exception ex)
        {
        }
        // resStream is cleared even when close throws.
        this.resStream = null;
    }

    private synchronized int readByte()
    {
        while (true)
        {
            try
            {
                // Returns 0..255, or -1 at end of stream, which makes a count loop run zero times.
                return this.resStream.read();
            } catch (Exception ex)
            {
            }
        }
    }

    private void onStageChanged(int stage)
    {
    }

    private void onPausedChanged(boolean isPaused)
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
        // Sound indexes map to tracks from 4 on, e.g. 6 plays se_bound, track 10.
        playMusic(index + 4);
    }

    // ---- Audio playback ----------------------------------------------
    private void playMusic(int trackIndex)
    {
        if (paused || trackIndex < 0)
        {
            return;
        }
        // If a track was playing, stopMusic overwrites this with that track's index, so after a
        // switch it holds the previous track.
        this.lastSoundIndex = trackIndex;
        // Only one static bgmPlayer exists, so the current track is stopped and closed before
        // another is created.
        stopMusic();
        try
        {
            // An index past resourceNames throws here and is dropped, after the previous track has
            // already been stopped.
            bgmPlayer =
                    Manager.createPlayer((getClass()).getResourceAsStream(
                            new StringBuffer().append("/").append(
                                    resourceNames[trackIndex]).append(
                                    ".mid").toString()), "audio/midi");
            lastKey = trackIndex;
            // Tracks 0-2, 13 and 14 repeat 255 times, and every other track plays once.
            if (this.lastKey >= 3 && this.lastKey != 14 && this.lastKey != 13)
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
        // Nothing is stopped while paused or when lastKey is negative.
        if (paused || this.lastKey < 0)
        {
            return;
        }
        try
        {
            if (this.lastKey != -1)
            {
                this.lastSoundIndex = this.lastKey;
                lastKey = -1;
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
        // Quartering keeps the squares in int range: the quartered dx*dx + dy*dy must stay under
        // 2^31. The shift floors, so differences of 1..3 become 0 while -1..-3 become -1.
        int dx = x1 - x2 >> 2;
        int dxSq = dx * dx;
        int dy = y1 - y2 >> 2;
        int distSq = dxSq + dy * dy;

        // ---- Newton iteration (result scaled by 4) -------------------
        if (distSq == 0)
        {
            return 0;
        }

        // Newton from 1 stops once the guess changes by at most 1. E.g. (400,300) to (0,0): distSq
        // 15625, guesses 7813, 3907, ..., 129, 125, 125, result 500. Results are multiples of 4.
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
     * intersection into hitX/ballHeight and returns 1.
     *
     * @return 1 = segments intersect, 0 = no hit, 2 = parallel
     */
    private int lineIntersect(int x1, int y1, int x2, int y2,
                                int x3, int y3, int x4, int y4)
    {
        // Products are formed in int before widening, so each segment's dx*dx + dy*dy and the dot
        // products must fit in an int.
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;

        // ---- parameter solver (8-bit fixed-point) --------------------
        long lenSqA = dx1 * dx1 + dy1 * dy1;
        long lenSqB = dx2 * dx2 + dy2 * dy2;
        long dot = dx1 * dx2 + dy1 * dy2;

        long denom = lenSqA * lenSqB - dot * dot;
        // Parallel and collinear segments both return 2, even when they overlap.
        if (denom == 0)
        {
            return 2;
        }

        int ox = x1 - x3;
        int oy = y1 - y3;
        long pA = ox * dx1 + oy * dy1;
        long pB = ox * dx2 + oy * dy2;

        // t = (pB*dot - pA*lenSqB) * 256 / denom, u = (pB*lenSqA - pA*dot) * 256 / denom
        int t = (int) ( (pB * dot - pA * lenSqB << 8) / denom);
        // t and u are segment parameters in 8.8 fixed point, 0..256 spanning each segment. E.g.
        // (0,0)-(256,0) against (128,-128)-(128,128) gives t = u = 128, hitX 128, ballHeight 0.
        if (t < 0 || t > 256)
        {
            return 0;
        }

        int u = (int) ( (pB * lenSqA - pA * dot << 8) / denom);
        if (u < 0 || u > 256)
        {
            return 0;
        }

        // Only a hit writes hitX and ballHeight. On 0 or 2 they keep their previous values.
        this.hitX = (short) (x1 + (t * dx1 >> 8));
        this.ballHeight = (short) (y1 + (t * dy1 >> 8));
        return 1;
    }

    /**
     * Loads outline data from a resource: a group count, then per group a point
     * count and four bytes per point.
     */
    private void loadLevelData(String name, int dstStart, int count)
    {
        int groupCount, cellCount;
        int x, y, maxW, maxY;

        try
        {
            openResource(name);

            groupCount = this.readByte();
            onStageChanged(1);
            for (int i = 0; i < groupCount; i++)
            {
                cellCount = this.readByte();
                onStageChanged(1);

                // Group i fills slot dstStart + i, the index drawSpriteAtDepth reads by frame
                // number.
                int dst = dstStart + i;
                this.pointX[dst] = new short[cellCount];
                this.offsetX[dst] = new byte[cellCount];
                this.offsetY[dst] = new byte[cellCount];

                x = 65535;
                maxW = -1;
                y = 65535;
                maxY = -1;

                for (int cell = 0; cell < cellCount; cell++)
                {
                    // Point x stays unsigned 0..255, while the two offsets become signed bytes
                    // -128..127.
                    this.pointX[dst][cell] = (short) this.readByte();
                    this.offsetX[dst][cell] = (byte) this.readByte();
                    this.offsetY[dst][cell] = (byte) this.readByte();

                    // Bit 7, bit 6, bits 5-4 and bits 3-1 are split out, and bit 0 is not read.
                    int flagsByte = this.readByte();
                    int hasNext = (flagsByte >> 7) & 1;
                    int bDirection = (flagsByte >> 6) & 1;
                    int bank = (flagsByte >> 4) & 3;
                    int edgeType = (flagsByte >> 1) & 7;
                    onStageChanged(4);

                    byte cellX = this.offsetX[dst][cell];
                    byte cellY = this.offsetY[dst][cell];
                    if (cellX < x)
                    {
                        x = cellX;
                    } else if (cellX > maxW)
                    {
                        maxW = cellX;
                    }
                    if (cellY < y)
                    {
                        y = cellY;
                    } else if (cellY > maxY)
                    {
                        maxY = cellY;
                    }
                }

                // Drawing anchor offsets from the group's bounds
                this.cellTypes[dst] = (byte) ( ( (maxW + 8 - x) >> 1) + 1);
                // E.g. x offsets from -10 to 20 give ((20 + 8 + 10) >> 1) + 1 = 20, and a largest
                // y offset of 30 gives 38.
                this.cellLevels[dst] = (byte) (maxY + 8);
            }

            closeResource();
            System.gc();
        } catch (Exception ex)
        {
        }
    }

    private void drawPlayer(int x, int y, int paletteIndex)
    {
        if (gameState > 2)
        {
            this.loadRecoloredImages(this.frameImages, x, y, this.palettes[0],
                          this.palettes[paletteIndex]);
        }
    }

    private void drawSprite(Graphics g, int frame, int x, int y)
    {
        // Any exception, such as an out-of-range frame or a failed decode, skips this sprite
        // without drawing.
        try
        {
            // Frames below 36 are drawn 3 pixels lower than the other paths. Frame 30 uses frame
            // 4's image.
            if (frame < 36)
            {
                if (frame == 30)
                {
                    frame = 4;
                }
                g.drawImage(this.frameImages[frame], x * 3 / 2, y * 3 / 2 + 3, 0);
            } else if (this.gameState < 3)
            {
                // Frames 36-87 and 88-139 decode the same 52 frameCache chunks, recoloured via
                // animData[0] or animData[1]. Each draw builds and drops a new Image.
                if (frame < 88)
                {
                    this.chunkLength = this.frameIds[frame - 36];
                    this.chunkBuffer = new byte[this.chunkLength];
                    // Decodes from a copy of the cached chunk, with frameIds giving its byte
                    // length.
                    System.arraycopy(frameCache[frame - 36], 0, this.chunkBuffer, 0, this.chunkLength);
                    recolorPalette(palettes[0], palettes[this.animData[0]]);
                    this.frameImage = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
                    g.drawImage(this.frameImage, x * 3 / 2, y * 3 / 2, 0);
                    this.frameImage = null;
                    this.chunkBuffer = null;
                } else
                {
                    this.chunkLength = this.frameIds[frame - 36 - 52];
                    this.chunkBuffer = new byte[this.chunkLength];
                    System.arraycopy(frameCache[frame - 36 - 52], 0, this.chunkBuffer, 0, this.chunkLength);
                    recolorPalette(palettes[0], palettes[this.animData[1]]);
                    this.frameImage = Image.createImage(this.chunkBuffer, 0, this.chunkLength);
                    g.drawImage(this.frameImage, x * 3 / 2, y * 3 / 2, 0);
                    this.frameImage = null;
                    this.chunkBuffer = null;
                }
            } else
            {
                g.drawImage(this.frameImages[frame], x * 3 / 2, y * 3 / 2, 0);
            }
        } catch (Exception ex)
        {
        }
    }

    private void drawSpriteAtDepth(Graphics g, int frame, int worldX, int baseY, int worldY)
    {
        // Screen offset = world * 500 / distance, then >> 8, offset by 61 and the frame's anchors.
        // E.g. worldX 2560 at distance 1000 gives 5, drawn at 66 - cellTypes[frame]. A zero
        // distance throws here, outside drawSprite's catch.
        int distance = this.cameraDepth - (worldY >> 8);
        drawSprite(g, frame, (worldX * 500 / distance >> 8) + 61 - this.cellTypes[frame], (worldY *
                500 / distance - baseY * 500 / distance >> 8) + this.cameraY - this.cellLevels[frame]);
    }

    private void drawSpriteAtDepthOffset(Graphics g, int frame, int worldX, int baseY, int worldY, int offsetY)
    {
        int distance = this.cameraDepth - (worldY >> 8);
        drawSprite(g, frame, (worldX * 500 / distance >> 8) + 61 - this.cellTypes[frame], (worldY *
                500 / distance - baseY * 500 / distance >> 8) + this.cameraY - this.cellLevels[frame] +
                            offsetY);
    }

    // ---- Menu widgets -------------------------------------------------
    /** Rounded panel: white border 1px + filled interior. */
    void drawRoundedPanel(int x, int y, int w, int h)
    {
        // Resets any clip to the full 176x220 area first.
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setColor(0xffffff);
        // The white shape, one pixel larger on each side, shows as the border once the fill covers
        // its inside.
        this.graphics.fillRoundRect(x * 3 / 2 - 1, y * 3 / 2 - 1, w * 3 / 2 + 2, h * 3 / 2 + 2, 12, 12);
        this.graphics.setColor(0xb800de);
        this.graphics.fillRoundRect(x * 3 / 2, y * 3 / 2, w * 3 / 2, h * 3 / 2, 12, 12);
        // Leaves the colour set to white for the next draw.
        this.graphics.setColor(0xffffff);
    }

    void drawSpriteRow(Graphics g, int x, int y, int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Each item is drawn as frame 4's image, 9 units or about 13.5 pixels apart.
            drawSprite(g, 30, x, y + 10);
            x += 9;
        }
    }

    // ---- Round setup ---------------------------------------------------
    private void resetGame()
    {
        setBallState(0, 0, 0);
        // Previous and current positions match, so a hit test before the first update sees a
        // zero-length path.
        this.prevBallX = this.aimX;
        this.prevBallY = this.aimHeight;
        this.endTime = this.ballZ;
        // Gravity must be set before planTrajectory, which branches on gravityStep. With dir 0 it
        // keeps bounceSpeed 0xa00 and only counts frames.
        setGravity(0xa00, 0x180);
        planTrajectory(0, 0, 0, 0);
        // Zeroed after planTrajectory has set them, so the ball starts at rest.
        this.aimDx = 0;
        this.ballVelY = 0;
        this.aimDy = 0;
        this.courtMode = -1;
        this.bounceCount = 0;
        this.cooldownEnd = 0;
        this.cursorX2 = 0;
        this.cursorY2 = 0;
        this.aimX2 = 0;
        this.contactX = 0;
        this.contactY = 0;
        this.contactZ = 0;
        this.fireRequested = false;
        this.fxType = 0;
        // fxLife is the depth extent of the animState2 2 hit box in tryHitPlayer.
        this.fxLife = 1280;
        this.isRunning = false;
    }

    private void setBallState(int aimX, int height, int ballZ)
    {
        this.aimX = aimX;
        this.aimHeight = (short) height;
        this.ballZ = ballZ;
    }

    // ---- Trajectory planner ------------------------------------------
    /**
     * Aims the ball at (targetX, targetY, targetZ) and computes its per-frame
     * velocity. With gravity set, the launch speed is tuned until the arc peaks at
     * targetY (only when dir is nonzero); without gravity, the ball descends in a
     * straight line at bounceSpeed.
     */
    private void planTrajectory(int targetX, int targetY, int targetZ, int dir)
    {
        int steps;

        this.ballX = (short) targetX;
        this.courtY = (short) targetY;
        this.ballY2 = (short) targetZ;

        this.cooldownEnd = 0;
        this.aimDir = (byte) dir;
        this.fxType = 0;

        // This branch needs gravityStep > 0. With a negative step vel never reaches 0 and the
        // inner loop does not end.
        if (this.gravityStep != 0)
        {
            boolean locked = this.aimDir == 0;
            int phase = 0; // 0=unknown, 1=too-high, 2=too-low

            // Outer: adjust vertical speed until the peak height matches targetY
            // Inner: step ball simulation until the peak (and, once locked, the target height) is reached
            while (true)
            {
                steps = 1;
                int height = this.aimHeight;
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
                            // first peak at or past courtY locks the search, so the result is the
                            // first speed whose peak crosses courtY.
                            if (phase != 2 && height > this.courtY)
                            {
                                // too high: lower bounce
                                this.bounceSpeed--;
                                phase = 1;
                            } else if (phase != 1 && height < this.courtY)
                            {
                                // too low: raise bounce
                                this.bounceSpeed++;
                                phase = 2;
                            } else
                            {
                                // Locking during tuning falls straight to the break below, so
                                // steps counts frames up to the peak only. When dir is 0 from the
                                // start, the locked path keeps stepping until the ball falls back
                                // to courtY.
                                locked = true;
                                this.aimDir = 0;
                            }
                        } else if (height > this.courtY)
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
            // aimHeight 3000 give 5 steps and gravityStep -600, reaching height 0 on the fifth
            // frame. bounceSpeed must be nonzero.
            steps = approxDistance(this.ballX, this.ballY2, this.aimX, this.ballZ) /
                                      this.bounceSpeed;
            if (steps < 2)
            {
                steps = 2;
            }
            steps++;
            // A negative value marks this straight-line descent for updateBall.
            this.gravityStep = (short) -(this.aimHeight / steps);
            this.ballVelY = this.gravityStep;
        }
        // Integer division truncates toward zero, so the ball can stop short of the target by up
        // to steps-1 units per axis. bounceCount is a byte and wraps above 127 steps.
        this.aimDx = (short) ( (this.ballX - this.aimX) / steps);
        this.aimDy = (short) ( (this.ballY2 - this.ballZ) / steps);
        this.bounceCount = (byte) steps;
    }

    /** Moves the ball to the last contact point. */
    private void restoreBall()
    {
        this.aimX = this.contactX;
        this.aimHeight = this.contactY;
        this.ballZ = this.contactZ;
    }

    // ---- Ball setters --------------------------------------------------
    private void setGravity(int bounce, int gravity)
    {
        this.bounceSpeed = (short) bounce;
        this.gravityStep = (short) gravity;
    }

    private int isBallAhead(int z)
    {
        return (this.ballZ >= z) ? 1 : 0;
    }

    private int zoneOfBall(int x, int z)
    {
        if (this.ballZ < z - 2048)
        {
            return 0;
        }
        if (this.ballZ > z + 2048)
        {
            return 1;
        }
        return (this.aimX >= x) ? 3 : 2;
    }

    private int tryHitPlayer(int player, int mode)
    {
        int rangeX, rangeY;

        // Only a falling ball in normal flight can be hit
        if (this.ballVelY > 0 || this.fireRequested || this.isRunning)
        {
            return 0;
        }

        // ---- Ray endpoints: current vs target -------------------------
        int px, py, pz;
        // Mode 0 tests the path to the current ball position. Other modes test it to the landing
        // target at height 0.
        if (mode == 0)
        {
            px = this.aimX;
            py = this.aimHeight;
            pz = this.ballZ;
        } else
        {
            px = this.ballX;
            py = 0;
            pz = this.ballY2;
        }

        // ---- Hit box per player type ----------------------------------
        switch (this.animState2[player])
        {
            // Half-width and height of the hit box in world units, chosen by animState2. Case 3
            // derives them from bodyType and the anchor height of the player's frame, e.g.
            // bodyType 4 gives 1408.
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
                rangeX = this.bodyType[player] * 352;
                rangeY = this.cellLevels[this.bounceTable[player]] * 272;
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
        int dzNow = pz - this.endTime;

        // ---- Body box geometry (x,y,z) --------------------------------
        int minX = this.posX[player] - rangeX;
        int maxX = this.posX[player] + rangeX;
        int topY = this.posY[player] + rangeY;
        int zLo, zHi;

        if (this.animState2[player] == 2)
        {
            // Box spans from a fixed offset to fxLife in depth, mirrored for players 2 and 3
            int offset = -0x1400;
            int fxLen = this.fxLife;
            int sign = player;
            if (sign >= 2)
            {
                offset = -offset;
                fxLen = -fxLen;
                // For players 2 and 3 zLo lies above zHi. Negating dzNow keeps the face choice
                // below consistent with that mirrored box.
                dzNow = -dzNow;
            }
            zLo = offset + this.posZ[player];
            zHi = fxLen + this.posZ[player];
        } else
        {
            int sideZ = 0x8c0;
            zLo = this.posZ[player] - sideZ;
            zHi = this.posZ[player] + sideZ;
        }

        // ---- Top face ---------------------------------------------------
        boolean hit = lineIntersect(this.endTime, this.prevBallY, pz, py, zLo, topY, zHi,
                                              topY) == 1;
        if (hit)
        {
            // The test above ran in the z-y plane, so hitX is the depth where the path meets the
            // top face. endTime holds the previous ballZ. The next test finds x in the x-y plane.
            this.contactZ = this.hitX;
            hit = lineIntersect(this.prevBallX, this.prevBallY, px, py, minX, topY,
                                      maxX, topY) == 1;
            if (hit)
            {
                // The contact sits 128 above the top face so the ball rests clear of the box.
                this.contactY = (short) (topY + 128);
                this.contactX = this.hitX;
            }
        }
        if (!hit)
        {
            // Outward normal depends on player team (player 0,1 vs 2,3)
            int push;
            // Moving toward -z, the ball meets the zHi face first; otherwise it meets the zLo
            // face.
            if (dzNow < 0)
            {
                // 65408 acts as -128 once the sum is cast to short. E.g. zHi 1000 + 65408 = 66408
                // becomes 872.
                push = (player <= 1) ? 128 : 65408; // normal push direction
                hit = lineIntersect(this.endTime, this.prevBallY, pz, py, zHi,
                                          this.posY[player], zHi, topY) == 1;
                if (hit)
                {
                    this.contactY = this.ballHeight;
                    hit = lineIntersect(this.prevBallX, this.endTime, px, pz, minX,
                                              zHi, maxX, zHi) == 1;
                    if (hit)
                    {
                        this.contactX = this.hitX;
                        this.contactZ = (short) (zHi + push);
                    }
                }
            } else
            {
                push = (player <= 1) ? 65408 : 128;
                hit = lineIntersect(this.endTime, this.prevBallY, pz, py, zLo,
                                          this.posY[player], zLo, topY) == 1;
                if (hit)
                {
                    this.contactY = this.ballHeight;
                    hit = lineIntersect(this.prevBallX, this.endTime, px, pz, minX,
                                              zLo, maxX, zLo) == 1;
                    if (hit)
                    {
                        this.contactX = this.hitX;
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
                        this.contactY = this.ballHeight;
                        hit = lineIntersect(this.prevBallX, this.endTime, px, pz, maxX,
                                                  zLo, maxX, zHi) == 1;
                        if (hit)
                        {
                            // In this x-z test hitX is x and ballHeight is z, which is why
                            // contactZ takes ballHeight.
                            this.contactZ = this.ballHeight;
                            this.contactX = (short) (maxX + 128); // push off +x
                        }
                    }
                } else
                {
                    hit = lineIntersect(this.prevBallX, this.prevBallY, px, py, minX,
                                              this.posY[player], minX, topY) == 1;
                    if (hit)
                    {
                        this.contactY = this.ballHeight;
                        hit = lineIntersect(this.prevBallX, this.endTime, px, pz, minX,
                                                  zLo, minX, zHi) == 1;
                        if (hit)
                        {
                            this.contactX = (short) (minX - 128); // push off -x
                            this.contactZ = this.ballHeight;
                        }
                    }
                }
            }
        }
        // ===== Hit result =====
        if (hit)
        {
            if (this.animState2[player] != 4 && this.animState2[player] != 2)
            {
                if (this.animState2[player] == 6)
                {
                    if (this.fxType == 1)
                    {
                        return 4;
                    }
                    // Return codes for animState2 6 are checked in order. 4 when fxType is 1, 3
                    // when cellTypes2 is more than 2 away from heightSamples[0], 2 when the
                    // contact lies within half the box width of posX, otherwise 1.
                    if (this.cellTypes2[player] < this.heightSamples[0] - 2 ||
                            this.cellTypes2[player] > this.heightSamples[0] + 2)
                    {
                        return 3;
                    }
                    // rangeY is reused as half the box width, since its height role is over in
                    // this branch.
                    rangeY = rangeX >> 1;
                    if (this.contactX >= this.posX[player] - rangeY &&
                            this.contactX <= this.posX[player] + rangeY)
                    {
                        return 2;
                    }
                }
            } else if (this.contactY > rangeY * 8 / 10)
            {
                // For animState2 2 and 4, a contact above 8/10 of the box height returns 5. E.g.
                // rangeY 0x1980 = 6528 gives a threshold of 5222.
                return 5;
            }
        } else
        {
            // No face crossed -- check if the end point lies inside the
            // body box, and take it as the contact.
            int inDepth;
            // Players 2 and 3 test depth with the bounds swapped, matching the mirrored box of
            // animState2 2, where zLo exceeds zHi.
            if (player <= 1)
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
                if (this.animState2[player] != 4 && this.animState2[player] != 2)
                {
                    if (this.animState2[player] == 6)
                    {
                        if (this.fxType == 1)
                        {
                            return 4;
                        }
                        if (this.cellTypes2[player] < this.heightSamples[0] - 2 ||
                                this.cellTypes2[player] > this.heightSamples[0] + 2)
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
        return 1;
    }

    /**
     * Advances the ball one frame and plays hit/bounce sounds.
     */
    private void updateBall()
    {
        int toWallZ;
        // Snapshot before moving, so tryHitPlayer and the net test use the segment from these to
        // the new position.
        this.prevBallX = this.aimX;
        this.prevBallY = this.aimHeight;
        this.endTime = this.ballZ;
        this.aimX += this.aimDx;
        this.aimHeight += this.ballVelY;
        this.ballZ += this.aimDy;

        if (this.fxType == 1)
        {
            spawnSprite(2, this.aimX, this.aimHeight, this.ballZ, 1, true);
        }
        if (this.isRunning)
        {
            // ---- Running: gravity + floor bounce --------------------
            if (this.aimHeight <= 0)
            {
                this.aimHeight = 0;
                this.aimDx = (short) (this.aimDx * 5 / 10);
                this.aimDy = (short) (this.aimDy * 5 / 10);
                // The bounce sound is skipped while cursorX2 is outside -8..120 or cursorY2
                // outside -8..136, and once bounceSpeed is 0.
                if (this.cursorX2 < -8 || this.cursorX2 > 120 || this.cursorY2 < -8 ||
                        this.cursorY2 > 136);
                else if (this.bounceSpeed != 0)
                {
                    playSound(6, 1);
                }

                // Each floor contact keeps 7/10 of the bounce and half the ground speed, and below
                // 512 the bounce stops. From 1536: 1075, 752, 526, then 368 becomes 0.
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
            return;
        }
        // ---- In flight: net plane test ------------------------------
        if (this.fireRequested)
        {
            toWallZ = 0;

            // Only a frame whose path crosses z = 0 is tested. On a hit the ball is placed 1472
            // back on the side it came from, stopped horizontally and left to drop under gravity
            // 384.
            if (this.endTime >= 0 && this.ballZ <= 0)
            {
                toWallZ = 1472;
            } else if (this.endTime <= 0 && this.ballZ >= 0)
            {
                toWallZ = -1472;
            }
            // The net segment starts at -10 so a crossing at height 0 still counts.
            if (toWallZ != 0 && lineIntersect(this.endTime, this.prevBallY, this.ballZ,
                    this.aimHeight, 0, -10, 0, 16000) == 1)
            {
                playSound(9, 1);
                this.aimHeight = this.ballHeight;
                this.ballZ = toWallZ;
                this.aimDx = 0;
                this.aimDy = 0;
                this.ballVelY = 0;
                this.gravityStep = 384;
            }
        }
        // ---- Reached the floor ------------------------------------------
        if (this.aimHeight <= 0)
        {
            // A player may still take the ball before it lands
            if (tryHitPlayer(0, 0) != 0 || tryHitPlayer(1, 0) != 0 || tryHitPlayer(2, 0) != 0 || tryHitPlayer(3, 0) != 0)
            {
                // The || chain stops at the first player reporting a hit, so later players are not
                // tested and the contact fields come from that player. The ball stays at or below
                // height 0 this frame.
                return;
            }
            playSound(6, 1);
            this.aimHeight = 0;
            if (this.gravityStep == 0)
            {
                // A ball without gravity gets a small bounce. Any other, including the
                // straight-line descent with negative gravityStep, gets 1536 up and 448 down.
                setGravity(128, 32);
            } else
            {
                setGravity(1536, 448); // 0x600
            }
            this.ballVelY = this.bounceSpeed;
            this.cooldownEnd = 0;
            // Records the side of z = 0 the ball landed on: 1 for z <= 0, else 0.
            this.courtMode = (byte) ( (this.ballZ <= 0) ? 1 : 0);
            this.fireRequested = false;
            this.isRunning = true;
        } else
        {
            // A negative gravityStep is the straight-line descent from planTrajectory. Velocity is
            // held at that value instead of accelerating.
            if (this.gravityStep >= 0)
            {
                this.ballVelY -= this.gravityStep;
            } else
            {
                this.ballVelY = this.gravityStep;
            }
            // Counts frames in flight since the last planTrajectory or landing.
            this.cooldownEnd++;
        }
    }

    /**
     * Resets one player slot to its initial state.
     */
    private void resetPlayer(int player)
    {
        // -513 and -33 used with setFlags are ~512 and ~32, and 65535 has the low 16 bits set.
        setFlags(player, 512, 0);
        setPlayerPosition(player, 0, 0, 0);
        this.velX[player] = 0;
        this.bulletX[player] = 0;
        this.bulletY[player] = 0;
        // Copied after velX is zeroed, so both start at 0.
        this.prevVelocityX[player] = this.velX[player];
        setAnchorX(player, 0);
        setAnchorY(player, 0);
        this.serveCount[player] = 0;
        this.mobX[player] = 0;

        this.animState[player] = 1;
        setAnimation(player, 0, 0, 0);
        this.actionFlags2[player] = 1;
        this.actionMask[player] = 0;
        setRole(player, 0);
        this.cellStates[player] = 2;

        setMoveTarget(player, 0, 0);
        this.jumpXs[player] = 120;
        this.energy[player] = 120;
        this.bodyType[player] = 0;
        this.ballControl[player] = 0;
        this.actionState[player] = 0;
        this.actionTimer[player] = 0;
        this.bonusFlags[player] = -1;
        this.colors[player] = 30;
        this.bgTiles[player] = 30;
        this.animFrame2[player] = 6;
        this.aimAngle[player] = 1;
        this.attackPhase[player] = 0;
        this.cellBuf[player] = 10;
        this.idleLimit[player] = 5;
        this.animState2[player] = 0;
        this.cellTypes2[player] = 0;
        this.delayTimer[player] = 0;

        // ---- Initial flags differ for player 0 ------------------------
        if (player == 0)
        {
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
        // Anchors follow x and z, while y has none.
        setAnchorX(player, x);
        setAnchorY(player, z);
    }

    private void setAnchorX(int player, int x)
    {
        this.anchorX[player] = (short) x;
        setFlags(player, 0, -513);
    }

    private void setAnchorY(int player, int y)
    {
        this.anchorY[player] = (short) y;
        setFlags(player, 0, -513);
    }

    private void setPlayerVelocity(int player, int targetX, int targetZ)
    {
        int dist = approxDistance(this.posX[player], this.posZ[player], targetX, targetZ);
        int vx, vz;
        // dist can be 0 for targets a few units away, not only equal ones.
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
        this.bulletY[player] = (short) (vz * 10);
        setFlags(player, 128, 65535);
    }
}
