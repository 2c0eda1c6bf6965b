package com.fenridex.easy.component.ftp;

/**
 * Ftp exception
 * 
 */
public class FtpException extends RuntimeException {

    /**
     * Constructor
     * 
     * @param arg
     *            messages
     */
    public FtpException(final String arg) {
        // Unchecked, so FTP failures propagate without throws clauses.
        super(arg);
    }

    /**
     * Constructor
     * 
     * @param arg
     *            messages
     * @param tr
     *            nested exception
     */
    public FtpException(final String arg, final Throwable tr) {
        // Keeps the IOException as the cause.
        super(arg, tr);
    }
}
