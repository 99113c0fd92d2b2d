/*
 * Runs a real HTTPS server on a loopback address with a freshly generated self-signed key, then
 * drives the app's WebView client and its certificate dialog to check which clients trust that
 * server. Each test calls startServer first, because it sets the certificate and url fields that
 * every later helper reads. sslError hands a TLS error to the client and returns a handler that
 * records the answer. answer clicks a button on the latest dialog. assertTrusted and
 * assertUntrusted probe the url with both the app's OkHttp client and a plain HttpsURLConnection.
 * The main looper is idled after each step so that posted dialog and settings work has run before
 * anything is checked.
 */
package com.zendenex.app.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zendenex.app.AppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.R;
import com.zendenex.app.sync.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Request;

/**
 * A page on a server with a self-signed certificate: the user is asked, and the app's own requests
 * trust the certificate once it is accepted, not before.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    /**
     * Holds the generated PKCS12 keystore; JUnit removes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private HttpsServer server;
    /**
     * Read back from the keystore, so the simulated error carries exactly the certificate the
     * server presents in its handshake.
     */
    private X509Certificate certificate;
    /**
     * The https URL with the port the system chose; it stays null until startServer has run.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // The server is stopped only if the test got as far as starting it; a delay of 0 closes it
        // at once.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void refusedCertificateStaysUntrustedAcceptedOneIsTrustedByTheAppsRequests() throws Exception {
        // Named for another host, so the address has to be accepted as well as the certificate.
        startServer("dns:zendenex.invalid", "127.0.0.1");
        // Before any answer both clients must fail the handshake, so any trust seen later comes
        // from the acceptance alone.
        assertUntrusted();

        RecordingHandler refused = sslError();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", refused.answer);
        // A refusal stores nothing: the accepted-certificates setting stays empty and both clients
        // still fail.
        assertEquals("", new AppSettings(host.main()).getAcceptedCertificates(host.main()));
        assertUntrusted();

        RecordingHandler accepted = sslError();
        // The second error opens a new dialog, and its message must name both the host address and
        // the certificate subject.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("127.0.0.1"));
        assertTrue(message.getText().toString().contains("CN=Zendenex Test"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed", accepted.answer);
        assertEquals("127.0.0.1", new AppSettings(host.main()).getAcceptedCertificates(host.main()));
        assertTrusted();
    }

    @Test
    public void verifyCurrentCertificateTrustsThePagesCertificate() throws Exception {
        // Here the name and the address agree, so only the certificate itself is untrusted.
        startServer("dns:localhost", "localhost");
        assertUntrusted();

        // The WebView shows a page from that server; the Robolectric WebView has no certificate of its own.
        WebView webView = webView();
        // The WebView's provider is wrapped in a dynamic proxy that answers getCertificate with
        // the server's certificate and forwards every other call to the real provider.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
                (proxy, method, args) -> "getCertificate".equals(method.getName()) ? new SslCertificate(certificate) : method.invoke(provider, args)));

        // sendBroadcastSync delivers to the registered receivers before it returns, so the check
        // that follows sees their result.
        LocalBroadcastManager.getInstance(host.main()).sendBroadcastSync(new Intent("verifyCurrentCertificate"));
        assertTrusted();
    }

    private void startServer(String subjectAltName, String host) throws Exception {
        File keyStoreFile = new File(folder.getRoot(), "server.p12");
        // The JDK's keytool makes an EC key pair with a self-signed certificate valid for two
        // days, carrying the given subject alternative name; its error output is merged into
        // standard output.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStoreFile.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "EC", "-validity", "2",
                "-dname", "CN=Zendenex Test", "-ext", "san=" + subjectAltName).redirectErrorStream(true).start();
        // A nonzero exit means no usable keystore was written, so the test fails here rather than
        // at load.
        assertEquals(0, keytool.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream stream = new FileInputStream(keyStoreFile)) {
            keyStore.load(stream, "secret".toCharArray());
        }
        certificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the defaults in place; only the
        // server's key is configured.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            // The length of 2 matches the two-byte body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        // The chosen port is read back from the bound address.
        url = "https://" + host + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * The page's TLS error, as the WebView reports it to the app's client.
     */
    private RecordingHandler sslError() {
        RecordingHandler handler = new RecordingHandler();
        // Reports SSL_UNTRUSTED with the server's own certificate and url, as the WebView would
        // report it.
        host.webView().getWebViewClient().onReceivedSslError(webView(), handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), url));
        // Idling lets the client show its dialog before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    private WebView webView() {
        // The WebView is taken as the first child of the container in the main activity.
        return (WebView) ((ViewGroup) host.main().findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posts, such as storing the accepted host.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTrusted() throws IOException {
        MainApp app = (MainApp) host.main().getApplication();
        try (okhttp3.Response response = app.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Reading the body proves that the OkHttp handshake succeeded.
            assertEquals("ok", response.body().string());
        }
        // A second check goes through HttpsURLConnection with its default socket factory.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private void assertUntrusted() {
        MainApp app = (MainApp) host.main().getApplication();
        try {
            // Any IOException, the expected handshake failure, passes; a call that completes fails
            // the test.
            app.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
            fail("OkHttpClient trusted " + url);
        } catch (IOException expected) {
        }
        try {
            ((HttpsURLConnection) new URL(url).openConnection()).getResponseCode();
            fail("HttpsURLConnection trusted " + url);
        } catch (IOException expected) {
        }
    }

    /**
     * Records which of proceed or cancel the app calls, without touching any connection; answer
     * stays null if neither is called.
     */
    private static class RecordingHandler extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
