/*
 * Holds an HTTP request's method, URL and JSON body; send hands it to a new HttpTask, which later
 * reports the outcome through onResponse.
 */
package app.http;

import android.content.Context;

import org.json.JSONObject;

public abstract class HttpRequest {
    public String method              = "POST";
    public String url                 = "";
    public JSONObject body            = null;
    private HttpTask task;

    public void send(String certPem, Context context) {

        task = new HttpTask(this, certPem, context);
        task.execute();
    }

    public abstract void onResponse( boolean isError, int responseCode, String result, String url );
}
