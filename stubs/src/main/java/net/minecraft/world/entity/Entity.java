// Stand-in for the game's Entity (not served by any registry): identity, position, rotation, view ray (hitting
// sub-level blocks too, as with the physics add-on) and removal.
package net.minecraft.world.entity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    private boolean shiftKeyDown;
    private boolean invisible;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Component getName() {
        // Gives the type's toString as literal text; the game gives a custom name if set, else the
        // type's translatable name.
        return Component.literal(type.toString());
    }

    public Component getDisplayName() {
        return getName();
    }

    public void sendSystemMessage(Component message) {
    }

    /** Whether the entity may run commands of this permission level; plain entities may not. */
    public boolean hasPermissions(int level) {
        return false;
    }

    // --- position and rotation ---------------------------------------------

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        // Only stores the coordinates; the game's setPos also moves the bounding box and tells the
        // level, keeping the entity's chunk section current.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity with no interpolation from where it was. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = this.yRot;
        xRotO = this.xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        // Every pitch is clamped to ±90 degrees here; the game's setXRot only rejects non-finite
        // values.
        this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        // Here 0.85 of the box height unless a subclass overrides it; in the game each type
        // declares its eye height, such as a player's 1.62.
        return getBbHeight() * 0.85f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0, getEyeHeight(), 0);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** The unit look vector for a pitch and yaw in degrees (yaw 0 looks south, +z). */
    public Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0f);
    }

    /** The first non-air block along the view ray within {@code distance}, or a miss at the ray's end. Blocks of
     *  sub-levels count too (as with the physics add-on): such a hit is given in the sub-level's plot coordinates. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        // hitFluids is ignored and any non-air block counts as a full cube; the game's pick clips
        // against block outline shapes and, when asked, fluids.
        Vec3 from = getEyePosition(partialTick);
        Vec3 dir = getViewVector(partialTick);
        BlockHitResult best = level == null ? null : clip(from, dir, distance);
        double bestSqr = best == null ? Double.MAX_VALUE : best.getLocation().distanceToSqr(from);
        if (level != null) {
            for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                Pose3dc pose = subLevel.logicalPose();
                Vector3d d = pose.orientation().transformInverse(new Vector3d(dir.x, dir.y, dir.z)).div(pose.scale()).normalize();
                BlockHitResult hit = clip(pose.transformPositionInverse(from), new Vec3(d.x, d.y, d.z), distance);
                double sqr = hit == null ? Double.MAX_VALUE : pose.transformPosition(hit.getLocation()).distanceToSqr(from);
                if (sqr < bestSqr) {
                    best = hit;
                    bestSqr = sqr;
                }
            }
        }
        if (best != null) return best;
        Vec3 to = from.add(dir.scale(distance));
        return BlockHitResult.miss(to, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clip(Vec3 from, Vec3 dir, double distance) {
        int bx = (int) Math.floor(from.x), by = (int) Math.floor(from.y), bz = (int) Math.floor(from.z);
        int sx = dir.x > 0 ? 1 : -1, sy = dir.y > 0 ? 1 : -1, sz = dir.z > 0 ? 1 : -1;
        double dx = dir.x == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x);
        double dy = dir.y == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y);
        double dz = dir.z == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z);
        double tx = dir.x == 0 ? Double.MAX_VALUE : ((sx > 0 ? bx + 1 - from.x : from.x - bx) * dx);
        double ty = dir.y == 0 ? Double.MAX_VALUE : ((sy > 0 ? by + 1 - from.y : from.y - by) * dy);
        double tz = dir.z == 0 ? Double.MAX_VALUE : ((sz > 0 ? bz + 1 - from.z : from.z - bz) * dz);
        Direction face = null;
        double t = 0;
        while (t <= distance) {
            // The block holding the ray's start is never tested here, unlike the game's clip,
            // which checks it first.
            if (face != null && !level.getBlockState(new BlockPos(bx, by, bz)).isAir()) {
                return new BlockHitResult(from.add(dir.scale(t)), face, new BlockPos(bx, by, bz), false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += dx;
                bx += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += dy;
                by += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += dz;
                bz += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return null;
    }

    // --- state --------------------------------------------------------------

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isInvisible() {
        // Nothing in this stub sets it, so it stays false; the game reads it from the entity's
        // synced flags.
        return invisible;
    }

    /** Removed once its level no longer holds it, as when a player leaves. */
    public boolean isRemoved() {
        return level == null || !level.getAllEntities().contains(this);
    }

    /** One game tick: remembers where the entity was, for interpolation. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }
}
