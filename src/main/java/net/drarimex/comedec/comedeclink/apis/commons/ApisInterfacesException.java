/*
 * Checked exception that wraps failures of the web service layer; its four constructors only pass
 * a message, a cause, both or neither straight to Exception, and add no state of their own.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

/**
 * Cette classe permet d'encapsuler toutes les exceptions des webservices
 * 
 */
public class ApisInterfacesException extends Exception {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -183995650113176004L;

    /**
     * Constructeur par défaut.
     */
    public ApisInterfacesException() {
        super();
    }

    /**
     * Constructeur.
     * 
     * @param _message
     *            Message
     */
    public ApisInterfacesException(final String _message) {
        super(_message);
    }

    /**
     * Constructeur.
     * 
     * @param _cause
     *            {@link Throwable}
     */
    public ApisInterfacesException(final Throwable _cause) {
        super(_cause);
    }

    /**
     * Constructeur.
     * 
     * @param _message
     *            Message
     * @param _cause
     *            {@link Throwable}
     */
    public ApisInterfacesException(final String _message, final Throwable _cause) {
        // Keeping the cause preserves the original stack trace, so getCause() on the wrapper
        // returns the underlying failure.
        super(_message, _cause);
    }

}
