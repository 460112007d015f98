// Stand-in for Minecraft's walk animation state.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }
    public float speed() { return speed; }
    public float position() { return position; }
}
