import javax.microedition.lcdui.Graphics;

/**
 * States: 0 stand, 1 walk the route, 2 alert, 3 attack, 4 and 8 after the attack, 5 boosted move,
 * 6 after hitting a wall in 5, 7 inactive, 9 inactive for good. Left-facing frame numbers are the
 * right-facing ones plus 100. Table rows are indexed by kind 0 to 4, and hurt rows by kind minus
 * 2.
 */
public final class Enemy extends FrameAnimation
{
	// Frames shown in state 0 for each enemy kind (facing right)
	private final short[][] standFramesRight = 
	{
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
		{4,4,4,4,4,4,4,4,4,4,4,4,4,4,4},
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}
	};
	
	// Frames shown in state 0 for each enemy kind (facing left)
	private final short[][] standFramesLeft = 
	{
		{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100},
		{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100},
		{104,104,104,104,104,104,104,104,104,104,104,104,104,104,104},
		{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100},
		{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100}
	};
	
	// Frames shown in state 1 for each enemy kind (facing right)
	private final short[][] walkFramesRight = 
	{
		{0,0,0,1,1,1,2,2,2,3,3,3,4,4,4,5,5,5},
		{3,3,3,4,4,4,5,5,5,6,6,6,5,5,5,4,4,4},
		{0,0,0,1,1,1,2,2,2,3,3,3},
		{0,0,0,1,1,1,2,2,2,3,3,3},
		{0,0,0,1,1,1,2,2,2,3,3,3}
	};
	
	// Frames shown in state 1 for each enemy kind (facing left)
	private final short[][] walkFramesLeft = 
	{
		{100,100,100,101,101,101,102,102,102,103,103,103,104,104,104,105,105,105},
		{103,103,103,104,104,104,105,105,105,106,106,106,105,105,105,104,104,104},
		{100,100,100,101,101,101,102,102,102,103,103,103},
		{100,100,100,101,101,101,102,102,102,103,103,103},
		{100,100,100,101,101,101,102,102,102,103,103,103}
	};
	
	// Frames shown in state 2 for each enemy kind (facing right)
	private final short[][] alertFramesRight = 
	{
		{11,11,12,12},
		{0,1,1,2,2,1},
		{0,0,4,4,5,5},
		{0,0,4,4,5,5},
		{0,0,4,4,5,5}
	};
	
	// Frames shown in state 2 for each enemy kind (facing left)
	private final short[][] alertFramesLeft = 
	{
		{111,111,112,112},
		{100,101,101,102,102,101},
		{100,100,104,104,105,105},
		{100,100,104,104,105,105},
		{100,100,104,104,105,105}
	};
	
	// Attack animation frames (state 3) for each enemy kind (facing right)
	private final short[][] attackFramesRight = 
	{
		{12,13,14,15,16,17},
		{1,7,8,9,10},
		{6,7,7,8},
		{6,7,7,8},
		{6,7,7,8}
	};
	
	// Attack animation frames (state 3) for each enemy kind (facing left)
	private final short[][] attackFramesLeft = 
	{
		{111,112,113,114,115,116},
		{101,107,108,109,110},
		{106,107,107,108},
		{106,107,107,108},
		{106,107,107,108}
	};
	
	// Frames shown in state 4 for enemy kinds 2 to 4 (facing right)
	private final short[][] hurtFramesRight = 
	{
		{5,5,5,5,5,5,9,9,9,9,9,9,9,9,9,9,9,5,5,5,5,5,5},
		{5,5,5,5,5,5,9,9,9,9,9,9,9,9,9,9,9,5,5,5,5,5,5},
		{5,5,5,5,5,5,9,9,9,9,9,9,9,9,9,9,9,5,5,5,5,5,5}
	};
	
	// Frames shown in state 4 for enemy kinds 2 to 4 (facing left)
	private final short[][] hurtFramesLeft = 
	{
		{105,105,105,105,105,105,109,109,109,109,109,109,109,109,109,109,109,105,105,105,105,105,105},
		{105,105,105,105,105,105,109,109,109,109,109,109,109,109,109,109,109,105,105,105,105,105,105},
		{105,105,105,105,105,105,109,109,109,109,109,109,109,109,109,109,109,105,105,105,105,105,105}
	};
	
	// Frames shown in state 8 (facing right)
	private final short[] deadFramesRight = {9,9,9,10,10,10,9,9,9,10,10,10};
	
	// Frames shown in state 8 (facing left)
	private final short[] deadFramesLeft = {109,109,109,110,110,110,109,109,109,110,110,110};
	
	// Frames shown in state 5 (facing right)
	private final short[] fleeFramesRight = {6,7,8,9,10,8};
	
	// Frames shown in state 5 (facing left)
	private final short[] fleeFramesLeft = {106,107,108,109,110,108};
	
	// Frames shown in state 6 (facing right)
	private final short[] landFramesRight = {17,18};
	
	// Frames shown in state 6 (facing left)
	private final short[] landFramesLeft = {117,118};
	
	
	// Current state
	protected byte state;
	
	// Previous state (used to detect state changes)
	protected byte prevState;
	
	// Phase of the attack animation
	protected byte attackPhase;
	
	// Extra speed applied during certain states
	protected int speedBoost;
	
	// Current world X position
	protected int posX;
	
	// Target X position (used for AI movement / patrol)
	protected int targetX;
	
	// Index of the current patrol waypoint
	protected int waypoint;
	
	// Current world Y position
	protected int posY;
	
	// Horizontal velocity
	protected int velocity;
	
	// Vertical step added to posY in state 1
	protected int moveStep;
	
	// Width of the sprite sheet's first frame
	protected int frameWidth;
	
	// Height of the sprite sheet's first frame
	protected int frameHeight;
	
	// Half of frameHeight (used for collision logic)
	protected int halfHeight;
	
	// Flag indicating if the character is moving left
	protected boolean movingLeft;
	
	// Flag indicating if the character is moving right
	protected boolean movingRight;
	
	// Selects the larger vertical step in state 1 (1: while moving left, 2: while moving right)
	protected short turnMode;
	
	// Current facing direction
	private short facing;
	
	// Previous facing direction
	private short previousFacing;
	
	// Reference to the level that contains this character
	private GameScreen2 level;
	
	// Torch projectile associated with this enemy (only used by kind 0)
	public TorchSprite torch = null;
	
	// Enemy type
	public int kind;
	
	// Index used to locate spawn data in the level
	public int spawnIndex;     
	
	// Static cache for sprite sheets so they are reused across enemies
	public static SpriteSheet[] sheetCache = new SpriteSheet[5];
	
	// Set for kinds above 9; the first bitten() then enters state 9 and saves the game
	public boolean enraged = false;

	/**
	 * Enemy constructor.
	 * Initializes the enemy based on type, position and resources.
	 */
	protected Enemy(GameScreen2 gameLevel, int spawnIndex, int kind)
	{
		try
		{
			this.level = gameLevel;
			this.kind = kind;
			this.spawnIndex = spawnIndex;
			
			// Kinds 10 to 14 become 0 to 4 with enraged set. Any other kind overflows sheetCache,
			// and the catch below leaves the enemy partly built.
			if (this.kind > 9)
			{
				enraged = true;
				this.kind -= 10;
			}
			
			// Sheets are shared by every enemy of the same kind until clearSheetCache releases
			// them.
			if(sheetCache[this.kind] == null)
			{
				sheetCache[this.kind] = new SpriteSheet("enemy"+this.kind+".mbi");
			}
			
			sheet = sheetCache[this.kind];

			// Only enemy type 0 has a torch projectile
			if (this.kind == 0)
			{
				torch = new TorchSprite(gameLevel);
			}
			System.gc();
			state = 1;
			prevState = state;

			// Initialize position from level data
			posX = this.level.levelData.enemyRoutes[spawnIndex][0][0];
			posY = this.level.levelData.enemyRoutes[spawnIndex][0][1];	
			
			// Initialize AI movement target
			waypoint = 1;
			// The route cycles through points 0 to 3 (see the wrap below), so each enemyRoutes
			// entry needs at least four points. Point 0 is the spawn position.
			targetX = this.level.levelData.enemyRoutes[spawnIndex][waypoint][0];

			// Determine initial facing direction
			faceTarget();
			// Kept equal to facing so the first updateFrames does not pick frames again.
			previousFacing = facing;

			// Start with the state 1 frames
			if (movingRight)
			{
				setFrames(walkFramesRight[this.kind]);
			}
			else
			{
				setFrames(walkFramesLeft[this.kind]);
			}

			attackPhase = 0;
			velocity = 0;
			moveStep = 0;
			speedBoost = 0;

			// Initialize animation parameters
			frameWidth = sheet.getWidth();
			frameHeight = sheet.getHeight();
			halfHeight = frameHeight/2;

			turnMode = 0;
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Releases cached sprite sheets to free memory.
	 */
	protected static final void clearSheetCache() 
	{        
		for (int i = 0; i < 5; i++)
		{
			if (sheetCache[i] != null)
			{
				sheetCache[i].release();
				sheetCache[i] = null;
			}
		}
	}
	
	/**
	 * Applies acceleration based on movement direction.
	 */
	private void applyVelocity()
	{
		if (movingLeft)
		{
			velocity -= 2;
			
			// Speed changes by 2 per call and is capped at 2 + speedBoost. With no boost the cap
			// is 2 px per update; in state 5 it is 7. Reversing from -2 takes two calls to reach
			// +2.
			if (velocity < -(2 + speedBoost))
			{
				velocity = -(2 + speedBoost);
			}
		}
		else if (movingRight)
		{
			velocity += 2;
			
			if (velocity > (2 + speedBoost))
			{
				velocity = (2 + speedBoost);
			}
		}
		
		// Update horizontal position
		posX += velocity;
	}
	
	/**
	 * Toggles movement direction between left and right.
	 */
	protected final void toggleFacing()
	{
		if (facing == 0)
		{
			facing = 1;
			movingRight = true;
			movingLeft = false;
		}
		else
		{
			facing = 0;
			movingLeft = true;
			movingRight = false;
		}
	}
	
	/**
	 * Determines the facing direction based on the AI target position.
	 */
	private void faceTarget()
	{
		if (posX < targetX)
		{
			facing = 1;
			movingRight = true;
			movingLeft = false;
		}
		else
		{
			facing = 0;
			movingLeft = true;
			movingRight = false;
		}
	}
	
	/**
	 * Puts the enemy into its inactive state (7, or 9 when enraged),
	 * in which it is neither updated nor drawn.
	 */
	protected final void bitten()
	{
		// Repeated bites while inactive do nothing, so saveGame runs at most once for each enraged
		// flag.
		if (state != 7 && state != 9)
		{
			attackPhase = 0;
			
			if (enraged)
			{
				state = 9;
				level.saveGame();
				enraged = false;
			}
			else
			{
				state = 7;
			}
		}
	}
	
	/**
	 * Reactivates an enemy in state 7 once the player is far enough away,
	 * otherwise clears a pending attack phase.
	 */
	protected final void checkLeash()
	{
		// State 9 is never left
		if (state == 9) 
		{
			return;
		}
		
		if(state == 7)
		{
			// Return to state 0 once the player is out of range
			if (Math.abs(level.player.posX - posX) > GameScreen.screenWidth || Math.abs(level.player.posY - posY) > GameScreen.centerY)
			{
				// Reactivates only when the player is more than a screen width away horizontally
				// or more than centerY away vertically.
				state = 0;
				speedBoost = 0;
				attackPhase = 0;
			}
		}
		else if (attackPhase == 1)
		{
			attackPhase = 0;
		}
	}
	
	/**
	 * Alerts the enemy that the player has been detected.
	 */
	protected final void spotPlayer()
	{
		// Ignored while the player is in state 17 and while this enemy is inactive.
		if (level.player.state != 17 && state != 7 && state != 9)
		{
			state = 2;
		}
	}
	
	/**
	 * Updates enemy state machine based on animation and AI logic.
	 */
	private void updateState()
	{
		if (state == 0)
		{            
			if (finished)
			{
				state = 1;
				// Every finished stand animation turns the enemy around, including one reached
				// from states 2, 4 or 8.
				toggleFacing();
			}
		} 
		else if (state == 1)
		{
			// Movement behavior depending on turn mode
			if ((turnMode == 1 && movingLeft)||(turnMode == 2 && movingRight))
			{
				// turnMode is reset to 0 at the end of every resolveCollision, so a non-zero value
				// affects at most one step.
				moveStep = 6;
			}
			else
			{
				moveStep = 2;
			}
			
			// resolveCollision overwrites posY later in the same update, so this step only shifts
			// where the surface is looked up.
			posY += moveStep;
			
			// Check if reached target point
			if ((movingLeft && posX <= targetX) || (movingRight && posX >= targetX))
			{
				// Wraps after point 3, so the route is the cycle 0, 1, 2, 3, 0.
				if (++waypoint == 4)
				{
					waypoint = 0;
				}

				targetX = level.levelData.enemyRoutes[spawnIndex][waypoint][0];
				faceTarget();
			}
			
			// If direction changed, go back to state 0
			if (facing != previousFacing)
			{
				// A new waypoint direction first pauses in state 0 with the old facing restored.
				// When that pause ends, the toggle at the top turns the enemy toward the target.
				state = 0;
				toggleFacing();
			}
			else
			{
				applyVelocity();
			}
		} 
		else if (state == 2)
		{
			if (finished)
			{
				if (attackPhase == 1)
				{
					state = 3;
				}
				else
				{
					state = 0;
				}
			}
		} 
		else if (state == 3)
		{
			// Attack animation finished
			if (finished)
			{
				// Kind 0 turns, throws its torch in the new direction and moves in state 5. Kind 1
				// goes to 8, and kinds 2 to 4 go to 4; only those kinds have hurt frame rows.
				if (kind == 0)
				{
					toggleFacing();
					state = 5;
					torch.launch(posX, posY, facing == 1);
				} 
				else if (kind == 1)
				{
					state = 8;
				} 
				else
				{
					state = 4;
				}
			}
		} 
		else if (state == 4)
		{
			if (finished)
			{
				if (attackPhase == 1)
				{
					state = 3;
				}
				else
				{
					state = 0;
				}
			}
		} 
		else if (state == 8)
		{
			if (finished)
			{
				if (attackPhase == 1)
				{
					state = 8;
				}
				else
				{
					state = 0;
				}
			}
		} 
		else if (state == 5)
		{
			// The boost applies only to this call, so outside state 5 the cap stays at 2.
			speedBoost = 5;     
			applyVelocity();   
			speedBoost = 0;
		}
	}
	
	/**
	 * Resolves collisions with terrain and adjusts enemy position.
	 */
	private void resolveCollision()
	{
		int ny1, ny2;
		int px = posX;
		int py = posY;
		
		if (movingLeft)
		{
			// Probes a point 13 px ahead at py+4 and points 9 px to each side at head height (py -
			// halfHeight).
			ny1 = level.levelData.getTileType(px-13, py+4);
		} 
		else
		{
			ny1 = level.levelData.getTileType(px+13, py+4);
		}
		
		int ny3 = level.levelData.getTileType(px-9, py-halfHeight);
		int ny4 = level.levelData.getTileType(px+9, py-halfHeight);

		// Push the enemy out of blocking tiles and stop it
		if(ny3 == -1 || ny4 == -1 || ny1 == -2)
		{
			// A -1 on either side probe, or a -2 ahead, pushes the enemy back and stops it.
			if (ny3 == -1)
			{
				int dy = level.levelData.getOffsetX(px-9);
				
				if (dy > 0)
				{
					// Moves right by the rest of the tile. For example, with tile width 16 and dy
					// 5, posX grows by 11.
					posX += (level.levelData.getTileWidth()-dy);
				}
				else
				{
					posX -= dy;
				}
			}
			else if (ny4 == -1)
			{
				int dy = level.levelData.getOffsetX(px+9);
				posX -= dy;
			}
			
			velocity = 0;
			
			if (state == 5)
			{
				// A wall hit while in state 5 ends it in state 6, turned back.
				state = 6;
				toggleFacing();
			}
		}
		
		int ny2y = py - 5;

		ny2 = level.levelData.getTileType(px, ny2y);

		// Adjust platform collisions
		if (ny2 == -2)
		{
			// When the probe 5 px above is -2, the surface lookup uses py itself.
			ny2y += 5;
		}

		posY = level.levelData.getSurfaceY(px, ny2y);
		turnMode = 0;
	}
	
	/**
	 * Updates animation frames depending on current state and facing direction.
	 */
	private void updateFrames()
	{
		// Frames are replaced only when state or facing changes, so an animation otherwise keeps
		// running.
		if (previousFacing != facing || prevState != state)
		{
			switch (state)
			{
			case 0:
				if (facing == 1)
				{
					setFrames(standFramesRight[kind]);
				}
				else
				{
					setFrames(standFramesLeft[kind]);
				}
				break;
			case 5:
				if (facing == 1)
				{
					setFrames(fleeFramesRight);
				}
				else
				{
					setFrames(fleeFramesLeft);
				}
				break;
			case 6:
				if (facing == 1)
				{
					setFrames(landFramesRight);
				}
				else
				{
					setFrames(landFramesLeft);
				}
				break;
			case 4:
				if (facing == 1)
				{
					setFrames(hurtFramesRight[kind-2]);
				}
				else
				{
					setFrames(hurtFramesLeft[kind-2]);
				}
				break;
			case 8:
				if (facing == 1)
				{
					setFrames(deadFramesRight);
				}
				else
				{
					setFrames(deadFramesLeft);
				}
				break;
			case 3:
				if (facing == 1)
				{
					setFrames(attackFramesRight[kind]);
				}
				else
				{
					setFrames(attackFramesLeft[kind]);
				}
				break;
			case 2:
				if (facing == 1)
				{
					setFrames(alertFramesRight[kind]);
				}
				else
				{
					setFrames(alertFramesLeft[kind]);
				}
				break;
			case 1:
				if (facing == 1)
				{
					setFrames(walkFramesRight[kind]);
				}
				else
				{
					setFrames(walkFramesLeft[kind]);
				}
				break;
			}
			
			previousFacing 	= facing;
			prevState 		= state;
		}
	}
	
	/**
	 * Main enemy update method executed every game frame.
	 */
	protected final void update()
	{
		if (state != 7 && state != 9)
		{
			// Frames are picked before updateState runs, so a state change shows its frames on the
			// next update.
			advance();
			updateFrames();
			updateState();
			resolveCollision();
		}

		// Update torch projectile
		if (kind == 0 && torch.state != 0)
		{
			// torch exists only for kind 0, and the kind test guards it. A torch in flight keeps
			// moving while the enemy is inactive.
			torch.update();
		}
	}
	
	/**
	 * Draws the enemy and its projectile if active.
	 */
	protected final void drawEnemy(Graphics graphics)
	{
		try
		{
			if (state != 7 && state != 9)
			{
				super.draw(graphics, (posX - level.cameraX), (posY - level.cameraY), 3);
			}
			if (kind == 0 && torch.state != 0)
			{
				torch.render(graphics);
			}
		}catch (Exception e){
			return;
		}
	}
}
