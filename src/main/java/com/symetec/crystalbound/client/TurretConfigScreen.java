/*
 * Client screen for configuring one turret from snapshots the server sends: a row of mode buttons,
 * a socket row to insert or remove a crystal, and a scrollable whitelist of players. Each snapshot
 * arrives through update, which replaces the held data and rebuilds the widgets. The mode, socket
 * and whitelist buttons change nothing locally; they only send request packets, and the result
 * shows when the next snapshot comes in. buildButtons recreates every widget whenever the
 * snapshot, the scroll offset or the set of insertable crystals changes. extractRenderState draws
 * the matching labels each frame using the same listTop, ROW and scroll values, which keeps the
 * text rows lined up with their toggle buttons.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.TurretNetwork;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerState;
import com.symetec.crystalbound.power.TurretSocket;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class TurretConfigScreen extends Screen {
    /**
     * Vertical pitch of one whitelist row in pixels. Toggles are 18 tall, and the row background
     * runs from y - 2 to y + 20, which is 22 pixels, so neighbouring rows touch.
     */
    private static final int ROW = 22;

    private final PowerScreen parent;
    /**
     * State before any snapshot arrives: hostile mode, a socketPower of -1 so that socket()
     * returns null, and an empty player list.
     */
    private TurretNetwork.Snapshot data = new TurretNetwork.Snapshot(
            PowerState.TurretMode.HOSTILE.ordinal(), -1, false, List.of());
    /**
     * Crystals the insert buttons were last built from. tick compares a fresh scan against this to
     * notice inventory changes.
     */
    private Map<Power, Integer> offered = Map.of();
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Index of the first whitelist entry shown. It is clamped again in both buildButtons and
     * mouseScrolled.
     */
    private int scroll;

    public TurretConfigScreen(PowerScreen parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("screen.crystalbound.turret." + key, args);
    }

    /**
     * Called with each snapshot from the server. minecraft is null until the screen has been
     * initialised, so an early snapshot is only stored and init builds the widgets from it later.
     */
    public void update(TurretNetwork.Snapshot snapshot) {
        data = snapshot;
        if (minecraft != null) rebuildWidgets();
    }

    /**
     * Turns the sent ordinal into a Power. -1 or any out-of-range index gives null, which the rest
     * of the screen treats as an empty socket.
     */
    private Power socket() {
        return data.socketPower() >= 0 && data.socketPower() < Power.values().length
                ? Power.values()[data.socketPower()] : null;
    }

    /** Whether the socketed crystal fixes the turret's targeting (a sun only lights the area). */
    private boolean areaOnly() {
        return TurretSocket.areaOnly(socket());
    }

    /**
     * The whitelist starts 118 pixels below the panel top, under the title, mode row, socket row
     * and list heading.
     */
    private int listTop() { return top + 118; }

    /**
     * Rows that fit between the list top and 34 pixels above the panel bottom, which leaves room
     * for Done; never fewer than one. Example: panelHeight 280 gives (280 - 34 - 118) / 22 = 5
     * rows.
     */
    private int visibleRows() { return Math.max(1, (top + panelHeight - 34 - listTop()) / ROW); }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // The panel is at most 330 by 280 pixels and shrinks with small windows, keeping at least
        // 8 and 6 pixels of margin on each side.
        panelWidth = Math.min(330, width - 16);
        panelHeight = Math.min(280, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        buildButtons();
    }

    private void buildButtons() {
        // Widgets are recreated rather than updated, so every change of snapshot, scroll or
        // inventory must come back through here.
        clearWidgets();
        int inner = panelWidth - 24;
        // Three equal mode buttons with 4-pixel gaps. A 330 panel gives inner 306, so each button
        // is (306 - 8) / 3 = 99 pixels wide.
        int modeWidth = (inner - 8) / 3;
        PowerState.TurretMode[] modes = PowerState.TurretMode.values();
        for (int i = 0; i < modes.length; i++) {
            // Effectively final copy of the loop index for the click lambda.
            int mode = i;
            Button button = addRenderableWidget(Button.builder(modeName(mode),
                            b -> request(TurretNetwork.SET_MODE, mode, null))
                    .bounds(left + 12 + i * (modeWidth + 4), top + 38, modeWidth, 20).build());
            // The button for the current mode is disabled. Every mode button is disabled when the
            // socketed crystal fixes targeting.
            button.active = !areaOnly() && mode != data.mode();
            if (areaOnly()) button.setTooltip(Tooltip.create(text("area_only")));
        }
        // Refreshed on every rebuild so that tick compares against what the current buttons show.
        offered = insertable();
        if (socket() != null) {
            Button remove = addRenderableWidget(Button.builder(text("remove"),
                            b -> socketRequest(TurretNetwork.SOCKET_REMOVE, 0, -1))
                    .bounds(left + 12, top + 82, inner, 20).build());
            // Removing a socketed crystal needs a severance shard somewhere in the inventory. Slot
            // 0 and power -1 are sent because removal uses neither.
            remove.active = hasShard();
            remove.setTooltip(Tooltip.create(text("remove_hint")));
        } else if (offered.isEmpty()) {
            Button insert = addRenderableWidget(Button.builder(text("insert_none"), b -> {})
                    .bounds(left + 12, top + 82, inner, 20).build());
            insert.active = false;
            insert.setTooltip(Tooltip.create(text("no_crystal")));
        } else {
            // Splits the row into one button per offered power, with 4-pixel gaps. Two powers and
            // inner 306 give (306 - 4) / 2 = 151 pixels each.
            int count = offered.size(), insertWidth = (inner - 4 * (count - 1)) / count, index = 0;
            for (Map.Entry<Power, Integer> entry : offered.entrySet()) {
                Power power = entry.getKey();
                // The request carries both the inventory slot found by insertable and the power's
                // ordinal.
                int slot = entry.getValue();
                addRenderableWidget(Button.builder(text("insert", Component.translatable(power.key())),
                                b -> socketRequest(TurretNetwork.SOCKET_INSERT, slot, power.ordinal()))
                        .bounds(left + 12 + index++ * (insertWidth + 4), top + 82, insertWidth, 20).build());
            }
        }
        List<TurretNetwork.Entry> players = data.players();
        // Clamped on each rebuild because a new snapshot may list fewer players. Example: 7
        // players with 5 visible rows allow scroll 0 to 2.
        scroll = Math.clamp(scroll, 0, Math.max(0, players.size() - visibleRows()));
        // Only visible rows get a toggle, placed with the same ROW pitch that extractRenderState
        // uses for names.
        for (int index = 0; index < visibleRows() && index + scroll < players.size(); index++) {
            TurretNetwork.Entry entry = players.get(index + scroll);
            Button toggle = addRenderableWidget(Button.builder(text(entry.whitelisted()
                                    ? "whitelisted" : "not_whitelisted"),
                            b -> request(TurretNetwork.TOGGLE_WHITELIST, 0, entry.id()))
                    .bounds(left + panelWidth - 124, listTop() + index * ROW, 112, 18).build());
            // Whitelist toggles are disabled in area-only mode, like the mode buttons.
            toggle.active = !areaOnly();
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.crystalbound.done"), b -> onClose())
                .bounds(left + panelWidth / 2 - 60, top + panelHeight - 27, 120, 20).build());
    }

    /**
     * Clamps out-of-range values to a valid mode so a bad snapshot still gets a label. The
     * translation key ends with the lower-cased constant name.
     */
    private static Component modeName(int mode) {
        PowerState.TurretMode[] modes = PowerState.TurretMode.values();
        return text("mode." + modes[Math.clamp(mode, 0, modes.length - 1)].name().toLowerCase(Locale.ROOT));
    }

    /**
     * Sends only when the request channel can be used; otherwise the click does nothing. The
     * player id is null for mode changes.
     */
    private void request(int action, int mode, UUID player) {
        if (ClientPlayNetworking.canSend(TurretNetwork.REQUEST))
            ClientPlayNetworking.send(new TurretNetwork.Request(action, mode, player));
    }

    /**
     * Same channel guard as request, on the separate socket channel.
     */
    private void socketRequest(int action, int slot, int power) {
        if (ClientPlayNetworking.canSend(TurretNetwork.SOCKET_REQUEST))
            ClientPlayNetworking.send(new TurretNetwork.SocketRequest(action, slot, power));
    }

    /** First inventory slot holding a plain crystal of each power the socket accepts. */
    private Map<Power, Integer> insertable() {
        // EnumMap, so the insert buttons come out in Power declaration order.
        Map<Power, Integer> found = new EnumMap<>(Power.class);
        // No player yet means nothing can be offered.
        if (minecraft.player == null) return found;
        var inventory = minecraft.player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Only stacks with an empty component patch count, so crystals carrying any changed
            // data component (a custom name, for example) are not offered. putIfAbsent keeps the
            // lowest slot for each power.
            if (stack.getItem() instanceof CrystalItems.PowerCrystal crystal && TurretSocket.compatible(crystal.power)
                    && stack.getComponentsPatch().isEmpty())
                found.putIfAbsent(crystal.power, slot);
        }
        return found;
    }

    /**
     * True if any inventory slot holds a severance shard; the remove button is enabled only then.
     */
    private boolean hasShard() {
        if (minecraft.player == null) return false;
        for (int i = 0; i < minecraft.player.getInventory().getContainerSize(); i++)
            if (minecraft.player.getInventory().getItem(i).is(CrystalItems.SEVERANCE_SHARD)) return true;
        return false;
    }

    /**
     * The rescan is skipped while a crystal is socketed, because no insert buttons exist then.
     * Rebuilding only on an actual change avoids recreating widgets every tick.
     */
    @Override
    public void tick() {
        // Crystals picked up or dropped while the screen is open change the insert buttons.
        if (socket() == null && !insertable().equals(offered)) buildButtons();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only wheel motion over the visible list rows scrolls; anywhere else the event goes to
        // the default handling.
        if (scrollY != 0.0 && mouseX >= left && mouseX < left + panelWidth
                && mouseY >= listTop() && mouseY < listTop() + visibleRows() * ROW) {
            // Moves one row per event whatever the wheel magnitude, via signum. Wheel up (positive
            // scrollY) moves toward the top of the list.
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, data.players().size() - visibleRows()));
            // The toggles belong to specific rows, so they must be rebuilt for the new offset.
            buildButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The mod's menu key closes this screen and the parent together by clearing the screen
        // instead of returning to the parent.
        if (CrystalboundClient.MENU.matches(event)) {
            minecraft.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to the power screen that opened this one rather than to the game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // One-pixel border, drawn as a larger fill underneath the panel fill.
        graphics.fill(left - 1, top - 1, left + panelWidth + 1, top + panelHeight + 1, 0xFFB79BE6);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF0181525);
        graphics.centeredText(font, title, left + panelWidth / 2, top + 9, 0xFFF3EAFF);
        // When the socket fixes targeting, the mode label is replaced by the area-only notice in a
        // warning colour.
        graphics.text(font, areaOnly() ? text("area_only") : text("mode", modeName(data.mode())), left + 12, top + 26,
                areaOnly() ? 0xFFFFE9A0 : 0xFFAFA3C2);
        Power socket = socket();
        // A socketed crystal is drawn as its item icon, and the label moves 20 pixels right to
        // clear it. The label takes the power's colour with alpha forced to full.
        if (socket != null) graphics.item(new ItemStack(CrystalItems.CRYSTALS.get(socket)), left + 12, top + 62);
        graphics.text(font, text("socket", socket == null ? text("socket_empty")
                        : Component.translatable(socket.key())), left + (socket == null ? 12 : 32), top + 67,
                socket == null ? 0xFFD1DDE9 : 0xFF000000 | socket.color);
        graphics.text(font, text("whitelist"), left + 12, top + 106, 0xFFAFA3C2);
        List<TurretNetwork.Entry> players = data.players();
        // Same loop bounds as buildButtons, so each name sits beside its toggle.
        for (int index = 0; index < visibleRows() && index + scroll < players.size(); index++) {
            TurretNetwork.Entry entry = players.get(index + scroll);
            int y = listTop() + index * ROW;
            graphics.fill(left + 8, y - 2, left + panelWidth - 8, y + 20, 0x903D385C);
            // Names are cut to panelWidth - 200 pixels, leaving room on the right for the status
            // text and the toggle.
            graphics.text(font, Component.literal(font.plainSubstrByWidth(entry.name(), panelWidth - 200)),
                    left + 12, y + 5, entry.online() ? 0xFFF1E8FF : 0xFF9A90AC);
            Component status = text(entry.online() ? "online" : "offline");
            // Status is right-aligned to end 130 pixels from the right edge, just left of the
            // 112-wide toggle at panelWidth - 124.
            graphics.text(font, status, left + panelWidth - 130 - font.width(status), y + 5,
                    entry.online() ? 0xFF9FE1D6 : 0xFF7D7490);
        }
        if (players.isEmpty()) graphics.centeredText(font, text("no_players"),
                left + panelWidth / 2, listTop() + 6, 0xFFB5AEC9);
        // Widgets are drawn last, over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
