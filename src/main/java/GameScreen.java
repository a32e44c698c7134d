import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop. Each tick applies the state switch asked for during the
 * last tick, copies the keys gathered by the key events, then runs the running state's update and
 * paint into an off-screen image that paint copies to the screen.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /** Milliseconds a tick aims to last. */
    static final int FRAME_MILLIS = 66;
    /**
     * The soft keys sit above the five game-action bits (0x4000 to 0x40000), and the digits take
     * bits 0 to 9, so no two keys share a bit.
     */
    static final int LEFT_SOFT_KEY = 0x80000;
    static final int RIGHT_SOFT_KEY = 0x100000;
    static Image buffer;

    public GameScreen()
    {
        setFullScreenMode(true);
    }

    /**
     * Runs on every start; only the first one sets the game up: the off-screen image, the saved
     * data and the splash as the first state.
     */
    public static void initGame()
    {
        // Only the first call in a process gets past here; later starts keep the image, the data
        // and the running state.
        if(buffer != null)
            return;
        buffer = Image.createImage(176, 208);
        Game.graphics = buffer.getGraphics();
        Game.loadData();
        Game.flags = 1;
        // The read slot holds -1 until the first state is taken off the queue.
        Game.stateHistory[31] = -1;
        Game.historyRead = 31;
        Game.historyWrite = 0;
        Game.pushState(3, true);
        Game.nextState();
    }

    /** Ends the loop and writes the saved data. */
    public static void release(boolean destroy)
    {
        // Clearing bit 0 ends run's loop after the tick in progress.
        Game.flags &= ~1;
        Game.stopSound();
        Game.saveData(true);
    }

    /** One tick of the loop. */
    static void step()
    {
        Game.applySwitch();
        synchronized(GameScreen.class)
        {
            // Copied under the same lock as the key events, so a key that arrives during the copy
            // lands in the next tick. Held leaves out this tick's new presses, so a new key shows
            // only as pressed on its first tick.
            Game.keysPressed = Game.rawKeysPressed;
            Game.keysReleased = Game.rawKeysReleased;
            Game.keysHeld = Game.rawKeysHeld & ~Game.rawKeysPressed;
            Game.rawKeysPressed = 0;
            Game.rawKeysReleased = 0;
        }
        // While the lock counts down, presses and held keys are dropped but releases still pass.
        if(Game.inputLock > 0)
        {
            Game.inputLock--;
            Game.keysPressed = 0;
            Game.keysHeld = 0;
        }
        Game.softKeyAction = 0;
        Game.runState(1);
        // The paint always starts from the full 176x208 buffer, whatever clip the update left.
        Game.graphics.setClip(0, 0, 176, 208);
        Game.runState(2);
        Game.tick++;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while((Game.flags & 1) != 0)
        {
            long now = System.currentTimeMillis();
            // This is the real gap between ticks, sleep included.
            Game.frameTime = now - last;
            last = now;
            step();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            // Sleeps only what is left of the 66 ms: a tick that took 20 ms sleeps 46. A slower
            // tick starts the next one at once.
            if(spent < FRAME_MILLIS)
                try
                {
                    Thread.sleep(FRAME_MILLIS - spent);
                }
                catch(InterruptedException ignored) { }
        }
        if(GloftMBRC.gameScreen != null)
            GloftMBRC.instance.destroyApp(true);
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The key bit for a key code: digit n is bit n, then the game actions and the two soft keys. */
    int keyBit(int keyCode)
    {
        // Shift binds looser than minus, so KEY_NUM5 gives 1 << 5 = 0x20.
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << keyCode - KEY_NUM0;
        // The raw soft key codes are tested before getGameAction. Unmapped keys give 0, which sets
        // and clears nothing.
        if(keyCode == -6)
            return LEFT_SOFT_KEY;
        if(keyCode == -7)
            return RIGHT_SOFT_KEY;
        switch(getGameAction(keyCode))
        {
        case UP:
            return 0x4000;
        case LEFT:
            return 0x8000;
        case RIGHT:
            return 0x10000;
        case DOWN:
            return 0x20000;
        case FIRE:
            return 0x40000;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized(GameScreen.class)
        {
            Game.rawKeysPressed |= bit;
            Game.rawKeysHeld |= bit;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized(GameScreen.class)
        {
            Game.rawKeysHeld &= ~bit;
            Game.rawKeysReleased |= bit;
        }
    }
}
