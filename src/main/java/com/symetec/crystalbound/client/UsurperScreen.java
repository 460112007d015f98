/*
 * Client screen that shows the slots offered from a victim: one button per crystal slot, labelled
 * with the crystal there or as empty, plus a cancel button. Choosing a slot and closing the screen
 * both go through choose. choose sends one Choice packet with the session id, the slot and the
 * power ordinal, or -1 for both when cancelling, and then clears the screen. The sent flag makes
 * any later click or close do nothing. A countdown copied from the offer is decremented each tick
 * and only displayed, turning red below 60 ticks; the screen takes no action when it reaches zero.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.UsurperNetwork;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Lets the thief pick one of the frozen victim's crystals to borrow; closing it cancels the theft. */
public final class UsurperScreen extends Screen {
	private final UsurperNetwork.Offer offer;
	/**
	 * Remaining ticks, counted down locally from the offer's starting value.
	 */
	private int ticks;
	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	/**
	 * Set once a choice or cancel has gone out; all further choices are blocked.
	 */
	private boolean sent;

	public UsurperScreen(UsurperNetwork.Offer offer) {
		// The title is built with the victim taken from the offer.
		super(text("title", offer.victim()));
		this.offer = offer;
		this.ticks = offer.ticks();
	}

	private static Component text(String key, Object... args) {
		return Component.translatable("screen.crystalbound.usurper." + key, args);
	}

	/**
	 * Reads the power ordinal offered for a slot. A slot past the array's end, or a negative or
	 * out-of-range ordinal, gives null, which is shown as empty.
	 */
	private Power power(int slot) {
		int index = slot < offer.powers().length ? offer.powers()[slot] : -1;
		return index >= 0 && index < Power.values().length ? Power.values()[index] : null;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		this.panelWidth = Math.min(320, width - 16);
		this.panelHeight = Math.min(200, height - 12);
		this.left = (width - panelWidth) / 2;
		this.top = (height - panelHeight) / 2;
		// One row per crystal slot, 26 pixels apart, indented so the crystal icon drawn in
		// extractRenderState fits on the left.
		for (int i = 0; i < PowerState.SLOT_COUNT; i++) {
			int slot = i;
			Power power = power(slot);
			Button button = Button.builder(power == null ? text("slot_empty", slot + 1)
							: text("slot", slot + 1, Component.translatable(power.key())),
					ignored -> choose(slot)).bounds(left + 36, top + 70 + i * 26, panelWidth - 48, 20).build();
			// Empty slots cannot be picked. sent is checked as well because init runs again when
			// the window is resized.
			button.active = !sent && power != null;
			addRenderableWidget(button);
		}
		addRenderableWidget(Button.builder(text("cancel"), ignored -> onClose())
				.bounds(left + 12, top + panelHeight - 26, panelWidth - 24, 20).build());
	}

	/** Sends the choice once; a negative slot cancels. */
	private void choose(int slot) {
		// Ignored after sending, and for a non-negative slot that holds nothing. -1, the cancel,
		// always passes the second test.
		if (sent || slot >= 0 && power(slot) == null) {
			return;
		}
		// Marked sent before the channel check, so the screen closes and stays done even when the
		// packet cannot be sent.
		sent = true;
		if (ClientPlayNetworking.canSend(UsurperNetwork.CHOICE)) {
			ClientPlayNetworking.send(new UsurperNetwork.Choice(offer.session(), slot,
					slot < 0 ? -1 : power(slot).ordinal()));
		}
		// Closes to the game rather than to any earlier screen.
		minecraft.gui.setScreen(null);
	}

	@Override
	public void tick() {
		// Stops at zero.
		if (ticks > 0) ticks--;
	}

	@Override
	public void onClose() {
		// Closing by Escape or the cancel button is a cancel, unless a choice was already sent.
		choose(-1);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		graphics.fill(left - 1, top - 1, left + panelWidth + 1, top + panelHeight + 1, 0xFFE8B5FF);
		graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF01A1226);
		graphics.centeredText(font, title, left + panelWidth / 2, top + 10, 0xFFF0B8F4);
		int y = top + 24;
		// Help text is wrapped to the panel width, 10 pixels per line.
		for (FormattedCharSequence line : font.split(text("help"), panelWidth - 28)) {
			graphics.text(font, line, left + 14, y, 0xFFC7BCD8);
			y += 10;
		}
		// The time line sits 2 pixels under the help text, but no lower than top + 58, above the
		// first slot row at top + 70.
		graphics.text(font, text("time", ClientUsurper.time(ticks)), left + 14, Math.min(y + 2, top + 58),
				ticks < 60 ? 0xFFFFA9AF : 0xFFD6B5EF);
		for (int i = 0; i < PowerState.SLOT_COUNT; i++) {
			Power power = power(i);
			if (power != null) {
				graphics.item(new ItemStack(CrystalItems.CRYSTALS.get(power)), left + 14, top + 72 + i * 26);
			}
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
	}
}
