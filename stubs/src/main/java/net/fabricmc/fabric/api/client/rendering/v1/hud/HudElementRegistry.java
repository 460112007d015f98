// Stand-in for Fabric API's HUD element registry: elements kept in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>();
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static synchronized void addFirst(Identifier id, HudElement element) {
        put(id, element);
        ORDER.add(0, id);
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        put(id, element);
        ORDER.add(id);
    }

    private static void put(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already registered: " + id);
    }

    /** Draws every element in order, as the game's HUD pass does. */
    public static synchronized void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // This method exists only in this stub; Fabric's registry has no render call, since the
        // game draws the elements itself.
        for (Identifier id : new ArrayList<>(ORDER)) ELEMENTS.get(id).render(graphics, deltaTracker);
    }
}
