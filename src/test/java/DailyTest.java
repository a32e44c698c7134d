/*
 * Plays the daily test through Emulator with 3, 6, 9, 12 and 15 right answers, checks the saved
 * ratings, total, date byte and advice count, fires through the result to sub-state 10, checks the
 * unlocked slot byte, then leaves by the left soft key and comes back before going down and firing
 * to state 6.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DailyTest
{
    @Test
    public void dailyTestRecordsItsHistoryRowGivesAdviceAndItsChartReturnsToTheChoice() throws Exception
    {
        Emulator.startDailyTest();
        // 3, 6, 9, 12 and 15 right answers of the 30 a full rating asks: ratings 10..50.
        for(int round = 0; round < 5; round++)
        {
            // Waits for a round state, 15 to 34, that takes keys; state 7 with category 3 and no
            // input lock is fired through.
            while(Emulator.running() < 15 || Emulator.running() > 34 || Game.inputLock > 0)
                if(Emulator.running() == 7 && Game.category == 3 && Game.inputLock == 0)
                    Emulator.press(Canvas.FIRE);
                else
                    Emulator.step();
            // Round n runs category n.
            assertEquals(round, Game.category);
            Emulator.playRound(3 * round + 3, 0);
        }
        Emulator.runUntil(14);
        assertEquals(1, Game.saveBuffer[685]);
        for(int category = 0; category < 5; category++)
            assertEquals(10 * category + 10, Game.saveBuffer[637 + category]);
        // 30 equals (10+20+30+40+50)/5.
        assertEquals(30, Game.saveBuffer[642]);
        assertEquals(Game.today, Game.readByte(806));
        // A new best total, and the weakest game's advice.
        assertEquals(2, Game.advice.size());

        // Fails after 100 presses if sub-state 10 never comes.
        for(int i = 0; Game.subState != 10; i++)
        {
            if(i > 100)
                throw new AssertionError("the result stops at " + Game.subState);
            Emulator.press(Canvas.FIRE);
        }
        // The star gained from 0 to 30 opened the first slot of the left variant group.
        assertEquals(1, Game.readByte(695));
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(8);
        Emulator.leftSoftKey();
        // Leaving by the left soft key and returning shows sub-state 10 again after two ticks,
        // byte 685 unchanged.
        Emulator.runUntil(14);
        Emulator.steps(2);
        assertEquals(10, Game.subState);
        assertEquals(1, Game.saveBuffer[685]);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);
    }
}
