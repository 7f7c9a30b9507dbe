/*
 * Lists eight profile axes, each with a string id that byId resolves back to its constant.
 */
package dev.prirato.uniquesoul.profile;

public enum Axis {
	PATH("path"),
	ONSLAUGHT("onslaught"),
	ENDURANCE("endurance"),
	CREATION("creation"),
	DEPTHS("depths"),
	MECHANISM("mechanism"),
	BOND("bond"),
	MYSTERY("mystery");

	public static final int COUNT = values().length;

	private final String id;

	Axis(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public static Axis byId(String id) {
		for (Axis axis : values()) {
			if (axis.id.equals(id))
				return axis;
		}
		// A null or unmatched id reaches here and throws instead of returning null.
		throw new IllegalArgumentException("Unknown axis: " + id);
	}
}
