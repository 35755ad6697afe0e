// Stand-in for the physics add-on's per-level physics system (not served by any registry): only holds the pipeline.
package dev.ryanhcode.sable.api.physics;

public class SubLevelPhysicsSystem {
    private final PhysicsPipeline pipeline = new PhysicsPipeline();

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }
}
