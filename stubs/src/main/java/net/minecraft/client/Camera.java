// Stand-in for the game's Camera (not served by any registry): a position and first/third person.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean detached;

    public Vec3 getPosition() {
        return position;
    }

    public boolean isDetached() {
        return detached;
    }

    public void set(Vec3 position, boolean detached) {
        this.position = position;
        this.detached = detached;
    }
}
