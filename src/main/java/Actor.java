/**
 * A player or goalkeeper of one team, with its area box, facing,
 * animation frames and the AI that steers it each update.
 */
public final class Actor extends Sprite {
	/**
	 * Match state shared by every actor: possession (holder, passer, receivers, activePlayers),
	 * camera targets, the goals used for aiming, and the players array, where each side owns slots
	 * side * 11 to side * 11 + 10.
	 */
	private MatchScreen screen;
	private Ball ball;
	public String label;
	/**
	 * Per-frame step in fixed point, where 256 is one whole unit. Many routes use multiples of it:
	 * 1.5 times for returns and zone tracking, and twice for keeper approaches and free-kick
	 * lines.
	 */
	public int runSpeed;
	/**
	 * Range handed to randomIndex when updateFree sets blockTimer to randomIndex(waitRange) + 7.
	 */
	public int waitRange;
	/**
	 * Facing step that setMoveFromFacing uses for kicks, passes, tackles and dives. Set it through
	 * setStepSpeed so the diagonal value follows.
	 */
	public int stepSpeed;
	/**
	 * Three quarters of stepSpeed, for diagonal facings. A diagonal step then covers about the
	 * same distance as a straight one, since 0.75 × √2 ≈ 1.06.
	 */
	private int diagonalStepSpeed;
	private int diagonalRunSpeed;
	/**
	 * Frames of close control left. claimBall sets it to 5 when it takes a grounded ball, and
	 * reaching 0 releases screen.holder, so an actor that stops touching the ball loses it within
	 * five frames.
	 */
	public int holdTimer;
	/**
	 * Every moveBy sets it to 3 and handleKeys counts it down. A tackle from the kick key needs it
	 * above 0, so only an actor that moved in the last few frames can tackle.
	 */
	public int hitCooldown;
	public boolean tackling;
	public boolean diving;
	/**
	 * 0 when upright. knockDown sets 20, and updateDown counts it to 0. It then jumps to -1 and
	 * counts the get-up pause down to -10, where it returns to 0.
	 */
	public int downTimer;
	public int stunFrames;
	public int lastX;
	public int lastY;
	public int moveX;
	public int moveY;
	/**
	 * Role index. Kind 0 takes its zone from MatchScreen.zones[side * 11] and runs the goal-line
	 * logic in updateFree (chase, save, hold). Other kinds index MatchScreen.zones directly and
	 * pick the rules in setSide, takeFreeKickPosition and the carrier's pass roll.
	 */
	public int kind;
	public int targetX;
	public int targetY;
	/**
	 * Spot that returnHome uses when screen.passer is on this side. takeFreeKickPosition also uses
	 * it for kinds 6 to 8 of the side holding the ball. homeX and homeY serve the other cases.
	 */
	private int pivotX;
	private int anchorY;
	private int homeX;
	private int homeY;
	/**
	 * 0 or 1. Side 0 attacks toward smaller y, since its carrier runs at a chaseY near fieldTop;
	 * side 1 attacks toward greater y. The value also indexes activePlayers, receivers, targets
	 * and the player slots.
	 */
	public int side;
	/**
	 * Defensive box in fixed point. zoneCenterX, zoneCenterY and zoneBottom are cached from these
	 * fields and must be recomputed whenever they change, as setSide does after mirroring.
	 */
	public int zoneX;
	public int zoneY;
	public int zoneWidth;
	public int zoneHeight;
	public int zoneCenterX;
	public int zoneCenterY;
	public int zoneBottom;
	private int animStep;
	/**
	 * Counted down once per update. When updateFacing finds it below 0, it advances the walk cycle
	 * and reloads 3, so a running actor changes pose every fourth update.
	 */
	public int turnCounter;
	/**
	 * Each walk step sets it to 5. updateIdleFrame re-faces the ball only after it drops below 0,
	 * so an actor that has just stopped keeps its heading for a few frames.
	 */
	private int idleTimer;
	/**
	 * Walk cycles hold values for frameIndex. The four-entry cycles return to the standing pose
	 * between strides; left and right alternate two poses. The grab and throw tables hold the
	 * keeper's dive poses and the throw-in poses.
	 */
	public static final byte[] framesDown = {0, 1, 0, 2};
	public static final byte[] framesUp = {3, 4, 3, 5};
	public static final byte[] framesLeft = {6, 7};
	public static final byte[] framesRight = {8, 9};
	public static final byte[] framesUpLeft = {10, 11, 10, 12};
	public static final byte[] framesUpRight = {13, 14, 13, 15};
	public static final byte[] framesDownLeft = {16, 17, 16, 18};
	public static final byte[] framesDownRight = {19, 20, 19, 21};
	public static final byte[] framesGrabRight = {22, 23, 24, 25};
	public static final byte[] framesGrabLeft = {26, 27, 28, 29};
	public static final byte[] framesThrowLeft = {32, 33, 34};
	public static final byte[] framesThrowRight = {35, 36, 37};
	/**
	 * Current cycle. Methods compare it by identity with the tables above to learn the facing, so
	 * assign only those tables.
	 */
	public byte[] frames;
	/**
	 * While positive, updateGuard skips its positioning moves. updateFree reloads it on the
	 * holder-turn trigger, and both update methods count it down.
	 */
	private int blockTimer;
	/**
	 * Frames the actor stays idle in updateFree after passTo, which sets it to 10.
	 */
	private int retreatTimer;
	/**
	 * Keeper dive state for updateSave and tryGrabAction: 0 means none, a positive value counts
	 * approach frames, and a negative value marks recovery.
	 */
	public int saveTimer;
	/**
	 * Point the keeper dives to: the ball's position projected 8 frames ahead in updateChaseBall.
	 */
	private int saveX;
	private int saveY;
	/**
	 * Frames the keeper crouches over a low ball. releaseBall counts it down and then hands over
	 * to screen.startKeeperKick.
	 */
	public int fallTimer;
	/**
	 * While positive, the carrier in updateCarry repeats its last step instead of steering, so a
	 * new heading is kept for a few frames.
	 */
	private int repathTimer;
	/**
	 * Frames until the AI carrier may pass again. Below 5 it also shoots from the wider band. It
	 * is reloaded with 5 + randomIndex(20).
	 */
	private int cooldown;
	/**
	 * Phase counter shared by tryAction, updateCpuKick and updateCpuThrowIn. Each reads fixed
	 * phases at multiples of 10, so two of them driving one actor would step on each other's
	 * phases.
	 */
	private short actionPhase;
	/**
	 * Point in the attacked goal mouth that the AI carrier runs at. reset draws it anew.
	 */
	private int chaseX;
	private int chaseY;
	/**
	 * Cards counted from updateTackle's fouls. cardShown gets the new count, or 0 when the foul
	 * brings no card, before screen.onFoul runs.
	 */
	public byte bookings;
	public byte cardShown;
	public boolean sentOff;
	/**
	 * Sine values for degrees 0 to 89, read from the SIN resource. sinOf supplies 90 as 127 and
	 * folds the other quadrants onto these entries. The table is static, so it is loaded once for
	 * all actors.
	 */
	private static short[] sineTable;
	/**
	 * Angle lookup indexed by two tenths-scaled components in angleBetween. The indices run from 0
	 * to 99.
	 */
	private static byte[] tanTable;

	public Actor(MatchScreen screen, Bitmap[] frames, Ball ball, int type, int side, String name) {
		super(frames);
		this.screen = screen;
		this.ball = ball;
		label = name;
		kind = type;
		// Only the first actor loads both tables from /res.bin; later ones reuse them. setSide
		// runs last because it reads screen, kind and the goal positions.
		if (sineTable == null) {
			MainCanvas.loadResource("/res.bin");
			int iter;
			byte[] values = MainCanvas.readResource("SIN");
			sineTable = new short[values.length];
			for (iter = 0; iter < values.length; iter++) {
				// & 0xff reads each byte unsigned, so stored values 128 to 255 stay positive
				// instead of becoming negative.
				sineTable[iter] = (short) (values[iter] & 0xff);
			}
			tanTable = MainCanvas.readResource("INV_TAN");
		}
		setSide(side);
	}
	
	/***
	 * 移動速度を変更する
	 */
	public final void setStepSpeed(int r) {
		stepSpeed = r;
		// Three quarters by shifts: a stepSpeed of 256 gives 128 + 64 = 192.
		diagonalStepSpeed = (stepSpeed >> 1) + (stepSpeed >> 2);
	}

	public final void setRunSpeed(int r) {
		runSpeed = r;
		// Same three-quarter rule. It is used for diagonal key moves in handleKeys and aimThrowIn.
		diagonalRunSpeed = (runSpeed >> 1) + (runSpeed >> 2);
	}

	public final void setSide(int i) {
		side = i;
		// Field players of both sides share one zone entry per kind, and side 1's copy is mirrored
		// in y further down. Kind 0 reads the per-side entry side * 11 instead.
		if (kind != 0) {
			setZone(MatchScreen.zones[kind]);
		} else {
			setZone(MatchScreen.zones[(side * 11) + 0]);
		}
		// Pivot and home start at the field's top-left corner in whole units. Each case then adds
		// offsets or replaces them.
		pivotX = homeX = MatchScreen.fieldLeft;
		anchorY = homeY = MatchScreen.fieldTop;
		// Several cases read zoneCenterX and zoneCenterY from setZone above, before the side-1 flip
		// further down. Values here are whole units; they become fixed point only after mirroring.
		switch (kind) {
		case 0:
			targetX = screen.centerX;
			targetY = -MatchScreen.halfH;
			break;
		case 1:
			targetX = MatchScreen.fieldLeft + MatchScreen.quarterW;
			targetY = -MatchScreen.quarterH - MatchScreen.thirtySecondH;
			pivotX += MatchScreen.quarterW + MatchScreen.eighthW;
			anchorY += MatchScreen.quarterH + MatchScreen.sixteenthH;
			homeX = (screen.topGoal.posX - (screen.topGoal.halfWidth >> 1)) >> 8;
			homeY += MatchScreen.thirtySecondH;
			break;
		case 2:
			targetX = screen.centerX - (MatchScreen.eighthW - MatchScreen.thirtySecondW);
			targetY = -MatchScreen.quarterH - MatchScreen.sixteenthH;
			pivotX = zoneCenterX >> 8;
			anchorY = zoneCenterY >> 8;
			homeX += MatchScreen.quarterW + MatchScreen.eighthW;
			homeY += MatchScreen.quarterH;
			break;
		case 3:
			targetX = screen.centerX + (MatchScreen.eighthW - MatchScreen.thirtySecondW);
			targetY = -MatchScreen.quarterH - MatchScreen.sixteenthH;
			pivotX = zoneCenterX >> 8;
			anchorY = zoneCenterY >> 8;
			homeX += MatchScreen.innerW - MatchScreen.eighthW;
			homeY += MatchScreen.eighthH + MatchScreen.thirtySecondH;
			break;
		case 4:
			targetX = MatchScreen.fieldLeft + MatchScreen.innerW - MatchScreen.quarterW;
			targetY = -MatchScreen.quarterH - MatchScreen.thirtySecondH;
			pivotX += MatchScreen.halfW;
			anchorY += MatchScreen.quarterH + MatchScreen.eighthH;
			homeX = (screen.topGoal.posX + (screen.topGoal.halfWidth >> 1)) >> 8;
			homeY += MatchScreen.thirtySecondH;
			break;
		case 5:
			targetX = MatchScreen.fieldLeft + MatchScreen.eighthW;
			targetY = -MatchScreen.sixteenthH;
			homeX += MatchScreen.quarterH;
			homeY += MatchScreen.eighthH - MatchScreen.thirtySecondH;
			break;
		case 6:
			targetX = screen.centerX - (MatchScreen.eighthW + MatchScreen.thirtySecondW);
			targetY = -MatchScreen.eighthH;
			pivotX = (screen.topGoal.posX - screen.topGoal.halfWidth) >> 8;
			anchorY += MatchScreen.thirtySecondH + (MatchScreen.thirtySecondH >> 1);
			homeX += MatchScreen.halfW;
			homeY += MatchScreen.quarterH + MatchScreen.sixteenthH;
			break;
		case 7:
			targetX = screen.centerX + MatchScreen.eighthW + MatchScreen.thirtySecondW;
			targetY = -MatchScreen.eighthH;
			pivotX = screen.topGoal.posX >> 8;
			anchorY += MatchScreen.sixteenthH;
			homeX = zoneCenterX >> 8;
			homeY = (screen.maxY - zoneCenterY) >> 8;
			break;
		case 8:
			targetX = MatchScreen.fieldLeft + MatchScreen.innerW - MatchScreen.eighthW;
			targetY = -MatchScreen.sixteenthH;
			pivotX = (screen.topGoal.posX + screen.topGoal.halfWidth) >> 8;
			anchorY += MatchScreen.sixteenthH + (MatchScreen.thirtySecondH >> 1);
			homeX += MatchScreen.quarterH + MatchScreen.sixteenthH;
			homeY += MatchScreen.eighthH;
			break;
		case 9:
			targetX = screen.centerX - MatchScreen.eighthW;
			targetY = 0;
			pivotX += MatchScreen.eighthW;
			anchorY += MatchScreen.eighthH;
			homeX = zoneCenterX >> 8;
			homeY += MatchScreen.halfH + MatchScreen.quarterH;
			break;
		case 10:
			targetX = screen.centerX + MatchScreen.eighthW;
			targetY = 0;
			pivotX += MatchScreen.innerW - (MatchScreen.eighthW + MatchScreen.sixteenthW);
			anchorY += MatchScreen.eighthH;
			homeX = zoneCenterX >> 8;
			homeY += MatchScreen.halfH + MatchScreen.quarterH;
			break;
		default:
			break;
		}
		// Mirrors one spot top to bottom in whole units. With fieldTop 10 and innerH 100, 30
		// becomes 10 + 100 - 20 = 90. Side 0 mirrors homeY and side 1 mirrors anchorY.
		if (side == 0) {
			homeY = MatchScreen.fieldTop + MatchScreen.innerH - (homeY - MatchScreen.fieldTop);
		} else {
			anchorY = MatchScreen.fieldTop + MatchScreen.innerH - (anchorY - MatchScreen.fieldTop);
		}
		// From here on these four values are fixed point, so anything added to them later must be
		// shifted too.
		pivotX = pivotX << 8;
		anchorY = anchorY << 8;
		homeX = homeX << 8;
		homeY = homeY << 8;
		// Reflects the zone in fixed point within the field height innerH8 below topEdge, keeps
		// its height and recomputes the cached centre and bottom. zoneX is unchanged, so boxes are
		// mirrored only in y.
		if (side == 1 && kind != 0) {
			zoneY = screen.topEdge + screen.innerH8 - (zoneY - screen.topEdge) - zoneHeight;
			zoneCenterY = zoneY + (zoneHeight >> 1);
			zoneBottom = zoneY + zoneHeight;
		}
		// The shift binds after the subtraction, so targetY becomes (centerY - targetY) << 8. With
		// centerY 100 and targetY -25, side 0 starts at 125 and side 1 at 75 whole units, each in
		// its own half.
		targetX = targetX << 8;
		if (side == 0) {
			targetY = screen.centerY - targetY << 8;
		} else {
			targetY = screen.centerY + targetY << 8;
		}
	}

	/**
	 * Returns the actor to standing, without the ball, facing framesDown. Side and zone fields are
	 * left alone, so call setSide when those must change.
	 */
	public final void reset() {
		super.reset();
		resetMotion();
		holdTimer = 0;
		hitCooldown = 0;
		tackling = false;
		diving = false;
		downTimer = 0;
		stunFrames = 0;
		frames = framesDown;
		animStep = 0;
		turnCounter = 0;
		idleTimer = 0;
		frameIndex = frames[0];
		blockTimer = 0;
		repathTimer = 0;
		actionPhase = 0;
		retreatTimer = 0;
		saveTimer = 0;
		fallTimer = 0;
		// Staggers when each carrier first considers a pass.
		cooldown = 5 + MainCanvas.randomIndex(20);
		// chaseX and chaseY are fixed point. x is offset from the top goal's posX by
		// randomBelow(halfWidth); y lies one thirty-second of the height inside the end of the
		// field that the side attacks.
		chaseX = screen.topGoal.posX + MainCanvas.randomBelow(screen.topGoal.halfWidth);
		if (side == 0) {
			chaseY = (MatchScreen.fieldTop + MatchScreen.thirtySecondH) << 8;
		} else {
			chaseY = (MatchScreen.fieldTop + MatchScreen.innerH - MatchScreen.thirtySecondH) << 8;
		}
		moveY = 0;
		moveX = 0;
	}

	/**
	 * Entries are whole units: {x, y, width, height}. For {10, 20, 40, 60} the box spans x from
	 * 2560 to 12800 with its centre at 7680, and zoneBottom is 20480.
	 */
	private final void setZone(int[] i) {
		zoneX = i[0] << 8;
		zoneY = i[1] << 8;
		zoneWidth = i[2] << 8;
		zoneHeight = i[3] << 8;
		zoneCenterX = zoneX + (zoneWidth >> 1);
		zoneCenterY = zoneY + (zoneHeight >> 1);
		zoneBottom = zoneY + zoneHeight;
	}
/**
 * @brief ゲーム開始時のポジションをセット。
 */
	public final void moveToKickoff() {
		posX = targetX;
		posY = targetY;
	}
/**
 * 自分の守備範囲にbが入っているかどうか
 */
	public final boolean overlapsBox(Sprite b) {
		// b counts only when strictly inside: its x between zoneX and zoneX + zoneWidth, and its y,
		// narrowed by boxTrim above and boxOffset below, between zoneY and zoneBottom. Touching an
		// edge is outside.
		if (zoneX >= b.posX) {
			return false;
		}
		if (zoneX + zoneWidth <= b.posX) {
			return false;
		}
		if (zoneY >= b.posY - b.boxTrim) {
			return false;
		}
		if (zoneBottom <= b.posY + b.boxOffset) {
			return false;
		}
		return true;
	}

	private final void resetMotion() {
		// 1280 is 5 whole units in fixed point. Depth values are restored from depth, undoing
		// startTackle and tryDive.
		hitOffsetRight = 1280;
		hitOffsetX = 1280;
		boxTrim = 0;
		boxOffset = 0;
		negDepth = -depth;
		depthOrigin = depth;
	}

	/**
	 * AI update for one frame. Timers tick before the early returns, so they keep counting while
	 * down or tackling. A knockdown takes precedence over a tackle.
	 */
	public final void updateState() {
		if (sentOff) {
			return;
		}
		if (blockTimer > 0) {
			blockTimer--;
		}
		if (repathTimer > 0) {
			repathTimer--;
		}
		// Decremented every frame. updateFacing reads a negative value as the cue to advance the
		// walk cycle.
		turnCounter--;
		if (downTimer != 0) {
			updateDown();
			return;
		}
		if (tackling) {
			updateTackle();
			return;
		}
		// Vertical hop. posZ is the height, negative meaning up, and velZ its rate, lowered
		// by 400 each frame. Starting from 1000, the height runs -1000, -1600, -1800, -1600,
		// -1000, 0, then the next frame lands and both are cleared.
		if (velZ != 0) {
			posZ -= velZ;
			velZ -= 400;
			if (posZ > 0) {
				posZ = 0;
				velZ = 0;
			}
		}
		// The hold lapses unless claimBall refreshes it, and on its last frame screen.holder is
		// released.
		if (holdTimer > 0) {
			holdTimer--;
			if (holdTimer == 0) {
				screen.holder = null;
			}
		}
		// Also clears a screen.holder that still names this actor after the hold time has run out.
		if (holdTimer == 0 && screen.holder == this) {
			screen.holder = null;
		}
		// Only the team's active carrier runs updateCarry, and only while screen.inPlay is set.
		// Field players idle while it is clear; everyone else, kind 0 included, goes to
		// updateFree.
		if (screen.activePlayers[side] == this) {
			if (screen.inPlay) {
				updateCarry();
			}
		} else if (kind != 0 && !screen.inPlay) {
			updateIdleFrame();
		} else {
			if (repathTimer != 0) {
				repathTimer = 0;
			}
			updateFree();
		}
		// Saved last, so the next frame's updateFacing compares against this frame's final
		// position.
		lastX = posX;
		lastY = posY;
	}

	/**
	 * Human-controlled update. Unlike updateState, it also advances a dive started by tryDive.
	 * lastX and lastY are saved at the end so the next updateFacing sees this frame's movement.
	 */
	public final void updateInput(int key) {
		if (sentOff) {
			return;
		}
		if (blockTimer > 0) {
			blockTimer--;
		}
		turnCounter--;
		if (downTimer != 0) {
			updateDown();
			return;
		}
		if (tackling) {
			updateTackle();
			return;
		}
		if (diving) {
			updateDive();
			return;
		}
		if (velZ != 0) {
			posZ -= velZ;
			velZ -= 400;
			if (posZ > 0) {
				posZ = 0;
				velZ = 0;
			}
		}
		if (screen.activePlayers[side] == this) {
			// The holder's turn timer runs down here for a human carrier, as updateCarry does for
			// an AI one.
			if (screen.holder == this && screen.holderTurnTimer > 0) {
				screen.holderTurnTimer--;
			}
			if (kind != 0) {
				if (screen.inPlay) {
					// With holdToMove off, the last direction pressed keeps applying, so the actor
					// runs on without the key held.
					handleKeys(MainCanvas.holdToMove ? key : MainCanvas.lastKey);
				} else {
					updateIdleFrame();
				}
			} else {
				// An active kind 0 never walks here. It only turns or kicks out through tryKick.
				tryKick(key);
				updateFacing(); // 自動向き変換
			}
		} else {
			updateFree();
		}
		lastX = posX;
		lastY = posY;
	}
/**
 * 自動で動く
 */
	private final void updateFree() {
		// After a pass, the passer stands and watches the ball for the frames passTo set.
		if (retreatTimer > 0) {
			updateIdleFrame();
			retreatTimer--;
			return;
		}
		// On the frame the holder's turn timer reaches 1, each actor passing through here draws a
		// pause of at least 7 frames, so defenders do not all react on the same frame.
		if (screen.holderTurnTimer == 1) {
			blockTimer = MainCanvas.randomIndex(waitRange) + 7;
		}
		if (kind != 0) { 				// プレイヤーの動き
			if (screen.inPlay) {
				updateGuard();
				return;
			}
			updateIdleFrame();
			return;
		}
		// The keeper moves only while the ball is on its own side of centerYFixed (side 0 beyond it,
		// side 1 before it) and state is not 6.
		if (screen.state == 6 ||
				!(side == 0 && ball.posY > screen.centerYFixed || side == 1 && ball.posY < screen.centerYFixed)) {
			updateIdleFrame();
			return;
		} 
		// ゴールキーパーがボールに動く
		if (saveTimer != 0) {
			updateSave();
			return;
		}
		if (fallTimer != 0) {
			releaseBall();
			return;
		}
		updateChaseBall();
	}

	/**
	 * Scripted routine. Each call advances actionPhase by one and every tenth applies a direction
	 * from directions. At phase 80 the shot fires and the phase restarts, so a run lasts 81 calls and
	 * only then returns true.
	 */
	public final boolean tryAction(int[] directions, int keys, int slot, int aimX, int aimY) {
		MainCanvas.clearKeys();
		// Phases 0, 20, 40 and 60 use directions[0], phases 10 and 50 use directions[1], and
		// phases 30 and 70 use directions[2]. applyDirection's result is ignored, so a kick it
		// fires does not end the run.
		if (actionPhase == 0 || actionPhase == 20 || actionPhase == 40 || actionPhase == 60) {
			applyDirection(directions[0], keys, slot);
		} else if (actionPhase == 10 || actionPhase == 50) {
			applyDirection(directions[1], keys, slot);
		} else if (actionPhase == 30 || actionPhase == 70) {
			applyDirection(directions[2], keys, slot);
		} else if (actionPhase == 80) {
			// shootAt negates the lift 1124, giving the same loft as an ordinary kick.
			shootAt(aimX, aimY, 1124);
			actionPhase = 0;
			return true;
		}
		actionPhase++;
		return false;
	}

	public final boolean applyDirection(int direction, int keys, int slot) {
		// direction uses key codes: 2 up, 4 down, 8 left, 16 right, 32 up-left, 64 up-right, 128
		// down-left and 256 down-right. keys is a mask of allowed directions: bit 1 up, 2 down, 4
		// left, 8 right. tryKick passes 13 for side 0, which drops down and both down diagonals,
		// and 14 for side 1, which drops up.
		switch (direction) {
		case 2:
			if ((keys & 1) != 0) {
				frames = framesUp;
				// The camera target is set 42 units ahead vertically or 44 units horizontally. In
				// state 3 its x is left alone.
				screen.targetY = middleY() - (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX;
				}
			}
			break;
		case 4:
			if ((keys & 2) != 0) {
				frames = framesDown;
				screen.targetY = middleY() + (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX;
				}
			}
			break;
		case 8:
			if ((keys & 4) != 0) {
				frames = framesLeft;
				screen.targetY = middleY();
				if (screen.state != 3) {
					screen.targetX = posX - (44 << 8);
				}
			}
			break;
		case 16:
			if ((keys & 8) != 0) {
				frames = framesRight;
				screen.targetY = middleY();
				if (screen.state != 3) {
					screen.targetX = posX + (44 << 8);
				}
			}
			break;
		case 32:
			if ((keys & 1) != 0 && (keys & 4) != 0) {
				frames = framesUpLeft;
				screen.targetY = middleY() - (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX - (44 << 8);
				}
			}
			break;
		case 64:
			if ((keys & 1) != 0 && (keys & 8) != 0) {
				frames = framesUpRight;
				screen.targetY = middleY() - (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX + (44 << 8);
				}
			}
			break;
		case 128:
			if ((keys & 2) != 0 && (keys & 4) != 0) {
				frames = framesDownLeft;
				screen.targetY = middleY() + (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX - (44 << 8);
				}
			}
			break;
		case 256:
			if ((keys & 2) != 0 && (keys & 8) != 0) {
				frames = framesDownRight;
				screen.targetY = middleY() + (42 << 8);
				if (screen.state != 3) {
					screen.targetX = posX + (44 << 8);
				}
			}
			break;
		default:
			break;
		}
		// A zero direction just polls the kick and pass keys without turning the actor.
		if (direction != 0) {
			screen.scrollStep = 0;
		}
		frameIndex = frames[0];
		// The kick key sends the ball at three times the facing step: stepSpeed 256 facing right
		// gives a vx of 768. With a slot given, that teammate becomes the receiver if none is set.
		if (MainCanvas.pollKey(1024)) {
			setMoveFromFacing();
			kick((moveX << 1) + moveX, (moveY << 1) + moveY);
			if (screen.receivers[side] == null && slot != -1) {
				screen.receivers[side] = screen.players[(side * 11) + slot];
			}
			return true;
		}
		// The pass key works only when stage has bit 2 set. passTo(null) then picks the receiver
		// by facing.
		if (MainCanvas.pollKey(512) && (screen.stage & 2) != 0) {
			setMoveFromFacing();
			passTo(null, true);
			if (screen.receivers[side] == null && slot != -1) {
				screen.receivers[side] = screen.players[(side * 11) + slot];
			}
			return true;
		}
		return false;
	}

	private final void updateCarry() {
		// As screen.holder, the actor dribbles toward chaseX and chaseY and decides whether to
		// shoot or pass. Otherwise it runs to the ball and tries to take it.
		if (screen.holder == this) {
			if (screen.holderTurnTimer > 0) {
				screen.holderTurnTimer--;
			}
			if (cooldown > 0) {
				cooldown--;
			}
			int dx;
			int dy;
			// Steering step. A change of heading starts repathTimer, so the new heading holds for
			// 5 + randomIndex(5) frames before the actor steers again.
			if (repathTimer == 0) {
				int oldX = posX;
				int oldY = posY;
				moveToward(runSpeed, chaseX, chaseY);
				dx = posX - oldX;
				dy = posY - oldY;
				if (dx != moveX || dy != moveY) {
					repathTimer = 5 + MainCanvas.randomIndex(5);
				}
			} else {
				dx = moveX;
				dy = moveY;
				posX += dx;
				posY += dy;
			}
			// When the heading changes with the ball held, the ball snaps to the carrier's feet
			// and the turn timer and scroll step restart.
			if (holdTimer > 0 && (dx != moveX || dy != moveY)) {
				ball.posX = posX;
				ball.posY = posY;
				screen.scrollStep = 1;
				screen.holderTurnTimer = 2;
			}
			// claimBall nudges the ball ahead at 1.5 times this step and refreshes holdTimer,
			// which keeps possession alive.
			claimBall(dx, dy);
			if (holdTimer > 0) {
				// ゴール前ならシュート
				if (side == 0 && (frames == framesUp || frames == framesUpLeft || frames == framesUpRight)) {
					if (posY < (MatchScreen.fieldTop + MatchScreen.sixteenthH) << 8
							&& posX > screen.topGoal.posX - screen.topGoal.halfWidth
							&& posX < screen.topGoal.posX + screen.topGoal.halfWidth) {
						// Aim x is the goal centre plus randomIndex(halfWidth), shot with the
						// lower lift 843.
						int aimX = screen.topGoal.posX + MainCanvas.randomIndex(screen.topGoal.halfWidth);
						int aimY = screen.topGoal.posY;
						updateFacing();
						shootAt(aimX, aimY, 843);
						return;
					}
					if (cooldown < 5
							&& posY < (MatchScreen.fieldTop + MatchScreen.sixteenthH + MatchScreen.eighthH) << 8
							&& posX > screen.topGoal.posX - screen.topGoal.widthPx
							&& posX < screen.topGoal.posX + screen.topGoal.widthPx) {
						int aimX = screen.topGoal.posX + MainCanvas.randomIndex(screen.topGoal.halfWidth);
						int aimY = screen.topGoal.posY;
						updateFacing();
						shootAt(aimX, aimY, 843);
						return;
					}
				} else if (side == 1 && (frames == framesDown || frames == framesDownLeft || frames == framesDownRight)) {
					if (posY > (MatchScreen.fieldTop + MatchScreen.innerH - MatchScreen.sixteenthH) << 8
							&& posX > screen.topGoal.posX - screen.topGoal.halfWidth
							&& posX < screen.topGoal.posX + screen.topGoal.halfWidth) {
						int aimX = screen.topGoal.posX + MainCanvas.randomIndex(screen.topGoal.halfWidth);
						int aimY = screen.bottomGoal.posY;
						updateFacing();
						shootAt(aimX, aimY, 843);
						return;
					}
					if (cooldown < 5
							&& posY > (MatchScreen.fieldTop + MatchScreen.innerH - (MatchScreen.sixteenthH + MatchScreen.eighthH)) << 8
							&& posX > screen.topGoal.posX - screen.topGoal.widthPx
							&& posX < screen.topGoal.posX + screen.topGoal.widthPx) {
						int aimX = screen.topGoal.posX + MainCanvas.randomIndex(screen.topGoal.halfWidth);
						int aimY = screen.bottomGoal.posY;
						updateFacing();
						shootAt(aimX, aimY, 843);
						return;
					}
				}
				// Each time cooldown runs out, a new delay is drawn. The carrier then keeps going,
				// passes to the nearest teammate ahead, or shoots the ball toward a forward
				// teammate.
				if (cooldown == 0 && screen.state != 14) {
					cooldown = 5 + MainCanvas.randomIndex(20);
					boolean keepBall = false;
					// Kinds 1 to 4 roll randomIndex(3) and the others randomIndex(5); a 0 keeps
					// the ball this time.
					if (MainCanvas.randomIndex(kind != 1 && kind != 4 && kind != 2 && kind != 3 ? 5 : 3) == 0) {
						keepBall = true;
					}
					Actor mate = keepBall ? null : findNearestAhead(dx, dy);
					if (mate != null) {
						// 相手が間にいなければパス
						int start = (side ^ 1) * 11;
						int end = start + 11;
						boolean blocked = false;
						for (int n = start; n < end; n++) {
							Sprite opponent = screen.players[n];
							if ((mate.posX > posX && opponent.posX > posX && opponent.posX < mate.posX
									|| mate.posX < posX && opponent.posX < posX && opponent.posX > mate.posX)
									&& (mate.posY > posY && opponent.posY > posY && opponent.posY < mate.posY
									|| mate.posY < posY && opponent.posY < posY && opponent.posY > mate.posY)) {
								blocked = true;
								break;
							}
						}
						if (!blocked) {
							passTo(mate, true);
						}
					} else {
						// With no mate ahead, the nearest teammate closer to the attacked goal
						// gets a shootAt ball. x distance counts four times, the side's slot 0 is
						// skipped, and only scores under innerH8 qualify.
						int bestDist = screen.innerH8;
						Actor nearest = null;
						int start = side * 11 + 1;
						int end = start + 10;
						for (int n = start; n < end; n++) {
							Actor other = screen.players[n];
							int dist;
							if ((side == 0 && other.posY < posY || side == 1 && other.posY > posY)
									&& (dist = (Math.abs(posX - other.posX) << 2) + Math.abs(posY - other.posY)) < bestDist
									&& other.downTimer == 0) {
								bestDist = dist;
								nearest = screen.players[n];
							}
						}
						if (nearest != null) {
							shootAt(nearest.posX, nearest.posY, 843);
							screen.receivers[side] = nearest;
						}
					}
				}
			}
			// Facing comes from this frame's movement before the step is stored. The next frame
			// compares against that stored step to detect a change of heading.
			updateFacing();
			moveX = dx;
			moveY = dy;
			return;
		}
		// Without the ball, the last step is reused for claimBall. On success the actor starts
		// dribbling, becomes this side's receiver and draws a fresh pass delay.
		int oldX = posX;
		int oldY = posY;
		if (claimBall(moveX, moveY)) {
			moveToward(runSpeed, chaseX, chaseY);
			moveX = posX - oldX;
			moveY = posY - oldY;
			updateFacing();
			screen.receivers[side] = this;
			cooldown = 5 + MainCanvas.randomIndex(20);
			return;
		}
		// Otherwise the actor runs straight at the ball's middle.
		moveToward(runSpeed, ball.posX, ball.middleY());
		moveX = posX - oldX;
		moveY = posY - oldY;
		updateFacing();
	}

	private final boolean tryIntercept() {
		int dx;
		int dy;
		// Tackles when an opponent holds the ball, the ball lies within four run steps on both
		// axes (1024 for runSpeed 256), and this actor is closer to the ball than the holder on at
		// least one axis.
		if (screen.holder != null && screen.holder.side != side
				&& (dx = Math.abs(posX - ball.posX)) < runSpeed << 2
				&& (dy = Math.abs(posY - ball.posY)) < runSpeed << 2
				&& (dy < Math.abs(ball.posY - screen.holder.posY)
				|| dx < Math.abs(ball.posX - screen.holder.posX))) {
			startTackle();
			return true;
		}
		return false;
	}

	private final void handleKeys(int key) {
		if (hitCooldown > 0) {
			hitCooldown--;
		}
		switch (key) {
		case 2:
			moveBy(0, -runSpeed);
			break;
	
		case 4:
			moveBy(0, runSpeed);
			break;
	
		case 8:
			moveBy(-runSpeed, 0);
			break;
	
		case 16:
			moveBy(runSpeed, 0);
			break;
	
		case 32:
			moveBy(-diagonalRunSpeed, -diagonalRunSpeed);
			break;
	
		case 64:
			moveBy(diagonalRunSpeed, -diagonalRunSpeed);
			break;
	
		case 128:
			moveBy(-diagonalRunSpeed, diagonalRunSpeed);
			break;
	
		case 256:
			moveBy(diagonalRunSpeed, diagonalRunSpeed);
			break;
	
		default:
			// With no direction key the hold runs down, so a human carrier standing still loses
			// close control within five frames.
			if (holdTimer > 0) {
				holdTimer--;
				if (holdTimer == 0) {
					screen.holder = null;
				}
			}
			break;
		}
		// The kick key is ignored in stage 0. While holding, except in stage 1, it kicks at 2.5
		// times the last step (192 gives 480), and it does nothing while standing still.
		if (MainCanvas.pollKey(1024) && screen.stage != 0) {
			if (holdTimer > 0 && screen.stage != 1) {
				if (moveY != 0 || moveX != 0) {
					kick((moveX << 1) + (moveX >> 1), (moveY << 1) + (moveY >> 1));
				}
			} else if (!diving && !tackling && !tryDive() && hitCooldown > 0) {
				// Clears the remembered key so that, with holdToMove off, the old direction does
				// not keep running after the tackle.
				MainCanvas.lastKey = 0;
				startTackle();
				return;
			}
		} else if (MainCanvas.pollKey(512) && (screen.stage & 2) != 0 && holdTimer > 0) {
			passTo(null, true);
		}
		// Facing follows the move just made, because lastX and lastY still hold the previous
		// frame.
		updateFacing();
	}

	public final boolean tryDive() {
		// Dive only while on the ground and while the ball's height, -posZ + velZ, lies
		// between halfHeight / 2 and heightPx + halfHeight / 4. Each pose shifts position and hit
		// offsets toward the facing.
		if (velZ == 0 && -ball.posZ + ball.velZ <= heightPx + (halfHeight >> 2)
				&& -ball.posZ + ball.velZ >= halfHeight >> 1) {
			setMoveFromFacing();
			if (frames == framesLeft) {
				frameIndex = 48;
				posX -= widthPx >> 3;
				hitOffsetX = 0;
				hitOffsetRight = 256;
				boxOffset = halfHeight - (heightPx >> 2);
			} else if (frames == framesRight) {
				frameIndex = 49;
				posX += widthPx >> 3;
				hitOffsetX = 256;
				hitOffsetRight = 0;
				boxOffset = halfHeight - (heightPx >> 2);
			} else if (frames == framesUp) {
				frameIndex = 47;
				posY -= heightPx >> 2;
			} else if (frames == framesDown) {
				frameIndex = 46;
				posY += heightPx;
			} else if (frames == framesUpLeft) {
				frameIndex = 51;
				posX -= widthPx >> 3;
				hitOffsetX = 256;
			} else if (frames == framesUpRight) {
				frameIndex = 50;
				posX += widthPx >> 3;
				hitOffsetRight = 256;
			} else if (frames == framesDownLeft) {
				frameIndex = 53;
				posX -= widthPx >> 2;
				posY += heightPx >> 1;
				hitOffsetX = 256;
			} else if (frames == framesDownRight) {
				frameIndex = 52;
				posX += widthPx >> 2;
				posY += heightPx >> 1;
				hitOffsetRight = 256;
			}
			// Sets the flag that routes updateInput into updateDive from the next frame on.
			diving = true;
			// A dive moves 1.5 times the facing step per frame, so stepSpeed 256 covers 384.
			moveX += moveX >> 1;
			moveY += moveY >> 1;
			return true;
		}
		return false;
	}
/**
 * 飛び込んだ時
 * */
	private final void updateDive() {
		// stunFrames marks the fall after the dive. The actor lands when posZ gets back to 0,
		// under gravity of 200 per frame, half that of a normal hop.
		if (stunFrames > 0) {
			if (velZ != 0) {
				posX += moveX;
				posY += moveY;
				posZ -= velZ;
				velZ -= 200;
				if (posZ >= 0) {
					resetMotion();
					posZ = 0;
					velZ = 0;
					diving = false;
					stunFrames = 0;
				}
			}
		} else if (-ball.posZ < heightPx + (halfHeight >> 2) && -ball.posZ > (halfHeight >> 1)) {
			posX += moveX;
			posY += moveY;
			posZ = ball.posZ;
			if (overlaps(ball)) {
				// A velZ of -1 starts the fall, as posZ rises by 1, then 201, 401, 601. From -1000
				// that gives -999, -798 and -397, then 204, which lands.
				velZ = -1;
				stunFrames = 20;
				ball.velX = moveX << 1;
				ball.velY = moveY << 1;
				screen.passer = this;
			}
		} else {
			// With the ball out of reach, the fall starts at once; from posZ 0 the first fall
			// frame already lands.
			velZ = -1;
			stunFrames = 20;
		}
	}

	/**
	 * 蹴り始める
	 * */
	public final void startTackle() {
		// Tackle start. hitCooldown is cleared so handleKeys cannot restart it at once. The
		// negDepth and boxSpacer changes are undone when the tackle ends in updateTackle.
		setMoveFromFacing();
		// The pose follows the facing. Tackles facing up move the depth edge, and tackles facing
		// down set boxSpacer.
		if (frames == framesLeft) {
			frameIndex = 40;
		} else if (frames == framesRight) {
			frameIndex = 41;
		} else if (frames == framesUp) {
			frameIndex = 39;
			negDepth = -((heightPx >> 2) + (heightPx >> 1));
		} else if (frames == framesDown) {
			frameIndex = 38;
			boxSpacer = heightPx >> 2;
		} else if (frames == framesUpLeft) {
			frameIndex = 42;
			negDepth = -((heightPx >> 2) + (heightPx >> 1));
		} else if (frames == framesUpRight) {
			frameIndex = 43;
			negDepth = -((heightPx >> 2) + (heightPx >> 1));
		} else if (frames == framesDownLeft) {
			frameIndex = 45;
			boxSpacer = heightPx >> 2;
		} else if (frames == framesDownRight) {
			frameIndex = 44;
			boxSpacer = heightPx >> 2;
		}
		hitCooldown = 0;
		tackling = true;
		// The tackle slides at 1.5 times the facing step and applyVelocityDecay then slows it.
		// stepSpeed 200 gives 300, 250, 200, 150, 100 and 50: six frames covering 1050 in all.
		moveX += moveX >> 1;
		moveY += moveY >> 1;
		GameCanvas.playSound(8);
	}

	private final void updateTackle() {
		int i;
		Actor p;
		// Players are scanned from the last slot down, and only the first upright player touched
		// is knocked down each frame.
		i = MatchScreen.playerCount;
		// Touching the ball knocks it loose from any holder and sends it at twice the tackle step.
		if (overlaps(ball)) {
			if (screen.holder != null) {
				if (screen.state == 14 && screen.countdown == 0) {
					screen.countdown = 30;
				}
				screen.holder.holdTimer = 0;
				screen.holder = null;
			}
			ball.velX = moveX << 1;
			ball.velY = moveY << 1;
			screen.passer = this;
			GameCanvas.playSound(3);
		}
		while (i-- != 0) {
			p = screen.players[i];
			if (p != this && overlaps(p)) {
				// Players already down are skipped, so one slide cannot floor the same player
				// twice.
				if (p.downTimer == 0) {
					p.knockDown();
					if (screen.state != 6) {
						// A foul is judged only outside state 6, against an opponent, and only
						// when the tackler is not screen.passer. Touching the ball above sets
						// passer, so a tackle that has reached the ball is not judged.
						if (screen.passer != this && p.side != side) {
							if (screen.state == 14) {
								if (screen.countdown == 0) {
									screen.countdown = 15;
								}
								break;
							}
							// Felling the opposing kind 0 while ball.isIdle() and
							// screen.turnCounter is 0 sets bookings straight to 2.
							if (p.kind == 0
									&& ball.isIdle()
									&& screen.turnCounter == 0) {
								bookings = 2;
								cardShown = bookings;
								screen.onFoul(this);
								break;
							}
							// Otherwise one randomIndex(3) roll decides the foul. A second
							// randomIndex(2) roll decides whether it adds a booking or shows no
							// card (cardShown 0).
							if (MainCanvas.randomIndex(3) == 0
									&& ball.isIdle()
									&& screen.turnCounter == 0) {
								if (MainCanvas.randomIndex(2) == 0) {
									bookings++;
									cardShown = bookings;
								} else {
									cardShown = 0;
								}
								screen.onFoul(this);
							} 
						} else if (screen.state == 14) {
							screen.countdown = 30;
						} 
					}
					break;
				}
			}
		}
		// Friction of 50 per frame toward 0: a step of 130 moves 130, 80, 30 and stops, covering
		// 240. The tackle ends when both axes reach 0.
		applyVelocityDecay();
		if (moveX == 0 && moveY == 0) {
			tackling = false;
			boxSpacer = 0;
			updateFacing();
			resetMotion();
		}
	}

	private final void applyVelocityDecay() {
		// Friction on both axes toward 0 without crossing it. The position moves before the step
		// shrinks.
		posX += moveX;
		posY += moveY;
		if (moveX > 0) {
			moveX -= 50;
			if (moveX < 0) {
				moveX = 0;
			}
		} else if (moveX < 0) {
			moveX += 50;
			if (moveX > 0) {
				moveX = 0;
			}
		}
		if (moveY > 0) {
			moveY -= 50;
			if (moveY < 0) {
				moveY = 0;
			}
		} else if (moveY < 0) {
			moveY += 50;
			if (moveY > 0) {
				moveY = 0;
			}
		}
	}

	public final void knockDown() {
		// The fallen pose follows the facing and shifts the sprite toward the fall, using the same
		// frames as the dive.
		if (frames == framesLeft) {
			frameIndex = 48;
			posX -= widthPx >> 3;
		} else if (frames == framesRight) {
			frameIndex = 49;
			posX += widthPx >> 3;
		} else if (frames == framesUp) {
			frameIndex = 47;
			posY -= heightPx >> 2;
		} else if (frames == framesDown) {
			frameIndex = 46;
			posY += heightPx;
		} else if (frames == framesUpLeft) {
			frameIndex = 51;
			posX -= widthPx >> 3;
			posY -= heightPx >> 2;
		} else if (frames == framesUpRight) {
			frameIndex = 50;
			posX += widthPx >> 3;
			posY -= heightPx >> 2;
		} else if (frames == framesDownLeft) {
			frameIndex = 53;
			posX -= widthPx >> 2;
			posY += heightPx;
		} else if (frames == framesDownRight) {
			frameIndex = 52;
			posX += widthPx >> 2;
			posY += heightPx;
		}
		// Down for 20 frames, drawn raised by heightPx with boxSpacer compensating; updateDown
		// lowers it again.
		downTimer = 20;
		holdTimer = 0;
		boxSpacer = heightPx;
		posY -= heightPx;
	}

	private final void updateDown() {
		// The down phase counts 20 to 0; -1 to -10 is a get-up pause. downTimer stays nonzero
		// for 29 frames, and both updates skip all other logic meanwhile.
		downTimer--;
		// After 9 pause frames the actor turns to the ball and the flag returns to 0.
		if (downTimer == -10) {
			updateIdleFrame();
			downTimer = 0;
		} else if (downTimer == 0) {
			// End of the down phase: undoes knockDown's lift and starts the pause at -1.
			posY += heightPx;
			boxSpacer = 0;
			downTimer = -1;
			updateIdleFrame();
		}
	}

	public final void tryKick(int key) {
		// A true from applyDirection means the kick or pass key was taken, which restarts play in
		// state 0.
		if (side == 0) {
			if (applyDirection(key, 13, -1)) {
				screen.inPlay = true;
				screen.state = 0;
			}
		} else {
			if (applyDirection(key, 14, -1)) {
				screen.inPlay = true;
				screen.state = 0;
			}
		}
	}

	public final void updateCpuKick() {
		MainCanvas.clearKeys();
		// Scripted restart. Phases 0 to 40 face straight, diagonal, straight, the other diagonal
		// and straight toward the attacked end. At phase 50 the actor launches from the facing
		// step, with vy built on three times moveY.
		if (side == 0) {
			if (actionPhase == 0) {
				tryKick(2);
			} else if (actionPhase == 10) {
				tryKick(64);
			} else if (actionPhase == 20) {
				tryKick(2);
			} else if (actionPhase == 30) {
				tryKick(32);
			} else if (actionPhase == 40) {
				tryKick(2);
			}
		} else {
			if (actionPhase == 0) {
				tryKick(4);
			} else if (actionPhase == 10) {
				tryKick(128);
			} else if (actionPhase == 20) {
				tryKick(4);
			} else if (actionPhase == 30) {
				tryKick(256);
			} else if (actionPhase == 40) {
				tryKick(4);
			}
		}
		if (actionPhase == 50) {
			setMoveFromFacing();
			launchAt(MainCanvas.randomIndex(moveY + 1), (moveY << 1) + moveY + MainCanvas.randomIndex(moveY + 1));
			actionPhase = 0;
			screen.inPlay = true;
			screen.state = 0;
		}
		// The first pose of the current cycle is shown on every call, so the actor turns without
		// walking.
		frameIndex = frames[0];
		actionPhase++;
	}

	public final void updateCpuThrowIn() {
		MainCanvas.clearKeys();
		// Requires screen.holder. In the left half of maxX the routine dribbles toward
		// greater x, otherwise toward smaller x, then passes to screen.targets[side] at phase 50.
		if (screen.holder.posX < screen.maxX >> 1) {
			if (actionPhase == 0) {
				aimThrowIn(16);
			} else if (actionPhase == 10) {
				aimThrowIn(64);
			} else if (actionPhase == 20) {
				aimThrowIn(16);
			} else if (actionPhase == 30) {
				aimThrowIn(256);
			} else if (actionPhase == 40) {
				aimThrowIn(16);
			} else if (actionPhase == 50) {
				passTo(screen.targets[side], false);
				screen.state = 0;
				actionPhase = 0;
			}
		} else if (actionPhase == 0) {
			aimThrowIn(8);
		} else if (actionPhase == 10) {
			aimThrowIn(32);
		} else if (actionPhase == 20) {
			aimThrowIn(8);
		} else if (actionPhase == 30) {
			aimThrowIn(128);
		} else if (actionPhase == 40) {
			aimThrowIn(8);
		} else if (actionPhase == 50) {
			passTo(screen.targets[side], false);
			screen.state = 0;
			actionPhase = 0;
		}
		actionPhase++;
	}

	public final void aimThrowIn(int key) {
		// Holds the ball at the hands during a throw-in while the key picks the straight, upward
		// or downward throw. The throw's direction comes from the moveX and moveY set here.
		if (screen.holder.posX < screen.maxX >> 1) {
			// Any frame outside the three throw poses switches to the throw cycle and forces the
			// straight key, so the first call always starts straight.
			if (frameIndex < framesThrowRight[0] || frameIndex > framesThrowRight[2]) {
				frames = framesThrowRight;
				key = 16;
			}
			switch (key) {
			case 16:
				frameIndex = framesThrowRight[0];
				ball.posX = posX;
				// The ball sits one unit below the sprite's top, or three units below for the
				// downward pose.
				ball.posZ = -(heightPx - 256);
				ball.posY = posY + 1;
				turnCounter = 0;
				moveX = runSpeed;
				moveY = 0;
				screen.targetY = middleY();
				break;
	
			case 64:
				frameIndex = framesThrowRight[1];
				ball.posX = posX;
				ball.posY = posY + 1;
				ball.posZ = -(heightPx - 256);
				turnCounter = 0;
				moveX = diagonalRunSpeed;
				moveY = -diagonalRunSpeed;
				screen.targetY = middleY() - (42 << 8);
				break;
	
			case 256:
				frameIndex = framesThrowRight[2];
				ball.posX = posX;
				ball.posY = posY + 1;
				ball.posZ = -(heightPx - 768);
				turnCounter = 0;
				moveX = diagonalRunSpeed;
				moveY = diagonalRunSpeed;
				screen.targetY = middleY() + (42 << 8);
				break;
	
			default:
				break;
			}
		} else {
			if (frameIndex < framesThrowLeft[0] || frameIndex > framesThrowLeft[2]) {
				frames = framesThrowLeft;
				key = 8;
			}
			switch (key) {
			case 8:
				frameIndex = framesThrowLeft[0];
				moveX = -runSpeed;
				ball.posX = posX;
				ball.posZ = -(heightPx - 256);
				ball.posY = posY + 1;
				turnCounter = 0;
				moveX = -runSpeed;
				moveY = 0;
				screen.targetY = middleY();
				break;
	
			case 32:
				frameIndex = framesThrowLeft[1];
				ball.posX = posX;
				ball.posY = posY + 1;
				ball.posZ = -(heightPx - 256);
				turnCounter = 0;
				moveX = -diagonalRunSpeed;
				moveY = -diagonalRunSpeed;
				screen.targetY = middleY() - (42 << 8);
				break;
	
			case 128:
				frameIndex = framesThrowLeft[2];
				ball.posX = posX;
				ball.posY = posY + 1;
				ball.posZ = -(heightPx - 768);
				turnCounter = 0;
				moveX = -diagonalRunSpeed;
				moveY = diagonalRunSpeed;
				screen.targetY = middleY() + (42 << 8);
				break;
	
			default:
				break;
			}
		}
		if (key != 0) {
			screen.scrollStep = 0;
		}
		// Each direction case resets turnCounter to 0 before this increment. With no matching key
		// it runs 1 to 8 and back to 0, nudging the ball one unit forward at 0 and back at 4 as a
		// wobble.
		turnCounter++;
		if (turnCounter > 8) {
			turnCounter = 0;
		}
		if (turnCounter == 0) {
			ball.posX += 256;
			if (frameIndex == framesThrowRight[1] || frameIndex == framesThrowLeft[2]) {
				ball.posY -= 256;
			} else if (frameIndex == framesThrowRight[2] || frameIndex == framesThrowLeft[1]) {
				ball.posY += 256;
			}
		} else if (turnCounter == 4) {
			ball.posX -= 256;
			if (frameIndex == framesThrowRight[1] || frameIndex == framesThrowLeft[2]) {
				ball.posY += 256;
			} else if (frameIndex == framesThrowRight[2] || frameIndex == framesThrowLeft[1]) {
				ball.posY -= 256;
			}
		}
		// The kick key throws at twice the set step, and the pass key sends a non-auto pass chosen
		// by facing. Both set ball.stunTimer to 5.
		if (MainCanvas.pollKey(1024)) {
			ball.stunTimer = 5;
			kick(moveX << 1, moveY << 1);
			screen.state = 0;
			return;
		}
		if (MainCanvas.pollKey(512)) {
			ball.stunTimer = 5;
			passTo(null, false);
			screen.state = 0;
		}
	}

	private final void moveBy(int x, int y) {
		// After moving, claimBall may push the ball. A change of heading while holding snaps the
		// ball to the feet, and hitCooldown 3 marks the recent movement a tackle needs.
		posX += x;
		posY += y;
		claimBall(x, y);
		if (holdTimer != 0 && (x != this.moveX || y != this.moveY)) {
			ball.posX = posX;
			ball.posY = posY;
			screen.scrollStep = 1;
			screen.holderTurnTimer = 2;
		}
		this.moveX = x;
		this.moveY = y;
		hitCooldown = 3;
	}

	public final boolean stepTo(int x, int y) {
		lastX = posX;
		lastY = posY;
		// A false from moveToward is taken as arrival: the position snaps to (x, y) and frame 2 is
		// shown. While walking, raw frames 0 and 1 alternate every fourth call instead of a facing
		// cycle.
		if (moveToward(runSpeed, x, y)) {
			turnCounter--;
			if (turnCounter < 0) {
				turnCounter = 3;
				animStep++;
				if (animStep == 2) {
					animStep = 0;
				}
				frameIndex = animStep;
			}
			return false;
		}
		posX = x;
		posY = y;
		frameIndex = 2;
		return true;
	}

	public final boolean glideTo(int x, int y, int speed) {
		if (sentOff) {
			return true;
		}
		lastX = posX;
		lastY = posY;
		// A knocked-down actor goes straight into the get-up pause with boxSpacer cleared.
		if (downTimer != 0) {
			boxSpacer = 0;
			downTimer = -1;
		}
		// Cancels any tackle, dive or hop so the scripted move is not fought by them. Returns true
		// on arrival, and at once for an actor sent off.
		if (tackling || diving || velZ != 0) {
			resetMotion();
			posZ = 0;
			velZ = 0;
			diving = false;
			stunFrames = 0;
			tackling = false;
			boxSpacer = 0;
			resetMotion();
		}
		if (moveToward(speed, x, y)) {
			// turnCounter is decremented here as well, so the walk animates even when updateState
			// is not running.
			turnCounter--;
			updateFacing();
			return false;
		}
		posX = x;
		posY = y;
		updateIdleFrame();
		return true;
	}

	public final boolean returnHome() {
		// Returns true on arrival, and at once for kind 0, moving at 1.5 times runSpeed.
		// screen.passer is read, so a passer must be set.
		if (kind == 0) {
			return true;
		}
		if (side == screen.passer.side) {
			return glideTo(pivotX, anchorY, runSpeed + (runSpeed >> 1));
		}
		return glideTo(homeX, homeY, runSpeed + (runSpeed >> 1));
	}

	public final boolean takeFreeKickPosition() {
		if (kind == 0) {
			return true;
		}
		// Dropping idleTimer lets updateIdleFrame turn the actor to the ball as soon as it
		// arrives.
		if (idleTimer > 0) {
			idleTimer = 0;
		}
		int offsetY = 0;
		int ballX = ball.posX;
		int ballY;
		if (side == 0) {
			// The wall line lies one sixteenth plus one thirty-second of the height from the ball
			// toward the defended goal. It is clamped a sixteenth inside the end line, or at
			// topEdge for side 1.
			ballY = ball.posY + ((MatchScreen.sixteenthH + MatchScreen.thirtySecondH) << 8);
			int limit = MatchScreen.fieldTop + MatchScreen.innerH - MatchScreen.sixteenthH << 8;
			if (ballY > limit) {
				ballY = limit;
			}
		} else if ((ballY = ball.posY - ((MatchScreen.sixteenthH + MatchScreen.thirtySecondH) << 8)) < screen.topEdge) {
			ballY = screen.topEdge;
		}
		// With the ball wide of the goal mouth, the wall shifts toward the goal centre and each
		// member steps offsetY further in y. Inside the mouth offsetY stays 0 and the wall stands
		// square.
		if (ball.posX < screen.topGoal.posX - screen.topGoal.halfWidth) {//ボールが左にある時
			ballX = ball.posX + widthPx;
			if (side == 0) {
				offsetY = -halfHeight;
			} else {
				offsetY = halfHeight;
			}
		} else if (ball.posX > screen.topGoal.posX + screen.topGoal.halfWidth) {//ボールが右にある時
			ballX = ball.posX - halfWidth;
			if (side == 0) {
				offsetY = halfHeight;
			} else {
				offsetY = -halfHeight;
			}
		}
		// Requires screen.holder. On the side without the ball, kinds 1 to 4 go home, 5 to
		// 8 line up beside the ball at twice runSpeed, and the rest keep the zone centre.
		if (side != screen.holder.side) {
			if (kind == 1 || kind == 4 || kind == 2 || kind == 3) {
				return glideTo(homeX, homeY, runSpeed + (runSpeed >> 1));
			}
			// Kinds 5 to 8 stand half a width apart, from ballX - 2 * halfWidth to ballX +
			// halfWidth, each a further offsetY along y, forming a slanted wall.
			if (kind == 5) {
				return glideTo(ballX - (halfWidth << 1), ballY, runSpeed << 1);
			}
			if (kind == 6) {
				return glideTo(ballX - halfWidth, ballY + offsetY, runSpeed << 1);
			}
			if (kind == 7) {
				return glideTo(ballX, ballY + offsetY * 2, runSpeed << 1);
			}
			if (kind == 8) {
				return glideTo(ballX + halfWidth, ballY + offsetY * 3, runSpeed << 1);
			}
			return glideTo(zoneCenterX, zoneCenterY, runSpeed << 1);
		}
		// On the side taking the kick, kinds 6 to 8 go to pivotX and anchorY, and everyone else
		// goes to the zone centre.
		if (kind == 6 || kind == 7 || kind == 8) {
			return glideTo(pivotX, anchorY, runSpeed + (runSpeed >> 1));
		}
		return glideTo(zoneCenterX, zoneCenterY, runSpeed << 1);
	}

	public final void positionForThrowIn() {
		int targetX = 0;
		int targetY = 0;
		// This side's target goes a quarter width from the holder toward the field's middle. It
		// stands ahead of the holder when its side throws, and slightly toward its own goal
		// otherwise. Everyone else moves a quarter of the way from the zone centre toward the
		// holder.
		if (this != screen.targets[side]) {
			// The shift binds after the subtraction: a zoneCenterY of 8000 with the holder at 4000
			// gives 8000 - 1000 = 7000.
			targetY = zoneCenterY - (zoneCenterY - screen.holder.posY >> 2);
			targetX = zoneCenterX - (zoneCenterX - screen.holder.posX >> 2);
		} else {
			if (ball.posX < screen.innerW8 >> 1) {
				targetX = screen.holder.posX + (MatchScreen.quarterW << 8);
			} else {
				targetX = screen.holder.posX - (MatchScreen.quarterW << 8);
			}
			if (side == screen.holder.side) {
				if (side == 0) {
					targetY = screen.holder.posY - (MatchScreen.sixteenthH << 8);
				} else {
					targetY = screen.holder.posY + (MatchScreen.sixteenthH << 8);
				}
			} else {
				if (side == 0) {
					targetY = screen.holder.posY + (MatchScreen.thirtySecondH << 8);
				} else {
					targetY = screen.holder.posY - (MatchScreen.thirtySecondH << 8);
				}
			}
		}
		// The target is clamped between topEdge and bottomEdge before moving.
		if (targetY > screen.bottomEdge) {
			targetY = screen.bottomEdge;
		} else if (targetY < screen.topEdge) {
			targetY = screen.topEdge;
		}
		glideTo(targetX, targetY, runSpeed + (runSpeed >> 1));
	}

	private final void updateGuard() {
		// Positioning runs unless the ball was just claimed. claimBall is not even tried when
		// this side is not screen.team and a teammate already holds the ball.
		if (side != screen.team && screen.holder != null && screen.holder.side == side
				|| !claimBall(0, 0)) {
			// Line holding. When the actor is past the opposing last defender in y, and a holder
			// exists who is an opponent or is not past that line, the actor moves in y only back
			// to the defender's line, or waits while blockTimer runs.
			if (screen.state != 14 && screen.holder != null
					&& (screen.holder.side != side
					|| (side != 0 || screen.holder.posY >= screen.lastDefenders[1].posY)
					&& (side != 1 || screen.holder.posY <= screen.lastDefenders[0].posY))
					&& (screen.holder != this && side == 0 && posY < screen.lastDefenders[1].posY
					|| side == 1 && posY > screen.lastDefenders[0].posY)) {
				if (blockTimer == 0) {
					if (moveToward(runSpeed, posX, screen.lastDefenders[side ^ 1].posY)) {
						updateFacing();
						return;
					}
					updateIdleFrame();
				}
				return;
			}
			// Actors on the side other than screen.team also try to tackle a nearby opposing
			// carrier.
			if (side != screen.team && tryIntercept()) {
				return;
			}
			boolean near;
			// With the ball outside its zone, the actor tracks it from the zone. The exceptions
			// are this side's receiver, and its target while the side lacks the ball: those chase
			// the ball and, on reaching it, become the selected player.
			if (!(near = overlapsBox(ball))) {
				if (screen.receivers[side] != this
						&& (screen.targets[side] != this
						|| screen.holder != null && screen.holder.side == side)) {
					if (blockTimer == 0) {
						int targetY;
						int speed;
						// When the ball is within the zone's y range, the actor follows its y at
						// 1.5 times runSpeed. Otherwise it drifts a quarter of the way from the
						// zone centre toward it. x always drifts a quarter: a zone centre of 8000
						// and a ball at 4000 give 7000.
						if (ball.posY > zoneY && ball.posY < zoneBottom) {
							targetY = ball.posY;
							speed = runSpeed + (runSpeed >> 1);
						} else {
							targetY = zoneCenterY - (zoneCenterY - ball.posY >> 2);
							speed = runSpeed;
						}
						int targetX = zoneCenterX - (zoneCenterX - ball.posX >> 2);
						if (moveToward(speed, targetX, targetY)) {
							updateFacing();
							return;
						}
						updateIdleFrame();
						return;
					}
					updateIdleFrame();
					return;
				}
				// A loose ball is chased at 1.5 times runSpeed and a held one at runSpeed.
				if (moveToward(screen.holder == null ? runSpeed + (runSpeed >> 1) : runSpeed,
						ball.posX, ball.middleY())) {
					updateFacing();
					return;
				}
				updateIdleFrame();
				screen.receivers[side] = null;
				screen.selectPlayer(this);
				return;
			}
			if (near) {
				// Ball in the zone with the team in possession: keep the supporting position
				// instead of crowding the carrier.
				if (screen.holder != null && screen.holder.side == side) {
					int targetY;
					int speed;
					if (ball.posY > zoneY && ball.posY < zoneBottom) {
						targetY = ball.posY;
						speed = runSpeed + (runSpeed >> 1);
					} else {
						targetY = zoneCenterY - (zoneCenterY - ball.posY >> 2);
						speed = runSpeed;
					}
					int targetX = zoneCenterX - (zoneCenterX - ball.posX >> 2);
					if (moveToward(speed, targetX, targetY)) {
						updateFacing();
						return;
					}
					updateIdleFrame();
					return;
				}
				if (screen.receivers[side] == this || screen.targets[side] == this) {
					if (moveToward(screen.holder == null ? runSpeed + (runSpeed >> 1) : runSpeed,
							ball.posX, ball.middleY())) {
						updateFacing();
						return;
					}
					updateIdleFrame();
					screen.receivers[side] = null;
					screen.selectPlayer(this);
					return;
				}
				// Otherwise move to the zone centre in x while drifting with the ball in y.
				if (blockTimer == 0) {
					int targetY = zoneCenterY - (zoneCenterY - ball.posY >> 2);
					if (moveToward(runSpeed, zoneCenterX, targetY)) {
						updateFacing();
						return;
					}
					updateIdleFrame();
					return;
				}
				updateIdleFrame();
			}
			return;
		}
		// Ball claimed: clear the receiver and try to become the selected player. If selection
		// fails, the hold is undone.
		screen.receivers[side] = null;
		if (!screen.selectPlayer(this)) {
			screen.holder = null;
			holdTimer = 0;
		}
	}

	private final void releaseBall() {
		// On the last crouch frame the ball is raised 2 units and the keeper is placed one unit
		// behind it on its own goal's side. The keeper kick then starts with 15.
		if (fallTimer > 0) {
			fallTimer--;
		}
		if (fallTimer == 0) {
			ball.posZ = -(2 << 8);
			if (side == 0) {
				posY = ball.posY + 1;
			} else {
				posY = ball.posY - 1;
			}
			posX = ball.posX;
			screen.startKeeperKick(this, 15);
		}
	}

	/**
	 * Dive. A positive saveTimer is the approach to the predicted point at twice runSpeed. -1
	 * advances to the landing frame, -2 to -9 wait, and -10 ends the dive.
	 */
	private final void updateSave() {
		if (saveTimer > 0) {
			saveTimer--;
		} else if (saveTimer == -1) {
			frameIndex++;
			saveTimer = -2;
			return;
		} else if (saveTimer < -1) {
			saveTimer--;
			if (saveTimer > -10) {
				return;
			}
			saveTimer = 0;
			return;
		}
		// Approach at twice runSpeed. A touch bounces the ball back at half its y speed, reverses
		// its height speed, and puts it one unit off the keeper on the side of the keeper's y
		// velocity.
		moveToward(runSpeed << 1, saveX, saveY);
		if (overlaps(ball)) {
			if (screen.state == 14) {
				screen.resetDrill();
				return;
			}
			GameCanvas.playSound(4);
			ball.velY = -(ball.velY >> 1);
			if (velY > 0) {
				ball.posY = posY + 1;
			} else {
				ball.posY = posY - 1;
			}
			ball.velZ = -ball.velZ;
			saveTimer = -1;
			screen.passer = this;
			screen.holder = null;
		}
	}

	public final void tryGrabAction(int mode) {
		// One frame of a keeper save chosen by mode: 0 tries to catch, while 1 and 2 play the two
		// grab poses. The first branch handles a catch or a parry, the second keeps the keeper
		// with a ball in the goal mouth, and the third runs recovery until velX and velZ are both
		// 0.
		if (saveTimer == 0) {
			if (mode == 0 && tryGrab()) {
				if (velZ == 0) {
					velZ = -1;
				}
				posX = ball.posX;
				saveTimer = -1;
				return;
			}
			if (overlaps(ball)) {
				ball.velY = -(ball.velY >> 1);
				if (velY > 0) {
					ball.posY = posY + 1;
				} else {
					ball.posY = posY - 1;
				}
				ball.velZ = -ball.velZ;
				frameIndex++;
				saveTimer = -1;
				// After a parry the keeper is pushed at the ball's x speed, negative for mode 1
				// and positive otherwise.
				velX = mode == 1 ? -Math.abs(ball.velX) : Math.abs(ball.velX);
				return;
			}
		}
		// Goal-mouth phase: the ball is within halfWidth of the goal centre and short of the goal
		// line on this keeper's side.
		if (saveTimer == 0
				&& ball.posX > screen.topGoal.posX - screen.topGoal.halfWidth
				&& ball.posX < screen.topGoal.posX + screen.topGoal.halfWidth
				&& (side == 0 && ball.posY < screen.bottomGoal.posY || side == 1 && ball.posY > screen.topGoal.posY)) {
			if (mode != 0 && ball.velX != 0) {
				int i = mode == 1 ? 2 : 0;
				frames = side == 0 ? framesGrabLeft : framesGrabRight;
				frameIndex = frames[i];
			}
			// Modes 1 and 2 move by the ball's x speed, in the direction the mode sets. posZ
			// follows ball.velZ while the ball stays above the keeper and the keeper stays below
			// the goal top.
			if (mode != 0) {
				if (mode == 1) {
					if (ball.velX < 0) {
						posX += ball.velX;
					} else {
						posX -= ball.velX;
					}
				} else if (ball.velX > 0) {
					posX += ball.velX;
				} else {
					posX -= ball.velX;
				}
				if (posZ - halfHeight > ball.posZ
						&& posZ - heightPx > screen.topGoal.getTop()) {
					posZ += ball.velZ;
					return;
				}
			} else if (Math.abs(ball.posX - screen.topGoal.posX) < halfWidth) {
				posX += ball.velX;
				if (Math.abs(ball.velX) < 64
						&& posZ - halfHeight > ball.posZ
						&& posZ - heightPx > screen.topGoal.getTop()) {
					posZ += ball.velZ;
					return;
				}
			}
		} else {
			// Recovery starts here: the first entry sets the push, moves to the next pose and sets
			// saveTimer to -1, so this part runs once.
			if (saveTimer != -1) {
				if (mode == 1) {
					velX = ball.velX;
				} else if (mode == 2) {
					velX = -ball.velX;
				}
				saveTimer = -1;
				frameIndex++;
			}
			if (posZ != 0) {
				posZ -= velZ;
				velZ -= 400;
				if (posZ > 0) {
					posZ = 0;
					velZ = 0;
				}
			}
			if (velX != 0) {
				posX += velX;
				// velX halves each frame: 100 gives 50, 25, 12, 6, 3, 1, 0. -100 gives -50, -25,
				// -13, -7, -4, -2, -1, and the shift would hold -1 forever, hence the reset to 0.
				velX = velX >> 1;
				if (velX == -1) {
					velX = 0;
				}
			}
			// Once at rest the save ends. State 8 returns to 0, and other states get countdown 2.
			if (velX == 0 && velZ == 0) {
				saveTimer = 0;
				screen.scrollStep = 0;
				if (screen.state == 8) {
					screen.state = 0;
					return;
				}
				screen.countdown = 2;
			}
		}
	}

	private final void updateChaseBall() {
		boolean near = overlapsBox(ball);
		int oldX = posX;
		int oldY = posY;
		if (near && tryGrab()) {
			return;
		}
		// overlapsBox(this) tests the keeper's own position against its zone; outside it the
		// keeper walks back to the zone centre.
		if (!overlapsBox(this)) {
			moveToward(runSpeed, zoneCenterX, zoneCenterY);
		} else if (near && screen.holder == null && ball.posZ >> 8 == 0) {
			// Reached only when (ball.posZ >> 8) == 0, since the shift binds before ==. That
			// holds for posZ 0 to 255 only, and only when nobody holds the ball.
			moveToward(runSpeed + (runSpeed >> 1), ball.posX, ball.middleY());
		} else {
			// Prediction 8 frames ahead, so a velX of 100 puts saveX 800 beyond the ball.
			saveX = ball.posX + (ball.velX << 3);
			saveY = ball.posY + (ball.velY << 3);
			int speed = runSpeed << 1;
			int dist = Math.abs(saveX - posX);
			// The keeper dives only at a ball last touched by the other side, with the predicted
			// point between 2 and 8 double steps away in x and within one in y. For runSpeed 256
			// that is 1024 to 4096 in x and under 512 in y.
			if (screen.passer.side != side
					&& dist > (speed << 1) && dist < (speed << 3)
					&& Math.abs(saveY - posY) < speed) {
				saveTimer = 8;
				if (-ball.posZ > halfHeight
						&& posZ == 0 && ball.velZ < 0) {
					velZ = 1000;
				}
				// The grab pose faces the dive: index 0 when the point is at greater x, 2
				// otherwise.
				frames = side == 0 ? framesGrabLeft : framesGrabRight;
				frameIndex = frames[saveX > posX ? 0 : 2];
				return;
			}
			int ballDir = zoneCenterX - ball.posX;
			// A jump of 1000 starts when the ball is above the keeper's height and its y gap is
			// under four ball steps.
			if (posZ == 0 && -ball.posZ > heightPx
					&& Math.abs(ball.posY - posY) < Math.abs(ball.velY << 2)) {
				velZ = 1000;
			}
			int guardX;
			// For a loose ball the keeper stands where the ball will be in 2 frames. For a held
			// ball it stands halfway from the zone centre toward the ball. Both are clamped to the
			// goal mouth.
			if (screen.holder == null) {
				guardX = ball.posX + (ball.velX << 1);
			} else {
				guardX = zoneCenterX - (ballDir >> 1);
			}
			if (guardX < screen.topGoal.posX - screen.topGoal.halfWidth) {
				guardX = screen.topGoal.posX - screen.topGoal.halfWidth;
			}
			if (guardX > screen.topGoal.posX + screen.topGoal.halfWidth) {
				guardX = screen.topGoal.posX + screen.topGoal.halfWidth;
			}
			// The guard line lies a quarter of the height in from the zone edge at the goal.
			if (side == 0) {
				moveToward(runSpeed, guardX, zoneBottom - (heightPx >> 2));
			} else {
				moveToward(runSpeed, guardX, zoneY + (heightPx >> 2));
			}
		}
		// An airborne keeper shows the straight pose toward the field, and a keeper that did not
		// move turns to the ball.
		if (posZ != 0) {
			frames = side == 0 ? framesUp : framesDown;
			frameIndex = frames[0];
		} else if (oldX == posX && oldY == posY) {
			updateIdleFrame();
		} else {
			updateFacing();
		}
	}

	private final boolean tryGrab() {
		// Returns true whenever the keeper touches the ball, even out of reach in height, so the
		// caller stops chasing this frame.
		if (overlaps(ball)) {
			if (screen.state == 14) {
				screen.resetDrill();
				return true;
			}
			// The ball is reachable when its height is at most heightPx above the keeper's own
			// height.
			if (-ball.posZ <= heightPx - posZ) {
				ball.velX = 0;
				ball.velY = 0;
				// A ball from the keeper's own side is not caught. On the ground it is cleared at
				// once by pushing the kick key into tryKick; otherwise it is left stopped in x and
				// y.
				if (screen.passer != null && screen.passer.side == side) {
					if (posZ == 0 && ball.posZ == 0) {
						ball.velZ = 0;
						posX = ball.posX;
						if (side == 0) {
							posY = ball.posY + 1;
						} else {
							posY = ball.posY - 1;
						}
						MainCanvas.pushKey(1024);
						tryKick(side == 0 ? 2 : 4);
					} else {
						ball.velY = -ball.velY;
					}
					return true;
				}
				// Restart point: the zone centre's x, and a quarter height in from the zone edge
				// at the goal.
				ball.restartX = zoneCenterX;
				if (side == 0) {
					ball.restartY = zoneBottom - (heightPx >> 2);
				} else {
					ball.restartY = zoneY
							+ (heightPx >> 2);
				}
				// A high ball is played at once through releaseBall; a low one is held crouching for
				// 10 frames first.
				if (-ball.posZ > (halfHeight >> 1) - posZ) {
					releaseBall();
				} else {
					posX = ball.posX;
					if (side == 0) {
						posY = ball.posY + 1;
					} else {
						posY = ball.posY - 1;
					}
					fallTimer = 10;
					frameIndex = side == 1 ? 30 : 31;
				}
				if (screen.state != 14) {
					// The catch stops play and sets steerTimer to -20. The keeper becomes holder
					// except in state 10, where the holder is left as it was.
					ball.steerTimer = -20;
					screen.inPlay = false;
					if (screen.state != 10) {
						screen.holder = this;
					}
					screen.passer = this;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * シュート
	 * */
	private final void kick(int moveX, int moveY) {
		int spin;
		// Releases possession for this side and records the kicker. screen.team's side kicks with
		// spin 12 and the other side with 0.
		holdTimer = 0;
		screen.holder = null;
		screen.activePlayers[side] = null;
		screen.receivers[side] = null;
		screen.lastTouch = this;
		screen.passer = this;
		spin = screen.team == side ? 12 : 0;
		boolean bl = false;
		boolean bl2 = false;
		if (side == 0) {
			bl = frames == framesUp || frames == framesUpLeft
					|| frames == framesUpRight;
			// The shift binds after the addition: (fieldTop + quarterH) << 8. Inside that quarter
			// and facing the goal, the kick uses the lower lift 843 and a different sound.
			bl2 = posY < MatchScreen.fieldTop
					+ MatchScreen.quarterH << 8;
		} else {
			bl = frames == framesDown
					|| frames == framesDownLeft
					|| frames == framesDownRight;
			bl2 = posY > MatchScreen.fieldTop
					+ MatchScreen.innerH
					- MatchScreen.quarterH << 8;
		}
		if (bl && bl2) {
			ball.launch(moveX, moveY, -843, spin, 10);
			GameCanvas.playSound(3);
			return;
		}
		ball.launch(moveX, moveY, -1124, spin, 10);
		GameCanvas.playSound(6);
	}

	public final void shootAt(int hx, int hy, int deepen) {
		int angle;
		holdTimer = 0;
		screen.holder = null;
		screen.activePlayers[side] = null;
		screen.receivers[side] = null;
		screen.lastTouch = this;
		screen.passer = this;
		// angleBetween gives the bearing of the ball seen from the aim point, so the velocity
		// below points the other way, toward the aim.
		angle = angleBetween(hx, hy, ball.posX, ball.posY);
		// The direction is measured from the ball to the aim point. An aim at greater x gives 270,
		// sinOf -127 and vx +1270. An aim straight at greater y gives 0 and vy +1270. Shot
		// speeds are ten times the table value.
		int vx = -((sinOf(angle) << 1) * 5);
		int vy = (cosOf(angle) << 1) * 5;
		GameCanvas.playSound(6);
		ball.launch(vx, vy, -deepen, -20, 10);
	}

	public final void launchAt(int vx, int vy) {
		// Releases the ball like shootAt, but with the velocity given directly and the higher lift
		// 1124.
		holdTimer = 0;
		screen.holder = null;
		screen.activePlayers[side] = null;
		screen.receivers[side] = null;
		screen.lastTouch = this;
		screen.passer = this;
		GameCanvas.playSound(6);
		ball.launch(vx, vy, -1124, -20, 10);
	}

	/**
	 * @brief パス
	 * pass - 味方メンバー
	 * */
	public final void passTo(Actor pass, boolean auto) {
		int vx;
		int vy;
		// The passer stands still for 10 frames. With no receiver given, one is picked by facing.
		// Auto passes go along the ground, with posZ and velZ cleared after launch.
		retreatTimer = 10;
		holdTimer = 0;
		screen.holder = null;
		screen.activePlayers[side] = null;
		screen.receivers[side] = null;
		screen.passer = this;
		if (side == 0) {
			screen.cooldownHome = 0;
		} else {
			screen.cooldownAway = 0;
		}
		if (pass == null) {
			// With no receiver in the facing cone, the ball goes at three times the facing step.
			pass = findNearestTarget();
		}
		if (pass == null) {
			vx = (moveX << 1) + moveX;
			vy = (moveY << 1) + moveY;
		} else {
			int angle = angleBetween(pass.posX, pass.posY, ball.posX,
					ball.posY);
			// Passes travel at 12 times the table value against 10 for shots, so 127 gives 1524.
			vx = -((sinOf(angle) << 1) * 6);
			vy = (cosOf(angle) << 1) * 6;
			screen.receivers[side] = pass;
		}
		GameCanvas.playSound(7);
		if (auto) {
			ball.launch(vx, vy, 0, -20, 0);
			ball.posZ = 0;
			ball.velZ = 0;
		} else {
			// A non-auto pass hands launch +256 as its third argument, where kicks hand it -843 or
			// -1124.
			ball.launch(vx, vy, 256, -20, 0);
		}
	}

	private final Actor findNearestTarget() {
		// Nearest upright teammate, slot 0 included, within halfW units by |dx| + |dy|, whose
		// bearing lies strictly within 60 degrees either side of the facing.
		int bestDist = MatchScreen.halfW << 8;
		Actor best = null;
		int start = side * 11;
		int end = start + 11;
		int ang = 0;
		Actor pl;
		int n = 0;
		int dx = 0;
		// 向きの角度
		if (frames == framesUp) {
			// framesUp, facing smaller y, is 0 on angleBetween's scale.
			ang = 0;
		} else if (frames == framesDown) {
			ang = 180;
		} else if (frames == framesLeft) {
			ang = 270;
		} else if (frames == framesRight) {
			ang = 90;
		} else if (frames == framesUpLeft) {
			ang = 315;
		} else if (frames == framesUpRight) {
			ang = 45;
		} else if (frames == framesDownLeft) {
			ang = 225;
		} else if (frames == framesDownRight) {
			ang = 135;
		}
		// The cone test adds 420 (360 + 60) so the remainder stays positive. Facing 0 with a
		// bearing of 50 gives 110 - 60 = 50 and is accepted. A bearing of 70 gives 70 and one of
		// 300 gives exactly 60, and both are rejected.
		for (n = start; n < end; n++) {
			if ((pl = screen.players[n]) != this
					&& (dx = Math.abs(posX - pl.posX)
							+ Math.abs(posY - pl.posY)) < bestDist
					&& pl.downTimer == 0
					&& Math.abs((angleBetween(posX, posY, pl.posX, pl.posY)
							- ang + 420) % 360 - 60) < 60) {
				bestDist = dx;
				best = screen.players[n];
			}
		}
		return best;
	}

	private final Actor findNearestAhead(int dx, int dy) {
		// Nearest upright teammate within halfW by |dx| + |dy| that lies ahead on any axis the
		// carrier moves along. The carrier itself is never strictly ahead, and a zero step finds
		// nobody.
		Actor actor = null;
		int bestDist = MatchScreen.halfW << 8;
		int start = side * 11;
		int end = start + 11;
		for (int n = start; n < end; n++) {
			Actor other = screen.players[n];
			int dist;
			if ((dist = Math.abs(posX - other.posX)
					+ Math.abs(posY - other.posY)) < bestDist
					&& other.downTimer == 0
					&& ((dy < 0 && other.posY < posY) || (dy > 0 && other.posY > posY)
							|| (dx < 0 && other.posX < posX) || (dx > 0 && other.posX > posX))) {
				bestDist = dist;
				actor = screen.players[n];
			}
		}
		return actor;
	}

	private final boolean claimBall(int x, int y) {
		// Takes the ball when it is loose or held by a teammate, touched, and its invulnTimer is
		// 0. The ball is pushed at 1.5 times the step, so 200 gives 300. On the ground this
		// becomes a 5-frame hold; in the air only the touch is recorded and any holder is cleared.
		if ((screen.holder == null || screen.holder.side == side) && overlaps(ball)
				&& ball.invulnTimer == 0) {
			ball.velX = (x >> 1) + x;
			ball.velY = (y >> 1) + y;
			if (ball.posZ == 0) {
				screen.holder = this;
				holdTimer = 5;
			} else {
				screen.holder = null;
				holdTimer = 0;
			}
			screen.passer = this;
			return true;
		}
		return false;
	}

	private final void setMoveFromFacing() {
		// Turns the facing into a one-frame step: stepSpeed straight or diagonalStepSpeed on the
		// diagonals. The grab and throw tables leave moveX and moveY unchanged.
		if (frames == framesLeft) {
			moveX = -stepSpeed;
			moveY = 0;
			return;
		}
		if (frames == framesRight) {
			moveX = stepSpeed;
			moveY = 0;
			return;
		}
		if (frames == framesUp) {
			moveX = 0;
			moveY = -stepSpeed;
			return;
		}
		if (frames == framesDown) {
			moveX = 0;
			moveY = stepSpeed;
			return;
		}
		if (frames == framesUpLeft) {
			moveX = -diagonalStepSpeed;
			moveY = -diagonalStepSpeed;
			return;
		}
		if (frames == framesUpRight) {
			moveX = diagonalStepSpeed;
			moveY = -diagonalStepSpeed;
			return;
		}
		if (frames == framesDownLeft) {
			moveX = -diagonalStepSpeed;
			moveY = diagonalStepSpeed;
			return;
		}
		if (frames == framesDownRight) {
			moveX = diagonalStepSpeed;
			moveY = diagonalStepSpeed;
		}
	}

	public final void updateFacing() {
		int dir = 0;
		// dir adds 4 for a move to smaller x, 8 for greater x, 2 for greater y and 1 for smaller
		// y, and 0 keeps the current cycle. Moving to smaller x and smaller y gives 5, which is
		// framesUpLeft.
		if (posX < lastX) {
			dir = 4;
		} else if (posX > lastX) {
			dir = 8;
		}
		if (posY > lastY) {
			dir |= 2;
		} else if (posY < lastY) {
			dir |= 1;
		}
		switch (dir) {
		case 1:
			frames = framesUp;
			break;
		case 2:
			frames = framesDown;
			break;
		case 4:
			frames = framesLeft;
			break;
		case 5:
			frames = framesUpLeft;
			break;
		case 6:
			frames = framesDownLeft;
			break;
		case 8:
			frames = framesRight;
			break;
		case 9:
			frames = framesUpRight;
			break;
		case 10:
			frames = framesDownRight;
			break;
		default:
			break;
		}
		// The animation steps only when turnCounter has run out; a stationary actor then shows the
		// cycle's first pose.
		if (turnCounter < 0) {
			if (lastX == posX && lastY == posY) {
				frameIndex = frames[0];
				return;
			}
			turnCounter = 3;
			idleTimer = 5;
			if (++animStep >= frames.length) {
				animStep = 0;
			}
			frameIndex = frames[animStep];
		}
	}

	public final void faceToward(int x, int y) {
		int angle = angleBetween(posX, posY, x, y);
		// Shifting by 23 centres each 45-degree sector on its facing. An angle of 10 becomes 347
		// and picks framesUp, which therefore covers 338 through 22.
		angle -= 23;
		if (angle < 0) {
			angle += 360;
		}
		if (angle < 45) {
			frames = framesUpRight;
		} else if (angle < 90) {
			frames = framesRight;
		} else if (angle < 135) {
			frames = framesDownRight;
		} else if (angle < 180) {
			frames = framesDown;
		} else if (angle < 225) {
			frames = framesDownLeft;
		} else if (angle < 270) {
			frames = framesLeft;
		} else if (angle < 315) {
			frames = framesUpLeft;
		} else if (angle < 360) {
			frames = framesUp;
		}
		frameIndex = frames[0];
	}

	private final void updateIdleFrame() {
		// Shows a cycle's first pose. Once idleTimer is negative, the cycle is chosen to face the
		// ball, using the same sectors as faceToward.
		idleTimer--;
		int angle;
		if (idleTimer < 0) {
			angle = angleBetween(posX, posY, ball.posX, ball.posY);
			angle -= 23;
			if (angle < 0) {
				angle += 360;
			}
			if (angle < 45) {
				frames = framesUpRight;
			} else if (angle < 90) {
				frames = framesRight;
			} else if (angle < 135) {
				frames = framesDownRight;
			} else if (angle < 180) {
				frames = framesDown;
			} else if (angle < 225) {
				frames = framesDownLeft;
			} else if (angle < 270) {
				frames = framesLeft;
			} else if (angle < 315) {
				frames = framesUpLeft;
			} else if (angle < 360) {
				frames = framesUp;
			}
		}
		frameIndex = frames[0];
	}

	public static final int cosOf(int i) {
		// Inputs from 0 to 359 become 90 to 449 and wrap, so cosOf(0) is sinOf(90) = 127 and
		// cosOf(180) is sinOf(270) = -127.
		i += 90;
		if (i < 0) {
			i += 360;
		} else if (i > 359) {
			i -= 360;
		}
		return sinOf(i);
	}

	public static final int sinOf(int i) {
		// Folds each quadrant onto the 0 to 89 table by the symmetry of sine: 120 reads entry 60,
		// 200 reads minus entry 20, and 300 reads minus entry 60. The four axis angles are
		// constants.
		if (i < 90) {
			return sineTable[i];
		}
		if (i == 90) {
			return 127;
		}
		if (i < 180) {
			return sineTable[180 - i];
		}
		if (i == 180) {
			return 0;
		}
		if (i < 270) {
			return -sineTable[i - 180];
		}
		if (i == 270) {
			return -127;
		}
		if (i < 360) {
			return -sineTable[360 - i];
		}
		return 1;
	}

	public static final int angleBetween(int firstX, int firstY, int lastX,
			int lastY) {
		// Bearing in degrees of (lastX, lastY) seen from (firstX, firstY), clockwise from smaller
		// y. A point at smaller y gives 0, greater x 90, greater y 180 and smaller x 270, and
		// equal points give 0.
		int xPositive = 1;
		int yPositive = 1;
		int deltaX;
		int deltaY;
		if ((deltaX = firstX - lastX) < 0) {
			xPositive = 0;
		}
		if ((deltaY = firstY - lastY) < 0) {
			yPositive = 0;
		}
		if (deltaX == 0) {
			if (deltaY >= 0) {
				return 0;
			}
			return 180;
		}
		if (deltaY == 0) {
			if (deltaX >= 0) {
				return 270;
			}
			return 90;
		}
		deltaX = Math.abs(deltaX);
		deltaY = Math.abs(deltaY);
		// Both offsets are scaled to tenths of their sum, each 0 to 9 because both are nonzero.
		// |dx| 30 and |dy| 10 give 7 and 2, so the index is 72 or 27 depending on the quadrant.
		int sum = deltaX + deltaY;
		deltaX = deltaX * 10 / sum;
		deltaY = deltaY * 10 / sum;
		// The signs pick the quadrant's base. Last at greater x and smaller y uses 0, greater x
		// and greater y 90, smaller x and greater y 180, and smaller x and smaller y 270.
		if (xPositive == 0 && yPositive != 0) {
			return tanTable[deltaX * 10 + deltaY];
		}
		if (xPositive == 0 && yPositive == 0) {
			return 90 + tanTable[deltaY * 10 + deltaX];
		}
		if (xPositive != 0 && yPositive == 0) {
			return 180 + tanTable[deltaX * 10 + deltaY];
		}
		if (xPositive != 0 && yPositive != 0) {
			return 270 + tanTable[deltaY * 10 + deltaX];
		}
		return -1;
	}

}
