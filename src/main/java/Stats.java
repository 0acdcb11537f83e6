import javax.microedition.lcdui.Form;

/**
 * Wrapper that presents win/draw stats
 */
public class Stats {

    /** Contains all the items that make up the stats screen */
    private Form stats;
    /** Stores the number of wins for the red player */
    private int redWins = 0;
    /** Stores the number of wins for the yellow player */
    private int yellowWins = 0;
    /** Stores the number of draws */
    private int draws = 0;
    /** Stores the name for player 1 */
    private String player1Name = "Red";
    /** Stores the name for player 2 */
    private String player2Name = "Yellow";

    /**
     * Constructor
     *
     * @param title
     *            the title for the screen
     */
    public Stats(String title) {
        stats = new Form(title);
        // These three entries match updateStats, so any text change must be made in both.
        stats.append(player1Name + " Wins: " + Integer.toString(redWins) + "\n");
        stats.append(player2Name + " Wins: "
                + Integer.toString(yellowWins) + "\n");
        stats.append("Draws: " + Integer.toString(draws));
    }

    /**
     * Reset all the stats
     */
    public void resetStats() {
        redWins = 0;
        yellowWins = 0;
        draws = 0;
        updateStats();
    }

    /**
     * Increase the red wins
     */
    public void increaseRedWins() {
        redWins = redWins + 1;
        updateStats();
    }

    /**
     * Increase the yellow wins
     */
    public void increaseYellowWins() {
        yellowWins = yellowWins + 1;
        updateStats();
    }

    /**
     * Increase the number of draws
     */
    public void increaseDraws() {
        draws = draws + 1;
        updateStats();
    }

    /**
     * Update the stats screen
     */
    public void updateStats() {
        // The entries are removed and added again rather than edited. getStats keeps returning
        // this same Form, so a screen showing it picks up the new text.
        stats.deleteAll();
        stats.append(player1Name + " Wins: " + Integer.toString(redWins) + "\n");
        stats.append(player2Name + " Wins: " + Integer.toString(yellowWins)
                + "\n");
        stats.append("Draws: " + Integer.toString(draws));
    }

    /**
     * Set names of players on stats page
     *
     * @param player1
     *            name of player 1
     * @param player2
     *            name of player 2
     */
    public void setNames(String player1, String player2) {
        // If either name is null, both go back to the defaults, so one name cannot be set alone.
        if (player1 == null || player2 == null) {
            player1Name = "Red";
            player2Name = "Yellow";
        } else {
            player1Name = player1;
            player2Name = player2;
        }
        // The counts are kept. Only the labels change, and they show at once.
        updateStats();
    }

    /**
     * Get the stats for display
     *
     * @return the stats screen
     */
    public Form getStats() {
        return stats;
    }
}
