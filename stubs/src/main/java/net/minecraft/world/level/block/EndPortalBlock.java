// Stand-in for Minecraft's end portal block.
package net.minecraft.world.level.block;

public class EndPortalBlock extends Block {
    public EndPortalBlock(Properties properties) { super(properties); }
}
