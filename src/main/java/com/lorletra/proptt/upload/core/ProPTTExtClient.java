/*
 * Builds the provisioning server's base URI and talks to that server. Plain or HTTPS requests run
 * through HTTPClient subclasses, which hand their settings to an AsyncTask, and a raw TCP or TLS
 * socket probe checks whether a host is reachable. The base URI comes from the repository's SSL
 * flag and any stored direct server address. provisionServerURI is state shared by every path: the
 * constructor seeds it, every HTTP attempt that reaches the end of doProcess overwrites it with
 * the host that answered, and setProvisionServerURI overwrites and persists it.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ProPTTExtClient {
    static final String TAG = "ProPTTExtClient";
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // 항상 true 리턴
            return true;
        }
    };

    /**
     * Lazily created singleton; only the context of the first getInstance call is kept, later
     * context arguments are ignored.
     */
    private static ProPTTExtClient instance = null;
    /**
     * Seeded by the constructor, then replaced after each HTTP attempt that finishes doProcess and
     * by setProvisionServerURI; getProvisionServerURI falls back to it when no direct address is
     * stored.
     */
    private String provisionServerURI = "";
    private Context context;
    private HTTPClientResponse response;
    private PTTRepository repository;
    private PTTPreferences preferences;

    /**
     * The SSL flag is read once here, so a later change of that flag does not alter this default
     * until doProcess or setProvisionServerURI rewrites it.
     */
    public ProPTTExtClient(Context context)
    {
        this.context = context;
        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);

        if (repository.isUseSSL()) {
            provisionServerURI = "https://main-server.example:8080";
        }
        else {
            provisionServerURI = "http://main-server.example:8088";
        }
    }

    public static ProPTTExtClient getInstance(Context context)
    {
        if ( instance == null )
        {
            instance = new ProPTTExtClient(context);
        }

        return instance;
    }

    /**
     * Only a leading scheme is stripped, so any port or path left in serverHost stays in the host
     * name given to the socket; the probe port always comes from ProPTTConst by useSSL. The result
     * is reported as 200 or 404, codes made up here rather than read from an HTTP reply.
     */
    public void verifyServer(final String serverHost, final boolean useSSL, final HTTPClientResponse response)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hostAddress = serverHost;
                if ( serverHost.startsWith("https://"))
                {
                    hostAddress = serverHost.substring(8);
                }
                else if ( serverHost.startsWith("http://"))
                {
                    hostAddress = serverHost.substring(7);
                }

                TCPClient client = new TCPClient(context);
                // Uses the SSL provision port with TLS or the plain one without, a 3 s connect
                // timeout and a 6 s read timeout.
                boolean isConnected = client.connect(hostAddress, (useSSL?ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT:ProPTTConst.DEFAULT_PROVISION_SERVER_PORT), useSSL, 3000, 6000);
                // The socket is closed at once; only whether connect succeeded, including the TLS
                // handshake and hostname check, matters.
                client.disconnect();

                // The callback is posted to the main looper, so response.onResponse always runs on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if ( isConnected )
                        {
                            response.onResponse(200, "");
                        }
                        else
                        {
                            response.onResponse(404, "");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs doProcess on the AsyncTask worker thread and passes the status code and body to the
     * owning HTTPClient's onResponse on the UI thread.
     */
    private class HTTPAsyncTask extends AsyncTask<Void, Integer, String>
    {
        HTTPClient handler = null;
        /**
         * Holds the last status doProcess read; it stays 0 when no attempt got as far as
         * getResponseCode.
         */
        int responseCode = 0;

        public HTTPAsyncTask(HTTPClient h)
        {
            handler = h;
        }

        @Override
        protected String doInBackground(Void... voids) {
            StringBuffer response = new StringBuffer();

            // Any exception reruns the whole request once; if the second try also throws, a toast
            // is shown and the empty buffer yields "" as the body.
            try {
                response = doProcess();

            } catch (Exception e) {
                e.printStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,doInBackground,Exception,e,"+e.getMessage());
                try {
                    response = doProcess();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,doInBackground,Exception,e2,"+e2.getMessage());
                    // doInBackground is off the UI thread, so the toast has to be posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.FailedToSendEmail), Toast.LENGTH_LONG).show();
                        }
                    }, 0);
                }
            }

            return response.toString();
        }

        /**
         * Sends handler.body as text and returns the reply body. body must be set before execute:
         * a null body makes toString throw, which counts as a failed attempt.
         */
        private StringBuffer doProcess() throws Exception {
            StringBuffer response = new StringBuffer();

            URL url = new URL(handler.urlRequest);
            DLog.log(TAG, "handler.urlRequest : " + handler.urlRequest + " url : " + url);

            // The connection is used as an HttpURLConnection, so both http and https URLs work.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(5 * 1000);
            connection.setConnectTimeout(10 * 1000);
            connection.setRequestMethod(handler.method);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Automatic redirects are turned off so a 302 can be handled below, where the body is
            // sent again to the new location.
            connection.setInstanceFollowRedirects(false);

            connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
            writer.write(handler.body.toString());
            DLog.log(TAG, "body : " + handler.body.toString());

            writer.flush();
            writer.close();
            os.close();

            responseCode = connection.getResponseCode();
            DLog.log(TAG, "HTTPAsyncTask responseCode : " + responseCode);

            // Only a single 302 hop is followed; other redirect codes fall through with an empty
            // body. A missing Location header makes new URL throw, which counts as a failed
            // attempt.
            if ( responseCode == HttpsURLConnection.HTTP_MOVED_TEMP )
            {
                String newUrl = connection.getHeaderField("Location");
                url = new URL(newUrl);
                DLog.log(TAG, "newUrl : " + newUrl + " url : " + url);

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(5 * 1000);
                connection.setConnectTimeout(10 * 1000);
                connection.setRequestMethod(handler.method);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");

                os = connection.getOutputStream();
                writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
                writer.write(handler.body.toString());
                DLog.log(TAG, "body : " + handler.body.toString());

                writer.flush();
                writer.close();
                os.close();

                responseCode = connection.getResponseCode();
                DLog.log(TAG, "HTTPAsyncTask redirect responseCode : " + responseCode);
            }

            // The body is read only for 200. Lines are joined without separators, so a reply
            // "a\nb" becomes "ab".
            if ( responseCode == HttpsURLConnection.HTTP_OK )
            {
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String subline;
                while ( (subline = responseReader.readLine() ) != null)
                {
                    response.append(subline);
                }

                DLog.log(TAG, "response : " + response.toString());
            }

            connection.disconnect();

            int svcPort = (repository.isUseSSL() ? ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT : ProPTTConst.DEFAULT_PROVISION_SERVER_PORT);
            provisionServerURI = String.format("%s://%s:%d", url.getProtocol(), url.getHost(), svcPort);
            DLog.log(TAG, "HTTPAsyncTask redirect provisionServerURI : " + provisionServerURI);

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            handler.onResponse(responseCode, s);
        }
    }

    /**
     * Callers subclass this, set urlRequest, method and body, then call execute; onResponse later
     * gets the status and body on the UI thread. Being an inner class, it needs an enclosing
     * ProPTTExtClient instance to be created.
     */
    public abstract class HTTPClient {
        public String urlRequest = "";
        public String method = "POST";
        public JSONObject body = null;

        /**
         * An AsyncTask can run only once, so each call makes a new task, which lets the same
         * HTTPClient be executed again.
         */
        public void execute()
        {
            HTTPAsyncTask executor = new HTTPAsyncTask(this);
            executor.execute();
        }

        public abstract void onResponse(int responseCode, String response);
    }

    /**
     * Wraps one socket, plain or TLS, together with data streams over it; connect and disconnect
     * are synchronized on the same object.
     */
    private class TCPClient
    {
        public static final int ERROR_CONNECT = -1;
        public static final int ERROR_READ = -2;
        public static final int ERROR_WRITE = -3;

        static final String TAG = "TCPClient";
        public String address;
        public int port;

        private final int RECEIVED_BUFFER_SIZE = 1024 * 100;

        public boolean useSSL = true;

        public int connectionTimeout = 10000;
        public int readTimeout = 0;

        private Socket _sSocket = null;
        private DataOutputStream _dos = null;
        private DataInputStream _dis = null;
        private TCPClient instance = null;

        private Thread receiveThread;
        private Context context;

        private Deque<byte[]> sendPackets = new ArrayDeque<byte[]>();

        private String identifier = "";

        public TCPClient(Context context) {
            this.context = context;
            instance = this;
        }

        public String getIdentifier() {
            return this.identifier;
        }

        /**
         * Returns false once disconnectInternal has cleared the socket, even though
         * Socket.isConnected itself stays true after a close.
         */
        public boolean isConnected() {
            boolean ret = false;
            if (_sSocket != null) {
                ret = _sSocket.isConnected();
            }

            DLog.log(TAG, "TCPClient isConnected : " + ret + " id : " + getIdentifier() + " _sSocket : " + _sSocket);

            return ret;
        }

        /**
         * Any earlier socket is closed first. Returns true only when the socket is connected and
         * both streams are open; any exception, including a failed handshake or hostname check, is
         * logged and gives false.
         */
        public synchronized boolean connect(final String address, final int port, final boolean useSSL, final int connectionTimeout, final int readTimeout) {
            try {
                disconnectInternal();

                DLog.log(TAG, "connect address : " + address + " port : " + port + " useSSL : " + useSSL + " connectionTimeout : " + connectionTimeout + " readTimeout : " + readTimeout);

                this.address = address;
                this.port = port;

                if (useSSL) {
                    // The TLS context uses PTTX509TrustManager, which passes every certificate
                    // check to the platform's default trust manager.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    TrustManager[] tmList = new TrustManager[]{new PTTX509TrustManager(null)};
                    sslContext.init(null, tmList, null);

                    final SSLSocketFactory delegate = sslContext.getSocketFactory();

                    // A wrapper factory around the TLS factory; here only the no-argument
                    // createSocket is used, which gives an unconnected SSLSocket. The overloads
                    // that take a host name set that name on the address before delegating.
                    _sSocket = (SSLSocket)(new SSLSocketFactory() {
                        @Override
                        public Socket createSocket() throws IOException {
                            return delegate.createSocket();
                        }
                        @Override
                        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                            InetAddress ia = InetAddress.getByName(host);
                            injectHostname(ia, host);
                            return(delegate.createSocket(ia, port));
                        }
                        @Override
                        public Socket createSocket(InetAddress host, int port) throws IOException {
                            return(delegate.createSocket(host, port));
                        }
                        @Override
                        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                                throws IOException, UnknownHostException {
                            return(delegate.createSocket(host, port, localHost, localPort));
                        }
                        @Override
                        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                                   int localPort)
                                throws IOException {
                            return(delegate.createSocket(address, port, localAddress, localPort));
                        }
                        // Uses reflection to write the private hostName field, so the InetAddress
                        // reports the given name; if reflection fails, the error is ignored and
                        // the address keeps its own name.
                        private void injectHostname(InetAddress address, String host) {
                            try {
                                Field field = InetAddress.class.getDeclaredField("hostName");
                                field.setAccessible(true);
                                field.set(address, host);
                            } catch (Exception ignored) {
                            }
                        }
                        @Override
                        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                            injectHostname(socket.getInetAddress(), host);
                            return delegate.createSocket(socket, host, port, autoClose);
                        }
                        @Override
                        public String[] getDefaultCipherSuites() {
                            return delegate.getDefaultCipherSuites();
                        }
                        @Override
                        public String[] getSupportedCipherSuites() {
                            return delegate.getSupportedCipherSuites();
                        }
                    }).createSocket();

                    // InetSocketAddress resolves the name right away; if resolution fails,
                    // getAddress is null, the reflective write below fails silently, and connect
                    // throws, so the result is false.
                    InetSocketAddress sAddr = new InetSocketAddress(address, port);

                    try {
                        Field field = InetAddress.class.getDeclaredField("hostName");
                        field.setAccessible(true);
                        field.set(sAddr.getAddress(), address);
                    } catch (Exception ignored) {
                    }

                    DLog.log(TAG, "socketAddress.getHostName : " + sAddr.getHostName() + " socketAddress : " + sAddr);

                    // Used as the read timeout, a readTimeout of 0 means reads never time out. A
                    // linger of 0 makes close reset the connection at once instead of closing it
                    // gracefully.
                    _sSocket.connect(sAddr, connectionTimeout);
                    _sSocket.setTcpNoDelay(true);
                    _sSocket.setSoTimeout(readTimeout);
                    _sSocket.setSoLinger(true, 0);

                    // getSession runs the handshake if it has not run yet; the platform's default
                    // hostname verifier must then match address against the peer certificate, and
                    // a mismatch throws so that connect returns false.
                    SSLSession session = ((SSLSocket) _sSocket).getSession();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, session)) {
                        throw new SSLPeerUnverifiedException("hostname mismatch: " + address);
                    }
                }
                else {
                    InetSocketAddress sAddr = new InetSocketAddress(address, port);

                    _sSocket = new Socket();
                    _sSocket.connect(sAddr, connectionTimeout);
                    _sSocket.setTcpNoDelay(true);
                    _sSocket.setSoTimeout(readTimeout);
                    _sSocket.setSoLinger(true, 0);
                }

                DLog.log(TAG,"socket connected id : " + getIdentifier());

                // In the plain path, connect throws when it fails, so this mainly guards the state
                // before the streams are opened.
                if (!_sSocket.isConnected()) {
                    return false;
                }

                OutputStream outStream = _sSocket.getOutputStream();
                _dos = new DataOutputStream(outStream);
                _dis = new DataInputStream(_sSocket.getInputStream());

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,connect,Exception,"+e.getMessage());
            }

            return false;
        }

        /**
         * Closes the output stream, then the input stream, then the socket. The three fields are
         * cleared even when a close throws, so the next connect starts from nothing.
         */
        private void disconnectInternal() {
            DLog.log(TAG, "disconnectInternal id : " + getIdentifier());

            try {
                if (_dos != null) {
                    _dos.close();
                }

                if (_dis != null) {
                    _dis.close();
                }

                if (_sSocket != null) {
                    _sSocket.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,disconnectInternal,IOException,"+e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,disconnectInternal,Exception,"+e.getMessage());
            }

            _dos = null;
            _dis = null;
            _sSocket = null;
        }

        /**
         * The isConnected call only logs the current state. A receive thread, if set, is
         * interrupted and given at most 100 ms to finish. Always returns true.
         */
        public synchronized boolean disconnect() {

            DLog.log(TAG, "TCPClient disconnect identifier : " + identifier);

            // close connection
            isConnected();
            disconnectInternal();

            if (receiveThread != null)
            {
                receiveThread.interrupt();

                try
                {
                    if(receiveThread != null && receiveThread.isAlive()){
                        receiveThread.join(100);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    WriteLogging.getInstance(context).writeLog("APP", "ProPTTExtClient,disconnect,Exception,"+e.getMessage());
                }

                receiveThread = null;
            }

            return true;
        }
    }

    /**
     * A null keyStore makes the factory use the platform's default trust store; the first manager
     * it returns handles every client, server and issuer query.
     */
    private class PTTX509TrustManager
            implements X509TrustManager
    {
        private X509TrustManager standardTrustManager = null;

        public PTTX509TrustManager(KeyStore keyStore)
                throws NoSuchAlgorithmException, KeyStoreException
        {
            TrustManagerFactory localTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            localTmf.init(keyStore);

            TrustManager[] trustManagers = localTmf.getTrustManagers();
            // An empty array throws from the constructor; inside connect that exception is caught
            // and gives false.
            if (trustManagers.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }

            this.standardTrustManager = ((X509TrustManager)trustManagers[0]);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            this.standardTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            this.standardTrustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return this.standardTrustManager.getAcceptedIssuers();
        }
    }

    public String getProvisionServerURI() {
        String address = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        int svcPort = 0;
        if (repository.isUseSSL()) {
            svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT;
        } else {
            svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_PORT;
        }

        String scheme = "http://";
        if (repository.isUseSSL()) {
            scheme = "https://";
        } else {
            scheme = "http://";
        }

        if (address.length() > 0) {
            return scheme + address + ":" + svcPort;
        } else {
            return provisionServerURI;
        }
    }

    // 개발서버에서도 테스트 하기 위한 function
    public String getProvisionServerURIForDev() {
        // Unlike getProvisionServerURI, the stored address is used only when it contains the
        // staging host name; any other stored address is ignored in favour of provisionServerURI.
        String address = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        int svcPort = 0;
        if (repository.isUseSSL()) {
            svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT;
        } else {
            svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_PORT;
        }

        String scheme = "http://";
        if (repository.isUseSSL()) {
            scheme = "https://";
        } else {
            scheme = "http://";
        }

        if (address.length() > 0 && address.contains("staging-server.example")) {
            return scheme + address + ":" + svcPort;
        } else {
            return provisionServerURI;
        }
    }

    public String getProvisionServerURIForDevFix() {
        // Returns fixed literal URIs: the stored address is only checked for the staging host name
        // and is never copied into the result, and neither provisionServerURI nor the ProPTTConst
        // ports are used.
        String address = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        if (address.length() > 0 && address.contains("staging-server.example")) {
            if (repository.isUseSSL()) {
                return "https://staging-server.example:8080";
            } else {
                return "http://staging-server.example:8088";
            }
        }

        if (repository.isUseSSL()) {
            return "https://main-server.example:8080";
        } else {
            return "http://main-server.example:8088";
        }
    }

    public void setProvisionServerURI(final String address) {
        boolean autoURLSetting = repository.loadBool("KEY_SERVER_SETTING_AUTO", true);

        int svcPort = 0;
        if (autoURLSetting) {
            if (repository.isUseSSL()) {
                svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT;
            } else {
                svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_PORT;
            }

        } else {
            if (repository.isUseSSL()) {
                svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT;
            } else {
                svcPort = ProPTTConst.DEFAULT_PROVISION_SERVER_PORT;
            }
        }

        String scheme = "http://";
        if (repository.isUseSSL()) {
            scheme = "https://";
        } else {
            scheme = "http://";
        }

        provisionServerURI = scheme + address + ":" + svcPort;
        repository.setProvisionServerURI(provisionServerURI);
    }
}
