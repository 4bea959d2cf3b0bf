package net.drarimex.comedec.comedeclink.apis.commons;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public class ConnectionMutuelCertificatLocal {

    private static ConnectionMutuelCertificatLocal instance = null;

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

    public void configureConnexion(final Client client, String keystore, String keyStorePassword, String keyStoreType) {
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

                final TrustManager[] simpleTrustManager = new TrustManager[] { new X509TrustManager() {

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] arg0, final String arg1)
                            throws CertificateException {}

                    @Override
                    public void checkClientTrusted(final X509Certificate[] certs, final String authType) {}
                } };

                tlsParams.setTrustManagers(simpleTrustManager);

                final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(new FileInputStream(keystore), password);

                final KeyManagerFactory keyFactory = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(keyStore, password);
                final KeyManager[] km = keyFactory.getKeyManagers();
                tlsParams.setKeyManagers(km);

                tlsParams.setDisableCNCheck(true);
                http.setTlsClientParameters(tlsParams);
            }

            http.setClient(httpClientPolicy);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }
}
