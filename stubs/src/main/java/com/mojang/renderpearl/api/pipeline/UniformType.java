// Stand-in for Minecraft's uniform binding type.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER }
