import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's MIDP classes in this JVM without a window (memory RMS, the
 * jad's properties) and creates the MIDlet, but leaves the loop to the test: each step() is one
 * tick of GameScreen's loop with a fixed frame time.
 */
final class Emulator
{
    static GameScreen screen;
    /**
     * A fixed frame time makes every run tick the same way, whatever the wall clock does.
     */
    static int frameMillis = GameScreen.FRAME_MILLIS;

    static void start() throws Exception
    {
        // Set up once per JVM; later tests reuse the same screen and game state.
        if(screen != null)
            return;
        EmulatorContext context = new EmulatorContext()
        {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        List args = new ArrayList();
        // Record stores live in memory, so nothing saved outlives the JVM.
        args.add("--rms");
        args.add("memory");
        // The MIDlet's properties, as --propertiesjad gives them to a MIDlet the emulator launches.
        new Common(context)
        {
            {
                // The version comes from the midlet.version system property.
                jad.read(new ByteArrayInputStream(("MIDlet-Version: " + System.getProperty("midlet.version") + "\n").getBytes()));
            }
        }.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        new GloftMBRC();
        GameScreen.initGame();
        screen = new GameScreen();
    }

    /** Starts the game and runs it to the main menu's row list, answering "no" to sound. */
    static void toMainMenu() throws Exception
    {
        start();
        // Strings are still unloaded only on the first start, which has to go through the splash
        // and sound prompt. Later calls jump straight to state 6.
        if(Game.strings == null)
        {
            runUntil(55);
            waitOutSoundNotice();
            press(Canvas.FIRE);
            runUntil(5);
            steps(8);
            press(Canvas.FIRE);
            runUntil(6);
        } else
        {
            Game.dropQueuedStates();
            Game.pushState(6, true);
            Game.nextState();
            step();
            runUntil(6);
        }
        steps(2);
        // SubState 14 is passed with two presses of digit 0.
        if(Game.subState == 14)
        {
            pressKey(Canvas.KEY_NUM0);
            pressKey(Canvas.KEY_NUM0);
        }
        steps(2);
    }

    static int running()
    {
        return Game.stateHistory[Game.historyRead];
    }

    static void step()
    {
        Game.frameTime = frameMillis;
        GameScreen.step();
    }

    static void steps(int count)
    {
        for(int i = 0; i < count; i++)
            step();
    }

    /** Steps until state id runs and takes keys, failing after many ticks. */
    static void runUntil(int id)
    {
        // Also waits for the input lock to end, so that a press made right after is not dropped.
        for(int i = 0; running() != id || Game.inputLock > 0; i++)
        {
            if(i > 5000)
                throw new AssertionError("state " + id + " not reached; running " + running());
            step();
        }
    }

    /** The sound prompt answers after its four-second notice. */
    static void waitOutSoundNotice()
    {
        // 4200 / 66 gives 63 ticks, or 4158 ms, just over the four seconds.
        steps(4200 / frameMillis);
    }

    /** Presses and releases a game action (UP, FIRE, ...) over one tick, then lets the input lock pass. */
    static void press(int gameAction)
    {
        // getKeyCode gives the device key that keyBit's getGameAction maps back to the action.
        pressKey(screen.getKeyCode(gameAction));
    }

    static void press(int gameAction, int times)
    {
        for(int i = 0; i < times; i++)
            press(gameAction);
    }

    /** From the main menu, down to the row and fire, until the state it opens takes keys. */
    static void openMainMenuRow(int row, int id) throws Exception
    {
        toMainMenu();
        press(Canvas.DOWN, row);
        press(Canvas.FIRE);
        runUntil(id);
    }

    static void pressKey(int keyCode)
    {
        // Down before one tick and up after it, so that tick sees the key as pressed. Three more
        // ticks let the input lock pass.
        screen.keyPressed(keyCode);
        step();
        screen.keyReleased(keyCode);
        steps(3);
    }

    /** Waits out a round's 3-2-1, then answers its question rightly or wrongly. */
    static void answer(boolean right)
    {
        while(Game.introLeft > 0)
            step();
        // Variant 2 wants the smaller number, the others want the larger.
        boolean leftWanted = Game.levelVariant == 2 ? Game.leftNumber < Game.rightNumber : Game.leftNumber > Game.rightNumber;
        press(leftWanted == right ? Canvas.LEFT : Canvas.RIGHT);
    }

    /** Answers in the running round, then lets its time run out; returns the round's track id. */
    static int playRound(int right, int wrong)
    {
        int track = running();
        for(int i = 0; i < right + wrong; i++)
            answer(i < right);
        for(int i = 0; running() == track; i++)
        {
            // 3000 ticks is about 198 seconds at 66 ms.
            if(i > 3000)
                throw new AssertionError("the round does not end");
            step();
        }
        return track;
    }

    /** The main menu as it is once the first test is done (save byte 811), its rows all open. */
    static void toOpenMainMenu() throws Exception
    {
        toMainMenu();
        // The menu is entered again after the write, so it is built with its rows open.
        Game.writeByte(811, 1);
        toMainMenu();
    }

    /** From the main menu with the first test done: the daily test's first round. */
    static void startDailyTest() throws Exception
    {
        toOpenMainMenu();
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        while(running() < 15 || running() > 34 || Game.inputLock > 0)
            step();
    }

    static void leftSoftKey()
    {
        // -6 and -7 are the raw soft key codes that keyBit knows.
        pressKey(-6);
    }

    static void rightSoftKey()
    {
        pressKey(-7);
    }
}
