// Stand-in for Minecraft's GUI render state.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public final List<PictureInPictureRenderState> pictures = new ArrayList<>();

    public void submitPicturesInPictureState(PictureInPictureRenderState state) { pictures.add(state); }

    public void reset() { pictures.clear(); }
}
