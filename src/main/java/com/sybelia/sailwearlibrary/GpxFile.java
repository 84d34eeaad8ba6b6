/*
 * Reads and writes GPX XML for races, routes, waypoints and tracks. The static writers open a gpx
 * root with startGpx, let each model object emit itself through its own toGpx, then close with
 * endGpx and flush both the serializer and the writer. Reading goes through readFile or
 * parseStream, which hand this instance to a SAX parser. startElement creates objects and raises
 * the in* flags, characters collects text, and endElement stores that text into the current object
 * and files finished objects into lists. After parsing, parseStream attaches the single route and
 * the first track to the race, and the getters expose the results.
 */
package com.sybelia.sailwearlibrary;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.threeten.bp.Instant;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class GpxFile extends DefaultHandler {
    /**
     * Each flag marks an open element so that a shared child tag such as name or time reaches the
     * right object; endElement lowers each flag only when that same element closes.
     */
    boolean inRoute = false;
    boolean inRouteWaypoint = false;
    boolean inWaypoint = false;
    boolean inMetadata = false;
    boolean inTrack = false;
    boolean inTrackPoint = false;
    boolean inRaceInfo = false;
    boolean inStartLine = false;
    /**
     * Result lists are created lazily, so a getter returns null when the file held no such
     * element; nothing is cleared between parses, so reusing one instance appends to earlier
     * results.
     */
    List<Route> routes;
    Route route;
    List<RouteWaypoint> routeWaypoints;
    RouteWaypoint routeWaypoint;
    /**
     * Holds a name until the route closes, because it can come from metadata before any rte
     * element has been opened.
     */
    String routeName;
    List<Waypoint> waypoints;
    Waypoint waypoint;
    List<Track> tracks;
    Track track;
    String trackName;
    List<TrackPoint> trackPoints;
    TrackPoint trackPoint;
    /**
     * startElement empties this, so at endElement it holds only the text seen since the most
     * recent opening tag.
     */
    StringBuilder buffer = new StringBuilder();
    Race race;

    /**
     * Writes into the app-private directory returned by getDir, using writeRace so the sailware
     * extension blocks are included; readFile only gunzips names ending in .gpz, so it reads a
     * compressed save back only under that suffix.
     */
    public static void saveRace(Context context, String dirName, String filename,
                                Race race, boolean compress) throws IOException {

        File dir = context.getDir(dirName, Context.MODE_PRIVATE);
        File file = new File(dir, filename);

        OutputStream os = new FileOutputStream(file);
        if (compress) {
            os = new GZIPOutputStream(os);
        }
        BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        GpxFile.writeRace(bos, race);
        // Closing the outermost writer closes the whole chain, and that also writes the gzip
        // trailer when compress is true.
        bos.close();
    }

    /**
     * Adds the xmlns attribute and passes false for proprietary, the flag that TrackPoint and
     * Waypoint use to leave out their sailware extension blocks.
     */
    public static void writeRaceWithNamespace(Writer w, Race race) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(w);
        startGpx(s, true);
        race.toGpx(s, false);
        endGpx(s);
        s.flush();
        w.flush();
    }

    /**
     * Like writeRaceWithNamespace but without xmlns and with proprietary true, which is the form
     * saveRace uses and the parser reads back.
     */
    public static void writeRace(Writer w, Race race) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(w);
        startGpx(s, false);
        race.toGpx(s, true);
        endGpx(s);
        s.flush();
        w.flush();
    }

    public static void writeRoutes(Writer w, List<Route> routes) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(w);
        startGpx(s, false);
        for (Route route : routes) {
            route.toGpx(s, true);
        }
        endGpx(s);
        s.flush();
        w.flush();
    }

    public static void writeWaypoints(Writer w, List<Waypoint> waypoints) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(w);
        startGpx(s, false);
        for (Waypoint waypoint : waypoints) {
            waypoint.toGpx(s, true);
        }
        endGpx(s);
        s.flush();
        w.flush();
    }

    /**
     * Runs for a wpt that closes inside startline; race exists only if raceinfo opened earlier.
     * The first such waypoint builds the StartFinishLine with a null second end, and any later one
     * is passed to setRc.
     */
    private void addStartLine(Waypoint startLine) throws SAXException {
        if (race == null) {
            throw new SAXException("Adding startline to non-existent race");
        }
        if (race.getStartLine() == null) {
            race.setStartLine(new StartFinishLine(startLine, null));
        } else {
            race.getStartLine().setRc(startLine);
        }
    }

    /**
     * The text must carry a zone or offset; formatTime's Instant output ends in Z and parses back
     * here. Text without one throws DateTimeParseException, which endElement rethrows as a
     * SAXException.
     */
    public static long parseTime(String time) throws DateTimeParseException {
        return ZonedDateTime.parse(time).toInstant().toEpochMilli();
    }

    private static void endGpx(XmlSerializer s) throws IOException {
        s.endTag("", "gpx");
        s.endDocument();
    }

    /**
     * Leaves the gpx root open, so every caller must finish with endGpx.
     */
    private static void startGpx(XmlSerializer s, boolean useNamespace) throws IOException {
        s.startDocument("UTF-8", false);
        s.startTag("", "gpx");
        s.attribute("", "version", "1.1");
        s.attribute("", "creator", "Sailware");
        if (useNamespace) {
            s.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
        }
    }

    public static String formatTime(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    /**
     * The parser may deliver one text node in several calls, hence appending rather than
     * replacing.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The checks below are independent ifs, not else-ifs; value is the element's own text only
        // for leaf elements.
        String value = buffer.toString();

        // A route gets a name only if one was seen, and routeName is reset so the next route does
        // not inherit it.
        if (qName.equalsIgnoreCase("rte")) {
            if (routeName != null) {
                route.setName(routeName);
            }
            route.setWaypoints(routeWaypoints);
            if (routes == null) {
                routes = new ArrayList<>();
            }
            routes.add(route);
            routeName = null;
            inRoute = false;
        }

        // routeWaypoints is created by startElement for rte, so this check fails only before any
        // route has opened.
        if (qName.equalsIgnoreCase("rtept")) {
            if (routeWaypoints == null) {
                throw new SAXException("Route Waypoint outside of route");
            }
            routeWaypoints.add(routeWaypoint);
            inRouteWaypoint = false;
        }

        // The cast to ArrayList holds because both places that create trackPoints use ArrayList.
        if (qName.equalsIgnoreCase("trk")) {
            track.setName(trackName);
            ((ArrayList<TrackPoint>) trackPoints).trimToSize();
            track.setTrackPoints(trackPoints);
            if (tracks == null) {
                tracks = new ArrayList<>();
            }
            tracks.add(track);
            trackName = null;
            inTrack = false;
        }

        // A trkpt outside any trk is still collected into a lazily created list.
        if (qName.equalsIgnoreCase("trkpt")) {
            if (trackPoints == null) {
                trackPoints = new ArrayList<>();
            }
            trackPoints.add(trackPoint);
            inTrackPoint = false;
        }

        // A waypoint inside startline goes to the race instead of the list, though the list is
        // still created.
        if (qName.equalsIgnoreCase("wpt")) {
            if (waypoints == null) {
                waypoints = new ArrayList<>();
            }
            if (inStartLine) {
                addStartLine(waypoint);
            } else {
                waypoints.add(waypoint);
            }
            inWaypoint = false;
        }

        if (qName.equalsIgnoreCase("metadata")) {
            inMetadata = false;
        }

        if (qName.equalsIgnoreCase("extension")) {
            // dummy;
        }

        if (qName.equalsIgnoreCase("sailwear") || qName.equalsIgnoreCase("sailware")) {
            // dummy
        }

        // The order of the checks picks the innermost owner, so a name inside wpt or rtept wins
        // over the enclosing route or track. A route keeps only its first name, and a metadata
        // name also lands in routeName; because routeName is then non-null, the next route's own
        // name is ignored. For example, metadata name "Regatta" followed by rte name "Course"
        // yields a route named "Regatta".
        if (qName.equalsIgnoreCase("name")) {
            if (inWaypoint) {
                waypoint.setName(value);
            } else if (inRouteWaypoint) {
                routeWaypoint.setName(value);
            } else if (inRoute && routeName == null){
                routeName = value;
            } else if (inMetadata) {
                routeName = value;
            } else if (inTrack) {
                trackName = value;
            }
        }

        // Only track points take a time; a time inside wpt or rte is ignored.
        if (qName.equalsIgnoreCase("time")) {
            if (inTrackPoint) {
                try {
                    trackPoint.setTime(parseTime(value));
                } catch (DateTimeParseException e) {
                    throw new SAXException(e);
                }
            }
        }

        // Tags match by name wherever they are nested under extension and sailware, but only while
        // a trkpt is open.
        if (qName.equalsIgnoreCase("accuracy")) {
            if (inTrackPoint) {
                trackPoint.setAccuracy(Float.parseFloat(value));
            }
        }

        if (qName.equalsIgnoreCase("bearing")) {
            if (inTrackPoint) {
                trackPoint.setBearing(Float.parseFloat(value));
            }
        }

        if (qName.equalsIgnoreCase("speed")) {
            if (inTrackPoint) {
                trackPoint.setSpeed(Float.parseFloat(value));
            }
        }

        if (qName.equalsIgnoreCase("raceinfo")) {
            inRaceInfo = false;
        }

        if (qName.equalsIgnoreCase("startline")) {
            inStartLine = false;
        }

        // These race times apply only inside raceinfo, whose start created the race object.
        if (qName.equalsIgnoreCase("start_mode_time")) {
            if (inRaceInfo) {
                try {
                    race.setRaceModeStartTime(parseTime(value));
                } catch (DateTimeParseException e) {
                    throw new SAXException(e);
                }
            }
        }

        if (qName.equalsIgnoreCase("start_time")) {
            if (inRaceInfo) {
                try {
                    race.setStartTime(parseTime(value));
                } catch (DateTimeParseException e) {
                    throw new SAXException(e);
                }
            }
        }

        if (qName.equalsIgnoreCase("finish_time")) {
            if (inRaceInfo) {
                try {
                    race.setFinishTime(parseTime(value));
                } catch (DateTimeParseException e) {
                    throw new SAXException(e);
                }
            }
        }
    }

    public Race getRace() {
        return race;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * Reports I/O, parser setup and SAX failures as false instead of throwing; the .gpz check
     * ignores case, so "Race.GPZ" is also gunzipped.
     */
    public boolean readFile(File file) {
        try {
            final InputStream is;
            {
                InputStream fis = new FileInputStream(file);
                is = file.getName().toLowerCase().endsWith(".gpz") ? new GZIPInputStream(fis) : fis;
            }
            // The finally block closes the stream even when parsing fails.
            try {
                parseStream(is);
            } finally {
                is.close();
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            return false;
        }
        return true;
    }

    /**
     * A race with routes must have exactly one: two rte elements throw, and no routes leaves
     * routes null, so the check is skipped. Only the first track is attached, and any others stay
     * in getTracks.
     */
    public void parseStream(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        sp.parse(is, this);
        if (race != null) {
            if (routes != null) {
                if (routes.size() != 1) {
                    throw new SAXException("Improperly formatted race file");
                }
                race.setRoute(routes.get(0));
            }
            if (tracks != null) {
                race.setTrack(tracks.get(0));
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing on every opening tag drops any parent text that comes before a child.
        buffer.setLength(0);
        if (qName.equalsIgnoreCase("rte")) {
            route = new Route();
            routeWaypoints = new ArrayList<>();
            inRoute = true;
        }

        // The lat and lon attributes are parsed as Double here, and the same is done for trkpt and
        // wpt.
        if (qName.equalsIgnoreCase("rtept")) {
            routeWaypoint = new RouteWaypoint();
            routeWaypoint.setLatitude(Double.valueOf(attributes.getValue("lat")));
            routeWaypoint.setLongitude(Double.valueOf(attributes.getValue("lon")));
            inRouteWaypoint = true;
        }

        if (qName.equalsIgnoreCase("trk")) {
            track = new Track();
            trackPoints = new ArrayList<>();
            inTrack = true;
        }

        if (qName.equalsIgnoreCase("trkpt")) {
            trackPoint = new TrackPoint();
            trackPoint.setLatitude(Double.valueOf(attributes.getValue("lat")));
            trackPoint.setLongitude(Double.valueOf(attributes.getValue("lon")));
            inTrackPoint = true;
        }

        if (qName.equalsIgnoreCase("wpt")) {
            waypoint = new Waypoint();
            waypoint.setLatitude(Double.valueOf(attributes.getValue("lat")));
            waypoint.setLongitude(Double.valueOf(attributes.getValue("lon")));
            inWaypoint = true;
        }

        if (qName.equalsIgnoreCase("metadata")) {
            inMetadata = true;
        }

        if (qName.equalsIgnoreCase("extension")) {
            // dummy
        }

        // The icon attribute must exactly match a WaypointIcon constant name for valueOf, and
        // rounding is optional; both go to whichever point is currently open.
        if (qName.equalsIgnoreCase("sailwear") || qName.equalsIgnoreCase("sailware")) {
            if (inWaypoint) {
                waypoint.setIcon(Waypoint.WaypointIcon.valueOf(attributes.getValue("icon")));
            } else if (inRouteWaypoint) {
                routeWaypoint.setIcon(Waypoint.WaypointIcon.valueOf(attributes.getValue("icon")));
                String rounding = attributes.getValue("rounding");
                if (rounding != null) {
                    routeWaypoint.setRounding(RouteWaypoint.Rounding.valueOf(rounding));
                }
            }
        }

        // raceinfo creates the Race, so it must come before startline and the race time tags.
        if (qName.equalsIgnoreCase("raceinfo")) {
            race = new Race();
            inRaceInfo = true;
        }

        if (qName.equalsIgnoreCase("startline")) {
            inStartLine = true;
        }
    }
}
