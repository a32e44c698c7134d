/*
 * Plays the first test from the main menu, with five rounds of 30 or 15 right answers, and checks
 * the score and the saved bytes. It then types a name, a choice and a date on the screens that
 * follow, and checks them after reloading the save, together with the menu mask.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstTestTest
{
    @Test
    public void firstTestRatesThePlayerAndTheProfileIsTypedCorrectedAndSaved() throws Exception
    {
        Emulator.toMainMenu();
        // Byte 811 stays 0 until the first test is done.
        assertEquals(0, Game.readByte(811));
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(101);
        Emulator.press(Canvas.FIRE);
        // 30 right answers are grade 5 (3 points), 15 grade 3 (2 points): 13 points of 15.
        int[] right = {30, 15, 30, 15, 30};
        for(int round = 0; round < 5; round++)
        {
            while(Emulator.running() < 15 || Emulator.running() > 34 || Game.inputLock > 0)
                Emulator.step();
            Emulator.playRound(right[round], 0);
        }
        Emulator.runUntil(141);
        assertEquals(13, Game.testScore);
        // Fires through the result state 141, failing after 100 presses.
        for(int i = 0; Emulator.running() == 141; i++)
        {
            if(i > 100)
                throw new AssertionError("the first test result does not end");
            Emulator.press(Canvas.FIRE);
        }
        assertEquals(1, Game.readByte(811));
        assertEquals(1, Game.saveBuffer[685]);
        // Byte 642, with integer division: 8 * 13 / 15 = 104 / 15 = 6.
        assertEquals(8 * 13 / 15, Game.saveBuffer[631 + 6 + 5]);

        Emulator.runUntil(44);
        Emulator.steps(2);
        // Multi-tap digits: the keys, the moves and the final fire leave "BO" stored from byte 7.
        Emulator.pressKey(Canvas.KEY_NUM2);
        Emulator.pressKey(Canvas.KEY_NUM2);
        Emulator.press(Canvas.RIGHT);
        Emulator.pressKey(Canvas.KEY_NUM6);
        Emulator.pressKey(Canvas.KEY_NUM6);
        Emulator.pressKey(Canvas.KEY_NUM6);
        Emulator.pressKey(Canvas.KEY_NUM2);
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        assertEquals("BO", Game.readString(7));

        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        // Right then fire stores 1 at byte 13.
        assertEquals(1, Game.readByte(13));

        // 01/31, then the month's second digit typed as 2: the 31st of February becomes the
        // last day daysPerMonth gives it, the 29th.
        Emulator.steps(2);
        Emulator.pressKey(Canvas.KEY_NUM0);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.pressKey(Canvas.KEY_NUM3);
        Emulator.pressKey(Canvas.KEY_NUM1);
        Emulator.press(Canvas.LEFT, 3);
        Emulator.pressKey(Canvas.KEY_NUM2);
        Emulator.press(Canvas.RIGHT, 6);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);
        // Rereads the save, so the checks below see stored values and not live ones.
        Game.loadData();
        assertEquals("BO", Game.readString(7));
        assertEquals(2, Game.readByte(16));
        assertEquals(29, Game.readByte(17));
        // The year was not typed here, yet it reads 1980.
        assertEquals(1980, Game.readShort(14));
        Emulator.steps(3);
        // 2047 is bits 0 to 10 all set.
        assertEquals(2047, Game.menuEnabledMask);
    }
}
