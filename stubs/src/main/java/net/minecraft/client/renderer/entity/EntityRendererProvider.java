// Stand-in for Minecraft's entity renderer factory.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityModelSet modelSet;
        private final ItemModelResolver itemModelResolver;
        private final EquipmentLayerRenderer equipmentRenderer;
        private final PlayerSkinRenderCache playerSkinRenderCache;

        public Context(EntityModelSet modelSet, ItemModelResolver itemModelResolver,
                EquipmentLayerRenderer equipmentRenderer, PlayerSkinRenderCache playerSkinRenderCache) {
            this.modelSet = modelSet;
            this.itemModelResolver = itemModelResolver;
            this.equipmentRenderer = equipmentRenderer;
            this.playerSkinRenderCache = playerSkinRenderCache;
        }

        /** A context over the game's own model layers. */
        public Context() {
            this(EntityModelSet.vanilla(), new ItemModelResolver(), new EquipmentLayerRenderer(), new PlayerSkinRenderCache());
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
        public EntityModelSet getModelSet() { return modelSet; }
        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
        public EquipmentLayerRenderer getEquipmentRenderer() { return equipmentRenderer; }
        public PlayerSkinRenderCache getPlayerSkinRenderCache() { return playerSkinRenderCache; }
    }
}
