import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A class to make the device a Bluetooth client of a server device. Contains all
 * methods used to setup local Bluetooth device and to send/receive data as
 * a client. Note that a Thread must be used to prevent freezing up of the
 * user's device.
 */

public class BTClient implements Runnable {
	// UUID for Connect 4 - arbitrary, but will not change
	private final static UUID CONNECT4_ID = new UUID(
			"615F962D6F764AE5B913B484D009D2FA", false);

	// BT URL (not used by the client)
	private String BTurl = null;

	// A reference to the local Bluetooth device
	private LocalDevice local = null;

	// The discovery agent used to find a server
	private DiscoveryAgent agent = null;

	// A connection to the game's server
	private StreamConnection conn = null;

	// The connection URL of the found server
	private String c4ClientConnectString = null;

	// An input stream for a client
	private DataInputStream clientDIS = null;

	// An output stream for a client
	private DataOutputStream clientDOS = null;

	// Reference to the main MIDlet class
	private C4 parent = null;

	// A thread used to prevent the device from freezing during transmissions
	private Thread clientThread = null;

	// If the client should be terminated
	private volatile boolean endNow = false;

	// If the client's thread should be stopped (used for loops)
	private volatile boolean stopThread = false;

	// If the client's thread should only be run once
	private volatile boolean runOnce = false;

	// Used for receiving an integer
	private int otherPlayerMove = 0;

	/**
	 * Constructor for a BTClient. Initializes parent field, which is a reference
	 * to the main MIDlet.
	 * 
	 * @param parent
	 *            A reference to the Connect 4 program.
	 */
	public BTClient(C4 parent) {
		// assign a reference to the program
		this.parent = parent;

		// let the thread run its setup
		this.runOnce = false;

		// initialize the thread if need be
		if (this.clientThread == null) {
			// let the thread's loops run
			this.stopThread = false;

			// initialize our thread
			this.clientThread = new Thread(this);

			// start the thread
			this.clientThread.start();
		} else {
			this.stopThread = false;
		}
	}

	/**
	 * Set the local Bluetooth device on so it can communicate with its
	 * surrounding devices. Called once.
	 */
	public void setupLocalDevice() {
		// make the local Bluetooth Device responsive to Bluetooth queries
		try {
			// get the local device's Bluetooth identification
			this.local = LocalDevice.getLocalDevice();

			// set the local Bluetooth device to be discoverable
			this.local.setDiscoverable(DiscoveryAgent.GIAC);
		}
		// if a Bluetooth state exception occurs
		catch (BluetoothStateException bse) {
			// The failure is only logged; local stays null, and run() then starts no search.
			System.out.println("BSE Exception in setupLocalDevice: "
					+ bse.toString());
		}
	}

	/**
	 * Set up the client's input and output streams for accepting commands and
	 * sending positions.
	 */
	public void setupClientStreams() {
		// get the local Bluetooth device's discovery agent
		this.agent = this.local.getDiscoveryAgent();

		// selectService blocks while it searches for a server, which is why this setup runs on
		// clientThread and not on the caller's thread.
		try {
			// display a "looking for servers" message
			this.parent.lookForPlayer();

			// search for nearby C4 servers using our UUID
			this.c4ClientConnectString = this.agent.selectService(
					CONNECT4_ID, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

			// if a result exists
			if (this.c4ClientConnectString != null) {
				// construct a connection to the nearby server
				try {
					this.conn = (StreamConnection) Connector.open(this.c4ClientConnectString);
				} catch (SecurityException sc) {
					// conn is not assigned on a refused permission, so on a fresh search it stays
					// null and timeout() is called below.
					this.parent.securityAlert();
				}

				// if the connection is opened
				if (this.conn != null) {
					// create an input stream using the connection
					this.clientDIS = this.conn.openDataInputStream();

					// create an output stream using the connection
					this.clientDOS = this.conn.openDataOutputStream();

					// remove the "look for players" command from the command
					// screen
					this.parent.removeServerBTCommand();
					// Both search commands go while connected so no second search starts;
					// closeConnections adds them back.
					this.parent.removeClientBTCommand();
				}
				// could not be connected to a server
				else {
					this.parent.timeout();
				}
			}
			// couldn't find any servers
			else {
				// runOnce stays true, so run() does not search again until setRunOnce(false).
				this.parent.timeout();
			}
		}
		// if an IO exception occurs
		catch (IOException ioe) {
			System.out.println("IO Exception in setupClientStreams: "
					+ ioe.toString());
			// A failed search or connection is not used, and searching is offered again.
			this.conn = null;
			this.parent.timeout();
		}
	}

	/**
	 * Send the client's name to the server, and get the server's name back into
	 * a string. Opens channel of communication.
	 */
	public void sendClientName() {
		// local variables
		String s = null, n = null;

		// allow to transmit and receive names
		try {
			// get the client's name
			n = this.local.getFriendlyName();

			// send the client's name via an output stream
			this.clientDOS.writeUTF(n);
			// Flush before the blocking readUTF; both sides write their name first and then read,
			// so neither waits on the other.
			this.clientDOS.flush();

			// receive the server's name via an input stream
			s = this.clientDIS.readUTF();

		}
		// if an IO error occurs
		catch (IOException ioe) {
			// The steps below still run after a failure, and stopThread makes run() close the
			// connection at once.
			System.out.println("IO Exception in sendClientName: "
					+ ioe.toString());
			this.stopThread = true;
		}

		// flip a switch indicating that a connection is open
		this.parent.setIsConnectionOpen(true);

		// store both the server and the client's name
		this.parent.setServerClientNames(s, n);

		// update info on the title screen
		this.parent.setTitleScreenConnectedTo(s);

		// add a command to close the connection
		this.parent.addCloseConnectionCommand();
	}

	/**
	 * Send a player's move to the server.
	 * 
	 * @param code
	 *            A code describing what movement was made by the player.
	 */
	public void sendMove(int code) {
		// only send while connected
		if (this.parent.isConnectionOpen()) {
			// transmit the move code to the server
			try {
				// Each code goes out as one 4-byte big-endian int, matching readInt on the other
				// side; code 3 becomes 00 00 00 03.
				this.clientDOS.writeInt(code);
				this.clientDOS.flush();
			}
			// if an IO exception occurs
			catch (IOException ioe) {
				System.out
						.println("IO Exception (server) caught in sendMove :"
								+ ioe.toString());
			}

			// remove the play command if the player made a move choice
			if (code == 3) {
				// Sending 3 gives the turn away; the play command comes back only when the
				// opponent's 3 or 6 arrives in receiveMove.
				this.parent.removePlayCommand();
			}
		}
	}

	/**
	 * Receive a command from the server (opponent).
	 */
	public void receiveMove() {
		// reinitialize move
		otherPlayerMove = 0;

		// keep reading commands until the thread is told to stop
		while ((otherPlayerMove != 3 || otherPlayerMove != 5
				|| otherPlayerMove != 7 || otherPlayerMove != 8)
				&& !stopThread) {
			// get the internal move
			try {
				// clientDIS is null once closeConnections has run; the NPE is logged and
				// otherPlayerMove stays 0, so no command is applied twice.
				otherPlayerMove = 0;
				try {
					// readInt blocks until four bytes arrive, so stopThread is only seen between
					// two commands.
					otherPlayerMove = clientDIS.readInt();
				}
				// in case an NP exception occurs
				catch (NullPointerException npe) {
					System.out.println("NP Exception caught in receiveMove: "
							+ npe.toString());
				}
			}
			// the connection failed; treat it as a disconnect
			catch (IOException ioe) {
				// A failed or ended stream is treated like code 8: close locally and send nothing
				// back.
				otherPlayerMove = 8;
			}

			// apply the move to the board
			if (!this.parent.isBoardNull()) {
				// Codes 1, 2, 3, 5 and 6 act only on an existing board; 4 creates it below, and 7
				// to 10 are handled with or without a board.
				switch (otherPlayerMove) {
				// move left
				case 1:
					this.parent.boardMoveLeft();
					break;

				// move right
				case 2:
					this.parent.boardMoveRight();
					break;

				// a move was made
				case 3:
					this.parent.boardPlayMove();
					// The opponent has played, so this player gets the play command back.
					this.parent.addPlayCommand();
					break;

				// reset the game
				case 6:
					this.parent.boardRestart();
					// After a restart this side may play again.
					this.parent.addPlayCommand();
					break;

				// back to the title screen
				case 5:
					// Only the screen changes; the connection stays open.
					this.parent.displayTitleScreen();
					this.parent.titleScreenRepaint();
					break;
				}
			}

			// the other player requests we play a multiplayer game
			if (otherPlayerMove == 4) {
				// display the game board
				if (this.parent.isBoardNull()) {
					// The board is created the first time a game is requested.
					this.parent.setupBoard();
				}

				// get the board onto the screen and repaint it
				this.parent.displayBoard();
				this.parent.boardRepaint();
			}

			// the other player wants to disconnect
			if (otherPlayerMove == 7) {
				// tell the other player that the connection is closed, then
				// close the connections
				this.stopThread = true;
				// sendMove only writes while isConnectionOpen is true, and closeConnections clears
				// it, so the 8 must go out before closing.
				sendMove(8);
				closeConnections();
			}

			// the other player has disconnected, and we should close
			if (otherPlayerMove == 8) {
				// No reply is sent here, so the 7 then 8 exchange ends on this side.
				this.stopThread = true;
				closeConnections();
			}

			// the other player wishes to quit
			if (otherPlayerMove == 9) {
				// tell the other player that the connection is closed, then
				// close the connections
				this.stopThread = true;
				// As with 7, the reply has to be sent before closeConnections marks the connection
				// closed.
				sendMove(10);
				closeConnections();
			}

			// this occurs after telling the other player that the game is over
			if (otherPlayerMove == 10) {
				// close the program
				this.stopThread = true;
				// Code 10 answers our own 9, so nothing is sent back before shutting down.
				closeConnections();
				this.parent.notifyDestroyed();
			}
			// check our loop cases again
		}
	}

	/**
	 * Close all connections (such as input/output streams) and the connection.
	 */
	public void closeConnections() {
		// only run this method once
		if (this.parent.isConnectionOpen()) {
			// remove the 'close' command since we're stopping our game
			this.parent.removeCloseConnectionCommand();

			// tell threads to stop where they are
			this.stopThread = true;

			// close all of our input and output streams
			try {
				// If the input stream fails to close, the output stream close is skipped.
				this.clientDIS.close();
				this.clientDOS.close();
			} catch (IOException ioe) {
				System.out
						.println("Problem closing notifier/sDIS/sDOS in closeConnections: "
								+ ioe.toString());
			}

			// attempt to close the connection
			try {
				this.conn.close();
			} catch (IOException ioe) {
				System.out
						.println("Problem closing connection in closeConnections: "
								+ ioe.toString());
			}

			// clear the stored player names
			this.parent.setServerClientNames(null, null);

			// update the names on the title screen
			this.parent.setTitleScreenConnectedTo(null);

			// reset the title screen's status
			this.parent.setTitleScreenStatus(0);

			// NULL all client data and allow GC to take place
			this.clientDIS = null;
			this.clientDOS = null;
			this.conn = null;

			// need to reset the local device
			this.local = null;
			// local is nulled so setupLocalDevice fetches it again for the next search.
			System.gc();

			// set the booleans allowing the games to run multiple times
			this.runOnce = false;

			// flip the active/inactive switch
			this.parent.setIsConnectionOpen(false);

			// add the 'look for players' command
			this.parent.addServerBTCommand();
			// These were removed when the streams opened in setupClientStreams.
			this.parent.addClientBTCommand();

			// restart the board
			if (!this.parent.isBoardNull()) {
				// tell the board to reset
				this.parent.boardRestart();

				// paint off the empty board
				this.parent.boardRepaint();
			}

			// repaint the title screen
			this.parent.titleScreenRepaint();

			// display the title screen
			this.parent.displayTitleScreen();
		}
	}

	/**
	 * The client's thread in MIDP 2.0's Bluetooth.
	 */
	public void run() {
		// if we should continue to run the thread daemon
		while (!this.endNow) {
			// if we haven't run the thread yet
			if (!this.stopThread && !this.runOnce) {
				// only run this once unless reset
				this.runOnce = true;

				// initialize the device and look for a server
				setupLocalDevice();
				// setupClientStreams reads local, which setupLocalDevice assigns, so this order
				// must hold. With Bluetooth off or unavailable local is null, and no search starts.
				if (this.local != null) {
					setupClientStreams();
				}

				// if a server was found, exchange player names
				if (this.conn != null) {
					// sendClientName needs the streams that only exist with a connection.
					sendClientName();
				}

				// game still going - receive the other player's commands
				while (this.parent.isConnectionOpen()) {
					// check if we're stopping the current thread
					if (this.stopThread) {
						// stopThread may also be set through setStopThread; closeConnections
						// clears isConnectionOpen, ending this loop, and leaves stopThread true,
						// so the outer loop waits for setStopThread(false) before searching again.
						closeConnections();
					} else {
						// get the other player's game moves
						receiveMove();
					}
				}
			}
		}
	}

	/**
	 * Set a value for ending the thread.
	 * 
	 * @param end
	 *            Whether a thread should stop running.
	 */
	public void setEndNow(boolean end) {
		// run() checks endNow only at the top of its outer loop, so a session in progress runs to
		// its end first.
		this.endNow = end;
	}

	/**
	 * Set it so the thread is either running or not.
	 * 
	 * @param stop
	 *            Whether or not to stop the thread.
	 */
	public void setStopThread(boolean stop) {
		this.stopThread = stop;
	}

	/**
	 * Set it so the thread runs only once or is able to be run multiple times.
	 * 
	 * @param runOnce
	 *            Whether or not the thread should only run once.
	 */
	public void setRunOnce(boolean runOnce) {
		// false makes run() start a new search on its next pass.
		this.runOnce = runOnce;
	}

	/**
	 * Join the thread back to the main thread (in case it's still running) when
	 * we tell it to stop.
	 */
	public void threadDie() {
		// wait for this thread to finish
		try {
			// join returns only after run() ends, which needs setEndNow(true) first.
			this.clientThread.join();
		} catch (InterruptedException ie) {
			System.out.println("Interrupted Exception in destroyApp: "
					+ ie.toString());
		}
	}
}
