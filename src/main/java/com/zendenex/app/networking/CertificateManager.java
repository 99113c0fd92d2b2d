package com.zendenex.app.networking;

import android.content.Context;
import android.net.http.SslCertificate;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keeps a local store of accepted server certificates and installs a trust manager
 * that accepts both the system authorities and the stored certificates.
 */
public class CertificateManager {

    private static final String CERT_STORE = "cert.keystore";
    /**
     * The same password both loads and saves the store file, so changing it leaves an existing
     * file unreadable by initKeyStore.
     */
    private static final String CERT_STORE_PASS = "__SSAP_EROTS_TREC__";

    private final Context context;
    private final KeyStore keyStore;

    /**
     * Both are cached together by getSSLSocketFactoryTrustManagerPair; null means they are rebuilt
     * on next use.
     */
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager x509TrustManager;

    /**
     * Initialize a Certificate manager
     */
    public CertificateManager(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        this.context = context;
        keyStore = initKeyStore(context);
    }

    /**
     * Loads the keyStore from its password-protected file, or creates an empty one.
     */
    private KeyStore initKeyStore(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        File file = context.getFileStreamPath(CERT_STORE);
        // A missing file also reports length 0, so a missing file and an empty file both start an
        // empty in-memory store.
        if (file.length() == 0) {
            if (!file.exists())
                file.createNewFile();

            // A KeyStore must be loaded before use; loading null gives an empty store.
            keyStore.load(null);
        } else {
            try (FileInputStream stream = context.openFileInput(CERT_STORE)) {
                keyStore.load(stream, CERT_STORE_PASS.toCharArray());
            }
        }

        return keyStore;
    }

    /**
     * Store the server SSL certificate for later secure verification.
     */
    public void storeSSLCertificate(String uri, SslCertificate sslCertificate)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        // A certificate that cannot be extracted or parsed is dropped silently, and nothing below
        // runs.
        Certificate certificate = getX509Certificate(sslCertificate);
        if (certificate == null)
            return;

        // The uri is the alias, so storing again for the same uri replaces the earlier
        // certificate.
        keyStore.setCertificateEntry(uri, certificate);

        // The whole store is rewritten to the file on every call.
        try (FileOutputStream fos = context.openFileOutput(CERT_STORE, Context.MODE_PRIVATE)) {
            keyStore.store(fos, CERT_STORE_PASS.toCharArray());
        }

        // The trust manager is built from the store's contents, so both caches are dropped so the
        // new entry is picked up and installed again as the default.
        sslSocketFactory = null;
        x509TrustManager = null;
        setDefaultTrustedCertificateAuthorities();
    }

    /**
     * Creates if necessary and returns the sslSocketFactory and x509TrustManager.
     */
    private Pair<SSLSocketFactory, X509TrustManager> getSSLSocketFactoryTrustManagerPair()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        // Both are rebuilt together, so the socket factory always wraps this same trust manager.
        if (sslSocketFactory == null || x509TrustManager == null) {
            x509TrustManager = CompositeX509TrustManager.getCompositeTrustManager(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        }

        return new Pair<>(sslSocketFactory, x509TrustManager);
    }

    /**
     * Returns our SSL socket factory, which has the composite trust manager installed.
     */
    public SSLSocketFactory getSslSocketFactory()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        return getSSLSocketFactoryTrustManagerPair().first;
    }

    /**
     * Returns our own composite trust manager to validate certificates.
     */
    public X509TrustManager getX509TrustManager()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        return getSSLSocketFactoryTrustManagerPair().second;
    }

    /**
     * Returns a composite hostname verifier to validate the server.
     */
    public HostnameVerifier getHostnameVerifier() {
        // A new verifier on each call; it reads the accepted certificates setting on every
        // verification.
        return new CompositeHostnameVerifier(context);
    }

    /**
     * Converts an Android SslCertificate into a Java Certificate.
     */
    private Certificate getX509Certificate(SslCertificate sslCertificate) {
        // The encoded certificate is read from the saved state bundle.
        byte[] bytes = SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate");
        // Null here, or an unparsable certificate below, makes storeSSLCertificate skip storing.
        if (bytes == null) {
            return null;
        }

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Sets our process-wide SSL socket factory and hostname verifier as defaults.
     */
    public void setDefaultTrustedCertificateAuthorities() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Affects HttpsURLConnection instances created after this call, process-wide.
        HttpsURLConnection.setDefaultSSLSocketFactory(getSslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }
}
