/*
 * Drives the game from its start menu and checks riding by reading and writing fields of
 * RaceTrack, MainCanvas and Rider by name through GameDriver. The small helpers wrap those
 * name-based reads and writes. Each test presses or holds keys, runs a number of frames, and
 * compares field values before and after. Rather than ride a whole lap, tests move the rider by
 * writing distance directly. They wait for the started flag before pressing keys that should move
 * the bike.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The track and riding it: practice, the clock, laps, pause, pit and wear. */
public class RidingTest {

    /**
     * The soft key codes come from MenuTest, so both test classes press the same keys.
     */
    static final int LEFT_SOFT = MenuTest.LEFT_SOFT, RIGHT_SOFT = MenuTest.RIGHT_SOFT;
    /**
     * Distance units in one track step; for example, 4 * STEP - 1000 is 399000, just short of the
     * end of step four.
     */
    static final int STEP = 100000;

    static Object track(String name) throws Exception {
        return GameDriver.get("RaceTrack", name);
    }

    static int trackInt(String name) throws Exception {
        // The value goes through Number, so a byte, short or int field can be read as an int; a
        // non-numeric field fails with ClassCastException.
        return ((Number) track(name)).intValue();
    }

    static long trackLong(String name) throws Exception {
        return ((Number) track(name)).longValue();
    }

    static void setTrack(String name, Object value) throws Exception {
        GameDriver.set("RaceTrack", name, value);
    }

    static Object canvas(String name) throws Exception {
        return GameDriver.get("MainCanvas", name);
    }

    // puts the rider at a place on the lap
    static void placeAt(int distance) throws Exception {
        // The next frames run from the written value as if the rider had ridden there, so crossing
        // the line can be reached within a few frames.
        setTrack("distance", distance);
    }

    static void waitForTheLights() throws Exception {
        // Blocks until RaceTrack.started is true, which is when the lights are over.
        GameDriver.waitFor("RaceTrack", "started", Boolean.TRUE);
    }

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one begins at the menu rather than where the last one
        // stopped.
        GameDriver.startToMenu(true);
    }

    @Test
    public void practiceShowsEachTrackRidesItsLayoutAndReturnsToItsTrack() throws Exception {
        // The two frames let the first practice track load before its map and pointX layout are
        // read.
        GameDriver.press(LEFT_SOFT);
        GameDriver.frames(2);
        Object firstMap = track("map");
        int[] firstLayout = (int[]) track("pointX");
        // Two DOWN presses move to index 2; a different map object and a different pointX array
        // show that new track data was loaded, not just a new index.
        GameDriver.press(MenuTest.DOWN, MenuTest.DOWN);
        GameDriver.frames(2);
        assertEquals((byte) 2, track("trackIndex"));
        assertNotSame(firstMap, track("map"));
        assertNotEquals(java.util.Arrays.toString(firstLayout),
                java.util.Arrays.toString((int[]) track("pointX")));

        GameDriver.press(LEFT_SOFT);
        // Straight after the start press the lights are still running.
        assertEquals(false, track("started"));
        waitForTheLights();
        assertEquals((byte) 7, canvas("introStage"));
        assertEquals((byte) 1, canvas("currentSound"));
        long clock = trackLong("currentTime");

        // Each of '2', '1', '3' and UP, held for three frames, must raise velocity above its value
        // before, so all four act as throttle.
        for (int key : new int[] {'2', '1', '3', MenuTest.UP}) {
            int before = trackInt("velocity");
            GameDriver.hold(key);
            GameDriver.frames(3);
            assertTrue(trackInt("velocity") > before);
        }
        assertTrue(trackLong("currentTime") > clock);
        assertTrue(trackInt("distance") > 0);
        int side = (Integer) GameDriver.get("Rider", "side");
        // Holding '4' lowers side and holding '6' raises it.
        GameDriver.hold('4');
        GameDriver.frames(2);
        assertTrue((Integer) GameDriver.get("Rider", "side") < side);
        side = (Integer) GameDriver.get("Rider", "side");
        GameDriver.hold('6');
        GameDriver.frames(2);
        assertTrue((Integer) GameDriver.get("Rider", "side") > side);
        int velocity = trackInt("velocity");
        // A single press of '6' must lower velocity; holding '8' for two frames must take off more
        // than 4.
        GameDriver.press('6');
        GameDriver.frames(2);
        assertTrue(trackInt("velocity") < velocity);
        velocity = trackInt("velocity");
        GameDriver.hold('8');
        GameDriver.frames(2);
        assertTrue(trackInt("velocity") < velocity - 4);

        // track 2 turns right a quarter at the end of step 4: the road bends, the horizon scrolls
        GameDriver.hold('2');
        // Throttle is held and the rider starts 1000 short of the end of step four, so two frames
        // carry the bike onto the bend. The horizon offset is read before those frames.
        placeAt(4 * STEP - 1000);
        int horizon = (Integer) canvas("stripStartX");
        GameDriver.frames(2);
        assertEquals(24, track("curve"));
        assertNotEquals(horizon, canvas("stripStartX"));

        // each crossing of the line is a lap; practice goes on past the lap count
        for (int lap = 2; lap <= 3; lap++) {
            // Starting 500 short of the track length, three frames cross the line, taking lap from
            // 1 to 2 and then to 3, with the lap notice shown each time.
            placeAt(trackInt("length") - 500);
            GameDriver.frames(3);
            assertEquals(lap, track("lap"));
            assertEquals(true, canvas("showLapNotice"));
        }
        assertEquals(false, canvas("raceFinished"));
        // The canvas field speed is the tyre meter: the pit sets it back to 1000 and riding lowers
        // it, so after these laps it is below 1000.
        assertTrue((Integer) canvas("speed") < 1000);

        // RIGHT_SOFT leaves for level select with the cursor still on track index 2.
        GameDriver.press(RIGHT_SOFT);
        assertEquals(true, canvas("levelSelectMode"));
        assertEquals((byte) 2, canvas("currentIndex"));
    }

    // SINGLE RACE on the first track: GO, then QUALIFY (0) or RACE (1)
    static void startFromGo(int entry) throws Exception {
        // entry is only compared with zero, so any positive value picks RACE.
        GameDriver.press(MenuTest.DOWN, LEFT_SOFT, LEFT_SOFT);
        if (entry > 0) {
            GameDriver.press(MenuTest.DOWN);
        }
        GameDriver.press(LEFT_SOFT);
    }

    @Test
    public void pauseStopsTheClockAndTheLightsTheMapHidesAndTheRaceCanBeLeft() throws Exception {
        startFromGo(1);
        // This press comes before the lights end, so it pauses them; after 60 paused frames and a
        // resume, started is still false.
        GameDriver.press(LEFT_SOFT);
        assertEquals(true, canvas("paused"));
        GameDriver.frames(60);
        GameDriver.press(LEFT_SOFT);
        // the lights went on from where they stopped
        assertEquals(false, track("started"));
        waitForTheLights();
        GameDriver.hold('2');
        GameDriver.frames(10);
        GameDriver.press(LEFT_SOFT);
        // Race time is currentTime minus startTime. It must not change at all over 20 paused
        // frames, and after resuming it may gain less than 500 ms, so the paused span is not
        // counted.
        long raceTime = trackLong("currentTime") - trackLong("startTime");
        GameDriver.frames(20);
        assertEquals(raceTime, trackLong("currentTime") - trackLong("startTime"));
        GameDriver.press(LEFT_SOFT);
        GameDriver.frames(2);
        long afterPause = trackLong("currentTime") - trackLong("startTime");
        assertTrue(afterPause >= raceTime && afterPause < raceTime + 500);

        // Each '*' press flips switchHUD.
        GameDriver.press('*');
        assertEquals(false, canvas("switchHUD"));
        GameDriver.press('*');
        assertEquals(true, canvas("switchHUD"));

        // hidden by the phone: paused; shown again: the loop runs, still paused
        Object canvas = GameDriver.canvas();
        GameDriver.call(canvas, "MainCanvas", "hideNotify");
        assertEquals(true, canvas("paused"));
        GameDriver.call(canvas, "MainCanvas", "showNotify");
        assertEquals(true, canvas("midRunning"));
        // LEFT_SOFT resumes, and the clock must advance again within three frames.
        GameDriver.press(LEFT_SOFT);
        long clock = trackLong("currentTime");
        GameDriver.frames(3);
        assertTrue(trackLong("currentTime") > clock);

        GameDriver.press(RIGHT_SOFT);
        assertEquals(true, canvas("mainMenu"));
        assertEquals(true, canvas("inRecordMode"));
    }

    @Test
    public void thePitIsOpenInTheWindowAndGivesTheTyresBackWhileRivalsGoOn() throws Exception {
        startFromGo(1);
        waitForTheLights();
        GameDriver.hold('2');
        // With the tyre meter at 200, maxSpeed drops below the 87 that the pit restores.
        GameDriver.set("MainCanvas", "speed", 200);
        GameDriver.frames(5);
        assertEquals(false, canvas("pitAllowed"));
        assertTrue(trackInt("maxSpeed") < 87);
        // length - 3 * STEP + 1000 is 1000 units into the last three steps of the lap, where
        // pitAllowed turns true.
        placeAt(trackInt("length") - 3 * STEP + 1000);
        GameDriver.frames(2);
        assertEquals(true, canvas("pitAllowed"));
        GameDriver.press('5');
        assertEquals(true, canvas("isInPitStop"));
        // The stop lasts from 7 up to 12 seconds, measured as pitOutTime minus pitInTime.
        long pitTime = (Long) canvas("pitOutTime") - (Long) canvas("pitInTime");
        assertTrue(pitTime >= 7000 && pitTime < 12000);
        // The first rival's rivalAt must grow during the stop while the rider's velocity stays 0.
        int rival = ((int[]) GameDriver.get("Rider", "rivalAt"))[0];
        GameDriver.frames(5);
        assertTrue(((int[]) GameDriver.get("Rider", "rivalAt"))[0] > rival);
        assertEquals(0, track("velocity"));
        // the stop is cut short here
        GameDriver.set("MainCanvas", "pitOutTime", System.currentTimeMillis() - 1000);
        // With pitOutTime a second in the past, the next frames end the stop; waitFor blocks until
        // they do.
        GameDriver.waitFor("MainCanvas", "isInPitStop", Boolean.FALSE);
        assertEquals(1000, canvas("speed"));
        assertEquals(87, track("maxSpeed"));
    }

    @Test
    public void theTyresWearWithTheGroundCoveredFasterOffTheRoadAndDownToAStop()
            throws Exception {
        GameDriver.press(LEFT_SOFT, LEFT_SOFT);
        waitForTheLights();
        // coasting, on the road and then off it, slow enough not to crash
        int[] groundPerPoint = new int[2];
        for (int off = 0; off < 2; off++) {
            // Side 0 is on the road; side 150 is off it. The lower velocity off the road is meant
            // to keep the bike from crashing there.
            GameDriver.set("Rider", "side", off * 150);
            setTrack("velocity", 80 - off * 20);
            int speed = (Integer) canvas("speed");
            int distance = trackInt("distance");
            GameDriver.frames(15);
            groundPerPoint[off] = (trackInt("distance") - distance)
                    / (speed - (Integer) canvas("speed"));
        }
        // six laps of 26 steps wear 1000 points: 15600 a point on the road, a third of it off
        assertTrue(Math.abs(groundPerPoint[0] - 15600) < 4000);
        assertTrue(Math.abs(groundPerPoint[1] - 5200) < 2000);

        GameDriver.set("Rider", "side", 0);
        // With one tyre point left at velocity 60, fifteen frames must take the meter below zero,
        // cap maxSpeed under 61 and stop the bike.
        GameDriver.set("MainCanvas", "speed", 1);
        setTrack("velocity", 60);
        GameDriver.frames(15);
        assertTrue((Integer) canvas("speed") < 0);
        assertTrue(trackInt("maxSpeed") < 61);
        assertEquals(0, track("velocity"));
        GameDriver.hold('2');
        // Worn out, the bike stays at velocity 0 under throttle even 100 short of the line, so no
        // lap is counted.
        placeAt(trackInt("length") - 100);
        GameDriver.frames(5);
        assertEquals(0, track("velocity"));
        assertEquals(1, track("lap"));
    }

    @Test
    public void leavingTheRoadFastCrashesAMomentAndSlowlyOnlySlowsDown() throws Exception {
        GameDriver.press(LEFT_SOFT, LEFT_SOFT);
        waitForTheLights();
        // At side 95 and velocity 80, holding '6' crashes within two frames; throttle is then
        // ignored until crashed turns false.
        GameDriver.set("Rider", "side", 95);
        setTrack("velocity", 80);
        GameDriver.hold('6');
        GameDriver.frames(2);
        assertEquals(true, GameDriver.get("Rider", "crashed"));
        assertEquals(0, track("velocity"));
        GameDriver.hold('2');
        GameDriver.frames(5);
        assertEquals(0, track("velocity"));
        GameDriver.waitFor("Rider", "crashed", Boolean.FALSE);
        GameDriver.frames(3);
        assertTrue(trackInt("velocity") > 0);

        // Further out than the crash case, but at 60 the bike only slows down and does not crash.
        GameDriver.set("Rider", "side", 150);
        setTrack("velocity", 60);
        // from 60 it takes 17 frames to fall to 34, and then it settles near 30
        GameDriver.frames(30);
        assertEquals(false, GameDriver.get("Rider", "crashed"));
        assertTrue(trackInt("velocity") <= 34);
    }

    @Test
    public void aRaceEndsAtTheLapCountWithItsTimeAndClosesThePit() throws Exception {
        startFromGo(0);
        waitForTheLights();
        GameDriver.hold('2');
        GameDriver.frames(10);
        // One frame in the pit window, then 100 short of the line, so the crossing is reached from
        // the end of the lap.
        placeAt(trackInt("length") - 3 * STEP + 100);
        GameDriver.frames(1);
        placeAt(trackInt("length") - 100);
        GameDriver.frames(3);
        assertEquals(2, track("lap"));
        long total = trackLong("totalTime");
        // totalTime is set when the race ends, and it must be below the clock's running race time.
        assertTrue(total > 0 && total < trackLong("currentTime") - trackLong("startTime"));
        assertEquals(true, canvas("raceFinished"));
        assertEquals(false, canvas("pitAllowed"));
        // A second crossing after the finish changes neither lap nor totalTime.
        placeAt(trackInt("length") - 100);
        GameDriver.frames(3);
        assertEquals(2, track("lap"));
        assertEquals(total, trackLong("totalTime"));
    }
}
