/*
 * An Epic Fight humanoid renderer for Pain path entities, which hands body drawing to a
 * PainPatchedLayer that its constructor registers under PainPathRenderer.BodyLayer.
 */
package net.mcreator.iceeramen.client.render.asura;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.renderer.PainPathRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;

import yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class PainPatchedRenderer extends PHumanoidRenderer<PainPathEntity, LivingEntityPatch<PainPathEntity>, PlayerModel<PainPathEntity>> {
	public PainPatchedRenderer() {addPatchedLayer(PainPathRenderer.BodyLayer.class, new PainPatchedLayer());}
	/**
	 * Returns null for every entity and flag combination, so this renderer supplies no render type
	 * of its own.
	 */
	@Override
	public RenderType getRenderType(PainPathEntity body, LivingEntityPatch<PainPathEntity> patch,
									LivingRenderer<PainPathEntity, PlayerModel<PainPathEntity>> renderer,
									boolean visible, boolean translucent, boolean glowing) {return null;}
}
