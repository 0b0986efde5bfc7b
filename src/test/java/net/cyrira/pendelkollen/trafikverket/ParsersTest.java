/*
 * Feeds literal XML to the two parsers: TrafikLabParserOpen reads the open API's TrainAnnouncement
 * elements and TrafikLabParser reads ORIONML Trafiklage elements, both into
 * TrafikLabParser.Trafiklage entries that Departure wraps. The cases cover a full entry, elements
 * beside the entries, and broken or foreign documents.
 */
package net.cyrira.pendelkollen.trafikverket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void openApiAnnouncementIsReadWithAllItsDestinations() throws Exception {
		// Canceled maps to getInstalldAvgang, and with no EstimatedTimeAtLocation the estimate
		// stays null.
		List<TrafikLabParser.Trafiklage> entries = new TrafikLabParserOpen().parse(xml("<RESPONSE><RESULT>"
				+ "<TrainAnnouncement><ActivityType>Avgang</ActivityType>"
				+ "<AdvertisedTimeAtLocation>2026-12-16T07:42:00.000+01:00</AdvertisedTimeAtLocation>"
				+ "<AdvertisedTrainIdent>2531</AdvertisedTrainIdent><Canceled>true</Canceled>"
				+ "<ToLocation>A</ToLocation><ToLocation>B</ToLocation></TrainAnnouncement>"
				+ "</RESULT></RESPONSE>"));
		assertEquals(1, entries.size());
		Departure departure = new Departure(entries.get(0));
		// Only the HH:mm part of the advertised time is kept, and the ToLocation values are joined
		// with a comma and a space.
		assertEquals("07:42->A, B", departure.toString());
		assertEquals("2531", departure.getTrainId());
		assertTrue(departure.getInstalldAvgang());
		assertNull(departure.getBeraknadTidpunktAvgang());
	}

	@Test
	public void orionmlTrafiklageIsRead() throws Exception {
		List<TrafikLabParser.Trafiklage> entries = new TrafikLabParser().parse(xml("<ORIONML><Trafiklage>"
				+ "<InstalldAvgang>false</InstalldAvgang><AnnonseradTidpunktAvgang>2026-12-16T16:10:00</AnnonseradTidpunktAvgang>"
				+ "<BeraknadTidpunktAvgang>2026-12-16T16:14:00</BeraknadTidpunktAvgang><Till>Cst</Till>"
				+ "<AnnonseratTagId>2562</AnnonseratTagId><Spar>3</Spar></Trafiklage></ORIONML>"));
		assertEquals(1, entries.size());
		assertEquals("16:10->Cst", new Departure(entries.get(0)).toString());
		// Here the estimate comes from BeraknadTidpunktAvgang and is cut to HH:mm as well.
		assertEquals("16:14", entries.get(0).getBeraknadTidpunktAvgang());
		assertEquals("2562", entries.get(0).getTrainId());
	}

	@Test
	public void elementsBesideTheDeparturesAreSteppedOver() throws Exception {
		// INFO and Header are skipped, while entries holding only a train ident still count.
		assertEquals(2, new TrafikLabParserOpen().parse(xml("<RESPONSE><RESULT><INFO><LASTCHANGEID>7</LASTCHANGEID></INFO>"
				+ "<TrainAnnouncement><AdvertisedTrainIdent>2531</AdvertisedTrainIdent></TrainAnnouncement>"
				+ "<TrainAnnouncement><AdvertisedTrainIdent>541</AdvertisedTrainIdent></TrainAnnouncement>"
				+ "</RESULT></RESPONSE>")).size());
		assertEquals(2, new TrafikLabParser().parse(xml("<ORIONML><Header>Cst</Header>"
				+ "<Trafiklage><AnnonseratTagId>2562</AnnonseratTagId></Trafiklage>"
				+ "<Trafiklage><AnnonseratTagId>541</AnnonseratTagId></Trafiklage></ORIONML>")).size());
	}

	@Test
	public void malformedDocumentGivesNoEntries() throws Exception {
		// An unclosed TrainAnnouncement, and a document with no Trafiklage, both give an empty
		// list rather than an exception.
		assertTrue(new TrafikLabParserOpen().parse(xml("<RESPONSE><RESULT><TrainAnnouncement></RESULT></RESPONSE>")).isEmpty());
		assertTrue(new TrafikLabParser().parse(xml("<RESPONSE/>")).isEmpty());
	}
}
