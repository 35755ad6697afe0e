// Stand-in for the game's tag loading (not served by any registry): tag files read from data/<ns>/tags/<kind>/ on the classpath.
package net.minecraft.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class TagFiles {
    private static final Map<String, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    private TagFiles() {
    }

    /** Whether {@code id} is listed in the tag; kind is the folder, e.g. "block" or "entity_type". */
    public static boolean contains(String kind, ResourceLocation tag, ResourceLocation id) {
        return id != null && members(kind, tag, new HashSet<>()).contains(id);
    }

    /** Every id in the tag: all files of that name are merged and "#ns:other" entries expanded. */
    private static Set<ResourceLocation> members(String kind, ResourceLocation tag, Set<ResourceLocation> visiting) {
        String key = kind + " " + tag;
        Set<ResourceLocation> known = LOADED.get(key);
        if (known != null) return known;
        Set<ResourceLocation> out = new HashSet<>();
        if (!visiting.add(tag)) return out;
        String path = "data/" + tag.getNamespace() + "/tags/" + kind + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> files = TagFiles.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (id.startsWith("#")) out.addAll(members(kind, ResourceLocation.parse(id.substring(1)), visiting));
                        else out.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Couldn't read tag " + path, e);
        }
        LOADED.put(key, out);
        return out;
    }
}
