/*
 * Starts the app as a MIDlet: the constructor stores itself and its Display in static fields, then
 * builds a MainScreen and makes it current, so the screen is shown before the empty startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    /**
     * Static, so any class can reach the Display without holding this MIDlet.
     */
    public static Display display;
    public static MIDlet midlet;
    public MainScreen mainScreen;

    public MainMidlet() {
        midlet = this;

        display = Display.getDisplay(this);
        mainScreen = new MainScreen();  // Khởi tạo MainScreen trước
        display.setCurrent(mainScreen);
    }
    

    protected void startApp() throws MIDletStateChangeException {
        
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
