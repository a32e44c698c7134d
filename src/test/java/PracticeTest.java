/*
 * Plays the first track of a category through the menus and checks what the result screen stores.
 * Each track has a slot of category * 4 * 3, with its best score at int 391 + 4 * slot and its
 * grade at byte 746 + slot. A good result unlocks bit category * 4 + 1 of the int at 691. A
 * second, weaker round must leave both the score and the grade untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PracticeTest
{
    /** Main menu row 1, by category, the carousel's pick, then the track list of that category. */
    static void toTrackList() throws Exception
    {
        Emulator.toOpenMainMenu();
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE, 3);
        // Three FIRE presses pass the category choice and the carousel, and sub-state 11 is the
        // track list.
        assertEquals(11, Game.subState);
    }

    /** Plays the first track of the picked category at difficulty 0 and returns its score. */
    static int playFirstTrack(int right) throws Exception
    {
        toTrackList();
        Emulator.press(Canvas.FIRE, 2);
        // The round runs in state 15 + category * 4, so category 2 plays in state 23.
        Emulator.runUntil(15 + Game.category * 4);
        Emulator.playRound(right, 0);
        Emulator.runUntil(13);
        // Sub-state 4 is where the result is on screen and Game.score holds the round's score.
        while(Game.subState != 4)
            Emulator.step();
        return Game.score;
    }

    @Test
    public void goodResultKeepsTheBestScoreAndUnlocksTheNextTrack() throws Exception
    {
        int best = playFirstTrack(25);
        int category = Game.category;
        // For category 1 the slot is 12, so the score is at int 439 and the grade at byte 758.
        int slot = category * 4 * 3;
        // Twenty-five right answers earn grade 3.
        assertEquals(3, Game.grade);
        assertEquals(best, Game.readInt(391 + 4 * slot));
        assertEquals(3, Game.readByte(746 + slot));
        Emulator.press(Canvas.FIRE);
        assertEquals(6, Game.subState);
        assertEquals(category * 4 + 1, Game.unlocked);
        // For category 1 this is bit 5, the track after bit 4.
        assertTrue((Game.readInt(691) & 1 << category * 4 + 1) != 0);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);

        int lower = playFirstTrack(2);
        assertTrue(lower < best);
        // Two right answers score less, and neither the stored best nor the grade goes down.
        assertEquals(best, Game.readInt(391 + 4 * slot));
        assertEquals(3, Game.readByte(746 + slot));
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(6);
    }

    @Test
    public void lockedTrackCannotBePicked() throws Exception
    {
        toTrackList();
        Emulator.press(Canvas.DOWN, 3);
        Emulator.press(Canvas.FIRE);
        // Row 3 is still locked, so FIRE and then the right soft key stay on the list at sub-state
        // 11.
        Emulator.rightSoftKey();
        assertEquals(11, Game.subState);
        Emulator.press(Canvas.UP, 3);
        Emulator.press(Canvas.FIRE);
        // Row 0 opens, and play moves on to sub-state 13.
        assertEquals(13, Game.subState);
    }
}
