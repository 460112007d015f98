// Stand-in for Minecraft's client level: a client-side Level whose entities tick through tickNonPassenger/tickPassenger; entities load and unload with Fabric's client events.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    private net.minecraft.core.RegistryAccess registryAccess;

    /**
     * Here registryAccess() gives null; Minecraft's client level always holds the connection's
     * registries.
     */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The level the server names when the client enters it (login or respawn): its dimension, type and the registries sent with it. */
    public ClientLevel(ResourceKey<Level> dimension, net.minecraft.world.level.dimension.DimensionType type, net.minecraft.core.RegistryAccess registries) {
        super(dimension, type, true);
        this.registryAccess = registries;
    }

    @Override public net.minecraft.core.RegistryAccess registryAccess() { return registryAccess; }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    private final List<net.minecraft.core.particles.ParticleOptions> particles = new ArrayList<>();

    /** Particles the level was asked to add, in order (nothing is drawn). */
    public List<net.minecraft.core.particles.ParticleOptions> particles() { return particles; }

    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle);
    }

    /** Adds an entity the server sent; Fabric's client entity load event fires as the game's hook does. */
    public void addEntity(Entity entity) {
        if (addFreshEntity(entity)) ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.remove(reason);
            removeEntity(entity);
        }
    }

    /** Drops an entity from the level; Fabric's client entity unload event fires. */
    @Override
    public void removeEntity(Entity entity) {
        boolean present = entities.contains(entity);
        super.removeEntity(entity);
        if (present) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** Ticks every entity that is not riding another; passengers tick through their vehicle. */
    public void tickEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Entity entity : all) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            } else if (!entity.isPassenger()) {
                tickNonPassenger(entity);
            }
        }
        gameTime++;
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity next : passenger.getPassengers()) tickPassenger(passenger, next);
    }
}
