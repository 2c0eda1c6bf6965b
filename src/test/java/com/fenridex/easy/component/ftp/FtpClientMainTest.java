package com.fenridex.easy.component.ftp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * The console driver against a FakeFtpServer on port 21, ftp.example being mapped to this
 * machine by the hosts file of the test run
 */
public class FtpClientMainTest {

    @Test
    public void testMain() throws Exception {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new FileEntry("/share/tmp/demo/one.txt"));
        fileSystem.add(new FileEntry("/share/tmp/demo/two.txt"));
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("domain\\ftpuser", "<password>", "/"));
        server.setFileSystem(fileSystem);
        server.start();
        PipedOutputStream input = new PipedOutputStream();
        System.setIn(new PipedInputStream(input));
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            // main runs until the end of standard input, which stays open here
            Thread main = new Thread(new FutureTask<Void>(() -> {
                FtpClientMain.main(new String[0]);
                return null;
            }));
            main.setDaemon(true);
            main.start();
            // NOOP gets a 200 reply, not the 3xx the driver expects, so the failure is printed
            input.write("NOOP\n".getBytes());
            input.flush();
            for (int i = 0; i < 200 && !output.toString().contains("ftp return code 200"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
            server.stop();
        }
        String printed = output.toString();
        assertTrue(printed, printed.matches("(?s).*start list\\s+one.txt\\s+two.txt\\s+end list.*"));
        assertTrue(printed, printed.contains("FtpException: ftp return code 200"));
    }
}
