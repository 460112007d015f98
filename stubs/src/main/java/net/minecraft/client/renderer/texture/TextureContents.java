// Stand-in for Minecraft's loaded texture contents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public record TextureContents(NativeImage image, Object metadata) implements AutoCloseable {
    public static TextureContents load(ResourceManager resources, Identifier identifier) throws IOException {
        try (InputStream input = resources.open(identifier)) {
            BufferedImage decoded = ImageIO.read(input);
            if (decoded == null) throw new IOException("Not an image: " + identifier);
            NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
            for (int y = 0; y < decoded.getHeight(); y++)
                for (int x = 0; x < decoded.getWidth(); x++)
                    image.setPixel(x, y, decoded.getRGB(x, y));
            // Metadata is always null in this stub, unlike Minecraft, which reads the texture's
            // metadata section when there is one.
            return new TextureContents(image, null);
        }
    }

    @Override public void close() { image.close(); }
}
