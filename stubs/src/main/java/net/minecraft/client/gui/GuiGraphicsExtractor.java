// Stand-in for Minecraft's GUI draw collector: draw calls are recorded in a list (nothing is rendered).
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    /** One recorded draw: its kind ("fill", "text", "blit", "item", "tooltip"), a position and its payload. */
    public record Draw(String kind, int x, int y, Object what, int color) { }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Draw> draws = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    private int scissors;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<Draw> draws() { return draws; }

    /** The texts drawn so far, as plain strings. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.kind().equals("text")) out.add(String.valueOf(d.what()));
        return out;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Corners are recorded as given, not reordered, untransformed by the pose and unclipped by
        // any scissor; the game orders the corners, applies the current pose and clips to the
        // active scissor.
        draws.add(new Draw("fill", x0, y0, new int[]{x1, y1}, color));
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) { scissors++; }
    public void disableScissor() { if (scissors > 0) scissors--; }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and text is recorded whatever the colour's alpha, whereas the
        // game draws a shadow when asked and draws nothing when alpha is 0.
        if (text != null) draws.add(new Draw("text", x, y, text, color));
    }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) draws.add(new Draw("text", x, y, text.getString(), color));
    }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        draws.add(new Draw("text", x, y, text.text(), color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        draws.add(new Draw("blit", x, y, texture, -1));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        draws.add(new Draw("blit", x, y, texture, -1));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        draws.add(new Draw("blit", x, y, texture, color));
    }

    public void item(ItemStack stack, int x, int y) {
        draws.add(new Draw("item", x, y, stack, -1));
    }

    /**
     * Each tooltip call adds a record, whereas in the game a later tooltip for the next frame
     * replaces the one set before it.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        draws.add(new Draw("tooltip", x, y, text.getString(), -1));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        draws.add(new Draw("tooltip", x, y, lines, -1));
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        draws.add(new Draw("tooltip", x, y, stack, -1));
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        draws.add(new Draw("tooltip", x, y, text.getString(), -1));
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return (text, x, y, color) -> draws.add(new Draw("text", x, y, text.getString(), color));
    }

    public enum HoveredTextEffects {
        NONE,
        TOOLTIP_ONLY,
        TOOLTIP_AND_CURSOR
    }
}
