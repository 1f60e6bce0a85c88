package com.zalralin.web.trc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Plays the hosts' part: Cordova's JavaScript bridge in a CordovaActivity, and Android's main looper. */
public final class Hosts {
    public static final String PAGE = "file:///android_asset/www/index.html";

    private Hosts() {
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** A CordovaActivity with the project's config.xml that has loaded a page, as cordova.js sees it. */
    public static class Bridge {
        public final CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        public final CordovaWebView appView;
        private final CordovaBridge bridge;
        private final int secret;
        private final Map<String, String> results = new HashMap<>();
        private int callbacks;

        public Bridge() {
            activity.loadUrl(PAGE);
            appView = ReflectionHelpers.getField(activity, "appView");
            bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
            // cordova.js's first prompt: the bridge answers with its secret.
            secret = Integer.parseInt(bridge.promptOnJsPrompt(PAGE, "", "gap_init:0"));
        }

        /** cordova.exec(ok, fail, feature, action, args): the callback's first result, as "S01 id N" or "F09 id smessage". */
        public String exec(String feature, String action, String argsJson) throws Exception {
            return result(send(feature, action, argsJson));
        }

        /** The first half of exec: sends the call and returns its callback id. */
        public String send(String feature, String action, String argsJson) throws Exception {
            String callbackId = feature + ++callbacks;
            take(bridge.jsExec(secret, feature, action, callbackId, argsJson));
            return callbackId;
        }

        /** The second half of exec: waits for the callback's first result. */
        public String result(String callbackId) throws Exception {
            await(() -> {
                take(bridge.jsRetrieveJsMessages(secret, false));
                return results.containsKey(callbackId);
            });
            return results.get(callbackId);
        }

        /** Splits the bridge's "length message" pairs by callback id. */
        private void take(String encoded) {
            for (int i = 0; encoded != null && i < encoded.length() && encoded.charAt(i) != '*'; ) {
                int space = encoded.indexOf(' ', i);
                i = space + 1 + Integer.parseInt(encoded.substring(i, space));
                String message = encoded.substring(space + 1, i);
                if (message.charAt(0) != 'J') {
                    results.putIfAbsent(message.split(" ")[1], message);
                }
            }
        }
    }
}
