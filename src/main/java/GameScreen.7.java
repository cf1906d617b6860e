import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{

	private int frameRate;
	private int textColor;
	private int shadowColor;
	static final String[] resourceNames = {
			"Game", "Game_title", "Record", "Result", "se_move1", "se_menu(select)", "se_attack", "se_receive", "se_toss(beep)",
			"se_serve", "se_bound", "se_gamestart", "se_pass", "select", "Title"
	};
	
	private boolean paused;
	private Graphics graphics;
	protected final Font smallFont = Font.getFont(	Font.FACE_SYSTEM,  Font.STYLE_PLAIN,  Font.SIZE_SMALL);
	protected final Font largeFont = Font.getFont(	Font.FACE_SYSTEM,  Font.STYLE_PLAIN,  Font.SIZE_MEDIUM);
	private Font font;
	private byte lineHeight;
	private int extraKeyStates;
	private int chargeLevel;
	private byte gameState;
	private byte defense;
	private byte[] data;
    
    static final int MAX_ITEMS = 52;
    
    private Image bgImage2;
    private Image ballSprite;
    public static String leftSoftkey;
    public static String rightSoftkey;
    private int idleTicks;
    String statusText;
    int cursorY3;
    static Image aboutImage;
    static int loadCount = 0;
    int helpIndex;


	static
    {
        
        leftSoftkey = "";
        rightSoftkey = "";  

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
			// Negative codes map to bits 4096 to 262144, above the digit bits 1 to 512, so no two
			// keys ever share a bit.
			case -7:
	            return 262144;
	        case -6:
	            return 131072;
	        case -5:
	            return 65536;
	        case -4:
	            return 16384;
	        case -3:
	            return 8192;
	        case -2:
	            return 32768;
	        case -1:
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
		
		// Each press during the opening screens moves -3 to -2 to 0 and drops that stage's image
		// so the collector can reclaim it before play starts.
		case -3:
			markStartTime();
			bgImage2 = null;
			
			System.gc();
			gameState = -2;
			break;
		case -2:
			ballSprite = null;
			
			System.gc();
			gameState = 0;
			break;
		default:
			// A new press replaces the whole mask rather than adding to it, so only the latest key
			// stays held.
			this.extraKeyStates = keyToMask(keyCode);
			this.chargeLevel = extraKeyStates;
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

		// A key with no mapping gives mask 0 and clears nothing.
		this.extraKeyStates &= ~keyToMask(keyCode);
	} // keyReleased
	
	public void setSoftKeys( String leftSoftKey, String rightSoftKey)
	{
	    GameScreen.leftSoftkey = leftSoftKey;
	    GameScreen.rightSoftkey = rightSoftKey;
	}
	
	public void paintSoftKeys(Graphics g)
	{
	
		if ((leftSoftkey == " ") && (rightSoftkey == " "))
		   {
			  
		      return;
		   }
		   g.setClip( 0, 0, 176, 220 );	
		   
		   g.setFont(smallFont);
		   g.setColor( 12058846 );
		   g.fillRect( 0, 220 - lineHeight, 176, lineHeight);
		   g.setColor( 0xffffff );
		   
		   if (leftSoftkey != " ")
			   {
			      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so both labels sit on row 219
			      // inside the bar.
			      g.drawString( leftSoftkey, 4, 219, 36);		    
			   }
		   
		   if (rightSoftkey != " ")
			   {
				g.drawString( rightSoftkey, 172, 219, 40);
			   }
	}
	
	/**
	 * 显示启动画面，文字按进度逐渐展开
	 */
	private void paintSplash( Graphics g )
	{
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 176, 220 );
		if (idleTicks >= 110 && idleTicks <= 298)
		{
			// At tick 298 nothing is drawn and the count jumps to 300, so the image shows only
			// from tick 110 to 296.
			if (idleTicks == 298)
			{
				idleTicks += 2;
				return;
			}
			g.translate( 0, 0 );
			g.setClip( 0, 0, 176, 220 );
			g.drawImage( bgImage2, 30, 48, 20 );
		}
		g.setFont( largeFont );
		g.setColor( 0xff0000 );
		// The reveal grows 1.5 pixels per tick; tick 60 shows 90 pixels, and from tick 118 the
		// full 176-pixel width is shown.
		g.setClip( 0, 147, idleTicks * 3 / 2, 30 );
		// The text is drawn at x 89 and 90 to thicken it; anchor 17 is TOP|HCENTER.
		for (int i = 0; i < 2; i++)
		{
			g.drawString( "\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", 90 + i - 1, 147, 17 );
		}
	}
	
	
	private void paintAbout() {
		 
        this.drawRoundedPanel( 4, 5, 112, this.lineHeight );
		this.textColor = 0xffffff;
		this.shadowColor = 0;	
		this.drawShadowedText( "\u5173\u4e8e", 4, 5, 112, true );
			
		this.drawRoundedPanel( 4, 30, 112,  80);
		try {
			if (aboutImage == null) {
				aboutImage = Image.createImage("/about.png");
			}
		} catch (Exception e) {
			// 图片加载失败时忽略
		}
		// Anchor 33 is BOTTOM|HCENTER.
		this.graphics.drawImage(aboutImage, 90, 160, 33);
	}
	
	
	private void paintHelp( Graphics g )
	{ 
		
		this.drawRoundedPanel( 4, 5, 112, this.lineHeight );
		this.textColor = 0xffffff;
		this.shadowColor = 0;
		this.drawShadowedText( "\u64cd\u4f5c\u8bf4\u660e", 4, 5, 112, true );
			
		this.cursorY3 = 28;
		this.helpIndex = (112 - font.stringWidth(helpText[0]))/2 + font.stringWidth("上");
		
		this.drawRoundedPanel( 4, cursorY3, 112,  this.lineHeight * 6);
		// Page loadCount shows entries loadCount*6 to loadCount*6+5, so pages 0 to 3 read helpText
		// up to index 23.
		for(int i= loadCount * 6 ,j = 0; i < loadCount * 6 + 6; i++ ,j++ )
			{
			this.drawShadowText( helpText[ i ], this.helpIndex, cursorY3  + j * this.lineHeight, 112 );	
			}
		
		// 画左右翻页箭头
		if( loadCount > 0 )
		{
			  drawSprite(g, 32, 8, cursorY3 + this.lineHeight * 5); 
		}
		
		if( loadCount  < 3 )
		{
			 drawSprite(g,33, 104, cursorY3 + this.lineHeight * 5); 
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
	   if (paused == false)
	   { 
		   statusText = textTable[8]+ "： " +textTable[3];
		
	   } 
	   else
	   {
		 
		   statusText = textTable[8]+ "： " +textTable[4];

	   }
	   //画音乐设为开、关               
	   this.cursorY3 = 48 + this.frameRate;
		this.drawRoundedPanel( 4, cursorY3, 112,  this.lineHeight);
		this.drawShadowedText( statusText, 4, cursorY3, 112, true);
	   
	 } // paintSettings

}
