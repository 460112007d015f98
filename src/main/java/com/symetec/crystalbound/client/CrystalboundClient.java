/*
 * Sets up the mod's client side once at startup: it gives the shared movement code hooks that read
 * client-only state, registers network receivers that turn server snapshots into screens and
 * client-side caches, registers entity renderers, key bindings and tick handlers, and adds two HUD
 * layers. Most of the state lives in holders such as ClientPowers. The receivers write into those
 * holders, and the tick and HUD handlers read them back. The key category has to be registered
 * before bind runs, and the MENU, CODEX and ACTIVATION keys are filled in here before any tick or
 * HUD lambda reads them.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.CloneOpponentEntity;
import com.symetec.crystalbound.challenge.ShadowTendril;
import com.symetec.crystalbound.network.CloneNetwork;
import com.symetec.crystalbound.network.ForestTravelNetwork;
import com.symetec.crystalbound.network.OrbitSync;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.network.ProspectorNetwork;
import com.symetec.crystalbound.network.TurretNetwork;
import com.symetec.crystalbound.network.UsurperNetwork;
import com.symetec.crystalbound.power.ArmorCompanionEntity;
import com.symetec.crystalbound.power.CloneEntity;
import com.symetec.crystalbound.power.ConstellationStarEntity;
import com.symetec.crystalbound.power.ForestBulbEntity;
import com.symetec.crystalbound.power.ForestHeartEntity;
import com.symetec.crystalbound.power.ForestRootEntity;
import com.symetec.crystalbound.power.ForestWardEntity;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.HarpoonEntity;
import com.symetec.crystalbound.power.PocketMenu;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.ShadowFieldEntity;
import com.symetec.crystalbound.power.ShadowWraith;
import com.symetec.crystalbound.power.SpringMotion;
import com.symetec.crystalbound.power.StarterEffectEntity;
import com.symetec.crystalbound.power.StitchBridgeEntity;
import com.symetec.crystalbound.power.StitchHarpoonEntity;
import com.symetec.crystalbound.power.SunEntity;
import com.symetec.crystalbound.power.TempoMovement;
import com.symetec.crystalbound.power.TimeBubbleEntity;
import com.symetec.crystalbound.power.TurretEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;

public final class CrystalboundClient implements ClientModInitializer {

    private static final Identifier SOUL_BAR = Identifier.fromNamespaceAndPath("crystalbound",
            "textures/gui/soul_bar.png");

    /**
     * Drawn at 128x120 over the cooldown bars, and only when CooldownHudSettings.background() is
     * on.
     */
    private static final Identifier COOLDOWN_CORNER = Identifier.fromNamespaceAndPath("crystalbound",
            "textures/gui/cooldown_corner.png");

    /**
     * Stays null until onInitializeClient binds it. The end-of-tick handler drains its clicks to
     * ask the server for the power screen.
     */
    public static KeyMapping MENU;

    /**
     * Works like MENU, but asks for the codex screen.
     */
    public static KeyMapping CODEX;

    /**
     * Must be set before any call to bind, which passes it into every KeyMapping it creates.
     */
    private static KeyMapping.Category category;

    /**
     * Makes the menu-key migration below run at most once per client run, whether or not the key
     * needed moving.
     */
    private static boolean menuKeyMigrated;

    /**
     * Holds one key per power slot, indexed 0 to 2 like ClientPowers.power(slot). It is filled
     * during initialization and read by the tick handler and the slot HUD.
     */
    public static final KeyMapping[] ACTIVATION = new KeyMapping[3];

    @Override
    public void onInitializeClient() {
        RemoteEffects.register();
        HelicopterAudio.initialize();
        // Reports true only for the local player's own entity, and only when the power data has
        // loaded, SPRING is held, and none of the aether, motion-lock, suppression, time-stop or
        // projection states is active. Any other entity gets false.
        SpringMotion.clientEquipped = entity -> entity instanceof LocalPlayer player
                && entity == Minecraft.getInstance().player && ClientPowers.loaded
                && ClientPowers.has(Power.SPRING) && !ClientPowers.aetherActive()
                && !ClientPowers.motionLocked()
                && !ClientAdventures.suppressed
                && !ClientTimeStop.impaired(player)
                && !ClientAdventures.projecting();
        // Because && binds tighter than ||, every entity that is not the local player is allowed.
        // The local player is allowed only when it is not impaired by time stop, not suppressed
        // and not projecting.
        TempoMovement.clientAllowed = entity -> !(entity
                instanceof LocalPlayer player)
                || !ClientTimeStop.impaired(player)
                && !ClientAdventures.suppressed
                && !ClientAdventures.projecting();
        // Screen changes are handed to client.execute, so they run on the client's executor and
        // not directly inside the receiver callback.
        ClientPlayNetworking.registerGlobalReceiver(UsurperNetwork.OFFER,
                (offer, context) -> context.client().execute(
                        () -> context.client().gui.setScreen(new UsurperScreen(offer))));
        ClientPlayNetworking.registerGlobalReceiver(UsurperNetwork.STATUS,
                (status, context) -> context.client().execute(
                        () -> ClientUsurper.receive(context.client(), status)));
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientUsurper.tick());
        // Draws the usurper status centered at the top of the screen, 8 pixels down, and only
        // while a status exists and the HUD isn't hidden.
        HudElementRegistry.addFirst(Crystalbound.id("usurper_status"), (graphics, tick) -> {
            var component = ClientUsurper.status();
            if (component != null && !Minecraft.getInstance().gui.hud.isHidden())
                graphics.centeredText(Minecraft.getInstance().font, component,
                        graphics.guiWidth() / 2, 8, 0xFFF0B8F4);
        });
        ClientPlayNetworking.registerGlobalReceiver(ForestTravelNetwork.SNAPSHOT,
                (snapshot, context) -> context.client().execute(() -> {
                    // An empty node list means close the map. It closes only when the open
                    // ForestMapScreen has the same token, so a close meant for another snapshot
                    // leaves the current screen alone.
                    if (snapshot.nodes().isEmpty()) {
                        if (context.client().gui.screen() instanceof ForestMapScreen current
                                && current.snapshot().token().equals(snapshot.token()))
                            context.client().gui.setScreen(null);
                        return;
                    }
                    // A non-empty snapshot always opens a fresh map and replaces whatever screen
                    // was open.
                    context.client().gui.setScreen(new ForestMapScreen(snapshot));
                }));
        EntityRendererRegistry.register(ForestBulbEntity.TYPE, ForestBulbRenderer::new);
        // Loaded here, before any frame can draw the power-slot HUD that reads these settings.
        CooldownHudSettings.load();
        ClientChallenges.register();
        ClientCloneTrials.register();
        ClientTempoTrial.register();
        ClientConstellationTrial.register();
        ClientConstellationRecovery.register();
        CloneClient.initialize();
        // Clone actions are dropped without any notice when the server has not registered the
        // channel, so callers never have to check for a server that lacks it.
        CloneNetwork.clientSender = action -> {
            if (ClientPlayNetworking.canSend(CloneNetwork.ACTION)) ClientPlayNetworking.send(action);
        };
        CloneNetwork.clientInputSender = input -> {
            if (ClientPlayNetworking.canSend(CloneNetwork.INPUT)) ClientPlayNetworking.send(input);
        };
        ClientPlayNetworking.registerGlobalReceiver(CloneNetwork.SNAPSHOT,
                (snapshot, context) -> context.client().execute(() -> CloneClient.accept(snapshot)));
        EntityRendererRegistry.register(CloneEntity.TYPE,
                CloneRenderer::new);
        EntityRendererRegistry.register(CloneOpponentEntity.TYPE,
                CloneOpponentRenderer::new);
        ClientVault.register();
        MenuScreens.register(PocketMenu.TYPE, PocketScreen::new);
        AetherParticles.register();
        ClientAdventures.register();
        EntityRendererRegistry.register(StarterEffectEntity.TYPE, StarterEffectRenderer::new);
        ClientPlayNetworking.registerGlobalReceiver(ProspectorNetwork.TYPE,
                (scan, context) -> ClientProspector.receive(scan));
        ClientTickEvents.END_CLIENT_TICK.register(ClientProspector::tick);
        // Clears prospector data when the client leaves, so readings from one world are not
        // carried into the next.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(ClientProspector::clear));
        ShadowWraithParticles.register();
        EntityRendererRegistry.register(SunEntity.TYPE, SunRenderer::new);
        EntityRendererRegistry.register(ConstellationStarEntity.TYPE,
                ConstellationRenderer::new);
        EntityRendererRegistry.register(TurretEntity.TYPE, TurretRenderer::new);
        EntityRendererRegistry.register(ArmorCompanionEntity.TYPE,
                ArmorCompanionRenderer::new);
        EntityRendererRegistry.register(TimeBubbleEntity.TYPE, TimeBubbleRenderer::new);
        EntityRendererRegistry.register(ShadowFieldEntity.TYPE, ShadowFieldRenderer::new);
        EntityRendererRegistry.register(ForestHeartEntity.TYPE, ForestHeartRenderer::new);
        EntityRendererRegistry.register(ForestWardEntity.TYPE, ForestWardRenderer::new);
        EntityRendererRegistry.register(ForestRootEntity.TYPE, ForestRootRenderer::new);
        EntityRendererRegistry.register(ShadowWraith.TYPE, ShadowWraithRenderer::new);
        EntityRendererRegistry.register(ShadowTendril.TYPE, ShadowTendrilRenderer::new);
        EntityRendererRegistry.register(HarpoonEntity.TYPE, HarpoonRenderer::new);
        EntityRendererRegistry.register(StitchHarpoonEntity.TYPE, StitchHarpoonRenderer::new);
        EntityRendererRegistry.register(StitchBridgeEntity.TYPE, StitchBridgeRenderer::new);
        // Registering on load and removing on unload keeps the static bridge and root registries
        // equal to the entities that exist in the client level.
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof StitchBridgeEntity bridge) StitchBridgeEntity.track(bridge);
            if (entity instanceof ForestRootEntity root) ForestRootEntity.track(root);
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof StitchBridgeEntity bridge) StitchBridgeEntity.untrack(bridge);
            if (entity instanceof ForestRootEntity root) ForestRootEntity.untrack(root);
        });
        // On the client, food can't be used while SIPHON sits in any of the three slots or in the
        // turret socket. FAIL stops the use, and every other case, including server-side calls,
        // returns PASS.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (level.isClientSide() && !ClientAdventures.suppressed
                    && player.getItemInHand(hand).has(DataComponents.FOOD)) {
                for (int slot = 0; slot < 3; slot++)
                    if (ClientPowers.power(slot) == Power.SIPHON) return InteractionResult.FAIL;
                if (ClientPowers.turretSocket() == Power.SIPHON) return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        // Registered before ClientConstellationTrial.registerKey and before the bind calls,
        // because both use this category.
        category = KeyMapping.Category.register(Crystalbound.id("powers"));
        ClientConstellationTrial.registerKey(category);
        MENU = bind("menu", 11);
        CODEX = bind("codex", 13);
        // These defaults line up with ACTIVATION, so slot 0 gets the first entry, and so on. The
        // bindings are named slot1 to slot3, which gives translation keys such as
        // key.crystalbound.slot2.
        int[] defaults = {29, 27, 6};
        for (int slot = 0; slot < ACTIVATION.length; slot++)
            ACTIVATION[slot] = bind("slot" + (slot + 1), defaults[slot]);

        // One-time move of the menu key off its old default binding
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Waits until options exist. The flag is set before the comparison, so a key that
            // doesn't match is never checked again.
            if (menuKeyMigrated || client.options == null) return;
            menuKeyMigrated = true;
            // Moves the key only when the player's saved binding still equals the old default
            // string. Any custom binding is kept.
            if (CrystalboundClient.MENU.saveString().equals("key.keyboard.k")) {
                CrystalboundClient.MENU.setKey(
                        InputConstants.Type.KEYBOARD.getOrCreate(11));
                // resetMapping rebuilds the key lookup so the new binding works at once, and save
                // writes it to the options file.
                KeyMapping.resetMapping();
                client.options.save();
            }
        });
        // Clearing the power state when joining and when leaving keeps one server's powers from
        // showing on the next server.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> ClientPowers.reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientPowers.reset());
        ClientPlayNetworking.registerGlobalReceiver(OrbitSync.TYPE,
                (payload, context) -> ClientOrbit.receive(context.client().level, payload));
        ClientTickEvents.START_LEVEL_TICK.register(ClientOrbit::advance);
        ClientTickEvents.START_LEVEL_TICK.register(ClientTimeAnimations::tick);
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(ClientTimeAnimations::clear));
        ClientPlayNetworking.registerGlobalReceiver(PowerNetwork.SYNC,
                (snapshot, context) -> {
                    var client = context.client();
                    Power[] powers = new Power[3];
                    int[] cooldowns = new int[3];
                    // An index of -1 means an empty slot. Any other index outside the Power range
                    // drops the whole snapshot before any update, so the client never holds a
                    // half-applied sync.
                    for (int slot = 0; slot < powers.length; slot++) {
                        int index = snapshot.powers()[slot];
                        if (index < -1 || index >= Power.values().length) return;
                        powers[slot] = index < 0 ? null : Power.values()[index];
                        int ticks = snapshot.cooldowns()[slot];
                        // The cooldown is clamped to between 0 and the power's cooldownTicks. For
                        // example, with cooldownTicks 100, a value of 250 becomes 100 and a value
                        // of -5 becomes 0. Empty slots always get 0.
                        cooldowns[slot] = powers[slot] == null ? 0 :
                                Math.max(0, Math.min(powers[slot].cooldownTicks, ticks));
                    }
                    // An out-of-range direction index falls back to DOWN. The same rule is used in
                    // the gravity sync below.
                    var gravity = snapshot.gravityDirection() >= 0
                            && snapshot.gravityDirection() < Direction.values().length
                            ? Direction.values()[snapshot.gravityDirection()] : Direction.DOWN;
                    ClientPowers.update(powers, cooldowns, snapshot.knownIngredients(),
                            snapshot.knownPowers(), snapshot.knowsSeverance(), gravity,
                            snapshot.soulCharge(), snapshot.summonTicks());
                    ClientPowers.updateKinetic(
                            snapshot.kineticEnergy(), snapshot.kineticCooldown());
                    ClientPowers.updateSun(snapshot.sunCharge());
                    ClientPowers.updateSiphonReserve(snapshot.siphonReserve());
                    ClientPowers.updateSanity(snapshot.sanity());
                    ClientPowers.updateAether(snapshot.aetherStamina(), snapshot.aetherExhausted(),
                            snapshot.aetherActive(), snapshot.motionLocked());
                    // A negative or out-of-range socket index means no power is socketed.
                    ClientPowers.updateTurretSocket(snapshot.turretSocket() >= 0
                            && snapshot.turretSocket() < Power.values().length
                            ? Power.values()[snapshot.turretSocket()] : null);
                    ClientAether.serverState(
                            client.player, snapshot.aetherActive());
                    // After the gravity direction changes, refreshDimensions recalculates the
                    // size, and setting the same position again rebuilds the bounding box around
                    // the new size.
                    GravityPhysics.setClientDirection(client.player.getUUID(), gravity);
                    client.player.refreshDimensions();
                    client.player.setPos(client.player.position());
                    // Code 1 opens the power screen and code 2 opens the codex. Any other value
                    // leaves the current screen as it is.
                    if (snapshot.openScreen() == 1 && client.player != null)
                        client.gui.setScreen(new PowerScreen());
                    if (snapshot.openScreen() == 2 && client.player != null)
                        client.gui.setScreen(new CodexScreen());
                });
        ClientPlayNetworking.registerGlobalReceiver(TurretNetwork.SNAPSHOT,
                (snapshot, context) -> {
                    var client = context.client();
                    // Opens the turret config screen only when the server asks for it while the
                    // power screen is up, and passes that screen in as the parent. Otherwise the
                    // snapshot only refreshes a config screen that is already open, and is ignored
                    // in every other case.
                    if (snapshot.open() && client.gui.screen() instanceof PowerScreen parent) {
                        var screen = new TurretConfigScreen(parent);
                        screen.update(snapshot);
                        client.gui.setScreen(screen);
                        return;
                    }
                    if (client.gui.screen() instanceof TurretConfigScreen screen)
                        screen.update(snapshot);
                });
        ClientPlayNetworking.registerGlobalReceiver(PowerNetwork.GRAVITY_SYNC,
                (snapshot, context) -> {
                    var direction = snapshot.direction() >= 0
                            && snapshot.direction() < Direction.values().length
                            ? Direction.values()[snapshot.direction()] : Direction.DOWN;
                    // The direction is stored by UUID before the level lookup, so it is recorded
                    // even when that player's entity is not loaded.
                    GravityPhysics.setClientDirection(snapshot.player(), direction);
                    var client = context.client();
                    if (client.level == null) return;
                    var player = client.level.getEntity(snapshot.player());
                    if (player == null) return;
                    // Refreshes that player's size and bounding box for the new gravity, the same
                    // way the full power sync does for the local player.
                    player.refreshDimensions();
                    player.setPos(player.position());
                });
        ClientPlayNetworking.registerGlobalReceiver(PowerNetwork.FURY_PARTICLES,
                (particles, context) -> {
                    // A particle message with an invalid direction index is dropped without
                    // spawning anything.
                    if (particles.direction() < 0
                            || particles.direction() >= Direction.values().length) return;
                    FuryParticles.spawn(context.client(),
                            new Vec3(particles.x(), particles.y(), particles.z()),
                            Direction.values()[particles.direction()]);
                });
        ClientPlayNetworking.registerGlobalReceiver(PowerNetwork.AETHER_TRAIL,
                (trail, context) -> {
                    if (trail.gravity() < 0 || trail.gravity() >= Direction.values().length) return;
                    AetherParticles.spawn(context.client(),
                            new Vec3(trail.x(), trail.y(), trail.z()),
                            Direction.values()[trail.gravity()]);
                });
        // Forwards the toggle sequence number and the server's active flag to ClientAether. That
        // handling happens there and is not shown here.
        ClientPlayNetworking.registerGlobalReceiver(PowerNetwork.AETHER_TOGGLE_ACK,
                (ack, context) -> ClientAether.acknowledge(
                        context.client().player, ack.sequence(), ack.active()));
        ClientTickEvents.START_CLIENT_TICK.register(ClientAether::tick);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final var player = client.player;
            if (player == null) return;
            // Power timers stop while the game is paused. Key clicks are still drained below even
            // when paused.
            if (!client.isPaused()) ClientPowers.tick();
            // The while loop takes every click queued since the last tick, so presses don't pile
            // up. Clicks made while a screen is open or while spectating are thrown away.
            while (MENU.consumeClick()) {
                if (client.gui.screen() == null && !player.isSpectator()) {
                    // When the server can't receive power actions, for example because it lacks
                    // the mod, the player gets a chat message instead of a request.
                    if (ClientPlayNetworking.canSend(PowerNetwork.ACTION))
                        ClientPowers.send(PowerNetwork.REQUEST, 0, null);
                    else player.sendSystemMessage(Component.translatable(
                            "message.crystalbound.server_required"));
                }
            }
            while (CODEX.consumeClick()) {
                if (client.gui.screen() == null && !player.isSpectator()) {
                    if (ClientPlayNetworking.canSend(PowerNetwork.ACTION))
                        ClientPowers.send(PowerNetwork.REQUEST_CODEX, 0, null);
                    else player.sendSystemMessage(Component.translatable(
                            "message.crystalbound.server_required"));
                }
            }
            // Each activation sends the slot index together with whatever power the client thinks
            // is in that slot, which may be null.
            for (int slot = 0; slot < ACTIVATION.length; slot++)
                while (ACTIVATION[slot].consumeClick())
                    if (client.gui.screen() == null && !player.isSpectator())
                        ClientPowers.send(PowerNetwork.ACTIVATE, slot, ClientPowers.power(slot));
        });
        HudElementRegistry.addFirst(Crystalbound.id("power_slots"), (graphics, tick) -> {
            var client = Minecraft.getInstance();
            var player = client.player;
            // Nothing is drawn while spectating, while the HUD is hidden or any screen is open,
            // when the player has turned the display off, or before the powers have loaded or when
            // none are held.
            if (player == null || player.isSpectator() || client.gui.hud.isHidden()
                    || client.gui.screen() != null || !CooldownHudSettings.visible()
                    || !ClientPowers.loaded || !ClientPowers.any())
                return;
            // At GUI scale 3 or more the whole panel is shrunk to three quarters. The coordinates
            // below are in unscaled units.
            float scale = client.getWindow().getGuiScale() >= 3 ? 0.75F : 1.0F;
            graphics.pose().pushMatrix();
            graphics.pose().scale(scale, scale);
            int left = 25;
            int width = 76;
            int height = 9;
            int[] tops = {23, 42, 62};
            for (int slot = 0; slot < 3; slot++) {
                var power = ClientPowers.power(slot);
                if (power == null) continue;
                int cooldown = ClientPowers.cooldown(slot);
                // The filled part shows how far the cooldown has recovered. For example, a
                // cooldown of 25 with a duration of 100 gives round(76 × 0.75) = 57 pixels. A
                // cooldown at or above the duration gives 0, and no rectangle is drawn.
                int fill = (int) Math.round(
                        width * (1.0 - Math.min(1.0,
                                (double) cooldown / ClientPowers.cooldownDuration(slot))));
                if (fill > 0)
                    graphics.fill(left - 1, tops[slot] - 1, left + fill + (fill == width ? 1 : 0),
                            tops[slot] + height + 1, 0xFF000000 | power.color);
            }
            // The background is drawn after the bars and before the text, so it sits over the bar
            // fills and under the labels.
            if (CooldownHudSettings.background()) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, COOLDOWN_CORNER, 0, 0, 0.0F, 0.0F,
                        128, 120, 128, 120);
            }
            for (int slot = 0; slot < 3; slot++) {
                var power = ClientPowers.power(slot);
                // Empty slots use a fixed muted colour for their key label. Filled slots use the
                // power's colour made opaque.
                int color = power == null ? 0xFF79578C : 0xFF000000 | power.color;
                graphics.text(client.font, ACTIVATION[slot].getTranslatedKeyMessage(),
                        12, tops[slot] + 1, color, true);
                var name = Component.translatable(power == null ? "screen.crystalbound.empty"
                        : power.key());
                // Centers the name inside the bar. For example, a name 40 wide is placed at x = 25
                // + (76 − 40) / 2 = 43, and the y value centers the font's line height within the
                // 9-pixel height.
                graphics.text(client.font, name,
                        left + (width - client.font.width(name)) / 2,
                        tops[slot] + (height - client.font.lineHeight) / 2,
                        0xFFEDE7F8, true);
            }
            // Pops the matrix pushed before scaling, so the scale doesn't leak into HUD layers
            // drawn after this one.
            graphics.pose().popMatrix();
        });
        ResourceMeters.register();
        ShadowSanityHud.register();
        KineticTrails.register();
        TimeWarp.register();
        ShadowSobel.register();
        ShadowGearSobel.register();
    }

    /**
     * Builds the translation key key.crystalbound.<name> for a keyboard binding in the shared
     * category, and registers it with Fabric so it appears in the controls screen. It relies on
     * category already being set.
     */
    private static KeyMapping bind(String name, int key) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.crystalbound." + name, InputConstants.Type.KEYBOARD,
                key, category));
    }
}
