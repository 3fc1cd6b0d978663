/*
 * Runs the player character as a numeric state machine over level tile data. The input methods
 * (jump, moveLeft, crouch, transform, seekEnemy and the rest) only set input flags, facing,
 * velocities or state. The real movement happens once per tick in updateAll. That call advances
 * the animation, swaps frame tables when state or facing changed, applies per-state motion and
 * timers, and then corrects the position against walls, ceilings and ground. In the tile probes,
 * type -2 is treated as open space, -1 blocks walls and ceilings, and 1 under the feet kills.
 * drawSprite draws at posX and posY minus the level camera.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends FrameAnimation {
	/**
	 * Device timer slot taken in the constructor and given back in release.
	 */
	private int timerSlot;
	/**
	 * posY recorded at a ledge grab; the climb in state 10 lifts the sprite until it is 70 above
	 * this value.
	 */
	private int groundY;
	/**
	 * Bob counter for state 17, running 0..9: the first five ticks move down and the last five
	 * move up, so the net shift is zero.
	 */
	private int bounceCount;
	/**
	 * Selects the transformation in transform: 0 leads to state 16, 1 to 14 and 2 to 12.
	 */
	protected int power;
	protected int energy;
	/**
	 * Budget for states 13, 15 and 17, reduced by 5 on each timer step; it starts at 360 and is
	 * reset only on respawn.
	 */
	protected int timeLeft;
	/**
	 * Shared by states 13, 15 and 17 and never cleared on entry, so the first 5-point step after a
	 * transform can come early.
	 */
	protected int tickCounter = 0;
	protected int lives;
	/**
	 * Ledge probe point and the horizontal shift applied on a grab, kept as fields by
	 * resolveCollisions.
	 */
	int probeX;
	int probeY;
	int probeOffset;
	/**
	 * Frame tables come in right and left pairs, and updateAnimation picks one by facing; a
	 * repeated id keeps that frame up for more entries of the table.
	 */
	private final short[] idleRightFrames = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0
	};
	private final short[] idleLeftFrames = {
		100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 101, 101, 101, 101, 101, 101, 101, 101, 100, 100, 100, 100
	};
	private final short[] walkRightFrames = {
		2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7
	};
	private final short[] walkLeftFrames = {
		102, 102, 103, 103, 104, 104, 105, 105, 106, 106, 107, 107
	};
	private final short[] jumpStartRightFrames = {
		8, 8
	};
	private final short[] jumpStartLeftFrames = {
		108, 108
	};
	private final short[] risingRightFrames = {
		9, 9, 10, 10
	};
	private final short[] risingLeftFrames = {
		109, 109, 110, 110
	};
	private final short[] fallRightFrames = {
		11
	};
	private final short[] fallLeftFrames = {
		111
	};
	private final short[] landRightFrames = {
		10
	};
	private final short[] landLeftFrames = {
		110
	};
	private final short[] recoverRightFrames = {
		9, 8
	};
	private final short[] recoverLeftFrames = {
		109, 108
	};
	private final short[] crouchRightFrames = {
		8
	};
	private final short[] crouchLeftFrames = {
		108
	};
	private final short[] duckRightFrames = {
		12
	};
	private final short[] duckLeftFrames = {
		112
	};
	private final short[] hangRightFrames = {
		13
	};
	private final short[] hangLeftFrames = {
		113
	};
	private final short[] climbRightFrames = {
		14, 14, 15, 15, 12, 12
	};
	private final short[] climbLeftFrames = {
		114, 114, 115, 115, 112, 112
	};
	private final short[] hurtRightFrames = {
		17, 17
	};
	private final short[] hurtLeftFrames = {
		117, 117
	};
	private final short[] hurtBackRightFrames = {
		16, 16
	};
	private final short[] hurtBackLeftFrames = {
		116, 116
	};
	private final short[] deathRightFrames = {
		27, 27, 28, 28, 29, 29, 30, 30, 31, 31, 32
	};
	private final short[] deathLeftFrames = {
		127, 127, 128, 128, 129, 129, 130, 130, 131, 131, 132
	};
	private final short[] deadRightFrames = {
		32
	};
	private final short[] deadLeftFrames = {
		132
	};
	private final short[] biteRightFrames = {
		19, 20, 21, 22, 23, 23, 24, 25, 25
	};
	private final short[] biteLeftFrames = {
		119, 120, 121, 122, 123, 123, 124, 124, 125
	};
	private final short[] pushRightFrames = {
		54, 54, 55, 55, 56, 56, 57, 57, 58, 58, 56, 54
	};
	private final short[] pushLeftFrames = {
		154, 154, 155, 155, 156, 156, 157, 157, 158, 158, 156, 154
	};
	private final short[] toFlyRightFrames = {
		32, 33, 34, 35, 36, 37, 48
	};
	private final short[] toFlyLeftFrames = {
		132, 133, 134, 135, 136, 137, 148
	};
	private final short[] fromFlyRightFrames = {
		48, 37, 36, 35, 34, 33, 32
	};
	private final short[] fromFlyLeftFrames = {
		148, 137, 136, 135, 134, 133, 132
	};
	private final short[] flyRightFrames = {
		49, 50
	};
	private final short[] flyLeftFrames = {
		149, 150
	};
	private final short[] toCrawlRightFrames = {
		32, 33, 34, 35, 36, 37, 38, 39, 40, 41
	};
	private final short[] toCrawlLeftFrames = {
		132, 133, 134, 135, 136, 137, 138, 139, 140, 141
	};
	private final short[] fromCrawlRightFrames = {
		41, 40, 39, 38, 37, 36, 35, 34, 33, 32
	};
	private final short[] fromCrawlLeftFrames = {
		141, 140, 139, 138, 137, 136, 135, 134, 133, 132
	};
	private final short[] crawlRightFrames = {
		51, 52, 53
	};
	private final short[] crawlLeftFrames = {
		151, 152, 153
	};
	private final short[] toHoverRightFrames = {
		32, 33, 34, 35, 36, 37, 42, 43, 44, 45, 46, 47
	};
	private final short[] toHoverLeftFrames = {
		132, 133, 134, 135, 136, 137, 142, 143, 144, 145, 146, 147
	};
	private final short[] fromHoverRightFrames = {
		47, 46, 45, 44, 43, 42, 37, 36, 35, 34, 33, 32
	};
	private final short[] fromHoverLeftFrames = {
		147, 146, 145, 144, 143, 142, 137, 136, 135, 134, 133, 132
	};
	private final short[] hoverRightFrames = {
		47
	};
	private final short[] hoverLeftFrames = {
		147
	};
	/**
	 * Current state code from 0 to 25; each code has a frame-table pair in updateAnimation and a
	 * branch in updateStateMachine.
	 */
	protected byte state;
	/**
	 * State and facing the current frame table was chosen for; any difference from state and
	 * facing triggers a table swap.
	 */
	protected byte prevState;
	/**
	 * Phase 0 lets a falling player grab a ledge, while phase 1, set when dropping from a hang or
	 * bouncing off a wall top, blocks the grab.
	 */
	protected byte phase = 0;
	protected int posX;
	protected int posY;
	/**
	 * In jumps only the sign of velX matters, because states 3 and 4 move posX by exactly 8 in
	 * that direction.
	 */
	protected int velX;
	protected int velY;
	protected int frameWidth;
	/**
	 * Used as the sprite height by the ceiling probe; it is switched to the height of frame 12
	 * while ducking so the lower profile fits under tiles.
	 */
	protected int frameHeight;
	protected boolean actionHeld;
	protected boolean crouchHeld;
	protected boolean moveLeft;
	protected boolean moveRight;
	protected boolean moveUp;
	protected boolean moveDown;
	/**
	 * 0 means flat ground, 1 and 2 are the two slope directions; walking in the downhill direction
	 * presses the sprite into the ground harder.
	 */
	protected short surfaceType;
	/**
	 * 1 faces right; any other value selects the left tables and left-side probes.
	 */
	private short facing;
	private short prevFacing;
	private GameScreen2 level;
	public SpriteSheet playerSheet;
	/**
	 * playerSheet is an instance field without an initializer, so it is null here and a sheet is
	 * always loaded. Any exception is swallowed and leaves the object only partly set up.
	 */
	protected PlayerSprite(String name, GameScreen2 level) {
		try {
			this.level = level;
			if (playerSheet == null) {
				playerSheet = new SpriteSheet(name + ".mbi");
			}

			sheet = playerSheet;
			facing = 1;
			prevFacing = facing;
			state = 0;
			prevState = state;
			setFrames(idleRightFrames);
			// Start position comes from the level data; velocities and inputs start at rest.
			posX = this.level.levelData.playerStart[0];
			posY = this.level.levelData.playerStart[1];
			velX = 0;
			velY = 0;
			frameWidth = sheet.getWidth();
			frameHeight = sheet.getHeight();
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = false;
			moveUp = false;
			moveDown = false;
			surfaceType = 0;
			energy = 20;
			lives = 3;
			timeLeft = 360;
			power = 0;
			bounceCount = 0;
			// The slot is held for the sprite's lifetime; release frees it.
			timerSlot = Device.allocateSlot();
			Device.startSlotTimer(timerSlot);
		} catch (Exception e) {
		}
	}
	protected final void release() {
		if (frames != null) {
			frames = null;
		}

		if (playerSheet != null) {
			playerSheet.release();
			playerSheet = null;
		}

		Device.freeSlot(timerSlot);
	}
	/**
	 * Cycles power through the forms unlocked so far. On level.level 3 or more it cycles 0,1,2; on
	 * level 2 it cycles 0,1; on level 1 it stays 0. level.level must be at least 1, since a
	 * remainder by zero throws ArithmeticException.
	 */
	protected final void nextPower() {
		power += 1;
		if (level.level + 1 > 3) {
			power %= 3;
		} else {
			power %= level.level;
		}
	}
	/**
	 * From standing (0) it starts the form chosen by power. From the hover, fly or crawl states
	 * (17, 13, 15) it starts the matching way back (23, 24, 25). Any power outside 0..2 leaves
	 * state 0 unchanged.
	 */
	protected final void transform() {
		if (state == 0) {
			switch(power) {
				case 0:
					state = 16;
					break;
				case 1:
					state = 14;
					break;
				case 2:
					state = 12;
			}
		} else if (state == 17) {
			state = 23;
		} else if (state == 13) {
			state = 24;
		} else if (state == 15) {
			// Reverting from a crawl needs open space 40 above the feet; with a tile there the
			// player dies instead.
			int tile = level.levelData.getTileType(posX, posY - 40);
			if (tile != -2) {
				die();
			} else {
				state = 25;
			}
		}
	}
	/**
	 * From a hang (9) it starts the climb (10). From standing it starts a vertical jump. While
	 * flying (13) it only sets moveUp, which moveVertical turns into upward speed.
	 */
	protected final void jump() {
		if (state == 9) {
			state = 10;
		} else if (state == 0) {
			// -9 upward speed is later slowed by 1 per tick in state 3 and 2 per tick in state 4,
			// until velY reaches 0 and the fall (state 5) begins.
			velY = -9;
			velX = 0;
			state = 2;
		} else if (state == 13) {
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = false;
			moveUp = true;
			moveDown = false;
		}
	}
	protected final void jumpRight() {
		if (state == 0) {
			facing = 1;
			velX = 8;
			velY = -9;
			state = 2;
		} else if (state == 13) {
			facing = 1;
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = true;
			moveUp = true;
			moveDown = false;
		}
	}
	protected final void jumpLeft() {
		if (state == 0) {
			facing = 0;
			velX = -8;
			velY = -9;
			state = 2;
		} else if (state == 13) {
			facing = 0;
			actionHeld = false;
			crouchHeld = false;
			moveLeft = true;
			moveRight = false;
			moveUp = true;
			moveDown = false;
		}
	}
	/**
	 * From standing or walking it enters the crouch animation (7) with crouchHeld set, so it
	 * settles into the duck (8). From a hang it drops with phase 1 so the same ledge is not
	 * grabbed again at once. While flying it only steers down.
	 */
	protected final void crouch() {
		if (state == 0 || state == 1) {
			actionHeld = false;
			crouchHeld = true;
			moveLeft = false;
			moveRight = false;
			moveUp = false;
			moveDown = false;
			state = 7;
		} else if (state == 9) {
			state = 5;
			phase = 1;
		} else if (state == 13) {
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = false;
			moveUp = false;
			moveDown = true;
		}
	}
	/**
	 * stepLeft and stepRight only act while flying, steering sideways and downward together.
	 */
	protected final void stepLeft() {
		if (state == 13) {
			actionHeld = false;
			crouchHeld = false;
			moveLeft = true;
			moveRight = false;
			moveUp = false;
			moveDown = true;
			facing = 0;
		}
	}
	protected final void stepRight() {
		if (state == 13) {
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = true;
			moveUp = false;
			moveDown = true;
			facing = 1;
		}
	}
	/**
	 * Acts only in states 0, 1, 8, 13, 15 and 17. From the hover (17) it starts the return
	 * animation (23) and resets the bob. Crawling (15) and flying (13) keep their state. The rest
	 * switch to walking (1), so a duck ends as soon as the player moves.
	 */
	protected final void moveRight() {
		if (state == 0 || state == 1 || state == 8 || state == 15 || state == 13 || state == 17) {
			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			if (state == 15) {
				// A crawl only turns and moves when the tile 20 ahead and 10 below the feet is
				// type -1.
				int tile = level.levelData.getTileType(posX + 20, posY + 10);
				if (tile == -1) {
					moveRight = true;
					facing = 1;
				}
			} else {
				moveRight = true;
				facing = 1;
			}

			if (state == 17) {
				state = 23;
				bounceCount = 0;
			} else if (state != 15 && state != 13 && state != 11) {
				state = 1;
			}
		}
	}
	/**
	 * Mirror of moveRight with the probe 20 pixels to the left.
	 */
	protected final void moveLeft() {
		if (state == 0 || state == 1 || state == 8 || state == 15 || state == 13 || state == 17) {
			actionHeld = false;
			crouchHeld = false;
			moveRight = false;
			if (state == 15) {
				int tile = level.levelData.getTileType(posX - 20, posY + 10);
				if (tile == -1) {
					moveLeft = true;
					facing = 0;
				}
			} else {
				moveLeft = true;
				facing = 0;
			}

			if (state == 17) {
				state = 23;
				bounceCount = 0;
			} else if (state != 15 && state != 13 && state != 11) {
				state = 1;
			}
		}
	}
	/**
	 * Ignored while dying or dead (20, 21). If crouch was held it replays the crouch (7); with
	 * crouchHeld cleared below, that animation ends standing. States 13, 15, 22 and 23 are kept,
	 * and any other state becomes 0.
	 */
	protected final void clearInput() {
		if (state != 20 && state != 21) {
			if (crouchHeld) {
				state = 7;
			} else if (state != 23 && state != 22 && state != 13 && state != 15) {
				state = 0;
			}

			actionHeld = false;
			crouchHeld = false;
			moveLeft = false;
			moveRight = false;
			moveUp = false;
			moveDown = false;
		}
	}
	/**
	 * Only standing or walking players search for a target. The scan checks each enemy from index
	 * 0 and stops at the first within 20 pixels on both axes. enemies[0] is read before enemyCount
	 * is checked, so the array needs an entry even when enemyCount is 0.
	 */
	protected final void seekEnemy() {
		int target = -1;
		if (state == 0 || state == 1) {
			int i = 0;
			while(true) {
				if (Math.abs(posX - level.enemies[i].posX) < 20 && Math.abs(posY - level.enemies[i].posY) < 20) {
					target = i;
				} else {
					i += 1;
				}

				if (target != -1 || i >= level.enemyCount) {
					break;
				}
			}

			// A target in state 7 or 9 is skipped, and control falls through to updateGates as if
			// none was near.
			if (target != -1 && level.enemies[target].state != 7 && level.enemies[target].state != 9) {
				if (posX < level.enemies[target].posX) {
					facing = 1;
				} else if (posX > level.enemies[target].posX) {
					facing = 0;
				}

				// The bite keeps bittenEnemy set until state 11 finishes in updateStateMachine.
				state = 11;
				level.bittenEnemy = target;
				return;
			}
		}

		level.updateGates(posX, posY);
	}
	/**
	 * Takes 10 energy and picks state 18 or 19 from hit side and facing; a front hit while facing
	 * right gives 18, and a back hit gives the other one. From the starting 20, the second hit
	 * leaves 0, and updateAll then calls die.
	 */
	protected final void hurt(boolean fromFront) {
		if (state != 20) {
			energy -= 10;
			if (fromFront) {
				if (facing == 0) {
					state = 19;
				} else {
					state = 18;
				}
			} else if (facing == 0) {
				state = 18;
			} else {
				state = 19;
			}

			// Height goes back to frame 0, undoing the shorter duck height.
			frameHeight = sheet.getFrameHeight(0);
		}
	}
	/**
	 * Repeated calls while already dying do nothing, so the death animation is not restarted.
	 */
	protected final void die() {
		if (state != 20) {
			state = 20;
			velX = 0;
			velY = 0;
			energy = 0;
			frameHeight = sheet.getFrameHeight(0);
		}
	}
	/**
	 * Input sets velX straight to ±5. Without input velX moves 5 toward zero and is cleared once
	 * within 5, so a jump speed of 8 goes 3 then 0. Reaching zero turns a walk (1) into standing
	 * (0).
	 */
	private void moveHorizontal() {
		if (moveLeft) {
			velX -= 5;
			if (velX < -5) {
				velX = -5;
			}
		} else if (moveRight) {
			velX += 5;
			if (velX > 5) {
				velX = 5;
			}
		} else {
			if (velX > 0) {
				velX -= 5;
			} else if (velX < 0) {
				velX += 5;
			}

			if (Math.abs(velX) <= 5) {
				velX = 0;
				if (state == 1) {
					state = 0;
				}
			}
		}

		if (state == 15) {
			// A crawl only moves if the tile five steps ahead (25 pixels at speed 5), just below
			// the feet, is type -1; velX is still updated when the move is refused.
			int tile = level.levelData.getTileType(posX + velX * 5, posY + 10);
			if (tile != -1) {
				return;
			}
		}

		posX += velX;
	}
	/**
	 * Same acceleration and braking as moveHorizontal on the vertical axis, used only while
	 * flying; it never changes state.
	 */
	private void moveVertical() {
		if (moveUp) {
			velY -= 5;
			if (velY < -5) {
				velY = -5;
			}
		} else if (moveDown) {
			velY += 5;
			if (velY > 5) {
				velY = 5;
			}
		} else {
			if (velY > 0) {
				velY -= 5;
			} else if (velY < 0) {
				velY += 5;
			}

			if (Math.abs(velY) <= 5) {
				velY = 0;
			}
		}

		posY += velY;
	}
	/**
	 * Adds 3 per tick up to 21, so a fall from rest reaches full speed after 7 ticks.
	 */
	private void applyGravity() {
		velY += 3;
		if (velY > 21) {
			velY = 21;
		}

		posY += velY;
	}
	/**
	 * Applies one tick of motion for the current state and moves to the next state when an
	 * animation reports finished. It runs after updateAnimation, so a state chosen here gets its
	 * frames on the next updateAll.
	 */
	private void updateStateMachine() {
		if (state == 1 || state == 15) {
			moveHorizontal();
			// The downward push keeps the feet below the surface, so the ground probe in
			// resolveCollisions finds it and snaps posY back onto the slope.
			if (surfaceType == 1 && moveLeft || surfaceType == 2 && moveRight) {
				velY = 6;
			} else {
				velY = 2;
			}

			posY += velY;
			if (state == 15) {
				// Crawling costs 5 time every 4 ticks, so 360 lasts 288 ticks.
				tickCounter += 1;
				if (tickCounter >= 4) {
					tickCounter = 0;
					timeLeft -= 5;
					if (timeLeft <= 0) {
						// When time runs out, the player reverts only if both points 5 pixels
						// either side, 40 above the feet, are open. Otherwise the player dies.
						int tile = level.levelData.getTileType(posX - 5, posY - 40);
						if (tile == -2) {
							tile = level.levelData.getTileType(posX + 5, posY - 40);
							if (tile == -2) {
								state = 25;
								return;
							}
						}

						die();
					}
				}
			}
		} else if (state == 5) {
			// Horizontal momentum decays by 1 per tick while falling: a jump velX of 8 moves 7, 6,
			// 5 ... pixels until it reaches 0.
			if (facing == 0 && velX < 0) {
				posX += ++velX;
			} else if (facing == 1 && velX > 0) {
				posX += --velX;
			}

			applyGravity();
		} else if (state == 7) {
			if (finished) {
				if (crouchHeld) {
					state = 8;
					frameHeight = sheet.getFrameHeight(12);
				} else {
					state = 0;
					frameHeight = sheet.getFrameHeight(0);
				}
			}
		} else if (state == 2) {
			if (finished) {
				state = 3;
			}
		} else if (state != 3 && state != 4) {
			if (state == 6) {
				velX = 0;
				if (finished) {
					state = 0;
				}
			} else if (state == 10) {
				// Climbing lifts 14 per tick, so five ticks reach groundY minus 70. Once the
				// animation has finished, the player stands and is nudged 10 pixels onto the ledge
				// if either probe ahead hits a tile.
				if (posY > groundY - 70) {
					posY -= 14;
				} else if (finished) {
					state = 0;
					if (facing == 1) {
						int tile = level.levelData.getTileType(posX + 25, posY);
						if (tile != -2) {
							posX += 10;
						} else {
							tile = level.levelData.getTileType(posX + 8, posY - 8);
							if (tile != -2) {
								posX += 10;
							}
						}
					} else {
						int tile = level.levelData.getTileType(posX - 25, posY);
						if (tile != -2) {
							posX -= 10;
						} else {
							tile = level.levelData.getTileType(posX - 8, posY - 8);
							if (tile != -2) {
								posX -= 10;
							}
						}
					}
				}
			} else {
				if (state == 11) {
					// The bite closes in on the target 2 pixels per tick.
					if (posX < level.enemies[level.bittenEnemy].posX) {
						posX += 2;
					} else if (posX > level.enemies[level.bittenEnemy].posX) {
						posX -= 2;
					}

					if (finished) {
						state = 0;
						level.bittenEnemy = -1;
					}
				} else if (state == 18 || state == 19) {
					if (finished) {
						if (energy > 0) {
							// With energy left, velX of zero or more resumes walking and a
							// negative one stands.
							if (velX >= 0) {
								state = 1;
							} else {
								state = 0;
							}
						} else {
							die();
						}
					}
				} else if (state == 20) {
					if (finished) {
						state = 21;
						lives -= 1;
					}
				} else if (state == 21) {
					// With no lives left the level is flagged finished. Otherwise the level
					// reloads, stats return to their starting values and enemies are reset.
					if (lives == 0) {
						level.finished = true;
					} else {
						facing = 1;
						level.loadGame();
						velX = 0;
						velY = 0;
						actionHeld = false;
						crouchHeld = false;
						moveLeft = false;
						moveRight = false;
						energy = 20;
						timeLeft = 360;
						power = 0;
						bounceCount = 0;
						level.resetEnemies();
					}
				} else if (state == 22) {
					// Integer division makes this true for velX from -1 to 1, so only a near-stop
					// picks up ±2 from the held direction.
					if (velX / 2 == 0) {
						if (moveLeft) {
							velX = -2;
						} else if (moveRight) {
							velX = 2;
						}
					}

					if (finished) {
						state = 0;
					}
				} else if (state == 16) {
					if (finished) {
						state = 17;
					}

					// left-facing frame ids are offset by 100
					int frame = this.currentFrame;
					if (frame > 100) {
						frame -= 100;
					}

					if (frame > 55) {
						posY -= 2;
					}
				} else if (state == 12) {
					if (finished) {
						state = 13;
					}

					int frame = this.currentFrame;
					if (frame > 100) {
						frame -= 100;
					}

					// Of the to-fly frames only 48 (or 148) is above 45, so the 4-pixel lift comes
					// on the last frame.
					if (frame > 45) {
						posY -= 4;
					}
				} else if (state == 14) {
					if (finished) {
						state = 15;
					}
				} else if (state == 17) {
					// Hovering costs 5 time every 10 ticks, so 360 lasts 720 ticks before the
					// forced return.
					tickCounter += 1;
					if (tickCounter >= 10) {
						tickCounter = 0;
						timeLeft -= 5;
						if (timeLeft <= 0) {
							state = 23;
						}
					}

					if (bounceCount < 5) {
						posY += 1;
						// The level's offsetY moves with the sprite, so the bob is mirrored there.
						level.offsetY += 1;
					} else {
						posY -= 1;
						level.offsetY -= 1;
					}

					bounceCount += 1;
					if (bounceCount == 10) {
						bounceCount = 0;
					}
				} else if (state == 13) {
					// Flying costs 5 time every 3 ticks, so 360 lasts 216 ticks.
					tickCounter += 1;
					if (tickCounter >= 3) {
						tickCounter = 0;
						timeLeft -= 5;
						if (timeLeft <= 0) {
							state = 24;
						}
					}

					moveHorizontal();
					moveVertical();
				} else if (state == 23) {
					int frame = this.currentFrame;
					if (frame > 100) {
						frame -= 100;
					}

					// The from-hover frames from 47 down to 44 lower the sprite 2 per tick, and
					// the frames from 37 down to 32 lower it 4 per tick.
					if (frame < 56) {
						posY += 2;
					}

					if (frame < 44) {
						posY += 2;
					}

					if (finished) {
						if (!moveRight && !moveLeft) {
							state = 0;
						} else {
							state = 1;
						}
					}
				} else if (state == 24) {
					if (finished) {
						state = 0;
					}
				} else if (state == 25 && finished) {
					state = 0;
				}
			}
		} else {
			// States 3 and 4 slow the upward speed by 1 and 2 per tick. Reaching velY 0 in state 4
			// starts the fall with phase 0, so a ledge can be grabbed.
			velY += 1;
			if (state == 4) {
				velY += 1;
				if (velY >= 0) {
					state = 5;
					phase = 0;
				}
			} else if (state == 3 && finished) {
				state = 4;
			}

			posY += velY;
			if (velX < 0) {
				posX -= 8;
			} else if (velX > 0) {
				posX += 8;
			}
		}
	}
	/**
	 * posX2 and posY2 keep the position from before this call, so every probe sees the uncorrected
	 * spot even after posX or posY has been pushed.
	 */
	private void resolveCollisions() {
		int posX2 = posX;
		int posY2 = posY;
		// ledge grab while airborne
		if ((state == 4 || state == 5) && phase == 0) {
			if (facing == 1) {
				probeX = posX2 + 16;
				probeY = posY2 - 74;
				// The grab shifts posX by this amount so the hands land at a fixed spot in the
				// ledge tile.
				probeOffset = 22 - level.levelData.getOffsetX(posX);
			} else {
				probeX = posX2 - 16;
				probeY = posY2 - 74;
				probeOffset = 6 - level.levelData.getOffsetX(posX);
			}

			// While dropping, a blocking tile at the head or feet ends the climb attempt: the
			// player is pushed down at 10 with phase 1.
			if (state == 4 && (level.levelData.getTileType(posX2, posY2 - 75) == -1
					|| level.levelData.getTileType(posX2, posY2) == -1)) {
				state = 5;
				phase = 1;
				velY = 10;
			} else {
				int ledgeTile = level.levelData.getTileType(probeX, probeY);
				int aboveTile = level.levelData.getTileType(probeX, probeY - 30);
				int ledgeX = level.levelData.alignX(probeX);
				// A grab needs a tile at the probe with open space 30 above it, a probe within 14
				// of the tile top, a non-slope tile and a ledge inside the level width. It then
				// hangs the sprite 76 below the surface and records groundY.
				if (ledgeTile != -2) {
					if (aboveTile == -2) {
						if (level.levelData.getOffsetY(probeY) < 14) {
							if (ledgeTile < level.levelData.slopeThreshold) {
								if (ledgeX > 0) {
									if (ledgeX < level.levelData.tileWidth * level.levelData.columns) {
										velY = 0;
										velX = 0;
										posY = level.levelData.getSurfaceY(probeX, probeY) + 76;
										posX += probeOffset;
										state = 9;
										groundY = posY;
									}
								}
							}
						}
					}
				}
			}
		}

		// Hanging, climbing and hovering skip wall, ceiling and ground handling.
		if (state == 9 || state == 10 || state == 17) {
			return;
		}

		walls: {
			// Only the side the player faces is checked. At the level's left edge posX is clamped
			// to at least 14; otherwise a wall at 40 or 20 above the feet pushes the sprite back
			// out to the tile edge.
			if (facing == 0) {
				if (level.levelData.alignX(posX2 + 6) == 0) {
					velX = 0;
					if (posX2 < 14) {
						posX = 14;
					}
				} else {
					int tile;
					// Crawling is low, so only the 20-pixel probe applies.
					if (state != 15) {
						tile = level.levelData.getTileType(posX2 - 15, posY2 - 40);
						if (tile == -1) {
							velX = 0;
							posX += level.levelData.getTileWidth() - level.levelData.getOffsetX(posX2 - 15);
							break walls;
						}
					}

					tile = level.levelData.getTileType(posX2 - 15, posY2 - 20);
					if (tile == -1) {
						velX = 0;
						posX += level.levelData.getTileWidth() - level.levelData.getOffsetX(posX2 - 15);
					}
				}
			} else if (facing == 1) {
				// Right edge of the level, 15 pixels in from the last column.
				int right = level.levelData.tileWidth * level.levelData.columns - 15;
				if (level.levelData.alignX(posX2 + 16) > right) {
					velX = 0;
					if (posX2 > right) {
						posX = right;
					}
				} else {
					int tile;
					if (state != 15) {
						tile = level.levelData.getTileType(posX2 + 15, posY2 - 40);
						if (tile == -1) {
							velX = 0;
							posX -= level.levelData.getOffsetX(posX2 + 15);
							break walls;
						}
					}

					tile = level.levelData.getTileType(posX2 + 15, posY2 - 20);
					if (tile == -1) {
						velX = 0;
						posX -= level.levelData.getOffsetX(posX2 + 15);
					}
				}
			}
		}

		// head against the ceiling
		if (state != 15) {
			// Probes 5 pixels either side just inside the top of the frame. A hit snaps posY to a
			// tile boundary and, unless the player is flying or transforming up (12, 13, 16),
			// starts a fall at speed 3.
			int leftHead = level.levelData.getTileType(posX2 - 5, posY2 - frameHeight + 5);
			int rightHead = level.levelData.getTileType(posX2 + 5, posY2 - frameHeight + 5);
			if (leftHead == -1 || rightHead == -1) {
				int offsetY = level.levelData.getOffsetY(posY2 - frameHeight);
				if (offsetY > 0) {
					posY += level.levelData.getTileHeight() - offsetY;
				} else {
					posY -= offsetY;
				}

				if (state != 13 && state != 12 && state != 16) {
					velY = 3;
					state = 5;
					phase = 0;
				}
			}
		}

		// The ground is probed 5 pixels above the feet first, then at the feet. While falling it
		// is probed 5 below, so ground is found just before contact.
		posY2 -= 5;
		int groundTile = level.levelData.getTileType(posX2, posY2);
		if (groundTile == -2) {
			posY2 += 5;
			groundTile = level.levelData.getTileType(posX2, posY2);
		}

		if (state == 5) {
			posY2 = posY + 5;
			groundTile = level.levelData.getTileType(posX2, posY2);
		}

		if (groundTile == -2) {
			// No ground makes the player fall, except in jump, hang, climb, flight, transform and
			// return states, which handle their own height.
			if (state != 2 && state != 3 && state != 4 && state != 9 && state != 10 && state != 13 && state != 12 && state != 14 && state != 16 && state != 24) {
				if (state != 23) {
					state = 5;
				}
			}
		} else {
			// Rising jumps and the hover start never snap to ground. Flight snaps only onto type
			// -1 tiles and only when not steering up.
			if (state == 3 || state == 4 || state == 13 || state == 16) {
				if (state == 13) {
					if (groundTile == -1) {
						if (!moveUp) {
							posY = level.levelData.getSurfaceY(posX2, posY2);
						}
					}
				}
			} else {
				posY = level.levelData.getSurfaceY(posX2, posY2);
				// Tile types at or above slopeThreshold are slopes, and isMirrored picks which way
				// they lean.
				if (groundTile < level.levelData.slopeThreshold) {
					surfaceType = 0;
				} else if (level.levelData.isMirrored(posX2, posY2)) {
					surfaceType = 2;
				} else {
					surfaceType = 1;
				}

				// A fall that reaches ground turns into the landing recovery (6).
				if (state == 5) {
					state = 6;
					phase = 0;
				}
			}

			// A type 1 tile at the ground probe kills.
			if (level.levelData.getTileType(posX2, posY2) == 1) {
				die();
			}
		}
	}
	/**
	 * Swaps frame tables only when state or facing changed, so a table is not restarted each tick.
	 * A state outside 0..25 keeps the current table but is still recorded.
	 */
	private void updateAnimation() {
		if (facing != prevFacing || prevState != state) {
			switch(state) {
				case 0:
					if (facing == 1) {
						setFrames(idleRightFrames);
					} else {
						setFrames(idleLeftFrames);
					}
					break;
				case 1:
					if (facing == 1) {
						setFrames(walkRightFrames);
					} else {
						setFrames(walkLeftFrames);
					}
					break;
				case 2:
					if (facing == 1) {
						setFrames(jumpStartRightFrames);
					} else {
						setFrames(jumpStartLeftFrames);
					}
					break;
				case 3:
					if (facing == 1) {
						setFrames(risingRightFrames);
					} else {
						setFrames(risingLeftFrames);
					}
					break;
				case 4:
					if (facing == 1) {
						setFrames(fallRightFrames);
					} else {
						setFrames(fallLeftFrames);
					}
					break;
				case 5:
					if (facing == 1) {
						setFrames(landRightFrames);
					} else {
						setFrames(landLeftFrames);
					}
					break;
				case 6:
					if (facing == 1) {
						setFrames(recoverRightFrames);
					} else {
						setFrames(recoverLeftFrames);
					}
					break;
				case 7:
					if (facing == 1) {
						setFrames(crouchRightFrames);
					} else {
						setFrames(crouchLeftFrames);
					}
					break;
				case 8:
					if (facing == 1) {
						setFrames(duckRightFrames);
					} else {
						setFrames(duckLeftFrames);
					}
					break;
				case 9:
					if (facing == 1) {
						setFrames(hangRightFrames);
					} else {
						setFrames(hangLeftFrames);
					}
					break;
				case 10:
					if (facing == 1) {
						setFrames(climbRightFrames);
					} else {
						setFrames(climbLeftFrames);
					}
					break;
				case 11:
					if (facing == 1) {
						setFrames(biteRightFrames);
					} else {
						setFrames(biteLeftFrames);
					}
					break;
				case 12:
					if (facing == 1) {
						setFrames(toFlyRightFrames);
					} else {
						setFrames(toFlyLeftFrames);
					}
					break;
				case 13:
					if (facing == 1) {
						setFrames(flyRightFrames);
					} else {
						setFrames(flyLeftFrames);
					}
					break;
				case 14:
					if (facing == 1) {
						setFrames(toCrawlRightFrames);
					} else {
						setFrames(toCrawlLeftFrames);
					}
					break;
				case 15:
					if (facing == 1) {
						setFrames(crawlRightFrames);
					} else {
						setFrames(crawlLeftFrames);
					}
					break;
				case 16:
					if (facing == 1) {
						setFrames(toHoverRightFrames);
					} else {
						setFrames(toHoverLeftFrames);
					}
					break;
				case 17:
					if (facing == 1) {
						setFrames(hoverRightFrames);
					} else {
						setFrames(hoverLeftFrames);
					}
					break;
				case 18:
					if (facing == 1) {
						setFrames(hurtRightFrames);
					} else {
						setFrames(hurtLeftFrames);
					}
					break;
				case 19:
					if (facing == 1) {
						setFrames(hurtBackRightFrames);
					} else {
						setFrames(hurtBackLeftFrames);
					}
					break;
				case 20:
					if (facing == 1) {
						setFrames(deathRightFrames);
					} else {
						setFrames(deathLeftFrames);
					}
					break;
				case 21:
					if (facing == 1) {
						setFrames(deadRightFrames);
					} else {
						setFrames(deadLeftFrames);
					}
					break;
				case 22:
					if (facing == 1) {
						setFrames(pushRightFrames);
					} else {
						setFrames(pushLeftFrames);
					}
					break;
				case 23:
					if (facing == 1) {
						setFrames(fromHoverRightFrames);
					} else {
						setFrames(fromHoverLeftFrames);
					}
					break;
				case 24:
					if (facing == 1) {
						setFrames(fromFlyRightFrames);
					} else {
						setFrames(fromFlyLeftFrames);
					}
					break;
				case 25:
					if (facing == 1) {
						setFrames(fromCrawlRightFrames);
					} else {
						setFrames(fromCrawlLeftFrames);
					}
			}

			prevFacing = facing;
			prevState = state;
		}
	}
	/**
	 * The animation advances before the state machine reads finished and currentFrame. Collisions
	 * are skipped while dying or dead, and the energy check runs after them so hurt and collision
	 * deaths are caught in the same tick.
	 */
	protected final void updateAll() {
		advance();
		updateAnimation();
		updateStateMachine();
		if (state != 20 && state != 21) {
			resolveCollisions();
			if (energy <= 0) {
				die();
			}
		}
	}
	protected final void drawSprite(Graphics graphics) {
		try {
			// Level coordinates become screen coordinates by subtracting the camera; drawing
			// exceptions are swallowed.
			draw(graphics, posX - level.cameraX, posY - level.cameraY, 3);
		} catch (Exception e) {
		}
	}
}
