/*
 * Runs everything outside live match play for an eleven-a-side match game on a fixed 176×208
 * canvas: splash and intro screens, menus, team and kit choice, formation editing, cup mode,
 * scrolling dialogs and saved data. One static state number decides which update method tick()
 * calls and which branch paint() draws. Because run() repaints before it ticks, a loading state
 * shows its wait screen before its slow work starts. Key presses go into a tiny ring queue that
 * update methods poll, except in a match and in scroll dialogs, where they are kept as held bits
 * in keyStates. Images and data come from two archives held as byte arrays and indexed by name,
 * and settings, the custom team and cup progress live in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the Runnable game loop and the command listener for the name-entry form. Much of
 * its state is static, so the resource helpers and the key queue can be called without an
 * instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Used to switch between this canvas and the text-entry form, and by hideNotify to check which
     * screen is current.
     */
    private Display display;

    /**
     * Static so that loadResource can reach getResourceAsStream and the main menu can destroy the
     * application; the constructor assigns it.
     */
    public static AppMidlet midlet;

    /**
     * One font serves drawShadowText, measureText and wrapText, so measured widths match the drawn
     * text.
     */
    private static final Font font = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * This class only ever sets it to true: on the right soft key in held-key states and when the
     * canvas is hidden.
     */
    public static boolean paused;
    /**
     * In tap-to-move mode, holds the direction bits of the last direction press; pressing the same
     * direction again resets it to 0.
     */
    public static int lastKey;
    /**
     * Chooses between held direction keys and the toggling lastKey scheme in keyPressed; toggled
     * in settings and saved in MU0.
     */
    public static boolean holdToMove;

    /**
     * Ring queue of key codes: head equal to tail means empty, so the three slots hold at most two
     * keys and pushKey drops the oldest when full.
     */
    private static short keyQueueHead;
    private static short keyQueueTail;
    /**
     * Three slots; with one kept free to tell full from empty, two presses can wait between
     * frames.
     */
    private static int[] keyQueue = new int[3];

    private static Random random = new Random();

    /**
     * run() keeps looping while this stays true.
     */
    public boolean running;

    /**
     * Index 0 is the arrow drawn below a list when more items follow, index 1 the arrow above it;
     * showMenu loads them on first use.
     */
    private Bitmap[] arrowSprites;
    /**
     * Index 0 is drawn in the bottom-left corner and index 1 in the bottom-right, each in a 10×9
     * cell.
     */
    private Bitmap[] softKeySprites;

    /** Animation frames of the first team */
    private Bitmap[] animSprites;
    /** Animation frames of the second team */
    private Bitmap[] animSpritesAlt;

    /**
     * Full-screen backdrop painted first by every menu screen.
     */
    private Bitmap background;
    /**
     * Icon on the title screen that splits into two halves once a key is pressed; released before
     * the main menu opens.
     */
    private Bitmap dtIcon;
    /**
     * Sign drawn at the top of the title, main menu and cup menu; reloaded from gui.bin whenever
     * it is null.
     */
    private Bitmap signSprite;
    private Bitmap cupSprite;
    /**
     * Holds the current splash brand image and later the intro image.
     */
    private Bitmap logoSprite;

    /** True while two formation positions are being swapped */
    private boolean dragging;
    /**
     * Markers that carry the two swapped formation positions toward each other's spot during the
     * swap animation.
     */
    private Sprite dragStart;
    private Sprite dragEnd;
    /**
     * Reused across screens: splash image counter, home name x in match setup, title split speed
     * and start-marker target x.
     */
    private int touchX;
    private int touchY;
    /**
     * Reused as the splash frame delay, the away name x in match setup, the split distance of the
     * title icon and the end-marker target x.
     */
    private int frameTimer;
    /**
     * Target y of the end marker during a swap, taken from the first picked position.
     */
    private int dragStartY;

    /**
     * Display order of animation frames for the "run in place" loop.
     */
    private static final short[] runFrames =
            {0, 16, 6, 10, 3, 13, 8, 19};

    /** Current animation frame index */
    private int animFrame;

    /** Slide offset of the intro sign and of the cup table rows */
    private int slideOffset;

    /** Animation phase: 1 = slide-in, -1 = slide-out */
    private int introPhase;

    /** Vertical position of the intro sign; delay counter for the cup table */
    private int introY;

    /** Horizontal slide position for the tile-menu strip */
    private int menuShift;

    /** Items shown by the currently active menu/dialog */
    private String[] currentItems;

    /**
     * Nine entries that activateMenuItem handles by index 0 to 8, so their order must match its
     * switch.
     */
    private String[] mainMenu = {
        AppMidlet.strings[15],
        AppMidlet.strings[84],
        AppMidlet.strings[18],
        AppMidlet.strings[16],
        AppMidlet.strings[77],
        AppMidlet.strings[17],
        AppMidlet.strings[19],
        AppMidlet.strings[20],
        AppMidlet.strings[21],};
    /**
     * Built by startCupSelect with one entry for a new cup, or two when a saved cup record exists.
     */
    private String[] cupMenu;
    /**
     * Single entry that starts the next cup match against the opponent row.
     */
    private String[] cupMatchMenu = {AppMidlet.strings[88]};
    private String[] extrasMenu = {
        AppMidlet.strings[55],
        AppMidlet.strings[54]};
    /**
     * Continue or return to the main menu after a cup match; its back key does nothing in
     * updateMenu.
     */
    private String[] cupNextMenu = {
        AppMidlet.strings[90],
        AppMidlet.strings[91]};
    /**
     * Rebuilt each time it is shown; activateMenuItem tells its entries apart by string reference,
     * not by index.
     */
    private String[] settingsMenu;
    private String[] formationMenu;
    private String[] colorMenu;
    /**
     * Five entries: start, formation, weather, minutes and pitch pattern, where the last three
     * show their current value.
     */
    private String[] setupMenu;
    private String[] trainingMenu;

    /** PNG sprite sheet of the players */
    public byte[] plData;

    /** Index of the highlighted menu entry */
    private short selection;

    /** Pulsing selection highlight colour component */
    private int colorPulse;
    /**
     * Signed amount added to colorPulse per call; showMenu resets it to 10.
     */
    private int pulseStep;

    /** Countdown used to flash the selected menu item before activating it */
    private int flashTimer;

    /** Pixel width of the selected tile-menu panel */
    private int tileWidth;

    /**
     * Cycles 2, 3, 5, 10 in the setup menu and is saved in MU0.
     */
    public static int matchMinutes = 3;

    /**
     * startMatch puts the team name first; showResult prints every element on its own line.
     */
    public Vector homeScorers;
    public Vector awayScorers;

    /** Kit colours per team type; index 5 is the custom team */
    public static int[][] teamColors;
    /** Colours selected for the custom team */
    private int primaryColor = 0;
    /**
     * Indices into colorPalette for the custom kit, shown 1-based in the colour menu.
     */
    private int secondaryColor = 1;
    /**
     * Index into accentPalette; the colour lands in column 4 of the custom team's teamColors row.
     */
    private int accentIndex = 0;

    /** Index of the first and second selected team type in team selection */
    private short selectedA;
    /**
     * selectedA and selectedB are -1 while unset; in the cup selectedB is set to -2 together with
     * selectedA, because the opponent comes from the cup table.
     */
    private short selectedB;

    /** Selected position in the formation */
    private int cursorRow;

    /** True if the first team uses its alternate kit */
    private boolean homeAltKit;

    /** True if the second team uses its alternate kit */
    private boolean awayAltKit;

    /** Text field of the input form */
    private TextField nameField;

    private Command okCommand;

    /**
     * Reused counter: title blink, team-select frame pacing, placement notice timer and dialog
     * arrow blink.
     */
    private int tick;

    /** Free-running frame counter (used for subtle animation effects) */
    private int globalTick;

    /** Sub-state of the current main state */
    private short subState;

    /** The team type selected last in team selection */
    private short initialIndex;

    /**
     * 0 chooses at random per match, 1 is dry and 2 is not dry; cycled in the setup menu and saved
     * in MU0.
     */
    private static int weather;
    /**
     * Cycles 0 to 3 in the setup menu; 0 has its own label, the others show their number.
     */
    public static int pitchPattern;
    /**
     * Packed roster candidates: low four bits hold the team type, the higher bits the row.
     */
    private int[] candidates;
    /**
     * Cycles 0, 1, 2 in the settings menu and is saved in MU0.
     */
    public static int cpuLevel;

    /**
     * Eight kit colours; the colour menu shows each index plus one, and patchImageColors treats
     * 0xDE0021 and 0xFFFFFF as the colours to replace.
     */
    private static final int[] colorPalette = {
        0xFFFFFF, 0xDE0021, 0x00C000, 0x0000FF,
        0x000000, 0x808080, 0xFFFF40, 0xC000C0
    };
    /**
     * Three choices for column 4 of the custom team's colours.
     */
    private static final int[] accentPalette = {
        0xF5B57F, 0x94613C, 0xCAA95A
    };

    /**
     * Per-type averages of the eleven players' stats, filled by loadTeams and dropped when a match
     * starts.
     */
    private short[] avgDefense;
    private short[] avgAttack;
    private short[] avgSpeed;

    /**
     * Display names per team type, with index 5 the editable custom team; set to null in
     * startMatch and rebuilt by loadTeams.
     */
    private static String[] teamNames;
    /**
     * Type names read from ti.bin, with index 5 replaced by the custom team's name string.
     */
    private static String[] typeNames;
    /**
     * For each of the custom team's eleven slots, the type name of the team the player was taken
     * from; together with the player name it keeps duplicates out.
     */
    private String[] rosterNames;

    /** Text displayed by the scrolling dialog */
    private String title;
    /**
     * Largest scroll offset in pixels, 0 when all lines fit.
     */
    private int maxScroll;
    private int scrollOffset;
    /**
     * Wrapped text lines of the scrolling dialog.
     */
    private String[] lines;

    /**
     * Match view; while a match runs, tick and paint hand states 1, 14 and 15 to it.
     */
    private MatchScreen gameView;

    /**
     * Chooses the branch in tick() and paint(); most start and show methods set it as their last
     * step.
     */
    public static short state = 0;

    /** Stream used to read resource data */
    private static DataInputStream resourceStream;

    /** Name of the currently opened resource archive */
    private static String currentResource = "";

    /** Names of the resources in the archive */
    private static String[] resourceNames;

    /**
     * Absolute byte positions of each resource in the current archive, each already including the
     * archive's base value.
     */
    private static int[] resourceOffsets;

    /**
     * Sizes stored as shorts; a negative size makes readResource's array allocation throw, so it
     * returns null.
     */
    private static short[] resourceSizes;

    /** The position of the stream in the resource file for the next read */
    private static int resourceBase;

    /**
     * Both archives are kept whole in memory after their first load, so switching archives never
     * rereads the JAR.
     */
    private static byte[] guiBytes;
    private static byte[] resBytes;

    /**
     * Starts in state 28, the splash. The match font is cleared here, and the canvas is shown at
     * once so the game loop has something to paint.
     */
    public MainCanvas(AppMidlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        MatchScreen.fontGlyphs = null;
        state = 28;
        display.setCurrent(this);
    }

    /**
     * Shows brand0.png, brand1.png and so on for 25 frames each, about 1.5 s at 60 ms per frame,
     * using touchX as the image number. A queued key or the first image that fails to load moves
     * on to state 19.
     */
    private final void updateSplash() {
        // Loaded only on the first call; later calls find the bytes already cached.
        if (guiBytes == null) {
            loadResource("/gui.bin");
        }

        // Any queued key skips the remaining brand images; the queue is cleared so the key does
        // not reach later screens.
        if (keyQueueTail > keyQueueHead) {
            clearKeys();

            frameTimer = 0;
            state = 19;
            return;
        }

        // On the first call frameTimer is 0 and drops to -1, so the first image loads at once.
        if (--frameTimer > 0) {
            return;
        }

        try {
            logoSprite = new Bitmap("brand" + touchX + ".png");
            touchX++;
            frameTimer = 25;
        } catch (Exception e) {
            // Stop when we run out of brand images
            state = 19;
        }
    }

    /**
     * White screen with the current brand image centred; nothing else is drawn until the first
     * image loads.
     */
    private final void paintSplash(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);

        if (logoSprite != null) {
            logoSprite.drawImageAt(g,
                    (176 - logoSprite.width) >> 1,
                    (208 - logoSprite.height) >> 1);
        }
    }

    /**
     * Initializes the game menus.
     */
    private final void loadMenuAssets() {
        // Drops the finished match view and its caches first, so the collector can reclaim them
        // before menu images load.
        if (gameView != null) {
            gameView.clearCaches();
            gameView = null;
        }

        System.gc();

        loadResource("/gui.bin");
        // Needed after every match because startMatch nulls the team names and averages.
        loadTeams();

        // Soft-key icons are 10×9 cells, matching the offsets in paintSoftKeys.
        if (softKeySprites == null) {
            softKeySprites = new Bitmap("b.png").split(10, 9);
        }

        if (background == null) {
            background = new Bitmap("bg.png");
        }
    }

    /**
     * Starts a match.
     *
     * @param home The team type of the first team
     * @param away The team type of the second team
     */
    private final void startMatch(int home, int away, int aiFormation, int aiDiff) {
        // State 20 paints the wait screen; repaint and serviceRepaints push it out now, before the
        // slow loading below.
        state = 20;
        repaint();
        serviceRepaints();
        System.gc();

        // The sprite sheet stays loaded until a main, training or extras menu drops it in
        // showMenu.
        if (plData == null) {
            loadResource("/res.bin");
            plData = readResource("pl.png");
        }

        homeScorers = new Vector();
        awayScorers = new Vector();

        // Each scorer list starts with its team name, which showResult prints as a heading line.
        homeScorers.addElement(teamNames[home]);
        awayScorers.addElement(teamNames[away]);

        // Freed to make room for the match; loadMenuAssets rebuilds them through loadTeams
        // afterwards.
        avgDefense = null;
        avgSpeed = null;
        avgAttack = null;
        teamNames = null;
        rosterNames = null;

        // Weather 0 picks a random value
        if (weather == 0) {
            // Weather 0 chooses between dry and rain at random for each match.
            MatchScreen.dryWeather = randomIndex(2) == 0;
        } else {
            // Setting 1 means dry; setting 2 leaves the pitch wet.
            MatchScreen.dryWeather = weather == 1;
        }

        // Clears held key bits so a menu press does not carry into the first match frame.
        keyStates = 0;
        // Alternate-kit flags become colour column offsets 0 or 2, as buildSprites and
        // patchImageColors use them.
        gameView = new MatchScreen(this, home, away,
                homeAltKit ? 2 : 0,
                awayAltKit ? 2 : 0,
                aiFormation,
                aiDiff);
        GameCanvas.stopSound();
        GameCanvas.playSound(2);
        // From here tick calls gameView.update with the held keys and paint calls gameView.paint.
        state = 1;
    }

    /**
     * The intro holds for 21 ticks: tickIntro counts subState down from 20 until it goes below 0.
     */
    private final void startIntro() {
        logoSprite = new Bitmap("ms.png");
        dtIcon = new Bitmap("dt.png");

        subState = 20;
        state = 12;
    }

    private final void tickIntro() {
        // At about 60 ms per tick the intro shows for roughly 1.3 s before the title starts.
        if (--subState < 0) {
            logoSprite = null;
            startTitle();
        }
    }

    /**
     * White screen with the intro image centred.
     */
    private final void paintIntro(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        logoSprite.paint(g,
                (176 - logoSprite.width) >> 1,
                (208 - logoSprite.height) >> 1);
    }

    /**
     * Prepares the title: the sign's two halves slide together, the screen waits for a key, then
     * the sign rises while the icon splits apart.
     */
    private final void startTitle() {
        signSprite = new Bitmap("s.png");
        GameCanvas.playSound(1);

        introPhase = 0;
        // Each half of the sign starts half the sign's height away from its final place.
        slideOffset = signSprite.height >> 1;
        introY = 26;
        // With introY = 26: 26 << 8 = 6656, divided by 3 gives 2218, and 45056 / 2218 = 20, so the
        // icon halves part by 20 px per tick.
        touchX = 45056 / ((introY << 8) / 3);
        frameTimer = 0;
        tick = 3;

        // keyStates serves as the title stage here: 0 while sliding in, 1 waiting for a key, 2
        // rising and splitting, 3 done; keyPressed advances it.
        keyStates = 0;
        state = 5;
    }

    /**
     * Draws the title according to the keyStates stage set by tickTitle and keyPressed.
     */
    private final void paintTitle(Graphics g) {
        paintBackground(g);

        int baseY = 38 + signSprite.height;
        int baseX = (176 - dtIcon.width) >> 1;

        // Until the split starts the icon is drawn whole; afterwards its top and bottom halves are
        // shifted frameTimer pixels in opposite directions.
        if (keyStates <= 0) {
            dtIcon.paint(g, baseX, baseY);
        } else {
            g.setClip(0, baseY, 176, dtIcon.height >> 1);
            dtIcon.drawImageAt(g, baseX + frameTimer, baseY);
            g.setClip(0, baseY + (dtIcon.height >> 1),
                    176, dtIcon.height >> 1);
            dtIcon.drawImageAt(g, baseX - frameTimer, baseY);
        }

        // Slide-in: a top strip of height introPhase is drawn slideOffset below its final place
        // and the bottom half slideOffset above, so both close in as slideOffset shrinks.
        if (keyStates == 0 && slideOffset > 0) {
            g.setClip(0, introY + slideOffset, 176, introPhase);
            signSprite.drawImageAt(g,
                    (176 - signSprite.width) >> 1, introY + slideOffset);
            g.setClip(0, introY + (signSprite.height >> 1),
                    176, signSprite.height >> 1);
            signSprite.drawImageAt(g,
                    (176 - signSprite.width) >> 1, introY - slideOffset);
        } else if (keyStates > 0) {
            g.setClip(0, 0, 176, 208);
            signSprite.drawImageAt(g, (176 - signSprite.width) >> 1, introY);

            // The prompt blinks, shown for 8 ticks out of every 16, and only while waiting for the
            // key.
            if ((tick & 8) != 0 && keyStates == 1) {
                drawShadowText(g, AppMidlet.strings[11],
                        176 >> 1, 208 - 15, 17);
            }
        }
    }

    private final void tickTitle() {
        // introPhase grows by one as slideOffset shrinks by one, so the revealed top strip grows
        // as the halves meet.
        if (slideOffset > 0 && keyStates == 0) {
            introPhase++;

            // When the halves meet, the sign is complete and the screen waits for a key (state 1
            // of keyStates).
            if (--slideOffset == 0) {
                keyStates = 1;
            }
        } else if (keyStates == 2) {
            // From 26 introY falls by 3 per tick (23, 20, …, 2); the ninth step reaches -1 and is
            // clamped to 0, which ends the stage.
            if (introY > 0) {
                introY -= 3;
            }

            if (introY <= 0) {
                introY = 0;
                keyStates = 3;
            }

            // Over the nine rising ticks the icon halves move 20 px further apart each tick.
            frameTimer += touchX;
        } else if (keyStates == 3) {
            // The icon is released before the menu opens, since later screens do not draw it.
            dtIcon = null;
            showMenu(mainMenu, (short) 0);
        }

        tick++;
    }

    /**
     * Shows a form with a text input.
     *
     * @param title The title of the form
     * @param value The initial value
     * @param maxLength The maximum length of the text
     */
    private final void showTextInput(String title, String value, int maxLength) {
        Form form = new Form(title);
        nameField = new TextField(null, value, maxLength, TextField.ANY);
        form.append(nameField);
        // commandAction reacts only to this command object; it is cleared again once the text is
        // taken.
        okCommand = new Command(AppMidlet.strings[12], Command.BACK, 1);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Takes the entered text, trimmed, when the form's single command fires, stores it, and
     * returns to the canvas.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            String name = nameField.getString().trim();

            // State 25 is the best-score name entry; afterwards state 26 reloads menu assets and
            // shows the challenge screen.
            if (state == 25) {
                MatchScreen.bestScoreName = name;
                state = 26;
            } else {
                // Otherwise the text renames the custom team while the colour menu is shown, or
                // else player slot selection of team type 0.
                if (currentItems == colorMenu) {
                    teamNames[5] = name;
                } else {
                    MatchScreen.names[0][selection] = name;
                }
            }

            // Returning the display to the canvas lets the game loop paint again; nulling
            // nameField lets state 25 open a fresh form the next time.
            display.setCurrent(this);
            okCommand = null;
            nameField = null;
        }
    }

    /**
     * Builds the match-setup menu with the current weather, length and pitch labels and shows it
     * under returnState, 7 for a normal match or 9 in the cup.
     */
    private final void showMatchSetup(short returnState) {
        this.setupMenu = new String[]{
            AppMidlet.strings[29],
            AppMidlet.strings[30],
            null,
            matchMinutes + AppMidlet.strings[33],
            null
        };

        if (weather == 0) {
            this.setupMenu[2] = AppMidlet.strings[35];
        } else if (weather == 1) {
            this.setupMenu[2] = AppMidlet.strings[31];
        } else if (weather == 2) {
            this.setupMenu[2] = AppMidlet.strings[32];
        }

        if (pitchPattern == 0) {
            this.setupMenu[4] = AppMidlet.strings[36];
        } else {
            this.setupMenu[4] = AppMidlet.strings[34] + pitchPattern;
        }

        // In the cup the away kit switches to its alternate when its main colour equals the home
        // kit's shown colour; for example, both 0xDE0021 gives awayAltKit true.
        if (returnState == 9) {
            awayAltKit = teamColors[selectedB][0]
                    == teamColors[selectedA][0 + (homeAltKit ? 2 : 0)];
        }

        // The swap markers and MatchScreen.zones are cleared whenever the setup menu is reached.
        dragStart = null;
        dragEnd = null;
        MatchScreen.zones = null;

        // touchX and frameTimer now hold the x of the home and away names, which paintMatchSetup
        // slides from the screen edges to the centre 88.
        touchX = 0;
        frameTimer =176;

        showMenu(this.setupMenu, returnState);
    }

    /**
     * Paints state 7.
     */
    private final void paintMatchSetup(Graphics g) {
        // Draws both team names and the setup tile menu, and moves the names one step toward the
        // centre on each paint.
        paintBackground(g);
        paintHeader(g, AppMidlet.strings[27]);

        int offset = 0;

        drawShadowText(g, teamNames[selectedA], touchX, 29, 17);
        drawShadowText(g, AppMidlet.strings[28], 44 << 1, 41, 17);
        drawShadowText(g, teamNames[selectedB],
                frameTimer, 53, 17);

        paintTileMenu(g, 88 - (tileWidth >> 1), 85);

        // The away name moves 10 px per frame from 176 (166, …, 96); the ninth step gives 86,
        // which is clamped to 88.
        if (frameTimer > 88) {
            frameTimer -= 10;

            if (frameTimer < 88) {
                frameTimer = 88;
            }
        }

        // The home name moves from 0 in steps of 10; 90 on the ninth step is clamped to 88.
        if (touchX < 88) {
            touchX += 10;

            if (touchX > 88) {
                touchX = 88;
            }
        }
    }

    /**
     * State 23 shows the wait screen while the preview sprites are built, then returnState (2
     * normal, 3 training, 9 cup) takes over.
     */
    private final void startTeamSelect(short returnState) {
        state = 23;
        repaint();
        serviceRepaints();
        homeAltKit = false;
        awayAltKit = false;
        System.gc();

        // The home preview starts as the last chosen type; the away preview starts as type 0 in
        // its main colours.
        animSprites = buildSprites(initialIndex, 0);
        animSpritesAlt = buildSprites(0, 0);

        animFrame = 0;
        // The cursor starts on the type chosen last time, and both picks are cleared.
        selection = initialIndex;
        selectedA = -1;
        selectedB = -1;
        globalTick = 0;

        state = returnState;
    }

    /**
     * Shows the six team types, the cursor team's average stats and running previews for the teams
     * still being chosen.
     */
    private final void paintTeamSelect(Graphics g) {
        paintBackground(g);

        String title;

        // The heading alternates every 32 ticks between a shared line and a prompt for the first
        // or the second team.
        if (selectedA == -1) {
            title = (globalTick & 32) != 0
                    ? AppMidlet.strings[40] : AppMidlet.strings[42];
        } else if (selectedB == -1) {
            title = (globalTick & 32) != 0
                    ? AppMidlet.strings[40] : AppMidlet.strings[43];
        } else {
            title = AppMidlet.strings[41];
        }

        paintHeader(g, title);

        drawShadowText(g, teamNames[selection],
                176 >> 1, 29, 17);

        // Draw the list of types
        int yPos = 51 + 9;

        // Six rows, 20 px apart, starting at y 60; odd and even rows use different reds.
        for (int type = 0; type < 6; type++) {
            g.setColor(0);
            g.fillRect(3, yPos + 1, 90, 14);

            // The cursor row pulses only while an opponent is still to be chosen.
            if (type == selection && selectedB == -1) {
                g.setColor(nextPulseColor());
                g.fillRect(2, yPos, 90, 14);
            } else {
                g.setColor((type & 1) != 0
                        ? 0xC70101 : 0x931218);
                g.fillRect(2, yPos, 90, 14);
            }

            // Highlight selected entries
            if (type == selectedA || type == selectedB) {
                g.setColor(0xFFFF00);
                g.drawRect(2, yPos, 90, 13);
            }

            g.setColor(0xFFFFFF);
            g.drawString(typeNames[type],
                    47, yPos + 1, 17);

            yPos += 20;
        }

        // Arrows hint at more types below or above the cursor and bob by one pixel every 4 ticks.
        if (selection < 5) {
            arrowSprites[0].paint(g,
                    41, yPos - 6 + (globalTick >> 2 & 1));
        }

        if (selection > 0) {
            arrowSprites[1].paint(g,
                    41, 51 - (globalTick >> 2 & 1));
        }

        // Draw the statsbars
        g.setClip(0, 0, 176, 208);
        // Averages are scaled by 4, so a stat of 10 fills the bar's 40 px inner width.
        paintStatBars(g, 113, 60,
                avgSpeed[selection] << 2, avgAttack[selection] << 2, avgDefense[selection] << 2);

        drawShadowText(g, AppMidlet.strings[44], 113, 137, 20);

        // The second soft-key hint appears once the first team is chosen, except in the cup.
        if (selectedA != -1 && state != 9) {
            drawShadowText(g, AppMidlet.strings[45], 155, 137, 24);
        }

        // Draw the selection animations
        if (selectedA != -1 && selectedB != -1) {
            animSprites[0].paint(g, 113, 121);

            if (state != 9) {
                animSpritesAlt[0].paint(g, 139, 121);
            }
        } else if (selectedA != -1) {
            animSprites[0].paint(g, 113, 121);
            // While the opponent is chosen its preview runs in place; frames after index 4 in
            // runFrames are drawn one pixel to the left.
            animSpritesAlt[runFrames[animFrame]].paint(g,
                    139 - (animFrame > 4 ? 1 : 0), 121);
        } else {
            animSprites[runFrames[animFrame]].paint(g,
                    113 - (animFrame > 4 ? 1 : 0), 121);
        }

        paintSoftKeys(g, true, true);
    }

    /**
     * Drives the two-team choice: back undoes the last pick or leaves, key 0 toggles a kit, up and
     * down move the cursor, and fire picks a team or continues once both are chosen.
     */
    private final void updateTeamSelect() {
        short lastSelection;
        int changed;

        // pollKey clears the whole queue when it finds its key, so the order of these checks
        // decides which of two queued keys takes effect.
        if (pollKey(2048)) {
            // Deselect the opponent.
            if (selectedB != -1) {
                // In the cup selectedB is the -2 marker set together with selectedA, so going back
                // clears both picks.
                if (state == 9) {
                    this.selection = selectedA;
                    selectedA = -1;
                } else {
                    this.selection = selectedB;
                }

                selectedB = -1;
            } else {
                // Back with nothing picked leaves the screen: the training message in state 3, the
                // cup menu in state 9, otherwise the main menu.
                if (selectedA == -1) {
                    if (state == 3) {
                        showMessage(AppMidlet.strings[68],
                                AppMidlet.strings[69], (short) 13);
                    } else if (state == 9) {
                        startCupSelect();
                    } else {
                        showMenu(mainMenu, (short) 0);
                    }

                    return;
                } else {
                    // Deselect the player.
                    this.selection = selectedA;
                    selectedA = -1;
                }
            }
        }

        changed = 0;

        // Key 0 (code 512) toggles the alternate kit of the team being chosen; changed records
        // which preview must be rebuilt.
        if (pollKey(512)) {
            if (selectedA == -1) {
                homeAltKit = !homeAltKit;
                changed = 1;
            } else if (selectedB == -1) {
                awayAltKit = !awayAltKit;
                changed = 2;
            }
        }

        lastSelection = this.selection;

        // The cursor moves only until both teams are chosen and stops at rows 0 and 5.
        if (selectedB == -1) {
            if (pollKey(2)) {
                if (--this.selection < 0) {
                    this.selection = 0;
                }
            } else if (pollKey(4)) {
                if (++this.selection >= 6) {
                    this.selection = 5;
                }
            }
        }

        if (pollKey(1024)) {
            // Select the player.
            if (selectedA == -1) {
                selectedA = this.selection;
                initialIndex = this.selection;

                // The opponent is the cup.
                if (state == 9) {
                    // In the cup the opponent comes from the cup table, so the -2 marker counts as
                    // chosen at once.
                    selectedB = -2;
                } else {
                    // The cursor jumps to the next type as a default opponent, wrapping from 5 to
                    // 0.
                    if (++this.selection > 5) {
                        this.selection = 0;
                    }
                }

            } else {
                // With both chosen, fire continues by state: 2 opens match setup, 3 starts a
                // training match, 9 starts the cup and shows its match menu.
                if (selectedB != -1) {
                    if (state == 2) {
                        showMatchSetup((short) 7);
                    } else if (state == 3) {
                        startMatch(selectedA, selectedB, 10, -2);
                    } else if (state == 9) {
                        MatchScreen.initCup(selectedA);
                        showMenu(cupMatchMenu, (short) 9);
                        subState = 2;
                    }
                    return;
                }

                selectedB = this.selection;
            }
        }

        // The previews are rebuilt only after a cursor move or a kit toggle, because building
        // frames is slow.
        if (lastSelection != this.selection || changed != 0) {
            if (selectedA == -1 || changed == 1) {
                // A plain cursor move resets the home kit to its main colours; a toggle keeps the
                // new choice.
                if (changed == 0) {
                    homeAltKit = false;
                }

                // The old frames are dropped and the collector runs before new ones are built, so
                // two sets are never held at once.
                animSprites = null;
                System.gc();
                animSprites = buildSprites(this.selection, homeAltKit ? 2 : 0);
            } else if (selectedB == -1 || changed == 2) {
                if (changed == 0) {
                    // The away kit starts in its alternate colours when its main colour equals the
                    // home team's shown colour.
                    awayAltKit = teamColors[this.selection][0]
                            == teamColors[selectedA][0 + (homeAltKit ? 2 : 0)];
                }

                animSpritesAlt = null;
                System.gc();
                animSpritesAlt = buildSprites(this.selection, awayAltKit ? 2 : 0);
            }
        }

        // Every third tick advances the run cycle one entry, wrapping after the 8 entries of
        // runFrames.
        if (++tick > 2) {
            if (++animFrame >= runFrames.length) {
                animFrame = 0;
            }

            tick = 0;
        }
    }

    /**
     * Paints the three statsbars.
     */
    private final void paintStatBars(Graphics g, int x, int y, int width0, int width1, int width2) {
        // count runs 2, 1, 0, so width0, width1 and width2 are drawn from top to bottom, each bar
        // 16 px below the last.
        int count = 3;

        // Draw the statsbars
        while (count-- != 0) {
            g.setColor(0);
            g.fillRoundRect(x, y, 42, 15, 8, 8);
            g.setColor(0x52443C);
            g.fillRoundRect(x + 1, y + 1, 40, 13, 8, 8);
            g.setColor(0xEA8518);

            if (count == 2) {
                g.fillRoundRect(x + 1, y + 1, width0, 13, 8, 8);
                drawShadowText(g, AppMidlet.strings[46],
                        x + 21, y, 17);
            } else if (count == 1) {
                g.fillRoundRect(x + 1, y + 1, width1, 13, 8, 8);
                drawShadowText(g, AppMidlet.strings[47],
                        x + 21, y, 17);
            } else if (count == 0) {
                g.fillRoundRect(x + 1, y + 1, width2, 13, 8, 8);
                drawShadowText(g, AppMidlet.strings[48],
                        x + 21, y, 17);
            }

            y += 16;
        }
    }

    /**
     * Opens the custom-team editor (type 5) in state 27, starting on formation slot 0 with the
     * custom players as the list.
     */
    private final void startRoster() {
        subState = 0;
        cursorRow = 0;
        // The roster pitch is set to 49, 75, smaller than the 90, 135 that placement uses.
        MatchScreen.setFieldSize(49, 75);
        currentItems = MatchScreen.names[5];

        // Twenty slots exceed the largest candidate list, which allocates 16 entries.
        if (candidates == null) {
            candidates = new int [20];
        }

        state = 27;
    }

    /**
     * subState 0 shows the formation with the cursor slot and that player's origin type; subState
     * 1 shows the stats and type of the highlighted candidate.
     */
    private final void paintRoster(Graphics g) {
        paintBackground(g);
        paintHeader(g, (subState == 0)
                ? AppMidlet.strings[56] : AppMidlet.strings[57]);

        // The pitch is right-aligned with a 4 px margin, and the list fills the space to its left.
        int xmod = 176 - MatchScreen.fieldWidth - 4;

        String info;

        // Slots 0, 1–4, 5–8 and 9–10 each get their own label; updateRoster uses the same grouping
        // to pick candidates.
        if (cursorRow == 0) {
            info = AppMidlet.strings[58];
        } else if (cursorRow <= 4) {
            info = AppMidlet.strings[59];
        } else if (cursorRow <= 8) {
            info = AppMidlet.strings[60];
        } else {
            info = AppMidlet.strings[61];
        }

        if (subState == 0) {
            // Centres the pitch vertically below the 19 px header.
            int y = 19 + ((189 - MatchScreen.fieldHeight) >> 1);

            // Draw the pitch
            g.setColor(0x008000);
            g.fillRect(xmod, y,
                    MatchScreen.fieldWidth, MatchScreen.fieldHeight);
            MatchScreen.drawPitchLines(g, xmod, y, false);

            // Draw the formation
            g.setColor(0xFF0000);

            // Each position is drawn at the centre of its zone (x plus half the width, y plus half
            // the height); the cursor slot is yellow.
            for (int i = 11; i-- != 0;) {
                int zoneX = MatchScreen.zones[i][0] + (MatchScreen.zones[i][2] >> 1);
                int zoneY = MatchScreen.zones[i][1] + (MatchScreen.zones[i][3] >> 1);

                g.setColor((i == cursorRow)
                        ? 0xF8F400
                        : 0xFF0000);
                g.fillRect(xmod + zoneX - 1,
                        y + zoneY - 1, 2, 2);
            }

            // Draw the position info and the roster entry
            g.setColor(0xFFFFFF);
            drawShadowText(g, info, xmod + (MatchScreen.fieldWidth >> 1),
                    y - 12 - 2, 17);

            g.drawString(rosterNames[cursorRow],
                    176 >> 1, 208 - 13, 17);
        } else {
            // Paint the type info
            int type = candidates[selection] & 15;
            int row = candidates[selection] >> 4;

            int width0 = MatchScreen.speedStats[type][row] << 2;
            int width1 = MatchScreen.attackStats[type][row] << 2;
            int width2 = MatchScreen.defenceStats[type][row] << 2;

            g.setColor(0xFFFFFF);
            drawShadowText(g, info,
                    xmod + (MatchScreen.fieldWidth >> 1),
                    75, 17);
            paintStatBars(g, xmod, 89, width0, width1, width2);

            g.drawString(typeNames[type],
                    176 >> 1, 208 - 13, 17);
        }
        // Nine rows of the current list are shown around the selection.
        paintListMenu(g,
                2, 42 - 5, xmod - 8, 9);

        paintSoftKeys(g, true, true);
    }

    /**
     * subState 0 picks a formation slot of the custom team; fire builds a list of replacement
     * players, and subState 1 copies the chosen one in.
     */
    private final void updateRoster() {
        // Back from the slot list returns to the extras menu; back from the candidates restores
        // the slot list with the cursor on the slot being edited.
        if (pollKey(2048)) {
            if (subState == 0) {
                showMenu(extrasMenu, (short) 0);
            } else {
                currentItems = MatchScreen.names[5];
                subState = 0;
                selection = (short) cursorRow;
            }
        } else if (pollKey(1024)) {
            if (subState == 0) {
                subState = 1;

                int count = 0;

                // The candidates are the players of preset types 0 to 4 at rows of the same group
                // as the slot, skipping any already in the custom team.
                if (selection == 0) {
                    currentItems = new String[4];
                    lines = new String[4];

                    // Each preset type offers its row 0 player.
                    for (int i = 0; i < 5; i++) {
                        if (addRosterEntry(count, i, 0)) {
                            count++;
                        }
                    }
                } else if (selection <= 4) {
                    currentItems = new String[16];
                    lines = new String[16];

                    // From each type, rows 2, 1, 4 and 3, in that order.
                    for (int i = 0; i < 5; i++) {
                        if (addRosterEntry(count, i, 2)) {
                            count++;
                        }
                        if (addRosterEntry(count, i, 1)) {
                            count++;
                        }
                        if (addRosterEntry(count, i, 4)) {
                            count++;
                        }
                        if (addRosterEntry(count, i, 3)) {
                            count++;
                        }
                    }
                } else if (selection <= 8) {
                    currentItems = new String[16];
                    lines = new String[16];

                    // From each type, rows 6, 5, 7 and 8.
                    for (int i = 0; i < 5; i++) {
                        if (addRosterEntry(count, i, 6)) {
                            count++;
                        }

                        if (addRosterEntry(count, i, 5)) {
                            count++;
                        }

                        if (addRosterEntry(count, i, 7)) {
                            count++;
                        }

                        if (addRosterEntry(count, i, 8)) {
                            count++;
                        }
                    }
                } else {
                    currentItems = new String[8];
                    lines = new String[8];

                    // From each type, rows 9 and 10.
                    for (int i = 0; i < 5; i++) {
                        if (addRosterEntry(count, i, 9)) {
                            count++;
                        }

                        if (addRosterEntry(count, i, 10)) {
                            count++;
                        }
                    }
                }
                // The candidate list always opens at its top.
                selection = 0;
            } else if (subState == 1) {
                // Copy the chosen player into the custom team
                int value = candidates[selection];
                int type = value & 15;
                int row = value >> 4;

                // The name and all three stats are copied into the chosen slot, and rosterNames
                // records the source type so the duplicate check can match it.
                MatchScreen.names[5][cursorRow] = MatchScreen.names[type][row];
                MatchScreen.attackStats[5][cursorRow] = MatchScreen.attackStats[type][row];
                MatchScreen.speedStats[5][cursorRow] = MatchScreen.speedStats[type][row];
                MatchScreen.defenceStats[5][cursorRow] = MatchScreen.defenceStats[type][row];
                rosterNames[cursorRow] = typeNames[type];

                currentItems = MatchScreen.names[5];
                subState = 0;
                selection = (short) cursorRow;
            }
        } else if (pollKey(2)) {
            if (selection > 0) {
                selection--;
            }

            if (subState == 0) {
                cursorRow = selection;
            }
        } else if (pollKey(4)) {
            if (selection < currentItems.length - 1) {
                selection++;
            }

            if (subState == 0) {
                cursorRow = selection;
            }
        }
    }

    /**
     * Returns false without adding when a player with the same name and the same origin type
     * already fills any of the eleven custom slots; otherwise stores the candidate at index.
     */
    private final boolean addRosterEntry(int index, int i, int row) {
        String name = MatchScreen.names[i][row];
        String type = typeNames[i];

        for (int j = 11; j-- != 0;) {
            if (name.equals(MatchScreen.names[5][j])
                    && type.equals(rosterNames[j])) {
                return false;
            }
        }

        // Low four bits: team type, the rest: position
        candidates[index] = i | (row << 4);

        // For example, type 3 row 7 packs to 3 | 112 = 115, which unpacks as 115 & 15 = 3 and 115
        // >> 4 = 7.
        currentItems[index] = name;
        return true;
    }

    /**
     * Opens the kit editor (state 4) for the custom team with both previews built fresh.
     */
    private final void startColorPicker() {
        System.gc();

        // Reset the values
        homeAltKit = false;
        awayAltKit = false;
        animFrame = 0;

        // Only the main-kit columns are refreshed from the saved indices; the alternate columns
        // keep their values.
        teamColors[5][0] = colorPalette[primaryColor];
        teamColors[5][1] = colorPalette[secondaryColor];

        // Load the menu
        colorMenu = new String[]{
            AppMidlet.strings[49],
            AppMidlet.strings[51] + (primaryColor + 1),
            AppMidlet.strings[52] + (secondaryColor + 1),
            AppMidlet.strings[53] + (accentIndex + 1)
        };

        // The left preview shows the main kit (column 0), the right one the alternate (column 2).
        animSprites = buildSprites(5, 0);
        animSpritesAlt = buildSprites(5, 2);

        showMenu(colorMenu, (short) 4);
    }

    /**
     * Paints the kit-colour editor (state 4).
     */
    private final void paintColorPicker(Graphics g) {
        // Draws a palette box for the colour entry being edited, the tile menu and both previews.
        paintBackground(g);
        paintHeader(g, AppMidlet.strings[54]);
        int y;
        int i;

        // Entries 1 and 2 edit the two main colours of the shown kit and use the eight-colour
        // palette.
        if (selection == 1 || selection == 2) {
            // Paint the palette box
            paintPanel(g, 63, 39, 50, 30);

            y = 0;

            // Two rows of four swatches: the top row holds palette entries i, the bottom row i +
            // 4; the chosen one sits on a pulsing square.
            for (i = 0; i < 4; i++, y += 10) {
                // Check if the colour is selected
                if (selection == 1 && i == primaryColor
                        || selection == 2 && i == secondaryColor) {
                    g.setColor(nextPulseColor());
                } else {
                    g.setColor(0);
                }

                // Draw the selection box
                g.fillRect(69 + y, 44, 8, 8);

                if (selection == 1 && i + 4 == primaryColor
                        || selection == 2 && i + 4 == secondaryColor) {
                    g.setColor(nextPulseColor());
                } else {
                    g.setColor(0);
                }

                g.fillRect(69 + y, 56, 8, 8);

                // Draw the colour box
                g.setColor(colorPalette[i]);
                g.fillRect(69 + y + 1, 45, 6, 6);
                g.setColor(colorPalette[i + 4]);
                g.fillRect(69 + y + 1, 57, 6, 6);
            }
        } else if (selection == 3) {
            // Entry 3 edits the accent and shows the three accent swatches.
            paintPanel(g, 68, 39, 40, 18);

            y = 0;

            for (i = 0; i < 3; i++, y += 10) {
                if (i == accentIndex) {
                    g.setColor(nextPulseColor());
                } else {
                    g.setColor(0);
                }

                g.fillRect(74 + y, 44, 8, 8);
                g.setColor(accentPalette[i]);
                g.fillRect(74 + y + 1, 45, 6, 6);
            }
        }

        // Draw the menu
        paintTileMenu(g, 88 - (tileWidth >> 1), 104);

        // Paint the sprites
        if (!homeAltKit) {
            // The preview of the kit being edited runs in place; the other stands on frame 0.
            animSprites[runFrames[animFrame]].paint(g, 10 - (animFrame > 4 ? 1 : 0), 39);
            animSpritesAlt[0].paint(g, 150, 39);
        } else {
            animSprites[0].paint(g, 10, 39);
            animSpritesAlt[runFrames[animFrame]].paint(g, 150 - (animFrame > 4 ? 1 : 0), 39);
        }
    }

    /**
     * Shows the formation editor under returnState, 6 for a normal match or 9 in the cup (with
     * subState 4).
     */
    private final void startPlacement(short returnState) {
        dragStart = new Sprite(null);
        dragEnd = new Sprite(null);

        // Load the menu
        formationMenu = new String[]{
            AppMidlet.strings[62],
            AppMidlet.strings[63],
            AppMidlet.strings[64],
            AppMidlet.strings[65]
        };
        // Placement uses a pitch of 90, 135.
        MatchScreen.setFieldSize(90, 135);

        cursorRow = 0;
        // animFrame is reused here as the first position picked for a swap, -1 while none is
        // picked.
        animFrame = -1;
        // tick counts down the frames left for the row-0 notice; while it is 0 the header shows
        // the cursor player's name.
        tick = 0;
        dragging = false;

        if (returnState == 9) {
            subState = 4;
        }

        showMenu(formationMenu, returnState);
    }

    /**
     * Draws the pitch with all eleven positions, the swap line or moving markers, the cursor
     * player's stats and the formation menu.
     */
    private final void paintPlacement(Graphics g) {
        paintBackground(g);
        paintHeader(g, (tick == 0)
                ? MatchScreen.names[selectedA][cursorRow] : AppMidlet.strings[67]);

        g.setColor(0x008000);
        int xmod = 3;
        int ymod = 19 + ((189 - MatchScreen.fieldHeight) >> 1);

        // Draw the pitch
        g.fillRect(xmod, ymod, MatchScreen.fieldWidth, MatchScreen.fieldHeight);
        MatchScreen.drawPitchLines(g, xmod, ymod, false);

        // After a first pick, a yellow line joins it to the cursor position.
        if (!dragging && animFrame != -1) {
            // Draw the line to the selected position
            int zx = MatchScreen.zones[cursorRow][0] + (MatchScreen.zones[cursorRow][2] >> 1);
            int zy = MatchScreen.zones[cursorRow][1] + (MatchScreen.zones[cursorRow][3] >> 1);

            g.setColor(0xF8F400);
            g.drawLine(xmod + dragStart.posX,
                    ymod + dragStart.posY,
                    xmod + zx,
                    ymod + zy);
        }

        // Draw the formation
        int zx, zy;

        g.setColor(0xFF0000);

        // Draw the two players being swapped
        if (dragging) {
            // The moving markers are drawn as 3×3 squares at their current positions.
            g.fillRect(xmod + dragStart.posX - 1,
                    ymod + dragStart.posY - 1, 3, 3);
            g.fillRect(xmod + dragEnd.posX - 1,
                    ymod + dragEnd.posY - 1, 3, 3);
        }

        // While swapping, the two moving positions are skipped here, because their markers are
        // drawn above.
        for (int i = 11; i-- != 0;) {
            if (dragging && (i == animFrame || i == cursorRow)) {
                continue;
            }

            zx = MatchScreen.zones[i][0] + (MatchScreen.zones[i][2] >> 1);
            zy = MatchScreen.zones[i][1] + (MatchScreen.zones[i][3] >> 1);

            g.setColor((i == cursorRow)
                    ? 0xF8F400
                    : 0xFF0000);
            g.fillRect(xmod + zx - 1,
                    ymod + zy - 1, 3, 3);
        }

        // Draw the statsbars
        xmod += MatchScreen.fieldWidth
                + ((176 - MatchScreen.fieldWidth - 42) >> 1);
        // The stat bars sit to the right of the pitch, centred in the space that is left over.
        ymod = 19 + ((189 - MatchScreen.fieldHeight) >> 1);


        // The bars show the stats of the cursor player of the chosen home type.
        paintStatBars(g, xmod, ymod,
                MatchScreen.speedStats[selectedA][cursorRow] << 2,
                MatchScreen.attackStats[selectedA][cursorRow] << 2,
                MatchScreen.defenceStats[selectedA][cursorRow] << 2);
        ymod += 5;

        // Draw the menu
        paintTileMenu(g, 3 + MatchScreen.fieldWidth
                + ((176 - MatchScreen.fieldWidth - tileWidth) >> 1),
                ymod + 45 + 3 + 9);
    }

    /**
     * Moves both swap markers each frame; the menu still reads keys during the animation, but
     * activateMenuItem ignores formation actions while dragging.
     */
    private final void updatePlacement() {
        if (dragging) {
            // Each marker moves toward the other's old spot by 3. The swap ends, and the first
            // pick clears, once neither moveToward call returns true.
            boolean startMoving = dragStart.moveToward(3, touchX, touchY);

            if (!dragEnd.moveToward(3, frameTimer, dragStartY) && !startMoving) {
                dragging = false;
                animFrame = -1;
            }
        }

        updateMenu();

        // The row-0 notice in the header counts down to 0.
        if (tick > 0) {
            tick--;
        }
    }

    /**
     * Four entries; activateMenuItem stores the selection in subState, which updateDialog later
     * passes to startMatch.
     */
    private final void showTrainingMenu() {
        trainingMenu = new String[]{
            AppMidlet.strings[70],
            AppMidlet.strings[74],
            AppMidlet.strings[72],
            AppMidlet.strings[68]
        };

        showMenu(trainingMenu, (short) 0);
        // Set after showMenu, which leaves subState alone.
        subState = 0;
    }

    /**
     * Scroll dialogs in state 13 are told apart by the reference of their title string, so titles
     * must come straight from AppMidlet.strings.
     */
    private final void updateDialog() {
        updateScroll();

        if (title == AppMidlet.strings[68]) {
            if (pollKey(1024)) {
                // The team-match entry leads to team selection in state 3.
                startTeamSelect((short) 3);
            } else if (pollKey(2048)) {
                showTrainingMenu();
            }
        } else if (title == AppMidlet.strings[77]) {
            if (pollKey(2048)) {
                showMenu(mainMenu, (short) 0);
            }

            if (pollKey(1024)) {
                // The challenge plays type 5 against itself, with 14 and 4 as the last two
                // arguments.
                startMatch(5, 5, 14, 4);
            }
        } else {
            if (pollKey(2048)) {
                showTrainingMenu();
            }

            if (pollKey(1024)) {
                // Drills pass the drill index 0 to 2 as the last argument; index 3 is the
                // team-match entry handled above.
                startMatch(5, 5, 14, subState);
            }
        }
    }

    /**
     * The text shows the best score holder and score, then the challenge description, in state 13.
     */
    private final void showChallenge() {
        showMessage(AppMidlet.strings[77],
                AppMidlet.strings[79] + "\n"
                + MatchScreen.bestScoreName
                + ": "
                + MatchScreen.bestScore
                + "\n\n"
                + AppMidlet.strings[78],
                (short) 13);
    }

    private final void paintBackground(Graphics g) {
        background.paint(g, 0, 0);
    }

    /**
     * Draws a 21 px banner: orange band, red centre, yellow lines at y 1 and 17, dark lines at 19
     * and 20, and the centred title.
     */
    private final void paintHeader(Graphics g, String title) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xEA8518);
        g.fillRect(0, 0, 176, 19);
        g.setColor(0xC70101);
        g.fillRect(0, 3, 176, 13);
        g.setColor(0xF8F400);
        g.fillRect(0, 1, 176, 1);
        g.fillRect(0, 17, 176, 1);
        g.setColor(0);
        g.fillRect(0, 19, 176, 1);
        g.setColor(0x650D14);
        g.fillRect(0, 20, 176, 1);
        drawShadowText(g, title, 176 >> 1, 2, 17);
    }

    /**
     * Draws a text with a drop shadow.
     */
    public static final void drawShadowText(Graphics g,
            String text, int x, int y, int anchor) {
        // The black shadow lies 1 px right of and 1 px below the white text, which itself sits 1
        // px below y.
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x + 1, y + 2, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y + 1, anchor);
    }

    /**
     * Widths come from the same font that drawShadowText sets.
     */
    public final int measureText(String text) {
        return font.stringWidth(text);
    }

    private final void paintPanel(Graphics g,
            int x, int y, int width, int height) {
        // Paint the panel
        g.setColor(0x650D14);
        // The shadow is offset 3 px down and right; the yellow frame is inset by 1 px.
        g.fillRect(x + 3, y + 3, width, height);
        g.setColor(0xC70101);
        g.fillRect(x, y, width, height);
        g.setColor(0xF8F400);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Returns the next pulsing colour for highlights;
     * the green component oscillates between 100 and 170.
     */
    private final int nextPulseColor() {
        // Each call advances the green part by pulseStep and bounces it between 100 and 170. After
        // showMenu (0, step 10) the first call clamps to 100 and flips the step to -10, the next
        // clamps again and flips it back, then 110, 120 and so on.
        colorPulse += pulseStep;

        if (colorPulse > 170) {
            colorPulse = 170;
            pulseStep = -pulseStep;
        } else if (colorPulse < 100) {
            colorPulse = 100;
            pulseStep = -pulseStep;
        }

        // Red stays 0xFF and blue 0x0D; only green pulses. Each highlighted item calls this once
        // per paint, so the speed depends on how many items call it.
        return 0xFF0000 | colorPulse << 8 | 0x0d;
    }

    /**
     * Wraps to 154 px, leaving 11 px on each side of the 176 px screen.
     */
    private final void showMessage(String title, String text, short returnState) {
        showScrollDialog(title, wrapText(text, 154, font),
                returnState);
    }

    private final void showScrollDialog(
            String title, String[] lines, short returnState) {
        this.title = title;
        this.lines = lines;
        scrollOffset = 0;
        // maxScroll is the text height minus the 156 px window; for example 20 lines give 240 −
        // 156 = 84 px, and up to 13 lines give 0.
        maxScroll = lines.length * 12
                - 166
                + 10;

        if (maxScroll < 0) {
            maxScroll = 0;
        }

        // Held bits and the tap-move direction are cleared, so a press from the previous screen
        // does not scroll the new text.
        keyStates = 0;
        lastKey = 0;
        state = returnState;
    }

    /**
     * Paints state 11 or 13.
     */
    private final void paintScrollDialog(Graphics g) {
        // Draws the header, a panel sized to the text, blinking scroll arrows and the lines that
        // fall inside the window.
        paintHeader(g, title);

        // Short texts get a panel just tall enough, 12 px per line plus 12; for example 5 lines
        // give 72. Longer texts use 166.
        int h = (lines.length * 12 < 156)
                ? lines.length * 12 + 10 + 2
                : 166;
        // Centres the panel in the area below the header; with h = 72, y = (227 − 72) >> 1 = 77.
        int y = (227 - h) >> 1;
        int blink = ((tick) >> 2) & 1;

        paintPanel(g, 6, y, 164, h);

        // Scroll indicators
        if (scrollOffset < maxScroll) {
            arrowSprites[0].paint(g, (176 - 11) >> 1, y + h + blink);
        }

        if (scrollOffset > 0) {
            arrowSprites[1].paint(g, (176 - 11) >> 1, y - 9 - blink);
        }

        // Draw the message
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        y += 5;
        int clipY = y;
        int clipHeight = h - 5 - 12;
        y -= scrollOffset;

        // A line is drawn only when its top lies inside the text window, so scrolled lines vanish
        // whole instead of being clipped.
        for (int i = 0; i < lines.length; i++) {
            if (y >= clipY && y <= clipY + clipHeight) {
                g.drawString(lines[i], 176 >> 1, y, 17);
            }

            y += 12;
        }

        // Paint the softkeys
        paintSoftKeys(g, true, state != 11 && state != 15);
    }

    /**
     * Reads held bits 2 and 4 from keyStates, so a held key scrolls 12 px, one line, per frame,
     * clamped to 0..maxScroll.
     */
    private final void updateScroll() {
        if ((keyStates & 2) != 0) {
            scrollOffset -= 12;

            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if ((keyStates & 4) != 0) {
            if (scrollOffset < maxScroll) {
                scrollOffset += 12;

                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            }
        }

        tick++;
    }

    /**
     * Makes items the current menu, resets the cursor, pulse and flash, clears pending keys and
     * sets the state; several menus also load or free resources here.
     */
    private final void showMenu(String[] items, short state) {
        // Arrows load on first use because every menu draws them.
        if (arrowSprites == null) {
            loadResource("/gui.bin");
            arrowSprites = new Bitmap("a.png").split(11, 9);
        }
        // The main and settings menus slide in only when entered from another state: from -70 with
        // 10 added per paint, the top row (at x 33) settles after about eleven paints.
        if ((items == mainMenu || items == settingsMenu)
                && MainCanvas.state != state) {
            menuShift = -10 + -60;
        }

        // The sprite sheet is freed and MatchScreen.mode reset whenever one of these top-level
        // menus is shown.
        if (items == mainMenu || items == trainingMenu || items == extrasMenu) {
            plData = null;
            MatchScreen.mode = 0;
            System.gc();

            // Load resources
            if (signSprite == null) {
                loadResource("/gui.bin");
                signSprite = new Bitmap("s.png");
            }
        } else if (items == cupMatchMenu || items == cupNextMenu) {
            // Cup menus draw table digits with the match font from res.bin; the archive is closed
            // afterwards.
            loadResource("/res.bin");
            MatchScreen.loadFont();
            closeResource(true);
        }

        // Cleared so the key that opened this menu is not read again by it.
        keyStates = 0;
        clearKeys();

        // Tiles are 90 px wide, 50 for the formation menu, plus 20 px of padding.
        tileWidth = 45 + 45;

        if (items == formationMenu) {
            tileWidth = 25 + 25;
        }

        // Add padding
        tileWidth += 10 + 10;
        flashTimer = 0;

        selection = 0;
        colorPulse = 0;
        pulseStep = 10;
        currentItems = items;

        MainCanvas.state = state;
    }

    /**
     * Paints the current items as a vertical list.
     */
    private final void paintListMenu(Graphics g,
            int x, int y, int width, int itemCount) {
        // Shows a window of itemCount rows centred on the selection where possible. For example,
        // with 16 items, 9 rows and selection 14: i1 = 10, i2 = 19 is cut to 16, and i1 becomes 7,
        // so rows 7 to 15 are shown.
        int i, i1, i2, itemX, itemY;

        // Find the first item to be drawn
        if ((i1 = selection - (itemCount >> 1)) < 0) {
            i1 = 0;
        }

        // Find the last one
        if ((i2 = i1 + itemCount) >= currentItems.length) {
            i2  = currentItems.length;

            if ((i1 = i2 - itemCount) < 0) {
                i1 = 0;
            }
        }

        itemX = x;
        itemY = y + 9;

        // Draw the items
        for (i = 0; i1 < i2; i1++, i++) {
            // The selected row pulses; the others alternate two reds by their place on screen, not
            // by their index.
            if (i1 == selection) {
                g.setColor(nextPulseColor());
                g.fillRect(itemX, itemY, width, 14);
            } else {
                g.setColor((i & 1) != 0
                        ? 0xC70101
                        : 0x931218);
                g.fillRect(itemX, itemY, width, 14);
            }

            // Draw the item text
            g.setColor(0xFFFFFF);
            g.drawString(currentItems[i1],
                    itemX + (width >> 1), itemY, 17);
            itemY += 15;
        }

        // Draw the arrows
        if (selection < currentItems.length - 1) {
            // The down arrow bobs below the last row when more items follow.
            arrowSprites[0].paint(g,
                    itemX + ((width - 11) >> 1),
                    itemY - 1 + (globalTick >> 2 & 1));
        }

        if (selection > 0) {
            arrowSprites[1].paint(g,
                    itemX + ((width - 11) >> 1),
                    y - (globalTick >> 2 & 1));
        }
    }

    /**
     * Paints tile menu.
     */
    private final void paintTileMenu(Graphics g, int x, int y) {
        // Shows a window of 3 tiles, or 5 for the colour and setup menus, centred on the
        // selection; tiles slide in from the left and the chosen tile flashes briefly.
        int itemX, itemY, drawX;
        int firstItem, lastItem, item, row, itemCount;

        g.setClip(0, 0, 176, 208);

        itemCount = (currentItems != colorMenu
                && currentItems != setupMenu) ? 3 : 5;

        // Find the first item to be drawn
        if ((firstItem = selection - (itemCount >> 1)) < 0) {
            firstItem = 0;
        }

        // Find the last one
        if ((lastItem = firstItem + itemCount) >= currentItems.length) {
            lastItem = currentItems.length;

            if ((firstItem = currentItems.length - itemCount) < 0) {
                firstItem = 0;
            }
        }

        // Text starts 2 px below each tile's top; tiles are 20 px apart.
        itemY = y + 2;
        itemX = menuShift;

        // Draw the items
        for (item = firstItem, row = 0; item < lastItem; item++, row++) {
            // activateMenuItem sets flashTimer to 2, so the yellow frame shows for two paints.
            if (selection == item && flashTimer > 0) {
                // "click" animation of the selected item
                --flashTimer;

                g.setColor(0xF8F400);
                g.fillRoundRect(x - 1, y + (row * 20) - 1,
                        tileWidth + 2, 20, 5, 5);
            }

            // Paint the background
            drawX = (itemX < x) ? itemX : x;

            // The selected tile pulses; the others are grey.
            g.setColor(selection == item
                    ? nextPulseColor()
                    : 0x9A9A9A);
            g.fillRoundRect(drawX, y + (row * 20),
                    tileWidth, 18, 5, 5);

            // Paint the text
            drawShadowText(g, currentItems[item],
                    drawX + (tileWidth >> 1), itemY, 17);
            itemY += 20;
            // Each lower row starts 8 px further left, so the rows arrive one after another as
            // menuShift grows.
            itemX -= 8;
        }

        // Slide the items in from the left
        menuShift += 10;

        // Draw the arrows
        final int blink = globalTick >> 2 & 1;

        // Arrows follow the same left edge as the tiles and bob by one pixel.
        if (selection < currentItems.length - 1) {
            arrowSprites[0].paint(g, ((itemX < x) ? itemX : x)
                    + ((tileWidth - 11) >> 1), y + ((lastItem - firstItem) * 20) - 1 + blink);
        }

        if (selection > 0) {
            arrowSprites[1].paint(g, ((itemX < x) ? itemX : x)
                    + ((tileWidth - 11) >> 1), y - 9 - blink);
        }

        // The right soft-key icon is hidden on the main menu and cupNextMenu, where back has no
        // effect.
        paintSoftKeys(g, true, currentItems != mainMenu
                && currentItems != cupNextMenu);

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shows the settings menu over the running match.
     */
    public final void showGameSettings() {
        // Opens the in-match settings as state 14, drawn over the frozen match; back returns to
        // state 1. With diagonals combined the hold-to-move entry is left out.
        if (GameCanvas.combineDiagonals) {
            settingsMenu = new String[]{
                GameCanvas.soundOn ? AppMidlet.strings[22]
                : AppMidlet.strings[23],
                AppMidlet.strings[19],
                AppMidlet.strings[91]
            };
        } else {
            settingsMenu = new String[]{
                GameCanvas.soundOn ? AppMidlet.strings[22]
                : AppMidlet.strings[23],
                GameCanvas.combineDiagonals ? null
                : AppMidlet.strings[26] + (holdToMove ? " 2" : " 1"),
                AppMidlet.strings[19],
                AppMidlet.strings[91]
            };
        }

        showMenu(settingsMenu, (short) 14);
    }

    /**
     * Paints the left and right softkey icons.
     */
    public final void paintSoftKeys(Graphics g, boolean left, boolean right) {
        // Each icon is drawn only when its flag is set.
        if (left) {
            softKeySprites[0].paint(g,
                    0, 208 - 9);
        }

        if (right) {
            softKeySprites[1].paint(g,
                    (176 - 10),
                    208 - 9);
        }
    }

    /**
     * Handles back, up, down and fire for every tile menu; back depends on the state and, in the
     * cup, on which menu is shown.
     */
    private final void updateMenu() {
        // Go back from the menu
        if (pollKey(2048)) {
            switch (state) {
                // Main menu
                case 0:
                    // Back on a main-menu sub menu returns to the main menu; leaving extras first
                    // saves the custom team to MU1.
                    if (currentItems != mainMenu) {
                        if (currentItems == extrasMenu) {
                            saveRecord("MU1");
                        }

                        showMenu(mainMenu, (short) 0);
                    }
                    break;
                case 4:
                    showMenu(extrasMenu, (short) 0);
                    break;
                case 6:
                    showMatchSetup((short) 7);
                    break;
                case 7:
                    startTeamSelect((short) 2);
                    break;
                case 9:
                    // Go back to main menu
                    if (currentItems == cupMenu) {
                        showMenu(mainMenu, (short) 0);
                    } else if (currentItems == setupMenu) {
                        showMenu(MatchScreen.cupTable[0][1] == 0
                                ? cupMatchMenu : cupNextMenu,
                                (short) 9);
                        subState = 2;
                    } else if (currentItems == cupMatchMenu) {
                        startTeamSelect((short) 9);
                        subState = 1;
                    } else if (currentItems == formationMenu) {
                        showMatchSetup((short) 9);
                        subState = 3;
                    }
                    break;
                // Back from the in-match settings resumes the match.
                case 14:
                    state = 1;
                    break;
                default:
                    showMenu(mainMenu, (short) 0);
                    break;
            }
        }

        // Up and down stop at the ends instead of wrapping.
        if (pollKey(2)) {
            if (selection > 0) {
                selection--;
            }
        } else if (pollKey(4)) {
            if (selection < currentItems.length - 1) {
                selection++;
            }
        } else if (pollKey(1024)) {
            // Do the menu item action
            activateMenuItem();
        }
    }

    /**
     * Performs the action of the selected entry of the current menu, chosen by which array
     * currentItems refers to.
     */
    private final void activateMenuItem() {
        String item;

        // Flash effect
        flashTimer = 2;

        // Check which menu is shown
        if (currentItems == mainMenu) {
            // Main menu: 0 friendly, 1 cup, 2 training, 3 extras, 4 challenge, 5 settings, 6 and 7
            // texts, 8 exit.
            switch (selection) {
                case 0:
                    startTeamSelect((short) 2);
                    break;
                case 1:
                    startCupSelect();
                    break;
                case 2:
                    showTrainingMenu();
                    break;
                case 3:
                    showMenu(extrasMenu, (short) 0);
                    break;
                case 4:
                    showChallenge();
                    break;
                case 5:
                    // The main-menu settings end with a CPU level entry in the null slot; the
                    // hold-to-move entry is left out when diagonals are combined.
                    if (GameCanvas.combineDiagonals) {
                        settingsMenu = new String[]{
                            GameCanvas.soundOn ? AppMidlet.strings[22]
                            : AppMidlet.strings[23],
                            null
                        };
                    } else {
                        settingsMenu = new String[]{
                            GameCanvas.soundOn ? AppMidlet.strings[22]
                            : AppMidlet.strings[23],
                            AppMidlet.strings[26] + (holdToMove ? " 2" : " 1"),
                            null
                        };
                    }
                    if (cpuLevel == 0) {
                        settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[37];
                    } else if (cpuLevel == 1) {
                        settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[38];
                    } else {
                        settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[39];
                    }

                    showMenu(settingsMenu, (short) 0);
                    break;
                case 6:
                    showMessage(AppMidlet.strings[19],
                            AppMidlet.strings[6],
                            (short) 11);
                    break;
                case 7:
                    showMessage(AppMidlet.strings[20],
                            AppMidlet.strings[10],
                            (short) 11);
                    break;
                case 8:
                    // Exit destroys the MIDlet and tells the platform it is done.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        } else if (currentItems == settingsMenu) {
            // Entries are matched by reference to the AppMidlet strings they were built from, so
            // each label must come from that array.
            if ((item = currentItems[selection])
                    == AppMidlet.strings[23]
                    || item == AppMidlet.strings[22]) {
                GameCanvas.soundOn = !GameCanvas.soundOn;
                settingsMenu[selection] =
                        GameCanvas.soundOn ? AppMidlet.strings[22]
                        : AppMidlet.strings[23];

                if (!GameCanvas.soundOn) {
                    GameCanvas.stopSound();
                } else {
                    // With sound switched back on, sound 1 plays in menus and sound 2 during the
                    // in-match menu (state 14).
                    if (state != 14) {
                        GameCanvas.playSound(1);
                    } else {
                        GameCanvas.playSound(2);
                    }
                }
            } else if (item == AppMidlet.strings[25]
                    || item == AppMidlet.strings[24]) {
                GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
                settingsMenu[selection] =
                        GameCanvas.vibrateOn ? AppMidlet.strings[24]
                        : AppMidlet.strings[25];
            } else if (item == AppMidlet.strings[19]) {
                // Help from the in-match settings opens state 15, drawn over the match and
                // returning to this menu.
                showMessage(AppMidlet.strings[19],
                        AppMidlet.strings[6],
                        (short) 15);
            } else if (item == AppMidlet.strings[91]) {
                // Quitting a match goes to state 21, which reloads menu assets and shows the main
                // menu.
                state = 21;
            } else if (item == AppMidlet.strings[37]
                    || item == AppMidlet.strings[38]
                    || item == AppMidlet.strings[39]) {
                // The CPU level cycles 0, 1, 2, 0; its label is always the last entry.
                if (++cpuLevel == 3) {
                    cpuLevel = 0;
                }

                if (cpuLevel == 0) {
                    settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[37];
                } else if (cpuLevel == 1) {
                    settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[38];
                } else {
                    settingsMenu[settingsMenu.length - 1] = AppMidlet.strings[39];
                }
            } else {
                // Any other entry is the hold-to-move switch, shown as " 1" or " 2".
                holdToMove = !holdToMove;
                settingsMenu[selection] = AppMidlet.strings[26]
                        + (holdToMove ? " 2" : " 1");
            }
        } else if (currentItems == extrasMenu) {
            if ((item = currentItems[selection])
                    == AppMidlet.strings[55]) {
                startRoster();
            } else if (item == AppMidlet.strings[54]) {
                // State 22 shows the wait screen, then tick opens the kit editor.
                state = 22;
            }
        } else if (currentItems == colorMenu) {
            int changed = 0;

            switch (selection) {
                case 0:
                    // Entry 0 switches between editing the main and the alternate kit and restarts
                    // the preview animation.
                    homeAltKit = !homeAltKit;
                    colorMenu[selection] =
                            !homeAltKit ? AppMidlet.strings[49]
                            : AppMidlet.strings[50];
                    animFrame = 0;

                    break;
                case 1:
                    // Kit colours cycle through the 8 palette entries and are shown 1-based.
                    // homeAltKit decides whether the main kit (columns 0 and 1) or the alternate kit
                    // (2 and 3) is edited.
                    if (primaryColor < colorPalette.length - 1) {
                        primaryColor++;
                    } else {
                        primaryColor = 0;
                    }

                    colorMenu[selection] =
                            AppMidlet.strings[51] + (primaryColor + 1);
                    // The chosen colour goes to column 0 of the main kit or column 2 of the
                    // alternate kit.
                    teamColors[5][homeAltKit ? 2 : 0] = colorPalette[primaryColor];
                    changed = 1;
                    break;
                case 2:
                    if (secondaryColor < colorPalette.length - 1) {
                        secondaryColor++;
                    } else {
                        secondaryColor = 0;
                    }

                    colorMenu[selection] =
                            AppMidlet.strings[52] + (secondaryColor + 1);
                    // The second colour goes to column 1 or 3 in the same way.
                    teamColors[5][homeAltKit ? 3 : 1] = colorPalette[secondaryColor];
                    changed = 1;
                    break;
                case 3:
                    if (accentIndex < accentPalette.length - 1) {
                        accentIndex++;
                    } else {
                        accentIndex = 0;
                    }

                    colorMenu[selection] =
                            AppMidlet.strings[53] + (accentIndex + 1);
                    // The accent (column 4) is shared by both kits, so changed = 2 rebuilds both
                    // previews.
                    teamColors[5][4] = accentPalette[accentIndex];
                    changed = 2;
                    break;
                default:
                    break;
            }

            if (changed != 0) {
                // Only the preview of the kit being edited is rebuilt after a main-colour change.
                if (!homeAltKit || changed == 2) {
                    animSprites = null;
                    System.gc();
                    animSprites = buildSprites(5, 0);
                }

                if (homeAltKit || changed == 2) {
                    animSpritesAlt = null;
                    System.gc();
                    animSpritesAlt = buildSprites(5, 2);
                }
            }
        } else {
            int idx;

            if (currentItems == formationMenu) {
                // Formation actions are ignored while the swap animation runs.
                if (dragging) {
                    return;
                }

                switch (selection) {
                    case 0:
                        // Next wraps from 10 to 0, or to 1 once a first pick exists, so row 0
                        // never becomes a swap target.
                        if (++cursorRow > 10) {
                            cursorRow = animFrame == -1 ? 0 : 1;
                        }
                        break;
                    case 1:
                        // Previous wraps the same way, from the lowest allowed row up to 10.
                        if (--cursorRow < (animFrame == -1 ? 0 : 1)) {
                            cursorRow = 10;
                        }
                        break;
                    case 2:
                        // Row 0 cannot be moved; tick = 20 shows the header notice for 20 frames.
                        if (cursorRow == 0) {
                            tick = 20;
                        } else if (animFrame == -1) {
                            // The first pick is stored, the cursor moves on to the next row, and
                            // the label changes to show that a second pick is awaited.
                            animFrame = cursorRow;

                            if (++cursorRow > 10) {
                                cursorRow = 1;
                            }

                            formationMenu[selection] = AppMidlet.strings[66];
                            dragStart.posX = (MatchScreen.zones[animFrame][0]
                                    + (MatchScreen.zones[animFrame][2] >> 1));
                            dragStart.posY = (MatchScreen.zones[animFrame][1]
                                    + (MatchScreen.zones[animFrame][3] >> 1));
                        } else {
                            // A second, different pick starts the animation and swaps the players
                            // in the data at once; picking the same slot cancels.
                            if (animFrame != cursorRow) {
                                dragging = true;

                                // Set the destination of the animation.
                                dragEnd.posX = (MatchScreen.zones[cursorRow][0]
                                        + (MatchScreen.zones[cursorRow][2] >> 1));
                                dragEnd.posY = (MatchScreen.zones[cursorRow][1]
                                        + (MatchScreen.zones[cursorRow][3] >> 1));
                                // touchX and touchY become the start marker's target, frameTimer
                                // and dragStartY the end marker's, so the two markers trade
                                // places.
                                touchX = dragEnd.posX;
                                touchY = dragEnd.posY;
                                frameTimer = dragStart.posX;
                                dragStartY = dragStart.posY;

                                // Swap the players.
                                MatchScreen.swapPlayers(selectedA,
                                        animFrame, cursorRow);

                            } else {
                                animFrame = -1;
                            }

                            formationMenu[selection] = AppMidlet.strings[64];
                        }
                        break;
                    case 3:
                        // Reset reloads every team from ti.bin and the custom team from MU1,
                        // undoing all unsaved swaps.
                        animFrame = -1;
                        formationMenu[2] = AppMidlet.strings[64];
                        loadTeams();
                        break;
                    default:
                        break;
                }
            } else if (currentItems == setupMenu) {
                switch (selection) {
                    case 0:
                        // Start the match.
                        if (state == 7) {
                            // A normal match passes 0 as the third argument, a cup match 12.
                            startMatch(selectedA, selectedB, 0, -2);
                        } else if (state == 9) {
                            startMatch(selectedA, selectedB, 12, -2);
                        }
                        break;
                    case 1:
                        // Edit the formation.
                        if (state == 7) {
                            // From normal setup the editor runs as state 6; in the cup it stays in
                            // state 9.
                            startPlacement((short) 6);
                        } else {
                            startPlacement(state);
                        }
                        break;
                    case 2:
                        // Weather cycles 0, 1, 2, 0 with its label updated in place.
                        if (++weather == 3) {
                            weather = 0;
                        }

                        if (weather == 0) {
                            setupMenu[selection] = AppMidlet.strings[35];
                        } else if (weather == 1) {
                            setupMenu[selection] = AppMidlet.strings[31];
                        } else if (weather == 2) {
                            setupMenu[selection] = AppMidlet.strings[32];
                        }
                        break;
                    case 3:
                        // Match length cycles 2, 3, 5, 10, 2 minutes.
                        if (matchMinutes == 2) {
                            matchMinutes = 3;
                        } else if (matchMinutes == 3) {
                            matchMinutes = 5;
                        } else if (matchMinutes == 5) {
                            matchMinutes = 10;
                        } else if (matchMinutes == 10) {
                            matchMinutes = 2;
                        }

                        setupMenu[selection] = matchMinutes + AppMidlet.strings[33];
                        break;
                    case 4:
                        // Pitch pattern cycles 0 to 3.
                        if (++pitchPattern == 4) {
                            pitchPattern = 0;
                        }

                        if (pitchPattern == 0) {
                            setupMenu[selection] = AppMidlet.strings[36];
                        } else {
                            setupMenu[selection] = AppMidlet.strings[34] + pitchPattern;
                        }
                        break;
                    default:
                        break;
                }
            } else if (currentItems == trainingMenu) {
                // The drill index is kept for updateDialog, which passes it to startMatch.
                subState = selection;

                // Display a message for the selected item
                switch (selection) {
                    case 0:
                        showMessage(AppMidlet.strings[70],
                                AppMidlet.strings[71],
                                (short) 13);
                        break;
                    case 1:
                        showMessage(AppMidlet.strings[74],
                                AppMidlet.strings[75],
                                (short) 13);
                        break;
                    case 2:
                        showMessage(AppMidlet.strings[72],
                                AppMidlet.strings[73],
                                (short) 13);
                        break;
                    case 3:
                        showMessage(AppMidlet.strings[68],
                                AppMidlet.strings[69],
                                (short) 13);
                        break;
                    default:
                        break;
                }
            } else if (currentItems == cupMenu) {
                switch (selection) {
                    case 0:
                        // A new cup deletes any saved progress first.
                        deleteRecord("MU2");
                        startTeamSelect((short) 9);
                        subState = 1;
                        break;
                    case 1:
                        // Continue falls back to a new cup when no saved record can be read;
                        // otherwise the user's team is taken from the saved table.
                        if (!loadRecord("MU2", 0)) {
                            startTeamSelect((short) 9);
                            subState = 1;
                        } else {
                            System.gc();
                            selectedA = MatchScreen.cupTable[MatchScreen.cupUserRow][0];
                            showMenu(cupNextMenu, (short) 9);
                            subState = 2;
                        }
                        break;
                    default:
                        break;
                }
            } else if (currentItems == cupMatchMenu) {
                switch (selection) {
                    case 0:
                        // The opponent is the team type in the row chosen as cupOpponentRow.
                        selectedB = MatchScreen.cupTable[MatchScreen.cupOpponentRow][0];
                        showMatchSetup((short) 9);
                        subState = 3;
                        break;
                    default:
                        break;
                }
            } else if (currentItems == cupNextMenu) {
                switch (selection) {
                    case 0:
                        // Find the next opponent
                        selectedB = -1;

                        // Scans rows from last to first for the first one with column 6 still 0;
                        // selectedB stays -1 when none is left.
                        for (idx = MatchScreen.cupTable.length; idx-- != 0;) {
                            if (MatchScreen.cupTable[idx][6] == 0) {
                                MatchScreen.cupOpponentRow = idx;
                                selectedB = MatchScreen.cupTable[idx][0];
                                break;
                            }
                        }

                        if (selectedB != -1) {
                            showMatchSetup((short) 9);
                            subState = 3;
                            return;
                        }

                        // The cup is over
                        deleteRecord("MU2");

                        // The cup counts as won when column 1 of row 0 is 5 and the user's row has
                        // the same column 5 value as row 0.
                        if (MatchScreen.cupTable[0][1] == 5
                                && MatchScreen.cupTable[MatchScreen.cupUserRow][5]
                                == MatchScreen.cupTable[0][5]) {
                            startCupWon();
                            return;
                        }

                        // Otherwise the final message shows in cup subState 5, where fire returns
                        // to the main menu.
                        showMessage(AppMidlet.strings[85],
                                AppMidlet.strings[92], (short) 9);
                        subState = 5;
                        return;
                    case 1:
                        // Go back to main menu
                        showMenu(mainMenu, (short) 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens the cup menu in state 9, subState 0, and offers continue only when a saved cup record
     * exists.
     */
    private final void startCupSelect() {
        if (signSprite == null) {
            loadResource("/gui.bin");
            signSprite = new Bitmap("s.png");
        }

        System.gc();

        loadResource("/gui.bin");

        if (cupSprite == null) {
            cupSprite = new Bitmap("cup.png");
        }

        subState = 0;

        // Check if a saved cup exists.
        if (loadRecord("MU2", 0)) {
            // The saved cup is loaded into MatchScreen.cupTable by this check.
            cupMenu = new String[]{
                AppMidlet.strings[87],
                AppMidlet.strings[89]
            };
        } else {
            cupMenu = new String[]{AppMidlet.strings[87]};
        }

        // Resets the table slide so paintCupTable starts with a 10-frame delay.
        introPhase = 1;
        slideOffset = 0;
        introY = 10;

        showMenu(cupMenu, (short) 9);
    }

    private final void paintCup(Graphics g) {
        // Delegates by cup subState: 0 menu, 1 team select, 2 table, 3 match setup, 4 formation, 5
        // final message.
        switch (subState) {
            case 0:
                paintBackground(g);

                signSprite.paint(g,
                        (176 - signSprite.width) >> 1, 0);

                int signMenuY = 25 + signSprite.height;
                paintTileMenu(g,
                        88 - (tileWidth >> 1), signMenuY);

                cupSprite.paint(g,
                        88 - (cupSprite.width >> 1),
                        208 - cupSprite.height - 5);
                return;
            case 1:
                paintTeamSelect(g);
                return;
            case 2:
                paintCupTable(g);
                return;
            case 3:
                paintMatchSetup(g);
                return;
            case 4:
                paintPlacement(g);
                return;
            case 5:
                paintBackground(g);
                paintScrollDialog(g);
                break;
            default:
                break;
        }
    }

    private final void updateCup() {
        // Same subState split as paintCup; the table (2) and setup (3) both use the plain menu
        // update.
        switch (subState) {
            case 0:
                updateMenu();
                return;
            case 1:
                updateTeamSelect();
                return;
            case 2:
            case 3:
                updateMenu();
                return;
            case 4:
                updatePlacement();
                return;
            case 5:
                // In the final message, fire returns to the main menu; otherwise the text scrolls.
                if (pollKey(1024)) {
                    showMenu(mainMenu, (short) 0);
                    return;
                }
                updateScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the trophy screen (state 10), with preview frames of the team type in row 0 of the cup
     * table.
     */
    private final void startCupWon() {
        // Load the cup sprite.
        loadResource("/gui.bin");

        if (cupSprite == null) {
            cupSprite = new Bitmap("cup.png");
        }

        // buildSprites needs res.bin open for the sprite sheet.
        loadResource("/res.bin");
        animSprites = buildSprites(MatchScreen.cupTable[0][0], 0);

        state = 10;
    }

    /**
     * Paints state 10.
     */
    private final void paintCupWon(Graphics g) {
        int x, y;

        paintBackground(g);
        paintHeader(g, AppMidlet.strings[86]);

        // The panel holds the cup image plus 42 px for the two rows of players.
        int panelHeight = cupSprite.height + 32 + 10;
        y = 19 + ((208 - panelHeight) >> 1);

        // Paint the panel
        paintPanel(g, 40, y, 96, panelHeight);
        y += 4;

        // Paint the cup
        cupSprite.paint(g, (176 - cupSprite.width) >> 1, y);

        // Paint the team sprites
        x = 52;
        y += cupSprite.height + 5;

        // Six players on frame 0, every other one 1 px lower.
        for (int i = 0; i < 6; i++) {
            animSprites[0].paint(g, x, y + (i & 1));
            x += 12;
        }

        x = 58;
        y += 8;

        // A second row of five players on frame 30, offset 6 px to the right.
        for (int i = 0; i < 5; i++) {
            animSprites[30].paint(g, x, y);
            x += 12;
        }

        paintSoftKeys(g, true, false);
    }

    /**
     * Paints the cup table.
     */
    private final void paintCupTable(Graphics g) {
        // Draws the six-row cup table with its header, highlights the user's team and shows the
        // cup tile menu below it.
        paintBackground(g);
        g.setClip(0, 0, 176, 208);

        // Paint the table panel
        g.setColor(0x650D14);
        g.fillRect(28, 13, 125, 128);
        g.setColor(0xC70101);
        g.fillRect(25, 10, 125, 128);
        g.setColor(0xF8F400);
        g.drawRect(26, 11, 122, 125);
        g.fillRect(26, 25, 122, 1);

        // Draw the table header
        drawShadowText(g, AppMidlet.strings[93], 29, 12, 20);
        drawShadowText(g, AppMidlet.strings[94], 70, 12, 20);
        drawShadowText(g, AppMidlet.strings[95], 85, 12, 20);
        drawShadowText(g, AppMidlet.strings[96], 100, 12, 20);
        drawShadowText(g, AppMidlet.strings[97], 115, 12, 20);
        drawShadowText(g, AppMidlet.strings[98], 130, 12, 20);

        // Vertically centres the match-font digits in the 12 px line.
        int textOffset = (12 - MatchScreen.fontGlyphs[0].height) >> 1;

        // Rows are clipped to the table body below the header line.
        g.setClip(0, 27, 176, 108);

        int y = 27 + slideOffset;

        // Scroll the rows up and back down
        if (introPhase == 1) {
            if (introY > 0) {
                introY--;
            } else if (--slideOffset < 0) {
                slideOffset = 0;
                introPhase = -1;
                introY = 10;
            }
        } else if (introPhase == -1) {
            if (introY > 0) {
                introY--;
            } else if (++slideOffset > 0) {
                slideOffset = 0;
                introPhase = 1;
                introY = 10;
            }
        }

        for (int i = 0; i < 6; i++) {
            // Draw the highlighted row
            short row;

            // The row whose team type equals selectedA is highlighted.
            if ((row = MatchScreen.cupTable[i][0]) == selectedA) {
                g.setColor(0x931218);
                g.fillRect(27, y, 121, 17);
            }

            // Draw the rows
            String rowName = (row != 5)
                    ? typeNames[row].substring(7, typeNames[row].length())
                    : AppMidlet.strings[99];

            // Names are drawn with the menu font; the numbers use the match font through
            // drawTextClipped.
            drawShadowText(g, rowName, 31, y + textOffset - 2, 20);

            int rowY = y + textOffset + 2 - 2;

            // Table columns 1 to 5 are drawn at x 70, 85, 100, 115 and 130, under the header
            // labels.
            MatchScreen.drawTextClipped(g, String.valueOf(
                    MatchScreen.cupTable[i][1]),
                    70, rowY);
            MatchScreen.drawTextClipped(g, String.valueOf(
                    MatchScreen.cupTable[i][2]),
                    85, rowY);
            MatchScreen.drawTextClipped(g, String.valueOf(
                    MatchScreen.cupTable[i][3]),
                    100, rowY);

            MatchScreen.drawTextClipped(g, String.valueOf(
                    MatchScreen.cupTable[i][4]),
                    115, rowY);
            MatchScreen.drawTextClipped(g, String.valueOf(
                    MatchScreen.cupTable[i][5]),
                    130, rowY);

            y += 18;
        }

        paintTileMenu(g,
                88 - (tileWidth >> 1),
                150);
    }

    /**
     * After a match, reloads menu assets and shows the home list, a blank line and the away list
     * in state 11.
     */
    private final void showResult() {
        loadMenuAssets();
        String message = "";

        for (int i = 0; i < homeScorers.size(); i++) {
            message += ((String) homeScorers.elementAt(i)) + "\n";
        }

        message += "\n";

        for (int i = 0; i < awayScorers.size(); i++) {
            message += (String) awayScorers.elementAt(i) + "\n";
        }

        showMessage(AppMidlet.strings[100], message, (short) 11);
    }

    /**
     * Reloads menu assets and shows the abandoned-match message in state 11.
     */
    private final void showAbandoned() {
        loadMenuAssets();
        showMessage(AppMidlet.strings[101], AppMidlet.strings[102], (short) 11);
    }

    /**
     * Updates state 11.
     */
    private final void updateMessage() {
        // After a cup match (mode 12) fire saves the cup and shows the table with its next menu;
        // otherwise it returns to the main menu.
        updateScroll();

        if (pollKey(1024)) {
            if (MatchScreen.mode == 12) {
                showMenu(cupNextMenu, (short) 9);
                saveRecord("MU2");
                subState = 2;

                introPhase = 1;
                slideOffset = 0;
                introY = 10;
                return;
            }

            // Return to the main menu.
            showMenu(mainMenu, (short) 0);
        }
    }

    /**
     * Rebuilds all team data from ti.bin: for each type a name, five colours, then eleven players
     * each with a name and speed, attack and defence bytes. The custom team (type 5) is then
     * overlaid from MU1.
     */
    private final void loadTeams() {
        int i, j;
        short count1, count2, count3;

        loadResource("/gui.bin");
        // Fresh 6×11 arrays are created even when ti.bin fails to read, so later code finds the
        // full shape.
        MatchScreen.names = new String[6][];
        MatchScreen.attackStats = new short[6][];
        MatchScreen.speedStats = new short[6][];
        MatchScreen.defenceStats = new short[6][];

        for (i = 6; i-- != 0;) {
            MatchScreen.names[i] = new String[11];
            MatchScreen.attackStats[i] = new short[11];
            MatchScreen.speedStats[i] = new short[11];
            MatchScreen.defenceStats[i] = new short[11];
        }

        try {
            DataInputStream types =
                    new DataInputStream(new ByteArrayInputStream(readResource("ti.bin")));

            // The type count sizes the per-type arrays; player arrays stay fixed at six types.
            byte typeCount = types.readByte();
            avgAttack = new short[typeCount];
            avgSpeed = new short[typeCount];
            avgDefense = new short[typeCount];
            teamNames = new String[typeCount];
            typeNames = new String[typeCount];
            teamColors = new int[typeCount][];

            for (i = 0; i < typeCount; i++) {
                typeNames[i] = types.readUTF();
                teamColors[i] = new int[5];
                teamColors[i][0] = types.readInt();
                teamColors[i][1] = types.readInt();
                teamColors[i][2] = types.readInt();
                teamColors[i][3] = types.readInt();
                teamColors[i][4] = types.readInt();

                // Read the player names and stats
                count1 = count2 = count3 = 0;

                for (j = 0; j < 11; j++) {
                    MatchScreen.names[i][j] = types.readUTF();

                    // Each stat is stored and added to its sum in one step; integer division by 11
                    // gives the average, so speeds summing to 67 average 6.
                    count1 += MatchScreen.speedStats[i][j] = (short) types.readByte();
                    count2 += MatchScreen.attackStats[i][j] = (short) types.readByte();
                    count3 += MatchScreen.defenceStats[i][j] = (short) types.readByte();
                }

                avgAttack[i] = (short) (count2 / 11);
                avgSpeed[i] = (short) (count1 / 11);
                avgDefense[i] = (short) (count3 / 11);
            }

            types.close();
        } catch (Exception ex) {
        }

        // Display names come from the string table, not from ti.bin.
        teamNames[0] = AppMidlet.strings[0];
        teamNames[1] = AppMidlet.strings[1];
        teamNames[2] = AppMidlet.strings[2];
        teamNames[3] = AppMidlet.strings[3];
        teamNames[4] = AppMidlet.strings[4];
        teamNames[5] = AppMidlet.strings[5];
        typeNames[5] = AppMidlet.strings[5];
        // Every custom slot starts marked with type 0's name until MU1 overrides it.
        rosterNames = new String[11];

        for (i = rosterNames.length; i-- != 0;) {
            rosterNames[i] = typeNames[0];
        }

        loadRecord("MU1", 5);
    }

    /**
     * Loads the specified resource file.
     *
     * @param name The name of the file
     */
    public static final void loadResource(String name) {
        // Opens the named archive (only "/gui.bin" and "/res.bin" are cached) and reads its table
        // of contents. A second call with the same name returns at once.
        DataInputStream dis;
        InputStream inputStream;
        ByteArrayOutputStream outputStream;
        int i;

        try {
            // Reopening the current archive would only lose the read position, so it is skipped.
            if (currentResource.equals(name)) {
                return;
            }

            // Close the previous file and save its name
            closeResource(true);
            // Any failure below leaves this name set, so the next call with the same name returns
            // early.
            currentResource = name;

            // Check if the resources need to be read
            if (name == "/res.bin") {
                // The whole archive is read byte by byte into memory once; later opens wrap the
                // cached array.
                if (resBytes == null) {
                    outputStream = new ByteArrayOutputStream();
                    inputStream = midlet.getClass().getResourceAsStream("/res.bin");

                    while ((i = inputStream.read()) != -1) {
                        outputStream.write(i);
                    }

                    inputStream.close();
                    resBytes = outputStream.toByteArray();
                    outputStream.close();
                }
            } else {
                if (name == "/gui.bin") {
                    if (guiBytes == null) {
                        outputStream = new ByteArrayOutputStream();
                        inputStream = midlet.getClass().getResourceAsStream("/gui.bin");

                        while ((i = inputStream.read()) != -1) {
                            outputStream.write(i);
                        }

                        inputStream.close();
                        guiBytes = outputStream.toByteArray();
                        outputStream.close();
                    }
                }
            }

            // Any other name falls through to the res.bin bytes.
            inputStream = new ByteArrayInputStream(
                    (currentResource == "/gui.bin")
                    ? guiBytes : resBytes);
            dis = new DataInputStream(inputStream);
            resourceStream = dis;

            // The first short is added to every stored offset and taken as the stream's position
            // after the table, so later reads compute skips from it.
            i = dis.readShort();
            // Read the resources header and count
            resourceNames = new String[dis.readShort()];
            resourceOffsets = new int[resourceNames.length];
            resourceSizes = new short[resourceNames.length];

            // Read the resource info
            for (int j = 0; j < resourceNames.length; j++) {
                resourceNames[j] = dis.readUTF();
                // Offsets are stored relative to the base value; adding it makes them absolute
                // positions in the archive bytes.
                resourceOffsets[j] = dis.readInt() + i;
                resourceSizes[j] = dis.readShort();
            }

            // The position of the next read in the resource file
            resourceBase = i;
        } catch (Exception ex) {
        }
    }

    /**
     * Extracts a resource file from the selected archive.
     *
     * @param name The name of the resource file
     * @return The data of the resource file
     */
    public static final byte[] readResource(String name) {
        // Returns the bytes of the named resource in the open archive, or null when the name is
        // absent or reading fails. Reads that move forward reuse the stream; going backwards
        // reopens it.
        byte[] out;

        try {
            // Find the resource file
            for (int i = 0; i < resourceNames.length; i++) {
                // The search is linear over the table of contents.
                if (name.equals(resourceNames[i])) {
                    // Check if the stream is open
                    if (resourceStream == null
                            || (resourceBase > resourceOffsets[i])) {
                        // A closed stream, or one already past the wanted offset, is reopened on
                        // the cached bytes and skipped to the absolute offset.
                        closeResource(false);

                        ByteArrayInputStream in = new ByteArrayInputStream(
                                (currentResource == "/gui.bin")
                                ? guiBytes : resBytes);
                        resourceStream = new DataInputStream(in);
                        resourceStream.skipBytes(resourceOffsets[i]);
                    // Check if we need to skip
                    } else if (resourceBase <= resourceOffsets[i]) {
                        // Go to the wanted offset
                        resourceStream.skip(resourceOffsets[i] - resourceBase);
                    }

                    // Load the file
                    out = new byte[resourceSizes[i]];
                    // readFully throws if the archive ends early; the catch then returns null.
                    resourceStream.readFully(out);
                    // Records where the stream now stands, so the next read can skip forward by
                    // the difference.
                    resourceBase = resourceOffsets[i] + resourceSizes[i];
                    return out;
                }
            }
        } catch (Exception e) {
            return null;
        }

        // Return if not found
        return null;
    }

    /**
     * Closes the resource archive file.
     *
     * @param reset If true, the name of the resource file is
     * reset too; this is false if only the stream is closed
     */
    public static final void closeResource(boolean reset) {
        // Check if the stream exists
        if (resourceStream != null) {
            // true also forgets the archive name and its table, so the next loadResource reads it
            // again; false only closes the stream, and readResource can reopen it.
            if (reset) {
                currentResource = "";

                // Dispose the offsets
                resourceNames = null;
                resourceOffsets = null;
                resourceSizes = null;
            }

            // Close the stream
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads record 1 of the named store into static state according to its layout: MU0 settings,
     * MU1 custom team, MU2 cup. Returns true only when a record was present and read without
     * error.
     */
    private final boolean loadRecord(String name, int index) {
        RecordStore recordStore;
        ByteArrayInputStream in;
        DataInputStream dis;
        byte[] bdata;
        boolean loaded = false;

        try {
            // The store is created if missing, so a first run finds it empty and returns false.
            recordStore = RecordStore.openRecordStore(name, true);

            if (recordStore.getNumRecords() > 0) {
                bdata = recordStore.getRecord(1);
                in = new ByteArrayInputStream(bdata);
                dis = new DataInputStream(in);

                // Check which saved data is this
                if (name == "MU0") {
                    GameCanvas.soundOn = dis.readBoolean();
                    GameCanvas.vibrateOn = dis.readBoolean();
                    cpuLevel = dis.readInt();
                    matchMinutes = dis.readInt();
                    weather = dis.readInt();
                    pitchPattern = dis.readInt();
                    MatchScreen.bestScore = dis.readInt();
                    MatchScreen.bestScoreName = dis.readUTF();
                    holdToMove = dis.readBoolean();
                } else if (name == "MU1") {
                    // Read the custom team players and colours
                    for (int i = 11; i-- != 0;) {
                        // Fields are read in the same reverse slot order that saveRecord writes
                        // them.
                        MatchScreen.names[5][i] = dis.readUTF();
                        rosterNames[i] = dis.readUTF();

                        MatchScreen.speedStats[5][i] = (short) dis.readByte();
                        MatchScreen.attackStats[5][i] = (short) dis.readByte();
                        MatchScreen.defenceStats[5][i] = (short) dis.readByte();
                    }

                    for (int i = 5; i-- != 0;) {
                        teamColors[5][i] = dis.readInt();
                    }

                    // Used by the cup
                } else if (name == "MU2") {
                    // The cup table is replaced whole: 6 rows of 7 shorts, then the user and
                    // opponent row indices.
                    MatchScreen.cupTable = new short[6][7];

                    for (int i = 6; i-- != 0;) {
                        for (int j = 7; j-- != 0;) {
                            MatchScreen.cupTable[i][j] = dis.readShort();
                        }
                    }

                    MatchScreen.cupUserRow = dis.readInt();
                    MatchScreen.cupOpponentRow = dis.readInt();
                }

                // Close the streams
                dis.close();
                in.close();
                // Set only after every field was read, so a short or damaged record leaves this
                // false.
                loaded = true;
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Writes the named store's data as record 1 in the same layout loadRecord reads; returns false
     * if any step throws.
     */
    public final boolean saveRecord(String name) {
        RecordStore recordStore;
        ByteArrayOutputStream out;
        DataOutputStream dos;

        try {
            recordStore = RecordStore.openRecordStore(name, true);
            out = new ByteArrayOutputStream();
            dos = new DataOutputStream(out);

            // Check which data we want to save
            if (name == "MU0") {
                // Write the settings
                dos.writeBoolean(GameCanvas.soundOn);
                dos.writeBoolean(GameCanvas.vibrateOn);
                dos.writeInt(cpuLevel);
                dos.writeInt(matchMinutes);
                dos.writeInt(weather);
                dos.writeInt(pitchPattern);
                dos.writeInt(MatchScreen.bestScore);
                dos.writeUTF(MatchScreen.bestScoreName);
                dos.writeBoolean(holdToMove);
            } else if (name == "MU1") {
                // Write the custom team players and colours
                for (int i = 11; i-- != 0;) {
                    dos.writeUTF(MatchScreen.names[5][i]);
                    dos.writeUTF(rosterNames[i]);

                    // Stats are written as single bytes, matching readByte in loadRecord.
                    dos.writeByte(MatchScreen.speedStats[5][i]);
                    dos.writeByte(MatchScreen.attackStats[5][i]);
                    dos.writeByte(MatchScreen.defenceStats[5][i]);
                }

                for (int i = 5; i-- != 0;) {
                    dos.writeInt(teamColors[5][i]);
                }
            } else if (name == "MU2") {
                // Write the cup
                for (int i = 6; i-- != 0;) {
                    for (int j = 7; j-- != 0;) {
                        dos.writeShort(MatchScreen.cupTable[i][j]);
                    }
                }

                dos.writeInt(MatchScreen.cupUserRow);
                dos.writeInt(MatchScreen.cupOpponentRow);
            }

            // Get the data
            byte[] data = out.toByteArray();

            dos.close();
            out.close();

            // Save the record
            if (recordStore.getNumRecords() <= 0) {
                // The first save adds record 1; later saves overwrite it.
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        }

        // Return successful
        return true;
    }

    private final void deleteRecord(String name) {
        try {
            // Deleting a store that does not exist throws; the exception is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Load the run-in-place animation frames for the specified team type.
     *
     * @param type The type of the team
     * @param column The colour column offset (0 or 2)
     * @return The generated frames
     */
    public final Bitmap[] buildSprites(int type, int column) {
        // The sprite sheet loads on demand, and the archive is closed afterwards so the next
        // loadResource starts fresh.
        if (plData == null) {
            loadResource("/res.bin");
            plData = readResource("pl.png");
            closeResource(true);
        }

        // Extract the animation frames
        Bitmap[] sprites = (new Bitmap(plData, type, column)).split(16, 16);
        // Without a frame table, the frames are returned in sheet order.
        if (GameCanvas.frameTable == null) {
            return sprites;
        }

        // With a frame table, output entry i takes the sheet frame given by the low six bits of
        // table entry i.
        Bitmap[] out = new Bitmap[GameCanvas.frameTable.length];

        for (int i = 0; i < out.length; i++) {
            // Get the frame used at this position
            byte mask = GameCanvas.frameTable[i];
            out[i] = new Bitmap(sprites[mask & 63], (mask & 64) != 0 ? 0 : 0);
        }

        return out;
    }

    /**
     * Recolours a PNG image from using fixed colours to using the custom
     * colours of a team.
     *
     * @param out The PNG image to patch
     * @param type The team type
     * @param column The colour column offset (0 or 2)
     * @return The patched image data
     */
    public static final byte[] patchImageColors(byte[] out, int type, int column) {
        // Finds the PNG PLTE chunk, replaces the template colours with the team's kit colours and
        // rewrites the chunk's CRC so the image still decodes. If no PLTE tag is found, the
        // fallback start position is used as is.
        int pos = 37;

        // Find the palette chunk
        for (int i = 0; i < out.length - 4; i++) {
            // Searches byte by byte for the ASCII tag PLTE; the chunk length is the four bytes
            // before it.
            if (out[i] == (byte) 'P'
                    && out[i + 1] == (byte) 'L'
                    && out[i + 2] == (byte) 'T'
                    && out[i + 3] == (byte) 'E') {
                pos = i;
                break;
            }
        }

        // Read the chunk length
        pos -= 4;
        // PNG stores the length big-endian; with three bytes per entry, a length of 48 means 16
        // palette colours.
        int len = (out[pos] & 0xFF) << 24
                | (out[pos + 1] & 0xFF) << 16
                | (out[pos + 2] & 0xFF) << 8
                | out[pos + 3] & 0xFF;
        pos += 4;

        // The CRC covers the chunk type
        int crc = -1;

        // The PNG CRC covers the chunk type as well as the data, so the four tag bytes are fed in
        // first.
        for (int i = 0; i < 4; i++) {
            crc = crcStep(out[pos + i], crc);
        }

        pos += 4;
        int base = pos;

        // Recolour the palette entries
        for (int p = pos; p < pos + len; p += 3) {
            int red = out[p] & 0xFF;
            int green = out[p + 1] & 0xFF;
            int blue = out[p + 2] & 0xFF;

            // 222, 0, 33 (0xDE0021) becomes the kit's first colour.
            if (red == 222 && green == 0 && blue == 33) {
                int color = teamColors[type][0 + column];
                out[p + 2] = (byte) color;
                out[p + 1] = (byte) (color >> 8);
                out[p] = (byte) (color >> 16);
            } else if (red == 255 && green == 255 && blue == 255) {
                int color = teamColors[type][1 + column];
                out[p + 2] = (byte) color;
                out[p + 1] = (byte) (color >> 8);
                out[p] = (byte) (color >> 16);
            } else if (red == 181 && green == 181 && blue == 181) {
                // Shaded variant: three quarters of the colour
                int color = teamColors[type][1 + column];
                // The shaded grey gets three quarters of the second colour: a channel of 0xFF
                // gives 127 + 63 = 190.
                int b = color & 0xFF;
                int g = color >> 8 & 0xFF;
                int r = color >> 16 & 0xFF;
                out[p + 2] = (byte) ((b >> 1) + (b >> 2));
                out[p + 1] = (byte) ((g >> 1) + (g >> 2));
                out[p] = (byte) ((r >> 1) + (r >> 2));
            } else if (red == 247 && green == 181 && blue == 123) {
                // 247, 181, 123 becomes the accent colour from column 4.
                int color = teamColors[type][4];
                out[p + 2] = (byte) color;
                out[p + 1] = (byte) (color >> 8);
                out[p] = (byte) (color >> 16);
            }

            crc = crcStep(out[p + 2], crcStep(out[p + 1], crcStep(out[p], crc)));
        }

        // Write the new CRC
        crc = ~crc;
        // The CRC follows the chunk data and is written big-endian, as PNG requires.
        int end = base + len;
        out[end] = (byte) (crc >> 24);
        out[end + 1] = (byte) (crc >> 16);
        out[end + 2] = (byte) (crc >> 8);
        out[end + 3] = (byte) crc;

        return out;
    }

    /**
     * Calculates the IEEE CRC-32 checksum of a byte sequence.
     *
     * @param b The byte added to the checksum
     * @param crc The previous CRC-32 value
     * @return The new CRC-32 checksum value
     */
    private static final int crcStep(byte b, int crc) {
        // Feeds one byte into a reflected CRC-32 with polynomial 0xEDB88320, one bit per loop
        // step. Callers start from -1 and invert the result at the end.
        crc ^= b & 0xFF;

        for (int bit = 0; bit < 8; bit++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0xedb88320;
            } else {
                crc >>>= 1;
            }
        }

        return crc;
    }

    /**
     * Wraps a string to lines the fit the specified width.
     *
     * @param text The text to wrap
     * @param width The maximum width of the lines
     * @param font The font used to display the text
     */
    private static final String[] wrapText(String text, int width, Font font) {
        // Splits text into lines no wider than width. Lines grow word by word until the next word
        // would overflow or a newline ends them; a single word wider than the line is cut at the
        // longest prefix that fits. For example, "Hello world\nBye" gives "Hello world" and "Bye".
        int j;
        int start = 0;
        int len = text.length();
        String line = null;

        Vector lines = new Vector();

        do {
            j = start;
            int newline = text.indexOf('\n', j);

            do {
                int idx = j;
                String prevLine = line;
                j = findBreak(text, j);

                // Check if the character is a newline
                if (newline > -1 && newline < j) {
                    // A newline before the next break ends the line there.
                    j = newline;
                }

                // Get the line
                line = text.substring(start, j).trim();

                // Check if the width is within limits
                if (font.stringWidth(line) > width) {
                    // Trim the line to fit the maximum width
                    if (idx == start) {
                        // The first word alone is too wide: the longest prefix that fits becomes
                        // the line, and the rest starts the next line.
                        for (int i2 = line.length() - 1; i2 > 0; i2--) {
                            String sub = line.substring(0, i2);

                            if (font.stringWidth(sub) <= width) {
                                j = idx + i2;
                                line = sub;
                                break;
                            }
                        }

                        break;
                    }

                    // Break before the last word
                    j = idx;
                    // A later word overflowed, so the line ends before it with the text that
                    // fitted.
                    line = prevLine;
                    break;
                }

                // The newline is skipped, so the next line starts after it.
                if (j == newline) {
                    j++;
                    break;
                }
            } while (j < len);

            lines.addElement(line);
            start = j;
        } while (j < len);

        String[] out = new String[lines.size()];
        lines.copyInto(out);

        return out;
    }

    /**
     * Finds the next word break.
     *
     * @param text The text to use
     * @param idx The character position to start the search from
     * @return The position of the next word break or the length
     * of the text if no word break was found
     */
    private static final int findBreak(String text, int idx) {
        // A wide character is a break of its own, so CJK text can wrap between any two characters.
        char ch = text.charAt(idx);

        if (isWideChar(ch)) {
            return idx + 1;
        }

        int space;

        for (; (space = text.indexOf(' ', idx)) == 0; idx++) {
        }

        // The break lies just after the next space, or at the end of the text when no space
        // follows.
        int next = space;

        if (space == -1) {
            next = text.length();
        } else {
            next++;
        }

        // A wide character inside the word ends it early.
        for (int i = idx + 1; i < next; i++) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }

        return next;
    }

    /**
     * Returns if the specified character has a double width.
     *
     * @param ch The character to test
     * @return True if the character has a double width
     */
    private static final boolean isWideChar(int ch) {
        // True for the CJK blocks from U+2E80 up to the start of Hangul syllables, the CJK
        // compatibility ideographs and the full-width forms.
        return (ch >= 0x2E80 && ch < 0xAC00)
                || (ch >= 0xF900 && ch < 0xFB00)
                || (ch >= 0xFF00 && ch < 0xFFE0);
    }

    /**
     * Maps a key press to the input for the current state. In states 1, 11, 13 and 15 keys become
     * held bits in keyStates, and back, fire and key 0 are also queued. On the title it advances
     * the title stage; elsewhere presses are queued once.
     */
    public final void keyPressed(int k) {
        int keyValue;

        // During a match and in the scroll dialogs, keys are kept as held bits in keyStates so
        // they repeat every frame. Elsewhere each press is only queued once.
        switch (state) {
            case 1:
            case 11:
            case 13:
            case 15:
                // Check which key is pressed
                keyValue = mapKeyCode(k);
                // mapKeyCode comes from the parent canvas; its bits are 2 up, 4 down, 8 left, 16
                // right, 512 key 0, 1024 fire and 2048 back, as the queued codes below show.
                keyStates |= keyValue;

                // Back also pauses a running match.
                if (keyValue == 2048) {
                    pushKey(2048);

                    // Pause the game
                    paused = true;
                } else if (keyValue == 1024 || keyValue == 512) {
                    pushKey(keyValue);
                }

                int direction;

                // In tap-to-move mode a direction press toggles lastKey: a new direction is
                // stored, a repeat of the same one clears it to 0.
                if (!holdToMove
                        && (direction = keyValue & 0x1ff) != 0) {
                    if (direction != lastKey) {
                        lastKey = direction;
                        return;
                    }

                    lastKey = 0;
                    return;
                }
                break;

            case 5:
                // A key during the slide-in completes the sign at once; a key while waiting starts
                // the rise and split.
                if (keyStates == 0) {
                    keyStates = 1;
                    return;
                }

                if (keyStates == 1) {
                    keyStates = 2;
                    return;
                }
                break;

            default:
                // Generate keycodes from numbers
                switch (k) {
                    // Right soft key (-7) is back, code 2048.
                    case -7:
                        // right soft key
                        pushKey(2048);
                        return;
                    case -6:
                        // left soft key
                    case KEY_NUM5:
                        // Left soft key (-6) falls through to key 5; both act as fire, code 1024.
                        pushKey(1024);
                        return;
                    case KEY_NUM0:
                        pushKey(512);
                        return;
                    case KEY_NUM2:
                        pushKey(2);
                        return;
                    case KEY_NUM4:
                        pushKey(8);
                        return;
                    case KEY_NUM6:
                        pushKey(16);
                        return;
                    case KEY_NUM8:
                        pushKey(4);
                        return;
                    default:
                        // Check other keys
                        switch (getGameAction(k)) {
                            case UP:
                                pushKey(2);
                                return;
                            case LEFT:
                                pushKey(8);
                                return;
                            case RIGHT:
                                pushKey(16);
                                return;
                            case DOWN:
                                pushKey(4);
                                return;
                            case FIRE:
                                pushKey(1024);
                                return;
                            default:
                                return;
                        }
                }
        }
    }

    /**
     * Releases clear held bits only in the held-key states; queued keys elsewhere need no release.
     */
    public final void keyReleased(int k) {
        switch (state) {
            case 1:
            case 11:
            case 13:
            case 15:
                keyStates &= ~mapKeyCode(k);
                break;
            default:
                break;
        }
    }

    /**
     * Writes at the tail and wraps it. If the tail then meets the head, the head moves on,
     * dropping the oldest key: with keys a and b queued at head 0, tail 2, pushing c stores it in
     * slot 2, tail wraps to 0 and head becomes 1, so b and c remain.
     */
    public static final synchronized void pushKey(int key) {
        keyQueue[keyQueueTail++] = key;

        if (keyQueueTail >= keyQueue.length) {
            keyQueueTail = 0;
        }

        // Check if the queue is full
        if (keyQueueTail == keyQueueHead && ++keyQueueHead >= keyQueue.length) {
            keyQueueHead = 0;
        }
    }

    /**
     * Scans from head to tail for the key. On a match the whole queue is emptied, so one pollKey
     * that succeeds also discards any other queued key.
     */
    public static final synchronized boolean pollKey(int key) {
        for (int i = keyQueueHead; i != keyQueueTail; i++) {
            if (keyQueue[i] == key) {
                keyQueueHead = keyQueueTail = 0;
                return true;
            }

            // Wrap around the ring buffer
            if (i == keyQueue.length - 1) {
                // Setting i to -1 lets the loop's increment wrap it to slot 0.
                i = -1;
            }
        }

        // Return unsuccessful
        return false;
    }

    public static final synchronized void clearKeys() {
        // Synchronized like push and poll, since key events and the game loop can run on different
        // threads.
        keyQueueHead = keyQueueTail = 0;
    }

    /**
     * Advances the current state by one frame.
     */
    private final void tick() {
        // Advances the current state by one frame. Any exception inside a state handler is
        // swallowed and also skips the globalTick increment for that frame.
        try {
            switch (state) {
                case 0:
                case 4:
                    // Animate the player sprite
                    if (++tick > 2) {
                        if (++animFrame >= runFrames.length) {
                            animFrame = 0;
                        }

                        tick = 0;
                    }
                    // fall through
                case 7:
                    updateMenu();
                    break;
                case 1:
                    // Update the match
                    gameView.update(keyStates);
                    break;
                case 2:
                case 3:
                    updateTeamSelect();
                    break;
                case 5:
                    tickTitle();
                    break;
                case 6:
                    updatePlacement();
                    break;
                case 9:
                    updateCup();
                    break;
                case 10:
                    // The trophy screen only waits for fire to return to the main menu.
                    animFrame++;

                    if (pollKey(1024)) {
                        showMenu(mainMenu, (short) 0);
                    }
                    break;
                case 11:
                    updateMessage();
                    break;
                case 12:
                    tickIntro();
                    break;
                case 13:
                    updateDialog();
                    break;
                case 14:
                    updateMenu();
                    break;
                case 15:
                    // The help dialog over the match returns to the in-match settings on fire.
                    updateScroll();

                    if (pollKey(1024)) {
                        showMenu(settingsMenu, (short) 14);
                    }
                    break;
                case 16:
                    // Display the teams text
                    showResult();
                    break;
                case 17:
                    showAbandoned();
                    break;
                case 18:
                    loadMenuAssets();
                    showTrainingMenu();
                    break;
                case 19:
                    // Startup order: saved settings, platform detection, menu assets and team
                    // data, sounds, then the intro.
                    loadRecord("MU0", 0);
                    detectPlatform();
                    loadMenuAssets();
                    loadSounds();
                    startIntro();
                    break;
                case 21:
                    loadMenuAssets();
                    showMenu(mainMenu, (short) 0);
                    break;
                case 22:
                    // Customize kit
                    startColorPicker();
                    break;
                case 25:
                    // The form opens only once; commandAction clears nameField and moves on to
                    // state 26.
                    if (nameField == null) {
                        showTextInput(
                                AppMidlet.strings[79] + "\n" + MatchScreen.bestScore,
                                MatchScreen.bestScoreName, 10);
                    }
                    break;
                case 26:
                    loadMenuAssets();
                    showChallenge();
                    break;
                case 27:
                    updateRoster();
                    break;
                case 28:
                    updateSplash();
                    break;
                default:
                    break;
            }
            globalTick++;
        } catch (Exception e) {
        }
    }

    /**
     * Draws the screen for the current state. Loading states show a wait screen, and some of them
     * also stop and restart sound while painting.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // Draw the menu background
                paintBackground(g);

                signSprite.paint(g,
                        (176 - signSprite.width) >> 1, 0);

                paintTileMenu(g,
                        88 - (tileWidth >> 1), signSprite.height + 25);
                return;
            case 1:
                // Playing the match
                gameView.paint(g);
                return;
            case 2:
            case 3:
                paintTeamSelect(g);
                return;
            case 4:
                paintColorPicker(g);
                return;
            case 5:
                paintTitle(g);
                return;
            case 6:
                paintPlacement(g);
                return;
            case 7:
                paintMatchSetup(g);
                return;
            case 9:
                paintCup(g);
                return;
            case 10:
                paintCupWon(g);
                return;
            case 11:
            case 13:
                // Draw the dialog
                paintBackground(g);
                paintScrollDialog(g);
                return;
            case 12:
                paintIntro(g);
                return;
            case 14:
                gameView.paint(g);
                paintTileMenu(g,
                        88 - (tileWidth >> 1), 104);
                return;
            case 15:
                gameView.paint(g);
                paintScrollDialog(g);
                return;
            case 16:
            case 17:
            case 26:
                // Result, abandon and challenge states stop the match sound, then fall through to
                // start sound 1 and draw the wait screen, as 18 and 21 also do.
                GameCanvas.stopSound();
            case 18:
            case 21:
                GameCanvas.playSound(1);
            // These states only draw the wait screen.
            case 19:
            case 20:
            case 22:
            case 23:
                // Show the wait screen
                g.setClip(0, 0, 176, 208);
                g.setColor(0x931218);
                g.fillRect(0, 0, 176, 208);
                drawShadowText(g, AppMidlet.strings[13],
                        88, 98, 17);
                return;
            case 27:
                paintRoster(g);
                return;
            case 28:
                paintSplash(g);
                break;
            default:
                break;
        }
    }

    /**
     * An interruption marks the game paused only when the display still has this canvas as its
     * current screen; showNotify leaves paused as it is.
     */
    public final void hideNotify() {
        if (display.getCurrent() == this) {
            paused = true;
        }
    }

    public final void showNotify() {
    }

    /**
     * Main loop: each cycle paints, advances one frame and sleeps out the rest of 60 ms, about 16
     * frames per second. A cycle that takes longer does not sleep.
     */
    public final void run() {
        long timeTaken, frameTime;

        // Start the main loop
        running = true;

        // Run the main loop
        while (running) {
            timeTaken = System.currentTimeMillis();
            // Painting comes before the update, so a state set during the previous tick, such as a
            // loading state, is drawn before its work runs.
            repaint();
            serviceRepaints();

            // Advance frames
            tick();

            // Wait for the next cycle
            if ((timeTaken = System.currentTimeMillis() - timeTaken)
                    < (frameTime = 60)) {
                try {
                    // Sleeps only for the rest of the 60 ms frame; an interrupted sleep just
                    // shortens the frame.
                    Thread.sleep(frameTime - timeTaken);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a random integer from the internal generator.
     */
    public static final int randomBelow(int max) {
        // Java's remainder keeps the sign of nextInt, so the result lies between -(max - 1) and
        // max - 1; max 0 throws ArithmeticException.
        return random.nextInt() % max;
    }

    /**
     * Returns a random index from the internal generator.
     */
    public static final int randomIndex(int max) {
        // The absolute value of the remainder gives 0 to max - 1; for example, max 2 yields 0 or
        // 1, as startMatch uses for weather.
        return Math.abs(random.nextInt() % max);
    }
}
