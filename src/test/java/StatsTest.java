/*
 * Plays one daily test round with timed answers and checks the statistics screen's figures,
 * reached from main menu row 2 in state 1000. It also pages through the charts, and checks that
 * the records screen shows the best score a practice game stored. Statistics text is read from
 * ScreenController's statsValues. Records use the same slot formula as PracticeTest, with
 * recordsState holding the category and track shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StatsTest
{
    /** From the main menu: row 2 opens the stats screen, whose row is then opened. */
    static void openStatsRow(int row) throws Exception
    {
        // Row 2 runs state 1000, and two frames pass before the down presses.
        Emulator.openMainMenuRow(2, 1000);
        Emulator.steps(2);
        Emulator.press(Canvas.DOWN, row);
        Emulator.press(Canvas.FIRE);
    }

    @Test
    public void statisticsShowTheRoundsFiguresAndTheChartsTurnTheirPages() throws Exception
    {
        Emulator.start();
        // Wiping the save first means the figures below come from this round alone.
        Game.resetSave(true);
        Emulator.startDailyTest();
        // Four answers, three right, each given after 16 ticks of 66 ms: 1056 ms on average.
        for(int i = 0; i < 4; i++)
        {
            // Each answer waits out the intro and until the question clock reaches 990 ms.
            while(Game.introLeft > 0 || Game.questionTime < 990)
                Emulator.step();
            // Only the third answer, i equal to 2, is wrong.
            Emulator.answer(i != 2);
        }
        Emulator.playRound(0, 0);

        openStatsRow(2);
        assertEquals(2, ScreenController.statsMode);
        assertEquals("4", ScreenController.statsValues[5]);
        // Four answers with three right show as 75%.
        assertEquals("75%", ScreenController.statsValues[6]);
        // The average time is grouped with a comma and followed by unit string 634.
        assertEquals("1,056 " + Game.strings[634], ScreenController.statsValues[7]);
        // The round's 60000 ms show as one minute.
        assertEquals("00:01:00", ScreenController.statsValues[1]);
        Emulator.press(Canvas.RIGHT);
        // RIGHT turns the chart to page 1.
        assertEquals(1, ScreenController.pageIndex);
        Emulator.leftSoftKey();
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(8);
        assertEquals(5, Game.subState);
        Emulator.press(Canvas.RIGHT);
        // The first RIGHT on the chart in state 8 leaves sub-state 5, and only the second moves to
        // 6.
        assertEquals(5, Game.subState);
        Emulator.press(Canvas.RIGHT);
        assertEquals(6, Game.subState);
        Emulator.leftSoftKey();
        Emulator.runUntil(1000);
        Emulator.leftSoftKey();
        Emulator.runUntil(6);
    }

    @Test
    public void recordsShowTheBestScoreAPracticeGameSet() throws Exception
    {
        int score = PracticeTest.playFirstTrack(10);
        int category = Game.category;
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);
        openStatsRow(3);
        // Row 3 opens the records in state 9, and each RIGHT moves on one category.
        Emulator.runUntil(9);
        for(int i = 0; i < category; i++)
            Emulator.press(Canvas.RIGHT);
        int[] shown = ScreenController.recordsState;
        assertEquals(category, shown[0]);
        assertEquals(0, shown[1]);
        // This is track 0's slot: for category 2 the index is 2 * 4 * 3 = 24, so the score is read
        // from int 391 + 96 = 487.
        assertEquals(score, Game.readInt(391 + ((shown[0] * 4 + shown[1]) * 3) * 4));
        // Ten right answers score above zero, so the match is not just two empty values.
        assertFalse(score == 0);
        Emulator.leftSoftKey();
        Emulator.runUntil(1000);
    }
}
