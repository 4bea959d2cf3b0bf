/*
 * Opens the smart card as a PKCS#11 KeyStore through the JDK SunPKCS11 provider, unlocked with a
 * PIN. The module path and PIN are read from system properties on every call, but the provider is
 * configured and registered only once. getInstance hands out one lazily created instance, and
 * readKeyStoreFromSmartCard is synchronized so that the one-time provider setup cannot run twice
 * concurrently.
 */
package net.drarimex.comedec.comedeclink.smartcard;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * Singleton permettant de lire la carte a puce par PKCS#11 (fournisseur SunPKCS11 du JDK).
 * <p>
 * Le chemin du module PKCS#11 est lu dans la propriete systeme {@code comedeclink.smartcard.library}, le code PIN
 * dans {@code comedeclink.smartcard.pin}.
 * </p>
 */
public class SmartCardSingleton {

    /**
     * instance.
     */
    private static SmartCardSingleton instance = null;

    /**
     * Fournisseur PKCS#11, configure une seule fois.
     */
    private Provider provider = null;

    /**
     * Permet de récupérer l'instance unique de cette classe.
     *
     * @return {@link SmartCardSingleton}
     */
    public static synchronized SmartCardSingleton getInstance() {
        if (instance == null) {
            instance = new SmartCardSingleton();
        }
        return instance;
    }

    /**
     * Permet de lire le magasin de cles de la carte a puce.
     *
     * @return {@link KeyStore} de la carte, deverrouille par le code PIN
     * @throws SmartCardException propriete, module ou carte absent, ou code PIN refuse
     */
    public synchronized KeyStore readKeyStoreFromSmartCard() throws SmartCardException {
        final String library = System.getProperty("comedeclink.smartcard.library");
        final String pin = System.getProperty("comedeclink.smartcard.pin");
        // Checked before the provider is touched, so a missing property fails at once with a clear
        // message instead of inside configure.
        if (library == null || pin == null) {
            throw new SmartCardException(
                    "Proprietes comedeclink.smartcard.library et comedeclink.smartcard.pin obligatoires");
        }
        try {
            // The provider keeps the library path from its first call, so a later change of
            // comedeclink.smartcard.library is ignored. The PIN is reread on every call, so a
            // changed PIN applies to the next load.
            if (provider == null) {
                // The leading -- tells SunPKCS11 that the argument is inline configuration text
                // rather than a file path.
                provider = Security.getProvider("SunPKCS11").configure("--name=ComedecLink\nlibrary=" + library);
                Security.addProvider(provider);
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            // A null stream is the PKCS#11 form of load, and the password is the card PIN, so a
            // wrong PIN makes load throw.
            keyStore.load(null, pin.toCharArray());
            return keyStore;
        } catch (final Exception e) {
            // Every failure, including a refused PIN, reaches the caller as SmartCardException
            // with the original as cause.
            throw new SmartCardException("Lecture de la carte a puce impossible", e);
        }
    }
}
