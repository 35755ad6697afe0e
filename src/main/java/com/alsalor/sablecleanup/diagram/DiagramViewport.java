package com.alsalor.sablecleanup.diagram;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * A small interactive 3D view baked from a diagram schematic. The blocks are tessellated once per
 * render layer (solid, cutout, translucent, ...) and uploaded to vertex buffers, so each frame is just a
 * handful of draw calls and the camera can be dragged freely without re-tessellating anything.
 */
public final class DiagramViewport implements AutoCloseable {

    /**
     * One part's baked meshes, one vertex buffer per render layer, plus the pose the part is shown at.
     * The part's model-view glides between the previous and the newly sampled pose.
     */
    private static final class PartMesh {
        final Map<RenderType, VertexBuffer> meshes = new LinkedHashMap<>();
        /** Mesh → sort state, for the see-through (translucent) layers — re-sorted as the camera moves. */
        final Map<VertexBuffer, MeshData.SortState> sortStates = new HashMap<>();
        /** The eye position the sorts were last done for (re-sort once it has moved). */
        final Vector3f lastSortEye = new Vector3f(Float.NaN);
        /** When the last re-sort started (throttle). */
        long lastSortMs;
        final Matrix4f view = new Matrix4f();
        private final Vector3f lerpT = new Vector3f();
        private final Quaternionf lerpQ = new Quaternionf();
        /** Pose A / pose B to ease between — equal for a static part. */
        final Vector3f fromT = new Vector3f(), toT = new Vector3f();
        final Quaternionf fromQ = new Quaternionf(), toQ = new Quaternionf();
        long startMs, durationMs = 1;
        String cacheKey;
        /** Vertex bytes uploaded for this mesh — the figure the cache debits its budget by. */
        long bytes;

        void place(Vector3f t, Quaternionf q) {
            fromT.set(t);
            toT.set(t);
            fromQ.set(q);
            toQ.set(q);
        }

        /** Ease from the pose currently on screen to the newly sampled one over a fresh pose window —
         * re-basing from the displayed interpolation so samples arriving mid-glide never pop. */
        void glideTo(Vector3f t, Quaternionf q, long now, long duration) {
            float a = alpha(now);
            fromT.lerp(toT, a);
            fromQ.slerp(toQ, a);
            toT.set(t);
            toQ.set(q);
            startMs = now;
            durationMs = duration;
        }

        float alpha(long now) {
            return Math.min(1f, Math.max(0f, (now - startMs) / (float) durationMs));
        }

        Matrix4f updateView(Matrix4f modelView, long now) {
            float a = alpha(now);
            return view.set(modelView)
                    .translate(lerpT.set(fromT).lerp(toT, a))
                    .rotate(lerpQ.set(fromQ).slerp(toQ, a));
        }

        void close() {
            meshes.values().forEach(VertexBuffer::close);
            meshes.clear();
            sortStates.clear();
        }
    }

    /**
     * Tessellated meshes, held across viewport lifetimes so a reopened view need not bake them again.
     * Keyed by part key + content hash. The budget is on vertex-buffer bytes; least-recently-used
     * meshes are evicted and simply re-bake on their next appearance. Render-thread only, like
     * everything else GL.
     */
    private static final class MeshCache {
        /**
         * 128 MiB (128 × 2^20 bytes) of uploaded vertex data; only the bytes counted in
         * PartMesh.bytes are charged against it.
         */
        private static final long BUDGET_BYTES = 128L << 20;
        /**
         * Access-ordered LinkedHashMap, so iteration starts at the least recently put or taken
         * mesh and eviction walks from there.
         */
        private static final Map<String, PartMesh> MESHES = new LinkedHashMap<>(16, 0.75f, true);
        private static long bytes;

        /** A cached mesh, removed from the cache — ownership passes to a viewport. */
        static PartMesh take(String key) {
            // Removing rather than reading means a taken mesh is owned by exactly one viewport and
            // cannot be closed by an eviction while on screen.
            PartMesh mesh = MESHES.remove(key);
            if (mesh != null) {
                bytes -= mesh.bytes;
            }
            return mesh;
        }

        /** A viewport's mesh, ownership returning to the cache (oldest evicted to fit the budget). */
        static void offer(PartMesh mesh) {
            // A mesh with no key or no layers is never stored, so the cache only ever holds meshes
            // it can hand out again.
            if (mesh.cacheKey == null || mesh.meshes.isEmpty()) {
                mesh.close(); // Uncacheable — dropping is the only option left.
                return;
            }
            PartMesh replaced = MESHES.put(mesh.cacheKey, mesh);
            if (replaced != null) {
                bytes -= replaced.bytes;
                // Putting the same mesh object back under its own key must not close it; only a
                // distinct older mesh is released.
                if (replaced != mesh) {
                    replaced.close(); // Another mesh under the same key — keep only the newer.
                }
            }
            // The budget is charged after any replaced mesh is refunded, so re-offering under one
            // key never double counts.
            bytes += mesh.bytes;
            Iterator<PartMesh> eldest = MESHES.values().iterator();
            // The newly offered mesh is last in order, so it is evicted only if it alone exceeds
            // the budget after everything older is gone.
            while (bytes > BUDGET_BYTES && eldest.hasNext()) {
                PartMesh evicted = eldest.next();
                eldest.remove();
                bytes -= evicted.bytes;
                evicted.close();
            }
        }

        static void clear() {
            MESHES.values().forEach(PartMesh::close);
            MESHES.clear();
            bytes = 0;
        }
    }

    /** Frees every cached mesh. */
    public static void clearMeshCache() {
        MeshCache.clear();
    }

    /** Keep the meshes for this view, but close them instead of caching them when it closes — and
     * forget the cached copies now, so the next bake re-tessellates instead of re-taking them. */
    public void dropCache() {
        // Clearing the keys makes close() hand these meshes to offer() uncached, which closes them
        // instead of storing them.
        parts.values().forEach(mesh -> mesh.cacheKey = null);
        MeshCache.clear();
    }

    private final Map<String, PartMesh> parts = new LinkedHashMap<>();
    /** Every layer any part drew — the draw list, ordered by {@link #drawOrder}. */
    private final List<RenderType> layerOrder = new ArrayList<>();
    /** The sort path's scratch index buffer, held across re-sorts (closed with the viewport). */
    private ByteBufferBuilder sortBuffer;
    /** Flat red wireframe boxes marking the positions the player no longer has blocks for. */
    private VertexBuffer missingBoxMesh;
    /** The rope strands, baked into one mesh. */
    private VertexBuffer ropeMesh;
    /** The rope mesh's render type — model-rendered when Simulated's rope model could be loaded, flat
     * debug quads otherwise. */
    private RenderType ropeType = RenderType.debugQuads();

    /** Offscreen color target the 3D capture renders into, recreated when the requested size changes
     * and reused otherwise (freed with the viewport). */
    private TextureTarget captureTarget;

    /** When the previous pose sampling ran — the elapsed gap paces the next glide. */
    private long lastSampleMs;

    // Orbit camera — only these small values change as you drag; the meshes never rebuild.
    private final Vector3f bakeCenter = new Vector3f();
    private float panX, panY;
    private float baseRadius = 4f;
    private float radius = 4f;
    private float yaw;
    private float pitch = 20f;

    public void bake(List<StructureTemplate.StructureBlockInfo> blocks, Vec3i size) {
        bake(blocks, size, List.of());
    }

    public void bake(List<StructureTemplate.StructureBlockInfo> blocks, Vec3i size, List<BlockPos> missingPositions) {
        bake(List.of(new Part(null, blocks, size, new Matrix4f())), missingPositions);
    }

    /**
     * One part to bake. A keyed part keeps its displayed glide across a re-bake with the same key.
     * With a keyed part and a non-zero {@link #contentHash} (0 skips the cache), the mesh is reused
     * across viewport lifetimes.
     */
    public record Part(String key, List<StructureTemplate.StructureBlockInfo> blocks, Vec3i size,
                       Matrix4f transform, int contentHash) {
        public Part(String key, List<StructureTemplate.StructureBlockInfo> blocks, Vec3i size, Matrix4f transform) {
            this(key, blocks, size, transform, 0);
        }
    }

    /** A part's sampled pose: translation plus rotation. */
    public record Pose(String key, Vector3f translation, Quaternionf rotation) {}

    public void bake(List<Part> parts, List<BlockPos> missingPositions) {
        bake(parts, missingPositions, List.of(), false);
    }

    /**
     * Bakes the parts (re-baking replaces what was there). With {@code keepCamera} the camera frame is
     * kept too — otherwise the orbit reframes to what was just baked. Keyed parts carry their display
     * glide across the re-bake, so mid-glide parts never teleport.
     */
    public void bake(List<Part> parts, List<BlockPos> missingPositions, List<List<Vector3f>> ropes,
                     boolean keepCamera) {
        Vector3f keptCenter = new Vector3f(bakeCenter);
        // The copy is taken before close(), which offers every current mesh back to the cache and
        // empties this.parts; the copy still lets a kept-camera re-bake read the old glide state
        // by key.
        Map<String, PartMesh> previous = new HashMap<>(this.parts); // close() empties this.parts.
        close();
        // With no blocks at all nothing is framed or baked; the viewport stays empty and hasMesh()
        // reports false.
        if (parts.stream().mapToInt(p -> p.blocks().size()).sum() == 0) {
            return;
        }

        // Overall bounds of every part's transformed box, to frame the camera.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Part part : parts) {
            // The eight corners come from the three low bits of i: bit 0 picks x, bit 1 y, bit 2
            // z, e.g. i = 5 gives (sizeX, 0, sizeZ).
            for (int i = 0; i < 8; i++) {
                Vector3f p = part.transform.transformPosition(new Vector3f(
                        (i & 1) * part.size.getX(), ((i >> 1) & 1) * part.size.getY(), ((i >> 2) & 1) * part.size.getZ()));
                min.min(p);
                max.max(p);
            }
        }
        Vector3f extent = new Vector3f(max).sub(min);
        if (!keepCamera) {
            // Framing radius grows with the largest extent, e.g. a 10×4×6 bounds gives 10 × 0.8 +
            // 1 = 9.
            baseRadius = Math.max(extent.x, Math.max(extent.y, extent.z)) * 0.8f + 1f;
            radius = baseRadius;
            panX = 0;
            panY = 0;
        }
        // A kept camera keeps its old orbit centre, so a re-bake whose bounds shifted does not
        // jump the view.
        bakeCenter.set(keepCamera ? keptCenter : new Vector3f(min).add(max).mul(0.5f));

        // Must exist before bakePart runs, since translucent layers are pre-sorted into it during
        // the bake.
        sortBuffer = new ByteBufferBuilder(4096);
        FlywheelBackendOverride.runWithBackendOff(() -> {
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                // Unkeyed parts are named by their list index, so two unkeyed parts never collide
                // in the map but also never carry a glide across re-bakes.
                String key = part.key() != null ? part.key() : "#" + i;
                // A zero content hash disables caching for the part even when it has a key.
                String cacheKey = part.key() != null && part.contentHash() != 0
                        ? part.key() + "#" + part.contentHash() : null;
                PartMesh mesh = cacheKey != null ? MeshCache.take(cacheKey) : null;
                if (mesh == null) {
                    mesh = bakePart(part);
                    mesh.cacheKey = cacheKey;
                } else {
                    Perf.note("bake " + key + ": reused cached mesh (" + (mesh.bytes / 1024) + " KB)");
                    // NaN never compares as near, so the next draw always re-sorts into this
                    // viewport's own scratch buffer.
                    mesh.lastSortEye.set(Float.NaN); // The viewport's scratch buffer is fresh — re-sort.
                }
                // Without keepCamera every part is snapped to its new transform instead of
                // continuing a glide.
                PartMesh old = keepCamera ? previous.get(key) : null;
                if (old != null) {
                    mesh.fromT.set(old.fromT);
                    mesh.fromQ.set(old.fromQ);
                    mesh.toT.set(old.toT);
                    mesh.toQ.set(old.toQ);
                    mesh.startMs = old.startMs;
                    mesh.durationMs = old.durationMs;
                } else {
                    mesh.place(part.transform.getTranslation(new Vector3f()),
                            part.transform.getNormalizedRotation(new Quaternionf()));
                }
                this.parts.put(key, mesh);
            }
        });
        Set<RenderType> layers = new LinkedHashSet<>();
        this.parts.values().forEach(p -> layers.addAll(p.meshes.keySet()));
        layerOrder.addAll(layers);
        // Translucent layers sort last so they draw after and over the opaque ones in every part.
        layerOrder.sort(Comparator.comparingInt(DiagramViewport::drawOrder));
        setRopes(ropes);

        if (!missingPositions.isEmpty()) {
            int vertexBytes = 20; // Position, color and normal per line vertex.
            // Each box has 12 edges of 2 vertices, 24 vertices at 20 bytes, so 480 bytes reserved
            // per missing position.
            ByteBufferBuilder missingBB = new ByteBufferBuilder(missingPositions.size() * 24 * vertexBytes);
            BufferBuilder missingBuf = new BufferBuilder(missingBB, RenderType.lines().mode(), RenderType.lines().format());
            // The wireframe sits slightly outside the block so it is not hidden by coplanar faces.
            float expand = 0.02f;
            for (BlockPos pos : missingPositions) {
                float x0 = pos.getX() - expand;
                float y0 = pos.getY() - expand;
                float z0 = pos.getZ() - expand;
                float x1 = x0 + 1f + expand * 2f;
                float y1 = y0 + 1f + expand * 2f;
                float z1 = z0 + 1f + expand * 2f;
                addMissingBox(missingBuf, x0, y0, z0, x1, y1, z1);
            }
            missingBoxMesh = upload(missingBuf.build());
            missingBB.close();
        }
    }

    private PartMesh bakePart(Part part) {
        Map<RenderType, ByteBufferBuilder> byteBuffers = new HashMap<>();
        Map<RenderType, BufferBuilder> builders = new HashMap<>();
        // Start small and let the builder grow.
        int capacity = Math.min(1 << 18, Math.max(1, part.blocks().size()) * 256);
        // Each render layer gets its own builder and backing byte buffer the first time a renderer
        // asks for it.
        MultiBufferSource bufferSource = renderType -> builders.computeIfAbsent(renderType, type -> {
            ByteBufferBuilder byteBuffer = new ByteBufferBuilder(capacity);
            byteBuffers.put(type, byteBuffer);
            return new BufferBuilder(byteBuffer, type.mode(), type.format());
        });
        long tesselateStart = Perf.start();
        int blockEntities = tesselate(part.blocks(), bufferSource, false);
        Perf.log("bake " + part.key() + ": tesselate", tesselateStart,
                part.blocks().size() + " blocks, " + blockEntities + " block entity renders");

        long uploadStart = Perf.start();
        long vertexBytes = 0;
        PartMesh mesh = new PartMesh();
        List<Map.Entry<RenderType, BufferBuilder>> ordered = new ArrayList<>(builders.entrySet());
        ordered.sort(Comparator.comparingInt(e -> drawOrder(e.getKey())));
        for (Map.Entry<RenderType, BufferBuilder> entry : ordered) {
            MeshData meshData = entry.getValue().build();
            // A builder with no vertices yields null, so the layer gets no vertex buffer and is
            // skipped at draw time.
            if (meshData == null) {
                continue; // Layer drew nothing for this part.
            }
            vertexBytes += meshData.vertexBuffer().remaining();
            /* Pre-sort the see-through layers' quads. The initial eye only seeds the sort —
             * resortIfMoved re-sorts as the camera moves. */
            MeshData.SortState sortState = entry.getKey().sortOnUpload()
                    ? meshData.sortQuads(sortBuffer, VertexSorting.byDistance(new Vector3f())) : null;
            VertexBuffer buffer = upload(meshData);
            mesh.meshes.put(entry.getKey(), buffer);
            if (sortState != null) {
                mesh.sortStates.put(buffer, sortState);
            }
        }
        // The backing byte buffers are closed only after every layer has been built and uploaded.
        for (ByteBufferBuilder byteBuffer : byteBuffers.values()) {
            byteBuffer.close();
        }
        Perf.log("bake " + part.key() + ": sort + upload to GPU", uploadStart,
                ordered.size() + " layers, " + (vertexBytes / 1024) + " KB of vertices");
        mesh.bytes = vertexBytes;
        return mesh;
    }

    /** Tessellates the blocks flat (no AO) for export, with the Flywheel backend switched off. */
    public static int tesselateForExport(List<StructureTemplate.StructureBlockInfo> blocks,
                                         MultiBufferSource bufferSource) {
        int[] blockEntities = {0};
        FlywheelBackendOverride.runWithBackendOff(() -> blockEntities[0] = tesselate(blocks, bufferSource, true));
        return blockEntities[0];
    }

    /**
     * Tessellates the blocks — and their block entities (chests, signs, banners, ...) — into
     * bufferSource.
     *
     * <p>{@code flat} tessellates the plain model blocks without ambient occlusion.
     *
     * @return how many block entity renders ran
     */
    public static int tesselate(List<StructureTemplate.StructureBlockInfo> blocks, MultiBufferSource bufferSource, boolean flat) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack poseStack = new PoseStack();
        // A fixed seed keeps random model variants the same on every bake and export.
        RandomSource random = RandomSource.create(42L);
        int blockEntities = 0;
        StructurePreviewLevel previewLevel = new StructurePreviewLevel(blocks, minecraft, flat);
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            // Air is skipped before a pose is pushed, so the push and pop stay paired.
            if (info.state().isAir()) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(info.pos().getX(), info.pos().getY(), info.pos().getZ());

            BlockEntity blockEntity = previewLevel.getBlockEntity(info.pos());
            BlockEntityRenderer<BlockEntity> renderer =
                    blockEntity != null ? minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity) : null;
            // Block entities without one use empty model data; a throwing getModelData is reduced
            // to empty data too.
            ModelData modelData = blockEntity != null ? safeGetModelData(blockEntity) : ModelData.EMPTY;
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(info.state());
            // Let the model add its own per-position data (a copycat's facade reads it).
            modelData = gatherModelData(model, previewLevel, info.pos(), info.state(), modelData);
            /* A copycat's layers depend on its material, so also include the layers the material's
             * model draws — otherwise e.g. a translucent material never reaches the translucent layer. */
            Set<RenderType> chunkLayers = new LinkedHashSet<>();
            for (RenderType layer : model.getRenderTypes(info.state(), random, modelData)) {
                chunkLayers.add(layer);
            }
            BlockState material = CopycatMaterialLookup.tryGetMaterial(modelData);
            if (material != null) {
                BakedModel materialModel = minecraft.getBlockRenderer().getBlockModel(material);
                for (RenderType layer : materialModel.getRenderTypes(material, random, ModelData.EMPTY)) {
                    chunkLayers.add(layer);
                }
            }
            // Plain model blocks go through the model renderer (without AO when flat); others are
            // rendered as single blocks at full brightness.
            boolean plainModel = info.state().getRenderShape() == RenderShape.MODEL;
            for (RenderType chunkLayer : chunkLayers) {
                if (plainModel) {
                    if (flat) {
                        minecraft.getBlockRenderer().getModelRenderer().tesselateWithoutAO(previewLevel,
                                model, info.state(), info.pos(), poseStack, bufferSource.getBuffer(chunkLayer),
                                true, random, info.state().getSeed(info.pos()), OverlayTexture.NO_OVERLAY,
                                modelData, chunkLayer);
                    } else {
                        minecraft.getBlockRenderer().getModelRenderer().tesselateBlock(previewLevel,
                                model, info.state(), info.pos(), poseStack, bufferSource.getBuffer(chunkLayer),
                                true, random, info.state().getSeed(info.pos()), OverlayTexture.NO_OVERLAY,
                                modelData, chunkLayer);
                    }
                } else {
                    minecraft.getBlockRenderer().renderSingleBlock(info.state(), poseStack, bufferSource,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, modelData, chunkLayer);
                }
            }

            // Simulated's spring renders through its loaded paired block entity; the snapshot is
            // replaced, never rendered alongside.
            if (renderer != null && RopeCapture.SPRING
                    .equals(blockEntity.getClass().getName())) {
                // Springs are only drawn when the loaded paired entity is found; otherwise nothing
                // is drawn for them and they are not counted.
                BlockEntity real = loadedSpring(minecraft, blockEntity, info.state());
                if (real != null) {
                    renderBlockEntity(renderer, real, poseStack, bufferSource);
                    blockEntities++;
                }
            } else if (renderer != null) {
                renderBlockEntity(renderer, blockEntity, poseStack, bufferSource);
                blockEntities++;
            }
            poseStack.popPose();
        }
        return blockEntities;
    }

    private static VertexBuffer upload(MeshData meshData) {
        if (meshData == null) {
            return null;
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(meshData);
        VertexBuffer.unbind();
        return buffer;
    }

    /**
     * Glides each part toward its freshly sampled pose, over the gap since the last sampling
     * (clamped to 16–1000 ms).
     *
     * @return whether every pose matched a part and every part got a pose
     */
    public boolean applyPoses(Collection<Pose> poses) {
        long now = System.currentTimeMillis();
        // Glide length follows the sampling interval, clamped, e.g. samples 50 ms apart glide over
        // 50 ms, a first call with lastSampleMs 0 over 1000 ms.
        long duration = Math.max(16L, Math.min(1000L, now - lastSampleMs));
        lastSampleMs = now;
        int matched = 0;
        for (Pose pose : poses) {
            PartMesh mesh = parts.get(pose.key());
            if (mesh != null) {
                mesh.glideTo(pose.translation(), pose.rotation(), now, duration);
                matched++;
            }
        }
        // False when any pose had no matching part or any part was left without a pose.
        return matched == poses.size() && matched == parts.size();
    }

    /** Replaces the rope mesh — with Simulated's rope models when available, flat quads otherwise. */
    public void setRopes(List<List<Vector3f>> ropes) {
        if (ropeMesh != null) {
            ropeMesh.close();
            ropeMesh = null;
        }
        if (ropes.isEmpty()) {
            return;
        }
        int points = ropes.stream().mapToInt(List::size).sum();
        BakedModel rope = simulatedPartial("ROPE");
        // The chosen type also fixes the vertex format the rope buffer is sized and written in.
        ropeType = rope != null ? RenderType.solid() : RenderType.debugQuads();
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(Math.max(256,
                points * 48 * ropeType.format().getVertexSize()))) {
            BufferBuilder buf = new BufferBuilder(bytes, ropeType.mode(), ropeType.format());
            if (rope != null) {
                addModelRopes(buf, ropes, rope, simulatedPartial("ROPE_KNOT"));
            } else {
                addRopes(buf, ropes);
            }
            ropeMesh = upload(buf.build());
        }
    }

    /** One of Simulated's partial models, looked up reflectively; null when Simulated is absent. */
    private static BakedModel simulatedPartial(String field) {
        try {
            Object partial = Class.forName("dev.simulated_team.simulated.index.SimPartialModels").getField(field)
                    .get(null);
            return (BakedModel) partial.getClass().getMethod("get").invoke(partial);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return null;
        }
    }

    /** Emits each strand segment as the rope model stretched along it, with a knot at every inner point. */
    private static void addModelRopes(VertexConsumer buf, List<List<Vector3f>> ropes, BakedModel rope, BakedModel knot) {
        PoseStack pose = new PoseStack();
        RandomSource random = RandomSource.create(42L);
        for (List<Vector3f> strand : ropes) {
            for (int i = 1; i < strand.size(); i++) {
                Vector3f a = strand.get(i - 1);
                Vector3f dir = new Vector3f(strand.get(i)).sub(a);
                float length = dir.length();
                // Zero-length segments have no direction to rotate to and would scale the model to
                // nothing, so they are skipped.
                if (length < 0.0001f) {
                    continue;
                }
                pose.pushPose();
                pose.translate(a.x, a.y, a.z);
                pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, dir.x, dir.y, dir.z));
                // Centres the unit model on the segment axis, as the rotation above pivots about
                // the block corner.
                pose.translate(-0.5f, -0.5f, -0.5f);
                // A knot only goes at the start of the second and later segments, the inner points
                // of a strand.
                if (i > 1 && knot != null) {
                    putModel(buf, pose, knot, random);
                }
                // Starts the stretch half a block up, so scaling by length runs the model along
                // the segment.
                pose.translate(0f, 0.5f, 0f);
                pose.scale(1f, length, 1f);
                putModel(buf, pose, rope, random);
                pose.popPose();
            }
        }
    }

    /** Writes a model's quads with fixed per-direction shading at full brightness. */
    private static void putModel(VertexConsumer buf, PoseStack pose, BakedModel model, RandomSource random) {
        for (Direction side : DIRECTIONS_AND_NULL) {
            for (BakedQuad quad : model.getQuads(null, side, random, ModelData.EMPTY, null)) {
                // Unshaded quads keep full colour; shaded ones dim by face direction with fixed
                // values instead of lighting.
                float shade = !quad.isShade() ? 1f : switch (quad.getDirection()) {
                    case DOWN -> 0.5f;
                    case UP -> 1f;
                    case NORTH, SOUTH -> 0.8f;
                    case EAST, WEST -> 0.6f;
                };
                buf.putBulkData(pose.last(), quad, shade, shade, shade, 1f, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY);
            }
        }
    }

    private static final Direction[] DIRECTIONS_AND_NULL = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };
    /** Rope radius in block units. */
    private static final float ROPE_RADIUS = 3f / 32f;

    /** Draw order: chunk layers in their usual order, sort-on-upload (translucent) last, everything else between. */
    private static int drawOrder(RenderType type) {
        // 100 and 50 are only ranks: chunk layers use their list index, which stays below 50.
        if (type.sortOnUpload()) {
            return 100;
        }
        int chunk = RenderType.chunkBufferLayers().indexOf(type);
        return chunk >= 0 ? chunk : 50;
    }

    /** The orbit camera's view matrix, built fresh per draw (each part's model-view is derived from it). */
    private Matrix4f modelView() {
        return new Matrix4f()
                .translate(panX, panY, -radius)
                .rotateX((float) -Math.toRadians(pitch))
                .rotateY((float) -Math.toRadians(yaw))
                .translate(-bakeCenter.x, -bakeCenter.y, -bakeCenter.z);
    }

    /**
     * Re-sorts a part's see-through quads by the eye position its model-view implies, once the eye has
     * moved far enough, throttled to every 100 ms. Only the index buffer is re-uploaded.
     */
    private void resortIfMoved(PartMesh mesh, Matrix4f partModelView) {
        if (mesh.sortStates.isEmpty()) {
            return;
        }
        // Inverting the part's model-view maps the camera origin into the part's local space,
        // where its quads were sorted.
        Vector3f eye = new Matrix4f(partModelView).invert().transformPosition(new Vector3f());
        long now = System.currentTimeMillis();
        // Re-sorts only after the eye moved more than 0.5 blocks (0.25 squared) and at least 100
        // ms since the last sort.
        if (eye.distanceSquared(mesh.lastSortEye) < 0.25f || now - mesh.lastSortMs < 100) {
            return;
        }
        mesh.lastSortEye.set(eye);
        mesh.lastSortMs = now;
        long sortStart = Perf.start();
        for (Map.Entry<VertexBuffer, MeshData.SortState> entry : mesh.sortStates.entrySet()) {
            entry.getKey().bind();
            entry.getKey().uploadIndexBuffer(entry.getValue()
                    .buildSortedIndexBuffer(sortBuffer, VertexSorting.byDistance(eye)));
            VertexBuffer.unbind();
        }
        Perf.sample("3D view: re-sort see-through blocks", sortStart);
    }

    // Fixed per-face colors (ARGB) so the lighting-free rope reads as a tube from any angle.
    private static final int[] ROPE_SHADES = {
            0xFF8A6A42, 0xFF6E5233, 0xFF9C7A4E, 0xFF5E452A,
    };

    /**
     * Emits each strand segment as a four-sided tube of flat quads, each face written in both windings
     * so it shows from either side.
     */
    private static void addRopes(VertexConsumer buf, List<List<Vector3f>> ropes) {
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f side = new Vector3f(1, 0, 0);
        for (List<Vector3f> rope : ropes) {
            for (int i = 1; i < rope.size(); i++) {
                Vector3f a = rope.get(i - 1);
                Vector3f b = rope.get(i);
                Vector3f dir = new Vector3f(b).sub(a);
                if (dir.lengthSquared() < 1e-6f) {
                    continue;
                }
                dir.normalize();
                // A helper axis other than up is used for near-vertical segments so the cross
                // product does not vanish.
                Vector3f u = new Vector3f(dir).cross(Math.abs(dir.y) < 0.9f ? up : side).normalize(ROPE_RADIUS);
                Vector3f v = new Vector3f(dir).cross(u).normalize(ROPE_RADIUS);
                Vector3f[] ring = {
                        new Vector3f(u).add(v), new Vector3f(u).sub(v),
                        new Vector3f(u).negate().sub(v), new Vector3f(v).sub(u)
                };
                for (int face = 0; face < 4; face++) {
                    Vector3f c0 = ring[face];
                    Vector3f c1 = ring[(face + 1) % 4];
                    int color = ROPE_SHADES[face];
                    Vector3f[] quad = {
                            new Vector3f(a).add(c0), new Vector3f(b).add(c0),
                            new Vector3f(b).add(c1), new Vector3f(a).add(c1)
                    };
                    for (int k = 0; k < 4; k++) {
                        buf.addVertex(quad[k].x, quad[k].y, quad[k].z).setColor(color);
                    }
                    // The same quad in reverse winding so back-face culling never hides a face.
                    for (int k = 3; k >= 0; k--) {
                        buf.addVertex(quad[k].x, quad[k].y, quad[k].z).setColor(color);
                    }
                }
            }
        }
    }

    /**
     * Four bottom edges, four top edges, then four verticals; normals point outwards from the box.
     */
    private static void addMissingBox(BufferBuilder buf, float x0, float y0, float z0, float x1, float y1, float z1) {
        addMissingEdge(buf, x0, y0, z0, x1, y0, z0, 0f, -1f, 0f);
        addMissingEdge(buf, x1, y0, z0, x1, y0, z1, 0f, -1f, 0f);
        addMissingEdge(buf, x1, y0, z1, x0, y0, z1, 0f, -1f, 0f);
        addMissingEdge(buf, x0, y0, z1, x0, y0, z0, 0f, -1f, 0f);

        addMissingEdge(buf, x0, y1, z0, x1, y1, z0, 0f, 1f, 0f);
        addMissingEdge(buf, x1, y1, z0, x1, y1, z1, 0f, 1f, 0f);
        addMissingEdge(buf, x1, y1, z1, x0, y1, z1, 0f, 1f, 0f);
        addMissingEdge(buf, x0, y1, z1, x0, y1, z0, 0f, 1f, 0f);

        addMissingEdge(buf, x0, y0, z0, x0, y1, z0, -1f, 0f, 0f);
        addMissingEdge(buf, x1, y0, z0, x1, y1, z0, 1f, 0f, 0f);
        addMissingEdge(buf, x0, y0, z1, x0, y1, z1, -1f, 0f, 0f);
        addMissingEdge(buf, x1, y0, z1, x1, y1, z1, 1f, 0f, 0f);
    }

    private static void addMissingEdge(BufferBuilder buf, float x0, float y0, float z0, float x1, float y1, float z1, float nx, float ny, float nz) {
        buf.addVertex(x0, y0, z0).setColor(255, 40, 40, 220).setNormal(nx, ny, nz);
        buf.addVertex(x1, y1, z1).setColor(255, 40, 40, 220).setNormal(nx, ny, nz);
    }

    /**
     * Lets the baked model fold in its per-position data on top of whatever the block entity carried.
     * Defensive like {@link #safeGetModelData}: on failure the incoming model data is kept.
     */
    private static ModelData gatherModelData(BakedModel model, StructurePreviewLevel previewLevel, BlockPos pos,
                                             BlockState state, ModelData modelData) {
        try {
            return VirtualRenderFlag.unmarkForDrawing(model,
                    model.getModelData(previewLevel, pos, state, VirtualRenderFlag.markVirtual(modelData)));
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("[sablecleanup] gatherModelData failed for {}", state, e);
            return modelData;
        }
    }

    /**
     * A block entity's {@code getModelData} may throw outside a real world; then the block draws with
     * empty model data instead of breaking the whole bake.
     */
    private static ModelData safeGetModelData(BlockEntity blockEntity) {
        try {
            return blockEntity.getModelData();
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("[sablecleanup] getModelData failed for {}", blockEntity.getType(), e);
            return ModelData.EMPTY;
        }
    }

    /**
     * The loaded spring block entity matching this copy, found through the copy's partner position and
     * the partner's paired spring. Reflective throughout; null on any mismatch or failure.
     */
    private static BlockEntity loadedSpring(Minecraft minecraft, BlockEntity copy, BlockState state) {
        try {
            Field partnerPos = copy.getClass().getDeclaredField("partnerPos");
            partnerPos.setAccessible(true);
            BlockPos pos = (BlockPos) partnerPos.get(copy);
            BlockEntity partner = pos == null || minecraft.level == null ? null : minecraft.level.getBlockEntity(pos);
            Object real = partner != null && RopeCapture.SPRING
                    .equals(partner.getClass().getName())
                    ? partner.getClass().getMethod("getPairedSpring").invoke(partner) : null;
            return real instanceof BlockEntity be && be.getBlockState() == state ? be : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void renderBlockEntity(BlockEntityRenderer<BlockEntity> renderer, BlockEntity blockEntity,
                                          PoseStack poseStack, MultiBufferSource bufferSource) {
        try {
            // A throwing renderer must not kill the bake; the failure is logged instead.
            renderer.render(blockEntity, 0f, poseStack, bufferSource, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } catch (Exception e) {
            SableCleanupTools.LOGGER.warn("[sablecleanup] block entity render failed for {}", blockEntity.getType(), e);
        }
    }

    public void rotate(float deltaYaw, float deltaPitch) {
        yaw += deltaYaw;
        // Pitch stops short of ±90° so the orbit never flips over the pole.
        pitch = Math.max(-89f, Math.min(89f, pitch + deltaPitch));
    }

    /** Pans the orbit target in the view plane. {@code viewportHeight} is in GUI pixels. */
    public void pan(float deltaX, float deltaY, int viewportHeight) {
        // World units per pixel at the orbit radius (60° vertical FOV).
        float worldPerPixel = (float) (2.0 * radius * Math.tan(Math.toRadians(30))) / viewportHeight;
        panX += deltaX * worldPerPixel;
        panY -= deltaY * worldPerPixel;
    }

    /** Steps the zoom, clamped to 0.15–6 times the framing radius. */
    public void zoom(float amount) {
        // Each step scales by 0.9^amount, so positive amounts zoom in and negative zoom out.
        radius *= (float) Math.pow(0.9, amount);
        radius = Math.max(baseRadius * 0.15f, Math.min(baseRadius * 6f, radius));
    }

    public boolean hasMesh() {
        return !parts.isEmpty();
    }

    /** Draws the bake into a rectangle (GUI pixels). */
    public void render(int x, int y, int width, int height) {
        if (parts.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The GL viewport is in framebuffer pixels with a bottom-left origin, so scale and flip the GUI rect.
        double guiScale = minecraft.getWindow().getGuiScale();
        int fbWidth = minecraft.getWindow().getWidth();
        int fbHeight = minecraft.getWindow().getHeight();
        int viewportX = (int) (x * guiScale);
        // GL's origin is bottom-left, so the rect's bottom edge is measured up from the
        // framebuffer height.
        int viewportY = fbHeight - (int) ((y + height) * guiScale);
        int viewportWidth = (int) (width * guiScale);
        int viewportHeight = (int) (height * guiScale);
        RenderSystem.viewport(viewportX, viewportY, viewportWidth, viewportHeight);

        long drawStart = Perf.start();
        drawScene((float) width / height);
        Perf.sample("3D view: draw (CPU side, GPU time not included)", drawStart);
        // Restore the full viewport and clear depth before anything else draws.
        RenderSystem.viewport(0, 0, fbWidth, fbHeight);
        // Clearing depth after the draw keeps the 3D depth values from hiding GUI drawn
        // afterwards.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /**
     * Renders the scene into an offscreen target and reads it back as a {@code width x height} image,
     * with the perspective built for the requested aspect. GL render-thread only.
     */
    public NativeImage capture(int width, int height) {
        if (parts.isEmpty()) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The target is rebuilt only on a size change and otherwise reused between captures.
        if (captureTarget == null || captureTarget.width != width || captureTarget.height != height) {
            releaseCapture();
            captureTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            captureTarget.setClearColor(0f, 0f, 0f, 0f);
        }
        TextureTarget target = captureTarget;
        try {
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true); // also covers the viewport
            drawScene((float) width / height);
            NativeImage image = new NativeImage(width, height, false);
            RenderSystem.bindTexture(target.getColorTextureId());
            image.downloadTexture(0, false);
            // GL rows read back bottom-up, so the image is flipped to top-down.
            image.flipY();
            return image;
        } finally {
            // Rebind the main render target for whatever draws next.
            minecraft.getMainRenderTarget().bindWrite(true);
        }
    }

    /** Frees the capture target. */
    public void releaseCapture() {
        if (captureTarget != null) {
            captureTarget.destroyBuffers();
            captureTarget = null;
        }
    }

    /**
     * The shared 3D scene: paces the poses, draws the ropes, every part layer and the red missing-block
     * wireframes. Assumes the viewport/target is already set by the caller.
     */
    private void drawScene(float aspect) {
        Minecraft minecraft = Minecraft.getInstance();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(60), aspect,
                0.05f, radius * 4f + 10f);
        Matrix4f modelView = modelView();
        long now = System.currentTimeMillis();
        for (PartMesh mesh : parts.values()) {
            // Every part's view matrix is refreshed here before any layer draws, since drawing
            // reads mesh.view directly.
            resortIfMoved(mesh, mesh.updateView(modelView, now));
        }

        RenderSystem.enableDepthTest();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
        Lighting.setupLevel();
        minecraft.gameRenderer.lightTexture().turnOnLightLayer();
        minecraft.gameRenderer.overlayTexture().setupOverlayColor();
        draw(ropeType, ropeMesh, modelView, projection);
        for (RenderType layer : layerOrder) {
            layer.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                for (PartMesh mesh : parts.values()) {
                    VertexBuffer buffer = mesh.meshes.get(layer);
                    if (buffer == null) continue;
                    buffer.bind();
                    // Each part is drawn with its own glided model-view, while ropes and
                    // wireframes use the plain camera view.
                    buffer.drawWithShader(mesh.view, projection, shader);
                    VertexBuffer.unbind();
                }
            }
            layer.clearRenderState();
        }
        minecraft.gameRenderer.overlayTexture().teardownOverlayColor();
        minecraft.gameRenderer.lightTexture().turnOffLightLayer();

        // The missing-block wireframes, unlit.
        draw(RenderType.lines(), missingBoxMesh, modelView, projection);

        Lighting.setupFor3DItems();
        RenderSystem.disableDepthTest();
    }

    private static void draw(RenderType type, VertexBuffer buffer, Matrix4f modelView, Matrix4f projection) {
        if (buffer == null) {
            return;
        }
        type.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            buffer.bind();
            buffer.drawWithShader(modelView, projection, shader);
            VertexBuffer.unbind();
        }
        type.clearRenderState();
    }

    @Override
    public void close() {
        releaseCapture();
        layerOrder.clear();
        // Each part goes back to the cache before parts is cleared; uncacheable ones are closed by
        // offer.
        parts.values().forEach(MeshCache::offer); // Ownership returns to the cache (evicted if over budget).
        parts.clear();
        if (sortBuffer != null) {
            // The scratch buffer is per viewport, which is why a re-taken cached mesh must be
            // re-sorted after a bake.
            sortBuffer.close();
            sortBuffer = null;
        }
        if (missingBoxMesh != null) {
            missingBoxMesh.close();
            missingBoxMesh = null;
        }
        if (ropeMesh != null) {
            ropeMesh.close();
            ropeMesh = null;
        }
    }
}
