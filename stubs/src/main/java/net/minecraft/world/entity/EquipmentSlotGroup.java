// Stand-in for Minecraft's group of equipment slots an item modifier applies in.
package net.minecraft.world.entity;

import java.util.List;
import java.util.function.Predicate;

public enum EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    ANY(slot -> true, "any"),
    MAINHAND(EquipmentSlot.MAINHAND, "mainhand"),
    OFFHAND(EquipmentSlot.OFFHAND, "offhand"),
    HAND(slot -> slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND, "hand"),
    FEET(EquipmentSlot.FEET, "feet"),
    LEGS(EquipmentSlot.LEGS, "legs"),
    CHEST(EquipmentSlot.CHEST, "chest"),
    HEAD(EquipmentSlot.HEAD, "head"),
    ARMOR(slot -> slot == EquipmentSlot.FEET || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.CHEST
            || slot == EquipmentSlot.HEAD || slot == EquipmentSlot.BODY, "armor"),
    BODY(EquipmentSlot.BODY, "body"),
    SADDLE(EquipmentSlot.SADDLE, "saddle");

    private final Predicate<EquipmentSlot> predicate;
    private final String key;

    EquipmentSlotGroup(EquipmentSlot slot, String key) {
        this(s -> s == slot, key);
    }

    EquipmentSlotGroup(Predicate<EquipmentSlot> predicate, String key) {
        this.predicate = predicate;
        this.key = key;
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
            case SADDLE -> SADDLE;
        };
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return predicate.test(slot);
    }

    public List<EquipmentSlot> slots() {
        return EquipmentSlot.VALUES.stream().filter(predicate).toList();
    }

    public String getSerializedName() {
        return key;
    }
}
