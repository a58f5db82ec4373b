/*
 * Drives the menus by key presses and checks the canvas fields they change: the start from logo to
 * menu, moving and wrapping in the main menu, options kept across starts, and help, credits and
 * empty record lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Object get(String name) throws Exception {
        return GameDriver.get("MainCanvas", name);
    }

    static Object call(String name, Object... args) throws Exception {
        return GameDriver.call(GameDriver.canvas(), "MainCanvas", name, args);
    }

    // moves down to a main menu entry and selects it
    static void open(int entry) throws Exception {
        // Counts from entry 0, where a fresh menu sits, as the UP to 6 below shows.
        for (int i = 0; i < entry; i++) {
            GameDriver.press(DOWN);
        }
        GameDriver.press(LEFT_SOFT);
    }

    static Object musicState() throws Exception {
        // Element 4 of the sound array is the one currentSound names while the menu music plays;
        // getState is reached through the game's loader.
        Object music = ((Object[]) get("sound"))[4];
        return GameDriver.call(music, "com.nokia.mid.sound.Sound", "getState");
    }

    @Test
    public void startShowsLogoThenIntroThenMenuWithMusicAndASecondStartFindsTheStore()
            throws Exception {
        GameDriver.start(true);
        assertEquals(Boolean.TRUE, get("showLogo"));
        GameDriver.waitFor("MainCanvas", "storeReady", Boolean.TRUE);
        assertEquals(".....................................", get("statusText"));
        GameDriver.waitFor("MainCanvas", "introLoaded", Boolean.TRUE);
        GameDriver.waitFor("MainCanvas", "menuImageLoaded", Boolean.TRUE);
        assertEquals((byte) 4, get("currentSound"));
        // getState gives 0 here while the music plays, and 1 once sound is switched off in the
        // options test.
        assertEquals(0, musicState());

        // A second start on the same store reaches the menu again, and recordSlotIndex then reads
        // 1, against 38 when the store has just been built.
        GameDriver.startToMenu(false);
        // no record was added: all 37 were there
        assertEquals(1, get("recordSlotIndex"));
    }

    @Test
    public void aKeyDuringTheLogoEndsItOnceTheStoreIsComplete() throws Exception {
        GameDriver.start(true);
        GameDriver.press('5');
        // A key during the logo ends it once the store is built, with the intro still unloaded.
        GameDriver.waitFor("MainCanvas", "showLogo", Boolean.FALSE);
        assertEquals(Boolean.FALSE, get("introLoaded"));
        assertEquals(38, get("recordSlotIndex"));
    }

    @Test
    public void theMainMenuMovesWrapsSelectsAndExits() throws Exception {
        GameDriver.startToMenu(true);
        GameDriver.press(UP);
        // UP on the first of the seven entries wraps to the last.
        assertEquals((byte) 6, get("currentIndex"));
        // DOWN wraps back to 0, and '8' moves one further, as DOWN does.
        GameDriver.press(DOWN, '8');
        assertEquals((byte) 1, get("currentIndex"));
        GameDriver.press('2', '5');
        assertEquals(Boolean.TRUE, get("practiceMode"));
        GameDriver.press(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, get("levelSelectMode"));
        GameDriver.hold(RIGHT_SOFT);
        // The right soft key, pressed and not released on the main menu, exits the game, and the
        // emulator then has another current MIDlet.
        assertNotSame(GameDriver.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void optionsCycleAndAreRestoredAtTheNextStart() throws Exception {
        GameDriver.startToMenu(true);
        open(4);
        // Each LEFT_SOFT toggles sound: off stops the music, on restarts it, and the third press
        // leaves it off for the restart check.
        GameDriver.press(LEFT_SOFT);
        assertEquals(Boolean.FALSE, get("isSoundEnabled"));
        assertEquals(1, musicState());
        GameDriver.press(LEFT_SOFT);
        assertEquals(0, musicState());
        GameDriver.press(LEFT_SOFT);
        GameDriver.press(DOWN, LEFT_SOFT);
        assertEquals((byte) 40, GameDriver.get("Rider", "category"));
        GameDriver.press(DOWN);
        for (int i = 0; i < 20; i++) {
            GameDriver.press('5');
        }
        assertEquals((byte) 1, get("soloLapCount"));
        GameDriver.press(DOWN, '5', '5');
        assertEquals((byte) 5, get("lapCount"));
        GameDriver.press(DOWN, '5', '8', '8', '4', RIGHT_SOFT);
        assertEquals("Ug  ", get("playerName"));
        GameDriver.press(RIGHT_SOFT);

        // The next start reads the options back from the store, so all five keep their values.
        GameDriver.startToMenu(false);
        assertEquals(Boolean.FALSE, get("isSoundEnabled"));
        assertEquals((byte) 40, GameDriver.get("Rider", "category"));
        assertEquals((byte) 1, get("soloLapCount"));
        assertEquals((byte) 5, get("lapCount"));
        assertEquals("Ug  ", get("playerName"));
    }

    @Test
    public void helpCreditsAndEmptyRecordsOpenAndClose() throws Exception {
        GameDriver.startToMenu(true);
        open(5);
        assertEquals(Boolean.TRUE, get("showHelp"));
        GameDriver.press(RIGHT_SOFT);
        assertEquals(Boolean.TRUE, get("showHelp"));
        // RIGHT_SOFT left the help open; LEFT_SOFT closes it, then DOWN reaches the credits at
        // entry 6.
        GameDriver.press(LEFT_SOFT, DOWN, LEFT_SOFT);
        assertEquals(Boolean.TRUE, get("showCredits"));
        GameDriver.press(LEFT_SOFT, UP, UP, UP);

        // RECORDS, BEST SEASONS
        GameDriver.press(LEFT_SOFT, DOWN, LEFT_SOFT);
        assertEquals(Boolean.TRUE, get("inResultMenu"));
        // Two frames let the result screen look for records, and a fresh store has none.
        GameDriver.frames(2);
        assertEquals(Boolean.FALSE, get("hasRecords"));
        // OK, then TRACK RECORDS through the track list
        GameDriver.press(RIGHT_SOFT, UP, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
        assertEquals((byte) 2, GameDriver.get("RaceTrack", "trackIndex"));
        assertEquals(Boolean.TRUE, get("inResultMenu"));
        GameDriver.frames(2);
        assertEquals(Boolean.FALSE, get("hasRecords"));
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT);
        // Two RIGHT_SOFT presses back out of the result screen and the track list to the main
        // menu.
        assertEquals(get("MAIN"), get("menu"));
    }
}
