// Part of the stand-in backend: the two outside services the app calls besides its backend.
// OSRM's table and route, computed from straight-line (great-circle) distances at a fixed speed,
// each route being the straight line between its points; and the time server's current time of a
// zone, from java.time.
package standin.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static standin.server.Store.M;
import static standin.server.Store.metres;
import static standin.server.Store.ok;

@RestController
public class OutsideApi {
    /** Metres per second of every trip: 50 km/h. */
    static final double SPEED = 50 / 3.6;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    /** The "lon,lat;lon,lat;..." after the profile in the request's path. */
    static List<double[]> coordinates(HttpServletRequest req) {
        String path = URLDecoder.decode(req.getRequestURI(), StandardCharsets.UTF_8);
        String[] parts = path.split("/", 5);
        List<double[]> points = new ArrayList<>();
        for (String p : parts[4].split(";")) {
            String[] lonLat = p.split(",");
            points.add(new double[]{Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])});
        }
        return points;
    }

    static List<Integer> indexes(String param, int count) {
        List<Integer> list = new ArrayList<>();
        if (param == null || param.isEmpty() || param.equals("all")) for (int i = 0; i < count; i++) list.add(i);
        else for (String s : param.split(";")) list.add(Integer.parseInt(s));
        return list;
    }

    static double metresBetween(double[] a, double[] b) {
        return metres(a[1], a[0], b[1], b[0]);
    }

    static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static ArrayNode lonLat(double[] p) {
        return M.createArrayNode().add(p[0]).add(p[1]);
    }

    /**
     * Real OSRM snaps each coordinate to the nearest road and reports the snapped location, its
     * distance from the input, the street name and a hint; here the input point is returned
     * unchanged with distance 0 and an empty name and hint.
     */
    static ObjectNode waypoint(double[] p) {
        ObjectNode w = M.createObjectNode().put("hint", "").put("distance", 0.0).put("name", "");
        w.set("location", lonLat(p));
        return w;
    }

    static ResponseEntity<String> invalid(String message) {
        return ResponseEntity.badRequest().contentType(Store.JSON)
                .body("{\"code\":\"InvalidQuery\",\"message\":\"" + message + "\"}");
    }

    /**
     * Real OSRM table returns only durations unless the annotations parameter asks for distances;
     * this stub ignores annotations and the profile and always returns both matrices, built from
     * straight-line metres.
     */
    @GetMapping("/table/v1/{profile}/**")
    public ResponseEntity<String> table(HttpServletRequest req, @RequestParam(required = false) String sources,
                                        @RequestParam(required = false) String destinations) {
        List<double[]> points;
        List<Integer> from, to;
        try {
            points = coordinates(req);
            from = indexes(sources, points.size());
            to = indexes(destinations, points.size());
            for (int i : from) points.get(i);
            for (int i : to) points.get(i);
        } catch (RuntimeException e) {
            return invalid("Query string malformed");
        }
        ObjectNode out = M.createObjectNode().put("code", "Ok");
        ArrayNode distances = out.putArray("distances"), durations = out.putArray("durations");
        for (int s : from) {
            ArrayNode dRow = distances.addArray(), tRow = durations.addArray();
            for (int d : to) {
                double m = metresBetween(points.get(s), points.get(d));
                dRow.add(round(m));
                tRow.add(round(m / SPEED));
            }
        }
        ArrayNode src = out.putArray("sources"), dst = out.putArray("destinations");
        for (int s : from) src.add(waypoint(points.get(s)));
        for (int d : to) dst.add(waypoint(points.get(d)));
        return ok(out);
    }

    /**
     * Real OSRM leaves each leg's steps empty unless steps=true and honours options such as
     * geometries; this stub ignores every query option and the profile, and always builds depart
     * and arrive steps and an encoded polyline.
     */
    @GetMapping("/route/v1/{profile}/**")
    public ResponseEntity<String> route(HttpServletRequest req) {
        List<double[]> points;
        try {
            points = coordinates(req);
        } catch (RuntimeException e) {
            return invalid("Query string malformed");
        }
        if (points.size() < 2) return invalid("Need at least two coordinates");
        ArrayNode legs = M.createArrayNode();
        double total = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            double m = round(metresBetween(a, b)), s = round(m / SPEED);
            total += m;
            ObjectNode leg = legs.addObject();
            ArrayNode steps = leg.putArray("steps");
            steps.add(step("depart", a, List.of(a, b), bearing(a, b), m, s));
            steps.add(step("arrive", b, List.of(b, b), 0, 0, 0));
            leg.put("summary", "").put("weight", s).put("duration", s).put("distance", m);
        }
        total = round(total);
        ObjectNode route = M.createObjectNode().put("geometry", polyline(points));
        route.set("legs", legs);
        route.put("weight_name", "routability").put("weight", round(total / SPEED)).put("duration", round(total / SPEED)).put("distance", total);
        ObjectNode out = M.createObjectNode().put("code", "Ok");
        out.putArray("routes").add(route);
        ArrayNode waypoints = out.putArray("waypoints");
        for (double[] p : points) waypoints.add(waypoint(p));
        return ok(out);
    }

    static ObjectNode step(String type, double[] at, List<double[]> line, double bearing, double distance, double duration) {
        ObjectNode step = M.createObjectNode().put("geometry", polyline(line));
        ObjectNode maneuver = step.putObject("maneuver").put("bearing_after", Math.round(bearing)).put("bearing_before", 0).put("type", type);
        maneuver.set("location", lonLat(at));
        step.put("mode", "driving").put("driving_side", "right").put("name", "");
        ObjectNode crossing = step.putArray("intersections").addObject().put("out", 0);
        crossing.putArray("entry").add(true);
        crossing.putArray("bearings").add(Math.round(bearing));
        crossing.set("location", lonLat(at));
        step.put("weight", duration).put("duration", duration).put("distance", distance);
        return step;
    }

    /** Initial compass bearing from a to b, in degrees. */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]), dLon = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Google's encoded polyline (precision 5, lat before lon), OSRM's default geometry. */
    static String polyline(List<double[]> points) {
        StringBuilder s = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[1] * 1e5), lon = Math.round(p[0] * 1e5);
            encode(lat - lastLat, s);
            encode(lon - lastLon, s);
            lastLat = lat;
            lastLon = lon;
        }
        return s.toString();
    }

    static void encode(long v, StringBuilder s) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            s.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        s.append((char) (v + 63));
    }

    /**
     * The public time service this path imitates also returns fields such as raw_offset,
     * dst_offset, week_number and client_ip, and accepts three-part zone names; this stub omits
     * those fields and matches only area/city.
     */
    @GetMapping("/api/timezone/{area}/{city}")
    public ResponseEntity<String> time(@PathVariable String area, @PathVariable String city) {
        ZoneId zone;
        try {
            zone = ZoneId.of(area + "/" + city);
        } catch (DateTimeException e) {
            return ResponseEntity.status(404).contentType(Store.JSON).body("{\"error\":\"unknown location\"}");
        }
        ZonedDateTime now = ZonedDateTime.now(zone);
        ObjectNode out = M.createObjectNode();
        out.put("abbreviation", DateTimeFormatter.ofPattern("zzz").format(now));
        out.put("datetime", ISO.format(now));
        out.put("day_of_week", now.getDayOfWeek().getValue() % 7).put("day_of_year", now.getDayOfYear());
        out.put("dst", zone.getRules().isDaylightSavings(now.toInstant()));
        out.put("timezone", zone.getId()).put("unixtime", now.toEpochSecond());
        out.put("utc_datetime", ISO.format(now.withZoneSameInstant(ZoneId.of("UTC"))));
        out.put("utc_offset", now.getOffset().getId().equals("Z") ? "+00:00" : now.getOffset().getId());
        return ok(out);
    }
}
