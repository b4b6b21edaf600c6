/*
 * Registers four entity types for two channelled techniques and implements them. One is a
 * cone-shaped wheel that damages, flings and deflects projectiles. The other is a barrage
 * controller that keeps launching homing orbs, which explode on contact and leave short-lived
 * impact visuals. BaseRebirthEntity holds the shared owner, slot, requirement id and synced
 * direction, and carries them through spawn packets and saved NBT. On every server update each
 * controller re-aims from its owner, pays upkeep for player owners, and hands off to
 * TenseiganRebirthJutsuCastHelper exactly once when it ends. The static helpers at the bottom do
 * the vector math, deterministic spread and input checks, and the checks throw on bad values
 * instead of clamping them.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.TenseiganRebirthEntityRenderer;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityPredicates;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class TenseiganRebirthEntities extends IceeramenModElements.ModElement {

	/**
	 * Silver Wheel tuning. The cone reaches SILVER_RANGE before clipping, and its radius grows
	 * linearly from SILVER_START_RADIUS at the origin to SILVER_END_RADIUS at full range.
	 */
	public static final double SILVER_RANGE = 24.0D;
	public static final double SILVER_START_RADIUS = 1.44D;
	public static final double SILVER_END_RADIUS = 8.30D;
	public static final double SILVER_CHAKRA_PER_TICK = 5.0D;
	public static final float SILVER_DAMAGE = 2.0F;
	/**
	 * Damage lands only when heldTicks is a multiple of this value, so on updates 0, 4, 8 and so
	 * on. The updates in between only fling targets that are already authorized.
	 */
	public static final int SILVER_DAMAGE_INTERVAL_TICKS = 4;
	public static final int SILVER_VISUAL_RAMP_TICKS = 6;
	public static final int SILVER_FADE_TICKS = 7;
	public static final int SILVER_NPC_CHANNEL_TICKS = 40;
	/**
	 * Cap on held updates used whenever a controller's npcChannelTicks is 0. Held ticks 0 to 99
	 * run, and the update after that finishes the channel.
	 */
	public static final int PLAYER_MAX_CHANNEL_TICKS = 100;
	/**
	 * Exact number of distinct reserved orb indices that requireOrbIndices demands from a Silver
	 * Wheel reservation.
	 */
	public static final int SILVER_ORB_COST = 7;
	public static final double SILVER_MAX_FORWARD_SPEED = 2.4D;
	public static final double SILVER_MAX_UPWARD_SPEED = 0.9D;

	/**
	 * Barrage tuning. A shot fires on every fifth held update starting at 0, so a 100-update
	 * channel fires 20 orbs and a 40-update NPC channel fires 8.
	 */
	public static final double BARRAGE_CHAKRA_PER_TICK = 2.5D;
	public static final int BARRAGE_FIRE_INTERVAL_TICKS = 5;
	public static final int BARRAGE_NPC_CHANNEL_TICKS = 40;
	/**
	 * Orbs always move this many blocks per server update, and a homing turn may change their
	 * heading by at most BARRAGE_HOMING_TURN_DEGREES.
	 */
	public static final double BARRAGE_PROJECTILE_SPEED = 3.2D;
	public static final double BARRAGE_HOMING_TURN_DEGREES = 6.4D;
	public static final double BARRAGE_GRAVITY_PER_TICK = 0.025D;
	public static final double BARRAGE_FLIGHT_RANGE = 32.0D;
	public static final int BARRAGE_NETWORK_UPDATE_INTERVAL = 1;
	/**
	 * Radius passed to MultipartCombatTargets.rayHit when an orb's path segment is tested against
	 * a target.
	 */
	public static final double BARRAGE_HIT_RADIUS = 0.42D;
	/**
	 * A target is inside the blast when it is within this radius plus a share of its width (see
	 * explode), and it then takes BARRAGE_EXPLOSION_DAMAGE.
	 */
	public static final double BARRAGE_EXPLOSION_RADIUS = 5.0D;
	public static final float BARRAGE_EXPLOSION_DAMAGE = 15.0F;
	public static final int BARRAGE_IMPACT_TICKS = 8;
	public static final double BARRAGE_IMPACT_SHAKE_RADIUS = 12.0D;
	public static final float BARRAGE_IMPACT_SHAKE_STRENGTH = 0.18F;
	public static final int BARRAGE_IMPACT_SHAKE_TICKS = 4;
	public static final int BARRAGE_ORB_COST = 1;

	/**
	 * Each type uses its own constructor both as the server factory and as the custom client
	 * factory, and is tracked out to 96 blocks. The double cast through the raw EntityType adapts
	 * the builder's generic result to the field type.
	 */
	public static final EntityType<SilverWheelControllerEntity> SILVER_WHEEL =
			(EntityType<SilverWheelControllerEntity>) (EntityType) EntityType.Builder.func_220322_a(SilverWheelControllerEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(SilverWheelControllerEntity::new)
					.func_220321_a(0.2F, 0.2F).func_206830_a("tenseigan_silver_wheel_rebirth")
					.setRegistryName("tenseigan_silver_wheel_rebirth");

	public static final EntityType<RebirthBarrageControllerEntity> REBIRTH_BARRAGE =
			(EntityType<RebirthBarrageControllerEntity>) (EntityType) EntityType.Builder.func_220322_a(RebirthBarrageControllerEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(RebirthBarrageControllerEntity::new)
					.func_220321_a(0.2F, 0.2F).func_206830_a("tenseigan_rebirth_barrage")
					.setRegistryName("tenseigan_rebirth_barrage");

	/**
	 * The orb is larger than the controllers and has an update interval of 1 instead of 3, because
	 * it moves every update.
	 */
	public static final EntityType<RebirthBarrageOrbEntity> REBIRTH_BARRAGE_ORB =
			(EntityType<RebirthBarrageOrbEntity>) (EntityType) EntityType.Builder.func_220322_a(RebirthBarrageOrbEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(1)
					.setCustomClientFactory(RebirthBarrageOrbEntity::new)
					.func_220321_a(0.85F, 0.85F).func_206830_a("tenseigan_rebirth_barrage_orb")
					.setRegistryName("tenseigan_rebirth_barrage_orb");

	/**
	 * Impact visuals are stationary, so velocity updates are switched off and the update interval
	 * is looser.
	 */
	public static final EntityType<RebirthImpactEntity> REBIRTH_IMPACT =
			(EntityType<RebirthImpactEntity>) (EntityType) EntityType.Builder.func_220322_a(RebirthImpactEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
					.setCustomClientFactory(RebirthImpactEntity::new)
					.func_220321_a(0.1F, 0.1F).func_206830_a("tenseigan_rebirth_barrage_impact")
					.setRegistryName("tenseigan_rebirth_barrage_impact");

	/**
	 * The constructor passes 2525 to the mod element base and registers the renderer's model
	 * handler on the mod event bus.
	 */
	public TenseiganRebirthEntities(IceeramenModElements instance) {
		super(instance, 2525);
		// The nested supplier means the renderer handler class is only touched when running on the
		// client distribution.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			FMLJavaModLoadingContext.get().getModEventBus().register(new TenseiganRebirthEntityRenderer.ModelRegisterHandler());
		});
	}

	@Override
	public void initElements() {
		// Suppliers are added rather than the types themselves, so registration reads the static
		// fields when the element list is processed.
		elements.entities.add(() -> SILVER_WHEEL);
		elements.entities.add(() -> REBIRTH_BARRAGE);
		elements.entities.add(() -> REBIRTH_BARRAGE_ORB);
		elements.entities.add(() -> REBIRTH_IMPACT);
	}

	/**
	 * Entity form of the cone test. It uses the centre of the bounding box as the point and half
	 * the width, with a floor of 0.2, as the target radius. A null target is never inside.
	 */
	public static boolean isInsideSilverCone(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
		return target != null && isInsideSilverCone(origin, direction, range,
				target.func_174813_aQ().func_189972_c(), Math.max(0.2D, target.func_213311_cf() * 0.5D));
	}

	/**
	 * The point is projected onto the aim axis, and the cone radius at that depth, widened by
	 * targetRadius, is compared with the distance to the axis. For example, with range 24, a point
	 * 12 ahead and 5 to the side, and targetRadius 0.3: the depth fraction is 0.5, the radius is
	 * 1.44 + 6.86 × 0.5 + 0.3 = 5.17, and 5 ≤ 5.17, so the point is inside.
	 */
	public static boolean isInsideSilverCone(Vector3d origin, Vector3d direction, double range,
			Vector3d point, double targetRadius) {
		// A non-finite origin or point throws. A degenerate direction falls back to +Z instead of
		// failing.
		Vector3d normalizedOrigin = requireVector(origin, "Silver cone origin");
		Vector3d normalizedDirection = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d offset = requireVector(point, "Silver cone point").func_178788_d(normalizedOrigin);
		double forward = offset.func_72430_b(normalizedDirection);
		// Points may sit up to targetRadius behind the origin or past the far end, so a large body
		// straddling either end still counts.
		if (forward < -targetRadius || forward > range + targetRadius) {
			return false;
		}
		// The range is floored at 0.001 so that a range clipped to zero cannot divide by zero. The
		// fraction is then clamped to 0..1.
		double normalizedDistance = MathHelper.func_151237_a(forward / Math.max(0.001D, range), 0.0D, 1.0D);
		double coneRadius = SILVER_START_RADIUS
				+ (SILVER_END_RADIUS - SILVER_START_RADIUS) * normalizedDistance + targetRadius;
		// The axis point is clamped to the segment, so points just behind the origin are measured
		// against the origin itself.
		Vector3d axisPoint = normalizedOrigin.func_178787_e(normalizedDirection.func_186678_a(
				MathHelper.func_151237_a(forward, 0.0D, range)));
		return point.func_72436_e(axisPoint) <= coneRadius * coneRadius;
	}

	/**
	 * Shared state for every Rebirth entity that has an owner. It stores the owner by numeric id
	 * and UUID, the ability slot, the requirement id and a normalized direction. The direction is
	 * kept both in a local cache and in three synced floats, so clients see server re-aims.
	 */
	public static abstract class BaseRebirthEntity extends Entity
			implements IEntityAdditionalSpawnData, ElementalJutsuEntity {

		/**
		 * Synced owner id, with -1 meaning no owner. It is rewritten every time the cached ownerId
		 * changes, so clients track owner re-resolution.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(BaseRebirthEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> DIR_X =
				EntityDataManager.func_187226_a(BaseRebirthEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y =
				EntityDataManager.func_187226_a(BaseRebirthEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z =
				EntityDataManager.func_187226_a(BaseRebirthEntity.class, DataSerializers.field_187193_c);
		/**
		 * Upper bound on the requirement id length. It is used for the packet string limit and by
		 * requireRequirement, so any id that passes validation also fits the packet.
		 */
		private static final int REQUIREMENT_PACKET_MAX_LENGTH = 96;

		/**
		 * ownerId is the fast lookup and can go stale across reloads. ownerUuid is the stable
		 * identity that ownership checks compare against.
		 */
		private int ownerId = -1;
		private UUID ownerUuid;
		private int slot;
		private String requirementId = "";
		/**
		 * Last good normalized direction. getJutsuDirection falls back to it when the synced
		 * floats form a degenerate vector.
		 */
		private Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);

		/**
		 * Sets the same two flags and the no-gravity call that the update method reapplies each
		 * time.
		 */
		protected BaseRebirthEntity(EntityType<? extends BaseRebirthEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run on the server before the entity is added. It throws unless the owner is
		 * non-null, in the same world, alive and not removed. The slot must be 0 to 8, the
		 * requirement id must be non-blank, and the origin must be finite.
		 */
		protected final void configureBase(LivingEntity owner, Vector3d origin, Vector3d direction,
				int slot, String requirementId) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
					|| !owner.func_70089_S() || owner.field_70128_L) {
				throw new IllegalArgumentException(
						"Tenseigan Rebirth entity requires a live server-side owner in its world.");
			}
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.slot = requireSlot(slot);
			this.requirementId = requireRequirement(requirementId);
			// The owner id is mirrored into synced data as well, so clients can read it even
			// outside the spawn packet.
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			setJutsuDirection(direction);
			Vector3d safeOrigin = requireVector(origin, "configuration origin");
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
			this.field_70180_af.func_187214_a(DIR_X, Float.valueOf(0.0F));
			this.field_70180_af.func_187214_a(DIR_Y, Float.valueOf(0.0F));
			this.field_70180_af.func_187214_a(DIR_Z, Float.valueOf(1.0F));
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// These are reasserted after the superclass update so they hold even if something
				// cleared them in between.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(Math.max(0, this.ownerId));
			buffer.writeBoolean(this.ownerUuid != null);
			if (this.ownerUuid != null) {
				buffer.func_179252_a(this.ownerUuid);
			}
			buffer.func_150787_b(this.slot);
			// Revalidated on write, so an entity whose requirement id was never configured (still
			// blank) throws here instead of sending an empty id.
			buffer.func_211400_a(
					requireRequirement(this.requirementId), REQUIREMENT_PACKET_MAX_LENGTH);
			Vector3d synced = getJutsuDirection();
			buffer.writeDouble(synced.field_72450_a);
			buffer.writeDouble(synced.field_72448_b);
			buffer.writeDouble(synced.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The payload must be present, the slot and requirement id must pass the same checks
			// as in configuration, and requireNoTrailingBytes rejects any bytes beyond the fields
			// read.
			StrictPacketValidator.requirePayload(buffer, "Tenseigan Rebirth entity spawn data");
			this.ownerId = buffer.func_150792_a();
			this.ownerUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
			this.slot = requireSlot(buffer.func_150792_a());
			this.requirementId = requireRequirement(
					buffer.func_150789_c(REQUIREMENT_PACKET_MAX_LENGTH));
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			setJutsuDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Tenseigan Rebirth entity spawn data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirement(this.requirementId));
			Vector3d synced = getJutsuDirection();
			compound.func_74780_a("DirectionX", synced.field_72450_a);
			compound.func_74780_a("DirectionY", synced.field_72448_b);
			compound.func_74780_a("DirectionZ", synced.field_72449_c);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = compound.func_74762_e("OwnerId");
			this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
			this.slot = requireSlot(compound.func_74762_e("Slot"));
			this.requirementId = requireRequirement(compound.func_74779_i("RequirementId"));
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			setJutsuDirection(new Vector3d(compound.func_74769_h("DirectionX"),
					compound.func_74769_h("DirectionY"), compound.func_74769_h("DirectionZ")));
		}

		/**
		 * Resolves the owner in two steps. First the cached id is tried, and that entity is
		 * accepted only if it is living, alive, not removed, and has the stored UUID (or no UUID
		 * is stored). Otherwise, on a server world with a UUID,
		 * JutsuOwnerLifecycle.findLiveLivingOwner searches by UUID, and a hit refreshes the cached
		 * and synced id. On the client, or without a UUID, the result is null.
		 */
		public final LivingEntity getOwnerLiving() {
			Entity entity = this.field_70170_p == null || this.ownerId < 0 ? null : this.field_70170_p.func_73045_a(this.ownerId);
			if (entity instanceof LivingEntity && entity.func_70089_S() && !entity.field_70128_L
					&& (this.ownerUuid == null || this.ownerUuid.equals(entity.func_110124_au()))) {
				this.ownerId = entity.func_145782_y();
				this.ownerUuid = entity.func_110124_au();
				return (LivingEntity) entity;
			}
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.ownerUuid != null) {
				LivingEntity byUuid = JutsuOwnerLifecycle
						.findLiveLivingOwner((ServerWorld) this.field_70170_p, this.ownerUuid);
				if (byUuid != null) {
					this.ownerId = byUuid.func_145782_y();
					this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
				}
				return byUuid;
			}
			return null;
		}

		/**
		 * Used when a projectile is redirected. Unlike configureBase it checks only for a non-null
		 * owner in the same, non-client world, then replaces both identities and the synced id.
		 */
		protected final void reassignOwner(LivingEntity owner) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K) {
				throw new IllegalArgumentException(
						"Redirected Tenseigan projectile requires a server owner in its world.");
			}
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
		}

		@Override
		public final UUID getJutsuOwnerUuid() { return this.ownerUuid; }

		/**
		 * Rebirth entities carry no element unless a subclass overrides this.
		 */
		@Override
		public Element getJutsuElement() { return Element.NONE; }

		/**
		 * Reads the three synced floats, so on a client this returns the server's latest aim. A
		 * zero or non-finite result keeps the previous cached direction instead. The cache is
		 * updated as a side effect.
		 */
		public final Vector3d getJutsuDirection() {
			Vector3d synced = new Vector3d(
					this.field_70180_af.func_187225_a(DIR_X).doubleValue(),
					this.field_70180_af.func_187225_a(DIR_Y).doubleValue(),
					this.field_70180_af.func_187225_a(DIR_Z).doubleValue());
			this.direction = safeNormalize(synced, this.direction);
			return this.direction;
		}

		/**
		 * Normalizes with a +Z fallback, then writes floats. The synced copy therefore has float
		 * precision, while the local cache keeps full double precision until the next read.
		 */
		protected final void setJutsuDirection(Vector3d direction) {
			this.direction = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(DIR_X, Float.valueOf((float) this.direction.field_72450_a));
			this.field_70180_af.func_187227_b(DIR_Y, Float.valueOf((float) this.direction.field_72448_b));
			this.field_70180_af.func_187227_b(DIR_Z, Float.valueOf((float) this.direction.field_72449_c));
		}

		public final int getSlot() { return this.slot; }
		public final String getRequirementId() { return this.requirementId; }
	}

	/**
	 * Held cone jutsu. Each server update it follows the owner's aim, clips its range to the
	 * surroundings, pays upkeep, damages and flings targets in the cone, and deflects projectiles.
	 * After finishing it stays for SILVER_FADE_TICKS updates while clients fade it out, then
	 * removes itself.
	 */
	public static final class SilverWheelControllerEntity extends BaseRebirthEntity
			implements JutsuCollisionTransparent {

		/**
		 * LIFE mirrors heldTicks, RANGE holds the clipped range, FADE and FADING drive the
		 * fade-out, and ORB_MASK holds the reserved orb bits. All of them exist for the client
		 * renderer.
		 */
		private static final DataParameter<Integer> LIFE =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> RANGE =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> FADE =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> FADING =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> ORB_MASK =
				EntityDataManager.func_187226_a(SilverWheelControllerEntity.class, DataSerializers.field_187192_b);

		/**
		 * heldTicks counts channel updates and doubles as the damage clock. fadeTicks counts the
		 * updates after finishing. An npcChannelTicks of 0 means the player cap applies.
		 */
		private int heldTicks;
		private int fadeTicks;
		private int npcChannelTicks;
		private int cooldownTicks;
		private boolean stopRequested;
		private boolean finishHandled;
		private int targetId = -1;
		private UUID targetUuid;
		private TenseiganTruthSeekingOrbSystem.Reservation orbReservation;
		/**
		 * Cached query results, refreshed every other update and emptied on finish, so stale lists
		 * are never used after the wheel stops.
		 */
		private List<LivingEntity> livingCandidates = Collections.emptyList();
		private List<Entity> projectileCandidates = Collections.emptyList();
		/**
		 * Projectiles that received a non-ignored interaction are recorded by both id and UUID, so
		 * each one is handled at most once per wheel. Only the UUIDs survive a save.
		 */
		private final Set<Integer> processedProjectileIds = new HashSet<>();
		private final Set<UUID> processedProjectileUuids = new HashSet<>();
		/**
		 * UUIDs of targets whose last damage-tick hit succeeded without a wall block. Only these
		 * are flung on the updates between damage ticks.
		 */
		private final Set<UUID> pressureAuthorizedTargets = new HashSet<>();

		/**
		 * The client factory ignores the packet contents. The real fields arrive afterwards
		 * through readSpawnData.
		 */
		public SilverWheelControllerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SILVER_WHEEL, world);
		}

		public SilverWheelControllerEntity(
				EntityType<? extends SilverWheelControllerEntity> type, World world) {
			super(type, world);
		}

		/**
		 * The aim and origin are computed before configureBase, so a null owner reaches
		 * configureBase's check and throws there. The reservation must belong to the owner's UUID,
		 * list exactly SILVER_ORB_COST distinct indices in 0..7, and still be active, otherwise
		 * this throws.
		 */
		public void configure(LivingEntity owner, LivingEntity target, int slot, String requirementId,
				int cooldownTicks, int npcChannelTicks,
				TenseiganTruthSeekingOrbSystem.Reservation reservation) {
			Vector3d direction = aimDirection(owner, target, owner == null ? null : owner.func_70040_Z());
			Vector3d origin = wheelOrigin(owner, direction);
			configureBase(owner, origin, direction, slot, requirementId);
			this.cooldownTicks = requireNonNegative(cooldownTicks, "Silver cooldown");
			this.npcChannelTicks = requireNonNegative(npcChannelTicks, "Silver NPC channel duration");
			if (reservation == null || !owner.func_110124_au().equals(reservation.getOwnerId())) {
				throw new IllegalArgumentException(
						"Silver Wheel requires an orb reservation owned by its caster.");
			}
			requireOrbIndices(reservation.getOrbIndices(), SILVER_ORB_COST);
			if (!TenseiganTruthSeekingOrbSystem.isReservationActive(owner, reservation)) {
				throw new IllegalStateException("Silver Wheel orb reservation is no longer active.");
			}
			this.orbReservation = reservation;
			// The mask is synced so clients can tell which orbs the wheel consumed, through
			// getReservedOrbIndices.
			this.field_70180_af.func_187227_b(ORB_MASK, Integer.valueOf(reservation.getOrbMask()));
			this.targetId = target == null ? -1 : target.func_145782_y();
			this.targetUuid = target == null ? null : target.func_110124_au();
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(owner.func_70681_au().nextInt()));
			// The range stays at 1.0 until the first server update replaces it with the clipped
			// value.
			this.field_70180_af.func_187227_b(RANGE, Float.valueOf(1.0F));
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(LIFE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(RANGE, Float.valueOf(1.0F));
			this.field_70180_af.func_187214_a(FADE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(FADING, Boolean.FALSE);
			this.field_70180_af.func_187214_a(ORB_MASK, Integer.valueOf(0));
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				LivingEntity owner = getOwnerLiving();
				if (this.field_70170_p.field_72995_K) {
					if (owner != null) {
						TenseiganRebirthVisualEffects.emitSilverWind(this);
					}
					return;
				}
				// While fading, nothing else runs. fadeTicks rises by one per update, and the
				// entity removes itself once fadeTicks reaches SILVER_FADE_TICKS (7).
				if (isFading()) {
					this.fadeTicks++;
					this.field_70180_af.func_187227_b(FADE, Integer.valueOf(this.fadeTicks));
					if (this.fadeTicks >= SILVER_FADE_TICKS) {
						this.func_70106_y();
					}
					return;
				}
				if (owner == null || !owner.func_70089_S() || owner.field_70128_L
						|| !TenseiganChakraModeSystem.isActive(owner)) {
					finish(owner);
					return;
				}
				LivingEntity target = resolveTarget();
				Vector3d direction = aimDirection(owner, target, getJutsuDirection());
				Vector3d origin = wheelOrigin(owner, direction);
				setJutsuDirection(direction);
				this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				float clippedRange = (float) clipRange(
						this.field_70170_p, owner, origin, direction, SILVER_RANGE);
				this.field_70180_af.func_187227_b(RANGE, Float.valueOf(clippedRange));
				// For example, with the player cap of 100, heldTicks 0 to 99 apply effects, and
				// the update that sees heldTicks 100 finishes instead.
				int maximumChannelTicks = this.npcChannelTicks > 0
						? this.npcChannelTicks : PLAYER_MAX_CHANNEL_TICKS;
				if (this.stopRequested || this.heldTicks >= maximumChannelTicks) {
					finish(owner);
					return;
				}
				// Only ServerPlayerEntity owners pay upkeep. If the spend fails, the channel ends
				// before any effect is applied that update.
				if (owner instanceof ServerPlayerEntity && !JutsuCombatService
						.spendModernChakraThrottled((ServerPlayerEntity) owner, SILVER_CHAKRA_PER_TICK,
								"Silver Wheel Rebirth upkeep")) {
					finish(owner);
					return;
				}
				// Candidates are re-queried on even held ticks only, so odd ticks reuse the
				// previous lists even though the cone may have moved slightly.
				if ((this.heldTicks & 1) == 0) {
					refreshCandidates(origin, direction, clippedRange);
				}
				applyPressure(owner, origin, direction, clippedRange);
				interactWithProjectiles(owner, origin, direction, clippedRange);
				this.heldTicks++;
				this.field_70180_af.func_187227_b(LIFE, Integer.valueOf(this.heldTicks));
			}
		}

		/**
		 * Only sets a flag. The next server update finishes the channel and lets the normal fade
		 * run.
		 */
		public void requestStop() { this.stopRequested = true; }

		/**
		 * Ends the wheel at once, skipping the fade. It does nothing on the client or once the
		 * entity is already removed.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p.field_72995_K || this.field_70128_L) {
				return;
			}
			finish(getOwnerLiving());
			this.func_70106_y();
		}

		/**
		 * The finishHandled guard makes the cast helper run only once, however many paths call
		 * this. Setting FADING moves later updates into the fade branch, the motion is zeroed, and
		 * the caches are emptied.
		 */
		private void finish(LivingEntity owner) {
			if (this.finishHandled) {
				return;
			}
			this.finishHandled = true;
			TenseiganRebirthJutsuCastHelper.finishSilverWheelChannel(owner, this);
			this.field_70180_af.func_187227_b(FADING, Boolean.TRUE);
			this.func_213317_d(Vector3d.field_186680_a);
			this.livingCandidates = Collections.emptyList();
			this.projectileCandidates = Collections.emptyList();
			this.pressureAuthorizedTargets.clear();
		}

		/**
		 * The query box spans the segment from origin to end and grows by SILVER_END_RADIUS + 2
		 * (10.3 blocks) on every side, so it always covers the widest cross-section of the cone.
		 */
		private void refreshCandidates(Vector3d origin, Vector3d direction, double range) {
			Vector3d end = origin.func_178787_e(direction.func_186678_a(range));
			AxisAlignedBB bounds = new AxisAlignedBB(origin, end)
					.func_186662_g(SILVER_END_RADIUS + 2.0D);
			this.livingCandidates = MultipartCombatTargets.livingEntities(
					this.field_70170_p, bounds, EntityPredicates.field_180132_d);
			this.projectileCandidates = this.field_70170_p.func_175647_a(
					Entity.class, bounds, JutsuProjectileInteractionService::isInteractionCandidate);
		}

		/**
		 * Damage applies only on damage ticks. Between them, authorization from the last damage
		 * tick decides who is flung. For example, a target hit at tick 0 is flung on ticks 0 to 3,
		 * and tick 4 re-evaluates it.
		 */
		private void applyPressure(LivingEntity owner, Vector3d origin, Vector3d direction, double range) {
			boolean damageTick = this.heldTicks % SILVER_DAMAGE_INTERVAL_TICKS == 0;
			// The preflight uses the same predicate as the loop below. When
			// JutsuEffectContext.preflightTargets returns true, the whole wheel is cancelled
			// immediately and nothing is applied this update.
			if (JutsuEffectContext.preflightTargets(this.livingCandidates, candidate ->
					ChidoriTechniqueSupport.isValidTarget(owner, candidate)
							&& isInsideSilverCone(origin, direction, range, candidate)
							&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, candidate)
							&& (damageTick || this.pressureAuthorizedTargets.contains(
							candidate.func_110124_au())))) {
				cancelImmediately();
				return;
			}
			for (LivingEntity target : this.livingCandidates) {
				if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
						|| !isInsideSilverCone(origin, direction, range, target)) {
					continue;
				}
				// Losing line of effect revokes authorization, so a target that steps behind cover
				// is not flung on later in-between ticks.
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
					this.pressureAuthorizedTargets.remove(target.func_110124_au());
					continue;
				}
				boolean wallBlocked = YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target);
				// A refused hit or a wall block on a damage tick removes authorization. Between
				// damage ticks, only a wall block can remove it.
				if (damageTick) {
					boolean damaged = damageWithFreshIFrames(owner, target,
							ElementalJutsuDamage.forRequirement(getRequirementId(), owner), SILVER_DAMAGE);
					if (damaged && !wallBlocked) {
						this.pressureAuthorizedTargets.add(target.func_110124_au());
					} else {
						this.pressureAuthorizedTargets.remove(target.func_110124_au());
					}
				} else if (wallBlocked) {
					this.pressureAuthorizedTargets.remove(target.func_110124_au());
				}
				if (wallBlocked
						|| !this.pressureAuthorizedTargets.contains(target.func_110124_au())) {
					continue;
				}
				flingTarget(target, origin, direction, range);
			}
		}

		/**
		 * Each projectile in the cone is passed to JutsuProjectileInteractionService once. An
		 * IGNORED result is not recorded, so that projectile is tried again on later updates.
		 * Other results are recorded and play a sound at the projectile, with pitch 1.72 for
		 * REDIRECTED and 1.24 otherwise.
		 */
		private void interactWithProjectiles(LivingEntity owner, Vector3d origin, Vector3d direction, double range) {
			for (Entity projectile : this.projectileCandidates) {
				if (projectile == null || projectile.field_70128_L
						|| this.processedProjectileIds.contains(projectile.func_145782_y())
						|| this.processedProjectileUuids.contains(projectile.func_110124_au())
						|| !isInsideSilverCone(origin, direction, range,
						projectile.func_174813_aQ().func_189972_c(),
						Math.max(0.2D, projectile.func_213311_cf() * 0.5D))) {
					continue;
				}
				JutsuProjectileInteractionService.Result result =
						JutsuProjectileInteractionService.interact(owner, projectile, direction);
				if (result != JutsuProjectileInteractionService.Result.IGNORED) {
					this.processedProjectileIds.add(projectile.func_145782_y());
					this.processedProjectileUuids.add(projectile.func_110124_au());
					this.field_70170_p.func_184148_a(null, projectile.func_226277_ct_(), projectile.func_226278_cu_(),
							projectile.func_226281_cx_(), SoundEvents.field_187730_dW,
							SoundCategory.PLAYERS, 0.42F, result == JutsuProjectileInteractionService
									.Result.REDIRECTED ? 1.72F : 1.24F);
				}
			}
		}

		/**
		 * Tries the cached target id first, accepting it only if it is a live LivingEntity with a
		 * matching UUID. Otherwise it looks the UUID up in the server world and refreshes the
		 * cached id. It returns null when neither finds a live target.
		 */
		private LivingEntity resolveTarget() {
			Entity entity = this.targetId < 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (entity instanceof LivingEntity && entity.func_70089_S()
					&& (this.targetUuid == null || this.targetUuid.equals(entity.func_110124_au()))) {
				return (LivingEntity) entity;
			}
			if (this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (entity instanceof LivingEntity && entity.func_70089_S()) {
					this.targetId = entity.func_145782_y();
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		public boolean isFading() { return this.field_70180_af.func_187225_a(FADING); }
		/**
		 * Fades linearly over SILVER_FADE_TICKS. For example, FADE 3 with partialTicks 0.5 gives 1
		 * − 3.5/7 = 0.5. It returns full opacity while the wheel is not fading.
		 */
		public float getFadeAlpha(float partialTicks) {
			return isFading() ? MathHelper.func_76131_a(1.0F - (this.field_70180_af.func_187225_a(FADE)
					.intValue() + partialTicks) / SILVER_FADE_TICKS, 0.0F, 1.0F) : 1.0F;
		}
		/**
		 * Ramps from 0 to 1 over the first SILVER_VISUAL_RAMP_TICKS held updates. For example,
		 * LIFE 3 with partialTicks 0 gives 0.5.
		 */
		public float getVisualProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70180_af.func_187225_a(LIFE).intValue() + partialTicks)
					/ SILVER_VISUAL_RAMP_TICKS, 0.0F, 1.0F);
		}
		public float getVisualAge(float partialTicks) {
			return this.field_70180_af.func_187225_a(LIFE).intValue() + partialTicks;
		}
		public float getActiveRange() { return Math.max(0.0F, this.field_70180_af.func_187225_a(RANGE).floatValue()); }
		public int getVisualSeed() { return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue(); }

		public int getCooldownTicks() { return this.cooldownTicks; }
		/**
		 * Decodes the low 8 bits of the synced mask into ascending indices. For example, mask
		 * 0b101 gives {0, 2}. Bits above 7 are ignored both by the count and by the loop.
		 */
		public int[] getReservedOrbIndices() {
			int mask = this.field_70180_af.func_187225_a(ORB_MASK).intValue();
			int[] indices = new int[Integer.bitCount(mask & 0xFF)];
			int cursor = 0;
			for (int index = 0; index < 8; index++) {
				if ((mask & (1 << index)) != 0) {
					indices[cursor++] = index;
				}
			}
			return indices;
		}
		public int getReservedOrbMask() { return this.field_70180_af.func_187225_a(ORB_MASK).intValue(); }
		public TenseiganTruthSeekingOrbSystem.Reservation getOrbReservation() { return this.orbReservation; }
		/**
		 * Ownership is by UUID, so it survives changes to the owner's numeric id. A null owner is
		 * never an owner.
		 */
		public boolean isOwnedBy(LivingEntity owner) {
			return owner != null && owner.func_110124_au().equals(getJutsuOwnerUuid());
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("HeldTicks", this.heldTicks);
			compound.func_74768_a("FadeTicks", this.fadeTicks);
			compound.func_74768_a("NpcChannelTicks", this.npcChannelTicks);
			compound.func_74768_a("CooldownTicks", this.cooldownTicks);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74757_a("FinishHandled", this.finishHandled);
			compound.func_74768_a("TargetId", this.targetId);
			if (this.targetUuid != null) {
				compound.func_186854_a("Target", this.targetUuid);
			}
			if (this.orbReservation != null) {
				compound.func_218657_a("OrbReservation", this.orbReservation.toNbt());
			}
			int processedCount = 0;
			for (UUID processedProjectile : this.processedProjectileUuids) {
				if (processedCount >= 512) {
					break;
				}
				compound.func_186854_a("ProcessedProjectile" + processedCount, processedProjectile);
				processedCount++;
			}
			compound.func_74768_a("ProcessedProjectileCount", processedCount);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.heldTicks = requireNonNegative(compound.func_74762_e("HeldTicks"), "saved Silver held ticks");
			this.fadeTicks = requireNonNegative(compound.func_74762_e("FadeTicks"), "saved Silver fade ticks");
			this.npcChannelTicks = requireNonNegative(
					compound.func_74762_e("NpcChannelTicks"), "saved Silver NPC duration");
			this.cooldownTicks = requireNonNegative(compound.func_74762_e("CooldownTicks"), "saved Silver cooldown");
			this.stopRequested = compound.func_74767_n("StopRequested");
			this.finishHandled = compound.func_74767_n("FinishHandled");
			this.targetId = compound.func_74762_e("TargetId");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			if (!compound.func_150297_b("OrbReservation", 10)) {
				throw new IllegalStateException(
						"Saved Silver Wheel controller is missing its orb reservation.");
			}
			this.orbReservation = TenseiganTruthSeekingOrbSystem.Reservation.fromNbt(
					compound.func_74775_l("OrbReservation"));
			requireOrbIndices(this.orbReservation.getOrbIndices(), SILVER_ORB_COST);
			this.field_70180_af.func_187227_b(ORB_MASK, Integer.valueOf(this.orbReservation.getOrbMask()));
			this.processedProjectileIds.clear();
			this.processedProjectileUuids.clear();
			// The count is clamped to 0..512, and missing numbered keys are skipped instead of
			// failing.
			int processedCount = MathHelper.func_76125_a(
					compound.func_74762_e("ProcessedProjectileCount"), 0, 512);
			for (int i = 0; i < processedCount; i++) {
				String key = "ProcessedProjectile" + i;
				if (compound.func_186855_b(key)) {
					this.processedProjectileUuids.add(compound.func_186857_a(key));
				}
			}
			this.field_70180_af.func_187227_b(LIFE, Integer.valueOf(this.heldTicks));
			this.field_70180_af.func_187227_b(FADE, Integer.valueOf(this.fadeTicks));
			// FADING is restored from finishHandled, so a wheel saved after finishing resumes its
			// fade-out.
			this.field_70180_af.func_187227_b(FADING, Boolean.valueOf(this.finishHandled));
		}
	}

	/**
	 * Held barrage jutsu. Each server update it follows the owner's aim and pays upkeep, and on
	 * every BARRAGE_FIRE_INTERVAL_TICKS held updates it launches one RebirthBarrageOrbEntity.
	 * Unlike the wheel, it has no fade: finishing removes it at once.
	 */
	public static final class RebirthBarrageControllerEntity extends BaseRebirthEntity
			implements JutsuCollisionTransparent {

		private static final DataParameter<Integer> LIFE =
				EntityDataManager.func_187226_a(RebirthBarrageControllerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(RebirthBarrageControllerEntity.class, DataSerializers.field_187192_b);
		private int heldTicks;
		private int npcChannelTicks;
		private int cooldownTicks;
		private boolean stopRequested;
		private boolean finishHandled;
		private int targetId = -1;
		private UUID targetUuid;
		private TenseiganTruthSeekingOrbSystem.Reservation orbReservation;

		public RebirthBarrageControllerEntity(
				FMLPlayMessages.SpawnEntity packet, World world) { this(REBIRTH_BARRAGE, world); }

		public RebirthBarrageControllerEntity(
				EntityType<? extends RebirthBarrageControllerEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, LivingEntity target, int slot, String requirementId,
				int cooldownTicks, int npcChannelTicks,
				TenseiganTruthSeekingOrbSystem.Reservation reservation) {
			// Validation order matches the wheel. The reservation must belong to the caster, list
			// exactly BARRAGE_ORB_COST valid index, and be active.
			Vector3d direction = aimDirection(owner, target, owner == null ? null : owner.func_70040_Z());
			configureBase(owner, barrageOrigin(owner, direction), direction, slot, requirementId);
			this.cooldownTicks = requireNonNegative(cooldownTicks, "Barrage cooldown");
			this.npcChannelTicks = requireNonNegative(npcChannelTicks, "Barrage NPC channel duration");
			if (reservation == null || !owner.func_110124_au().equals(reservation.getOwnerId())) {
				throw new IllegalArgumentException(
						"Rebirth Barrage requires an orb reservation owned by its caster.");
			}
			requireOrbIndices(reservation.getOrbIndices(), BARRAGE_ORB_COST);
			if (!TenseiganTruthSeekingOrbSystem.isReservationActive(owner, reservation)) {
				throw new IllegalStateException("Rebirth Barrage orb reservation is no longer active.");
			}
			this.orbReservation = reservation;
			this.targetId = target == null ? -1 : target.func_145782_y();
			this.targetUuid = target == null ? null : target.func_110124_au();
			// The seed is drawn from the owner's random source. Every shot derives its own seed
			// from it in fireOrb.
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(owner.func_70681_au().nextInt()));
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(LIFE, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = getOwnerLiving();
				if (owner == null || !owner.func_70089_S() || owner.field_70128_L
						|| !TenseiganChakraModeSystem.isActive(owner)) {
					finish(owner);
					return;
				}
				LivingEntity target = resolveTarget();
				Vector3d direction = aimDirection(owner, target, getJutsuDirection());
				Vector3d origin = barrageOrigin(owner, direction);
				setJutsuDirection(direction);
				this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				int maximumChannelTicks = this.npcChannelTicks > 0
						? this.npcChannelTicks : PLAYER_MAX_CHANNEL_TICKS;
				if (this.stopRequested || this.heldTicks >= maximumChannelTicks) {
					finish(owner);
					return;
				}
				if (owner instanceof ServerPlayerEntity && !JutsuCombatService
						.spendModernChakraThrottled((ServerPlayerEntity) owner, BARRAGE_CHAKRA_PER_TICK,
								"Rebirth Barrage upkeep")) {
					finish(owner);
					return;
				}
				if (this.heldTicks % BARRAGE_FIRE_INTERVAL_TICKS == 0) {
					fireOrb(owner, target, origin, direction);
				}
				this.heldTicks++;
				this.field_70180_af.func_187227_b(LIFE, Integer.valueOf(this.heldTicks));
			}
		}

		/**
		 * shotIndex counts the shots fired so far. It is multiplied by a fixed constant (int
		 * overflow wraps) and XORed into the visual seed, so each shot gets its own repeatable
		 * seed. The launch point is then offset by up to ±0.24 along the right axis and ±0.16
		 * along the up axis.
		 */
		private void fireOrb(LivingEntity owner, LivingEntity target, Vector3d origin, Vector3d aim) {
			int shotIndex = this.heldTicks / BARRAGE_FIRE_INTERVAL_TICKS;
			int seed = getVisualSeed() ^ (shotIndex * 0x41C64E6D);
			Vector3d direction = spreadDirection(aim, seed, shotIndex);
			Vector3d right = safeRight(aim);
			Vector3d up = safeNormalize(right.func_72431_c(aim), new Vector3d(0.0D, 1.0D, 0.0D));
			double lateral = deterministic(seed, 17) * 0.24D;
			double vertical = deterministic(seed, 23) * 0.16D;
			Vector3d launch = origin.func_178787_e(right.func_186678_a(lateral)).func_178787_e(up.func_186678_a(vertical));

			// The orb takes the controller's target, slot and requirement id, so hits and damage
			// sources match the controller.
			RebirthBarrageOrbEntity orb = new RebirthBarrageOrbEntity(REBIRTH_BARRAGE_ORB, this.field_70170_p);
			orb.configure(owner, target, launch, direction, getSlot(), getRequirementId(), seed);
			this.field_70170_p.func_217376_c(orb);
			this.field_70170_p.func_184148_a(null, launch.field_72450_a, launch.field_72448_b, launch.field_72449_c,
					SoundEvents.field_187606_E, SoundCategory.PLAYERS,
					0.40F, 1.56F + owner.func_70681_au().nextFloat() * 0.18F);
		}

		public void requestStop() { this.stopRequested = true; }
		/**
		 * Does nothing on the client or after removal. Otherwise it runs finish, which already
		 * removes the entity.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p.field_72995_K || this.field_70128_L) {
				return;
			}
			finish(getOwnerLiving());
			this.func_70106_y();
		}

		/**
		 * The finishHandled guard makes the cast helper run once. The entity is then removed
		 * immediately.
		 */
		private void finish(LivingEntity owner) {
			if (this.finishHandled) {
				return;
			}
			this.finishHandled = true;
			TenseiganRebirthJutsuCastHelper.finishRebirthBarrageChannel(owner, this);
			this.func_70106_y();
		}

		private LivingEntity resolveTarget() {
			Entity entity = this.targetId < 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (entity instanceof LivingEntity && entity.func_70089_S()
					&& (this.targetUuid == null || this.targetUuid.equals(entity.func_110124_au()))) {
				return (LivingEntity) entity;
			}
			if (this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (entity instanceof LivingEntity && entity.func_70089_S()) {
					this.targetId = entity.func_145782_y();
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		public int getVisualSeed() { return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue(); }
		public int getCooldownTicks() { return this.cooldownTicks; }
		/**
		 * Returns an empty array when no reservation is held, which is the case for an instance
		 * that was neither configured nor loaded.
		 */
		public int[] getReservedOrbIndices() {
			return this.orbReservation == null ? new int[0] : this.orbReservation.getOrbIndices();
		}
		public TenseiganTruthSeekingOrbSystem.Reservation getOrbReservation() { return this.orbReservation; }
		public boolean isOwnedBy(LivingEntity owner) {
			return owner != null && owner.func_110124_au().equals(getJutsuOwnerUuid());
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("HeldTicks", this.heldTicks);
			compound.func_74768_a("NpcChannelTicks", this.npcChannelTicks);
			compound.func_74768_a("CooldownTicks", this.cooldownTicks);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74757_a("FinishHandled", this.finishHandled);
			compound.func_74768_a("TargetId", this.targetId);
			if (this.targetUuid != null) { compound.func_186854_a("Target", this.targetUuid); }
			if (this.orbReservation != null) {
				compound.func_218657_a("OrbReservation", this.orbReservation.toNbt());
			}
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.heldTicks = requireNonNegative(compound.func_74762_e("HeldTicks"), "saved Barrage held ticks");
			this.npcChannelTicks = requireNonNegative(
					compound.func_74762_e("NpcChannelTicks"), "saved Barrage NPC duration");
			this.cooldownTicks = requireNonNegative(compound.func_74762_e("CooldownTicks"), "saved Barrage cooldown");
			this.stopRequested = compound.func_74767_n("StopRequested");
			this.finishHandled = compound.func_74767_n("FinishHandled");
			this.targetId = compound.func_74762_e("TargetId");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			if (!compound.func_150297_b("OrbReservation", 10)) {
				throw new IllegalStateException(
						"Saved Rebirth Barrage controller is missing its orb reservation.");
			}
			this.orbReservation = TenseiganTruthSeekingOrbSystem.Reservation.fromNbt(
					compound.func_74775_l("OrbReservation"));
			requireOrbIndices(this.orbReservation.getOrbIndices(), BARRAGE_ORB_COST);
			this.field_70180_af.func_187227_b(LIFE, Integer.valueOf(this.heldTicks));
		}
	}

	/**
	 * Homing orb. Each server update it may turn toward a target, bends slightly downward, sweeps
	 * its path for blocks and targets, and explodes at the nearest hit. It dissipates once it has
	 * traveled BARRAGE_FLIGHT_RANGE.
	 */
	public static final class RebirthBarrageOrbEntity extends BaseRebirthEntity
			implements RedirectableJutsuProjectile {

		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(RebirthBarrageOrbEntity.class, DataSerializers.field_187192_b);
		/**
		 * traveled is the server's running flight distance. TRAVELED syncs it, because the client
		 * copy of traveled is never advanced.
		 */
		private static final DataParameter<Float> TRAVELED =
				EntityDataManager.func_187226_a(RebirthBarrageOrbEntity.class, DataSerializers.field_187193_c);
		private double traveled;
		private int targetId = -1;
		private UUID targetUuid;

		public RebirthBarrageOrbEntity(
				FMLPlayMessages.SpawnEntity packet, World world) { this(REBIRTH_BARRAGE_ORB, world); }

		public RebirthBarrageOrbEntity(
				EntityType<? extends RebirthBarrageOrbEntity> type, World world) {
			super(type, world);
		}

		/**
		 * After configureBase, the motion is set to direction × BARRAGE_PROJECTILE_SPEED and the
		 * orb is turned to face it.
		 */
		public void configure(LivingEntity owner, LivingEntity target, Vector3d origin, Vector3d direction,
				int slot, String requirementId, int seed) {
			configureBase(owner, origin, direction, slot, requirementId);
			this.targetId = target == null ? -1 : target.func_145782_y();
			this.targetUuid = target == null ? null : target.func_110124_au();
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(seed));
			func_213317_d(getJutsuDirection().func_186678_a(BARRAGE_PROJECTILE_SPEED));
			orient(this, getJutsuDirection());
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(TRAVELED, Float.valueOf(0.0F));
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (this.field_70170_p.field_72995_K) {
					this.func_213315_a(MoverType.SELF, func_213322_ci());
					orient(this, func_213322_ci());
					return;
				}
				LivingEntity owner = getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner,
						this.func_213303_ch())) { return; }
				// An orb that already reached range, for example after loading a save with
				// Traveled at 32, dissipates before moving.
				if (this.traveled >= BARRAGE_FLIGHT_RANGE) { dissipateAtRange(this.func_213303_ch()); return; }
				Vector3d start = this.func_213303_ch();
				Vector3d current = getJutsuDirection();
				LivingEntity target = resolveHomingTarget(owner, start, current);
				if (target != null) {
					Vector3d desired = safeNormalize(targetCenter(target).func_178788_d(start), current);
					// Homing turns at most 6.4° per update toward the target centre. For a target
					// 90° off course, that means about 14 updates of steady turning.
					current = rotateDirectionTowards(
							current, desired, Math.toRadians(BARRAGE_HOMING_TURN_DEGREES));
				}
				// Gravity bends only the heading: the 0.025 drop is added to a velocity of 3.2 and
				// the result is renormalized, so speed stays 3.2. Flying level, this tilts the
				// heading down by about 0.45° per update.
				current = safeNormalize(current.func_186678_a(BARRAGE_PROJECTILE_SPEED)
						.func_72441_c(0.0D, -BARRAGE_GRAVITY_PER_TICK, 0.0D), current);
				setJutsuDirection(current);
				double remaining = BARRAGE_FLIGHT_RANGE - this.traveled;
				// The last step is shortened to the remaining distance. For example, with traveled
				// at 30.4, the step is 1.6 and the total lands exactly on 32.
				double step = Math.min(BARRAGE_PROJECTILE_SPEED, remaining);
				Vector3d end = start.func_178787_e(current.func_186678_a(step));
				func_213317_d(current.func_186678_a(BARRAGE_PROJECTILE_SPEED));
				if (DeepForestAreaControlSystem.blockHostileProjectileSweep(
						(ServerWorld) this.field_70170_p, this, start, end)) {
					return;
				}
				// Each exit after an early check returns before any block or entity test, leaving
				// the orb wherever those checks left it.
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
					return;
				}
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				Vector3d blockPoint = blockHit.func_216346_c() == RayTraceResult.Type.MISS ? null : blockHit.func_216347_e();
				EntityHit entityHit = findEntityHit(owner, start, end);
				// The nearer of the block hit and the entity hit wins, measured from the segment
				// start, and a tie goes to the block point.
				Vector3d impact = nearestPoint(start, blockPoint, entityHit == null ? null : entityHit.point);
				if (impact != null) {
					this.func_70107_b(impact.field_72450_a, impact.field_72448_b, impact.field_72449_c);
					explode(owner, impact);
					this.func_70106_y();
					return;
				}
				this.func_213315_a(MoverType.SELF, end.func_178788_d(start));
				this.traveled += step;
				this.field_70180_af.func_187227_b(TRAVELED, Float.valueOf((float) this.traveled));
				orient(this, current);
				// The threshold sits a hair below 32, so rounding in the accumulated sum of steps
				// cannot leave the orb just short of range for one extra update.
				if (this.traveled >= 31.9999D) {
					dissipateAtRange(this.func_213303_ch());
				}
			}
		}

		/**
		 * The search box around the segment is grown by 1.22. Every valid target is ray-tested
		 * with BARRAGE_HIT_RADIUS, and the hit closest to the segment start wins.
		 */
		private EntityHit findEntityHit(LivingEntity owner, Vector3d start, Vector3d end) {
			AxisAlignedBB path = new AxisAlignedBB(start, end).func_186662_g(1.22D);
			EntityHit closest = null;
			double closestSq = Double.MAX_VALUE;
			for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, path,
					candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate))) {
				Vector3d point = MultipartCombatTargets.rayHit(target, start, end, BARRAGE_HIT_RADIUS);
				if (point == null) { continue; }
				double distanceSq = start.func_72436_e(point);
				if (distanceSq < closestSq) {
					closestSq = distanceSq;
					closest = new EntityHit(target, point);
				}
			}
			return closest;
		}

		/**
		 * If the deep-forest area suppresses the impact, this returns with no damage or effects,
		 * and the caller still removes the orb. Inside the sphere scope, tryAbsorb or a true
		 * preflight result also ends it early, before damage, the visual, the camera shake and the
		 * sound.
		 */
		private void explode(LivingEntity owner, Vector3d center) {
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
					this.field_70170_p, center, "tenseigan_rebirth_barrage", owner)) {
				return;
			}
			AxisAlignedBB area = new AxisAlignedBB(center, center).func_186662_g(BARRAGE_EXPLOSION_RADIUS);
			try (JutsuEffectContext.Scope impact = JutsuEffectContext.enterSphere(
					(ServerWorld) this.field_70170_p, getRequirementId(), this,
					center, BARRAGE_EXPLOSION_RADIUS)) {
			if (JutsuEffectContext.current().tryAbsorb()) { return; }
			DamageSource source = ElementalJutsuDamage.forRequirement(getRequirementId(), owner);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate));
			if (JutsuEffectContext.preflightTargets(targets, candidate -> {
				// Movement-root targets use their own squared distance against a plain 5-block
				// radius. Other targets measure from targetCenter against 5 plus 35% of their
				// width. For example, a width of 0.6 gives a reach of 5.21 blocks.
				double allowance = BARRAGE_EXPLOSION_RADIUS
						+ Math.max(0.0D, candidate.func_213311_cf() * 0.35D);
				return (MultipartCombatTargets.isMovementRoot(candidate)
						? MultipartCombatTargets.distanceSquared(candidate, center)
						<= BARRAGE_EXPLOSION_RADIUS * BARRAGE_EXPLOSION_RADIUS
						: targetCenter(candidate).func_72436_e(center)
						<= allowance * allowance)
						&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, candidate);
			})) {
				return;
			}
			for (LivingEntity target : targets) {
				double allowance = BARRAGE_EXPLOSION_RADIUS + Math.max(0.0D, target.func_213311_cf() * 0.35D);
				// The loop repeats the preflight geometry exactly, so only targets that passed the
				// preflight conditions can be damaged.
				if ((MultipartCombatTargets.isMovementRoot(target)
						? MultipartCombatTargets.distanceSquared(target, center)
						> BARRAGE_EXPLOSION_RADIUS * BARRAGE_EXPLOSION_RADIUS
						: targetCenter(target).func_72436_e(center) > allowance * allowance)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, target)) { continue; }
				damageWithFreshIFrames(owner, target, source, BARRAGE_EXPLOSION_DAMAGE);
			}
			spawnImpactVisual(center);
			JutsuCameraShake.send(this.field_70170_p, center, BARRAGE_IMPACT_SHAKE_RADIUS,
					BARRAGE_IMPACT_SHAKE_STRENGTH, BARRAGE_IMPACT_SHAKE_TICKS, getVisualSeed());
			this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.PLAYERS,
					0.62F, 1.62F + this.field_70146_Z.nextFloat() * 0.16F);
			}
		}

		/**
		 * Used both at range and when an orb is already out of range. It shows the impact visual
		 * without dealing damage, then removes the orb.
		 */
		private void dissipateAtRange(Vector3d center) {
			spawnImpactVisual(center);
			this.func_70106_y();
		}

		/**
		 * The NPC flag is true only when the owner resolves and is not a player. An owner that
		 * cannot be found counts as a player cast.
		 */
		private void spawnImpactVisual(Vector3d center) {
			RebirthImpactEntity impact = new RebirthImpactEntity(REBIRTH_IMPACT, this.field_70170_p);
			impact.configure(center, getVisualSeed());
			LivingEntity owner = getOwnerLiving();
			impact.setNpcCast(owner != null && !(owner instanceof PlayerEntity));
			this.field_70170_p.func_217376_c(impact);
		}

		/**
		 * A preferred target that is still a valid candidate is kept. Otherwise, on search ticks,
		 * the best candidate within a 7-block box is locked in by id and UUID.
		 */
		private LivingEntity resolveHomingTarget(LivingEntity owner, Vector3d origin, Vector3d direction) {
			LivingEntity preferred = resolveTarget();
			if (isHomingCandidate(owner, preferred, origin, direction)) { return preferred; }
			// Without a locked target, a new one is searched for only every third tick.
			if (this.field_70173_aa % 3 != 0) { return null; }
			AxisAlignedBB search = new AxisAlignedBB(origin, origin).func_186662_g(7.0D);
			LivingEntity best = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(this.field_70170_p, search,
					entity -> ChidoriTechniqueSupport.isValidTarget(owner, entity))) {
				if (!isHomingCandidate(owner, candidate, origin, direction)) { continue; }
				Vector3d delta = targetCenter(candidate).func_178788_d(origin);
				double distance = delta.func_72433_c();
				double alignment = direction.func_72430_b(delta.func_186678_a(1.0D / Math.max(1.0e-6D, distance)));
				// The score adds a misalignment penalty to distance. For example, a target 4
				// blocks dead ahead scores 4, while one 3 blocks away with alignment 0.6 scores 3
				// + 2 = 5, so the first target wins.
				double score = distance + (1.0D - alignment) * 5.0D;
				if (score < bestScore) { bestScore = score; best = candidate; }
			}
			if (best != null) {
				this.targetId = best.func_145782_y();
				this.targetUuid = best.func_110124_au();
			}
			return best;
		}

		/**
		 * A candidate must be a valid target between 0.0001 and 8 blocks away. Its direction from
		 * the orb must have a dot product of at least 0.42 with the heading, which is roughly a
		 * 65° half-angle cone.
		 */
		private boolean isHomingCandidate(LivingEntity owner, LivingEntity target, Vector3d origin, Vector3d direction) {
			if (!ChidoriTechniqueSupport.isValidTarget(owner, target)) { return false; }
			Vector3d delta = targetCenter(target).func_178788_d(origin);
			double distance = delta.func_72433_c();
			return distance <= 8.0D && distance > 0.0001D
					&& direction.func_72430_b(delta.func_186678_a(1.0D / distance)) >= 0.42D;
		}

		/**
		 * Tries the cached id with a UUID check first, then falls back to a UUID lookup in the
		 * server world that refreshes the cached id.
		 */
		private LivingEntity resolveTarget() {
			Entity entity = this.targetId < 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (entity instanceof LivingEntity && entity.func_70089_S()
					&& (this.targetUuid == null || this.targetUuid.equals(entity.func_110124_au()))) {
				return (LivingEntity) entity;
			}
			if (this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (entity instanceof LivingEntity && entity.func_70089_S()) {
					this.targetId = entity.func_145782_y();
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		@Override public Entity getJutsuProjectileOwner() { return getOwnerLiving(); }
		@Override
		public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
			if (newOwner == null || newOwner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K) { return false; }
			reassignOwner(newOwner);
			this.targetId = -1;
			this.targetUuid = null;
			setJutsuDirection(direction);
			func_213317_d(getJutsuDirection().func_186678_a(MathHelper.func_151237_a(speed, 0.9D, 3.8D)));
			orient(this, getJutsuDirection());
			this.field_70133_I = true;
			return true;
		}

		public int getVisualSeed() { return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue(); }
		@Override
		public boolean func_70112_a(double distance) {
			double range = 96.0D;
			return distance < range * range;
		}
		/**
		 * Uses the larger of the local and synced distance, because the client's local value stays
		 * 0, then adds this update's share of the current speed for smooth interpolation.
		 */
		public float getTraveledDistance(float partialTicks) {
			return Math.max((float) this.traveled, this.field_70180_af.func_187225_a(TRAVELED).floatValue())
					+ (float) func_213322_ci().func_72433_c() * partialTicks;
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74780_a("Traveled", this.traveled);
			compound.func_74768_a("TargetId", this.targetId);
			if (this.targetUuid != null) { compound.func_186854_a("Target", this.targetUuid); }
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(compound.func_74762_e("VisualSeed")));
			this.traveled = MathHelper.func_151237_a(compound.func_74769_h("Traveled"), 0.0D, BARRAGE_FLIGHT_RANGE);
			this.field_70180_af.func_187227_b(TRAVELED, Float.valueOf((float) this.traveled));
			this.targetId = compound.func_74762_e("TargetId");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
		}

		/**
		 * Pairs a hit target with the point where the path met it. Only the point is read by the
		 * flight code.
		 */
		private static final class EntityHit {
			private final LivingEntity target; private final Vector3d point;
			private EntityHit(LivingEntity target, Vector3d point) { this.target = target; this.point = point; }
		}
	}

	/**
	 * Visual-only impact marker. It deals no damage, removes itself on the server after
	 * BARRAGE_IMPACT_TICKS updates, and sends its seed and NPC flag in spawn data.
	 */
	public static final class RebirthImpactEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {

		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(RebirthImpactEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> NPC_CAST =
				EntityDataManager.func_187226_a(RebirthImpactEntity.class, DataSerializers.field_187198_h);

		public RebirthImpactEntity(FMLPlayMessages.SpawnEntity packet, World world) { this(REBIRTH_IMPACT, world); }
		public RebirthImpactEntity(
				EntityType<? extends RebirthImpactEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * A non-finite centre throws before the position or seed is set.
		 */
		public void configure(Vector3d center, int seed) {
			Vector3d safe = requireVector(center, "Barrage impact center");
			this.func_70107_b(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(seed));
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(NPC_CAST, Boolean.FALSE);
		}

		public void setNpcCast(boolean npcCast) { this.field_70180_af.func_187227_b(NPC_CAST, Boolean.valueOf(npcCast)); }
		public boolean isNpcCast() { return this.field_70180_af.func_187225_a(NPC_CAST); }

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// Removal is decided only on the server. Clients drop the marker when the server
				// removes it.
				if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= BARRAGE_IMPACT_TICKS) { this.func_70106_y(); }
			}
		}

		/**
		 * For example, an entity 4 updates old with partialTicks 0.5 gives 4.5/8 = 0.5625, and the
		 * value is clamped to 0..1.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / BARRAGE_IMPACT_TICKS, 0.0F, 1.0F);
		}
		public int getVisualSeed() { return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue(); }
		@Override
		public boolean func_70112_a(double distance) {
			double range = 96.0D;
			return distance < range * range;
		}

		@Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Write order must match readSpawnData: an int seed, then the boolean NPC flag.
			buffer.writeInt(getVisualSeed());
			buffer.writeBoolean(isNpcCast());
		}
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// requirePayload runs before either field is read, and requireNoTrailingBytes rejects
			// extra data.
			StrictPacketValidator.requirePayload(buffer, "Rebirth Barrage impact spawn data");
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(buffer.readInt()));
			this.field_70180_af.func_187227_b(NPC_CAST, Boolean.valueOf(buffer.readBoolean()));
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Rebirth Barrage impact spawn data");
		}
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74757_a("NpcCast", isNpcCast());
		}
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(compound.func_74762_e("VisualSeed")));
			this.field_70180_af.func_187227_b(NPC_CAST, Boolean.valueOf(compound.func_74767_n("NpcCast")));
		}
	}

	/**
	 * Pushes the target along the cone axis and upward, more strongly the farther along the cone
	 * it is, while damping sideways motion to 72%. For example, at progress 0.5 and standing
	 * still: forward speed 0.36 + 0.38 = 0.74 and upward speed 0.09 + 0.12 = 0.21.
	 */
	private static void flingTarget(
			LivingEntity target, Vector3d origin, Vector3d direction, double range) {
		Vector3d center = target.func_174813_aQ().func_189972_c();
		double forward = MathHelper.func_151237_a(
				center.func_178788_d(origin).func_72430_b(direction), 0.0D, range);
		double progress = forward / Math.max(0.001D, range);
		Vector3d motion = target.func_213322_ci();
		double along = motion.func_72430_b(direction);
		Vector3d lateral = motion.func_178788_d(direction.func_186678_a(along)).func_186678_a(0.72D);
		double forwardAcceleration = 0.36D + progress * 0.76D;
		double upwardAcceleration = 0.09D + progress * 0.24D;
		// Backward motion along the axis is discarded before accelerating, and the results are
		// capped at SILVER_MAX_FORWARD_SPEED and SILVER_MAX_UPWARD_SPEED.
		double nextAlong = Math.min(SILVER_MAX_FORWARD_SPEED,
				Math.max(0.0D, along) + forwardAcceleration);
		double nextY = Math.min(SILVER_MAX_UPWARD_SPEED,
				Math.max(motion.field_72448_b, 0.0D) + upwardAcceleration);
		Vector3d pushed = lateral.func_178787_e(direction.func_186678_a(nextAlong));
		// The vertical component is the larger of the pushed vector's y and the computed lift, and
		// is capped again, so a steep downward aim cannot drive the target down.
		target.func_213293_j(pushed.field_72450_a, Math.min(SILVER_MAX_UPWARD_SPEED,
				Math.max(pushed.field_72448_b, nextY)), pushed.field_72449_c);
		target.field_70133_I = true;
		target.field_70143_R = 0.0F;
	}

	/**
	 * Returns false with no effect for a null owner or target, for non-positive damage, or when
	 * ShinobiPartyRelations blocks the hit. Otherwise it zeroes the target's field_70172_ad so
	 * hits every 4 updates can land, and restores the previous value if the hit is refused.
	 */
	private static boolean damageWithFreshIFrames(
			LivingEntity owner, LivingEntity target, DamageSource source, float damage) {
		if (owner == null || target == null || damage <= 0.0F) { return false; }
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			return false;
		}
		int previous = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean hit = target.func_70097_a(source, damage);
		if (!hit) {
			target.field_70172_ad = previous;
		} else {
			owner.func_130011_c(target);
		}
		return hit;
	}

	/**
	 * Rotates current toward desired along the great circle by at most maximumAngle radians,
	 * returning desired outright when it is already within reach. For example, with a 90° gap and
	 * a 6.4° limit, amount = 0.0711 and the result sits 6.4° from current.
	 */
	private static Vector3d rotateDirectionTowards(
			Vector3d current, Vector3d desired, double maximumAngle) {
		Vector3d from = safeNormalize(current, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d to = safeNormalize(desired, from);
		double dot = MathHelper.func_151237_a(from.func_72430_b(to), -1.0D, 1.0D);
		double angle = Math.acos(dot);
		if (angle <= maximumAngle || angle < 0.0000001D) { return to; }
		double amount = maximumAngle / angle;
		double sinAngle = Math.sin(angle);
		// Near-opposite vectors have a sine close to zero, so this falls back to a linear blend to
		// avoid dividing by it.
		if (Math.abs(sinAngle) < 0.0000001D) {
			return safeNormalize(from.func_186678_a(1.0D - amount).func_178787_e(to.func_186678_a(amount)), from);
		}
		double fromWeight = Math.sin((1.0D - amount) * angle) / sinAngle;
		double toWeight = Math.sin(amount * angle) / sinAngle;
		return safeNormalize(from.func_186678_a(fromWeight).func_178787_e(to.func_186678_a(toWeight)), from);
	}

	/**
	 * Delegates to JutsuRadialCombat using the cone's start and end radii, so the clipped range
	 * follows the same widening shape as isInsideSilverCone.
	 */
	private static double clipRange(
			World world, Entity source, Vector3d origin, Vector3d direction, double range) {
		return JutsuRadialCombat.clipAreaRange(
				world, source, origin, direction, range, SILVER_START_RADIUS, SILVER_END_RADIUS, 0.0D);
	}

	/**
	 * The wheel origin sits at 0.78 × owner.func_70047_e() above the owner's position and 1.25
	 * blocks along the aim. Without an owner it is the zero vector.
	 */
	private static Vector3d wheelOrigin(LivingEntity owner, Vector3d direction) {
		if (owner == null) { return Vector3d.field_186680_a; }
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.78D, 0.0D)
				.func_178787_e(direction.func_186678_a(1.25D));
	}

	/**
	 * The barrage launches lower and closer than the wheel: 0.76 × owner.func_70047_e() up and
	 * 0.78 blocks forward.
	 */
	private static Vector3d barrageOrigin(LivingEntity owner, Vector3d direction) {
		if (owner == null) { return Vector3d.field_186680_a; }
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.76D, 0.0D)
				.func_178787_e(direction.func_186678_a(0.78D));
	}

	/**
	 * Player owners always aim along owner.func_70040_Z(). Other owners aim from the barrage
	 * height at a requested target's centre when that target is alive and in the same world.
	 * Degenerate results fall back to the given vector or the +Z default.
	 */
	private static Vector3d aimDirection(
			LivingEntity owner, LivingEntity requestedTarget, Vector3d fallback) {
		Vector3d safeFallback = safeNormalize(fallback,
				owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z());
		if (owner == null) { return safeFallback; }
		if (!(owner instanceof ServerPlayerEntity) && requestedTarget != null
				&& requestedTarget.func_70089_S() && requestedTarget.field_70170_p == owner.field_70170_p) {
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.76D, 0.0D);
			return safeNormalize(targetCenter(requestedTarget).func_178788_d(origin), safeFallback);
		}
		return safeNormalize(owner.func_70040_Z(), safeFallback);
	}

	/**
	 * Places shots on a golden-angle spiral around the aim: shot k sits at k × 2.39996 radians.
	 * Its radius is 0.12 to 0.34 from the seed, vertical spread is squashed to 70%, and small
	 * seeded jitter is added. For example, shot 0 is offset only sideways, apart from jitter.
	 */
	private static Vector3d spreadDirection(Vector3d aim, int seed, int shotIndex) {
		Vector3d forward = safeNormalize(aim, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d right = safeRight(forward);
		Vector3d up = safeNormalize(right.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
		double goldenAngle = shotIndex * 2.399963229728653D;
		double radial = 0.12D + 0.22D * Math.abs(deterministic(seed, 31));
		double horizontal = Math.cos(goldenAngle) * radial + deterministic(seed, 37) * 0.08D;
		double vertical = Math.sin(goldenAngle) * radial * 0.70D + deterministic(seed, 41) * 0.06D;
		return safeNormalize(forward.func_178787_e(right.func_186678_a(horizontal)).func_178787_e(up.func_186678_a(vertical)), forward);
	}

	// Hashes seed and salt into a repeatable value of roughly -1 to 1.
	private static double deterministic(int seed, int salt) {
		long value = seed * 341873128712L ^ (salt * 132897987541L);
		value ^= value >>> 13;
		value *= 1274126177L;
		value ^= value >>> 16;
		// The low 16 bits map 0..65535 linearly onto −1..1, so 0 gives exactly −1 and 65535 gives
		// exactly 1.
		return ((value & 0xFFFFL) / 32767.5D) - 1.0D;
	}

	/**
	 * Null inputs fall through to the other point. When both are null the result is null, meaning
	 * no impact.
	 */
	private static Vector3d nearestPoint(Vector3d origin, Vector3d first, Vector3d second) {
		if (first == null) { return second; }
		if (second == null) { return first; }
		return origin.func_72436_e(first) <= origin.func_72436_e(second) ? first : second;
	}

	/**
	 * The centre is 55% of func_213302_cg() above the entity's position, with a floor of 0.25 for
	 * very short entities.
	 */
	private static Vector3d targetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0D, Math.max(0.25D, target.func_213302_cg() * 0.55D), 0.0D);
	}

	/**
	 * Crossing with world up gives the right axis. A direction pointing straight up or down makes
	 * that product vanish, so +X is used as the second axis instead, and +X itself is the final
	 * fallback.
	 */
	private static Vector3d safeRight(Vector3d direction) {
		Vector3d right = direction.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		if (right.func_189985_c() < 0.000001D) {
			right = direction.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
		}
		return safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * A vector is accepted when it is non-null, finite, and has a squared length of at least 1e-6
	 * (a length of at least 0.001). Otherwise the fallback is tried under the same test, and +Z is
	 * the last resort, so the result is never null or NaN.
	 */
	public static Vector3d safeNormalize(Vector3d direction, Vector3d fallback) {
		if (direction != null && isFinite(direction) && direction.func_189985_c() >= 0.000001D) {
			return direction.func_72432_b();
		}
		if (fallback != null && isFinite(fallback) && fallback.func_189985_c() >= 0.000001D) {
			return fallback.func_72432_b();
		}
		return new Vector3d(0.0D, 0.0D, 1.0D);
	}

	private static boolean isFinite(Vector3d vector) {
		return vector != null && Double.isFinite(vector.field_72450_a)
				&& Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
	}

	/**
	 * Returns the same vector unchanged. It only rejects null or non-finite components, naming
	 * source in the exception.
	 */
	private static Vector3d requireVector(Vector3d vector, String source) {
		if (!isFinite(vector)) {
			throw new IllegalArgumentException(source + " must be finite.");
		}
		return vector;
	}

	/**
	 * Slots 0 to 8 are accepted, nine values in all.
	 */
	private static int requireSlot(int slot) {
		if (slot < 0 || slot > 8) {
			throw new IllegalArgumentException(
					"Tenseigan Rebirth slot must be between 0 and 8, received " + slot + ".");
		}
		return slot;
	}

	/**
	 * Rejects null, blank or whitespace-only ids and ids longer than 96 characters. This is why a
	 * blank default id throws during spawn writes and saves.
	 */
	private static String requireRequirement(String requirementId) {
		if (requirementId == null || requirementId.trim().isEmpty()
				|| requirementId.length() > BaseRebirthEntity.REQUIREMENT_PACKET_MAX_LENGTH) {
			throw new IllegalArgumentException(
					"Tenseigan Rebirth entity requires a non-empty requirement id.");
		}
		return requirementId;
	}

	private static int requireNonNegative(int value, String source) {
		if (value < 0) { throw new IllegalArgumentException(source + " cannot be negative."); }
		return value;
	}

	/**
	 * The array must have exactly expectedCount entries, each in 0..7 and none repeated. A
	 * validated copy is returned, so later changes to the caller's array do not affect it.
	 */
	private static int[] requireOrbIndices(int[] indices, int expectedCount) {
		if (indices == null || indices.length != expectedCount) {
			throw new IllegalArgumentException(
					"Silver Wheel requires exactly " + expectedCount
					+ " reserved truth-seeking orb indices.");
		}
		boolean[] seen = new boolean[8];
		int[] copy = indices.clone();
		for (int index : copy) {
			if (index < 0 || index >= 8 || seen[index]) {
				throw new IllegalArgumentException(
						"Invalid or duplicate truth-seeking orb index " + index + ".");
			}
			seen[index] = true;
		}
		return copy;
	}

	/**
	 * The current angles are copied into the paired fields first, then recomputed.
	 * MathHelper.func_181159_b is applied to (x, z) and to (y, horizontal length), and each result
	 * is scaled by 57.2957763671875, the float value of degrees per radian.
	 */
	private static void orient(Entity entity, Vector3d direction) {
		Vector3d normalized = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		entity.field_70126_B = entity.field_70177_z;
		entity.field_70127_C = entity.field_70125_A;
		entity.field_70177_z = (float) (MathHelper.func_181159_b(
				normalized.field_72450_a, normalized.field_72449_c) * 57.2957763671875D);
		entity.field_70125_A = (float) (MathHelper.func_181159_b(normalized.field_72448_b,
				Math.sqrt(normalized.field_72450_a * normalized.field_72450_a + normalized.field_72449_c * normalized.field_72449_c))
				* 57.2957763671875D);
	}
}
