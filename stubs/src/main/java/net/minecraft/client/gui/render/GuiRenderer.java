// Stand-in for Minecraft's GUI renderer: renders a frame's recorded GUI, each item into a slot of the item atlas and each picture-in-picture element by its renderer (nothing is drawn).
package net.minecraft.client.gui.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.item.ItemStack;

public class GuiRenderer {
    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();
    private final GuiItemAtlas itemAtlas;
    private final int guiScale;

    public GuiRenderer(GuiRenderState renderState, List<PictureInPictureRenderer<?>> pictureInPictureRenderers, int guiScale) {
        this.renderState = renderState;
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers) this.pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
        this.itemAtlas = new GuiItemAtlas(512, 16 * guiScale);
        this.guiScale = guiScale;
    }

    public void render(GuiGraphicsExtractor graphics) {
        int slot = 0;
        // Only item draws are handled, each given the next slot in order every frame; the game
        // keeps an item's slot across frames and moves to a larger atlas when the slots run out.
        for (GuiGraphicsExtractor.Draw draw : graphics.draws()) {
            if (!draw.kind().equals("item")) continue;
            ItemStackRenderState item = new ItemStackRenderState();
            item.setStack((ItemStack) draw.what());
            itemAtlas.drawToSlot(slot % itemAtlas.slotsPerRow(), slot / itemAtlas.slotsPerRow(), false, item);
            slot++;
        }
        for (PictureInPictureRenderState picture : renderState.pictures) prepare(picture);
        renderState.reset();
    }

    @SuppressWarnings("unchecked")
    private <T extends PictureInPictureRenderState> void prepare(T picture) {
        PictureInPictureRenderer<T> renderer = (PictureInPictureRenderer<T>) pictureInPictureRenderers.get(picture.getClass());
        if (renderer != null) renderer.prepare(picture, renderState, featureRenderDispatcher, guiScale);
    }
}
