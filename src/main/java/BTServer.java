import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A class to make the device a Bluetooth host to another client device. Contains
 * all methods used to setup local Bluetooth device and to send/receive data as
 * a server. Note that a Thread must be used to prevent freezing up of the
 * device within the GUI.
 */

public class BTServer implements Runnable
{
	// UUID for Connect 4 - arbitrary, but will not change
	private final static UUID CONNECT4_ID = new UUID(
			"615F962D6F764AE5B913B484D009D2FA", false);

	// BT URL of the local server service
	private String BTurl = null;

	// A reference to the local Bluetooth device
	private LocalDevice local = null;

	// A channel of communication for the server device
	private StreamConnectionNotifier notifier = null;

	// A connection to the game's client
	private StreamConnection conn = null;

	// An input stream for the client
	private DataInputStream serverDIS = null;

	// An output stream for the client
	private DataOutputStream serverDOS = null;

	// Reference to the main MIDlet class
	private C4 parent = null;

	// A thread used to prevent the device from freezing during transmissions
	private Thread serverThread = null;

	// If the server should be terminated
	private volatile boolean endNow = false;

	// If the server's thread should be stopped (used for loops)
	private volatile boolean stopThread = false;

	// If the server's thread should only be run once
	private volatile boolean runOnce = false;

	// Used for receiving an integer
	private int otherPlayerMove = 0;

	/**
	 * Constructor for a BTServer. Initializes parent field, which is a
	 * reference to the main MIDlet.
	 * 
	 * @param parent
	 *            A reference to the Connect 4 program.
	 */
	public BTServer(C4 parent)
	{
		// assign a reference to the program
		this.parent = parent;

		// let the thread run its setup
		this.runOnce = false;

		// initialize the thread if need be
		if (this.serverThread == null)
		{
			// initialize our thread
			this.serverThread = new Thread(this);

			// start the thread
			this.serverThread.start();
		}
	}

	/**
	 * Set the local Bluetooth device on so it can communicate with its
	 * surrounding devices. Called once.
	 */
	public void setupLocalDevice()
	{
		// make the local Bluetooth Device responsive to Bluetooth queries
		try
		{
			// get the local device's Bluetooth identification
			this.local = LocalDevice.getLocalDevice();

			// set the local Bluetooth device to be discoverable
			this.local.setDiscoverable(DiscoveryAgent.GIAC);
		}
		// if a Bluetooth state exception occurs
		catch (BluetoothStateException bse)
		{
			System.out.println("BSE Exception in setupLocalDevice: "
					+ bse.toString());
		}
	}

	/**
	 * Set up the server's input and output streams for accepting commands and
	 * sending positions.
	 */
	public void setupServerStreams()
	{
		try
		{
			// create the connection notifier
			try
			{
				this.notifier = (StreamConnectionNotifier) Connector
						.open(this.BTurl);
			}
			// if we haven't allowed Bluetooth access
			catch (SecurityException sc)
			{
				// notifier stays null, so acceptAndOpen is skipped and the else branch below
				// re-enables searching.
				this.parent.securityAlert();
			}

			// acceptAndOpen blocks until a client connects or the notifier is closed;
			// closeNotifier ends the wait with the IOException caught below.
			try
			{
				// look for client connections
				if (this.notifier != null)
				{
					// allow the user to view the "looking for clients" display
					this.parent.waitForPlayer();

					// if a connection is established, a conn object is created
					this.conn = this.notifier.acceptAndOpen();
				}
			}
			// in case the device's notifier is shut
			catch (IOException ioe)
			{
				// conn stays null here, so the else branch below restores the search commands.
				System.out.println("IO - notifier shut: " + ioe.toString());
			}

			// if a nearby client is found, then all the data I/O can take place
			if (this.conn != null)
			{
				// create an input stream object from the connection
				this.serverDIS = this.conn.openDataInputStream();

				// create an output stream object from the connection
				this.serverDOS = this.conn.openDataOutputStream();

				// if a client is found, remove the "Server BT Cancel" since we
				// no longer need it to stop searching for clients
				this.parent.removeCancelConnectionCommand();
			}
			// don't enable "server bt cancel" but allow for re-searching for
			// players
			else
			{
				// removes the server bt cancel button
				this.parent.removeCancelConnectionCommand();

				// enable server and client lookups again
				this.parent.addServerBTCommand();
				// runOnce stays true, so run() does not accept again until setRunOnce(false).
				this.parent.addClientBTCommand();
			}
		}
		// if an IO exception occurs
		catch (IOException ioe)
		{
			System.out.println("IO Exception in setupServerStreams: "
					+ ioe.toString());
			// A connection whose streams failed is not used, and searching is offered again.
			this.conn = null;
			this.parent.removeCancelConnectionCommand();
			this.parent.addServerBTCommand();
			this.parent.addClientBTCommand();
		}
	}

	/**
	 * Send a server's name to a client, and get the client's name back into a
	 * string.
	 */
	public void sendServerName()
	{
		// local variables
		String s = null, c = null;

		// allow to transmit and receive names
		try
		{
			// send the server's name via an output stream
			s = this.local.getFriendlyName();
			this.serverDOS.writeUTF(s);
			// Flush before the blocking readUTF; the client also writes its name before reading,
			// so neither side waits on the other.
			this.serverDOS.flush();

			// receive the client's name via an input stream
			c = this.serverDIS.readUTF();

		}
		// if an IO error occurs
		catch (IOException ioe)
		{
			// The steps below still run after a failure, and stopThread makes run() close the
			// connection at once.
			System.out.println("IO Exception in sendServerName: "
					+ ioe.toString());
			this.stopThread = true;
		}

		// flip a switch indicating that a connection is open
		this.parent.setIsConnectionOpen(true);

		// store both the server and the client's name
		this.parent.setServerClientNames(s, c);

		// update info on the title screen
		this.parent.setTitleScreenConnectedTo(c);

		// add a command to close the connection
		this.parent.addCloseConnectionCommand();
	}

	/**
	 * Send a player's move to the client device.
	 * 
	 * @param code
	 *            A code describing what movement was made by the player.
	 */
	public void sendMove(int code)
	{
		// only send while connected
		if (this.parent.isConnectionOpen())
		{
			// transmit the move code to the client
			try
			{
				// Each code goes out as one 4-byte big-endian int, matching readInt on the client;
				// code 3 becomes 00 00 00 03.
				this.serverDOS.writeInt(code);
				this.serverDOS.flush();
				System.out.println("Server sending move: " + code);
			}
			// if an IO exception occurs
			catch (IOException ioe)
			{
				System.out
						.println("IO Exception (server) caught in sendMove :"
								+ ioe.toString());
			}

			// remove the play command if the player made a move choice
			if (code == 3)
			{
				// Sending 3 gives the turn away; the play command comes back only when the
				// client's 3 or 6 arrives.
				this.parent.removePlayCommand();
			}
		}
	}

	/**
	 * Receive a command from the client (opponent).
	 */
	public void receiveMove()
	{
		// reinitialize move
		this.otherPlayerMove = 0;

		// keep reading commands until the thread is told to stop
		System.out.println("receiveMove");
		// Only stopThread ends this loop; each command is handled and then the next one is read.
		while ((otherPlayerMove != 3 || otherPlayerMove != 5
				|| otherPlayerMove != 7 || otherPlayerMove != 8)
				&& !stopThread)
		{
			// read the opponent's command
			try
			{
				// Each pass starts with no command, so a skipped or failed read applies none.
				this.otherPlayerMove = 0;
				try
				{
					// Skips the blocking read if another thread set stopThread after the loop
					// check.
					if (!stopThread)
					{
						// readInt blocks until four bytes arrive, so stopThread is only seen
						// between two commands.
						otherPlayerMove = serverDIS.readInt();
					}
				}
				// in case an NP exception occurs
				catch (NullPointerException npe)
				{
					// serverDIS is null once closeConnections has run; the NPE is logged and
					// otherPlayerMove stays 0.
					System.out.println("NP Exception caught in receiveMove: "
							+ npe.toString());
				}
			}
			// the connection failed; treat it as a disconnect
			catch (IOException ioe)
			{
				// A failed or ended stream is treated like code 8: close locally and send nothing
				// back.
				otherPlayerMove = 8;
			}

			// apply the move to the board
			if (!this.parent.isBoardNull())
			{
				switch (this.otherPlayerMove)
				{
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
					this.parent.addPlayCommand();
					break;

				// reset the game
				case 6:
					this.parent.boardRestart();
					this.parent.addPlayCommand();
					break;

				// back to the title screen
				case 5:
					this.parent.displayTitleScreen();
					this.parent.titleScreenRepaint();
					break;
				}
			}

			// the other player requests we play a multiplayer game
			if (otherPlayerMove == 4)
			{
				// display the game board
				if (this.parent.isBoardNull())
				{
					this.parent.setupBoard();
				}
				// On a game request the server's play command is removed; it comes back only when
				// the client's 3 or 6 arrives.
				this.parent.removePlayCommand();
				this.parent.boardRepaint();
				// get the board onto the screen
				this.parent.displayBoard();
			}

			// the other player wants to disconnect
			if (otherPlayerMove == 7)
			{
				// tell the other player that the connection is closed, then
				// close the connections
				this.stopThread = true;
				// sendMove only writes while isConnectionOpen is true, and closeConnections clears
				// it, so the 8 must go out before closing.
				sendMove(8);
				closeConnections();
			}

			// the other player has disconnected, and we should close
			if (otherPlayerMove == 8)
			{
				// No reply is sent here, so the 7 then 8 exchange ends on this side.
				this.stopThread = true;
				closeConnections();
			}

			// the other player wishes to quit
			if (otherPlayerMove == 9)
			{
				// tell the other player that the connection is closed, then
				// close the connections
				this.stopThread = true;
				// As with 7, the reply has to be sent before closeConnections marks the connection
				// closed.
				sendMove(10);
				closeConnections();
			}

			// this occurs after telling the other player that the game is over
			if (otherPlayerMove == 10)
			{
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
	 * Close all connections (such as input/output streams, notifier) and the
	 * connection.
	 */
	public void closeConnections()
	{
		// only run this method once
		if (this.parent.isConnectionOpen())
		{
			// remove the 'close' command since we're stopping our game
			this.parent.removeCloseConnectionCommand();

			// tell threads to stop where they are
			this.stopThread = true;

			// close the notifier and all of our input and output streams
			try
			{
				// If the notifier fails to close, both stream closes are skipped.
				this.notifier.close();
				this.serverDIS.close();
				this.serverDOS.close();
			}
			catch (IOException ioe)
			{
				System.out
						.println("Problem closing notifier/sDIS/sDOS in closeConnections: "
								+ ioe.toString());
			}

			// attempt to close the connection
			try
			{
				this.conn.close();
			}
			catch (IOException ioe)
			{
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

			// NULL all server data and allow GC to take place
			this.serverDIS = null;
			this.serverDOS = null;
			this.conn = null;

			// need to reset the local device
			this.local = null;
			// local and notifier are nulled so the next run() pass sets both up again.
			this.notifier = null;
			System.gc();

			// set the booleans allowing the games to run multiple times
			this.runOnce = false;

			// flip the active/inactive switch
			this.parent.setIsConnectionOpen(false);

			// add the 'look for players' command
			this.parent.addServerBTCommand();
			// These come back so the user can host or search again.
			this.parent.addClientBTCommand();

			// restart the board
			if (!this.parent.isBoardNull())
			{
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
	 * The server's thread in MIDP 2.0's Bluetooth.
	 */
	public void run()
	{
		// if we should continue to run the thread daemon
		while (!this.endNow)
		{
			// if we haven't run the thread yet
			if (!this.stopThread && !this.runOnce)
			{
				// only run this once unless reset
				this.runOnce = true;

				// initialize the server and look for clients
				setupLocalDevice();
				// SPP service URL with our UUID, accepting connections without
				// prompting the user
				this.BTurl = "btspp://localhost" + ":"
						+ CONNECT4_ID.toString() + ";" + "name=" + "Connect4"
						+ ";" + "authorize=false";
				// Needs the BTurl built just above; swapping the two would open a null URL.
				setupServerStreams();

				// if a client was found, send the client the host player's
				// name
				if (this.conn != null)
				{
					// sendServerName needs the streams that only exist with a connection.
					sendServerName();
				}

				// game still going - receive the other player's commands
				while (this.parent.isConnectionOpen())
				{
					// check if we're stopping the current thread
					if (this.stopThread)
					{
						// closeConnections leaves stopThread true and runOnce false, so run()
						// waits for setStopThread(false) before accepting again.
						closeConnections();
					}
					// continue playing the game
					else
					{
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
	public void setEndNow(boolean end)
	{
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
	public void setStopThread(boolean stop)
	{
		// run() starts a new session only while this is false; receiveMove sees it only between
		// reads.
		this.stopThread = stop;
	}

	/**
	 * Set it so the thread runs only once or is able to be run multiple times.
	 * 
	 * @param runOnce
	 *            Whether or not the thread should only run once.
	 */
	public void setRunOnce(boolean runOnce)
	{
		// false lets run() open a new notifier on its next pass.
		this.runOnce = runOnce;
	}

	/**
	 * Close the stream connection notifier for the host device.
	 */
	public void closeNotifier()
	{
		// close the notifier after clicking Cancel
		if (this.notifier != null)
		{
			// Closing the notifier ends a pending acceptAndOpen, after which setupServerStreams
			// re-adds the search commands.
			try
			{
				// close the notifier
				this.notifier.close();

				// reset the title screen's status
				this.parent.setTitleScreenStatus(0);
			}
			// in case an IO exception occurs in this method
			catch (IOException ioe)
			{
				System.out.println("IO in command close BT connections: "
						+ ioe.toString());
			}
		}
	}

	/**
	 * Join the thread back to the main thread (in case it's still running) when
	 * we tell it to stop.
	 */
	public void threadDie()
	{
		// wait for this thread to finish
		try
		{
			// join returns only after run() ends, which needs setEndNow(true) first.
			this.serverThread.join();
		}
		catch (InterruptedException ie)
		{
			System.out.println("Interrupted Exception in destroyApp: "
					+ ie.toString());
		}
	}
}
