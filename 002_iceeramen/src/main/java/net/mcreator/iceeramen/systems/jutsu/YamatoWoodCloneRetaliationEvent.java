/*
 * An event describing a wood clone retaliation: the clone, its owner's UUID, an optional
 * responsible killer and an origin point. Listeners read these values and call
 * markRetaliationCommitted once they act, so whoever posts the event can check
 * wasRetaliationCommitted afterwards.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.eventbus.api.Event;

public final class YamatoWoodCloneRetaliationEvent extends Event {
	private final YamatoWoodCloneEntity clone;
	private final UUID ownerUUID;
	@Nullable
	private final UUID responsibleKillerUUID;
	private final Vector3d origin;
	private boolean retaliationCommitted;

	public YamatoWoodCloneRetaliationEvent(YamatoWoodCloneEntity clone, UUID ownerUUID,
			@Nullable UUID responsibleKillerUUID, Vector3d origin) {
		// The killer UUID is the only optional value; the clone, owner and origin must all be
		// non-null.
		if (clone == null || ownerUUID == null || origin == null)
			throw new IllegalArgumentException("Wood Clone retaliation events require a clone, owner, and origin.");
		this.clone = clone;
		this.ownerUUID = ownerUUID;
		this.responsibleKillerUUID = responsibleKillerUUID;
		// The origin is copied on the way in and again on the way out, so no caller shares the
		// stored vector.
		this.origin = new Vector3d(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
	}

	public YamatoWoodCloneEntity getClone() {
		return clone;
	}

	public UUID getOwnerUUID() {
		return ownerUUID;
	}

	@Nullable
	public ServerPlayerEntity getOwner() {
		// The owner is resolved through the clone rather than through ownerUUID, so it may be null
		// even though the UUID is always set.
		return clone.getAppearanceOwnerPlayer();
	}

	@Nullable
	public UUID getResponsibleKillerUUID() {
		return responsibleKillerUUID;
	}

	@Nullable
	public LivingEntity getResponsibleKiller() {
		// The killer is looked up only in a server world; a missing entity, or one that is not a
		// LivingEntity, gives null.
		if (responsibleKillerUUID == null || !(clone.field_70170_p instanceof ServerWorld)) return null;
		Entity entity = ((ServerWorld) clone.field_70170_p).func_217461_a(responsibleKillerUUID);
		return entity instanceof LivingEntity ? (LivingEntity) entity : null;
	}

	public Vector3d getOrigin() {
		return new Vector3d(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
	}

	/**
	 * The flag only turns on; nothing clears it once it has been set.
	 */
	public void markRetaliationCommitted() {
		retaliationCommitted = true;
	}

	public boolean wasRetaliationCommitted() {
		return retaliationCommitted;
	}
}
