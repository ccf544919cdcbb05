package com.pelretia;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base of the screens that send a VK request of their own: CaptchaDialog sends the request again
 * with the captcha answer. A request is a whole GET URL, as VkClient builds them.
 */
public class RequestSender {

    /**
     * Sends on the calling thread, so callers run it off the main thread. The reply is only
     * logged; a failed request logs its exception.
     */
    protected void sendRequest(String request) {
        // A new client per call, so requests share no connection or cookies.
        HttpClient client = new DefaultHttpClient();
        Log.v("Debug", "request: " + request);
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws IOException {
                // The body is decoded with the entity's charset, or ISO-8859-1 when it names none.
                return EntityUtils.toString(response.getEntity());
            }
        };
        try {
            Log.v("Debug", "response: " + client.execute(new HttpGet(request), responseHandler));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
