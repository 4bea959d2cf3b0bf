/*
 * Checks client configuration by reading back the CXF conduit settings, with no exchange on the
 * network. Simple authentication must publish the trust store as javax.net.ssl system properties,
 * disable the CN check when asked and attach the library's file appender. Mutual authentication
 * from a local PKCS12 store must load the key, keep host-name checking and reject an unknown
 * server certificate. The last test shows that plain http leaves TLS unset for both
 * configurations, while a bad store password fails with ConnexionException.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.drarimex.comedec.comedeclink.apis.exceptions.ConnexionException;
import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration des clients par magasin de confiance et par magasin de cles local.
 */
class ConnectionTest {

    /**
     * Port 1 is never contacted; only the https scheme matters for the TLS settings to be built.
     */
    private static final String HTTPS = "https://127.0.0.1:1/echo";

    @TempDir
    static Path dossier;

    private static String magasin;

    /** Certificat d'aucun magasin de confiance. */
    private static X509Certificate inconnu;

    @BeforeAll
    static void creerMagasin() throws Exception {
        magasin = dossier.resolve("client.p12").toString();
        // A store with a single key, used as trust store in one test and as key store in another.
        Outils.genererCle(Path.of(magasin), "client", "secret");
        // A separate store whose certificate no trust store holds, used to provoke a trust
        // failure.
        Outils.genererCle(dossier.resolve("inconnu.p12"), "inconnu", "secret");
        inconnu = (X509Certificate) KeyStore.getInstance(dossier.resolve("inconnu.p12").toFile(),
                "secret".toCharArray()).getCertificate("inconnu");
    }

    @Test
    void authentificationSimple() {
        final Client client = Outils.client(HTTPS);
        // The final true is the flag that the next assertions tie to isDisableCNCheck.
        ConnectionSSLSingleton.getInstance().configureAuthentificationSimple(client, magasin, "PKCS12", "secret", true);

        final HTTPConduit http = (HTTPConduit) client.getConduit();
        Outils.verifierPolitique(http);
        assertTrue(http.getTlsClientParameters().isDisableCNCheck());
        // These are JVM-wide properties, so they remain set for any later test in the same JVM.
        assertEquals(magasin, System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("PKCS12", System.getProperty("javax.net.ssl.trustStoreType"));
        assertEquals("secret", System.getProperty("javax.net.ssl.trustStorePassword"));
        // Les messages vont aussi dans le fichier de la bibliotheque
        final Logger logger = (Logger) LogManager.getLogger(ConnectionSSLSingleton.class);
        // The cast to the Log4j core Logger exposes its appenders, and containsValue matches the
        // singleton's one appender instance.
        assertTrue(logger.getAppenders().containsValue(ComedecLinkLog.getInstance().getFileAppender()));
        assertTrue(ComedecLinkLog.getInstance().getFileAppender().isStarted());
    }

    @Test
    void connexionMutuelleAvecMagasinLocal() throws Exception {
        final Client client = Outils.client(HTTPS);
        // The argument order differs from configureAuthentificationSimple: the password comes
        // before the store type here.
        ConnectionMutuelCertificatLocal.getInstance().configureConnexion(client, magasin, "secret", "PKCS12");

        final HTTPConduit http = (HTTPConduit) client.getConduit();
        Outils.verifierPolitique(http);
        final X509KeyManager cles = (X509KeyManager) http.getTlsClientParameters().getKeyManagers()[0];
        // The key manager must expose the private key under the alias generated into the store.
        assertNotNull(cles.getPrivateKey("client"));
        // Le serveur est verifie : nom d'hote et certificat connu du magasin de confiance
        assertFalse(http.getTlsClientParameters().isDisableCNCheck());
        final X509TrustManager confiance = (X509TrustManager) http.getTlsClientParameters().getTrustManagers()[0];
        // Rejecting a self-signed certificate that is absent from the store shows that the store
        // is really used for trust.
        assertThrows(CertificateException.class,
                () -> confiance.checkServerTrusted(new X509Certificate[] { inconnu }, "RSA"));
    }

    @Test
    void sansParametresTls() throws Exception {
        // En http, seuls les delais sont configures, sans lire de certificat
        final Client clientHttp = Outils.client("http://127.0.0.1:1/echo");
        ConnectionMutuelCertificatLocal.getInstance().configureConnexion(clientHttp, magasin, "secret", "PKCS12");
        final HTTPConduit http = (HTTPConduit) clientHttp.getConduit();
        Outils.verifierPolitique(http);
        // A null TLS parameter object shows that nothing TLS-related was set on an http conduit.
        assertNull(http.getTlsClientParameters());

        final Client clientCarte = Outils.client("http://127.0.0.1:1/echo");
        ConnectionIaikSingleton.getInstance().configureAuthentificationForte(clientCarte);
        Outils.verifierPolitique((HTTPConduit) clientCarte.getConduit());
        assertNull(((HTTPConduit) clientCarte.getConduit()).getTlsClientParameters());

        // Un mauvais mot de passe est signale a l'appelant
        final Client mauvaisMotDePasse = Outils.client(HTTPS);
        // Only an https address leads to the store being read, which is why this case uses HTTPS
        // rather than reusing clientHttp.
        assertThrows(ConnexionException.class, () -> ConnectionMutuelCertificatLocal.getInstance()
                .configureConnexion(mauvaisMotDePasse, magasin, "faux", "PKCS12"));
    }
}
