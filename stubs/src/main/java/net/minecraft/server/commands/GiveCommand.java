// Stand-in for Minecraft's /give command (not registered by the stand-in).
package net.minecraft.server.commands;

public class GiveCommand {
}
