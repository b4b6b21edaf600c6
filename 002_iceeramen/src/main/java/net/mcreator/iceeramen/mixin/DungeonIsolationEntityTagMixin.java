/*
 * Adds per-entity fields that implement InstanceTagHolder, storing a dungeon instance tag with a
 * loaded flag plus a separately stamped resolved instance. Setting a tag marks it loaded.
 * Invalidating the tag, and every return from read(CompoundNBT), clear both, so after an entity is
 * read its tag counts as not loaded until it is set again. The resolved value and its int stamp
 * are written together and are never cleared here.
 */
package net.mcreator.iceeramen.mixin;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.InstanceTagHolder;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class DungeonIsolationEntityTagMixin implements InstanceTagHolder {
	@Unique
	private boolean iceeramen$tagLoaded;
	@Unique
	@Nullable
	private String iceeramen$tag;
	@Unique
	private int iceeramen$resolvedAt;
	@Unique
	@Nullable
	private String iceeramen$resolved;

	@Inject(method = "read(Lnet/minecraft/nbt/CompoundNBT;)V", at = @At("RETURN"))
	private void iceeramen$reloadInstanceTag(CompoundNBT compound, CallbackInfo callback) {
		this.iceeramen$tagLoaded = false;
		this.iceeramen$tag = null;
	}

	@Override
	public boolean iceeramen$instanceLoaded() {
		return this.iceeramen$tagLoaded;
	}

	@Override
	@Nullable
	public String iceeramen$instanceTag() {
		return this.iceeramen$tag;
	}

	@Override
	public void iceeramen$setInstanceTag(@Nullable String instanceId) {
		this.iceeramen$tag = instanceId;
		this.iceeramen$tagLoaded = true;
	}

	@Override
	public void iceeramen$invalidateInstanceTag() {
		this.iceeramen$tagLoaded = false;
		this.iceeramen$tag = null;
	}

	@Override
	public int iceeramen$resolvedStamp() {
		return this.iceeramen$resolvedAt;
	}

	@Override
	@Nullable
	public String iceeramen$resolvedInstance() {
		return this.iceeramen$resolved;
	}

	@Override
	public void iceeramen$setResolvedInstance(int stamp, @Nullable String instanceId) {
		this.iceeramen$resolved = instanceId;
		this.iceeramen$resolvedAt = stamp;
	}
}
