/*
 * Runs a top-down football match, its penalty shootout and four training drills on a 13 x 16 tile
 * pitch, with positions in 8-bit fixed point (a value >> 8 gives pixels). The host calls update
 * once per tick with a key mask, and calls paint to draw. update dispatches on state to one
 * handler per phase, and each handler advances its own phaseStep. Public start methods
 * (startKickoff, startThrowIn, startCorner, startKeeperKick, onFoul, recordGoal) reset the shared
 * fields holder, passer, targets, activePlayers and the ball, then switch state. Static tables for
 * names, stats, cup standings, zones and font glyphs are shared with the rest of the program.
 */
import javax.microedition.lcdui.Graphics;

// Core match flow: setup through kickoff, set pieces and penalties.
// Owns the Actors, Ball and all referee decisions (goals, corners, throw-ins).
public final class MatchScreen {
    /**
     * Host canvas. It supplies sprite building, text measuring and soft keys, plus the two scorer
     * lists that recordGoal and updateHalfEnd write to.
     */
    private MainCanvas game;
    private Ball ball;
    /**
     * Glyphs cut 8 x 7 from font.png. As drawText maps them, index 0 is '.', 1-10 are '0'-'9' and
     * 11 is '-'. loadFont fills the array only while it is null, and clearCaches sets it back to
     * null.
     */
    public static Bitmap[] fontGlyphs;
    private Bitmap shadowSprite;
    private Bitmap goalText;
    private Bitmap kickoffText;
    private Bitmap topPanel;
    private Bitmap specSprite;
    /**
     * Sprites for the current frame, sorted by depth. paintWorld resets drawCount to 0 at its
     * start, and addDrawable raises it.
     */
    private Sprite[] drawQueue;
    private int drawCount;
    /**
     * Number of used entries in players: 22 in a match, and 1, 2 or 11 in training depending on
     * the phase. The field is static, so it holds the count of the screen built last.
     */
    public static int playerCount;
    /**
     * In a match, indices 0-10 are side 0 and 11-21 are side 1. nearestPlayer and deepestPlayer
     * skip slot 0 of each side. The foul restart and the spot kick test that slot-0 player against
     * the ball.
     */
    public Actor[] players;
    private Actor referee;
    /**
     * The actor taking the current set piece (kickoff, throw-in, corner, keeper kick, free kick or
     * penalty), or the current kicker in the shootout.
     */
    public Actor holder;
    /**
     * Indexed by side: the actor each side drives directly. updatePlay calls updateInput on
     * activePlayers[team]. selectPlayer replaces an entry, and most restarts clear both.
     */
    public Actor[] activePlayers;
    public Actor[] receivers;
    /**
     * Skipped by the per-player loops in updatePlay and updateDrill. Kickoff, throw-in, keeper
     * kick and the stage 2 drill reset all clear it.
     */
    public Actor lastTouch;
    /**
     * Indexed by side. In open play this is the side's outfield player nearest the ball, refreshed
     * every tick. In a free kick it is the receiver lined up beside the taker, or null.
     */
    public Actor[] targets;
    /**
     * Indexed by side. It holds the outfield player with the largest posY for side 0 and the
     * smallest for side 1. startKickoff seeds it with slots 2 and 13.
     */
    public Actor[] lastDefenders;
    /**
     * Last kicker. Its label goes into the scorer lists, and its side decides which side takes a
     * throw-in or corner and which side kicks off after a goal.
     */
    public Actor passer;
    /**
     * Set by onFoul. State 6 walks the referee to this actor and shows its card, and startFreeKick
     * gives the ball to the other side.
     */
    private Actor fouler;
    /**
     * Ticks before selectPlayer may change the active player of side 0 (cooldownHome) or side 1
     * (cooldownAway) again. A switch sets it to 10, and update counts it down at the very top,
     * even on the paused tick.
     */
    public int cooldownHome;
    public int cooldownAway;
    /**
     * The side the user controls, 0 or 1. swapSides and every shootout kick toggle it. recordGoal
     * credits playerScore when the scoring side equals team.
     */
    public int team;
    /**
     * Per-team tables indexed [team][slot]. The constructor reads them for both squads, then sets
     * all four to null.
     */
    public static String[][] names;
    public static short[][] attackStats;
    public static short[][] speedStats;
    public static short[][] defenceStats;
    /**
     * Largest allowed left and top edges of the view in pixels: the field size minus the 176 x 168
     * view, so 240 and 344 on a 416 x 512 field.
     */
    private int rightLimit;
    private int bottomLimit;
    /**
     * Camera centre in fixed point. paint shifts it right by 8 to get pixels. moveCamera steps it,
     * and a few restarts set it directly.
     */
    private int camX;
    private int camY;
    /**
     * Camera step per moveCamera call, in fixed point. Restarts reset it to 0, and moveCamera
     * raises it by 256 per call up to 2048 (8 px) while the camera is short of its target.
     */
    public int scrollStep;
    /**
     * Camera destination in fixed point for the states whose camera is forced. Set-piece code
     * points it at the ball, a corner, the fouler or the goal being attacked.
     */
    public int targetX;
    public int targetY;
    public int holderTurnTimer;
    /**
     * Outer phase, dispatched in update and paint. Most start methods set it last, after the
     * fields its handler reads are ready.
     */
    public int state;
    /**
     * Step within the current phase. Every start method resets it to 0. Training stage 4 runs it
     * from -1 to 4 for each shot, and stage 1 uses it as a message timer counted down in
     * drawDrillMessage.
     */
    private int phaseStep;
    /**
     * Counter whose meaning depends on the phase. It is the x of the sliding goal or kickoff
     * banner, the shots left in target training, the message timer of training stage 1, or the
     * sub-step of a shootout kick.
     */
    public int countdown;
    /**
     * 0 while the referee walks to the fouler. It then runs from 35 down to 1 while the card is
     * shown, and returns to 0 when the restart is chosen.
     */
    private int foulTimer;
    /**
     * Dive choice from 0 to 2, passed to tryGrabAction on every tick of a spot kick in flight.
     */
    private int keeperDive;
    /**
     * Ticks of free ball movement before a keeper kick walks on. In the shootout it counts the
     * ticks in which the goalie takes input.
     */
    private int kickDelay;
    /**
     * In open play this is the post-goal pause: recordGoal sets it to 20, and updatePlay counts it
     * down to the kickoff. In the shootout it is the number of kicks taken in the current round of
     * ten.
     */
    public int turnCounter;
    /**
     * Second bookings counted against the user's squad (home) and the other squad (away). onFoul
     * ends the match at the third.
     */
    private int homeSendOffs;
    private int awaySendOffs;
    /**
     * onFoul sets it to false, and every restart sets it back to true.
     */
    public boolean inPlay;
    /**
     * Goals for the user's squad and for the other squad. Target training reuses playerScore as
     * its total and cpuScore as the points of the last shot.
     */
    private int playerScore;
    private int cpuScore;
    /**
     * Shootout kicks per squad, five slots each: -1 not taken, 0 missed, 1 scored.
     */
    private short[] homeResults;
    private short[] awayResults;
    /**
     * 1 in the first half, 2 after the first swapSides and 3 after the second. updateHalfEnd
     * treats any value other than 2 as full time.
     */
    private int half;
    public boolean topGoalBehind;
    public boolean ballOnTop;
    private boolean showScore;
    private boolean showClock;
    /**
     * Counts update ticks. It drives the blinking landing mark (frame & 2), the indicator
     * animation (frame & 3), the card flicker (frame & 8) and the timing of the CPU kickoff.
     */
    private int frame;
    /**
     * Length of one half in elapsed units, matchMinutes * 30000, so a half is reached after
     * matchMinutes * 500 open-play ticks.
     */
    private int matchDuration;
    /**
     * Match clock in units of 60 per open-play tick. It is capped at matchDuration * half when the
     * half ends.
     */
    private int elapsed;
    private int timeScale;
    /**
     * Rain particle buffers, whose layout is described in updateRain. They are created only when
     * dryWeather is false.
     */
    private int[] rain;
    private int[] rainState;
    private int[] rainLanding;
    private int rainIndex;
    /**
     * Status text drawn centred near the bottom of the screen while messageTimer is above 0.
     * showMessage sets the timer to 35, and each paint takes one off.
     */
    private String message;
    private int messageWidth;
    private short messageTimer;
    /**
     * Six team rows. Column 0 is the team index, 1 played, 2 won, 3 drawn, 4 lost and 5 points.
     * Column 6 is 1 for the user's row and for each opponent already played.
     */
    public static short[][] cupTable;
    /**
     * Row of the current cup opponent. Mode 0 sets it to -1.
     */
    public static int cupOpponentRow;
    public static int cupUserRow;
    /**
     * Static copy of the constructor's mode. 14 builds training, 10 goes straight to the shootout
     * with no clock, 12 plays a cup fixture and records it, and 0 plays a single match.
     */
    public static int mode;
    /**
     * Training phase 0 cones. Index 0 is highest on the pitch and index 7 is nearest the start, so
     * coneIndex counts down from 7 as the cones are passed.
     */
    private Sprite[] cones;
    private Bitmap[] coneSideMarks;
    /**
     * -1 in a match. Otherwise it is the training phase (0, 1, 2 or 4), and every restart method
     * tests stage != -1 to call resetDrill instead.
     */
    public int stage;
    /**
     * In stage 0, coneIndex is the next cone to pass, and sideIndex is the side the last cone was
     * passed on: -1 none, 0 at or left of the cone, 1 right. Stage 4 reuses sideIndex and
     * coneIndex as the x and y of the target's top-left in pixels.
     */
    private int coneIndex;
    private int sideIndex;
    /**
     * Best target-training total. updateDrill raises it when a run beats it.
     */
    public static int bestScore;
    public static String bestScoreName = AppMidlet.strings[44];
    /**
     * Tile image indices (0 or 1), indexed [column][row].
     */
    private byte[][] tileMap;
    private Bitmap[] tileImages;
    private Bitmap[] banners;
    private Bitmap[] indicators;
    private Bitmap fence;
    /**
     * Goal sprites. Spot kicks and free kicks send side 0 at topGoal and side 1 at bottomGoal.
     */
    public Sprite topGoal;
    public Sprite bottomGoal;
    private Bitmap goalArrow;
    private int arrowX;
    private int arrowY;
    /**
     * Whole field size in pixels, including the 48 px margin on each side: 416 x 512 for 13 x 16
     * tiles.
     */
    public static short fieldWidth;
    public static short fieldHeight;
    /**
     * Field size in fixed point: 106496 x 131072 on the 13 x 16 field.
     */
    public int maxX;
    public int maxY;
    /**
     * Top y of the bottom banner row, 14 px above the bottom of the field.
     */
    private int bannerY;
    public int clipLimit;
    public int bannerLimit;
    /**
     * Pixel offset of the playing area inside the field: 48 after initField, 0 after setFieldSize.
     */
    public static int fieldLeft;
    public static int fieldTop;
    /**
     * fieldLeft and fieldTop in fixed point, used as the left and top bounds of the training area.
     */
    public int leftEdge;
    public int topEdge;
    /**
     * Playing-area width and its power-of-two fractions in pixels. With innerW 320 they are 160,
     * 80, 40, 20 and 10.
     */
    public static int innerW;
    public static int halfW;
    public static int quarterW;
    public static int eighthW;
    public static int sixteenthW;
    public static int thirtySecondW;
    public int innerW8;
    /**
     * Playing-area height and its fractions. With innerH 416 they are 208, 104, 52, 26 and 13.
     */
    public static int innerH;
    public static int halfH;
    public static int quarterH;
    public static int eighthH;
    public static int sixteenthH;
    public static int thirtySecondH;
    public int innerH8;
    public int bottomEdge;
    /**
     * Pitch centre in pixels, (208, 256) on the 13 x 16 field. The Ball is created there and the
     * goals share the centre x.
     */
    public int centerX;
    public int centerY;
    public int centerYFixed;
    public static boolean dryWeather;
    /**
     * Tiles drawn per axis, 7 each, which covers the 176 px view plus a partly shown tile at each
     * edge.
     */
    private int viewCols;
    private int viewRows;
    private short tilesW;
    private short tilesH;
    /**
     * Twelve {x, y, w, h} rectangles in pixels, built by buildZones.
     */
    public static int[][] zones;
    /**
     * Paints left for the goal banner. recordGoal sets it to 35, and startKickoff clears it.
     */
    private int goalFlashTimer;

    /**
     * Builds a training screen (mode 14) or a full match. initField must run before the Ball is
     * made, because the ball starts at centerX and centerY, which initField computes. setupMatch
     * or initDrill runs last, because they read the players, the goals and timeScale.
     */
    public MatchScreen(MainCanvas game, int home, int away, int kit1, int kit2, int mode, int phase) {
        this.game = game;
        MainCanvas.loadResource("/res.bin");
        initField(13, 16);
        Bitmap[] ballFrames = new Bitmap("ball.png").split(6, 6);
        Bitmap ballShadow = new Bitmap("bs.png");
        ball = new Ball(this, ballFrames, ballShadow, centerX, centerY);
        // Both squads' names and stats are read here and the shared tables are then released, so
        // they and buildSprites' data must be set before each match screen is built.
        if (mode != 14) {
            playerCount = 22;
            Bitmap[] homeFrames = this.game.buildSprites(home, kit1);
            Bitmap[] awayFrames = this.game.buildSprites(away, kit2);
            this.game.plData = null;
            players = new Actor[playerCount];
            drawQueue = new Sprite[playerCount + 2];
            Bitmap[] refFrames = new Bitmap("ref.png").split(9, 16);
            for (int slot = 0; slot < 11; slot++) {
                players[slot] = new Actor(this, homeFrames, ball, slot, 0, names[home][slot]);
                // Example: attack 5, speed 4 and defence 3 on the home side give run speed 450,
                // step speed 490 and waitRange 15. The same player away at cpuLevel 2 gets the
                // same 450, 490 and 15, while at cpuLevel 0 he gets 350, 390 and 24.
                players[slot].setRunSpeed(350 + attackStats[home][slot] * 20);
                players[slot].setStepSpeed(450 + speedStats[home][slot] * 10);
                // Home uses base 21 and no shift. Away varies with cpuLevel: 0, 1 and higher
                // give shift 0, 50 and 100 with base 30, 25 and 21.
                players[slot].waitRange = 21 - (defenceStats[home][slot] << 1);
                int xShift;
                int waitBase;
                if (MainCanvas.cpuLevel == 0) {
                    xShift = 0;
                    waitBase = 30;
                } else if (MainCanvas.cpuLevel == 1) {
                    xShift = 50;
                    waitBase = 25;
                } else {
                    xShift = 100;
                    waitBase = 21;
                }
                players[slot + 11] = new Actor(this, awayFrames, ball, slot, 1, names[away][slot]);
                players[slot + 11].setRunSpeed(xShift + 250 + attackStats[away][slot] * 20);
                players[slot + 11].setStepSpeed(xShift + 350 + speedStats[away][slot] * 10);
                players[slot + 11].waitRange = waitBase - (defenceStats[away][slot] << 1);
            }
            MainCanvas.teamColors = null;
            names = null;
            attackStats = null;
            speedStats = null;
            defenceStats = null;
            // referee is not in players, so playerCount loops never touch it. It is drawn and
            // queued only in state 6.
            referee = new Actor(this, refFrames, ball, 11, 0, null);
            referee.setRunSpeed(800);
        }
        loadFont();
        banners = new Bitmap("ban.png").split(128, 16);
        bannerY = fieldHeight - 14;
        clipLimit = 7936;
        bannerLimit = bannerY << 8;
        tileImages = new Bitmap("tiles.png").split(32, 32);
        shadowSprite = new Bitmap("ps.png");
        indicators = new Bitmap("ind.png").split(15, 10);
        fence = new Bitmap("cf.png");
        goalArrow = new Bitmap("g1a.png");
        goalText = new Bitmap("text_goal.png");
        kickoffText = new Bitmap("text_kickoff.png");
        topPanel = new Bitmap("toppanel.png");
        specSprite = new Bitmap("spec.png");
        matchDuration = MainCanvas.matchMinutes * 30000;
        rightLimit = fieldWidth - 176;
        bottomLimit = fieldHeight - 168;
        // Converts elapsed (60 per tick of open play) into game seconds so that each half ends
        // near 45:00. matchMinutes must be at least 1, because 0 divides by zero. Above 90, timeScale
        // becomes 0 and the clock stays at 0. Example: matchMinutes 2 gives matchDuration 60000 and
        // timeScale 45, so a half is 1000 ticks and ends at 45 * 60000 / 1000 = 2700 s, shown as
        // "45.00". The division truncates: matchMinutes 7 gives timeScale 12, so the half ends at
        // 2520 s, shown as "42.00".
        timeScale = 2700000 / matchDuration;
        receivers = new Actor[2];
        targets = new Actor[2];
        activePlayers = new Actor[2];
        lastDefenders = new Actor[2];
        MatchScreen.mode = mode;
        if (mode == 14) {
            initDrill(phase);
        } else {
            setupMatch();
        }
        MainCanvas.paused = false;
    }

    /**
     * Mode 0 clears cupOpponentRow and starts the walk-out. Mode 12 keeps the cup fixture and walks out.
     * Mode 10 goes straight to the shootout with no clock.
     */
    private final void setupMatch() {
        MainCanvas.closeResource(true);
        showScore = true;
        // stage -1 marks a match, so startThrowIn, startCorner, recordGoal and startKeeperKick run
        // their match code instead of resetDrill.
        stage = -1;
        if (mode != 10) {
            showClock = true;
        }
        // Particle buffers exist only when dryWeather is false. update and paintWorld test the same
        // flag (and mode != 14) before touching them. Every slot starts free (-1).
        if (!dryWeather) {
            rain = new int[100];
            rainState = new int[100];
            rainLanding = new int[50];
            int index = 100;
            while (index-- != 0) {
                rain[index] = 0;
                rainState[index] = -1;
            }
        }
        half = 1;
        MainCanvas.lastKey = 0;
        team = 0;
        if (mode == 0) {
            cupOpponentRow = -1;
            startWalkOut();
            return;
        }
        if (mode == 12) {
            startWalkOut();
            return;
        }
        if (mode == 10) {
            startShootout(10);
        }
    }

    /**
     * Six rows of seven shorts. Row 0 holds the user's side with column 6 set to 1. The other rows
     * get the remaining team indices 0-5 in ascending order, skipping side. Example: side 2 gives
     * rows 2, 0, 1, 3, 4, 5. side must be 0-5. cupOpponentRow picks an opponent row from 1 upward.
     */
    public static final void initCup(int side) {
        cupTable = new short[6][7];
        cupUserRow = 0;
        cupOpponentRow = 1 + MainCanvas.randomIndex(cupTable.length - 1);
        int row = cupTable.length;
        while (row-- != 0) {
            // Columns 0-4 are cleared by this loop and column 6 just after it. A new short array
            // already holds 0 everywhere, so column 5 starts at 0 as well.
            int col = cupTable.length - 1;
            while (col-- != 0) {
                cupTable[row][col] = 0;
            }
            cupTable[row][6] = 0;
        }
        cupTable[0][6] = 1;
        cupTable[0][0] = (short) side;
        // shift becomes 1 once rem reaches side, so every team index below side lands one row
        // further down, leaving row 0 for the user.
        int shift = 0;
        int rem = 6;
        while (rem-- != 0) {
            if (rem != side) {
                cupTable[rem + shift][0] = (short) rem;
            } else {
                shift = 1;
            }
        }
    }

    public static final void loadFont() {
        if (fontGlyphs == null) {
            fontGlyphs = new Bitmap("font.png").split(8, 7);
        }
    }

    /**
     * Paints digits, '.', '-' and spaces from fontGlyphs starting at toX; any other character is
     * skipped without advancing. Widths are 7 px per digit but 4 for '1', 3 for '.', 8 for '-' and
     * 4 for a space. Example: "12.05" is 4 + 7 + 3 + 7 + 7 = 28 px wide.
     */
    public static final void drawText(Graphics g, String str, int toX, int toY) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch;
            if ((ch = chars[i]) > '/' && ch < ':') {
                fontGlyphs[ch - 47].paint(g, toX, toY);
                toX += ch != '1' ? 7 : 4;
            } else if (ch == '.') {
                fontGlyphs[0].paint(g, toX, toY);
                toX += 3;
            } else if (ch == '-') {
                fontGlyphs[11].paint(g, toX, toY);
                toX += 8;
            } else if (ch == ' ') {
                toX += 4;
            }
        }
    }

    /**
     * Uses the same spacing as drawText for digits and '.', but draws each glyph through
     * drawClipped and then restores the clip saved on entry, so every glyph starts from the
     * caller's clip. '-' and spaces are dropped and do not advance.
     */
    public static final void drawTextClipped(Graphics g, String s, int textX, int textY) {
        char[] chars = s.toCharArray();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < chars.length; i++) {
            char ch;
            if ((ch = chars[i]) > '/' && ch < ':') {
                fontGlyphs[ch - 47].drawClipped(g, textX, textY);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                textX += ch != '1' ? 7 : 4;
            } else if (ch == '.') {
                fontGlyphs[0].drawClipped(g, textX, textY);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                textX += 3;
            }
        }
    }

    // Moves the camera for the current state, then renders the view.
    public final void paint(Graphics g) {
        // States 1, 2, 3, 7 and 14 steer the camera inside their own update handlers, and the
        // shootout keeps the position startShootout set, so paint leaves them alone. Kickoff
        // forces the camera onto the ball, states 5, 6, 8 and 9 force it onto targetX/targetY, and
        // open play follows the ball only along the axes it moves toward.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 7:
            case 10:
            case 14:
                break;
            case 4:
                moveCamera(ball.posX, ball.posY, scrollStep, true);
                break;
            case 5:
            case 6:
            case 8:
            case 9:
                moveCamera(targetX, targetY, scrollStep, true);
                break;
            default:
                moveCamera(ball.posX, ball.posY, scrollStep, false);
                break;
        }
        paintWorld(g, camX >> 8, camY >> 8);
    }

    /**
     * Draws back to front: tiles, lines, shadows and markers, aim rings, ball shadow, stands, top
     * goal and arrow, referee or cones, depth-sorted sprites, bottom goal, card and rain, then the
     * screen overlays. cx and cy are the camera centre in pixels.
     */
    private final void paintWorld(Graphics g, int cx, int cy) {
        // Everything until the matching translate further down is offset by the top panel's
        // height, so y 0 here is the first row below the panel.
        g.translate(0, topPanel.height);
        // The view is 176 x 168 px centred on the camera. Example: a camera at (208, 256) gives
        // left 120 and top 172, while one at (60, 50) clamps both to 0, so the view never leaves
        // the field bitmap.
        int left = cx - 88;
        int top = cy - 84;
        if (left > rightLimit) {
            left = rightLimit;
        } else if (left < 0) {
            left = 0;
        }
        if (top > bottomLimit) {
            top = bottomLimit;
        } else if (top < 0) {
            top = 0;
        }
        // viewX and viewY are added to world pixel positions to get screen positions, so they are
        // the negatives of the view's top-left.
        int viewX = -left;
        int viewY = -top;
        drawTiles(g, -viewX, -viewY);
        g.setClip(0, 0, 176, 208);
        drawPitchLines(g, viewX, viewY, true);
        drawCount = 0;
        // Each on-screen player who is not sent off gets his shadow and marker painted now,
        // beneath every sprite, and is queued for the depth-sorted pass.
        int index = playerCount;
        while (index-- != 0) {
            Actor actor;
            if (!(actor = players[index]).isOffScreen(-viewX, -viewY) && !actor.sentOff) {
                drawPlayerMarker(g, viewX, viewY, actor);
                addDrawable(actor);
            }
        }
        if (stage == 4) {
            drawAimRings(g, viewX, viewY);
        }
        ball.drawShadow(g, viewX, viewY);
        drawStands(g, viewX, viewY);
        // The top goal is drawn here, behind the sprites, only when topGoalBehind is set.
        // Otherwise it is drawn after them, further down.
        if (-viewY < fieldTop) {
            if (topGoalBehind) {
                topGoal.draw(g, viewX, viewY);
            }
            goalArrow.paint(g, viewX + arrowX, viewY + arrowY);
        }
        if (state == 6) {
            drawPlayerMarker(g, viewX, viewY, referee);
            addDrawable(referee);
        } else if (stage == 0) {
            // Marks alternate sides, starting from the side the last cone was passed on, and are
            // drawn only for cones 0 to coneIndex, the ones not yet passed.
            int frameSide = sideIndex != -1 ? sideIndex : 0;
            int coneAt = coneIndex + 1;
            while (coneAt-- > 0) {
                coneSideMarks[frameSide].paint(g, viewX + (cones[coneAt].posX >> 8), viewY + (cones[coneAt].posY >> 8) + 5);
                frameSide ^= 1;
            }
            int length = cones.length;
            while (length-- != 0) {
                addDrawable(cones[length]);
            }
        }
        // ballOnTop takes the ball out of the depth sort and paints it last, over the players
        // and the bottom goal. Otherwise the ball is sorted with the players by posY.
        if (!ballOnTop) {
            addDrawable(ball);
            int remaining = drawCount;
            while (remaining-- != 0) {
                drawQueue[remaining].draw(g, viewX, viewY);
            }
            // The bottom goal is drawn only once the view's bottom edge (top + 168) comes within
            // bottomGoal.height of the pitch's bottom line or goes past it.
            if (-viewY > fieldTop + innerH - 168 - bottomGoal.height) {
                bottomGoal.draw(g, viewX, viewY);
            }
        } else {
            int remaining = drawCount;
            while (remaining-- != 0) {
                drawQueue[remaining].draw(g, viewX, viewY);
            }
            if (-viewY > fieldTop + innerH - 168 - bottomGoal.height) {
                bottomGoal.draw(g, viewX, viewY);
            }
            ball.draw(g, viewX, viewY);
        }
        if (!topGoalBehind && -viewY < fieldTop) {
            topGoal.draw(g, viewX, viewY);
        }
        // A 4 x 6 patch in a black frame above the fouler while foulTimer > 1. It is yellow
        // (0xFFFF00) when cardShown is 1 and red otherwise.
        if (foulTimer > 1 && fouler.cardShown != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(viewX + (fouler.posX - 2 >> 8) - 1, viewY + (fouler.posY - fouler.heightPx >> 8) - 9, 6, 8);
            g.setColor(fouler.cardShown == 1 ? 0xFFFF00 : 0xFF0000);
            g.fillRect(viewX + (fouler.posX - 2 >> 8), viewY + (fouler.posY - fouler.heightPx >> 8) - 8, 4, 6);
        }
        if (!dryWeather && mode != 14) {
            drawRain(g);
        }
        g.translate(0, -topPanel.height);
        g.setClip(0, 0, 176, 208);
        if (goalFlashTimer > 0) {
            goalFlashTimer--;
            // 176 - w >> 1 is (176 - w) / 2, the centred x. countdown starts at minus the banner
            // width (set in recordGoal and startKickoff), so the banner slides in from off the left
            // edge. It moves 12 px per frame for the goal banner and 9 for the kickoff banner,
            // then snaps to centre.
            if (countdown < 176 - goalText.width >> 1) {
                countdown += 12;
            } else if (countdown > 176 - goalText.width >> 1) {
                countdown = 176 - goalText.width >> 1;
            }
            goalText.drawImageAt(g, countdown, 208 - goalText.height >> 1);
        } else if (state == 4) {
            if (countdown < 176 - kickoffText.width >> 1) {
                countdown += 9;
            } else if (countdown > 176 - kickoffText.width >> 1) {
                countdown = 176 - kickoffText.width >> 1;
            }
            kickoffText.drawImageAt(g, countdown, 208 - kickoffText.height >> 1);
        }
        // The panel image is painted at both the top and the bottom of the 208 px screen, covering
        // anything drawn beneath it.
        topPanel.drawImageAt(g, 0, 0);
        topPanel.drawImageAt(g, 0, 208 - topPanel.height);
        if (messageTimer > 0) {
            messageTimer--;
            g.setClip(0, 0, 176, 208);
            int msgX = 176 - messageWidth >> 1;
            // Screen-space label: always painted at the bottom of the screen, not tied to the camera.
            MainCanvas.drawShadowText(g, message, msgX, 191, 20);
        }
        // The user's goals are shown first, at the top left. The shootout hides the score and
        // shows its own grid instead.
        if (showScore && state != 10) {
            drawText(g, new StringBuffer().append(playerScore).append(" - ").append(cpuScore).toString(), 5, 5);
        }
        if (showClock) {
            int total;
            int minutes = (total = timeScale * elapsed / 1000) / 60;
            int seconds = total % 60;
            drawText(g, new StringBuffer().append(minutes).append(seconds < 10 ? ".0" : ".").append(seconds).toString(), 141, 5);
        }
        // A steerTimer of -20 hides the meters. Set pieces write -20 to clear them.
        if (ball.steerTimer > -20) {
            drawPowerMeters(g);
        }
        if (state == 14) {
            drawDrillMessage(g);
        } else if (state == 10) {
            drawShootoutMarks(g);
        }
        if (MainCanvas.state == 1) {
            game.paintSoftKeys(g, false, true);
        }
    }

    /**
     * Nothing is drawn while downTimer > 0. The 4-frame indicator (frame & 3) appears only over
     * the user's active player.
     */
    private final void drawPlayerMarker(Graphics gfx, int cx, int cy, Actor actor) {
        if (actor.downTimer > 0) {
            return;
        }
        // x and y are the actor's feet in screen pixels. The indicator is painted first, 5 px up,
        // and the shadow is painted over it, 4 px up, both centred on x.
        int x = (actor.posX >> 8) + cx;
        int y = (actor.posY >> 8) + cy;
        if (team == actor.side && activePlayers[actor.side] == actor) {
            indicators[frame & 3].paint(gfx, x - (indicators[0].width >> 1) - 1, y - 5);
        }
        shadowSprite.paint(gfx, x - (shadowSprite.width >> 1) - 1, y - 4);
    }

    /**
     * Two red markers on white bars: a vertical one driven by ball.bumpCount and a horizontal one
     * driven by ball.spinCount, each moving 2 px per unit. At 0 both markers sit mid-bar, and
     * values from -10 to 10 keep each 4 px marker inside its 44 px bar.
     */
    private final void drawPowerMeters(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int meterTop = 158 - topPanel.height;
        g.setColor(0);
        g.fillRect(2, meterTop, 4, 46);
        g.setColor(0xFFFFFF);
        g.fillRect(3, meterTop + 1, 2, 44);
        g.setColor(0xFF0000);
        g.fillRect(3, meterTop + 21 + (ball.bumpCount << 1), 2, 4);
        int meterBottom = 202 - topPanel.height;
        g.setColor(0);
        g.fillRect(65, meterBottom, 46, 4);
        g.setColor(0xFFFFFF);
        g.fillRect(66, meterBottom + 1, 44, 2);
        g.setColor(0xFF0000);
        int startX = 86 + (ball.spinCount << 1);
        g.fillRect(startX, meterBottom + 1, 4, 2);
    }

    // Input + simulation tick - moves players, fires shots, checks goals.
    public final void update(int keys) {
        // The cooldowns tick even on the paused tick, which returns before the simulation, the
        // rain and the frame count.
        if (cooldownHome > 0) {
            cooldownHome--;
        }
        if (cooldownAway > 0) {
            cooldownAway--;
        }
        if (MainCanvas.paused) {
            MainCanvas.paused = false;
            game.showGameSettings();
            return;
        }
        if (GameCanvas.combineDiagonals) {
            // With combineDiagonals, two held direction bits collapse into one code (32, 64, 128 or
            // 256). That code replaces the whole mask, so any other bit held with them is lost for
            // this tick. updateCorner passes the same four codes to tryAction.
            if ((keys & 2) != 0 && (keys & 8) != 0) {
                keys = 32;
            } else if ((keys & 2) != 0 && (keys & 16) != 0) {
                keys = 64;
            }
            if ((keys & 4) != 0 && (keys & 8) != 0) {
                keys = 128;
            } else if ((keys & 4) != 0 && (keys & 16) != 0) {
                keys = 256;
            }
        }
        if (!dryWeather && mode != 14) {
            updateRain();
        }
        switch (state) {
            case 0:
            case 6:
                updatePlay(keys);
                break;
            case 1:
                updateKeeperKick(keys);
                break;
            case 2:
                updateThrowIn(keys);
                break;
            case 3:
                updateCorner(keys);
                break;
            case 4:
                updateKickoff(keys);
                break;
            case 5:
                updateWalkOut(keys);
                break;
            case 7:
                updateFreeKick(keys);
                break;
            case 8:
                // In state 8 the second argument is slot 0 of the side not taking the penalty.
                // updateSpotKick walks it to its own target and lets it try to grab the ball once
                // the shot is in flight.
                updateSpotKick(keys, players[0 + (holder.side ^ 1) * 11]);
                break;
            case 9:
                updateHalfEnd(keys);
                break;
            case 10:
                updateShootout(keys);
                break;
            case 14:
                updateDrill(keys);
                break;
            default:
                break;
        }
        // frame advances after the handler, so the tick after updateKickoff resets it to 0 sees
        // frame 1.
        frame++;
    }

    /**
     * Sets up one training phase. Phase 0 places 8 cones, 1 uses two players on opposite sides, 2
     * uses eleven players on side 0, and 4 is target shooting. Each phase sets the ball origin,
     * builds equal-speed actors from squad 5, sizes drawQueue, and lets resetDrill place
     * everything.
     */
    private final void initDrill(int phase) {
        state = 14;
        stage = phase;
        showScore = false;
        showClock = false;
        int count = 0;
        int startX = 0;
        int startY = 0;
        if (phase == 0) {
            count = 8;
            playerCount = 1;
            startX = centerX;
            // Example: startY = 256 + 104 + 26 = 386 px. Each cone sits 30 px (7680) above the
            // previous one, so cone 7 is at 356 px and cone 0 at 146 px, all at the ball's x.
            int yPos = (startY = centerY + quarterH + sixteenthH) << 8;
            Bitmap coneFrame = new Bitmap("cone.png");
            cones = new Sprite[8];
            int length = cones.length;
            while (length-- != 0) {
                yPos -= 7680;
                cones[length] = new Sprite(new Bitmap[] {
                        coneFrame
                });
                cones[length].posX = ball.posX;
                cones[length].posY = yPos;
            }
            coneSideMarks = new Bitmap("tuta.png").split(10, 9);
        } else if (phase == 2) {
            playerCount = 11;
            startX = centerX;
            startY = centerY;
        } else if (phase == 4) {
            playerCount = 1;
            startX = centerX;
            startY = centerY + quarterH;
            // countdown 4 means four more shots after the first, so a run has five shots plus one
            // extra for each shot scoring 10.
            countdown = 4;
            playerScore = 0;
        } else if (phase == 1) {
            playerCount = 2;
            startX = centerX + MainCanvas.randomIndex(quarterW);
            startY = fieldTop + thirtySecondH;
        }
        ball.originX = startX << 8;
        ball.originY = startY << 8;
        Bitmap[] playerFrames = game.buildSprites(5, 0);
        game.plData = null;
        players = new Actor[playerCount];
        int index = playerCount;
        while (index-- != 0) {
            // In phase 1, index & 1 puts player 0 on side 0 and player 1 on side 1. Every other
            // phase uses side 0 only.
            players[index] = new Actor(this, playerFrames, ball, index, phase == 1 ? index & 1 : 0, null);
            players[index].setRunSpeed(512);
            players[index].setStepSpeed(512);
            players[index].waitRange = 10;
            players[index].reset();
        }
        drawQueue = new Sprite[playerCount + count + 1];
        resetDrill();
    }

    /**
     * Runs at the start of a drill, whenever a restart method fires during training, and when the
     * user's player leaves the field in stages 0 and 1. It puts the ball and players back for the
     * current stage and clears lastKey.
     */
    public final void resetDrill() {
        ball.reset();
        inPlay = true;
        if (stage == 0) {
            activePlayers[0] = players[0];
            Actor actor;
            (actor = activePlayers[0]).kind = 9;
            actor.lastX = actor.posX = ball.originX;
            // The player starts heightPx below the ball origin, facing the ball.
            actor.lastY = actor.posY = ball.originY + actor.heightPx;
            actor.faceToward(ball.posX, ball.posY);
            camX = actor.posX;
            camY = actor.posY;
            sideIndex = -1;
            coneIndex = 7;
        } else if (stage == 1) {
            activePlayers[0] = players[0];
            Actor actor;
            (actor = activePlayers[0]).lastX = actor.posX = ball.posX;
            // The user's player starts a quarter of the inner height (104 px) below the ball at
            // run speed 575, and the partner starts on the ball at 400. phaseStep 20 is the number
            // of paints of the opening message.
            actor.lastY = actor.posY = ball.posY + (quarterH << 8);
            actor.kind = 9;
            actor.setRunSpeed(575);
            actor.faceToward(ball.posX, ball.posY);
            activePlayers[1] = players[1];
            Actor partner;
            (partner = activePlayers[1]).posX = ball.posX;
            partner.posY = ball.posY;
            partner.setRunSpeed(400);
            phaseStep = 20;
            countdown = 0;
            camX = actor.posX;
            camY = actor.posY;
        } else if (stage == 2) {
            // Every player returns to his zone centre, and the one nearest the ball is then moved
            // onto it. Nobody is active, so updateDrill drives all eleven through updateInput.
            int index = playerCount;
            while (index-- != 0) {
                players[index].posX = players[index].zoneCenterX;
                players[index].posY = players[index].zoneCenterY;
            }
            Actor actor;
            (actor = nearestPlayer(ball.posX, ball.posY, 0, null)).posX = ball.posX;
            actor.posY = ball.posY + players[0].heightPx;
            actor.faceToward(ball.posX, ball.posY);
            holder = null;
            activePlayers[0] = null;
            activePlayers[1] = null;
            lastTouch = null;
            camX = ball.posX;
            camY = ball.posY;
        } else if (stage == 4) {
            activePlayers[0] = players[0];
            Actor actor = activePlayers[0];
            // sideIndex and coneIndex become the top-left of the rings in pixels. The camera and
            // targetX/targetY go to the ring centre, eighthW (40 px) further in on each axis.
            sideIndex = centerX - eighthW + MainCanvas.randomBelow(quarterW);
            coneIndex = centerY - eighthW - MainCanvas.randomIndex(eighthH + sixteenthH);
            ball.restartX = 0;
            ball.restartY = 0;
            phaseStep = -1;
            actor.kind = 9;
            actor.lastX = actor.posX = ball.originX;
            actor.posY = ball.originY + 1;
            camX = targetX = sideIndex + eighthW << 8;
            camY = targetY = coneIndex + eighthW << 8;
        }
        MainCanvas.lastKey = 0;
    }

    /**
     * Training overlays. Stage 0 shows the cones left or the finish text. Stage 4 shows the shots
     * left, the total and the shot banner. Stage 1 shows the timed messages.
     */
    private final void drawDrillMessage(Graphics g) {
        if (stage == 0) {
            if (coneIndex < 0) {
                g.setClip(0, 0, 176, 208);
                MainCanvas.drawShadowText(g, AppMidlet.strings[80], 88, 193, 17);
                return;
            }
            drawText(g, String.valueOf(coneIndex + 1), 161, 5);
            cones[0].frames[0].paint(g, 150, 3);
            return;
        }
        if (stage == 4) {
            drawText(g, String.valueOf(countdown), 164, 5);
            ball.frames[0].paint(g, 156, 6);
            drawText(g, String.valueOf(playerScore), 5, 5);
            String banner = null;
            // phaseStep -1 shows the prompt before a shot, 3 shows strings[81] followed by the
            // points of the last shot held in cpuScore, and 4 shows strings[82] after a 10.
            if (phaseStep == -1) {
                banner = AppMidlet.strings[11];
            } else if (phaseStep == 3) {
                banner = new StringBuffer().append(AppMidlet.strings[81]).append(cpuScore).toString();
            } else if (phaseStep == 4) {
                banner = AppMidlet.strings[82];
            }
            if (banner != null) {
                g.setClip(0, 0, 176, 208);
                MainCanvas.drawShadowText(g, banner, 88, 193, 17);
                return;
            }
        } else if (stage == 1) {
            g.setClip(0, 0, 176, 208);
            // In stage 1, countdown is decremented here, once per paint rather than per update.
            // Values 16-30 show strings[80] and count down to 15, where updateDrill ends the
            // stage. Values 1-15 show strings[83] and count down to 0. phaseStep counts down the
            // opening message the same way.
            if (countdown != 0 && countdown <= 15) {
                MainCanvas.drawShadowText(g, AppMidlet.strings[83], 88, 193, 17);
                if (countdown > 0) {
                    countdown--;
                    return;
                }
            } else {
                if (countdown != 0 && countdown <= 30) {
                    MainCanvas.drawShadowText(g, AppMidlet.strings[80], 88, 193, 17);
                    countdown--;
                    return;
                }
                if (phaseStep > 0) {
                    phaseStep--;
                    MainCanvas.drawShadowText(g, AppMidlet.strings[76], 88, 193, 17);
                }
            }
        }
    }

    /**
     * The rings have diameters quarterW, eighthW + sixteenthW, eighthW and sixteenthW and share
     * one centre eighthW from the top-left. With innerW 320 that is 80, 60, 40 and 20 px, the
     * radii scored in updateDrill. The landing mark blinks every 2 frames.
     */
    private final void drawAimRings(Graphics g, int cx, int cy) {
        g.setClip(0, 0, 176, 208);
        int ringX = cx + sideIndex;
        int ringY = cy + coneIndex;
        g.setColor(0xFF0000);
        g.fillArc(ringX, ringY, quarterW, quarterW, 0, 360);
        g.setColor(0xFFFF00);
        g.fillArc(ringX + thirtySecondW, ringY + thirtySecondW, eighthW + sixteenthW, eighthW + sixteenthW, 0, 360);
        g.setColor(0xFF00FF);
        g.fillArc(ringX + sixteenthW, ringY + sixteenthW, eighthW, eighthW, 0, 360);
        g.setColor(0x0000FF);
        g.fillArc(ringX + sixteenthW + thirtySecondW, ringY + sixteenthW + thirtySecondW, sixteenthW, sixteenthW, 0, 360);
        int textX = ringX + 2;
        int textY = ringY + eighthW - 3;
        drawText(g, "1", textX, textY);
        drawText(g, "3", textX + thirtySecondW, textY);
        drawText(g, "5", textX + sixteenthW, textY);
        drawText(g, "10", textX + sixteenthW + thirtySecondW + 3, textY);
        if (ball.restartX != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor((frame & 2) == 0 ? 0xFFFFFF : 0);
            g.fillRect(cx + ball.restartX - 2, cy + ball.restartY - 2, 4, 4);
        }
    }

    /**
     * Compares squared distances, so no square root is needed, and a point exactly on the radius
     * counts as inside. Example: offsets (30, 40) with radius 50 give 2500 <= 2500, which is true.
     */
    private final boolean withinRadius(int px, int py, int cx, int cy, int radius) {
        if ((px - cx) * (px - cx) + (py - cy) * (py - cy) <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Runs training each tick. Stage 4 is a state machine on phaseStep. Stages 0 and 2 update
     * every actor through updateInput, and stage 1 updates the user's player and the partner.
     * After the labelled block the ball moves and the camera follows, and stage 0 then checks the
     * next cone.
     */
    private final void updateDrill(int keys) {
        block: {
            if (stage == 4) {
                if (phaseStep == -1) {
                    // Step -1 waits for any key, then turns the shooter and sets the camera target
                    // back from the rings to the ball.
                    if (keys != 0) {
                        targetX = ball.posX;
                        targetY = ball.posY;
                        MainCanvas.clearKeys();
                        activePlayers[0].applyDirection(2, 1, 0);
                        phaseStep = 0;
                    }
                } else if (phaseStep == 0) {
                    moveCamera(targetX, targetY, scrollStep, true);
                    // A shot is accepted only once the camera has reached the ball exactly. When
                    // applyDirection returns true, the ball gets stunTimer 1000 and the flight
                    // step begins.
                    if (camX == targetX && camY == targetY && activePlayers[0].applyDirection(keys, 13, 0)) {
                        ball.stunTimer = 1000;
                        phaseStep = 1;
                    }
                } else if (phaseStep == 1) {
                    if (ball.posZ == 0) {
                        ball.steerTimer = -20;
                        // The landing point is stored in pixels and lifted by halfHeight. restartX 0
                        // means no landing yet, so the mark is hidden.
                        ball.restartX = ball.posX >> 8;
                        ball.restartY = ball.posY - ball.halfHeight >> 8;
                        phaseStep = 2;
                    }
                } else if (phaseStep == 2) {
                    int cx = sideIndex + eighthW;
                    int cy = coneIndex + eighthW;
                    int bx = ball.restartX;
                    int by = ball.restartY;
                    // cpuScore briefly holds the old total so the points for this shot can be
                    // taken as the difference below. Example: a landing 25 px from the centre is
                    // inside 40 and 30 but not 20, which adds 3 points. Inside 10 adds 10 and goes
                    // to step 4 without taking the difference.
                    cpuScore = playerScore;
                    if (withinRadius(cx, cy, bx, by, eighthW)) {
                        if (withinRadius(cx, cy, bx, by, sixteenthW + thirtySecondW)) {
                            if (withinRadius(cx, cy, bx, by, sixteenthW)) {
                                if (withinRadius(cx, cy, bx, by, thirtySecondW)) {
                                    playerScore += 10;
                                    phaseStep = 4;
                                    return;
                                }
                                playerScore += 5;
                            } else {
                                playerScore += 3;
                            }
                        } else {
                            playerScore++;
                        }
                    }
                    phaseStep = 3;
                    cpuScore = playerScore - cpuScore;
                } else if ((phaseStep == 3 || phaseStep == 4) && ball.velX == 0 && ball.velY == 0) {
                    if (phaseStep == 3 && countdown > 0) {
                        countdown--;
                        resetDrill();
                    } else if (phaseStep == 4) {
                        resetDrill();
                    } else if (playerScore > bestScore) {
                        bestScore = playerScore;
                        MainCanvas.state = 25;
                    } else {
                        MainCanvas.state = 26;
                    }
                }
                if (phaseStep >= 2) {
                    moveCamera(ball.restartX << 8, ball.restartY << 8, scrollStep, true);
                }
            } else {
                if (stage != 1) {
                    if (stage == 2) {
                        // Stage 2 refreshes side 0's player nearest the ball every tick.
                        targets[0] = nearestPlayer(ball.posX, ball.middleY(), 0, null);
                    }
                    Actor[] acts;
                    if ((acts = activePlayers)[0] != null) {
                        acts[0].updateInput(keys);
                    }
                    int index = playerCount;
                    while (index-- != 0) {
                        // resetDrill leaves acts[side] null in stage 2, so there every player
                        // except lastTouch gets updateInput here.
                        if (players[index] != acts[players[index].side] && players[index] != lastTouch) {
                            players[index].updateInput(keys);
                        }
                    }
                    break block;
                }
                // Stage 1 ends when countdown reaches 15. Only drawDrillMessage moves countdown
                // toward that value.
                if (countdown == 15) {
                    MainCanvas.state = 18;
                    countdown = 0;
                    return;
                }
                activePlayers[0].updateInput(keys);
                if (activePlayers[1] != null) {
                    activePlayers[1].updateState();
                }
            }
        }
        ball.update(keys);
        if (stage == 2) {
            moveCamera(ball.posX, ball.posY, scrollStep, false);
        } else if (stage == 4) {
            if (phaseStep == 1) {
                moveCamera(ball.posX, ball.posY, scrollStep, false);
            }
        } else if (stage == 0 || stage == 1) {
            Sprite sprite;
            // Stages 0 and 1 restart when the user's player leaves the rectangle from leftEdge to
            // leftEdge + innerW8 and from topEdge to topEdge + innerH8.
            if ((sprite = activePlayers[0]).posX < leftEdge || sprite.posX > leftEdge + innerW8 || sprite.posY < topEdge || sprite.posY > topEdge + innerH8) {
                resetDrill();
                return;
            }
            moveCamera(sprite.posX, sprite.posY, scrollStep, true);
        }
        if (stage == 0) {
            if (coneIndex >= 0) {
                // A cone counts only while the ball is inside its vertical extent and on the side
                // opposite the last cone. Passing two cones in a row on the same side counts
                // nothing for the second.
                if (ball.posY > cones[coneIndex].posY && ball.posY < cones[coneIndex].posY + cones[coneIndex].heightPx) {
                    if (ball.posX > cones[coneIndex].posX) {
                        if (sideIndex != 1) {
                            sideIndex = 1;
                            coneIndex--;
                            return;
                        }
                    } else if (sideIndex != 0) {
                        sideIndex = 0;
                        coneIndex--;
                        return;
                    }
                }
            } else {
                // After the last cone, coneIndex keeps falling by one per tick, so the host state
                // changes 25 ticks later while drawDrillMessage shows the finish text.
                if (coneIndex == -25) {
                    MainCanvas.state = 18;
                    return;
                }
                coneIndex--;
            }
        }
    }

    /**
     * Open play and the foul sequence (state 6). While the post-goal pause runs, nobody moves and
     * only the ball updates, and the kickoff starts when it reaches 0. Otherwise targets and
     * lastDefenders are refreshed, the two active players update first, then everyone else, then
     * the foul or clock logic, and last the ball.
     */
    private final void updatePlay(int keys) {
        if (turnCounter <= 0) {
            Actor[] acts = activePlayers;
            // Distances are measured to the ball's middleY rather than its posY.
            targets[0] = nearestPlayer(ball.posX, ball.middleY(), 0, null);
            targets[1] = nearestPlayer(ball.posX, ball.middleY(), 1, null);
            lastDefenders[0] = deepestPlayer(0);
            lastDefenders[1] = deepestPlayer(1);
            if (activePlayers[team] != null) {
                activePlayers[team].updateInput(keys);
            }
            if (activePlayers[team ^ 1] != null) {
                activePlayers[team ^ 1].updateState();
            }
            int index = playerCount;
            while (index-- != 0) {
                Actor actor;
                // Only the user's team receives the key mask; the other side runs updateState.
                // The active players and lastTouch were handled above or elsewhere and are
                // skipped.
                if ((actor = players[index]) != acts[actor.side] && actor != lastTouch) {
                    if (actor.side == team) {
                        actor.updateInput(keys);
                        continue;
                    }
                    actor.updateState();
                }
            }
            if (state == 6) {
                if (foulTimer == 1) {
                    int ready = 1;
                    if (fouler.bookings == 2) {
                        // A fouler with two bookings walks toward maxX at double reach, and any key skips
                        // the walk. Only after that is he marked sentOff, so paintWorld stops
                        // drawing him.
                        if (!fouler.glideTo(maxX, fouler.posY, fouler.runSpeed << 1) && keys == 0) {
                            ready = 0;
                        } else {
                            fouler.sentOff = true;
                            fouler.posX = -176;
                            fouler.posY = -168;
                        }
                    }
                    // The restart waits for the sent-off walk. After that, referee must cover the
                    // point one screen width (45056 = 176 << 8) left of the ball, or any key must
                    // be pressed.
                    if ((referee.stepTo(ball.posX - 45056, ball.posY + referee.halfHeight) || keys != 0) && ready != 0) {
                        MainCanvas.clearKeys();
                        foulTimer = 0;
                        // If the ball at the restart spot is inside players[0]'s box, a foul by
                        // side 0 gives startPenalty(1) and a foul by side 1 gives players[0] a
                        // keeper kick. players[11] works the same way mirrored. Anywhere else the
                        // restart is a free kick.
                        if (players[0].overlapsBox(ball)) {
                            if (fouler.side == players[0].side) {
                                startPenalty(1);
                            } else {
                                startKeeperKick(players[0], 0);
                            }
                        } else if (players[11].overlapsBox(ball)) {
                            if (fouler.side == players[11].side) {
                                startPenalty(0);
                            } else {
                                startKeeperKick(players[11], 0);
                            }
                        } else {
                            startFreeKick();
                        }
                    }
                } else if (referee.stepTo(fouler.posX + fouler.widthPx, fouler.posY)) {
                    // When referee reaches the fouler, a 35-tick hold starts with the fouler's
                    // name. The ball is pinned to the foul spot. The fouler's frame alternates in
                    // 8-frame blocks and settles on framesRight for the last tick.
                    if (foulTimer == 0) {
                        foulTimer = 35;
                        showMessage(fouler.label);
                    } else {
                        foulTimer--;
                        ball.posX = ball.restartX;
                        ball.posY = ball.restartY;
                        targetX = fouler.posX;
                        targetY = fouler.posY;
                        if ((frame & 8) != 8 && foulTimer != 1) {
                            fouler.frameIndex = Actor.framesLeft[0];
                        } else {
                            fouler.frameIndex = Actor.framesRight[0];
                        }
                    }
                }
            } else {
                if (state == 0 && activePlayers[team] != holder) {
                    // Key 0x200 hands control to targets[team], the user's player nearest the
                    // ball, subject to selectPlayer's cooldown. Key 1024 makes that same player
                    // try a dive, and starts a tackle if tryDive returns false. Both apply only
                    // while the user's active player is not the holder.
                    if ((keys & 0x200) != 0) {
                        selectPlayer(targets[team]);
                    }
                    Actor actor;
                    if (MainCanvas.pollKey(1024) && !(actor = targets[team]).diving && !actor.tackling && !actor.tryDive()) {
                        MainCanvas.lastKey = 0;
                        actor.startTackle();
                    }
                }
                // The clock runs only in open play. Reaching matchDuration * half clamps it and
                // switches halves, so each half is matchMinutes * 500 ticks.
                elapsed += 60;
                if (elapsed >= matchDuration * half) {
                    elapsed = matchDuration * half;
                    swapSides();
                }
            }
        } else if (--turnCounter == 0) {
            // When recordGoal set passer.fallTimer to 1 (a goal in state 0 credited to the side
            // other than the passer's), the passer's own side kicks off. Otherwise the side
            // opposite the passer does.
            if (passer.fallTimer == 1) {
                passer.fallTimer = 0;
                startKickoff(passer.side);
                return;
            }
            startKickoff(passer.side ^ 1);
            return;
        }
        ball.update(keys);
    }

    /**
     * State 1, set up by startKeeperKick. phaseStep 0 finishes the kicker's bounce, then runs
     * kickDelay ticks of ball movement with no input. Step 1 walks him to the saved spot, and step
     * 2 is the kick itself.
     */
    private final void updateKeeperKick(int keys) {
        int index = playerCount;
        while (index-- != 0) {
            Actor actor;
            // Every player except kind 0 drifts during the whole kick. Kinds 1 to 4 go to their
            // zone centre, and the rest go to zoneY or zoneBottom depending on which side holds
            // the ball.
            if ((actor = players[index]).kind != 0) {
                if (actor.kind != 1 && actor.kind != 4 && actor.kind != 2 && actor.kind != 3) {
                    actor.glideTo(actor.zoneCenterX, holder.side == 0 ? actor.zoneY : actor.zoneBottom, actor.runSpeed);
                } else {
                    actor.glideTo(actor.zoneCenterX, actor.zoneCenterY, actor.runSpeed);
                }
            }
        }
        if (phaseStep == 0) {
            // velZ is subtracted from posZ and drops by 400 each tick. The bounce ends when
            // posZ turns positive.
            if (holder.velZ != 0) {
                holder.posZ -= holder.velZ;
                holder.velZ -= 400;
                if (holder.posZ > 0) {
                    holder.velZ = 0;
                    holder.posZ = 0;
                }
                return;
            }
            if (kickDelay > 0) {
                ball.update(0);
                kickDelay--;
                return;
            }
            // The ball is hidden while the kicker walks to the saved spot, and it reappears when
            // he arrives.
            ball.visible = false;
            phaseStep = 1;
            return;
        }
        if (phaseStep == 1) {
            // The kicker walks at 1.5 times his run speed. On arrival all key state is flushed, so
            // a key held from before cannot fire the kick.
            if (holder.glideTo(ball.restartX, ball.restartY, holder.runSpeed + (holder.runSpeed >> 1))) {
                game.keyStates = 0;
                MainCanvas.lastKey = 0;
                MainCanvas.clearKeys();
                ball.posX = holder.posX;
                ball.posZ = 0;
                // The ball is set one unit above the kicker for side 0 and one unit below for side
                // 1, which fixes their order in the depth sort.
                if (holder.side == 0) {
                    ball.posY = holder.posY - 1;
                } else if (holder.side == 1) {
                    ball.posY = holder.posY + 1;
                }
                ball.visible = true;
                holder.updateInput(holder.side == 0 ? 2 : 4);
                holder.faceToward(ball.posX, ball.posY);
                moveCamera(targetX, targetY, scrollStep, true);
                phaseStep = 2;
                return;
            }
            moveCamera(holder.posX, holder.posY, scrollStep, true);
            return;
        }
        if (phaseStep == 2) {
            if (holder.side == team) {
                holder.updateInput(keys);
            } else {
                holder.updateCpuKick();
            }
            moveCamera(targetX, targetY, scrollStep, true);
        }
    }

    /**
     * The side opposite passer takes the throw-in with its player nearest the ball, who becomes
     * both holder and that side's active player. targets are recomputed without him, and the ball
     * goes to the saved restart spot.
     */
    public final void startThrowIn() {
        if (stage != -1) {
            resetDrill();
            return;
        }
        int side = passer.side ^ 1;
        phaseStep = 0;
        scrollStep = 0;
        inPlay = true;
        activePlayers[team] = null;
        activePlayers[side] = holder = nearestPlayer(ball.posX, ball.middleY(), side, null);
        targets[0] = nearestPlayer(ball.posX, ball.middleY(), 0, holder);
        targets[1] = nearestPlayer(ball.posX, ball.middleY(), 1, holder);
        lastTouch = null;
        ball.posX = ball.restartX;
        ball.posY = ball.restartY;
        // The camera x becomes 88 + 24 = 112 px when the ball is in the left part, and 416 - 112 =
        // 304 px otherwise. At those x the view's left edge sits at 24 px or at rightLimit (240
        // px).
        targetX = ball.posX < innerW8 >> 1 ? 88 + (fieldLeft >> 1) << 8 : fieldWidth - (88 + (fieldLeft >> 1)) << 8;
        targetY = ball.posY;
        ball.posZ = 0;
        showMessage(AppMidlet.strings[107]);
        state = 2;
    }

    /**
     * For side 0 the ball goes eighthH (52 px) below the top line, at y 100 px. For side 1 it goes
     * the same distance above the bottom line, at y 412 px. The taker is side's player nearest the
     * spot, and the camera target is the goal side attacks.
     */
    private final void startPenalty(int side) {
        inPlay = true;
        phaseStep = 0;
        ball.posX = centerX << 8;
        if (side == 0) {
            ball.posY = fieldTop + eighthH << 8;
            targetY = topGoal.posY - topGoal.heightPx;
        } else {
            ball.posY = fieldTop + innerH - eighthH << 8;
            targetY = bottomGoal.posY;
        }
        targets[0] = null;
        targets[1] = null;
        activePlayers[0] = null;
        activePlayers[1] = null;
        holder = nearestPlayer(ball.posX, ball.posY, side, null);
        scrollStep = 0;
        targetX = ball.posX;
        GameCanvas.playSound(5);
        showMessage(AppMidlet.strings[108]);
        state = 8;
    }

    /**
     * Shared by penalties (state 8) and shootout kicks (state 10). phaseStep 0 sends the others
     * to their positions and the taker to its target. Step 1 puts the kicker behind the ball. Step
     * 2 waits for key 1024 or 512, though the CPU side goes on at once. Step 3 strikes. Step 4
     * moves the ball and runs taker.tryGrabAction(keeperDive) each tick.
     */
    private final void updateSpotKick(int keys, Actor taker) {
        if (phaseStep == 0) {
            int waiting = 0;
            int index = playerCount;
            while (index-- != 0) {
                Actor other;
                // The others head to zoneBottom when side 0 kicks and to zoneY otherwise, at 1.5
                // times their speed. The step ends only when all of them and the taker report
                // arrival.
                if ((other = players[index]) != taker && other != holder && !other.glideTo(other.zoneCenterX, holder.side == 0 ? other.zoneBottom : other.zoneY, other.runSpeed + (other.runSpeed >> 1))) {
                    waiting = 1;
                }
            }
            if (!taker.glideTo(taker.targetX, taker.targetY, taker.runSpeed)) {
                waiting = 1;
            }
            if (waiting == 0) {
                phaseStep = 1;
                return;
            }
            return;
        }
        if (phaseStep == 1) {
            // The kicker stands heightPx behind the ball, below it for side 0 and above it for
            // side 1, and is then turned to face the goal.
            if (holder.glideTo(ball.posX, ball.posY + (holder.side == 0 ? holder.heightPx : -holder.heightPx), holder.runSpeed)) {
                phaseStep = 2;
                holder.frames = holder.side == 0 ? Actor.framesUp : Actor.framesDown;
                holder.frameIndex = holder.frames[0];
                MainCanvas.clearKeys();
                return;
            }
        } else if (phaseStep == 2) {
            if (MainCanvas.pollKey(1024) || MainCanvas.pollKey(512) || holder.side != team) {
                phaseStep = 3;
                keeperDive = 0;
            }
            return;
        } else if (phaseStep == 3) {
            // In the shootout, keys 8 and 16 pick keeperDive 1 or 2; otherwise keeperDive stays 0.
            if (state == 10) {
                if (keys == 8) {
                    keeperDive = 1;
                } else if (keys == 16) {
                    keeperDive = 2;
                }
            }
            if (holder.glideTo(ball.posX, ball.posY, holder.runSpeed)) {
                // The user's kick aims at the goal's centre x. The CPU's kick adds a random offset
                // below topGoal.halfWidth. The ball's velocity is 10 times the sine and cosine of
                // the angle from the ball to that point.
                int aimX = holder.side == team ? topGoal.posX : topGoal.posX + MainCanvas.randomBelow(topGoal.halfWidth);
                int goalY;
                if (holder.side == 0) {
                    goalY = topGoal.posY;
                } else {
                    goalY = bottomGoal.posY;
                }
                int speed = team == holder.side ? 12 : -20;
                int angle = Actor.angleBetween(aimX, goalY, ball.posX, ball.posY);
                int vx = -((Actor.sinOf(angle) << 1) * 5);
                int vy = (Actor.cosOf(angle) << 1) * 5;
                ball.launch(vx, vy, -843, speed, 10);
                passer = holder;
                // The defender's save state and x speed are cleared before the ball flies, so a
                // previous attempt cannot carry over.
                taker.saveTimer = 0;
                taker.velX = 0;
                if (holder.side == team || state == 8) {
                    // Values 3 and 4 from randomIndex(5) fold onto 1 and 2, so keeperDive always ends
                    // in 0-2.
                    keeperDive = MainCanvas.randomIndex(5);
                    if (keeperDive > 2) {
                        keeperDive -= 2;
                    }
                }
                phaseStep = 4;
                return;
            }
        } else if (phaseStep == 4) {
            ball.update(keys);
            taker.tryGrabAction(keeperDive);
        }
    }

    /**
     * Parks every player at -100, just off the top-left corner. It clears both result rows and
     * gives the first kick to slot 1 of the user's squad, set to side 0, which updateSpotKick
     * sends at the top goal. The camera is placed on that goal and paint never moves it.
     */
    private final void startShootout(int newState) {
        camX = targetX = centerX << 8;
        camY = targetY = topGoal.posY - topGoal.heightPx;
        int index = playerCount;
        while (index-- != 0) {
            players[index].reset();
            Sprite sprite = players[index];
            players[index].posY = -100;
            sprite.posX = -100;
        }
        countdown = 0;
        turnCounter = 0;
        homeResults = new short[5];
        awayResults = new short[5];
        int i = 5;
        while (i-- != 0) {
            homeResults[i] = -1;
            awayResults[i] = -1;
        }
        holder = players[team * 11 + 1];
        holder.setSide(0);
        this.state = newState;
    }

    /**
     * countdown is the step within one kick. 0 places the ball, kicker and goalie. 1 runs the spot
     * kick. 2, entered only through startKeeperKick, lets the ball finish while the goalie acts
     * for kickDelay ticks and then walks back. 3 records a miss if no goal was filed and hands
     * over to the next kicker.
     */
    private final void updateShootout(int keys) {
        // Even turns face players[11] and odd turns face players[0]. recordGoal files even turns
        // under homeResults and odd turns under awayResults.
        Actor goalie = players[0 + ((turnCounter & 1) != 0 ? 0 : 11)];
        if (countdown == 0) {
            ball.reset();
            ball.posX = centerX << 8;
            ball.posY = fieldTop + eighthH << 8;
            ball.posZ = 0;
            holder.posX = ball.posX;
            // The kicker starts 40 px (10240) below the ball.
            holder.posY = ball.posY + 10240;
            goalie.setSide(1);
            goalie.reset();
            goalie.moveToKickoff();
            phaseStep = 1;
            countdown = 1;
            showMessage(holder.label);
            return;
        }
        if (countdown == 1) {
            updateSpotKick(keys, goalie);
            return;
        }
        if (countdown == 2) {
            ball.move();
            if (kickDelay > 0) {
                kickDelay--;
                goalie.updateInput(keys);
            } else {
                goalie.glideTo(goalie.targetX, goalie.targetY, goalie.runSpeed);
            }
            if (ball.velX == 0 && ball.velY == 0 && ball.velZ == 0 && kickDelay == 0) {
                countdown = 3;
                return;
            }
        } else if (countdown == 3) {
            if ((turnCounter & 1) != 0) {
                if (awayResults[turnCounter >> 1] == -1) {
                    awayResults[turnCounter >> 1] = 0;
                }
            } else if (homeResults[turnCounter >> 1] == -1) {
                homeResults[turnCounter >> 1] = 0;
            }
            turnCounter++;
            // holder.kind is used as a slot number. After each pair of kicks it moves to the next
            // slot, wrapping from 10 to 1, so slot 0 never kicks. Example: slot 1 kicks for both
            // squads, then slot 2 does.
            int kind = holder.kind;
            if ((turnCounter & 1) == 0) {
                if (kind < 10) {
                    kind++;
                } else {
                    kind = 1;
                }
            }
            int squad = turnCounter & 1;
            // Every kicker is set to side 0, so toggling team alternates the user's role. When
            // team is 0 the user kicks; when team is 1 the CPU kicks and the user picks the dive
            // with keys 8 and 16.
            team ^= 1;
            goalie.posY = -100;
            goalie.posX = -100;
            Actor old = holder;
            holder.posY = -100;
            old.posX = -100;
            holder = players[squad * 11 + kind];
            holder.setSide(0);
            countdown = 0;
            // After 6 kicks (3 each) only a gap of 3 ends the shootout, after 8 a gap of 2 or
            // more, and after 10 any difference. A draw after 10 clears the marks and starts
            // another round of five each.
            if (turnCounter == 6) {
                int homeWins = 0;
                int awayWins = 0;
                int slot = 3;
                while (slot-- != 0) {
                    if (homeResults[slot] == 1) {
                        homeWins++;
                    }
                    if (awayResults[slot] == 1) {
                        awayWins++;
                    }
                }
                if (Math.abs(homeWins - awayWins) == 3) {
                    MainCanvas.state = 16;
                    return;
                }
                return;
            }
            if (turnCounter == 8) {
                int homeWins = 0;
                int awayWins = 0;
                int slot = 4;
                while (slot-- != 0) {
                    if (homeResults[slot] == 1) {
                        homeWins++;
                    }
                    if (awayResults[slot] == 1) {
                        awayWins++;
                    }
                }
                if (Math.abs(homeWins - awayWins) >= 2) {
                    MainCanvas.state = 16;
                    return;
                }
                return;
            }
            if (turnCounter == 10) {
                int homeWins = 0;
                int awayWins = 0;
                int slot = 5;
                while (slot-- != 0) {
                    if (homeResults[slot] == 1) {
                        homeWins++;
                    }
                    if (awayResults[slot] == 1) {
                        awayWins++;
                    }
                }
                if (homeWins != awayWins) {
                    MainCanvas.state = 16;
                    return;
                }
                turnCounter = 0;
                int reset = 5;
                while (reset-- != 0) {
                    homeResults[reset] = -1;
                    awayResults[reset] = -1;
                }
            }
        }
    }

    /**
     * Draws a 15 x 36 grid at the lower right: home in the left column, away in the right, five
     * rows 7 px apart. A scored kick shows the ball frame, a miss shows a dark red cross, and a
     * kick not yet taken stays blank.
     */
    private final void drawShootoutMarks(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int top = 169 - topPanel.height;
        g.setColor(0);
        g.fillRect(158, top, 15, 36);
        g.setColor(0xFFFFFF);
        g.fillRect(159, top + 1, 13, 34);
        g.setColor(0);
        g.fillRect(165, top, 1, 36);
        for (int row = 0; row < 36; row += 7) {
            g.fillRect(158, top + row, 15, 1);
        }
        g.setColor(0xC00000);
        for (int row = 0; row < 5; row++) {
            int y = top + row * 7 + 1;
            if (homeResults[row] == 1) {
                ball.frames[0].paint(g, 159, y);
            } else if (homeResults[row] == 0) {
                g.setClip(0, 0, 176, 208);
                g.drawLine(159, y, 164, y + 6 - 1);
                g.drawLine(164, y, 159, y + 6 - 1);
            }
            if (awayResults[row] == 1) {
                ball.frames[0].paint(g, 166, y);
            } else if (awayResults[row] == 0) {
                g.setClip(0, 0, 176, 208);
                g.drawLine(166, y, 171, y + 6 - 1);
                g.drawLine(171, y, 166, y + 6 - 1);
            }
        }
    }

    /**
     * State 7, entered from startFreeKick. phaseStep 0 brings the taker to the ball. Step 1 lines
     * up the receiver. Steps 2 and 3 let the others settle. Step 4 is the user's kick, step 5 a
     * CPU pass and step 6 a CPU shot at goal.
     */
    private final void updateFreeKick(int keys) {
        int side = holder.side;
        if (phaseStep == 0) {
            if (holder.glideTo(ball.posX, ball.posY, holder.runSpeed << 1)) {
                // When slot 0 of the taker's side is not touching the ball, the next slot not sent
                // off becomes the receiver. Otherwise targets[side] stays null from startFreeKick,
                // and the CPU branch (phaseStep 5) falls back to a random step forward.
                int free = !players[0 + side * 11].overlapsBox(ball) ? 1 : 0;
                showMessage(AppMidlet.strings[109]);
                if (free != 0) {
                    targets[side] = nextFreePlayer(holder);
                    phaseStep = 1;
                } else {
                    // Example: side 0 with the ball above 48 + 104 + 26 = 178 px, or side 1 with
                    // it below 48 + 416 - 130 = 334 px, goes to step 2, where players take
                    // free-kick positions. Anywhere else goes to step 3, which pulls players
                    // toward the ball.
                    phaseStep = (side == 0 && ball.posY < fieldTop + quarterH + sixteenthH << 8 || side == 1 && ball.posY > fieldTop + innerH - (quarterH + sixteenthH) << 8 ? 1 : 0) != 0 ? 2 : 3;
                }
            }
        } else if (phaseStep == 1) {
            Actor target = targets[side];
            // The receiver stands sixteenthW (20 px) from the taker toward the centre in x and
            // heightPx behind him in y, and walks there at double speed.
            if (target.glideTo(holder.posX > centerX << 8 ? holder.posX - (sixteenthW << 8) : holder.posX + (sixteenthW << 8), side == 0 ? holder.posY + holder.heightPx : holder.posY - holder.heightPx, target.runSpeed << 1)) {
                target.faceToward(ball.posX, ball.posY);
                phaseStep = (side == 0 && ball.posY < fieldTop + quarterH + sixteenthH << 8 || side == 1 && ball.posY > fieldTop + innerH - (quarterH + sixteenthH) << 8 ? 1 : 0) != 0 ? 2 : 3;
            }
        } else if (phaseStep == 2) {
            int ok = 1;
            int index = playerCount;
            while (index-- != 0) {
                Actor actor;
                if ((actor = players[index]) != targets[side] && actor != holder && !players[index].takeFreeKickPosition()) {
                    ok = 0;
                }
            }
            if (ok != 0) {
                MainCanvas.clearKeys();
                phaseStep = side == team ? 4 : 6;
            }
        } else if (phaseStep == 3) {
            int ok = 1;
            int index = playerCount;
            while (index-- != 0) {
                Actor actor;
                // Each player moves a quarter of the way from his zone centre toward the ball.
                // Example: a zone centre at x 300 px and the ball at 200 px give a target of 300 -
                // 25 = 275 px.
                if ((actor = players[index]) != targets[side] && actor != holder && !actor.glideTo(actor.zoneCenterX - (actor.zoneCenterX - ball.posX >> 2), actor.zoneCenterY - (actor.zoneCenterY - ball.posY >> 2), actor.runSpeed + (actor.runSpeed >> 1))) {
                    ok = 0;
                }
            }
            if (ok != 0) {
                phaseStep = side == team ? 4 : 5;
                MainCanvas.clearKeys();
            }
        } else if (phaseStep == 4) {
            activePlayers[team] = holder;
            if (holder.applyDirection(keys, 255, targets[side].kind)) {
                state = 0;
            }
        } else if (phaseStep == 5) {
            if (targets[side] == null) {
                holder.frames = holder.side == 0 ? Actor.framesUp : Actor.framesDown;
                holder.frameIndex = holder.frames[0];
                // With no receiver, the CPU taker faces forward and launches with a random x below
                // runSpeed + 1 and a y of 3 times runSpeed toward the attacked end, negative for
                // side 0. Example: runSpeed 450 gives y -1350.
                holder.launchAt(MainCanvas.randomIndex(holder.runSpeed + 1), holder.side == 0 ? -((holder.runSpeed << 1) + holder.runSpeed) : (holder.runSpeed << 1) + holder.runSpeed);
            } else {
                holder.faceToward(targets[side].posX, targets[side].posY);
                holder.passTo(targets[side], true);
            }
            state = 0;
        } else if (phaseStep == 6) {
            // The CPU shoots at a random x up to halfWidth right of the goal centre. When aiming
            // at the bottom goal, the target is halfHeight above its posY.
            int tx = topGoal.posX + MainCanvas.randomIndex(topGoal.halfWidth);
            int ty = side == 0 ? topGoal.posY : bottomGoal.posY - bottomGoal.halfHeight;
            holder.faceToward(tx, ty);
            holder.shootAt(tx, ty, 843);
            state = 0;
        }
        if (phaseStep > 0 && holder != null) {
            // Once the piece is underway, the taker is kept 1 unit off the ball in y. When he
            // faces down, the ball sorts in front of him; otherwise it sorts behind.
            if (holder.frames == Actor.framesDown || holder.frames == Actor.framesDownLeft || holder.frames == Actor.framesDownRight) {
                holder.posY = ball.posY - 1;
            } else {
                holder.posY = ball.posY + 1;
            }
        }
        // The camera follows the ball while players settle, then moves to targetX/targetY, last
        // set during the foul to the fouler's position, for the kick itself.
        if (phaseStep < 4) {
            moveCamera(ball.posX, ball.posY, scrollStep, true);
            return;
        }
        moveCamera(targetX, targetY, scrollStep, true);
    }

    /**
     * Training stages just reset. Otherwise slot 5 of the side opposite the passer takes the ball,
     * or the nearest player if slot 5 is sent off, and becomes the new passer. The camera target
     * is chosen as in startThrowIn.
     */
    public final void startCorner() {
        if (stage != -1) {
            resetDrill();
            return;
        }
        int side = passer.side ^ 1;
        ball.posX = ball.restartX;
        ball.posY = ball.restartY;
        ball.posZ = 0;
        ball.steerTimer = -20;
        inPlay = true;
        holder = players[5 + side * 11];
        if (holder.sentOff) {
            holder = nearestPlayer(ball.posX, ball.posY, side, null);
        }
        targetX = ball.posX < innerW8 >> 1 ? 88 + (fieldLeft >> 1) << 8 : fieldWidth - (88 + (fieldLeft >> 1)) << 8;
        activePlayers[side] = passer = holder;
        targetY = ball.posY;
        scrollStep = 0;
        phaseStep = 0;
        ballOnTop = false;
        showMessage(AppMidlet.strings[106]);
        state = 3;
    }

    private final void updateCorner(int keys) {
        int zone = 0;
        if (phaseStep > 0) {
            int vert;
            // zone holds exactly one of 2 (upper half, y < maxY / 2) or 1 (lower half), and
            // exactly one of 8 (left half) or 4 (right half). The four corners map to the same
            // codes as the combineDiagonals combinations: 2|4 to 128, 2|8 to 256, 1|4 to 32 and 1|8 to
            // 64.
            zone = (vert = ball.posY < maxY >> 1 ? 2 : 1) | (ball.posX < maxX >> 1 ? 8 : 4);
        }
        if (phaseStep <= 1) {
            moveCamera(ball.posX, ball.posY, scrollStep, true);
        } else if (phaseStep < 4) {
            moveCamera(targetX, targetY, scrollStep, true);
        }
        if (phaseStep == 0) {
            // Step 0 waits for every player except the taker to return home, while the taker walks
            // to the ball at 1.5 times his speed.
            int ready = 1;
            int index = playerCount;
            while (index-- != 0) {
                if (players[index] != passer) {
                    if (!players[index].returnHome()) {
                        ready = 0;
                    }
                } else {
                    holder.glideTo(ball.posX, ball.posY, holder.runSpeed + (holder.runSpeed >> 1));
                }
            }
            if (ready != 0) {
                phaseStep = 1;
                return;
            }
            return;
        }
        if (phaseStep == 1) {
            // The taker stops one unit above the ball in the upper half and one unit below it in
            // the lower half. The preset diagonal for that corner is then applied before the user
            // or the CPU takes over.
            int ballY = ball.posY < maxY >> 1 ? ball.posY - 1 : ball.posY + 1;
            if (holder.glideTo(ball.posX, ballY, holder.runSpeed + (holder.runSpeed >> 1))) {
                MainCanvas.clearKeys();
                if ((zone & 2) != 0 && (zone & 4) != 0) {
                    holder.applyDirection(128, zone, 0);
                }
                if ((zone & 2) != 0 && (zone & 8) != 0) {
                    holder.applyDirection(256, zone, 0);
                }
                if ((zone & 1) != 0 && (zone & 4) != 0) {
                    holder.applyDirection(32, zone, 0);
                }
                if ((zone & 1) != 0 && (zone & 8) != 0) {
                    holder.applyDirection(64, zone, 0);
                }
                phaseStep = holder.side == team ? 2 : 3;
                return;
            }
        } else if (phaseStep == 2) {
            if (holder.applyDirection(keys, zone, 9)) {
                phaseStep = 4;
                return;
            }
        } else if (phaseStep == 3) {
            if ((zone & 1) != 0 && (zone & 8) != 0) {
                // A CPU corner picks a random target inside the middle half of the width, just
                // inside the end line of the corner's half. It passes three key codes to
                // tryAction, and step 4 starts when tryAction returns true.
                int px = fieldLeft + quarterW + MainCanvas.randomIndex(innerW >> 1) << 8;
                int py = fieldTop + (innerH - thirtySecondH - MainCanvas.randomIndex(thirtySecondH)) << 8;
                if (holder.tryAction(new int[] {
                        64, 2, 16
                }, zone, 9, px, py)) {
                    phaseStep = 4;
                    return;
                }
            }
            if ((zone & 1) != 0 && (zone & 4) != 0) {
                int px = fieldLeft + innerW - (quarterW + MainCanvas.randomIndex(innerW >> 1)) << 8;
                int py = fieldTop + (innerH - thirtySecondH - MainCanvas.randomIndex(thirtySecondH)) << 8;
                if (holder.tryAction(new int[] {
                        32, 2, 8
                }, zone, 9, px, py)) {
                    phaseStep = 4;
                    return;
                }
            }
            if ((zone & 2) != 0 && (zone & 8) != 0) {
                int px = fieldLeft + quarterW + MainCanvas.randomIndex(innerW >> 1) << 8;
                int py = fieldTop + (thirtySecondH - MainCanvas.randomIndex(thirtySecondH)) << 8;
                if (holder.tryAction(new int[] {
                        256, 4, 16
                }, zone, 9, px, py)) {
                    phaseStep = 4;
                    return;
                }
            }
            if ((zone & 2) != 0 && (zone & 4) != 0) {
                int px = fieldLeft + innerW - (quarterW + MainCanvas.randomIndex(innerW >> 1)) << 8;
                int py = fieldTop + (thirtySecondH - MainCanvas.randomIndex(thirtySecondH)) << 8;
                if (holder.tryAction(new int[] {
                        128, 4, 8
                }, zone, 9, px, py)) {
                    phaseStep = 4;
                    return;
                }
            }
        } else if (phaseStep == 4) {
            ball.update(keys);
            moveCamera(ball.posX, ball.posY, scrollStep, false);
            // This condition is velZ >= 0. Open play resumes once -posZ is also below a
            // player's heightPx.
            if ((ball.velZ > 0 || ball.velZ == 0) && -ball.posZ < players[0].heightPx) {
                state = 0;
            }
        }
    }

    /**
     * Lines both squads up beyond the field's right edge, sets the camera to the right edge at
     * half height, and lets updateWalkOut bring them in.
     */
    private final void startWalkOut() {
        state = 5;
        activePlayers[0] = null;
        activePlayers[1] = null;
        camX = targetX = maxX;
        camY = targetY = maxY >> 1;
        int index = playerCount;
        while (index-- != 0) {
            players[index].reset();
        }
        positionPlayers();
    }

    /**
     * Home slot s starts 10 * (s + 1) px right of the field edge, at y 262 + 2s. Away slot s
     * starts 10 * (s - 10) px right of it, at y 254 - 2(s - 11). The two rows therefore fan apart
     * from 8 px at slot 0 to 48 px at slot 10.
     */
    private final void positionPlayers() {
        int baseY = fieldTop + halfH + 6;
        for (int slot = 0; slot < 11; slot++) {
            players[slot].posX = maxX + ((slot + 1) * 10 << 8);
            players[slot].posY = baseY + slot * 2 << 8;
        }
        int awayBaseY = fieldTop + halfH - 2;
        for (int slot = 11; slot < playerCount; slot++) {
            players[slot].posX = maxX + ((slot - 10) * 10 << 8);
            players[slot].posY = awayBaseY - (slot - 11) * 2 << 8;
        }
    }

    /**
     * Ends a half. Play stops, the clock is clamped to the half's end, the half message is shown,
     * the squads change ends, and state 9 walks everyone to targetX/targetY just past the right
     * edge.
     */
    private final void swapSides() {
        ball.steerTimer = -20;
        phaseStep = 0;
        activePlayers[0] = null;
        activePlayers[1] = null;
        targetX = maxX + players[0].widthPx;
        targetY = maxY >> 1;
        team ^= 1;
        elapsed = matchDuration * half;
        String s = AppMidlet.strings[half == 1 ? 110 : 111];
        showMessage(s);
        half++;
        Actor[] swapped = new Actor[playerCount];
        // The two halves of the array trade places and every actor's side flips. Afterwards
        // indices 0-10 still hold side 0 and 11-21 still hold side 1. nearestPlayer,
        // deepestPlayer, nextFreePlayer, startKickoff and the players[0]/players[11] checks all
        // rely on that layout. Toggling team just above keeps the user on the same squad after the
        // swap.
        System.arraycopy(players, 0, swapped, 11, 11);
        System.arraycopy(players, 11, swapped, 0, 11);
        players = swapped;
        int index = playerCount;
        while (index-- != 0) {
            players[index].setSide(players[index].side ^ 1);
        }
        GameCanvas.playSound(10);
        state = 9;
    }

    /**
     * Step 0 walks everyone to targetX/targetY at speed 800 until all arrive or key 1024 is
     * pressed. Step 1 either starts the second half with the side opposite team kicking off, or at
     * full time appends the final scores to the first entry of both scorer lists and sets the host
     * state to 16.
     */
    private final void updateHalfEnd(int keys) {
        if (phaseStep == 0) {
            int allReady = 1;
            int index = playerCount;
            while (index-- != 0) {
                if (!players[index].glideTo(targetX, targetY, 800)) {
                    allReady = 0;
                }
            }
            if (allReady == 0 && !MainCanvas.pollKey(1024)) {
                return;
            }
            phaseStep = 1;
            return;
        } else if (phaseStep == 1) {
            // half is 2 only after the first swapSides. After the second it is 3, which takes the
            // full-time branch.
            if (half == 2) {
                positionPlayers();
                startKickoff(team ^ 1);
                return;
            }
            game.homeScorers.setElementAt(new StringBuffer().append(game.homeScorers.elementAt(0)).append(" ").append(playerScore).toString(), 0);
            game.awayScorers.setElementAt(new StringBuffer().append(game.awayScorers.elementAt(0)).append(" ").append(cpuScore).toString(), 0);
            if (recordCupRound()) {
                MainCanvas.state = 16;
            }
        }
    }

    /**
     * Returns true in every mode; only cup mode 12 writes results. Row cupUserRow plays row cupOpponentRow
     * with the match score. The other four rows are paired and given random results, and then the
     * table is re-sorted.
     */
    private final boolean recordCupRound() {
        if (mode == 12) {
            recordCupResult(cupUserRow, cupOpponentRow, playerScore, cpuScore);
            cupTable[cupOpponentRow][6] = 1;
            boolean[] free;
            int length = (free = new boolean[6]).length;
            while (length-- != 0) {
                // free marks the four rows outside the user's fixture. The loop below pairs them
                // from the highest index down. Example: cupUserRow 0 and cupOpponentRow 3 give the pairs (5,
                // 4) and (2, 1).
                free[length] = length != cupUserRow && length != cupOpponentRow;
            }
            for (int i = 0; i < 2; i++) {
                int first = -1;
                int second = -1;
                int left = free.length;
                while (left-- != 0) {
                    if (!free[left]) {
                        continue;
                    }
                    if (first != -1) {
                        second = left;
                        free[left] = false;
                        break;
                    }
                    free[left] = false;
                    first = left;
                }
                int outcome;
                if ((outcome = MainCanvas.randomIndex(3)) == 0) {
                    recordCupResult(first, second, 0, 0);
                } else if (outcome == 1) {
                    recordCupResult(first, second, 1, 0);
                } else if (outcome == 2) {
                    recordCupResult(first, second, 0, 1);
                }
            }
            // Selection sort by points (column 5), highest first. cupUserRow is updated whenever the
            // user's row is swapped, so it keeps pointing at the same team.
            for (int i = 0; i < 6; i++) {
                int best = i;
                for (int j = i; j < 6; j++) {
                    if (cupTable[best][5] < cupTable[j][5]) {
                        best = j;
                    }
                }
                if (best != i) {
                    short[] row = cupTable[i];
                    cupTable[i] = cupTable[best];
                    cupTable[best] = row;
                    if (i == cupUserRow) {
                        cupUserRow = best;
                    } else if (best == cupUserRow) {
                        cupUserRow = i;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Updates both rows for one result. Played always goes up by one, win, draw or loss go in
     * columns 2-4, and points go in column 5: 3 for a win and 1 each for a draw. Example: 2-1
     * gives teamA a win and 3 points, and teamB a loss.
     */
    private final void recordCupResult(int teamA, int teamB, int goalsA, int goalsB) {
        if (goalsA == goalsB) {
            cupTable[teamA][3]++;
            cupTable[teamB][3]++;
            cupTable[teamA][5]++;
            cupTable[teamB][5]++;
        } else if (goalsA > goalsB) {
            cupTable[teamA][2]++;
            cupTable[teamB][4]++;
            cupTable[teamA][5] += 3;
        } else if (goalsA < goalsB) {
            cupTable[teamB][2]++;
            cupTable[teamA][4]++;
            cupTable[teamB][5] += 3;
        }
        cupTable[teamA][1]++;
        cupTable[teamB][1]++;
    }

    /**
     * Any key ends the walk-out: everyone jumps to their home spot and side 0 kicks off. Otherwise
     * slot s of each side walks to x 88 + 20s px on the 13x16 field, home facing up and away
     * facing down. Once home slot 0 is in place, targetX/targetY move to the field centre. paint
     * moves the camera there, and kickoff starts when it arrives exactly.
     */
    private final void updateWalkOut(int keys) {
        if (keys != 0) {
            int index = playerCount;
            while (index-- != 0) {
                players[index].moveToKickoff();
            }
            MainCanvas.clearKeys();
            camX = ball.posX;
            camY = ball.posY;
            startKickoff(0);
            return;
        }
        int lineX = fieldLeft + 2 * sixteenthW;
        int kickerSet = 0;
        for (int slot = 0; slot < 11; slot++) {
            Actor actor;
            if ((actor = players[slot]).glideTo(lineX + slot * sixteenthW << 8, actor.posY, 800)) {
                actor.frames = Actor.framesUp;
                actor.frameIndex = actor.frames[0];
                if (slot == 0) {
                    kickerSet = 1;
                }
            }
        }
        for (int slot = 11; slot < playerCount; slot++) {
            Actor actor = players[slot];
            if (players[slot].glideTo(lineX + (slot - 11) * sixteenthW << 8, actor.posY, 800)) {
                actor.frames = Actor.framesDown;
                actor.frameIndex = actor.frames[0];
            }
        }
        if (kickerSet != 0) {
            // Until home slot 0 reaches its spot, the camera target follows slot 3's x. After that
            // it moves to the field centre, and the kickoff waits for camX and camY to equal it
            // exactly, which moveCamera's clamping allows.
            targetX = maxX >> 1;
            targetY = maxY >> 1;
            if (camX == targetX && camY == targetY) {
                startKickoff(0);
                return;
            }
        } else {
            targetX = players[3].posX;
            targetY = maxY >> 1;
        }
    }

    /**
     * Step 0 brings the kicker to the ball and everyone else except kind 0 to targetX/targetY. The
     * kicker's opponents are shifted sixteenthH (26 px): up when side 0 kicks off, down when side
     * 1 does. Key 1024 snaps everyone into place. Step 1 waits for the user's direction, or for
     * the CPU's timed turn and kick.
     */
    private final void updateKickoff(int keys) {
        Actor kicker = holder;
        if (phaseStep == 0) {
            int ready = 0;
            if (kicker.glideTo(ball.posX, ball.posY, kicker.runSpeed)) {
                ready = 1;
            }
            int offset = (kicker.side ^ 1) == 0 ? sixteenthH << 8 : -sixteenthH << 8;
            int index = playerCount;
            while (index-- != 0) {
                // glideTo is evaluated before the ready test, so every player keeps walking
                // even after one is found unfinished. The same ordering applies in updateSpotKick
                // and updateFreeKick.
                if (players[index] != kicker && players[index].kind != 0 && !players[index].glideTo(players[index].targetX, players[index].targetY + (players[index].side != kicker.side ? offset : 0), players[index].runSpeed + (players[index].runSpeed >> 1)) && ready == 1) {
                    ready = 0;
                }
            }
            if (MainCanvas.pollKey(1024)) {
                kicker.posX = ball.posX;
                kicker.posY = ball.posY;
                int index2 = playerCount;
                while (index2-- != 0) {
                    if (players[index2] != kicker && players[index2].kind != 0) {
                        players[index2].posX = players[index2].targetX;
                        players[index2].posY = players[index2].targetY + (players[index2].side != kicker.side ? offset : 0);
                    }
                }
                ready = 1;
            }
            if (ready != 0) {
                camX = ball.posX;
                camY = ball.posY;
                game.keyStates = 0;
                MainCanvas.clearKeys();
                int index3 = playerCount;
                while (index3-- != 0) {
                    players[index3].faceToward(ball.posX, ball.posY);
                }
                kicker.frames = Actor.framesRight;
                kicker.frameIndex = kicker.frames[0];
                frame = 0;
                phaseStep = 1;
                activePlayers[kicker.side] = kicker;
                showMessage(AppMidlet.strings[104]);
                return;
            }
            return;
        }
        if (phaseStep == 1) {
            if (kicker.side == team) {
                if (MainCanvas.pollKey(1024)) {
                    // A 1024 press is queued again as key 512 before applyDirection reads the
                    // mask.
                    MainCanvas.pushKey(512);
                }
                if (kicker.applyDirection(keys, kicker.side == 0 ? 13 : 14, 10)) {
                    GameCanvas.playSound(9);
                    state = 0;
                    return;
                }
            } else {
                MainCanvas.clearKeys();
                // frame was reset to 0 when step 1 began, and update raises it after each handler.
                // The CPU therefore turns on the first tick of step 1 and kicks on the fifth.
                if (frame == 5) {
                    MainCanvas.pushKey(512);
                    kicker.applyDirection(0, 255, 10);
                    GameCanvas.playSound(9);
                    state = 0;
                    return;
                }
                if (frame == 1) {
                    kicker.applyDirection(MainCanvas.randomIndex(2) == 0 ? 16 : 8, 255, 10);
                }
            }
        }
    }

    /**
     * State 2, entered from startThrowIn. Every other player runs positionForThrowIn. The taker walks to
     * the ball, then aims with the keys, or runs updateCpuThrowIn on the CPU side.
     */
    private final void updateThrowIn(int keys) {
        Actor kicker = holder;
        int index = playerCount;
        while (index-- != 0) {
            if (players[index] != kicker) {
                players[index].positionForThrowIn();
            }
        }
        if (phaseStep == 0) {
            // The taker walks at 1.5 times his run speed, and aiming starts on the tick after he
            // arrives.
            if (kicker.glideTo(ball.posX, ball.posY, kicker.runSpeed + (kicker.runSpeed >> 1))) {
                phaseStep = 1;
            }
            moveCamera(ball.posX, ball.posY, scrollStep, true);
            return;
        }
        if (phaseStep == 1) {
            if (kicker.side == team) {
                kicker.aimThrowIn(keys);
            } else {
                kicker.updateCpuThrowIn();
            }
            moveCamera(targetX, targetY, scrollStep, true);
        }
    }

    // Steps the camera toward the given point; when not forced it only follows the ball's direction of travel.
    private final void moveCamera(int toX, int toY, int step, boolean always) {
        // Each axis moves by step and clamps at the target, so it lands exactly on it. When not
        // forced, an axis moves only while the ball's velocity on it points toward the target.
        // Example: from scrollStep 0 the first call moves nothing, and later calls move 256, 512
        // and so on up to 2048 until the camera arrives.
        if (camX > toX && (always || ball.velX < 0)) {
            camX -= step;
            if (camX < toX) {
                camX = toX;
            }
        } else if (camX < toX && (always || ball.velX > 0)) {
            camX += step;
            if (camX > toX) {
                camX = toX;
            }
        }
        if (camY > toY && (always || ball.velY < 0)) {
            camY -= step;
            if (camY < toY) {
                camY = toY;
            }
        } else if (camY < toY && (always || ball.velY > 0)) {
            camY += step;
            if (camY > toY) {
                camY = toY;
            }
        }
        if ((camX != toX || camY != toY) && scrollStep < 2048) {
            scrollStep += 256;
        }
    }

    /**
     * The width is measured once so paintWorld can centre the text. A new message replaces the old
     * one and restarts the 35-paint timer.
     */
    public final void showMessage(String message) {
        this.message = message;
        messageWidth = game.measureText(message);
        messageTimer = 35;
    }

    /**
     * Returns false and changes nothing while that side's cooldown runs. On success it stops the
     * new actor, clears the old active player's holdTimer, and gives the new one hitCooldown 3.
     */
    public final boolean selectPlayer(Actor actor) {
        if (actor.side == 0 && cooldownHome == 0) {
            actor.moveX = 0;
            actor.moveY = 0;
            if (activePlayers[0] != null) {
                activePlayers[0].holdTimer = 0;
            }
            activePlayers[0] = actor;
            activePlayers[0].hitCooldown = 3;
            cooldownHome = 10;
            return true;
        } else if (actor.side == 1 && cooldownAway == 0) {
            actor.moveX = 0;
            actor.moveY = 0;
            if (activePlayers[1] != null) {
                activePlayers[1].holdTimer = 0;
            }
            activePlayers[1] = actor;
            activePlayers[1].hitCooldown = 3;
            cooldownAway = 10;
            return true;
        }
        return false;
    }

    /**
     * Uses Manhattan distance over indices side * 11 + 1 to side * 11 + 10, so slot 0 and exclude
     * are never picked, and a tie keeps the lower index. bestIndex starts at 0, so if no player is
     * nearer than innerW8 + innerH8 the result is players[0].
     */
    public final Actor nearestPlayer(int x, int y, int side, Actor exclude) {
        int bestDist = innerH8 + innerW8;
        int bestIndex = 0;
        int start;
        int end = (start = side * 11 + 1) + 10;
        for (int slot = start; slot < end; slot++) {
            Sprite sprite;
            int dist;
            if ((sprite = players[slot]) != exclude && (dist = Math.abs(x - sprite.posX) + Math.abs(y - sprite.posY)) < bestDist) {
                bestDist = dist;
                bestIndex = slot;
            }
        }
        return players[bestIndex];
    }

    /**
     * Scans the same index range as nearestPlayer. It keeps the largest posY for side 0 (starting
     * from 0) and the smallest for side 1 (starting from maxY), and a tie keeps the lower index.
     */
    private final Actor deepestPlayer(int i) {
        int bestY = i == 0 ? 0 : maxY;
        int bestIndex = 0;
        int start;
        int end = (start = i * 11 + 1) + 10;
        for (int slot = start; slot < end; slot++) {
            Sprite sprite = players[slot];
            if (i == 0 && sprite.posY > bestY || i == 1 && sprite.posY < bestY) {
                bestIndex = slot;
                bestY = sprite.posY;
            }
        }
        return players[bestIndex];
    }

    /**
     * Cycles kind through 1-10 after from.kind, with 10 wrapping to 1, and returns the first
     * player of from's side at that slot who is not sent off. Example: from kind 9 with slot 10
     * sent off gives slot 1.
     */
    private final Actor nextFreePlayer(Actor from) {
        int kind = from.kind;
        Actor next;
        do {
            if (kind == 10) {
                kind = 0;
            }
            if (kind < 10) {
                kind++;
            }
        } while ((next = players[kind + from.side * 11]).sentOff);
        return next;
    }

    /**
     * In the shootout it only marks the current kick scored and lists the kicker. Otherwise it
     * starts the goal banner and the 20-tick pause (unless one is already running), lists passer
     * with the game minute on the user's list or the other list, and raises that score.
     */
    public final void recordGoal(int side) {
        if (stage != -1) {
            resetDrill();
            return;
        }
        if (state == 10) {
            if ((turnCounter & 1) == 0) {
                homeResults[turnCounter >> 1] = 1;
                game.homeScorers.addElement(new StringBuffer().append(passer.label).append(AppMidlet.strings[103]).toString());
                return;
            }
            awayResults[turnCounter >> 1] = 1;
            game.awayScorers.addElement(new StringBuffer().append(passer.label).append(AppMidlet.strings[103]).toString());
            return;
        }
        goalFlashTimer = 35;
        countdown = -goalText.width;
        if (turnCounter == 0) {
            turnCounter = 20;
        }
        // Example: matchMinutes 2 (timeScale 45) with elapsed 30000 gives minute 1350000 / 60000 =
        // 22.
        int minute = timeScale * elapsed / 60000;
        if (side == team) {
            game.homeScorers.addElement(new StringBuffer().append(passer.label).append(", ").append(minute).toString());
            playerScore++;
        } else {
            game.awayScorers.addElement(new StringBuffer().append(passer.label).append(", ").append(minute).toString());
            cpuScore++;
        }
        if (state == 0 && side != passer.side) {
            passer.fallTimer = 1;
        }
        GameCanvas.playSound(5);
        showMessage(passer.label);
        if (state == 8) {
            state = 0;
        }
    }

    public final void startKickoff(int side) {
        goalFlashTimer = 0;
        countdown = -kickoffText.width;
        state = 4;
        inPlay = true;
        receivers[0] = null;
        receivers[1] = null;
        targets[0] = null;
        targets[1] = null;
        activePlayers[0] = null;
        activePlayers[1] = null;
        lastDefenders[0] = players[2];
        lastDefenders[1] = players[13];
        lastTouch = null;
        cooldownHome = 0;
        cooldownAway = 0;
        turnCounter = 0;
        phaseStep = 0;
        int base = side * 11;
        // The kickoff taker is slot 9, then 5, 8 and 6 if earlier ones are sent off. With at most
        // two players per side sent off (see onFoul), one of 9, 5 and 8 is always available.
        holder = players[9 + base];
        if (holder.sentOff) {
            if (!players[5 + base].sentOff) {
                holder = players[5 + base];
            } else if (!players[8 + base].sentOff) {
                holder = players[8 + base];
            } else if (!players[6 + base].sentOff) {
                holder = players[6 + base];
            }
        }
        // All actors, the referee and the ball are reset. The two slot-0 players go straight to
        // their kickoff spots, and everyone else walks to their targets in updateKickoff.
        int index = playerCount;
        while (index-- != 0) {
            players[index].reset();
        }
        players[0].moveToKickoff();
        players[11].moveToKickoff();
        referee.reset();
        ball.reset();
    }

    public final void startKeeperKick(Actor kicker, int delay) {
        // Ignored while an earlier kickDelay is still running, and during the post-goal pause
        // (turnCounter > 0). The exception is the shootout state 10, where turnCounter counts
        // kicks instead. In state 10 the call only sets countdown to 2, which moves updateShootout
        // to its ball-in-flight step.
        if (kickDelay <= 0 && (turnCounter <= 0 || state == 10)) {
            if (stage != -1) {
                resetDrill();
                return;
            }
            ball.velZ = 0;
            // The kicker faces down for side 1 and up for side 0 before any delay ticks run.
            kicker.frameIndex = kicker.side == 1 ? Actor.framesDown[0] : Actor.framesUp[0];
            kickDelay = delay;
            kicker.fallTimer = 0;
            if (state == 10) {
                countdown = 2;
                return;
            }
            ball.steerTimer = -20;
            lastTouch = null;
            phaseStep = 0;
            scrollStep = 0;
            inPlay = true;
            holder = kicker;
            activePlayers[kicker.side] = kicker;
            state = 1;
            return;
        }
    }

    private final void startFreeKick() {
        inPlay = true;
        phaseStep = 0;
        // The taker is the non-fouling side's player nearest the ball, which is still at the
        // restart spot.
        holder = nearestPlayer(ball.posX, ball.posY, fouler.side ^ 1, null);
        targets[0] = null;
        targets[1] = null;
        activePlayers[0] = null;
        activePlayers[1] = null;
        scrollStep = 0;
        state = 7;
    }

    /**
     * Freezes play in state 6. referee starts one screen width (176 px) right of the fouler, and
     * the ball spot is saved for the restart.
     */
    public final void onFoul(Actor fouler) {
        this.fouler = fouler;
        if (fouler.bookings == 2) {
            GameCanvas.playSound(5);
            if (fouler.side == team) {
                homeSendOffs++;
                // Send-offs count second bookings relative to team. swapSides flips team together with
                // the sides, so the count stays with the same squad. The third send-off ends the
                // match 0-1 against that squad, recorded through recordCupRound, and returns
                // before state 6 is entered. In this class sentOff is only set after a second
                // booking has been through state 6, so at most two players per side can be sent off.
                // nextFreePlayer and startKickoff depend on that.
                if (homeSendOffs == 3) {
                    cpuScore = 1;
                    playerScore = 0;
                    recordCupRound();
                    MainCanvas.state = 17;
                    return;
                }
            } else {
                awaySendOffs++;
                if (awaySendOffs == 3) {
                    playerScore = 1;
                    cpuScore = 0;
                    recordCupRound();
                    MainCanvas.state = 17;
                    return;
                }
            }
        } else {
            GameCanvas.playSound(4);
        }
        inPlay = false;
        state = 6;
        referee.posX = fouler.posX + 45056;
        referee.posY = fouler.posY;
        scrollStep = 0;
        targetX = fouler.posX;
        targetY = fouler.posY;
        activePlayers[0] = null;
        activePlayers[1] = null;
        // Here restartX and restartY hold the restart spot in fixed point. The target drill stores
        // pixels in the same fields.
        ball.restartX = ball.posX;
        ball.restartY = ball.posY;
        foulTimer = 0;
        GameCanvas.playSound(9);
    }

    /**
     * Inserts into drawQueue, which is kept ordered by descending posY. paintWorld draws from the
     * last index back, so sprites higher on the pitch are painted first and lower ones cover them.
     * A sprite with the same posY as one already queued goes after it, so it is painted before it.
     * Capacity is fixed when the screen is built. In a match it is playerCount + 2 (players,
     * referee, ball). In training it is playerCount + count + 1, where count is 8 cones in phase 0
     * and 0 otherwise. One add beyond that overflows the array.
     */
    private final void addDrawable(Sprite sprite) {
        for (int i = 0; i < drawCount; i++) {
            if (sprite.posY > drawQueue[i].posY) {
                System.arraycopy(drawQueue, i, drawQueue, i + 1, drawCount - i);
                drawQueue[i] = sprite;
                drawCount++;
                return;
            }
        }
        drawQueue[drawCount++] = sprite;
    }

    /**
     * Swaps two entries of a team across all four tables so the name and the three stats stay together.
     * It only works before a match is built, because the constructor releases these tables.
     */
    public static final void swapPlayers(int teamIndex, int first, int second) {
        String name = names[teamIndex][first];
        short speed = speedStats[teamIndex][first];
        short attack = attackStats[teamIndex][first];
        short defence = defenceStats[teamIndex][first];
        names[teamIndex][first] = names[teamIndex][second];
        speedStats[teamIndex][first] = speedStats[teamIndex][second];
        attackStats[teamIndex][first] = attackStats[teamIndex][second];
        defenceStats[teamIndex][first] = defenceStats[teamIndex][second];
        names[teamIndex][second] = name;
        speedStats[teamIndex][second] = speed;
        attackStats[teamIndex][second] = attack;
        defenceStats[teamIndex][second] = defence;
    }

    // Falling streaks: live ones are drawn as lines, landed ones as a short splash.
    private final void drawRain(Graphics g) {
        // Drops are in play-area screen pixels and ignore the camera. A falling drop is a 1 x 5
        // streak. A landed drop shows a 3 x 2 splash on one paint and a 2 x 1 splash on the next,
        // after which its slot is free (-1).
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 98; i += 2) {
            if (rainState[i] > -1) {
                g.fillRect(rain[i] >> 8, rain[i + 1] >> 8, 1, 5);
            } else if (rainState[i] == -3) {
                rainState[i] = -2;
                g.fillRect(rain[i] >> 8, rain[i + 1] >> 8, 3, 2);
            } else if (rainState[i] == -2) {
                rainState[i] = -1;
                g.fillRect(rain[i] >> 8, rain[i + 1] >> 8, 2, 1);
            }
        }
    }

    private final void updateRain() {
        // Only even indices are walked. rain[i] and [i+1] are x and y, rainState[i] is
        // the state, rainState[i+1] is the fall speed, and rainLanding[i / 2] is the
        // landing y, all in fixed point. State 0 is falling, -3 and -2 are the two splash frames
        // drawn by drawRain, and -1 is free.
        for (int i = 0; i < 98; i += 2) {
            if (rainState[i] == 0) {
                rain[i + 1] += rainState[i + 1];
                if (rain[i + 1] > rainLanding[i >> 1]) {
                    rainState[i] = -3;
                }
            }
        }
        // One slot is considered per tick, advancing by 2 and wrapping after 98, and it spawns a
        // drop only if free. A new drop starts at a random x within 176 px at y -5, falls 2000
        // plus randomIndex(700) units per tick (about 8 px or more), and lands at a random y
        // within 168 px.
        if (rainIndex < 98) {
            rainIndex += 2;
        } else {
            rainIndex = 0;
        }
        if (rainState[rainIndex] == -1) {
            rain[rainIndex] = MainCanvas.randomIndex(176) << 8;
            rain[rainIndex + 1] = -5;
            rainLanding[rainIndex >> 1] = MainCanvas.randomIndex(168) << 8;
            rainState[rainIndex] = 0;
            rainState[rainIndex + 1] = 2000 + MainCanvas.randomIndex(700);
        }
    }

    /**
     * Sets the static geometry for a field of the given pixel size with no margin: fieldLeft and
     * fieldTop become 0 and the inner area equals the whole field. Instance fields such as
     * innerW8, maxX and the centre are left as they were. The zones are then rebuilt from the new
     * fractions.
     */
    public static final void setFieldSize(int width, int height) {
        innerW = fieldWidth = (short) width;
        innerH = fieldHeight = (short) height;
        halfW = innerW >> 1;
        halfH = innerH >> 1;
        quarterW = innerW >> 2;
        quarterH = innerH >> 2;
        eighthW = innerW >> 3;
        eighthH = innerH >> 3;
        sixteenthW = innerW >> 4;
        sixteenthH = innerH >> 4;
        thirtySecondW = innerW >> 5;
        thirtySecondH = innerH >> 5;
        fieldTop = 0;
        fieldLeft = 0;
        buildZones();
    }

    /**
     * Builds the pitch: a tilesWide x tilesHigh field of 32 px tiles, the inner playing area and
     * its fractions, the tile pattern, the two goal sprites and the zones. The other drawing and
     * placement code reads these fields, so the constructor runs this first.
     */
    private final void initField(int tilesWide, int tilesHigh) {
        tilesW = (short) tilesWide;
        tilesH = (short) tilesHigh;
        fieldWidth = (short) (tilesW * 32);
        fieldHeight = (short) (tilesH * 32);
        maxX = fieldWidth << 8;
        maxY = fieldHeight << 8;
        viewCols = 6;
        viewCols++;
        viewRows = 6;
        viewRows++;
        // The playing area is the field minus 48 px on each side, so 320 x 416 inside the 416 x
        // 512 field.
        innerW = fieldWidth - 96;
        innerH = fieldHeight - 96;
        innerW8 = innerW << 8;
        innerH8 = innerH << 8;
        halfW = innerW >> 1;
        halfH = innerH >> 1;
        quarterW = innerW >> 2;
        quarterH = innerH >> 2;
        eighthW = innerW >> 3;
        eighthH = innerH >> 3;
        sixteenthW = innerW >> 4;
        sixteenthH = innerH >> 4;
        thirtySecondW = innerW >> 5;
        thirtySecondH = innerH >> 5;
        fieldLeft = 48;
        leftEdge = fieldLeft << 8;
        fieldTop = 48;
        topEdge = fieldTop << 8;
        bottomEdge = leftEdge + innerH8;
        centerX = fieldLeft + halfW;
        centerY = fieldTop + halfH;
        centerYFixed = centerY << 8;
        int pattern;
        // pitchPattern 0 picks a random pattern. Patterns 1, 2 and 3 give row stripes, column stripes and
        // a checkerboard; any other value leaves every tile 0.
        if ((pattern = MainCanvas.pitchPattern - 1) == -1) {
            pattern = MainCanvas.randomIndex(3);
        }
        tileMap = new byte[tilesW][tilesH];
        for (int tx = 0; tx < tilesW; tx++) {
            for (int ty = 0; ty < tilesH; ty++) {
                if (pattern == 0) {
                    tileMap[tx][ty] = (ty & 1) == 0 ? (byte) 0 : (byte) 1;
                } else if (pattern == 1) {
                    tileMap[tx][ty] = (tx & 1) == 0 ? (byte) 0 : (byte) 1;
                } else if (pattern == 2) {
                    if ((tx & 1) == 0) {
                        tileMap[tx][ty] = (ty & 1) == 0 ? (byte) 0 : (byte) 1;
                    } else {
                        tileMap[tx][ty] = (ty & 1) == 0 ? (byte) 1 : (byte) 0;
                    }
                }
            }
        }
        Bitmap[] topGoalFrames = {
                new Bitmap("g1.png")
        };
        Bitmap[] bottomGoalFrames = {
                new Bitmap("g2.png")
        };
        topGoal = new Sprite(topGoalFrames);
        bottomGoal = new Sprite(bottomGoalFrames);
        topGoal.setSize(64, 30, 11);
        bottomGoal.setSize(64, 30, 15);
        topGoal.posX = centerX << 8;
        bottomGoal.posX = centerX << 8;
        topGoal.posY = fieldTop << 8;
        // The bottom goal's posY is half its bitmap height below the bottom line, while the top
        // goal's is on the top line.
        bottomGoal.posY = fieldTop + innerH + (bottomGoal.height >> 1) << 8;
        bottomGoal.hitOffsetX = 512;
        topGoal.hitOffsetX = 512;
        bottomGoal.hitOffsetRight = 512;
        topGoal.hitOffsetRight = 512;
        topGoal.boxOffset = bottomGoal.boxOffset = (topGoal.heightPx >> 1) - 768;
        // The arrow image sits 28 px left of the centre x and 16 px above the top line, and
        // paintWorld draws it only while the top line is in view.
        arrowX = centerX - 32 + 4;
        arrowY = fieldTop - 16;
        topGoal.reset();
        bottomGoal.reset();
        buildZones();
    }

    /**
     * Fills twelve {x, y, w, h} rectangles in pixels from the current fractions. Pairs mirror
     * across the width: 9 and 10 along the top, 5 and 8 on the flanks, 6 and 7 inside them, 1 and
     * 4 lower on the flanks, and 2 and 3 inside those. Zones 0 and 11 match the bottom and top
     * penalty areas of drawPitchLines. Example (innerW 320): zone 9 spans x 48-228 and zone 10
     * spans 188-368.
     */
    private static final void buildZones() {
        zones = new int[12][4];
        zones[9][0] = fieldLeft;
        zones[9][1] = fieldTop;
        zones[9][2] = halfW + sixteenthW;
        zones[9][3] = quarterH;
        zones[10][0] = fieldLeft + innerW - halfW - sixteenthW;
        zones[10][1] = fieldTop;
        zones[10][2] = halfW + sixteenthW;
        zones[10][3] = quarterH;
        zones[5][0] = fieldLeft;
        zones[5][1] = fieldTop + sixteenthH;
        zones[5][2] = quarterW + thirtySecondW;
        zones[5][3] = halfH + thirtySecondH;
        zones[8][0] = fieldLeft + innerW - (quarterW + thirtySecondW);
        zones[8][1] = fieldTop + sixteenthH;
        zones[8][2] = quarterW + thirtySecondW;
        zones[8][3] = halfH + thirtySecondH;
        zones[6][0] = fieldLeft + quarterW;
        zones[6][1] = fieldTop + quarterH - eighthH;
        zones[6][2] = quarterW + thirtySecondW;
        zones[6][3] = halfH;
        zones[7][0] = fieldLeft + innerW - (halfW + thirtySecondW);
        zones[7][1] = fieldTop + quarterH - eighthH;
        zones[7][2] = quarterW + thirtySecondW;
        zones[7][3] = halfH;
        zones[1][0] = fieldLeft;
        zones[1][1] = fieldTop + halfH + sixteenthH;
        zones[1][2] = quarterW + thirtySecondW;
        zones[1][3] = halfH - sixteenthH;
        zones[4][0] = fieldLeft + innerW - (quarterW + thirtySecondW);
        zones[4][1] = fieldTop + halfH + sixteenthH;
        zones[4][2] = quarterW + thirtySecondW;
        zones[4][3] = halfH - sixteenthH;
        zones[2][0] = fieldLeft + quarterW;
        zones[2][1] = fieldTop + halfH + eighthH;
        zones[2][2] = quarterW + thirtySecondW;
        zones[2][3] = halfH - eighthH;
        zones[3][0] = fieldLeft + innerW - (halfW + thirtySecondW);
        zones[3][1] = fieldTop + halfH + eighthH;
        zones[3][2] = quarterW + thirtySecondW;
        zones[3][3] = halfH - eighthH;
        zones[0][0] = fieldLeft + quarterW;
        zones[0][1] = fieldTop + innerH - eighthH - sixteenthH;
        zones[0][2] = halfW;
        zones[0][3] = eighthH + sixteenthH;
        zones[11][0] = fieldLeft + quarterW;
        zones[11][1] = fieldTop;
        zones[11][2] = halfW;
        zones[11][3] = eighthH + sixteenthH;
    }

    /**
     * cx and cy are the view's top-left in pixels. Example: cx 100 gives startCol 3 and offX 4, so
     * the first tile starts at screen x -4. endCol and endRow are capped at the map size, so the
     * scan never runs past tileMap.
     */
    private final void drawTiles(Graphics g, int cx, int cy) {
        int startCol = cx >> 5;
        int startRow = cy >> 5;
        int endCol = startCol + viewCols;
        int endRow = startRow + viewRows;
        if (endCol > tilesW) {
            endCol = tilesW;
        }
        if (endRow > tilesH) {
            endRow = tilesH;
        }
        int offX = cx & 0x1f;
        int offY = cy & 0x1f;
        int x = -offX;
        for (int col = startCol; col < endCol; col++) {
            int y = -offY;
            byte[] column = tileMap[col];
            for (int row = startRow; row < endRow; row++) {
                tileImages[column[row]].paint(g, x, y);
                y += 32;
            }
            x += 32;
        }
    }

    /**
     * i and j are the screen offset of the field's origin. Draws the boundary, the halfway line,
     * both penalty areas (halfW wide, eighthH + sixteenthH deep), both goal areas (quarterW x
     * sixteenthH) and the centre circle as a quarterW x (quarterH - sixteenthH) ellipse. flag adds
     * the two penalty arcs and four corner quarter-arcs of diameter sixteenthW.
     */
    public static final void drawPitchLines(Graphics graphics, int i, int j, boolean flag) {
        graphics.setColor(0xffffff);
        graphics.drawRect(fieldLeft + i, fieldTop + j, innerW, innerH);
        graphics.fillRect(fieldLeft + i, fieldTop + j + halfH, innerW, 1);
        graphics.drawRect(fieldLeft + i + quarterW, fieldTop + j, halfW, eighthH + sixteenthH);
        graphics.drawRect(fieldLeft + i + quarterW, (fieldTop + j + innerH) - eighthH - sixteenthH, halfW, eighthH + sixteenthH);
        graphics.drawRect(fieldLeft + i + quarterW + eighthW, fieldTop + j, quarterW, sixteenthH);
        graphics.drawRect(fieldLeft + i + quarterW + eighthW, (fieldTop + j + innerH) - sixteenthH, quarterW, sixteenthH);
        graphics.drawArc(fieldLeft + i + quarterW + eighthW, (fieldTop + j + halfH) - eighthH + thirtySecondH, quarterW, quarterH - sixteenthH, 0, 360);
        if (flag) {
            graphics.drawArc(fieldLeft + i + quarterW + eighthW + thirtySecondW, fieldTop + j + eighthH + thirtySecondH, quarterW - sixteenthW, sixteenthH, 180, 180);
            graphics.drawArc(fieldLeft + i + quarterW + eighthW + thirtySecondW, (fieldTop + j + innerH) - quarterH + thirtySecondH, quarterW - sixteenthW, sixteenthH, 0, 180);
            graphics.drawArc((fieldLeft + i) - thirtySecondW, (fieldTop + j) - thirtySecondW, sixteenthW, sixteenthW, 270, 90);
            graphics.drawArc(((fieldLeft + i) + innerW) - thirtySecondW, (fieldTop + j) - thirtySecondW, sixteenthW, sixteenthW, 180, 90);
            graphics.drawArc((fieldLeft + i) - thirtySecondW, ((fieldTop + j) + innerH) - thirtySecondW, sixteenthW, sixteenthW, 0, 90);
            graphics.drawArc(((fieldLeft + i) + innerW) - thirtySecondW, ((fieldTop + j) + innerH) - thirtySecondW, sixteenthW, sixteenthW, 90, 90);
        }
    }

    /**
     * Top banners (every 128 px) and spectators (every 32 px) are drawn while the view top is
     * within 31 px of the field top. Bottom banners appear once the view bottom (top + 168)
     * reaches bannerY. The fences, with right edges one pixel past each corner's x, go on the top
     * line when it is in view, otherwise on the bottom line when that is in view.
     */
    private final void drawStands(Graphics graphics, int i, int j) {
        if (-j <= 31) {
            for (int x = 0; x < fieldWidth; x += 128) {
                banners[0].paint(graphics, x + i, 15 + j);
            }
            for (int x = 0; x < fieldWidth; x += 32) {
                specSprite.paint(graphics, x + i, (15 + j) - specSprite.height);
            }
        } else if (-j + 168 >= bannerY) {
            for (int x = 0; x < fieldWidth; x += 128) {
                banners[1].paint(graphics, x + i, bannerY + j);
            }
        }
        if (-j < fieldTop) {
            fence.paint(graphics, ((fieldLeft + i) - fence.width) + 1, (fieldTop + j) - fence.height);
            fence.paint(graphics, (((fieldLeft + i) - fence.width) + innerW) + 1, (fieldTop + j) - fence.height);
            return;
        }
        if (-j > (fieldTop + innerH) - 168 - fence.height) {
            fence.paint(graphics, ((fieldLeft + i) - fence.width) + 1, ((fieldTop + j) - fence.height) + innerH);
            fence.paint(graphics, (((fieldLeft + i) - fence.width) + innerW) + 1, ((fieldTop + j) - fence.height) + innerH);
        }
    }

    // Releases the particle buffers, the zone table and the font glyphs.
    public final void clearCaches() {
        // fontGlyphs is static, so loadFont reloads it on its next call. zones is rebuilt only by
        // initField or setFieldSize.
        rainState = null;
        rainLanding = null;
        rain = null;
        zones = null;
        fontGlyphs = null;
    }
}
