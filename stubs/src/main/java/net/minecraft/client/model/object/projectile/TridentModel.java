// Stand-in for Minecraft's trident model.
package net.minecraft.client.model.object.projectile;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Unit;

public class TridentModel extends Model<Unit> {
    public TridentModel(ModelPart root) { super(root); }

    /**
     * The pole has no boxes or spikes here, unlike the game's trident layer.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("pole");
        return LayerDefinition.create(mesh, 32, 32);
    }
}
