/*
 * Downloads a JSON object on a background thread and stores it only if it parses as a JSON object.
 * getInt later reads int values from that stored copy. A failed fetch leaves the previous config
 * in place, so getInt serves the last good config, or the default when none has ever been stored.
 */
package jp.gr.java_conf.siranet.colorchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// リモート設定（JSON オブジェクト）の取得。最後に取得した設定を次回の起動でも使う
public class ConfigFetcher {
    private final SharedPreferences prefs;
    private final String url;

    public ConfigFetcher(Context context, String url) {
        prefs = context.getSharedPreferences("ConfigFetcher", Context.MODE_PRIVATE);
        // 設定 colorchange.config.url があれば取得先をそちらにする
        this.url = System.getProperty("colorchange.config.url", url);
    }

    public Thread fetch() {
        Thread thread = new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Parsed only to validate the body. A malformed body, or one that is not an
                // object, throws and is logged, so it never replaces the stored config.
                JsonParser.parseString(json).getAsJsonObject();
                // commit writes synchronously on this worker thread, so once the returned Thread
                // has been joined, getInt sees the new value.
                prefs.edit().putString("config", json).commit();
            } catch (Exception e) {
                Log.d("check1", "ConfigFetcher " + url + " " + e);
            }
        });
        thread.start();
        return thread;
    }

    public int getInt(String key, int def) {
        String json = prefs.getString("config", null);
        if (json == null) {
            return def;
        }
        JsonObject config = JsonParser.parseString(json).getAsJsonObject();
        // The stored JSON is parsed again on each call. A value under the key that is not a number
        // makes getAsInt throw.
        return config.has(key) ? config.get(key).getAsInt() : def;
    }
}
