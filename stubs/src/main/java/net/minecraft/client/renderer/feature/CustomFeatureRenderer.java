// Stand-in for Minecraft's custom geometry feature renderer.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public class CustomFeatureRenderer {
    /** Runs every stored submission into a buffer of its own and returns the buffers. */
    public List<BufferBuilder> render(Storage storage) {
        List<BufferBuilder> buffers = new ArrayList<>();
        for (Submit submit : storage.submits()) {
            BufferBuilder buffer = new BufferBuilder();
            submit.customGeometryRenderer().render(submit.pose(), buffer);
            buffers.add(buffer);
        }
        return buffers;
    }

    public record Submit(PoseStack.Pose pose, RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
    }

    public static class Storage {
        private final List<Submit> submits = new ArrayList<>();

        public void submit(Submit submit) { submits.add(submit); }

        public List<Submit> submits() { return submits; }

        public void clear() { submits.clear(); }
    }
}
