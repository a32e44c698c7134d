/*
 * Reaches the settings and credits from the main menu and checks their effects on the save. Reset
 * wipes it only after yes, runs a timed step, and the wipe holds after loadData. A name edited on
 * the keypad is written to the save and shown in texts[8]. The credits show the midlet.version
 * property and scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest
{
    /** Main menu row 3 opens the settings; then down to the given row. */
    static void toSettingsRow(int row) throws Exception
    {
        // Row 3 of the main menu runs state 12; two frames pass before moving down.
        Emulator.openMainMenuRow(3, 12);
        Emulator.steps(2);
        Emulator.press(Canvas.DOWN, row);
    }

    @Test
    public void resetWipesTheSaveOnlyOnYesAndTheWipeSurvivesAReload() throws Exception
    {
        Emulator.start();
        Game.writeByte(811, 1);
        Game.writeInt(391, 500);
        Game.saveData(true);
        toSettingsRow(4);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(41);
        // No leaves byte 811 at 1: nothing was wiped.
        Emulator.leftSoftKey();
        Emulator.runUntil(12);
        assertEquals(1, Game.readByte(811));
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(41);
        Emulator.rightSoftKey();
        Emulator.runUntil(41);
        // Yes stays in state 41 with next screen 311 queued.
        assertEquals(311, ScreenController.nextScreenId);
        // Milliseconds become frames: at 66 ms a frame, 1000 ms is 15 steps.
        Emulator.steps(1000 / Emulator.frameMillis);
        assertEquals(41, Emulator.running());
        Emulator.steps(500 / Emulator.frameMillis);
        // Between 1 and 1.5 seconds after yes, control returns to the settings in state 12.
        assertEquals(12, Emulator.running());
        Game.loadData();
        assertEquals(0, Game.readByte(811));
        assertEquals(0, Game.readInt(391));
        // After the wipe the int at 691 has bits 0, 4, 8, 12 and 16 set, one every four bits, the
        // category * 4 layout PracticeTest checks.
        assertEquals(0x11111, Game.readInt(691));
    }

    @Test
    public void nameEditedFromTheSettingsIsSavedAndReturnsToTheProfileRows() throws Exception
    {
        Emulator.start();
        Game.writeString(7, "AB");
        toSettingsRow(3);
        Emulator.press(Canvas.FIRE, 2);
        // Two FIRE presses on row 3 reach the name editor in state 44.
        Emulator.runUntil(44);
        Emulator.steps(2);
        // LEFT and four presses of key 9 turn the second letter of AB into Z, which is what the
        // asserts below expect.
        Emulator.press(Canvas.LEFT);
        for(int i = 0; i < 4; i++)
            Emulator.pressKey(Canvas.KEY_NUM9);
        Emulator.press(Canvas.FIRE);
        Emulator.runUntil(12);
        Emulator.steps(2);
        // FIRE returns to the settings at sub-state 3 with the new name both shown and saved.
        assertEquals(3, Game.subState);
        assertEquals("AZ", Game.texts[8]);
        Game.loadData();
        assertEquals("AZ", Game.readString(7));
        Emulator.leftSoftKey();
        Emulator.leftSoftKey();
        Emulator.runUntil(6);
    }

    @Test
    public void creditsCarryTheVersionAndScroll() throws Exception
    {
        Emulator.openMainMenuRow(4, 11);
        String version = System.getProperty("midlet.version");
        // The credit text holds the midlet.version system property and no longer holds the literal
        // X.X.X.
        assertTrue(Game.texts[0].indexOf(version) >= 0);
        assertTrue(Game.texts[0].indexOf("X.X.X") < 0);
        Emulator.steps(10);
        // Ten frames are enough for the credits to start scrolling.
        assertTrue(ScreenController.scrollOffset > 0);
        Emulator.leftSoftKey();
        Emulator.runUntil(6);
    }
}
