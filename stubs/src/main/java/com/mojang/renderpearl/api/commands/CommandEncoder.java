// Stand-in for Minecraft's GPU command encoder (records commands).
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    private final List<String> recorded;

    public CommandEncoder() { this(new ArrayList<>()); }

    public CommandEncoder(List<String> recorded) { this.recorded = recorded; }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        recorded.add("renderPass " + (label == null ? "" : label.get()));
        return new RenderPass(label == null ? "" : label.get(), color, depth, recorded);
    }

    /**
     * Only labels are recorded here: colours, depth values, copy regions and images are dropped
     * and no texture changes, whereas the real encoder clears, copies and uploads texels.
     */
    public void clearColorTexture(GpuTexture texture, Vector4f color) { recorded.add("clearColor " + texture.getLabel()); }

    public void clearDepthTexture(GpuTexture texture, double depth) { recorded.add("clearDepth " + texture.getLabel()); }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4f clearColor, GpuTexture depth, double clearDepth) {
        recorded.add("clearColorAndDepth " + color.getLabel() + " " + depth.getLabel());
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
        recorded.add("copy " + source.getLabel() + " -> " + destination.getLabel());
    }

    public void writeToTexture(GpuTexture texture, NativeImage image) { recorded.add("write " + texture.getLabel()); }
}
