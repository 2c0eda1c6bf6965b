/*
 * Exercises FtpConnector's raw command and reply handling against an in-memory FakeFtpServer.
 * setUp starts the server with one account whose home is /home and with custom help text, opens
 * the control connection and checks the 220 greeting. tearDown closes that connection before
 * stopping the server. One test checks reply codes, a multi-line reply and the FtpException for an
 * unexpected code. The other stores and reads back a file in binary mode and then in ASCII mode,
 * each time over a fresh data connection.
 */
package com.fenridex.easy.component.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Raw commands of FtpConnector against a FakeFtpServer on port 21
 */
public class FtpConnectorTest {

    /** ftp server */
    private FakeFtpServer server;
    /** connector under test */
    private FtpConnector connector = new FtpConnector("localhost");

    @Before
    public void setUp() throws IOException {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/home"));
        server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("user", "pass", "/home"));
        server.setFileSystem(fileSystem);
        // The help text holds embedded line breaks, one already prefixed with 214-, so the HELP
        // reply spans three lines.
        server.setHelpText(Collections.singletonMap("", "first\n214-second\nthird"));
        server.start();
        assertTrue(connector.openControlConnection().startsWith("220 "));
    }

    @After
    public void tearDown() throws IOException {
        connector.closeControlConnection();
        server.stop();
    }

    @Test
    public void testReplies() throws IOException {
        // The one-argument sendCommand leaves the reply for retrieveReplyCode, which returns just
        // its code, here 331 for a known user awaiting a password.
        connector.sendCommand("USER user");
        assertEquals("331", connector.retrieveReplyCode());
        assertTrue(connector.sendCommand("PASS pass", FtpConnector.PASSWORD_OK).startsWith("230 "));
        // only the first digit is compared, and the lines of a reply are joined with \r\n up to "214 "
        assertEquals("214-first\r\n214-second\r\n214 third.", connector.sendCommand("HELP", FtpConnector.COMMAND_OK));
        try {
            // A 550 reply to CWD on a missing directory does not match the expected code, and the
            // exception message starts with the full reply.
            connector.sendCommand("CWD /missing", FtpConnector.REQUEST_OK);
            fail("550 accepted");
        } catch (FtpException e) {
            assertTrue(e.getMessage().startsWith("ftp return code 550 "));
        }
    }

    @Test
    public void testDataConnections() throws IOException {
        // Each upload keeps this order: open the data connection, send STOR and expect the opened
        // reply, write, close the data connection so the server sees the end of the file, then
        // checkReply for the completion reply.
        connector.sendCommand("USER user", FtpConnector.USER_OK);
        connector.sendCommand("PASS pass", FtpConnector.PASSWORD_OK);
        connector.sendCommand("TYPE I", FtpConnector.COMMAND_OK);
        byte[] bytes = {0, 10, 13, (byte) 255};
        connector.openDataConnection();
        connector.sendCommand("STOR a.bin", FtpConnector.DC_OPENED);
        connector.writeBinaryData(bytes);
        connector.closeDataConnection();
        connector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        connector.openDataConnection();
        // The download passes both the opened and the transfer-complete codes, and unlike the
        // upload no checkReply follows it.
        connector.sendCommand("RETR a.bin", new String[] {FtpConnector.DC_OPENED, FtpConnector.FILE_TRANSFER_OK});
        assertArrayEquals(bytes, connector.readBinaryData());
        connector.closeDataConnection();

        // TYPE A switches to ASCII mode for the text round trip.
        connector.sendCommand("TYPE A", FtpConnector.COMMAND_OK);
        connector.openDataConnection();
        connector.sendCommand("STOR a.txt", FtpConnector.DC_OPENED);
        connector.writeAsciiData("text");
        connector.closeDataConnection();
        connector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        connector.openDataConnection();
        connector.sendCommand("RETR a.txt", new String[] {FtpConnector.DC_OPENED, FtpConnector.FILE_TRANSFER_OK});
        assertEquals("text", connector.readAsciiData());
        connector.closeDataConnection();
    }
}
