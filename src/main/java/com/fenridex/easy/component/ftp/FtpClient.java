/*
 * Runs FTP operations against one host by turning each call into a sequence of text commands on a
 * single FtpConnector and checking the reply to each, with every IOException rethrown as the
 * unchecked FtpException. openConnection must come first, since it opens the control socket and
 * reads the greeting, then login, then the other commands; closeConnections sends QUIT and closes
 * both sockets. Each transfer sets the type, opens a passive data connection, sends the transfer
 * command, moves the data, closes the data socket and only then reads the final reply. Every path
 * or name is checked for line breaks before it is joined into a command.
 */
package com.fenridex.easy.component.ftp;

import java.io.IOException;

/**
 * Connect to server and dialog
 */
public class FtpClient implements IFtpClient {

    /** ftp connector */
    private FtpConnector ftpConnector;

    /**
     * Constructor
     */
    public FtpClient(String host) {
        // No socket is opened here; the connector is bound to the host on port 21 until
        // openConnection runs.
        ftpConnector = new FtpConnector(host);
	}

	public void openConnection() throws FtpException {
		try {
			// The greeting is checked by first digit only, so any 2xx passes; a reply with another
			// first digit throws FtpException directly, not through the catch below.
			ftpConnector.openControlConnection();
		} catch (IOException e) {
			throw new FtpException("Unable to open connection", e);
		}		
	}

    /**
     * A reply to QUIT that does not start with 2 throws after both sockets are closed.
     */
    public void closeConnections() throws FtpException {
    	try {
    		try {
    			ftpConnector.sendCommand("QUIT", FtpConnector.GOODBYE);
    		} finally {
    			// Both sockets are closed in the finally so a failed or unreadable QUIT reply does
    			// not leave them open.
    			ftpConnector.closeControlConnection();
    			ftpConnector.closeDataConnection();
    		}
		} catch (IOException e) {
			throw new FtpException("Unable to close connection", e);
		}
    }

	/** {@inheritDoc} */
    public void login(String user, String password) {
        try {
            // Both values are checked before USER is sent, so a line break in the password fails
            // without anything reaching the server.
            checkArgument(user);
            checkArgument(password);
            // Sent with no expected codes, so no reply is read here; the next line reads it
            // instead.
            ftpConnector.sendCommand("USER " + user);
            // Only one line is read, and its first three characters are returned, e.g. "331
            // Password required" gives "331".
            String reply = ftpConnector.retrieveReplyCode();
            // On 501 the session is reset with REIN (2xx expected) and USER is sent again (3xx
            // expected); any other code falls straight through to PASS.
            if(FtpConnector.USER_LOG.equals(reply)){
                // Reset login
                ftpConnector.sendCommand("REIN", FtpConnector.SERVICE_OK);
                // Send new login
                ftpConnector.sendCommand("USER " + user, FtpConnector.USER_OK);
            }
            // PASS passes only on a reply starting with 2.
            ftpConnector.sendCommand("PASS " + password, FtpConnector.PASSWORD_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /** {@inheritDoc} */
    public void changeDir(String dir) {
        try {
            // checkArgument returns its argument, which lets the check sit inside the command
            // string.
            ftpConnector.sendCommand("CWD " + checkArgument(dir), FtpConnector.REQUEST_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /**
     * Create the given dir
     * 
     * @param dir
     *            the dir name
     */
    public void createDir(String dir) {
        try {
            // Only the first digit of REQUEST_OK is compared, so a 257 reply to MKD is accepted as
            // well.
            ftpConnector.sendCommand("MKD " + checkArgument(dir), FtpConnector.REQUEST_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /** {@inheritDoc} */
    public void delete(String file) {
        try {
            ftpConnector.sendCommand("DELE " + checkArgument(file), FtpConnector.REQUEST_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /** {@inheritDoc} */
    public void rename(String srcFilename, String dstFilename)
        throws FtpException {
        try {
            checkArgument(srcFilename);
            checkArgument(dstFilename);
            // RNTO is sent only after RNFR gets a 3xx reply; any other reply throws and the rename
            // stops there.
            ftpConnector.sendCommand("RNFR " + srcFilename, FtpConnector.FILE_ACTION_PENDING);
            ftpConnector.sendCommand("RNTO " + dstFilename, FtpConnector.REQUEST_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /** {@inheritDoc} */
    public void move(String srcFilename, String dstFilename) {
        // Same commands as rename.
        this.rename(srcFilename, dstFilename);
    }

    /** {@inheritDoc} */
    public String getAsciiFile(String file) {
        try {
            checkArgument(file);
            ftpConnector.sendCommand("TYPE A", FtpConnector.COMMAND_OK);
            // PASV must come before RETR so the server is listening on the announced port when the
            // transfer starts.
            ftpConnector.openDataConnection();
            // DC_OK starts with 1, so either 125 or 150 lets the transfer go on.
            ftpConnector.sendCommand("RETR " + file, FtpConnector.DC_OK);
            // Reads until the server closes the data stream, so the whole file is held in memory.
            String ret = ftpConnector.readAsciiData();
            ftpConnector.closeDataConnection();
            // The 226 completion reply is read only after the data socket is closed.
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
            return ret;
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            // Runs on success too, closing the data connection a second time; if this close
            // throws, its FtpException replaces any exception from the try block.
            closeDataConnection();
        }
    }

    /**
     * Get a binary file by ftp
     * 
     * @param file
     *            the remote file to get
     * @return array of byte contains the file
     */
    public byte[] getBinaryFile(String file) {
        try {
            checkArgument(file);
            ftpConnector.sendCommand("TYPE I", FtpConnector.COMMAND_OK);
            ftpConnector.openDataConnection();
            ftpConnector.sendCommand("RETR " + file, FtpConnector.DC_OK);
            byte[] ret = ftpConnector.readBinaryData();
            ftpConnector.closeDataConnection();
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
            return ret;
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /** {@inheritDoc} */
    public void putAsciiFile(String filename, String file) throws FtpException {
        try {
            checkArgument(filename);
            ftpConnector.sendCommand("TYPE A", FtpConnector.COMMAND_OK);
            ftpConnector.openDataConnection();
            ftpConnector.sendCommand("STOR " + filename, FtpConnector.DC_OK);
            // Closing the data connection on the next line is what marks the end of the upload;
            // the server only sends 226 after that.
            ftpConnector.writeAsciiData(file);
            ftpConnector.closeDataConnection();
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /**
     * Send the given byte[] file with a given filename
     * 
     * @param filename
     *            the file name
     * @param bytes
     *            the byte
     * @throws FtpException
     *             exception
     */
    public void putBinaryFile(String filename, byte[] bytes)
        throws FtpException {
        try {
            checkArgument(filename);
            ftpConnector.sendCommand("TYPE I", FtpConnector.COMMAND_OK);
            ftpConnector.openDataConnection();
            ftpConnector.sendCommand("STOR " + filename, FtpConnector.DC_OK);
            // Written and flushed in full before the data socket is closed.
            ftpConnector.writeBinaryData(bytes);
            ftpConnector.closeDataConnection();
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /**
     * Append an ASCII file
     * 
     * @param filename
     *            the filename
     * @param file
     *            the file content
     * @throws FtpException
     *             exception
     */
    public void appendAsciiFile(String filename, String file)
        throws FtpException {
        try {
            checkArgument(filename);
            ftpConnector.sendCommand("TYPE A", FtpConnector.COMMAND_OK);
            ftpConnector.openDataConnection();
            // APPE adds the content to the end of the remote file instead of replacing it.
            ftpConnector.sendCommand("APPE " + filename, FtpConnector.DC_OK);
            ftpConnector.writeAsciiData(file);
            ftpConnector.closeDataConnection();
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /**
     * Append an binary file
     * 
     * @param filename
     *            the filename
     * @param bytes
     *            the byte file content
     * @throws FtpException
     *             exception
     */
    public void appendBinaryFile(String filename, byte[] bytes)
        throws FtpException {
        try {
            checkArgument(filename);
            ftpConnector.sendCommand("TYPE I", FtpConnector.COMMAND_OK);
            ftpConnector.openDataConnection();
            ftpConnector.sendCommand("APPE " + filename, FtpConnector.DC_OK);
            ftpConnector.writeBinaryData(bytes);
            ftpConnector.closeDataConnection();
            ftpConnector.checkReply(FtpConnector.FILE_TRANSFER_OK);
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /** {@inheritDoc} */
    public String list() {
        // An empty name still sends "NLST " with a trailing space.
        return this.list("");
    }

    /**
     * Get file list
     * 
     * @param filename
     *            the file to get
     * @return the list.
     */
    public String list(String filename) {
        try {
            checkArgument(filename);
            ftpConnector.openDataConnection();
            ftpConnector.sendCommand("NLST " + filename, FtpConnector.DC_OK);
            String reply = ftpConnector.readAsciiData();
            ftpConnector.closeDataConnection();
            // The final reply line is read so the control stream stays in step, but its code is
            // not checked.
            ftpConnector.retrieveReplyCode();
            return reply;
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        } finally {
            closeDataConnection();
        }
    }

    /**
     * Check that a command argument holds no line break
     * 
     * @param value
     *            the argument
     * @return the argument
     */
    private static String checkArgument(String value) {
        // Null passes through unchanged; only CR or LF is rejected, since either would end the
        // command line and start a new one.
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new FtpException("Invalid line break in FTP command argument");
        }
        return value;
    }

    /**
     * Close the data connection, also when a transfer failed
     */
    private void closeDataConnection() {
        try {
            // Wraps the IOException so it can be thrown from the finally blocks of methods that
            // declare no checked exceptions.
            ftpConnector.closeDataConnection();
        } catch (IOException ioe) {
            throw new FtpException("IOException", ioe);
        }
    }

    /**
     * Return the FTP host setted
     * 
     * @return the host
     */
    public String getHost() {
        // Returns the host given to the constructor.
        return ftpConnector.getHost();
    }
}
