// Stand-in for the game's RenderType (not served by any registry): named render layers with a vertex
// format and draw mode; the same name always gives the same instance. GL state setup is a no-op.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final VertexFormat BLOCK = new VertexFormat(32);
    private static final VertexFormat ENTITY = new VertexFormat(36);
    private static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    private static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(20);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final boolean sortOnUpload;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, boolean sortOnUpload) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.sortOnUpload = sortOnUpload;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode, boolean sort) {
        return TYPES.computeIfAbsent(name, n -> new RenderType(n, format, mode, sort));
    }

    public static RenderType solid() {
        return of("solid", BLOCK, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType cutoutMipped() {
        return of("cutout_mipped", BLOCK, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType cutout() {
        return of("cutout", BLOCK, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType translucent() {
        return of("translucent", BLOCK, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType tripwire() {
        return of("tripwire", BLOCK, VertexFormat.Mode.QUADS, true);
    }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(solid(), cutoutMipped(), cutout(), translucent(), tripwire());
    }

    public static RenderType lines() {
        return of("lines", POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, false);
    }

    public static RenderType debugQuads() {
        return of("debug_quads", POSITION_COLOR, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout[" + texture + "]", ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull[" + texture + "]", ENTITY, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return of("item_entity_translucent_cull[" + texture + "]", ENTITY, VertexFormat.Mode.QUADS, true);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /**
     * Sets no GL state in this stub, unlike the game's, which applies the layer's shader, textures
     * and blending before drawing.
     */
    public void setupRenderState() {
    }

    /**
     * Restores nothing here, where the game undoes the states set up for the layer.
     */
    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
