/*
 * Stand-in for Trafikverket's open API (data.xml), which can't be reached here: a small server that
 * answers POSTed TrainAnnouncement queries from a timetable file.
 *
 * Run: java stubs/trafikverket/TrafikverketServer.java PORT TIMETABLE
 *
 * Each timetable line is one daily departure: station signature, time of day (HH:mm), train ident,
 * destination signatures (comma-separated), cancelled (true or false) and estimated time (HH:mm, or
 * - for none). Announcements are made of it for yesterday, today and tomorrow. A query's FILTER may
 * hold AND, EQ, GTE and LT, the filters that Train sends; AdvertisedTimeAtLocation compares as a
 * time, given as a literal (2026-12-16T07:42:00), $now or $dateadd([d.]hh:mm:ss).
 */
package trafikverket;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrafikverketServer {

	private static final String ADVERTISED = "AdvertisedTimeAtLocation";

	/** One departure of one day: its fields as the answer lists them, and its destinations. */
	private static final class Announcement {
		final Map<String, String> fields = new LinkedHashMap<>();
		final String[] toLocations;
		final LocalDateTime advertised;

		Announcement(String[] line, LocalDate day) {
			advertised = day.atTime(LocalTime.parse(line[1]));
			toLocations = line[3].split(",");
			fields.put("ActivityType", "Avgang");
			fields.put(ADVERTISED, format(advertised));
			fields.put("AdvertisedTrainIdent", line[2]);
			fields.put("Canceled", line[4]);
			if (!line[5].equals("-")) {
				LocalDateTime estimated = day.atTime(LocalTime.parse(line[5]));
				fields.put("EstimatedTimeAtLocation", format(estimated.isBefore(advertised) ? estimated.plusDays(1) : estimated));
			}
			fields.put("LocationSignature", line[0]);
		}
	}

	private final List<String[]> timetable = new ArrayList<>();

	private TrafikverketServer(Path timetableFile) throws IOException {
		for (String line : Files.readAllLines(timetableFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				timetable.add(line.trim().split("\\s+"));
			}
		}
	}

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port, Path timetableFile) throws IOException {
		TrafikverketServer trafikverket = new TrafikverketServer(timetableFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			byte[] answer;
			try (InputStream body = exchange.getRequestBody()) {
				answer = trafikverket.answer(body).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 400;
				answer = "<RESPONSE><RESULT><ERROR><MESSAGE>Bad request</MESSAGE></ERROR></RESULT></RESPONSE>"
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Trafikverket stand-in on http://localhost:" + server.getAddress().getPort() + "/v2/data.xml");
	}

	private String answer(InputStream body) throws Exception {
		Element query = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body)
				.getDocumentElement().getElementsByTagName("QUERY").item(0);
		Element filter = (Element) query.getElementsByTagName("FILTER").item(0);
		List<Announcement> found = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (LocalDate day = today.minusDays(1); !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
			for (String[] line : timetable) {
				Announcement announcement = new Announcement(line, day);
				if (matchesAll(filter, announcement)) {
					found.add(announcement);
				}
			}
		}
		found.sort(Comparator.comparing(announcement -> announcement.advertised));
		StringBuilder xml = new StringBuilder("<RESPONSE><RESULT>");
		for (Announcement announcement : found) {
			xml.append("<TrainAnnouncement>");
			announcement.fields.forEach((name, value) -> element(xml, name, value));
			for (String toLocation : announcement.toLocations) {
				element(xml, "ToLocation", toLocation);
			}
			xml.append("</TrainAnnouncement>");
		}
		return xml.append("</RESULT></RESPONSE>").toString();
	}

	/** Whether the announcement passes every condition in the element. */
	private static boolean matchesAll(Element parent, Announcement announcement) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && !matches((Element) node, announcement)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(Element condition, Announcement announcement) {
		String op = condition.getTagName();
		if (op.equals("AND")) {
			return matchesAll(condition, announcement);
		}
		String name = condition.getAttribute("name");
		String value = condition.getAttribute("value");
		int order = name.equals(ADVERTISED) ? announcement.advertised.compareTo(time(value))
				: String.valueOf(announcement.fields.get(name)).compareTo(value);
		switch (op) {
		case "EQ":
			return order == 0;
		case "GTE":
			return order >= 0;
		case "LT":
			return order < 0;
		default:
			throw new IllegalArgumentException(op);
		}
	}

	/** A literal time, $now or $dateadd([d.]hh:mm:ss). */
	private static LocalDateTime time(String value) {
		if (value.equals("$now")) {
			return LocalDateTime.now();
		}
		if (value.startsWith("$dateadd(") && value.endsWith(")")) {
			String span = value.substring(9, value.length() - 1);
			String[] dayAndTime = span.split("\\.");
			String[] hms = dayAndTime[dayAndTime.length - 1].split(":");
			Duration duration = Duration.ofDays(dayAndTime.length > 1 ? Long.parseLong(dayAndTime[0]) : 0)
					.plusHours(Long.parseLong(hms[0])).plusMinutes(Long.parseLong(hms[1])).plusSeconds(Long.parseLong(hms[2]));
			return LocalDateTime.now().plus(duration);
		}
		return LocalDateTime.parse(value);
	}

	private static String format(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
	}
}
