/*
 * Drives FtpClient through its public jobs against an in-memory FakeFtpServer that each test
 * starts fresh on port 21 and stops afterwards, so files made by one test never reach another.
 * Most tests open a connection and log in before working. The assertions check both results and
 * the FtpException messages the client raises for refused replies, line breaks in arguments and a
 * missing server. One test wraps server command handlers to script a refused USER, and a
 * reflective helper reads the connector's data socket to check that refused transfers leave it
 * closed.
 */
package com.fenridex.easy.component.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Jobs of FtpClient against a FakeFtpServer on port 21
 */
public class FtpClientTest {

    /** ftp server */
    private FakeFtpServer server;
    /** client under test */
    private FtpClient client = new FtpClient("localhost");

    /**
     * Builds /home holding an empty sub directory and a.txt with content "a", which is the login
     * directory of the single account user/pass.
     */
    @Before
    public void setUp() {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/home/sub"));
        fileSystem.add(new FileEntry("/home/a.txt", "a"));
        server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("user", "pass", "/home"));
        server.setFileSystem(fileSystem);
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping here frees port 21 for the server of the next test.
        server.stop();
    }

    @Test
    public void testDirectories() {
        // createDir and changeDir work relative to the login directory /home, so the new directory
        // starts empty and b.txt is its only entry.
        client.openConnection();
        client.login("user", "pass");
        client.createDir("new");
        client.changeDir("new");
        client.putAsciiFile("b.txt", "b");
        assertEquals("b.txt", client.list().trim());
        // A path pattern lists another directory without changing into it, and only a.txt matches
        // in /home.
        assertEquals("a.txt", client.list("/home/*.txt").trim());
        client.closeConnections();
        // After closeConnections the client must raise FtpException instead of working on the
        // closed connection.
        try {
            client.list();
            fail("closed connection used");
        } catch (FtpException e) {
            // expected
        }
    }

    @Test
    public void testTransfers() {
        client.openConnection();
        client.login("user", "pass");
        client.putAsciiFile("b.txt", "one");
        client.appendAsciiFile("b.txt", "two");
        assertEquals("onetwo", client.getAsciiFile("b.txt"));
        // Bytes 0, LF, CR and 255 are the ones an ASCII transfer could alter, so the doubled array
        // shows binary put and append pass them unchanged.
        byte[] bytes = {0, 10, 13, (byte) 255};
        client.putBinaryFile("c.bin", bytes);
        client.appendBinaryFile("c.bin", bytes);
        assertArrayEquals(new byte[] {0, 10, 13, (byte) 255, 0, 10, 13, (byte) 255},
                client.getBinaryFile("c.bin"));
    }

    @Test
    public void testDeleteRenameMove() {
        client.openConnection();
        client.login("user", "pass");
        // After the rename and the move into sub no .txt file is left in /home, and deleting
        // sub/c.txt leaves sub empty.
        client.rename("a.txt", "b.txt");
        client.move("b.txt", "sub/c.txt");
        assertEquals("", client.list("/home/*.txt").trim());
        client.delete("sub/c.txt");
        assertEquals("", client.list("sub").trim());
    }

    @Test
    public void testRefusedReplies() throws ReflectiveOperationException {
        client.openConnection();
        List<Runnable> refused = Arrays.<Runnable>asList(
            () -> client.login("user", "wrong"),
            () -> client.delete("missing.txt"),
            () -> client.rename("missing.txt", "b.txt"),
            () -> client.getAsciiFile("missing.txt"),
            () -> client.putAsciiFile("/missing/b.txt", "b"));
        // The calls meet a wrong password, a missing file to delete, rename or fetch, and an
        // upload into a missing directory, so each must fail with a 5xx reply code.
        for (Runnable call : refused) {
            try {
                call.run();
                fail("refused reply accepted");
            } catch (FtpException e) {
                assertTrue(e.getMessage().startsWith("ftp return code 5"));
            }
            // a refused transfer closes the data socket it opened
            Socket socket = dataSocket();
            assertTrue(socket == null || socket.isClosed());
            // the next reply read is the next command's own: no RNTO went out after the refused RNFR
            client.login("user", "pass");
        }
        // Neither the refused rename nor the refused upload may leave a b.txt in /home.
        client.changeDir("/home");
        assertFalse(client.list().contains("b.txt"));
    }

    /**
     * Every argument holding CR or LF, including the lone CR given to getBinaryFile, must fail
     * with the same message, since a CR LF in the user name would end the line and start a second
     * command.
     */
    @Test
    public void testLineBreaksAreRefusedBeforeSending() {
        // the client is not connected: a command sent before the check would fail otherwise
        List<Runnable> calls = Arrays.<Runnable>asList(
            () -> client.login("user\r\nDELE a.txt", "pass"),
            () -> client.login("user", "pass\n"),
            () -> client.changeDir("\n"),
            () -> client.createDir("\n"),
            () -> client.delete("\n"),
            () -> client.rename("a.txt", "\n"),
            () -> client.move("\n", "b.txt"),
            () -> client.getAsciiFile("\n"),
            () -> client.getBinaryFile("\r"),
            () -> client.putAsciiFile("\n", ""),
            () -> client.putBinaryFile("\n", new byte[0]),
            () -> client.appendAsciiFile("\n", ""),
            () -> client.appendBinaryFile("\n", new byte[0]),
            () -> client.list("\n"));
        for (Runnable call : calls) {
            try {
                call.run();
                fail("line break accepted");
            } catch (FtpException e) {
                assertEquals("Invalid line break in FTP command argument", e.getMessage());
            }
        }
    }

    @Test
    public void testNoServer() {
        // With the server stopped nothing listens on port 21, so the client reports its failed
        // connect with this message.
        server.stop();
        try {
            client.openConnection();
            fail("no server");
        } catch (FtpException e) {
            assertEquals("Unable to open connection", e.getMessage());
        }
    }

    @Test
    public void testLoginAfterUserRefused() {
        // The first USER or REIN received gets a 501 reply, and later ones go to the saved
        // original handler: USER gets 501, REIN and the second USER are handled normally, giving
        // the recorded order USER, REIN, USER.
        final List<String> received = new ArrayList<String>();
        for (final String name : new String[] {"USER", "REIN"}) {
            final CommandHandler handler = server.getCommandHandler(name);
            server.setCommandHandler(name, (command, session) -> {
                received.add(name);
                if (received.size() == 1) {
                    session.sendReply(501, "already logged in");
                } else {
                    handler.handleCommand(command, session);
                }
            });
        }
        client.openConnection();
        client.login("user", "pass");
        assertEquals(Arrays.asList("USER", "REIN", "USER"), received);
        // The change into sub succeeding shows that the session ended up logged in after the
        // retry.
        client.changeDir("sub");
    }

    /**
     * The data socket of the client's connector
     */
    private Socket dataSocket() throws ReflectiveOperationException {
        // Both fields are private, so they are opened by reflection; the caller accepts either a
        // null socket or a closed one.
        Field connector = FtpClient.class.getDeclaredField("ftpConnector");
        Field socket = FtpConnector.class.getDeclaredField("dataSocket");
        connector.setAccessible(true);
        socket.setAccessible(true);
        return (Socket) socket.get(connector.get(client));
    }
}
