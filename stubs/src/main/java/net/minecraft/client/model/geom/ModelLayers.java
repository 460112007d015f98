// Stand-in for Minecraft's model layer ids.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.object.projectile.TridentModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/**
 * Only the player, slim player, their armor and trident layers exist here, unlike the game's
 * table, which holds a layer for every entity model.
 */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = armor("player");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_SLIM_ARMOR = armor("player_slim");
    public static final ModelLayerLocation TRIDENT = register("trident");

    private ModelLayers() { }

    private static ModelLayerLocation register(String name) { return register(name, "main"); }

    /**
     * Nothing checks for a repeated id here, unlike the game, which keeps every id in a set and
     * throws on a duplicate.
     */
    private static ModelLayerLocation register(String name, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(name), layer);
    }

    private static ArmorModelSet<ModelLayerLocation> armor(String name) {
        return new ArmorModelSet<>(register(name, "helmet"), register(name, "chestplate"),
                register(name, "leggings"), register(name, "boots"));
    }

    static Map<ModelLayerLocation, LayerDefinition> vanillaRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        roots.put(PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        ArmorModelSet<MeshDefinition> armor = PlayerModel.createArmorMeshSet(new CubeDeformation(0.5F), new CubeDeformation(1.0F));
        PLAYER_ARMOR.putFrom(armor.map(mesh -> LayerDefinition.create(mesh, 64, 32)), roots);
        PLAYER_SLIM_ARMOR.putFrom(armor.map(mesh -> LayerDefinition.create(mesh, 64, 32)), roots);
        roots.put(TRIDENT, TridentModel.createLayer());
        return roots;
    }
}
