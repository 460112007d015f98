// Stand-in for Minecraft's GPU device information.
package com.mojang.renderpearl.api.device;

public record GpuDeviceInfo(String backendName, boolean isZZeroToOne) {
}
