// Stand-in for Minecraft's feature render dispatcher.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeCollection;

public class FeatureRenderDispatcher {
    private final CustomFeatureRenderer customFeatureRenderer = new CustomFeatureRenderer();

    public CustomFeatureRenderer getCustomFeatureRenderer() { return customFeatureRenderer; }

    public PreparedFrame prepare(SubmitNodeCollection collection) { return new PreparedFrame(collection); }

    public static class PreparedFrame implements AutoCloseable {
        private final SubmitNodeCollection collection;
        private boolean closed;

        public PreparedFrame(SubmitNodeCollection collection) { this.collection = collection; }

        public SubmitNodeCollection collection() { return collection; }

        public boolean isClosed() { return closed; }

        @Override public void close() { closed = true; }
    }
}
