/*
 * Checks rivals, the grid, results and the season by driving races through the menus and by
 * setting RaceTrack, Rider and MainCanvas fields directly. Races are cut short by moving the
 * rider: rideToTheLastLine puts them 100 road units before the line on the last lap, so the next
 * frames finish the race. Each test starts on an empty store, so records and the season begin
 * empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Rivals, the grid, race results and the season. */
public class RaceTest {

    static final int LEFT_SOFT = MenuTest.LEFT_SOFT, RIGHT_SOFT = MenuTest.RIGHT_SOFT;
    static final int DOWN = MenuTest.DOWN;

    static Object rider(String name) throws Exception {
        return GameDriver.get("Rider", name);
    }

    static int[] rivalAt() throws Exception {
        return (int[]) rider("rivalAt");
    }

    static Object canvas(String name) throws Exception {
        return GameDriver.get("MainCanvas", name);
    }

    static int length() throws Exception {
        return RidingTest.trackInt("length");
    }

    // The lights go out, then the rider is put just before the line on the last lap.
    static void rideToTheLastLine() throws Exception {
        RidingTest.waitForTheLights();
        // The held key stays down for the rest of the run.
        GameDriver.hold('2');
        GameDriver.frames(3);
        RidingTest.setTrack("lap", ((Byte) canvas("finishLap")) - 1);
        // RaceTrack.update moves velocity * frameTime * category / 25 units a frame, so at class
        // 25 a speed of 2 covers the 100 units in one 70 ms frame (2 * 70 = 140); passing length
        // then raises the lap to finishLap.
        RidingTest.placeAt(length() - 100);
        GameDriver.frames(3);
    }

    @Before
    public void start() throws Exception {
        GameDriver.startToMenu(true);
    }

    @Test
    public void qualifyingRanksTheRunAndTheRaceStartsFromItsSlot() throws Exception {
        RidingTest.startFromGo(0);
        rideToTheLastLine();
        assertEquals(true, canvas("raceFinished"));
        GameDriver.press(RIGHT_SOFT);
        // a run of about a second beats every rival
        assertEquals((byte) 1, canvas("gridPosition"));
        assertEquals("Plyr ", ((String[]) canvas("bestNames"))[0]);
        GameDriver.press(RIGHT_SOFT);
        assertEquals((byte) 1, canvas("currentIndex"));
        GameDriver.press(LEFT_SOFT);
        // From slot 1 every rival is behind: prepare puts slot s at (1 - s) * 24000, from -24000
        // for slot 2 to -192000 for slot 9.
        assertEquals((byte) 1, rider("position"));
        for (int at : rivalAt()) {
            assertTrue(at < 0);
        }

        // a race left early retires at 9 with no time
        GameDriver.press(RIGHT_SOFT);
        GameDriver.frames(2);
        assertEquals((byte) 9, rider("position"));
        // RaceTrack.release sets totalTime back to 999999 when a race is left before finishLap,
        // and formatTime shows that as dashes.
        assertEquals("--:--.---", GameDriver.call(null, "MainCanvas", "formatTime",
                RidingTest.trackLong("totalTime")));

        // a qualifying run left early has no time and ranks last
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT);
        RidingTest.waitForTheLights();
        GameDriver.press(RIGHT_SOFT);
        assertEquals((byte) 9, canvas("gridPosition"));
        // rankFor moves the player down only past rivals faster than the given time; every rival
        // beats 999999, so the player takes the last of the nine places.
        assertEquals(999999L, ((long[]) canvas("bestTimes"))[8]);

        // without qualifying the race starts from the back
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT, DOWN, LEFT_SOFT);
        // From slot 9 prepare gives each rival (9 - s) * 24000, ahead of the rider for every slot
        // from 1 to 8.
        assertEquals((byte) 9, rider("position"));
        for (int at : rivalAt()) {
            assertTrue(at > 0);
        }
    }

    static int countColours(Image image, int[] colours) {
        // Reads the whole 128 by 128 image as ARGB and drops the alpha; since the rival colours
        // all differ, a pixel counts at most once.
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        int count = 0;
        for (int pixel : pixels) {
            for (int colour : colours) {
                count += (pixel & 0xFFFFFF) == colour ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void eightRivalsRaceAndTheWinnersTimeIsStoredAndListed() throws Exception {
        RidingTest.startFromGo(1);
        RidingTest.waitForTheLights();
        GameDriver.hold('2');
        GameDriver.frames(5);
        // the rivals ahead are seen on the road and on the map
        Object rider = GameDriver.get("MainCanvas", "rider");
        int[] colours = (int[]) rider("colours");
        Image road = Image.createImage(128, 128);
        Image map = Image.createImage(128, 128);
        GameDriver.call(rider, "Rider", "drawRivals", road.getGraphics(),
                RidingTest.trackInt("distance"), RidingTest.trackInt("curve"));
        GameDriver.call(rider, "Rider", "drawAt", map.getGraphics(), 0, 0);
        assertTrue(countColours(road, colours) > 8 * 4);
        // drawAt paints each rival as a 2 by 2 square, 32 pixels for eight; up to 8 may be lost
        // where squares overlap or where the rider's 3 by 3 yellow one covers them.
        assertTrue(countColours(map, colours) >= 8 * 4 - 8);

        // passing: by distance on the same lap, then by laps
        int[] rivals = rivalAt();
        // 30000 past the farthest rival leaves no rival with a greater at, so position becomes 1.
        RidingTest.placeAt(Arrays.stream(rivals).max().getAsInt() + 30000);
        GameDriver.frames(2);
        assertEquals((byte) 1, rider("position"));
        // Lap 0 makes Rider.update's at = (lap - 1) * length + distance a full length smaller,
        // which puts the rider behind all eight rivals.
        RidingTest.setTrack("lap", 0);
        GameDriver.frames(2);
        assertEquals((byte) 9, rider("position"));

        rideToTheLastLine();
        assertEquals(true, canvas("raceFinished"));
        // Once lap reaches finishLap, Rider.update stops recounting position, so the place held at
        // the line stays.
        assertEquals((byte) 1, rider("position"));
        GameDriver.press(RIGHT_SOFT, '5', '2', LEFT_SOFT);
        assertEquals("POSITION: 1", GameDriver.call(null, "MainCanvas", "getText", 45));
        long time = RidingTest.trackLong("totalTime");
        GameDriver.press(RIGHT_SOFT);
        assertEquals((byte) 2, canvas("currentIndex"));
        GameDriver.press(LEFT_SOFT);
        // The winner's time goes to the top of the list, under the name typed in after the race.
        assertEquals(time, ((long[]) canvas("bestTimes"))[0]);
        assertEquals("A   ", ((String[]) canvas("bestNames"))[0]);
        GameDriver.frames(2);
        assertEquals(true, canvas("hasRecords"));
    }

    // the rider's and the last rival's road and the clock, read between two frames
    static long[] progress() throws Exception {
        long[] values = new long[3];
        // All three are read in one callSerially, so they belong to the same moment between
        // frames.
        GameDriver.onGameThread(() -> {
            values[0] = GameDriver.field("RaceTrack", "distance").getInt(null);
            values[1] = ((int[]) GameDriver.field("Rider", "rivalAt").get(null))[7];
            values[2] = GameDriver.field("RaceTrack", "currentTime").getLong(null);
        });
        return values;
    }

    @Test
    public void the400ccClassCoversGroundFasterForTheRiderAndTheRivals() throws Exception {
        double[][] perMs = new double[2][2];
        for (int c = 0; c < 2; c++) {
            GameDriver.set("Rider", "category", (byte) (c == 0 ? 25 : 40));
            RidingTest.startFromGo(1);
            RidingTest.waitForTheLights();
            GameDriver.hold('2');
            RidingTest.setTrack("velocity", 87);
            GameDriver.frames(1);
            long[] before = progress();
            GameDriver.frames(5);
            long[] after = progress();
            for (int i = 0; i < 2; i++) {
                // This is road per millisecond of the game's own clock, so a late frame doesn't
                // skew the rate.
                perMs[c][i] = (after[i] - before[i]) / (double) (after[2] - before[2]);
            }
            GameDriver.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        }
        // At class 25 moved = 87 * ms * 25 / 25, which is 87 a millisecond; class 40 scales both
        // the rider's and the rivals' moves by 40 / 25 = 1.6, the rivals less exactly because
        // their speed drops in bends.
        assertEquals(87, perMs[0][0], 3);
        assertEquals(1.6, perMs[1][0] / perMs[0][0], 0.1);
        assertEquals(1.6, perMs[1][1] / perMs[0][1], 0.15);
    }

    @Test
    public void theGridAndTheQualifyingTableKeepTheirOrder() throws Exception {
        GameDriver.call(null, "RaceTrack", "load", 0);
        // Grid slot 5: the rivals take slots 1 to 4 and 6 to 9 at (5 - s) * 24000, from 96000 down
        // to -96000 without 0, and the odd slot 5 puts the rider at laneOf's -50.
        GameDriver.call(null, "Rider", "prepare", 5);
        assertEquals((byte) 5, rider("position"));
        int[] grid = rivalAt().clone();
        Arrays.sort(grid);
        assertArrayEquals(new int[] {-96000, -72000, -48000, -24000, 24000, 48000, 72000, 96000},
                grid);
        assertEquals(-50, rider("side"));

        // rankFor multiplies each rival's lap time by soloLapCount, so this table is for two laps.
        GameDriver.set("MainCanvas", "soloLapCount", (byte) 2);
        byte rank = (Byte) GameDriver.call(null, "Rider", "rankFor", 64000L);
        long[] times = (long[]) canvas("bestTimes");
        for (int i = 1; i < 9; i++) {
            assertTrue(times[i - 1] <= times[i]);
        }
        // two laps of about 30 seconds each, the player in front of the first slower rival
        assertTrue(times[0] > 50000 && times[8] < 90000);
        assertEquals("Plyr ", ((String[]) canvas("bestNames"))[rank - 1]);
        assertEquals(64000L, times[rank - 1]);
        // The place after the player holds a slower rival, unless the player is last.
        assertTrue(rank == 9 || times[rank] > 64000);
    }

    static void raceTheSeasonTrack(boolean finish) throws Exception {
        GameDriver.press(LEFT_SOFT, DOWN, LEFT_SOFT);
        if (finish) {
            rideToTheLastLine();
        } else {
            RidingTest.waitForTheLights();
            // A negative speed makes Rider.update hold velocity at 0, so this track is left
            // unfinished.
            GameDriver.set("MainCanvas", "speed", -1);
        }
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT);
    }

    static long[] seasonTable() throws Exception {
        // Called with false, it fills bestTimes from slot 36; further down bestTimes is set, and
        // the call with true stores it.
        GameDriver.call(null, "MainCanvas", "syncRecords", false, 36);
        return (long[]) canvas("bestTimes");
    }

    @Test
    public void aSeasonRacesTheTracksInTurnScoresThemAndStoresItsTotal() throws Exception {
        GameDriver.press(DOWN, DOWN, LEFT_SOFT, DOWN);
        GameDriver.frames(2);
        assertEquals((byte) 0, canvas("currentIndex"));
        raceTheSeasonTrack(true);
        GameDriver.frames(2);
        assertEquals((byte) 1, canvas("currentIndex"));
        raceTheSeasonTrack(false);
        long[] table = seasonTable();
        // The table holds 1 for the track won, 11 for the track left early, and -1 for a track not
        // yet raced.
        assertEquals(1, table[0]);
        assertEquals(11, table[1]);
        assertEquals(-1, table[2]);

        // SEASON under way: STANDINGS, then CONTINUE on the first unraced track
        GameDriver.press(RIGHT_SOFT, DOWN, DOWN, LEFT_SOFT);
        assertArrayEquals((byte[]) canvas("SEASON"), (byte[]) canvas("menu"));
        GameDriver.press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(true, canvas("showStandings"));
        GameDriver.press(LEFT_SOFT, MenuTest.UP, MenuTest.UP, LEFT_SOFT);
        GameDriver.frames(2);
        // CONTINUE goes to the first -1 entry, which is track 2.
        assertEquals((byte) 2, canvas("currentIndex"));

        // Fifteen results with track 15 still to race, so CONTINUE lands there.
        long[] fifteen = {1, 11, 2, 3, 4, 5, 6, 7, 8, 9, 1, 1, 1, 1, 1, -1};
        GameDriver.set("MainCanvas", "bestTimes", fifteen);
        GameDriver.call(null, "MainCanvas", "syncRecords", true, 36);
        GameDriver.frames(2);
        assertEquals((byte) 15, canvas("currentIndex"));
        raceTheSeasonTrack(true);
        assertEquals(true, canvas("seasonOver"));
        // 10 + 0 + 8 + 6 + 5 + 4 + 3 + 2 + 1 + 0 + 5 * 10, and 10 for the last race
        GameDriver.call(null, "MainCanvas", "syncRecords", false, 34);
        // The total of 99 is stored as -99.
        assertEquals(-99L, ((long[]) canvas("bestTimes"))[0]);
        // the other class has a season of its own
        GameDriver.set("Rider", "category", (byte) 40);
        // Slot 36 read under class 40 holds no season, and its first entry is 999999.
        assertEquals(999999L, seasonTable()[0]);
    }
}
