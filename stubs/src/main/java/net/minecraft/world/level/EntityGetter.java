// Stand-in for Minecraft's read access to the entities of a level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity e : getEntities(null, box, e -> type.isInstance(e))) {
            T t = type.cast(e);
            if (predicate.test(t)) result.add(t);
        }
        return result;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        if (box.getSize() < 1.0E-7) return List.of();
        List<VoxelShape> shapes = new ArrayList<>();
        // Spectators are not filtered out here, unlike Minecraft, which drops them before testing
        // whether an entity can collide.
        Predicate<Entity> collides = entity == null ? e -> e.canBeCollidedWith(null) : entity::canCollideWith;
        for (Entity e : getEntities(entity, box.inflate(1.0E-7), collides)) shapes.add(Shapes.create(e.getBoundingBox()));
        return shapes;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestDist = -1.0;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestDist < 0.0 || d < bestDist)) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    default Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, p -> !p.isSpectator());
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
}
