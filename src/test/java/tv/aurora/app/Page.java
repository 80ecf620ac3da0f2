package tv.aurora.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web page's part, shared by the tests and PlayExample: it starts MainActivity, posts the
 * page's KSVideoPlayer calls into the bridge's MessageHandler as native-bridge.js does, and
 * collects every window.Capacitor.fromNative(...) message. Stepping the loopers, it also plays
 * Android's part: it starts the PlayerActivity that play asked for and destroys it once finished.
 */
public class Page {
    /** Every script the bridge sends to the page, in order (robolectric.properties installs Recorder). */
    static final List<String> messages = new ArrayList<>();
    static final String[] EVENTS =
        {"playerReady", "playerProgress", "playerEnded", "playerError", "playerClosed", "playerTrackChanged"};

    final MainActivity main;
    ActivityController<PlayerActivity> player;
    private final MessageHandler handler;
    private final Looper plugins;
    private int calls;

    /** Starts the app and listens to every player event; each event's callbackId is its name. */
    Page() throws Exception {
        messages.clear();
        PlayerActivity.current = null; // left by an earlier test in this sandbox, never destroyed
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = (MessageHandler) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        plugins = ReflectionHelpers.<HandlerThread>getField(main.getBridge(), "handlerThread").getLooper();
        for (String event : EVENTS) post(event, "addListener", new JSONObject().put("eventName", event));
    }

    /** Posts KSVideoPlayer.method(options); the reply comes back under the returned callbackId. */
    String call(String method, JSONObject options) throws Exception {
        String id = method + "-" + ++calls;
        post(id, method, options);
        return id;
    }

    private void post(String id, String method, JSONObject options) throws Exception {
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "KSVideoPlayer")
            .put("methodName", method).put("options", options).toString());
        step();
    }

    /**
     * Steps until a message under callbackId reaches the page and returns it; it and all before it
     * are dropped, so the next await finds only later messages. Fails after 60 s of device time.
     */
    JSONObject await(String callbackId) throws Exception {
        for (int i = 0; i < 600; i++, step()) {
            while (!messages.isEmpty()) {
                String s = messages.remove(0);
                JSONObject m = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
                if (m.getString("callbackId").equals(callbackId)) return m;
            }
        }
        throw new AssertionError("no " + callbackId + " reached the page");
    }

    /** Runs this bridge's CapacitorPlugins tasks, then 100 ms of the main thread's, and Android's part. */
    void step() {
        shadowOf(plugins).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        if (player != null && player.get().isFinishing() && !player.get().isDestroyed()) player.pause().stop().destroy();
    }

    /** Records every script that reaches the WebView, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            messages.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
