/*
 * Sets up the game's entry screens and settings. startApp builds, once, a settings form with three
 * one-digit fields and Exit, Start and Help commands, shown after a two-second splash alert. Start
 * creates a MineCanvas, whose constructor reads the getters through getInstance(); when a game
 * ends the canvas calls showSettings to bring the form back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class probMIDlet extends MIDlet implements CommandListener {

    /**
     * getInstance() returns the most recently constructed MIDlet, and MineCanvas reads its settings
     * through it.
     */
    private static probMIDlet instance;
    /**
     * Each field holds one digit. The getters read an empty field as 0.
     */
    private TextField numberField = new TextField(" number 1-9", "4", 1, TextField.NUMERIC);
    private TextField sizeField = new TextField(" size 1-3", "1", 1, TextField.NUMERIC);
    private TextField delayField = new TextField(" delay 1-5", "2", 1, TextField.NUMERIC);
    /**
     * Null until the first startApp, which uses it to build the form only once.
     */
    Form settingsForm;
    MineCanvas gameCanvas;
    private Image icon;
    private Display display = Display.getDisplay(this);
    private Command exitCommand;
    private Command startCommand;
    private Command helpCommand;

    public probMIDlet() {
        instance = this;
        try {
            // On IOException icon stays null and the splash alert shows no image.
            icon = Image.createImage("/pictmine.png");
        } catch (IOException ioe) {
        }
    }

    public void showSettings() {
        // Drops the finished game's canvas; Start builds a new one.
        gameCanvas = null;
        display.setCurrent(settingsForm);
    }

    public void startApp() {
        // startApp runs again when the MIDlet resumes; the form and the screen shown are kept.
        if (settingsForm != null) {
            return;
        }
        settingsForm = new Form("setting");
        settingsForm.append(numberField);
        settingsForm.append(sizeField);
        settingsForm.append(delayField);
        exitCommand = new Command("Exit", Command.EXIT, 0);
        settingsForm.addCommand(exitCommand);
        startCommand = new Command("Start", Command.SCREEN, 2);
        settingsForm.addCommand(startCommand);
        helpCommand = new Command("Help", Command.SCREEN, 2);
        settingsForm.addCommand(helpCommand);
        settingsForm.setCommandListener(this);
        Alert a = new Alert("minefield");
        a.setString("(c)gamesoft.example,2004");
        a.setImage(icon);
        try {
            // An Alert built without a type has a null getType(), so the catch skips the sound.
            a.getType().playSound(display);

        } catch (NullPointerException e) {
        }
        a.setTimeout(2000);
        display.setCurrent(a, settingsForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
        if (c == startCommand) {
            // The constructor reads the fields now, so edits take effect at the next Start.
            gameCanvas = new MineCanvas();
            display.setCurrent(gameCanvas);
        }
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
        if (c == helpCommand) {
            Alert a = new Alert("minefield");
            a.setString("Use any key to control and go to the rectangle on the right bottom corner");
            // FOREVER keeps the help up until dismissed, then the form is shown.
            a.setTimeout(Alert.FOREVER);
            a.setType(AlertType.CONFIRMATION);
            display.setCurrent(a, settingsForm);
        }
    }

    public static probMIDlet getInstance() {
        return instance;
    }

    public int getSize() {
        // The leading 0 makes an empty field parse as 0; empty becomes 1 after clamping and
        // returns 2, and 3 returns 4.
        int a = Integer.valueOf("0" + sizeField.getString()).intValue();
        if (a < 1) {
            a = 1;
        }
        if (a > 3) {
            a = 3;
        }
        a++;
        return a;
    }

    public int getNumber() {
        // No upper clamp, but the one-digit field caps input at 9, so results run 2 to 10.
        int a = Integer.valueOf("0" + numberField.getString()).intValue();
        if (a < 1) {
            a = 1;
        }
        a++;
        return a;
    }

    public int getDelay() {
        // Same parse and clamp to 1..5; with the +4 below, 2 gives period 6, that is 600 ms.
        int d = Integer.valueOf("0" + delayField.getString()).intValue();
        if (d < 1) {
            d = 1;
        }
        if (d > 5) {
            d = 5;
        }
        d = d + 4; // timer period in units of 100 ms
        return d;
    }
}
