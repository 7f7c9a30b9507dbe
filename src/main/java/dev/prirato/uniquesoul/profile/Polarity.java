package dev.prirato.uniquesoul.profile;

/**
 * The four signed tendencies, each in [-1, +1]: tanh of the log-odds of its
 * positive side against its negative side.
 */
public enum Polarity {
	TEMPO("tempo"),
	RISK("risk"),
	DISTANCE("distance"),
	COMMUNITY("community");

	public static final int COUNT = values().length;

	private final String id;

	Polarity(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public static Polarity byId(String id) {
		for (Polarity polarity : values()) {
			if (polarity.id.equals(id))
				return polarity;
		}
		throw new IllegalArgumentException("Unknown polarity: " + id);
	}
}
