/*
 * Holds a station's name and signature plus a validity flag that defaults to false; ordering and
 * toString use only the name.
 */
package net.cyrira.pendelkollen;

public class Station implements Comparable<Station> {
	private boolean valid = false;
	private String name;
	private String signature;
	public Station(String name, String signature) {
		super();
		this.name = name;
		this.signature = signature;
	}
	public Station(String name, String signature, boolean valid) {
		super();
		this.name = name;
		this.signature = signature;
		this.valid = valid;
	}

	public String getName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(Station another) {
		// Case-sensitive name comparison; signature and validity are ignored, so a Station built
		// from a name alone can be a search key.
		return name.compareTo(another.name);
	}

}
