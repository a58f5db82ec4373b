import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Rider {

    public static byte category = 25;
    public static Random random = new Random();
    public static int gear = 1;
    public static int maxGear = 4;
    public static boolean crashed = false;
    public static boolean soloMode = false;
    public static byte position = 0;

    // half the road's width in the units of side
    static final int ROAD = 100;
    // road units between two places on the grid
    static final int GRID_GAP = 24000;
    // a rival closer ahead than this, and beside the player, is hit from behind
    static final int HIT_GAP = 4000;
    static final int CRASH_TIME = 1000;
    static final String[] rivalNames = {"ALEX", "BORIS", "CARLO", "DIEGO", "ERIK", "FINN", "GINO",
            "HANS"};
    static final int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFF8000,
            0x8000FF, 0xFFFFFF};

    // the player's place across the road: 0 the middle, -ROAD and ROAD its edges
    static int side = 0;
    // -1 leaning left, 1 right
    static int lean = 0;
    static long crashTime = 0;
    static int rivals = 0;
    // road covered by each rival since the start, counted from the player's place on the grid
    static int[] rivalAt = new int[8];
    static int[] rivalSide = new int[8];
    static int[] pace = new int[8];

    // Each rival has its own pace, the first the fastest, and some random each race.
    static void setPaces() {
        for (int i = 0; i < 8; i++) {
            pace[i] = 84 - 2 * i + (random.nextInt() & 3);
        }
    }

    // a rival is slower in the bends
    static int rivalSpeed(int i, int at) {
        return pace[i] - Math.abs(RaceTrack.curveAt(at)) / 3;
    }

    // grid slots alternate between the left and the right half of the road
    static int laneOf(int slot) {
        return (slot & 1) == 1 ? -ROAD / 2 : ROAD / 2;
    }

    public static void prepare(int grid) {
        lean = 0;
        side = 0;
        position = (byte) grid;
        if (soloMode) {
            rivals = 0;
            return;
        }
        rivals = 8;
        setPaces();
        side = laneOf(grid);
        // The rivals take the other eight slots of the grid, the fastest in front.
        int slot = 1;
        for (int i = 0; i < rivals; i++, slot++) {
            if (slot == grid) {
                slot++;
            }
            rivalAt[i] = (grid - slot) * GRID_GAP;
            rivalSide[i] = laneOf(slot);
        }
    }

    public static byte rankFor(long time) {
        setPaces();
        long[] times = new long[9];
        String[] names = new String[9];
        // The rivals' times over the same laps, sorted.
        int count = 0;
        for (int i = 0; i < 8; i++) {
            long t = 0;
            for (int at = RaceTrack.STEP / 4; at < RaceTrack.length; at += RaceTrack.STEP / 2) {
                t += (RaceTrack.STEP / 2) * 25L / (rivalSpeed(i, at) * category);
            }
            t *= MainCanvas.soloLapCount;
            int j = count++;
            for (; j > 0 && times[j - 1] > t; j--) {
                times[j] = times[j - 1];
                names[j] = names[j - 1];
            }
            times[j] = t;
            names[j] = rivalNames[i];
        }
        // The player goes in front of the first slower rival.
        byte rank = 1;
        while (rank < 9 && times[rank - 1] < time) {
            rank++;
        }
        for (int j = 8; j >= rank; j--) {
            times[j] = times[j - 1];
            names[j] = names[j - 1];
        }
        times[rank - 1] = time;
        names[rank - 1] = MainCanvas.playerName;
        MainCanvas.bestTimes = times;
        MainCanvas.bestNames = names;
        return rank;
    }

    public void update(byte keys) {
        if (!RaceTrack.started || MainCanvas.mainMenu) {
            return;
        }
        for (int i = 0; i < rivals; i++) {
            rivalAt[i] += (int) ((long) rivalSpeed(i, rivalAt[i]) * RaceTrack.frameTime * category
                    / 25);
        }
        int at = (RaceTrack.lap - 1) * RaceTrack.length + RaceTrack.distance;
        if (!soloMode && RaceTrack.lap < MainCanvas.finishLap) {
            position = 1;
            for (int i = 0; i < rivals; i++) {
                if (rivalAt[i] > at) {
                    position++;
                }
            }
        }

        int v = RaceTrack.velocity;
        lean = 0;
        if (crashed && RaceTrack.currentTime - crashTime > CRASH_TIME) {
            crashed = false;
        }
        if (MainCanvas.speed < 0 || crashed) {
            // out of tyres for good, or down for a moment
            RaceTrack.velocity = 0;
            return;
        }
        // Lower gears pull harder.
        gear = 1 + v * maxGear / 88;
        if ((keys & 2) != 0) {
            v += maxGear + 1 - gear;
        } else if ((keys & 4) != 0) {
            v -= 4;
        } else {
            v--;
        }
        if ((keys & 8) != 0) {
            side -= 3 + v / 12;
            lean = -1;
        }
        if ((keys & 16) != 0) {
            side += 3 + v / 12;
            lean = 1;
        }
        // The bend pushes the bike outwards.
        side -= RaceTrack.curve * v / 200;
        side = Math.max(-2 * ROAD, Math.min(2 * ROAD, side));

        if (Math.abs(side) > ROAD) {
            if (v > 70) {
                crash();
                side = side > 0 ? ROAD : -ROAD;
                return;
            }
            if (v > 30) {
                v -= 4;
            }
        }
        for (int i = 0; i < rivals; i++) {
            if (rivalAt[i] > at && rivalAt[i] - at < HIT_GAP
                    && Math.abs(rivalSide[i] - side) < 30 && v > rivalSpeed(i, rivalAt[i])) {
                crash();
                return;
            }
        }
        v = Math.max(0, Math.min(RaceTrack.maxSpeed, v));
        gear = 1 + v * maxGear / 88;
        RaceTrack.velocity = v;
    }

    static void crash() {
        crashed = true;
        crashTime = RaceTrack.currentTime;
        RaceTrack.velocity = 0;
    }

    public void drawRivals(Graphics g, int distance, int curve) {
        int rows = MainCanvas.screenHeight - RaceTrack.horizonY;
        int at = (RaceTrack.lap - 1) * RaceTrack.length + distance;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The rivals in sight, the farthest first so that nearer ones cover them.
        boolean[] drawn = new boolean[rivals];
        for (int k = 0; k < rivals; k++) {
            int far = -1;
            for (int i = 0; i < rivals; i++) {
                if (!drawn[i] && (far < 0 || rivalAt[i] > rivalAt[far])) {
                    far = i;
                }
            }
            drawn[far] = true;
            int gap = rivalAt[far] - at;
            if (gap <= 0 || gap > RaceTrack.DEPTH - RaceTrack.CAMERA) {
                continue;
            }
            int dy = RaceTrack.DEPTH / (gap + RaceTrack.CAMERA);
            int x = RaceTrack.roadX(dy, rows, curve)
                    + rivalSide[far] * RaceTrack.roadHalfWidth(dy, rows) / ROAD;
            drawBike(g, x, RaceTrack.horizonY + dy, 1 + dy / 5, 0, colours[far]);
        }
        drawBike(g, MainCanvas.centerX, MainCanvas.screenHeight - 1, 13, lean, 0xFFFF00);
    }

    // a bike seen from behind: the tyre, the rider's body leaning, the helmet
    static void drawBike(Graphics g, int x, int y, int size, int tilt, int colour) {
        int shift = tilt * size / 4;
        g.setColor(0x101010);
        g.fillRect(x - size / 6, y - size, size / 3 + 1, size);
        g.setColor(colour);
        g.fillRect(x - size / 2 + shift, y - size * 3 / 2, size, size * 2 / 3 + 1);
        g.setColor(0x202020);
        g.fillArc(x - size / 4 + 2 * shift, y - size * 2, size / 2 + 1, size / 2 + 1, 0, 360);
    }

    public void drawAt(Graphics g, int x, int y) {
        for (int i = 0; i < rivals; i++) {
            g.setColor(colours[i]);
            g.fillRect(x + RaceTrack.mapPoint(RaceTrack.pointX, rivalAt[i]) - 1,
                    y + RaceTrack.mapPoint(RaceTrack.pointY, rivalAt[i]) - 1, 2, 2);
        }
        g.setColor(0xFFFF00);
        g.fillRect(x + RaceTrack.mapPoint(RaceTrack.pointX, RaceTrack.distance) - 1,
                y + RaceTrack.mapPoint(RaceTrack.pointY, RaceTrack.distance) - 1, 3, 3);
    }
}
