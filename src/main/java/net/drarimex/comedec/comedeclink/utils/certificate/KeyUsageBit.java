/*
 * Maps key-usage names to their position in the boolean array returned by
 * X509Certificate.getKeyUsage. Only digitalSignature, at index 0, is defined.
 */
package net.drarimex.comedec.comedeclink.utils.certificate;

/**
 * Bits de l'extension KeyUsage d'un certificat X.509.
 *
 */
public enum KeyUsageBit {

    /**
     * digitalSignature.
     */
    digitalSignature(0);

    /**
     * Position du bit dans {@link java.security.cert.X509Certificate#getKeyUsage()}.
     */
    private final int index;

    /**
     * Constructeur.
     *
     * @param _index
     *            Position du bit
     */
    KeyUsageBit(final int _index) {
        // getKeyUsage returns null for a certificate without the extension, so that array must be
        // checked before indexing it with this value.
        this.index = _index;
    }

    /**
     * @return Position du bit dans {@link java.security.cert.X509Certificate#getKeyUsage()}
     */
    public int getIndex() {
        return index;
    }
}
