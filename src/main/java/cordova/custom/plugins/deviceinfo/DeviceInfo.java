/*
 * Serializable set of account and sync settings that DeviceInfoPlugin fills from JSON and
 * DeviceInfoIOManager writes to and reads from a private file.
 */
package cordova.custom.plugins.deviceinfo;

import java.io.Serializable;
import java.util.HashMap;

public class DeviceInfo implements Serializable {
    public HashMap<String, String> headers;
    public String baseUrl;
    public boolean isLoggedIn;
    public boolean isNewRelicLoggingEnabled;
    public boolean isSyncEnabled;
    public boolean isServerLoggingEnabled;
    public String accountId;
    public int recommendedClustersSyncIntervalMinutes;
    public int cwClusterSyncIntervalMinutes;
    public int featuredClusterSyncIntervalMinutes;
    public String logLevel;
}
