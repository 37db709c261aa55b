/*
 * Holds the default provisioning server addresses for plain HTTP and HTTPS with their ports, and
 * the timeout values used for HTTP connections.
 */
package com.lorletra.propttsdk.network;

public class NetworkConfig {

    //plain 8088포트번호
    public static final String DEFAULT_PROVISION_PLAINSERVER_URI       = "http://provision.example:8088";
    public static final int    DEFAULT_PROVISION_PLAINSERVER_PORT      = 8088;

    //https 포트번호
    public static final String DEFAULT_PROVISION_SSLSERVER_URI         = "https://provision.example:8080";
    public static final int    DEFAULT_PROVISION_SSLSERVER_PORT        = 8080;

    /**
     * HTTPAsyncTask applies the read and connection timeouts to every connection it opens,
     * including the one made for a redirect.
     */
    public static final int    DEFAULT_READ_TIMEOUT                    = 10 * 1000;  //millisecond
    public static final int    DEFAULT_WRITE_TIMEOUT                   = 3 * 1000;   //millisecond
    public static final int    DEFAULT_CONNECTION_TIMEOUT              = 3 * 1000;   //millisecond
}
