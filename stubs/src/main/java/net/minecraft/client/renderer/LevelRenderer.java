// Stand-in for the game's LevelRenderer (not served by any registry): emits the twelve edges of a box
// as line vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack pose, VertexConsumer out, AABB box, float r, float g, float b, float a) {
        renderLineBox(pose, out, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, r, g, b, a);
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer out, double x0, double y0, double z0,
                                     double x1, double y1, double z1, float r, float g, float b, float a) {
        float[][] c = {{(float) x0, (float) y0, (float) z0}, {(float) x1, (float) y1, (float) z1}};
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        PoseStack.Pose last = pose.last();
        for (int[] e : edges) {
            float[] p = corner(c, e[0]);
            float[] q = corner(c, e[1]);
            // The normal is the unnormalized edge vector (for a box 2 wide, 2,0,0), while the game
            // writes unit axis normals.
            float nx = q[0] - p[0], ny = q[1] - p[1], nz = q[2] - p[2];
            out.addVertex(last, p[0], p[1], p[2]).setColor(r, g, b, a).setNormal(last, nx, ny, nz);
            out.addVertex(last, q[0], q[1], q[2]).setColor(r, g, b, a).setNormal(last, nx, ny, nz);
        }
    }

    private static float[] corner(float[][] c, int i) {
        return new float[]{c[i & 1][0], c[i >> 1 & 1][1], c[i >> 2 & 1][2]};
    }
}
