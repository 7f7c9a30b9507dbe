package dev.prirato.uniquesoul.profile;

/**
 * The nine elements. The order is persisted: traces and element shares are
 * indexed by ordinal. Colours are RGB without alpha.
 */
public enum Element {
	FLAME("flame", 0xFF8A2A),
	FROST("frost", 0x9FE6FF),
	FLOW("flow", 0x3D8BFF),
	STONE("stone", 0x8C8A93),
	WIND("wind", 0xF3EBC7),
	SPARK("spark", 0xF8D769),
	SPROUT("sprout", 0x7BD148),
	ECHO("echo", 0xD8C2EC),
	VOID("void", 0x9F6CD0);

	public static final int COUNT = values().length;

	private final String id;
	private final int color;

	Element(String id, int color) {
		this.id = id;
		this.color = color;
	}

	public String id() {
		return id;
	}

	public int color() {
		return color;
	}

	public static Element byId(String id) {
		for (Element element : values()) {
			if (element.id.equals(id))
				return element;
		}
		throw new IllegalArgumentException("Unknown element: " + id);
	}
}
