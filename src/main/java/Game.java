import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Static game state and the helpers ScreenController's handlers call: the state machine, loading,
 * input and soft keys, menus, the dialog box, drawing, the saved data, sound, the track round
 * (states 15 to 34) and the result helpers.
 */
public final class Game
{
    /** A history slot that holds no state. */
    static final int STATE_FREE = -1;
    /** Frees resources and waits (runLoadingScreen). */
    static final int STATE_LOADING = 400;
    /** Loads the resources of the state after it (setupScreen). */
    static final int STATE_SETUP = 401;
    /** The pause menu over a track round (runOptionsMenu). */
    static final int STATE_OPTIONS = 402;

    // Indices of the game's own texts in the strings file.
    static final int TEXT_SELECT = 220;
    static final int TEXT_BACK = 221;
    static final int TEXT_MENU = 222;
    static final int TEXT_PRESS_KEY = 223;
    static final int TEXT_LOADING = 224;
    static final int TEXT_UNLOCKED = 225;
    static final int TEXT_FALL = 226;
    static final int TEXT_SAME = 227;
    static final int TEXT_RISE = 228;
    static final int TEXT_WELCOME = 229;
    static final int TEXT_TIME = 230;
    static final int TEXT_SCORE = 231;
    static final int TEXT_LARGER = 232;
    static final int TEXT_SMALLER = 233;
    static final int TEXT_RIGHT = 234;
    static final int TEXT_WRONG = 235;

    /**
     * The save layout: name at 7, birthday year at 14 with bytes 16 and 17, language at 20,
     * counters from 21 to 36, 60 ints at 391, ratings at 631, unlock bits at 691, group masks at
     * 695 and 696, training sums from 716 to 727.
     */
    static final int SAVE_SIZE = 943;
    // Lifetime counters kept in bytes the save layout leaves unused.
    static final int SAVE_ANSWERS = 21;
    static final int SAVE_RIGHT_ANSWERS = 25;
    static final int SAVE_ANSWER_MILLIS = 29;
    static final int SAVE_PLAY_SECONDS = 33;

    // State machine: stateHistory is a ring; historyRead is the running entry.
    public static int[] stateHistory = new int[32];
    public static int historyRead;
    public static int historyWrite;
    /** The switch asked for during this tick: 0 none, 1 next, 2 open, 3 close. */
    static int pendingSwitch;
    static int pendingScreen;
    public static int subState;
    public static int nextSubState;
    public static int returnFlag;
    public static int flags;
    public static int tick;
    public static long frameTime;
    public static int animTime;
    public static Random random = new Random();
    public static int[] vars = new int[41];
    public static String[] texts = new String[13];
    public static Graphics graphics;

    // Loading
    public static int[] resourceList = new int[0];
    public static int resourceCount;
    public static int[] extraResourceList;
    public static int extraResourceCount;
    public static int[] fontResourceList;
    public static int fontResourceCount;
    public static int[] spriteLoadList;
    public static int spriteLoadCount;
    public static boolean keepResources;
    public static Sprite[] sprites;
    public static Sprite[] interfaceSprites;
    public static Sprite[] loadedSprites;
    public static String[] strings;
    public static int language;
    static int loadStep;

    // Input
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static int rawKeysPressed;
    public static int rawKeysHeld;
    public static int rawKeysReleased;
    public static int inputLock;
    public static int softKeyAction;
    public static int leftSoftKey = -5;
    public static int rightSoftKey = -5;
    public static boolean softKeysHidden;

    // Menu
    public static int menuSelection;
    public static int menuCount;
    public static int menuEnabledMask;
    public static boolean menuLocked;
    public static boolean hintVisible;

    // Dialog
    public static int dialogScroll;
    public static boolean smallText;
    static String dialogBody = "";
    static boolean dialogVisible;
    static int dialogY;
    static int dialogTop;
    static int dialogHeight;
    static int dialogHidden;
    static int dialogPause;

    // Drawing
    public static int gradientTop = 12254207;
    public static int gradientBottom = 3187197;
    public static int accentColor = 16089387;
    public static int panelColor = 6858447;
    public static int[] highlightColors = {
        0xffe27a, 0xffc8d2, 0xffe9a8, 0xb8f5cc, 0xe6d2ff
    };
    public static int[] meterColors = {
        0x4a90d9, 0xe0606a, 0xe0a030, 0x30b070, 0xa070e0
    };
    /** Button fills: 0 to 4 follow the categories, 5 is the plain button. */
    static final int[] buttonColors = {
        0xffd75e, 0xff9ea8, 0xffc76b, 0x8ee6a8, 0xc9a6ff, 0xe4ecf4
    };
    public static boolean compactDraw;
    /** Draws the game's own texts, so the screens' sprites keep their palettes. */
    static final Sprite label = new Sprite(null, 0);
    static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Saved data
    public static byte[] saveBuffer = new byte[SAVE_SIZE];

    // Sound
    public static int[] soundIds;
    public static int[] soundChannels;
    public static int soundCount;
    public static boolean soundLoaded;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;

    // Clock
    public static String clockText = "";
    public static int hour;
    public static int minute;
    public static int today;

    // Session
    public static int category;
    public static int subLevel;
    public static int difficultyLevel;
    public static int gameMode;
    public static int levelVariant;
    public static boolean trainingMode;
    public static boolean campaignMode;
    public static int score;
    public static int correctCount;
    public static int wrongCount;
    public static int grade;
    public static int[] gameScores = new int[5];
    public static int testScore;
    public static int lastRating;
    public static boolean cheatEnabled;
    public static boolean showWelcome = true;

    // Track round
    static int countdownIntro;
    static int countdownSeconds = 60;
    static int introLeft;
    static int roundLeft;
    static int leftNumber;
    static int rightNumber;
    static int questionTime;
    static int answerMillis;
    static int feedbackText;
    static int feedbackLeft;

    // Results
    public static int unlockMode;
    /** The last unlock: a track 0 to 19, 100 + slot for a variant group slot, or -1. */
    static int unlocked = -1;
    static Vector advice = new Vector();
    static int adviceIndex;

    // Profile input
    public static String editName = "";
    /** The name without the letter still being picked on a key; it blinks against editName. */
    public static String originalName = "";
    public static int caretBlink;
    static final String[] keyLetters = {
        " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };
    static int tapKey = -1;
    static int tapIndex;
    static int tapTime;
    static int digitValue;

    // Stats
    public static int sessionCount;
    public static int playSeconds;
    public static int correctTotal;
    public static int totalTime;
    public static int bestCategory;
    public static int bestCategorySet;
    public static int bestGame;
    public static int bestGameSet;
    public static String statsName;
    public static String statsBirthday;
    public static String statsPlayTime;
    public static String statsSessions;
    public static String statsAccuracy;
    public static String statsAvgTime;
    public static String statsBestCategory;
    public static String statsBestGame;

    // ---------------------------------------------------------------- state machine

    /** Appends id to the run queue, after the two loading phases when load is set. */
    public static void pushState(int id, boolean load)
    {
        if(load)
        {
            append(STATE_LOADING);
            append(STATE_SETUP);
        }
        append(id);
    }

    static void append(int id)
    {
        stateHistory[historyWrite] = id;
        historyWrite = (historyWrite + 1) % 32;
        // The slot after the last queued id is always marked free. The ring has 32 slots, so more
        // than 31 entries between the read and write index overwrite ones not yet run.
        stateHistory[historyWrite] = STATE_FREE;
    }

    public static void nextState()
    {
        pendingSwitch = 1;
    }

    /** Runs id in front of the running state, which resumes when id closes. */
    public static void openScreen(int id)
    {
        pendingSwitch = 2;
        pendingScreen = id;
    }

    public static void closeScreen()
    {
        pendingSwitch = 3;
    }

    public static int currentState()
    {
        // This is the slot after the running entry: the first queued state, or STATE_FREE when
        // none is queued.
        return stateHistory[(historyRead + 1) % 32];
    }

    /** Drops the queued states, so the states pushed next run after the running one. */
    public static void dropQueuedStates()
    {
        historyWrite = (historyRead + 1) % 32;
        stateHistory[historyWrite] = STATE_FREE;
    }

    /** Carries out the switch asked for during the last tick. */
    static void applySwitch()
    {
        int kind = pendingSwitch;
        if(kind == 0)
            return;
        pendingSwitch = 0;
        if(kind == 2)
        {
            // Opening steps the read index back one slot, wrapping 0 to 31, and writes the new
            // screen there. The running state stays in the following slot without a leave call,
            // and closing steps forward to it again.
            historyRead = (historyRead + 31) % 32;
            stateHistory[historyRead] = pendingScreen;
        } else
        {
            // Both next and close send leave to the state being left before the read index moves
            // on.
            runState(3);
            historyRead = (historyRead + 1) % 32;
        }
        if(kind == 1)
        {
            subState = 0;
            nextSubState = 0;
        }
        // Closing skips the enter call, so the resumed state keeps its variables: a round paused
        // for the options menu goes on where it stopped instead of starting over.
        if(kind != 3)
            runState(0);
        // After every switch inputLock is set to 3, and updateUnlock ignores keys until it is back
        // at 0.
        inputLock = 3;
    }

    /** Calls the handler of the running state with mode 0 enter, 1 update, 2 paint or 3 leave. */
    public static void runState(int mode)
    {
        int id = stateHistory[historyRead];
        if(id >= 15 && id <= 34)
        {
            runRound(mode);
            return;
        }
        switch(id)
        {
        case STATE_LOADING: ScreenController.runLoadingScreen(mode); break;
        case STATE_SETUP: ScreenController.setupScreen(mode); break;
        case STATE_OPTIONS: ScreenController.runOptionsMenu(mode); break;
        case 2: ScreenController.runTitleScreen(mode); break;
        case 3: ScreenController.runSplashScreen(mode); break;
        case 5: ScreenController.runIntroScreen(mode); break;
        case 6: ScreenController.runMainMenu(mode); break;
        case 7: ScreenController.runDailyTest(mode); break;
        case 8: ScreenController.runChartScreen(mode); break;
        case 9: ScreenController.runRecordsScreen(mode); break;
        case 10: ScreenController.runHelpScreen(mode); break;
        case 11: ScreenController.runCreditsScreen(mode); break;
        case 12: ScreenController.runSettingsScreen(mode); break;
        case 13: ScreenController.runPracticeResult(mode); break;
        case 14: ScreenController.runDailyTestResult(mode); break;
        case 41: ScreenController.runConfirmDialog(mode); break;
        case 44: ScreenController.runProfileEditor(mode); break;
        case 55: ScreenController.runSoundPrompt(mode); break;
        case 100: ScreenController.runStressTest(mode); break;
        case 101: ScreenController.runFirstTest(mode); break;
        case 140: ScreenController.runStressTestResult(mode); break;
        case 141: ScreenController.runFirstTestResult(mode); break;
        case 1000: ScreenController.runStatsScreen(mode); break;
        default: break;
        }
    }

    // ---------------------------------------------------------------- loading

    /** The bytes of the resource file for id, or null where there is none (every art id). */
    public static byte[] loadResource(int id, boolean keep)
    {
        try
        {
            InputStream in = Game.class.getResourceAsStream("/res/" + id + ".txt");
            if(in == null)
                return null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for(int n; (n = in.read(chunk)) > 0;)
                data.write(chunk, 0, n);
            in.close();
            return data.toByteArray();
        }
        catch(Exception e)
        {
            // Any read error gives null, never part of the file.
            return null;
        }
    }

    /** Frees the resources of the last state unless it asked to keep them. */
    public static void freeResources()
    {
        // loadStep goes back to 0, so the next load begins at its first step.
        if(!keepResources)
            interfaceSprites = null;
        loadStep = 0;
    }

    /** Loads one part per call: sprites, strings, the state's sprites, the category sprites. */
    public static boolean isLoadingDone()
    {
        // Each call does one step and advances loadStep; the fifth call returns true and starts
        // the steps over.
        switch(loadStep++)
        {
        case 0:
            if(extraResourceCount > 0)
                sprites = loadSprites(extraResourceList, extraResourceCount);
            // Clearing the count means these sprites load again only when a state asks for them
            // once more.
            extraResourceCount = 0;
            return false;

        case 1:
            if(fontResourceCount > 0)
                strings = readLines(loadResource(fontResourceList[0], true));
            fontResourceCount = 0;
            return false;

        case 2:
            interfaceSprites = loadSprites(resourceList, resourceCount);
            return false;

        case 3:
            if(spriteLoadList != null)
                loadedSprites = loadSprites(spriteLoadList, spriteLoadCount);
            soundLoaded = true;
            return false;

        default:
            loadStep = 0;
            return true;
        }
    }

    /** One sprite per (resource id, palette mask) pair; id -1 leaves the slot empty. */
    static Sprite[] loadSprites(int[] list, int count)
    {
        Sprite[] loaded = new Sprite[count];
        for(int i = 0; i < count; i++)
            if(list[2 * i] >= 0)
                loaded[i] = new Sprite(loadResource(list[2 * i], true), list[2 * i + 1]);
        return loaded;
    }

    /** UTF-8 text, one string per line. */
    static String[] readLines(byte[] data)
    {
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            // Falls back to the platform's default encoding where UTF-8 is not supported.
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        for(int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
            lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
        // The text after the last '\n' is always added, so a file ending in a newline gives an
        // empty last string.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if(strings != null)
        {
            label.setPalette(0);
            label.drawString(g, strings[TEXT_LOADING], 88, 92, 17);
        }
        g.setColor(0x606060);
        g.drawRect(37, 110, 101, 7);
        g.setColor(0xffffff);
        // The bar grows a fifth per step: at loadStep 3 it is 3 * 98 / 5 = 58 pixels wide.
        g.fillRect(39, 112, loadStep * 98 / 5, 4);
    }

    // ---------------------------------------------------------------- input

    public static void setSoftKeys(int left, int right)
    {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /** Sets softKeyAction from this tick's keys: 1 for the left soft key, 2 for the right one. */
    public static boolean updateSoftKeys()
    {
        softKeyAction = 0;
        if((keysPressed & GameScreen.LEFT_SOFT_KEY) != 0)
            softKeyAction = 1;
        else
        if((keysPressed & GameScreen.RIGHT_SOFT_KEY) != 0)
            softKeyAction = 2;
        return softKeyAction != 0;
    }

    public static void drawSoftKeys()
    {
        if(softKeysHidden)
            return;
        drawSoftKey(leftSoftKey, 2, Graphics.LEFT);
        drawSoftKey(rightSoftKey, 174, Graphics.RIGHT);
    }

    static void drawSoftKey(int code, int x, int anchor)
    {
        // Codes below -3 draw nothing. -3 shows the select text, -2 back, and any higher code the
        // menu text.
        if(code < -3)
            return;
        String text = strings[code == -3 ? TEXT_SELECT : code == -2 ? TEXT_BACK : TEXT_MENU];
        label.measure(text);
        // A right-anchored key ends at x, since its box is the text width plus 8.
        int left = anchor == Graphics.LEFT ? x : x - Sprite.lastWidth - 8;
        Painter.fillRoundRect(graphics, 0xf4f8fc, left, 195, Sprite.lastWidth + 8, 13, true);
        label.setPalette(6);
        label.drawString(graphics, text, left + 4, 196, 20);
    }

    // ---------------------------------------------------------------- menu

    public static void initMenu(int selection, int count, int unused, int enableMask)
    {
        menuSelection = selection;
        menuCount = count;
        menuEnabledMask = enableMask;
    }

    /** Moves the selection with up and down; true when fire, 5 or the right soft key picks an open row. */
    public static boolean menuConfirmed()
    {
        if(menuLocked)
            return false;
        // The selection stops at the first and last rows without wrapping, and then no sound
        // plays.
        if((keysPressed & 0x4004) != 0 && menuSelection > 0)
        {
            menuSelection--;
            playSound(1);
        } else
        if((keysPressed & 0x20100) != 0 && menuSelection < menuCount - 1)
        {
            menuSelection++;
            playSound(1);
        }
        // Picking a row whose bit in menuEnabledMask is clear returns false.
        return ((keysPressed & 0x40020) != 0 || softKeyAction == 2) && (menuEnabledMask & 1 << menuSelection) != 0;
    }

    // ---------------------------------------------------------------- dialog

    public static void resetDialog()
    {
        dialogBody = "";
        dialogScroll = 0;
        dialogY = 193;
    }

    /** A box in the lower part of the screen for y at 150 or more, else a box centred on y. */
    public static void setDialogPosition(int x, int y)
    {
        dialogY = y;
        layoutDialog();
    }

    /** The box spans the screen's width, so the layout's horizontal limits are not needed. */
    public static void setDialogLimits(int left, int right)
    {
    }

    public static void setDialogArea(int left, int right)
    {
    }

    /** The speaker icons are blank placeholders. */
    public static void addDialogIcon(int icon, int flag)
    {
    }

    public static void layoutDialog()
    {
        // A low box is 48 high with its top at 142, ending at 190 above the soft keys; y = 100
        // gives a 104-high box with its top at 48.
        dialogHeight = dialogY >= 150 ? 48 : 104;
        dialogTop = dialogY >= 150 ? 190 - dialogHeight : dialogY - dialogHeight / 2;
    }

    /** Dialog text uses the platform font like every other text. */
    public static void setDialogFont(Sprite font, int gap)
    {
    }

    public static void setDialogText(String title, String text)
    {
        // Setting the same text every tick keeps the scroll position; only new text starts from
        // the top.
        if(!text.equals(dialogBody))
        {
            dialogBody = text;
            dialogScroll = 0;
        }
    }

    public static String dialogText()
    {
        return dialogBody;
    }

    public static void showDialog(boolean visible)
    {
        dialogVisible = visible;
    }

    /** Scrolls text that does not fit, pauses at its end, then starts it again. */
    public static void updateDialog()
    {
        // dialogHidden is what the last drawDialog reported as not yet shown. While it is positive
        // the text scrolls one step per tick, and once it is all shown the text stays for 31 ticks
        // before rewinding.
        if(dialogHidden > 0)
            dialogScroll++;
        else
        if(dialogScroll > 0 && ++dialogPause > 30)
        {
            dialogScroll = 0;
            dialogPause = 0;
        }
    }

    public static void drawDialog(Graphics g, int category, int style)
    {
        if(!dialogVisible || dialogBody.length() == 0)
            return;
        Painter.fillRoundRect(g, 0xf8fbff, 3, dialogTop, 170, dialogHeight, true);
        label.setPalette(6);
        dialogHidden = label.drawTextBoxAligned(g, dialogBody, 88, dialogTop + 3, 162, dialogHeight - 6, dialogScroll, true, 17);
    }

    // ---------------------------------------------------------------- drawing

    /** The top strip behind the clock. */
    public static void drawBackground(int category, boolean full)
    {
        graphics.setColor(0xeef3f8);
        graphics.fillRect(0, 0, 176, 20);
        graphics.setColor(accentColor);
        graphics.fillRect(0, 18, 176, 2);
    }

    public static void drawGradientBackground(int category, int top, int bottom)
    {
        ScreenController.drawColorFade(graphics, gradientTop, gradientBottom, top, bottom, 4);
    }

    /** Clears the screen to the gradient and draws the title in the top strip. */
    public static void drawTitleBar(Graphics g, String title)
    {
        g.setClip(0, 0, 176, 208);
        drawGradientBackground(category, 0, 208);
        drawBackground(category, false);
        label.setPalette(6);
        label.drawString(g, title, 88, 4, 17);
    }

    public static void drawPanel(int x, int y, int width, int height)
    {
        Painter.fillRoundRect(graphics, 0xf4f8fc, x, y, width, height, true);
    }

    static void drawButton(int x, int y, int width, int height, int colorIndex, boolean selected)
    {
        // x is the button's centre.
        Painter.fillRoundRect(graphics, buttonColors[colorIndex], x - width / 2, y, width, height, true);
        if(selected)
            drawFrameRect(x - width / 2 + 1, y + 1, width - 2, height - 2, 2, 0x203040);
    }

    public static void drawLargeButton(int x, int y, int colorIndex, boolean selected)
    {
        drawButton(x, y, 168, 36, colorIndex, selected);
    }

    public static void drawWideButton(int x, int y, int colorIndex, boolean selected)
    {
        drawButton(x, y, 150, 20, colorIndex, selected);
    }

    public static void drawScoreButton(int x, int y, int colorIndex, boolean selected)
    {
        drawButton(x, y, 116, 20, colorIndex, selected);
    }

    /**
     * An arrow that bobs by (dx, dy) every half period; the frame gives its direction (sprite 10:
     * 0 up, 1 down, 2 right, 3 left; sprite 2: 4 down, 5 up).
     */
    public static void drawArrow(Sprite sprite, int frame, int x, int y, int dx, int dy, int period)
    {
        // period must be at least 1; the arrow is offset during the first half of each period.
        if(tick % period < period / 2)
        {
            x += dx;
            y += dy;
        }
        graphics.setColor(0x203040);
        if(frame == 0 || frame == 5)
            graphics.fillTriangle(x, y - 3, x - 4, y + 2, x + 4, y + 2);
        else
        if(frame == 1 || frame == 4)
            graphics.fillTriangle(x, y + 3, x - 4, y - 2, x + 4, y - 2);
        else
        if(frame == 2)
            graphics.fillTriangle(x + 3, y, x - 2, y - 4, x - 2, y + 4);
        else
            graphics.fillTriangle(x - 3, y, x + 2, y - 4, x + 2, y + 4);
    }

    public static void drawFrameRect(int x, int y, int width, int height, int thickness, int color)
    {
        graphics.setColor(color);
        for(int i = 0; i < thickness; i++)
            graphics.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
    }

    /** The blinking "press a key" prompt on a light backing, in the sprite's palette. */
    public static void drawPressKey(Sprite sprite, int x, int y, int anchor)
    {
        // Shown for 14 ticks of every 20.
        if(tick % 20 >= 14)
            return;
        String text = strings[TEXT_PRESS_KEY];
        sprite.measure(text);
        int width = Sprite.lastWidth + 10;
        // With BOTTOM in the anchor, y is the bottom of the text line.
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - sprite.lineHeight : y;
        Painter.fillRoundRect(graphics, 0xf4f8fc, x - width / 2, top - 1, width, sprite.lineHeight + 2, false);
        sprite.drawString(graphics, text, x, top, 17);
    }

    /** A rating meter 0 to 100 centred on (x, y); compactDraw makes it smaller. */
    public static void drawRating(int x, int y, int rating, boolean highlight)
    {
        int width = compactDraw ? 44 : 70;
        int height = compactDraw ? 12 : 16;
        int shown = rating < 0 ? 0 : rating > 100 ? 100 : rating;
        int left = x - width / 2;
        int top = y - height / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(meterColors[3]);
        // The fill follows the clamped rating: a 70-wide meter at 45 fills 31 pixels.
        graphics.fillRect(left, top, width * shown / 100, height);
        drawFrameRect(left, top, width, height, 1, 0x203040);
        if(highlight && tick % 10 < 5)
            drawFrameRect(left - 2, top - 2, width + 4, height + 4, 2, 0xd02020);
        label.setPalette(6);
        // Anchor 3 is HCENTER | VCENTER, which centres the percentage on the meter.
        label.drawString(graphics, shown + "%", x, y, 3);
    }

    /**
     * Axes from the origin (x, y) up h and right w, with horizontal grid lines when hGrid is set
     * (yDivisions of them, labelled 0 to 100 with yLabel) and vertical ones when vGrid is set
     * (xDivisions, numbered from xStart + 1 when xNumbers is set), and the axis names.
     */
    public static void drawChart(int x, int y, int w, int h, boolean vGrid, boolean hGrid, int xDivisions, int yDivisions,
            int xStep, int yStep, boolean xNumbers, int xStart, int decimals, String xLabel, String yLabel)
    {
        label.setPalette(6);
        graphics.setColor(0xc8d4e0);
        for(int i = 1; hGrid && i <= yDivisions; i++)
        {
            // The lines share h - 4, leaving 4 pixels above the top one. For example, h = 100 with
            // 4 divisions spaces them 24 apart, labelled 25, 50, 75 and 100.
            int lineY = y - i * (h - 4) / yDivisions;
            graphics.drawLine(x, lineY, x + w, lineY);
            if(yLabel.length() > 0)
                label.drawString(graphics, String.valueOf(i * 100 / yDivisions), x + 2, lineY, 36);
            // Restores the grid colour, since drawing the label may have changed it.
            graphics.setColor(0xc8d4e0);
        }
        for(int i = 1; vGrid && i <= xDivisions; i++)
        {
            int lineX = x + i * w / xDivisions;
            graphics.drawLine(lineX, y, lineX, y - h);
            if(xNumbers)
                label.drawString(graphics, String.valueOf(xStart + 1 + i), lineX, y + 1, 17);
            graphics.setColor(0xc8d4e0);
        }
        graphics.setColor(0x203040);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y, x, y - h);
        label.drawString(graphics, xLabel, x + w, y + 1, 24);
        label.drawString(graphics, yLabel, x - 2, y - h - 2, 40);
    }

    public static void prepareFade(int fromColor, int toColor, int left, int right, int top, int bottom, int step)
    {
        ScreenController.prepareFadeArea(fromColor, toColor, left, right, top, bottom, step);
    }

    /** Fills the area set by prepareFade in bands from its first colour toward its second. */
    public static void drawFade()
    {
        for(int i = 0; i < ScreenController.fadeSteps; i++)
        {
            // The colour parts are kept scaled by 256; the shift drops the fraction.
            graphics.setColor((ScreenController.fadeRedFrom - i * ScreenController.fadeRedStep) >> 8, (ScreenController.fadeGreenFrom - i * ScreenController.fadeGreenStep) >> 8, (ScreenController.fadeBlueFrom - i * ScreenController.fadeBlueStep) >> 8);
            graphics.fillRect(ScreenController.fadeLeft, ScreenController.fadeTop + i * ScreenController.fadeStep, ScreenController.fadeRight - ScreenController.fadeLeft, ScreenController.fadeStep);
        }
    }

    // ---------------------------------------------------------------- saved data

    static void loadData()
    {
        // Defaults come first, so a stored record shorter than SAVE_SIZE keeps them beyond its
        // length; a longer record is cut to SAVE_SIZE.
        resetSave(false);
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if(store.getNumRecords() > 0)
            {
                byte[] data = store.getRecord(1);
                System.arraycopy(data, 0, saveBuffer, 0, data.length < SAVE_SIZE ? data.length : SAVE_SIZE);
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failure part way through leaves the defaults, not a half-copied buffer.
            resetSave(false);
        }
        language = saveBuffer[20];
    }

    /** Writes saveBuffer as the one record of the store. */
    public static void saveData(boolean now)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // In a new store the first added record gets id 1, which is the id every later read
            // and write uses.
            if(store.getNumRecords() == 0)
                store.addRecord(saveBuffer, 0, SAVE_SIZE);
            else
                store.setRecord(1, saveBuffer, 0, SAVE_SIZE);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failed save is only logged; saveBuffer keeps the values, and the next save tries
            // again.
            System.out.println("Saving failed: " + e);
        }
    }

    /** First-start values: no name, sex and birthday unset, the first track of each category open. */
    public static void resetSave(boolean all)
    {
        saveBuffer = new byte[SAVE_SIZE];
        writeByte(13, 2);
        // Year 1900 marks an unset birthday; computeStats tests for it.
        writeShort(14, 1900);
        writeByte(16, 1);
        writeByte(17, 1);
        // Bit 0 of each 4-bit group, so the first of the four tracks is open in all five
        // categories.
        writeInt(691, 0x11111);
    }

    public static byte readByte(int at)
    {
        return saveBuffer[at];
    }

    public static short readShort(int at)
    {
        // Big-endian, and the cast makes values of 0x8000 and above negative.
        return (short)((saveBuffer[at] & 0xff) << 8 | saveBuffer[at + 1] & 0xff);
    }

    public static int readInt(int at)
    {
        // The low half is masked so its sign does not fill the high half: bytes 00 01 FF FF read
        // as 0x0001FFFF.
        return readShort(at) << 16 | readShort(at + 2) & 0xffff;
    }

    /** A length byte followed by up to five characters. */
    public static String readString(int at)
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < saveBuffer[at]; i++)
            text.append((char)(saveBuffer[at + 1 + i] & 0xff));
        return text.toString();
    }

    public static void writeByte(int at, int value)
    {
        saveBuffer[at] = (byte)value;
    }

    public static void writeShort(int at, int value)
    {
        saveBuffer[at] = (byte)(value >> 8);
        saveBuffer[at + 1] = (byte)value;
    }

    public static void writeInt(int at, int value)
    {
        writeShort(at, value >> 16);
        writeShort(at + 2, value);
    }

    public static void writeString(int at, String text)
    {
        // At most five characters, so the name at 7 takes bytes 7 to 12.
        int length = text.length() < 5 ? text.length() : 5;
        saveBuffer[at] = (byte)length;
        for(int i = 0; i < length; i++)
            saveBuffer[at + 1 + i] = (byte)text.charAt(i);
    }

    // ---------------------------------------------------------------- sound

    /** A short tone for the sound id in the slot, while sound is on and no menu is open. */
    public static void playSound(int slot)
    {
        if(!soundEnabled || ScreenController.menuOpen || soundIds == null || slot >= soundIds.length || soundIds[slot] == 0)
            return;
        try
        {
            // Notes 60 to 83, 120 ms long, at volume 60.
            Manager.playTone(60 + soundIds[slot] % 24, 120, 60);
        }
        catch(Exception ignored) { }
    }

    /** Tones end by themselves, so there is nothing to stop. */
    public static void stopSound()
    {
    }

    public static void vibrate()
    {
        if(GloftMBRC.display != null)
            GloftMBRC.display.vibrate(300);
    }

    // ---------------------------------------------------------------- clock

    public static void updateClock()
    {
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        today = now.get(Calendar.DAY_OF_MONTH);
        // The minutes are padded and the hour is not: 9:05.
        clockText = hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    // ---------------------------------------------------------------- track round

    /** Sets the length of the following rounds; intro 1 puts a 3-2-1 before each. */
    public static void startCountdown(int intro, int seconds)
    {
        countdownIntro = intro;
        countdownSeconds = seconds;
    }

    /**
     * The round every track id runs: two numbers, left (4) when the left one is the larger, right
     * (6) otherwise; variant 1 allows two seconds a question, variant 2 asks for the smaller one.
     */
    static void runRound(int mode)
    {
        if(mode == 0)
        {
            score = 0;
            correctCount = 0;
            wrongCount = 0;
            answerMillis = 0;
            feedbackLeft = 0;
            roundLeft = countdownSeconds * 1000;
            introLeft = countdownIntro == 1 ? 3000 : 0;
            newQuestion();
            setSoftKeys(-5, -1);
        }
        if(mode == 1)
        {
            updateSoftKeys();
            if(softKeyAction == 2)
            {
                openScreen(STATE_OPTIONS);
                return;
            }
            // During the 3-2-1 only introLeft runs down; the round clock and question timer start
            // afterwards. The options menu can still be opened.
            if(introLeft > 0)
            {
                introLeft -= frameTime;
                return;
            }
            roundLeft -= frameTime;
            questionTime += frameTime;
            feedbackLeft -= frameTime;
            // The end is checked before this tick's keys, so a key pressed on the last tick does
            // not count.
            if(roundLeft <= 0)
            {
                roundLeft = 0;
                finishRound();
                nextState();
                return;
            }
            int answer = (keysPressed & 0x8010) != 0 ? 1 : (keysPressed & 0x10040) != 0 ? 2 : 0;
            // Answer 3 matches neither side, so a question left over two seconds in variant 1
            // counts as wrong and the next one follows.
            if(answer == 0 && levelVariant == 1 && questionTime > 2000)
                answer = 3;
            if(answer != 0)
            {
                // newQuestion never gives two equal numbers, so exactly one side is right.
                boolean leftWanted = levelVariant == 2 ? leftNumber < rightNumber : leftNumber > rightNumber;
                if(answer == (leftWanted ? 1 : 2))
                {
                    correctCount++;
                    // Right answers within two seconds earn a bonus on top of 10: at 500 ms that
                    // is 10 + 15 = 25, and at 1999 ms 10 + 1 = 11.
                    score += 10 + (questionTime < 2000 ? 20 - questionTime / 100 : 0);
                    feedbackText = TEXT_RIGHT;
                    playSound(5);
                } else
                {
                    wrongCount++;
                    feedbackText = TEXT_WRONG;
                    playSound(6);
                    if(vibrationEnabled)
                        vibrate();
                }
                feedbackLeft = 600;
                answerMillis += questionTime;
                newQuestion();
            }
        }
        if(mode == 2)
        {
            drawTitleBar(graphics, strings[stateHistory[historyRead] - 15]);
            drawGameBackground();
            drawGameScene();
            drawSoftKeys();
        }
    }

    /** Two different numbers from 1 to a range that grows with the difficulty and sub-level. */
    static void newQuestion()
    {
        int difficulty = difficultyLevel < 0 ? 1 : difficultyLevel;
        int range = 10 + 20 * difficulty + 10 * (subLevel < 0 ? 0 : subLevel);
        // The mask keeps the value non-negative before %. With difficulty 2 and sub-level 1 the
        // range is 10 + 40 + 10 = 60, giving 1 to 60. The range is never below 10, so the loop
        // below ends.
        leftNumber = 1 + (random.nextInt() & 0xffff) % range;
        do
            rightNumber = 1 + (random.nextInt() & 0xffff) % range;
        while(rightNumber == leftNumber);
        questionTime = 0;
    }

    /** Grade and rating of the round and what the flows read of it. */
    static void finishRound()
    {
        int answers = correctCount + wrongCount;
        int target = countdownSeconds / 2;
        // Accuracy in percent, scaled down when fewer answers than half the round's seconds were
        // right. For example, 20 right and 5 wrong in 60 seconds gives 80 * 20 / 30 = 53 and grade
        // (53 + 10) / 20 = 3.
        int rating = answers == 0 ? 0 : correctCount * 100 / answers;
        if(correctCount < target)
            rating = rating * correctCount / target;
        grade = (rating + 10) / 20;
        if(gameMode == 0 && !trainingMode)
        {
            gameScores[category] = score;
            // The rating, 0 to 100, fits a signed byte; computeStats reads these five bytes back.
            saveBuffer[631 + category] = (byte)rating;
        }
        if(campaignMode)
            testScore += (grade + 1) / 2;
        if(trainingMode)
        {
            // Variant 1 sums at 716, the others at 722: a short of the summed 100 - rating, then
            // an int of the summed scores.
            int sums = levelVariant == 1 ? 716 : 722;
            writeShort(sums, readShort(sums) + 100 - rating);
            writeInt(sums + 2, readInt(sums + 2) + score);
        }
        // Every round, training or not, adds to the lifetime counters and is saved at once.
        writeInt(SAVE_ANSWERS, readInt(SAVE_ANSWERS) + answers);
        writeInt(SAVE_RIGHT_ANSWERS, readInt(SAVE_RIGHT_ANSWERS) + correctCount);
        writeInt(SAVE_ANSWER_MILLIS, readInt(SAVE_ANSWER_MILLIS) + answerMillis);
        writeInt(SAVE_PLAY_SECONDS, readInt(SAVE_PLAY_SECONDS) + countdownSeconds);
        saveData(true);
    }

    /** The round's time and score strip. */
    public static void drawGameBackground()
    {
        drawPanel(2, 22, 172, 20);
        label.setPalette(6);
        // Rounded up, so 1500 ms shows 2 and 0 appears only at the end.
        label.drawString(graphics, strings[TEXT_TIME] + " " + (roundLeft + 999) / 1000, 8, 26, 20);
        label.drawString(graphics, strings[TEXT_SCORE] + " " + score, 168, 26, 24);
        graphics.setColor(meterColors[category < 0 || category > 4 ? 0 : category]);
        graphics.fillRect(4, 39, 168 * roundLeft / (countdownSeconds * 1000), 2);
    }

    /** The two numbers, the question, the last answer's result and the counts. */
    public static void drawGameScene()
    {
        if(introLeft > 0)
        {
            graphics.setFont(bigFont);
            graphics.setColor(0x101010);
            // Above 2000 ms it shows 3, above 1000 ms 2, and otherwise 1.
            graphics.drawString(introLeft > 2000 ? "3" : introLeft > 1000 ? "2" : "1", 88, 80, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        drawPanel(14, 56, 66, 48);
        drawPanel(96, 56, 66, 48);
        graphics.setFont(bigFont);
        graphics.setColor(0x101010);
        graphics.drawString(String.valueOf(leftNumber), 47, 70, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(String.valueOf(rightNumber), 129, 70, Graphics.HCENTER | Graphics.TOP);
        if(levelVariant == 1)
        {
            graphics.setColor(0xd02020);
            // The bar is full when a question appears and empty at two seconds.
            graphics.fillRect(14, 108, 148 * (questionTime < 2000 ? 2000 - questionTime : 0) / 2000, 3);
        }
        label.setPalette(6);
        label.drawTextBox(graphics, strings[levelVariant == 2 ? TEXT_SMALLER : TEXT_LARGER], 88, 128, 168, 24, 0, true);
        if(feedbackLeft > 0)
        {
            label.setPalette(feedbackText == TEXT_RIGHT ? 8 : 10);
            label.drawString(graphics, strings[feedbackText], 88, 146, 17);
        }
        label.setPalette(6);
        label.drawString(graphics, strings[84] + " " + correctCount + "   " + strings[85] + " " + wrongCount, 88, 166, 17);
    }

    // ---------------------------------------------------------------- results

    /**
     * Applies and reports an unlock: after a practice game with grade 3 or better the category's
     * next locked track, after a daily test that gains a star the next variant group slot.
     */
    public static boolean hasNewUnlock()
    {
        unlocked = -1;
        if(gameMode == 1)
        {
            int bits = readInt(691);
            // Only grade 3 or better enters the loop. It opens the lowest unset bit of the
            // category's four, bit category * 4 + i, which is also the track's title index; the
            // track's state id is 15 more.
            for(int i = 0; grade >= 3 && unlocked < 0 && i < 4; i++)
                if((bits & 1 << category * 4 + i) == 0)
                {
                    writeInt(691, bits | 1 << category * 4 + i);
                    unlocked = category * 4 + i;
                }
        } else
        if(gameMode == 0 && ScreenController.starGained())
        {
            for(int slot = 0; unlocked < 0 && slot < 6; slot++)
            {
                // Six slots take three bits each in bytes 695 and 696. For example, slot 4 is bit
                // 1 of byte 696.
                int mask = readByte(695 + slot / 3) & 0xff;
                if((mask & 1 << slot % 3) == 0)
                {
                    writeByte(695 + slot / 3, mask | 1 << slot % 3);
                    unlocked = 100 + slot;
                }
            }
        }
        // The record is written only when something was opened.
        if(unlocked >= 0)
            saveData(true);
        return unlocked >= 0;
    }

    /** Names what the last hasNewUnlock opened. */
    public static void drawUnlock()
    {
        if(unlocked < 0)
            return;
        // Tracks 0 to 19 use their own title. For a group slot, the group name at 617 or 618 is
        // followed by the title of the track id it holds in slotsLeft (slots 100 to 102) or
        // slotsRight (103 to 105).
        String name = unlocked < 100 ? strings[unlocked] : strings[617 + (unlocked - 100) / 3] + ": " + strings[(unlocked < 103 ? ScreenController.slotsLeft : ScreenController.slotsRight)[(unlocked - 100) % 3] - 15];
        drawPanel(8, 60, 160, 56);
        label.setPalette(6);
        label.drawTextBox(graphics, strings[TEXT_UNLOCKED] + "|" + name, 88, 88, 150, 50, 0, true);
    }

    /** The open tracks of each category and variant group, and the key prompt. */
    public static void drawUnlockScreen(boolean practice)
    {
        int bits = readInt(691);
        drawPanel(8, 28, 160, 130);
        label.setPalette(6);
        for(int row = 0; row < 7; row++)
        {
            int open = 0;
            // Rows 5 and 6 read bytes 695 and 696, the group masks hasNewUnlock fills. The loop
            // counts set bits by clearing the lowest one each pass.
            int mask = row < 5 ? bits >> row * 4 & 0xf : readByte(690 + row) & 7;
            for(; mask != 0; mask &= mask - 1)
                open++;
            // Group names 617 and 618 are the same ones drawUnlock uses.
            label.drawString(graphics, strings[row < 5 ? 63 + row : 612 + row], 16, 34 + row * 17, 20);
            label.drawString(graphics, open + " / " + (row < 5 ? 4 : 3), 160, 34 + row * 17, 24);
        }
        drawPressKey(label, 88, 190, 17);
    }

    /** True once a key ends the unlock screen. */
    public static boolean updateUnlock()
    {
        // Held keys count too, once inputLock is 0.
        return (keysPressed | keysHeld) != 0 && inputLock == 0;
    }

    public static void clearAdvice()
    {
        advice.removeAllElements();
        adviceIndex = 0;
    }

    public static void addAdvice(String text)
    {
        if(text.length() > 0)
            advice.addElement(text);
    }

    /** Shows the next advice in the dialog; true when none is left. */
    public static boolean nextAdvice()
    {
        if(adviceIndex >= advice.size())
            return true;
        setDialogText("", (String)advice.elementAt(adviceIndex++));
        return false;
    }

    /** The comment on a rating change: a fall, no change or a rise. */
    public static int commentIndex(int before, int now)
    {
        return now < before ? TEXT_FALL : now == before ? TEXT_SAME : TEXT_RISE;
    }

    public static String replaceText(String text, String from, String to)
    {
        StringBuffer result = new StringBuffer();
        int start = 0;
        // from must not be empty, or the search finds the same place forever.
        for(int at; (at = text.indexOf(from, start)) >= 0; start = at + from.length())
            result.append(text.substring(start, at)).append(to);
        return result.append(text.substring(start)).toString();
    }

    /** The greeting with the player's name and last rating. */
    public static String welcomeText()
    {
        return replaceText(replaceText(strings[TEXT_WELCOME], "%1", readString(7)), "%2", String.valueOf(lastRating));
    }

    // ---------------------------------------------------------------- profile input

    public static void beginTextInput()
    {
        editName = originalName;
        tapKey = -1;
    }

    /**
     * Phone keypad entry: a digit key picks its first letter and, pressed again within a second,
     * the next one; left deletes, right or fire keeps the letter, and fire accepts a non-empty name
     * by setting vars[12].
     */
    public static void updateTextInput()
    {
        caretBlink = tick >> 2;
        // A second without another press on the same key fixes the pending letter.
        if(tapKey >= 0 && (tapTime += frameTime) > 1000)
            tapKey = -1;
        if(tapKey < 0)
            originalName = editName;
        if((keysPressed & 0x8000) != 0)
        {
            // With a letter pending, delete only drops that letter; otherwise it removes the last
            // fixed one.
            if(tapKey < 0 && originalName.length() > 0)
                originalName = originalName.substring(0, originalName.length() - 1);
            tapKey = -1;
            editName = originalName;
            return;
        }
        if((keysPressed & 0x50000) != 0)
        {
            tapKey = -1;
            originalName = editName;
            if((keysPressed & 0x40000) != 0 && editName.length() > 0)
                vars[12] = 1;
            return;
        }
        // Only the lowest pressed digit is handled each tick. Key 1 has no letters and is skipped,
        // and key 0 gives a space.
        for(int key = 0; key <= 9; key++)
            if((keysPressed & 1 << key) != 0 && keyLetters[key].length() > 0)
            {
                if(key == tapKey)
                {
                    // Repeated presses cycle: key 2 pressed four times within a second gives A, B,
                    // C, then A again.
                    tapIndex = (tapIndex + 1) % keyLetters[key].length();
                } else
                {
                    // A different key first fixes the pending letter; at five letters the new key
                    // is then ignored.
                    originalName = editName;
                    if(originalName.length() >= 5)
                        return;
                    tapKey = key;
                    tapIndex = 0;
                }
                tapTime = 0;
                editName = originalName + keyLetters[key].charAt(tapIndex);
                return;
            }
    }

    public static void beginDigitEdit(int value)
    {
        digitValue = value;
    }

    /** The digit key pressed this tick, at most max, or the digit being edited. */
    public static int readDigit(int max)
    {
        for(int key = 0; key <= 9; key++)
            if((keysPressed & 1 << key) != 0)
                return key < max ? key : max;
        return digitValue;
    }

    /** Keeps the birthday digits in vars[3..6] a real date after the digit at position changed. */
    public static void keepDateValid(int position)
    {
        int month = vars[3] * 10 + vars[4];
        // Month 00 becomes 01 and 19 becomes 12, then the day is held to 1 up to that month's
        // entry in daysPerMonth.
        month = month < 1 ? 1 : month > 12 ? 12 : month;
        int day = vars[5] * 10 + vars[6];
        int days = ScreenController.daysPerMonth[month - 1];
        day = day < 1 ? 1 : day > days ? days : day;
        vars[3] = month / 10;
        vars[4] = month % 10;
        vars[5] = day / 10;
        vars[6] = day % 10;
    }

    // ---------------------------------------------------------------- stats

    /** The lifetime counters, the best category and game, and the profile texts. */
    public static void computeStats()
    {
        // sessionCount gets the lifetime answer total kept at SAVE_ANSWERS.
        sessionCount = readInt(SAVE_ANSWERS);
        correctTotal = readInt(SAVE_RIGHT_ANSWERS);
        totalTime = readInt(SAVE_ANSWER_MILLIS);
        playSeconds = readInt(SAVE_PLAY_SECONDS);
        bestCategorySet = 0;
        // best starts at 0, so only ratings above 0 count, and the first of equal ratings wins.
        for(int c = 0, best = 0; c < 5; c++)
            if(saveBuffer[631 + c] > best)
            {
                best = saveBuffer[631 + c];
                bestCategory = c;
                bestCategorySet = 1;
            }
        bestGameSet = 0;
        // 60 ints at 391 to 630, three per game, so bestGame is 0 to 19.
        for(int slot = 0, best = 0; slot < 60; slot++)
            if(readInt(391 + slot * 4) > best)
            {
                best = readInt(391 + slot * 4);
                bestGame = slot / 3;
                bestGameSet = 1;
            }
        statsName = readString(7).length() == 0 ? strings[635] : readString(7);
        // The birthday reads byte 16, then byte 17, then the year; a year of 1900 shows the unset
        // text.
        statsBirthday = readShort(14) == 1900 ? strings[635] : readByte(16) + "/" + readByte(17) + "/" + readShort(14);
    }
}
