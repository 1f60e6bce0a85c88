/*
 * Downloads an XMLTV channel list from the base URL in the saved device info and mirrors it into
 * the Android TV provider as this app's channels. fetchChannelData runs fetch on a new thread.
 * fetch opens the HTTP connection and hands the body to parse, and the resulting list comes back
 * through AsyncCallback, ready for syncChannels. syncChannels reads the current rows through
 * getExistingChannels, matches them to feed entries by channel id, and inserts, updates or deletes
 * rows through the ContentResolver. Every provider query and write is scoped to inputId, the id of
 * this app's TvInputService.
 */
package com.zalralin.web.trc;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Optional;

import cordova.custom.plugins.deviceinfo.DeviceInfo;
import cordova.custom.plugins.deviceinfo.DeviceInfoIOManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the app's EPG feed (XMLTV channels) and keeps this app's TV input channels in the TV
 * provider in step with it. A stored channel is matched to the feed by the feed's channel id,
 * kept in COLUMN_INTERNAL_PROVIDER_DATA, which the provider has on every supported API level.
 */
public class EpgChannelManager {
    private static final String TAG = "EpgChannelManager";
    /**
     * Appended directly to the device info's base URL; the tests serve the feed file at this same
     * relative path.
     */
    private static final String EPG_ENDPOINT = "/api/v2/epg/channels.xml";

    /**
     * For each fetch exactly one of the two methods is called, and it runs on the background
     * thread rather than the caller's thread.
     */
    public interface AsyncCallback<T> {
        void onSuccess(T result);
        void onError(Exception e);
    }

    /** One channel of the feed. */
    public static class ChannelData {
        public final String id;
        public final String displayName;

        ChannelData(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    /** One channel stored in the TV provider for this app's input. */
    public static class ExistingChannelData {
        public final long rowId;
        public final String channelId;
        public final String displayName;

        ExistingChannelData(long rowId, String channelId, String displayName) {
            this.rowId = rowId;
            this.channelId = channelId;
            this.displayName = displayName;
        }
    }

    /**
     * Counts only inserted and updated rows; channels deleted because the feed dropped them are
     * logged by syncChannels but not counted here.
     */
    public static class SyncResult {
        private final int total;

        SyncResult(int total) {
            this.total = total;
        }

        /** The number of channels written, inserted or updated. */
        public int getTotal() {
            return total;
        }
    }

    private final Context context;
    private final String inputId;

    public EpgChannelManager(Context context) {
        this.context = context;
        // Built from this package's TvInputService component, so it matches the id the system
        // gives the input; every query and write below filters or tags rows with it.
        this.inputId = TvContract.buildInputId(new ComponentName(context, TvInputService.class));
    }

    public void fetchChannelData(AsyncCallback<List<ChannelData>> callback) {
        fetchChannelData(callback, false);
    }

    /**
     * Fetches the feed on a background thread; the callback runs on that thread.
     *
     * @param forceRefresh true asks for a fresh feed past any HTTP cache on the way
     *     (Cache-Control: no-cache), as a person waiting on the setup screen wants
     */
    public void fetchChannelData(AsyncCallback<List<ChannelData>> callback, boolean forceRefresh) {
        // A new thread per call, named with TAG; since the callback runs on it, UI work in the
        // callback has to post to the main thread.
        new Thread(() -> {
            List<ChannelData> channels;
            try {
                channels = fetch(forceRefresh);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            // Called outside the try, so an exception thrown by onSuccess itself is not reported
            // through onError; it propagates out of the thread's run method instead.
            callback.onSuccess(channels);
        }, TAG).start();
    }

    private List<ChannelData> fetch(boolean forceRefresh) throws IOException, XmlPullParserException {
        Optional<DeviceInfo> deviceInfo = DeviceInfoIOManager.loadDeviceInfo(context);
        // Fails before any network work when no device info is saved or it has no base URL; the
        // IllegalStateException reaches the caller through onError, like the I/O and parse errors.
        if (!deviceInfo.isPresent() || deviceInfo.get().baseUrl == null) {
            throw new IllegalStateException("No device info or base URL found");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(deviceInfo.get().baseUrl + EPG_ENDPOINT).openConnection();
        try {
            // 15 seconds to connect and 15 seconds per blocking read, so an unreachable host ends
            // in an IOException rather than holding the thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Headers from the device info, such as Authorization, are copied onto the request as
            // they are; a null map sends none.
            if (deviceInfo.get().headers != null) {
                for (Map.Entry<String, String> header : deviceInfo.get().headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Applied after the device info headers, so this Cache-Control value replaces any
            // Cache-Control header the device info carried.
            if (forceRefresh) {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            // getResponseCode sends the request. Only 200 is accepted, so a 404 for a missing
            // feed, or any other status, ends in an IOException whose message carries the code.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("EPG endpoint returned " + responseCode);
            }
            // The stream is closed by try-with-resources before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads {@code <channel id="…"><display-name>…</display-name></channel>}; the first name counts. */
    private static List<ChannelData> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the document itself, such as
        // its XML declaration.
        parser.setInput(in, null);
        List<ChannelData> channels = new ArrayList<>();
        // Id of the most recent channel element whose display name has not been taken yet; while
        // it is null, display-name elements are ignored.
        String id = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("channel".equals(parser.getName())) {
                // A channel element without an id attribute gives null here, so its display names
                // are skipped.
                id = parser.getAttributeValue(null, "id");
            } else if ("display-name".equals(parser.getName()) && id != null) {
                // nextText reads the element's text and leaves the parser on its end tag. For
                // <channel
                // id="a"><display-name>News</display-name><display-name>0</display-name></channel>
                // this adds (a, News).
                channels.add(new ChannelData(id, parser.nextText()));
                // Clearing the id makes the same channel's second display-name, "0" in the
                // example, fall through both branches; programme and other elements never match
                // either.
                id = null;
            }
        }
        return channels;
    }

    /** Inserts new channels, updates stored ones and deletes this input's channels that the feed dropped. */
    public SyncResult syncChannels(List<ChannelData> channels) {
        ContentResolver resolver = context.getContentResolver();
        Map<String, ExistingChannelData> stored = new HashMap<>();
        // Keyed by the feed id decoded from the provider blob. Rows stored without that blob share
        // the null key, and a later row with the same key replaces an earlier one in the map.
        for (ExistingChannelData channel : getExistingChannels()) {
            stored.put(channel.channelId, channel);
        }
        int inserted = 0;
        int updated = 0;
        for (ChannelData channel : channels) {
            ContentValues values = new ContentValues();
            values.put(Channels.COLUMN_INPUT_ID, inputId);
            values.put(Channels.COLUMN_DISPLAY_NAME, channel.displayName);
            // The feed id is stored as UTF-8 bytes; getExistingChannels decodes them the same way,
            // and that is what lets the next sync find this row again.
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_DATA, channel.id.getBytes(StandardCharsets.UTF_8));
            // remove both finds the stored row and takes it out of the map, so after the loop the
            // map holds only rows the feed no longer lists. An id listed twice in the feed finds
            // nothing the second time and is inserted again.
            ExistingChannelData existing = stored.remove(channel.id);
            if (existing == null) {
                resolver.insert(Channels.CONTENT_URI, values);
                inserted++;
            } else {
                // Updating in place keeps the row id. Example: stored a, b, c and feed b, c, d
                // update b and c, insert d and delete a; the log reads 1 new, 2 updated, 1
                // removed, and the total is 3.
                resolver.update(TvContract.buildChannelUri(existing.rowId), values, null, null);
                updated++;
            }
        }
        // Every leftover entry is deleted by its row id, including a row stored without a feed id.
        for (ExistingChannelData dropped : stored.values()) {
            resolver.delete(TvContract.buildChannelUri(dropped.rowId), null, null);
        }
        Log.d(TAG, "Synced channels: " + inserted + " new, " + updated + " updated, " + stored.size() + " removed");
        return new SyncResult(inserted + updated);
    }

    /** This input's stored channels, in the order they were first stored. */
    public List<ExistingChannelData> getExistingChannels() {
        List<ExistingChannelData> channels = new ArrayList<>();
        // Column order matters: the loop reads _ID at index 0, the display name at 1 and the feed
        // id blob at 2.
        String[] projection = {Channels._ID, Channels.COLUMN_DISPLAY_NAME, Channels.COLUMN_INTERNAL_PROVIDER_DATA};
        try (Cursor cursor = context.getContentResolver().query(
                TvContract.buildChannelsUriForInput(inputId), projection, null, null, Channels._ID)) {
            // query can return a null cursor, which gives an empty list; try-with-resources skips
            // closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                byte[] channelId = cursor.getBlob(2);
                channels.add(new ExistingChannelData(cursor.getLong(0),
                        channelId == null ? null : new String(channelId, StandardCharsets.UTF_8), cursor.getString(1)));
            }
        }
        return channels;
    }

    /** Logs every column of this input's stored channel with that display name. */
    public void logChannelDataFromDatabase(String channelName) {
        // A null projection returns every column. The name is passed as a selection argument, not
        // joined into the selection string.
        try (Cursor cursor = context.getContentResolver().query(TvContract.buildChannelsUriForInput(inputId), null,
                Channels.COLUMN_DISPLAY_NAME + " = ?", new String[] {channelName}, null)) {
            // When several channels share the name, only the first matching row is logged.
            if (cursor == null || !cursor.moveToFirst()) {
                Log.w(TAG, "No stored channel named " + channelName);
                return;
            }
            StringBuilder row = new StringBuilder("Stored channel:");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Blob columns such as the stored feed id are decoded as UTF-8 text so they print
                // readably. Other types go through getString, and null values print as "null".
                String value = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                        ? new String(cursor.getBlob(i), StandardCharsets.UTF_8) : cursor.getString(i);
                row.append(' ').append(cursor.getColumnName(i)).append('=').append(value);
            }
            Log.d(TAG, row.toString());
        }
    }
}
