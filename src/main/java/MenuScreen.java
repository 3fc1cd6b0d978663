import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * init() runs the whole splash, title and menu loop itself; onPaint and onPress read and change
 * the fields it loops on.
 */
public final class MenuScreen extends GameScene
{
	private short screenState; 	// 0: menu, 1: help screen, 2: credits screen, 3: logo splash

	private int timerSlot;
	private GameScreen2 game;

	// UI state
	private SpriteSheet logoSheet;          // Logo image sprite sheet
	private SpriteSheet menuSheet;          // Menu background sprite sheet
	private SpriteSheet arrowSheet;         // Menu selection arrow sprite sheet
	private int timer;             // Generic timing counter
	private int logoFrame;         // Current frame of the logo animation
	private short scrollY;           // Vertical scroll offset for credits/help
	private short frameTick;         // Counts frames while the menu is visible
	private short menuIndex;         // Index of the currently highlighted menu entry
	private short subScreen;         // 0: main menu, 1: help screen, 2: credits screen
	private short firstMenuItem;     // 0: full menu, 1: menu without entry 0 (game.cfg could not be read)
	private short animFrame;         // Arrow animation frame

	// Control state
	private boolean inTitle;         // True while the game is on the intro screen
	private boolean exitRequested;   // True after the player selects the "Exit" option
	private boolean selectPending;   // True after the player presses OK/Fire and an action is pending
	private boolean soundOn;         // True when sound is active

	/**
	 * Initializes menu variables and loads required menu resources.
	 */
	private void initState() throws Exception
	{
		frameTick   = 0;
		inTitle     = true;
		exitRequested = false;
		selectPending = false;
		soundOn     = false;
		menuIndex   = 1;
		subScreen   = 0;
		firstMenuItem = 1;

		timerSlot = Device.allocateSlot();

		// Title-screen sheets. After the title they are released and replaced by menu2 and
		// select.mbi.
		menuSheet = new SpriteSheet("menu");
		arrowSheet = new SpriteSheet("arrow");

		TextRenderer.loadLabels("text.str");
		TextRenderer.loadFont("fuente");
		TextRenderer.selectFont("fuente");

		screenState = 0;
	}

	/**
	 * Loads the sprite sheets used by the menu.
	 */
	private void loadMenuSheets()
	{
		try
		{
			menuSheet = new SpriteSheet("menu2");
			arrowSheet = new SpriteSheet("select.mbi");
			animFrame = 0;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Releases all sprite sheets used by the menu and forces garbage collection.
	 */
	private void releaseSheets()
	{
		if(menuSheet != null)
		{
			menuSheet.release();
			menuSheet = null;
		}

		if(arrowSheet != null)
		{
			arrowSheet.release();
			arrowSheet = null;
		}
		
		if(logoSheet != null)
		{
			logoSheet.release();
			logoSheet = null;
		}
		
		System.gc();
		// Pauses half a second after the collection before anything new is loaded.
		Device.sleepMillis(500L);
	}

	/**
	 * Shuts down the menu subsystems by stopping sound, closing the save slot,
	 * and freeing the menu timer slot.
	 */
	private void shutdown()
	{
		Device.stopSound();
		SaveData.close();
		releaseSheets();
		Device.freeSlot(timerSlot);
	}

	/**
	 * Advances the menu animation timers once per frame tick.
	 */
	private void advanceAnimation()
	{
		if (++animFrame > 5) 
		{
			animFrame = 0;
		}
		
		if (frameTick < 6) 
		{
			frameTick++;
		}
	}

	/**
	 * Initializes the menu scene, runs the logo splash animation,
	 * and returns to the interactive menu loop when finished.
	 */
	public final void init() throws Exception
	{
		try
		{
			timerSlot = Device.allocateSlot();
			active = true;

			// Logo animation 
			logoSheet = new SpriteSheet("logo.mbi");
			screenState = 3; 
			timer = 0;
			logoFrame = 0;
			// This loop has no sleep. The count of 150 is loop passes, not milliseconds.
			do 
			{
				requestRepaint();

				if (timer < 150) 
				{
					timer++;
				}
				else if (logoFrame++ < logoSheet.getFrameCount()-1)
				{
					timer = 0;
				} 
				else 
				{
					// logoFrame is incremented even by the failing test. With 3 frames, frames 0
					// to 2 are shown and the loop ends with logoFrame at 3.
					screenState = 0;
				}

			} while (screenState == 3);

			logoSheet.release();
			logoSheet = null;
			Device.freeSlot(timerSlot);// initState allocates the menu's slot

			// Initialize menu
			initState();

			// Title screen loop
			active = true;
			do 
			{
				// Pacing: each pass is padded to 70 ms, roughly 14 frames per second.
				Device.startSlotTimer(timerSlot);
				advanceAnimation();
				requestRepaint();
				Device.waitSlot(timerSlot, 70L);
			} while (inTitle);

			active = false;

			menuSheet.release();
			menuSheet = null;
			arrowSheet.release();
			arrowSheet = null;
			frameTick = 0;
			// Applies the choice made on the title screen. Until then cacheSound and playSound are
			// no-ops if sound is off.
			Device.setSoundEnabled(soundOn);
			Device.cacheSound("menu.mid");
			Device.playSound("menu.mid", true);

			loadMenuSheets();

			active = true;
			if (SaveData.hasSave())
			{
				SaveData.loadIndex();
			}
			
			do 
			{
				// Checked every frame, so entry 0 appears or disappears as soon as game.cfg
				// becomes readable or stops being readable.
				loadConfig();
				if (selectPending)
				{
					switch (menuIndex) 
					{
					// Entry 0, only listed when game.cfg can be read
					case 0:
						// Unlike entry 1, this creates the game with true and marks it resumable.
						active = false;
						selectPending = false;	            
						releaseSheets();
						if (!SaveData.hasSave()) 
						{
							// Without an existing save, data is imported from mfs.bin before
							// loadIndex reads it.
							SaveData.importData("mfs.bin", 1);
						}
						SaveData.loadIndex();
						Device.stopSound();
						game = new GameScreen2(soundOn, true);
						game.resumable = true;
						game.run();
						if (game != null) 
						{
							game.unloadEverything();
							game = null;
						}
						System.gc();
						loadMenuSheets();
						active = true;
						break;

					// Entry 1
					case 1:
						active = false;
						selectPending = false;
						releaseSheets();
						if (!SaveData.hasSave())
						{
							SaveData.importData("mfs.bin", 1);
						}
						
						SaveData.loadIndex();
						Device.stopSound();
						game = new GameScreen2(soundOn, false);
						game.run();
						if (game != null)
						{
							game.unloadEverything();
							game = null;
						}
						
						System.gc();
						loadMenuSheets();
						active = true;
						break;
						
						// Sound toggle selected
					case 2:
						// Toggles the sound in place; the sheets stay loaded and the menu keeps
						// running.
						selectPending = false;
						soundOn = !soundOn;
						Device.setSoundEnabled(soundOn);
						
						if (!soundOn) 
						{
							Device.stopSound();
						}
						else 
						{
							Device.playSound("menu.mid", true);
						}
						break;

					// Instructions selected
					case 3:
						// onPaint and onPress branch on subScreen. screenState only matters for
						// value 3 (the splash).
						active = false;
						selectPending = false;
						subScreen = 1;
						active = true;
						screenState = 1;
						scrollY = 0;
						break;

					// Credits selected
					case 4:
						active = false;
						selectPending = false;
						subScreen = 2;
						screenState = 2;
						scrollY = 0;
						active = true;
						break;
						
					// Exit selected
					case 5:
						selectPending = false;
						exitRequested = true;
						break;
					}
				}

				Device.startSlotTimer(timerSlot);
				advanceAnimation();
				requestRepaint();
				Device.waitSlot(timerSlot, 70L);
			} while(!exitRequested);
			
			active = false;

			shutdown();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved configuration and determines whether the first menu entry is shown.
	 */
	public final void loadConfig()
	{
		try
		{
			SaveData config;
			config = new SaveData("game.cfg");
			config.load();
			DataInputStream input = config.openInput();
			input.readShort();
			// Only whether a short can be read decides this; the value is discarded.
			firstMenuItem = 0;
			config.save();
		}catch (Exception e){
			firstMenuItem = 1;
		}
	}

	/**
	 * Draws the menu background and decorative frame.
	 */
	public final void drawBackground(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		menuSheet.drawFrame(
				graphics,
				0,
				GameScreen.centerX,
				GameScreen.centerY,
				Graphics.HCENTER|Graphics.VCENTER,
				0
				);
	}

	/**
	 * Draws the active option label and the menu arrow.
	 */
	public final void drawHighlight(Graphics graphics)
	{
		if (soundOn)
		{
			TextRenderer.drawLabel(
					graphics,
					GameScreen.screenHeight >> 3,
							GameScreen.screenHeight - 17,
							Graphics.LEFT|Graphics.VCENTER,
							2
					);
		}
		else
		{
			TextRenderer.drawLabel(
					graphics,
					GameScreen.screenHeight >> 3,
							GameScreen.screenHeight - 17,
							Graphics.LEFT|Graphics.VCENTER,
							6
					);
		}

		// The arrow blinks: it is hidden when animFrame is 0 or 3 of 0 to 5.
		if (animFrame % 3 != 0) 
		{
			arrowSheet.drawFrame(
					graphics,
					0,
					(GameScreen.screenHeight >> 3) - 10,
					GameScreen.screenHeight - 15,
					Graphics.HCENTER|Graphics.VCENTER,
					0
					);
		}
	}
	
	/**
	 * Draws the main menu options.
	 */
	public final void drawMainMenu(Graphics graphics)
	{
		// Rows are 11 px apart from y 71. Entry 2 shows label 6 when sound is off.
		for (int a = firstMenuItem; a <= 5; a++) 
		{
			if (a != 2)
			{
				TextRenderer.drawLabel(
						graphics,
						GameScreen.centerX-35,
						71+(11*a),
						Graphics.LEFT|Graphics.VCENTER,
						a
						);
			}
			else
			{
				if (soundOn)
				{
					TextRenderer.drawLabel(
							graphics,
							GameScreen.centerX-35,
							71+(11*a),
							Graphics.LEFT|Graphics.VCENTER,
							a
							);
				} 
				else 
				{
					TextRenderer.drawLabel(
							graphics,
							GameScreen.centerX-35,
							71+(11*a),
							Graphics.LEFT|Graphics.VCENTER,
							6
							);
				}
			}
		}
		// animFrame/2 gives arrow frames 0 to 2. For example, menuIndex 3 puts the arrow at y 105.
		arrowSheet.drawFrame(
				graphics,
				animFrame/2,
				GameScreen.centerX-45,
				72+(11*menuIndex),
				Graphics.HCENTER|Graphics.VCENTER,
				0
				);
	}

	/**
	 * Draws the help screen with scrolling instructions.
	 */
	public final void drawHelp(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		for (int a = 7; a < 18; a++)
		{
			TextRenderer.drawText(
					graphics,
					5,
					15*((a-7+1))+scrollY,
					0, TextRenderer.wrapText(
							TextRenderer.getLabel(a),
							GameScreen.screenWidth-10
							));
		}

		TextRenderer.drawText(
				graphics,
				5,
				TextRenderer.measureHeight(TextRenderer.getLabel(7))*14+scrollY,
				0,
				TextRenderer.wrapText(
						TextRenderer.getLabel(18),
						GameScreen.screenWidth-10
				));
	}

	/**
	 * Draws the credits screen.
	 */
	public final void drawCredits(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		TextRenderer.drawText(
				graphics,
				5,
				scrollY,
				0,
				TextRenderer.wrapText(
						TextRenderer.getLabel(19),
						GameScreen.screenWidth-10
				));
	}

	/**
	 * Draws the current menu screen depending on the active screen state
	 * and submenu selection.
	 */
	public final void onPaint(Graphics graphics, boolean fullRepaint) 
	{
		// Draw logo animation
		if (screenState == 3) 
		{
			graphics.setColor(255,255,255);
			graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			logoSheet.drawFrame(
					graphics,
					logoFrame,
					GameScreen.centerX,
					GameScreen.centerY,
					Graphics.HCENTER|Graphics.VCENTER,
					0
					);
		}
		else if (!inTitle)
		{
			drawBackground(graphics);

			switch(subScreen) 
			{
			case 0: drawMainMenu(graphics);
				break;
			case 1: drawHelp(graphics);
				break;
			case 2: drawCredits(graphics);
				break;
			}
		}
		else 
		{
			drawBackground(graphics);
			drawHighlight(graphics);
		}
	}
	
	/**
	 * Handles directional and action input events for the menu screens.
	 */
	public final void onPress(int key, int direction) 
	{
		// Keys are ignored for the first six frames (about 420 ms at 70 ms each). frameTick is
		// reset to 0 when the title closes.
		if(frameTick < 6)
		{
			return; 
		}

		if(subScreen == 0) 
		{
			// Main menu navigation (0: up, 1: down, 8: fire)
			switch(direction) 
			{
			case 0:
				if(inTitle) 
				{
					soundOn = !soundOn;
				}
				else
				{
					// Selection wraps within firstMenuItem to 5.
					if (--menuIndex < firstMenuItem) 
					{
						menuIndex = 5;
					}
				}
				break;

			case 1:
				if(inTitle)
				{
					soundOn = !soundOn;
				}
				else 
				{
					if (++menuIndex > 5) 
					{
						menuIndex = firstMenuItem; 
					}
				}
				break;

			case 8:
				if(!inTitle) 
				{
					selectPending = true;
				}
				else
				{
					inTitle = false;
				}
				break;
			}
		}
		else if(subScreen == 1 || subScreen == 2) 
		{
			// Help / Credits scrolling
			switch(direction) 
			{
			case 0:
				if(scrollY < 0) 
				{
					scrollY += 10;
				}
				break;

			case 1:
				if(subScreen == 1)
				{
					// Help scrolls down in 10 px steps until scrollY passes minus the height of
					// label 18 minus 30 font lines.
					if(scrollY > -TextRenderer.measureHeight(TextRenderer.getLabel(18)) - 30*TextRenderer.getFontHeight())
					{
						scrollY -= 10;
					}
				}
				else
				{
					// For credits, 30 font lines are added to the limit instead of subtracted.
					if(scrollY > -TextRenderer.measureHeight(TextRenderer.getLabel(19)) + 30*TextRenderer.getFontHeight())
					{
						scrollY -= 10;
					}
				}
				break;

			case 8:
				subScreen = 0;
				break;
			}
		}
	}
	
	/**
	 * Handles key release events by scrolling the help text.
	 */
	public final void onRelease(int key, int direction)
	{
		// A release adds one more 10 px step, so a press and a release together move 20 px. The
		// down limit here always uses label 18 and applies on every subScreen.
		switch(direction)
		{
		case 0: 
			if(scrollY < 0) 
			{
				scrollY += 10;
			} 
			return;
		case 1:
			if(scrollY > -TextRenderer.measureHeight(TextRenderer.getLabel(18))-30*TextRenderer.getFontHeight()) 
			{
				scrollY -= 10;
			}
			return;
		}
	}
}
