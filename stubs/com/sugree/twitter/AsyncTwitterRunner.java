// Stand-in for the sugree Twitter client's AsyncTwitterRunner (served by no registry): never authorised, so every request answers onTwitterError; nothing is sent.
package com.sugree.twitter;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncTwitterRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onTwitterError(TwitterError e, Object state);
    }

    public AsyncTwitterRunner(Twitter twitter) {
    }

    /**
     * Fails at once; the library sends the request.
     */
    public void request(String resource, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        listener.onTwitterError(new TwitterError("not authorised"), state);
    }
}
