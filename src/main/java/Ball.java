/*
 * Simulates the ball in 8.8 fixed point with a height axis, driven once per frame through update,
 * which ticks the timers, applies late steering from keys and then calls move. move applies
 * velocity, bounces off the field limits, handles goal entry and net rebounds, and detects the
 * ball leaving play. It then arms a 25-frame timer that update later turns into a throw-in, goal
 * kick or corner on MatchScreen. launch starts a kick and records its direction signs, which
 * applyInput compares against to add swerve and height. reset returns the ball to the spot given
 * to the constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball extends Sprite {

	private MatchScreen screen;

	private Bitmap shadow;

	public int originX;

	public int originY;

	private int friction;

	/**
	 * Set to the kick duration by launch; steering applies while it counts from 9 down to 0, after
	 * which it sinks to -20 and stays there.
	 */
	public int steerTimer;

	public int spinCount;

	public int bumpCount;

	private int dirFlags;

	/**
	 * -1 while a goal-area entry is unclassified, -2 when flag 1 was set on entry, 0 after a goal,
	 * 3 for a side entry; only 0 turns on net rebounds and turns off out-of-play checks.
	 */
	private int contactState;

	public int restartX;

	public int restartY;

	/**
	 * At most one of these three countdowns is set at a time, because move arms one only while
	 * isIdle reports all three at zero.
	 */
	private int throwInTimer;

	private int goalKickTimer;

	private int cornerTimer;

	private int prevX;

	private int prevY;

	public int invulnTimer;

	public int stunTimer;

	public Ball(MatchScreen screen, Bitmap[] frames, Bitmap shadow,
			int pixelX, int pixelY) {
		super(frames);
		this.shadow = shadow;
		this.screen = screen;
		// Pixel coordinates become 8.8 fixed point, so tile 3 gives 768.
		originX = (pixelX << 8);
		originY = (pixelY << 8);
		// Deceleration per frame for velX and velY, applied only while posZ is exactly 0.
		friction = MatchScreen.dryWeather ? 40 : 55;
		reset();
	}

	public final void reset() {
		super.reset();
		// The previous positions match the current ones, so the first move does not advance the
		// animation frame.
		posY = (prevY = originY);
		posX = (prevX = originX);
		// Starts at the floor value the steering countdown decays to, so no steering applies until
		// launch.
		steerTimer = -20;
		dirFlags = 0;
		contactState = -1;
		throwInTimer = 0;
		goalKickTimer = 0;
		cornerTimer = 0;
		spinCount = 0;
		bumpCount = 0;
		invulnTimer = 0;
	}

	public final void drawShadow(Graphics g, int x, int y) {
		if (!visible)
			return;
		// Uses the ground position and ignores posZ, so the shadow stays on the pitch while the
		// ball is in the air.
		x += (posX >> 8) - 1;
		y += (posY >> 8) - 2;
		shadow.paint(g, x, y);
	}

	public final void update(int keyStates) {
		if (invulnTimer > 0)
			invulnTimer--;
		if (stunTimer > 0)
			stunTimer--;
		// Input steers only once steerTimer drops below 10, which gives the last ten frames.
		// States 8 and 10 triple the sideways nudge.
		if (steerTimer > 0) {
			if (--steerTimer < 10) {
				if (screen.state == 8 || screen.state == 10)
					applyInput(keyStates, 150, 110);
				else
					applyInput(keyStates, 50, 110);
			}
		} else if (steerTimer > -20)
			steerTimer--;
		// Movement runs after steering, so a nudge takes effect in the same frame.
		move();
		// The timers are checked as an else-if chain; each one starts its restart on the frame it
		// reaches exactly 0.
		if (throwInTimer > 0) {
			if (--throwInTimer == 0)
				screen.startThrowIn();
		} else if (goalKickTimer > 0) {
			// When stage is not -1 the ball goes back through resetDrill instead; otherwise
			// players[11] kicks if restartY is in the top half and players[0] if not.
			if (--goalKickTimer == 0)
				if (screen.stage != -1)
					screen.resetDrill();
				else if (restartY < screen.maxY >> 1) {
					screen.showMessage(AppMidlet.strings[105]);
					screen.startKeeperKick(screen.players[11], 0);
				} else {
					screen.showMessage(AppMidlet.strings[105]);
					screen.startKeeperKick(screen.players[0], 0);
				}
		} else if (cornerTimer > 0 && --cornerTimer == 0)
			screen.startCorner();
	}

	/**
	 * posZ is a height offset that is negative above the ground, and velZ is its rate. posX
	 * and posY move by velX and velY.
	 */
	public final void move() {
		// The previous position is kept only to tell, at the end, whether a whole pixel was
		// crossed.
		prevX = posX;
		prevY = posY;
		posX += velX;
		posY += velY;
		posZ += velZ;
		// State 6 or a running stunTimer skips every boundary, goal and out-of-play check, so the
		// ball only moves, lands and slows.
		if (screen.state != 6 && stunTimer == 0) {
			// Beyond 0 or maxX the ball is clamped and velX reversed; inside those limits, passing
			// leftEdge or leftEdge + innerW8 by half its width stops play for a throw-in, but only
			// with no restart pending and posY between topEdge and bottomEdge.
			if (posX < 0) {
				posX = 0;
				velX = -velX;
			} else if (posX > screen.maxX) {
				posX = screen.maxX;
				velX = -velX;
			} else if (posX - halfWidth < screen.leftEdge) {
				if (isIdle() && posY > screen.topEdge && posY < screen.bottomEdge) {
					screen.inPlay = false;
					throwInTimer = 25;
					restartX = screen.leftEdge;
					restartY = posY;
					GameCanvas.playSound(9);
				}
			} else if (posX + halfWidth > screen.leftEdge + screen.innerW8
					&& isIdle() && posY > screen.topEdge
					&& posY < screen.bottomEdge) {
				screen.inPlay = false;
				throwInTimer = 25;
				restartX = screen.leftEdge + screen.innerW8;
				restartY = posY;
				GameCanvas.playSound(9);
			}
			// Reflects velY at the far limits only while the height is under 4096, which is 16
			// pixels.
			if (posY < screen.clipLimit) {
				if (posY > 0 && -posZ < 4096 && velY < 0)
					velY = -velY;
			} else if (posY > screen.bannerLimit && posY < screen.maxY
					&& -posZ < 4096 && velY > 0)
				velY = -velY;
			if (posY <= screen.topGoal.posY) {
				// On first contact, flag 1 gives -2, flag 4 or 8 gives 3, no flag at all records a
				// goal for side 0, and any other mix leaves -1 so the test runs again next frame.
				int flags = screen.topGoal.collisionSides(this);

				if (contactState == -1) {
					if ((flags & 1) != 0) {
						contactState = -2;
						screen.topGoalBehind = true;
					} else if ((flags & 0x8) == 0 && (flags & 0x4) == 0) {
						if (flags == 0) {
							screen.recordGoal(0);
							screen.topGoalBehind = false;
							contactState = 0;
						}
					} else {
						contactState = 3;
					}
				}
				// After a goal, each flagged face pushes the ball back in and reverses its speed
				// on that axis, with ground speeds cut to a quarter first; velX 400 becomes -100.
				if (contactState == 0) {
					if ((flags & 0x1) != 0) {
						posZ = screen.topGoal.getTop();
						velZ = -velZ;
					}
					if ((flags & 0x4) != 0) {
						posX = screen.topGoal.getLeft() + halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x8) != 0) {
						posX = screen.topGoal.getRight() - halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x10) != 0) {
						posY = screen.topGoal.getFront() + heightPx;
						velY >>= 2;
						velY = -velY;
					}
				}
			} else if (posY - halfHeight >= screen.bottomGoal.posY
					- screen.bottomGoal.halfHeight) {
				// Mirrors the top goal, recording a goal for side 1 and using flag 0x20 for the
				// far face.
				int flags = screen.bottomGoal.collisionSides(this);

				if (contactState == -1) {
					if ((flags & 1) != 0) {
						contactState = -2;
						screen.ballOnTop = true;
					} else if ((flags & 0x8) == 0 && (flags & 0x4) == 0) {
						if (flags == 0) {
							screen.recordGoal(1);
							screen.ballOnTop = false;
							contactState = 0;
						}
					} else {
						contactState = 3;
					}
				}
				if (contactState == 0) {
					if ((flags & 0x1) != 0) {
						posZ = screen.bottomGoal.getTop();
						velZ = -velZ;
					}
					if ((flags & 0x4) != 0) {
						posX = screen.bottomGoal.getLeft() + halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x8) != 0) {
						posX = screen.bottomGoal.getRight() - halfWidth;
						velX >>= 2;
						velX = -velX;
					}
					if ((flags & 0x20) != 0) {
						posY = screen.bottomGoal.getBack() - heightPx;
						velY >>= 2;
						velY = -velY;
					}
				}
			} else {
				// Outside both goal zones the classification resets, so the next entry is judged
				// afresh.
				screen.topGoalBehind = true;
				screen.ballOnTop = false;
				contactState = -1;
			}
			// A goal in progress blocks these checks, so a ball inside the net never triggers a
			// restart. Past the top line, passer.side 0 gives a goal kick and any other side a
			// corner; past the bottom line, side 1 gives the goal kick.
			if (contactState != 0) {
				if (posY < screen.topEdge) {
					if (screen.passer.side == 0) {
						if (isIdle()) {
							GameCanvas.playSound(9);
							screen.inPlay = false;
							goalKickTimer = 25;
							// << binds looser than + and -, so the pixel sum centerX + eighthW -
							// width is shifted to 8.8 as a whole; a ball in the right half
							// restarts right of centre, others left of it.
							restartX = posX > screen.maxX >> 1 ? screen.centerX
									+ MatchScreen.eighthW - width << 8
									: (screen.centerX - MatchScreen.eighthW + width << 8);
							// A top-half restart sits sixteenthH pixels inside topEdge; any other
							// sits that far inside topEdge + innerH8, plus the ball height.
							restartY = posY < screen.maxY >> 1 ? screen.topEdge
									+ (MatchScreen.sixteenthH << 8) : screen.topEdge
									+ screen.innerH8
									- (MatchScreen.sixteenthH << 8) + heightPx;
						}
					} else if (isIdle()) {
						GameCanvas.playSound(9);
						screen.inPlay = false;
						cornerTimer = 25;
						// The corner spot is on the side the ball went out, inset by half the ball
						// width.
						restartX = posX < screen.maxX >> 1 ? halfWidth
								+ screen.leftEdge : screen.leftEdge
								+ screen.innerW8 - halfWidth;
						restartY = screen.topEdge + halfHeight;
					}
				} else if (posY - heightPx > screen.bottomEdge) {
					if (screen.passer.side == 1) {
						if (isIdle()) {
							screen.inPlay = false;
							goalKickTimer = 25;
							restartX = posX > screen.maxX >> 1 ? screen.centerX
									+ MatchScreen.eighthW - width << 8
									: (screen.centerX - MatchScreen.eighthW + width << 8);
							restartY = posY < screen.maxY >> 1 ? screen.topEdge
									+ (MatchScreen.sixteenthH << 8) : screen.topEdge
									+ screen.innerH8
									- (MatchScreen.sixteenthH << 8) + heightPx;
						}
					} else if (isIdle()) {
						screen.inPlay = false;
						cornerTimer = 25;
						restartX = posX < screen.maxX >> 1 ? halfWidth
								+ screen.leftEdge : screen.leftEdge
								+ screen.innerW8 - halfWidth;
						restartY = screen.topEdge + screen.innerH8 - halfHeight;
					}
				}
			}
		}
		// Landing: height speed drops to 1/2 with dryWeather, otherwise to 1/4, and both ground
		// speeds drop to 3/4. Anything under 110 dies, otherwise it is reversed upward. For
		// example, 800 becomes -200.
		if (posZ > 0) {
			// Any landing clears lastTouch.
			if (screen.lastTouch != null)
				screen.lastTouch = null;
			posZ = 0;
			if (MatchScreen.dryWeather)
				velZ >>= 1;
			else {
				velZ = (velZ >> 1) - (velZ >> 2);
			}
			velX = (velX >> 2) + (velX >> 1);
			velY = (velY >> 2) + (velY >> 1);
			if (velZ > 0) {
				if (velZ < 110)
					velZ = 0;
				velZ = -velZ;
			}
			// Returning here skips gravity and friction on the landing frame.
			return;
		}

		// 110 is the per-frame fall acceleration. A velZ of exactly 0 stays at rest or held,
		// so a rising ball that reaches 0 at the top of its flight takes 1 and falls on.
		if (velZ != 0 && (velZ += 110) == 0)
			velZ = 1;
		if (posZ >> 8 == 0) {
			// Friction stops at zero and never reverses a direction: velX 30 with friction 40
			// becomes 0, not -10.
			if (velX > 0) {
				velX -= friction;
				if (velX < 0)
					velX = 0;
			} else if (velX < 0) {
				velX += friction;
				if (velX > 0)
					velX = 0;
			}
			if (velY > 0) {
				velY -= friction;
				if (velY < 0)
					velY = 0;
			} else if (velY < 0) {
				velY += friction;
				if (velY > 0)
					velY = 0;
			}
		}
		// The animation frame advances only when the whole-pixel position changes, so spin follows
		// speed; velX 128 advances it every second frame.
		if (posX >> 8 != prevX >> 8 || posY >> 8 != prevY >> 8) {
			nextFrame();
		}
	}

	// Nudges the velocity by the pressed direction, relative to the launch direction
	private final void applyInput(int keys, int velocity, int bounce) {
		// Only an exact single-key mask maps: 2, 4, 8 and 16 give bits 1, 2, 8 and 16, matching
		// the signs launch records, and 32, 64, 128 and 256 give diagonals; any other mask,
		// including two keys at once, is ignored.
		int dir;
		switch (keys) {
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
		// If launch recorded no vertical sign, vertical keys change velY and the horizontal part
		// of dir is compared with the launch's: the same direction adds half of bounce to velZ and
		// counts a bump, the opposite one subtracts it (with 110, plus or minus 55). A launch with
		// a vertical sign swaps the axes, and one with no sign at all gets no nudge.
		if (dir != 0)
			if ((dirFlags & 1) == 0 && (dirFlags & 2) == 0) {
				if ((dirFlags & 8) != 0 || (dirFlags & 0x10) != 0) {
					if ((dir & 0x1) != 0) {
						velY -= velocity;
						spinCount--;
					} else if ((dir & 0x2) != 0) {
						velY += velocity;
						spinCount++;
					}
					int f = dir >> 3 & 3;
					if (f == (dirFlags >> 3 & 3)) {
						velZ += bounce >> 1;
						bumpCount++;
						return;
					} else if (f != 0) {
						velZ -= bounce >> 1;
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
					velZ += bounce >> 1;
					bumpCount++;
					return;
				} else if (f != 0) {
					velZ -= bounce >> 1;
					bumpCount--;
					return;
				}
			}
	}

	public final boolean isIdle() {
		if (throwInTimer == 0 && cornerTimer == 0 && goalKickTimer == 0)
			return true;
		return false;
	}

	/**
	 * dirFlags records the launch signs: 8 or 16 for velX, 1 or 2 for velY. applyInput compares
	 * against these.
	 */
	public final void launch(int vx, int vy, int bounce, int duration,
			int invuln) {
		velX = vx;
		velY = vy;
		velZ = bounce;
		// Rebuilt from scratch on each kick; a zero component leaves its pair of bits clear.
		dirFlags = 0;
		if (velX < 0)
			dirFlags |= 8;
		else if (velX > 0)
			dirFlags |= 16;
		if (velY > 0)
			dirFlags |= 2;
		else if (velY < 0)
			dirFlags |= 1;
		steerTimer = duration;
		bumpCount = 0;
		spinCount = 0;
		// invulnTimer then counts down by one on each update.
		invulnTimer = invuln;
	}
}
