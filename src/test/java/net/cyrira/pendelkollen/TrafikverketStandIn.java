package net.cyrira.pendelkollen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;

import trafikverket.TrafikverketServer;

/**
 * Runs the Trafikverket stand-in on the shipped timetable for one test and points Train at it.
 */
public class TrafikverketStandIn extends ExternalResource {

	private HttpServer server;

	@Override
	protected void before() throws Throwable {
		server = TrafikverketServer.start(0, Paths.get("stubs/trafikverket/timetable.txt"));
		System.setProperty("trafikverket.url", "http://localhost:" + server.getAddress().getPort() + "/v2/data.xml");
	}

	@Override
	protected void after() {
		server.stop(0);
		System.clearProperty("trafikverket.url");
	}

	/**
	 * Runs the main looper until the probe gives a value, while an AsyncTask works in the
	 * background.
	 */
	public static <T> T await(Supplier<T> probe) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
