/*
 * Checked exception for smart-card access, with an optional cause. SmartCardSingleton wraps every
 * provider, keystore or PIN failure in it.
 */
package net.drarimex.comedec.comedeclink.smartcard;

/**
 * Exception pour l'acces a la carte a puce.
 */
public class SmartCardException extends Exception {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 2817346550917264398L;

    /**
     * Constructeur.
     *
     * @param _message
     *            Message
     */
    public SmartCardException(final String _message) {
        super(_message);
    }

    /**
     * Constructeur.
     *
     * @param _message
     *            Message
     * @param _cause
     *            {@link Throwable}
     */
    public SmartCardException(final String _message, final Throwable _cause) {
        // Keeps the underlying failure as cause, so the provider's own error stays visible in the
        // stack trace.
        super(_message, _cause);
    }
}
