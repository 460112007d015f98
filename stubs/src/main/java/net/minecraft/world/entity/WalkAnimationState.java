// Stand-in for Minecraft's walk animation state: speed and position of the limb swing.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    public void setSpeed(float speed) { this.speed = speed; }
    public void update(float targetSpeed, float factor, float positionScale) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
        this.positionScale = positionScale;
    }
    public void stop() { speedOld = 0.0F; speed = 0.0F; position = 0.0F; }
    public float speed() { return speed; }
    public float speed(float partialTick) { return Math.min(speedOld + (speed - speedOld) * partialTick, 1.0F); }
    public float position() { return position * positionScale; }
    public float position(float partialTick) { return (position - speed * (1.0F - partialTick)) * positionScale; }
}
