import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StressTest
{
    @Test
    public void stressTestStoresBothReadingsAndShowsTheFocusFromThem() throws Exception
    {
        Emulator.toOpenMainMenu();
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        // Variant 1 rounds: 30 quick right answers, then the two-second limit runs out on the
        // rest, fewer than 30; variant 2 rounds: 3, 6 and 9 right of the 30 a full rating asks,
        // ratings 10, 20 and 30. A reading is the share missed: the fast rounds read under 50,
        // the reverse rounds 80, and the focus is 100 less their average.
        int[] right = {30, 30, 30, 3, 6, 9};
        for(int round = 0; round < 6; round++)
        {
            // Track states run from 15 to 34, four for each of five categories, and an answer
            // waits until input is unlocked.
            while(Emulator.running() < 15 || Emulator.running() > 34 || Game.inputLock > 0)
                Emulator.step();
            assertEquals(round < 3 ? 1 : 2, Game.levelVariant);
            Emulator.playRound(right[round], 0);
        }
        Emulator.runUntil(140);
        assertEquals(1, Game.readByte(715));
        // A third of short 716 is the fast reading, which byte 698 also holds; byte 707 holds the
        // reverse reading.
        int fastReading = Game.readShort(716) / 3;
        assertTrue(fastReading > 0 && fastReading < 50);
        assertEquals(fastReading, Game.readByte(698));
        assertEquals(80, Game.readByte(707));
        assertEquals(100 - (fastReading + 80) / 2, ScreenController.targetPercent);
        // The shown percent moves toward the target over several steps; 200 steps bound the wait.
        for(int i = 0; i < 200 && ScreenController.displayedPercent != ScreenController.targetPercent; i++)
            Emulator.step();
        assertEquals(ScreenController.targetPercent, ScreenController.displayedPercent);

        for(int i = 0; Game.subState != 3; i++)
        {
            // Twenty presses bound the wait for sub-state 3, so a stuck result fails instead of
            // hanging.
            if(i > 20)
                throw new AssertionError("the result stops at " + Game.subState);
            Emulator.press(Canvas.FIRE);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(8);
        Emulator.leftSoftKey();
        Emulator.runUntil(140);
        Emulator.steps(2);
        assertEquals(3, Game.subState);
        // Reopening the result leaves byte 715 at 1.
        assertEquals(1, Game.readByte(715));
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);
    }
}
