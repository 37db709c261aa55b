/*
 * Abstract callback that receives a request's error flag, status code, body and URL.
 */
package app.callback;

public abstract class ResponseCallback {
    public ResponseCallback() {
    }

    public abstract void onResult( boolean isError, int responseCode, String result, String url );
}
