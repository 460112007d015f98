// Stand-in for Minecraft's command build context (the registries commands may look up).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
