/*
 * A weightless scroll prop that, on each tick, moves to its owner's scroll origin. On the server
 * it removes itself if the owner is unauthorised, silenced or invalid, or once the cast reaches 16
 * ticks. Removal reports the scroll as finished and, before tick 14, also removes the lions
 * recorded through setLions. The client gets the owner UUID, entity id, start tick and seed from
 * spawn data, while the lion list stays server-side. Saving is refused, and loading removes the
 * entity.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Scroll prop that follows its owner's position and is never saved. */
public final class SaiScrollCastEntity extends Entity
		implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
	/**
	 * The server finds the owner by UUID; the client finds it by the numeric entity id, since -1
	 * means unset.
	 */
	private UUID ownerUuid;
	private int ownerEntityId = -1;
	private long castStartTick;
	private int visualSeed;
	/**
	 * Set only when the owner is a server player, and passed to finishScroll on removal.
	 */
	private ServerPlayerEntity castOwner;
	private final List<UUID> lions = new ArrayList<>();

	/**
	 * The packet itself is not read here; its fields arrive later through readSpawnData.
	 */
	public SaiScrollCastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(SaiJutsuEntities.SCROLL_CAST, world);
	}

	public SaiScrollCastEntity(EntityType<? extends SaiScrollCastEntity> type, World world) {
		super(type, world);
		func_189654_d(true);
	}

	/**
	 * Must run on the server before the first tick, because the start tick taken from world time
	 * drives the scroll's lifetime.
	 */
	void configure(LivingEntity owner, int visualSeed) {
		this.ownerUuid = owner.func_110124_au();
		this.castOwner = owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
		this.ownerEntityId = owner.func_145782_y();
		this.castStartTick = field_70170_p.func_82737_E();
		this.visualSeed = visualSeed;
		Vector3d origin = SaiLionCastHelper.scrollOrigin(owner);
		func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
	}

	/**
	 * Only UUIDs are kept, so the lions are looked up again on removal rather than held.
	 */
	void setLions(List<SaiInkLionProjectile> createdLions) {
		lions.clear();
		for (SaiInkLionProjectile lion : createdLions)
			lions.add(lion.func_110124_au());
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		LivingEntity owner = getOwnerLiving();
		// Each check runs only on the server, and any failing one ends the scroll at once.
		if (!field_70170_p.field_72995_K && (!SaiLionCastHelper.isOwnerAuthorized(owner)
				|| CombatControlStatusSystem.isJutsuSilenced(owner)
				|| JutsuProjectileLifecycle.removeIfInvalid(this, owner))) {
			func_70106_y();
			return;
		}
		if (owner != null) {
			Vector3d origin = SaiLionCastHelper.scrollOrigin(owner);
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}
		// Lifetime is measured against the stored start tick, so it lasts 16 ticks of game time
		// from configure.
		if (!field_70170_p.field_72995_K && getCastAge(0.0F) >= 16.0F)
			func_70106_y();
	}

	@Override
	public void func_70106_y() {
		// The removed flag guards both blocks, so a repeated remove call does not report or cull
		// twice.
		if (!field_70128_L && !field_70170_p.field_72995_K)
			SaiLionCastHelper.finishScroll(castOwner, func_110124_au());
		// A scroll removed before tick 14 takes its lions with it.
		if (!field_70128_L && field_70170_p instanceof ServerWorld && getCastAge(0.0F) < 14.0F) {
			// Lions that have already despawned, or ids that resolve to other entity types, are
			// skipped.
			for (UUID id : lions) {
				Entity entity = ((ServerWorld) field_70170_p).func_217461_a(id);
				if (entity instanceof SaiInkLionProjectile)
					entity.func_70106_y();
			}
		}
		super.func_70106_y();
	}

	public LivingEntity getOwnerLiving() {
		// The client resolves the owner by id from spawn data, and the server by UUID. A null UUID
		// skips the server lookup.
		Entity entity = field_70170_p.field_72995_K
				? field_70170_p.func_73045_a(ownerEntityId)
				: ownerUuid == null ? null : ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
		return JutsuOwnerLifecycle.getLiveLivingOwner(field_70170_p, entity);
	}

	public int getOwnerEntityId() {
		return ownerEntityId;
	}

	public int getVisualSeed() {
		return visualSeed;
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		// The render box is grown 3 blocks each way.
		return func_174813_aQ().func_186662_g(3.0D);
	}

	public long getCastStartTick() {
		return castStartTick;
	}

	public float getCastAge(float partialTicks) {
		// The result is never negative, even if the world time is behind the recorded start.
		return Math.max(0.0F, field_70170_p.func_82737_E() - castStartTick + partialTicks);
	}

	@Override
	public UUID getJutsuOwnerUuid() {
		return ownerUuid;
	}

	@Override
	public ElementalJutsuEntity.Element getJutsuElement() {
		return ElementalJutsuEntity.Element.NONE;
	}

	@Override
	protected void func_70088_a() {
	}

	/** A scroll loaded from disk removes itself. */
	@Override
	protected void func_70037_a(CompoundNBT nbt) {
		func_70106_y();
	}

	@Override
	protected void func_213281_b(CompoundNBT nbt) {
	}

	@Override
	public boolean func_184198_c(CompoundNBT nbt) {
		// Returning false keeps the scroll out of saved chunk data.
		return false;
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// This field order must match readSpawnData exactly.
		buffer.func_179252_a(ownerUuid);
		buffer.func_150787_b(ownerEntityId);
		buffer.writeLong(castStartTick);
		buffer.writeInt(visualSeed);
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		StrictPacketValidator.requirePayload(buffer, "Sai Scroll spawn data");
		UUID owner = buffer.func_179253_g();
		int entityId = buffer.func_150792_a();
		long startTick = buffer.readLong();
		int seed = buffer.readInt();
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Sai Scroll spawn data");
		// Negative ids or start ticks throw, and the fields are assigned only after every check
		// passes.
		if (entityId < 0 || startTick < 0)
			throw new IllegalArgumentException("Sai Scroll spawn data contains an invalid owner or cast tick.");
		ownerUuid = owner;
		ownerEntityId = entityId;
		castStartTick = startTick;
		visualSeed = seed;
	}
}
