package com.alsalor.sablecleanup.client.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alsalor.sablecleanup.SableCleanupTools;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * Reads ui faces out of item models: the faces textured {@code #ui} on elements that aren't rotated.
 */
public final class RemoteModel {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "sablecleanup", "models/item/remote.json");

    /**
     * A single ui face: its center, the directions right, up and out of it, and its width and height,
     * all in model units.
     */
    public record Face(Vector3f center, Vector3f right, Vector3f up, Vector3f normal, float width, float height) {
    }

    /** The largest ui face of the remote's model, or null if it has none. */
    static Face ui;
    /** The other ui faces that face the same way as the main one and sit in front of it. */
    static List<Face> raised = List.of();
    /** The model's first-person right-hand display transform, or null if it has none. */
    static float[] heldDisplay;

    private RemoteModel() {
    }

    /**
     * Returns the largest #ui face on an unrotated element of the model or its first parent with
     * elements. Any read or parse error is logged and gives null.
     */
    public static Face uiFace(ResourceManager resources, ResourceLocation file) {
        try {
            JsonObject json = elements(resources, file, 0);
            if (json == null) {
                return null;
            }
            Face best = null;
            for (JsonElement el : json.getAsJsonArray("elements")) {
                JsonObject element = el.getAsJsonObject();
                if (!element.has("faces") || !unrotated(element)) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                    JsonObject f = face.getValue().getAsJsonObject();
                    if (f.has("texture") && f.get("texture").getAsString().equals("#ui")) {
                        Face candidate = face(face.getKey(), vec(element.getAsJsonArray("from")),
                                vec(element.getAsJsonArray("to")));
                        // Keep the largest.
                        if (best == null || candidate.width() * candidate.height() > best.width() * best.height()) {
                            best = candidate;
                        }
                    }
                }
            }
            return best;
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("Couldn't read the ui face of {}", file, e);
            return null;
        }
    }

    static void reload(ResourceManager resources) {
        // Cleared first, so a model without a ui face leaves none of the last one behind.
        ui = null;
        raised = List.of();
        heldDisplay = null;
        try {
            JsonObject json = elements(resources, MODEL, 0);
            if (json == null) {
                return;
            }
            // Display is read from the model that holds the elements, not from the child that
            // named it as parent.
            heldDisplay = display(json);
            List<Face> all = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("elements")) {
                JsonObject element = el.getAsJsonObject();
                if (!element.has("faces") || !unrotated(element)) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                    JsonObject f = face.getValue().getAsJsonObject();
                    if (f.has("texture") && f.get("texture").getAsString().equals("#ui")) {
                        all.add(face(face.getKey(), vec(element.getAsJsonArray("from")),
                                vec(element.getAsJsonArray("to"))));
                    }
                }
            }
            // The biggest face is the main one; faces in front of it, facing the same way, are raised.
            Face main = null;
            for (Face f : all) {
                if (main == null || f.width() * f.height() > main.width() * main.height()) {
                    main = f;
                }
            }
            if (main == null) {
                return;
            }
            List<Face> up = new ArrayList<>();
            for (Face f : all) {
                // Same facing within 1e-4, and the center sits more than 0.001 units out along the
                // main normal; coplanar faces are not counted as raised.
                if (f != main && f.normal().equals(main.normal(), 1.0e-4f)
                        && new Vector3f(f.center()).sub(main.center()).dot(main.normal()) > 0.001f) {
                    up.add(f);
                }
            }
            // Assigned only after everything parsed, so a failure partway leaves the cleared
            // state.
            ui = main;
            raised = List.copyOf(up);
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("Couldn't read the remote's model for its ui face", e);
        }
    }

    /** The first model with elements, following the parents of the given one. */
    private static JsonObject elements(ResourceManager resources, ResourceLocation file, int depth) throws IOException {
        // Parent chains longer than six steps give up with null, which also stops cycles.
        if (depth > 6) {
            return null;
        }
        JsonObject json;
        try (Reader r = resources.openAsReader(file)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        if (json.has("elements")) {
            return json;
        }
        String parent = json.has("parent") ? json.get("parent").getAsString() : null;
        // A "parent" inside a "base" object is used only when there is no top-level one.
        if (parent == null && json.has("base") && json.getAsJsonObject("base").has("parent")) {
            parent = json.getAsJsonObject("base").get("parent").getAsString();
        }
        // builtin parents have no model file to read, so the search stops there.
        if (parent == null || parent.startsWith("builtin/")) {
            return null;
        }
        ResourceLocation loc = ResourceLocation.parse(parent);
        // A parent such as "minecraft:item/generated" resolves to
        // "minecraft:models/item/generated.json".
        return elements(resources, loc.withPath("models/" + loc.getPath() + ".json"), depth + 1);
    }

    /**
     * The first-person right-hand display transform, as {@code [rx, ry, rz, tx, ty, tz, scale]}, or
     * null if the model has none.
     */
    private static float[] display(JsonObject model) {
        if (!model.has("display") || !model.getAsJsonObject("display").has("firstperson_righthand")) {
            return null;
        }
        JsonObject d = model.getAsJsonObject("display").getAsJsonObject("firstperson_righthand");
        float[] out = {0, 0, 0, 0, 0, 0, 1};
        // Missing rotation or translation leaves zeros in place. Only the first scale component is
        // read, and it defaults to 1.
        for (int i = 0; i < 3; i++) {
            if (d.has("rotation")) {
                out[i] = d.getAsJsonArray("rotation").get(i).getAsFloat();
            }
            if (d.has("translation")) {
                out[3 + i] = d.getAsJsonArray("translation").get(i).getAsFloat();
            }
        }
        if (d.has("scale")) {
            out[6] = d.getAsJsonArray("scale").get(0).getAsFloat();
        }
        return out;
    }

    /** Whether the element has no rotation, or one of zero degrees. */
    private static boolean unrotated(JsonObject element) {
        // Only the angle is checked, so a rotation with a zero angle counts as unrotated whatever
        // its axis.
        return !element.has("rotation") || element.getAsJsonObject("rotation").get("angle").getAsFloat() == 0;
    }

    private static Vector3f vec(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    private static Face face(String side, Vector3f from, Vector3f to) {
        Vector3f mid = new Vector3f(from).add(to).mul(0.5f);
        // absolute() allows from and to to be given in either order.
        Vector3f size = new Vector3f(to).sub(from).absolute();
        Vector3f center = new Vector3f(mid), normal, up;
        switch (side) {
            case "north" -> {
                normal = new Vector3f(0, 0, -1);
                up = new Vector3f(0, 1, 0);
                // The center is moved onto the face's plane: the min or max along the normal axis,
                // depending on its sign.
                center.z = Math.min(from.z, to.z);
            }
            case "south" -> {
                normal = new Vector3f(0, 0, 1);
                up = new Vector3f(0, 1, 0);
                center.z = Math.max(from.z, to.z);
            }
            case "east" -> {
                normal = new Vector3f(1, 0, 0);
                up = new Vector3f(0, 1, 0);
                center.x = Math.max(from.x, to.x);
            }
            case "west" -> {
                normal = new Vector3f(-1, 0, 0);
                up = new Vector3f(0, 1, 0);
                center.x = Math.min(from.x, to.x);
            }
            case "up" -> {
                normal = new Vector3f(0, 1, 0);
                up = new Vector3f(0, 0, -1);
                center.y = Math.max(from.y, to.y);
            }
            // Any side name other than the five above is taken as down.
            default -> {
                normal = new Vector3f(0, -1, 0);
                up = new Vector3f(0, 0, 1);
                center.y = Math.min(from.y, to.y);
            }
        }
        // right = up × normal. For south, (0,1,0)×(0,0,1) gives (1,0,0).
        Vector3f right = new Vector3f(up).cross(normal);
        // The axis vectors are unit and axis-aligned, so this picks the element's size along
        // right; up is handled the same way for the height.
        float width = Math.abs(right.x) * size.x + Math.abs(right.y) * size.y + Math.abs(right.z) * size.z;
        float height = Math.abs(up.x) * size.x + Math.abs(up.y) * size.y + Math.abs(up.z) * size.z;
        return new Face(center, right, up, normal, width, height);
    }
}
