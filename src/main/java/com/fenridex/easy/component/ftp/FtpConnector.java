package com.fenridex.easy.component.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Connect to server
 * 
 */
public class FtpConnector {

    /** logger */
    private final Logger logger = Logger.getLogger(getClass());
    /** Cause official FTP use \r\n as end of line */
    private final String newLine = "\r\n";
    /** buffer size */
    public static final int BUFFER_SIZE = 64 * 1024;

    /** Default control port */
    private static final int CONTROL_PORT = 21;
    /** Message from server to indicates that server is ok */
    public static final String SERVICE_OK = "220";
    /** Message to indicates the user is ok */
    public static final String USER_OK = "331";
    /** Message to indicates the user is logged */
    public static final String PASSWORD_OK = "230";
    /** Message to indicates the user is loged */
    public static final String USER_LOG = "501";
    /** Message to indicates the passive mode is on */
    public static final String PASSIVE_MODE = "227";
    /** Message to indicates a command is ok */
    public static final String COMMAND_OK = "200";
    /** Message to indicates a request is ok */
    public static final String REQUEST_OK = "250";
    /** Message to indicates the data connection is ok for transfert */
    public static final String DC_OK = "125";
    /** Message to indicates the Data connection is open */
    public static final String DC_OPENED = "150";
    /** Message to indicates the file transfer is ok */
    public static final String FILE_TRANSFER_OK = "226";
    /** Message to indicates the file action is pending */
    public static final String FILE_ACTION_PENDING = "350";
    /** Message to say we close the connection */
    public static final String GOODBYE = "221";
    
    /**
     * FTP host for connection (network address)
     */
    private String host;

    /**
     * FTP port for connection (default 21)
     */
    private int port;
    /** control "channel" socket */
    private Socket controlSocket;
    /** data "channel" socket */
    private Socket dataSocket;
    /**
     * The input for read the reply of server
     */
    private BufferedReader inControl;
    /**
     * The destination of reply or commands
     */
    private PrintStream outControl;
    /**
     * The input stream for readings datas files
     */
    private InputStream inData;
    /**
     * The destination of datas (files, uploads)
     */
    private OutputStream outData;

    /**
     * Constructor
     * 
     * @param host
     *            the host to use for connection
     */
    public FtpConnector(final String host) {
        // Uses the standard FTP control port 21.
        this(host, CONTROL_PORT);
    }

    /**
     * Constructor with host and port
     * 
     * @param host
     *            the host to connect
     * @param port
     *            the port to use
     */
    public FtpConnector(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Close the control connection
     * 
     * @throws IOException
     *             exception
     */
    public void closeControlConnection() throws IOException{
        // Readers and writers are closed before the socket. Fields are not cleared, so a later
        // call closes the same objects again.
        if (inControl != null) {
            inControl.close();
        }
        if (outControl != null) {
            outControl.close();
        }
        if (controlSocket != null) {
            controlSocket.close();
        }
    }

    /**
     * Close the data connection
     * 
     * @throws IOException
     *             exception
     */
    public void closeDataConnection() throws IOException {
        if (inData != null) {
            inData.close();
        }
        if (outData != null) {
            outData.close();
        }
        if (dataSocket != null) {
            dataSocket.close();
        }
    }

    /**
     * Send the open command to the server
     * 
     * @return server reply after open
     * @throws IOException
     *             exception
     */
    public String openControlConnection() throws IOException {
    	
        // The greeting must be read before any command; otherwise every later reply would be one
        // line behind.
        controlSocket = new Socket(host, port);
        inControl = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
        outControl = new PrintStream(new BufferedOutputStream(controlSocket.getOutputStream()));
        return this.checkReply(SERVICE_OK);
    }

    /**
     * Open data connection
     * 
     * @throws IOException
     *             exception
     */
    public void openDataConnection() throws IOException {
        String reply = this.sendCommand("PASV", PASSIVE_MODE);
        StringBuffer sb = new StringBuffer();
        // the PASV reply holds "(h1,h2,h3,h4,p1,p2)"
        int pos1 = reply.indexOf('(');
        int pos2 = reply.indexOf(')');
        String addport = reply.substring(pos1 + 1, pos2);
    
        StringTokenizer st = new StringTokenizer(addport, ",");
        // The first four numbers form the dotted host address, with no dot after the fourth.
        for (int i = 1; i <= 4; i++) {
            String token = st.nextToken();
            sb.append(token);
            if (i != 4) {
                sb.append('.');
            }
        }
        
        int p1 = Integer.parseInt(st.nextToken());
        int p2 = Integer.parseInt(st.nextToken());
        // p1 is the high byte and p2 the low byte of the port.
        int port = (p1 << 8) + p2;
        logger.debug("Open passive mode : " + sb.toString() + ", " + port);
        dataSocket = new Socket(sb.toString(), port);
        inData = dataSocket.getInputStream();
        outData = dataSocket.getOutputStream();
    }

    /**
     * Read the ASCII datas send by the servers
     * 
     * @return the file
     * @throws IOException
     *             exception
     */
    public String readAsciiData() throws IOException {
        // The initial capacity is 640K chars. Bytes are decoded with the platform default charset.
        StringWriter writer = new StringWriter(BUFFER_SIZE * 10);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inData));
        char[] chars = new char[BUFFER_SIZE];
        int length;
        while ((length = reader.read(chars)) != -1) {
            writer.write(chars, 0, length);
        }
        return writer.toString();
    }

    /**
     * Read the binary datas send by the server
     * 
     * @return a byte array containing the binary file datas
     * @throws IOException
     *             IOException
     */
    public byte[] readBinaryData() throws IOException {
        // Reads until the server closes the data stream; the result holds the whole file.
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE * 10);
        BufferedInputStream reader = new BufferedInputStream(inData);
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = reader.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Write the ASCII datas to the server
     * 
     * @param file
     *            file to write
     * @throws IOException
     *             exception
     */
    public void writeAsciiData(String file) throws IOException {
        // The writer is flushed but not closed, so the socket stays open until
        // closeDataConnection. Without the flush, buffered text would be lost.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outData));
        writer.write(file);
        writer.flush();
    }

    /**
     * Write the binary datas to the server
     * 
     * @param bytes
     *            bytes to write
     * @throws IOException
     *             exception
     */
    public void writeBinaryData(byte[] bytes) throws IOException {
        // The flush is needed because closeDataConnection closes outData, not this buffer.
        BufferedOutputStream output = new BufferedOutputStream(outData);
        output.write(bytes);
        output.flush();
    }

    /**
     * Read the reply of the server and get the reply code
     * 
     * @return the parsed reply code
     * @throws IOException
     *             exception
     */
    public String retrieveReplyCode() throws IOException {
        // Returns only the first three characters. Continuation lines of a multi-line reply are
        // left unread, and a null or shorter line throws an unchecked exception.
        String line = inControl.readLine();
        logger.debug("ftp readReply : '" + line +"'");
        return line.substring(0, 3);
    }

    /**
     * Check the reply
     * 
     * @param code
     *            ref code
     * @throws IOException
     *             exception
     * @return reply
     */
    public String checkReply(String code) throws IOException {
    	
    	// All lines of the reply are joined with \r\n and returned, so callers can parse the text,
    	// as openDataConnection does.
    	StringBuffer sb = new StringBuffer();
        
        String line = inControl.readLine();
        logger.debug("ftp checkReply '" + code + "' = '" + line +"'");
        String firstDigit = line.substring(0,1);
        sb.append(line);
        // A '-' after the three-digit code starts a multi-line reply. Lines are read until one
        // starts with the same three digits and a space.
        if (line.charAt(3) == '-') {
        	String lastCode = line.substring(0,3) + " ";
        	while (true) {
	        	line = inControl.readLine();
	            sb.append(newLine);
	            sb.append(line);
	        	if (line.startsWith(lastCode)) break;
        	} 
        }
        // Only the first digit is compared: "125" accepts 150, and "250" accepts 257.
        if (code.startsWith(firstDigit)) {
            return sb.toString();
        }
        
        throw new FtpException("ftp return code " +sb.toString());
    }

    /**
     * Send a command to the server
     * 
     * @param command
     *            command to send
     * @param codes
     *            reference code
     * @return the reply of server
     * @throws IOException
     *             exception
     */
    public String sendCommand(String command, String[] codes) throws IOException {
        StringBuffer sb = new StringBuffer();
        // PrintStream wraps a buffered stream, so the flush is what actually sends the command.
        outControl.print(command);
        outControl.print(newLine);
        outControl.flush();
        logger.debug("ftp command : '" + command + "'");
        // One reply is read per code, in order. An empty array reads nothing and returns "".
        for (int i = 0; i < codes.length; i++) {
            sb.append(this.checkReply(codes[i]));
        }
        return sb.toString();
    }

    /**
     * Send a command to the server
     * 
     * @param command
     *            the command to send
     * @param code
     *            ref code
     * @return the reply of server
     * @throws IOException
     *             exception
     */
    public String sendCommand(String command, String code) throws IOException {
        return this.sendCommand(command, new String[] {code });
    }

    /**
     * Send a command to the server. The reply is not returned.
     * 
     * @param command
     *            that will be sent.
     * @throws IOException
     *             IOException
     */
    public void sendCommand(String command) throws IOException {
    	// The reply stays unread; the caller must consume it before the next command.
    	sendCommand(command, new String[0]);
    }

	public String getHost() {
		return host;
	}

}
