/*
 * Parses a RESPONSE XML stream of TrainAnnouncement elements into the same Trafiklage entries that
 * TrafikLabParser produces, so they format times and report cancellation the same way. The walk
 * follows that class: parse sets up the parser and catches malformed XML, and readFeed scans to
 * the end of the document. readTrainAnnouncement maps Canceled, AdvertisedTimeAtLocation,
 * EstimatedTimeAtLocation, ToLocation and AdvertisedTrainIdent onto the five fields and skips
 * every other child. Several ToLocation elements are joined into one destination string.
 */
package net.cyrira.pendelkollen.trafikverket;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the XML from Trafiklab
 */
public class TrafikLabParserOpen {
	// We don't use namespaces
	private static final String ns = null;

	/**
	 * Main parse method
	 */
	public List<TrafikLabParser.Trafiklage> parse(InputStream inputStream)
			throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			return readFeed(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			inputStream.close();
		}
		// Reached only after malformed XML, so that case and a response without announcements both
		// give an empty list.
		return new ArrayList<TrafikLabParser.Trafiklage>();
	}

	private List<TrafikLabParser.Trafiklage> readFeed(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		List<TrafikLabParser.Trafiklage> entries = new ArrayList<TrafikLabParser.Trafiklage>();

		// A root other than RESPONSE throws here, and parse then returns an empty list.
		parser.require(XmlPullParser.START_TAG, ns, "RESPONSE");
		// Runs to the end of the document, so the end tag of an element beside the announcements
		// doesn't stop the loop.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG
					|| !"TrainAnnouncement".equals(parser.getName())) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("TrainAnnouncement")) {
				entries.add(readTrainAnnouncement(parser));
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	/**
	 * Same depth counting as TrafikLabParser.skip: stops once the end tag matching the current
	 * start tag has been consumed.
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

	private TrafikLabParser.Trafiklage readTrainAnnouncement(
			XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "TrainAnnouncement");
		String installdAvgang = null;
		String annonseradTidpunktAvgang = null;
		String beraknadTidpunktAvgang = null;
		// Starts empty rather than null so the joining below can append directly; an announcement
		// with no ToLocation gets an empty destination.
		String till = "";
		String trainId = null;
		// Ends on the announcement's own end tag, since each child is fully consumed by its reader
		// or by skip.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Canceled")) {
				// The text of Canceled fills the field that getInstalldAvgang reads with
				// Boolean.valueOf.
				installdAvgang = readCanceled(parser);
			} else if (name.equals("AdvertisedTimeAtLocation")) {
				annonseradTidpunktAvgang = readAdvertisedTimeAtLocation(parser);
			} else if (name.equals("EstimatedTimeAtLocation")) {
				beraknadTidpunktAvgang = readEstimatedTimeAtLocation(parser);
			} else if (name.equals("ToLocation")) {
				String toLocations = readToLocations(parser);
				// The separator is added only once something is already collected: texts A then B
				// give "A, B", while an empty first text followed by B gives just "B".
				if (!"".equals(till)) {
					till += ", ";
				}
				till += toLocations;
			} else if (name.equals("AdvertisedTrainIdent")) {
				trainId = readAdvertisedTrainIdent(parser);
			} else {
				skip(parser);
			}
		}
		return new TrafikLabParser.Trafiklage(installdAvgang, annonseradTidpunktAvgang,
				beraknadTidpunktAvgang, till, trainId);
	}

	private String readEstimatedTimeAtLocation(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "EstimatedTimeAtLocation");
		String beraknadTidpunktAvgang = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "EstimatedTimeAtLocation");
		return beraknadTidpunktAvgang;
	}

	private String readToLocations(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "ToLocation");
		String till = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "ToLocation");
		return till;
	}

	private String readAdvertisedTrainIdent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "AdvertisedTrainIdent");
		String trainId = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "AdvertisedTrainIdent");
		return trainId;
	}

	private String readAdvertisedTimeAtLocation(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "AdvertisedTimeAtLocation");
		String annonseradTidpunktAvgang = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "AdvertisedTimeAtLocation");
		return annonseradTidpunktAvgang;
	}

	// Processes title tags in the feed.
	private String readTitle(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, "title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "title");
		return title;
	}

	// Processes Canceled tags in the feed.
	private String readCanceled(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "Canceled");
		String installdAvgang = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "Canceled");
		return installdAvgang;
	}

	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// Returns an empty string for an empty element, leaving the parser on its end tag for the
		// require that follows.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
