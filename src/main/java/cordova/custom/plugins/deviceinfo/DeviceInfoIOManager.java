/*
 * Each public method delegates to a package-private overload with the fixed file name deviceInfo,
 * so the overloads can work on any other file name. Errors never propagate: a failed save is only
 * logged, and a failed load yields Optional.absent().
 */
package cordova.custom.plugins.deviceinfo;

import android.content.Context;

import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.cordova.LOG;

/**
 * Stores, loads and deletes the serialized DeviceInfo in the app's private files.
 */
public final class DeviceInfoIOManager {
    private static final String DEVICE_INFO_FILE_NAME = "deviceInfo";
    private static final String TAG = "DeviceInfoIOManager";

    private DeviceInfoIOManager() {
        // Empty
    }

    public static void saveDeviceInfo(Context context, DeviceInfo deviceInfo) {
        saveDeviceInfo(context, deviceInfo, DEVICE_INFO_FILE_NAME);
    }

    /**
     * MODE_PRIVATE replaces any earlier file, and try-with-resources closes both streams whether
     * or not writeObject succeeds.
     */
    static void saveDeviceInfo(Context context, DeviceInfo deviceInfo, String filename) {
        try (FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(deviceInfo);
        } catch (IOException ex) {
            LOG.e(TAG, "save: ", ex);
        }
    }

    public static Optional<DeviceInfo> loadDeviceInfo(Context context) {
        return loadDeviceInfo(context, DEVICE_INFO_FILE_NAME);
    }

    /**
     * A missing file, unreadable data, or data written by a differently shaped DeviceInfo class
     * all surface as IOException and yield absent, since DeviceInfo declares no serialVersionUID.
     */
    static Optional<DeviceInfo> loadDeviceInfo(Context context, String filename) {
        Optional<DeviceInfo> loadedDeviceInfoOpt = Optional.absent();

        try (FileInputStream fileInputStream = context.openFileInput(filename);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            loadedDeviceInfoOpt = Optional.of((DeviceInfo) objectInputStream.readObject());
        } catch (IOException | ClassNotFoundException ex) {
            LOG.e(TAG, "No DeviceInfo");
        }

        return loadedDeviceInfoOpt;
    }

    public static void deleteDeviceInfo(Context context) {
        deleteDeviceInfo(context, DEVICE_INFO_FILE_NAME);
    }

    static void deleteDeviceInfo(Context context, String filename) {
        // The boolean result is ignored, so deleting a file that does not exist fails silently.
        context.deleteFile(filename);
    }
}
