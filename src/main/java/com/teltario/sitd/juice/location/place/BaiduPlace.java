/*
 * Turns coordinates into an address, or an address into coordinates, by sending an HTTP GET to a
 * geocoder whose base URL is read from default shared preferences. Each public method builds its
 * query with one of the two createQueryUrlByJSON overloads and then starts a worker thread. That
 * thread reads the whole response, adds the request id, converts it with JSONUtils and stores it
 * in the shared volatile field resultJSONObject. Meanwhile the calling thread polls that field
 * every 100 ms, up to 50 times, so the caller blocks for up to about 5 seconds. It then returns
 * the stored object's text, or "{}" if nothing arrived.
 */
package com.teltario.sitd.juice.location.place;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teltario.sitd.juice.location.util.JSONUtils;
import com.teltario.sitd.whatsnext.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPlace {

    /**
     * Volatile so that the worker thread's write is seen by the polling loop on the calling
     * thread; null means no result has been stored yet.
     */
    private volatile JSONObject resultJSONObject = null;

    public String getAddress(Context context,
                             double latitude,
                             double longitude,
                             String id) {
        final String urlString = createQueryUrlByJSON(context, latitude, longitude);
        new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                StringBuilder jsonResults = new StringBuilder();
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());

                    int read;
                    char[] buff = new char[1024];
                    // Reads 1024-char chunks until read returns -1 at end of stream, appending
                    // only the chars actually read.
                    while ((read = in.read(buff)) != -1) {
                        jsonResults.append(buff, 0, read);
                    }
                } catch (MalformedURLException e) {
                    Logger.e("Error processing CN get Address URL, "
                            + e.toString());
                } catch (IOException e) {
                    Logger.e("Error connecting CN get Address URL, "
                            + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // After a failed connection jsonResults is empty, so new JSONObject("") throws
                // JSONException and the catch stores an empty object, which also ends the caller's
                // wait early.
                try {
                    JSONObject jsonObj = new JSONObject(jsonResults.toString());
                    // The id goes into the raw response before conversion so the converter
                    // receives it together with the geocoder's fields.
                    jsonObj.put("id", id);
                    JSONObject result = JSONUtils.createGetAddressJSONByBaidu(jsonObj);
                    // The query coordinates are added after conversion so the reply echoes what
                    // was asked.
                    result.put("latitude", latitude);
                    result.put("longitude", longitude);
                    resultJSONObject = result;
                } catch (JSONException e) {
                    Logger.e("Cannot process JSON results, " + e.toString());
                    resultJSONObject = new JSONObject();
                }
            }
        }.start();
        // Waits at most 50 × 100 ms ≈ 5 s; an interrupt is only printed, and that pass still
        // counts toward the 50.
        int count = 0;
        while (resultJSONObject == null && count < 50) {
            count++;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (resultJSONObject == null) {
            resultJSONObject = new JSONObject();
        }
        Logger.e(">>>>>result=" + resultJSONObject.toString());
        return resultJSONObject.toString();
    }

    /** The geocoder's address; the setting baidu_geocoder_url points it elsewhere. */
    private static String geocoderUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("baidu_geocoder_url", "https://api.map.baidu.com/geocoder/v2/");
    }

    private String createQueryUrlByJSON(Context context, double latitude, double longitude) {
        // Latitude comes first, then longitude, using Java's double formatting, e.g. 39.9 and
        // 116.4 give "&location=39.9,116.4".
        String param = "&location=" + latitude + "," + longitude;
        // The final URL is base + "?ak=…" + the location parameter + "&output=json", asking for a
        // JSON reply.
        return geocoderUrl(context) + "?ak=YOUR_BAIDU_API_KEY" + param + "&output=json";
    }

    public String getLocationByAddress(Context context, String address, String id) {
        final String urlString = createQueryUrlByJSON(context, address);
        // Holds the caller's text unchanged; the URL encoding in the helper reassigns only the
        // helper's own parameter, so the reply's "address" is never the encoded form.
        final String addressToUse = address;
        new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                StringBuilder jsonResults = new StringBuilder();
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());

                    int read;
                    char[] buff = new char[1024];
                    while ((read = in.read(buff)) != -1) {
                        jsonResults.append(buff, 0, read);
                    }
                } catch (MalformedURLException e) {
                    Logger.e("Error processing CN get Address URL, "
                            + e.toString());
                } catch (IOException e) {
                    Logger.e("Error connecting CN get Address URL, "
                            + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                try {
                    JSONObject jsonObj = new JSONObject(jsonResults.toString());
                    jsonObj.put("id", id);
                    JSONObject result = JSONUtils.createGetLocationJSONByBaidu(jsonObj);
                    // Echoes the queried address into the converted result.
                    result.put("address", addressToUse);
                    resultJSONObject = result;
                } catch (JSONException e) {
                    Logger.e("Cannot process JSON results, " + e.toString());
                    resultJSONObject = new JSONObject();
                }
            }
        }.start();
        int count = 0;
        while (resultJSONObject == null && count < 50) {
            count++;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (resultJSONObject == null) {
            resultJSONObject = new JSONObject();
        }
        Logger.e(">>>>>result=" + resultJSONObject.toString());
        return resultJSONObject.toString();
    }

    private String createQueryUrlByJSON(Context context, String address) {
        try {
            // Form encoding turns spaces into '+', e.g. "Main Road" becomes "Main+Road"; if the
            // encoding fails, the raw address is used as is.
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("encode address to UTF-8 error");
        }
        String param = "&address=" + address;
        return geocoderUrl(context) + "?ak=YOUR_BAIDU_API_KEY" + param + "&output=json";
    }
}
