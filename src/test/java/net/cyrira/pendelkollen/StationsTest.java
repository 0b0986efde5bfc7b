/*
 * Binary search must find each station by a key holding only its name, so STATIONS must stay
 * sorted in Station's order.
 */
package net.cyrira.pendelkollen;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StationsTest {

	@Test
	public void everyListedStationIsFoundByItsName() {
		for (Station station : Stations.STATIONS) {
			assertTrue(station.getName(),
					Arrays.binarySearch(Stations.STATIONS, new Station(station.getName(), "")) >= 0);
		}
	}
}
