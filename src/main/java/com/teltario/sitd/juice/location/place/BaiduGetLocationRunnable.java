/*
 * Forward-geocodes an address string through the Baidu geocoder web API and broadcasts the result.
 * The constructor takes id, address and actionName from a request JSON and prepares a URL-encoded
 * query. run does a blocking HTTP GET, adds the stripped id to the parsed reply and converts it
 * with JSONUtils.createGetLocationJSONByBaidu. It then hands the result to BroadCastUtils as the
 * getGeocoderLocation extra for the requested action. A failure in reading or parsing still leads
 * to a broadcast.
 */
package com.teltario.sitd.juice.location.place;

import android.content.Context;

import com.teltario.sitd.juice.location.util.BroadCastUtils;
import com.teltario.sitd.juice.location.util.JSONUtils;
import com.teltario.sitd.juice.location.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduGetLocationRunnable implements Runnable {
    private String id; 
    private String actionName;
    private Context context;
    private String urlString;
    
    public BaiduGetLocationRunnable(Context context, JSONObject jsonObj) {
        // Strips the prefix, so "getGeocoderLocation_3" becomes "3"; a missing id gives "".
        String id = jsonObj.optString("id").replace("getGeocoderLocation_", "");
        String address = jsonObj.optString("address");
        // A missing actionName becomes "" and is passed on unchanged to BroadCastUtils.
        String actionName = jsonObj.optString("actionName");
        
        this.context = context;
        this.urlString = createQueryUrlByJSON(address);
        this.id = id;
        this.actionName = actionName;
    }
    
    private String createQueryUrlByJSON(String address) {
        try {
            // Encoding keeps spaces and non-ASCII characters valid in the query, e.g. a space
            // becomes "+". If encoding fails, the raw address is used.
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.d("encode address to UTF-8 error");
        }
        String addressPara = "&address="+address;
         
        return "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK" + addressPara + "&output=json" ;
    }
    
    public void run() {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        // A failure while opening or reading leaves jsonResults with whatever text had arrived,
        // often none.
        try {
            URL url = new URL(this.urlString);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Logger.e("Error processing CN get Address URL, " + e.toString());
        } catch (IOException e) {
            Logger.e("Error connecting CN get Address URL, " + e.toString());
        } finally {
            if (conn != null) {
                // Released in finally, on success and on error alike.
                conn.disconnect();
            }
        }
        
        Logger.d(">>>>>" + jsonResults.toString());
        
        // 解析失敗時（含連線失敗）仍廣播一個空的 JSON
        JSONObject resultJSONObject = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // The stripped id is written into the parsed reply before conversion.
            jsonObj.put("id", this.id);
            resultJSONObject = JSONUtils.createGetLocationJSONByBaidu(jsonObj);
            Logger.d(">>>>>" + resultJSONObject.toString());
        } catch (JSONException e) {
            Logger.e("Cannot process JSON results, " + e.toString());
            resultJSONObject = new JSONObject();
            Logger.d(">>>>>2");
        }

        // Runs after either branch, so the requester gets a getGeocoderLocation reply even when
        // the lookup failed.
        BroadCastUtils.broadcastMessage(this.context, "getGeocoderLocation", resultJSONObject.toString(), this.actionName);
    }
    
}
