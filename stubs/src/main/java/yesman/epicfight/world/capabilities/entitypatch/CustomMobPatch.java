// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.entity.MobEntity;

import yesman.epicfight.api.client.animation.ClientAnimator;

/** The patch of a data-pack defined mob; its goals and living animations are not defined in the stand-in. */
public class CustomMobPatch<T extends MobEntity> extends MobPatch<T> {
	protected void initAI() {}

	@Override
	public void initAnimator(ClientAnimator animator) { animator.setCurrentMotionsAsDefault(); }

	@Override
	public void updateMotion(boolean considerInaction) {}
}
