/*
 * Test helpers that build CXF simple-frontend clients for a one-method Echo service and generate
 * RSA key pairs into PKCS12 stores with the JDK keytool. They also run external commands, failing
 * the test on a non-zero exit with the full output. A last helper asserts the timeout and chunking
 * policy that every connection configuration must apply.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Outils communs aux tests : clients CXF et certificats generes par keytool.
 */
final class Outils {

    /**
     * Service minimal appele par les clients de test.
     */
    interface Echo {
        /**
         * The method name is the SOAP operation the tests invoke and the HTTPS test server
         * answers.
         */
        String echo(String texte);
    }

    private Outils() {}

    /**
     * @return un client CXF du service {@link Echo} a l'adresse donnee
     */
    static Client client(final String adresse) {
        final ClientFactoryBean factory = new ClientFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setAddress(adresse);
        return factory.create();
    }

    /**
     * Cree (ou complete) un magasin PKCS12 avec une paire de cles RSA.
     */
    static void genererCle(final Path magasin, final String alias, final String motDePasse, final String... options)
            throws Exception {
        // keytool from java.home keeps the tool in step with the running JDK, and CN=alias gives
        // each certificate a distinct subject.
        final List<String> commande = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
                magasin.toString(), "-storetype", "PKCS12", "-storepass", motDePasse, "-alias", alias, "-dname",
                "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048"));
        // Extra options such as -ext KeyUsage or SAN are appended after the fixed arguments.
        commande.addAll(List.of(options));
        executer(commande);
    }

    /**
     * Lance une commande et verifie qu'elle reussit.
     */
    static void executer(final List<String> commande) throws Exception {
        // stderr is merged and fully read before waitFor, which avoids blocking on a full pipe and
        // puts all output in the failure message.
        final Process processus = new ProcessBuilder(commande).redirectErrorStream(true).start();
        final String sortie = new String(processus.getInputStream().readAllBytes());
        assertEquals(0, processus.waitFor(), String.join(" ", commande) + "\n" + sortie);
    }

    /**
     * Verifie la politique commune aux configurations : 10 s de delais, pas de decoupage.
     */
    static void verifierPolitique(final HTTPConduit http) {
        final HTTPClientPolicy politique = http.getClient();
        // 10000 ms is the 10 s stated above, for both the connection and the receive timeout.
        assertEquals(10000, politique.getConnectionTimeout());
        assertEquals(10000, politique.getReceiveTimeout());
        assertEquals(false, politique.isAllowChunking());
    }
}
