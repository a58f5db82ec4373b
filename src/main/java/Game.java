import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    private MainCanvas canvas = null;

    public void startApp() {
        // The first start loads the texts and sounds and shows the canvas; a start after pauseApp
        // only runs the loop again.
        if (canvas == null) {
            try {
                MainCanvas.loadLanguage();
                MainCanvas.loadSounds();
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startLoop();
    }

    public void pauseApp() {
        canvas.stopLoop();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopLoop();
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
