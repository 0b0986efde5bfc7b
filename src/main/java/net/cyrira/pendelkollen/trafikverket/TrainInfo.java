package net.cyrira.pendelkollen.trafikverket;

/**
 * What Train.getInfo found of one train; it is not found when it holds no announcement.
 */
public class TrainInfo {

	private TrafikLabParser.Trafiklage trafiklage;

	public TrainInfo(TrafikLabParser.Trafiklage trafiklage) {
		this.trafiklage = trafiklage;
	}

	public boolean isFound() {
		return trafiklage != null;
	}

	public boolean isCancelled() {
		return trafiklage.getInstalldAvgang();
	}

	/**
	 * The estimated departure as "HH:mm", or null when the announcement has none.
	 */
	public String getCalculatedDeparture() {
		return trafiklage.getBeraknadTidpunktAvgang();
	}
}
