/*
 * Checked exception for connection failures; each constructor passes its message and/or cause
 * straight to Exception, so callers must catch or declare it.
 */
package net.drarimex.comedec.comedeclink.apis.exceptions;

/**
 * Exception pour la connexion
 */
public class ConnexionException extends Exception {

    /**
     * Fixed serial version, checked when an instance is deserialized.
     */
    private static final long serialVersionUID = 4896848880815426103L;

    public ConnexionException() {
        super();
    }

    public ConnexionException(final String message) {
        super(message);
    }

    public ConnexionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both a readable message and the underlying failure.
     */
    public ConnexionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
