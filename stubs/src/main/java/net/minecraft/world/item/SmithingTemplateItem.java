// Stand-in for Minecraft's smithing template.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SmithingTemplateItem extends Item {
    private final Component appliesTo;
    private final Component ingredients;
    private final Component baseSlotDescription;
    private final Component additionsSlotDescription;
    private final List<Identifier> baseSlotEmptyIcons;
    private final List<Identifier> additionalSlotEmptyIcons;

    public SmithingTemplateItem(Component appliesTo, Component ingredients, Component baseSlotDescription,
                                Component additionsSlotDescription, List<Identifier> baseSlotEmptyIcons,
                                List<Identifier> additionalSlotEmptyIcons, Properties properties) {
        super(properties);
        this.appliesTo = appliesTo;
        this.ingredients = ingredients;
        this.baseSlotDescription = baseSlotDescription;
        this.additionsSlotDescription = additionsSlotDescription;
        this.baseSlotEmptyIcons = List.copyOf(baseSlotEmptyIcons);
        this.additionalSlotEmptyIcons = List.copyOf(additionalSlotEmptyIcons);
    }

    public Component getAppliesTo() { return appliesTo; }
    public Component getIngredients() { return ingredients; }
    public Component getBaseSlotDescription() { return baseSlotDescription; }
    public Component getAdditionSlotDescription() { return additionsSlotDescription; }
    public List<Identifier> getBaseSlotEmptyIcons() { return baseSlotEmptyIcons; }
    public List<Identifier> getAdditionalSlotEmptyIcons() { return additionalSlotEmptyIcons; }
}
