package com.zendenex.app.networking;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that combines the default system trust manager with one backed by
 * our own key store; a chain is trusted if any of them accepts it.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    /**
     * Order matters: the system trust manager is tried first, then the one backed by the local
     * store.
     */
    private final List<X509TrustManager> trustManagers = new ArrayList<>();
    /**
     * The local store, read again on every check, so that clients already built with this manager
     * trust a certificate stored later.
     */
    private final KeyStore keyStore;

    public static X509TrustManager getCompositeTrustManager(KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException {

        return new CompositeX509TrustManager(keyStore);
    }

    private CompositeX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // Initialising the factory with null uses the platform's default trust store.
        addIfNotNull(getTrustManager(null));
        this.keyStore = keyStore;
    }

    /**
     * The system trust manager, then one built from the local store as it is now. A store that
     * cannot be read adds none, so only the system trust manager decides.
     */
    private List<X509TrustManager> getTrustManagers() {
        List<X509TrustManager> list = new ArrayList<>(trustManagers);
        try {
            X509TrustManager storeTrustManager = getTrustManager(keyStore);
            if (storeTrustManager != null)
                list.add(storeTrustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Left out, as above
        }
        return list;
    }

    private void addIfNotNull(X509TrustManager trustManager) {
        if (trustManager != null)
            trustManagers.add(trustManager);
    }

    /**
     * Returns the first X509TrustManager the factory provides, or null if there is none; nulls are
     * never added to the list.
     */
    private X509TrustManager getTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        TrustManager[] trustManagers = factory.getTrustManagers();

        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager)trustManager;
            }
        }

        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Keeps the last error reported by a trust manager
        CertificateException lastError = null;
        // A chain is accepted as soon as any trust manager accepts it, and failures from earlier
        // managers are discarded.
        for (X509TrustManager tm : getTrustManagers()) {
            try {
                tm.checkClientTrusted(chain, authType);

                // Break from the loop if trust manager doesn't complain about anything
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        // No trust managers approved certificate chain
        if (lastError != null) {
            // Only the last manager's error reaches the caller; earlier messages are lost.
            throw lastError;
        }
        // No trust managers were available
        throw new CertificateException("Trust anchor for certification path not found.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Keeps the last error reported by a trust manager
        CertificateException lastError = null;
        // Same rule as checkClientTrusted: the first acceptance wins, otherwise the last error is
        // rethrown, and an empty list always fails.
        for (X509TrustManager tm : getTrustManagers()) {
            try {
                tm.checkServerTrusted(chain, authType);
                // Break from the loop if trust manager doesn't complain about anything
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        // No trust managers approved certificate chain
        if (lastError != null) {
            throw lastError;
        }
        // No trust managers were available
        throw new CertificateException("Trust anchor for certification path not found.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Union of issuers from all managers; duplicates across stores are kept.
        List<X509Certificate> acceptedIssuers = new ArrayList<>();
        for (X509TrustManager tm : getTrustManagers()) {
            acceptedIssuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
    }
}
