/*
 * Prepares a CXF client like the smart card variant, but takes the client key from a key store
 * file. Ten-second timeouts with chunking off are always set. For an "https:" target, the JVM
 * default trust store checks the server, and the file's keys are offered for mutual
 * authentication. Any failure inside is rethrown as ConnexionException.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import net.drarimex.comedec.comedeclink.apis.exceptions.ConnexionException;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public class ConnectionMutuelCertificatLocal {

    private static ConnectionMutuelCertificatLocal instance = null;

    /**
     * Lazy creation without synchronization; this is the only way to get an instance, since the
     * constructor is private.
     */
    public static ConnectionMutuelCertificatLocal getInstance() {
        if (instance == null) {
            instance = new ConnectionMutuelCertificatLocal();
        }
        return instance;
    }

    private static final Logger logger = (Logger) LogManager.getLogger(ConnectionMutuelCertificatLocal.class);

    private ConnectionMutuelCertificatLocal() {
        logger.addAppender(ComedecLinkLog.getInstance().getFileAppender());
    }

    public void configureConnexion(final Client client, String keystore, String keyStorePassword, String keyStoreType)
            throws ConnexionException {
        // The same password opens the key store file and recovers its private keys, so both must
        // share it; a null password fails here, before the try, and is not wrapped.
        final char[] password = keyStorePassword.toCharArray();

        try {
            final HTTPConduit http = (HTTPConduit) client.getConduit();
            final HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            httpClientPolicy.setConnectionTimeout((long) 10 * 1000);

            httpClientPolicy.setAllowChunking(false);
            httpClientPolicy.setReceiveTimeout((long) 10 * 1000);

            final String targetAddr = http.getTarget().getAddress().getValue();
            logger.debug("Adresse contactee : " + targetAddr);

            // Certificat mutuel si https
            if (targetAddr.toLowerCase().startsWith("https:")) {
                final TLSClientParameters tlsParams = new TLSClientParameters();

                // Certificat du serveur verifie par le magasin de confiance de la JVM
                final TrustManagerFactory trustFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustFactory.init((KeyStore) null);
                tlsParams.setTrustManagers(trustFactory.getTrustManagers());

                final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Try-with-resources closes the file even when loading fails, for example on a
                // wrong password or a type that does not match the file.
                try (final FileInputStream in = new FileInputStream(keystore)) {
                    keyStore.load(in, password);
                }

                final KeyManagerFactory keyFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // Every key entry in the file is offered, and the choice of which one to present
                // is left to the key manager.
                keyFactory.init(keyStore, password);
                final KeyManager[] km = keyFactory.getKeyManagers();
                tlsParams.setKeyManagers(km);

                tlsParams.setDisableCNCheck(false);
                http.setTlsClientParameters(tlsParams);
            }

            http.setClient(httpClientPolicy);
        } catch (final Exception e) {
            throw new ConnexionException("Configuration de la connexion impossible", e);
        }

    }
}
