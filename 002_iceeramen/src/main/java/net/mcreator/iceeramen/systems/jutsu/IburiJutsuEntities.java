/*
 * Registers one entity type for the Iburi Smoke Form and implements it as a non-colliding body
 * that sits on its owner, runs an active phase, then a 14-tick dissolve before removal. Each
 * server update re-centres it on the owner, counts active ticks, refreshes a movement-speed
 * status, pulses aura damage at nearby valid targets and runs the Smoke Fist arm-then-lock cycle,
 * which roots one target and ticks damage on it. Timed-out, requested, lock-expired,
 * wind-countered and blocked endings go through beginDissolve, which clears fist control and, for
 * a player owner, finishes the channel with a cooldown; a lost owner, a finished dissolve or
 * cancelImmediately go through clearAndRemove instead. On the client the entity only smooths a
 * render centre and spawns smoke particles from the synced data parameters. The static read and
 * require helpers check NBT and spawn-packet fields and throw on missing or out-of-range values,
 * so bad saved or network data fails loudly rather than loading half a state.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.IburiJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ModeMasterySystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Adds the smoke-form entity type through initElements and, on the client distribution only, hooks
 * the renderer's model registration onto the mod event bus.
 */
@IceeramenModElements.ModElement.Tag
public class IburiJutsuEntities extends IceeramenModElements.ModElement {
	public static final double SMOKE_FORM_START_COST = 0.0D;
	public static final double SMOKE_FORM_CHAKRA_PER_TICK = 0.0D;
	public static final int SMOKE_FORM_MAX_TICKS = 20 * 30;
	/**
	 * Length of the dissolve fade: the entity is removed once getDissolveAge reaches it,
	 * getDissolveProgress divides by it, and requireSmokeActiveTicks adds it to the saved-tick
	 * ceiling.
	 */
	public static final int SMOKE_FORM_DISSOLVE_TICKS = 14;
	/**
	 * The cooldown handed to finishModernChannel is this base plus the active ticks rounded down
	 * to even, capped by the maximum below; for example 101 active ticks give 280 + 2 * 50 = 380,
	 * and 300 or more active ticks hit the 520 cap.
	 */
	public static final int SMOKE_FORM_BASE_COOLDOWN_TICKS = 20 * 14;
	public static final int SMOKE_FORM_MAX_COOLDOWN_TICKS = 20 * 26;
	/**
	 * Nominal aura reach; the search box adds one more block on each side, and
	 * isSmokeAuraTargetEligible then measures the real distance against this radius plus part of
	 * the target's width.
	 */
	public static final double SMOKE_FORM_AURA_RADIUS = 2.75D;
	/**
	 * The aura pulses when activeTicks is a multiple of this, and each target hit gets a cooldown
	 * entry of the same length in auraHitCooldowns.
	 */
	public static final int SMOKE_FORM_AURA_INTERVAL_TICKS = 10;
	public static final float SMOKE_FORM_AURA_DAMAGE = 2.0F;
	public static final double SMOKE_FORM_NORMAL_DAMAGE_SCALE = 0.65D;
	public static final double SMOKE_FORM_WIND_DAMAGE_SCALE = 1.5D;
	public static final double SMOKE_FIST_COST = 75.0D;
	public static final int SMOKE_FIST_COOLDOWN_TICKS = 20 * 12;
	/**
	 * Length of the armed window set by armSmokeFist; it counts down one per active update and
	 * consumeSmokeFist fails once it reaches zero.
	 */
	public static final int SMOKE_FIST_ARM_TICKS = 100;
	/**
	 * Serves both as the root-and-silence duration passed on a fist hit and as the lock countdown;
	 * when the countdown reaches zero the whole form dissolves.
	 */
	public static final int SMOKE_FIST_LOCK_TICKS = 40;
	/**
	 * Root-and-silence length put on the owner when handleAirWindHit lands while a fist lock is
	 * running.
	 */
	public static final int SMOKE_FIST_COUNTER_STUN_TICKS = 60;
	public static final float SMOKE_FIST_BONUS_DAMAGE = 12.0F;
	/**
	 * The damage-over-time fires when the lock age (40 minus lockTicks) is a positive multiple of
	 * this; because the pulse runs before the decrement, a full lock lands hits at ages 10, 20 and
	 * 30, three hits of 2.0 each.
	 */
	public static final int SMOKE_FIST_DOT_INTERVAL_TICKS = 10;
	public static final float SMOKE_FIST_DOT_DAMAGE = 2.0F;

	/**
	 * Drift is refreshed every 4 active ticks with a 10-tick status, so consecutive applications
	 * overlap and the speed effect does not lapse while the form is active.
	 */
	private static final int SMOKE_DRIFT_REFRESH_INTERVAL_TICKS = 4;
	private static final int SMOKE_DRIFT_STATUS_TICKS = 10;

	/**
	 * The two values stored in the STATE data parameter; requireSmokeState rejects anything else
	 * when loading.
	 */
	public static final int STATE_ACTIVE = 0;
	public static final int STATE_DISSOLVE = 1;
	/**
	 * NBT tag type ids passed to func_150297_b before reading; the numeric id lets any numeric tag
	 * type pass the presence check.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Slot 0 is accepted by requireModeSlot even when ShinobiBuildSystem does not report it as a
	 * mode slot.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * Used both when writing and when reading the requirement id in spawn data, so the two ends
	 * agree on the length limit.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	/**
	 * Velocity updates are off because the server moves the entity by setting its position from
	 * the owner every update; the custom client factory routes spawn messages to the packet
	 * constructor below.
	 */
	public static final EntityType<IburiSmokeFormEntity> IBURI_SMOKE_FORM = (EntityType<IburiSmokeFormEntity>) (EntityType.Builder.func_220322_a((EntityType.IFactory<IburiSmokeFormEntity>) IburiSmokeFormEntity::new,
			EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(IburiSmokeFormEntity::new).func_220321_a(1.2F, 1.9F).func_206830_a("iburi_smoke_form")
					.setRegistryName("iburi_smoke_form"));

	/**
	 * The number 2004 is passed to the mod-element base as-is.
	 */
	public IburiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2004);
		// DistExecutor runs the supplier only on the client distribution, so a dedicated server
		// never touches the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new IburiJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> IBURI_SMOKE_FORM);
	}

	/**
	 * Owner-bound smoke body whose visible state lives in synced data parameters, while server
	 * bookkeeping (slot, requirement id, stop flag, aura cooldowns) stays in plain fields and
	 * reaches the client only through spawn data or not at all.
	 */
	public static class IburiSmokeFormEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Every parameter here gets its default in func_70088_a; the integer tick markers start at
		 * -1000 so the age getters return values above 1000 and the hit, fist and dispersal
		 * effects stay hidden until a real event stamps them.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> ACTIVE_TICKS = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DISSOLVE_TICK = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> ARMED_TICKS = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LOCK_TICKS = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> HIT_TICK = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> FIST_HIT_TICK = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> FIST_TARGET_ID = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DISPERSAL_TICK = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187192_b);
		/**
		 * Forward direction split into three floats; setSmokeForward always writes a normalized
		 * vector, and the default is +Z.
		 */
		private static final DataParameter<Float> FORWARD_X = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FORWARD_Y = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FORWARD_Z = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		/**
		 * HIT_* holds the last aura hit as an offset from the smoke centre, whereas FIST_HIT_*
		 * below holds the fist impact as an absolute world position that getFistHitRenderOffset
		 * turns into an offset.
		 */
		private static final DataParameter<Float> HIT_X = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FIST_HIT_X = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FIST_HIT_Y = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FIST_HIT_Z = EntityDataManager.func_187226_a(IburiSmokeFormEntity.class, DataSerializers.field_187193_c);

		/**
		 * Packed colour values passed unchanged to the smoke particle factories.
		 */
		private static final int FOG_BLANKET_COLOR = 0x425F6468;
		private static final int BODY_SMOKE_COLOR = 0x586A7074;
		private static final int CORE_SMOKE_COLOR = 0x60485055;
		private static final int DARK_SMOKE_COLOR = 0x5040474C;
		private static final int EDGE_SMOKE_COLOR = 0x487E8387;
		private static final int PALE_SHRED_COLOR = 0x78AEB3B6;

		/**
		 * The UUID is the owner's identity; ownerId is only a cached entity id that getOwnerLiving
		 * refreshes whenever the owner resolves.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		/**
		 * Slot and requirement id are validated on every load, save and spawn packet and handed
		 * back to finishModernChannel when the form ends.
		 */
		private int slot;
		private String requirementId;
		/**
		 * Set by beginDissolve, and by requestStop when no owner resolves; the next update with no
		 * fist lock running then starts the dissolve.
		 */
		private boolean stopRequested;
		/**
		 * Once set, hasInkFlushArea returns false and damageSmokeAura does nothing for the rest of
		 * the entity's life; the flag is saved and loaded.
		 */
		private boolean auraAbsorbed;
		private int activeTicks;
		private int armedTicks;
		private int lockTicks;
		/**
		 * Maps target entity id to remaining aura immunity ticks; filled only by server aura hits,
		 * cleared on absorb and on dissolve, and not saved.
		 */
		private final Map<Integer, Integer> auraHitCooldowns = new HashMap<>();
		/**
		 * Client-side smoothed centre pair used for rendering and particles; both start at the
		 * origin and are only trusted after clientRenderCenterInitialized is set.
		 */
		private Vector3d clientRenderCenter = Vector3d.field_186680_a;
		private Vector3d previousClientRenderCenter = Vector3d.field_186680_a;
		private boolean clientRenderCenterInitialized;

		/**
		 * The packet argument is not read here; the extra fields arrive afterwards through
		 * readSpawnData.
		 */
		public IburiSmokeFormEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IBURI_SMOKE_FORM, world);
		}

		/**
		 * Sets the flags that the update method re-applies on every call.
		 */
		public IburiSmokeFormEntity(EntityType<? extends IburiSmokeFormEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run before the entity is spawned: writeSpawnData throws when the owner UUID is
		 * missing, the owner id is negative or the requirement id fails validation. A null owner
		 * throws IllegalArgumentException here.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Iburi Smoke Form configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireModeSlot(slot, "Iburi Smoke Form configuration");
			this.requirementId = IburiJutsuCastHelper.requireRequirementId(requirementId, "Iburi Smoke Form configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			// Seeds forward from the owner's func_70040_Z vector and places the entity at the
			// owner's smoke centre, so the first synced position already sits on the owner.
			setSmokeForward(requiredOwner.func_70040_Z());
			Vector3d center = getSmokeCenter(requiredOwner);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		/**
		 * DISSOLVE_TICK starts at -1, which getDissolveAge treats as not dissolving and
		 * requireDissolveTick still accepts on load; FORWARD_Z starts at 1 so the default forward
		 * is already a unit vector.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_ACTIVE);
			this.field_70180_af.func_187214_a(ACTIVE_TICKS, 0);
			this.field_70180_af.func_187214_a(DISSOLVE_TICK, -1);
			this.field_70180_af.func_187214_a(ARMED_TICKS, 0);
			this.field_70180_af.func_187214_a(LOCK_TICKS, 0);
			this.field_70180_af.func_187214_a(HIT_TICK, -1000);
			this.field_70180_af.func_187214_a(FIST_HIT_TICK, -1000);
			this.field_70180_af.func_187214_a(FIST_TARGET_ID, -1);
			this.field_70180_af.func_187214_a(DISPERSAL_TICK, -1000);
			this.field_70180_af.func_187214_a(FORWARD_X, 0.0F);
			this.field_70180_af.func_187214_a(FORWARD_Y, 0.0F);
			this.field_70180_af.func_187214_a(FORWARD_Z, 1.0F);
			this.field_70180_af.func_187214_a(HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Z, 0.0F);
			this.field_70180_af.func_187214_a(FIST_HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(FIST_HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(FIST_HIT_Z, 0.0F);
		}

		/**
		 * On the client only the render centre and particles update. On the server the order is:
		 * resolve owner, follow owner, finish a running dissolve, advance active ticks, check
		 * duration and stop, then drift, aura, armed countdown and lock.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Re-applies the constructor's flags every update, so anything that changes them
			// between updates has no lasting effect.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			// The client returns before any game logic, so damage, timers and owner status changes
			// are decided only on the server.
			if (this.field_70170_p.field_72995_K) {
				updateClientRenderCenter();
				spawnClientWisps();
				return;
			}

			// With no owner, or one that fails func_70089_S, the entity is removed at once with no
			// dissolve, no cooldown and no channel finish.
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				clearAndRemove(owner);
				return;
			}

			// Following the owner happens before the dissolve check, so smoke that is fading still
			// tracks the owner until removal.
			Vector3d center = getSmokeCenter(owner);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			setSmokeForward(owner.func_70040_Z());

			// While dissolving, activeTicks stays frozen and the only work is waiting out the
			// 14-tick fade measured from DISSOLVE_TICK.
			if (isDissolving()) {
				if (getDissolveAge(0.0F) >= SMOKE_FORM_DISSOLVE_TICKS) {
					clearAndRemove(owner);
				}
				return;
			}

			// The synced copy feeds getStartupProgress on the client, so the grow-in animation
			// follows the server's count.
			this.activeTicks++;
			this.field_70180_af.func_187227_b(ACTIVE_TICKS, this.activeTicks);

			// The duration comes from ModeMasterySystem per owner, and reaching it dissolves
			// without the wind-shred dispersal marker.
			if (this.activeTicks >= ModeMasterySystem.getSmokeFormDurationTicks(owner)) {
				beginDissolve(owner, false);
				return;
			}

			// A stop flagged without an owner waits here while a fist lock is running, and takes
			// effect on the first update in which lockTicks is zero.
			if (this.stopRequested && this.lockTicks <= 0) {
				beginDissolve(owner, false);
				return;
			}

			// Cooldowns drop before the aura pulse, so a target hit at activeTicks 10 gets entry
			// 10, falls to 0 and is removed at tick 20, and can be hit again in that same pulse.
			applySmokeDrift(owner);
			tickAuraCooldowns();

			if (this.activeTicks % SMOKE_FORM_AURA_INTERVAL_TICKS == 0)
				damageSmokeAura(owner);

			// The armed window counts down on every active update whether or not a fist is
			// consumed; consumeSmokeFist sets it to zero itself.
			if (this.armedTicks > 0) {
				this.armedTicks--;
				this.field_70180_af.func_187227_b(ARMED_TICKS, this.armedTicks);
			}

			// The damage pulse runs first and can itself start the dissolve, which zeroes
			// lockTicks; the isDissolving check stops the decrement from then taking the count to
			// -1.
			if (this.lockTicks > 0) {
				tickSmokeFistDot(owner);
				if (isDissolving())
					return;
				this.lockTicks--;
				this.field_70180_af.func_187227_b(LOCK_TICKS, this.lockTicks);
				if (this.lockTicks <= 0)
					beginDissolve(owner, false);
			}
		}

		/**
		 * Returns false on the client, and for an unforced stop while a fist lock runs. With an
		 * owner it dissolves immediately, and a forced stop also stamps the dispersal marker;
		 * without an owner it only sets stopRequested. It returns true even when the form is
		 * already dissolving.
		 */
		public boolean requestStop(boolean forced) {
			if (this.field_70170_p.field_72995_K)
				return false;

			LivingEntity owner = getOwnerLiving();
			if (!forced && this.lockTicks > 0)
				return false;
			if (owner != null) {
				beginDissolve(owner, forced);
			} else {
				this.stopRequested = true;
			}
			return true;
		}

		/**
		 * Removes the entity without the dissolve fade, cooldown or channel finish; it does
		 * nothing with a null world, on the client, or when field_70128_L is already set.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;

			clearAndRemove(getOwnerLiving());
		}

		/**
		 * Also gates damageSmokeAura, so the aura stops as soon as the form is dissolving or has
		 * been absorbed.
		 */
		public boolean hasInkFlushArea() {
			return !this.field_70128_L && !isDissolving() && !this.auraAbsorbed;
		}

		/**
		 * Permanently switches off the aura for this entity and drops any pending per-target
		 * cooldowns; server side only.
		 */
		public void absorbAuraByInkFlush() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;

			this.auraAbsorbed = true;
			this.auraHitCooldowns.clear();
		}

		/**
		 * Each call restarts the full 100-tick window, even when already armed; it is refused only
		 * once dissolving.
		 */
		public void armSmokeFist() {
			if (isDissolving())
				return;

			this.armedTicks = SMOKE_FIST_ARM_TICKS;
			this.field_70180_af.func_187227_b(ARMED_TICKS, this.armedTicks);
		}

		/**
		 * The effect context is opened before any check and wraps the whole attempt. The fist is
		 * refused on the client, without owner or target, while dissolving, when not armed or
		 * already locked, or when the target is suppressed. On success it disarms, starts a
		 * 40-tick lock on this target and stamps the impact marker for the client.
		 */
		public boolean consumeSmokeFist(LivingEntity target) {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect("iburi_smoke_fist",
					this.func_110124_au(), getOwnerLiving())) {
				LivingEntity owner = getOwnerLiving();
				if (this.field_70170_p.field_72995_K || owner == null || target == null || isDissolving()
						|| this.armedTicks <= 0 || this.lockTicks > 0)
					return false;
				if (target.field_70170_p instanceof net.minecraft.world.server.ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed(
								(net.minecraft.world.server.ServerWorld) target.field_70170_p, target, owner))
					return false;

				// tryRootAndSilenceFrom is attempted first; mayRetainRaidDamage is consulted only
				// when that attempt returns false, and the fist still proceeds if it returns true.
				if (!CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, SMOKE_FIST_LOCK_TICKS,
						target.func_213303_ch(), "iburi_smoke_fist")
						&& !CombatControlStatusSystem.mayRetainRaidDamage(owner, target))
					return false;

				this.armedTicks = 0;
				this.lockTicks = SMOKE_FIST_LOCK_TICKS;
				this.field_70180_af.func_187227_b(ARMED_TICKS, 0);
				this.field_70180_af.func_187227_b(LOCK_TICKS, this.lockTicks);
				this.field_70180_af.func_187227_b(FIST_TARGET_ID, target.func_145782_y());
				syncSmokeFistImpact(target);
				return true;
			}
		}

		/**
		 * On the server, and only while not dissolving, the dispersal marker is stamped so the
		 * client shows wind shreds for 12 ticks. Only when a fist lock is running does it also
		 * root and silence the owner for 60 ticks and force a dissolve.
		 */
		public void handleAirWindHit() {
			if (this.field_70170_p.field_72995_K || isDissolving())
				return;

			this.field_70180_af.func_187227_b(DISPERSAL_TICK, this.field_70173_aa);
			LivingEntity owner = getOwnerLiving();
			if (owner != null && this.lockTicks > 0) {
				CombatControlStatusSystem.rootAndSilence(owner, SMOKE_FIST_COUNTER_STUN_TICKS, owner.func_213303_ch());
				beginDissolve(owner, true);
			}
		}

		/**
		 * This and the getters below read synced data parameters, so they return current values on
		 * the client as well as the server.
		 */
		public boolean isDissolving() {
			return this.field_70180_af.func_187225_a(STATE) == STATE_DISSOLVE;
		}

		public int getOwnerEntityId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		/**
		 * Reads the plain field, which on the client is filled only by readSpawnData.
		 */
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		public int getActiveTicks() {
			return this.field_70180_af.func_187225_a(ACTIVE_TICKS);
		}

		public boolean isSmokeFistArmed() {
			return getArmedTicks() > 0;
		}

		public boolean isSmokeFistLocked() {
			return getLockTicks() > 0;
		}

		public int getArmedTicks() {
			return this.field_70180_af.func_187225_a(ARMED_TICKS);
		}

		public int getLockTicks() {
			return this.field_70180_af.func_187225_a(LOCK_TICKS);
		}

		/**
		 * Renormalizes the synced floats and falls back to +Z when they are near zero.
		 */
		public Vector3d getSmokeForward() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(FORWARD_X), this.field_70180_af.func_187225_a(FORWARD_Y),
					this.field_70180_af.func_187225_a(FORWARD_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public Vector3d getHitOffset() {
			return new Vector3d(this.field_70180_af.func_187225_a(HIT_X), this.field_70180_af.func_187225_a(HIT_Y),
					this.field_70180_af.func_187225_a(HIT_Z));
		}

		public Vector3d getFistHitOffset() {
			return new Vector3d(this.field_70180_af.func_187225_a(FIST_HIT_X), this.field_70180_af.func_187225_a(FIST_HIT_Y),
					this.field_70180_af.func_187225_a(FIST_HIT_Z));
		}

		/**
		 * Turns the absolute impact position into an offset from the entity's interpolated render
		 * position, so the renderer can draw it in local space.
		 */
		public Vector3d getFistHitRenderOffset(float partialTicks) {
			Vector3d entityRenderPosition = new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70169_q, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70167_r, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70166_s, this.func_226281_cx_()));
			return getFistHitOffset().func_178788_d(entityRenderPosition);
		}

		/**
		 * Age since the marker tick plus the partial tick; with the -1000 default the result
		 * exceeds 1000, which puts it outside every effect window.
		 */
		public float getHitAge(float partialTicks) {
			return this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(HIT_TICK);
		}

		public float getFistHitAge(float partialTicks) {
			return this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(FIST_HIT_TICK);
		}

		/**
		 * On the client, once initialized, the centre moves linearly from the previous to the
		 * current smoothed point by the clamped partial tick; otherwise the raw entity position is
		 * used.
		 */
		public Vector3d getRenderCenter(float partialTicks) {
			if (this.field_70170_p.field_72995_K && this.clientRenderCenterInitialized) {
				return this.previousClientRenderCenter
						.func_178787_e(this.clientRenderCenter.func_178788_d(this.previousClientRenderCenter).func_186678_a(
								MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
			}
			return this.func_213303_ch();
		}

		/**
		 * The difference between the smoothed centre and the entity's interpolated position, which
		 * lets the renderer draw the smoke at the smoothed point while the entity itself is drawn
		 * at its own position.
		 */
		public Vector3d getRenderLocalOffset(float partialTicks) {
			Vector3d entityRenderPosition = new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70169_q, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70167_r, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70166_s, this.func_226281_cx_()));
			return getRenderCenter(partialTicks).func_178788_d(entityRenderPosition);
		}

		public float getDispersalAge(float partialTicks) {
			return this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(DISPERSAL_TICK);
		}

		/**
		 * Reaches 1 after 12 active ticks; for example 6 ticks give t = 0.5 and smoothstep(0.5) =
		 * 0.5.
		 */
		public float getStartupProgress(float partialTicks) {
			return smoothstep(MathHelper.func_76131_a((getActiveTicks() + partialTicks) / 12.0F, 0.0F, 1.0F));
		}

		/**
		 * Stays 0 while active; during the fade, 7 of 14 ticks give t = 0.5 and a progress of 0.5.
		 */
		public float getDissolveProgress(float partialTicks) {
			return isDissolving()
					? smoothstep(MathHelper.func_76131_a(getDissolveAge(partialTicks) / SMOKE_FORM_DISSOLVE_TICKS, 0.0F, 1.0F))
					: 0.0F;
		}

		/**
		 * Returns a fixed cube 8 blocks out from the entity position on every axis instead of the
		 * entity's own small box.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = 8.0D;
			return new AxisAlignedBB(this.func_226277_ct_() - radius, this.func_226278_cu_() - radius, this.func_226281_cx_() - radius,
					this.func_226277_ct_() + radius, this.func_226278_cu_() + radius, this.func_226281_cx_() + radius);
		}

		/**
		 * The argument is compared against 128 squared (16384), so values below that pass.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 128.0D * 128.0D;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_96092_aw() {
			return false;
		}

		/**
		 * Every field except AuraAbsorbed and the Owner UUID is required and range-checked, and a
		 * missing or bad value throws. Fields are assigned as they are read, so a throw part-way
		 * leaves earlier ones set.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireModeSlot(
					readRequiredSavedInt(compound, "Slot", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data");
			this.requirementId = IburiJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data");
			// Read leniently, so a save without this key loads as not absorbed.
			this.auraAbsorbed = compound.func_74767_n("AuraAbsorbed");
			this.activeTicks = requireSmokeActiveTicks(
					readRequiredSavedInt(compound, "ActiveTicks", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data active ticks");
			this.armedTicks = requireArmedTicks(
					readRequiredSavedInt(compound, "ArmedTicks", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data armed ticks");
			this.lockTicks = requireLockTicks(
					readRequiredSavedInt(compound, "LockTicks", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data lock ticks");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested", "Iburi Smoke Form saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(STATE,
					requireSmokeState(readRequiredSavedInt(compound, "State", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data"));
			this.field_70180_af.func_187227_b(ACTIVE_TICKS, this.activeTicks);
			// The saved tick counts from before the load, so a value past the current tick restarts
			// the fade from now.
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, Math.min(this.field_70173_aa,
					requireDissolveTick(readRequiredSavedInt(compound, "DissolveTick", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data dissolve tick")));
			this.field_70180_af.func_187227_b(ARMED_TICKS, this.armedTicks);
			this.field_70180_af.func_187227_b(LOCK_TICKS, this.lockTicks);
			this.field_70180_af.func_187227_b(HIT_TICK,
					requireTickMarker(readRequiredSavedInt(compound, "HitTick", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data hit tick"));
			this.field_70180_af.func_187227_b(FIST_HIT_TICK,
					requireTickMarker(readRequiredSavedInt(compound, "FistHitTick", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data fist hit tick"));
			this.field_70180_af.func_187227_b(FIST_TARGET_ID,
					requireOptionalEntityId(readRequiredSavedInt(compound, "FistTargetId", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data fist target id"));
			this.field_70180_af.func_187227_b(DISPERSAL_TICK,
					requireTickMarker(readRequiredSavedInt(compound, "DispersalTick", "Iburi Smoke Form saved data"),
							"Iburi Smoke Form saved data dispersal tick"));
			// Forward must be a finite, non-zero vector, and requireDirectionVector normalizes it
			// before it is synced.
			setSmokeForward(requireDirectionVector(readRequiredSavedVector(compound, "Forward", "Iburi Smoke Form saved data"),
					"Iburi Smoke Form saved data forward"));
			// Hit and FistHit need only be finite; a zero vector is allowed and simply suppresses
			// the hit-wrap particles.
			Vector3d hit = readRequiredSavedVector(compound, "Hit", "Iburi Smoke Form saved data");
			this.field_70180_af.func_187227_b(HIT_X, (float) hit.field_72450_a);
			this.field_70180_af.func_187227_b(HIT_Y, (float) hit.field_72448_b);
			this.field_70180_af.func_187227_b(HIT_Z, (float) hit.field_72449_c);
			Vector3d fistHit = readRequiredSavedVector(compound, "FistHit", "Iburi Smoke Form saved data");
			this.field_70180_af.func_187227_b(FIST_HIT_X, (float) fistHit.field_72450_a);
			this.field_70180_af.func_187227_b(FIST_HIT_Y, (float) fistHit.field_72448_b);
			this.field_70180_af.func_187227_b(FIST_HIT_Z, (float) fistHit.field_72449_c);
		}

		/**
		 * Writes every key that the load method requires, with vector components under prefix plus
		 * X/Y/Z; the Owner UUID is skipped when unknown, and the requirement id is validated again
		 * so a bad id throws here.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74757_a("AuraAbsorbed", this.auraAbsorbed);
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", IburiJutsuCastHelper.requireRequirementId(
					this.requirementId, "Iburi Smoke Form saved data"));
			compound.func_74768_a("ActiveTicks", this.activeTicks);
			compound.func_74768_a("ArmedTicks", this.armedTicks);
			compound.func_74768_a("LockTicks", this.lockTicks);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("State", this.field_70180_af.func_187225_a(STATE));
			compound.func_74768_a("DissolveTick", this.field_70180_af.func_187225_a(DISSOLVE_TICK));
			compound.func_74768_a("HitTick", this.field_70180_af.func_187225_a(HIT_TICK));
			compound.func_74768_a("FistHitTick", this.field_70180_af.func_187225_a(FIST_HIT_TICK));
			compound.func_74768_a("FistTargetId", this.field_70180_af.func_187225_a(FIST_TARGET_ID));
			compound.func_74768_a("DispersalTick", this.field_70180_af.func_187225_a(DISPERSAL_TICK));
			compound.func_74776_a("ForwardX", this.field_70180_af.func_187225_a(FORWARD_X));
			compound.func_74776_a("ForwardY", this.field_70180_af.func_187225_a(FORWARD_Y));
			compound.func_74776_a("ForwardZ", this.field_70180_af.func_187225_a(FORWARD_Z));
			compound.func_74776_a("HitX", this.field_70180_af.func_187225_a(HIT_X));
			compound.func_74776_a("HitY", this.field_70180_af.func_187225_a(HIT_Y));
			compound.func_74776_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z));
			compound.func_74776_a("FistHitX", this.field_70180_af.func_187225_a(FIST_HIT_X));
			compound.func_74776_a("FistHitY", this.field_70180_af.func_187225_a(FIST_HIT_Y));
			compound.func_74776_a("FistHitZ", this.field_70180_af.func_187225_a(FIST_HIT_Z));
		}

		/**
		 * The order owner id, owner UUID, slot, requirement id, active ticks must match
		 * readSpawnData exactly, and each value is validated before it is written.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeInt(requireOwnerEntityId(this.ownerId, "Iburi Smoke Form spawn data owner id"));
			buffer.func_179252_a(requireOwnerUuid(this.ownerUuid, "Iburi Smoke Form spawn data"));
			buffer.writeInt(requireModeSlot(this.slot, "Iburi Smoke Form spawn data"));
			buffer.func_211400_a(IburiJutsuCastHelper.requireRequirementId(
					this.requirementId, "Iburi Smoke Form spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.writeInt(requireSmokeActiveTicks(this.activeTicks, "Iburi Smoke Form spawn data active ticks"));
		}

		/**
		 * All values are read and validated into locals and trailing bytes are rejected before any
		 * field changes, so a malformed packet throws without leaving half-applied state.
		 */
		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			int readOwnerId = requireOwnerEntityId(additionalData.readInt(), "Iburi Smoke Form spawn data owner id");
			UUID readOwnerUuid = requireOwnerUuid(additionalData.func_179253_g(), "Iburi Smoke Form spawn data");
			int readSlot = requireModeSlot(additionalData.readInt(), "Iburi Smoke Form spawn data");
			String readRequirementId = IburiJutsuCastHelper.requireRequirementId(
					additionalData.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Iburi Smoke Form spawn data");
			int readActiveTicks = requireSmokeActiveTicks(additionalData.readInt(),
					"Iburi Smoke Form spawn data active ticks");
			StrictPacketValidator.requireNoTrailingBytes(additionalData, "Iburi Smoke Form spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.activeTicks = readActiveTicks;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ACTIVE_TICKS, this.activeTicks);
		}

		/**
		 * Going through NetworkHooks is what makes writeSpawnData and readSpawnData run for this
		 * entity.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Returns early if already dissolving, so the cooldown and channel finish happen at most
		 * once per entity.
		 */
		private void beginDissolve(LivingEntity owner, boolean forceDispersal) {
			if (isDissolving())
				return;

			// Must run before FIST_TARGET_ID is reset to -1 below, because it reads that id to
			// find whom to release.
			clearSmokeFistControl();
			this.stopRequested = true;
			this.armedTicks = 0;
			this.lockTicks = 0;
			this.auraHitCooldowns.clear();
			this.field_70180_af.func_187227_b(ARMED_TICKS, 0);
			this.field_70180_af.func_187227_b(LOCK_TICKS, 0);
			this.field_70180_af.func_187227_b(FIST_TARGET_ID, -1);
			this.field_70180_af.func_187227_b(STATE, STATE_DISSOLVE);
			// DISSOLVE_TICK anchors getDissolveAge for both the removal check and the client fade;
			// a forced end also restarts the wind-shred window.
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, this.field_70173_aa);
			if (forceDispersal)
				this.field_70180_af.func_187227_b(DISPERSAL_TICK, this.field_70173_aa);
			if (owner instanceof ServerPlayerEntity) {
				// activeTicks / 2 uses integer division, so odd counts round down; 45 ticks give
				// 280 + 44 = 324.
				int cooldown = Math.min(SMOKE_FORM_MAX_COOLDOWN_TICKS,
						SMOKE_FORM_BASE_COOLDOWN_TICKS + 2 * (this.activeTicks / 2));
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						IburiJutsuCastHelper.requireRequirementId(this.requirementId, "Iburi Smoke Form finish"),
						this.slot, cooldown);
			}
			IburiJutsuCastHelper.clearSmokeForm(owner, this);
		}

		/**
		 * Releases any fist target and notifies the cast helper before removal; unlike
		 * beginDissolve there is no cooldown and no channel finish.
		 */
		private void clearAndRemove(LivingEntity owner) {
			clearSmokeFistControl();
			IburiJutsuCastHelper.clearSmokeForm(owner, this);
			this.func_70106_y();
		}

		private void clearSmokeFistControl() {
			// The context is opened even when the checks below return early; the owner lookup is
			// skipped when the world is null.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect("iburi_smoke_fist",
					this.func_110124_au(), this.field_70170_p == null ? null : getOwnerLiving())) {
				if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.ownerUuid == null)
					return;

				// Ids of zero or below, including the -1 reset value, count as no target, and only
				// the root and silence tagged with this owner's UUID and "iburi_smoke_fist" are
				// cleared.
				int targetId = this.field_70180_af.func_187225_a(FIST_TARGET_ID);
				Entity target = targetId <= 0 ? null : this.field_70170_p.func_73045_a(targetId);
				if (target != null)
					CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "iburi_smoke_fist");
			}
		}

		/**
		 * Refreshes at activeTicks 1 and then every multiple of 4, so the longest gap is 4 ticks
		 * against a 10-tick status.
		 */
		private void applySmokeDrift(LivingEntity owner) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
				return;

			if (this.activeTicks <= 1 || this.activeTicks % SMOKE_DRIFT_REFRESH_INTERVAL_TICKS == 0) {
				StatusController.applyMovementSpeed(owner, SMOKE_DRIFT_STATUS_TICKS, 0,
						"iburi_smoke_drift");
			}
		}

		/**
		 * A missing or non-living target only skips the pulse while the lock keeps counting down;
		 * a suppressed target or one blocked by the locking wall ends the whole form.
		 */
		private void tickSmokeFistDot(LivingEntity owner) {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect("iburi_smoke_fist",
					this.func_110124_au(), owner)) {
				int targetId = this.field_70180_af.func_187225_a(FIST_TARGET_ID);
				if (targetId <= 0)
					return;

				Entity entity = this.field_70170_p.func_73045_a(targetId);
				if (!(entity instanceof LivingEntity))
					return;
				LivingEntity target = (LivingEntity) entity;
				if (target.field_70170_p instanceof net.minecraft.world.server.ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed(
								(net.minecraft.world.server.ServerWorld) target.field_70170_p, target, owner)) {
					beginDissolve(owner, false);
					return;
				}

				// lockAge 0 is the update right after the lock starts and is skipped; with the
				// 10-tick interval hits land when lockTicks is 30, 20 and 10.
				int lockAge = SMOKE_FIST_LOCK_TICKS - this.lockTicks;
				if (lockAge <= 0 || lockAge % SMOKE_FIST_DOT_INTERVAL_TICKS != 0)
					return;

				// An invalid target skips just this pulse; the lock and the form continue.
				if (!isValidTarget(owner, target))
					return;

				if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
					beginDissolve(owner, false);
					return;
				}

				// field_70172_ad is zeroed so the small periodic hit is not swallowed by recent
				// damage, and restored when the hit fails so a failed pulse does not remove the
				// target's protection.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				boolean hit = target.func_70097_a(ElementalJutsuDamage.iburiSmokeFist(owner),
						SMOKE_FIST_DOT_DAMAGE);
				if (!hit) {
					target.field_70172_ad = previousHurtResistantTime;
				} else
					syncSmokeFistImpact(target);
			}
		}

		/**
		 * Aims at the target position raised by 0.55 times func_213302_cg, and stamps
		 * FIST_HIT_TICK so the client's fist-hit age restarts.
		 */
		private void syncSmokeFistImpact(LivingEntity target) {
			Vector3d hit = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D);
			this.field_70180_af.func_187227_b(FIST_HIT_X, (float) hit.field_72450_a);
			this.field_70180_af.func_187227_b(FIST_HIT_Y, (float) hit.field_72448_b);
			this.field_70180_af.func_187227_b(FIST_HIT_Z, (float) hit.field_72449_c);
			this.field_70180_af.func_187227_b(FIST_HIT_TICK, this.field_70173_aa);
		}

		/**
		 * Server only, and only while hasInkFlushArea holds. The search cube reaches radius plus
		 * one block (3.75 each way), and the precise check is left to the filter. Every target hit
		 * gets a cooldown, and the synced hit offset ends up pointing at the last target hit in
		 * this pulse.
		 */
		private void damageSmokeAura(LivingEntity owner) {
			if (!(this.field_70170_p instanceof net.minecraft.world.server.ServerWorld) || !hasInkFlushArea())
				return;
			net.minecraft.world.server.ServerWorld serverWorld =
					(net.minecraft.world.server.ServerWorld) this.field_70170_p;

			Vector3d center = this.func_213303_ch();
			try (JutsuEffectContext.Scope aura = JutsuEffectContext.enterDirect("iburi_smoke_form",
					this.func_110124_au(), owner)) {
				AxisAlignedBB box = new AxisAlignedBB(center.field_72450_a - SMOKE_FORM_AURA_RADIUS - 1.0D, center.field_72448_b - SMOKE_FORM_AURA_RADIUS - 1.0D,
						center.field_72449_c - SMOKE_FORM_AURA_RADIUS - 1.0D,
						center.field_72450_a + SMOKE_FORM_AURA_RADIUS + 1.0D, center.field_72448_b + SMOKE_FORM_AURA_RADIUS + 1.0D,
						center.field_72449_c + SMOKE_FORM_AURA_RADIUS + 1.0D);
				List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p,
						box, target -> isValidTarget(owner, target)
								&& isSmokeAuraTargetEligible(serverWorld, owner, target, center));

				for (LivingEntity target : targets) {
					boolean hit = JutsuRadialCombat.applyFixedPeriodicDamage(serverWorld, owner, target,
							ElementalJutsuDamage.forRequirement("iburi_smoke_form", owner),
							SMOKE_FORM_AURA_DAMAGE, center);
					if (hit) {
						this.auraHitCooldowns.put(target.func_145782_y(), SMOKE_FORM_AURA_INTERVAL_TICKS);
						Vector3d targetCenter = MultipartCombatTargets.aimPoint(
								target, center, 0.55F);
						Vector3d offset = targetCenter.func_178788_d(center);
						this.field_70180_af.func_187227_b(HIT_X, (float) offset.field_72450_a);
						this.field_70180_af.func_187227_b(HIT_Y, (float) offset.field_72448_b);
						this.field_70180_af.func_187227_b(HIT_Z, (float) offset.field_72449_c);
						this.field_70180_af.func_187227_b(HIT_TICK, this.field_70173_aa);
					}
				}
			}
		}

		/**
		 * A target under cooldown is excluded first. Allowed distance is the radius plus the
		 * larger of 0.55 times func_213311_cf and 0.28; a width of 0.6 gives 2.75 + 0.33 = 3.08, a
		 * width of 0.4 gives 2.75 + 0.28 = 3.03. Movement-root multipart targets are measured by
		 * MultipartCombatTargets.distanceSquared against the bare radius.
		 */
		private boolean isSmokeAuraTargetEligible(net.minecraft.world.server.ServerWorld world,
				LivingEntity owner, LivingEntity target, Vector3d center) {
			if (this.auraHitCooldowns.getOrDefault(target.func_145782_y(), 0) > 0)
				return false;
			Vector3d targetCenter = MultipartCombatTargets.aimPoint(target, center, 0.55F);
			double allowed = SMOKE_FORM_AURA_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.28D);
			boolean withinGameplayRadius = MultipartCombatTargets.isMovementRoot(target)
					? MultipartCombatTargets.distanceSquared(target, center) <= SMOKE_FORM_AURA_RADIUS * SMOKE_FORM_AURA_RADIUS
					: targetCenter.func_72436_e(center) <= allowed * allowed;
			// Line of effect is traced against surfaces that the aura sphere actually intersects,
			// and suppressed targets are excluded last.
			return withinGameplayRadius
					&& JutsuRadialCombat.hasAreaLineOfEffect(world, center, target,
							surface -> JutsuEffectContext.sphereIntersects(center, SMOKE_FORM_AURA_RADIUS, surface))
					&& !DeepForestAreaControlSystem.isTargetSuppressed(world, target, owner);
		}

		/**
		 * Decrements every entry and drops those at or below zero, so the map holds only targets
		 * hit within the last interval.
		 */
		private void tickAuraCooldowns() {
			if (this.auraHitCooldowns.isEmpty())
				return;
			this.auraHitCooldowns.replaceAll((id, ticks) -> ticks - 1);
			this.auraHitCooldowns.entrySet().removeIf((entry) -> entry.getValue() <= 0);
		}

		/**
		 * Keeps the cached id and the synced OWNER_ID in step with whatever entity
		 * resolveOwnerLiving returns for the owner UUID.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}

		/**
		 * A zero or near-zero direction is stored as +Z, so the synced forward is always a unit
		 * vector.
		 */
		private void setSmokeForward(Vector3d forward) {
			Vector3d normalized = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(FORWARD_X, (float) normalized.field_72450_a);
			this.field_70180_af.func_187227_b(FORWARD_Y, (float) normalized.field_72448_b);
			this.field_70180_af.func_187227_b(FORWARD_Z, (float) normalized.field_72449_c);
		}

		/**
		 * Targets the owner's smoke centre, or the entity position when no owner resolves. It
		 * snaps on the first call or after a jump beyond 5 blocks (25 squared); otherwise it
		 * closes 42% of the gap per update, so a 1-block gap shrinks to 0.58 and then about 0.34.
		 */
		private void updateClientRenderCenter() {
			LivingEntity owner = getOwnerLiving();
			Vector3d target = owner == null ? this.func_213303_ch() : getSmokeCenter(owner);
			if (owner != null)
				setSmokeForward(owner.func_70040_Z());
			if (!this.clientRenderCenterInitialized || target.func_72436_e(this.clientRenderCenter) > 25.0D) {
				this.clientRenderCenter = target;
				this.previousClientRenderCenter = target;
				this.clientRenderCenterInitialized = true;
				return;
			}
			// The previous point is kept so getRenderCenter and getParticleMotion can interpolate
			// between the last two smoothed points.
			this.previousClientRenderCenter = this.clientRenderCenter;
			this.clientRenderCenter = this.clientRenderCenter.func_178787_e(target
					.func_178788_d(this.clientRenderCenter).func_186678_a(0.42D));
		}

		private Vector3d getParticleCenter() {
			return this.field_70170_p.field_72995_K && this.clientRenderCenterInitialized ? this.clientRenderCenter : this.func_213303_ch();
		}

		/**
		 * On the client this is the smoothed centre's movement over the last update; elsewhere it
		 * is the entity position minus its stored previous position.
		 */
		private Vector3d getParticleMotion() {
			return this.field_70170_p.field_72995_K && this.clientRenderCenterInitialized ? this.clientRenderCenter
					.func_178788_d(this.previousClientRenderCenter) : this.func_213303_ch()
							.func_178788_d(new Vector3d(this.field_70169_q, this.field_70167_r, this.field_70166_s));
		}

		/**
		 * A negative marker means not dissolving and yields 0; the max with 0 also yields 0 when
		 * the marker lies after the current tick.
		 */
		private float getDissolveAge(float partialTicks) {
			int dissolveTick = this.field_70180_af.func_187225_a(DISSOLVE_TICK);
			return dissolveTick < 0 ? 0.0F : Math.max(0.0F, this.field_70173_aa + partialTicks - dissolveTick);
		}

		/**
		 * Presence is startup times (1 - 0.86 * dissolve), so a fully faded form keeps 0.14. At
		 * activeTicks 1 startup is about 0.0197, under the 0.02 cutoff, so particles begin at
		 * activeTicks 2.
		 */
		private void spawnClientWisps() {
			float startup = getStartupProgress(0.0F);
			float dissolve = getDissolveProgress(0.0F);
			float presence = MathHelper.func_76131_a(startup * (1.0F - dissolve * 0.86F), 0.0F, 1.0F);
			if (presence <= 0.02F)
				return;

			Vector3d motion = getParticleMotion();
			Vector3d forward = horizontalForward();
			// A squared step above 1.0E-4 means moving faster than 0.01 blocks per update.
			boolean moving = motion.func_189985_c() > 1.0E-4D;

			// A moving form emits one fog puff plus a second 45% of the time; a still one emits
			// one only 24% of the time.
			if (moving) {
				int movementFogCount = 1 + (this.field_70146_Z.nextFloat() < 0.45F ? 1 : 0);
				for (int i = 0; i < movementFogCount; i++)
					emitFogBlanket(startup, dissolve, presence, motion, forward);
			} else if (this.field_70146_Z.nextFloat() < 0.24F) {
				emitFogBlanket(startup, dissolve, presence, motion, forward);
			}

			// One accent 28% of the time, plus one more while the fist is armed or locked.
			int accentCount = this.field_70146_Z.nextFloat() < 0.28F ? 1 : 0;
			if (isSmokeFistArmed() || isSmokeFistLocked())
				accentCount++;
			for (int i = 0; i < accentCount; i++)
				emitBodySmoke(startup, dissolve, presence, motion, true);

			int edgeCount = this.field_70146_Z.nextFloat() < 0.38F ? 1 : 0;
			if (moving && this.field_70146_Z.nextFloat() < 0.35F)
				edgeCount++;
			for (int i = 0; i < edgeCount; i++)
				emitEdgeWisp(startup, dissolve, presence, motion);

			// emitSmokeFistSmoke returns at once when not armed, so a lock on its own adds no fist
			// smoke here.
			if (isSmokeFistArmed() || isSmokeFistLocked())
				emitSmokeFistSmoke(forward, presence, motion);

			// Hit wraps show for 14 ticks after the last aura hit and wind shreds for 12 ticks
			// after the dispersal marker.
			float hitAge = getHitAge(0.0F);
			if (hitAge >= 0.0F && hitAge < 14.0F)
				emitHitWrap(forward, presence, hitAge);

			float dispersalAge = getDispersalAge(0.0F);
			if (dispersalAge >= 0.0F && dispersalAge < 12.0F)
				emitWindShred(presence, dispersalAge);
		}

		/**
		 * The square root of a uniform number spreads points evenly over the disc. The radius
		 * grows from 0.72 to 1.90 with startup and shrinks by up to 35% while dissolving. Roughly
		 * 28% of puffs shift sideways, 28% shift backwards and the rest stay put; moving forms
		 * also trail them behind the motion.
		 */
		private void emitFogBlanket(float startup, float dissolve, float presence, Vector3d motion, Vector3d forward) {
			Vector3d base = getParticleCenter();
			double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
			double radial = Math.sqrt(this.field_70146_Z.nextDouble()) * (0.72D + startup * 1.18D) * (1.0D - dissolve * 0.35D);
			double verticalSpan = 0.62D + startup * 1.24D;
			// (-z, 0, x) is the horizontal perpendicular of forward, used for the sideways offset.
			Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);

			double px = base.field_72450_a + Math.cos(angle) * radial;
			double py = base.field_72448_b - 0.64D + this.field_70146_Z.nextDouble() * verticalSpan;
			double pz = base.field_72449_c + Math.sin(angle) * radial;

			double lobeChoice = this.field_70146_Z.nextDouble();
			if (lobeChoice < 0.28D) {
				double lateral = (this.field_70146_Z.nextBoolean() ? 1.0D : -1.0D) * (0.2D + this.field_70146_Z.nextDouble() * 0.34D);
				px += side.field_72450_a * lateral;
				pz += side.field_72449_c * lateral;
			} else if (lobeChoice < 0.56D) {
				double rear = -(0.16D + this.field_70146_Z.nextDouble() * 0.54D);
				px += forward.field_72450_a * rear;
				pz += forward.field_72449_c * rear;
			}

			if (motion.func_189985_c() > 1.0E-4D) {
				Vector3d trail = motion.func_186678_a(-(0.32D + this.field_70146_Z.nextDouble() * 1.95D));
				px += trail.field_72450_a;
				pz += trail.field_72449_c;
			}

			// Drift pushes against 10% of the form's motion so puffs hang back, with a small
			// upward lift.
			Vector3d drift = new Vector3d((this.field_70146_Z.nextDouble() - 0.5D) * 0.008D - motion.field_72450_a * 0.1D,
					0.001D + this.field_70146_Z.nextDouble() * 0.006D,
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.008D - motion.field_72449_c * 0.1D);
			int color = this.field_70146_Z.nextFloat() < 0.68F ? FOG_BLANKET_COLOR : BODY_SMOKE_COLOR;
			float scale = (0.86F + this.field_70146_Z.nextFloat() * 0.80F) * Math.max(0.64F, presence);
			int age = 26 + this.field_70146_Z.nextInt(17);
			this.field_70170_p.func_195594_a(
					BoilVacuumSmokeParticle.smoke(color, scale, age, 0, -0.0005F + this.field_70146_Z.nextFloat() * 0.0025F), px,
					py, pz, drift.field_72450_a, drift.field_72448_b, drift.field_72449_c);
		}

		/**
		 * Accent puffs use darker colours, smaller scale and shorter life than the body branch;
		 * spawnClientWisps, the only caller, passes true.
		 */
		private void emitBodySmoke(float startup, float dissolve, float presence, Vector3d motion, boolean accent) {
			Vector3d base = getParticleCenter();
			double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
			double radial = Math.sqrt(this.field_70146_Z.nextDouble()) * (0.42D + startup * 0.92D) * (1.0D - dissolve * 0.42D);
			double verticalSpan = 0.42D + startup * 1.28D;
			double px = base.field_72450_a + Math.cos(angle) * radial;
			double py = base.field_72448_b - 0.62D + this.field_70146_Z.nextDouble() * verticalSpan;
			double pz = base.field_72449_c + Math.sin(angle) * radial;

			if (motion.func_189985_c() > 1.0E-4D) {
				Vector3d trail = motion.func_186678_a(-(0.24D + this.field_70146_Z.nextDouble() * 1.28D));
				px += trail.field_72450_a;
				pz += trail.field_72449_c;
			}

			Vector3d drift = new Vector3d((this.field_70146_Z.nextDouble() - 0.5D) * 0.010D - motion.field_72450_a * 0.13D,
					0.0015D + this.field_70146_Z.nextDouble() * 0.006D,
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.010D - motion.field_72449_c * 0.13D);

			int color;
			float scale;
			int age;
			if (accent) {
				color = this.field_70146_Z.nextFloat() < 0.56F ? DARK_SMOKE_COLOR : CORE_SMOKE_COLOR;
				scale = 0.34F + this.field_70146_Z.nextFloat() * 0.36F;
				age = 18 + this.field_70146_Z.nextInt(11);
			} else {
				color = this.field_70146_Z.nextFloat() < 0.24F ? CORE_SMOKE_COLOR : BODY_SMOKE_COLOR;
				scale = 0.64F + this.field_70146_Z.nextFloat() * 0.48F;
				age = 24 + this.field_70146_Z.nextInt(13);
			}

			this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke(color, scale * Math.max(0.56F, presence), age,
							0, -0.0008F + this.field_70146_Z.nextFloat() * 0.003F), px, py, pz, drift.field_72450_a,
					drift.field_72448_b, drift.field_72449_c);
		}

		/**
		 * The radius starts at 0.62 times the startup factor, so wisps sit in an outer band;
		 * velocity points outward along the spawn angle and against 16% of the motion.
		 */
		private void emitEdgeWisp(float startup, float dissolve, float presence, Vector3d motion) {
			Vector3d base = getParticleCenter();
			double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
			double radial = (0.62D + this.field_70146_Z.nextDouble() * 0.98D) * (0.48D + startup * 0.96D) * (1.0D - dissolve * 0.35D);
			double px = base.field_72450_a + Math.cos(angle) * radial;
			double py = base.field_72448_b - 0.5D + this.field_70146_Z.nextDouble() * (0.72D + startup * 1.12D);
			double pz = base.field_72449_c + Math.sin(angle) * radial;

			if (motion.func_189985_c() > 1.0E-4D) {
				Vector3d trail = motion.func_186678_a(-(0.50D + this.field_70146_Z.nextDouble() * 2.20D));
				px += trail.field_72450_a;
				pz += trail.field_72449_c;
			}

			double vx = Math.cos(angle) * 0.004D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.012D - motion.field_72450_a * 0.16D;
			double vy = 0.003D + this.field_70146_Z.nextDouble() * 0.010D;
			double vz = Math.sin(angle) * 0.004D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.012D - motion.field_72449_c * 0.16D;
			float scale = (0.22F + this.field_70146_Z.nextFloat() * 0.24F) * Math.max(0.55F, presence);
			this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke(EDGE_SMOKE_COLOR, scale, 18 + this.field_70146_Z.nextInt(11),
					0, 0.0008F + this.field_70146_Z.nextFloat() * 0.0018F), px, py, pz, vx, vy, vz);
		}

		/**
		 * Four puffs are placed 0.68 to 1.06 ahead of the centre with a small sideways and
		 * vertical spread. The first two use the boil particle and the last two the wind particle
		 * at 0.78 scale, with a 0.06 scale floor.
		 */
		private void emitSmokeFistSmoke(Vector3d forward, float presence, Vector3d motion) {
			if (!isSmokeFistArmed())
				return;

			Vector3d base = getParticleCenter();
			int count = 4;
			for (int i = 0; i < count; i++) {
				Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
				double lateral = (this.field_70146_Z.nextDouble() - 0.5D) * 0.50D;
				double vertical = (this.field_70146_Z.nextDouble() - 0.5D) * 0.42D;
				Vector3d center = base.func_178787_e(forward.func_186678_a(0.68D + this.field_70146_Z.nextDouble() * 0.38D))
						.func_178787_e(side.func_186678_a(lateral)).func_72441_c(0.0D, vertical, 0.0D);
				Vector3d velocity = forward.func_186678_a(0.008D + this.field_70146_Z.nextDouble() * 0.014D)
						.func_178787_e(side.func_186678_a(lateral * -0.012D)).func_72441_c(0.0D, -vertical * 0.014D, 0.0D)
						.func_178788_d(motion.func_186678_a(0.10D));
				int color = this.field_70146_Z.nextFloat() < 0.62F ? CORE_SMOKE_COLOR : DARK_SMOKE_COLOR;
				float scale = 0.34F + this.field_70146_Z.nextFloat() * 0.44F;
				if (i < 2) {
					this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke(color, Math.max(0.06F, scale * presence),
									16 + this.field_70146_Z.nextInt(10), 0,
									-0.0005F + this.field_70146_Z.nextFloat() * 0.0015F), center.field_72450_a,
							center.field_72448_b, center.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
							velocity.field_72449_c);
				} else {
					this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke(color, Math.max(0.06F, scale * 0.78F * presence),
							12 + this.field_70146_Z.nextInt(8), 0, 0.0F), center.field_72450_a, center.field_72448_b,
							center.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
		}

		/**
		 * Skips hit offsets shorter than 0.2 (squared 0.04). Particles orbit the path from 0.58
		 * ahead of the centre to the hit point, and as age grows they shift towards the target; at
		 * full age t spans 0.2 to 0.85 and the orbit radius halves.
		 */
		private void emitHitWrap(Vector3d forward, float presence, float hitAge) {
			Vector3d hitOffset = getHitOffset();
			if (hitOffset.func_189985_c() < 0.04D)
				return;

			float ageProgress = MathHelper.func_76131_a(hitAge / 14.0F, 0.0F, 1.0F);
			Vector3d base = getParticleCenter();
			Vector3d start = base.func_178787_e(forward.func_186678_a(0.58D));
			Vector3d end = base.func_178787_e(hitOffset);
			Vector3d path = end.func_178788_d(start);
			Vector3d tangent = safeNormalize(path, forward);

			for (int i = 0; i < 4; i++) {
				double t = MathHelper.func_76131_a((float) (this.field_70146_Z.nextDouble() * (1.0D - ageProgress * 0.35D)
						+ ageProgress * 0.20D), 0.0F, 1.0F);
				double orbit = this.field_70146_Z.nextDouble() * Math.PI * 2.0D + this.field_70173_aa * 0.28D;
				Vector3d side = new Vector3d(-tangent.field_72449_c, 0.0D, tangent.field_72450_a);
				// A vertical tangent has no horizontal perpendicular, so +X is used instead to
				// keep the orbit plane defined.
				if (side.func_189985_c() < 1.0E-5D)
					side = new Vector3d(1.0D, 0.0D, 0.0D);
				else
					side = side.func_72432_b();
				Vector3d up = safeNormalize(side.func_72431_c(tangent), new Vector3d(0.0D, 1.0D, 0.0D));

				double radius = (0.10D + this.field_70146_Z.nextDouble() * 0.22D) * (1.0D - ageProgress * 0.5D);
				Vector3d position = start.func_178787_e(path.func_186678_a(t)).func_178787_e(side.func_186678_a(Math.cos(orbit) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(orbit) * radius));
				// The second term pulls each particle towards the hit point at 1.5% of its
				// distance per tick.
				Vector3d velocity = tangent.func_186678_a(0.05D + this.field_70146_Z.nextDouble() * 0.06D)
						.func_178787_e(position.func_178788_d(end).func_186678_a(-0.015D));

				int color = this.field_70146_Z.nextFloat() < 0.48F ? CORE_SMOKE_COLOR : DARK_SMOKE_COLOR;
				float scale = Math.max(0.06F, (0.20F + this.field_70146_Z.nextFloat() * 0.20F) * presence);
				this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke(color, scale, 10 + this.field_70146_Z.nextInt(8),
						0, 0.0F), position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}

		/**
		 * Spawns 5 to 8 pale shreds on random directions; their spawn radius and outward speed
		 * both grow as the 12-tick window passes, with a small extra upward velocity.
		 */
		private void emitWindShred(float presence, float dispersalAge) {
			float progress = MathHelper.func_76131_a(dispersalAge / 12.0F, 0.0F, 1.0F);
			int count = 5 + this.field_70146_Z.nextInt(4);
			Vector3d base = getParticleCenter();
			for (int i = 0; i < count; i++) {
				Vector3d direction = randomUnitVector();
				double radius = 0.28D + this.field_70146_Z.nextDouble() * (0.85D + progress * 0.90D);
				Vector3d position = base.func_178787_e(direction.func_186678_a(radius));
				Vector3d velocity = direction.func_186678_a(0.06D + this.field_70146_Z.nextDouble() * 0.12D + progress * 0.06D);
				float scale = Math.max(0.06F, (0.20F + this.field_70146_Z.nextFloat() * 0.34F) * presence);
				this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke(PALE_SHRED_COLOR, scale,
						10 + this.field_70146_Z.nextInt(10), 0, 0.0F), position.field_72450_a,
						position.field_72448_b, position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b + 0.01D,
						velocity.field_72449_c);
			}
		}

		/**
		 * Drops the vertical part; a forward that points almost straight up or down falls back to
		 * +Z.
		 */
		private Vector3d horizontalForward() {
			Vector3d forward = getSmokeForward();
			Vector3d flat = new Vector3d(forward.field_72450_a, 0.0D, forward.field_72449_c);
			return flat.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : flat.func_72432_b();
		}

		/**
		 * A uniform height in [-1, 1] combined with a uniform angle gives points spread evenly
		 * over the unit sphere.
		 */
		private Vector3d randomUnitVector() {
			double theta = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
			double y = this.field_70146_Z.nextDouble() * 2.0D - 1.0D;
			double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
			return new Vector3d(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
		}
	}

	/**
	 * The only helper that throws IllegalArgumentException; the others throw
	 * IllegalStateException.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * Strict counterpart of readOptionalSavedOwnerUuid that throws when the Owner key is absent.
	 */
	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * The presence check accepts any numeric tag type, after which the value is read as an int.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Beyond presence, NaN and infinite values are rejected.
	 */
	static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE))
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		return compound.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		return compound.func_74779_i(key);
	}

	/**
	 * Reads prefix plus X, Y and Z, so "Forward" reads ForwardX, ForwardY and ForwardZ as written
	 * by the save method.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(readRequiredSavedFloat(compound, prefix + "X", source),
				readRequiredSavedFloat(compound, prefix + "Y", source), readRequiredSavedFloat(compound, prefix + "Z", source)),
				source + " vector " + prefix);
	}

	static int requireOwnerEntityId(int ownerId, String source) {
		if (ownerId < 0)
			throw new IllegalStateException(source + " has invalid owner entity id " + ownerId + ".");
		return ownerId;
	}

	/**
	 * -1 is allowed as the no-target value used by FIST_TARGET_ID.
	 */
	static int requireOptionalEntityId(int entityId, String source) {
		if (entityId < -1)
			throw new IllegalStateException(source + " has invalid entity id " + entityId + ".");
		return entityId;
	}

	static int requireModeSlot(int slot, String source) {
		if (slot != NPC_COMBAT_SLOT && !ShinobiBuildSystem.isModeSlot(slot))
			throw new IllegalStateException(source + " has invalid mode slot " + slot + ".");
		return slot;
	}

	static int requireSmokeState(int state, String source) {
		if (state < STATE_ACTIVE || state > STATE_DISSOLVE)
			throw new IllegalStateException(source + " has invalid Smoke Form state " + state + ".");
		return state;
	}

	/**
	 * The ceiling is the duration ModeMasterySystem returns for 5, plus the 14 dissolve ticks.
	 */
	static int requireSmokeActiveTicks(int ticks, String source) {
		int maxTicks = ModeMasterySystem.getSmokeFormDurationTicks(5) + SMOKE_FORM_DISSOLVE_TICKS;
		if (ticks < 0 || ticks > maxTicks)
			throw new IllegalStateException(source + " has invalid active tick count " + ticks + ".");
		return ticks;
	}

	static int requireArmedTicks(int ticks, String source) {
		if (ticks < 0 || ticks > SMOKE_FIST_ARM_TICKS)
			throw new IllegalStateException(source + " has invalid armed tick count " + ticks + ".");
		return ticks;
	}

	static int requireLockTicks(int ticks, String source) {
		if (ticks < 0 || ticks > SMOKE_FIST_LOCK_TICKS)
			throw new IllegalStateException(source + " has invalid lock tick count " + ticks + ".");
		return ticks;
	}

	/**
	 * -1 is the not-dissolving value set in func_70088_a.
	 */
	static int requireDissolveTick(int tick, String source) {
		if (tick < -1)
			throw new IllegalStateException(source + " has invalid dissolve tick " + tick + ".");
		return tick;
	}

	/**
	 * -1000 matches the default of the hit, fist-hit and dispersal markers, so a never-stamped
	 * marker loads back unchanged.
	 */
	static int requireTickMarker(int tick, String source) {
		if (tick < -1000)
			throw new IllegalStateException(source + " has invalid tick marker " + tick + ".");
		return tick;
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector data.");
		return vector;
	}

	/**
	 * Rejects vectors whose squared length is below 1.0E-6 and returns the normalized vector.
	 */
	static Vector3d requireDirectionVector(Vector3d vector, String source) {
		Vector3d finite = requireFiniteVector(vector, source);
		if (finite.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException(source + " is missing a direction vector.");
		return finite.func_72432_b();
	}

	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		// An entity found by id only counts as the owner when its UUID matches.
		if (ownerUuid == null)
			return null;

		// On a server world the UUID lookup is tried first, so a stale cached id is used only when
		// that lookup finds nothing.
		if (world instanceof net.minecraft.world.server.ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner(
					(net.minecraft.world.server.ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		// A null world or negative id gives no entity, and the UUID comparison then fails.
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * Places the centre at the owner position raised by 0.52 times func_213302_cg; a null owner
	 * gives the origin.
	 */
	static Vector3d getSmokeCenter(LivingEntity owner) {
		if (owner == null)
			return Vector3d.field_186680_a;
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.52F, 0.0D);
	}

	/**
	 * Rejects null, dead and self first, then collision-rule skips and targets for which
	 * owner.func_184191_r returns true; the village PvP check runs only after those pass, and
	 * players for which func_175149_v returns true are rejected last.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target))
			return false;
		if (owner != null && owner.func_184191_r(target))
			return false;
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
			return false;
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * The fallback is normalized too, and a null fallback gives +Z.
	 */
	static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D)
			return fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		return value.func_72432_b();
	}

	/**
	 * Computes 3t² - 2t³ on the clamped input; for example 0.25 gives 0.0625 * 2.5 = 0.15625.
	 */
	public static float smoothstep(float t) {
		float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}
}
