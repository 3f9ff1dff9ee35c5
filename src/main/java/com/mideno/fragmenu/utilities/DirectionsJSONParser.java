/*
 * parse walks the "routes" array in order, adds the two summary maps, then expands the route's
 * geometry through decodePoly into point maps. Every value is stored as a string, so callers
 * convert them back.
 */
package com.mideno.fragmenu.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads an OSRM route reply. For each route it gives a list whose entry 0 holds "distance" (m),
 * entry 1 "duration" (s), and the rest the "lat"/"lng" points of the route's geometry, an encoded
 * polyline with precision 5 (OSRM's default).
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        // A JSONException stops parsing; routes already completed are returned, and the failing
        // one is dropped with all those after it.
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONObject jRoute = jRoutes.getJSONObject(i);
                List<HashMap<String, String>> path = new ArrayList<>();

                HashMap<String, String> distance = new HashMap<>();
                distance.put("distance", jRoute.get("distance").toString());
                path.add(distance);
                HashMap<String, String> duration = new HashMap<>();
                duration.put("duration", jRoute.get("duration").toString());
                path.add(duration);

                for (double[] point : decodePoly(jRoute.getString("geometry"))) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("lat", Double.toString(point[0]));
                    hm.put("lng", Double.toString(point[1]));
                    path.add(hm);
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * Decodes an encoded polyline into {lat, lng} pairs.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 is a 6-bit chunk: the low 5 bits carry data, least
                // significant first, and 0x20 means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit marks a negative delta. Worked: '?' gives 0, delta 0; 'A' gives 2, delta
            // +1; '@' gives 1, delta ~0 = -1. Each delta is added to the running lat.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Coordinates are integers scaled by 1e5, so an accumulated lat of 1 becomes 0.00001
            // degrees.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
