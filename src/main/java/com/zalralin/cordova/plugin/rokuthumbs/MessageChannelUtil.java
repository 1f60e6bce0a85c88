package com.zalralin.cordova.plugin.rokuthumbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONException;
import org.json.JSONObject;

// Various utilities for setting up the message channel to the JS side;
// the setup message hands one port to the JS side along with the token, and
// the other port is used to send the thumbnail images.
public class MessageChannelUtil {
  /**
   * JSON templates. Each field is overwritten with put before sending, which also turns the
   * placeholder strings into numbers where numbers are put.
   */
  private static final String MESSAGE_TYPE_SETUP =
      "{ \"type\": \"com.zalralin.thumbs.channel.setup\", \"token\": \"\" }";
  private static final String MESSAGE_TYPE_IMAGE =
      "{ \"type\": \"com.zalralin.thumbs.channel.image\", \"positionMS\": \"-1\", \"url\": \"\", "
    + "\"width\": \"\", \"height\": \"\", \"byteCount\": \"\" }";

  public static class MessageChannelPorts {
    public WebMessagePort javaPort;
    public WebMessagePort jsPort;
    protected MessageChannelPorts(WebMessagePort javaPort, WebMessagePort jsPort) {
      this.javaPort = javaPort;
      this.jsPort = jsPort;
    }
  }

  public interface MessageChannelInitCallback {
    void ready(MessageChannelPorts ports);
    void failed();
  }

  public interface MessagePostedCallback {
    void success();
    void failed();
  }

  /**
   * WebView and message-port calls run on the UI thread. ready fires only when the JS side sends
   * something back through the transferred port, and it fires again for every later message on
   * javaPort.
   */
  public static void createChannel(Activity activity, WebView webView, String jsToken, MessageChannelInitCallback callback) {
    activity.runOnUiThread(() -> {
      try {
        // Make sure we're at least android 6
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          callback.failed();
          return;
        }

        WebMessagePort[] ports = webView.createWebMessageChannel();
        WebMessagePort javaPort = ports[0];
        WebMessagePort jsPort = ports[1];

        JSONObject setupMessageJSON = new JSONObject(MESSAGE_TYPE_SETUP);
        setupMessageJSON.put("token", jsToken);

        // jsPort is transferred to the page with the setup message, and Java keeps only javaPort
        // for sending.
        WebMessage setupMessage = new WebMessage(setupMessageJSON.toString(), new WebMessagePort[] { jsPort });

        javaPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
          @Override
          public void onMessage(WebMessagePort port, WebMessage message) {
              callback.ready(new MessageChannelPorts(javaPort, jsPort));
          }
        });

        // The setup message goes only to the origin of the app's own start page from config.xml.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        Uri launchUrl = Uri.parse(parser.getLaunchUrl());
        webView.postWebMessage(setupMessage, new Uri.Builder().scheme(launchUrl.getScheme()).encodedAuthority(launchUrl.getEncodedAuthority()).build());
      } catch (Exception e) {
        // Any failure, including JSON errors, is reported through failed rather than thrown.
        callback.failed();
      }
    });
  }

  /**
   * callback may be null. success means the message was handed to the port, not that JS received
   * it.
   */
  public static void postMessage(Activity activity, MessageChannelPorts ports, String messageString, MessagePostedCallback callback) {
    activity.runOnUiThread(() -> {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        if (callback != null) {
          callback.failed();
        }
        return;
      }
      WebMessage message = new WebMessage(messageString);
      ports.javaPort.postMessage(message);
      if (callback != null) {
        callback.success();
      }
    });
  }

  /**
  * checkScaling scales down sample dims based on requested scaling dims (-1 indicates no such constraint)
  * if the request dims are bigger than the sample, we still return the sample dims
  */
  private static int[] checkScaling(int actualWidth, int actualHeight, int scaleWidth, int scaleHeight) {
    // return actual if no reason to scale down
    if ((scaleWidth >= actualWidth || scaleHeight >= actualHeight) || (scaleWidth == -1 && scaleHeight == -1)) {
      return new int[] {actualWidth, actualHeight};
    }

    // If either requested side already reaches the actual side, the earlier check returns the
    // original size even when the other side is smaller.
    if(scaleWidth == -1 || scaleHeight == -1) {
      // figure the unspecified length ourselves, in float arithmetic.
      float scaleAspectRatio = (float) actualWidth / actualHeight;

      if (scaleHeight == -1 && scaleWidth != -1) {
        // Keeps the aspect ratio. With 1920x1080 and width 320, height is 320 / 1.777… = 180,
        // truncated toward zero.
        return new int[] {scaleWidth, (int) (scaleWidth / scaleAspectRatio)};
      } else if (scaleWidth == -1 && scaleHeight != -1) {
        // With 1920x1080 and height 180, width is 180 * 1.777… = 320.
        return new int[] {(int) (scaleHeight * scaleAspectRatio), scaleHeight};
      }

      // if scaleWidth == scaleHeight == -1, return actual dimensions.
      return new int[] {actualWidth, actualHeight};
    }

    // Both sides given: the result is exactly the request and the aspect ratio is not preserved.
    return new int[] {scaleWidth, scaleHeight};
  }

  /**
   * Encodes the bitmap into a serialized JSON data for a JS message and returns the string.
   * @param bitmap
   * @param positionMS
   * @return The serialized JSON message string
  */
  public static String encodeBitmap(Bitmap bitmap, long positionMS, int scaleWidth, int scaleHeight) throws JSONException {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Taken before scaling, so byteCount reports the source bitmap's size, not the sent image's.
    long byteCount = bitmap.getByteCount();

    int[] checkedScaling = checkScaling(width, height, scaleWidth, scaleHeight);
    int scaledWidth = checkedScaling[0];
    int scaledHeight = checkedScaling[1];

    if (scaledWidth != width || scaledHeight != height) {
      bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
      width = scaledWidth;
      height = scaledHeight;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // JPEG at quality 70 keeps the Base64 data URI small for the message channel.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
    String encoded = "data:image/jpg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

    JSONObject imageMessageJSON = new JSONObject(MESSAGE_TYPE_IMAGE);
    imageMessageJSON.put("positionMS", positionMS);
    imageMessageJSON.put("width", width);
    imageMessageJSON.put("height", height);
    imageMessageJSON.put("byteCount", byteCount);
    imageMessageJSON.put("url", encoded);

    return imageMessageJSON.toString();
  }
}
