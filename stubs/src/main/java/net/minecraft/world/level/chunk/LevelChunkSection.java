// Stand-in for Minecraft's 16-high chunk section holding block states.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final BooleanSupplier randomlyTicking;

    public LevelChunkSection(PalettedContainer<BlockState> states) { this(states, null); }

    /** A section whose level counts its randomly ticking blocks (null: the section's blocks are looked through). */
    public LevelChunkSection(PalettedContainer<BlockState> states, BooleanSupplier randomlyTicking) {
        this.states = states;
        this.randomlyTicking = randomlyTicking;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public FluidState getFluidState(int x, int y, int z) { return getBlockState(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * The lock argument is ignored in this stub; Minecraft acquires the container when it is true
     * and keeps the section's block counts.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        return states.getAndSet(x, y, z, state);
    }

    public boolean hasOnlyAir() { return !states.maybeHas(state -> !state.isAir()); }

    public boolean isRandomlyTicking() {
        return randomlyTicking != null ? randomlyTicking.getAsBoolean() : states.maybeHas(BlockState::isRandomlyTicking);
    }

    public PalettedContainer<BlockState> getStates() { return states; }

    public void acquire() { states.acquire(); }

    public void release() { states.release(); }
}
