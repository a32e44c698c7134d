/*
 * Plays the daily test round through Emulator and checks the counters and clock that Game keeps
 * during play. It then checks the figures the round hands on once its time runs out: the score in
 * gameScores, a rating in saveBuffer, the grade and the saved answer count. The pause menu,
 * reached with the right soft key, can continue with the clock held, restart the round afresh, or
 * quit to the menu. Quitting and restarting each ask first in state 41.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest
{
    @Test
    public void roundCountsAnswersAndHandsItsResultOnWhenTimeRunsOut() throws Exception
    {
        Emulator.startDailyTest();
        int track = Emulator.running();
        // The running state is the round itself; for the daily test it maps to category 0.
        assertEquals(0, ScreenController.categoryForLevel(track));
        Emulator.answer(true);
        Emulator.answer(true);
        Emulator.answer(false);
        Emulator.answer(true);
        assertEquals(3, Game.correctCount);
        assertEquals(1, Game.wrongCount);
        int score = Game.score;
        // Three right answers put the score between 30 and 90.
        assertTrue(score >= 30 && score <= 90);
        Emulator.playRound(0, 0);
        // Running out the clock with no more answers moves to loading, and then to state 7 with
        // the results.
        assertEquals(Game.STATE_LOADING, Emulator.running());
        Emulator.runUntil(7);
        assertEquals(score, Game.gameScores[0]);
        // 3 of 4 right is 75%, scaled by 3 right of the 30 that earn a full rating: 7, grade 0.
        assertEquals(7, Game.saveBuffer[631]);
        assertEquals(0, Game.grade);
        // The saved answer count includes the wrong answer: 4.
        assertEquals(4, Game.readInt(Game.SAVE_ANSWERS));
    }

    @Test
    public void pauseMenuContinuesWithTheClockStoppedAndRestartsAfresh() throws Exception
    {
        Emulator.startDailyTest();
        int track = Emulator.running();
        Emulator.answer(true);
        // This is the round's remaining milliseconds after one answer.
        int left = Game.roundLeft;
        Emulator.rightSoftKey();
        assertEquals(Game.STATE_OPTIONS, Emulator.running());
        Emulator.steps(100);
        Emulator.press(Canvas.FIRE);
        assertEquals(track, Emulator.running());
        assertEquals(1, Game.correctCount);
        // The 100 steps spent in the options menu cost less than a second of round time, so the
        // clock holds while paused.
        assertTrue(left - Game.roundLeft < 1000);
        Emulator.rightSoftKey();
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        // Row 1 of the pause menu asks in state 41 before restarting.
        assertEquals(41, Emulator.running());
        Emulator.rightSoftKey();
        Emulator.steps(2);
        assertEquals(track, Emulator.running());
        assertEquals(0, Game.correctCount);
        // The restart clears the count and gives back the full 60000 ms.
        assertEquals(60000, Game.roundLeft);
    }

    @Test
    public void pauseMenuQuitsToTheMainMenuOnlyOnYes() throws Exception
    {
        Emulator.startDailyTest();
        Emulator.rightSoftKey();
        Emulator.press(Canvas.DOWN, 2);
        Emulator.press(Canvas.FIRE);
        // Row 2 asks too, and no (the left soft key) returns to the options menu.
        Emulator.leftSoftKey();
        assertEquals(Game.STATE_OPTIONS, Emulator.running());
        Emulator.press(Canvas.FIRE);
        Emulator.rightSoftKey();
        Emulator.runUntil(6);
        Emulator.steps(3);
        // Yes leads back through state 6 to the main menu's sub-state 1.
        assertEquals(1, Game.subState);
    }
}
