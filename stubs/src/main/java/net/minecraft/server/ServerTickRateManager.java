// Stand-in for Minecraft's server tick rate manager.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
}
