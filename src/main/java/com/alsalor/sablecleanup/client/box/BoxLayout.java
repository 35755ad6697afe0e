package com.alsalor.sablecleanup.client.box;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alsalor.sablecleanup.SableCleanupTools;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * The parsed B.O.X. layout, loaded from {@code assets/sablecleanup/box/<name>.json}.
 *
 * <p>A thin read-only model: the root's {@code w} / {@code h} (960x540 when absent) plus its
 * {@code elements}, each wrapped as a {@link BoxElement}.
 *
 * <p>Coordinates are root-canvas space; the element's absolute on-screen position adds the root origin
 * set by {@link #place}, which centers the layout on the screen.
 */
public final class BoxLayout {

	public final int w;
	public final int h;

	/** The root origin, set by {@link #place} so elements render absolute. */
	int ox;
	int oy;

	private final List<BoxElement> elements = new ArrayList<>();

	private BoxLayout(JsonObject root) {
		// getAsInt throws on a non-numeric w or h, unlike BoxElement's lenient readers.
		this.w = root.has("w") ? root.get("w").getAsInt() : 960;
		this.h = root.has("h") ? root.get("h").getAsInt() : 540;
		if (root.has("elements")) {
			for (JsonElement el : root.getAsJsonArray("elements"))
				elements.add(new BoxElement(this, el.getAsJsonObject()));
		}
	}

	/**
	 * Loads {@code assets/sablecleanup/box/<name>.json}.
	 *
	 * <p>If a live draft for {@code name} exists (see {@link #liveFile}), that file is read instead of
	 * the built-in resource; if it can't be read, the built-in resource is used.
	 */
	public static BoxLayout load(String name) {
		ResourceLocation loc = location(name);
		// tryBuild returns null for names with characters not allowed in a resource path.
		if (loc == null) throw new IllegalArgumentException("Bad B.O.X. layout name " + name);
		Path live = liveFile(name);
		if (live != null) {
			// Any read or parse failure in the draft falls through to the built-in resource below.
			try (Reader r = Files.newBufferedReader(live)) {
				return new BoxLayout(JsonParser.parseReader(r).getAsJsonObject());
			} catch (Exception ex) {
				//malformed draft: keep the menu usable with the shipped layout
				SableCleanupTools.LOGGER.warn("Can't read live layout {}, using the built-in one", live, ex);
			}
		}
		try (Reader r = Minecraft.getInstance().getResourceManager().openAsReader(loc)) {
			return new BoxLayout(JsonParser.parseReader(r).getAsJsonObject());
		} catch (Exception ex) {
			// Without a readable built-in layout there is nothing to show, so this failure is
			// thrown.
			throw new IllegalArgumentException("Can't read B.O.X. layout " + loc, ex);
		}
	}

	/**
	 * The draft {@code <dir>/<name>-proposed-960.json} to preview, where {@code dir} is the system property
	 * {@code sablecleanup.boxDir}; null when the property is unset, the layout isn't listed, or the file
	 * is missing.
	 */
	public static Path liveFile(String name) {
		String dir = System.getProperty("sablecleanup.boxDir");
		if (dir == null || dir.isBlank()) return null;
		//only the layouts listed in sablecleanup.boxLive preview (remote and remote_hud by default)
		if (!List.of(System.getProperty("sablecleanup.boxLive", "remote,remote_hud").split(","))
				.contains(name)) {
			return null;
		}
		Path file = Path.of(dir).resolve(name + "-proposed-960.json");
		return Files.isRegularFile(file) ? file : null;
	}

	/** The draft's mtime, 0 when there is none or it can't be read. */
	public static long liveStamp(String name) {
		Path file = liveFile(name);
		try {
			// Callers can compare stamps to detect a changed draft; 0 means there is no draft.
			return file == null ? 0 : Files.getLastModifiedTime(file).toMillis();
		} catch (IOException e) {
			return 0;
		}
	}

	/** The {@code sablecleanup:box/<name>.json} resource path for a layout by its short name. */
	private static ResourceLocation location(String name) {
		return ResourceLocation.tryBuild("sablecleanup", "box/" + name + ".json");
	}

	/** Places the root origin for the current screen size, centering the layout. */
	public void place(int screenW, int screenH) {
		// Integer division rounds odd slack toward zero; a screen smaller than the layout gives a
		// negative origin.
		ox = (screenW - w) / 2;
		oy = (screenH - h) / 2;
	}

	/** Absolute origin of the root canvas. */
	public int originX() {
		return ox;
	}

	public int originY() {
		return oy;
	}

	/** Returns the element with {@code id}, or null. */
	public BoxElement get(String id) {
		// Linear scan; with duplicate ids the first in layout order wins.
		for (BoxElement e : elements) if (e.id().equals(id)) return e;
		return null;
	}

	/** All elements, in layout order. */
	public List<BoxElement> elements() {
		return Collections.unmodifiableList(elements);
	}
}
