package com.alsalor.sablecleanup.client.box;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * One positioned child of a B.O.X. layout — a thin read-only view over its JSON object.
 *
 * <p>The geometry ({@code x}, {@code y}, {@code w}, {@code h}), {@code id}, and {@code type} are shared
 * by every element. Everything else is a paint/field concern the element interprets for its own widget —
 * read it through the typed accessors below so a missing or malformed key degrades gracefully instead
 * of throwing.
 */
public final class BoxElement {

	/** The element's raw JSON, exposed for keys no accessor covers. */
	public final JsonObject json;

	/** The layout this element is positioned against, for its root-space origin. */
	private final BoxLayout layout;

	BoxElement(BoxLayout layout, JsonObject json) {
		this.layout = layout;
		this.json = json;
	}

	/** The element's id within its layout. */
	public String id() {
		return str("id");
	}

	/** The widget type. */
	public String type() {
		return str("type");
	}

	// === geometry =============================================================================

	/** Absolute x: the root origin plus the element's own {@code x}. */
	public int x() {
		// The origin is read on every call, so x and y follow the latest BoxLayout.place without
		// rebuilding the element.
		return layout.originX() + (int) num("x", 0);
	}

	/** Absolute y: the root origin plus the element's own {@code y}. */
	public int y() {
		return layout.originY() + (int) num("y", 0);
	}

	/** The element's {@code w}, in units. */
	public int w() {
		// Size has no origin: w and h are extents, not positions. Casting truncates, so 12.9 reads
		// as 12.
		return (int) num("w", 0);
	}

	/** The element's {@code h}, in units. */
	public int h() {
		return (int) num("h", 0);
	}

	/** True when a screen point falls inside this element's rect. */
	public boolean contains(double mx, double my) {
		return mx >= x() && mx < x() + w() && my >= y() && my < y() + h();
	}

	// === paint / field JSON, read through the lenient coercion ================================

	/** A key as a string ({@code ""} when absent or null; non-primitives as their JSON text). */
	public String str(String key) {
		JsonElement v = json.get(key);
		// Primitives use their string form, so 5 and "5" read alike; arrays and objects come back
		// as JSON text.
		return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
	}

	/** A numeric key, tolerating a string payload; {@code def} when absent or not a number. */
	public double num(String key, double def) {
		// Trim lets " 12 " parse; blank or missing text gives def rather than throwing.
		String s = str(key).trim();
		if (s.isEmpty()) return def;
		try {
			double d = Double.parseDouble(s);
			// Infinity is not filtered and is returned as is.
			return Double.isNaN(d) ? def : d; //a stray NaN would leak into color alpha and math
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** A boolean key: a JSON boolean, else a nonzero/nonempty value reads true. */
	public boolean bool(String key) {
		JsonElement v = json.get(key);
		if (v instanceof JsonPrimitive p) {
			if (p.isBoolean()) return p.getAsBoolean();
			if (p.isNumber()) return p.getAsDouble() != 0;
			// Any non-empty string, including "false" or "0", reads true; arrays, objects and JSON
			// null read false.
			return !p.getAsString().isEmpty();
		}
		return false;
	}

	// === the common keys every element may carry ==============================================

	/** The leading text. */
	public String label() {
		return str("label");
	}

	/** The hover tooltip. */
	public String tip() {
		return str("tip");
	}

	/** The skin to draw with; empty when absent. */
	public String skin() {
		return str("skin");
	}

	/** The dropdown rows, newline-joined in the JSON ({@code "rows": "First\nSecond"}). */
	public List<String> rows() {
		return lines(str("rows"));
	}

	// === shared meanings, so every widget reads size and color the same way ======================

	/**
	 * The text scale from {@code textSize}; 1 when absent or zero.
	 */
	public float ts() {
		double t = num("textSize", 0);
		// Example: textSize 0 or absent gives 1; 1.5 is kept; negative values pass through.
		return t == 0 ? 1f : (float) t;
	}

	/**
	 * The line height: {@code ui} scaled by {@link #ts} and rounded, plus whole {@code lineGap} units.
	 */
	public int lh(int ui) {
		// Example: ui 9, textSize 1.5, lineGap 2.7: round(13.5) is 14, plus 2, giving 16.
		return Math.round(ui * ts()) + (int) num("lineGap", 0);
	}

	/** The {@code color} key as parsed by {@link BoxDraw#hex}, or {@code def}. */
	public int color(int def) {
		return BoxDraw.hex(str("color"), def);
	}

	/** Splits a newline-joined text field into its non-empty lines. */
	static List<String> lines(String s) {
		List<String> out = new ArrayList<>();
		// The -1 limit keeps trailing empty pieces, but they are dropped by the emptiness check
		// anyway; "\r" is not stripped.
		for (String l : s.split("\n", -1)) if (!l.isEmpty()) out.add(l);
		return out;
	}

	@Override
	public String toString() {
		return type() + "#" + id();
	}
}
