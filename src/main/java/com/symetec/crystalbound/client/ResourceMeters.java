/*
 * Builds and draws a small stack of resource bars above the HUD's health, armor, food, air and
 * vehicle rows. Each power gets a supplier in a shared static map, and the supplier yields a fill
 * fraction and optional timer text. layout measures the current HUD rows with vanillaLayout, asks
 * the suppliers of the player's powers for meters, and hands out slots that alternate right and
 * left and climb upward. register installs the built-in suppliers and adds render as the last HUD
 * element. render rebuilds the layout every frame, paints each bar's background, greys the empty
 * part and draws the scaled timer label. A constellation trial or recovery inserts a constellation
 * meter ahead of the others.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.power.AetherFlight;
import com.symetec.crystalbound.power.ConstellationPower;
import com.symetec.crystalbound.power.GraveMinions;
import com.symetec.crystalbound.power.KineticPower;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.SiphonReserve;
import com.symetec.crystalbound.power.SunPower;
import com.bridaza.gravitychanger.mixin.client.HudHealthAccessor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Small client-side shared power meter layout over vanilla HUD status rows. */
public final class ResourceMeters {
    /**
     * The fraction is only clamped to 0..1 when drawn; a null timer means no label is placed or
     * drawn.
     */
    public record Meter(float fraction, Component timer) { }
    public record Position(int x, int y) { }
    /**
     * Right and bottom are exclusive edges, so boxes that only touch do not overlap, and nothing
     * overlaps null.
     */
    public record Bounds(int x, int y, int width, int height) {
        public int right() { return this.x + this.width; }
        public int bottom() { return this.y + this.height; }
        public boolean overlaps(Bounds other) {
            return other != null && this.x < other.right() && this.right() > other.x
                && this.y < other.bottom() && this.bottom() > other.y;
        }
    }
    /**
     * leftTop and rightTop are the highest y used on each side; the row counts stay zero when the
     * camera is not a player or the player cannot be hurt.
     */
    public record VanillaLayout(
        Bounds hearts, Bounds armor, Bounds food, Bounds air, Bounds vehicle,
        int leftTop, int rightTop, int heartRows, int heartRowHeight, int vehicleRows) {
        /**
         * Null areas are dropped so callers see only rows that are actually shown; the result is
         * unmodifiable.
         */
        public List<Bounds> occupied() {
            ArrayList<Bounds> out = new ArrayList<>();
            for (Bounds area : new Bounds[] { this.hearts, this.armor, this.food, this.air, this.vehicle }) {
                if (area != null) out.add(area);
            }
            return List.copyOf(out);
        }
    }
    /** One meter with the final position shared by client layout and HUD rendering. */
    public record PlacedMeter(
        int index, Power power, Meter meter, Position position,
        Bounds bar, Bounds label, float labelScale) { }

    /**
     * Holds one supplier per power; registering the same power again replaces the earlier
     * supplier.
     */
    private static final Map<Power, Supplier<Meter>> METERS = new EnumMap<>(Power.class);

    public static void registerMeter(Power power, Supplier<Meter> meter) {
        METERS.put(power, meter);
    }

    /**
     * A power with no supplier is skipped by layout, so the meters after it move down into its
     * placement index.
     */
    public static void unregisterMeter(Power power) {
        METERS.remove(power);
    }

    /**
     * Odd indices sit above the left status rows and even indices above the right ones;
     * each further pair is stacked one meter row higher.
     */
    public static Position position(int index, int width, int height,
                                    boolean vanillaArmorRow, int vanillaHeartRows) {
        // Row spacing shrinks as heart rows grow, 11 for one row and never below 3. With height
        // 240, two rows and armor: base 201, rowHeight 10, leftTop = 201 - 10 - 10 = 181.
        int rows = Math.max(1, vanillaHeartRows);
        int rowHeight = Math.max(3, 12 - rows);
        int base = height - 39;
        int leftTop = base - (rows - 1) * rowHeight - (vanillaArmorRow ? 10 : 0);
        return position(index, width, leftTop, base);
    }

    private static Position position(int index, int width, int leftStatusTop, int rightRowY) {
        // Odd indices go left and even indices go right; each pair climbs 19 px. Index 3 is left,
        // row 1, so y = leftStatusTop - 30 and x = width / 2 - 91. Index 0 is right at rightRowY -
        // 11.
        boolean left = (index & 1) == 1;
        int row = index / 2;
        int y = (left ? leftStatusTop : rightRowY) - 11 - row * 19;
        return new Position(width / 2 + (left ? -91 : 10), y);
    }

    /** Vanilla HUD geometry at the current scale, including vehicle, armor, food and air rows. */
    public static VanillaLayout vanillaLayout(int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        int base = height - 39;
        int leftX = width / 2 - 91;
        int rightX = width / 2 + 10;
        Bounds hearts = null;
        Bounds armor = null;
        Bounds food = null;
        Bounds air = null;
        Bounds vehicle = null;
        int leftTop = base;
        int rightTop = base;
        int heartRows = 0;
        int rowHeight = 0;
        int vehicleRows = 0;

        // With a non-player camera every area stays null and both tops stay at base.
        if (minecraft.getCameraEntity() instanceof Player player) {
            // Vehicle hearts are the rounded max health halved and capped at 30, so there are at
            // most three rows of ten. A max health of 53 gives 26 hearts and 3 rows.
            int rideHearts = player.getVehicle() instanceof LivingEntity ride
                && ride.showVehicleHealth()
                ? Math.min(30, (int) (ride.getMaxHealth() + 0.5F) / 2) : 0;
            vehicleRows = Mth.ceil(rideHearts / 10.0);
            if (vehicleRows > 0) {
                // Vehicle rows sit 10 px apart and grow upward from base; the height spans every
                // row plus 9 for the last one.
                vehicle = new Bounds(rightX, base - (vehicleRows - 1) * 10, 81,
                    (vehicleRows - 1) * 10 + 9);
                rightTop = vehicle.y();
            }

            // Hearts, armor, food and air are only measured when the game mode can hurt the
            // player.
            if (minecraft.gameMode != null && minecraft.gameMode.canHurtPlayer()) {
                // The row count uses the largest of the attribute value, the HUD's displayed
                // health and the current health.
                int displayedHealth = ((HudHealthAccessor) minecraft.gui.hud)
                    .crystalbound$getDisplayHealth();
                int health = Mth.ceil(player.getHealth());
                int absorption = Mth.ceil(player.getAbsorptionAmount());
                float maxHealth = Math.max((float) player.getAttributeValue(Attributes.MAX_HEALTH),
                    Math.max(displayedHealth, health));
                // Max health 20 plus absorption 8 gives ceil(28 / 20) = 2 rows and a row height of
                // 10.
                heartRows = Mth.ceil((maxHealth + absorption) / 20.0F);
                rowHeight = Math.max(12 - heartRows, 3);

                // Health and absorption are rounded to hearts separately before rows are counted.
                // Max health 20 and absorption 3 give 10 + 2 = 12 hearts, so 2 rows.
                int absorbedRows = Mth.ceil((Mth.ceil(maxHealth / 2.0F)
                    + Mth.ceil(absorption / 2.0)) / 10.0);
                // Regeneration widens the box by 2 px above, and health plus absorption of 4 or
                // less adds 1 px below.
                int shake = player.hasEffect(MobEffects.REGENERATION) ? 2 : 0;
                int poison = health + absorption <= 4 ? 1 : 0;
                hearts = new Bounds(leftX, base - (Math.max(1, absorbedRows) - 1) * rowHeight - shake,
                    81, (Math.max(1, absorbedRows) - 1) * rowHeight + 9 + shake + poison);
                leftTop = hearts.y();
                if (player.getArmorValue() > 0) {
                    // Armor sits 10 px above the top heart row, as counted by heartRows.
                    armor = new Bounds(leftX, base - (heartRows - 1) * rowHeight - 10, 81, 9);
                    leftTop = Math.min(leftTop, armor.y());
                }

                // Food is only laid out without vehicle hearts; zero saturation grows the box by 1
                // px on each side.
                if (rideHearts == 0) {
                    int foodY = player.getFoodData().getSaturationLevel() <= 0.0F ? 1 : 0;
                    food = new Bounds(rightX, base - foodY, 81, 9 + foodY * 2);
                    rightTop = food.y();
                }
                if (player.isEyeInFluid(FluidTags.WATER)
                    || player.getAirSupply() < player.getMaxAirSupply()) {
                    // Air climbs above food and the vehicle rows. With no vehicle, base - 10 - 10
                    // + 10 = base - 10; with two vehicle rows, base - 10 - 0 - 10 = base - 20. An
                    // empty air supply adds a pixel of height.
                    int airY = base - 10 - (rideHearts == 0 ? 10 : 0) - (vehicleRows - 1) * 10;
                    air = new Bounds(rightX, airY, 81,
                        player.getAirSupply() <= 0 ? 10 : 9);
                    rightTop = Math.min(rightTop, air.y());
                }
            }
        }
        return new VanillaLayout(hearts, armor, food, air, vehicle, leftTop, rightTop,
            heartRows, rowHeight, vehicleRows);
    }

    /**
     * Places every visible meter above the vanilla status rows.
     */
    public static List<PlacedMeter> layout(int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        // No meters at all without a player, for a spectator, or before powers have loaded.
        if (minecraft.player == null || minecraft.player.isSpectator() || !ClientPowers.loaded) {
            return List.of();
        }
        VanillaLayout vanilla = vanillaLayout(width, height);
        ArrayList<PlacedMeter> placements = new ArrayList<>();
        boolean recovery = ClientConstellationRecovery.active();
        boolean trial = ClientConstellationTrial.active();
        // A trial or recovery starts the loop at -1 for the loaned constellation slot. Recovery
        // also ends the loop at 0, so that slot is the only one shown; otherwise slots 0 to 2
        // follow.
        int first = !recovery && !trial ? 0 : -1;
        for (int index = first; index < (recovery ? 0 : 3); index++) {
            boolean loan = index < 0;
            Power power = loan ? Power.CONSTELLATION : ClientPowers.power(index);
            // During a trial the player's own constellation slot is skipped so the constellation
            // does not appear twice.
            if (!loan && power == Power.CONSTELLATION && trial) continue;
            Supplier<Meter> supplier = METERS.get(power);
            // The loan slot still needs a registered constellation supplier, but it ignores slot
            // locks.
            if (supplier == null || (!loan && ClientUsurper.locked(index))) continue;
            // Ticks are rounded up to seconds, so 21 ticks give 2.
            int seconds = (ClientConstellationTrial.remaining() + 19) / 20;
            // Recovery shows a full bar with the chosen mode's name. The loan shows its stars as a
            // share of STAR_COUNT, with a recharge label only while time remains. Every other slot
            // asks its supplier.
            Meter meter = recovery ? new Meter(1.0F, Component.translatable(
                "hud.crystalbound.constellation_mode",
                ClientConstellation.modeName(ClientConstellationRecovery.chosen())))
                : loan ? new Meter(Integer.bitCount(ClientConstellationTrial.mask())
                    / (float) ConstellationPower.STAR_COUNT,
                seconds > 0 ? Component.translatable("hud.crystalbound.constellation_trial_recharge",
                    seconds) : null)
                : supplier.get();
            // The placement index counts meters already placed, so skipped powers leave no gaps in
            // the stack.
            int placementIndex = placements.size();
            Position position = position(placementIndex, width,
                vanilla.leftTop(), vanilla.rightTop());
            // The 81x7 bar box matches the frame that render draws at this position.
            Bounds bar = new Bounds(position.x(), position.y(), 81, 7);
            Bounds label = null;
            float timerScale = 1.0F;
            if (meter.timer() != null) {
                int timerWidth = minecraft.font.width(meter.timer());
                // Keep countdowns inside the fixed bar width without consuming another status row.
                timerScale = Math.min(1.0F, 79.0F / Math.max(1, timerWidth));
                // A 100 px timer gives scale 0.79 and a scaled width of 79. The label starts 1 px
                // in, sits 10 px above the bar and is ceil(7.9) = 8 high.
                int scaledWidth = (int) Math.ceil(timerWidth * timerScale);
                label = new Bounds(position.x() + (81 - scaledWidth) / 2, position.y() - 10,
                    scaledWidth, (int) Math.ceil(10.0F * timerScale));
            }
            placements.add(new PlacedMeter(placementIndex, power, meter, position, bar, label, timerScale));
        }
        return List.copyOf(placements);
    }

    /**
     * Installs the built-in suppliers, then the HUD element that draws them. Every supplier runs
     * inside layout, after it has confirmed the player is non-null.
     */
    public static void register() {
        registerMeter(Power.CONSTELLATION, () -> {
            int mask = ClientConstellation.mask();
            int selected = ClientConstellation.selectedMode();
            // Modes 0 to 4 get a labelled mode name, CORE gets its bare name, and any other value
            // gets no label.
            Component status = selected >= 0 && selected < 5
                ? Component.translatable("hud.crystalbound.constellation_mode",
                    ClientConstellation.modeName(selected))
                : selected == ConstellationPower.CORE
                ? ClientConstellation.modeName(ConstellationPower.CORE) : null;
            return new Meter(Integer.bitCount(mask) / (float) ConstellationPower.STAR_COUNT, status);
        });
        registerMeter(Power.SIPHON, () -> new Meter(
            ClientPowers.siphonReserve() / (float) SiphonReserve.CAPACITY, null));
        registerMeter(Power.AETHER, () -> {
            int stamina = ClientPowers.aetherStamina();
            // Ascending drains twice as fast, so the low-stamina countdown is ceil(stamina / (20 *
            // drain)). Stamina 100 while ascending gives (100 + 39) / 40 = 3 seconds.
            int drain = AetherFlight.ascending(Minecraft.getInstance().player) ? 2 : 1;
            Component timer = ClientPowers.aetherActive() && stamina <= 100
                ? Component.translatable("hud.crystalbound.aether_low",
                    (stamina + 20 * drain - 1) / (20 * drain)) : null;
            return new Meter(stamina / (float) AetherFlight.CAPACITY, timer);
        });
        registerMeter(Power.SUN, () -> new Meter(ClientPowers.sunCharge() / (float) SunPower.CAPACITY, null));
        registerMeter(Power.GRAVE, () -> {
            // Remaining summon ticks are shown as m:ss, so 125 seconds reads 2:05; there is no
            // label at zero.
            int seconds = (ClientPowers.summonTicks() + 19) / 20;
            Component timer = seconds <= 0 ? null
                : Component.translatable("hud.crystalbound.bound_timer",
                (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60));
            return new Meter(ClientPowers.soulCharge() / (float) GraveMinions.SOUL_CAPACITY, timer);
        });
        registerMeter(Power.KINETIC, () -> {
            // The label shows the aftershock effect's remaining duration rounded up to seconds,
            // and only while the effect is present.
            MobEffectInstance slow = Minecraft.getInstance().player.getEffect(KineticPower.AFTERSHOCK);
            return new Meter(ClientPowers.kineticEnergy() / KineticPower.CAPACITY, slow == null ? null
                : Component.translatable("hud.crystalbound.slowed", (slow.getDuration() + 19) / 20));
        });
        // Added last, so it draws after the other HUD elements.
        HudElementRegistry.addLast(Crystalbound.id("resource_meters"), (graphics, deltaTracker) -> render(graphics));
    }

    /** Drawn as the last HUD element, over the vanilla status rows. */
    private static void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // Also hidden while the HUD is hidden or a screen is open.
        if (minecraft.player == null || minecraft.player.isSpectator() || minecraft.gui.hud.isHidden()
            || minecraft.gui.screen() != null || !ClientPowers.loaded) {
            return;
        }
        boolean recovery = ClientConstellationRecovery.active();
        // The layout is rebuilt every frame from the current GUI size, so it follows changes in
        // the status rows.
        for (PlacedMeter placement : layout(graphics.guiWidth(), graphics.guiHeight())) {
            Power p = placement.power();
            Meter meter = placement.meter();
            boolean trial = p == Power.CONSTELLATION && ClientConstellationTrial.active();
            Position pos = placement.position();
            int x = pos.x();
            int y = pos.y();
            // Translucent dark frame with clipped corners.
            graphics.fill(x + 1, y, x + 80, y + 1, 0xD8101118);
            graphics.fill(x, y + 1, x + 81, y + 6, 0xD8101118);
            graphics.fill(x + 1, y + 6, x + 80, y + 7, 0xD8101118);
            if (p == Power.AETHER) {
                graphics.fill(x + 1, y + 1, x + 80, y + 6, 0xFF63368B);
                graphics.fill(x + 1, y + 2, x + 80, y + 5, 0xFFBD8DFA);
                for (int i = 5; i < 78; i += 10) {
                    graphics.fill(x + i, y + 2, x + i + 2, y + 4, 0xFFEBD5FF);
                }
            } else if (p == Power.SUN) {
                graphics.fill(x + 1, y + 1, x + 80, y + 6, 0xFFD27213);
                graphics.fill(x + 1, y + 2, x + 80, y + 5, 0xFFFFE45C);
                for (int i = 3; i < 78; i += 9) {
                    graphics.fill(x + i, y + 2, x + i + 3, y + 5, 0xFFFFF9C8);
                    graphics.fill(x + i + 1, y + 1, x + i + 2, y + 6, 0xFFFFF9C8);
                }
            } else if (p == Power.STORM) {
                graphics.fill(x + 1, y + 1, x + 80, y + 6, 0xFF374F77);
                graphics.fill(x + 1, y + 2, x + 80, y + 5, 0xFF8FCEFA);
                for (int i = 4; i < 78; i += 8) {
                    graphics.fill(x + i, y + 2, x + i + 2, y + 4, 0xFFF4FEFF);
                }
            } else if (p == Power.MOMENTUM || p == Power.CATACLYSM) {
                // Uses the power's own color with the alpha forced opaque.
                int color = 0xFF000000 | p.color;
                graphics.fill(x + 1, y + 1, x + 80, y + 6, color);
                for (int i = 3; i < 76; i += 7) {
                    graphics.fill(x + i, y + 2, x + i + 2, y + 5, 0xFFFFE7AD);
                }
            } else if (p == Power.GRAVE) {
                // The texture fills the 79x5 interior inside the frame.
                graphics.blit(RenderPipelines.GUI_TEXTURED,
                    Crystalbound.id("textures/gui/soul_bar.png"), x + 1, y + 1, 0.0F, 0.0F, 79, 5, 79, 5, 79, 5);
            } else if (p == Power.SIPHON) {
                graphics.fill(x + 1, y + 1, x + 80, y + 6, 0xFF482333);
                graphics.fill(x + 1, y + 2, x + 80, y + 5, 0xFFB43C58);
                for (int i = 4; i < 78; i += 9) {
                    graphics.fill(x + i, y + 2, x + i + 2, y + 4, 0xFFFFA4BA);
                }
            } else if (p == Power.CONSTELLATION) {
                // Recovery lights and earns only the chosen mode's bit. A trial uses the trial's
                // masks, and normal play treats every star as earned.
                int mask = recovery ? 1 << ClientConstellationRecovery.chosen()
                    : trial ? ClientConstellationTrial.mask() : ClientConstellation.mask();
                int earned = recovery ? mask
                    : trial ? ClientConstellationTrial.earnedMask() : ConstellationPower.FULL_MASK;
                int selected = recovery ? ClientConstellationRecovery.chosen()
                    : trial ? -1 : ClientConstellation.selectedMode();
                // Only in a trial without recovery does the first missing earned star fill partly,
                // by recharge progress.
                int filling = trial && !recovery
                    ? ConstellationRenderer.firstMissing(mask, earned) : -1;
                // Recharge progress is 1 - remaining / RECHARGE_TICKS, clamped; a quarter of
                // RECHARGE_TICKS left fills the star to 0.75.
                float recharge = Math.clamp(1.0F
                    - (trial ? ClientConstellationTrial.remaining()
                    : ClientConstellation.remaining()) / (float) ConstellationPower.RECHARGE_TICKS, 0.0F, 1.0F);
                for (int slot = 0; slot < ConstellationPower.STAR_COUNT; slot++) {
                    int left = x + 1 + slot * 13;
                    // Stars start 13 px apart and are 12 px wide, except CORE, which is 14.
                    int right = left + (slot == ConstellationPower.CORE ? 14 : 12);
                    graphics.fill(left, y + 1, right, y + 6,
                        (earned & 1 << slot) != 0 ? 0xFF55515D : 0xFF252232);
                    int width = (mask & 1 << slot) != 0 ? right - left
                        : slot == filling ? Math.round((right - left) * recharge) : 0;
                    if (width > 0) {
                        graphics.fill(left, y + 1, left + width, y + 6,
                            ConstellationRenderer.COLORS[slot]);
                        // The inner highlight needs at least 7 px of fill to fit.
                        if (width >= 7) graphics.fill(left + 4, y + 2, left + 7, y + 5, 0xFFFFF7E7);
                    }
                    // The selection outline is only drawn for slots 0 to 4, and only when that
                    // star is lit.
                    if (slot < 5 && slot == selected
                        && (mask & 1 << slot) != 0) {
                        graphics.fill(left, y, right, y + 1, 0xFFFFE5A7);
                        graphics.fill(left, y + 6, right, y + 7, 0xFFFFE5A7);
                    }
                }
            } else {
                graphics.fill(x + 1, y + 1, x + 80, y + 6, 0xFF9B591E);
                graphics.fill(x + 1, y + 2, x + 80, y + 5, 0xFFFFB943);
                for (int segment = 0; segment < 79; segment++) {
                    // This draws a zigzag whose offset runs between 1 and 5; segment 0 sits at 5
                    // and segment 4 at 1.
                    int offset = 1 + Math.abs(segment % 8 - 4);
                    graphics.fill(x + 1 + segment, y + offset,
                        x + 2 + segment, y + offset + 1, 0xFFFFEFBA);
                }
            }

            // A fraction of 0.5 gives round(39.5) = 40 filled pixels, and the rest from x + 41 is
            // greyed. Any siphon reserve keeps at least 1 px lit.
            int width = Math.round(79 * Math.clamp(meter.fraction(), 0.0F, 1.0F));
            if (p == Power.SIPHON && ClientPowers.siphonReserve() > 0) width = Math.max(1, width);
            // The constellation is skipped because its stars already draw their own fill.
            if (p != Power.CONSTELLATION && width < 79) {
                graphics.fill(x + 1 + width, y + 1, x + 80, y + 6, 0xFF55515D);
            }

            if (placement.label() != null) {
                // Pushing and popping keeps the label's translate and scale from affecting the
                // elements drawn after it.
                graphics.pose().pushMatrix();
                graphics.pose().translate(placement.label().x(), placement.label().y());
                graphics.pose().scale(placement.labelScale(), placement.labelScale());
                graphics.text(minecraft.font, meter.timer(), 0, 0,
                    p == Power.AETHER ? 0xFFFF715D : 0xFFEDE7F8, true);
                graphics.pose().popMatrix();
            }
        }
    }
}
