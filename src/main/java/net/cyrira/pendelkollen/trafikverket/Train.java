package net.cyrira.pendelkollen.trafikverket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Asks Trafikverket's open API for a station's departures (TrainAnnouncement with ActivityType
 * Avgang). The system property trafikverket.url, when set, replaces the API's address.
 */
public class Train {

	private static final String DEFAULT_URL = "https://api.trafikinfo.trafikverket.se/v2/data.xml";
	private static final String AUTHENTICATION_KEY = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

	/**
	 * The station's departures of the coming 24 hours.
	 */
	public List<Departure> getDepartures(String stationSignature) throws IOException {
		List<Departure> departures = new ArrayList<Departure>();
		for (TrafikLabParser.Trafiklage trafiklage : query(stationSignature, "$now", "$dateadd(1.00:00:00)")) {
			departures.add(new Departure(trafiklage));
		}
		return departures;
	}

	/**
	 * Today's departure from the station at the announced time stationTime ("HH:mm") with the
	 * train ident trainId. The TrainInfo is not found when there is none.
	 */
	public TrainInfo getInfo(String stationSignature, String stationTime, String trainId) throws IOException {
		SimpleDateFormat midnight = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'", Locale.GERMAN);
		Calendar calendar = Calendar.getInstance(Locale.GERMAN);
		String today = midnight.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		for (TrafikLabParser.Trafiklage trafiklage : query(stationSignature, today, midnight.format(calendar.getTime()))) {
			if (stationTime.equals(trafiklage.getAnnouncedDepartureTime()) && trainId.equals(trafiklage.getTrainId())) {
				return new TrainInfo(trafiklage);
			}
		}
		return new TrainInfo(null);
	}

	/**
	 * Departures from the station whose AdvertisedTimeAtLocation is from "from" up to "to".
	 */
	private List<TrafikLabParser.Trafiklage> query(String stationSignature, String from, String to) throws IOException {
		String request = "<REQUEST><LOGIN authenticationkey=\"" + AUTHENTICATION_KEY + "\"/>"
				+ "<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.3\" orderby=\"AdvertisedTimeAtLocation\">"
				+ "<FILTER><AND><EQ name=\"ActivityType\" value=\"Avgang\"/>"
				+ "<EQ name=\"LocationSignature\" value=\"" + stationSignature + "\"/>"
				+ "<GTE name=\"AdvertisedTimeAtLocation\" value=\"" + from + "\"/>"
				+ "<LT name=\"AdvertisedTimeAtLocation\" value=\"" + to + "\"/></AND></FILTER></QUERY></REQUEST>";
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("trafikverket.url", DEFAULT_URL))
				.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(request.getBytes("UTF-8"));
			outputStream.close();
			return new TrafikLabParserOpen().parse(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
}
