// Stand-in for Minecraft's GPU sampler.
package com.mojang.renderpearl.api.textures;

public class GpuSampler implements AutoCloseable {
    private final AddressMode addressMode;
    private final FilterMode filter;

    public GpuSampler(AddressMode addressMode, FilterMode filter) {
        this.addressMode = addressMode;
        this.filter = filter;
    }

    public AddressMode getAddressMode() { return addressMode; }
    public FilterMode getFilter() { return filter; }
    @Override public void close() { }
}
