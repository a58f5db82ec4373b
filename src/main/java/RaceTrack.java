import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceTrack {

    public static final String[] names = {"HILLTOP", "HARBOUR", "FOREST", "DESERT", "RIVERSIDE",
            "CANYON", "VALLEY", "MEADOW", "COAST", "LAKESIDE", "MOUNTAIN", "OLDTOWN", "AIRFIELD",
            "GLACIER", "VINEYARD", "SUNSET"};

    /**
     * A layout (/trackN.txt) is one heading digit per step: 0 east, then clockwise in eighths of a
     * turn to 7 north-east. These are the map moves of each heading.
     */
    static final int[] moveX = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] moveY = {0, 1, 1, 1, 0, -1, -1, -1};
    // road units of one step; at full speed class 25 covers 87 a millisecond
    static final int STEP = 100000;
    // the last part of the lap where the pit can be entered
    static final int PIT_WINDOW = 3 * STEP;
    // a screen row dy below the horizon shows the road DEPTH / dy - CAMERA ahead of the rider
    static final int DEPTH = 1200000;
    static final int CAMERA = 20000;
    static final int STRIPE = 20000;
    static final int MAP_SIZE = 28;

    public static int horizonY;
    public static int velocity = 0;
    public static int maxSpeed = 87;
    public static byte trackIndex = -1;
    public static Image map = null;
    public static int mapX = 0;
    public static int mapY = 0;

    public static int lap = 1;
    public static int distance = 0;
    public static int curve = 0;
    public static long totalTime = 999999L;
    public static long startTime = 0;
    public static long lapStart = 0;
    public static long currentTime = 0;
    public static long lastUpdate = 0;

    static byte[] headings;
    static int length;
    static int[] pointX;
    static int[] pointY;
    static boolean started = false;
    // milliseconds covered by the current frame
    static int frameTime = 0;
    // road covered since the tyres last lost a point
    static int wear = 0;

    public static void load(int index) throws IOException {
        InputStream in = RaceTrack.class.getResourceAsStream("/track" + index + ".txt");
        if (in == null) {
            throw new IOException("no layout " + index);
        }
        byte[] buffer = new byte[64];
        int count = 0;
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c >= '0' && c <= '7') {
                buffer[count++] = (byte) (c - '0');
            }
        }
        in.close();
        headings = new byte[count];
        System.arraycopy(buffer, 0, headings, 0, count);
        length = count * STEP;
    }

    public static void createPreview() {
        int n = headings.length;
        pointX = new int[n + 1];
        pointY = new int[n + 1];
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (int i = 0; i < n; i++) {
            pointX[i + 1] = pointX[i] + moveX[headings[i]];
            pointY[i + 1] = pointY[i] + moveY[headings[i]];
            minX = Math.min(minX, pointX[i + 1]);
            maxX = Math.max(maxX, pointX[i + 1]);
            minY = Math.min(minY, pointY[i + 1]);
            maxY = Math.max(maxY, pointY[i + 1]);
        }
        // The layout is scaled to fit and centred in the map.
        int scale = (MAP_SIZE - 2) / Math.max(1, Math.max(maxX - minX, maxY - minY));
        int left = (MAP_SIZE - (maxX - minX) * scale) / 2;
        int top = (MAP_SIZE - (maxY - minY) * scale) / 2;
        for (int i = 0; i <= n; i++) {
            pointX[i] = left + (pointX[i] - minX) * scale;
            pointY[i] = top + (pointY[i] - minY) * scale;
        }

        map = Image.createImage(MAP_SIZE, MAP_SIZE);
        Graphics g = map.getGraphics();
        g.setColor(0x204020);
        g.fillRect(0, 0, MAP_SIZE, MAP_SIZE);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < n; i++) {
            g.drawLine(pointX[i], pointY[i], pointX[i + 1], pointY[i + 1]);
        }
        g.setColor(0xFF0000);
        g.fillRect(pointX[0] - 1, pointY[0] - 1, 3, 3);
        // bottom left, below the HUD
        mapY = MainCanvas.screenHeight - MAP_SIZE;
    }

    public static void release() {
        map = null;
        // A race left before the finish has no time.
        if (lap < MainCanvas.finishLap) {
            totalTime = 999999L;
        }
    }

    public static void reset() {
        lap = 1;
        distance = 0;
        velocity = 0;
        curve = 0;
        wear = 0;
        started = false;
        startTime = 0;
        lapStart = 0;
        currentTime = 0;
        lastUpdate = 0;
        totalTime = 999999L;
        MainCanvas.pitAllowed = false;
        createPreview();
    }

    public static void start() {
        started = true;
        startTime = System.currentTimeMillis();
        lapStart = startTime;
        currentTime = startTime;
        lastUpdate = startTime;
    }

    public void update() {
        if (!started || MainCanvas.mainMenu) {
            return;
        }
        currentTime = System.currentTimeMillis();
        frameTime = (int) (currentTime - lastUpdate);
        lastUpdate = currentTime;

        int moved = (int) ((long) velocity * frameTime * Rider.category / 25);
        distance += moved;
        curve = curveAt(distance);

        // Six laps flat out take the tyres from 1000 to 0; off the road they wear three times as
        // fast. In their last quarter the top speed sinks with them.
        wear += Math.abs(Rider.side) > Rider.ROAD ? moved * 3 : moved;
        int unit = length * 6 / 1000;
        MainCanvas.speed -= wear / unit;
        wear %= unit;
        if (MainCanvas.speed < 250) {
            maxSpeed = 60 + MainCanvas.speed * 27 / 250;
        }

        if (distance >= length) {
            distance -= length;
            if (racing()) {
                lap++;
                lapStart = currentTime;
                totalTime = currentTime - startTime;
                MainCanvas.showLapNotice = true;
                MainCanvas.showStartNotice = true;
                MainCanvas.messageTimer = 0;
            }
        }
        MainCanvas.pitAllowed = racing() && distance >= length - PIT_WINDOW;
    }

    // Laps count, and the pit is open, until the finish; practice never finishes.
    static boolean racing() {
        return lap < MainCanvas.finishLap || MainCanvas.practiceMode;
    }

    /**
     * The bend at a place on the lap: each corner of the layout turns the road from the middle of
     * the step before it to the middle of the step after it. 12 is an eighth of a turn, positive
     * to the right.
     */
    static int curveAt(int at) {
        int n = headings.length;
        int corner = ((at % length + length) % length + STEP / 2) / STEP;
        return ((headings[corner % n] - headings[(corner + n - 1) % n] + 12) % 8 - 4) * 12;
    }

    // the map coordinate (pointX or pointY) of a place on the lap
    static int mapPoint(int[] points, int at) {
        at = (at % length + length) % length;
        int step = at / STEP;
        return points[step] + (points[step + 1] - points[step]) * (at % STEP) / STEP;
    }

    static int roadHalfWidth(int dy, int rows) {
        return 4 + dy * 52 / rows;
    }

    // the middle of the road on row dy below the horizon, seen from the rider's place across it
    static int roadX(int dy, int rows, int bend) {
        return MainCanvas.centerX + bend * (rows - dy) * (rows - dy) / (rows * 35)
                - Rider.side * roadHalfWidth(dy, rows) / Rider.ROAD;
    }

    public void draw(Graphics g) {
        int rows = MainCanvas.screenHeight - horizonY;
        g.setClip(0, horizonY, MainCanvas.screenWidth, rows);
        for (int dy = 1; dy <= rows; dy++) {
            int y = horizonY + dy - 1;
            int half = roadHalfWidth(dy, rows);
            int x = roadX(dy, rows, curve);
            int kerb = half / 8 + 1;
            boolean light = ((DEPTH / dy - CAMERA + distance) / STRIPE & 1) == 0;
            g.setColor(light ? 0xFFFFFF : 0xD00000);
            g.fillRect(x - half - kerb, y, 2 * (half + kerb), 1);
            g.setColor(light ? 0x808080 : 0x747474);
            g.fillRect(x - half, y, 2 * half, 1);
            if (light) {
                g.setColor(0xFFFFFF);
                g.fillRect(x - kerb / 2, y, kerb, 1);
            }
        }
    }
}
