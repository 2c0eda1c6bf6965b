package com.fenridex.easy.component.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Manual test driver: logs in, lists a directory, then sends raw commands read from standard
 * input.
 */
public class FtpClientMain {

    static {
        // DEBUG level makes every command and reply line logged by FtpConnector visible on the
        // console.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.DEBUG);
    }

    public FtpClientMain() {

    }

    /**
     * @param args arg
     * @throws IOException io exception
     */
    public static void main(String[] args) throws IOException {

        String host = "ftp.example";
        String user = "domain\\ftpuser";
        String pass = "<password>";

        FtpClient ftpClient = new FtpClient(host);
        ftpClient.openConnection();
        ftpClient.login(user, pass);
        String tmpDir = "/share/tmp/demo";
        ftpClient.changeDir(tmpDir);

        // "*" is sent as the NLST argument.
        String list = ftpClient.list("*");
        System.out.println("start list");
        System.out.println(list);
        System.out.println("end list");


    	// A separate connector, not tied to the logged-in session above.
    	FtpConnector ftpConnector = new FtpConnector(host);

        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader reader = new BufferedReader(inputReader);
        // Each input line gets its own connection: open, one command expecting a 3xx reply, close.
        // Errors are printed and the loop continues until the end of the input.
        while (true) {
            String input = reader.readLine();
            if (input == null) {
                break;
            }
            try {
				ftpConnector.openControlConnection();
				ftpConnector.sendCommand(input, FtpConnector.USER_OK);
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				ftpConnector.closeControlConnection();
			}
        }
    }
}
