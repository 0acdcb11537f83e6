import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * C4 started in MicroEmulator's Headless phone, as a phone starts it, and driven through its own
 * commands and keys.
 */
class Phone {
    static final int RED = 0xFF0000;
    static final int YELLOW = 0xFFFF00;

    final C4 c4;
    final Display display;

    Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "C4"});
        c4 = (C4) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(c4);
        screen(TitleScreen.class);
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Gives C4 the command with this label from the current screen, as its menu would. */
    void command(String label) {
        c4.commandAction(new Command(label, Command.OK, 0), current());
    }

    /** Waits until the current screen is of this type, and returns it. */
    <T> T screen(Class<T> type) {
        waitFor(type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits until the current screen is the alert with this title. */
    Alert alert(String title) {
        waitFor(title, () -> current() instanceof Alert && title.equals(current().getTitle()));
        return (Alert) current();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Board board() {
        return screen(Board.class);
    }

    /** Presses the key that the board reads as this game action (Canvas.LEFT, RIGHT or FIRE). */
    void key(int gameAction) {
        Board board = board();
        board.keyPressed(board.getKeyCode(gameAction));
    }

    /** Moves the piece to each column in turn with the keys, drops it, and waits for it to land. */
    void play(String columns) throws InterruptedException {
        for (char c : columns.toCharArray()) {
            Board board = board();
            while (board.getCurrentColumn() != c - '0') {
                key(board.getCurrentColumn() < c - '0' ? Canvas.RIGHT : Canvas.LEFT);
            }
            key(Canvas.FIRE);
            board.getDrop().join();
        }
    }

    /** The colour at the centre of a board cell, as the cell's image shows it. */
    int colour(int row, int column) {
        Image image = board().getSquare(row, column).getImage();
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The text that a screen draws when it paints, as in text(title::paint). */
    static String text(Consumer<Graphics> paint) {
        StringBuilder text = new StringBuilder();
        paint.accept(new Graphics() {
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void fillArc(int x, int y, int w, int h, int start, int arc) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }

    /** The text of a form's string items, such as the stats screen. */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** The labels of the commands on a screen, as its menu lists them. */
    static List<String> commands(Displayable screen) {
        List<String> labels = new ArrayList<String>();
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            for (Object command : (Vector<?>) getCommands.invoke(screen)) {
                labels.add(((Command) command).getLabel());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return labels;
    }
}
