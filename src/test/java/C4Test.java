/*
 * Plays C4's local game through Phone, which drives the running MIDlet by its own commands and
 * keys. Each move string lists columns 0 to 6, one digit for each piece; play moves to each
 * column, drops the piece and waits for it to land. Cells are read by row, 0 at the top to 5 at
 * the bottom, and by column. Their centre colour is RED, YELLOW or 0, and 0 marks each cell of a
 * winning four. Each test gets a new Phone from start, and the win test makes one for each game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The local jobs of C4, each through the running MIDlet's own commands and keys. */
public class C4Test {
    /** Red fills column 0 from the bottom while yellow plays column 1. */
    static final String RED_COLUMN = "0101010";
    /** Yellow fills the bottom row from column 0 to 3; red plays columns 6, 5 and 4. */
    static final String YELLOW_ROW = "60615243";
    /** Red rises from the bottom of column 0 to row 2 of column 3. */
    static final String RED_RISING = "01122323363";
    /** The same game mirrored: red falls from row 2 of column 3 to the bottom of column 6. */
    static final String RED_FALLING = "65544343303";
    /** Fills the whole board with no four in a line. */
    static final String DRAW = "000000111111222222433333344444555555666666";
    /** Fills the whole board, and only yellow's last piece, in the top row, makes four. */
    static final String LAST_PIECE_WINS = "460265125234114035562430131501302624304665";

    Phone phone;

    @Before
    public void start() {
        phone = new Phone();
    }

    @Test
    public void startShowsTheTitleScreenWithItsCommands() {
        TitleScreen title = phone.screen(TitleScreen.class);
        assertEquals(Arrays.asList("Start", "About", "Instructions", "Options", "Create BT Game",
                "Join BT Game", "Exit C4"), Phone.commands(title));
        assertEquals("Connected To: Nobody\n", Phone.text(title::paint));
    }

    @Test
    public void aLocalGameMovesAndDropsPieces() throws Exception {
        phone.command("Start");
        Board board = phone.board();
        assertTrue(Phone.commands(board).contains("Play"));
        // LEFT at column 0 leaves the piece at column 0.
        phone.key(Canvas.LEFT);
        assertEquals(0, board.getCurrentColumn());
        // Eight RIGHTs from column 0 stop at column 6, the last one.
        for (int i = 0; i < 8; i++) {
            phone.key(Canvas.RIGHT);
        }
        assertEquals(6, board.getCurrentColumn());
        phone.key(Canvas.LEFT);
        assertEquals(5, board.getCurrentColumn());

        // A first piece lands in row 5, the bottom row.
        phone.play("5");
        assertEquals(Phone.RED, phone.colour(5, 5));
        assertEquals(0, phone.colour(4, 5));
        assertFalse(board.isRedsTurn());
        // Play drops the piece in the current column, just as FIRE does.
        phone.command("Play");
        board.getDrop().join();
        assertEquals(Phone.YELLOW, phone.colour(4, 5));
        assertTrue(board.isRedsTurn());

        // Column 5 already holds 2 pieces, so four more fill rows 3 to 0; the sixth piece, in row
        // 0, is yellow's.
        phone.play("5555");
        assertEquals(Phone.YELLOW, phone.colour(0, 5));
        assertTrue(board.isRedsTurn());
        phone.play("5");
        assertTrue("a full column takes no piece, so the turn stays", board.isRedsTurn());
        assertEquals(Phone.YELLOW, phone.colour(0, 5));
    }

    @Test
    public void fourInAColumnARowOrADiagonalWinsForItsColour() throws Exception {
        // Each game, what the stats then say, and the row and column of each cell of the four.
        String[][] games = {{RED_COLUMN, "Red Wins: 1", "50403020"},
                {YELLOW_ROW, "Yellow Wins: 1", "50515253"}, {RED_RISING, "Red Wins: 1", "50413223"},
                {RED_FALLING, "Red Wins: 1", "56453423"}};
        // A new Phone for each game, so no game starts from another's board.
        for (String[] game : games) {
            phone = new Phone();
            phone.command("Start");
            phone.play(game[0]);
            Board board = phone.board();
            assertTrue(game[0], board.isWinner());
            assertTrue(game[0], Phone.text(board.getStats()).contains(game[1]));
            assertFalse(game[0], Phone.commands(board).contains("Play"));
            // game[2] holds four row and column digit pairs; "50403020" gives (5,0), (4,0), (3,0)
            // and (2,0).
            for (int i = 0; i < 8; i += 2) {
                int row = game[2].charAt(i) - '0';
                int column = game[2].charAt(i + 1) - '0';
                assertEquals(game[0] + " crosses each of its four", 0, phone.colour(row, column));
            }
        }
        // The last game is red's, and a yellow count of 0 shows that the earlier yellow win did
        // not carry over to the new Phone.
        assertTrue(Phone.text(phone.board().getStats()).contains("Yellow Wins: 0\nDraws: 0"));
    }

    @Test
    public void aFullBoardWithNoFourIsADraw() throws Exception {
        phone.command("Start");
        // 41 of the 42 cells are filled with no winner yet; the last piece ends the game.
        phone.play(DRAW.substring(0, 41));
        Board board = phone.board();
        assertFalse(board.isWinner());
        phone.play(DRAW.substring(41));
        // isWinner is true for a draw too, so it marks the end of a game.
        assertTrue(board.isWinner());
        assertEquals("Red Wins: 0\nYellow Wins: 0\nDraws: 1", Phone.text(board.getStats()));
        phone.command("Restart");
        // After a finished game Restart asks nothing and the board empties.
        Phone.waitFor("an empty board", () -> !board.isWinner() && phone.colour(0, 0) == 0);
        assertFalse("after a draw yellow begins", board.isRedsTurn());
    }

    @Test
    public void aLastPieceThatFillsTheBoardAndMakesFourWins() throws Exception {
        phone.command("Start");
        Board board = phone.board();
        phone.play(LAST_PIECE_WINS);
        // Every cell is full, yet the last piece's four makes this a win for yellow and no draw.
        assertEquals("Winner!", phone.current().getTitle());
        assertEquals("Red Wins: 0\nYellow Wins: 1\nDraws: 0", Phone.text(board.getStats()));
    }

    @Test
    public void restartAsksDuringAGameAndNotAfterAWin() throws Exception {
        phone.command("Start");
        phone.play("3");
        phone.command("Restart");
        // During a game Restart asks first, and No keeps red's piece in place.
        phone.alert("Restart Game?");
        phone.command("No");
        assertEquals(Phone.RED, phone.colour(5, 3));
        phone.command("Restart");
        phone.alert("Restart Game?");
        phone.command("Yes");
        assertEquals(0, phone.colour(5, 3));
        assertTrue(phone.board().isRedsTurn());

        // A restart with Yes returns the turn to red, so RED_COLUMN wins again for red.
        phone.play(RED_COLUMN);
        Board board = phone.board();
        phone.command("Restart");
        Phone.waitFor("an empty board", () -> !board.isWinner() && phone.colour(5, 0) == 0);
        // After red's win, yellow begins the next game.
        assertFalse("after red's win yellow begins", board.isRedsTurn());
        assertTrue(Phone.commands(board).contains("Play"));
    }

    @Test
    public void statsShowTheCountsAndResetAsksFirst() throws Exception {
        phone.command("Start");
        phone.play(RED_COLUMN);
        phone.command("Stats");
        // Stats shows a form of string items, read by Phone.text.
        Form stats = phone.screen(Form.class);
        assertEquals("Red Wins: 1\nYellow Wins: 0\nDraws: 0", Phone.text(stats));
        phone.command("Reset");
        phone.alert("Reset Stats?");
        phone.command("No");
        assertEquals("Red Wins: 1\nYellow Wins: 0\nDraws: 0", Phone.text(phone.screen(Form.class)));
        phone.command("Reset");
        phone.alert("Reset Stats?");
        phone.command("Yes");
        assertEquals("Red Wins: 0\nYellow Wins: 0\nDraws: 0", Phone.text(phone.screen(Form.class)));
        // Back returns from the stats to the board.
        phone.command("Back");
        phone.board();
    }

    @Test
    public void savedOptionsChangeSoundAndGraphics() throws Exception {
        // Sound is on until the options are saved.
        assertTrue(phone.c4.getSound());
        phone.command("Options");
        Form options = phone.screen(Form.class);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        phone.command("Save");
        phone.screen(TitleScreen.class);
        assertFalse(phone.c4.getSound());
        phone.command("Start");
        assertEquals("standard graphics draw a white hole in an empty cell", 0xFFFFFF, phone.colour(5, 0));
        phone.play("0");
        assertEquals(Phone.RED, phone.colour(5, 0));
    }

    @Test
    public void aboutAndInstructionsGoBackToTheTitleScreen() {
        for (String screen : new String[] {"About", "Instructions"}) {
            phone.command(screen);
            assertEquals(screen, phone.screen(Form.class).getTitle());
            phone.command("Back");
            phone.screen(TitleScreen.class);
        }
    }

    @Test
    public void exitGameOffersContinueToTheSameGame() throws Exception {
        phone.command("Start");
        Board board = phone.board();
        phone.play("2");
        // Exit Game keeps the game open: the title screen offers Continue in place of Start.
        phone.command("Exit Game");
        TitleScreen title = phone.screen(TitleScreen.class);
        assertTrue(Phone.commands(title).contains("Continue"));
        assertFalse(Phone.commands(title).contains("Start"));
        phone.command("Continue");
        // Continue returns to the very same board, with its pieces and its turn.
        assertSame(board, phone.board());
        assertEquals(Phone.RED, phone.colour(5, 2));
        assertFalse(board.isRedsTurn());
    }

    @Test
    public void exitC4AsksFirst() {
        phone.command("Exit C4");
        phone.alert("Exit?");
        phone.command("No");
        phone.screen(TitleScreen.class);
        phone.command("Exit C4");
        phone.alert("Exit?");
        phone.command("Yes");
        // C4 ends once it is no longer the current MIDlet.
        Phone.waitFor("C4 to end", () -> MIDletBridge.getCurrentMIDlet() != phone.c4);
    }
}
