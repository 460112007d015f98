// Stand-in for Minecraft's attribute map of a living entity.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import org.jspecify.annotations.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final Set<AttributeInstance> toUpdate = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(this::onAttributeModified, a));
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.get(attribute) != null || supplier.hasAttribute(attribute); }
    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.Identifier id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.getModifier(id) != null;
    }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }
    private void onAttributeModified(AttributeInstance instance) {
        toUpdate.add(instance);
        // Every change lands in the sync set here. Minecraft adds an instance to it only when its
        // attribute is marked client-syncable.
        dirty.add(instance);
    }
    /** Instances changed since the owner last looked (the owner clears the set after reacting). */
    public Set<AttributeInstance> getAttributesToUpdate() { return toUpdate; }
    /** Instances changed since they were last sent to the client (the sender clears the set). */
    public Set<AttributeInstance> getAttributesToSync() { return dirty; }
    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> {
            AttributeInstance mine = getInstance(instance.getAttribute());
            if (mine != null) mine.replaceFrom(instance);
        });
    }
}
