/*
 * Hosts a stack of web views in one inner frame: a hidden script view, an event view, the main
 * view, a loading view wrapped with a centred progress bar, and a transparent notification view on
 * top. The event, main, hidden and notification views each get a controller as listener, and on
 * service init that controller is also exposed to page script as FzClient. Construction binds to
 * FzService. Once connected, the view copies the service cookies into the main web view, registers
 * itself as a service listener and forwards any stored push token. Show requests are posted to the
 * UI thread and either rendered at once or parked until the service reports a logged-in session.
 * While attached, a receiver turns push broadcasts into HTML notifications run as script in the
 * hidden view.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzViewObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.PackageUtils;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.TransparentWebView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Представление для навигации пользователя по страницам "Фанзе".
 */
public final class FzView extends FrameLayout {
    /**
     * These match the platform View.LAYER_TYPE_* values and are passed straight to setLayerType.
     */
    public static final int LAYER_TYPE_SOFTWARE = 1;
    public static final int LAYER_TYPE_HARDWARE = 2;
    public static final int LAYER_TYPE_NONE = 0;

    /**
     * Together with locationToShow, this holds a pending request. showFunzay stores it while the
     * service is missing or not logged in. onInit replays it, and it is cleared once the main
     * controller shows the page. It is volatile because service callbacks read it as well as the
     * UI thread.
     */
    private volatile String comeFromToShow;
    private FzController controller;
    private EventViewController controllerEvent;
    private HiddenFzViewController controllerHidden;
    private LoadingFzViewController controllerLoading;
    private MainFzViewController controllerMain;
    private NotificationFzViewController controllerNotification;
    private volatile FzServiceInterface fzService;
    private volatile FzNotification notification;
    /**
     * This is the location last handed to the main controller. A repeat request for it while the
     * main view is visible does nothing, and onInit nulls it to force a reload.
     */
    private volatile Location lastLocation;
    private ProgressBar progressBar;
    private JSWebView webViewEvent;
    private JSWebView webViewHidden;
    private JSWebView webViewLoading;
    private FrameLayout webViewLoadingWrapper;
    private JSWebView webViewMain;
    private JSWebView webViewNotification;
    /**
     * Cleared on detach. The hidden controller's retry thread checks it through isAlive before
     * posting a reload.
     */
    private volatile boolean alive = true;
    /**
     * Set right after bindService in init, so detaching unbinds at most once.
     */
    private boolean serviceBound = false;

    /**
     * fzService is assigned before the three calls because the cookie copy and the listener
     * registration both read it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            fzService = FzServiceInterface.Stub.asInterface(binder);
            setCookiesToWebView();
            addSelfAsServiceListener();
            checkAndSendPushToken();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, onPause and onResume skip the service. getHost catches the
            // resulting NullPointerException and returns null.
            fzService = null;
        }
    };

    private boolean isRotatable = false;
    private volatile Location locationToShow = null;
    private final Logger logger = Logger.getLogger(FzView.class.getSimpleName());
    /**
     * Written in onLayout and read by controllers through getWidthMeasured and getHeightMeasured.
     * It stays zero until the first layout pass.
     */
    private volatile int measuredHeight = 0;
    private volatile int measuredWidth = 0;
    private FzObservableImpl observable = new FzObservableImpl();

    /**
     * Callbacks from FzService. onInit posts its view work to the UI thread; onError and
     * onPushTokenUpdated call straight through.
     */
    private FzServiceListener.Stub serviceListener = new FzServiceListener.Stub() {
        @Override
        public void onError(int errorCode) {
            // An error page is shown only while a request is pending and the loading view is on
            // screen. Error code 2 selects localized string 1, and any other code selects string
            // 2.
            if (locationToShow == null || !webViewLoading.isShown()) return;
            controllerMain.showErrorPage(LocalizedStrings.get(errorCode == 2 ? 1 : 2));
        }

        @Override
        public void onInit() {
            // Cookies are copied again here because the copy at connect time is skipped while the
            // session is not yet logged in.
            setCookiesToWebView();
            FzView.this.post(new Runnable() {
                @Override
                public void run() {
                    // Each controller becomes the FzClient object in its own web view. The loading
                    // web view gets no interface.
                    webViewEvent.addJavascriptInterface(controllerEvent, JAVASCRIPT_OBJECT_NAME);
                    webViewMain.addJavascriptInterface(controllerMain, JAVASCRIPT_OBJECT_NAME);
                    webViewHidden.addJavascriptInterface(controllerHidden, JAVASCRIPT_OBJECT_NAME);
                    webViewNotification.addJavascriptInterface(controllerNotification, JAVASCRIPT_OBJECT_NAME);

                    controllerHidden.loadHiddenWebviewUrl();

                    // A pending request is replayed only if one exists and the user is looking at
                    // it, that is, the main view is visible or the loading controller is shown.
                    if ((locationToShow == null) || ((webViewMain.getVisibility() != View.VISIBLE) && !controllerLoading.isShown())) return;

                    // Clearing lastLocation makes showFunzay treat the location as new, so the
                    // main controller reloads it even if it equals the last one shown.
                    lastLocation = null;
                    showFunzay(locationToShow, comeFromToShow);
                }
            });
        }

        @Override
        public void onPushTokenUpdated() {
            checkAndSendPushToken();
        }
    };

    /**
     * This is also the object name used inside the notification scripts built by
     * FzBroadcastReceiver, for example FzClient.openURL.
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

    private FzBroadcastReceiver mFzBroadcastReceiver;

    /**
     * Конструктор используемый в Android Layout XML файлах.
     */
    public FzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Простой конструктор. Используйте его для создания объекта <code>FzView</code> програмно.
     */
    public FzView(Context context) {
        super(context);
        init();
    }

    /**
     * The untyped overloads cast to FzViewObserver, so any other argument throws
     * ClassCastException.
     */
    public void addObserver(Object observer) {
        addObserver((FzViewObserver) observer);
    }

    public void removeObserver(Object observer) {
        removeObserver((FzViewObserver) observer);
    }

    /**
     * Добавляет наблюдатель событий при переключении страниц.
     */
    public void addObserver(FzViewObserver observer) {
        observable.addObserver(observer);
    }

    /**
     * Возвращает контроллер представления для управления его поведением и оповещением о событиях.
     */
    public FzController getController() {
        return controller;
    }

    /**
     * Возвращает наблюдаемый объект, который отправляет события при переключении страниц.
     */
    public FzObservableImpl getObservable() {
        return observable;
    }

    /**
     * Returns false once the view has been detached from its window.
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Передаёт результат Activity главному контроллеру.
     */
    public void onActivityResult(int resultCode, int data, Intent intent) {
        controllerMain.onActivityResult(resultCode, data, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the controller reports that it handled it; otherwise
        // FrameLayout's default key handling runs.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && getController().onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Call this method in the parent Activity's <code>onPause()</code> method.
     */
    public void onPause() {
        try {
            // The service may not be connected yet. The hidden controller is paused regardless.
            if (fzService != null)
                fzService.onPause();
        }
        catch (RemoteException e) {
            logger.log(Level.SEVERE, "FzService onPause remote exception", e);
        }

        controllerHidden.onPause();
    }

    /**
     * Call this method in the parent Activity's <code>onResume()</code> method.
     */
    public void onResume() {
        try {
            // The service is resumed only if it reports being paused, so a resume without an
            // earlier pause is not forwarded.
            if (fzService != null && fzService.isPaused())
                fzService.onResume();
        }
        catch (RemoteException e)
        {
            logger.log(Level.SEVERE, "FzService onResume remote exception", e);
        }

        controllerHidden.onResume();
    }

    /**
     * Удаляет слушатель переключения страниц.
     */
    public void removeObserver(FzViewObserver observer) {
        observable.removeObserver(observer);
    }

    /**
     * Sets the layer type to the specified one for this view and all its web views.
     * Does nothing below API 11.
     */
    @SuppressLint({ "NewApi", "Override" })
    @Override
    public void setLayerType(int layerType, Paint paint) {
        // The null checks cover calls made before init has created the web views. Every web view
        // gets the same layer type as this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setLayerType(layerType, paint);
            if (webViewEvent != null) webViewEvent.setLayerType(layerType, paint);
            if (webViewLoading != null) webViewLoading.setLayerType(layerType, paint);
            if (webViewMain != null) webViewMain.setLayerType(layerType, paint);
            if (webViewHidden != null) webViewHidden.setLayerType(layerType, paint);
            if (webViewNotification != null) webViewNotification.setLayerType(layerType, paint);
        }
    }

    /**
     * Устанавливает возможность поворота FzView.
     */
    public void setRotatable(boolean rotatable) {
        // Only a change from false to true does anything. Passing false afterwards leaves the
        // views wrapped.
        if (rotatable && (!isRotatable)) {
            convertToRotatable();
        }
    }

    /**
     * Устанавливает возможность разделения текущей сессии с нативной частью SDK.
     */
    public void setShareable(boolean shareable) {
        // Passing true stores this view in NativeHelper; passing false stores null there.
        NativeHelper.setFzViewInstance(shareable ? this : null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        // Only broadcasts from senders holding the push SEND permission reach the receiver. It is
        // unregistered again on detach.
        getContext().registerReceiver(mFzBroadcastReceiver, mFzBroadcastReceiver.getFilter(), "com.google.android.c2dm.permission.SEND", null);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {            
            // Marked dead first, so a pending hidden-view retry no longer posts a reload while the
            // binding and receiver are being released.
            alive = false;
            if (serviceBound) {
                getContext().unbindService(connection);
                serviceBound = false;
            }

            // Exceptions such as the receiver not being registered are ignored, so detaching
            // always completes.
            try {
                getContext().unregisterReceiver(mFzBroadcastReceiver);
            } catch (Exception ignored) {
                // ignore
            }

            controllerNotification.detachedFromWindow();                        
        }
        super.onDetachedFromWindow();
    }
   
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isInEditMode()) return;
        // Each child, which is the single inner container built by init, is laid over the same box
        // this view receives. The measured size is then cached for the controllers.
        final int COUNT = getChildCount();
        for (int i = 0; i < COUNT; i++)
        {
            final View view = getChildAt(i);
            view.layout(l, t, r, b);
        }
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    EventViewController getControllerEvent() {
        return controllerEvent;
    }

    HiddenFzViewController getControllerHidden() {
        return controllerHidden;
    }

    LoadingFzViewController getControllerLoading() {
        return controllerLoading;
    }

    MainFzViewController getControllerMain() {
        return controllerMain;
    }

    NotificationFzViewController getControllerNotification() {
        return controllerNotification;
    }

    void setNotification(FzNotification notification) {
        this.notification = notification;
    }

    FzServiceInterface getFzService() {
        return fzService;
    }

    int getHeightMeasured() {
        return measuredHeight;
    }

    /**
     * Returns null when the service is not connected, because the NullPointerException is caught,
     * or when its host string is not a valid URI.
     */
    public URI getHost() {
        URI result = null;
        try {
            result = new URI(fzService.getHost());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost", e);
        }
        return result;
    }

    JSWebView getWebViewEvent() {
        return webViewEvent;
    }

    JSWebView getWebViewHidden() {
        return webViewHidden;
    }

    JSWebView getWebViewLoading() {
        return webViewLoading;
    }

    JSWebView getWebViewMain() {
        return webViewMain;
    }

    JSWebView getWebViewNotification() {
        return webViewNotification;
    }

    View getLoadingWrapper() {
        return webViewLoadingWrapper;
    }

    ProgressBar getProgressLoading() {
        return progressBar;
    }

    int getWidthMeasured() {
        return measuredWidth;
    }

    /**
     * The runnable is always queued on this view's handler, never run inline, even when the caller
     * is already on the UI thread.
     */
    void runOnUiThread(Runnable r) {
        post(r);
    }

    /**
     * Показывает текущую страницу "Фанзай".
     */
    void showFunzay() {
        showFunzay(null);
    }

    /**
     * Показывает страницу "Фанзай", соответствующую переданномыу расположению.
     * @param location позиция показа "Фанзай"
     */
    void showFunzay(Location location) {
        showFunzay(location, null);
    }

    void showFunzay(Location location, String comeFrom) {
        // A null location is turned into PAGE_EMPTY. The else branch below relies on loc being
        // non-null to tell it apart from a cleared lastLocation.
        if (location == null) location = Location.PAGE_EMPTY;

        final Location loc = location;

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If neither the loading view nor the main view is on screen, observers get
                    // onShow and the loading controller appears before any page is requested.
                    if ((!webViewLoading.isShown()) && (webViewMain.getVisibility() != View.VISIBLE)) {
                        observable.onShow();
                        controllerLoading.show(loc);
                    }

                    // Without a logged-in service, the request is parked for onInit. Otherwise the
                    // main controller shows it, unless the main view is already visible on that
                    // same location. Example: two calls with the same location while visible, and
                    // the second one does nothing.
                    if ((fzService == null) || !fzService.isLoggedIn()) {
                        locationToShow = loc;
                        comeFromToShow = comeFrom;
                        controllerMain.waitingFunzai();

                    } else if ((webViewMain.getVisibility() != View.VISIBLE) || (loc != lastLocation)) {
                        lastLocation = loc;
                        controllerMain.showFunzai(loc, comeFrom);
                        locationToShow = null;
                        comeFromToShow = null;
                    }

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unexpected exception at FzView.showFunzai().loadUrl", e);
                }
            }
        });
    }

    /**
     * A RemoteException is only logged, in which case this view gets no onInit, onError or push
     * token callbacks.
     */
    private void addSelfAsServiceListener() {
        try {
            fzService.addListener(serviceListener);
        }
        catch (android.os.RemoteException e) {
            logger.log(Level.SEVERE, "RemoteException occured while addition of listener", e);
        }
    }

    /**
     * A stored push_token property is passed to the controller and then removed, so each stored
     * token is sent once. With none stored, nothing happens.
     */
    private void checkAndSendPushToken() {
        String pushToken = IoHelper.getProperty(getContext(), "push_token", null);
        if (pushToken == null) return;
        getController().updatePushToken(pushToken);
        IoHelper.removeProperty(getContext(), "push_token");
    }

    /**
     * The main and loading web views are each moved into a RotatedWrapper at the same place in
     * their own parent. The main view lives in the container and the loading view in its wrapper
     * frame. The FzView fields keep pointing at the web views themselves.
     */
    private void convertToRotatable() {
        for (View child : new View[] { getWebViewMain(), getWebViewLoading() }) {
            if ((child == null) || (child instanceof RotatedWrapper)) continue;

            // Focus is lost when the view is re-parented, so remember it
            final boolean isFocused = child.hasFocus();

            final ViewGroup.LayoutParams params = child.getLayoutParams();

            final ViewGroup parent = (ViewGroup) child.getParent();

            // The index keeps drawing order. In the container, the main view is at index 2, above
            // hidden and event and below the loading wrapper and notification.
            final int index = parent.indexOfChild(child);

            parent.removeView(child);

            final RotatedWrapper wrapper = new RotatedWrapper(getContext(), (JSWebView) child);
            wrapper.setLayoutParams(params);

            // Re-adding is posted, so until it runs the web view is absent from the tree. Focus is
            // restored on the wrapper once it is back.
            post(new Runnable() {
                @Override
                public void run() {
                    parent.addView(wrapper, index);
                    if (isFocused) {
                        wrapper.requestFocus();
                    }
                }
            });
        }

        // Rotation forces software rendering on this view and, through the override, on every web
        // view.
        setLayerType(FzView.LAYER_TYPE_SOFTWARE, null);

        isRotatable = true;
    }

    /**
     * The order of addView sets the drawing order, so later views draw on top: hidden, event,
     * main, loading wrapper, then notification. All but the loading web view start INVISIBLE; the
     * loading web view is shown or hidden through its wrapper frame.
     */
    private void init() {
        controller = new FzController(this);
        FrameLayout container = new FrameLayout(getContext());
        addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        webViewHidden = new JSWebView(getContext());
        webViewHidden.setVisibility(INVISIBLE);
        container.addView(webViewHidden, params);

        webViewEvent = new JSWebView(getContext());
        webViewEvent.setVisibility(INVISIBLE);
        container.addView(webViewEvent, params);

        webViewMain = new JSWebView(getContext());
        webViewMain.setVisibility(INVISIBLE);
        container.addView(webViewMain, params);

        webViewLoadingWrapper = new FrameLayout(getContext());
        webViewLoadingWrapper.setVisibility(INVISIBLE);
        container.addView(webViewLoadingWrapper, params);

        webViewLoading = new JSWebView(getContext());        
        webViewLoadingWrapper.addView(webViewLoading, params);

        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pbParams.gravity = Gravity.CENTER;
        webViewLoadingWrapper.addView(progressBar, pbParams);

        webViewNotification = new TransparentWebView(getContext());
        webViewNotification.setVisibility(INVISIBLE);
        container.addView(webViewNotification, params);

        isRotatable = false;

        // In the layout editor only the bare views exist, with no controllers, service binding or
        // receiver. The other lifecycle methods check isInEditMode before touching them.
        if (!isInEditMode()) {
            controllerEvent = new EventViewController(this);
            controllerMain = new MainFzViewController(this);
            controllerHidden = new HiddenFzViewController(this);
            controllerNotification = new NotificationFzViewController(this);
            controllerLoading = new LoadingFzViewController(this);            

            webViewEvent.setListener(controllerEvent);
            webViewMain.setListener(controllerMain);
            webViewHidden.setListener(controllerHidden);
            webViewNotification.setListener(controllerNotification);

            // Binding is asynchronous. fzService stays null until onServiceConnected, which is why
            // other methods check it for null.
            getContext().bindService(new Intent(getContext(), FzService.class), connection, Context.BIND_AUTO_CREATE);
            serviceBound = true;

            mFzBroadcastReceiver = new FzBroadcastReceiver();

            // Software rendering is the default, applied through the override, so every web view
            // gets it too.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Runs on the UI thread and reads fzService when the runnable executes. Cookies go only to the
     * main web view, under the service host, and only for a logged-in session.
     */
    private void setCookiesToWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fzService.isLoggedIn()) {
                        List<String> cookies = fzService.getCookies();
                        String host = fzService.getHost();
                        for (String cookie : cookies) {
                            webViewMain.setCookie(host, cookie);
                        }
                    }
                } catch (RemoteException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
        });
    }

    /**
     * Builds notification markup from push broadcast extras and hands it to the hidden view's
     * Notification.notifyCustom script.
     */
    private class FzBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "FzBroadcastReceiver";
        private static final int PIC_SIZE = 20;

        @Override
        public final void onReceive(Context context, Intent intent) {
            String msg = "";
            StringBuilder toHash = new StringBuilder();

            Log.v(TAG, "onReceive: " + intent.getAction());

            // Handled only for the RECEIVE action when the intent has message_type or comes from
            // sender funzay. Markup is built only in the second case, so other pushes leave msg
            // empty and nothing runs.
            if (("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) && (intent.hasExtra("message_type") || (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender")))))
            {
                if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender"))) {                    
                    // fzmessage wins over alert when both are present.
                    if (intent.hasExtra("fzmessage"))
                        msg = intent.getStringExtra("fzmessage");
                    else if (intent.hasExtra("alert"))
                        msg = intent.getStringExtra("alert");
                    // toHash collects the body and title text. Its hashCode is the id passed to
                    // hideNotificationById, so equal body and title always give the same id.
                    toHash.append(msg);

                    if (intent.hasExtra("title"))
                        msg = ("<span style=\"color:red\">" + intent.getStringExtra("title") + "</span> " + msg);

                    toHash.append(intent.getStringExtra("title"));
                    // An installed package_name takes priority, and a click launches that app.
                    // Otherwise a url extra makes the click open the URL. Each value is escaped
                    // for a double-quoted JS string, and each click also hides this notification
                    // by its id.
                    if ((intent.hasExtra("package_name")) && (PackageUtils.isPackageInstalled(getContext(), intent.getStringExtra("package_name")))) {                        
                        msg = msg + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {FzClient.runApp(\"" + escapeJsString(intent.getStringExtra("package_name")) + "\");FzClient.hideNotificationById(" + toHash.toString().hashCode() + ");});</script>";
                    } else {
                        if (intent.hasExtra("url")) {                            
                            msg = msg + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {FzClient.openURL(\"" + escapeJsString(intent.getStringExtra("url")) + "\");FzClient.hideNotificationById(" + toHash.toString().hashCode() + ");});</script>";
                        }
                    }

                    // An icon that encodes to a non-empty string is placed before the message as a
                    // 20px inline background image.
                    if (intent.hasExtra("img_uri")) {                        
                        String embeded_icon_string = encodeIcon(intent.getStringExtra("img_uri"), context);

                        if (!TextUtils.isEmpty(embeded_icon_string)) {                            
                            msg = "<span style=\"background:url(data:image/png;base64," + embeded_icon_string + ") no-repeat 0 center;position:relative;top:-3px;display:inline-block;margin:0 3px -10px 7px;width:20px;height:24px;background-size:20px auto;\"></span>" + msg;
                        }
                    }
                }

                // The finished markup is escaped again, this time for the single-quoted argument
                // of Notification.notifyCustom.
                if (!TextUtils.isEmpty(msg)) {
                    getControllerHidden().executeJs(";Notification.notifyCustom('" + escapeJsString(msg) + "');");
                }
            }
        }

        private String escapeJsString(String value) {
            if (value == null) return "null";
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\') sb.append("\\\\");
                else if (c == '\'') sb.append("\\'");
                else if (c == '"') sb.append("\\\"");
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '<') sb.append("\\u003c");
                else if (c == '>') sb.append("\\u003e");
                else if (c == '&') sb.append("\\u0026");
                else if (c == 0x2028) sb.append("\\u2028");
                else if (c == 0x2029) sb.append("\\u2029");
                else sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Matches the RECEIVE action with this app's package name as category, at priority 10.
         */
        public IntentFilter getFilter() {
            String packageName = getContext().getPackageName();

            IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
            filter.setPriority(10);
            filter.addCategory(packageName);

            return filter;
        }

        /**
         * Only res URIs are read: the first path segment is the resource type and the second is
         * the name, looked up in this app's package. Other schemes, or any failure, give an empty
         * string.
         */
        private String encodeIcon(String icon_uri_str, Context context) {
            Uri uri = Uri.parse(icon_uri_str);

            String embeded_image_string = "";

            if ("res".equalsIgnoreCase(uri.getScheme())) {
                try {
                    List<String> path_segments = uri.getPathSegments();

                    String type = path_segments.get(0);
                    String name = path_segments.get(1);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only decode returns no bitmap; it just fills outWidth and
                    // outHeight.
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, type, context.getPackageName()), options);
                    int scale = 1;
                    // Example: a 100x80 icon stops at scale 4 (25x20), so inSampleSize is 2 and a
                    // 50x40 bitmap is decoded. Halving the final scale keeps both sides above 20
                    // for CSS to shrink. A side of 20 or less leaves scale at 1 and inSampleSize
                    // at 0, which BitmapFactory treats as 1.
                    while ((options.outWidth / scale > FzBroadcastReceiver.PIC_SIZE) && (options.outHeight / scale > FzBroadcastReceiver.PIC_SIZE)) {
                        scale *= 2;
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = (scale / 2);

                    bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(name, type, context.getPackageName()), options);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 87, baos);

                    byte[] imageAsBytes = baos.toByteArray();
                    // Flag 0 is Base64.DEFAULT, which inserts line breaks. They are stripped so
                    // the data URI stays a single unbroken CSS value.
                    embeded_image_string = Base64.encodeToString(imageAsBytes, 0).replace("\n", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return embeded_image_string;
        }
    }
}
