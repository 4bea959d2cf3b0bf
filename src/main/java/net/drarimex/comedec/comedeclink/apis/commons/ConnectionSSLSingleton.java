/*
 * Prepares a CXF client for server-authenticated TLS: ten-second timeouts with chunking off, a
 * host name check flag, then the trust store location, type and password written into the JVM
 * system properties. The conduit settings affect only this client, but the properties are global
 * to the process and govern later default trust setups everywhere.
 */
package net.drarimex.comedec.comedeclink.apis.commons;

import java.util.Properties;

import net.drarimex.comedec.comedeclink.utils.ComedecLinkLog;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * 
 * Permet la configuration de la connexion en SSL
 *
 */
public class ConnectionSSLSingleton {
	
	/**
	 * instance.
	 */
	private static ConnectionSSLSingleton instance = null;
	
	/**
     * logger.
     */
 	private static Logger logger = (Logger)LogManager.getLogger(ConnectionSSLSingleton.class);
    
    /*
     * Permet de recuperer l'instance unique de cette classe
     * @return ConnectionSSLSingleton
     */
    public static synchronized ConnectionSSLSingleton getInstance() {
        if (instance == null) {
            instance = new ConnectionSSLSingleton();
        }
        return instance;
    }
    
    /**
	 * Constructeur par defaut.
	 */
	public ConnectionSSLSingleton() {
		logger.addAppender(ComedecLinkLog.getInstance().getFileAppender());
	}
	
	/**
	 * Permet de configurer l'authentification
	 * @param client
	 * @param trustStore
	 * @param trustStoreType
	 * @param trustStorePassword
	 * @param cnCheck
	 */
	public void configureAuthentificationSimple(Client client, String trustStore, String trustStoreType, String trustStorePassword, boolean cnCheck){
		logger.debug("Configuration de la connexion SSL");
		
		HTTPConduit http = (HTTPConduit) client.getConduit();
        HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
        
        
        
        // Milliseconds: ten seconds to connect and ten to wait for a reply.
        httpClientPolicy.setConnectionTimeout(10000);
        httpClientPolicy.setAllowChunking(false);
        httpClientPolicy.setReceiveTimeout(10000);
        
        TLSClientParameters tlsParams = new TLSClientParameters();
        // The flag is passed straight through as the disable setting, so true turns host name
        // checking off and false keeps it on.
        tlsParams.setDisableCNCheck(cnCheck);
        
        // No trust or key managers are set on these parameters, so trust is left to the defaults.
        http.setTlsClientParameters(tlsParams);
        http.setClient(httpClientPolicy);
        
        // This runs after the conduit is configured; putting a null value into these properties
        // throws, because Properties is a Hashtable.
        Properties properties = System.getProperties();
        /* Ajout des propietes pour le TrustStore.*/
        properties.put("javax.net.ssl.trustStore", trustStore);
        properties.put("javax.net.ssl.trustStoreType", trustStoreType);
        properties.put("javax.net.ssl.trustStorePassword", trustStorePassword);
       
	}

}
