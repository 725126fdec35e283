/*
 * Runs probMIDlet inside the headless MicroEmulator phone, started once in startPhone, and checks
 * the splash alert, settings form, game canvas, help alert and exit. The tests share the static
 * midlet, display and phone, and rely on running in name order, since each leaves the display on
 * the screen the next one expects, mostly the settings form. Helpers choose commands through the
 * phone as a user would and wait up to five seconds for a screen. They also drive the game by
 * painting it into an image after cancelling its ticker, then compare pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The MIDlet in the headless phone, started once; the jobs run in their numbers' order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class probMIDletTest {

    private static probMIDlet midlet;
    private static Display display;
    private static DisplayAccess phone;
    /**
     * Read right after start, while the splash alert is still shown and before its timeout moves
     * on to settings.
     */
    private static Displayable splash;

    @BeforeClass
    public static void startPhone() {
        // Memory RMS keeps no record store on disk, and the system class loader makes the MIDlet
        // class the phone runs the same class this test reads fields from.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "probMIDlet"});
        midlet = probMIDlet.getInstance();
        display = Display.getDisplay(midlet);
        // The phone's display access exposes the shown command list and the commandAction entry
        // that a user's choice reaches.
        phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        splash = display.getCurrent();
    }

    @Test
    public void job1StartShowsSplashThenSettings() throws Exception {
        Alert alert = (Alert) splash;
        // Title, text and the 2000 ms timeout are joined with spaces into one string.
        assertEquals("minefield (c)gamesoft.example,2004 2000",
                alert.getTitle() + " " + alert.getString() + " " + alert.getTimeout());
        assertEquals(16, alert.getImage().getWidth());
        // The 2000 ms splash ends well within waitFor's five seconds.
        waitFor(midlet.settingsForm);
        assertEquals("setting", midlet.settingsForm.getTitle());
        assertEquals(3, midlet.settingsForm.size());
        // The three fields start as 4, 1 and 2, checked as one joined string.
        assertEquals("412", field(0).getString() + field(1).getString() + field(2).getString());
        assertEquals("[Exit, Start, Help]", labels().toString());
        // Minimizing the phone window pauses the MIDlet, and restoring it resumes it.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The same-form check shows that resuming keeps settings shown rather than restarting with
        // the splash.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(midlet.settingsForm, display.getCurrent());
    }

    @Test
    public void job2SettingsDigitsBecomeShareSizeAndPeriod() {
        // Each triple is what getNumber, getSize and getDelay derive from the field strings; all
        // zeros are raised to 2, 2, 5, the same as empty fields.
        assertArrayEquals("raised", new int[] {2, 2, 5}, settings("0", "0", "0"));
        assertArrayEquals(new int[] {10, 3, 7}, settings("9", "2", "3"));
        // Number 1 gives 2, while size 9 and delay 9 give 4 and 9.
        assertArrayEquals("lowered", new int[] {2, 4, 9}, settings("1", "9", "9"));
        assertArrayEquals("empty", new int[] {2, 2, 5}, settings("", "", ""));
    }

    @Test
    public void job3StartBuildsCanvasFromFieldsWithRedMines() throws Exception {
        // A size field of cell minus 1 must give cells of cell pixels; for example, a
        // 240-pixel-wide canvas with cell 3 has (240 - 1) / 3 = 79 columns.
        for (int cell = 2; cell <= 4; cell++) {
            MineCanvas game = startGame(cell - 1);
            assertEquals((game.getWidth() - 1) / cell, game.cols);
            assertEquals((game.getHeight() - 1) / cell, game.rows);
            Image screen = tick(game);
            int mines = 0;
            for (int x = 0; x < game.cols; x++) {
                for (int y = 0; y < game.rows; y++) {
                    // Only this cell's mine covers the pixel one in from its corner.
                    if (isRed(screen, x * cell + 1, y * cell + 1)) {
                        // The player starts at the top left, so the left quarter of row 0 must
                        // stay free of mines.
                        assertTrue("mine in the free start", y > 0 || x >= game.cols / 4);
                        // The player's and goal's squares cover the corners of rows beside them.
                        assertTrue("mine of size " + (cell + 1), y < 2 || y > game.rows - 3
                                || isRed(screen, x * cell, y * cell)
                                && isRed(screen, x * cell + cell, y * cell + cell));
                        mines++;
                    }
                }
            }
            // startGame sets the number field to 9, which getNumber turns into 10, and the mined
            // share is accepted between 7 and 13 percent.
            double percent = 100.0 * mines / (game.cols * game.rows);
            assertTrue("mine share " + percent, percent > 7 && percent < 13);
            // Returning to the form lets the next startGame find it.
            midlet.showSettings();
        }
    }

    @Test
    public void job4PlayMovesTurnsLosesAndWins() throws Exception {
        MineCanvas game = startGame(1);
        // The mines array is indexed [x][y]; clearing (1,1) and (0,1) keeps the square path free,
        // and (1,0) is in the mine-free start strip.
        mines(game)[1][1] = mines(game)[0][1] = false;
        String[] moves = {"1 0", "1 1", "0 1", "0 0", "1 0"};
        // The first tick steps right from (0,0), and each key press before a tick turns the
        // heading a quarter clockwise: down, left, up, right.
        for (int i = 0; i < moves.length; i++) {
            if (i > 0) {
                game.keyPressed(i);
            }
            tick(game);
            assertEquals("move " + i, moves[i], game.playerX + " " + game.playerY);
        }
        // From heading right, three turns give up, and stepping up from row 0 leaves the field.
        game.keyPressed(1);
        game.keyPressed(2);
        game.keyPressed(3);
        tick(game);
        assertEndsWith(game, "You  loose!!");

        game = startGame(1);
        // Heading right from the last column also leaves the field.
        game.playerX = game.cols - 1;
        tick(game);
        assertEndsWith(game, "You  loose!!");

        game = startGame(1);
        // A mine on the first step loses.
        mines(game)[1][0] = true;
        tick(game);
        assertEndsWith(game, "You  loose!!");

        game = startGame(1);
        // The bottom-right goal wins even with a mine set on it; the player starts one cell to its
        // left, heading right.
        mines(game)[game.cols - 1][game.rows - 1] = true;
        game.playerX = game.cols - 2;
        game.playerY = game.rows - 1;
        tick(game);
        assertEndsWith(game, "You  Win!!");
    }

    @Test
    public void job5HelpWaitsForDismissThenSettings() throws Exception {
        press("Help");
        Alert help = (Alert) display.getCurrent();
        assertEquals("Use any key to control and go to the rectangle on the right bottom corner",
                help.getString());
        // FOREVER keeps the help up until the user dismisses it.
        assertEquals(Alert.FOREVER, help.getTimeout());
        assertSame(AlertType.CONFIRMATION, help.getType());
        // The sleep outlasts the splash's 2000 ms to show that help does not time out.
        Thread.sleep(2500);
        assertSame(help, display.getCurrent());
        press("OK");
        waitFor(midlet.settingsForm);
    }

    @Test
    public void job6ExitDestroysTheMIDlet() throws Exception {
        press("Exit");
        // After exit, the bridge no longer reports this MIDlet as the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static TextField field(int index) {
        return (TextField) midlet.settingsForm.get(index);
    }

    /**
     * The getters are read right after setString with no command in between, so the MIDlet derives
     * its values from the fields' current text.
     */
    private static int[] settings(String number, String size, String delay) {
        field(0).setString(number);
        field(1).setString(size);
        field(2).setString(delay);
        return new int[] {midlet.getNumber(), midlet.getSize(), midlet.getDelay()};
    }

    /** The labels of the commands that the phone offers for what it shows. */
    private static List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (Object command : phone.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) command).getCommand().getLabel());
        }
        return labels;
    }

    /** Chooses a command as the user does on the phone. */
    private static void press(String label) throws Exception {
        // labels() walks the same getCommandsUI list, so a label's index there picks the same
        // command; a missing label gives index -1 and the lookup fails.
        Object command = phone.getCurrentUI().getCommandsUI().get(labels().indexOf(label));
        phone.commandAction(((CommandUI) command).getCommand(), display.getCurrent());
        // Gives the phone time to act on the command before the caller checks the display.
        Thread.sleep(300);
    }

    private static void waitFor(Displayable expected) throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, about five seconds, then asserts, so a screen
        // that never appears fails the test.
        for (int i = 0; i < 50 && display.getCurrent() != expected; i++) {
            Thread.sleep(100);
        }
        assertSame(expected, display.getCurrent());
    }

    /** Starts a game from the settings form and stops its ticks, so that the test ticks it. */
    private static MineCanvas startGame(int size) throws Exception {
        waitFor(midlet.settingsForm);
        // Number 9 and delay 2 are fixed; only the size varies between calls.
        settings("9", "" + size, "2");
        press("Start");
        MineCanvas game = midlet.gameCanvas;
        // Cancelling the ticker stops the game's own ticks, so only tick() advances play.
        game.ticker.cancel();
        waitFor(game);
        Thread.sleep(300);
        // Resets the player to the top-left start cell whatever the game set.
        game.playerX = 0;
        game.playerY = 0;
        return game;
    }

    private static boolean[][] mines(MineCanvas game) throws Exception {
        // The field is private, so it is read by reflection; the array returned is the game's own,
        // so writes through it change the game.
        Field mines = MineCanvas.class.getDeclaredField("mines");
        mines.setAccessible(true);
        return (boolean[][]) mines.get(game);
    }

    /** One timer tick: paints the canvas into a screen image, which is returned. */
    private static Image tick(MineCanvas game) {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        // Calling paint directly advances the game one step, as the moves in job4 show.
        game.paint(screen.getGraphics());
        return screen;
    }

    private static boolean isRed(Image image, int x, int y) {
        // Masks off alpha and compares the colour with pure red.
        return (pixels(image, x, y, 1, 1)[0] & 0xffffff) == 0xff0000;
    }

    private static int[] pixels(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        // With scan length equal to width, the rows are packed with no gaps.
        image.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    /** The game shows the message for 5 ticks, and the tick after it brings back settings. */
    private static void assertEndsWith(MineCanvas game, String message) throws Exception {
        int width = game.getWidth();
        int height = game.getHeight();
        Image shown = Image.createImage(width, height);
        // The expected frame is the message alone at (5,0) on a blank mutable image, which MIDP
        // fills with white, drawn with the default font and colour.
        shown.getGraphics().drawString(message, 5, 0, Graphics.LEFT | Graphics.TOP);
        int[] expected = pixels(shown, 0, 0, width, height);
        for (int i = 1; i <= 5; i++) {
            assertArrayEquals(message + " at tick " + i, expected,
                    pixels(tick(game), 0, 0, width, height));
        }
        // After five message ticks the game is still current; the next tick clears gameCanvas and
        // shows settings.
        assertSame(game, midlet.gameCanvas);
        tick(game);
        assertNull(midlet.gameCanvas);
        waitFor(midlet.settingsForm);
        try {
            // Timer.schedule throws IllegalStateException once its timer is cancelled, so reaching
            // the catch shows that the game stopped its timer.
            game.timer.schedule(new MineCanvas.RepaintTask(game), 60000);
            fail("the game's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
