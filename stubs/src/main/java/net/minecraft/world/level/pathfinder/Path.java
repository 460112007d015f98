// Stand-in for Minecraft's path (a list of nodes walked in order).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public final class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        // Copies the nodes into an unmodifiable list, whereas Minecraft's path keeps the list it
        // is given.
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() { return nodes.size(); }

    public Node getNode(int index) { return nodes.get(index); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.getLast(); }

    public void advance() { nextNodeIndex++; }

    public Node getNextNode() { return nodes.get(nextNodeIndex); }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public boolean canReach() { return reached; }

    public BlockPos getTarget() { return target; }
}
