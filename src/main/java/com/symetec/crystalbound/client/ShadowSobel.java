/*
 * Runs a full-screen post step for the shadow world and rift effects. Each frame it draws the main
 * colour target through the sobel pipeline into a scratch texture, then copies the result back
 * with the present pipeline. Per-frame inputs reach the shader through a 1776-byte uniform block
 * (depth flags, eye position, inverse view-projection, nearest lamps, red-glass warning boxes and
 * rift fields) and three samplers. Lamp data comes from refreshLamps, which bakes each nearby
 * lamp's block-light neighbourhood into one 32-row band of a light atlas and reuses bakes keyed by
 * a hash of that neighbourhood. All GPU objects and caches are static: render builds them lazily,
 * and they are dropped together when the colour target, level or size changes, and on disconnect
 * or shutdown.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.block.ShadowBlocks;
import com.symetec.crystalbound.client.compat.ShadowIrisDepth;
import com.symetec.crystalbound.power.ShadowPower;
import com.symetec.crystalbound.util.ShadowLampFalloff;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Transformation;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Holds only static state, so one set of GPU resources serves the whole client. Disconnect cleanup
 * goes through client.execute, so clear runs on the client thread like render.
 */
public final class ShadowSobel {
    /**
     * MAX_LAMPS sets both the atlas band count and the 64 lamp slots in the uniform block.
     * LIGHT_SIDE is the edge of the cube sampled around each lamp. MAX_WARNINGS caps warning boxes
     * at the eight slots the uniform layout reserves.
     */
    private static final int MAX_LAMPS = 64, LIGHT_SIDE = 32, MAX_WARNINGS = 8;
    /**
     * Each lamp's 32x32x32 cube is flattened into a band 32 rows high. x and z share the width as
     * x + z*32, and height runs down the rows, so 64 bands give a 1024 by 2048 atlas.
     */
    private static final int LIGHT_ATLAS_WIDTH = 32 * LIGHT_SIDE, LIGHT_ATLAS_HEIGHT = MAX_LAMPS * LIGHT_SIDE;
    private static RenderPipeline sobel, present;
    /**
     * source and sourceDepth are identity references to textures this class did not create, the
     * colour target and the Iris depth. They are compared each frame but never closed, while
     * scratch is created and closed here.
     */
    private static GpuTexture scratch, source, sourceDepth;
    private static GpuTextureView view, depthView;
    private static GpuTexture lightAtlas;
    private static GpuTextureView lightAtlasView;
    /**
     * CPU copy of the atlas. It is edited one band at a time and uploaded whole when any band
     * changes.
     */
    private static NativeImage lightPixels;
    /**
     * Per atlas slot, the lamp block and signature last written into that band, so an unchanged
     * lamp in the same slot skips all work.
     */
    private static final BlockPos[] cachedLampBlocks = new BlockPos[MAX_LAMPS];
    private static final long[] cachedLampSignatures = new long[MAX_LAMPS];
    private record LampField(long signature, int[] colors) {}
    /**
     * Baked colours per lamp block, independent of slot. A lamp that lands in another slot after
     * re-sorting can be copied instead of re-traced, and entries for lamps no longer found are
     * pruned on each scan.
     */
    private static final Map<BlockPos, LampField> fields = new HashMap<>();
    /**
     * Ring of uniform buffers. The current one is filled and bound each frame, then rotated so the
     * next frame writes a different one.
     */
    private static MappableRingBuffer settings;
    /**
     * Level and size the resources were built for; a change in either triggers a full rebuild.
     */
    private static Object world;
    private static int width, height;
    private static long lastLampScan = Long.MIN_VALUE;
    /**
     * Tick and camera block of the last lamp scan; a null centre forces the next scan.
     */
    private static BlockPos lastLampCenter;
    /**
     * Lamp block centres, nearest first, at most MAX_LAMPS. Their order decides which atlas band
     * and uniform slot each lamp uses.
     */
    private static List<Vec3> lamps = List.of();

    /**
     * Registers both pipelines and hooks cleanup. The sobel pass binds the colour image, a depth
     * source, the light atlas and the settings block, while the present pass samples only the
     * scratch result.
     */
    public static void register() {
        sobel = RenderPipelines.register(base("shadow_sobel")
                .withFragmentShader(Crystalbound.id("post/shadow_sobel"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ImageSampler", UniformType.COMBINED_IMAGE_SAMPLER).build())
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER).build())
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("LightSampler", UniformType.COMBINED_IMAGE_SAMPLER).build())
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ShadowConfig", UniformType.UNIFORM_BUFFER).build())
                .build());
        present = RenderPipelines.register(base("shadow_sobel_present")
                .withFragmentShader(Crystalbound.id("post/time_warp_present"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ImageSampler", UniformType.COMBINED_IMAGE_SAMPLER).build())
                .build());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ShadowSobel::clear));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> clear());
    }

    /**
     * Shared pipeline setup: one screen-space vertex shader, no depth state or culling and default
     * colour blending, so each pass simply covers its target.
     */
    private static RenderPipeline.Builder base(String name) {
        return RenderPipeline.builder().withLocation(Crystalbound.id(name))
                .withVertexShader(Crystalbound.id("post/kinetic_screen"))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .withColorTargetState(ColorTargetState.DEFAULT);
    }
    /**
     * Drops every resource here plus ShadowWorldDepth's state. render calls this whenever the
     * effect must stop, so the next active frame rebuilds from nothing.
     */
    public static void clear() {
        releaseResources();
        ShadowWorldDepth.clear();
    }

    /**
     * Closes only objects created here and resets every cache and marker. Nulling source and world
     * makes render's rebuild check trigger on its next call, and nulling lastLampCenter forces an
     * immediate lamp scan.
     */
    private static void releaseResources() {
        if (view != null) view.close();
        if (depthView != null) depthView.close();
        if (lightAtlasView != null) lightAtlasView.close();
        if (lightAtlas != null) lightAtlas.close();
        if (lightPixels != null) lightPixels.close();
        if (scratch != null) scratch.close();
        if (settings != null) settings.close();
        depthView = view = null;
        lightAtlasView = null;
        lightAtlas = null;
        lightPixels = null;
        Arrays.fill(cachedLampBlocks, null);
        Arrays.fill(cachedLampSignatures, 0L);
        fields.clear();
        settings = null;
        sourceDepth = source = scratch = null;
        world = null;
        height = width = 0;
        lastLampScan = Long.MIN_VALUE;
        lastLampCenter = null;
        lamps = List.of();
    }

    /**
     * Per-frame entry point. It clears everything and returns when rifts are inactive, on message
     * or loading screens, or when the main target lacks colour or depth views. Otherwise it
     * gathers lamps, warning boxes and rift fields, packs them into the settings buffer, then runs
     * the sobel and present passes.
     */
    public static void render() {
        Minecraft client = Minecraft.getInstance();
        if (!RiftShadows.active(client.level) || client.gui.screen() instanceof GenericMessageScreen
                || (client.gui.screen() instanceof LevelLoadingScreen)) { clear(); return; }
        RenderTarget target = client.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        if (color == null || target.getColorTextureView() == null
                || target.getDepthTextureView() == null) { clear(); return; }
        GpuDevice device = RenderSystem.getDevice();
        // A new colour texture, level or size invalidates scratch and every lamp cache, so
        // everything is released and recreated. For example, a resize from 1920x1080 to 1280x720
        // rebuilds scratch at the new size, while the atlas keeps its fixed 1024x2048.
        if (source != color || world != client.level || width != color.getWidth(0)
                || height != color.getHeight(0)) {
            releaseResources(); source = color; world = client.level;
            width = color.getWidth(0); height = color.getHeight(0);
            scratch = device.createTexture("Crystalbound Shadow Sobel", 12, color.getFormat(),
                    width, height, 1, 1);
            view = device.createTextureView(scratch);
            lightAtlas = device.createTexture("Crystalbound Shadow native light", 5,
                    GpuFormat.RGBA8_UNORM, LIGHT_ATLAS_WIDTH, LIGHT_ATLAS_HEIGHT, 1, 1);
            lightAtlasView = device.createTextureView(lightAtlas);
            lightPixels = new NativeImage(LIGHT_ATLAS_WIDTH, LIGHT_ATLAS_HEIGHT, false);
            // Starts opaque black so bands never written read as zero light.
            lightPixels.fillRect(0, 0, LIGHT_ATLAS_WIDTH, LIGHT_ATLAS_HEIGHT, 0xff000000);
            // 4*444 = 1776 bytes, which is exactly the end of the last rift normal slot written
            // below.
            settings = new MappableRingBuffer(() -> "Crystalbound Shadow settings", 130, 4 * 444);
        }
        boolean shadowWorld = ShadowPower.isShadow(client.level);
        // Lamps are gathered only in the shadow world; elsewhere the lamp count sent to the shader
        // is zero.
        if (shadowWorld) refreshLamps(client);
        else lamps = List.of();
        List<RiftShadows.Field> rifts = RiftShadows.fields(client.level);
        ArrayList<AABB> warnings = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            // Warning boxes come from block displays with these exact dimensions showing red
            // stained glass. A box spans the display's x/z scale from its origin and a thin y slab
            // from 0.15 below to 0.30 above it.
            if (entity instanceof Display.BlockDisplay d && d.getWidth() == 45 && d.getHeight() == 15
                    && d.getBlockState().is(Blocks.STAINED_GLASS.pick(DyeColor.RED))
                    && d.renderState() != null) {
                Vector3fc scale = d.renderState().transformation().get(1).scale();
                warnings.add(new AABB(d.getX(), d.getY() - .15, d.getZ(),
                        d.getX() + scale.x(), d.getY() + .30, d.getZ() + scale.z()));
                if (warnings.size() == MAX_WARNINGS) break;
            }
        }
        // Depth priority is Iris depth, then ShadowWorldDepth's view, then the main target's
        // depth. The Iris view is recreated only when the texture identity changes. After a
        // rebuild sourceDepth is null, so an Iris texture that is present gets a fresh view.
        GpuTexture irisDepth = ShadowIrisDepth.texture();
        GpuTextureView terrainDepth = irisDepth == null ? ShadowWorldDepth.view() : null;
        if (sourceDepth != irisDepth) {
            if (depthView != null) depthView.close();
            sourceDepth = irisDepth;
            depthView = irisDepth == null ? null : device.createTextureView(irisDepth);
        }
        CommandEncoder encoder = device.createCommandEncoder();
        boolean hasView = ShadowWorldDepth.hasView(client.level);
        Vec3 eye = ShadowWorldDepth.cameraPosition();
        // Byte layout: 0-31 flags, eye and warning count; 32-95 inverse view-projection; 96-1119
        // lamps; 1120-1247 warning minima; 1248-1375 warning maxima; 1376 shadow flag and rift
        // count. Three 128-byte rift arrays follow.
        try (GpuBufferSlice.MappedView mapped = settings.currentBuffer().map(false, true)) {
            ByteBuffer data = mapped.data();
            // Set to 1 only when ShadowWorldDepth has a view and a depth source other than the
            // main target exists.
            data.putFloat(0, hasView && (irisDepth != null || terrainDepth != null) ? 1 : 0);
            data.putFloat(4, lamps.size());
            data.putFloat(8, device.getDeviceInfo().isZZeroToOne() ? 1 : 0);
            data.putFloat(12, ShadowWorldDepth.reversedDepth() ? 1 : 0);
            data.putFloat(16, (float) eye.x).putFloat(20, (float) eye.y).putFloat(24, (float) eye.z)
                    .putFloat(28, warnings.size());
            // Writes the 64-byte matrix into bytes 32 to 95.
            ShadowWorldDepth.inverseViewProjection().get(32, data);
            for (int index = 0; index < lamps.size(); index++) {
                // Lamp i starts at 96 + i*16, so lamp 3 sits at byte 144; the fourth float of each
                // slot is not written here.
                Vec3 lamp = lamps.get(index); int offset = 96 + index * 16;
                data.putFloat(offset, (float) lamp.x).putFloat(offset + 4, (float) lamp.y)
                        .putFloat(offset + 8, (float) lamp.z);
            }
            for (int i = 0; i < warnings.size(); i++) {
                AABB box = warnings.get(i);
                // Minima follow the 64 lamp slots, so warning 0 sits at 96 + 64*16 = 1120. Maxima
                // start eight slots later, at 1248.
                int o = 96 + MAX_LAMPS * 16 + i * 16;
                data.putFloat(o, (float) box.minX).putFloat(o + 4, (float) box.minY)
                        .putFloat(o + 8, (float) box.minZ);
                o = 96 + (MAX_LAMPS + MAX_WARNINGS) * 16 + i * 16;
                data.putFloat(o, (float) box.maxX).putFloat(o + 4, (float) box.maxY)
                        .putFloat(o + 8, (float) box.maxZ);
            }
            // o = 96 + (64 + 16)*16 = 1376, right after the warning maxima.
            int o = 96 + (MAX_LAMPS + MAX_WARNINGS * 2) * 16;
            data.putFloat(o, shadowWorld ? 1 : 0).putFloat(o + 4, rifts.size())
                    .putFloat(o + 8, 0).putFloat(o + 12, 0);
            for (int i = 0; i < rifts.size(); i++) {
                RiftShadows.Field f = rifts.get(i);
                // Centres start at 1392. With 16-byte slots and 128 bytes before the next array,
                // eight rift fields fit.
                int p = o + 16 + i * 16;
                data.putFloat(p, (float) f.center().x).putFloat(p + 4, (float) f.center().y)
                        .putFloat(p + 8, (float) f.center().z).putFloat(p + 12, f.radius());
            }
            for (int i = 0; i < rifts.size(); i++) {
                RiftShadows.Field f = rifts.get(i);
                // Up vectors with opacity begin 128 bytes after the centres, at 1520. Normals
                // begin another 128 bytes later, at 1648, and end at 1776.
                int p = o + 16 + 128 + i * 16;
                data.putFloat(p, (float) f.up().x).putFloat(p + 4, (float) f.up().y)
                        .putFloat(p + 8, (float) f.up().z).putFloat(p + 12, f.opacity());
                p += 128;
                data.putFloat(p, (float) f.normal().x).putFloat(p + 4, (float) f.normal().y)
                        .putFloat(p + 8, (float) f.normal().z).putFloat(p + 12, 0);
            }
        }
        // One nearest, clamp-to-edge sampler serves all three inputs, so atlas texels and depth
        // are read unfiltered.
        GpuSampler sampler = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        // Renders into scratch rather than into the colour texture it samples.
        try (RenderPass pass = encoder.createRenderPass(() -> "Crystalbound Shadow Sobel",
                view, Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(sobel));
            pass.setUniform("ImageSampler", target.getColorTextureView(), sampler);
            pass.setUniform("DepthSampler",
                    depthView != null ? depthView : terrainDepth != null
                            ? terrainDepth : target.getDepthTextureView(), sampler);
            pass.setUniform("LightSampler", lightAtlasView, sampler);
            pass.setUniform("ShadowConfig", settings.currentBuffer());
            // Three vertices, one instance and no vertex buffer; the shared vertex shader supplies
            // the screen coverage.
            pass.draw(3, 1, 0, 0);
        }
        // Rotated after the pass has bound the current buffer, so the next frame's map targets
        // another ring entry.
        settings.rotate();
        // Copies scratch back into the main colour target so later rendering sees the result.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Crystalbound Shadow Sobel present", target.getColorTextureView(),
                Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(present));
            pass.setUniform("ImageSampler", view, sampler);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Finds shadow lamps in loaded chunks around the camera and keeps the 64 nearest. It then
     * makes sure each atlas band holds its lamp's baked light field, re-tracing only lamps whose
     * neighbourhood signature is new.
     */
    private static void refreshLamps(Minecraft client) {
        if (client.level == null) return;
        BlockPos center = BlockPos.containing(client.gameRenderer.mainCamera().position());
        long tick = client.level.getGameTime();
        // Skips the scan when one ran fewer than 20 ticks ago and the camera block is under 4
        // blocks from the last centre. Moving 3 blocks along x gives a squared distance of 9 and
        // skips; moving 4 gives 16 and rescans.
        if (lastLampCenter != null && tick - lastLampScan < 20
                && center.distSqr(lastLampCenter) < 16) return;
        lastLampScan = tick; lastLampCenter = center;
        ArrayList<Vec3> found = new ArrayList<>();
        BlockPos.MutableBlockPos point = new BlockPos.MutableBlockPos();
        // The chunk radius is render distance plus one, so a distance of 12 scans 27 by 27 chunks.
        // With false, getChunk returns null for chunks that are not loaded rather than loading
        // them.
        int range = client.options.getEffectiveRenderDistance() + 1;
        int cx = center.getX() >> 4, cz = center.getZ() >> 4;
        for (int x = cx - range; x <= cx + range; x++)
            for (int z = cz - range; z <= cz + range; z++) {
                LevelChunk chunk = client.level.getChunkSource()
                        .getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int section = 0; section < sections.length; section++) {
                    PalettedContainer<BlockState> states = sections[section].getStates();
                    // maybeHas tests the section palette, skipping sections that cannot hold a
                    // lamp before the 4096-block walk.
                    if (!states.maybeHas(state -> state.is(ShadowBlocks.SHADOW_LAMP))) continue;
                    int baseY = client.level.getMinY() + section * 16;
                    for (int dx = 0; dx < 16; dx++) for (int dy = 0; dy < 16; dy++)
                        for (int dz = 0; dz < 16; dz++)
                            if (states.get(dx, dy, dz).is(ShadowBlocks.SHADOW_LAMP))
                                found.add(Vec3.atCenterOf(new BlockPos(
                                        x * 16 + dx, baseY + dy, z * 16 + dz)));
                }
            }
        // Sorts by squared distance to the camera block centre, so the limit keeps the nearest
        // lamps and slot 0 is the closest.
        found.sort(Comparator.comparingDouble(
                candidate -> candidate.distanceToSqr(Vec3.atCenterOf(center))));
        lamps = found.stream().limit(MAX_LAMPS).toList();
        // The prune set uses every lamp found, not just the kept 64, so fields for lamps just past
        // the limit survive.
        Set<BlockPos> present = found.stream().map(BlockPos::containing).collect(Collectors.toSet());
        fields.keySet().retainAll(present);
        // With no lamps the old bands stay in place, but the shader receives a lamp count of zero.
        if (lamps.isEmpty() || lightAtlas == null || lightPixels == null) return;
        boolean changed = false;
        // The cube index is (dx+16) + (dz+16)*32 + (dy+16)*1024, so offsets -15..15 map to 1..31
        // on each axis and index 0 stays zero.
        int[] brightness = new int[LIGHT_SIDE * LIGHT_SIDE * LIGHT_SIDE];
        for (int index = 0; index < lamps.size(); index++) {
            Arrays.fill(brightness, 0);
            BlockPos lamp = BlockPos.containing(lamps.get(index));
            // FNV-1a style hash over the lit neighbourhood, used to detect changes
            long signature = 0xcbf29ce484222325L;
            // Only a sphere of radius 15 is sampled. Columns with dx²+dz² over 225 are skipped,
            // and each kept column spans ±floor(sqrt(225 - dx² - dz²)); for dx=3, dz=4, sqrt(200)
            // = 14.1, so dy runs -14..14.
            for (int dx = -15; dx <= 15; dx++) for (int dz = -15; dz <= 15; dz++) {
                int horizontal = dx * dx + dz * dz;
                if (horizontal > 15 * 15) continue;
                // An unloaded column mixes a fixed constant into the hash, so loading it later
                // changes the sequence hashed and forces a rebake.
                if (!client.level.hasChunk(lamp.getX() + dx >> 4, lamp.getZ() + dz >> 4)) {
                    signature = (signature ^ 0x9e3779b97f4a7c15L) * 0x100000001b3L;
                    continue;
                }
                int vertical = (int) Math.sqrt(15 * 15 - horizontal);
                for (int dy = -vertical; dy <= vertical; dy++) {
                    point.set(lamp.getX() + dx, lamp.getY() + dy, lamp.getZ() + dz);
                    int light = client.level.getBrightness(LightLayer.BLOCK, point);
                    brightness[dx + 16 + (dz + 16) * LIGHT_SIDE + (dy + 16) * LIGHT_SIDE * LIGHT_SIDE] = light;
                    // Each step mixes the block state hash and the light level, so a block or
                    // light change anywhere in the sphere alters the signature.
                    signature = (signature ^ client.level.getBlockState(point).hashCode() * 31L + light)
                            * 0x100000001b3L;
                }
            }
            // Same lamp, same slot and same signature: the band already holds the right pixels.
            if (lamp.equals(cachedLampBlocks[index])
                    && signature == cachedLampSignatures[index]) continue;
            LampField cached = fields.get(lamp);
            // The lamp's bake is cached, but this band holds something else, for example after
            // re-sorting. Copying the stored band avoids tracing again.
            if (cached != null && cached.signature() == signature) {
                if (lamp.equals(cachedLampBlocks[index])
                        && signature == cachedLampSignatures[index]) continue;
                // colors uses the band's own layout, xz + y*1024, which matches pixel (xz, y)
                // shifted down by index*32 rows.
                for (int y = 0; y < LIGHT_SIDE; y++)
                    for (int xz = 0; xz < LIGHT_ATLAS_WIDTH; xz++)
                        lightPixels.setPixel(xz, y + index * LIGHT_SIDE,
                                cached.colors()[xz + y * LIGHT_ATLAS_WIDTH]);
                changed = true;
                cachedLampBlocks[index] = lamp;
                cachedLampSignatures[index] = signature;
                continue;
            }
            cachedLampBlocks[index] = lamp;
            cachedLampSignatures[index] = signature;
            changed = true;
            lightPixels.fillRect(0, index * LIGHT_SIDE, LIGHT_ATLAS_WIDTH,
                    LIGHT_SIDE, 0xff000000);
            // A cell is visible when a ray from the lamp reaches it. Only lit cells in loaded
            // columns are tested, and the lamp's own cell is marked without a ray.
            boolean[] visible = new boolean[brightness.length];
            for (int dx = -15; dx <= 15; dx++) for (int dz = -15; dz <= 15; dz++) {
                int horizontal = dx * dx + dz * dz;
                if (horizontal > 15 * 15
                        || !client.level.hasChunk(lamp.getX() + dx >> 4, lamp.getZ() + dz >> 4))
                    continue;
                int vertical = (int) Math.sqrt(15 * 15 - horizontal);
                for (int dy = -vertical; dy <= vertical; dy++) {
                    int atlasX = dx + 16 + (dz + 16) * LIGHT_SIDE;
                    int light = brightness[atlasX + (dy + 16) * LIGHT_SIDE * LIGHT_SIDE];
                    if (light == 0) continue;
                    point.set(lamp.getX() + dx, lamp.getY() + dy, lamp.getZ() + dz);
                    if (dx != 0 || dy != 0 || dz != 0) {
                        Vec3 destination = Vec3.atCenterOf(point);
                        Vec3 direction = destination.subtract(lamps.get(index));
                        // exit scales the direction so its largest component is 0.501, putting the
                        // start just past the lamp's cube face. For direction (3,1,0), exit is
                        // 0.167 and the start is lamp + (0.501, 0.167, 0).
                        double exit = .501 / Math.max(Math.max(Math.abs(direction.x),
                                Math.abs(direction.y)), Math.abs(direction.z));
                        Vec3 start = lamps.get(index).add(direction.scale(exit));
                        BlockHitResult hit = client.level.clip(new ClipContext(start, destination,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
                        // A hit on the destination block itself counts as reaching it; any other
                        // hit leaves the cell not visible.
                        if (hit.getType() != HitResult.Type.MISS
                                && !hit.getBlockPos().equals(point)) continue;
                    }
                    visible[atlasX + (dy + 16) * LIGHT_SIDE * LIGHT_SIDE] = true;
                }
            }
            int[] colors = new int[brightness.length];
            // Receives the cube side, light levels and visibility, and returns one factor per
            // cell, read with the same index as brightness.
            float[] falloff = ShadowLampFalloff.build(LIGHT_SIDE, brightness, visible);
            for (int y = 0; y < LIGHT_SIDE; y++) for (int xz = 0; xz < LIGHT_ATLAS_WIDTH; xz++) {
                int cell = xz + y * LIGHT_ATLAS_WIDTH;
                // Block light 0-15 is scaled by 17 into 0-255, since 15*17 = 255.
                int nativeLight = Math.min(255, brightness[cell] * 17);
                int softenedLight = Math.round(nativeLight * falloff[cell]);
                // Packs opaque alpha, native light in bits 16-23 and softened light in bits 8-15.
                // For example, light 10 gives 170, and a falloff of 0.5 gives 85. The value is
                // also kept in colors for later copies.
                lightPixels.setPixel(xz, y + index * LIGHT_SIDE, colors[cell] = 0xff000000
                        | nativeLight << 16 | softenedLight << 8);
            }
            // Cached by block, so this bake survives slot changes.
            fields.put(lamp, new LampField(signature, colors));
        }
        // One upload of the whole atlas covers every band changed in this scan.
        if (changed) RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(lightAtlas, lightPixels);
    }
    /**
     * Prevents instances, since all state is static.
     */
    private ShadowSobel() {}
}
