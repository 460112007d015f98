// Stand-in for Minecraft's set of armour models (head, chest, legs, feet).
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> mapper) {
        return new ArmorModelSet<>(mapper.apply(head), mapper.apply(chest), mapper.apply(legs), mapper.apply(feet));
    }

    public <V> void putFrom(ArmorModelSet<? extends V> values, Map<? super T, ? super V> into) {
        into.put(head, values.head());
        into.put(chest, values.chest());
        into.put(legs, values.legs());
        into.put(feet, values.feet());
    }

    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> locations, EntityModelSet models,
            Function<ModelPart, ? extends M> factory) {
        return locations.map(location -> factory.apply(models.bakeLayer(location)));
    }
}
