// Stand-in for Minecraft's view frustum (box tests against its bounds).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private AABB bounds = AABB.INFINITE;
    private AABB nearPlaneBounds = new AABB(-0.05, -0.05, -0.05, 0.05, 0.05, 0.05);

    public void setBounds(AABB bounds) { this.bounds = bounds; }

    public void setNearPlaneBounds(AABB bounds) { this.nearPlaneBounds = bounds; }

    /**
     * Tests only against an axis-aligned box, unlike Minecraft, which tests against the view's
     * planes.
     */
    public boolean isVisible(AABB box) { return bounds.intersects(box); }

    public AABB getNearPlaneBounds() { return nearPlaneBounds; }
}
