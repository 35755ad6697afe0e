package com.alsalor.sablecleanup.client;

/**
 * StickBug's dance, pre-baked: {@link #FRAMES} poses across one sway cycle.
 *
 * No engine involved: the same dance maths places the sticks, and Minecraft's own bamboo model bakes
 * each stick to quads. All that reaches the GPU after the bake is plain vertex data.
 */
final class StickBugFrames {
    /**
     * Each baked vertex holds eight floats; draw and bake must both use this layout.
     */
    private static final int STRIDE = 8; // floats per baked vertex: x y z | u v | normal xyz
    /**
     * This must match the vertex layout of the model's BakedQuad, since the offsets below index
     * into it.
     */
    private static final int QUAD_STRIDE = 8; // ints per BakedQuad vertex: x y z | colour | u v | light | normal

    private StickBugFrames() {}

    /** How many poses one sway cycle is cut into. */
    static final int FRAMES = 48;

    /** The model the frames were baked from; a different model forces a rebake. */
    private static net.minecraft.client.resources.model.BakedModel bakedFrom;
    private static float[][] frames;

    /** The frame for a song instant, baking the frames on first use and whenever the stalk's model changes. */
    static float[] at(long songMs) {
        net.minecraft.world.level.block.state.BlockState stalk = StickBug.stalkState();
        net.minecraft.client.resources.model.BakedModel model = net.minecraft.client.Minecraft.getInstance()
                .getBlockRenderer().getBlockModel(stalk);
        // A reference compare catches resource reloads that swap in a new model, so frames never
        // hold stale UVs.
        if (frames == null || model != bakedFrom) {
            frames = bake(stalk, model);
            bakedFrom = model;
        }
        final double loopMs = 461.53846153846155; // one beat: a full sway cycle
        // Same lead as StickBug.danceSway.
        double shifted = songMs + Math.round(161.53846153846155);
        // The double modulo keeps negative times in range, and the final % FRAMES covers rounding
        // up to FRAMES.
        int frame = (int) ((shifted % loopMs + loopMs) % loopMs / loopMs * FRAMES) % FRAMES;
        return frames[frame];
    }

    /** One frame's vertices, on whatever buffer the caller chose. */
    static void draw(com.mojang.blaze3d.vertex.PoseStack pose,
                     com.mojang.blaze3d.vertex.VertexConsumer out, float[] frame, int light) {
        com.mojang.blaze3d.vertex.PoseStack.Pose last = pose.last();
        for (int i = 0; i < frame.length; i += STRIDE)
            out.addVertex(last, frame[i], frame[i + 1], frame[i + 2]).setColor(0xFFFFFFFF)
                    .setUv(frame[i + 3], frame[i + 4])
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, frame[i + 5], frame[i + 6], frame[i + 7]);
    }

    private static float[][] bake(net.minecraft.world.level.block.state.BlockState stalk,
                                  net.minecraft.client.resources.model.BakedModel model) {
        // The unit stalk's quads, in cube space, gathered from every cull facing plus the
        // uncullable ones (same list the real render walks).
        java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads = new java.util.ArrayList<>();
        net.minecraft.util.RandomSource rand = net.minecraft.util.RandomSource.create(42);
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            // Reseeding before every getQuads call gives each face the same random variant that a
            // single-block render would pick.
            rand.setSeed(42);
            quads.addAll(model.getQuads(stalk, d, rand,
                    net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null));
        }
        rand.setSeed(42);
        quads.addAll(model.getQuads(stalk, null, rand,
                net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null));

        final double loopMs = 461.53846153846155; // one beat: a full sway cycle
        float[][] out = new float[FRAMES][];
        for (int f = 0; f < FRAMES; f++) {
            // 461.5 ms is two swings, so the frames cover one +1 to -1 to +1 cycle and can loop.
            java.util.List<StickBug.Stick> sticks = StickBug.model(StickBug.sway(Math.round(f * loopMs / FRAMES)));
            float[] buf = new float[sticks.size() * quads.size() * 4 * STRIDE];
            int p = 0;
            for (StickBug.Stick s : sticks) {
                org.joml.Vector3f d = new org.joml.Vector3f(s.b()).sub(s.a());
                float across = 16f * (2f * s.half() / 3f);
                org.joml.Quaternionf q = new org.joml.Quaternionf().rotationTo(0, 1, 0, d.x, d.y, d.z);
                org.joml.Matrix4f m = new org.joml.Matrix4f()
                        .translate(new org.joml.Vector3f(s.a()).add(s.b()).mul(0.5f))
                        .rotate(q)
                        .scale(across, d.length(), across)
                        .translate(-.5f, -.5f, -.5f);
                // Normals take the inverse scale so they stay perpendicular to stretched faces;
                // they are then normalised.
                org.joml.Matrix3f normals = new org.joml.Matrix3f().rotation(q)
                        .scale(1f / across, 1f / d.length(), 1f / across);
                org.joml.Vector3f v = new org.joml.Vector3f();
                for (net.minecraft.client.renderer.block.model.BakedQuad quad : quads) {
                    int[] vertices = quad.getVertices();
                    org.joml.Vector3f n = normals.transform(
                            new org.joml.Vector3f(quad.getDirection().step())).normalize();
                    for (int k = 0; k < 4; k++) {
                        int o = k * QUAD_STRIDE; // pos xyz | colour | uv | light | normal
                        m.transformPosition(Float.intBitsToFloat(vertices[o]), Float.intBitsToFloat(vertices[o + 1]),
                                Float.intBitsToFloat(vertices[o + 2]), v);
                        buf[p++] = v.x; buf[p++] = v.y; buf[p++] = v.z;
                        buf[p++] = Float.intBitsToFloat(vertices[o + 4]); buf[p++] = Float.intBitsToFloat(vertices[o + 5]);
                        buf[p++] = n.x; buf[p++] = n.y; buf[p++] = n.z;
                    }
                }
            }
            out[f] = buf;
        }
        return out;
    }
}
