/*
 * Plays C4's Bluetooth game against a peer that runs on its own emulated Bluetooth stack, in a
 * thread of its own. startTheAir starts BlueCove's in-process emulator once and makes the test
 * thread's stack the default, so threads without a stack of their own use it. Each test starts a
 * fresh Phone, and stopThePeer shuts the peer's stack down afterwards. A Peer either hosts the C4
 * service UUID and waits, or searches for it and connects; either way it trades friendly names by
 * writeUTF and readUTF. The test then writes and reads int codes through the peer's streams and
 * checks C4's screens and board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The Bluetooth jobs of C4 against a second emulated phone, the peer, which speaks C4's protocol:
 * its name by writeUTF, then int codes.
 */
public class BluetoothTest {
    /**
     * The peer hosts under this UUID and searches by it, so the joins in these tests meet only if
     * C4 uses the same one; false makes it a long 128-bit UUID.
     */
    static final UUID C4_SERVICE = new UUID("615F962D6F764AE5B913B484D009D2FA", false);

    /**
     * Stack ID of the test thread, set once for the class; Peer.stop switches back to it after a
     * shutdown, and the Bluetooth-off test restores it as the default.
     */
    static Object device;
    Phone phone;
    String name;
    Peer peer;

    @BeforeClass
    public static void startTheAir() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Creates the local device on this thread's emulated stack, so there is a stack ID to read
        // and make the default on the next lines.
        LocalDevice.getLocalDevice();
        device = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(device);
    }

    @Before
    public void start() throws Exception {
        // The test's device name, which the tests expect C4 to report for itself and the peer to
        // receive as otherName.
        name = LocalDevice.getLocalDevice().getFriendlyName();
        phone = new Phone();
    }

    @After
    public void stopThePeer() {
        // Tests that never make a peer leave this null; shutting a peer's stack stops a later
        // search from finding a leftover host.
        if (peer != null) {
            peer.stop();
        }
    }

    /** The other phone, on a Bluetooth device of its own. */
    static class Peer implements Runnable {
        /**
         * True opens the C4 service and waits for C4 to join; false searches for C4's service and
         * connects to it.
         */
        final boolean hosts;
        Object device;
        String name;
        String otherName;
        StreamConnectionNotifier notifier;
        StreamConnection conn;
        DataInputStream in;
        DataOutputStream out;
        /**
         * run cannot throw, so any exception is kept here for the test thread to assertNull after
         * starting or joining the peer.
         */
        Exception failure;

        Peer(boolean hosts) {
            this.hosts = hosts;
        }

        public void run() {
            try {
                // Kept so that stop, called from the test thread, can shut down this thread's
                // stack.
                device = BlueCoveImpl.getThreadBluetoothStackID();
                LocalDevice local = LocalDevice.getLocalDevice();
                name = local.getFriendlyName();
                if (hosts) {
                    notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                            + C4_SERVICE + ";name=Connect4");
                    // Blocks until C4 connects, which is why start waits only for the notifier.
                    conn = notifier.acceptAndOpen();
                } else {
                    // Inquires for devices and returns a connection URL for one that offers the
                    // UUID, or null if none does.
                    String url = local.getDiscoveryAgent().selectService(C4_SERVICE,
                            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    if (url == null) {
                        // Ends with conn and failure both null, which the tests read as no service
                        // found.
                        return;
                    }
                    conn = (StreamConnection) Connector.open(url);
                }
                in = conn.openDataInputStream();
                out = conn.openDataOutputStream();
                // The peer writes its own name before reading, so otherName ends up as C4's name.
                out.writeUTF(name);
                out.flush();
                otherName = in.readUTF();
            } catch (Exception e) {
                failure = e;
            }
        }

        /** Runs the peer on its own device; a host is waiting for C4 when this returns. */
        Thread start() throws Exception {
            // The new emulator stack makes the peer a separate Bluetooth device from the one C4
            // uses.
            Thread thread = EmulatorTestsHelper.runNewEmulatorStack(this);
            if (hosts) {
                // A host returns only once its service is open, or run failed, so a Join that C4
                // starts afterwards can find it.
                Phone.waitFor("the peer to host", () -> notifier != null || failure != null);
            }
            return thread;
        }

        /**
         * Needs a connection; notifier is set only for a host.
         */
        void close() throws Exception {
            conn.close();
            if (notifier != null) {
                notifier.close();
            }
        }

        /** Switches the peer's device off, so that a later search does not find it. */
        void stop() {
            // shutdownThreadBluetoothStack acts on the calling thread's stack, so the test thread
            // borrows the peer's stack, shuts it, and takes its own back.
            BlueCoveImpl.setThreadBluetoothStackID(device);
            BlueCoveImpl.shutdownThreadBluetoothStack();
            BlueCoveImpl.setThreadBluetoothStackID(BluetoothTest.device);
        }

        void send(int code) throws Exception {
            // Each code goes as a 4-byte int, flushed at once so C4 can read it without waiting.
            out.writeInt(code);
            out.flush();
        }
    }

    TitleScreen title() {
        return phone.screen(TitleScreen.class);
    }

    void waitForTitle(String text) {
        // text adds a newline after each drawString, so this holds only when the title screen
        // draws exactly this one string.
        Phone.waitFor(text, () -> Phone.text(title()::paint).equals(text + "\n"));
    }

    /** Waits for the title screen to say Nobody and to offer both Bluetooth commands again. */
    void waitForNobody() {
        // Join BT Game comes back only after the connection has ended, so the checks that follow
        // do not race it.
        Phone.waitFor("the Bluetooth commands", () -> Phone.commands(title()).contains("Join BT Game"));
        assertFalse(phone.c4.isConnectionOpen());
        waitForTitle("Connected To: Nobody");
        assertTrue(Phone.commands(title()).contains("Create BT Game"));
    }

    /** Creates a BT game, and waits until the menu offers Cancel BT in place of the search commands. */
    void createBTGame() {
        phone.command("Create BT Game");
        waitForTitle("Waiting for connection");
        Phone.waitFor("the host's menu", () -> !Phone.commands(title()).contains("Join BT Game"));
        assertTrue(Phone.commands(title()).contains("Cancel BT"));
    }

    /** C4 hosts a game, and the peer finds it by C4's UUID and joins. */
    void hostForAPeer() throws Exception {
        createBTGame();
        peer = new Peer(false);
        // join waits until the peer's search has ended and the names have been traded.
        peer.start().join();
        assertNull(peer.failure);
        waitForTitle("Connected To: " + peer.name);
    }

    /** A peer hosts a game, and C4 finds it by its UUID and joins. */
    void joinAHostingPeer() throws Exception {
        peer = new Peer(true);
        Thread thread = peer.start();
        phone.command("Join BT Game");
        // The hosting peer blocks in acceptAndOpen until C4 joins, so the join is bounded to 20
        // seconds.
        thread.join(20000);
        assertNull(peer.failure);
        waitForTitle("Connected To: " + peer.name);
    }

    @Test
    public void hostPlaysAPeerThatJoins() throws Exception {
        hostForAPeer();
        assertEquals(name, peer.otherName);
        // C4 hosted, so it names itself the server and the peer the client.
        assertEquals(name, phone.c4.getServerName());
        assertEquals(peer.name, phone.c4.getClientName());
        assertTrue(Phone.commands(title()).contains("Disconnect BT"));
        assertFalse(Phone.commands(title()).contains("Create BT Game"));

        // Code 4 is what C4 itself sends on Start, so here the peer starts the game and C4 shows
        // the board.
        peer.send(4);
        Board board = phone.board();
        assertTrue("red is the peer", Phone.text(board.getStats()).startsWith(
                peer.name + " Wins: 0\n" + name + " Wins: 0\n"));
        // The codes 1, 2 and 3 follow the keys LEFT, RIGHT and FIRE, as the reads below show;
        // right, right, left and drop land red in the bottom row, row 5, of column 1.
        peer.send(2);
        peer.send(2);
        peer.send(1);
        peer.send(3);
        Phone.waitFor("the peer's drop", () -> phone.colour(5, 1) == Phone.RED && !board.isRedsTurn());
        Phone.waitFor("the turn to pass", () -> Phone.commands(board).contains("Play"));

        phone.key(Canvas.RIGHT);
        assertEquals(2, peer.in.readInt());
        // The second LEFT is still sent as code 1.
        phone.key(Canvas.LEFT);
        phone.key(Canvas.LEFT);
        assertEquals(1, peer.in.readInt());
        assertEquals(1, peer.in.readInt());
        phone.key(Canvas.FIRE);
        assertEquals(3, peer.in.readInt());
        board.getDrop().join();
        assertEquals(Phone.YELLOW, phone.colour(5, 0));

        // C4 answers code 7 with 8 before the peer closes the link.
        peer.send(7);
        assertEquals(8, peer.in.readInt());
        peer.close();
        waitForNobody();
        assertFalse(Phone.commands(title()).contains("Disconnect BT"));
    }

    @Test
    public void playMovesOnlyOnThisPhonesTurn() throws Exception {
        hostForAPeer();
        phone.command("Start");
        assertEquals(4, peer.in.readInt());
        Board board = phone.board();
        phone.command("Play");
        // The peer is red and moves first, so Play on C4's board drops nothing yet.
        assertNull("red, the peer, moves first", board.getDrop());
        peer.send(3);
        Phone.waitFor("the peer's drop", () -> board.getDrop() != null);
        board.getDrop().join();
        phone.command("Play");
        // Play sends the same code 3 as FIRE.
        assertEquals(3, peer.in.readInt());
    }

    @Test
    public void cancelWhileWaitingClosesTheService() throws Exception {
        createBTGame();
        phone.command("Cancel BT");
        waitForNobody();
        assertFalse(Phone.commands(title()).contains("Cancel BT"));
        peer = new Peer(false);
        peer.start().join();
        // With the peer's run over and no connection, its search found no C4 service.
        assertNull("no service is left to join", peer.conn);
        // BlueCove's selectService can pass over one of several devices that its inquiry finds
        peer.stop();
        // hostForAPeer puts a new peer in place, which stopThePeer then shuts.
        hostForAPeer();
    }

    @Test
    public void joinConnectsToAHostingPeer() throws Exception {
        joinAHostingPeer();
        assertEquals(name, peer.otherName);
        // C4 joined, so the peer is the server.
        assertEquals(peer.name, phone.c4.getServerName());
        assertEquals(name, phone.c4.getClientName());
        // The peer starts the same 9 and 10 exchange that C4 starts when it exits.
        peer.send(9);
        assertEquals(10, peer.in.readInt());
        peer.close();
        waitForNobody();
        peer.stop();
        peer = new Peer(true);
        // The join times out while the host waits in acceptAndOpen, leaving conn null.
        peer.start().join(2000);
        assertNull("C4 searches again only when asked", peer.conn);
    }

    @Test
    public void joinWithNobodyHostingGoesBack() throws Exception {
        phone.command("Join BT Game");
        // The search has begun once Join BT Game leaves the menu; waitForNobody then waits for it
        // to end.
        Phone.waitFor("the search", () -> !Phone.commands(title()).contains("Join BT Game"));
        waitForNobody();
        joinAHostingPeer();
    }

    @Test
    public void joinWithBluetoothOffCanJoinOnceItIsOn() throws Exception {
        // C4's threads get no stack to use, so its search fails.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        phone.command("Join BT Game");
        // The search asks for the local device at once, and fails
        Thread.sleep(1000);
        // Restores the stack so that the next Join can work.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(device);
        waitForNobody();
        joinAHostingPeer();
    }

    @Test
    public void exitWhileConnectedTellsThePeerFirst() throws Exception {
        hostForAPeer();
        phone.command("Exit C4");
        assertTrue(phone.alert("Exit?").getString().contains("disconnect the other player"));
        phone.command("Yes");
        // C4 announces its exit with code 9 and keeps the connection open until the peer answers
        // with 10.
        assertEquals(9, peer.in.readInt());
        assertTrue(phone.c4.isConnectionOpen());
        peer.send(10);
        Phone.waitFor("C4 to end", () -> MIDletBridge.getCurrentMIDlet() != phone.c4);
        peer.close();
    }
}
