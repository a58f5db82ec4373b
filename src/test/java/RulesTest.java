/*
 * Calls MainCanvas methods by name through GameDriver on one game, started once for the whole
 * class. The tests check the record store layout, saving and loading settings, the best-time
 * table, time formatting and name entry. Because the game is shared, records written by one test
 * stay for the next. Each test that changes Rider.category puts it back to 25 before ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on, on one started game: the record store, the settings record, the
 * best times table, times and name entry.
 */
public class RulesTest {

    /**
     * The time held by a slot with no entry. formatTime shows it as dashes, and a fresh table is
     * expected to be all NONE.
     */
    static final long NONE = 999999;

    static Object get(String name) throws Exception {
        return GameDriver.get("MainCanvas", name);
    }

    static void set(String name, Object value) throws Exception {
        GameDriver.set("MainCanvas", name, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return GameDriver.call(GameDriver.canvas(), "MainCanvas", name, args);
    }

    static int recordLength(int record) throws Exception {
        // A read passes false and null data; returning -1 for a null result tells a missing record
        // apart from an empty one.
        byte[] data = (byte[]) call("accessRecordStore", false, record, null);
        return data == null ? -1 : data.length;
    }

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMenu(true);
    }

    @Test
    public void theStoreHas37SlotsOfSixTimesOrSixteenValues() throws Exception {
        // six pairs of a long and a one-space name: 6 * (8 + 2 + 1)
        for (int record : new int[] {1, 16, 17, 32, 34, 35}) {
            assertEquals(66, recordLength(record));
        }
        // Records 36 and 37 hold sixteen 8-byte values each; record 38 lies past the 37 slots, so
        // reading it gives null.
        assertEquals(128, recordLength(36));
        assertEquals(128, recordLength(37));
        assertEquals(-1, recordLength(38));
        // Loads record 36 into bestTimes, which must be sixteen NONE values here.
        call("syncRecords", false, 36);
        long[] empty = new long[16];
        java.util.Arrays.fill(empty, NONE);
        assertArrayEquals(empty, (long[]) get("bestTimes"));
    }

    @Test
    public void theSettingsRecordIsWrittenAndReadBackAndAShortOneKeepsTheSettings()
            throws Exception {
        set("isSoundEnabled", false);
        set("soloLapCount", (byte) 7);
        set("lapCount", (byte) 12);
        set("playerName", "Ann ");
        GameDriver.set("Rider", "category", (byte) 40);
        // true writes the settings; the fields changed next must all come back when false reads
        // them.
        call("syncSettings", true);
        set("soloLapCount", (byte) 1);
        set("playerName", "x");
        GameDriver.set("Rider", "category", (byte) 25);
        call("syncSettings", false);
        assertEquals(false, get("isSoundEnabled"));
        assertEquals((byte) 7, get("soloLapCount"));
        assertEquals((byte) 12, get("lapCount"));
        assertEquals("Ann ", get("playerName"));
        assertEquals((byte) 40, GameDriver.get("Rider", "category"));

        // Record 33 is overwritten with one byte. The next read then leaves lapCount at 2 and
        // category at 40, so a short settings record keeps the current values.
        call("accessRecordStore", true, 33, new byte[1]);
        set("lapCount", (byte) 2);
        call("syncSettings", false);
        assertEquals((byte) 2, get("lapCount"));
        assertEquals((byte) 40, GameDriver.get("Rider", "category"));
        GameDriver.set("Rider", "category", (byte) 25);
    }

    @Test
    public void bestTimesStaySixAscendingWithTheirNames() throws Exception {
        long[] times = {60, 50, 70, 55, 40, 80, 45, NONE};
        int[] slots = {0, 0, 2, 1, 0, 5, 1, -1};
        for (int i = 0; i < times.length; i++) {
            // Each call returns the slot where the time went, and each table is saved. For
            // example, 55 lands in slot 1 of {50, 60, 70}. 45 goes into slot 1 of a full table and
            // pushes 80 out. NONE does not fit, so it gives -1.
            assertEquals((byte) slots[i], call("insertBestTime", times[i], (byte) 3, "r" + i));
            call("syncRecords", true, 4);
        }
        call("syncRecords", false, 4);
        assertArrayEquals(new long[] {40, 45, 50, 55, 60, 70}, (long[]) get("bestTimes"));
        assertArrayEquals(new String[] {"r4", "r6", "r1", "r3", "r0", "r2"},
                (String[]) get("bestNames"));
        // the other class keeps its own table
        GameDriver.set("Rider", "category", (byte) 40);
        call("syncRecords", false, 4);
        assertEquals(NONE, ((long[]) get("bestTimes"))[0]);
        GameDriver.set("Rider", "category", (byte) 25);
    }

    @Test
    public void timesShowMinutesSecondsAndMillisecondsAndNoTimeAsDashes() throws Exception {
        assertEquals("0:05.007", call("formatTime", 5007L));
        assertEquals("1:23.456", call("formatTime", 83456L));
        // Milliseconds are padded to three digits and seconds to two; NONE and negative times both
        // show dashes.
        assertEquals("0:10.040", call("formatTime", 10040L));
        assertEquals("--:--.---", call("formatTime", NONE));
        assertEquals("--:--.---", call("formatTime", -1L));
    }

    static void enterName() throws Exception {
        // '5' starts entry and clears the name.
        GameDriver.press('5');
        assertEquals(true, get("enteringName"));
        assertEquals("", get("playerName"));
    }

    @Test
    public void nameEntryTapsLettersCommitsThemAfterAPauseAndEndsAtFive() throws Exception {
        // NAME in OPTIONS
        MenuTest.open(4);
        GameDriver.press(MenuTest.UP);
        enterName();
        // Fifteen idle frames commit the pending letter. A different key commits it at once, so
        // '2' commits r, '3' commits a, and the last '2' commits d as the fifth letter.
        GameDriver.press('6');
        GameDriver.frames(15);
        GameDriver.press('6');
        GameDriver.frames(15);
        GameDriver.press('7', '7', '7');
        assertEquals("r", get("pendingChar"));
        GameDriver.press('2', '3', '2');
        // the sixth key ends the entry and leaves nothing pending
        assertEquals("Mmrad", get("playerName"));
        assertEquals(false, get("enteringName"));
        assertEquals("_", get("pendingChar"));
        enterName();
        // getText is called with no instance, and shows the empty name as an underscore.
        assertEquals("NAME: _", GameDriver.call(null, "MainCanvas", "getText", 37));
        // LEFT_SOFT commits the pending W, which is stored padded with spaces to four characters.
        GameDriver.press('9', MenuTest.LEFT_SOFT);
        assertEquals("W   ", get("playerName"));
        GameDriver.press(MenuTest.RIGHT_SOFT);
    }
}
