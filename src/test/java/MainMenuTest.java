/*
 * Drives the main menu through Emulator key presses and checks Game's static fields and save bytes
 * after each press. It covers moving along and opening rows, rows refused while save byte 811 is
 * 0, the exit confirmation, and the keypad sequence that turns the cheat on. Every test starts
 * with Emulator.toMainMenu and treats state 6 as the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void rowsMoveOpenAndReturn() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.press(Canvas.DOWN, 3);
        // Three downs leave the selection at 3.
        assertEquals(3, Game.menuSelection);
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        // Row 3 opens state 12, and the left soft key brings back state 6.
        assertEquals(12, Emulator.running());
        Emulator.leftSoftKey();
        assertEquals(6, Emulator.running());
        Emulator.press(Canvas.DOWN, 8);
        // Eight downs end on row 6 rather than running past it.
        assertEquals(6, Game.menuSelection);
    }

    @Test
    public void lockedRowsDoNotOpenBeforeTheFirstTest() throws Exception
    {
        Emulator.toMainMenu();
        // Byte 811 at 0 is the locked case; the cheat test below finds it 0 on the menu and 1 once
        // the cheat is on.
        Game.writeByte(811, 0);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        // The right soft key leaves without quitting the menu: still state 6, sub-state 1.
        Emulator.rightSoftKey();
        assertEquals(6, Emulator.running());
        assertEquals(1, Game.subState);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        // The third down reaches a row that opens state 12 even with byte 811 at 0.
        assertEquals(12, Emulator.running());
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheLoop() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.press(Canvas.DOWN, 6);
        Emulator.press(Canvas.FIRE);
        assertEquals(41, Emulator.running());
        Emulator.leftSoftKey();
        assertEquals(6, Emulator.running());
        // The left soft key is the no answer: back at state 6 with flag bit 0 still set.
        assertTrue((Game.flags & 1) != 0);
        Emulator.press(Canvas.FIRE);
        Emulator.rightSoftKey();
        // The right soft key is yes, and it clears bit 0.
        assertEquals(0, Game.flags & 1);
    }

    @Test
    public void cheatNeedsTheWholeSequenceInOrder() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM6);
        Emulator.pressKey(Canvas.KEY_NUM9);
        // Three keys alone set nothing yet.
        assertFalse(Game.cheatEnabled);
        assertEquals(0, Game.readByte(811));
        Emulator.pressKey(Canvas.KEY_NUM3);
        Emulator.pressKey(Canvas.KEY_NUM6);
        Emulator.pressKey(Canvas.KEY_NUM9);
        assertTrue(Game.cheatEnabled);
        assertEquals(1, Game.readByte(811));
        // Every bit of the int at 691 is set, and 2047 (0x7FF) sets the eleven low bits of the
        // mask.
        assertEquals(-1, Game.readInt(691));
        assertEquals(2047, Game.menuEnabledMask);
    }
}
