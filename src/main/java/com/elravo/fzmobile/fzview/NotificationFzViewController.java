/*
 * Shows queued notifications one at a time in a dedicated notification web view. A background
 * thread, started in the constructor, takes each queued URI or HTML string, waits for a permit
 * from allowedSemaphore and loads the item on the UI thread. It then blocks on latch until
 * showNextNotification sets dismissed, and hides the view only when the queue is empty.
 * setNotificationsAllowed opens or closes that gate by filling or draining permits, and
 * detachedFromWindow ends the thread through the alive flag and an interrupt.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;

import com.elravo.fzmobile.webview.EmptyLoadCallback;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.LoadCallback;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

class NotificationFzViewController extends BaseFzViewController implements WebViewListener {

    public static final String DATA_PREFIX = "data://";
    public static final String WELCOME_PATH = "/notifications/welcome";
    /**
     * Read by the animator thread after an interrupt; volatile so the write in detachedFromWindow
     * is seen there without a lock.
     */
    private volatile boolean alive = true;
    private Runnable animator = new Runnable() {
        public void run() {
            while (true) {
                try {
                    // The item is taken before a permit is acquired, so while notifications are
                    // disallowed the thread holds one item outside the queue and blocks on
                    // acquire.
                    final Object message = notifications.take();
                    // Each shown notification uses one permit that is never released; with
                    // Integer.MAX_VALUE permits in place this acts as an open gate.
                    allowedSemaphore.acquire();
                    // Reset before loading, so a dismissal left over from the previous
                    // notification is cleared while a load failure reported for this item still
                    // counts.
                    synchronized (latch) {
                        dismissed = false;
                    }
                    if (message instanceof URI) {
                        URI uri = (URI) message;

                        // A failed load calls showNextNotification, which releases the wait below,
                        // so an unloadable URI is skipped instead of blocking the queue.
                        loadUrlToWebView(uri, new EmptyLoadCallback() {
                            public void onLoadSuccess() {
                                showNotificationView();
                            }

                            public void onLoadFailure() {
                                showNextNotification();
                            }
                        });
                    } else if (message instanceof String) {
                        // HTML strings are loaded with the host as base URL so relative references
                        // resolve against it; this path has no failure callback, so only a
                        // dismissal ends it.
                        getFzView().runOnUiThread(new Runnable() {
                            public void run() {
                                getWebView().loadDataWithBaseURL(getFzView().getHost().toString(), message.toString(), "text/html", null, null);
                                showNotificationView();
                            }
                        });
                    }

                    // wait until the current notification is dismissed
                    synchronized (latch) {
                        try {
                            // An interrupt here is kept on the thread, so detachedFromWindow ends
                            // the loop on the next blocking take or acquire. A dismissal sent
                            // before this wait starts is remembered through the dismissed flag.
                            while (!dismissed) {
                                latch.wait();
                            }
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Runs after each dismissal; it leaves the view up if more items are already
                    // queued.
                    hideNotificationView();
                } catch (InterruptedException e) {
                    // An interrupt while still alive just restarts the loop; once alive is false,
                    // the next interrupted take or acquire exits it.
                    if (!alive) break;
                }
            }
        }
    };

    /**
     * Starts with zero permits, so nothing is shown until setNotificationsAllowed(true) is called.
     */
    private final Semaphore allowedSemaphore = new Semaphore(0);

    /**
     * Monitor for dismissed; every read and write of that flag happens inside synchronized
     * (latch).
     */
    private final Object latch = new Object();
    private boolean dismissed;
    private final Thread animatorThread;

    /**
     * Capacity defaults to Integer.MAX_VALUE; the result of offer is ignored by both add methods.
     */
    private LinkedBlockingQueue<Object> notifications = new LinkedBlockingQueue<>();

    public NotificationFzViewController(FzView fzView) {
        super(fzView);

        animatorThread = new Thread(animator);
        animatorThread.start();
    }

    public void addNotificationToQueue(URI uri) {
        notifications.offer(uri);

    }

    public void addNotificationDataToQueue(String data){
        notifications.offer(data);
    }


    /**
     * tryAcquire takes a permit when one is available, so each true result uses up one permit in
     * the same way a shown notification does.
     */
    public boolean getNotificationsAllowed() {
        return allowedSemaphore.tryAcquire();
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Any load error replaces the content with an empty HTML page.
     */
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        getFzView().runOnUiThread(new Runnable() {
            public void run() {
                getWebView().loadData("<html><body></body></html>", "text/html", "utf-8");
            }
        });
    }

    public void onPageFinished(JSWebView view, String url) {

    }

    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    /**
     * Draining before release keeps the count at exactly Integer.MAX_VALUE, because two releases
     * of Integer.MAX_VALUE in a row would overflow the permit count and make Semaphore throw.
     * Disallowing only drains, so a notification already past acquire is still shown.
     */
    public void setNotificationsAllowed(boolean allowedSemaphore) {
        if (allowedSemaphore) {
            this.allowedSemaphore.drainPermits();
            this.allowedSemaphore.release(Integer.MAX_VALUE);
        } else {
            this.allowedSemaphore.drainPermits();
        }
    }

    void detachedFromWindow() {
        // Set before the interrupt so the thread's catch block sees false and breaks.
        alive = false;
        animatorThread.interrupt();
    }

    /**
     * Queue size is read on the animator thread; the UI work clears the page, hides the view and
     * pauses it.
     */
    private void hideNotificationView() {
        if (notifications.size() == 0) {
            getFzView().runOnUiThread(new Runnable() {
                public void run() {
                    JSWebView webView = getWebView();
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.INVISIBLE);
                    webView.requestLayout();
                    pauseWebView();
                }
            });
        }
    }

    private void loadUrlToWebView(final URI uri, final LoadCallback callback) {
        getFzView().runOnUiThread(new Runnable() {
            public void run() {
                getWebView().loadUrlWithAjax(uri, callback);
            }
        });
    }

    private void showNotificationView() {
        getFzView().runOnUiThread(new Runnable() {
            public void run() {
                JSWebView webView = getWebView();
                // Resume only when it was hidden, so back-to-back notifications do not resume an
                // already running view.
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    resumeWebView();
                }
                webView.requestLayout();
            }
        });

    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewNotification();
    }

    /**
     * Sets the flag before notifyAll, so a call that arrives before the animator starts waiting is
     * not lost.
     */
    void showNextNotification() {
        synchronized (latch) {
            dismissed = true;
            latch.notifyAll();
        }
    }
}
