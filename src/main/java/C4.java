import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class for C4 program
 * Handles Commands for driving application
 */

public class C4 extends MIDlet implements CommandListener
{
    //Objects
    private Display display;
    private TitleScreen titleScreen;
    private Board board;
    private Options options;
    //Forms
    private Form optionsForm;
    private Form stats;
    private Form aboutForm;
    private Form instructionsForm;
    //Commands
    private Command playCommand;
    private Command startCommand;
    private Command continueCommand;
    private Command restartCommand;
    private Command aboutCommand;
    private Command instructionsCommand;
    private Command statsCommand;
    private Command optionsCommand;
    private Command saveOptionsCommand;
    private Command resetStatsCommand;
    private Command backCommand;
    private Command exitGameCommand;
    private Command exitAppCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command yesCommandReset;
    private Command noCommandReset;
    private Command yesCommandRestart;
    private Command noCommandRestart;
    //Alerts
    private Alert redWinAlert;
    private Alert yellowWinAlert;
    private Alert drawAlert;
    private Alert exitAppConf;
    private Alert resetStatsConf;
    private Alert restartGameConf;
    //Menu option variables and strings
    private boolean sound = true;//set to true for start
    private boolean graphics = true;//true for advanced
    /**
     * These labels are also dispatch keys. commandAction matches on getLabel(), so renaming one
     * here changes which branch runs. Yes and No are shared by three alerts, and the alert title
     * tells them apart.
     */
    private String playString = "Play";
    private String startString = "Start";
    private String continueString = "Continue";
    private String restartString = "Restart";
    private String aboutString = "About";
    private String instructionsString = "Instructions";
    private String statsString = "Stats";
    private String optionsString = "Options";
    private String saveOptionsString = "Save";
    private String resetStatsString = "Reset";
    private String resetStatsLongString = "Reset Stats";
    private String backString = "Back";
    private String exitGameString = "Exit Game";
    private String exitAppString = "Exit C4";
    private String yesString = "Yes";
    private String noString = "No";
    private String BTServerString = "Create BT Game";
    private String BTClientString = "Join BT Game";
    private String closeConnectionString = "Disconnect BT";
    private String cancelConnectionString = "Cancel BT";
    //Bluetooth variables
    private boolean gameStarted = false;
    private Command serverBTCommand;
    private Command clientBTCommand;
    private Command closeConnectionCommand;
    private Command cancelConnectionCommand;
    private Alert securityAlert;
    private BTServer server = null;
    private BTClient client = null;
    /**
     * Picks whether sendMove goes to server or client. It is set by serverBT or clientBT.
     */
    private boolean isServer = true;
    private String serverName = null;
    private String clientName = null;
    private boolean isConnectionOpen = false;
    //Time for Alerts
    private final int ALERTTIME = 2000;

    /**
    * Constructor, initialise attributes and append objects to parent screens
    */
    public C4()
    {
        display = Display.getDisplay(this);

        //Assign commands to variables as new instances
        playCommand = new Command(playString, Command.OK, 0);
        startCommand = new Command(startString, Command.OK, 0);
        continueCommand = new Command(continueString, Command.OK, 0);
        restartCommand = new Command(restartString, Command.ITEM, 0);
        aboutCommand = new Command(aboutString, Command.STOP, 0);
        instructionsCommand = new Command(instructionsString, Command.HELP, 0);
        statsCommand = new Command(statsString, Command.SCREEN, 1);
        optionsCommand = new Command(optionsString, Command.HELP, 0);
        // Save has the BACK type, so the device back key saves the options and returns to the
        // title screen.
        saveOptionsCommand = new Command(saveOptionsString, Command.BACK, 0);
        // The short label suits a soft key; the long label is for menus.
        resetStatsCommand = new Command(resetStatsString, resetStatsLongString, Command.CANCEL, 0);
        backCommand = new Command(backString, Command.BACK, 0);
        exitGameCommand = new Command(exitGameString, Command.BACK, 0);
        exitAppCommand = new Command(exitAppString, Command.BACK, 1);
        yesCommand = new Command(yesString, Command.OK, 0);
        noCommand = new Command(noString, Command.BACK, 0);
        yesCommandReset = new Command(yesString, Command.OK, 0);
        noCommandReset = new Command(noString, Command.BACK, 0);
        yesCommandRestart = new Command(yesString, Command.OK, 0);
        noCommandRestart = new Command(noString, Command.BACK, 0);

        //Bluetooth commands
        serverBTCommand = new Command(BTServerString, Command.ITEM, 1);
        clientBTCommand = new Command(BTClientString, Command.SCREEN, 1);
        closeConnectionCommand = new Command(closeConnectionString, Command.CANCEL, 0);
        cancelConnectionCommand = new Command(cancelConnectionString, Command.CANCEL, 0);

        //Security Alert
        securityAlert = new Alert("Rejected", "You have rejected the Bluetooth feature for this game.", null, AlertType.ERROR);

        //Declare alerts and set parameters where not default
        redWinAlert = new Alert("Winner!", "Red wins!", null, AlertType.INFO);
        redWinAlert.setTimeout(ALERTTIME);
        yellowWinAlert = new Alert("Winner!", "Yellow wins!", null, AlertType.INFO);
        yellowWinAlert.setTimeout(ALERTTIME);
        drawAlert = new Alert("Draw!", "It's a draw!", null, AlertType.INFO);
        drawAlert.setTimeout(ALERTTIME);
        exitAppConf = new Alert("Exit?", "Are you sure you wish to exit?", null, AlertType.CONFIRMATION);
        resetStatsConf = new Alert("Reset Stats?", "Are you sure you wish to reset the stats?", null, AlertType.CONFIRMATION);
        restartGameConf = new Alert("Restart Game?", "Are you sure you wish to restart the game without a winner?", null, AlertType.CONFIRMATION);

        //Assign objects to variables as new instances
        titleScreen = new TitleScreen();
        titleScreen.addCommand(startCommand);
        titleScreen.addCommand(serverBTCommand);
        titleScreen.addCommand(clientBTCommand);
        titleScreen.addCommand(aboutCommand);
        titleScreen.addCommand(instructionsCommand);
        titleScreen.addCommand(optionsCommand);
        titleScreen.addCommand(exitAppCommand);
        titleScreen.setCommandListener(this);

        aboutForm = new Form(aboutString);
        aboutForm.append("C4 v1.0\nCompleted 25/5/06\nby Sam Placeholder\nsam.placeholder@mail.example\n(please e-mail with feedback!)\nCompleted as part of 4th year dissertation at Heriot-Watt University, Edinburgh");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        instructionsForm = new Form(instructionsString);
        instructionsForm.append("Game Goal\nC4 is a game with a simple premise, but a large amount of strategy. The game is for two players on a board of 7 x 6, and the aim is to get a line of 4 tokens in a row before your opponent does. This can be done in any direction - horizontally, vertically or diagonally. Pieces drop to the bottom-most available space in the column when played.\n\nGameplay\nTo play a move, simply move the piece at the top of the screen left or right using your joystick, left/right buttons or 4 and 6 buttons on your keypad. This shows where the piece will be played if you choose to do so. To make the move, press your joystick, select button or 5 on your keypad and the piece will drop and play switches to your opponent. If a player gets the 4 in a row required to win, then the winning pieces will be highlighted. The game must then be restarted using the \"restart\" button, which can also be done in the middle of a game. Players take turns to make the first move\n\nStats\nStatistics are available from the board screen using the appropriate commmand. These can be reset using the reset button.\n\nOptions\nFrom the main menu, the game options can be changed. The game sounds can be turned on or off - some sounds may still play on an alert screen if your device is not on silent mode. Conversely, the game sounds may not play even if set to on if your device is on silent mode. The graphics can be set to standard or advanced - standard is only recommended if you have problems viewing the advanced graphics on your device. If advanced graphics do not appear when selected, you may be missing some graphics files.\n\nBluetooth\nIf your phone supports Java Bluetooth, then you can play a game over Bluetooth. One player should start the game and another should join it. All references to red and yellow will be replaced with your Bluetooth names. To disconnect, select the option from the main menu.\n\nScreen Size\nNote: you will need a usable screen size of at least 70 x 70 in order for the game to start up.");
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);

        // The form comes from Options, so Save can read the user's choices back through it.
        options = new Options(optionsString);
        optionsForm = options.getOptions();
        optionsForm.addCommand(saveOptionsCommand);
        optionsForm.setCommandListener(this);

        //Board object made and commands added in setupBoard

        //Display Title Screen
        display.setCurrent(titleScreen);
    }//End of constructor

    /**
    * Instantiate board and assign commands
    */
    public void setupBoard()
    {
        // Runs only from the first Start or Continue, so the board and its stats form stay null
        // until then. The stats form gets its Back and Reset commands here.
        board = new Board(this);
        board.addCommand(playCommand);
        board.addCommand(restartCommand);
        board.addCommand(statsCommand);
        board.addCommand(exitGameCommand);
        board.setCommandListener(this);
        // Both names are null when no Bluetooth session has supplied them. Red, the first name,
        // is the client.
        board.setStatNames(clientName, serverName);
        board.setSquareGraphics(graphics);//ready to draw the board
        stats = board.getStats();
        stats.addCommand(backCommand);
        stats.addCommand(resetStatsCommand);
        stats.setCommandListener(this);
    }

    /**
    * Handle all Commands for navigation and player requests
    *
    * @param command command passed from a screen with an attached CommandListener
    * @param displayable business screen from which the Command was passed
    */
    public void commandAction(Command command, Displayable displayable)
    {
        //Start/continue keys for game
        if(command.getLabel().equals(startString) || command.getLabel().equals(continueString))
        {
            if(null == board)//board is only created on first start
            {
                setupBoard();
            }
            board.setSquareGraphics(graphics);//just in case changed from standard to advanced
            display.setCurrent(board);
            board.repaint();
            // If a Bluetooth session is already open, the peer is resynced when this screen opens.
            if(isConnectionOpen())
            {
                sendMove(4);//sync if connection already open
            }            
        }

        //Clicking play plays the move
        if(command.getLabel().equals(playString))
        {
            // In a Bluetooth game Play, like the keys, moves only on this phone's turn: the client
            // plays red and the server yellow.
            if(!isConnectionOpen() || board.isRedsTurn() != isServer())
            {
                board.playMove();
            }
        }

        // The cancel command is only on the title screen while a server waits for a player (see
        // waitForPlayer).
        if(command.getLabel().equals(cancelConnectionString))
        {
            server.closeNotifier();
        }

        // With a live link the peer is told, so both sides close. Otherwise only the server's
        // listener was open.
        if(command.getLabel().equals(closeConnectionString))
        {
            if(isConnectionOpen())
            {
                sendMove(7);
            }
            else
            {
                server.closeNotifier();
            }
        }

        if(command.getLabel().equals(restartString))
        {
            System.gc();
            // A game in progress needs confirmation. A finished game restarts at once.
            if(!board.isWinner())//confirm before restarting a game in progress
            {
                restartGameConf.addCommand(yesCommandRestart);
                restartGameConf.addCommand(noCommandRestart);
                restartGameConf.setCommandListener(this);
                restartGameConf.setTimeout(Alert.FOREVER);
                display.setCurrent(restartGameConf);
            }
            else
            {
                // winAlert removed Play, so it is re-added after the restart.
                board.restart(gameStarted);
                board.addCommand(playCommand);
                if(isConnectionOpen())
                {
                    // The peer restarts too, so both boards stay in step.
                    sendMove(6);
                }
                display.setCurrent(board);
            }
        }

        // Yes is also the label on the exit and reset alerts. The alert title selects the action.
        if(command.getLabel().equals(yesString) && displayable.getTitle().equals("Restart Game?"))
        {
            System.out.println(gameStarted + "");
            board.restart(gameStarted);
            board.addCommand(playCommand);
            if(isConnectionOpen())
            {
                sendMove(6);
            }
            display.setCurrent(board);
        }

        if(command.getLabel().equals(noString) && displayable.getTitle().equals("Restart Game?"))
        {
            display.setCurrent(board);
        }

        if(command.getLabel().equals(aboutString))
        {
            display.setCurrent(aboutForm);
        }

        if(command.getLabel().equals(instructionsString))
        {
            display.setCurrent(instructionsForm);
        }

        if(command.getLabel().equals(statsString))
        {
            display.setCurrent(stats);
        }

        if(command.getLabel().equals(optionsString))
        {
            display.setCurrent(optionsForm);
        }

        if(command.getLabel().equals(saveOptionsString))
        {
            // Only the stored flags change here. The board picks up the new graphics on the next
            // Start or Continue.
            sound = options.getSoundOption();
            graphics = options.getGraphicsOption();
            display.setCurrent(titleScreen);
        }

        if(command.getLabel().equals(resetStatsString))
        {
            // addCommand ignores a command that is already present, so re-adding on each request
            // does not duplicate it. Setting a listener replaces the alert's default dismiss
            // command, so only Yes or No leave the alert.
            resetStatsConf.addCommand(yesCommandReset);
            resetStatsConf.addCommand(noCommandReset);
            resetStatsConf.setCommandListener(this);
            resetStatsConf.setTimeout(Alert.FOREVER);
            display.setCurrent(resetStatsConf);
        }

        if(command.getLabel().equals(yesString) && displayable.getTitle().equals("Reset Stats?"))
        {
            board.resetStats();
            display.setCurrent(stats);
        }

        if(command.getLabel().equals(noString) && displayable.getTitle().equals("Reset Stats?"))
        {
            display.setCurrent(stats);
        }

        // Back is shared by the About, Instructions and Stats screens. The title picks the
        // destination. The Stats branch depends on the board's stats form being titled with
        // statsString.
        if(command.getLabel().equals(backString) && displayable.getTitle().equals(aboutString))
        {
            display.setCurrent(titleScreen);
        }
        if(command.getLabel().equals(backString) && displayable.getTitle().equals(instructionsString))
        {
            display.setCurrent(titleScreen);
        }

        if(command.getLabel().equals(backString) && displayable.getTitle().equals(statsString))
        {
            display.setCurrent(board);
        }

        if(command.getLabel().equals(exitGameString))
        {
            titleScreen.repaint();
            display.setCurrent(titleScreen);//do not need to forward offline message if closing with no connection
            // The title screen is shown first, then the peer is told the game was left.
            if(isConnectionOpen())
            {
                sendMove(5);
            }
        }

        if(command.getLabel().equals(exitAppString))
        {
            if(isConnectionOpen())
            {
                // The wording warns that exiting drops the other player.
                exitAppConf.setString("Are you sure you wish to exit? This will disconnect the other player.");
            }
            else
            {
                exitAppConf.setString("Are you sure you wish to exit?");
            }
            exitAppConf.addCommand(yesCommand);
            exitAppConf.addCommand(noCommand);
            exitAppConf.setCommandListener(this);
            exitAppConf.setTimeout(Alert.FOREVER);
            display.setCurrent(exitAppConf);
        }

        if(command.getLabel().equals(yesString) && displayable.getTitle().equals("Exit?"))
        {
            // With a live link only a message is sent, and this branch does not call
            // notifyDestroyed.
            if(isConnectionOpen())
            {
                sendMove(9);
            }
            else
            {
                notifyDestroyed();
            }
        }

        if(command.getLabel().equals(noString) && displayable.getTitle().equals("Exit?"))
        {
            display.setCurrent(titleScreen);
        }

        if(command.getLabel().equals(BTServerString))
        {
            serverBT();
        }

        if(command.getLabel().equals(BTClientString))
        {
            clientBT();
        }
    }//End commandAction

    /**
     * Reuses any existing BTServer across sessions and only re-arms its flags. isServer is set
     * first so that sendMove routes to the server.
     */
    public void serverBT()
    {
        isServer = true;

        if(server == null)
        {
            server = new BTServer(this);
            server.setStopThread(false);
            server.setRunOnce(false);
        }
        else
        {
            server.setStopThread(false);
            server.setRunOnce(false);
        }
    }

    /**
     * Same as serverBT for the client side. A single client object is reused across attempts.
     */
    public void clientBT()
    {
        isServer = false;

        if(client == null)
        {
            client = new BTClient(this);
            client.setStopThread(false);
            client.setRunOnce(false);
        }
        else
        {
            client.setStopThread(false);
            client.setRunOnce(false);
        }
    }

    //Extra methods used to tidy up code or to provide access.

    /**
    * Instruct the title screen to wait for a player and to display such
    */
    public void waitForPlayer()
    {
        titleScreen.setStatus(1);
        addCancelConnectionCommand();
        removeServerBTCommand();
        removeClientBTCommand();
    }

    /**
    * Instruct the title screen to look for a player and to display such
    */
    public void lookForPlayer()
    {
        titleScreen.setStatus(2);
        removeServerBTCommand();
        removeClientBTCommand();
    }

    /**
    * Instruct the title screen to go to the default status and re-add Bluetooth Commands
    */
    public void timeout()
    {
        titleScreen.setStatus(0);
        addServerBTCommand();
        addClientBTCommand();
    }

    /**
    * Send a move to the opponent, whether making a move or forwarding a request
    */
    public void sendMove(int move)
    {
        if(isServer())
        {
            server.sendMove(move);
        }
        else
        {
            client.sendMove(move);
        }
    }

    /**
    * Query of whether game instance is running as server or not
    */
    public boolean isServer()
    {
        return isServer;
    }

    /**
    * Query of whether a Bluetooth connection is open
    */
    public boolean isConnectionOpen()
    {
        return isConnectionOpen;
    }

    /**
    * Query of whether the board instance is null
    */
    public boolean isBoardNull()
    {
        return (null == board);
    }

    /**
    * Forward a connected to statement to the title screen
    *
    * @param connectedTo string to show as the connection status
    */
    public void setTitleScreenConnectedTo(String connectedTo)
    {
        titleScreen.setConnectedTo(connectedTo);
    }

    /**
    * Instruct the board to make a move left
    */
    public void boardMoveLeft()
    {
        board.moveLeft();
    }

    /**
    * Instruct the board to make a move right
    */
    public void boardMoveRight()
    {
        board.moveRight();
    }

    /**
    * Instruct the board to play a move in the current column
    */
    public void boardPlayMove()
    {
        board.playMove();
    }

    /**
    * Return the string contents of the stats command
    */
    public String getStatsString()
    {
        return statsString;
    }

    /**
    * Set whether a connection has been opened, clear the stat names when closed, and calculate the board layout
    *
    * @param isConnectionOpen is state of connection
    */
    public void setIsConnectionOpen(boolean isConnectionOpen)
    {
        this.isConnectionOpen = isConnectionOpen;
        if(!isConnectionOpen && null != board)//connection now closed
        {//board object may not exist yet
            board.setStatNames(null, null);
        }
        if(null != board)
        {//board object may not exist yet
            board.calculateBoard();
        }
    }

    /**
    * Set the server and client names
    *
    * @param serverName is the name of the server player, if applicable
    * @param clientName is the name of the client player, if applicable
    */
    public void setServerClientNames(String serverName, String clientName)
    {
        this.serverName = serverName;
        this.clientName = clientName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getClientName()
    {
        return clientName;
    }

    /**
    * Set whether a game has started or not, in which case the user may have the option to continue from the main menu
    *
    * @param gameStarted is state of game being in play
    */
    public void setGameStarted(boolean gameStarted)
    {
        this.gameStarted = gameStarted;
        
        if(this.gameStarted)//if started, then remove start command and enable continue command
        {
            removeStartCommand();
            addContinueCommand();
        }
        else//initial state should be false
        {
            removeContinueCommand();
            addStartCommand();
        }
    }

    /**
    * Query of whether sounds are ready to be played
    */
    public boolean getSound()
    {
        return sound;
    }

    /**
    * Add server Bluetooth start command to main menu
    */
    public void addServerBTCommand()
    {
        titleScreen.addCommand(serverBTCommand);
    }

    /**
    * Add client Bluetooth join command to main menu
    */
    public void addClientBTCommand()
    {
        titleScreen.addCommand(clientBTCommand);
    }

    /**
    * Add play command to board screen
    */
    public void addPlayCommand()
    {
        board.addCommand(playCommand);
    }

    /**
    * Add start game command to main menu
    */
    public void addStartCommand()
    {
        titleScreen.addCommand(startCommand);
    }

    /**
    * Add continue game command to main menu
    */
    public void addContinueCommand()
    {
        titleScreen.addCommand(continueCommand);
    }

    /**
    * Add cancel Bluetooth connection command to main menu
    */
    public void addCancelConnectionCommand()
    {
        titleScreen.addCommand(cancelConnectionCommand);
    }

    /**
    * Add close Bluetooth connection command to main menu
    */
    public void addCloseConnectionCommand()
    {
        titleScreen.addCommand(closeConnectionCommand);
    }

    /**
    * Remove server Bluetooth start command from main menu
    */
    public void removeServerBTCommand()
    {
        titleScreen.removeCommand(serverBTCommand);
    }

    /**
    * Remove client Bluetooth join command from main menu
    */
    public void removeClientBTCommand()
    {
        titleScreen.removeCommand(clientBTCommand);
    }

    /**
    * Remove play command from board screen
    */
    public void removePlayCommand()
    {
        board.removeCommand(playCommand);
    }

    /**
    * Remove start game command from main menu
    */
    public void removeStartCommand()
    {
        titleScreen.removeCommand(startCommand);
    }

    /**
    * Remove continue game command from main menu
    */
    public void removeContinueCommand()
    {
        titleScreen.removeCommand(continueCommand);
    }

    /**
    * Remove cancel Bluetooth connection command from main menu
    */
    public void removeCancelConnectionCommand()
    {
        titleScreen.removeCommand(cancelConnectionCommand);
    }

    /**
    * Remove close Bluetooth connection command from main menu
    */
    public void removeCloseConnectionCommand()
    {
        titleScreen.removeCommand(closeConnectionCommand);
    }

    /**
    * Show an alert to indicate a win for one of the players (or draw)
    *
    * @param who integer constant representing which player has won (red, yellow or draw)
    */
    public void winAlert(int who)
    {
        if(isConnectionOpen())
        {
            if(isServer())
            {
                redWinAlert.setString(clientName + " Wins!");
                yellowWinAlert.setString("You Win!");
            }
            else
            {
                redWinAlert.setString("You Win!");
                yellowWinAlert.setString(serverName + " Wins!");
            }
        }
        else
        {
            redWinAlert.setString("Red Wins!");
            yellowWinAlert.setString("Yellow Wins!");
        }

        // 1 is red, 2 is yellow, 3 is a draw. Any other value shows no alert but still vibrates
        // and removes Play.
        switch (who)
        {
            case 1:
                display.setCurrent(redWinAlert, board);//Next should be board
                break;
            case 2:
                display.setCurrent(yellowWinAlert, board);
                break;
            case 3:
                display.setCurrent(drawAlert, board);//Next should be board
                break;
            default:
                break;
        }
        // Vibrates for 2000 ms on every call, including a draw.
        display.vibrate(2000);
        board.removeCommand(playCommand);//stop further moves after win
    }

    /**
    * Show an alert for a security/authentication error on Bluetooth connection
    */
    public void securityAlert()
    {
        // When dismissed, the alert returns to the title screen.
        display.setCurrent(securityAlert, titleScreen);
    }

    /**
    * Show the title screen display from the starting screen or the board screen
    */
    public void displayTitleScreen()
    {
        display.setCurrent(titleScreen);
    }

    /**
    * Show the board screen from the main menu screen
    */
    public void displayBoard()
    {
        display.setCurrent(board);
    }

    /**
    * Repaint the title screen in case changes have been made to it
    */
    public void titleScreenRepaint()
    {
        titleScreen.repaint();
    }

    /**
    * Repaint the board screen in case changes have been made to it
    */
    public void boardRepaint()
    {
        board.repaint();
    }

    /**
    * Set the specified status for the title screen
    *
    * @param number an integer representing the status according to the TitleScreen class
    */
    public void setTitleScreenStatus(int number)
    {
        titleScreen.setStatus(number);
    }

    /**
    * Set the board state to restart
    */
    public void boardRestart()
    {
        board.restart(gameStarted);
    }

    //Lifecycle methods
    public void startApp()
    {
    }

    public void pauseApp() {}

    /**
     * Called when MIDlet is terminated.
     *
     * @param unconditional If true the MIDlet must cleanup and release all
     * resources.
     */
    public void destroyApp(boolean unconditional)
    {
        System.gc();
        // Conditional or not, C4 does not refuse to end, so it always cleans up.
        if(gameStarted)
        {
            // threadDie joins the drop thread, so this waits for any drop still animating.
            board.getDrop().threadDie();
        }

        if(isConnectionOpen())
        {
            if(isServer())
            {
                // setEndNow is set before the streams close. Only the server also closes its
                // notifier.
                server.setEndNow(true);
                server.closeConnections();
                server.closeNotifier();
                server.threadDie();
            }
            else//isClient
            {
                client.setEndNow(true);
                client.closeConnections();
                client.threadDie();
            }
        }
    }
}//End of C4 class
