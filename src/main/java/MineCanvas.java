/*
 * Runs a timed mine-grid game on a canvas. The constructor reads settings from probMIDlet, fills
 * the mine grid, pre-draws mines into an off-screen buffer and starts a Timer that requests
 * repaints. Each paint draws the buffer, player and goal, then moves the player one cell along
 * direction, which any key rotates. Winning or losing shows a message for five paints, then the
 * settings form returns.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MineCanvas extends Canvas {

    private Image redImage;
    private int cellSize;
    /**
     * 0 right, 1 down, 2 left, 3 up, as applied in paint.
     */
    private int direction = 0;
    private Image buffer;
    private Graphics bufferGraphics;
    private boolean ready = true;
    private boolean mines[][];
    private BoundedRandom rnd = new BoundedRandom();
    /**
     * 0 playing, 1 lost, 2 won, 3 return to settings.
     */
    private int state = 0;
    private int endCounter = 0;
    int cols, rows; //columns, rows.
    int playerX = 0, playerY = 0;
    RepaintTask ticker = new RepaintTask(this);
    Timer timer = new Timer();

    public MineCanvas() {
        try {
            // getSize() is 2 to 4, so red3.png to red5.png; on IOException redImage stays null.
            redImage = Image.createImage("/red" + (probMIDlet.getInstance().getSize() + 1) + ".png");
        } catch (IOException ioe) {
        }
        cellSize = probMIDlet.getInstance().getSize();
        // getNumber() is 2 to 10, so roughly 2 to 10 percent of cells are mines.
        rnd.setRange(probMIDlet.getInstance().getNumber());
        // getDelay() is 5 to 9, giving one player step every 500 to 900 ms.
        timer.schedule(ticker, 100, probMIDlet.getInstance().getDelay() * 100);
        // Subtracting 1 keeps the last cell's cellSize+1 square inside the canvas; width 176 with
        // cellSize 3 gives 58 columns.
        cols = (getWidth() - 1) / cellSize;
        rows = (getHeight() - 1) / cellSize;
        mines = new boolean[cols][rows];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                // Keep the start of the top row free of mines
                if (y == 0 && x < cols / 4) {
                    mines[x][y] = false;
                } else {
                    mines[x][y] = rnd.next();
                }
            }
        }
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                if (mines[x][y]) {
                    bufferGraphics.drawImage(redImage,
                            x * cellSize,
                            y * cellSize,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public void paint(Graphics g) {
        clearBackground(g);
        if (state == 3) {
            timer.cancel();
            probMIDlet.getInstance().showSettings();
            return;
        }

        if (state == 1) {
            g.drawString("You  loose!!", 5, 0, Graphics.LEFT | Graphics.TOP);
            // After the fifth message paint state becomes 3, and the next paint leaves.
            endCounter++;
            if (endCounter == 5) {
                state = 3;

            }
            return;
        } else if (state == 2) {
            g.drawString("You  Win!!", 5, 0, Graphics.LEFT | Graphics.TOP);
            endCounter++;
            if (endCounter == 5) {
                state = 3;

            }
            return;
        }
        g.drawImage(buffer,
                0,
                0,
                Graphics.LEFT | Graphics.TOP);
        g.fillRect(playerX * cellSize, playerY * cellSize,
                cellSize + 1, cellSize + 1);

        g.fillRect((cols - 1) * cellSize, (rows - 1) * cellSize,
                cellSize + 1, cellSize + 1);

        // One cell per paint, so speed follows the timer period.
        switch (direction) {
            case 0:
                playerX++;
                break;
            case 1:
                playerY++;
                break;
            case 2:
                playerX--;
                break;
            case 3:
                playerY--;
                break;
        }

        // Checked before mines, so reaching the goal wins even if it holds a mine.
        if (playerX == cols - 1 && playerY == rows - 1) {
            state = 2;
            return;
        }

        // Bounds come first so mines is only indexed inside the grid.
        if (playerX < 0 || playerY < 0 || playerX >= cols || playerY >= rows
                || mines[playerX][playerY]) {
            state = 1;
            return;
        }
    }

    private void clearBackground(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        // Save color
        int color = g.getColor();
        g.setColor(0x0ffffff);
        // Clear the background and restore the color
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
    }

    protected void keyPressed(int keyCode) {
        // Any key turns the player clockwise; the modulo keeps direction in 0 to 3.
        direction++;
        direction = direction % 4;
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Timer callback that only calls repaint, so each game step happens inside paint.
     */
    static class RepaintTask extends TimerTask {

        private final MineCanvas canvas;

        RepaintTask(MineCanvas c) {
            canvas = c;
        }

        public void run() {
            canvas.repaint();
        }
    }
}
