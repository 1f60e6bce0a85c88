/*
 * Cordova plugin that sends video thumbnails to the web page over a WebMessage channel instead of
 * through callback results. "setup" builds the channel through MessageChannelUtil with a JS token
 * and, once it is ready, stores the ports and a fresh LRU cache. "getThumbnail" needs both a
 * Renderer singleton and a ready channel. It asks the Renderer for the frame, encodes it on the
 * thread pool (or reuses a cached message), and posts it through the Java port. The callback
 * context reports only success or an error string, so setup must succeed before any thumbnail
 * request can.
 */
package com.zalralin.cordova.plugin.rokuthumbs;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.webkit.WebView;

import com.zalralin.cordova.util.Logger;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
  private static final String TAG = "RokuThumbsPlugin";

  private WebView webView;
  MessageChannelUtil.MessageChannelPorts messageChannelPorts;
  LruCache<List<Object>, String> bitmapDataUriCache;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    try {
      // If this cast fails, webView stays null; createChannel then fails inside its try block and
      // setup reports an error.
      this.webView = (WebView) webView.getEngine().getView();
    } catch (Exception e) {
      Logger.e(TAG, "Failed to get webview for thumbs plugin: " + e.getMessage());
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    if (action.equals("setup")) {
      this.setup(args.getString(0), callbackContext);
      return true;
    } else if (action.equals("getThumbnail")) {
      JSONObject obj = args.getJSONObject(0);
      long positionMS = obj.getLong("positionMS");
      // A missing width or height becomes -1, meaning no constraint. For example, width 320 with
      // no height on a 640x360 frame encodes at 320x180.
      int width = obj.optInt("width", -1);
      int height = obj.optInt("height", -1);
      // The lookup starts on the UI thread.
      cordova.getActivity().runOnUiThread(() -> this.getThumbnail(positionMS, width, height, callbackContext));
      return true;
    }
    return false;
  }

  private void setup(String jsToken, CallbackContext callbackContext) {
    if (jsToken == null || jsToken.length() <= 0) {
      callbackContext.error("Expected one non-empty string argument.");
      return;
    }

    // Dropping the old channel first means getThumbnail calls made before the new channel is ready
    // fail with "Message channel not initialized".
    messageChannelPorts = null;
    bitmapDataUriCache = null;

    MessageChannelUtil.createChannel(cordova.getActivity(), webView, jsToken, new MessageChannelUtil.MessageChannelInitCallback() {
      @Override
      public void ready(MessageChannelUtil.MessageChannelPorts ports) {
        // This runs when the JS side first sends a message on the Java port, after receiving its
        // port and token.
        messageChannelPorts = ports;
        // A fresh 64-entry cache per channel, keyed by bitmap, position and requested size.
        bitmapDataUriCache = new LruCache<List<Object>,String>(64);
        callbackContext.success();
      }

      @Override
      public void failed() {
        messageChannelPorts = null;
        Logger.e(TAG, "Failed to setup message channel");
        callbackContext.error("Failed to setup message channel");
      }
    });
  }

  private void getThumbnail(long positionMS, int scaleWidth, int scaleHeight, CallbackContext callbackContext) {

    Renderer renderer = Renderer.get();
    if (renderer == null) {
      Log.e(TAG, "Couldn't get thumbnail.  Thumbnail renderer not intialized - requested thumbnail at " + positionMS);
      callbackContext.error("Thumbnail renderer not intialized");
      return;
    }

    if (messageChannelPorts == null) {
      Log.e(TAG, "Couldn't get thumbnail.  Message channel not initialized");
      callbackContext.error("Message channel not initialized");
      return;
    }

    renderer.getBitmap(positionMS, new Renderer.BitmapAsync() {
      @Override
      public void onBitmap(long positionMS, Bitmap bitmap) {
        if (bitmap != null) {
          // call this async
          cordova.getThreadPool().execute(() -> {
            try {
              // List equality compares element by element, so the same bitmap and position at
              // different requested sizes are cached as separate messages.
              List<Object> cacheKey = Arrays.asList(bitmap, positionMS, scaleWidth, scaleHeight);
              String messageString = bitmapDataUriCache.get(cacheKey);
              if (messageString == null) {
                messageString = MessageChannelUtil.encodeBitmap(bitmap, positionMS, scaleWidth, scaleHeight); // do some serialization
                bitmapDataUriCache.put(cacheKey, messageString);
              }

              // postMessage switches back to the UI thread. Success is reported only after the
              // message has gone out on the port.
              MessageChannelUtil.postMessage(cordova.getActivity(), messageChannelPorts, messageString, new MessageChannelUtil.MessagePostedCallback() {
                @Override
                public void success() {
                  callbackContext.success();
                }

                @Override
                public void failed() {
                  Log.e(TAG, "Couldn't post bitmap to JS for time: " + positionMS);
                  callbackContext.error("getBitmap post error");
                }
              });
            } catch (Exception e) {
              Log.e(TAG, "Couldn't convert bitmap to message for time: " + positionMS, e);
              callbackContext.error("getBitmap convert error");
            }
          });
        } else {
          // A null bitmap means the thumbnail provider reported failure for the range containing
          // this position.
          callbackContext.error("getBitmap load error");
        }
      }
    });
  }
}
