// Stand-in for Minecraft's goal selector: a prioritized set of goals.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            wrapped.stop();
            return true;
        });
    }

    public void removeGoal(Goal goal) { removeAllGoals(g -> g == goal); }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    /**
     * Ignores priority and flags: every usable goal runs. Minecraft runs one goal per flag, lowest
     * number first.
     */
    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning()) {
                if (!wrapped.getGoal().canContinueToUse()) wrapped.stop();
                else wrapped.getGoal().tick();
            } else if (wrapped.getGoal().canUse()) {
                wrapped.start();
            }
        }
    }
}
