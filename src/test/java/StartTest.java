/*
 * Runs the start-up path to the main menu and checks its state and loaded strings. Then
 * round-trips a name, short, int and byte through saveData, resetSave and loadData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loopRunsFromStartToMainMenuWithStrings() throws Exception
    {
        Emulator.toMainMenu();
        assertEquals(6, Emulator.running());
        assertEquals(1, Game.subState);
        assertEquals("Tests", Game.texts[4]);
        // Flag bit 0 is set once the main menu is up.
        assertTrue((Game.flags & 1) != 0);
    }

    @Test
    public void savedDataIsReadBackAfterAReload() throws Exception
    {
        Emulator.toMainMenu();
        Game.writeString(7, "ANNA");
        Game.writeShort(14, 1990);
        Game.writeInt(391, 1234);
        Game.writeByte(811, 1);
        Game.saveData(true);
        Game.resetSave(true);
        // resetSave empties the name in memory, so the matching values after loadData must come
        // from the saved copy.
        assertEquals("", Game.readString(7));
        Game.loadData();
        assertEquals("ANNA", Game.readString(7));
        assertEquals(1990, Game.readShort(14));
        assertEquals(1234, Game.readInt(391));
        assertEquals(1, Game.readByte(811));
    }
}
