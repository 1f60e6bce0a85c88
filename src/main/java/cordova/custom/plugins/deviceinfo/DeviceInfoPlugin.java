/*
 * Receives a JSON DeviceInfo from JavaScript and stores it through DeviceInfoIOManager on a
 * background thread, and the stored accountId is what CWSDKPlugin later reads as the profile id.
 * The OK result only means the save was queued, because parsing and writing run after execute has
 * already answered.
 */
package cordova.custom.plugins.deviceinfo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceInfoPlugin extends CordovaPlugin {
    private static final String TAG = "DeviceInfoPlugin";

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        PluginResult result;
        final Context context = cordova.getContext();
        try {
            switch (action) {
                case "saveDeviceInfo":
                    saveDeviceInfo(context, data);
                    break;
                default:
                    // Unknown actions become INVALID_ACTION, and execute still returns true
                    // because that result has already been sent.
                    throw new UnsupportedOperationException("Not recognized: " + action);
            }
            result = new PluginResult(PluginResult.Status.OK);
        } catch (UnsupportedOperationException e) {
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            LOG.e(TAG, "UnsupportedOperationException: " + e);
        } catch (Exception e) {
            result = new PluginResult(PluginResult.Status.ERROR);
            LOG.e(TAG, "Exception: " + e);
        }
        callbackContext.sendPluginResult(result);
        return true;
    }

    private void saveDeviceInfo(final Context context, final JSONArray data) {
        // Any failure inside the task, such as an empty data array or malformed JSON, is only
        // logged and never reaches the JavaScript caller.
        cordova.getThreadPool().execute(() -> {
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass captures DeviceInfo as the target type for
                // Gson.
                Type type = new TypeToken<DeviceInfo>() {
                }.getType();
                DeviceInfo deviceInfo = gson.fromJson(data.getString(0), type);
                DeviceInfoIOManager.saveDeviceInfo(context, deviceInfo);
                LOG.d(TAG, "Successfully saved device info");
            } catch (Exception e) {
                LOG.e(TAG, "Error trying to save device info", e);
            }
        });
    }
}
