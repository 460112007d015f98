// Stand-in for Minecraft's in-game GUI: the screen slot (setScreen stores and initialises it), the overlay and the HUD.
package net.minecraft.client.gui;

import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;
    private Overlay overlay;
    private final GuiRenderer renderer;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
        this.renderer = new GuiRenderer(new GuiRenderState(), List.of(), minecraft.getWindow().getGuiScale());
    }

    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) old.removed();
        // A null screen only empties the slot, whereas the game opens the title screen when no
        // level is loaded and the death screen when the player is dying.
        this.screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void tick() { hud.tick(); }

    /** One frame's GUI pass: the HUD elements (unless hidden), then the open screen; the draws are recorded, then rendered. */
    public GuiGraphicsExtractor extractFrame(DeltaTracker deltaTracker, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        if (!hud.isHidden() && minecraft.player != null) HudElementRegistry.renderAll(graphics, deltaTracker);
        if (screen != null)
            screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        renderer.render(graphics);
        return graphics;
    }
}
