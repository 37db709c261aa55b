/*
 * Describes one request as a method, a URL and a JSON body, and runs it on an HTTPAsyncTask that
 * reports back through onResponse.
 */
package com.lorletra.propttsdk.network.http;

import android.content.Context;

import org.json.JSONObject;

public abstract class HTTPClient {

    public String method         = "POST";
    public String urlRequest     = "";
    public JSONObject body       = null;

    private HTTPAsyncTask task;


    public abstract void onResponse(boolean isError, int resCode, String resMsg, String newURL);

    /**
     * Each call starts a new task and replaces the one that cancel() acts on.
     */
    public void execute(String certificate, Context ctx) {

        task = new HTTPAsyncTask(this, certificate, ctx);
        task.execute();
    }

    public void cancel() {
        if(task != null)
            task.cancel(true);
    }
}
