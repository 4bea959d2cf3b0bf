/*
 * Prepares an Apache CXF client for calls, with TLS client authentication from a smart card when
 * the target is secure. It always sets ten-second connection and receive timeouts with chunking
 * off. Only when the target address starts with "https:" does it build TLS parameters. These pair
 * the JVM default trust material, which checks the server, with a key manager over the card's key
 * store, pinned to the first X509 certificate whose key usage allows digital signature. The
 * client's conduit is cast to HTTPConduit without a check.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import net.drarimex.comedec.comedeclink.apis.commons.tools.ssl.AliasForcedKeyManager;
import net.drarimex.comedec.comedeclink.smartcard.SmartCardException;
import net.drarimex.comedec.comedeclink.smartcard.SmartCardSingleton;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;
import net.drarimex.comedec.comedeclink.utils.certificate.KeyUsageBit;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * Singleton permettant de configurer la connexion en https.
 * 
 */
public class ConnectionIaikSingleton {

    /**
     * instance.
     */
    private static ConnectionIaikSingleton instance = null;

    /**
     * logger.
     */
    private static Logger logger = (Logger) LogManager.getLogger(ConnectionIaikSingleton.class);

    /**
     * Permet de récupérer l'instance unique de cette classe.
     * 
     * @return {@link ConnectionIaikSingleton}
     */
    public static synchronized ConnectionIaikSingleton getInstance() {
        // Synchronized lazy creation, so concurrent callers share one instance; the constructor is
        // public, so other instances can still be built directly.
        if (instance == null) {
            instance = new ConnectionIaikSingleton();
        }
        return instance;
    }

    /**
     * Constructeur par défaut.
     */
    public ConnectionIaikSingleton() {
        // Each construction attaches the shared ComedecLinkLog file appender to the static logger,
        // so the debug lines below also go to that file.
        logger.addAppender(ComedecLinkLog.getInstance().getFileAppender());
    }

    /**
     * Permet de configurer une connexion en utilisant un certificat x509 de la carte à puce.
     * 
     * @param _client {@link Client} Client à configurer
     * @throws SmartCardException Exception
     * @throws UnrecoverableKeyException Exception
     * @throws NoSuchAlgorithmException Exception
     * @throws KeyStoreException Exception
     */
    public void configureAuthentificationForte(final Client _client)
            throws SmartCardException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        final HTTPConduit http = (HTTPConduit) _client.getConduit();
        final HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
        // Cast to long before multiplying; 10 * 1000 gives 10000 milliseconds, that is ten seconds
        // to open the connection and the same to receive below.
        httpClientPolicy.setConnectionTimeout((long) 10 * 1000);

        httpClientPolicy.setAllowChunking(false);
        httpClientPolicy.setReceiveTimeout((long) 10 * 1000);

        final String targetAddr = http.getTarget().getAddress().getValue();
        logger.debug("Adresse contactee : " + targetAddr);
        if (targetAddr.toLowerCase().startsWith("https:")) {
            final TLSClientParameters tlsParams = new TLSClientParameters();

            // Certificat du serveur verifie par le magasin de confiance de la JVM
            final TrustManagerFactory trustFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory fall back to the JVM default trust material,
            // which follows the javax.net.ssl.trustStore system properties when they are set.
            trustFactory.init((KeyStore) null);
            tlsParams.setTrustManagers(trustFactory.getTrustManagers());

            final SmartCardSingleton smartCard = SmartCardSingleton.getInstance();
            // If the card yields no key store, the alias search is skipped and alias stays null.
            final KeyStore keyStore = smartCard.readKeyStoreFromSmartCard();

            // Recuperation du bon certificat authentification
            String alias = null;
            if (keyStore != null) {
                logger.debug("DEBUT : Recherche certificat d'authentification sur la carte");
                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String candidateAlias = aliases.nextElement();

                    final Certificate certificate = keyStore.getCertificate(candidateAlias);
                    if (!(certificate instanceof X509Certificate)) {
                        logger.debug(candidateAlias + " n'est pas un certificat de type x509, on ignore le certificat");
                        continue;
                    }
                    // getKeyUsage returns null when the certificate has no key usage extension,
                    // and such certificates are treated as unusable.
                    final boolean[] keyUsage = ((X509Certificate) certificate).getKeyUsage();

                    // The first match wins: with aliases A (key usage without digital signature)
                    // and then B (with it), B is chosen and the loop stops.
                    if (keyUsage != null && keyUsage[KeyUsageBit.digitalSignature.getIndex()]) {
                        alias = candidateAlias;
                        logger.info("Utilisation du certificat \"" + candidateAlias + "\" pour la connexion.");
                        break;
                    } else {
                        logger.debug("Certificat \"" + candidateAlias + "\" n'est pas utilisable pour la connexion.");
                    }
                }
                logger.debug("FIN : Recherche certificat d'authentification sur la carte");
            }

            final KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The null password is passed as is when recovering the card's private keys.
            keyFactory.init(keyStore, null);
            final KeyManager[] km = keyFactory.getKeyManagers();
            logger.debug("Utilisation du certificat : " + alias);

            final X509KeyManager x509KeyManager = (X509KeyManager) km[0];
            // Only the first key manager is used, wrapped together with the alias chosen above,
            // which may be null if no certificate matched.
            tlsParams.setKeyManagers(new AliasForcedKeyManager[] { new AliasForcedKeyManager(x509KeyManager, alias) });

            // False keeps host name checking on, so the name in the server certificate must match
            // the host in the address.
            tlsParams.setDisableCNCheck(false);

            http.setTlsClientParameters(tlsParams);
        }
        // Applied in both branches, so the timeouts hold for http and https alike.
        http.setClient(httpClientPolicy);
    }
}
