package com.baidu.geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Baidu geocoder server (geocoder/v2), which cannot be had here: a loopback HTTP
 * server answering its two calls from a data file of places, one per line, tab-separated: formatted
 * address, latitude, longitude, province, city, district, street. "address=" gives the location
 * of the place of that address; "location=lat,lng" gives the address of the nearest place.
 */
public class GeocoderServer {

    private final HttpServer server;
    private final List<String[]> places = new ArrayList<String[]>();

    public GeocoderServer(InputStream data) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) places.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/geocoder/v2/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The address to give the app's setting baidu_geocoder_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocoder/v2/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Only the address and location parameters are read; others such as ak and output are ignored,
     * so every answer is JSON and no key is checked, unlike Baidu's service, which rejects calls
     * without a valid ak and answers XML unless output=json is asked for.
     */
    private JSONObject answer(String query) throws IOException {
        JSONObject ret = new JSONObject();
        try {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if (kv[0].equals("address")) {
                    for (String[] place : places) {
                        if (place[0].equals(value)) {
                            return ret.put("status", 0).put("result", new JSONObject().put("location",
                                    new JSONObject().put("lat", Double.parseDouble(place[1])).put("lng", Double.parseDouble(place[2]))));
                        }
                    }
                } else if (kv[0].equals("location") && !places.isEmpty()) {
                    String[] at = value.split(",");
                    String[] nearest = null;
                    double best = Double.MAX_VALUE;
                    for (String[] place : places) {
                        double dLat = Double.parseDouble(place[1]) - Double.parseDouble(at[0]);
                        double dLng = Double.parseDouble(place[2]) - Double.parseDouble(at[1]);
                        if (dLat * dLat + dLng * dLng < best) {
                            best = dLat * dLat + dLng * dLng;
                            nearest = place;
                        }
                    }
                    return ret.put("status", 0).put("result", new JSONObject().put("formatted_address", nearest[0])
                            .put("addressComponent", new JSONObject().put("province", nearest[3])
                                    .put("city", nearest[4]).put("district", nearest[5]).put("street", nearest[6])));
                }
            }
            return ret.put("status", 1).put("msg", "no result");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
