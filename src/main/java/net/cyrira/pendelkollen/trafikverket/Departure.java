/*
 * A Trafiklage entry whose toString gives the announced time as HH:mm, then "->" and the
 * destination. This is the text an ArrayAdapter shows for each departure.
 */
package net.cyrira.pendelkollen.trafikverket;

public class Departure extends TrafikLabParser.Trafiklage {

	public Departure(String installdAvgang, String annonseradTidpunktAvgang, String beraknadTidpunktAvgang, String toStation, String trainId) {
		super(installdAvgang, annonseradTidpunktAvgang,
				beraknadTidpunktAvgang, toStation, trainId);
	}
	/**
	 * Copies all five raw fields from an entry that has already been parsed.
	 */
	public Departure(TrafikLabParser.Trafiklage trafiklage) {
		super(trafiklage.installdAvgang, trafiklage.annonseradTidpunktAvgang,
				trafiklage.beraknadTidpunktAvgang, trafiklage.toStation,
				trafiklage.trainId);
	}
	@Override
	public String toString() {

		return this.getAnnouncedDepartureTime() + "->" + this.getToStation();
	}
}
