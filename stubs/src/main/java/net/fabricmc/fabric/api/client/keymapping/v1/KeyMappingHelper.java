// Stand-in for Fabric API's key mapping helper: keeps the mod's key mappings in a list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Only rejects the same mapping twice; Fabric also rejects two mappings with equal names.
        if (MAPPINGS.contains(mapping)) throw new IllegalArgumentException("Key mapping already registered");
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static List<KeyMapping> registered() {
        return List.copyOf(MAPPINGS);
    }
}
