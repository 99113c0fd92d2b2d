package com.zendenex.app.networking;

import android.content.Context;

import com.zendenex.app.sync.AppSettings;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Accepts hosts listed in the accepted certificates setting and otherwise falls back to
 * {@link org.apache.http.conn.ssl.StrictHostnameVerifier}.
 */
public class CompositeHostnameVerifier extends AbstractVerifier {

    private final Context context;
    private final StrictHostnameVerifier strictHostnameVerifier;

    // initialise the version of StrictHostnameVerifier from HttpClient
    CompositeHostnameVerifier(Context context) {
        this.context = context;
        strictHostnameVerifier = new StrictHostnameVerifier();
    }

    /**
     * Verifies that our server or any of its alternate names appears in the accepted certificates
     * setting before falling back to {@link org.apache.http.conn.ssl.StrictHostnameVerifier}
     *
     * @param server The server we've connected to.
     * @param cns Canonical names from certificate.
     * @param subjectAlts Subject alt names from certificate.
     */
    @Override
    public void verify(String server, String[] cns, String[] subjectAlts) throws SSLException {
        // Settings are read on each verification, so a newly accepted host applies to the next
        // connection.
        AppSettings settings = new AppSettings(context);
        String certificates = settings.getAcceptedCertificates(context);

        // A match on the server name, any CN or any alt name accepts without the strict check.
        if (containsHost(certificates, server)) {
            return;
        }

        if (cns != null) {
            for (String cn : cns) {
                if (containsHost(certificates, cn)) {
                    return;
                }
            }
        }

        if (subjectAlts != null) {
            for (String sub : subjectAlts) {
                if (containsHost(certificates, sub)) {
                    return;
                }
            }
        }

        // Fall back to strict hostname verification
        strictHostnameVerifier.verify(server, cns, subjectAlts);
    }

    /**
     * Case-insensitive whole-name search in the settings string. Example: in
     * "a.example.com,b.org", "example.com" is found at index 2 but follows '.', so it is rejected;
     * "b.org" follows ',' and matches. A null or empty host never matches.
     */
    private static boolean containsHost(String certificates, String host) {
        if (certificates == null || host == null || host.isEmpty()) {
            return false;
        }

        String lowerCertificates = certificates.toLowerCase(Locale.ROOT);
        String lowerHost = host.toLowerCase(Locale.ROOT);

        int index = lowerCertificates.indexOf(lowerHost);
        while (index != -1) {
            int end = index + lowerHost.length();
            boolean startBoundary = index == 0 || !isHostChar(lowerCertificates.charAt(index - 1));
            boolean endBoundary = end == lowerCertificates.length() || !isHostChar(lowerCertificates.charAt(end));
            if (startBoundary && endBoundary) {
                return true;
            }
            // Searching from one past the last hit also finds overlapping occurrences.
            index = lowerCertificates.indexOf(lowerHost, index + 1);
        }

        return false;
    }

    /**
     * Characters that count as part of a host name; anything else separates entries.
     */
    private static boolean isHostChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_';
    }
}
