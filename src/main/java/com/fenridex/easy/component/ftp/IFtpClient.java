package com.fenridex.easy.component.ftp;

/**
 * Failures are reported through the unchecked FtpException. This also holds for methods declared
 * without throws, such as rename, move and closeConnections. The list returns the raw NLST text
 * from the server.
 */
public interface IFtpClient {
    /**
     * Change dir
     * 
     * @param dir
     *            the directory
     */
    void changeDir(String dir) throws FtpException;

    /**
     * Login
     * 
     * @param user
     *            user
     * @param password
     *            password
     */
    void login(String user, String password) throws FtpException;

	/**
	 * List the files in the current dir
	 * 
	 * @return the list of files
	 */
	String list() throws FtpException;
    /**
     * Get an ASCII file
     * 
     * @param file
     *            filename to get
     * @return content of the file
     */
    String getAsciiFile(String file) throws FtpException;

    /**
     * Put an ASCII file
     * 
     * @param filename
     *            filename to write
     * @param file
     *            the file content
     */
    void putAsciiFile(String filename, String file) throws FtpException;

    /**
     * Delete the given file
     * 
     * @param file
     *            the filename
     */
    void delete(String file) throws FtpException;

    /**
     * Rename the given file
     * 
     * @param srcFilename
     *            Source filename to rename
     * @param dstFilename
     *            new Filename
     */
    void rename(String srcFilename, String dstFilename);

    /**
     * Rename the given file
     * 
     * @param srcFilename
     *            the source name
     * @param dstFilename
     *            the destination name
     */
    void move(String srcFilename, String dstFilename);

    /**
     * Init the close connections action
     */
    void closeConnections();

}
