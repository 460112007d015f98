// Stand-in for Minecraft's structure placement state of a chunk generator.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> ringPositions = new HashMap<>();
    private boolean hasGeneratedPositions;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public void ensureStructuresGenerated() {
        if (!hasGeneratedPositions) {
            generatePositions();
            hasGeneratedPositions = true;
        }
    }

    private void generatePositions() {
        for (Holder<StructureSet> set : possibleStructureSets) {
            if (set.value().placement() instanceof ConcentricRingsStructurePlacement ring) {
                // The positions are computed at once and stored as a finished future, while
                // Minecraft computes them on a worker thread.
                ringPositions.put(ring, CompletableFuture.completedFuture(ringPositions(ring)));
            }
        }
    }

    /** The placement's count positions on rings around the world's centre, distance chunks apart: spread on the first ring,
     * spread more on each next one, evenly around it from an angle that the seed and salt pick. */
    private List<ChunkPos> ringPositions(ConcentricRingsStructurePlacement placement) {
        // This is a simpler layout than Minecraft's, which uses other radius and spread steps,
        // jitters each radius and moves each position onto a nearby preferred biome.
        java.util.Random random = new java.util.Random(levelSeed ^ placement.salt());
        List<ChunkPos> positions = new ArrayList<>();
        int ring = 0, onRing = 0, ringSize = Math.max(1, placement.spread());
        double angle = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < placement.count(); i++) {
            double radius = placement.distance() * (ring + 1);
            positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius), (int) Math.round(Math.sin(angle) * radius)));
            angle += Math.PI * 2 / ringSize;
            if (++onRing == ringSize) {
                ring++;
                onRing = 0;
                ringSize += Math.max(1, placement.spread());
                angle = random.nextDouble() * Math.PI * 2;
            }
        }
        return positions;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        ensureStructuresGenerated();
        List<StructurePlacement> placements = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets) {
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (entry.structure().value() == structure.value()) {
                    placements.add(set.value().placement());
                    break;
                }
            }
        }
        return placements;
    }

    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        ensureStructuresGenerated();
        CompletableFuture<List<ChunkPos>> future = ringPositions.get(placement);
        return future == null ? null : future.join();
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    public RandomState randomState() { return randomState; }

    public long getLevelSeed() { return levelSeed; }
}
