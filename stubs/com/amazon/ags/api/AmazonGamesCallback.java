// Stand-in for Amazon GameCircle (discontinued, served by no registry): the service callback its callers implement.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus status);
}
