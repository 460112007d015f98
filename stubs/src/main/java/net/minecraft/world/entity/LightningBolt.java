// Stand-in for Minecraft's lightning bolt: visual-only flag and the player who caused it.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private @Nullable ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); noPhysics = true; }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }
    public void setCause(@Nullable ServerPlayer cause) { this.cause = cause; }
    public @Nullable ServerPlayer getCause() { return cause; }

    @Override public void tick() {
        super.tick();
        // Gone after three ticks; the game's bolt also sets fires and strikes nearby entities.
        if (--life < 0) discard();
    }
}
