/*
 * Wraps an X509KeyManager so that client authentication always presents the certificate stored
 * under one fixed alias, whatever key types or issuers the server announces. Server alias choice,
 * alias listings, certificate chains and private keys all go to the wrapped manager. The forced
 * alias is then resolved through the delegate by getCertificateChain and getPrivateKey, so it
 * yields a chain and key only if the delegate knows it.
 */
package net.drarimex.comedec.comedeclink.apis.commons.tools.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Gestionnaire de cles qui presente toujours, cote client, le certificat de l'alias donne. Le reste est delegue.
 *
 */
public class AliasForcedKeyManager extends X509ExtendedKeyManager {

    /**
     * Gestionnaire de cles delegue.
     */
    private final X509KeyManager keyManager;

    /**
     * Alias impose.
     */
    private final String alias;

    /**
     * Constructeur.
     *
     * @param _keyManager
     *            {@link X509KeyManager} delegue
     * @param _alias
     *            Alias du certificat a presenter
     */
    public AliasForcedKeyManager(final X509KeyManager _keyManager, final String _alias) {
        // Neither argument is checked, so a null alias is returned as is by both client choose
        // methods.
        this.keyManager = _keyManager;
        this.alias = _alias;
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        // keyType, issuers and socket are ignored, so the alias is returned even when the server's
        // accepted issuers do not include its issuer.
        return alias;
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        // The same forced choice for SSLEngine connections, so socket and engine transports
        // present the same certificate.
        return alias;
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(final String _alias) {
        return keyManager.getCertificateChain(_alias);
    }

    @Override
    public PrivateKey getPrivateKey(final String _alias) {
        return keyManager.getPrivateKey(_alias);
    }
}
