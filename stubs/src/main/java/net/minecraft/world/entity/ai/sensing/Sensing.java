// Stand-in for Minecraft's mob sensing: caches line-of-sight answers for one tick.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import java.util.HashSet;
import java.util.Set;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() { seen.clear(); unseen.clear(); }

    public boolean hasLineOfSight(Entity target) {
        int id = target.getId();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean sees = mob.hasLineOfSight(target);
        (sees ? seen : unseen).add(id);
        return sees;
    }
}
