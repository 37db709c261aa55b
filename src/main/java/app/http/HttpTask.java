/*
 * Runs one HTTP exchange off the UI thread. doInBackground calls sendRequest, which rebuilds the
 * shared TLS context, writes the JSON body as UTF-8, follows one 302 redirect by resending the
 * body, and reads the body of a 200 or 412 reply. When the handshake fails on certificate-path
 * validation, the request is retried with a trust store built from the PEM text given to the
 * constructor. onPostExecute passes the error flag, last status, body and final scheme-plus-host
 * to the request's onResponse. The SSL context, PEM text and Context are static, so each new task
 * overwrites what earlier tasks set.
 */
package app.http;

import android.content.Context;
import android.os.AsyncTask;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class HttpTask extends AsyncTask<Void, Void, String> {
    public static Context context     = null;
    private static SSLContext sslContext;

    /**
     * PEM text used when sendRequest runs with useLocalTrustManager true; being static, a task
     * started later replaces it for every task.
     */
    private static String certPem = "";

    /**
     * Status of the last reply read; stays 0 if no reply arrived, and is what onPostExecute
     * reports even after a failure.
     */
    int      responseCode = 0;
    boolean  isError;
    HttpRequest request;
    private String baseUrl = "";

    boolean hostnameVerified = false;

    /**
     * Installed on every HTTPS connection; verify records that a check ran and leaves the decision
     * to the platform's default verifier, so the constructor flag only reaches the log.
     */
    public class TrustHostnameVerifier implements HostnameVerifier {
        boolean useLocalTrustManager = false;
        public TrustHostnameVerifier(boolean useLocalTrustManager) {
            super();
            DLog.log( "HTTPAsyncTask", "MyHostnameVerifier useLocalTrustManager : " + useLocalTrustManager );
            this.useLocalTrustManager = useLocalTrustManager;
        }
        public boolean verify(String hostname, SSLSession session) {
            hostnameVerified = true;
            Logger.getInstance().log( "NET",  "HTTPAsyncTask,verify,"+hostname+","  );


            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Keeps the request for the callback and replaces the shared static PEM text and Context with
     * these arguments.
     */
    public HttpTask(HttpRequest request, String certPem, Context context) {
        super();

        this.request = request;
        HttpTask.certPem = certPem;
        HttpTask.context = context;
    }

    /**
     * Performs the whole exchange on the calling thread and returns the collected body; any
     * exception propagates to doInBackground, which picks the retry. With useLocalTrustManager
     * true and non-empty PEM text, the TLS context trusts only that certificate.
     */
    private StringBuffer sendRequest(boolean useLocalTrustManager) throws IOException {

        StringBuffer result = new StringBuffer();
        URL url             = new URL( request.url );


        // Rebuilt on each call so a retry can switch between default trust and the bundled
        // certificate.
        initSslContext( useLocalTrustManager );


        DLog.log( "HTTPAsyncTask", "handler.urlRequest : " + request.url + " url : " + url );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Logger.getInstance().log( "SYS", "HTTP,doProcess,openConnection,,"  );
        // Reads may take up to 10 seconds and connecting up to 3 seconds before a timeout
        // exception reaches doInBackground.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(3000);
        conn.setRequestMethod(request.method);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Redirects are not followed automatically so that a 302 is handled below, where the body
        // is sent again to the new location.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

        // Only a non-null sslContext replaces the HTTPS connection's default socket factory.
        if (request.url.startsWith("https")) {
            if (sslContext != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            ((HttpsURLConnection) conn).setHostnameVerifier(new TrustHostnameVerifier(useLocalTrustManager));
            DLog.log( "HTTPAsyncTask", "doProcess setHostnameVerifier success" );
        }

        // request.body must be non-null here; otherwise toString throws, doInBackground retries
        // once and the request ends with isError true.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
        writer.write( request.body.toString() );
        Logger.getInstance().log( "SYS", "HTTP,doProcess,write,,"  );

        writer.flush();
        writer.close();
        os.close();

        responseCode = conn.getResponseCode();
        Logger.getInstance().log( "SYS", "HTTP,doProcess,responseCode,"+responseCode  );

        DLog.log( "HTTPAsyncTask", "HTTPAsyncTask responseCode : " + responseCode );

        // Only one hop is handled: if the Location target also answers 302, that code is returned
        // with an empty body.
        if( responseCode == 302 ) {

            initSslContext( useLocalTrustManager );

            String lCustomLocation = conn.getHeaderField("Location");

            // A 302 without a Location header makes new URL throw, which doInBackground treats
            // like any other failure.
            url = new URL(lCustomLocation);
            DLog.log( "HTTPAsyncTask","newUrl : " + lCustomLocation + " url : " + url);

            Logger.getInstance().log( "SYS","HTTP,doProcess 302,newURL,"+url.getHost()  );
            conn            = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(3000);
            conn.setRequestMethod(request.method);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

            if (lCustomLocation.startsWith("https")) {
                if (sslContext != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
                ((HttpsURLConnection) conn).setHostnameVerifier(new TrustHostnameVerifier(useLocalTrustManager));
            }

            os = conn.getOutputStream();
            writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
            writer.write( request.body.toString() );
            writer.flush();
            writer.close();
            os.close();

            responseCode = conn.getResponseCode();
            Logger.getInstance().log( "SYS","HTTP,doProcess 302,responseCode,"+responseCode  );
        }

        // readLine drops line breaks, so a multi-line body comes back as one joined line.
        if( responseCode == 200 ) {
            String inputLine;
            BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getInputStream()));

            while ((inputLine = reader.readLine()) != null) {
                result.append(inputLine);
            }
        }

        // A 412 body is read from the error stream, because getInputStream throws for error
        // statuses; any other code leaves the result empty.
        if( responseCode == 412 ) {
            String inputLine;
            BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getErrorStream()));

            while ((inputLine = reader.readLine()) != null) {
                result.append(inputLine);
            }
        }

        conn.disconnect();

        // Only scheme and host of the final URL are kept (the redirect target if one was
        // followed); port and path are dropped.
        baseUrl = String.format("%s://%s", url.getProtocol(), url.getHost() );
        DLog.log( "HTTPAsyncTask", "newURL : " + baseUrl );

        return result;
    }

    /**
     * Replaces the shared sslContext with a TLSv1.2 context, or a generic TLS one if that fails,
     * and initializes it with a store holding only the PEM certificate or, when the flag is false
     * or the PEM text is empty, with the platform defaults. Failures are logged, not thrown, so
     * callers go on with whatever context remains.
     */
    private static void initSslContext( boolean useLocalTrustManager ) {
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLS");
            }
        } catch (Exception e1) {

            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (Exception e2) {
                e2.printStackTrace();
                Logger.getInstance().log( "NET",  "HTTPAsyncTask,trustAllHosts," + e2.getMessage() );
                DLog.log("HTTPAsyncTask", "trustAllHosts Exception : " + e2.getMessage());
                return;
            }
        }

        try {
            if( useLocalTrustManager && !certPem.isEmpty() ) {
                ByteArrayInputStream caCertInputStream = new ByteArrayInputStream(certPem.getBytes());

                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(caCertInputStream);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null); // Create an empty keystore
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in the KeyStore
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                // Create an SSLContext that uses the TrustManager
                sslContext.init(null, tmf.getTrustManagers(), null);
            } else {
                // Null arguments make the context use the platform's default key and trust
                // managers.
                sslContext.init(null, null, null);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            Logger.getInstance().log( "NET",  "HTTPAsyncTask,trustAllHosts," + e1.getMessage() );
            DLog.log("HTTPAsyncTask", "trustAllHosts Exception : " + e1.getMessage());
        }
    }

    /**
     * Chooses retries by failure type: a handshake failure naming CertPathValidatorException gets
     * up to two attempts with the bundled certificate, any other handshake failure or other
     * exception gets one more attempt with default trust. isError is set only when the last
     * attempt fails, and the body is then empty because result is never reassigned.
     */
    @Override
    protected String doInBackground(Void... voids) {

        StringBuffer result = new StringBuffer();
        isError = false;

        try {
            result = sendRequest( false );
        } catch (SSLHandshakeException he) {
            he.printStackTrace();

            DLog.log( "HTTPAsyncTask", "HTTPAsyncTask doInBackground he.getMessage() : " + he.getMessage() );
            Logger.getInstance().log( "NET",  "HTTPAsyncTask,doInBackground," + he.getMessage() );


            // A handshake exception with a null message makes indexOf throw, which lands in the
            // catch below and marks the request failed without retrying.
            try {
                // retry with the bundled certificate when the chain cannot be validated
                if ((he.getMessage().indexOf("java.security.cert.CertPathValidatorException")) >= 0) {
                    try {
                        result = sendRequest( true );
                    } catch (Exception s0) {
                        try {
                            Logger.getInstance().log( "SYS",  "HTTPAsyncTask,doInBackground,S2:"+s0.getMessage() );
                            result = sendRequest( true );
                        } catch (Exception s1) {
                            Logger.getInstance().log( "SYS",  "HTTPAsyncTask,doInBackground,S3:"+s1.getMessage() );
                            s1.printStackTrace();
                            isError = true;
                        }
                    }
                }
                else {
                    result = sendRequest( false );
                }

            } catch (Exception s2) {
                Logger.getInstance().log( "SYS",  "HTTPAsyncTask,doInBackground,S4:"+s2.getMessage() );
                s2.printStackTrace();
                isError = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
            Logger.getInstance().log( "SYS",  "HTTPAsyncTask,doInBackground,O1:"+e.getMessage() );
            // try once again
            try {
                result = sendRequest( false );
            } catch (Exception e2) {
                Logger.getInstance().log( "SYS",  "HTTPAsyncTask,doInBackground,O2:"+e2.getMessage() );
                e2.printStackTrace();
                isError = true;
            }
        }



        return result.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Runs on the UI thread, as onPostExecute does; baseUrl stays empty when every attempt
        // failed.
        request.onResponse( isError, responseCode, s, baseUrl );
    }
}
