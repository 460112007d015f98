// Stand-in for Minecraft's resource manager.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    InputStream open(Identifier location) throws IOException;
}
