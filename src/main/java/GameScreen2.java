/*
 * Runs a side-scrolling, level-based game on an MIDP canvas. init drives an outer loop that loads
 * each level from a resource file, shows its captions and objective, then runs a fixed-delay frame
 * loop until the level completes or the game finishes. Each frame, updateFrame advances the
 * enemies and the player; updateEnemies then applies the sight, bite, torch and line-of-fire
 * rules, pushes platforms and checks the per-level completion rule; finally the look-ahead offsets
 * ease and the camera recenters. onPaint picks one screen from a chain of mode flags that the key
 * handlers also flip, which is how the blocking caption and objective loops end. Progress is
 * written to a "game.cfg" record as level, x, y and a state byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameScene
{

	
	protected PlayerSprite player = null;

		
	protected Enemy[] enemies;
	protected int enemyCount;
	/**
	 * Index of the enemy being bitten, or -1 for none (reset in loadLevel); updateEnemies skips
	 * the sight rules for this index and applies the bite rules instead.
	 */
	protected int bittenEnemy;

	
	/**
	 * One entry per level object, built in loadLevel from the TileMap object tables; toggled by
	 * the player in updateGates.
	 */
	protected Creature[] gates;
			

	/**
	 * One entry per level trigger, built in loadLevel; the player pushes these in updatePlatforms.
	 */
	protected Actor[] platforms;

	protected TileMap levelData;

	/**
	 * Gates the gameplay keys in onPress and onRelease. It is cleared before each level load and
	 * set after the first frame of the level loop. The caption and objective keys work whatever
	 * its value.
	 */
	private boolean inputEnabled;

	/**
	 * Timer slots from Device, allocated in loadResources and freed in unloadEverything; frameSlot
	 * paces the main loop.
	 */
	protected int frameSlot;
	protected int levelSlot;
	protected int endingSlot;
	/**
	 * Passed to Device.waitSlot as the per-frame wait; set to 70 in loadResources.
	 */
	private int frameDelay;

	/**
	 * Scroll position read back from levelData after setScroll, so any limits TileMap applies are
	 * reflected here.
	 */
	public int cameraX;
	public int cameraY;

    /**
     * Horizontal look-ahead, eased in steps of 4 toward 0, +72 or -72 according to scrollDir and
     * subtracted from the camera target.
     */
    private int offsetX;  
	/**
	 * Vertical look-ahead, eased toward -80 while scrolling is set (crouch held) and back to 0
	 * otherwise.
	 */
	protected int offsetY; 
	/**
	 * 0 for no look-ahead, 1 set by direction 6 and 2 set by direction 7; reset to 0 on release.
	 */
	private byte   scrollDir; 
	private boolean scrolling;

	
	/**
	 * Loading bar fill in tenths; loadLevel adds 2 + 4 + 2 + 2 = 10 for a full bar.
	 */
	private int loadProgress = 0;
	private boolean loading = false; 

	/**
	 * When true, init calls loadGame so that the saved level is restored before the first load.
	 */
	public  boolean resumable = false; 
	/**
	 * finished ends every loop in init; levelComplete ends only the current level's frame loop.
	 */
	protected boolean finished; 
	protected boolean levelComplete; 
	protected boolean paused; 
	protected boolean inHelp; 
	private boolean showingObjective; 
	private boolean inEnding; 
	/**
	 * Ending phase: 0 for the fade, 1 once the cajon prop appears and the player walks, 2 once the
	 * llama prop is shown.
	 */
	private int endingStage; 
	/**
	 * Raised from 0 to 11 and back to 0 by playEnding; drawEnding sizes the black rectangle as
	 * fadeLevel tenths of the screen.
	 */
	private int fadeLevel; 
	/**
	 * Vertical offset of the help text, changed in steps of 20 by onPress.
	 */
	private short helpScroll; 
    protected boolean showingCaption;
    /**
     * Label index of the caption on screen; it runs from levelData.firstCaption up to firstCaption
     * + captionCount, which ends the caption loop.
     */
    protected short captionIndex;


    private SpriteSheet captionSprites; 
    private SpriteSheet interfaceSprites; 


    /**
     * Indexed by level; musicFiles holds the track for the same index.
     */
    private static final String[] levelFiles = {

        "town.lgd",
        "castle.lgd",
        "londres.lgd",
        "castle22.lgd"
    };
    private static final String[] musicFiles = {
        "town.mid",
        "castle.mid",
        "city.mid",
        "castle.mid"
    };

	/**
	 * Backdrop sheet, loaded only for level 0 and drawn by drawScene only on that level.
	 */
	private SpriteSheet f1Sprites; 


	/**
	 * Props created in playEnding and released at its end.
	 */
	protected Llama llama;	
	protected Decor cajon;	

	/**
	 * Index into levelFiles and musicFiles; it also selects the completion rule in updateEnemies.
	 */
	protected int level;

	protected boolean soundOn;



    /**
     * Only stores the two flags; assets and levels are loaded later through init.
     */
    public GameScreen2(boolean soundOn, boolean resumable)
	{
        this.soundOn = soundOn;
        this.resumable = resumable;
    }

	/**
	 * Allocates both timer slots, fixes the frame delay and loads the caption and interface
	 * sheets; if a load throws, the exception is swallowed and the field keeps its old value.
	 */
	public final void loadResources()
	{
		frameSlot = Device.allocateSlot();
		levelSlot = Device.allocateSlot();

        frameDelay = 70;

		try
		{
			captionSprites = new SpriteSheet("caption");
            interfaceSprites = new SpriteSheet("interfaz.mbi");
		}
        catch(Exception e)
        {
        	
        }
	}

	/**
	 * Frees the per-level assets but keeps levelData and the player, so playEnding can keep
	 * drawing the map and player afterwards. The gate and platform loops are bounded by
	 * levelData.objectCount and triggerCount, which loadLevel used as the array lengths, so
	 * levelData must still be set when this runs.
	 */
	protected final void unloadLevel() {
			
		Enemy.clearSheetCache();

			if (captionSprites != null)
			{
				captionSprites.release();
				captionSprites = null;
			}
	
	
			if (f1Sprites != null)
			{
				f1Sprites.release();
				f1Sprites = null;
			}
	
			if (gates != null)
			{
				for(int i = 0; i < levelData.objectCount; i++)
				{
					if (gates[i] != null)
						gates[i].release();
				}
	
				gates = null;
			}
	
			if (platforms != null)
			{
				for(int i = 0; i < levelData.triggerCount; i++)
				{
					if (platforms[i] != null)
						platforms[i].unload();
				}
	
				platforms = null;
			}
	
			Device.stopSound();
           
		}

	/**
	 * Calls unloadLevel first, while levelData is still needed for its loop bounds, then releases
	 * the tile map and the player; the enemies array is left for loadLevel to replace.
	 */
	protected final void releaseLevel()
	{
        unloadLevel();
		
		if (levelData != null)
		{
			levelData.release();
			levelData = null;
		}
		
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	/**
	 * Releases all data, including the interface sprites
	 * and the timer slots.
	 */
	protected final void unloadEverything() {
			releaseLevel();
	
			if (f1Sprites != null)
			{
				f1Sprites.release();
				f1Sprites = null;
			}
	
			if (captionSprites != null)
			{
				captionSprites.release();
				captionSprites = null;
			}
	
            if (interfaceSprites != null)
            {
                interfaceSprites.release();
                interfaceSprites = null;
            }

			// Slots come from loadResources; init calls loadResources again on each pass of its
			// outer loop.
			Device.freeSlot(frameSlot);
			Device.freeSlot(levelSlot);
	
			System.gc();
		}

	/**
	 * Resets every mode flag and the camera, then parses the level file into a TileMap sized to
	 * the screen. It builds the player, enemies, gates and platforms from the map's tables, adding
	 * to loadProgress with a repaint after each step so drawLoading shows the bar. It ends by
	 * starting the timers, centering the camera and looping the level's music.
	 */
	public final void loadLevel(boolean showCaptions) throws Exception
	{
		loadProgress = 0;

		
		finished = false;
		levelComplete = false;
		paused = false;
		inHelp = false;
		showingObjective = false;
		inEnding = false;
		endingStage = 0;
		showingCaption = false;

		cameraX = 0;
		cameraY = 0;

		offsetX = 0;
		offsetY = 0;

		scrollDir = 0;
		scrolling = false;




		
		// The resource name is chosen by level, and the stream is closed once TileMap has parsed
		// it.
		DataInputStream levelFile = Device.openResource(levelFiles[level]);
		levelData = new TileMap(levelFile, levelFiles[level], GameScreen.screenWidth, GameScreen.screenHeight);
        levelFile.close();

        active = true;

		// Captions run before loading is set, so onPaint shows them rather than the loading bar.
		if (showCaptions)
			showCaptionScreen();

        loading = true;
		loadProgress += 2;
		requestRepaint();
       

		
		System.gc();
		
		if (level == 0)
		{
			f1Sprites = new SpriteSheet("f1.mbi");
		}
		
	


		// saveGame runs straight after the player is created, so the record holds the current
		// level and the player's starting position.
		player = new PlayerSprite("nosfe", this);
		saveGame();
		
		
		
		enemyCount = levelData.enemyCount;
		bittenEnemy = -1;


		loadProgress += 4;
		requestRepaint();

		
		
		enemies = new Enemy[enemyCount];
		for(int i = 0; i < enemyCount; i++)
		{
			// Each enemy gets its index and its kind from levelData.enemyKinds; kind 0 enemies
			// carry a torch.
			enemies[i] = new Enemy(this, i, levelData.enemyKinds[i]);
		}
		
		
		loadProgress += 2;
		requestRepaint();
	
		
		gates = new Creature[levelData.objectCount];
		for(int i = 0; i < gates.length; i++)
		{
			gates[i] = new Creature(this, levelData.objX[i], levelData.objY[i], 
								levelData.objGateX[i], levelData.objGateY[i], levelData.objNames[i], 
								levelData.objType[i], levelData.objActive[i], levelData.objFlags[i]);
			
			// Gates that start flipped push their state into the map at once.
			if (gates[i].flipped)
				gates[i].sync(levelData);
		}

		platforms = new Actor[levelData.triggerCount];
		for(int i = 0; i < platforms.length; i++)
		{
			platforms[i] = new Actor(this, levelData.triggerX[i], levelData.triggerY[i], 
			                         levelData.triggerLeft[i], levelData.triggerRight[i], levelData.triggerNames[i]);
		}
		
	
		
		
		Device.startSlotTimer(frameSlot);
		Device.startSlotTimer(levelSlot);
		// updateCamera reads both player and levelData, so it can only run after both exist.
		updateCamera();
		System.gc();

		loadProgress += 2;
		requestRepaint();

		Device.setSoundEnabled(soundOn);
		Device.cacheSound(musicFiles[level]);
		Device.playSound(musicFiles[level], true);

        loading = false;
	}

	/**
	 * Runs the whole game. An outer loop reloads the interface resources; an inner loop loads each
	 * level, shows its objective and steps frames until levelComplete or finished, then releases
	 * the level and advances level. Any exception ends init silently.
	 */
	public final void init() throws Exception
	{
		try
		{
			level = 0;
			

			// With player still null, the first condition in loadGame is false for a resumable
			// game, so only the saved level is read and the position bytes are skipped.
			if (resumable)
				loadGame();
			
			do
			{
			
				loadResources();
				active = true;
				do
				{
					
					if (level >= 5)
						finished = true;
					else
					{
						// Keys pressed during loading and captions do not move the player; input
						// is enabled after the first frame.
						inputEnabled = false;
						loadLevel(true);
					
					
					
						showObjective();
						levelComplete = false;
						do
						{
						

						
							// The slot timer is started at the start of each frame's work and
							// waited on at its end.
							Device.startSlotTimer(frameSlot);
							updateFrame();
							if (!finished)
								requestRepaint();
							Device.waitSlot(frameSlot, frameDelay);

                         
							inputEnabled = true;
							
						}while(!levelComplete && !finished);
					}
				
					releaseLevel();
					level++;
				}while(!finished);
				

				active = false;
				System.gc();
			}while(!finished);
		}
        catch(Exception e)
        {

        }
	}

	/**
	 * Targets the player's position minus the screen center and the look-ahead offsets, with the
	 * view raised 70 px above the player. For example, a player at (400, 300) with center (120,
	 * 160) and zero offsets gives (280, 70) before TileMap applies its own limits.
	 */
	public final void updateCamera() {
		
		int nextCamX = player.posX - (GameScreen.centerX + offsetX);
		int nextCamY = player.posY - 70 - (GameScreen.centerY + offsetY);
		levelData.setScroll(nextCamX, nextCamY);
		cameraX = levelData.getScrollX();
		cameraY = levelData.getScrollY();
	}

	/**
	 * True when the world point lies inside the camera rectangle grown on each side by half the
	 * size plus 2. A negative size shrinks the rectangle instead: width -25 gives marginX = -12 +
	 * 2 = -10, so the point must be 10 px inside the screen.
	 */
	private boolean isOnScreen(int screenX, int screenY, int width, int height) {
		
		int marginX;
		int marginY;
		
		marginX = (width / 2) + 2;
		marginY = (height / 2) + 2;
		
		if (screenX > cameraX - marginX && screenX < cameraX + GameScreen.screenWidth + marginX 
				&& screenY > cameraY - marginY && screenY < cameraY + GameScreen.screenHeight + marginY)
			return true;
		return false;
	}

	/**
	 * True when checkX is within width of the player's x and checkY lies between the player's feet
	 * (posY) and a top edge lowered by aboveGround from the sprite's full height.
	 */
	private boolean isPlayerHit(int checkX, int checkY, int width, int aboveGround) {
		if (Math.abs(player.posX - checkX) <= width && checkY < player.posY 
				&& checkY > player.posY - player.frameHeight + aboveGround)
			return true;
		return false;
	}

	/**
	 * Clips the vertical range to the screen, then fills bands of height/numPieces, stepping each
	 * channel from its start value by (end - start)/numPieces using integer steps. In the level 0
	 * call with a 320 px screen, numPieces is 32, so red steps by (103 - 31)/32 = 2 over 10 px
	 * bands.
	 */
	public static final void drawGradient(Graphics g, int startX, int startY, int width, int height, int numPieces, int r1, int g1, int b1, int r2, int g2, int b2) {
		int rValue;
		int gValue;
		int bValue;
		int rSum;
		int gSum;
		int bSum;
		int yDistance;
		int yHeight;
		
		if (startY < 0)
			startY = 0;
		
		if (height < 0)
			height = 0;
		
		if (startY + height > GameScreen.screenHeight)
			height = GameScreen.screenHeight - startY;
		
		rValue = gValue = bValue = 0;
		rSum = (r2 - r1) / numPieces;
		gSum = (g2 - g1) / numPieces;
		bSum = (b2 - b1) / numPieces;
		yHeight = 0;
		yDistance = height / numPieces;
		
		for(int i = 0; i <= numPieces + 1; i++)
		{
			g.setColor(clampColor(r1, rValue), clampColor(g1, gValue), clampColor(b1, bValue));
			g.fillRect(startX, startY + yHeight, width, yDistance);
			
			yHeight += yDistance;
			rValue += rSum;
			gValue += gSum;
			bValue += bSum;
		}
	}

	/**
	 * Clamps a color value to keep it within the 0-255 range.
	 * Utility method for gradient calculations.
	 * @param base Base color value
	 * @param adjust Value to add to base
	 * @return Result clamped between 0 and 255
	 */
	public static final int clampColor(int base, int adjust)
	{
		int sum = 0;

		if (base + adjust > 255)
			sum = 255;
		else
		{
			if (base + adjust < 0)
				sum = 0;
			else
				sum = base + adjust;
		}

		return sum;
	}

	/**
 	*
 	* Resets all enemies states back to default.
 	*
 	*/
	public final void resetEnemies() {
		for(int i = 0; i < enemyCount; i++)
		{
			// Enemies in state 9 are left alone; on levels 0 and 2, the last enemy reaching state
			// 9 completes the level.
			if (enemies[i].state != 9)
			{
				enemies[i].state = 0;
				enemies[i].attackPhase = 0;
				enemies[i].speedBoost = 0;
				if (enemies[i].kind == 0)
				{
					enemies[i].torch.state = 0;
				}
			}
		}
	}

	/**
 	*
 	* Manages the creature states, check its on
 	* screen or no, can move or hurt the player
 	*
 	* Calls on each frame update
 	*/
	public final void updateEnemies() {
		for(int i = 0; i < enemyCount; i++)
		{
			
			// The enemy being bitten takes no part in the sight rules.
			if (i != bittenEnemy)
			{
				// Sight needs the enemy at least 10 px inside the screen (see the -25 width in
				// isOnScreen) and less than 31 px above or below the player.
				if (isOnScreen(enemies[i].posX, enemies[i].posY, -25, 5) && Math.abs(player.posY - enemies[i].posY) < 31) {
					// The player is in front of the enemy: on its left while it moves left, or on
					// its right while it moves right.
					if ((enemies[i].movingLeft && player.posX <= enemies[i].posX)
							|| (enemies[i].movingRight && player.posX >= enemies[i].posX))
					{
						// The first sighting switches the enemy to attackPhase 1. Later frames
						// hurt the player only for kind 1, within 100 px, while the player moves
						// toward the enemy.
						if (enemies[i].attackPhase != 1)
						{
							enemies[i].attackPhase = 1;
							enemies[i].spotPlayer();
						}
						else
						{
							if (enemies[i].kind == 1 && Math.abs(player.posX - enemies[i].posX) < 100
								    && ((player.posX < enemies[i].posX && player.velX > 0)
											|| (player.posX > enemies[i].posX && player.velX < 0)))
							{
								player.hurt(enemies[i].movingLeft);
							}
							
						}
					}
					else
					{
						
						// The player is behind an alerted enemy, which turns round unless it is in
						// state 3, 5, 7 or 9.
						if (enemies[i].attackPhase == 1)
						{
							if (
								enemies[i].state != 3
									&& enemies[i].state != 5
									&& enemies[i].state != 7
									&& enemies[i].state != 9)
							{
								enemies[i].toggleFacing();
							}
							
						}
						
					}
					
				}
				else
				{
					// Enemies out of sight fall back to checkLeash.
					enemies[i].checkLeash();
				}
			}
			else
			{
				if (enemies[i].state != 7 && enemies[i].state != 9)
				{
					// A bitten kind 0 enemy is forced into state 6.
					if (enemies[i].kind == 0 && enemies[i].state != 6)
						enemies[i].state = 6;

					
					
		
						// The bite lands only on player frames 21 or 121. Each such frame adds 5
						// energy (capped at 20) and 36 timeLeft (capped at 360, a full circle on
						// the HUD arc); energy 18, for example, becomes 23 and is clamped to 20.
						if
							(player.currentFrame == 21 || player.currentFrame == 121)
						{
							enemies[i].bitten();
							
							player.energy += 5;
							player.timeLeft += 36;
							
							if (player.energy > 20)
								player.energy = 20;
							
							if (player.timeLeft > 360)
								player.timeLeft = 360;
							
							
						}
					
	
				}
			}


			if (enemies[i].kind == 0) /* If enemy has a torch, shoot the player if
			                                    near */
			{
				// An in-flight torch (state 1) that touches the player bursts and hurts the
				// player.
				if (enemies[i].torch.state == 1
						    && isPlayerHit(enemies[i].torch.x, enemies[i].torch.y, enemies[i].torch.halfWidth,
								    enemies[i].torch.halfHeight))
				{
					enemies[i].torch.burst();
					player.hurt(enemies[i].movingLeft);
				}

			} else {
				if (enemies[i].kind >= 2) // If enemy do not has a torch, check if its positions match.
				{
					// Kind 2 and above hurt on attack frames 108 (enemy right of the player) or 8
					// (enemy left of it). The player must not be in state 20 or 21 and must be
					// within 45 px above or 20 px below the enemy's y.
					if (player.state != 21 && player.state != 20 && enemies[i].currentFrame == 108 && enemies[i].posX > player.posX
									&& enemies[i].posY - 45 < player.posY && enemies[i].posY > player.posY - 20) {

						boolean insideRoom = true;

						// Checks 30 px tile columns from the player's to the enemy's, 30 px above
						// the player's feet; any non-empty tile blocks the hit. For a player at x
						// 95 and an enemy at x 200, columns 3 to 6 are checked (x 90, 120, 150 and
						// 180).
						for (int x = player.posX / 30; x < enemies[i].posX / 30; x++) {
							int attribute = levelData.getTileType(30 * x, player.posY - 30);
							if (attribute != levelData.attrEmpty) {
								insideRoom = false;
								break;
							}

						}

						if (insideRoom)
							player.hurt(enemies[i].movingLeft);
					} else 
					if (player.state != 21 && player.state != 20 && enemies[i].currentFrame == 8 && enemies[i].posX < player.posX
							&& enemies[i].posY - 45 < player.posY && enemies[i].posY > player.posY - 20)
						 {

						boolean insideRoom = true;

						for (int x = enemies[i].posX / 30; x < player.posX / 30; x++) {
							int attribute = levelData.getTileType(30 * x, player.posY - 30);
							if (attribute != levelData.attrEmpty) {
								insideRoom = false;
								break;
							}

						}

						if (insideRoom)
							player.hurt(enemies[i].movingLeft);
					}
				}
			}


		}

		updatePlatforms();


		// The completion rules are: on levels 0 and 2 the last enemy reaches state 9; on level 1
		// the player reaches x < 300 and y < 240; on level 3 the player reaches x > 900 and y <
		// 240. Level 3 sets finished before the ending and captions run, so showCaptionScreen
		// picks the ending captions and the init loops stop.
		if (!finished) {

			switch (level) {
				case 0:
					if (enemies[enemyCount - 1].state == 9) {
						levelComplete = true;
						return;
					}
					break;
				case 1:

					
				

					if (player.posX < 300 && player.posY < 240) {
						levelComplete = true;
						return;
					}
					break;


				case 2:
					if (enemies[enemyCount - 1].state == 9) {
						levelComplete = true;
						return;
					}
					break;


				case 3:
					if (player.posX > 900 && player.posY < 240) {
						inputEnabled = false;
						finished = true;
						playEnding();
						showCaptionScreen();
					}
					break;

			}
		}

	}

	/**
	 * A gate toggles when the player stands within 10 px of its base x and 0 to 20 px below its
	 * base y; the map is then updated to match the gate's new state.
	 */
	public final void updateGates(int playerLastX, int playerLastY) {
	
		
		if (!levelComplete && !finished && gates != null)
		{
			for(int i = 0; i < gates.length; i++)
			{
				if (player.posX <= gates[i].baseX + 10 && player.posX >= gates[i].baseX - 10 
						&& player.posY >= gates[i].baseY && player.posY <= gates[i].baseY + 20)
				{
					gates[i].toggle();
					
					if (!gates[i].flipped)
						gates[i].writeStored(levelData);
					else
						gates[i].sync(levelData);
				}
			}
		}
	}

	public final void updatePlatforms() {
		if (!levelComplete && !finished && platforms != null)
		{
			for(int i = 0; i < platforms.length; i++)
			{
				// Platforms still sliding are skipped until updateSlide reports false.
				if (!platforms[i].updateSlide())
				{
					// The player must be inside the box from x-29 to x+31 and y to y+25, and in
					// state 1 or 22.
					if (player.posX >= platforms[i].x - 29 && player.posX <= platforms[i].x + 31 
							&& player.posY >= platforms[i].y && player.posY <= platforms[i].y + 25
							&& (player.state == 1 || player.state == 22))
					{
						// A push right needs the player on the left side, isBeforeRight and
						// moveRight, and nudges the player 8 px; a push left nudges the player 10
						// px. Any other contact marks the platform stuck.
						if (player.posX <= platforms[i].x && platforms[i].isBeforeRight() && player.moveRight)
						{
							player.state = 22;
							platforms[i].pushedRight = true;
							platforms[i].pushedLeft = false;
							platforms[i].stuck = false;
							player.posX += 8;
						}
						else
						{
							if (player.posX >= platforms[i].x && platforms[i].isBeyondLeft() && player.moveLeft)
							{
								player.state = 22;
								platforms[i].pushedRight = false;
								platforms[i].pushedLeft = true;
								platforms[i].stuck = false;
								player.posX -= 10;
							}
							else
								platforms[i].stuck = true;
						}
						
						if ((!platforms[i].pushedRight && !platforms[i].pushedLeft) || platforms[i].stuck)
						{
							platforms[i].writeTile();
						}
						else
						{
							// The slide step is half the player's velocity, or 2 px toward the
							// held direction when velX is 0; velX 6, for example, gives a step of
							// 3.
							int direction = 0;
							
							if (player.velX == 0)
							{
								if (player.moveLeft)
									direction = -2;
								else
									if (player.moveRight)
										direction = 2;							
							}
							else
								direction = player.velX / 2;
							
							platforms[i].startSlide(direction);
							platforms[i].x += direction;
							
							if (player.state != 22)
							{
								player.velX = direction;
								
								if (player.velX > 0)
									platforms[i].x = player.posX + 20;
								else
									platforms[i].x = player.posX - 20;
							}
							
							player.state = 22;
						}
					}
				}
			}
		}
	}

    public final void loadGame()
    {
       
        try
        {
            // A fresh reload happens either for a non-resumable game with no player or for a dead
            // player (state 21) with no lives left. Otherwise the record is read in saveGame's
            // order, and any exception falls back to level 0.
            if ((!resumable && player == null) || (player != null && player.state == 21 && player.lives == 0))
            {
                releaseLevel();
                loadLevel(false);
            }
            else
            {
                SaveData sd;
                sd = new SaveData("game.cfg");
                sd.load();
                DataInputStream dis = sd.openInput();
                
                level = dis.readShort();
                
                if (player != null)
                {
                    player.posX = dis.readShort();
                    player.posY = dis.readShort();
                    player.state = dis.readByte();
                }
                
                sd.save();
            }
        }
        catch (Exception e)
        {
            level = 0;
        }
    }

	/**
	 * Writes level, posX and posY as shorts and then a state byte, the layout loadGame reads.
	 * States 21 and 11 are stored as 0, so loadGame restores state 0 instead.
	 */
	public final void saveGame() {
		try
		{
			SaveData sd;
			sd = new SaveData("game.cfg");
			sd.load();
			
			DataOutputStream dos;
			dos = sd.openOutput();
			
			dos.writeShort(level);
			dos.writeShort(player.posX);
			dos.writeShort(player.posY);
			
			if (player.state != 21 && player.state != 11)
				dos.writeByte(player.state);
			else
				dos.writeByte(0);
			sd.save();

        }
        catch(Exception e)
        {
        
        }
	}

	/**
	 * Reloads the caption sheet and picks a range: the ending overwrites the map's caption fields
	 * to show labels 33 and 34, and otherwise the level's own captions are shown. It repaints
	 * until captionIndex reaches first + count, driven by onPress (-7 advances one, -6 jumps to
	 * the end). With firstCaption 3 and count 2, labels 3 and 4 are shown and the loop ends at 5.
	 * levelData must still be set.
	 */
	public final void showCaptionScreen() {
		try
		{
			captionSprites = new SpriteSheet("caption");
		}
		catch(Exception e)
		{
			
		}
		
		if (finished)
		{
			captionIndex = 33;
			levelData.firstCaption = 33;
			levelData.captionCount = 2;
		}
		else
			captionIndex = levelData.firstCaption;
		
		showingCaption = true;
		do
		{
			requestRepaint();
			
		
			
			if (captionIndex == levelData.captionCount + levelData.firstCaption)
				showingCaption = false;
			
		}while(showingCaption);
		
		if (captionSprites != null)
		{
			captionSprites.release();
			captionSprites = null;
		}
	}

	/**
	 * Repaints until onPress receives direction 8 while the objective is showing.
	 */
	public final void showObjective() {
		showingObjective = true;
		do
		{
			requestRepaint();
			
		}while(showingObjective);
	}


	/**
	 * Uses its own timer slot. It fades to black over 11 steps, unloads the level assets, places
	 * the player at y 210 in state 1 and fades back out. Stage 1 then adds the cajon prop 145 px
	 * ahead and walks the player right for 20 frames; stage 2 stops the player (state 22), adds
	 * the llama prop and runs 40 more frames. After a 3 s sleep, the props and the slot are
	 * released.
	 */
	public final void playEnding() {
		endingSlot = Device.allocateSlot();
		inEnding = true;
		fadeLevel = 0;
		
		for(int i = 0; i <= 10; i++)
		{
			fadeLevel++;
			Device.startSlotTimer(endingSlot);
			requestRepaint();
			Device.waitSlot(endingSlot, frameDelay);
		}
		
		// inEnding is already set, so drawScene skips the gates and platforms that this call
		// frees.
		unloadLevel();
		player.posY = 210;
		player.state = 1;
		updateFrame();
		
		
		for(int i = 0; i <= 10; i++)
		{
			fadeLevel--;
			Device.startSlotTimer(endingSlot);
			requestRepaint();
			Device.waitSlot(endingSlot, frameDelay);
		}
		
		endingStage = 1;
		cajon = new Decor(this, player.posX + 145, player.posY - player.frameHeight / 2, "cajon");
		player.moveRight();
		
		for(int i = 0; i < 20; i++)
		{
			Device.startSlotTimer(endingSlot);
			updateFrame();
			requestRepaint();
			Device.waitSlot(endingSlot, frameDelay);
		}
		
		endingStage = 2;
		player.state = 22;
		llama = new Llama(this, player.posX + player.frameWidth / 2, player.posY - player.frameHeight / 2, "llama", true, 0);
		
		for(int i = 0; i < 40; i++)
		{
			Device.startSlotTimer(endingSlot);
			updateFrame();
			requestRepaint();
			Device.waitSlot(endingSlot, frameDelay);
		}
		
		Device.sleepMillis(3000L);
		
		inEnding = false;
		endingStage = 0;
		
		if (cajon != null)
		{
			cajon.release();
			cajon = null;
		}
		
		if (llama != null)
		{
			llama.release();
			llama = null;
		}
		
		Device.freeSlot(endingSlot);
	}


	/**
	 * Nothing advances while paused. Enemies and the player update before updateEnemies applies
	 * their interactions. The offsets move 4 px per frame, so offsetY reaches -80 after 20 frames,
	 * and offsetX lands exactly on ±72 and back on 0 because 72 is a multiple of 4.
	 */
	public final void updateFrame() {
		
		if (!paused)
		{
			for(int i = 0; i < enemyCount; i++)
			{
				enemies[i].update();
			}
			
			player.updateAll();
			updateEnemies();
			
			if (endingStage == 2)
				llama.update();
			
			if (scrolling && offsetY > -80)
				offsetY -= 4;
			else
				if (!scrolling && offsetY < 0)
					offsetY += 4;
			
			if (scrollDir == 0)
			{
				if (offsetX < 0)
					offsetX += 4;
				else
					if (offsetX > 0)
						offsetX -= 4;					
			}
			else
				if (scrollDir == 1 && offsetX < 72)
					offsetX += 4;
				else
					if (scrollDir == 2 && offsetX > -72)
						offsetX -= 4;
			
			updateCamera();
		}
	}

	/**
	 * Frame 0 of the caption sheet is the backdrop; the text is wrapped to the screen width minus
	 * 30 and centered 5 px below the middle.
	 */
	public final void drawCaption(Graphics g) {
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		
		captionSprites.drawFrame(g, 0, 0, 0, 0, 0);
		
		g.setColor(0x000000);
		TextRenderer.drawText(g, GameScreen.centerX, GameScreen.screenHeight / 2 + 5, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.wrapText(TextRenderer.getLabel(captionIndex), GameScreen.screenWidth - 30));
	}

	/**
	 * The panel sits 10 px in from each side and spans 3/4 of the screen height around centerY;
	 * its text is the level's objectiveLabel.
	 */
	public final void drawObjective(Graphics g) {
		g.setColor(64, 64, 64);
		g.fillRoundRect(10, GameScreen.centerY - 3 * GameScreen.screenHeight / 8, GameScreen.screenWidth - 20, GameScreen.screenHeight * 3 / 4, 10, 10);
		g.setColor(255, 255, 255);
		g.drawRoundRect(10, GameScreen.centerY - 3 * GameScreen.screenHeight / 8, GameScreen.screenWidth - 20, GameScreen.screenHeight * 3 / 4, 10, 10);
		g.setColor(0);
		
		TextRenderer.drawText(g, GameScreen.centerX, GameScreen.centerY - 5, Graphics.HCENTER | Graphics.VCENTER, TextRenderer.wrapText(TextRenderer.getLabel(levelData.objectiveLabel), GameScreen.screenWidth - 30));
	}


	/**
	 * In stage 0, a black rectangle centered on the screen grows with fadeLevel; on a 240 px wide
	 * screen, fadeLevel 5 gives a 120 px wide rectangle starting at x 60.
	 */
	public final void drawEnding(Graphics g) {
		if (endingStage == 0)
		{
			player.drawSprite(g);
			g.setColor(0);
			g.fillRect(GameScreen.screenWidth / 2 - 
						GameScreen.screenWidth / 10 * fadeLevel / 2,
					GameScreen.screenHeight / 2 - GameScreen.screenHeight / 10 * fadeLevel / 2, 
					fadeLevel * GameScreen.screenWidth / 10, fadeLevel * GameScreen.screenHeight / 10);
		}
		else
		{
			cajon.draw(g);
			player.drawSprite(g);
			if (endingStage == 2)
				llama.draw(g);
		}
	}

	public final void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		TextRenderer.drawLabel(g, GameScreen.centerX, GameScreen.centerY - 26, Graphics.HCENTER | Graphics.VCENTER, 20);
		g.setColor(0xD1AB54);
		g.fillRect(20, GameScreen.centerY -16, GameScreen.screenWidth - 40, 2);
		g.fillRect(20, GameScreen.centerY - 4 - 1, GameScreen.screenWidth - 40, 2);
		g.fillRect(20, GameScreen.centerY - 16, 2, 11);
		g.fillRect(GameScreen.screenWidth - 20- 2, GameScreen.centerY - 16, 2, 11);
		// The fill is (screenWidth - 48) * loadProgress / 10; a 240 px screen at progress 6 gives
		// 192 * 6 / 10 = 115 px.
		g.fillRect(24, GameScreen.centerY - 12, (GameScreen.screenWidth - 8 - 40) * loadProgress / 10, 5);
	}


	/**
	 * On level 0, the gradient sky and the f1 backdrop are drawn under the map. Entities are drawn
	 * only outside the ending: an enemy is drawn when near the screen (using four times its
	 * height) or when its torch is active, so that a torch stays visible off screen.
	 */
	public final void drawScene(Graphics g) {
		if (level == 0)
		{
			drawGradient(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight,
					GameScreen.screenHeight / 10, 31, 82, 133, 103, 160, 188);
			
			f1Sprites.drawFrame(g, 0, 0, 30, 0, 0);
			
		}
		
		levelData.draw(g);
		
		if (!inEnding)
		{
			for(int i = 0; i < enemyCount; i++)
			{
				if (isOnScreen(enemies[i].posX, enemies[i].posY, enemies[i].frameWidth, enemies[i].frameHeight << 2))
					enemies[i].drawEnemy(g);
				else
				{
					if (enemies[i].kind == 0 && enemies[i].torch.state != 0)
						enemies[i].drawEnemy(g);
				}
			}
			
			for (int i = 0; i < gates.length; i++)
			{
				gates[i].draw(g);
			}
			
			for(int i = 0; i < platforms.length; i++)
			{
				platforms[i].render(g);
			}
			
			player.drawSprite(g);
		}

		g.setColor(0x222222);
		g.fillArc(interfaceSprites.getFrameWidth(0) / 2 - interfaceSprites.getFrameWidth(3) / 2 - 6, interfaceSprites.getFrameHeight(0) / 2
				- interfaceSprites.getFrameHeight(3) / 2 - 10, interfaceSprites.getFrameWidth(3) + 14, interfaceSprites.getFrameHeight(3) + 12, 0, 360);
		g.setColor(0x6CF9FE);
		// The lit arc covers timeLeft degrees of the 360° ring behind the power icon.
		g.fillArc(interfaceSprites.getFrameWidth(0) / 2 - interfaceSprites.getFrameWidth(3) / 2 - 6, interfaceSprites.getFrameHeight(0) / 2
				- interfaceSprites.getFrameHeight(3) / 2 - 10, interfaceSprites.getFrameWidth(3) + 12, interfaceSprites.getFrameHeight(3) + 12, 0, player.timeLeft);
		interfaceSprites.drawFrame(g, 0, 0, 0, 0, 0);
		// The energy bar slides left by (20 - energy)/20 of its width; energy 10 hides half of it.
		interfaceSprites.drawFrame(g, 1, -(20 - player.energy) * interfaceSprites.getFrameWidth(1) / 20, 0, 0, 0);
		// Life icons run leftward from 20 px inside the right edge of frame 0.
		for(int i = 0; i < player.lives; i++)
		 interfaceSprites.drawFrame(g, 2, interfaceSprites.getFrameWidth(0) - 20 - i * interfaceSprites.getFrameWidth(2), 0, 0, 0);

		g.setColor(0xFFFFFF);
		interfaceSprites.drawFrame(g, 3 + player.power, interfaceSprites.getFrameWidth(0) / 2, interfaceSprites.getFrameHeight(0) / 2 - 5, Graphics.HCENTER | Graphics.VCENTER, 0);

		TextRenderer.drawText(g, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, "MENU");
		
	}


	public final void drawPauseMenu(Graphics g) {
		int r = 0;
		g.setColor(0);
		
		for(int y = 0; y <= GameScreen.screenHeight; y += 2)
		{
			g.drawLine(0, y, r, 0);
			r += 2;
		}
		
		for(int x = r - GameScreen.screenHeight; x <= GameScreen.screenWidth; x += 2)
		{
			g.drawLine(x, GameScreen.screenHeight, r, 0);
			r += 2;
		}
		
		g.fillRect(0, GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight);
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, GameScreen.screenHeight /2, GameScreen.screenWidth, 2);
		g.fillRect(0, GameScreen.screenHeight / 2, 2, GameScreen.screenHeight / 2);
		g.fillRect(GameScreen.screenWidth - 2, GameScreen.screenHeight / 2, 2, GameScreen.screenHeight / 2);
		
		g.fillRect(4, GameScreen.screenHeight / 2 + 4, GameScreen.screenWidth - 8, 1);
		g.fillRect(4, GameScreen.screenHeight / 2 + 4, 1, GameScreen.screenHeight / 2);
		g.fillRect(GameScreen.screenWidth - 5, GameScreen.screenHeight / 2 + 4, 1, GameScreen.screenHeight / 2);
		
		TextRenderer.drawLabel(g, 12, GameScreen.screenHeight / 2 + 12, 0, 35);
		
		if (soundOn)
			TextRenderer.drawLabel(g, 12, GameScreen.screenHeight / 2 + 12 + 2 * TextRenderer.getFontHeight(), 0, 36);
		else
			TextRenderer.drawLabel(g, 12, GameScreen.screenHeight / 2 + 12 + 2 * TextRenderer.getFontHeight(), 0, 37);
		
		TextRenderer.drawLabel(g, 12, GameScreen.screenHeight / 2 + 12 + 4 * TextRenderer.getFontHeight(), 0, 38);
	}


	/**
	 * Help labels 7 to 17 are drawn 15 px apart and shifted by helpScroll, with label 18 after
	 * them.
	 */
	public final void drawHelp(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		for(int i = 7; i < 18; i++)
		{
			TextRenderer.drawText(g, 5, 15 * (i - 7 + 1) + helpScroll, 0, TextRenderer.wrapText(TextRenderer.getLabel(i), GameScreen.screenWidth - 10));
		}
		
		TextRenderer.drawText(g, 5, TextRenderer.measureHeight(TextRenderer.getLabel(7)) * 14 + helpScroll, 0, 
				TextRenderer.wrapText(TextRenderer.getLabel(18), GameScreen.screenWidth - 10));	}


	public final void onPaint(Graphics g, boolean dirty) {
		try
		{
			// The first matching flag wins: help, pause, loading, caption, objective, ending and
			// then the plain scene; any exception thrown while drawing is discarded.
			if (inHelp)
				drawHelp(g);
			else
				if (paused)
					drawPauseMenu(g);
				else
                    if (loading)
					    drawLoading(g);
                    else
					    if (showingCaption)
						    drawCaption(g);
					    else
						    if (showingObjective)
						    {
							    drawScene(g);
							    drawObjective(g);
						    }
						    else
							    if (inEnding)
							    {
							        drawScene(g);
								    drawEnding(g);
							    }
							    else
								    drawScene(g);

		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Gameplay keys act only when inputEnabled, in one of three modes: help, the pause menu (0
	 * toggles sound, 4 sets finished, 5 opens help, any other resumes) or play. The final switch
	 * runs whatever the input state, so captions and the objective can be dismissed while gameplay
	 * input is off.
	 */
	protected final void onPress(int key, int direction) {

		if (inputEnabled)
		{
			if (inHelp)
			{
				switch(direction)
				{
				case 0:
					if (helpScroll < 0)
						helpScroll += 20;
					break;
				case 1:
					// Scrolling down stops once the offset passes the height of label 18 plus 30
					// font lines.
					if (helpScroll > -TextRenderer.measureHeight(TextRenderer.getLabel(18)) - 30 * TextRenderer.getFontHeight())
						helpScroll -= 20;
					break;
				case 8:
					paused = false;
					inHelp = false;
					break;
				}
			}
			else
			{
				if (paused)
				{
					switch(direction)
					{

					case 0:
						if (soundOn)
						{
							soundOn = false;
							Device.stopSound();
						}
						else
						{
							soundOn = true;
							
							Device.setSoundEnabled(soundOn);
							Device.cacheSound(musicFiles[level]);
							Device.playSound(musicFiles[level], true);
						}
						break;
					case 4:
						finished = true;
						break;
					case 5:
						inHelp = true;
						paused = false;
						break;
						default:
							paused = false;
							break;

					}
				}
				else
				{
					switch(direction)
					{
					
					case 0:
						player.jump();
						break;
					case 1:
						player.crouch();
						// After crouching, scrolling turns on unless the player is in state 13; in
						// that state directions 6 and 7 step the player instead of setting
						// scrollDir.
						if (player.state != 13)
							scrolling = true;
						break;
					case 2:
						player.moveLeft();
						break;
					case 3:
						player.moveRight();
						break;
					case 8:
			
						player.seekEnemy();
						break;
					case Canvas.KEY_POUND:
						// Power switching and transforming are blocked on level 0.
						if (level > 0)
							player.nextPower();
						break;
					case Canvas.KEY_STAR:
						if (level > 0)
							player.transform();
						break;
					case 4:
						player.jumpLeft();
						break;
					case 5:
						player.jumpRight();
						break;
					case 6:
						if (player.state != 13)
							scrollDir = 1;
						else
							player.stepLeft();
						break;
					case 7:
						 if (player.state != 13)
							scrollDir = 2;
						 else
							 player.stepRight();
						 break;
					case -7:
						if (!paused)
							paused = true;
						break;

					}
				}
			}
		}

		switch(direction)
		{
		// In play mode -7 also pauses, so the same press can advance a caption and set paused.
		case -7:
			if (showingCaption)
				captionIndex++;
			break;
		case -6:
			if (showingCaption)
				captionIndex = (short) (levelData.captionCount + levelData.firstCaption);
			break;
		case 8:
			if (showingObjective)
				showingObjective = false;
			break;
		}
	}

	/**
	 * Each release clears player input only if the matching movement flag is held. Releasing
	 * direction 1 also ends the vertical look-ahead, and releasing 6 or 7 outside state 13 resets
	 * scrollDir.
	 */
	protected final void onRelease(int key, int direction) {
		if (inputEnabled)
		{
			switch(direction)
			{
			case 0:
                if (player.actionHeld || player.moveUp)
					player.clearInput();
				break;
			case 1:
				scrolling = false;
                if (player.crouchHeld)
					player.clearInput();
				else
                    if (player.moveDown)
                        player.clearInput();
                break;
			case 2:
                if (player.moveLeft)
					player.clearInput();
				break;
			case 3:
                if (player.moveRight)
					player.clearInput();
				break;
			case 4:
			case 5:
                if (player.moveUp)
					player.clearInput();
				break;
			case 6:
                if (player.state != 13)
					scrollDir = 0;
				else
                    if (player.moveDown)
                	player.clearInput();
				break;
			case 7:
                if (player.state != 13)
					scrollDir = 0;
				else
                    if (player.moveDown)
						player.clearInput();
				break;
			}

		}

    }
}
