/*
 * Runs an NPC-only water-prison hold. castNpc checks range, sight and that neither side is already
 * in a prison, then applies a full stun. It spawns a WaterPrisonEntity that rides the target, and
 * teleports the caster into contact. Each server tick the entity pins the caster facing the target
 * and releases when either party is gone or dead, the hold runs PRISON_TICKS, or they drift past
 * HOLD_REACH. Damage taken by the holding NPC is scaled and summed, and the prison breaks at a
 * fixed fraction of the holder's max health.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.WaterPrisonRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WaterPrisonEntities extends IceeramenModElements.ModElement {
	public static final String NPC_JUTSU_ID = "npc_water_prison";
	/**
	 * Hold length in ticks; the same value is the stun length, the entity's maximum age and the
	 * floor for the caster's cast cooldown.
	 */
	public static final int PRISON_TICKS = 80;
	public static final double CAST_REACH = 4.5D;
	/**
	 * Both reaches are compared squared against caster-target distance (4.5 gives 20.25, 4.0 gives
	 * 16), so a cast made near the outer edge can break on the first tick.
	 */
	public static final double HOLD_REACH = 4.0D;
	public static final float HOLDER_DAMAGE_TAKEN = 1.5F;
	/**
	 * Fraction of the holder's max health; with 40 max health, 4 accumulated (already scaled)
	 * damage breaks the prison.
	 */
	public static final double BREAK_DAMAGE_FRACTION = 0.10D;
	/**
	 * The same tag is passed when the stun is applied and when it is cleared, so the two calls
	 * pair up.
	 */
	private static final String CONTROL_SOURCE = NPC_JUTSU_ID;
	/**
	 * The custom client factory builds the entity from the spawn packet, and readSpawnData then
	 * fills in its synced values.
	 */
	public static final EntityType<WaterPrisonEntity> WATER_PRISON = (EntityType<WaterPrisonEntity>) EntityType.Builder
			.<WaterPrisonEntity>func_220322_a(WaterPrisonEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(WaterPrisonEntity::new).func_220321_a(0.1F, 0.1F)
			.func_206830_a("water_prison").setRegistryName("water_prison");

	public WaterPrisonEntities(IceeramenModElements instance) {
		super(instance, 2613);
		// The renderer registration runs only on the client distribution.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new WaterPrisonRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> WATER_PRISON);
	}

	/**
	 * False for a null caster or target. Also false for different worlds, a dead target, or
	 * distance over CAST_REACH. It is false too if the target is out of sight, the caster already
	 * holds a prison, or the target is already held.
	 */
	public static boolean canCastNpc(LivingEntity caster, @Nullable LivingEntity target) {
		return caster != null && target != null && target.func_70089_S() && target.field_70170_p == caster.field_70170_p
				&& caster.func_70068_e(target) <= CAST_REACH * CAST_REACH && caster.func_70685_l(target) && findHeldBy(caster) == null
				&& findHolding(target) == null;
	}

	/**
	 * Returns false on non-server worlds. The stun is applied before spawning, and removed again
	 * if the world rejects the entity, so a failed cast leaves no stun behind. The caster moves
	 * and drowning applies only after a successful spawn.
	 */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastNpc(caster, target) || !(caster.field_70170_p instanceof ServerWorld))
			return false;
		if (!CombatControlStatusSystem.tryFullStunFrom(caster, target, PRISON_TICKS, target.func_213303_ch(), CONTROL_SOURCE))
			return false;
		WaterPrisonEntity prison = new WaterPrisonEntity(WATER_PRISON, caster.field_70170_p);
		prison.configure(caster, target);
		if (!caster.field_70170_p.func_217376_c(prison)) {
			CombatControlStatusSystem.clearFullStunFrom(caster.func_110124_au(), target, CONTROL_SOURCE);
			return false;
		}
		stepIntoContact(caster, target, prison.getRadius());
		prison.burst(target.func_213303_ch(), 0.55F);
		WaterDrowningStatusSystem.apply(target, caster);
		// Raises the cooldown to at least PRISON_TICKS and never lowers a longer one.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), PRISON_TICKS));
		return true;
	}

	/**
	 * Teleports the caster onto ground at horizontal distance radius + 0.35 from the target, on
	 * the side it came from. With radius 1.5 and a caster 5 blocks east, it lands 1.85 east of the
	 * target. Does nothing if the caster is already that close, on a non-server world, or if
	 * groundAt finds no spot.
	 */
	private static void stepIntoContact(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, float radius) {
		double reach = radius + 0.35D;
		Vector3d offset = caster.func_213303_ch().func_178788_d(target.func_213303_ch());
		Vector3d flat = new Vector3d(offset.field_72450_a, 0.0D, offset.field_72449_c);
		if (flat.func_189985_c() <= reach * reach || !(caster.field_70170_p instanceof ServerWorld))
			return;
		flat = flat.func_72432_b();
		Vector3d spot = NpcSubstitutionReaction.groundAt((ServerWorld) caster.field_70170_p, target.func_226277_ct_() + flat.field_72450_a * reach,
				target.func_226278_cu_(), target.func_226281_cx_() + flat.field_72449_c * reach);
		if (spot == null)
			return;
		caster.func_70634_a(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
		// flat points from target to caster, so negating it aims the yaw from caster toward
		// target.
		float yaw = (float) (MathHelper.func_181159_b(-flat.field_72449_c, -flat.field_72450_a) * (180D / Math.PI)) - 90F;
		// Body, head and rotation yaw all get the same value so the caster faces the target at
		// once.
		caster.field_70177_z = caster.field_70759_as = caster.field_70761_aq = yaw;
	}

	public static boolean isHolding(LivingEntity caster) {
		return findHeldBy(caster) != null;
	}

	/**
	 * Runs at low priority, server side only, for positive damage to a ShinobiNpc that is holding
	 * a prison. Damage is scaled before being added, so 6 damage becomes 9 both for the victim and
	 * for the break total.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (event.isCanceled() || victim == null || victim.field_70170_p.field_72995_K || event.getAmount() <= 0F
				|| !(victim instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		WaterPrisonEntity prison = findHeldBy(victim);
		if (prison == null)
			return;
		event.setAmount(event.getAmount() * HOLDER_DAMAGE_TAKEN);
		prison.holderDamage += event.getAmount();
		if (prison.holderDamage >= victim.func_110138_aP() * BREAK_DAMAGE_FRACTION)
			prison.release();
	}

	/**
	 * Weak references let removed prisons be collected; the list is locked because prisons are
	 * built on client and server alike.
	 */
	private static final List<WeakReference<WaterPrisonEntity>> CONSTRUCTED = new ArrayList<>();

	private static void registerConstructed(WaterPrisonEntity prison) {
		synchronized (CONSTRUCTED) {
			// Cleared references are pruned on every add so the list stays bounded by live
			// instances.
			CONSTRUCTED.removeIf(reference -> reference.get() == null);
			CONSTRUCTED.add(new WeakReference<>(prison));
		}
	}

	/**
	 * Cheap pre-check for the area searches. It returns true only for a still-referenced, alive
	 * prison in this exact world object, and prunes cleared references as it scans.
	 */
	private static boolean anyLivePrisonIn(World world) {
		synchronized (CONSTRUCTED) {
			for (Iterator<WeakReference<WaterPrisonEntity>> references = CONSTRUCTED.iterator(); references.hasNext();) {
				WaterPrisonEntity prison = references.next().get();
				if (prison == null)
					references.remove();
				else if (prison.field_70170_p == world && prison.func_70089_S())
					return true;
			}
			return false;
		}
	}

	@Nullable
	private static WaterPrisonEntity findHeldBy(@Nullable LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null)
			return null;
		if (!anyLivePrisonIn(caster.field_70170_p))
			return null;
		List<WaterPrisonEntity> prisons = WideEntitySearch.within(caster.field_70170_p, WaterPrisonEntity.class, caster.func_174813_aQ().func_186662_g(8D),
				prison -> prison.func_70089_S() && prison.isOwnedBy(caster));
		return prisons.isEmpty() ? null : prisons.get(0);
	}

	@Nullable
	private static WaterPrisonEntity findHolding(@Nullable LivingEntity target) {
		if (target == null || target.field_70170_p == null)
			return null;
		if (!anyLivePrisonIn(target.field_70170_p))
			return null;
		List<WaterPrisonEntity> prisons = WideEntitySearch.within(target.field_70170_p, WaterPrisonEntity.class, target.func_174813_aQ().func_186662_g(3D),
				prison -> prison.func_70089_S() && prison.isHolding(target));
		return prisons.isEmpty() ? null : prisons.get(0);
	}

	/**
	 * Untouchable, non-colliding entity that carries the owner/target link, drives the hold each
	 * tick and shows the bursts.
	 */
	public static final class WaterPrisonEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Network ids and radius are synced to clients; the UUIDs below are set only by configure
		 * on the server.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(WaterPrisonEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(WaterPrisonEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(WaterPrisonEntity.class,
				DataSerializers.field_187193_c);

		/**
		 * UUIDs are preferred for identity; when they are null (on clients), the ownership checks
		 * fall back to the synced network ids.
		 */
		private UUID ownerUuid;
		private UUID targetUuid;
		/**
		 * Scaled damage summed by onLivingHurt; compared against BREAK_DAMAGE_FRACTION of the
		 * holder's max health.
		 */
		float holderDamage;

		/**
		 * The packet is ignored here; its payload arrives through readSpawnData.
		 */
		public WaterPrisonEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(WATER_PRISON, world);
		}

		public WaterPrisonEntity(EntityType<? extends WaterPrisonEntity> type, World world) {
			super(type, world);
			// Every instance is registered, including client-side ones, so anyLivePrisonIn sees
			// them.
			registerConstructed(this);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/**
		 * Radius is max(0.86 x height, 2 x width), clamped to 1.20 to 2.60; a 1.8 by 0.6 target
		 * gives max(1.548, 1.2) = 1.548.
		 */
		void configure(LivingEntity owner, LivingEntity target) {
			this.ownerUuid = owner.func_110124_au();
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(RADIUS,
					MathHelper.func_76131_a(Math.max(target.func_213302_cg() * 0.86F, target.func_213311_cf() * 2.0F), 1.20F, 2.60F));
			followTarget(target);
		}

		@Override
		protected void func_70088_a() {
			// -1 means no entity until configure or readSpawnData sets real ids.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(RADIUS, 1.50F);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				Entity target = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
				if (target != null)
					followTarget(target);
				return;
			}
			LivingEntity owner = resolve(this.ownerUuid, OWNER_ID);
			LivingEntity target = resolve(this.targetUuid, TARGET_ID);
			if (owner == null || target == null || !owner.func_70089_S() || !target.func_70089_S() || this.field_70173_aa >= PRISON_TICKS
					|| owner.func_70068_e(target) > HOLD_REACH * HOLD_REACH) {
				release();
				return;
			}
			followTarget(target);
			if (owner instanceof ShinobiNpcEntity.CustomEntity) {
				ShinobiNpcEntity.CustomEntity holder = (ShinobiNpcEntity.CustomEntity) owner;
				// The holder stops pathing and upward motion, keeps at least 5 ticks of cast
				// cooldown, and looks at the target.
				holder.func_70661_as().func_75499_g();
				holder.func_213293_j(0D, Math.min(0D, holder.func_213322_ci().field_72448_b), 0D);
				holder.setCastCooldown(Math.max(holder.getCastCooldown(), 5));
				holder.func_70671_ap().func_75651_a(target, 30F, 30F);
			}
		}

		/**
		 * Guarded by the removed flag, so repeated calls from the tick and from the hurt handler
		 * act once. The stun is cleared before the entity goes.
		 */
		void release() {
			if (this.field_70128_L)
				return;
			LivingEntity target = resolve(this.targetUuid, TARGET_ID);
			if (target != null && this.ownerUuid != null) {
				CombatControlStatusSystem.clearFullStunFrom(this.ownerUuid, target, CONTROL_SOURCE);
			}
			burst(func_213303_ch(), 0.90F);
			func_70106_y();
		}

		/**
		 * Sends visuals only from the server. For a private encounter only players allowed to
		 * track the owner get them; otherwise they are broadcast within 64 blocks.
		 */
		void burst(Vector3d center, float scale) {
			if (!(this.field_70170_p instanceof ServerWorld))
				return;
			LivingEntity owner = resolve(this.ownerUuid, OWNER_ID);
			if (owner instanceof ShinobiNpcEntity.CustomEntity && NpcEncounterPrivacy.isPrivate(owner)) {
				for (ServerPlayerEntity viewer : ((ServerWorld) this.field_70170_p)
						.func_217490_a(player -> NpcEncounterPrivacy.canTrack(player, owner))) {
					JutsuVisualBurstNetwork.sendTo(viewer, 8, center, new Vector3d(0D, 1D, 0D), scale, 0, this.field_70146_Z.nextInt());
				}
			} else {
				JutsuVisualBurstNetwork.send((ServerWorld) this.field_70170_p, 8, center, new Vector3d(0D, 1D, 0D), scale, 0,
						this.field_70146_Z.nextInt(), 64D);
			}
		}

		/**
		 * Centres the sphere radius - 0.15 above the target's feet so it encloses the body.
		 */
		private void followTarget(Entity target) {
			func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + getRadius() - 0.15D, target.func_226281_cx_());
		}

		public float getRadius() {
			return this.field_70180_af.func_187225_a(RADIUS);
		}

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		public boolean isOwnedBy(LivingEntity owner) {
			return owner != null && (this.ownerUuid != null ? this.ownerUuid.equals(owner.func_110124_au())
					: this.field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y());
		}

		public boolean isHolding(LivingEntity target) {
			return target != null && (this.targetUuid != null ? this.targetUuid.equals(target.func_110124_au())
					: this.field_70180_af.func_187225_a(TARGET_ID) == target.func_145782_y());
		}

		@Nullable
		private LivingEntity resolve(@Nullable UUID id, DataParameter<Integer> key) {
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(key));
			if (byId instanceof LivingEntity && (id == null || id.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
			if (id != null && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(id);
				if (byUuid instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(key, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		@Override
		public @Nullable Entity privacyCaster() {
			LivingEntity owner = resolve(this.ownerUuid, OWNER_ID);
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			buffer.writeFloat(getRadius());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Radius is clamped to the configure range and age to non-negative; a short payload or
			// trailing bytes are rejected by the validator.
			StrictPacketValidator.requirePayload(buffer, "Water Prison spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(buffer.readFloat(), 1.20F, 2.60F));
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Water Prison spawn data");
		}
	}
}
