import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One canvas draws every screen, chosen by gameState. The negative states return before the shared
 * font and translation setup.
 */
public class GameScreen extends GameCanvas implements Runnable {

    private int frameRate;
    /**
     * Six entries each, indexed by cardState[0]. The stats screen relies on that value staying
     * between 0 and 5.
     */
    private final byte[] bonusA = new byte[] {2,4,2,0,1,1};
    private final byte[] bonusB = new byte[] {2,0,3,4,2,1};
    private final byte[] bonusC = new byte[] {2,2,1,2,3,4};
    private int textColor;
    private int shadowColor;
    static final String[] resourceNames = new String[]{  "Game", "Game_title", "Record",
        "Result", "se_move1", "se_menu(select)", "se_attack", "se_receive", "se_toss(beep)",
        "se_serve", "se_bound", "se_gamestart", "se_pass", "select", "Title" };
    private int cameraDepth;
    private short cameraY;
    private byte statsTop;
    private byte statsHeight;
    private byte baseY2;
    private byte cursorMode;
    private byte bounceOffset;
    private final byte[] serveOrder = new byte[] {1,2,3};
    private byte menuTop;
    private byte menuItemHeight;
    private String currentText;
    private byte phase;
    private short ballX2;
    private byte animStep2;
    private byte listTop;
    private byte charsPerLine;
    private byte cursorCol;
    private byte visibleLines;
    public boolean dialogOpen;
    public boolean needsRedraw;
    private byte textBaseline;
    private Graphics graphics;
    protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font font;
    private byte lineHeight;
    private int lastFrame;
    private int frameTarget;
    private byte animStep;
    private int frameCounter;
    private byte cursorPos;
    private int elapsedTicks;
    private int[] palette;
    private byte animCount;
    private Image bgImage;
    private byte gameState;
    private byte stageFlag;
    private byte aiMode;
    private byte blockTimer;
    private byte grassY;
    private byte lastShot;
    private byte bgVariant;
    private byte stageIndex;
    private byte menuPage;
    private byte difficulty;
    private byte[] recordBuffer;
    private byte defense;
    private short tickCount;
    private byte sidefacing;
    private byte[] choices;
    private byte[] flags;
    private byte[] sideFlags;
    private byte[] hint;
    private byte[] cardState;
    private short[] cellX;
    private short[] posZ;
    private short[] velX;
    private short[] bounceTable;
    private short[] jumpXs;
    private short[] energy;
    private byte[] bodyType;
    private byte[] ballControl;
    private short[] actionTimer;
    private int aimX;
    private short aimHeight;
    private int ballZ;
    private short cursorX2;
    private short cursorY2;
    private short aimX2;
    private byte fxType;
    private byte[] activeFlags;
    private byte[] frameData;
    private short[] cpuXs;
    private short[] cpuYs;
    private short[] cpuSpeeds;
    private short[] cpuTimes;
    private short[] cpuStates;
    private byte cpuState;
    Image background;
    static final int MAX_ITEMS = 52;
    byte[] animData;
    private Image ballSprite;
    private Image backgroundA;
    private Image arrowImage;
    String statusText;
    int rectWidth;
    int rectHeight;
    int serveScore;
    int backgroundIndex;
    int spriteId;
    int leftSpriteBase;
    int rightSpriteBase;
    int bonusC2;
    int cursorY;
    int entityDepth;
    int sortValue;
    int sortedIndex;
    int rowStep;
    int bobY1;
    int bobY2;
    int bonusA2;
    int bonusB2;
    int insertIndex;

    /**
     * Synchronized, so a paint never interleaves with other synchronized methods on this screen.
     */
    public synchronized void paint(Graphics g) {
        switch (gameState) {
            case -3:
                paintTransition(g);
                return;

            case -2:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 220);
                // The logo is loaded once and cached. If loading fails, the field stays null and
                // loading is tried again on the next paint.
                if (ballSprite == null) {
                    try {
                        ballSprite = Image.createImage("/success_logo.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(ballSprite, 0, 0, 0);
                return;
        }
        // Helper methods draw through this field, so it must be set before any of them are called.
        this.graphics = g;
        //绘制所有文字使用一个字体
        if (this.font == null) {
            this.font = this.smallFont;
            lineHeight = (byte) (this.font.getHeight() - 2);
            // The shift binds after the subtraction. It uses lineHeight before the increment
            // below. For example, a font height of 14 gives lineHeight 12; with baseline 11, (12 -
            // 11) >> 1 = 0, and lineHeight then becomes 13.
            textBaseline = (byte)(lineHeight - this.font.getBaselinePosition() >> 1);
            lineHeight ++;
        }

        if (gameState > 0) {
            graphics.setColor( 0x000000 );
            graphics.setClip( 0 , 0 , 176, 220);
            graphics.fillRect( 0 , 0 , 176, 220);
            if (gameState == 4) {
                // Only the game state shifts vertically. In every other state frameTarget -
                // frameTarget is 0, so only the horizontal shift applies.
                graphics.translate( lastFrame , frameTarget);
            } else {
                graphics.translate( lastFrame , frameTarget - frameTarget);
            }
            // The clip is expressed in translated coordinates so that it still starts at the
            // screen origin.
            graphics.setClip( -lastFrame , -frameTarget , 180 - lastFrame , 226);
        }
        graphics.setFont( font );

        if ( gameState == 4 && hint[0] != 0 ) {
        }

        switch (gameState) {
            case 0://加载界面
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                if (backgroundA != null) {
                    graphics.drawImage(backgroundA, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (arrowImage != null) {
                    graphics.drawImage(arrowImage, 0, 0, 0);
                }
                textColor = 0xffffff;
                shadowColor = 0x000000;
                // The text moves by half of frameRate while the bar below moves by all of it.
                drawShadowedText(messages[1] , 0 , 59 - lineHeight + 40 + 6 + (frameRate / 2) , 120, true);
                //进度条
                graphics.setColor( 0x000000 );
                graphics.drawRect( 12 , 159 + frameRate , 154 , 16 );
                graphics.setColor( 0xffffff );
                graphics.fillRect( 15 , 162 + frameRate , 150 , 12 );
                graphics.setColor( 0xff0000 );
                graphics.fillRect( 15 , 162 + frameRate - 1, (elapsedTicks * 3) / 2 , 12 );
                break;

            case 1:
                //背景图
                graphics.drawImage(bgImage,  - lastFrame,  0, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                drawCheckerboard(0);

                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawRoundedPanel(4, 5, 112, lineHeight);
                drawShadowedText(messages[22], 19, 5 , 91, true );
                cursorY = statsTop + 10;
                bobY2 = cursorY + statsHeight;
                drawRoundedPanel(4, cursorY, 112, statsHeight);
                drawShadowedText(messages[53 + cardState[0]], 4, cursorY , 112, true );
                //人物属性
                cursorY += lineHeight;
                // Line coordinates here are scaled by 3/2. For example, row 40 is drawn at pixel
                // 60.
                graphics.drawLine(6 , cursorY*3/2 , 174 , cursorY*3/2);
                bobY1 = cursorY;
                cursorY++;
                drawShadowedText(messages[23], 5, cursorY , 65, true );
                cursorY += lineHeight;
                graphics.drawLine(6 , cursorY*3/2 , 174 , cursorY*3/2);
                cursorY++;
                drawShadowedText(messages[24], 5, cursorY , 65, true );
                cursorY += lineHeight;
                graphics.drawLine(6 , cursorY*3/2 , 174 , cursorY*3/2);
                cursorY++;
                drawShadowedText(messages[25], 5, cursorY , 65, true );
                graphics.drawLine(94 , bobY1*3/2 , 94 , bobY2*3/2);
                break;

            case 3:
                drawCheckerboard(0);
                rowStep = lineHeight << 1;
                textColor = 0xffffff;
                shadowColor = 0x000000;
                cursorY = 5;
                drawRoundedPanel(4, cursorY, 112, rowStep);
                drawShadowedText(messages[14], 4, cursorY, 112, true);
                cursorY += lineHeight;
                drawShadowedText(messages[49 + stageIndex], 4, cursorY, 112, true);
                // Places the bottom panel 5 units above 120. For example, lineHeight 13 gives
                // rowStep 26 and a y of 89.
                cursorY = 120 - rowStep - 5 - 0;
                drawRoundedPanel(4, cursorY, 112, rowStep);
                drawShadowedText(messages[15], 4, cursorY, 112, true);
                cursorY += lineHeight;
                drawShadowedText(messages[53 + cardState[1]], 4, cursorY, 112, true);
                break;

            case 4:
                // Drawing at (-lastFrame, -frameTarget) cancels the translation made above, so the
                // background stays fixed on screen while the sprites move.
                graphics.drawImage(bgImage, - lastFrame, - frameTarget, Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                textColor = 0xffffff;
                shadowColor = 0x000000;
                switch (blockTimer) {
                    case 0:
                        cursorY = 4;
                        drawCheckerboard(0);

                        drawRoundedPanel(4, cursorY, 112, lineHeight * 3);
                        drawShadowedText(messages[14], 4, cursorY , 112, true );
                        drawShadowedText(messages[14], 4, cursorY , 112, true );
                        statusText = messages[49 + stageIndex];
                        // A tie selects messages[19].
                        statusText += choices[0] <= choices[1] ? messages[19] : messages[18];
                        cursorY += lineHeight;
                        drawShadowedText(statusText, 4, cursorY, 112, true);
                        //比分
                        statusText = formatNumber(choices[0]) + messages[13] + formatNumber(choices[1]);
                        cursorY += lineHeight;
                        drawShadowedText(statusText, 4, cursorY, 112, true);
                        break;
                    case 1:
                    case 2:
                        drawCheckerboard(0);

                        drawRoundedPanel(4, 8, 112, lineHeight);
                        drawShadowedText(messages[26 + cursorMode], 4, 8, 112, true );
                        cursorY = 60 - lineHeight;
                        drawRoundedPanel(30, cursorY, 60, lineHeight * 2);
                        drawShadowedText(messages[20], 90, cursorY, -1, true );
                        drawShadowedText(messages[21], 90, cursorY+lineHeight, -1, true );
                        break;
                    default:
                        break;
                }
                break;

            case 6:
                drawCheckerboard(0);

                // Vertically centres the block. For example, lineHeight 13 gives 6 + 26 + 59 = 91,
                // then (120 - 91) >> 1 = 14, minus 24 gives -10, which is -15 pixels.
                serveScore = 6 + (lineHeight << 1);
                serveScore += 59;
                serveScore = (120 - serveScore >> 1) - 24;
                graphics.translate(0, serveScore*3/2);
                graphics.drawImage(bgImage, 18, 39, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0x461C01);
                graphics.drawRect( 18 ,39 ,142 ,82);
                graphics.drawRect( 15 ,36 ,148 ,88);
                graphics.setColor(0x95552C);
                graphics.drawRect( 16 ,37 ,145 ,85);
                cursorY = 89;
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawRoundedPanel(4, cursorY, 112 , lineHeight << 1);
                drawShadowedText(messages[27], 0 , cursorY, 120, true );
                cursorY += lineHeight;
                drawShadowedText(messages[53 + cardState[0]], 0 , cursorY, 120, true );
                graphics.translate(0, -serveScore*3/2);
                break;

            case 7:
            case 17:
                drawCheckerboard(bgVariant);

                drawRoundedPanel(4, 5, 112, lineHeight);
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawShadowedText(messages[7], 4, 5, 112, true);
                cursorY = menuTop;
                drawRoundedPanel(4, cursorY, 112, menuItemHeight);
                if (gameState == 7) {
                    drawShadowedText("\u5f00\u59cb", 4, cursorY, 112, true);
                } else {
                    drawShadowedText("\u7ee7\u7eed", 4, cursorY , 112, true);
                }
                cursorY += lineHeight;
                drawShadowedText("\u5e2e\u52a9", 4, cursorY , 112, true );
                cursorY += lineHeight;
                drawShadowedText("\u8bbe\u7f6e", 4, cursorY , 112, true );
                cursorY += lineHeight;
                drawShadowedText("\u7eaa\u5f55", 4, cursorY , 112, true );
                cursorY += lineHeight;
                drawShadowedText("\u5173\u4e8e", 4, cursorY , 112, true );
                cursorY += lineHeight;
                drawShadowedText("\u9000\u51fa", 4, cursorY , 112, true );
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
                drawRoundedPanel(4, listTop, 112, charsPerLine);
                // Difficulty 2 shows scrolling text. Every other value shows the record list.
                if (difficulty != 2) {
                    //列表
                    graphics.drawLine(24 , listTop*3/2 , 24 , (listTop + charsPerLine)*3/2);
                    cursorY = cursorCol;
                    for (bonusB2 = 0; bonusB2 < 5; bonusB2++) {
                        // Only the row at menuPage gets the red highlight.
                        if (bonusB2 == menuPage) {
                            graphics.setColor( 0xff0000 );
                            graphics.fillRect( 6, (cursorY-1) * 3/2 , 18 , lineHeight*3/2 );
                            textColor = 0xffffff;
                            shadowColor = 0x000000;
                        }
                        drawShadowedText( formatNumber(bonusB2 + 1) , 2 , cursorY, 16, true );
                        cursorY += lineHeight ;
                    }
                    cursorY = listTop + 1;
                    // A first byte of 0x0f marks an empty record.
                    if (recordBuffer[0] != 0x0f) {
                        statusText = formatNumber(recordBuffer[1]) + messages[33] + formatNumber(recordBuffer[2]) + messages[34];
                        drawShadowedText( statusText, 30, cursorY , -1, true );
                        cursorY += lineHeight;
                        drawShadowedText( messages[53 + recordBuffer[0]] , 30, cursorY , -1, true );
                        cursorY += lineHeight;
                        // Up to four round bytes are read, and the first 0x0f ends the list early.
                        for (bonusB2 = 0; bonusB2 < 4; bonusB2++) {
                            serveScore = recordBuffer[3 + bonusB2];
                            if (serveScore != 0x0f) {
                                statusText = messages[49 + bonusB2] + messages[35];
                                //胜负
                                statusText += formatNumber((serveScore >> 4) & 0x0f) + messages[36] + formatNumber(serveScore & 0x0f);
                                drawShadowedText( statusText, 30, cursorY , -1, true );
                                cursorY += lineHeight;
                            } else {
                                break;
                            }
                        }
                    } else {
                        drawShadowedText("\u672a\u8bb0\u5f55" , 22, 70 - (lineHeight>>1) , 94, true );
                    }
                } else {
                    graphics.setColor( 0xFFFFFF );
                    // Draws the frame one unit outside the track on every side. For example, 107 *
                    // 3/2 = 160 sits just left of the track at 162.
                    bonusC2 = 108;
                    cursorY = listTop;
                    rectWidth = 8;
                    rectHeight = charsPerLine;
                    bonusC2--;
                    cursorY--;
                    rectWidth++;
                    rectHeight++;
                    graphics.drawRect( bonusC2 * 3/2 , cursorY * 3/2 , rectWidth * 3/2 , rectHeight * 3/2);
                    //滚动条
                    graphics.setColor( 0x61B971 );
                    graphics.fillRect( 162 , listTop * 3/2 , 12 , charsPerLine*3/2 );
                    // The thumb top is in 8.8 fixed point. For example, 0x1400 becomes 20, which
                    // is pixel 30. animStep2 is the thumb height.
                    cursorY = ballX2 >> 8;
                    serveScore = cursorY + animStep2 - 1;
                    graphics.setColor( 0xB0B0B0 );
                    graphics.fillRect( 162 , cursorY*3/2 , 12 , animStep2*3/2 );
                    graphics.setColor( 0xe0e0e0 );
                    graphics.drawLine( 162 , cursorY*3/2 , 172 , cursorY*3/2 );
                    graphics.drawLine( 162 , cursorY*3/2 , 162 , serveScore*3/2 );
                    graphics.setColor( 0x808080 );
                    graphics.drawLine( 162 , serveScore*3/2 , 172 , serveScore*3/2 );
                    graphics.drawLine( 172 , cursorY*3/2 , 172 , serveScore*3/2 );
                    cursorY = listTop + 1;
                    drawWrappedText( currentText,  6, cursorY , -1, true , phase, 6, visibleLines);
                }

                graphics.translate( 0, 0 );
                break;

            case 20:
                drawCheckerboard(0);

                paintHelp(g);
                break;

            case 21:
                drawCheckerboard(0);
                paintSettings();
                break;

            case 23:
                drawCheckerboard(0);
                paintAbout();
                break;

            case 24:
                graphics.setColor( 0x000000 );
                graphics.fillRect( 0 , 0 , 176, 220 );
                textColor = 0xffffff;
                shadowColor = 0x000000;
                drawShadowedText(messages[1] , 0 , 59 - lineHeight + 40 + 6 + (frameRate / 2) , 120, true );
                //进度条
                graphics.setColor( 0xffffff );
                graphics.drawRect( 12 , 159 + frameRate , 160 , 16 );
                graphics.setColor( 0xffffff );
                graphics.fillRect( 15 , 162 + frameRate , 156 , 12 );
                graphics.setColor( 0xff0000 );
                graphics.fillRect( 15 , 162 + frameRate - 1, (elapsedTicks * 3) / 2 , 12 );
                return;

            default:
                break;
        }

        // needsRedraw is consumed once and turns into dialogOpen.
        if ( needsRedraw ) {
            dialogOpen = true;
            needsRedraw = false;
        }

        // dialogOpen can only remain set in the game state.
        if ( gameState != 4 ) {
            dialogOpen = false;
        }

        //绘制动画
        switch (gameState) {
            case 2:
                cursorY = baseY2 - 4;
                backgroundIndex = cardState[0];
                // Arrows are shown only while animStep is below 4. Index 0 has no left arrow and
                // index 5 has no right arrow.
                if(animStep < 4){
                    if(backgroundIndex > 0){
                        drawSprite( g , 32 , 16 , cursorY );
                    }
                    if(backgroundIndex < 5){
                        drawSprite( g , 33 , 96 , cursorY );
                    }
                }
                cursorY = baseY2 - 60 + 7;
                drawSpriteAtDepthOffset( g , bounceTable[0], -5120, 0, 0 , cursorY);
                drawSpriteAtDepthOffset( g , bounceTable[1], 5120, 0, 0 , cursorY);
                //属性条
                rowStep = lineHeight + 1;
                // Centres an 8-pixel sprite in the row. For example, lineHeight 13 gives an offset
                // of 2.
                cursorY = statsTop + rowStep + ( ( lineHeight - 8 ) >> 1 ) - 0;
                // Adding 1 means every bar draws at least one segment, even for a value of 0.
                drawSpriteRow( g , 64 , cursorY , bonusA[backgroundIndex]+1 );
                cursorY += rowStep;
                drawSpriteRow( g , 64 , cursorY , bonusB[backgroundIndex]+1 );
                cursorY += rowStep;
                drawSpriteRow( g , 64 , cursorY , bonusC[backgroundIndex]+1 );
                break;

            case 3:
                drawSpriteAtDepth( g , bounceTable[2], -5120, 0, 1536);
                drawSpriteAtDepth( g , bounceTable[3], 5120, 0, 1536);
                break;

            case 4:
                bonusC2 = cursorX2 - 4;
                cursorY = cursorY2 - 8;
                if(bonusC2 < 0){
                    bonusC2 = 0;
                }
                if(cursorY < 0){
                    cursorY = 0;
                }
                bonusC2 = cursorX2 - 4;
                cursorY = aimX2 - 6;
                if(bonusC2 < 0){
                    bonusC2 = 0;
                }
                if(cursorY < 0){
                    cursorY = 0;
                }
                //投影到屏幕
                bonusA2 = cameraDepth - (ballZ >> 8);

                // Positions are 8.8 fixed point and are shifted down after scaling. For example,
                // aimX 2560 with divisor 500 gives 2560 >> 8 = 10, plus 61 = 71.
                cursorX2 = (short)((aimX * 500 / bonusA2 >> 8) + 61);
                cursorY2 = (short)((ballZ * 500 / bonusA2 - aimHeight * 500 / bonusA2 >> 8) + cameraY);
                aimX2 = (short)((ballZ * 500 / bonusA2 - 0 / bonusA2 >> 8) + cameraY);

                projectToScreen(g,0);
                projectToScreen(g,1);
                projectToScreen(g,2);
                projectToScreen(g,3);

                bonusB2 = cpuState;
                // Counts down from cpuState, so cpuState must be a valid index into activeFlags
                // and the cpu arrays. Inactive entities keep their last projected position.
                while(bonusB2 >= 0){
                    if(activeFlags[bonusB2] != 0){
                        computeSpriteOffset(bonusB2);

                        entityDepth = cpuSpeeds[ bonusB2 ];
                        bonusA2 = cameraDepth - (entityDepth >> 8);
                        cpuTimes[bonusB2] = (short)((cpuXs[bonusB2] * 500 / bonusA2 >> 8) + 61);
                        cpuStates[bonusB2] = (short)((entityDepth * 500 / bonusA2 - cpuYs[bonusB2] * 500 / bonusA2 >> 8) + cameraY);
                    }
                    bonusB2--;
                }

                //绘制影子
                if(aimHeight > 14336){
                    spriteId = 18;
                }else if(aimHeight > 10240){
                    spriteId = 17;
                }else{
                    spriteId = 15;
                }
                drawSprite( g , spriteId, cursorX2 - 4 , aimX2 - 6);
                drawSprite( g , 16, jumpXs[0] - 13 , actionTimer[0] - 6);
                drawSprite( g , 16, jumpXs[1] - 13 , actionTimer[1] - 6);
                drawSprite( g , 16, jumpXs[2] - 13 , actionTimer[2] - 6);
                drawSprite( g , 16, jumpXs[3] - 13 , actionTimer[3] - 6);

                //按深度排序：0-3球员，4球，5草，6以后其他物体
                for(bonusB2 = animCount-1; bonusB2 >= 0; bonusB2--){
                    switch(bonusB2){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            sortValue = posZ[bonusB2];
                            break;
                        case 4:
                            sortValue = ballZ;
                            break;
                        case 5:
                            sortValue = 0;
                            break;
                        default:
                            // Slots from 6 upward map to entity 0 and onward, so animCount - 6
                            // must not exceed the length of cpuSpeeds.
                            sortValue = cpuSpeeds[bonusB2 - 6];
                            break;
                    }
                    // Packs the depth key into the upper bits and the slot index into the low 8
                    // bits, so one int both sorts and identifies the object. For example, depth 3
                    // in slot 2 gives 0x302. Slots must stay below 256, and depth must fit in 23
                    // bits so the shift does not overflow.
                    palette[bonusB2] = (sortValue << 8) | bonusB2;
                }
                // Insertion sort into descending key order. Equal depths are ordered by slot
                // index, because the index sits in the low bits.
                for(bonusB2 = 1; bonusB2 < animCount; bonusB2++){
                    sortValue = palette[bonusB2];
                    insertIndex = bonusB2 - 1;
                    while(insertIndex >= 0 && palette[insertIndex] < sortValue){
                        palette[insertIndex+1] = palette[insertIndex];
                        insertIndex--;
                    }
                    palette[insertIndex+1] = sortValue;
                }
                // Walks the sorted keys from the end, so the smallest depth is drawn first and
                // larger depths are drawn over it.
                for(bonusB2 = animCount-1; bonusB2 >= 0; bonusB2--){
                    sortedIndex = palette[bonusB2] & 0xff;
                    switch(sortedIndex){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            //球员
                            drawSprite( g , bounceTable[sortedIndex], jumpXs[sortedIndex] - bodyType[sortedIndex] , energy[sortedIndex] - ballControl[sortedIndex]);
                            break;
                        case 4:
                            //球
                            spriteId = fxType != 0 ? 5 : 4;
                            drawSprite( g , spriteId, cursorX2 - 4, cursorY2 - 8 );
                            break;
                        case 5:
                            for(bonusC2 = 4; bonusC2 < 116; bonusC2 += 8){
                                drawSprite( g , 19, bonusC2, grassY);
                            }
                            break;
                        default:
                            drawEntity( g , sortedIndex - 6);
                            break;
                    }
                }

                //绘制提示图
                if(hint[0] != 0){
                    drawSprite( g , 31, 4, 108);
                }

                // flags[0] puts both markers at the same offset. Otherwise sideFlags[0] chooses
                // which of the two is raised by 38.
                if(aiMode == 0 && frameCounter != 0 && jumpXs[0] != 120){
                    if(flags[0] != 0){
                        bobY1 = -2;
                        bobY2 = -2;
                    }else if(sideFlags[0] == 0){
                        bobY1 = 38;
                        bobY2 = -2;
                    }else{
                        bobY1 = -2;
                        bobY2 = 38;
                    }
                    drawSprite( g , 20, jumpXs[0] - 19, energy[0] - bobY1);
                    drawSprite( g , 21, jumpXs[1] - 19, energy[1] - bobY2);
                }

                drawSprite( g , 34, 0, 0);
                break;

            case 5:
                switch (blockTimer) {
                    case 0:
                        // A tie takes the else branch, so the right-hand pair bounces.
                        if (choices[0] > choices[1]) {
                            leftSpriteBase = 16;
                            rightSpriteBase = 31;
                            bonusC2 = 15;
                            // The bouncing pair moves at a quarter of bounceOffset, while sprite
                            // 35 moves by the full amount.
                            bobY1 = 90 - (bounceOffset >> 2);
                            bobY2 = 91;
                        } else {
                            leftSpriteBase = 31;
                            rightSpriteBase = 16;
                            bonusC2 = 70;
                            bobY1 = 91;
                            bobY2 = 90 - (bounceOffset >> 2);
                        }
                        spriteId = cellX[0] + leftSpriteBase;
                        drawSprite(g, spriteId, 15, bobY1);
                        drawSprite(g, spriteId, 35, bobY1);
                        spriteId = cellX[2] + rightSpriteBase;
                        drawSprite(g, spriteId, 70, bobY2);
                        drawSprite(g, spriteId, 90, bobY2);
                        drawSprite(g, 35, bonusC2, 82 - bounceOffset);
                        break;
                    case 1:
                    case 2:
                        cursorY = 60 - lineHeight + lineHeight * cursorPos;
                        drawSprite( g , 30 , 32 , cursorY + (( lineHeight - 8 ) >> 1 ) );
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
                        for(bonusC2 = 0; bonusC2 < 120; bonusC2 += 8){
                            for(cursorY = 0; cursorY < 120; cursorY += 8){
                                // serveOrder supplies the tile sprite, so animStep must be 0 to 2
                                // here.
                                drawSprite( g , serveOrder[ animStep] , bonusC2, cursorY );
                            }
                        }
                    }
                    // Clearing cursorPos makes the tile fill happen only once per request.
                    cursorPos = 0;
                }
                break;

            case 7:
            case 17:
                //菜单箭头
                drawSprite( g , 30 , 30 , menuTop + (( lineHeight - 8 ) >> 1) + 1 + lastShot * lineHeight - 3);
                break;

            default:
                break;
        }

        // Undoes whichever translation was applied at the top. When frameTarget is 0 both branches
        // do the same thing.
        if ( graphics.getTranslateY() == frameTarget ) {
            graphics.translate( -lastFrame, -frameTarget);
        } else {
            graphics.translate( -lastFrame, frameTarget - frameTarget);
        }

        // These are drawn after the translation is undone, so they use plain screen coordinates.
        if (gameState == 4) {
            drawMenu( g );
        } else if ( gameState > 0 ) {
            paintSoftKeys( g );
        }
    }

    /**
     * Resets all four players after preparing the round, then marks the dialog open.
     */
    private void refreshPlayers() {
        prepareRound();
        resetPlayer(0);
        resetPlayer(1);
        resetPlayer(2);
        resetPlayer(3);
        dialogOpen = true;
    }

    /**
     * Drops the background reference and requests garbage collection so the image memory can be
     * reclaimed.
     */
    private void releaseImages() {
        onStart();
        bgImage = null;
        System.gc();
    }

    /**
     * Fills the screen with 5-pixel cells. Rows at multiples of 10 use the darker colour pair, and
     * columns alternate colours every 5 pixels.
     */
    private void drawCheckerboard(int variant) {
        // Cancels the horizontal shift from paint so the pattern stays fixed to the screen.
        graphics.translate( -lastFrame, 0);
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
            // Runs to 186 so the last partial column is still covered.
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
        graphics.translate( lastFrame, 0);
        // The clip is replaced here rather than restored, so later drawing in this frame is
        // limited to this rectangle.
        graphics.setClip( 0, 0, 180, 176 );
        graphics.drawImage( background, 0, 0, 0 );
    }
}
