/*
 * Runs a real mutual-TLS exchange in which a SoftHSM2 token stands in for the smart card. A fresh
 * token is initialised, two RSA keys with different key usages are copied onto it through
 * SmartCardSingleton, and a local HTTPS server demands a client certificate and records the one it
 * receives. The client gets the server's store as trust store, then strong authentication from
 * ConnectionIaikSingleton. The signature certificate must arrive even though the server only
 * advertises the encryption certificate's issuer. A second test logs the card out and expects a
 * wrong PIN to surface as SmartCardException.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import net.drarimex.comedec.comedeclink.smartcard.SmartCardException;
import net.drarimex.comedec.comedeclink.smartcard.SmartCardSingleton;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authentification forte par la carte a puce, SoftHSM2 tenant lieu de carte.
 */
class ConnectionIaikSingletonTest {

    /**
     * User PIN of the token, given both at token init and in the comedeclink.smartcard.pin
     * property.
     */
    private static final String PIN = "1234";

    /**
     * Password shared by every PKCS12 file generated here and by the server key manager.
     */
    private static final char[] SECRET = "secret".toCharArray();

    private static HttpsServer serveur;

    /** Magasin de confiance du client, avec le certificat du serveur. */
    private static String magasinServeur;

    /** Certificat de la carte dont le KeyUsage a digitalSignature. */
    private static X509Certificate signature;

    /** Certificat presente par le dernier client. */
    private static X509Certificate vu;

    @BeforeAll
    static void preparerCarteEtServeur() throws Exception {
        // Jeton neuf : SOFTHSM2_CONF, fixe par surefire, designe ce fichier
        final Path jetons = Files.createTempDirectory(Path.of("target"), "softhsm").toAbsolutePath();
        // Points the SoftHSM2 token directory at a new temp folder under target, so every run
        // starts with an empty token.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
                "directories.tokendir = " + jetons + "\nobjectstore.backend = file\n");
        // --free initialises the first free slot with the label comedeclink and the user PIN
        // above.
        Outils.executer(List.of("softhsm2-util", "--init-token", "--free", "--label", "comedeclink", "--pin", PIN,
                "--so-pin", "5678"));
        // These are the two properties SmartCardSingleton reads. The module path is fixed, so
        // SoftHSM2 must be installed at that location.
        System.setProperty("comedeclink.smartcard.library", "/usr/lib/softhsm/libsofthsm2.so");
        System.setProperty("comedeclink.smartcard.pin", PIN);

        final Path p12 = jetons.resolve("cles.p12");
        // keytool adds the second alias to the same PKCS12 file. Only the signature key carries
        // digitalSignature in its KeyUsage.
        Outils.genererCle(p12, "chiffrement", "secret", "-ext", "KeyUsage=keyEncipherment");
        Outils.genererCle(p12, "signature", "secret", "-ext", "KeyUsage=digitalSignature");
        final KeyStore fichier = KeyStore.getInstance(p12.toFile(), SECRET);
        // Opens the card through the code under test, which also configures its PKCS#11 provider
        // before any key is written.
        final KeyStore carte = SmartCardSingleton.getInstance().readKeyStoreFromSmartCard();
        for (final String alias : List.of("chiffrement", "signature")) {
            // The key password is null because access to the token rests on the PIN given when the
            // card store was loaded.
            carte.setKeyEntry(alias, fichier.getKey(alias, SECRET), null, fichier.getCertificateChain(alias));
        }
        // Kept from the file store for comparison with the certificate the server records.
        signature = (X509Certificate) fichier.getCertificate("signature");
        final X509Certificate chiffrement = (X509Certificate) fichier.getCertificate("chiffrement");

        // Serveur exigeant un certificat client ; il n'annonce que l'emetteur du certificat de chiffrement, que
        // choisirait donc un gestionnaire de cles qui ne force pas l'alias.
        final X509TrustManager confiance = new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Advertising only the encryption certificate would make issuer-based alias
                // selection pick the wrong key, so a passing test shows that the alias is forced.
                return new X509Certificate[] { chiffrement };
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chaine, final String type) {}

            @Override
            public void checkServerTrusted(final X509Certificate[] chaine, final String type) {}
        };
        // Le serveur presente un certificat a son adresse, que le client a dans son magasin de confiance
        magasinServeur = jetons.resolve("serveur.p12").toString();
        Outils.genererCle(Path.of(magasinServeur), "serveur", "secret", "-ext", "SAN=IP:127.0.0.1");
        final KeyManagerFactory cles = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same store is later given to the client as its trust store through magasinServeur.
        cles.init(KeyStore.getInstance(new File(magasinServeur), SECRET), SECRET);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(cles.getKeyManagers(), new TrustManager[] { confiance }, null);

        // Port 0 lets the system pick a free port, which client() reads back from getAddress.
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(ssl) {

            @Override
            public void configure(final HttpsParameters parametres) {
                final SSLParameters exigences = getSSLContext().getDefaultSSLParameters();
                // needClientAuth makes the handshake fail if the client sends no certificate, so
                // the client must present one.
                exigences.setNeedClientAuth(true);
                parametres.setSSLParameters(exigences);
            }
        });
        serveur.createContext("/echo", echange -> {
            // Stores the leaf of the client chain in a static field, which the test thread reads
            // after invoke returns.
            vu = (X509Certificate) ((HttpsExchange) echange).getSSLSession().getPeerCertificates()[0];
            // A hand-written SOAP response in the namespace derived from the Echo interface's
            // package, so the CXF client can parse the returned value.
            final byte[] reponse = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ns1:echoResponse xmlns:ns1=\"http://commons.apis.comedeclink.comedec.drarimex.net/\">"
                    + "<ns1:return>bonjour</ns1:return></ns1:echoResponse></soap:Body></soap:Envelope>")
                            .getBytes(StandardCharsets.UTF_8);
            echange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // The exact byte count is announced as the length, so the body written next must be
            // exactly that long.
            echange.sendResponseHeaders(200, reponse.length);
            echange.getResponseBody().write(reponse);
            echange.close();
        });
        serveur.start();
    }

    @AfterAll
    static void arreterServeur() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        serveur.stop(0);
    }

    private static Client client() {
        final Client client = Outils.client("https://127.0.0.1:" + serveur.getAddress().getPort() + "/echo");
        // ConnectionTest pairs the last argument's true with isDisableCNCheck, and false is used
        // here so that host-name checking stays on.
        ConnectionSSLSingleton.getInstance().configureAuthentificationSimple(client, magasinServeur, "PKCS12", "secret",
                false);
        return client;
    }

    @Test
    void authentificationForteParCarte() throws Exception {
        final Client client = client();
        // Adds the card-based client key on top of the trust settings made in client().
        ConnectionIaikSingleton.getInstance().configureAuthentificationForte(client);

        assertEquals("bonjour", client.invoke("echo", "bonjour")[0]);
        // The exact certificate received shows that the signature key was chosen despite the
        // issuer the server advertised.
        assertEquals(signature, vu);
        // Un serveur hors du magasin de confiance ou a un autre nom est refuse
        final TLSClientParameters tls = ((HTTPConduit) client.getConduit()).getTlsClientParameters();
        assertFalse(tls.isDisableCNCheck());
        // The card's signature certificate is absent from the server store, so the client trust
        // manager must reject it as a server chain.
        assertThrows(CertificateException.class, () -> ((X509TrustManager) tls.getTrustManagers()[0])
                .checkServerTrusted(new X509Certificate[] { signature }, "RSA"));
    }

    @Test
    void codePinRefuse() throws Exception {
        // La session ouverte par un bon code ne doit pas masquer le refus
        ((AuthProvider) SmartCardSingleton.getInstance().readKeyStoreFromSmartCard().getProvider()).logout();
        // The wrong PIN is picked up on the next load, while the provider configured earlier is
        // reused.
        System.setProperty("comedeclink.smartcard.pin", "0000");
        try {
            assertThrows(SmartCardException.class,
                    () -> ConnectionIaikSingleton.getInstance().configureAuthentificationForte(client()));
        } finally {
            // Restored in finally, so later tests see the good PIN even when the assertion fails.
            System.setProperty("comedeclink.smartcard.pin", PIN);
        }
    }
}
