/*
 * Draws a non-pausing codex panel with a scrollable entry list on the left and a scrollable,
 * clipped details pane on the right. List index 0 is the unbound crystal, indices 1 through the
 * power count are each Power in declaration order, and the last index is the severance shard; a
 * separate negative index selects the ratings page. Button callbacks and the mouse wheel change
 * selected, firstEntry and detailScroll, and extractRenderState re-syncs the buttons every frame
 * before drawing either a locked hint or the selected entry. Each details renderer returns the
 * lowest y it drew to, which sets the scroll limit. The item or hint under the cursor is collected
 * while drawing and shown as a tooltip at the end of the frame.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.challenge.ChallengeKind;
import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.AdventureRecipes;
import com.symetec.crystalbound.power.CrystalRating;
import com.symetec.crystalbound.power.Power;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The power codex: known powers expose their recipes and ratings. */
public final class CodexScreen extends Screen {
    private static final Identifier STONE = Identifier.fromNamespaceAndPath("crystalbound", "textures/gui/amethyst_stone.png");
    /**
     * Power p sits at list index p.ordinal() + 1, so SEVERANCE is one past the last power. RATINGS
     * is -1 so it matches no list button, which leaves every entry button active while the ratings
     * page is shown.
     */
    private static final int UNBOUND = 0, SEVERANCE = Power.values().length + 1, RATINGS = -1;
    /**
     * Starts at 0, so the screen first opens on the unbound crystal entry.
     */
    private int selected;
    /**
     * Panel geometry, recomputed by init on every open or resize.
     */
    private int left, top, panelWidth, panelHeight;
    /**
     * ENTRY_STEP is the row pitch: a 16 px button plus a 2 px gap.
     */
    private static final int ENTRY_STEP = 18, MAX_VISIBLE_ENTRIES = 10;
    /**
     * firstEntry is the list index shown in the top row; visibleEntries is how many rows fit in
     * the list area.
     */
    private int firstEntry, visibleEntries;
    /**
     * Pixel offset of the details pane and its upper bound, which is measured from the content
     * drawn in the previous frame.
     */
    private int detailScroll, maxDetailScroll;
    /**
     * Cleared at the start of each frame and set by renderStack when the cursor is over a drawn
     * item.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    private Component hoveredHint;
    private Button locate;
    /**
     * One button per list index: unbound, each power, then severance.
     */
    private final Button[] entries = new Button[Power.values().length + 2];

    public CodexScreen() {
        super(text("title"));
    }

    /**
     * Prefixes every key, so text("ratings") looks up "screen.crystalbound.codex.ratings".
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("screen.crystalbound.codex." + key, args);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Caps the panel at 430 by 260 and otherwise leaves an 8 px margin on each side
        // horizontally and 6 px vertically.
        panelWidth = Math.min(width - 16, 430);
        panelHeight = Math.min(height - 12, 260);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // Narrow panels reserve 35 px more below the list than wide ones.
        int listSpace = panelWidth < 320 ? panelHeight - 82 : panelHeight - 47;
        // n rows need n * 18 - 2 px because the last row has no trailing gap, hence the +2.
        // Example: a 260-high wide panel gives 213, and (213 + 2) / 18 = 11, clamped to 10.
        visibleEntries = Math.clamp((listSpace + 2) / ENTRY_STEP, 1, MAX_VISIBLE_ENTRIES);
        // firstEntry survives a resize because it is a field, so it is pulled back into range.
        // Math.max keeps the upper bound at 0 when every entry fits.
        firstEntry = Math.clamp(firstEntry, 0, Math.max(0, entries.length - visibleEntries));
        // The content height must be measured again at the new size, so the details scroll
        // restarts at the top.
        maxDetailScroll = detailScroll = 0;
        int y = top + 47;
        // Buttons are placed at unscrolled positions here, and refreshButtons moves and hides them
        // afterwards.
        for (int i = 0; i < entries.length; i++) {
            // A copy of i, because the lambda cannot capture the changing loop variable.
            int entry = i;
            entries[i] = addRenderableWidget(Button.builder(entryName(i), ignored -> {
                // Selecting an entry resets the details scroll, because the new page has its own
                // height.
                selected = entry;
                maxDetailScroll = detailScroll = 0;
                refreshButtons();
            }).bounds(left + 12, y + i * ENTRY_STEP, 122, 16).build());
        }
        // Sends a PowerNetwork.REQUEST packet with 0 and null as its other arguments.
        addRenderableWidget(Button.builder(text("powers"), ignored -> ClientPowers.send(PowerNetwork.REQUEST, 0, null))
                .bounds(left + panelWidth - 174, top + panelHeight - 31, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(left + panelWidth - 90, top + panelHeight - 31, 78, 20).build());
        addRenderableWidget(Button.builder(text("ratings"), ignored -> {
            selected = RATINGS; maxDetailScroll = detailScroll = 0; refreshButtons();
        }).bounds(left + panelWidth - 82, top + 9, 70, 16).build());
        // Only acts on power entries. It requests the challenge kind's ordinal when the selected
        // power has a kind.
        locate = addRenderableWidget(Button.builder(text("challenge.locate"), ignored -> {
            if (selected > 0 && selected <= Power.values().length) {
                ChallengeKind kind = ChallengeKind.forPower(Power.values()[selected - 1]);
                if (kind != null) ClientChallenges.request(kind.ordinal());
            }
        }).bounds(left + panelWidth - 152, top + 9, 64, 16).build());
        // Runs on every init, including a resize, and requests with -1 instead of a kind ordinal.
        ClientChallenges.request(-1);
        // Must run after locate is assigned so the button's visibility matches the current
        // selection.
        refreshButtons();
    }

    /**
     * Called from init, after a selection or list scroll, and at the start of every frame. Names
     * therefore follow changes in client knowledge without reopening the screen.
     */
    private void refreshButtons() {
        if (locate != null) {
            // Shows the locate button only for a power entry whose power maps to a challenge kind.
            // The unbound, severance and ratings pages never show it.
            locate.visible = selected > 0 && selected <= Power.values().length
                    && ChallengeKind.forPower(Power.values()[selected - 1]) != null;
        }
        for (int i = 0; i < entries.length; i++) {
            entries[i].setMessage(entryName(i));
            // Greys out only the selected entry's button.
            entries[i].active = i != selected;
            // Only the window [firstEntry, firstEntry + visibleEntries) is shown.
            entries[i].visible = i >= firstEntry && i < firstEntry + visibleEntries;
            // Hidden rows are still moved, to positions above or below the list, so they are
            // already in place when scrolled into view.
            entries[i].setY(top + 47 + (i - firstEntry) * ENTRY_STEP);
        }
    }

    /**
     * The wheel scrolls the list when the cursor is over the list column, scrolls the details when
     * it is over the details pane, and otherwise defers to the superclass.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (vertical == 0) return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        // The list hit area spans x from left + 12 to left + 141, which covers the 122 px buttons
        // and the scrollbar at left + 137.
        if (mouseX >= left + 12 && mouseX < left + 141
                && mouseY >= top + 47 && mouseY < top + 47 + visibleEntries * ENTRY_STEP) {
            // Each wheel event moves at least one whole entry, in the wheel's direction, against
            // the scroll sign. Example: vertical 0.5 gives ceil 1, so firstEntry drops by 1;
            // vertical -2 raises it by 2 before clamping.
            firstEntry = Math.clamp(firstEntry - (int) Math.copySign(Math.ceil(Math.abs(vertical)), vertical),
                    0, Math.max(0, entries.length - visibleEntries));
            refreshButtons();
            return true;
        }
        if (insideDetails(mouseX, mouseY)) {
            // Moves 12 px per wheel unit, rounded, and is held between 0 and the limit measured
            // last frame.
            detailScroll = Math.clamp(detailScroll - (int) Math.round(vertical * 12), 0, maxDetailScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Same rectangle as the details scissor, except that it runs 2 px further right, into the
     * scrollbar column.
     */
    private boolean insideDetails(double mouseX, double mouseY) {
        return mouseX >= left + 150 && mouseX < left + panelWidth - 8
                && mouseY >= top + 47 && mouseY < top + panelHeight - 42;
    }

    /**
     * Draws a 3 px track with a thumb whose length and position are proportional to visible /
     * total and offset / (total - visible).
     */
    private static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
            int visible, int total, int offset) {
        // Returns when there is nothing to scroll; this also prevents a division by zero when
        // total equals visible.
        if (total <= visible) return;
        // Example: height 171, visible 171, total 300 gives 97 px, never less than 8 px.
        int thumb = Math.max(8, height * visible / total);
        // Continuing the example, offset runs from 0 to 129 and moves the thumb from y to y + 74.
        int thumbY = y + (height - thumb) * offset / (total - visible);
        graphics.fill(x, y, x + 3, y + height, 0xff21182d);
        graphics.fill(x, thumbY, x + 3, thumbY + thumb, 0xffb79be6);
    }

    /**
     * Undiscovered entries show a shared "unknown" label instead of their name.
     */
    private Component entryName(int index) {
        if (index == UNBOUND) return text("entry.unbound");
        if (index == SEVERANCE) {
            return ClientPowers.knowsSeverance() ? text("entry.severance") : text("entry.unknown");
        }
        // Every other index in the list range is a power at index - 1.
        Power power = Power.values()[index - 1];
        return ClientPowers.knowsRecipe(power) ? text("entry." + power.id()) : text("entry.unknown");
    }

    /**
     * Decides whether the details pane shows the entry or only the undiscovered hint. The ratings
     * and unbound pages are always open.
     */
    private boolean unlocked(int index) {
        if (index == RATINGS) return true;
        if (index == UNBOUND) return true;
        if (index == SEVERANCE) return ClientPowers.knowsSeverance();
        return ClientPowers.knowsRecipe(Power.values()[index - 1]);
    }

    /**
     * Steps run in this order: re-sync the buttons, clear hover state, paint the panel, draw the
     * clipped and scrolled details, derive the scroll limit, draw both scrollbars, draw the
     * widgets on top, then set the tooltip.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        refreshButtons();
        hovered = ItemStack.EMPTY;
        hoveredHint = null;
        graphics.fill(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xff100c18);
        stone(graphics, left, top, panelWidth, panelHeight);
        graphics.fill(left + 5, top + 5, left + panelWidth - 5, top + panelHeight - 5, 0xa8181525);
        frame(graphics, left, top, panelWidth, panelHeight, 0xffb79be6, 0xff46344f);
        frame(graphics, left + 3, top + 3, panelWidth - 6, panelHeight - 6, 0xff51405e, 0xff21182d);
        graphics.text(font, title, left + 12, top + 12, 0xfff3eaff);
        graphics.text(font, text("subtitle"), left + 12, top + 27, 0xffafa3c2);
        graphics.fill(left + 12, top + 39, left + panelWidth - 12, top + 40, 0xff69517d);
        graphics.fill(left + 143, top + 47, left + 144, top + panelHeight - 42, 0xff69517d);
        // Height of the visible details area between top + 47 and top + panelHeight - 42.
        int detailHeight = panelHeight - 89;
        boolean detailHovered = insideDetails(mouseX, mouseY);
        // Clips drawing to the details pane so scrolled content cannot spill over the list or the
        // footer buttons.
        graphics.enableScissor(left + 150, top + 47, left + panelWidth - 10, top + panelHeight - 42);
        graphics.pose().pushMatrix();
        // Shifts content up by the scroll offset; renderers keep drawing at their unscrolled
        // coordinates.
        graphics.pose().translate(0, -detailScroll);
        int contentBottom;
        if (!unlocked(selected)) {
            graphics.centeredText(font, text("undiscovered"), left + 150 + (panelWidth - 168) / 2, top + 92, 0xff9c91aa);
            contentBottom = wrapped(graphics, text("hint"), left + 150, top + 116, panelWidth - 168, 0xffc3b5d7);
        } else {
            // Adding detailScroll converts the cursor into the same unscrolled coordinates.
            // Passing -1 outside the pane stops clipped-off content from producing a tooltip.
            contentBottom = renderEntry(graphics,
                    detailHovered ? mouseX : -1, detailHovered ? mouseY + detailScroll : -1);
        }
        graphics.pose().popMatrix();
        graphics.disableScissor();
        // Renderers return the bottom edge in unscrolled coordinates, so subtracting the pane's
        // top gives the content height.
        int contentHeight = contentBottom - (top + 47);
        // Example: 300 px of content in a 171 px pane allows 129 px of scroll, and content shorter
        // than the pane allows none.
        maxDetailScroll = Math.max(0, contentHeight - detailHeight);
        // Pulls the offset back if the content became shorter, such as after knowledge changed.
        // The new value takes effect from the next frame.
        detailScroll = Math.clamp(detailScroll, 0, maxDetailScroll);
        // Measures in pixels, so the pane height serves as both track length and visible amount.
        scrollbar(graphics, left + panelWidth - 8, top + 47, detailHeight, detailHeight, contentHeight, detailScroll);
        // Measures in entries, with the track exactly as tall as the visible rows.
        scrollbar(graphics, left + 137, top + 47, visibleEntries * ENTRY_STEP - 2,
                visibleEntries, entries.length, firstEntry);
        // Widgets are drawn after the panel so the buttons sit on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // An item under the cursor takes priority over a text hint.
        if (!hovered.isEmpty()) graphics.setTooltipForNextFrame(font, hovered, mouseX, mouseY);
        else if (hoveredHint != null) graphics.setTooltipForNextFrame(font, hoveredHint, mouseX, mouseY);
    }

    /**
     * Draws the selected page and returns the lowest y reached, in unscrolled coordinates. mouseX
     * and mouseY are already shifted into those coordinates, or are -1 to disable hovering.
     */
    private int renderEntry(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The ratings page lists each rating's name, in its own colour, followed by its
        // description.
        if (selected == RATINGS) {
            int x = left + 150, width = panelWidth - 168;
            int y = wrapped(graphics, text("ratings.intro"), x, top + 50, width, 0xffdad1e6) + 8;
            for (CrystalRating rating : CrystalRating.values()) {
                y = wrapped(graphics, Component.translatable(rating.key()), x, y, width,
                        0xff000000 | rating.color);
                y = wrapped(graphics, Component.translatable(rating.key() + ".description"), x, y + 3,
                        width, 0xffaaa2bc) + 10;
            }
            return y;
        }
        Component name;
        ItemStack result;
        List<ItemStack> ingredients;
        boolean shaped;
        Power power = null;
        // The unbound and severance recipes are fixed 3 by 3 grids listed row by row.
        if (selected == UNBOUND) {
            name = Component.translatable("item.crystalbound.unbound_crystal");
            result = new ItemStack(CrystalItems.UNBOUND_CRYSTAL);
            ingredients = List.of(stack(Items.AMETHYST_SHARD), stack(Items.DIAMOND),
                    stack(Items.AMETHYST_SHARD), stack(Items.GOLD_INGOT), stack(Items.ENDER_PEARL),
                    stack(Items.GOLD_INGOT), stack(Items.AMETHYST_SHARD), stack(Items.DIAMOND),
                    stack(Items.AMETHYST_SHARD));
            shaped = true;
        } else if (selected == SEVERANCE) {
            name = Component.translatable("item.crystalbound.severance_shard");
            result = new ItemStack(CrystalItems.SEVERANCE_SHARD);
            ingredients = List.of(stack(Items.ECHO_SHARD), stack(Items.DIAMOND_BLOCK), stack(Items.ECHO_SHARD),
                    stack(Items.NETHERITE_INGOT), stack(Items.NETHER_STAR), stack(Items.NETHERITE_INGOT),
                    stack(Items.ECHO_SHARD), stack(Items.DIAMOND_BLOCK), stack(Items.ECHO_SHARD));
            shaped = true;
        } else {
            power = Power.values()[selected - 1];
            // Powers with the EXTREME rating have no recipe grid and get the challenge page
            // instead.
            if (power.rating == CrystalRating.EXTREME) return renderChallenge(graphics, power);
            name = Component.translatable(power.key());
            result = new ItemStack(CrystalItems.CRYSTALS.get(power));
            ingredients = ingredients(power);
            shaped = false;
        }

        int x = left + 150, gridY = top + 81;
        // Fixed items use a set colour, and powers use their own colour with full alpha.
        graphics.text(font, name, x, top + 50, power == null ? 0xffd8c7eb : 0xff000000 | power.color);
        graphics.text(font, text(shaped ? "shaped" : "shapeless"), x, top + 64, 0xff9c91aa);
        int gridLeft = x;
        // Exactly nine slots are always drawn. Shorter ingredient lists leave the remaining slots
        // empty, and entries past the ninth are not drawn.
        for (int i = 0; i < 9; i++) {
            // Slot i sits at column i % 3 and row i / 3 with a 20 px pitch; for example, i = 5
            // lands at offset (40, 20).
            int slotX = gridLeft + (i % 3) * 20, slotY = gridY + (i / 3) * 20;
            graphics.fill(slotX, slotY, slotX + 18, slotY + 18, 0xb00d0a13);
            frame(graphics, slotX, slotY, 18, 18, 0xff594867, 0xff120d19);
            if (i < ingredients.size()) {
                ItemStack ingredient = ingredients.get(i);
                // Ingredients of the fixed recipes are always shown, while power recipes hide any
                // ingredient the client does not know.
                boolean visible = power == null || ClientPowers.knowsIngredient(ingredient.getItem());
                if (visible) {
                    renderStack(graphics, ingredient, slotX + 1, slotY + 1, mouseX, mouseY);
                    // Counts are printed only for shapeless recipes, where they hold the required
                    // amount.
                    if (!shaped) graphics.text(font, Integer.toString(ingredient.getCount()),
                            slotX + 11, slotY + 10, 0xffffffff, true);
                } else {
                    graphics.centeredText(font, "?", slotX + 9, slotY + 5, 0xff675c70);
                    // A hidden slot gives a text hint only when the cursor is within its 18 px
                    // square.
                    if (mouseX >= slotX && mouseX < slotX + 18 && mouseY >= slotY && mouseY < slotY + 18) {
                        hoveredHint = ingredientHint(ingredient.getItem());
                    }
                }
            }
        }

        // The arrow and result slot line up with the middle row of the grid, which starts at gridY
        // + 20.
        graphics.text(font, "→", gridLeft + 67, gridY + 25, 0xffd8c7eb);
        graphics.fill(gridLeft + 85, gridY + 20, gridLeft + 105, gridY + 40, 0xb00d0a13);
        frame(graphics, gridLeft + 85, gridY + 20, 20, 20, 0xffb79be6, 0xff120d19);
        renderStack(graphics, result, gridLeft + 87, gridY + 22, mouseX, mouseY);
        // First line below the recipe grid, which ends 60 px below gridY.
        int infoY = top + 151;
        // A power whose recipe is known but whose power is not shows a sealed notice and stops
        // there.
        if (power != null && !ClientPowers.knowsPower(power)) {
            graphics.text(font, text("power.sealed"), x, infoY, 0xffa99fb7);
            return wrapped(graphics, text("power.hint"), x, infoY + 14, panelWidth - 168, 0xff81778f);
        }
        if (power != null) {
            int ratingEnd = wrapped(graphics, text("rating", Component.translatable(power.rating.key())),
                    x, infoY, panelWidth - 168, 0xff000000 | power.rating.color);
            // The hover box spans from x to x + width (left + panelWidth - 18) and covers every
            // wrapped line of the rating.
            if (mouseX >= x && mouseX < left + panelWidth - 18 && mouseY >= infoY && mouseY < ratingEnd) {
                hoveredHint = Component.translatable(power.rating.key() + ".description");
            }
            return PowerDetails.render(graphics, font, power, x, ratingEnd + 4, panelWidth - 168);
        }
        // The unbound and severance pages end with a fixed description.
        return wrapped(graphics, text(selected == UNBOUND ? "unbound.description" : "severance.description"),
                x, infoY, panelWidth - 168, 0xffdad1e6);
    }

    /**
     * Lays out the name, then either a pending-obtainment notice or the challenge hint, reward and
     * text, then the rating and details once the power is known. Each block adds spacing to the
     * returned y.
     */
    private int renderChallenge(GuiGraphicsExtractor graphics, Power power) {
        ChallengeKind kind = ChallengeKind.forPower(power);
        int x = left + 150, w = panelWidth - 168;
        int y = wrapped(graphics, Component.translatable(power.key()), x, top + 50, w,
                0xff000000 | power.color) + 7;
        if (kind == null) {
            y = wrapped(graphics, text("obtainment.pending"), x, y, w, 0xffb1d8da) + 12;
            if (!ClientPowers.knowsPower(power)) {
                return wrapped(graphics, text("power.sealed"), x, y, w, 0xffa99fb7);
            }
            y = wrapped(graphics, text("rating", Component.translatable(power.rating.key())),
                    x, y, w, 0xff000000 | power.rating.color) + 4;
            return PowerDetails.render(graphics, font, power, x, y, w);
        }
        // The hint comes from ClientChallenges as a plain string and is shown without translation.
        y = wrapped(graphics, Component.literal(ClientChallenges.hint(kind)), x, y, w, 0xffb1d8da) + 9;
        y = wrapped(graphics, text("challenge.reward"), x, y, w, 0xffd8c7eb) + 9;
        y = wrapped(graphics, text("challenge." + power.id()), x, y, w, 0xffdad1e6) + 12;
        if (!ClientPowers.knowsPower(power)) {
            return wrapped(graphics, text("power.sealed"), x, y, w, 0xffa99fb7);
        }
        y = wrapped(graphics, text("rating", Component.translatable(power.rating.key())),
                x, y, w, 0xff000000 | power.rating.color) + 4;
        return PowerDetails.render(graphics, font, power, x, y, w);
    }

    private static ItemStack stack(Item item) {
        return new ItemStack(item);
    }

    private static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * Recipe contents for shapeless power crystals, with counts carried in the stack size. The
     * switch is an expression over the enum with no default, so adding a Power without a case
     * stops compilation.
     */
    private static List<ItemStack> ingredients(Power power) {
        return switch (power) {
            case HARVEST -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.HAY_BLOCK),
                    stack(Items.WHEAT_SEEDS), stack(Items.CARROT), stack(Items.POTATO));
            case LANTERN -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.LANTERN),
                    stack(Items.GLOW_INK_SAC), stack(Items.AMETHYST_SHARD));
            case STATIC -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL),
                    stack(Items.LIGHTNING_ROD.weathering().unaffected()), stack(Items.REDSTONE_BLOCK), stack(Items.IRON_INGOT));
            case BRAMBLE -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.VINE),
                    stack(Items.SWEET_BERRIES, 2), stack(Items.BONE_BLOCK));
            case PROSPECTOR -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.COMPASS),
                    stack(Items.RAW_COPPER), stack(Items.RAW_IRON), stack(Items.COAL));
            case MEND -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.GOLDEN_APPLE),
                    stack(Items.HONEY_BOTTLE), stack(Items.GLISTERING_MELON_SLICE));
            // Empty lists yield nine empty slots if such a power reaches the grid.
            case SHADOW, TIME, USURPER, CLONE, CONSTELLATION -> List.of();
            case TURRET -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.DISPENSER),
                    stack(Items.OBSERVER), stack(Items.REDSTONE_BLOCK, 2), stack(Items.BEACON));
            case VEIL -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.INK_SAC),
                    stack(Items.PHANTOM_MEMBRANE, 2), stack(Items.SPIDER_EYE));
            case MINIATURE -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.RABBIT_FOOT),
                    stack(Items.SLIME_BALL), stack(Items.FERMENTED_SPIDER_EYE), stack(Items.FEATHER));
            case AETHER -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.PHANTOM_MEMBRANE),
                    stack(Items.WIND_CHARGE), stack(Items.FEATHER), stack(Items.AMETHYST_SHARD));
            case SUN -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.NETHER_STAR),
                    stack(Items.GLOWSTONE), stack(Items.BLAZE_ROD, 4));
            case KINETIC -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.IRON_BLOCK, 2),
                    stack(Items.SLIME_BALL), stack(Items.WIND_CHARGE), stack(Items.REDSTONE_BLOCK),
                    stack(Items.NETHERITE_SCRAP));
            case ORBIT -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.ENDER_PEARL, 4),
                    stack(Items.AMETHYST_SHARD), stack(Items.ECHO_SHARD), stack(Items.WIND_CHARGE),
                    stack(Items.PHANTOM_MEMBRANE));
            case SIPHON -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.TRIDENT),
                    stack(Items.IRON_CHAIN, 2), stack(Items.GHAST_TEAR));
            case EMBER -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.BLAZE_ROD),
                    stack(Items.MAGMA_CREAM), stack(Items.FIRE_CHARGE));
            case TIDE -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.NAUTILUS_SHELL),
                    stack(Items.KELP, 2), stack(Items.LAPIS_LAZULI));
            case STONE -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.OBSIDIAN),
                    stack(Items.IRON_BLOCK), stack(Items.SHIELD));
            case FOCUS -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.CLOCK),
                    stack(Items.LAPIS_LAZULI, 2), stack(Items.REDSTONE, 2));
            case GRAVITY, TEMPO -> List.of();
            case GAMBIT -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.RAW_COPPER),
                    stack(Items.COAL), stack(Items.RAW_IRON), stack(Items.REDSTONE),
                    stack(Items.RAW_GOLD), stack(Items.LAPIS_LAZULI), stack(Items.DIAMOND));
            case GRAVE -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.BONE, 2),
                    stack(Items.ROTTEN_FLESH, 2), stack(Items.SOUL_SAND), stack(Items.WITHER_SKELETON_SKULL));
            case FURY -> List.of(stack(CrystalItems.UNBOUND_CRYSTAL), stack(Items.ENCHANTED_BOOK, 3),
                    stack(Items.ENDER_PEARL), enchantedSword(), stack(Items.NETHERITE_SCRAP));
            // These powers take their ingredient lists from AdventureRecipes.
            case STORM, FROST, MASON, GRAPPLE, BOND, ECHO, DETONATE, TITAN, PHOENIX,
                    SINGULARITY, ASTRAL, NULL, SPRING, MOMENTUM,
                    RICOCHET, MIRROR, MARIONETTE,
                    OVERDRIVE, COMET, CATACLYSM, WORLDROOT,
                    POCKET, SHATTER, SWAP, STITCH, BASTION, TELEKINESIS ->
                    AdventureRecipes.ingredients(power);
        };
    }

    /**
     * Chooses the hint key suffix by item identity. Copper-family items are matched through their
     * unweathered form, the iron sword matches the stack built by enchantedSword, and any other
     * item falls back to its registry path.
     */
    private static Component ingredientHint(Item item) {
        String id = item == CrystalItems.UNBOUND_CRYSTAL ? "unbound_crystal"
                : item == Items.HAY_BLOCK ? "hay_block"
                : item == Items.WHEAT_SEEDS ? "wheat_seeds"
                : item == Items.CARROT ? "carrot"
                : item == Items.POTATO ? "potato"
                : item == Items.LANTERN ? "lantern"
                : item == Items.GLOW_INK_SAC ? "glow_ink_sac"
                : item == Items.LIGHTNING_ROD.weathering().unaffected() ? "lightning_rod"
                : item == Items.IRON_INGOT ? "iron_ingot"
                : item == Items.VINE ? "vine"
                : item == Items.SWEET_BERRIES ? "sweet_berries"
                : item == Items.BONE_BLOCK ? "bone_block"
                : item == Items.COMPASS ? "compass"
                : item == Items.GOLDEN_APPLE ? "golden_apple"
                : item == Items.HONEY_BOTTLE ? "honey_bottle"
                : item == Items.GLISTERING_MELON_SLICE ? "glistering_melon_slice"
                : item == Items.NETHER_STAR ? "nether_star"
                : item == Items.GLOWSTONE ? "glowstone"
                : item == Items.BLAZE_ROD ? "blaze_rod"
                : item == Items.MAGMA_CREAM ? "magma_cream"
                : item == Items.FIRE_CHARGE ? "fire_charge"
                : item == Items.HEART_OF_THE_SEA ? "heart_of_the_sea"
                : item == Items.PRISMARINE_CRYSTALS ? "prismarine_crystals"
                : item == Items.NAUTILUS_SHELL ? "nautilus_shell"
                : item == Items.OBSIDIAN ? "obsidian"
                : item == Items.IRON_BLOCK ? "iron_block"
                : item == Items.SHIELD ? "shield"
                : item == Items.SLIME_BALL ? "slime_ball"
                : item == Items.RABBIT_FOOT ? "rabbit_foot"
                : item == Items.FERMENTED_SPIDER_EYE ? "fermented_spider_eye"
                : item == Items.CLOCK ? "clock"
                : item == Items.LAPIS_BLOCK ? "lapis_block"
                : item == Items.REDSTONE_BLOCK ? "redstone_block"
                : item == Items.ENDER_PEARL ? "ender_pearl"
                : item == Items.AMETHYST_SHARD ? "amethyst_shard"
                : item == Items.WIND_CHARGE ? "wind_charge"
                : item == Items.PHANTOM_MEMBRANE ? "phantom_membrane"
                : item == Items.DIAMOND_BLOCK ? "diamond_block"
                : item == Items.GOLD_BLOCK ? "gold_block"
                : item == Items.EMERALD_BLOCK ? "emerald_block"
                : item == Items.COPPER_BLOCK.weathering().unaffected() ? "copper_block"
                : item == Items.RAW_IRON_BLOCK ? "raw_iron_block"
                : item == Items.RAW_COPPER_BLOCK ? "raw_copper_block"
                : item == Items.RAW_GOLD_BLOCK ? "raw_gold_block"
                : item == Items.TRIDENT ? "trident"
                : item == Items.IRON_CHAIN ? "iron_chain"
                : item == Items.WITHER_ROSE ? "wither_rose"
                : item == Items.NETHERITE_INGOT ? "netherite_ingot"
                : item == Items.RAW_COPPER ? "raw_copper"
                : item == Items.COAL ? "coal"
                : item == Items.RAW_IRON ? "raw_iron"
                : item == Items.RAW_GOLD ? "raw_gold"
                : item == Items.DIAMOND ? "diamond"
                : item == Items.ANCIENT_DEBRIS ? "ancient_debris"
                : item == Items.BONE ? "bone"
                : item == Items.ROTTEN_FLESH ? "rotten_flesh"
                : item == Items.SOUL_SAND ? "soul_sand"
                : item == Items.WITHER_SKELETON_SKULL ? "wither_skeleton_skull"
                : item == Items.ENCHANTED_BOOK ? "enchanted_book"
                : item == Items.IRON_SWORD ? "enchanted_sword"
                : item == Items.FEATHER ? "feather"
                : item == Items.KELP ? "kelp"
                : item == Items.LAPIS_LAZULI ? "lapis_lazuli"
                : item == Items.REDSTONE ? "redstone"
                : item == Items.GHAST_TEAR ? "ghast_tear"
                : item == Items.ECHO_SHARD ? "echo_shard"
                : item == Items.INK_SAC ? "ink_sac"
                : item == Items.SPIDER_EYE ? "spider_eye"
                : item == Items.NETHERITE_SCRAP ? "netherite_scrap"
                : item == Items.DISPENSER ? "dispenser"
                : item == Items.OBSERVER ? "observer"
                : item == Items.BEACON ? "beacon"
                : item == Items.RECOVERY_COMPASS ? "recovery_compass"
                : item == Items.CRYING_OBSIDIAN ? "crying_obsidian"
                : BuiltInRegistries.ITEM.getKey(item).getPath();
        // The final key has the form "screen.crystalbound.codex.ingredient_hint." followed by the
        // suffix.
        return text("ingredient_hint." + id);
    }

    /**
     * Shows an iron sword with the enchantment glint forced on; the stack carries no actual
     * enchantments.
     */
    private static ItemStack enchantedSword() {
        ItemStack stack = new ItemStack(Items.IRON_SWORD);
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    /**
     * Draws the item and records it for the tooltip when the cursor falls within its 16 px square.
     */
    private void renderStack(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y,
            int mouseX, int mouseY) {
        graphics.item(stack, x, y);
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) hovered = stack;
    }

    /**
     * Splits the text to fit width and draws it at 10 px per line. It returns the y just below the
     * last line, which callers chain into the next block. Text that splits into no lines returns y
     * unchanged.
     */
    private int wrapped(GuiGraphicsExtractor graphics, Component component, int x, int y,
            int width, int color) {
        for (FormattedCharSequence line : font.split(component, width)) {
            graphics.text(font, line, x, y, color);
            y += 10;
        }
        return y;
    }

    private static void stone(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, STONE, x, y, 0, 0, w, h, 1254, 1254, 1254, 1254);
    }

    /**
     * Draws a 1 px bevel, with light on the top and left and dark on the bottom and right. The
     * dark edges are drawn last, so they take the bottom-left and top-right corner pixels.
     */
    private static void frame(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
            int light, int dark) {
        graphics.fill(x, y, x + w, y + 1, light); graphics.fill(x, y, x + 1, y + h, light);
        graphics.fill(x, y + h - 1, x + w, y + h, dark); graphics.fill(x + w - 1, y, x + w, y + h, dark);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The codex key binding also closes the screen, so the same key opens and closes it.
        if (CrystalboundClient.CODEX.matches(event)) { onClose(); return true; }
        return super.keyPressed(event);
    }
}
