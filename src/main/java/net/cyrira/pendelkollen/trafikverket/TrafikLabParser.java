/*
 * Turns an ORIONML XML stream into a list of Trafiklage entries. parse sets up a pull parser
 * without namespaces and hands it to readFeed, which scans every event up to the end of the
 * document and passes each Trafiklage start tag to readTrafiklage. That method fills five fields
 * from known child elements through small readers built on readText, and steps over any other
 * child with skip. A malformed document is printed and gives an empty list, and the stream is
 * closed whether or not parsing succeeds. Trafiklage keeps the raw strings and formats the time
 * fields as HH:mm only when asked.
 */
package net.cyrira.pendelkollen.trafikverket;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the XML from Trafiklab
 */
public class TrafikLabParser {
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Main parse method
     */
    public List<Trafiklage> parse(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the input itself.
            parser.setInput(inputStream, null);
            // Moves to the first start tag, past the prolog and whitespace, so readFeed finds the
            // root element current.
            parser.nextTag();
            return readFeed(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        finally {
            // An IOException from close, like any from reading, reaches the caller rather than
            // being caught.
            inputStream.close();
        }
        // Reached only after an XmlPullParserException, so a malformed document and one without
        // entries both yield an empty list.
        return new ArrayList<Trafiklage>();
    }

    private List<Trafiklage> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Trafiklage> entries = new ArrayList<Trafiklage>();

        // A root other than ORIONML throws here, and parse turns that into an empty list.
        parser.require(XmlPullParser.START_TAG, ns, "ORIONML");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only Trafiklage start tags are read; every other event is stepped over one at a
            // time, up to the end of the document, so no other element's end tag stops the loop.
            if (parser.getEventType() != XmlPullParser.START_TAG || !"Trafiklage".equals(parser.getName())) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("Trafiklage")) {
                // readTrafiklage returns on the entry's end tag, and the next loop step moves past
                // it.
                entries.add(readTrafiklage(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * Consumes the current element and everything inside it. depth starts at 1 for the open tag,
     * rises on each nested start tag and falls on each end tag. For <a><b/></a> it goes 1, 2, 1, 0
     * and stops on the end tag of a. Throws IllegalStateException if not called on a start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    private Trafiklage readTrafiklage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Trafiklage");
        String installdAvgang = null;
        String annonseradTidpunktAvgang = null;
        String beraknadTidpunktAvgang = null;
        String till = null;
        String trainId = null;
        // Stops at the first end tag met at this level, which is the entry's own because every
        // child is fully consumed by its reader or by skip. Fields without an element stay null,
        // and a repeated element keeps its last value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("InstalldAvgang")) {
                installdAvgang = readInstalldAvgang(parser);
            } else if (name.equals("AnnonseradTidpunktAvgang")) {
                annonseradTidpunktAvgang = readannonseradTidpunktAvgang(parser);
            } else if (name.equals("BeraknadTidpunktAvgang")) {
                beraknadTidpunktAvgang = readBeraknadTidpunktAvgang(parser);
            } else if (name.equals("Till")) {
                till = readTill(parser);
            } else if (name.equals("AnnonseratTagId")) {
                trainId = readTrainId(parser);
            } else {
                skip(parser);
            }
        }
        return new Trafiklage(installdAvgang, annonseradTidpunktAvgang, beraknadTidpunktAvgang, till, trainId);
    }

    private String readBeraknadTidpunktAvgang(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Every field reader works the same way: require the named start tag, read the text, then
        // require the matching end tag. A field with nested markup therefore throws
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, "BeraknadTidpunktAvgang");
        String beraknadTidpunktAvgang = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "BeraknadTidpunktAvgang");
        return beraknadTidpunktAvgang;
    }

    private String readTill(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Till");
        String till = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "Till");
        return till;
    }

    private String readTrainId(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "AnnonseratTagId");
        String trainId = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "AnnonseratTagId");
        return trainId;
    }

    private String readannonseradTidpunktAvgang(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "AnnonseradTidpunktAvgang");
        String annonseradTidpunktAvgang = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "AnnonseradTidpunktAvgang");
        return annonseradTidpunktAvgang;
    }

    // Processes title tags in the feed.
    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    // Processes InstalldAvgang tags in the feed.
    private String readInstalldAvgang(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "InstalldAvgang");
        String installdAvgang = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "InstalldAvgang");
        return installdAvgang;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // For an empty element, next() already lands on its end tag and an empty string is
        // returned; otherwise the text is kept and nextTag moves on to the end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Holds one entry's raw text values unchanged. The time fields keep the full timestamp text
     * and are reduced to hour and minute only by their getters.
     */
    public static class Trafiklage {
        protected final String installdAvgang;
        protected final String annonseradTidpunktAvgang;
        protected final String beraknadTidpunktAvgang;
        protected final String toStation;
        protected final String trainId;

        public Trafiklage(String installdAvgang, String annonseradTidpunktAvgang, String beraknadTidpunktAvgang, String toStation, String trainId) {
            super();
            this.installdAvgang = installdAvgang;
            this.annonseradTidpunktAvgang = annonseradTidpunktAvgang;
            this.beraknadTidpunktAvgang = beraknadTidpunktAvgang;
            this.toStation = toStation;
            this.trainId = trainId;
        }

        /**
         * Parses with the yyyy-MM-dd'T'HH:mm:ss pattern and formats only HH:mm.
         * SimpleDateFormat.parse ignores anything after the seconds, and both steps use the
         * default time zone, so the result is the hour and minute as written. Returns null when
         * the field is absent or doesn't parse.
         */
        public String getAnnouncedDepartureTime() {
            if (annonseradTidpunktAvgang != null) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN).parse(annonseradTidpunktAvgang);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
                    return timeFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Boolean.valueOf gives true only for the text true in any letter case; null, empty or any
         * other text gives false.
         */
        public boolean getInstalldAvgang() {
            return Boolean.valueOf(installdAvgang);
        }

        /**
         * Same conversion as getAnnouncedDepartureTime, applied to the estimated time; null when
         * no estimate was given or it doesn't parse.
         */
        public String getBeraknadTidpunktAvgang() {
            if (beraknadTidpunktAvgang != null) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN).parse(beraknadTidpunktAvgang);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
                    return timeFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public String getToStation() {
            return toStation;
        }

        public String getTrainId() {
            return trainId;
        }

        @Override
        public String toString() {
            // Only non-null fields are listed.
            return "Trafiklage ["
                    + (installdAvgang != null ? "installdAvgang=" + installdAvgang + ", " : "")
                    + (beraknadTidpunktAvgang != null ? "beraknadTidpunktAvgang=" + beraknadTidpunktAvgang + ", " : "")
                    + (annonseradTidpunktAvgang != null ? "annonseradTidpunktAvgang=" + annonseradTidpunktAvgang + ", " : "")
                    + (toStation != null ? "toStation=" + toStation + ", " : "")
                    + (trainId != null ? "trainId=" + trainId : "") + "]";
        }
    }
}
