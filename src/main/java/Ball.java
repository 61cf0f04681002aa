import javax.microedition.lcdui.Graphics;

public final class Ball extends Sprite {

	private MatchScreen level;

	private Bitmap frame;

	public int originX;

	public int originY;

	private int gravity;

	public int bounceTimer;

	public int spinCount;

	public int bumpCount;

	private int dirFlags;

	private int contactState;

	public int savedX;

	public int deathX;

	private int respawnTimer;

	private int hitTimer;

	private int stompTimer;

	private int prevX;

	private int prevY;

	public int invulnTimer;

	public int stunTimer;

	public Ball(MatchScreen level, Bitmap[] frames, Bitmap frame,
			int tileX, int tileY) {
		super(frames);
		this.frame = frame;
		this.level = level;
		// Tile coordinates become 8.8 fixed point, so tile 3 gives 768.
		originX = (tileX << 8);
		originY = (tileY << 8);
		// Deceleration per frame for velX and speedY, applied only while velY is exactly 0.
		gravity = MatchScreen.isLoaded ? 40 : 55;
		reset();
	}

	public final void reset() {
		super.reset();
		posY = (prevY = originY);
		posX = (prevX = originX);
		// -20 is the floor that update counts down to after a launch ends.
		bounceTimer = -20;
		dirFlags = 0;
		contactState = -1;
		respawnTimer = 0;
		hitTimer = 0;
		stompTimer = 0;
		spinCount = 0;
		bumpCount = 0;
		invulnTimer = 0;
	}

	public final void draw2(Graphics g, int x, int y) {
		if (!visible)
			return;
		x += (posX >> 8) - 1;
		y += (posY >> 8) - 2;
		frame.paint(g, x, y);
	}

	public final void update(int keyStates) {
		if (invulnTimer > 0)
			invulnTimer--;
		if (stunTimer > 0)
			stunTimer--;
		// Input steers only once bounceTimer drops below 10, which gives the last ten frames.
		// States 8 and 10 triple the sideways nudge.
		if (bounceTimer > 0) {
			if (--bounceTimer < 10) {
				if (level.state == 8 || level.state == 10)
					applyInput(keyStates, 150, 110);
				else
					applyInput(keyStates, 50, 110);
			}
		} else if (bounceTimer > -20)
			bounceTimer--;
		move();
		// Only the first running timer is serviced. Each one triggers its action once, on the
		// frame it reaches 0.
		if (respawnTimer > 0) {
			if (--respawnTimer == 0)
				level.switchTurn();
		} else if (hitTimer > 0) {
			if (--hitTimer == 0)
				if (level.stage != -1)
					level.resetPlay();
				else if (deathX < level.maxY >> 1) {
					level.showMessage(AppMidlet.strings[105]);
					level.requestKick(level.players[11], 0);
				} else {
					level.showMessage(AppMidlet.strings[105]);
					level.requestKick(level.players[0], 0);
				}
		} else if (stompTimer > 0 && --stompTimer == 0)
			level.startDefence();
	}

	/**
	 * velY is a height offset that is negative above the ground, and bounceSpeed is its rate. posX
	 * and posY move by velX and speedY.
	 */
	public final void move() {
		prevX = posX;
		prevY = posY;
		posX += velX;
		posY += speedY;
		velY += bounceSpeed;
		// State 6 and a running stun skip every boundary and goal check.
		if (level.state != 6 && stunTimer == 0) {
			if (posX < 0) {
				posX = 0;
				velX = -velX;
			} else if (posX > level.maxX) {
				posX = level.maxX;
				velX = -velX;
			} else if (posX - halfWidth < level.leftEdge) {
				if (isIdle() && posY > level.topEdge && posY < level.clipBound) {
					level.refresh = false;
					respawnTimer = 25;
					savedX = level.leftEdge;
					deathX = posY;
					GameCanvas.playSound(9);
				}
			} else if (posX + halfWidth > level.leftEdge + level.innerW8
					&& isIdle() && posY > level.topEdge
					&& posY < level.clipBound) {
				level.refresh = false;
				respawnTimer = 25;
				savedX = level.leftEdge + level.innerW8;
				deathX = posY;
				GameCanvas.playSound(9);
			}
			// Reflects speedY at the far limits only while the height is under 4096, which is 16
			// pixels.
			if (posY < level.clipLimit) {
				if (posY > 0 && -velY < 4096 && speedY < 0)
					speedY = -speedY;
			} else if (posY > level.bannerLimit && posY < level.maxY
					&& -velY < 4096 && speedY > 0)
				speedY = -speedY;
			if (posY <= level.topGoal.posY) {
				int flags = level.topGoal.collisionSides(this);

				// -1 means not yet classified. Flag 1 gives -2, left or right gives 3, and no
				// flags gives 0, which scores once. Any other mix stays -1 and is tested again
				// next frame.
				if (contactState == -1) {
					if ((flags & 1) != 0) {
						contactState = -2;
						level.topGoalVisible = true;
					} else if ((flags & 0x8) == 0 && (flags & 0x4) == 0) {
						if (flags == 0) {
							level.recordGoal(0);
							level.topGoalVisible = false;
							contactState = 0;
						}
					} else {
						contactState = 3;
					}
				}
				// Inside the goal the ball is clamped to the net and reflected at a quarter speed.
				// For example, velX 400 becomes -100.
				if (contactState == 0) {
					if ((flags & 0x1) != 0) {
						velY = level.topGoal.getTop();
						bounceSpeed = -bounceSpeed;
					}
					if ((flags & 0x4) != 0) {
						posX = level.topGoal.getLeft() + halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x8) != 0) {
						posX = level.topGoal.getRight() - halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x10) != 0) {
						posY = level.topGoal.getFront() + heightPx;
						speedY >>= 2;
						speedY = -speedY;
					}
				}
			} else if (posY - halfHeight >= level.bottomGoal.posY
					- level.bottomGoal.halfHeight) {
				int flags = level.bottomGoal.collisionSides(this);

				if (contactState == -1) {
					if ((flags & 1) != 0) {
						contactState = -2;
						level.reverseDraw = true;
					} else if ((flags & 0x8) == 0 && (flags & 0x4) == 0) {
						if (flags == 0) {
							level.recordGoal(1);
							level.reverseDraw = false;
							contactState = 0;
						}
					} else {
						contactState = 3;
					}
				}
				if (contactState == 0) {
					if ((flags & 0x1) != 0) {
						velY = level.bottomGoal.getTop();
						bounceSpeed = -bounceSpeed;
					}
					if ((flags & 0x4) != 0) {
						posX = level.bottomGoal.getLeft() + halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x8) != 0) {
						posX = level.bottomGoal.getRight() - halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x20) != 0) {
						posY = level.bottomGoal.getBack() - heightPx;
						speedY >>= 2;
						speedY = -speedY;
					}
				}
			} else {
				// Leaving both goal zones re-arms classification.
				level.topGoalVisible = true;
				level.reverseDraw = false;
				contactState = -1;
			}
			if (contactState != 0) {
				if (posY < level.topEdge) {
					if (level.passer.side == 0) {
						if (isIdle()) {
							GameCanvas.playSound(9);
							level.refresh = false;
							hitTimer = 25;
							// The shift applies to the whole sum. With centerX 88, eighthW 22 and
							// width 6, this gives 104 << 8 = 26624.
							savedX = posX > level.maxX >> 1 ? level.centerX
									+ MatchScreen.eighthW - width << 8
									: (level.centerX - MatchScreen.eighthW + width << 8);
							deathX = posY < level.maxY >> 1 ? level.topEdge
									+ (MatchScreen.sixteenthH << 8) : level.topEdge
									+ level.innerH8
									- (MatchScreen.sixteenthH << 8) + heightPx;
						}
					} else if (isIdle()) {
						GameCanvas.playSound(9);
						level.refresh = false;
						stompTimer = 25;
						savedX = posX < level.maxX >> 1 ? halfWidth
								+ level.leftEdge : level.leftEdge
								+ level.innerW8 - halfWidth;
						deathX = level.topEdge + halfHeight;
					}
				} else if (posY - heightPx > level.clipBound) {
					if (level.passer.side == 1) {
						if (isIdle()) {
							level.refresh = false;
							hitTimer = 25;
							savedX = posX > level.maxX >> 1 ? level.centerX
									+ MatchScreen.eighthW - width << 8
									: (level.centerX - MatchScreen.eighthW + width << 8);
							deathX = posY < level.maxY >> 1 ? level.topEdge
									+ (MatchScreen.sixteenthH << 8) : level.topEdge
									+ level.innerH8
									- (MatchScreen.sixteenthH << 8) + heightPx;
						}
					} else if (isIdle()) {
						level.refresh = false;
						stompTimer = 25;
						savedX = posX < level.maxX >> 1 ? halfWidth
								+ level.leftEdge : level.leftEdge
								+ level.innerW8 - halfWidth;
						deathX = level.topEdge + level.innerH8 - halfHeight;
					}
				}
			}
		}
		// Landing: height speed drops to 1/2 with isLoaded, otherwise to 1/4, and both ground
		// speeds drop to 3/4. Anything under 110 dies, otherwise it is reversed upward. For
		// example, 800 becomes -200.
		if (velY > 0) {
			if (level.lastTouch != null)
				level.lastTouch = null;
			velY = 0;
			if (MatchScreen.isLoaded)
				bounceSpeed >>= 1;
			else {
				bounceSpeed = (bounceSpeed >> 1) - (bounceSpeed >> 2);
			}
			velX = (velX >> 2) + (velX >> 1);
			speedY = (speedY >> 2) + (speedY >> 1);
			if (bounceSpeed > 0) {
				if (bounceSpeed < 110)
					bounceSpeed = 0;
				bounceSpeed = -bounceSpeed;
			}
			return;
		}

		// 110 is the per-frame fall acceleration. A bounceSpeed of exactly 0 stays at rest or held,
		// so a rising ball that reaches 0 at the top of its flight takes 1 and falls on.
		if (bounceSpeed != 0 && (bounceSpeed += 110) == 0)
			bounceSpeed = 1;
		if (velY >> 8 == 0) {
			if (velX > 0) {
				velX -= gravity;
				if (velX < 0)
					velX = 0;
			} else if (velX < 0) {
				velX += gravity;
				if (velX > 0)
					velX = 0;
			}
			if (speedY > 0) {
				speedY -= gravity;
				if (speedY < 0)
					speedY = 0;
			} else if (speedY < 0) {
				speedY += gravity;
				if (speedY > 0)
					speedY = 0;
			}
		}
		// The animation advances only when the whole-pixel position changes.
		if (posX >> 8 != prevX >> 8 || posY >> 8 != prevY >> 8) {
			nextFrame();
		}
	}

	// Nudges the velocity by the pressed direction, relative to the launch direction
	private final void applyInput(int keyCode, int velocity, int bounce) {
		int dir;
		switch (keyCode) {
		case 2:
			dir = 1;
			break;
		case 4:
			dir = 2;
			break;
		case 8:
			dir = 8;
			break;
		case 16:
			dir = 16;
			break;
		case 32:
			dir = 9;
			break;
		case 64:
			dir = 17;
			break;
		case 128:
			dir = 10;
			break;
		case 256:
			dir = 18;
			break;
		default:
			dir = 0;
		}
		if (dir != 0)
			if ((dirFlags & 1) == 0 && (dirFlags & 2) == 0) {
				if ((dirFlags & 8) != 0 || (dirFlags & 0x10) != 0) {
					if ((dir & 0x1) != 0) {
						speedY -= velocity;
						spinCount--;
					} else if ((dir & 0x2) != 0) {
						speedY += velocity;
						spinCount++;
					}
					int f = dir >> 3 & 3;
					if (f == (dirFlags >> 3 & 3)) {
						bounceSpeed += bounce >> 1;
						bumpCount++;
						return;
					} else if (f != 0) {
						bounceSpeed -= bounce >> 1;
						bumpCount--;
					}
				}
			} else {
				if ((dir & 0x8) != 0) {
					velX -= velocity;
					spinCount--;
				} else if ((dir & 0x10) != 0) {
					velX += velocity;
					spinCount++;
				}
				int f = dir & 3;
				if (f == (dirFlags & 3)) {
					bounceSpeed += bounce >> 1;
					bumpCount++;
					return;
				} else if (f != 0) {
					bounceSpeed -= bounce >> 1;
					bumpCount--;
					return;
				}
			}
	}

	public final boolean isIdle() {
		if (respawnTimer == 0 && stompTimer == 0 && hitTimer == 0)
			return true;
		return false;
	}

	/**
	 * dirFlags records the launch signs: 8 or 16 for velX, 1 or 2 for speedY. applyInput compares
	 * against these.
	 */
	public final void launch(int vx, int vy, int bounce, int duration,
			int invuln) {
		velX = vx;
		speedY = vy;
		bounceSpeed = bounce;
		dirFlags = 0;
		if (velX < 0)
			dirFlags |= 8;
		else if (velX > 0)
			dirFlags |= 16;
		if (speedY > 0)
			dirFlags |= 2;
		else if (speedY < 0)
			dirFlags |= 1;
		bounceTimer = duration;
		bumpCount = 0;
		spinCount = 0;
		invulnTimer = invuln;
	}
}
