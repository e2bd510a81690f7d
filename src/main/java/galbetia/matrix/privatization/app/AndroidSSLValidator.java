/*
 * Checks an HTTPS endpoint's certificate chain against the system trust store and rejects chains
 * that depend on user-installed certificates. validate connects to the URL and passes the server's
 * certificates to X509TrustManagerExtensions, which wraps the trust manager that
 * getX509TrustManager picks. Every failure is signalled by throwing.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.service.MatrixService;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class AndroidSSLValidator implements MatrixService.SSLValidator {

    private static final String AUTH_TYPE = "RSA";

    @Override
    public void validate(String url) throws IOException, GeneralSecurityException {
        final URL requestUrl = new URL(url);
        // The cast throws ClassCastException for a URL whose connection is not HTTPS.
        final HttpsURLConnection conn = (HttpsURLConnection) requestUrl.openConnection();
        conn.connect();

        final Certificate[] certificates = conn.getServerCertificates();
        // Arrays.copyOf into an X509Certificate[] throws ArrayStoreException if the server sent a
        // certificate of any other type.
        final X509Certificate[] x509Certificates = Arrays.copyOf(certificates, certificates.length,
                X509Certificate[].class);

        final X509TrustManagerExtensions trustManager = new X509TrustManagerExtensions(getX509TrustManager());
        // checkServerTrusted throws if the chain does not verify for this host; otherwise it
        // returns the validated, ordered chain that the loop below walks.
        final List<X509Certificate> trustedChain = trustManager.checkServerTrusted
                (x509Certificates, AUTH_TYPE, conn.getURL().getHost());
        if (trustedChain.size() == 0) {
            throw new SSLPeerUnverifiedException("Ordered X509Certificates chain not found");
        }
        // isUserAddedCertificate exists only from API 21, so older devices skip this check and
        // accept any chain the system trusts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (X509Certificate certificate : trustedChain) {
                if (trustManager.isUserAddedCertificate(certificate)) {
                    throw new SSLPeerUnverifiedException("User added X509Certificate found in chain");
                }
            }
        }
    }

    private static X509TrustManager getX509TrustManager()
            throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }
}
