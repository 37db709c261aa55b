/*
 * Sends one HTTP or HTTPS request described by an HTTPClient on a background thread, then hands
 * the status code, the body and the final scheme and host back to that client. doInBackground
 * calls doProcess, which rebuilds the shared SSL context, writes the JSON body, follows at most
 * one 302 by hand and reads the body of a 200 or 412 reply. When a handshake fails on certificate
 * path validation, the request is retried with a trust store built only from the root CA given to
 * the constructor. The SSL context and the root CA string are static, so all instances share them
 * and the latest constructor call sets the CA for every task.
 */
package com.lorletra.propttsdk.network.http;

import android.content.Context;
import android.os.AsyncTask;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.network.NetworkConfig;
import com.lorletra.propttsdk.utils.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPAsyncTask extends AsyncTask<Void, Integer, String> {
    static final String TAG = "HTTPAsyncTask";

    public static Context context;
    /**
     * Rebuilt by trustAllHosts before each connection; doProcess installs its socket factory on
     * HTTPS connections.
     */
    private static SSLContext sslContext;
    private static X509TrustManager standardTrustManager;

    HTTPClient handler;

    /**
     * Holds the status of the last response that doProcess read and is what onPostExecute reports;
     * it stays 0 if no response code was obtained.
     */
    int responseCode = 0;
    /**
     * Set only when the final attempt in doInBackground has thrown.
     */
    boolean isError;

    /**
     * Static, so each constructor call replaces it for every task; an empty string makes
     * trustAllHosts use the platform trust store even when isLocal is true.
     */
    private static String rootCACertificate = "";
    /**
     * Scheme and host of the URL that produced the final response, set at the end of doProcess.
     */
    private String newURL = "";

    /**
     * Set by MyHostnameVerifier once a hostname check has run for this task.
     */
    boolean isVerify = false;

    public HTTPAsyncTask(HTTPClient handler, String certificate, Context ctx) {
        this.handler = handler;

        rootCACertificate = certificate;

        context = ctx;
    }

    /**
     * Records in isVerify that a check ran, logs the host, and returns the platform default
     * verifier's decision.
     */
    public class MyHostnameVerifier implements HostnameVerifier {
        boolean useLocalTrustManager = false;

        public MyHostnameVerifier(boolean isUse) {
            DLog.log(TAG, "MyHostnameVerifier useLocalTrustManager : " + isUse);
            useLocalTrustManager = isUse;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            isVerify = true;

            PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,verify," +  hostname + ",");
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Rebuilds the shared sslContext. With isLocal and a non-empty root CA it trusts only that CA;
     * otherwise null trust managers make init use the platform's default trust store. Any failure
     * is logged and swallowed, so the caller goes on with whatever sslContext now holds.
     */
    private static void trustAllHosts(boolean isLocal) {
        try {
            try {
                // Prefers a TLSv1.2 context and falls back to generic TLS if that protocol name is
                // unavailable.
                sslContext = SSLContext.getInstance("TLSv1.2");
                if(sslContext == null) {
                    sslContext = SSLContext.getInstance("TLS");
                }
            } catch (Exception e) {
                sslContext = SSLContext.getInstance("TLS");
            }
            if (isLocal && !rootCACertificate.isEmpty()) {
                InputStream in = new ByteArrayInputStream(rootCACertificate.getBytes());
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate ca = (X509Certificate) cf.generateCertificate(in);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store, so the root CA is its only entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                sslContext.init(null, tmf.getTrustManagers(), null);
            } else
                sslContext.init(null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,trustAllHosts," + ex.getMessage());
            DLog.log(TAG, "trustAllHosts Exception : " + ex.getMessage());
        }
    }

    /**
     * Makes up to three attempts. A handshake failure caused by certificate path validation is
     * retried twice with the local CA. Any other handshake error or other exception is retried
     * once with default trust. isError is set only when the last retry throws.
     */
    @Override
    protected String doInBackground(Void... voids) {
        StringBuffer sb = new StringBuffer();
        isError = false;

        try {
            sb = doProcess(false);
        } catch (SSLHandshakeException he) {
            he.printStackTrace();

            DLog.log(TAG, "HTTPAsyncTask doInBackground he.getMessage() : " + he.getMessage());
            PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,doInBackground," + he.getMessage());
            try {
                // A certificate path failure means the platform could not validate the server's
                // chain, so the retry switches to the local root CA. A null message throws here
                // and lands in the catch below, which marks the task as failed.
                if (he.getMessage().indexOf("java.security.cert.CertPathValidatorException") >= 0) {
                    // retry once more with the local root CA before giving up
                    try {
                        sb = doProcess(true);
                    } catch (Exception e) {
                        PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,doInBackground," + e.getMessage());
                        // If this second local attempt also throws, the outer catch marks the task
                        // as failed.
                        sb = doProcess(true);
                    }
                } else {
                    // Other handshake errors get one more attempt with the default trust store.
                    sb = doProcess(false);
                }
            } catch (Exception e) {
                PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,doInBackground," + e.getMessage());
                e.printStackTrace();
                isError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,doInBackground," + e.getMessage());
            try {
                // Any non-handshake failure also gets a single retry with default trust.
                sb = doProcess(false);
            } catch (Exception ex) {
                PTTController.getInstance().writeLog("NET", "HTTPAsyncTask,doInBackground," + ex.getMessage());
                ex.printStackTrace();
                isError = true;
            }
        }
        // Empty when every attempt failed, because a throwing doProcess leaves sb unchanged.
        return sb.toString();
    }

    /**
     * Builds a TLS context whose trust store holds only the given CA, stored under its subject
     * distinguished name; isServerTrusted uses it.
     */
    private static SSLContext createSslContext(String rootCA) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
        InputStream in = new ByteArrayInputStream(rootCA.getBytes());

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = (X509Certificate) cf.generateCertificate(in);
        String alias = ca.getSubjectX500Principal().getName();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        trustStore.setCertificateEntry(alias, ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        SSLContext result = SSLContext.getInstance("TLS");
        result.init(null, trustManagers, null);
        return result;
    }

    /**
     * Checks whether the server at url chains to rootCA by opening an HTTPS connection with that
     * CA as the only trust anchor. Handshake and peer-verification failures return false. Any
     * other exception is rethrown as a RuntimeException, including the cast failure for a
     * non-HTTPS URL.
     */
    public static boolean isServerTrusted(String url, String rootCA) {
        try {
            URL serverUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();

            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    DLog.log(TAG, "isServerTrusted verify : ");
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });

            SSLContext sslContext = createSslContext(rootCA);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            connection.setRequestMethod("GET");
            connection.setDoOutput(true); // triggers POST.

            // getOutputStream opens the connection, so the TLS handshake happens at this point.
            java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(connection.getOutputStream());
            wr.flush();

            return true;
        } catch (SSLHandshakeException e) {
            return false;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        } catch (Exception e) {
            DLog.log(TAG, "isServerTrusted Exception : " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes one attempt, where isLocal chooses whether the shared SSL context trusts the local
     * root CA. Returns the reply body as one string; any code other than 200 or 412 gives an empty
     * buffer.
     */
    @SuppressWarnings("deprecation")
    private StringBuffer doProcess(boolean isLocal) throws Exception {
        StringBuffer sb = new StringBuffer();
        URL url = new URL(handler.urlRequest);
        // Rebuilt on every attempt, so a retry with isLocal true replaces the default trust setup.
        trustAllHosts(isLocal);
        HttpURLConnection conn = null;

        DLog.log(TAG, "handler.urlRequest : " + handler.urlRequest + " url : " + url);
        conn = (HttpURLConnection) url.openConnection();
        PTTController.getInstance().writeLog("SYS", "HTTP,doProcess,openConnection,,");

        conn.setReadTimeout(NetworkConfig.DEFAULT_READ_TIMEOUT);
        conn.setConnectTimeout(NetworkConfig.DEFAULT_CONNECTION_TIMEOUT);
        conn.setRequestMethod(handler.method);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Redirects are not followed automatically; a 302 is handled below by sending the same
        // method and body to the Location target.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

        // The cast is valid only for https URLs, which is why the prefix check guards it.
        if (handler.urlRequest.startsWith("https")) {
            if(null != sslContext) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier(isLocal));
            DLog.log(TAG, "doProcess setHostnameVerifier success");
        }

        // Opening the output stream connects; the JSON body's string form is then written as
        // UTF-8.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

        // POST 요청 파라미터 작성
        writer.write(handler.body.toString());
        PTTController.getInstance().writeLog("SYS", "HTTP,doProcess,write,,");

        writer.flush();
        writer.close();
        os.close();

        responseCode = conn.getResponseCode();
        PTTController.getInstance().writeLog("SYS", "HTTP,doProcess,responseCode," + responseCode);
        DLog.log(TAG, "HTTPAsyncTask responseCode : " + responseCode);

        // Only one redirect is followed; if the second reply is again 302, no body is read and an
        // empty string results.
        if (responseCode == 302) {
            trustAllHosts(isLocal);

            // Location must hold an absolute URL, because new URL(String) has no base to resolve a
            // relative one against.
            String newUrl = conn.getHeaderField("Location");
            url = new URL(newUrl);
            DLog.log(TAG, "newUrl : " + newUrl + " url : " + url);
            PTTController.getInstance().writeLog("SYS", "HTTP,doProcess 302,newURL," + url.getHost());

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(NetworkConfig.DEFAULT_READ_TIMEOUT);
            conn.setConnectTimeout(NetworkConfig.DEFAULT_CONNECTION_TIMEOUT);
            conn.setRequestMethod(handler.method);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

            // The check uses the redirect target, so a redirect from http to https still gets the
            // SSL setup.
            if (newUrl.startsWith("https")) {
                if(null != sslContext) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
                ((HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier(isLocal));
            }

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // POST 요청 파라미터 작성
            writer.write(handler.body.toString());
            writer.flush();
            writer.close();
            os.close();

            responseCode = conn.getResponseCode();
            PTTController.getInstance().writeLog("SYS", "HTTP,doProcess 302,responseCode," + responseCode);
        }

        // Lines are appended without separators, so a reply of several lines comes back joined
        // into one.
        if (responseCode == 200) {
            // 서버로부터 데이터 읽어오기
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }

        // A 412 reply carries its body in the error stream, which is read in the same way.
        if(responseCode == 412) {
            // 서버로부터 데이터 읽어오기
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }

        conn.disconnect();

        newURL = String.format("%s://%s", url.getProtocol(), url.getHost());
        DLog.log(TAG, "newURL : " + newURL);

        return sb;
    }

    /**
     * Runs on the main thread after doInBackground and reports the error flag, code, body and
     * final host to the HTTPClient; AsyncTask skips it if the task was cancelled.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        handler.onResponse(isError, responseCode, result, newURL);
    }
}
