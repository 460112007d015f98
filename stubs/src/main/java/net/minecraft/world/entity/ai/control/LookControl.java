// Stand-in for Minecraft's mob look control: stores where the mob wants to look.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 target) { setLookAt(target.x, target.y, target.z); }
    public void setLookAt(Entity target) { setLookAt(target.getX(), target.getEyeY(), target.getZ()); }
    public void setLookAt(Entity target, float yMax, float xMax) { setLookAt(target); }
    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; lookAtCooldown = true; }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }
    public boolean isLookingAtTarget() { return lookAtCooldown; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    /**
     * Empty here; Minecraft's tick turns the head toward the wanted point within yMax and xMax,
     * which the overloads ignore.
     */
    public void tick() {}
}
