package com.alsalor.sablecleanup.client.box;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Renders one B.O.X. screen as real geometry instead of straight to the GUI.
 *
 * The body element is drawn into an offscreen target through a vanilla GuiGraphics, and the result is
 * stretched over the face as a textured quad, with each lifted rect drawn as a further quad cut from
 * the same image. The offscreen pass restores the projection matrix, the model-view stack, and the main
 * render target afterwards, and shader fog is muted for just that pass.
 *
 * The target keeps 3 samples per unit so the painted text stays readable once magnified.
 *
 * The canvas is re-baked only when {@link #paint} is called.
 */
public final class BoxCanvas {

	/** Offscreen px per body unit: enough that painted text stays crisp once the quad is magnified. */
	private static final int SCALE = 3;

	/**
	 * Static and never reset, so each canvas built in a session gets a new location suffix.
	 */
	private static int count; //offscreen targets must have distinct locations, or the registrations collide

	private TextureTarget target;
	private final ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
			"sablecleanup", "dynamic/box_canvas_" + count++);

	/** True once {@link #paint} has baked the body. */
	private boolean painted;

	/** The texture location the baked canvas is registered under. */
	public ResourceLocation location() {
		return location;
	}

	/**
	 * The offscreen target's color buffer, bound as a texture; id 0 while no target exists.
	 */
	private final class Bound extends AbstractTexture {

		@Override
		public void load(ResourceManager resources) {
			//no stream to load from: painted by hand, by paint()
		}

		@Override
		public int getId() {
			return target == null ? 0 : target.getColorTextureId();
		}

		@Override
		public void releaseId() {
			//the TextureTarget owns the GPU objects: paint() replaces them
		}
	}

	/**
	 * Bakes {@code body} into the canvas.
	 * The painter draws in the usual screen coordinates; the pass is offset so the body's top-left
	 * lands at the canvas origin.
	 */
	public void paint(BoxElement body, Consumer<GuiGraphics> painter) {
		Minecraft mc = Minecraft.getInstance();
		int w = body.w() * SCALE;
		int h = body.h() * SCALE;

		// A resize rebuilds the target, and the new one is registered again under the same
		// location so the texture manager drops the stale entry.
		if (target == null || target.width != w || target.height != h) {
			if (target != null) target.destroyBuffers();
			target = new TextureTarget(w, h, true, Minecraft.ON_OSX);
			// Linear filtering is set on every new target because a rebuilt target starts without
			// it.
			target.setFilterMode(GL11.GL_LINEAR); //magnified on a fine mesh: anything nearest shimmers
			mc.getTextureManager().register(location, new Bound());
		}

		// A transparent clear keeps unpainted canvas areas see-through under the cutout render
		// type.
		target.setClearColor(0f, 0f, 0f, 0f);
		target.clear(Minecraft.ON_OSX);
		target.bindWrite(true);

		//an orthographic projection over the whole target
		RenderSystem.backupProjectionMatrix();
		// The near and far planes bracket the -11000 view offset below, so GUI z values between
		// roughly -10000 and 10000 stay inside the clip range.
		RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, h, 0, 1000f, 21000f),
				VertexSorting.ORTHOGRAPHIC_Z);

		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.identity();
		view.translate(0f, 0f, -11000f); //the GUI's camera distance

		RenderSystem.applyModelViewMatrix();
		//keep fog off this pass
		float fogStart = RenderSystem.getShaderFogStart();
		// Pushing fog start to the largest float puts every fragment nearer than fog begins; the
		// old value is saved to be put back.
		RenderSystem.setShaderFogStart(Float.MAX_VALUE);

		GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
		// With SCALE 3, a 100x40 body fills a 300x120 target; the translate then moves body.x,
		// body.y to the origin.
		g.pose().scale(SCALE, SCALE, 1f);
		g.pose().translate(-body.x(), -body.y(), 0f);

		painter.accept(g);
		// Buffered GUI geometry would otherwise be drawn later against the world projection and
		// the main target.
		g.flush(); //flush while the ortho projection is still live

		// Restore runs in reverse order of setup; skipping any step leaves the world pass with the
		// GUI projection or drawing into this target.
		RenderSystem.setShaderFogStart(fogStart);
		view.popMatrix();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.restoreProjectionMatrix();
		mc.getMainRenderTarget().bindWrite(true); //hand drawing back to the main target

		painted = true;
	}

	// === emit: the body as one quad over the face, then the lifted rects over it ============================

	/**
	 * Appends the baked body plus the lifted rects to {@code buffers}, mapped through {@code toUi}.
	 * Each lifted rect ({@code x0, y0, x1, y1, z}) is a piece cut out of the image, so it lands over
	 * the spot it came from. Does nothing until the canvas has been painted.
	 */
	public void draw(Matrix4f toUi, BoxElement body, List<float[]> lifted, MultiBufferSource buffers) {
		// Before the first paint the texture is registered but holds nothing, so drawing would
		// show an empty or undefined image.
		if (!painted || target == null) return;
		VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(location));
		// One normal serves every vertex because the body and lifted quads all lie in parallel
		// planes.
		Vector3f n = toUi.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();

		float x0 = body.x();
		float y0 = body.y();
		float x1 = x0 + body.w();
		float y1 = y0 + body.h();

		//the body first, then each lifted rect over it
		quad(v, toUi, n, x0, y0, x1, y1, 0f, 0f, 1f, 1f, 0f);

		for (float[] r : lifted) {
			// Example: body x 10, w 100, a lifted rect from x 35 to 60 samples u 0.25 to 0.5.
			float u0 = (r[0] - x0) / body.w();
			float u1 = (r[2] - x0) / body.w();
			float vTop = 1f - (r[1] - y0) / body.h(); //the canvas reads top-down, the geometry bottom-up
			float vBottom = 1f - (r[3] - y0) / body.h();
			// r[4] raises the piece along the face normal, scaled like the UI units by onFace.
			quad(v, toUi, n, r[0], r[1], r[2], r[3], r[4], u0, vTop, u1, vBottom);
		}
	}

	/**
	 * Vertices run top-left, bottom-left, bottom-right, top-right; changing the winding flips the
	 * quad.
	 */
	private static void quad(VertexConsumer v, Matrix4f m, Vector3f n,
			float x0, float y0, float x1, float y1, float z, float u0, float vTop, float u1, float vBottom) {
		vertex(v, m, n, x0, y0, z, u0, vTop);
		vertex(v, m, n, x0, y1, z, u0, vBottom);
		vertex(v, m, n, x1, y1, z, u1, vBottom);
		vertex(v, m, n, x1, y0, z, u1, vTop);
	}

	private static void vertex(VertexConsumer v, Matrix4f m, Vector3f n, float x, float y, float z, float u, float vv) {
		//full-bright, so the face reads the same regardless of world light
		v.addVertex(m, x, y, z).setColor(-1).setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0xF000F0).setNormal(n.x, n.y, n.z);
	}

	/**
	 * Maps UI coordinates onto the face quad: scaled to fit, centered, just off the surface.
	 */
	public static Matrix4f onFace(Vector3f center, Vector3f right, Vector3f up, Vector3f normal,
			float width, float height, BoxElement body) {
		// Uniform scale k keeps the aspect: a 960x540 body on a 2x2 face gets k = 2/960, leaving
		// the sides vertically padded.
		float k = Math.min(width / body.w(), height / body.h());
		Vector3f origin = new Vector3f(center)
				.sub(new Vector3f(right).mul(body.w() * k / 2f))
				.add(new Vector3f(up).mul(body.h() * k / 2f)) //up is -UI y
				.add(new Vector3f(normal).mul(0.03f));        //just off the glass
		Vector3f x = new Vector3f(right).mul(k);
		Vector3f y = new Vector3f(up).mul(-k);                //UI y grows downward
		Vector3f z = new Vector3f(normal).mul(k);             //so painter depth order carries over faithfully
		// Column-major: the columns are the scaled right, down and normal axes, then origin;
		// translating by -body.x, -body.y puts the body's corner on origin.
		return new Matrix4f(x.x, x.y, x.z, 0f, y.x, y.y, y.z, 0f, z.x, z.y, z.z, 0f,
				origin.x, origin.y, origin.z, 1f).translate(-body.x(), -body.y(), 0f);
	}

	/**
	 * Where a click lands in the body, given the UI-to-clip matrix that was active when it was projected.
	 * Returns {@code {x, y}} in UI coordinates, or null when the ray is parallel to the face.
	 */
	public static float[] unproject(Matrix4f uiToClip, double ndcX, double ndcY) {
		// The inverse maps NDC points at depth -1 and 1 back into UI space, giving two points on
		// the click ray.
		Matrix4f back = new Matrix4f(uiToClip).invert();
		Vector3f near = back.transformProject((float) ndcX, (float) ndcY, -1f, new Vector3f());
		Vector3f far = back.transformProject((float) ndcX, (float) ndcY, 1f, new Vector3f());
		//the face is the z=0 plane: where along the click ray does z reach 0?
		if (Math.abs(far.z - near.z) < 1e-6f) return null;
		// s may fall outside 0..1 when the face is outside the near-far span; the point is
		// returned anyway.
		float s = -near.z / (far.z - near.z);
		return new float[]{near.x + (far.x - near.x) * s, near.y + (far.y - near.y) * s};
	}
}
