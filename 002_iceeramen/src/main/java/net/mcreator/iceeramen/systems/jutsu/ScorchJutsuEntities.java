/*
 * Registers and runs four jutsu entities that do not collide or get pushed: a controller that
 * follows its owner and keeps up to three orbs, orbs that circle the owner and latch onto targets
 * to burn them, a charged blast that takes in all three orbs and is fired as a falling projectile
 * that explodes over a wide area, and short-lived impact visuals. The controller holds each orb
 * link as orb UUID plus last known entity id, and keeps a map of which orb has claimed which
 * target. Orbs and the blast look up their owner and controller again on every use, first by
 * synced id, then by UUID on a server, then through ScorchJutsuEntityRegistry. The server tick
 * drives state changes and damage, while the client tick only predicts smooth visual positions
 * that renderers apply as an offset. Spawn data and saved data are read strictly and throw on any
 * missing or out-of-range field.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ScorchJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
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
public class ScorchJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Slot 0 is accepted next to the slots ShinobiBuildSystem.isNormalSlot allows, in both slot
	 * checks near the end of the class; clearFocusedAttack only sends its animation stop for slots
	 * above 0, so slot 0 gets none.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * Bounds orb indices to 0..2 and the saved link count to 0..3; focused attacks and the Great
	 * Blast both need exactly this many available orbs.
	 */
	public static final int MAX_ORBS = 3;

	public static final int EXTREMELY_STEAMING_MURDER_COOLDOWN_TICKS = 80;
	public static final double EXTREMELY_STEAMING_MURDER_ORB_COST = 55.0D;
	public static final double EXTREMELY_STEAMING_MURDER_ATTACK_RANGE = 8.0D;
	/**
	 * With the 2-tick pulse interval an orb averages one damage per tick; for example, with a cap
	 * of 40 it needs 20 landed pulses, about 40 latched ticks, before it is used up.
	 */
	public static final float EXTREMELY_STEAMING_MURDER_DAMAGE_PER_TICK = 2.0F;
	public static final int EXTREMELY_STEAMING_MURDER_DAMAGE_INTERVAL_TICKS = 2;

	public static final float EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE = 40.0F;
	public static final float EXTREMELY_STEAMING_MURDER_MAX_UPGRADED_ORB_DAMAGE = 47.0F;

	public static final double GREAT_STEAMING_BLAST_START_COST = 120.0D;
	/**
	 * Server ticks of combining before launch; it is also the divisor for getCombineProgress and
	 * the base for the countdown sent to the owner.
	 */
	public static final int GREAT_STEAMING_BLAST_COMBINE_TICKS = 40;
	/**
	 * Used only as a quarter in isCriticalGlowPhase, which gives the last 10 ticks of combining.
	 */
	public static final int GREAT_STEAMING_BLAST_COUNTDOWN_TICKS = 40;
	public static final int GREAT_STEAMING_BLAST_COOLDOWN_TICKS = 800;
	public static final float GREAT_STEAMING_BLAST_IMPACT_DAMAGE = 62.0F;
	public static final double GREAT_STEAMING_BLAST_RADIUS = 64.0D;
	/**
	 * Launch speed in blocks per tick; each flight tick the horizontal motion is scaled by 0.997
	 * and the gravity value below is taken from the vertical motion, and after the max-ticks value
	 * the blast ignites wherever it is.
	 */
	public static final double GREAT_STEAMING_BLAST_PROJECTILE_SPEED = 2.475D;
	public static final double GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY = 0.012D;
	public static final int GREAT_STEAMING_BLAST_PROJECTILE_MAX_TICKS = 60;

	/**
	 * Selects the impact visual: HIT lives 18 ticks, EXPLOSION 48 ticks, in ScorchImpactVfxEntity.
	 */
	public static final int IMPACT_VFX_HIT = 0;
	public static final int IMPACT_VFX_EXPLOSION = 1;

	/**
	 * Ticks a rifted orb may seek before it dissipates.
	 */
	public static final int SCORCH_ORB_KAMUI_RIFT_FLIGHT_TICKS = 40;
	/**
	 * Clamp range for a rifted orb's speed; the upper bound is also the highest catch-up step used
	 * by moveToward and moveClientVisualToward.
	 */
	private static final double SCORCH_ORB_KAMUI_RIFT_MIN_SPEED = 0.6D;
	private static final double SCORCH_ORB_KAMUI_RIFT_MAX_SPEED = 1.85D;
	/**
	 * Ticks an entity freezes its server tick after KamuiRift.hasRifted reports it, before it
	 * moves again.
	 */
	private static final int KAMUI_RIFT_HOLD_TICKS = 3;

	/**
	 * Squared distance of 32 blocks; a server position jump larger than this resets client
	 * prediction instead of smoothing across it.
	 */
	private static final double CLIENT_TELEPORT_DISTANCE_SQ = 32.0D * 32.0D;
	private static final float MAX_IMPACT_VFX_RADIUS = 64.0F;
	/**
	 * Numeric NBT tag types for the type-checked key test: 1 is byte, 8 is string, and 99 matches
	 * any numeric tag.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Maximum length for the requirement id string in spawn packets, used for both writing and
	 * reading.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	/**
	 * Each entity type gets a client factory, a 96-block tracking range and its own update
	 * interval; only the Great Blast asks for velocity updates, which its client flight prediction
	 * integrates.
	 */
	public static final EntityType<ScorchOrbControllerEntity> SCORCH_ORB_CONTROLLER = (EntityType<ScorchOrbControllerEntity>) (Object) EntityType.Builder
			.<ScorchOrbControllerEntity>func_220322_a(ScorchOrbControllerEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(ScorchOrbControllerEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("scorch_orb_controller")
			.setRegistryName("scorch_orb_controller");

	public static final EntityType<ScorchOrbEntity> SCORCH_ORB = (EntityType<ScorchOrbEntity>) (Object) EntityType.Builder
			.<ScorchOrbEntity>func_220322_a(ScorchOrbEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(ScorchOrbEntity::new).func_220321_a(1f, 1f)
			.func_206830_a("scorch_orb").setRegistryName("scorch_orb");

	public static final EntityType<GreatSteamingBlastEntity> GREAT_STEAMING_BLAST = (EntityType<GreatSteamingBlastEntity>) (Object) EntityType.Builder
			.<GreatSteamingBlastEntity>func_220322_a(GreatSteamingBlastEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(GreatSteamingBlastEntity::new).func_220321_a(2.2f, 2.2f).func_206830_a("great_steaming_blast")
			.setRegistryName("great_steaming_blast");

	public static final EntityType<ScorchImpactVfxEntity> SCORCH_IMPACT_VFX = (EntityType<ScorchImpactVfxEntity>) (Object) EntityType.Builder
			.<ScorchImpactVfxEntity>func_220322_a(ScorchImpactVfxEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(ScorchImpactVfxEntity::new).func_220321_a(2f, 2f).func_206830_a("scorch_impact_vfx")
			.setRegistryName("scorch_impact_vfx");

	/**
	 * Renderer registration runs only on the client distribution, so a dedicated server never
	 * touches ScorchJutsuEntityRenderer.
	 */
	public ScorchJutsuEntities(IceeramenModElements instance) {
		super(instance, 2112);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ScorchJutsuEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new ScorchJutsuEntityRenderer.ModelRegisterHandler());
	}

	/**
	 * These three helpers pass the tier straight to KekkeiJutsuCombatProfiles; the tiers that
	 * reach them are checked to 0..3 by requireKekkeiTier.
	 */
	public static double extremelySteamingMurderRange(int tier) {
		return KekkeiJutsuCombatProfiles.extremelySteamingMurderRange(tier);
	}

	public static int extremelySteamingMurderDurationTicks(int tier) {
		return KekkeiJutsuCombatProfiles.extremelySteamingMurderDurationTicks(tier);
	}

	public static float extremelySteamingMurderDamageCap(int tier) {
		return KekkeiJutsuCombatProfiles.extremelySteamingMurderDamageCap(tier);
	}

	/**
	 * Registers the four types as suppliers, so the static builders are read when the element list
	 * is processed.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> SCORCH_ORB_CONTROLLER);
		elements.entities.add(() -> SCORCH_ORB);
		elements.entities.add(() -> GREAT_STEAMING_BLAST);
		elements.entities.add(() -> SCORCH_IMPACT_VFX);
	}

	/**
	 * Returns null for a null owner or a client-side owner; otherwise looks the controller up by
	 * the owner's world and UUID.
	 */
	public static ScorchOrbControllerEntity findTrackedScorchController(LivingEntity owner) {
		return isServerOwner(owner)
				? ScorchJutsuEntityRegistry.findController(owner.field_70170_p, owner.func_110124_au())
				: null;
	}

	/**
	 * UUID-only lookup that does not check which world the owner is in.
	 */
	public static ScorchOrbControllerEntity findTrackedScorchController(UUID ownerId) {
		return ScorchJutsuEntityRegistry.findController(ownerId);
	}

	public static GreatSteamingBlastEntity findTrackedGreatSteamingBlast(LivingEntity owner) {
		return isServerOwner(owner)
				? ScorchJutsuEntityRegistry.findGreatBlast(owner.field_70170_p, owner.func_110124_au())
				: null;
	}

	public static GreatSteamingBlastEntity findTrackedGreatSteamingBlast(UUID ownerId) {
		return ScorchJutsuEntityRegistry.findGreatBlast(ownerId);
	}

	/**
	 * Registers the controller only when it belongs to this server-side owner, is in the same
	 * world, is alive and its owner UUID matches; any false result, including one from the
	 * registry, makes the callers remove the controller with its orbs.
	 */
	private static boolean trackScorchController(LivingEntity owner, ScorchOrbControllerEntity controller) {
		if (!isServerOwner(owner) || controller == null || controller.field_70170_p != owner.field_70170_p
				|| !controller.func_70089_S() || controller.field_70128_L
				|| !owner.func_110124_au().equals(controller.getJutsuOwnerUuid())) {
			return false;
		}
		return ScorchJutsuEntityRegistry.registerController(controller);
	}

	private static boolean trackGreatSteamingBlast(LivingEntity owner, GreatSteamingBlastEntity great) {
		if (!isServerOwner(owner) || great == null || great.field_70170_p != owner.field_70170_p
				|| !great.func_70089_S() || great.field_70128_L
				|| !owner.func_110124_au().equals(great.getJutsuOwnerUuid())) {
			return false;
		}
		return ScorchJutsuEntityRegistry.registerGreatBlast(great);
	}

	/**
	 * Called from onRemovedFromWorld on both sides, so the registry drops the entry however the
	 * controller leaves the world.
	 */
	private static void untrackScorchController(ScorchOrbControllerEntity controller) {
		ScorchJutsuEntityRegistry.unregisterController(controller);
	}

	private static void untrackGreatSteamingBlast(GreatSteamingBlastEntity great) {
		ScorchJutsuEntityRegistry.unregisterGreatBlast(great);
	}

	/**
	 * Both tests are needed: the world must be a ServerWorld and not flagged as remote.
	 */
	private static boolean isServerOwner(LivingEntity owner) {
		return owner != null && owner.field_70170_p instanceof ServerWorld && !owner.field_70170_p.field_72995_K;
	}

	/**
	 * Server-side owner of up to three orbs, which holds their links, target claims and the busy
	 * flag set while a Great Blast combines them.
	 */
	public static class ScorchOrbControllerEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ScorchOrbControllerEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * After a load, each saved orb link is given this many ticks to resolve; while any is
		 * pending, no orbs can be added and the controller will not remove itself.
		 */
		private static final int ORB_LINK_RESOLVE_GRACE_TICKS = 100;

		/**
		 * ownerId is the last known entity id and ownerUuid the lasting identity; -1 and null mean
		 * unset.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int upgradeTier;
		private boolean greatBlastBusy;
		private boolean focusedAttack;
		/**
		 * Slot that started the current focused attack, used to send the animation stop; -1 when
		 * no focused attack runs.
		 */
		private int focusedSlot = -1;

		/**
		 * Orb UUID to last known entity id, at most MAX_ORBS entries; insertion order keeps save
		 * order and getLiveOrbs order stable. Saved links come back with id -1.
		 */
		private final Map<UUID, Integer> orbLinks = new LinkedHashMap<>();
		/**
		 * Direct references to newly linked orbs. An orb is linked inside its configure call
		 * before it is added to the world, so lookup by id cannot find it yet and this reference
		 * covers that gap.
		 */
		private final Map<UUID, ScorchOrbEntity> pendingOrbReferences = new HashMap<>();
		/**
		 * Orb UUID to the last entity age at which an unresolved link is still kept; a link with
		 * no entry here is dropped the first time it fails to resolve.
		 */
		private final Map<UUID, Integer> unresolvedOrbLinkDeadlines = new HashMap<>();
		/**
		 * Orb UUID to claimed target UUID; keeps two non-focused orbs of this controller from
		 * attacking the same target.
		 */
		private final Map<UUID, UUID> targetClaims = new HashMap<>();

		public ScorchOrbControllerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCH_ORB_CONTROLLER, world);
		}

		public ScorchOrbControllerEntity(EntityType<? extends ScorchOrbControllerEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Must be called before spawning; it throws for a null owner, wipes all link state, takes
		 * the upgrade tier once from KekkeiJutsuUpgradeService (it is not refreshed later) and
		 * places the controller at 55% of the owner's height.
		 */
		public void configure(LivingEntity owner) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Scorch Orb controller configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.upgradeTier = KekkeiJutsuUpgradeService.getEffectiveTier(requiredOwner, "scorch_extremely_steaming_murder");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.orbLinks.clear();
			this.pendingOrbReferences.clear();
			this.unresolvedOrbLinkDeadlines.clear();
			this.targetClaims.clear();
			func_70107_b(requiredOwner.func_226277_ct_(), requiredOwner.func_226278_cu_() + requiredOwner.func_213302_cg() * 0.55D,
					requiredOwner.func_226281_cx_());
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
		}

		/**
		 * Cancelled ticks stop before anything else; the client only runs the base tick. On the
		 * server it removes itself and its orbs when the owner is gone or the registry rejects it,
		 * then follows the owner.
		 */
		@Override
		public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
			super.func_70071_h_();
			this.field_70145_X = true;
			func_189654_d(true);
			if (this.field_70170_p.field_72995_K) {
				return;
			}

			// getOwnerLiving also refreshes the synced owner id.
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				removeWithOrbs();
				return;
			}

			if (!trackScorchController(owner, this)) {
				removeWithOrbs();
				return;
			}

			// Same anchor height as configure, so the controller moves with the owner every tick.
			func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.55D, owner.func_226281_cx_());

			List<ScorchOrbEntity> liveOrbs = getLiveOrbs();
			// When the last focused orb has returned or died, the focus flags are cleared without
			// an animation stop message.
			if (this.focusedAttack && !hasFocusedAttackOrbs(liveOrbs)) {
				clearFocusedAttack(owner, false);
			}
			// The age test keeps a just-spawned controller from removing itself in its first ten
			// ticks; pending relinks and a combining blast also keep it alive.
			if (liveOrbs.isEmpty() && this.unresolvedOrbLinkDeadlines.isEmpty() && !this.greatBlastBusy && this.field_70173_aa > 10) {
				ScorchJutsuCastHelper.clearController(owner, this);
				func_70106_y();
			}
		}
		}

		/**
		 * Refuses while a blast is combining, while saved links are still being resolved, or when
		 * three orbs are live; the new orb takes the lowest free index, so with live orbs at 0 and
		 * 2 it gets 1.
		 */
		public boolean addOrb(LivingEntity owner, int slot, String requirementId) {
			List<ScorchOrbEntity> liveOrbs = getLiveOrbs();
			return owner != null && !this.greatBlastBusy && this.unresolvedOrbLinkDeadlines.isEmpty()
					&& liveOrbs.size() < MAX_ORBS && addOrb(owner, slot, requirementId,
							findNextOrbIndex(liveOrbs)) != null;
		}

		/**
		 * Returns the spawned orb or null. The index is checked against live orbs again because
		 * the summon path passes indices directly; if the world refuses the orb, its link made in
		 * configure is undone first.
		 */
		private ScorchOrbEntity addOrb(LivingEntity owner, int slot, String requirementId,
				int orbIndex) {
			if (owner == null || this.greatBlastBusy || orbIndex < 0 || orbIndex >= MAX_ORBS) return null;
			for (ScorchOrbEntity liveOrb : getLiveOrbs()) {
				if (liveOrb.getOrbIndex() == orbIndex) return null;
			}
			ScorchOrbEntity orb = new ScorchOrbEntity(SCORCH_ORB, this.field_70170_p);
			if (!orb.configure(owner, this, orbIndex, slot, requirementId)) {
				orb.func_70106_y();
				return null;
			}
			// Removal comes after unlinking, so the controller keeps no link to an orb that never
			// entered the world.
			if (!this.field_70170_p.func_217376_c(orb)) {
				unlinkOrb(orb);
				orb.func_70106_y();
				return null;
			}
			playEffectSound(this.field_70170_p, orb, owner.func_226277_ct_(), owner.func_226278_cu_(),
					owner.func_226281_cx_(), SoundEvents.field_187616_bj,
					0.45F, 1.25F);
			return orb;
		}

		/**
		 * Fills every free index up to three orbs and succeeds only if all three are then
		 * available. It fails at once on pending relinks or when live orbs report an out-of-range
		 * or repeated index.
		 */
		public boolean summonFullOrbSet(LivingEntity owner, int slot, String requirementId) {
			if (owner == null || this.greatBlastBusy) return false;
			List<ScorchOrbEntity> liveAtStart = getLiveOrbs();
			if (!this.unresolvedOrbLinkDeadlines.isEmpty()) return false;
			boolean[] occupiedIndices = new boolean[MAX_ORBS];
			for (ScorchOrbEntity orb : liveAtStart) {
				int orbIndex = orb.getOrbIndex();
				// Example: live orbs reporting indices 1 and 1 fail here before anything is
				// spawned.
				if (orbIndex < 0 || orbIndex >= MAX_ORBS || occupiedIndices[orbIndex]) return false;
				occupiedIndices[orbIndex] = true;
			}
			List<ScorchOrbEntity> createdOrbs = new java.util.ArrayList<>(MAX_ORBS - liveAtStart.size());
			// The callback spawns the orb for each missing index the allocator gives it and
			// reports whether that worked; created orbs are kept for rollback.
			boolean filled = ScorchOrbSetAllocator.fillMissing(occupiedIndices, orbIndex -> {
				ScorchOrbEntity orb = addOrb(owner, slot, requirementId, orbIndex);
				if (orb == null) return false;
				createdOrbs.add(orb);
				return true;
			});
			// Available, not just live, is required: an orb in a state other than orbit, attack or
			// return makes the set fail.
			if (filled && getAvailableOrbCount() == MAX_ORBS) return true;
			rollbackOrbAdditions(createdOrbs);
			// On failure only orbs made by this call are undone, so an orb at index 1 that was
			// already there survives a failed fill of 0 and 2; a controller that started with no
			// orbs is removed entirely.
			if (liveAtStart.isEmpty()) removeWithOrbs();
			return false;
		}

		private void rollbackOrbAdditions(List<ScorchOrbEntity> createdOrbs) {
			for (ScorchOrbEntity orb : createdOrbs) {
				unlinkOrb(orb);
				orb.func_70106_y();
			}
		}

		/**
		 * Returns the lowest index no live orb uses. Callers check that fewer than three orbs are
		 * live first, so the exception means the live list held a repeated index.
		 */
		private int findNextOrbIndex(List<ScorchOrbEntity> liveOrbs) {
			for (int candidate = 0; candidate < MAX_ORBS; candidate++) {
				boolean used = false;
				for (ScorchOrbEntity orb : liveOrbs) {
					if (orb.getOrbIndex() == candidate) {
						used = true;
						break;
					}
				}
				if (!used) return candidate;
			}
			throw new IllegalStateException("Scorch Orb controller cannot allocate more than " + MAX_ORBS + " orb indices.");
		}

		public boolean hasThreeAvailableOrbs() {
			return !this.greatBlastBusy && getAvailableOrbs().size() == MAX_ORBS;
		}

		public int getAvailableOrbCount() {
			return getAvailableOrbs().size();
		}

		/**
		 * Throws when the stored tier is outside 0..3; range, duration and damage cap all come
		 * from this value.
		 */
		public int getUpgradeTier() {
			return requireKekkeiTier(this.upgradeTier, "Scorch Orb controller upgrade tier");
		}

		private double getAttackRange() {
			return extremelySteamingMurderRange(getUpgradeTier());
		}

		/**
		 * Picks a target for a latched attack only when all three orbs are available. The owner's
		 * func_110144_aD target is tried first, then func_70643_av, and each must pass the same
		 * checks as a scanned target.
		 */
		public LivingEntity findLatchedAttackTarget(LivingEntity owner) {
			if (owner == null || this.greatBlastBusy || getAvailableOrbs().size() < MAX_ORBS) return null;
			LivingEntity lastAttacked = owner.func_110144_aD();
			if (isEligibleLatchedTarget(owner, lastAttacked)) return lastAttacked;
			LivingEntity revengeTarget = owner.func_70643_av();
			if (isEligibleLatchedTarget(owner, revengeTarget)) return revengeTarget;
			// The search box is the owner's bounding box grown by the range on every side; its
			// corners reach past the range, so isWithinAttackRange trims candidates to a sphere
			// around the owner.
			double attackRange = getAttackRange();
			AxisAlignedBB area = owner.func_174813_aQ().func_186662_g(attackRange);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					(target) -> isValidTarget(owner, target));
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			for (LivingEntity target : targets) {
				if (isDeepForestSuppressedTarget(target, owner)) continue;
				if (!isWithinAttackRange(owner, target)) continue;
				double distance = MultipartCombatTargets.targetDistanceSquared(target, owner.func_213303_ch());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = target;
				}
			}
			return best;
		}

		/**
		 * Also requires the same world, since both candidates come straight from the owner rather
		 * than from a world query.
		 */
		private boolean isEligibleLatchedTarget(LivingEntity owner, LivingEntity target) {
			return owner != null && target != null && target.field_70170_p == owner.field_70170_p
					&& isValidTarget(owner, target) && !isDeepForestSuppressedTarget(target, owner)
					&& isWithinAttackRange(owner, target);
		}

		/**
		 * Sends all three available orbs at the target. Each orb sets its focus flag before
		 * choosing the target, so no target claims are made and all three can latch onto the same
		 * entity.
		 */
		public boolean triggerFocusedAttack(LivingEntity owner, LivingEntity target, int slot) {
			List<ScorchOrbEntity> orbs = getAvailableOrbs();
			if (owner == null || target == null || orbs.size() < MAX_ORBS || this.greatBlastBusy
					|| !isWithinAttackRange(owner, target)) return false;
			for (ScorchOrbEntity orb : orbs) {
				orb.beginFocusedAttack(target);
			}
			// The flag and slot are set only after every orb has been sent, so a refusal above
			// leaves no focus state behind.
			this.focusedAttack = true;
			this.focusedSlot = requireNormalCombatSlot(slot, "Scorch Orb latched attack");
			playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D,
					owner.func_226281_cx_(), SoundEvents.field_187606_E,
					0.65F, 1.05F);
			return true;
		}

		/**
		 * Compares squared distances from the owner's position; for a range of 8 a target counts
		 * as in range up to a squared distance of 64.
		 */
		private boolean isWithinAttackRange(LivingEntity owner, LivingEntity target) {
			if (owner == null || target == null || target.field_70170_p != owner.field_70170_p) return false;
			double attackRange = getAttackRange();
			return MultipartCombatTargets.targetDistanceSquared(target, owner.func_213303_ch())
					<= attackRange * attackRange;
		}

		/**
		 * Returns false when no focused attack runs; otherwise stops every orb and sends the
		 * animation stop for the stored slot.
		 */
		public boolean stopFocusedAttack(LivingEntity owner) {
			if (!this.focusedAttack) {
				return false;
			}
			clearFocusedAttack(owner, true);
			return true;
		}

		public boolean isFocusedAttackActive() {
			return this.focusedAttack;
		}

		/**
		 * Throws for a null blast and returns false unless exactly three orbs are available. It
		 * ends any focused attack, sets busy (which blocks adding orbs, summoning and latching)
		 * and gives each orb a combine index.
		 */
		public boolean beginGreatBlast(GreatSteamingBlastEntity great) {
			GreatSteamingBlastEntity requiredGreat = requireGreatBlast(great, "Scorch Orb controller Great Blast start");
			List<ScorchOrbEntity> orbs = getAvailableOrbs();
			if (orbs.size() != MAX_ORBS) return false;
			clearFocusedAttack(getOwnerLiving(), true);
			this.greatBlastBusy = true;
			// beginCombining overwrites each orb's synced index with its position in this list, so
			// the orbit indices may be reassigned.
			for (int i = 0; i < orbs.size(); i++) {
				orbs.get(i).beginCombining(requiredGreat, i);
			}
			LivingEntity owner = getOwnerLiving();
			if (owner != null) {
				playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D,
						owner.func_226281_cx_(), SoundEvents.field_187643_bs,
						0.75F, 0.75F);
			}
			return true;
		}

		/**
		 * Only orbs combining into the blast with this entity id are consumed; consume removes
		 * each orb, and removal unlinks it.
		 */
		public void consumeCombiningOrbs(int greatId) {
			for (ScorchOrbEntity orb : getLiveOrbs()) {
				if (orb.getState() == ScorchOrbEntity.STATE_COMBINING && orb.getGreatEntityId() == greatId) {
					orb.consume();
				}
			}
		}

		/**
		 * returnToOwnerFromCombining does nothing to orbs that are not combining.
		 */
		public void returnCombiningOrbs() {
			for (ScorchOrbEntity orb : getLiveOrbs()) {
				orb.returnToOwnerFromCombining();
			}
		}

		/**
		 * The blast calls this before it returns or removes the orbs, so a later summon is not
		 * blocked.
		 */
		public void clearBusy() {
			this.greatBlastBusy = false;
		}

		private boolean hasFocusedAttackOrbs(List<ScorchOrbEntity> liveOrbs) {
			for (ScorchOrbEntity orb : liveOrbs) {
				if (orb.isFocusedAttack()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Stops every live orb's focused attack; the slot animation message is sent only when
		 * asked, only for a server player owner and only for a slot above 0.
		 */
		private void clearFocusedAttack(LivingEntity owner, boolean sendAnimationStop) {
			for (ScorchOrbEntity orb : getLiveOrbs()) {
				orb.stopFocusedAttack();
			}
			if (sendAnimationStop && owner instanceof ServerPlayerEntity && this.focusedSlot > 0) {
				IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.focusedSlot, 2);
			}
			this.focusedAttack = false;
			this.focusedSlot = -1;
		}

		/**
		 * Removes each live orb first, while its link still resolves. getLiveOrbs returns a new
		 * list, so each orb unlinking itself during removal does not disturb this loop.
		 */
		public void removeWithOrbs() {
			for (ScorchOrbEntity orb : getLiveOrbs()) {
				orb.func_70106_y();
			}
			// Cleared after the orbs, which drops links that did not resolve and so were not
			// removed above.
			this.orbLinks.clear();
			this.pendingOrbReferences.clear();
			this.unresolvedOrbLinkDeadlines.clear();
			this.targetClaims.clear();
			LivingEntity owner = getOwnerLiving();
			ScorchJutsuCastHelper.clearController(owner, this);
			func_70106_y();
		}

		public List<ScorchOrbEntity> getLiveOrbsForAreaControl() {
			return new java.util.ArrayList<>(getLiveOrbs());
		}

		/**
		 * Live orbs that are orbiting, attacking or returning and not rifted; combining and
		 * consumed orbs are left out.
		 */
		public List<ScorchOrbEntity> getAvailableOrbs() {
			List<ScorchOrbEntity> available = new java.util.ArrayList<>();
			for (ScorchOrbEntity orb : getLiveOrbs()) {
				if (orb.isAvailableForGreatBlast()) {
					available.add(orb);
				}
			}
			return available;
		}

		/**
		 * Checks the orb fully, allows at most three distinct links, and rejects an orb whose
		 * index another live orb already has. The orb tick calls this every 20 ticks to confirm
		 * its link, and a false result there removes the orb.
		 */
		private boolean linkOrb(ScorchOrbEntity orb) {
			if (!isValidLinkedOrb(orb, orb == null ? null : orb.func_110124_au())) return false;
			UUID orbUuid = orb.func_110124_au();
			// Relinking an orb that is already linked does not count against the limit.
			if (!this.orbLinks.containsKey(orbUuid) && this.orbLinks.size() >= MAX_ORBS) return false;
			for (ScorchOrbEntity linkedOrb : getLiveOrbs()) {
				if (!orbUuid.equals(linkedOrb.func_110124_au())
						&& linkedOrb.getOrbIndex() == orb.getOrbIndex()) return false;
			}
			this.orbLinks.put(orbUuid, orb.func_145782_y());
			// Keeping the direct reference lets getLiveOrbs find the orb before the world indexes
			// it.
			this.pendingOrbReferences.put(orbUuid, orb);
			this.unresolvedOrbLinkDeadlines.remove(orbUuid);
			orb.acceptControllerLink(this);
			// Restores the target claim for an orb that was attacking on its own when the link was
			// lost, for example after loading.
			if (!orb.isFocusedAttack() && orb.getState() == ScorchOrbEntity.STATE_ATTACK
					&& orb.getTargetUuid() != null) {
				claimTarget(orb, orb.getTargetUuid());
			}
			return true;
		}

		/**
		 * Drops every trace of the orb, including its target claim, so other orbs may take that
		 * target.
		 */
		private void unlinkOrb(ScorchOrbEntity orb) {
			if (orb == null) return;
			UUID orbUuid = orb.func_110124_au();
			this.orbLinks.remove(orbUuid);
			this.pendingOrbReferences.remove(orbUuid);
			this.unresolvedOrbLinkDeadlines.remove(orbUuid);
			this.targetClaims.remove(orbUuid);
		}

		/**
		 * Refuses only when another still-linked orb holds the same target; claims left by
		 * unlinked orbs do not block. A refused orb ends up with no target in setAttackTarget.
		 */
		private boolean claimTarget(ScorchOrbEntity orb, UUID targetUuid) {
			if (orb == null || targetUuid == null) return false;
			UUID orbUuid = orb.func_110124_au();
			for (Map.Entry<UUID, UUID> entry : this.targetClaims.entrySet()) {
				if (!orbUuid.equals(entry.getKey()) && targetUuid.equals(entry.getValue())
						&& this.orbLinks.containsKey(entry.getKey())) {
					return false;
				}
			}
			this.targetClaims.put(orbUuid, targetUuid);
			return true;
		}

		private void releaseTarget(ScorchOrbEntity orb) {
			if (orb == null) return;
			this.targetClaims.remove(orb.func_110124_au());
		}

		/**
		 * Same test as claimTarget without writing a claim.
		 */
		private boolean isTargetClaimedByOther(ScorchOrbEntity orb, UUID targetUuid) {
			if (orb == null || targetUuid == null) return false;
			UUID orbUuid = orb.func_110124_au();
			for (Map.Entry<UUID, UUID> entry : this.targetClaims.entrySet()) {
				if (!orbUuid.equals(entry.getKey()) && targetUuid.equals(entry.getValue())
						&& this.orbLinks.containsKey(entry.getKey())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Resolves every link and prunes the map as a side effect, which is why save and
		 * isWaitingForOrbRelink call it. Resolved orbs refresh their stored id and are told again
		 * which controller owns them.
		 */
		private List<ScorchOrbEntity> getLiveOrbs() {
			List<ScorchOrbEntity> live = new java.util.ArrayList<>(this.orbLinks.size());
			Iterator<Map.Entry<UUID, Integer>> iterator = this.orbLinks.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<UUID, Integer> entry = iterator.next();
				ScorchOrbEntity orb = resolveLinkedOrb(entry.getKey(), entry.getValue());
				if (orb == null) {
					Integer deadline = this.unresolvedOrbLinkDeadlines.get(entry.getKey());
					// Example: links loaded at age 0 get deadline 100 and are kept while
					// unresolved until age 100, then dropped at 101 with their claims.
					if (deadline != null && this.field_70173_aa <= deadline) continue;
					this.pendingOrbReferences.remove(entry.getKey());
					this.unresolvedOrbLinkDeadlines.remove(entry.getKey());
					this.targetClaims.remove(entry.getKey());
					iterator.remove();
				} else {
					// Entity ids can change while the UUID stays, so the stored id follows the
					// orb.
					entry.setValue(orb.func_145782_y());
					this.unresolvedOrbLinkDeadlines.remove(entry.getKey());
					orb.acceptControllerLink(this);
					live.add(orb);
				}
			}
			return live;
		}

		/**
		 * Tries the direct reference first; once the world returns that same object for its id,
		 * the reference is no longer needed and is dropped.
		 */
		private ScorchOrbEntity resolveLinkedOrb(UUID orbUuid, int orbEntityId) {
			if (orbUuid == null) return null;
			ScorchOrbEntity pendingOrb = this.pendingOrbReferences.get(orbUuid);
			if (isValidLinkedOrb(pendingOrb, orbUuid)) {
				Entity indexed = this.field_70170_p.func_73045_a(pendingOrb.func_145782_y());
				if (indexed == pendingOrb) {
					this.pendingOrbReferences.remove(orbUuid);
				}
				return pendingOrb;
			}
			this.pendingOrbReferences.remove(orbUuid);

			// Then the stored id, then, on a server, a UUID lookup when the id is missing or
			// points to a different entity.
			Entity entity = orbEntityId < 0 ? null : this.field_70170_p.func_73045_a(orbEntityId);
			if ((entity == null || !orbUuid.equals(entity.func_110124_au()))
					&& this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(orbUuid);
			}
			if (!(entity instanceof ScorchOrbEntity)) return null;
			ScorchOrbEntity orb = (ScorchOrbEntity) entity;
			return isValidLinkedOrb(orb, orbUuid) ? orb : null;
		}

		/**
		 * An orb counts as linked only if its UUID matches, it is in this world, alive and not
		 * flagged dead, it names this controller and this owner, and its index is 0..2.
		 */
		private boolean isValidLinkedOrb(ScorchOrbEntity orb, UUID expectedUuid) {
			return orb != null && expectedUuid != null && expectedUuid.equals(orb.func_110124_au())
					&& orb.field_70170_p == this.field_70170_p && orb.func_70089_S() && !orb.field_70128_L
					&& func_110124_au().equals(orb.getControllerUuid())
					&& this.ownerUuid != null && this.ownerUuid.equals(orb.getJutsuOwnerUuid())
					&& orb.getOrbIndex() >= 0 && orb.getOrbIndex() < MAX_ORBS;
		}

		/**
		 * Prunes first, so expired deadlines are no longer counted.
		 */
		public boolean isWaitingForOrbRelink() {
			getLiveOrbs();
			return !this.unresolvedOrbLinkDeadlines.isEmpty();
		}

		/**
		 * Keeps the stored and synced owner id current when the owner is found under a new entity
		 * id.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}

		@Override
		public Element getJutsuElement() {
			return Element.SCORCH;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Registers on the server when added to the world; when the owner cannot be found yet, the
		 * tick decides instead.
		 */
		@Override
		public void onAddedToWorld() {
			super.onAddedToWorld();
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = getOwnerLiving();
				if (owner != null && !trackScorchController(owner, this)) {
					removeWithOrbs();
				}
			}
		}

		@Override
		public void onRemovedFromWorld() {
			untrackScorchController(this);
			super.onRemovedFromWorld();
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData exactly: owner id, optional owner UUID, tier, busy
		 * flag.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.ownerId);
			writeOptionalOwnerUuid(buffer, this.ownerUuid);
			buffer.func_150787_b(getUpgradeTier());
			buffer.writeBoolean(this.greatBlastBusy);
		}

		/**
		 * Reads everything into locals and rejects trailing bytes before any field changes, so a
		 * malformed packet leaves the entity unchanged. Focus state is not sent and starts cleared
		 * on the client.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Scorch Orb controller spawn data owner id");
			UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
			int readUpgradeTier = requireKekkeiTier(buffer.func_150792_a(),
					"Scorch Orb controller spawn data upgrade tier");
			boolean readGreatBlastBusy = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorch Orb controller spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.upgradeTier = readUpgradeTier;
			this.greatBlastBusy = readGreatBlastBusy;
			this.focusedAttack = false;
			this.focusedSlot = -1;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		}

		/**
		 * OwnerId, GreatBlastBusy, FocusedAttack and FocusedSlot must be present and valid or this
		 * throws. A missing UpgradeTier reads as 0, but a non-numeric one throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
					"Scorch Orb controller saved data"), "Scorch Orb controller saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			// The check below this statement catches the non-numeric case that the conditional
			// lets fall through to 0.
			this.upgradeTier = compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)
					? requireKekkeiTier(compound.func_74762_e("UpgradeTier"),
							"Scorch Orb controller saved data upgrade tier")
					: 0;
			if (compound.func_74764_b("UpgradeTier") && !compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Scorch Orb controller saved data upgrade tier must be numeric.");
			}
			this.greatBlastBusy = readRequiredSavedBoolean(compound, "GreatBlastBusy",
					"Scorch Orb controller saved data");
			this.focusedAttack = readRequiredSavedBoolean(compound, "FocusedAttack",
					"Scorch Orb controller saved data");
			this.focusedSlot = requireOptionalCombatSlot(
					readRequiredSavedInt(compound, "FocusedSlot", "Scorch Orb controller saved data"),
					"Scorch Orb controller saved data focused slot");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			// Saved orbs come back as UUIDs only, with id -1 and a grace deadline, and getLiveOrbs
			// resolves them when they load.
			this.orbLinks.clear();
			this.pendingOrbReferences.clear();
			this.unresolvedOrbLinkDeadlines.clear();
			this.targetClaims.clear();
			int orbLinkCount = compound.func_150297_b("OrbLinkCount", TAG_ANY_NUMERIC)
					? requireOrbLinkCount(compound.func_74762_e("OrbLinkCount"),
							"Scorch Orb controller saved data")
					: 0;
			// A missing OrbLinkCount reads as 0; a count above 3 throws, and each OrbLink0..n-1
			// key must exist.
			for (int i = 0; i < orbLinkCount; i++) {
				String key = "OrbLink" + i;
				if (!compound.func_186855_b(key)) {
					throw new IllegalStateException("Scorch Orb controller saved data is missing " + key + ".");
				}
				UUID orbUuid = compound.func_186857_a(key);
				this.orbLinks.put(orbUuid, -1);
				this.unresolvedOrbLinkDeadlines.put(orbUuid, this.field_70173_aa + ORB_LINK_RESOLVE_GRACE_TICKS);
			}
		}

		/**
		 * Writes the fields readAdditional demands, so a saved controller loads again.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74757_a("GreatBlastBusy", this.greatBlastBusy);
			compound.func_74768_a("UpgradeTier", getUpgradeTier());
			compound.func_74757_a("FocusedAttack", this.focusedAttack);
			compound.func_74768_a("FocusedSlot", this.focusedSlot);
			// Pruning before writing means only live links and links still within their grace
			// period are saved.
			getLiveOrbs();
			compound.func_74768_a("OrbLinkCount", requireOrbLinkCount(this.orbLinks.size(),
					"Scorch Orb controller saved data"));
			int orbLinkIndex = 0;
			for (UUID orbUuid : this.orbLinks.keySet()) {
				compound.func_186854_a("OrbLink" + orbLinkIndex++, orbUuid);
			}
		}
	}

	public static class ScorchOrbEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity,
			KamuiRiftRelocatable {
		/**
		 * Orbit, attack and return cycle back to orbit; combining leads to consumed or back to
		 * return; any other state is removed by the tick.
		 */
		public static final int STATE_ORBIT = 0;
		public static final int STATE_ATTACK = 1;
		public static final int STATE_RETURN = 2;
		public static final int STATE_COMBINING = 3;
		public static final int STATE_CONSUMED = 4;

		/**
		 * These values are synced to clients for rendering and prediction; the owner, controller
		 * and target UUIDs stay in plain fields.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CONTROLLER_ID = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> INDEX = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> GREAT_ID = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> DAMAGE_DONE = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> UPGRADE_TIER = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Set once the orb has been relocated through a Kamui rift; it detaches the orb from its
		 * controller and changes what the attack and return states mean.
		 */
		private static final DataParameter<Boolean> KAMUI_RIFT = EntityDataManager.func_187226_a(ScorchOrbEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * targetUuid is the lasting identity of the target; the synced TARGET_ID is only a fast
		 * lookup.
		 */
		private UUID ownerUuid;
		private UUID controllerUuid;
		/**
		 * Cleared whenever the target is dropped, and on the client when a teleport resets
		 * prediction.
		 */
		private UUID targetUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Counts latched ticks; damage is dealt on every second one.
		 */
		private int contactTicks;
		private float currentTargetDamage;
		private boolean focusedAttack;
		/**
		 * Counts ticks of a focused or rift attack, limited only for tiers above 0.
		 */
		private int focusedAttackTicks;
		private int steamContactCooldown;
		/**
		 * Client-only offset that makes getVisualAge match the server's age given in spawn data.
		 */
		private int visualTickOffset;
		/**
		 * Counts down to the next controller link check; starting at 0 makes the first server tick
		 * check.
		 */
		private int controllerLinkCheckCooldown;
		/**
		 * Client prediction state: visual position this tick and last tick, last seen owner
		 * position, and last server position.
		 */
		private Vector3d clientVisualPos = Vector3d.field_186680_a;
		private Vector3d prevClientVisualPos = Vector3d.field_186680_a;
		private Vector3d clientOwnerFramePos = Vector3d.field_186680_a;
		private Vector3d clientLastAuthoritativePos = Vector3d.field_186680_a;
		private boolean clientVisualInitialized;
		private boolean clientOwnerFrameInitialized;
		/**
		 * Rift bookkeeping: ticks frozen after the rift, ticks spent seeking, and the clamped
		 * flight speed.
		 */
		private int kamuiRiftHoldTicks;
		private int kamuiRiftFlightTicks;
		private double kamuiRiftSpeed;

		public ScorchOrbEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCH_ORB, world);
		}

		public ScorchOrbEntity(EntityType<? extends ScorchOrbEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Throws for a null owner or controller, an invalid slot or an unregistered requirement
		 * id. It returns the controller's linkOrb result, and the caller removes the orb when that
		 * is false.
		 */
		public boolean configure(LivingEntity owner, ScorchOrbControllerEntity controller, int index, int slot,
				String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Scorch Orb configuration");
			ScorchOrbControllerEntity requiredController = requireController(controller,
					"Scorch Orb configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.controllerUuid = requiredController.func_110124_au();
			this.targetUuid = null;
			this.slot = requireNormalCombatSlot(slot, "Scorch Orb configuration");
			this.requirementId = requireRequirementId(requirementId, "Scorch Orb configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(CONTROLLER_ID, requiredController.func_145782_y());
			this.field_70180_af.func_187227_b(INDEX, index);
			this.field_70180_af.func_187227_b(STATE, STATE_ORBIT);
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(GREAT_ID, -1);
			this.field_70180_af.func_187227_b(DAMAGE_DONE, 0.0F);
			// Example: owner id 10 and index 2 give a random 0..8191 plus 710 plus 1994.
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt(8192) + requiredOwner.func_145782_y() * 71 + index * 997);
			this.field_70180_af.func_187227_b(UPGRADE_TIER, requiredController.getUpgradeTier());
			Vector3d orbit = getOrbitPosition(requiredOwner, index, 0.0F);
			func_70107_b(orbit.field_72450_a, orbit.field_72448_b, orbit.field_72449_c);
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
			// Linking is the last step because linkOrb checks the controller UUID, owner UUID and
			// index set just above.
			return requiredController.linkOrb(this);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(CONTROLLER_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_ORBIT);
			this.field_70180_af.func_187214_a(INDEX, 0);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(GREAT_ID, -1);
			this.field_70180_af.func_187214_a(DAMAGE_DONE, 0.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(UPGRADE_TIER, 0);
			this.field_70180_af.func_187214_a(KAMUI_RIFT, false);
		}

		/**
		 * The client only predicts visuals. On the server the order is lifecycle check, rift hold,
		 * controller link check, steam cooldown, water and ice contact, then the state handler.
		 */
		@Override
		public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
			super.func_70071_h_();
			this.field_70145_X = true;
			func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				tickClientPredictedMotion();
				return;
			}

			LivingEntity owner = getOwnerLiving();
			// JutsuProjectileLifecycle.removeIfInvalid decides with the owner lookup; when it
			// reports removal nothing else runs.
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) return;
			// A freshly rifted orb freezes here until relocation sets the rift flag or three ticks
			// pass.
			if (holdForKamuiRift()) return;
			// A rifted orb has no controller UUID and id -1, so this check finds no controller and
			// leaves it alone.
			if (--this.controllerLinkCheckCooldown <= 0) {
				this.controllerLinkCheckCooldown = 20;
				ScorchOrbControllerEntity controller = getController();
				if (controller != null && !controller.linkOrb(this)) {
					func_70106_y();
					return;
				}
			}
			if (this.steamContactCooldown > 0) {
				this.steamContactCooldown--;
			}

			int state = getState();
			// Orbs that are combining or consumed ignore water and ice; any other orb touching
			// water turns to steam and is consumed.
			if (state != STATE_COMBINING && state != STATE_CONSUMED) {
				if (isSubmergedInWater()) {
					dissipateIntoSteam();
					return;
				}
				tickIceContactSteam();
			}
			// The rift flag takes priority over the state, since rift orbs reuse the attack and
			// return states with different meanings.
			if (isKamuiRift()) {
				tickKamuiRift(owner, state);
			} else if (state == STATE_ORBIT) {
				tickOrbit(owner);
			} else if (state == STATE_ATTACK) {
				tickAttack(owner);
			} else if (state == STATE_RETURN) {
				tickReturn(owner);
			} else if (state == STATE_COMBINING) {
				tickCombining(owner);
			} else {
				func_70106_y();
			}
		}
		}

		/**
		 * Ignored for consumed or rifted orbs and null targets. The orb jumps to its latch point
		 * at once, and the jump is stored as motion.
		 */
		public void beginFocusedAttack(LivingEntity target) {
			if (getState() == STATE_CONSUMED || target == null) {
				return;
			}
			if (isKamuiRift()) return;
			this.field_70180_af.func_187227_b(STATE, STATE_ATTACK);
			this.contactTicks = 0;
			// Set before setAttackTarget, so the target is taken without a claim.
			this.focusedAttack = true;
			this.focusedAttackTicks = 0;
			setAttackTarget(target);
			Vector3d latch = getLatchPosition(target, 0.0F);
			Vector3d delta = latch.func_178788_d(func_213303_ch());
			func_213317_d(delta);
			func_70107_b(latch.field_72450_a, latch.field_72448_b, latch.field_72449_c);
		}

		/**
		 * Throws for a null blast. Clearing the target also releases the claim.
		 */
		public void beginCombining(GreatSteamingBlastEntity great, int index) {
			GreatSteamingBlastEntity requiredGreat = requireGreatBlast(great, "Scorch Orb combine state");
			this.field_70180_af.func_187227_b(STATE, STATE_COMBINING);
			this.field_70180_af.func_187227_b(GREAT_ID, requiredGreat.func_145782_y());
			// The index becomes the combine index 0..2, which sets this orb's angle in the
			// combining spiral.
			this.field_70180_af.func_187227_b(INDEX, index);
			this.focusedAttack = false;
			this.focusedAttackTicks = 0;
			setAttackTarget(null);
		}

		/**
		 * State is set before removal; the removal override also unlinks the orb from its
		 * controller.
		 */
		public void consume() {
			this.focusedAttack = false;
			this.focusedAttackTicks = 0;
			this.field_70180_af.func_187227_b(STATE, STATE_CONSUMED);
			func_70106_y();
		}

		/**
		 * Only a combining orb is changed; it heads back to its orbit slot and forgets the blast
		 * id.
		 */
		public void returnToOwnerFromCombining() {
			if (getState() == STATE_COMBINING) {
				this.focusedAttack = false;
				this.focusedAttackTicks = 0;
				this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
				this.field_70180_af.func_187227_b(GREAT_ID, -1);
			}
		}

		/**
		 * Rifted orbs are detached from the controller and cannot be used for a focused attack or
		 * Great Blast.
		 */
		public boolean isAvailableForGreatBlast() {
			int state = getState();
			return !isKamuiRift() && (state == STATE_ORBIT || state == STATE_ATTACK || state == STATE_RETURN);
		}

		public boolean isKamuiRift() {
			return this.field_70180_af.func_187225_a(KAMUI_RIFT);
		}

		/**
		 * Only orbs in motion can be rifted; orbiting, combining or consumed orbs and already
		 * rifted orbs cannot.
		 */
		@Override
		public boolean isKamuiRiftable() {
			int state = getState();
			return func_70089_S() && !isKamuiRift()
					&& (state == STATE_ATTACK || state == STATE_RETURN);
		}

		/**
		 * Returns true to skip this tick, at most KAMUI_RIFT_HOLD_TICKS times in the orb's life;
		 * it stops once relocation sets the rift flag.
		 */
		private boolean holdForKamuiRift() {
			if (isKamuiRift() || this.kamuiRiftHoldTicks >= KAMUI_RIFT_HOLD_TICKS
					|| !KamuiRift.hasRifted(this)) return false;
			this.kamuiRiftHoldTicks++;
			return true;
		}

		/**
		 * Runs only on the server. It detaches the orb fully, resets its age, and sends it off
		 * seeking along the given direction.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
				double speed) {
			int state = getState();
			if (this.field_70170_p.field_72995_K || !func_70089_S() || isKamuiRift()
					|| (state != STATE_ATTACK && state != STATE_RETURN)) return false;
			ScorchOrbControllerEntity controller = getController();
			// After this the orb has no controller UUID and id -1, so later controller lookups
			// return null.
			if (controller != null) controller.unlinkOrb(this);
			this.controllerUuid = null;
			this.field_70180_af.func_187227_b(CONTROLLER_ID, -1);
			this.field_70180_af.func_187227_b(GREAT_ID, -1);
			this.focusedAttack = false;
			this.focusedAttackTicks = 0;
			this.contactTicks = 0;
			this.currentTargetDamage = 0.0F;
			this.targetUuid = null;
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(KAMUI_RIFT, true);
			this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
			// Age restarts at zero, which also restarts the visual phase used by getLatchPosition.
			this.field_70173_aa = 0;
			this.kamuiRiftFlightTicks = 0;
			// Example: speed 3.0 becomes 1.85, 0.2 becomes 0.6, and a non-finite speed becomes
			// 1.85; a zero direction falls back to +Z.
			this.kamuiRiftSpeed = MathHelper.func_151237_a(Double.isFinite(speed) ? speed : SCORCH_ORB_KAMUI_RIFT_MAX_SPEED,
					SCORCH_ORB_KAMUI_RIFT_MIN_SPEED, SCORCH_ORB_KAMUI_RIFT_MAX_SPEED);
			func_213317_d(safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D))
					.func_186678_a(this.kamuiRiftSpeed));
			return true;
		}

		/**
		 * For a rifted orb, attack means latched and return means seeking; any other state turns
		 * to steam.
		 */
		private void tickKamuiRift(LivingEntity owner, int state) {
			if (state == STATE_ATTACK) {
				tickKamuiRiftAttack(owner);
			} else if (state == STATE_RETURN) {
				tickKamuiRiftSeek(owner);
			} else if (state == STATE_CONSUMED) {
				func_70106_y();
			} else {
				dissipateIntoSteam();
			}
		}

		/**
		 * Flies straight at a fixed speed and homes on the nearest valid target around the orb. It
		 * latches when the latch point lies within one step, and dissipates on block contact or
		 * after 40 ticks.
		 */
		private void tickKamuiRiftSeek(LivingEntity owner) {
			if (++this.kamuiRiftFlightTicks > SCORCH_ORB_KAMUI_RIFT_FLIGHT_TICKS) {
				dissipateIntoSteam();
				return;
			}
			Vector3d start = func_213303_ch();
			Vector3d motion = func_213322_ci();
			double speed = this.kamuiRiftSpeed > 0.0D ? this.kamuiRiftSpeed
					: MathHelper.func_151237_a(motion.func_72433_c(), SCORCH_ORB_KAMUI_RIFT_MIN_SPEED,
							SCORCH_ORB_KAMUI_RIFT_MAX_SPEED);
			Vector3d step = safeNormalize(motion, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(speed);
			LivingEntity target = findKamuiRiftTarget(owner, start);
			if (target != null) {
				Vector3d latch = getLatchPosition(target, 0.0F);
				Vector3d toLatch = latch.func_178788_d(start);
				// Example: at speed 1.85 a latch point 1.5 blocks away (2.25 squared) is within
				// 3.4225, so the orb snaps onto it.
				if (toLatch.func_189985_c() <= speed * speed) {
					if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, latch)) return;
					func_213317_d(toLatch);
					func_70107_b(latch.field_72450_a, latch.field_72448_b, latch.field_72449_c);
					this.field_70180_af.func_187227_b(STATE, STATE_ATTACK);
					this.contactTicks = 0;
					this.focusedAttackTicks = 0;
					setAttackTarget(target);
					return;
				}
				// Otherwise the heading turns fully toward the latch point at the same speed.
				step = safeNormalize(toLatch, step).func_186678_a(speed);
			}
			Vector3d end = start.func_178787_e(step);
			// The destination is checked before the block ray trace, and a removal stops the tick.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) return;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				Vector3d hit = blockHit.func_216347_e();
				func_70107_b(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
				dissipateIntoSteam();
				return;
			}
			// Compares squared distance, so field_70133_I is set when the step differs from the
			// old motion by more than 0.01 blocks.
			if (step.func_72436_e(motion) > 0.0001D) {
				this.field_70133_I = true;
			}
			func_213317_d(step);
			func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
		}

		/**
		 * A rifted orb stays latched until the target is lost, its duration ends (tiers above 0
		 * only) or its damage cap consumes it; pulses come every second contact tick.
		 */
		private void tickKamuiRiftAttack(LivingEntity owner) {
			LivingEntity target = getTarget(owner);
			// On losing the target the orb goes back to seeking along its current heading, or
			// straight down when it has no motion.
			if (target == null || isDeepForestSuppressedTarget(target, owner)) {
				Vector3d heading = safeNormalize(func_213322_ci(), new Vector3d(0.0D, -1.0D, 0.0D));
				setAttackTarget(null);
				this.contactTicks = 0;
				this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
				func_213317_d(heading.func_186678_a(this.kamuiRiftSpeed > 0.0D
						? this.kamuiRiftSpeed : SCORCH_ORB_KAMUI_RIFT_MIN_SPEED));
				this.field_70133_I = true;
				return;
			}
			// Unlike a normal attack, running out of time here turns the orb to steam instead of
			// returning it.
			if (getUpgradeTier() > 0 && ++this.focusedAttackTicks > getAttackDurationTicks()) {
				dissipateIntoSteam();
				return;
			}
			Vector3d desired = getLatchPosition(target, 0.0F);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, desired)) return;
			Vector3d delta = desired.func_178788_d(func_213303_ch());
			func_213317_d(delta);
			func_70107_b(desired.field_72450_a, desired.field_72448_b, desired.field_72449_c);
			this.contactTicks++;
			if (this.contactTicks
					% EXTREMELY_STEAMING_MURDER_DAMAGE_INTERVAL_TICKS == 0) {
				damageTarget(owner, target);
			}
		}

		/**
		 * Searches around the orb, not the owner, up to the attack range; with `<=`, a tie goes to
		 * the later candidate. For range 8 the limit is a squared distance of 64.
		 */
		private LivingEntity findKamuiRiftTarget(LivingEntity owner, Vector3d from) {
			if (owner == null) return null;
			double range = getAttackRange();
			AxisAlignedBB area = new AxisAlignedBB(from, from).func_186662_g(range);
			LivingEntity best = null;
			double bestDistance = range * range;
			for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					candidate -> isValidTarget(owner, candidate))) {
				if (isDeepForestSuppressedTarget(target, owner)) continue;
				double distance = MultipartCombatTargets.targetDistanceSquared(target, from);
				if (distance <= bestDistance) {
					bestDistance = distance;
					best = target;
				}
			}
			return best;
		}

		/**
		 * True only while the flag is set and the state is still attack.
		 */
		public boolean isFocusedAttack() {
			return this.focusedAttack && getState() == STATE_ATTACK;
		}

		/**
		 * Does nothing without the focus flag; an attacking orb returns to its orbit and its claim
		 * is released.
		 */
		public void stopFocusedAttack() {
			if (this.focusedAttack) {
				this.focusedAttack = false;
				this.focusedAttackTicks = 0;
				this.contactTicks = 0;
				setAttackTarget(null);
				if (getState() == STATE_ATTACK) {
					this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
				}
			}
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getControllerEntityId() {
			return this.field_70180_af.func_187225_a(CONTROLLER_ID);
		}

		public UUID getControllerUuid() {
			return this.controllerUuid;
		}

		private UUID getTargetUuid() {
			return this.targetUuid;
		}

		public int getGreatEntityId() {
			return this.field_70180_af.func_187225_a(GREAT_ID);
		}

		public int getOrbIndex() {
			return this.field_70180_af.func_187225_a(INDEX);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getUpgradeTier() {
			return requireKekkeiTier(this.field_70180_af.func_187225_a(UPGRADE_TIER),
					"Scorch Orb upgrade tier");
		}

		private double getAttackRange() {
			return extremelySteamingMurderRange(getUpgradeTier());
		}

		private int getAttackDurationTicks() {
			return extremelySteamingMurderDurationTicks(getUpgradeTier());
		}

		private float getDamageCap() {
			return extremelySteamingMurderDamageCap(getUpgradeTier());
		}

		/**
		 * Example: 10 damage done against a cap of 40 gives 0.25; the value is clamped to 0..1.
		 */
		public float getDamageProgress() {
			return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(DAMAGE_DONE) / getDamageCap(),
					0.0F, 1.0F);
		}

		/**
		 * On the client the offset from spawn data shifts the age so orbit and latch angles match
		 * the server's; on the server the offset stays 0.
		 */
		private double getVisualAge(float partialTicks) {
			return this.field_70173_aa + this.visualTickOffset + partialTicks;
		}

		/**
		 * Client only. A jump over 32 blocks resets the prediction. Rift orbs use dead reckoning;
		 * other states ease the visual position toward the same targets the server uses, carried
		 * along by the owner's movement.
		 */
		private void tickClientPredictedMotion() {
			Vector3d authoritative = func_213303_ch();
			// The reset starts prediction again from the new server position on the following
			// lines.
			if (this.clientVisualInitialized
					&& authoritative.func_72436_e(this.clientLastAuthoritativePos) > CLIENT_TELEPORT_DISTANCE_SQ) {
				this.clientVisualInitialized = false;
				this.clientOwnerFrameInitialized = false;
				this.targetUuid = null;
			}
			// Any server movement at all counts as an update and allows the soft correction in
			// rift motion.
			boolean authorityAdvanced = authoritative.func_72436_e(this.clientLastAuthoritativePos) > 1.0E-6D;
			this.clientLastAuthoritativePos = authoritative;
			beginClientVisualTick();
			if (isKamuiRift()) {
				tickClientKamuiRiftMotion(authoritative, authorityAdvanced);
				return;
			}
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return;
			}
			Vector3d ownerDelta = pollClientOwnerDelta(owner);
			int state = getState();
			if (state == STATE_ORBIT) {
				tickClientOrbitMotion(owner, ownerDelta);
			} else if (state == STATE_ATTACK) {
				tickClientAttackMotion(owner, ownerDelta);
			} else if (state == STATE_RETURN) {
				tickClientReturnMotion(owner, ownerDelta);
			} else if (state == STATE_COMBINING) {
				tickClientCombiningMotion(owner, ownerDelta);
			}
		}

		/**
		 * A latched rift orb follows its synced target. Otherwise it moves by its motion and is
		 * corrected toward the server position when the error grows.
		 */
		private void tickClientKamuiRiftMotion(Vector3d authoritative, boolean authorityAdvanced) {
			if (getState() == STATE_ATTACK) {
				Entity latched = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
				if (latched instanceof LivingEntity && latched.func_70089_S()) {
					Vector3d desired = getLatchPosition((LivingEntity) latched, 0.0F);
					Vector3d delta = desired.func_178788_d(this.clientVisualPos);
					this.clientVisualPos = desired;
					func_213317_d(delta);
					return;
				}
			}
			Vector3d motion = func_213322_ci();
			// The speed used for the correction distances never drops below 0.6.
			double speed = Math.max(SCORCH_ORB_KAMUI_RIFT_MIN_SPEED, motion.func_72433_c());
			Vector3d predicted = this.clientVisualPos.func_178787_e(motion);
			Vector3d error = authoritative.func_178788_d(predicted);
			double hardCorrectionDistance = speed * 3.25D;
			double softCorrectionDistance = speed * 1.55D;
			// Example at speed 1.0: an error over 3.25 snaps to the server position; an error of 2
			// after a server update moves 35% of it, 0.7 blocks.
			if (error.func_189985_c() > hardCorrectionDistance * hardCorrectionDistance) {
				predicted = authoritative;
			} else if (authorityAdvanced
					&& error.func_189985_c() > softCorrectionDistance * softCorrectionDistance) {
				predicted = predicted.func_178787_e(error.func_186678_a(0.35D));
			}
			this.clientVisualPos = predicted;
		}

		/**
		 * Uses the same blend and step as the server's tickOrbit, with catch-up allowed.
		 */
		private void tickClientOrbitMotion(LivingEntity owner, Vector3d ownerDelta) {
			carryClientVisualWithOwner(ownerDelta);
			Vector3d target = getOrbitPosition(owner, getOrbIndex(), 0.0F);
			moveClientVisualToward(target, 0.50D, 0.42D, true);
		}

		private void tickClientReturnMotion(LivingEntity owner, Vector3d ownerDelta) {
			carryClientVisualWithOwner(ownerDelta);
			Vector3d target = getOrbitPosition(owner, getOrbIndex(), 0.0F);
			moveClientVisualToward(target, 0.60D, 0.74D, true);
		}

		/**
		 * Snaps to the latch point each tick; when the target cannot be found the orb falls back
		 * to return motion.
		 */
		private void tickClientAttackMotion(LivingEntity owner, Vector3d ownerDelta) {
			LivingEntity target = getTarget(owner);
			if (target == null) {
				tickClientReturnMotion(owner, ownerDelta);
				return;
			}

			Vector3d desired = getLatchPosition(target, 0.0F);
			Vector3d delta = desired.func_178788_d(this.clientVisualPos);
			this.clientVisualPos = desired;
			func_213317_d(delta);
		}

		/**
		 * Mirrors tickCombining but circles the blast's predicted client position, so orbs and
		 * blast draw together.
		 */
		private void tickClientCombiningMotion(LivingEntity owner, Vector3d ownerDelta) {
			Entity great = this.field_70170_p.func_73045_a(getGreatEntityId());
			if (great instanceof GreatSteamingBlastEntity && great.func_70089_S()) {
				double age = getVisualAge(0.0F) + getOrbIndex() * 9.0D;
				double progress = MathHelper.func_76131_a(((GreatSteamingBlastEntity) great).getCombineProgress(0.0F),
						0.0F, 1.0F);
				double eased = progress * progress * (3.0D - 2.0D * progress);
				double radius = MathHelper.func_219803_d(eased, 1.85D, 0.28D);
				double angle = age * MathHelper.func_219803_d(eased, 0.22D, 0.52D)
						+ getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS);
				Vector3d center = ((GreatSteamingBlastEntity) great).getClientVisualPosition(0.0F);
				Vector3d desired = center.func_72441_c(Math.cos(angle) * radius,
						Math.sin(age * 0.11D) * 0.14D + eased * 0.18D, Math.sin(angle) * radius);
				moveClientVisualToward(desired, 0.34D, 0.38D);
				return;
			}
			tickClientReturnMotion(owner, ownerDelta);
		}

		/**
		 * The first tick starts both positions at the entity position, so the first frame has no
		 * interpolation jump.
		 */
		private void beginClientVisualTick() {
			if (!this.clientVisualInitialized) {
				Vector3d origin = func_213303_ch();
				this.clientVisualPos = origin;
				this.prevClientVisualPos = origin;
				this.clientVisualInitialized = true;
				return;
			}
			this.prevClientVisualPos = this.clientVisualPos;
		}

		/**
		 * Renderers add this to the normal interpolated position; it is zero on the server and
		 * before prediction starts.
		 */
		public Vector3d getClientVisualRenderOffset(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
				return Vector3d.field_186680_a;
			}
			return getClientVisualPosition(partialTicks)
					.func_178788_d(getInterpolatedEntityPosition(this, partialTicks));
		}

		private Vector3d getClientVisualPosition(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
				return getInterpolatedEntityPosition(this, partialTicks);
			}
			return lerpVector(this.prevClientVisualPos, this.clientVisualPos, partialTicks);
		}

		private void moveClientVisualToward(Vector3d target, double blend, double maxStep) {
			moveClientVisualToward(target, blend, maxStep, false);
		}

		/**
		 * Moves at most maxStep toward the target, or blend times the distance when closer. With
		 * catch-up and a distance over 3, the step grows to 32% of the distance, at most 1.85: a
		 * 5-block gap gives 1.6.
		 */
		private void moveClientVisualToward(Vector3d target, double blend, double maxStep,
				boolean allowCatchUp) {
			Vector3d current = this.clientVisualPos;
			Vector3d delta = target.func_178788_d(current);
			double length = delta.func_72433_c();
			double effectiveMaxStep = maxStep;
			// Example without catch-up: a 0.3-block gap with blend 0.5 and max 0.42 moves 0.15.
			if (allowCatchUp && length > 3.0D) {
				effectiveMaxStep = Math.max(maxStep, Math.min(SCORCH_ORB_KAMUI_RIFT_MAX_SPEED,
						length * 0.32D));
			}
			if (length > effectiveMaxStep && length > 1.0E-5D) {
				delta = delta.func_186678_a(effectiveMaxStep / length);
			} else {
				delta = delta.func_186678_a(blend);
			}
			this.clientVisualPos = current.func_178787_e(delta);
			func_213317_d(delta);
		}

		/**
		 * Returns how far the owner moved since the last call; the first call returns zero and
		 * only records the position.
		 */
		private Vector3d pollClientOwnerDelta(LivingEntity owner) {
			Vector3d ownerPos = owner == null ? Vector3d.field_186680_a : owner.func_213303_ch();
			if (!this.clientOwnerFrameInitialized) {
				this.clientOwnerFramePos = ownerPos;
				this.clientOwnerFrameInitialized = true;
				return Vector3d.field_186680_a;
			}

			Vector3d delta = ownerPos.func_178788_d(this.clientOwnerFramePos);
			this.clientOwnerFramePos = ownerPos;
			return delta;
		}

		private void carryClientVisualWithOwner(Vector3d ownerDelta) {
			if (ownerDelta == null || ownerDelta.func_189985_c() <= 1.0E-8D) {
				return;
			}
			this.clientVisualPos = this.clientVisualPos.func_178787_e(ownerDelta);
		}

		/**
		 * Orbiting orbs always use catch-up, so an orb left far behind closes the gap quickly.
		 */
		private void tickOrbit(LivingEntity owner) {
			Vector3d target = getOrbitPosition(owner, getOrbIndex(), 0.0F);
			moveToward(target, 0.50D, 0.42D, true);
		}

		/**
		 * Stops early when the move removed the orb; otherwise the orb switches to orbit once
		 * within about 0.42 blocks (squared 0.18).
		 */
		private void tickReturn(LivingEntity owner) {
			Vector3d target = getOrbitPosition(owner, getOrbIndex(), 0.0F);
			if (!moveToward(target, 0.60D, 0.74D, true)) {
				return;
			}
			if (func_213303_ch().func_72436_e(target) < 0.18D) {
				this.field_70180_af.func_187227_b(STATE, STATE_ORBIT);
			}
		}

		/**
		 * A missing focus flag or an invalid target sends the orb home. Tier 0 has no range or
		 * time limit; higher tiers stop when the target leaves range or the duration passes.
		 */
		private void tickAttack(LivingEntity owner) {
			LivingEntity target = getTarget(owner);
			if (!this.focusedAttack || !isValidTarget(owner, target)) {
				stopFocusedAttack();
				return;
			}
			// The tier is read once per tick here.
			int tier = getUpgradeTier();
			if (tier > 0) {
				if (!isWithinAttackRange(owner, target)) {
					stopFocusedAttack();
					return;
				}
				this.focusedAttackTicks++;
				if (this.focusedAttackTicks > getAttackDurationTicks()) {
					stopFocusedAttack();
					return;
				}
			}
			Vector3d desired = getLatchPosition(target, 0.0F);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, desired)) return;
			Vector3d delta = desired.func_178788_d(func_213303_ch());
			func_213317_d(delta);
			func_70107_b(desired.field_72450_a, desired.field_72448_b, desired.field_72449_c);
			this.contactTicks++;
			// contactTicks 1 gives no pulse and 2 gives one, so pulses land every other tick.
			if (this.contactTicks
					% EXTREMELY_STEAMING_MURDER_DAMAGE_INTERVAL_TICKS == 0) {
				damageTarget(owner, target);
			}
		}

		/**
		 * Spirals the orb into the blast; when the blast is missing or dead the orb turns back
		 * toward its orbit.
		 */
		private void tickCombining(LivingEntity owner) {
			Entity great = this.field_70170_p.func_73045_a(getGreatEntityId());
			if (great instanceof GreatSteamingBlastEntity && great.func_70089_S()) {
				double age = getVisualAge(0.0F) + getOrbIndex() * 9.0D;
				double progress = MathHelper.func_76131_a(((GreatSteamingBlastEntity) great).getCombineProgress(0.0F),
						0.0F, 1.0F);
				// Smoothstep easing: progress 0.5 stays 0.5, radius goes to 1.065 of the
				// 1.85..0.28 range and angular speed to 0.37 of 0.22..0.52 radians per tick; orbs
				// stay 120 degrees apart.
				double eased = progress * progress * (3.0D - 2.0D * progress);
				double radius = MathHelper.func_219803_d(eased, 1.85D, 0.28D);
				double angle = age * MathHelper.func_219803_d(eased, 0.22D, 0.52D)
						+ getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS);
				Vector3d center = great.func_213303_ch();
				Vector3d desired = center.func_72441_c(Math.cos(angle) * radius,
						Math.sin(age * 0.11D) * 0.14D + eased * 0.18D, Math.sin(angle) * radius);
				moveToward(desired, 0.34D, 0.38D);
				return;
			}
			this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
			this.field_70180_af.func_187227_b(GREAT_ID, -1);
		}

		/**
		 * Deals pulses until the tier's cap is reached, then consumes the orb. Only landed hits
		 * add to the total.
		 */
		private void damageTarget(LivingEntity owner, LivingEntity target) {
			if (!isValidTarget(owner, target)) {
				return;
			}

			float damageDone = this.field_70180_af.func_187225_a(DAMAGE_DONE);
			float damageCap = getDamageCap();
			float remaining = damageCap - damageDone;
			// An orb already at its cap is consumed here instead of dealing damage.
			if (remaining <= 0.0F) {
				consume();
				return;
			}

			float damage = Math.min(EXTREMELY_STEAMING_MURDER_DAMAGE_PER_TICK, remaining);
			// Hurt resistance is reset for each pulse, so the 2-tick interval sets the damage cadence.
			boolean hit = attackBypassingLocalIFrames(target, ElementalJutsuDamage.forRequirement(this.requirementId, owner),
					damage, true);
			if (!hit) {
				return;
			}
			// Example with a cap of 40: 39 done means this pulse was 1 damage and the total
			// becomes 40.
			float nextDamage = Math.min(damageCap, damageDone + damage);
			this.field_70180_af.func_187227_b(DAMAGE_DONE, nextDamage);
			int tier = getUpgradeTier();
			// Tiers 2 and 3 add the vulnerability with different arguments; tiers 0 and 1 add
			// none.
			if (tier == 2) {
				KekkeiJutsuVulnerabilityService.applyM1Vulnerability(target, 10, 100);
			} else if (tier == 3) {
				KekkeiJutsuVulnerabilityService.applyM1Vulnerability(target, 18, 140);
			}
			// Hit visuals are throttled to orb ages divisible by 4.
			if (this.field_70173_aa % 4 == 0) {
				spawnImpact(this.field_70170_p, target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.55D,
						target.func_226281_cx_(), IMPACT_VFX_HIT, 1.15F, getVisualSeed() ^ target.func_145782_y(), this);
			}
			// Reaching the cap plays a final, larger hit visual at the orb and consumes it.
			if (nextDamage >= damageCap) {
				spawnImpact(this.field_70170_p, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), IMPACT_VFX_HIT, 1.45F,
						getVisualSeed() ^ 0x391, this);
				consume();
			}
		}

		/**
		 * The target is looked up by synced id, then by UUID on a server. On a server an entity
		 * whose UUID differs from targetUuid is rejected, and ids of 0 or below count as none.
		 */
		private LivingEntity getTarget(LivingEntity owner) {
			// A target found by the UUID fallback updates the synced id, so later lookups by id
			// succeed.
			int targetId = this.field_70180_af.func_187225_a(TARGET_ID);
			Entity entity = targetId <= 0 ? null : this.field_70170_p.func_73045_a(targetId);
			if (this.targetUuid != null && (entity == null || !this.targetUuid.equals(entity.func_110124_au()))
					&& this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
			}
			if (!(entity instanceof LivingEntity)
					|| (!this.field_70170_p.field_72995_K && this.targetUuid != null
							&& !this.targetUuid.equals(entity.func_110124_au()))) {
				return null;
			}
			LivingEntity target = (LivingEntity) entity;
			if (!isValidTarget(owner, target)) {
				return null;
			}
			// The synced id is written only when it changed, so no sync update is made each tick.
			this.targetUuid = target.func_110124_au();
			if (this.field_70180_af.func_187225_a(TARGET_ID) != target.func_145782_y()) {
				this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
			return target;
		}

		/**
		 * Picks the nearest target measured from the orb, skipping the excluded id, suppressed
		 * targets, targets outside the owner's range and targets a sibling orb has claimed.
		 */
		private LivingEntity findTarget(LivingEntity owner, int excludedTargetId) {
			if (owner == null) {
				return null;
			}

			double attackRange = getAttackRange();
			AxisAlignedBB area = owner.func_174813_aQ().func_186662_g(attackRange);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					(target) -> isValidTarget(owner, target));
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			// Distance is taken from the orb, while the range test is still made from the owner.
			Vector3d from = func_213303_ch();
			for (LivingEntity target : targets) {
				if (target.func_145782_y() == excludedTargetId) {
					continue;
				}
				if (isDeepForestSuppressedTarget(target, owner)) continue;
				if (!isWithinAttackRange(owner, target)) {
					continue;
				}
				// Skip targets that a sibling orb has already claimed.
				if (isClaimedBySibling(target)) {
					continue;
				}
				double distance = MultipartCombatTargets.targetDistanceSquared(target, from);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = target;
				}
			}
			return best;
		}

		/**
		 * Always releases this orb's old claim first. A non-focused orb must win the claim or ends
		 * up with no target; focused orbs take targets without claiming.
		 */
		private void setAttackTarget(LivingEntity target) {
			ScorchOrbControllerEntity controller = getController();
			if (controller != null) controller.releaseTarget(this);
			this.targetUuid = target == null ? null : target.func_110124_au();
			// A target already claimed by a linked sibling leaves this orb with no target here.
			if (target != null && !this.focusedAttack && controller != null
					&& !controller.claimTarget(this, this.targetUuid)) {
				target = null;
				this.targetUuid = null;
			}
			this.field_70180_af.func_187227_b(TARGET_ID, target == null ? -1 : target.func_145782_y());
			this.currentTargetDamage = 0.0F;
		}

		/**
		 * Moves on to the nearest unclaimed target other than the current one, or returns home
		 * when there is none.
		 */
		private void switchToNextTargetOrReturn(LivingEntity owner, LivingEntity currentTarget) {
			LivingEntity next = findTarget(owner, currentTarget == null ? -1 : currentTarget.func_145782_y());
			if (next == null) {
				setAttackTarget(null);
				this.contactTicks = 0;
				this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
			} else {
				setAttackTarget(next);
			}
		}

		/**
		 * Measured from the owner, like the controller's version, but without its same-world test.
		 */
		private boolean isWithinAttackRange(LivingEntity owner, LivingEntity target) {
			if (owner == null || target == null) return false;
			double attackRange = getAttackRange();
			return MultipartCombatTargets.targetDistanceSquared(target, owner.func_213303_ch())
					<= attackRange * attackRange;
		}

		/**
		 * Places orbs 120 degrees apart around the target, turning slowly at 0.045 radians per
		 * tick, with a small bob.
		 */
		private Vector3d getLatchPosition(LivingEntity target, float partialTicks) {
			double age = getVisualAge(partialTicks);
			double angle = getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS) + age * 0.045D;
			// Example: target width 0.6 gives radius 0.412; width 0.2 gives 0.244, raised to the
			// 0.28 minimum.
			double radius = Math.max(0.28D, target.func_213311_cf() * 0.42D + 0.16D);
			// Indices 0, 1 and 2 sit at 32%, 50% and 68% of the target's height.
			double heightFraction = 0.32D + getOrbIndex() * 0.18D;
			double bob = Math.sin(age * 0.24D + getOrbIndex()) * 0.035D;
			return target.func_213303_ch().func_72441_c(Math.cos(angle) * radius,
					target.func_213302_cg() * heightFraction + bob, Math.sin(angle) * radius);
		}

		/**
		 * Asks the controller; an orb with no controller sees no sibling claims.
		 */
		private boolean isClaimedBySibling(LivingEntity target) {
			if (target == null) return false;
			ScorchOrbControllerEntity controller = getController();
			return controller != null && controller.isTargetClaimedByOther(this, target.func_110124_au());
		}

		/**
		 * Runs only on the server for non-consumed orbs, and starts an 8-tick cooldown so steam is
		 * not spawned every tick.
		 */
		public void emitSteamFromElementalContact() {
			if (this.field_70170_p.field_72995_K || this.steamContactCooldown > 0 || getState() == STATE_CONSUMED) {
				return;
			}
			this.steamContactCooldown = 8;
			spawnScorchSteam(this.field_70170_p, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 1.2F,
					getVisualSeed() ^ this.field_70173_aa);
		}

		/**
		 * Checked each tick only once the cooldown is over, for ice blocks first and then ice
		 * jutsu entities.
		 */
		private void tickIceContactSteam() {
			if (this.steamContactCooldown > 0) {
				return;
			}
			if (isTouchingIceBlock() || isTouchingIceJutsu()) {
				emitSteamFromElementalContact();
			}
		}

		/**
		 * Counts the entity's own func_70090_H test or water fluid at the orb's position or 0.35
		 * blocks above it.
		 */
		private boolean isSubmergedInWater() {
			return this.func_70090_H() || isWaterAt(func_226277_ct_(), func_226278_cu_(), func_226281_cx_())
					|| isWaterAt(func_226277_ct_(), func_226278_cu_() + 0.35D, func_226281_cx_());
		}

		private boolean isWaterAt(double x, double y, double z) {
			BlockPos pos = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
			FluidState fluid = this.field_70170_p.func_204610_c(pos);
			return fluid.func_206884_a(FluidTags.field_206959_a);
		}

		/**
		 * Scans every block position touched by the box grown by 0.18 and returns at the first
		 * match.
		 */
		private boolean isTouchingIceBlock() {
			AxisAlignedBB box = func_174813_aQ().func_186662_g(0.18D);
			int minX = MathHelper.func_76128_c(box.field_72340_a);
			int minY = MathHelper.func_76128_c(box.field_72338_b);
			int minZ = MathHelper.func_76128_c(box.field_72339_c);
			int maxX = MathHelper.func_76128_c(box.field_72336_d);
			int maxY = MathHelper.func_76128_c(box.field_72337_e);
			int maxZ = MathHelper.func_76128_c(box.field_72334_f);
			for (int x = minX; x <= maxX; x++) {
				for (int y = minY; y <= maxY; y++) {
					for (int z = minZ; z <= maxZ; z++) {
						BlockState state = this.field_70170_p.func_180495_p(new BlockPos(x, y, z));
						if (isIceBlock(state.func_177230_c())) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Any other live elemental jutsu entity of the ICE element within 0.8 blocks counts.
		 */
		private boolean isTouchingIceJutsu() {
			AxisAlignedBB box = func_174813_aQ().func_186662_g(0.8D);
			List<Entity> entities = this.field_70170_p.func_175647_a(Entity.class, box,
					(candidate) -> candidate != null && candidate != this && candidate.func_70089_S()
							&& candidate instanceof ElementalJutsuEntity
							&& ((ElementalJutsuEntity) candidate).getJutsuElement() == Element.ICE);
			return !entities.isEmpty();
		}

		/**
		 * Spawns steam and a sound, then consumes the orb, which removes and unlinks it.
		 */
		private void dissipateIntoSteam() {
			spawnScorchSteam(this.field_70170_p, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 2.0F,
					getVisualSeed() ^ 0x51c);
			playEffectSound(this.field_70170_p, this, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187646_bt, 0.55F,
					1.35F);
			consume();
		}

		/**
		 * Each index has its own tilted orbit plane built from two unit axes. The center is at 62%
		 * of the owner's height and the radius wobbles between 1.47 and 1.63; a missing owner
		 * keeps the current position.
		 */
		private Vector3d getOrbitPosition(LivingEntity owner, int index, float partialTicks) {
			if (owner == null) return func_213303_ch();
			// The 17-tick age shift per index de-syncs the wobble and bob between orbs.
			double age = getVisualAge(partialTicks) + index * 17.0D;
			double angle = age * 0.115D + index * (Math.PI * 2.0D / MAX_ORBS);
			double radius = 1.55D + 0.08D * Math.sin(age * 0.11D);
			double bob = 0.08D * Math.sin(age * 0.18D + index);
			// floorMod keeps the path choice in 0..2 even for a negative index.
			int orbitPath = Math.floorMod(index, MAX_ORBS);
			Vector3d axisA;
			Vector3d axisB;
			if (orbitPath == 0) {
				axisA = new Vector3d(1.0D, 0.0D, 0.0D);
				axisB = new Vector3d(0.0D, 0.18D, 1.0D).func_72432_b();
			} else if (orbitPath == 1) {
				axisA = new Vector3d(1.0D, 0.42D, 0.0D).func_72432_b();
				axisB = new Vector3d(0.0D, -0.32D, 1.0D).func_72432_b();
			} else {
				axisA = new Vector3d(0.25D, -0.38D, 1.0D).func_72432_b();
				axisB = new Vector3d(1.0D, 0.26D, -0.18D).func_72432_b();
			}

			Vector3d center = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D);
			Vector3d offset = axisA.func_186678_a(Math.cos(angle) * radius).func_178787_e(axisB.func_186678_a(Math.sin(angle) * radius))
					.func_72441_c(0.0D, bob, 0.0D);
			return center.func_178787_e(offset);
		}

		private boolean moveToward(Vector3d target, double blend, double maxStep) {
			return moveToward(target, blend, maxStep, false);
		}

		/**
		 * Same step rule as moveClientVisualToward, but moves the entity. It returns false when
		 * the lifecycle helper removed the orb for an invalid destination, and callers must stop
		 * then.
		 */
		private boolean moveToward(Vector3d target, double blend, double maxStep,
				boolean allowCatchUp) {
			Vector3d current = func_213303_ch();
			Vector3d delta = target.func_178788_d(current);
			double length = delta.func_72433_c();
			double effectiveMaxStep = maxStep;
			if (allowCatchUp && length > 3.0D) {
				effectiveMaxStep = Math.max(maxStep, Math.min(SCORCH_ORB_KAMUI_RIFT_MAX_SPEED,
						length * 0.32D));
			}
			if (length > effectiveMaxStep && length > 1.0E-5D) {
				delta = delta.func_186678_a(effectiveMaxStep / length);
			} else {
				delta = delta.func_186678_a(blend);
			}
			Vector3d next = current.func_178787_e(delta);
			// Returning before setting motion or position leaves a removed orb unchanged.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, next)) return false;
			func_213317_d(delta);
			func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			return true;
		}

		/**
		 * Once an orb knows its controller UUID, only that controller can update the synced id;
		 * controllers in another world are ignored.
		 */
		private void acceptControllerLink(ScorchOrbControllerEntity controller) {
			if (controller == null || controller.field_70170_p != this.field_70170_p
					|| (this.controllerUuid != null
							&& !this.controllerUuid.equals(controller.func_110124_au()))) return;
			this.controllerUuid = controller.func_110124_au();
			this.field_70180_af.func_187227_b(CONTROLLER_ID, controller.func_145782_y());
		}

		/**
		 * Tries the synced id, then a UUID lookup on the server, then the registry entry for the
		 * owner. Only a live controller with the expected UUID is returned, and it refreshes the
		 * synced id.
		 */
		private ScorchOrbControllerEntity getController() {
			int controllerId = this.field_70180_af.func_187225_a(CONTROLLER_ID);
			Entity entity = controllerId < 0 ? null : this.field_70170_p.func_73045_a(controllerId);
			if (this.controllerUuid != null
					&& (entity == null || !this.controllerUuid.equals(entity.func_110124_au()))
					&& this.field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) this.field_70170_p)
						.func_217461_a(this.controllerUuid);
			}
			// The registry is keyed by owner, so its controller is used only when its UUID is the
			// one this orb was made for.
			if (!(entity instanceof ScorchOrbControllerEntity) && this.controllerUuid != null) {
				ScorchOrbControllerEntity tracked = ScorchJutsuEntityRegistry.findController(
						this.field_70170_p, this.ownerUuid);
				if (tracked != null && this.controllerUuid.equals(tracked.func_110124_au())) {
					entity = tracked;
				}
			}
			if (!(entity instanceof ScorchOrbControllerEntity) || !entity.func_70089_S()
					|| (this.controllerUuid != null
							&& !this.controllerUuid.equals(entity.func_110124_au()))) return null;
			ScorchOrbControllerEntity controller = (ScorchOrbControllerEntity) entity;
			acceptControllerLink(controller);
			return controller;
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}

		@Override
		public Element getJutsuElement() {
			return Element.SCORCH;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * On the server the orb unlinks itself before removal, so the controller's links and
		 * target claims drop it at once.
		 */
		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K) {
				ScorchOrbControllerEntity controller = getController();
				if (controller != null) controller.unlinkOrb(this);
			}
			super.func_70106_y();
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData; the server age is sent last so the client can
		 * align its visual age.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.ownerId);
			writeOptionalOwnerUuid(buffer, this.ownerUuid);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Scorch Orb spawn data slot"));
			buffer.func_211400_a(requireRequirementId(this.requirementId,
					"Scorch Orb spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(CONTROLLER_ID));
			writeOptionalOwnerUuid(buffer, this.controllerUuid);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(getOrbIndex());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			writeOptionalOwnerUuid(buffer, this.targetUuid);
			buffer.func_150787_b(getGreatEntityId());
			buffer.func_150787_b(getUpgradeTier());
			buffer.writeFloat(this.field_70180_af.func_187225_a(DAMAGE_DONE));
			buffer.func_150787_b(getVisualSeed());
			// Becomes the client's visualTickOffset base.
			buffer.func_150787_b(this.field_70173_aa);
			buffer.writeBoolean(isKamuiRift());
		}

		/**
		 * Reads and validates everything before assigning, and rejects trailing bytes. Damage done
		 * is checked against the cap for the sent tier.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Scorch Orb spawn data owner id");
			UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Scorch Orb spawn data slot");
			String readRequirementId = requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Scorch Orb spawn data");
			int rawControllerId = buffer.func_150792_a();
			UUID readControllerUuid = readOptionalOwnerUuid(buffer);
			int readState = requireScorchOrbState(buffer.func_150792_a(), "Scorch Orb spawn data state");
			int readIndex = requireOrbIndex(buffer.func_150792_a(), "Scorch Orb spawn data index");
			int readTargetId = requireOptionalEntityId(buffer.func_150792_a(),
					"Scorch Orb spawn data target id");
			UUID readTargetUuid = readOptionalOwnerUuid(buffer);
			int readGreatId = requireOptionalEntityId(buffer.func_150792_a(),
					"Scorch Orb spawn data Great Blast id");
			int readUpgradeTier = requireKekkeiTier(buffer.func_150792_a(),
					"Scorch Orb spawn data upgrade tier");
			float readDamageDone = requireScorchDamage(buffer.readFloat(),
					readUpgradeTier, "Scorch Orb spawn data total damage");
			int readVisualSeed = buffer.func_150792_a();
			int readVisualTick = requireNonNegativeInt(buffer.func_150792_a(),
					"Scorch Orb spawn data visual tick");
			boolean readKamuiRift = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorch Orb spawn data");
			// A controller id of -1 is allowed only for rifted orbs, which have no controller.
			int readControllerId = readKamuiRift
					? requireOptionalEntityId(rawControllerId, "Scorch Orb spawn data controller id")
					: requireEntityId(rawControllerId, "Scorch Orb spawn data controller id");

			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.controllerUuid = readControllerUuid;
			this.targetUuid = readTargetUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.field_70180_af.func_187227_b(KAMUI_RIFT, readKamuiRift);
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(CONTROLLER_ID, readControllerId);
			this.field_70180_af.func_187227_b(STATE, readState);
			this.field_70180_af.func_187227_b(INDEX, readIndex);
			this.field_70180_af.func_187227_b(TARGET_ID, readTargetId);
			this.field_70180_af.func_187227_b(GREAT_ID, readGreatId);
			this.field_70180_af.func_187227_b(UPGRADE_TIER, readUpgradeTier);
			this.field_70180_af.func_187227_b(DAMAGE_DONE, readDamageDone);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			// Example: the server age 120 arriving on a client orb aged 0 gives an offset of 120.
			this.visualTickOffset = readVisualTick - this.field_70173_aa;
			this.focusedAttack = false;
			this.focusedAttackTicks = 0;
			this.steamContactCooldown = 0;
			this.controllerLinkCheckCooldown = 0;
		}

		/**
		 * Most fields are required and range-checked, so a corrupt or incomplete save throws. A
		 * requirement id no longer in JutsuRequirementRegistry also throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
					"Scorch Orb saved data"), "Scorch Orb saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.controllerUuid = compound.func_186855_b("Controller") ? compound.func_186857_a("Controller") : null;
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
					"Scorch Orb saved data"), "Scorch Orb saved data slot");
			// Also read before the tier so the damage values below can be checked against the
			// tier's cap.
			this.requirementId = requireRequirementId(readRequiredSavedString(compound,
					"RequirementId", "Scorch Orb saved data"), "Scorch Orb saved data");
			int savedUpgradeTier = compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)
					? requireKekkeiTier(compound.func_74762_e("UpgradeTier"),
							"Scorch Orb saved data upgrade tier")
					: 0;
			if (compound.func_74764_b("UpgradeTier") && !compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Scorch Orb saved data upgrade tier must be numeric.");
			}
			this.contactTicks = requireNonNegativeInt(readRequiredSavedInt(compound, "ContactTicks",
					"Scorch Orb saved data"), "Scorch Orb saved data contact ticks");
			this.currentTargetDamage = requireScorchDamage(readRequiredSavedFloat(compound,
					"CurrentTargetDamage", "Scorch Orb saved data"), savedUpgradeTier,
					"Scorch Orb saved data current target damage");
			this.focusedAttack = readRequiredSavedBoolean(compound, "FocusedAttack",
					"Scorch Orb saved data");
			this.focusedAttackTicks = requireNonNegativeInt(readRequiredSavedInt(
					compound, "FocusedAttackTicks", "Scorch Orb saved data"),
					"Scorch Orb saved data focused attack ticks");
			this.steamContactCooldown = requireNonNegativeInt(readRequiredSavedInt(
					compound, "SteamContactCooldown", "Scorch Orb saved data"),
					"Scorch Orb saved data steam contact cooldown");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			// KamuiRift may be missing and then reads as false; only rifted orbs may have
			// controller id -1.
			boolean savedKamuiRift = compound.func_74767_n("KamuiRift");
			int savedControllerId = readRequiredSavedInt(compound, "ControllerId",
					"Scorch Orb saved data");
			this.field_70180_af.func_187227_b(KAMUI_RIFT, savedKamuiRift);
			this.field_70180_af.func_187227_b(CONTROLLER_ID,
					savedKamuiRift ? requireOptionalEntityId(savedControllerId,
							"Scorch Orb saved data controller id")
							: requireEntityId(savedControllerId,
									"Scorch Orb saved data controller id"));
			// Rift flight ticks and speed are read only for rifted orbs; the speed is clamped to
			// 0.6..1.85 instead of rejected.
			this.kamuiRiftFlightTicks = savedKamuiRift ? requireNonNegativeInt(
					compound.func_74762_e("KamuiRiftFlightTicks"), "Scorch Orb saved data Kamui Rift flight ticks") : 0;
			this.kamuiRiftSpeed = savedKamuiRift ? MathHelper.func_151237_a(compound.func_74769_h("KamuiRiftSpeed"),
					SCORCH_ORB_KAMUI_RIFT_MIN_SPEED, SCORCH_ORB_KAMUI_RIFT_MAX_SPEED) : 0.0D;
			this.field_70180_af.func_187227_b(STATE, requireScorchOrbState(readRequiredSavedInt(
					compound, "State", "Scorch Orb saved data"), "Scorch Orb saved data"));
			this.field_70180_af.func_187227_b(INDEX, requireOrbIndex(readRequiredSavedInt(compound,
					"Index", "Scorch Orb saved data"), "Scorch Orb saved data index"));
			this.field_70180_af.func_187227_b(TARGET_ID,
					requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId",
							"Scorch Orb saved data"), "Scorch Orb saved data target id"));
			this.field_70180_af.func_187227_b(GREAT_ID,
					requireOptionalEntityId(readRequiredSavedInt(compound, "GreatId",
							"Scorch Orb saved data"), "Scorch Orb saved data Great Blast id"));
			this.field_70180_af.func_187227_b(UPGRADE_TIER, savedUpgradeTier);
			this.field_70180_af.func_187227_b(DAMAGE_DONE, requireScorchDamage(readRequiredSavedFloat(
					compound, "DamageDone", "Scorch Orb saved data"), savedUpgradeTier,
					"Scorch Orb saved data total damage"));
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Scorch Orb saved data"));
			this.controllerLinkCheckCooldown = 0;
		}

		/**
		 * Writes every field the reader requires; the rift fields are written only for rifted
		 * orbs, matching the optional read.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			if (this.controllerUuid != null) {
				compound.func_186854_a("Controller", this.controllerUuid);
			}
			if (this.targetUuid != null) {
				compound.func_186854_a("Target", this.targetUuid);
			}
			compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot, "Scorch Orb saved data slot"));
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId,
					"Scorch Orb saved data"));
			compound.func_74768_a("ContactTicks", this.contactTicks);
			compound.func_74776_a("CurrentTargetDamage", this.currentTargetDamage);
			compound.func_74757_a("FocusedAttack", this.focusedAttack);
			compound.func_74768_a("FocusedAttackTicks", this.focusedAttackTicks);
			compound.func_74768_a("SteamContactCooldown", this.steamContactCooldown);
			compound.func_74768_a("ControllerId", this.field_70180_af.func_187225_a(CONTROLLER_ID));
			compound.func_74768_a("State", getState());
			compound.func_74768_a("Index", getOrbIndex());
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("GreatId", getGreatEntityId());
			compound.func_74768_a("UpgradeTier", getUpgradeTier());
			compound.func_74776_a("DamageDone", this.field_70180_af.func_187225_a(DAMAGE_DONE));
			compound.func_74768_a("VisualSeed", getVisualSeed());
			// Rift hold ticks are not saved.
			if (isKamuiRift()) {
				compound.func_74757_a("KamuiRift", true);
				compound.func_74768_a("KamuiRiftFlightTicks", this.kamuiRiftFlightTicks);
				compound.func_74780_a("KamuiRiftSpeed", this.kamuiRiftSpeed);
			}
		}
	}

	/**
	 * Combines the controller's three orbs while following its owner, then flies as a projectile
	 * and explodes at ground level.
	 */
	public static class GreatSteamingBlastEntity extends Entity implements IEntityAdditionalSpawnData,
			ElementalJutsuEntity, KamuiRiftRelocatable {
		/**
		 * States only move forward; a cancel during combining returns the orbs instead of removing
		 * them.
		 */
		public static final int STATE_COMBINE = 0;
		public static final int STATE_PROJECTILE = 1;
		public static final int STATE_EXPLODING = 2;

		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(GreatSteamingBlastEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CONTROLLER_ID = EntityDataManager.func_187226_a(GreatSteamingBlastEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(GreatSteamingBlastEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CHARGE_TICKS = EntityDataManager.func_187226_a(GreatSteamingBlastEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(GreatSteamingBlastEntity.class,
				DataSerializers.field_187192_b);

		private UUID ownerUuid;
		private UUID controllerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Set on detonation and guards against a second one; launch and rifting also refuse once
		 * it is set.
		 */
		private boolean resolved;
		private int combineTicks;
		private int flightTicks;
		private int explosionTicks;
		/**
		 * Starts far below any real countdown value so the first countdown is always sent.
		 */
		private int lastSentCountdown = -999;
		/**
		 * Once set, the rift hold is skipped.
		 */
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;
		private Vector3d clientVisualPos = Vector3d.field_186680_a;
		private Vector3d prevClientVisualPos = Vector3d.field_186680_a;
		private Vector3d clientLastAuthoritativePos = Vector3d.field_186680_a;
		private boolean clientVisualInitialized;

		public GreatSteamingBlastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(GREAT_STEAMING_BLAST, world);
		}

		public GreatSteamingBlastEntity(EntityType<? extends GreatSteamingBlastEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Throws for a null owner, controller, invalid slot or unregistered requirement id, then
		 * places the blast 1.05 blocks along the owner's look from 68% of the owner's height.
		 */
		public void configure(LivingEntity owner, ScorchOrbControllerEntity controller, int slot,
				String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Great Steaming Blast configuration");
			ScorchOrbControllerEntity requiredController = requireController(controller,
					"Great Steaming Blast configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.controllerUuid = requiredController.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Great Steaming Blast configuration");
			this.requirementId = requireRequirementId(requirementId, "Great Steaming Blast configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(CONTROLLER_ID, requiredController.func_145782_y());
			this.field_70180_af.func_187227_b(STATE, STATE_COMBINE);
			this.field_70180_af.func_187227_b(CHARGE_TICKS, 0);
			// Example: owner id 10 gives a random 0..8191 plus 1370.
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt(8192) + requiredOwner.func_145782_y() * 137);
			Vector3d pos = getOwnerFollowPosition(requiredOwner);
			func_70107_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(CONTROLLER_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_COMBINE);
			this.field_70180_af.func_187214_a(CHARGE_TICKS, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		/**
		 * The client only predicts. On the server, registry rejection removes the blast; exploding
		 * and projectile states continue without an owner, while combining cancels when the owner
		 * is gone.
		 */
		@Override
		public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
			super.func_70071_h_();
			this.field_70145_X = true;
			func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				tickClientPredictedMotion();
				return;
			}
			LivingEntity owner = getOwnerLiving();
			// With no owner found the registry check is skipped, and the state handlers below
			// decide.
			if (owner != null && !trackGreatSteamingBlast(owner, this)) {
				func_70106_y();
				return;
			}
			// The state is read once and each branch returns, so only the combine state reaches
			// the owner-following code.
			int state = this.field_70180_af.func_187225_a(STATE);
			if (state == STATE_EXPLODING) {
				tickExplosion(owner);
				return;
			}
			if (state == STATE_PROJECTILE) {
				tickProjectile(owner);
				return;
			}

			// Losing the owner mid-combine hands the orbs back rather than removing them.
			if (owner == null || !owner.func_70089_S()) {
				cancelBeforeCombine(owner);
				return;
			}
			followOwner(owner);
			if (state == STATE_COMBINE) {
				tickCombine(owner);
			}
		}
		}

		/**
		 * True once the state is past combining or the full combine time has been counted.
		 */
		public boolean isCombinedOrBeyond() {
			return this.field_70180_af.func_187225_a(STATE) != STATE_COMBINE || this.combineTicks >= GREAT_STEAMING_BLAST_COMBINE_TICKS;
		}

		/**
		 * A projectile detonates where it is; a combining blast, or one whose owner is missing, is
		 * cancelled with its orbs returned.
		 */
		public void forceResolve() {
			LivingEntity owner = getOwnerLiving();
			if (owner == null) {
				cancelBeforeCombine(null);
				return;
			}
			if (getState() == STATE_PROJECTILE) {
				igniteAtGround(owner, func_213303_ch());
			} else {
				cancelBeforeCombine(owner);
			}
		}

		/**
		 * Every state that passes validation lies in 0..2, so this is true for any live blast not
		 * flagged dead.
		 */
		public boolean isCommittedAction() {
			return func_70089_S() && !field_70128_L && getState() >= STATE_COMBINE && getState() <= STATE_EXPLODING;
		}

		/**
		 * On the client it only removes. On the server it removes the controller with all its orbs
		 * instead of returning them, and clears the owner's slot animation and countdown.
		 */
		public void cancelForOwnerLifecycle() {
			if (this.field_70170_p.field_72995_K) {
				func_70106_y();
				return;
			}
			LivingEntity owner = getOwnerLiving();
			ScorchOrbControllerEntity controller = getController();
			if (controller != null) {
				controller.clearBusy();
				controller.removeWithOrbs();
			}
			if (owner instanceof ServerPlayerEntity) {
				IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.slot, 2);
				IceeMenuNetwork.clearScorchCountdown((ServerPlayerEntity) owner);
			}
			ScorchJutsuCastHelper.clearActiveGreat(owner, this);
			func_70106_y();
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getChargeTicks() {
			return this.field_70180_af.func_187225_a(CHARGE_TICKS);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Example: 20 combine ticks plus partial tick 0.5 gives 0.5125.
		 */
		public float getCombineProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.combineTicks + partialTicks) / GREAT_STEAMING_BLAST_COMBINE_TICKS, 0.0F,
					1.0F);
		}

		public float getChargeProgress(float partialTicks) {
			return getState() == STATE_COMBINE ? getCombineProgress(partialTicks) : 1.0F;
		}

		/**
		 * Uses the synced charge count so it works on clients; true for the last 10 ticks, for
		 * example with charge 32 leaving 8.
		 */
		public boolean isCriticalGlowPhase() {
			int remaining = Math.max(0, GREAT_STEAMING_BLAST_COMBINE_TICKS - getChargeTicks());
			return getState() == STATE_COMBINE && remaining <= GREAT_STEAMING_BLAST_COUNTDOWN_TICKS / 4
					&& remaining > 0;
		}

		/**
		 * The client counts combine ticks itself, up to 40, for the combine progress, and also
		 * runs the two-tick explosion removal.
		 */
		private void tickClientPredictedMotion() {
			Vector3d authoritative = func_213303_ch();
			if (this.clientVisualInitialized
					&& authoritative.func_72436_e(this.clientLastAuthoritativePos) > CLIENT_TELEPORT_DISTANCE_SQ) {
				this.clientVisualInitialized = false;
			}
			this.clientLastAuthoritativePos = authoritative;
			beginClientVisualTick();

			LivingEntity owner = getOwnerLiving();
			int state = this.field_70180_af.func_187225_a(STATE);
			// Explosion timing runs the same way on both sides.
			if (state == STATE_EXPLODING) {
				tickExplosion(owner);
				return;
			}
			if (state == STATE_PROJECTILE) {
				tickClientProjectileFlight(owner);
				return;
			}
			if (state == STATE_COMBINE) {
				// Clamped so a late state update cannot push progress past full.
				this.combineTicks = Math.min(GREAT_STEAMING_BLAST_COMBINE_TICKS, this.combineTicks + 1);
			}
			if (owner != null && owner.func_70089_S()) {
				followOwnerVisual(owner);
			}
		}

		private void beginClientVisualTick() {
			if (!this.clientVisualInitialized) {
				Vector3d origin = func_213303_ch();
				this.clientVisualPos = origin;
				this.prevClientVisualPos = origin;
				this.clientVisualInitialized = true;
				return;
			}
			this.prevClientVisualPos = this.clientVisualPos;
		}

		/**
		 * Combining blasts snap to the follow point each client tick, since the server does the
		 * same.
		 */
		private void followOwnerVisual(LivingEntity owner) {
			Vector3d current = this.clientVisualPos;
			Vector3d next = getOwnerFollowPosition(owner);
			this.clientVisualPos = next;
			func_213317_d(next.func_178788_d(current));
		}

		/**
		 * Uses the same drag and gravity as tickProjectile, so the prediction follows the server
		 * path between velocity updates.
		 */
		private void tickClientProjectileFlight(LivingEntity owner) {
			Vector3d motion = func_213322_ci();
			if (motion.func_189985_c() < 1.0E-6D) {
				Vector3d fallback = owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z();
				motion = safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D))
						.func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED);
			}

			this.clientVisualPos = this.clientVisualPos.func_178787_e(motion);
			func_213317_d(new Vector3d(motion.field_72450_a * 0.997D, motion.field_72448_b - GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY,
					motion.field_72449_c * 0.997D));
		}

		public Vector3d getClientVisualPosition(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
				return getInterpolatedEntityPosition(this, partialTicks);
			}
			return lerpVector(this.prevClientVisualPos, this.clientVisualPos, partialTicks);
		}

		public Vector3d getClientVisualRenderOffset(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
				return Vector3d.field_186680_a;
			}
			return getClientVisualPosition(partialTicks)
					.func_178788_d(getInterpolatedEntityPosition(this, partialTicks));
		}

		/**
		 * Syncs the charge count each tick and sends the countdown to player owners; the tick has
		 * already checked the owner is alive, and at 40 ticks it launches.
		 */
		private void tickCombine(LivingEntity owner) {
			this.combineTicks++;
			this.field_70180_af.func_187227_b(CHARGE_TICKS, this.combineTicks);
			if (owner instanceof ServerPlayerEntity) {
				sendCountdown((ServerPlayerEntity) owner, true);
			}
			// The start sound plays once on the first combine tick.
			if (this.combineTicks == 1) {
				playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D,
						owner.func_226281_cx_(), SoundEvents.field_187594_A,
						0.9F, 0.72F);
			}
			// Reaching the combine time launches the blast within the same tick.
			if (this.combineTicks >= GREAT_STEAMING_BLAST_COMBINE_TICKS) {
				launch(owner);
			}
		}

		private void followOwner(LivingEntity owner) {
			Vector3d base = getOwnerFollowPosition(owner);
			func_70107_b(base.field_72450_a, base.field_72448_b, base.field_72449_c);
		}

		/**
		 * Falls back to +Z when the owner's look vector is zero.
		 */
		private Vector3d getOwnerFollowPosition(LivingEntity owner) {
			Vector3d look = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.68D, 0.0D)
					.func_178787_e(look.func_186678_a(1.05D));
		}

		/**
		 * Launches along the owner's look at full speed, for example (0,0,2.475) when looking
		 * straight along +Z. It then consumes the combined orbs, removes the controller, and for
		 * player owners ends the channel with the requirement's cooldown.
		 */
		private void launch(LivingEntity owner) {
			if (owner == null || this.resolved || getState() != STATE_COMBINE) {
				cancelBeforeCombine(owner);
				return;
			}
			Vector3d direction = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(STATE, STATE_PROJECTILE);
			this.field_70180_af.func_187227_b(CHARGE_TICKS, GREAT_STEAMING_BLAST_COMBINE_TICKS);
			this.flightTicks = 0;
			func_213317_d(direction.func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED));
			ScorchOrbControllerEntity controller = getController();
			// The combining orbs are consumed before the controller is removed with any orbs that
			// remain.
			if (controller != null) {
				controller.consumeCombiningOrbs(func_145782_y());
				controller.clearBusy();
				controller.removeWithOrbs();
			}
			// Throws if the requirement id is no longer registered.
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
				IceeMenuNetwork.clearScorchCountdown(player);
				String id = requireRequirementId(this.requirementId, "Great Steaming Blast launch");
				JutsuCombatService.finishModernChannel(player, id, this.slot,
						requireCooldownTicks(id, "Great Steaming Blast launch"));
			}
			playEffectSound(this.field_70170_p, this, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187616_bj, 1.0F, 0.78F);
		}

		/**
		 * Only a flying blast that has not detonated can be rifted.
		 */
		@Override
		public boolean isKamuiRiftable() {
			return func_70089_S() && !this.resolved && getState() == STATE_PROJECTILE;
		}

		/**
		 * Freezes flight for up to three ticks after the rift is reported, until relocation sets
		 * its flag.
		 */
		private boolean holdForKamuiRift() {
			if (this.kamuiRiftRelocated || this.kamuiRiftHoldTicks >= KAMUI_RIFT_HOLD_TICKS
					|| !KamuiRift.hasRifted(this)) return false;
			this.kamuiRiftHoldTicks++;
			return true;
		}

		/**
		 * Runs only on the server for a live projectile that has not detonated. The flight count
		 * restarts, giving a full 60 ticks of flight again.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
				double speed) {
			if (this.field_70170_p.field_72995_K || !func_70089_S() || this.resolved
					|| getState() != STATE_PROJECTILE) return false;
			this.kamuiRiftRelocated = true;
			this.flightTicks = 0;
			// The supplied speed is ignored; the blast keeps its own projectile speed.
			func_213317_d(safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D))
					.func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED));
			return true;
		}

		/**
		 * Moves one step per tick, igniting at the first block hit or when the flight limit is
		 * reached. A zero motion is replaced by the owner's look at full speed.
		 */
		private void tickProjectile(LivingEntity owner) {
			if (holdForKamuiRift()) return;
			Vector3d motion = func_213322_ci();
			if (motion.func_189985_c() < 1.0E-6D) {
				Vector3d fallback = owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z();
				motion = safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D))
						.func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED);
			}
			Vector3d start = func_213303_ch();
			Vector3d end = start.func_178787_e(motion);
			// A sweep blocked by DeepForestAreaControlSystem ends this tick with state and
			// position unchanged.
			if (DeepForestAreaControlSystem.blockHostileProjectileSweep(
					(ServerWorld) this.field_70170_p, this, start, end)) return;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				igniteAtGround(owner, blockHit.func_216347_e());
				return;
			}
			func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			// Example: after 10 ticks the vertical speed is -0.12 and horizontal speed about 2.40
			// (2.475 times 0.97).
			func_213317_d(new Vector3d(motion.field_72450_a * 0.997D, motion.field_72448_b - GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY, motion.field_72449_c * 0.997D));
			this.flightTicks++;
			// The count is compared after moving, so the 60th step ignites at its end point.
			if (this.flightTicks >= GREAT_STEAMING_BLAST_PROJECTILE_MAX_TICKS) {
				igniteAtGround(owner, end);
			}
		}

		private void igniteAtGround(LivingEntity owner, Vector3d impactPoint) {
			Vector3d center = resolveGroundIgnitionPoint(impactPoint);
			ignite(owner, center);
		}

		/**
		 * Traces from 1 block above the point down to 64 below and uses 0.05 above the first hit;
		 * with no ground hit the point itself is used.
		 */
		private Vector3d resolveGroundIgnitionPoint(Vector3d impactPoint) {
			Vector3d point = impactPoint == null ? func_213303_ch() : impactPoint;
			Vector3d start = point.func_72441_c(0.0D, 1.0D, 0.0D);
			Vector3d end = point.func_72441_c(0.0D, -64.0D, 0.0D);
			BlockRayTraceResult groundHit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE, this));
			return groundHit == null || groundHit.func_216346_c() == RayTraceResult.Type.MISS
					? point : groundHit.func_216347_e().func_72441_c(0.0D, 0.05D, 0.0D);
		}

		/**
		 * On a server the blast runs inside a 64-block sphere effect context; when that context
		 * absorbs it, the blast is cancelled instead of exploding.
		 */
		private void ignite(LivingEntity owner, Vector3d center) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				igniteArea(owner, center);
				return;
			}
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(
					(ServerWorld) this.field_70170_p, this.requirementId, this, center,
					GREAT_STEAMING_BLAST_RADIUS)) {
				// An absorbed blast goes through cancelBeforeCombine, which clears the UI and
				// removes it.
				if (JutsuEffectContext.current().tryAbsorb()) {
					cancelByAreaSuppression();
					return;
				}
				igniteArea(owner, center);
			}
		}

		/**
		 * Detonates once: area suppression cancels it, otherwise it stops at the center, spawns
		 * visuals, deals fixed damage over the radius, and clears the controller and the active
		 * cast.
		 */
		private void igniteArea(LivingEntity owner, Vector3d center) {
			if (this.resolved) return;
			if (this.field_70170_p instanceof ServerWorld && DeepForestAreaControlSystem.isAreaImpactSuppressed(
					(ServerWorld) this.field_70170_p, center, "scorch_great_steaming_blast", owner)) {
				cancelByAreaSuppression();
				return;
			}
			// Set before the effects, so a call made during them returns at the guard above.
			this.resolved = true;
			this.field_70180_af.func_187227_b(STATE, STATE_EXPLODING);
			this.explosionTicks = 0;
			func_213317_d(Vector3d.field_186680_a);
			func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			if (!this.field_70170_p.field_72995_K) {
				spawnImpact(this.field_70170_p, center.field_72450_a, center.field_72448_b, center.field_72449_c, IMPACT_VFX_EXPLOSION,
						MAX_IMPACT_VFX_RADIUS, getVisualSeed() ^ 0x71b);
				spawnGreatBlastExplosionParticles(this.field_70170_p, center);
				if (owner != null && this.field_70170_p instanceof ServerWorld) {
					// Damage needs both a server world and a live owner; with no owner the
					// explosion is only visual.
					JutsuRadialCombat.applyFixedDamageBypassingLocalHurtResistance(
							(ServerWorld) this.field_70170_p, owner, center,
							GREAT_STEAMING_BLAST_RADIUS,
							ElementalJutsuDamage
									.forRequirement(this.requirementId, owner),
							GREAT_STEAMING_BLAST_IMPACT_DAMAGE, true, null);
				}
				playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187539_bB, 1.35F,
						0.72F);
			}
			// Removes the controller and any remaining orbs, which clears the busy flag first.
			cleanupController(owner);
			ScorchJutsuCastHelper.clearActiveGreat(owner, this);
		}

		/**
		 * The exploding state lasts two ticks and then the entity removes itself.
		 */
		private void tickExplosion(LivingEntity owner) {
			this.explosionTicks++;
			if (this.explosionTicks >= 2) {
				func_70106_y();
			}
		}

		/**
		 * Ignored on the client and after removal.
		 */
		public void cancelByAreaSuppression() {
			if (this.field_70170_p.field_72995_K || this.field_70128_L) return;
			cancelBeforeCombine(getOwnerLiving());
		}

		/**
		 * Returns combining orbs to their owner and unblocks the controller. After launch the
		 * controller is already gone, so only the UI and cast cleanup take effect.
		 */
		private void cancelBeforeCombine(LivingEntity owner) {
			ScorchOrbControllerEntity controller = getController();
			if (controller != null) {
				controller.clearBusy();
				controller.returnCombiningOrbs();
			}
			if (owner instanceof ServerPlayerEntity) {
				IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.slot, 2);
				IceeMenuNetwork.clearScorchCountdown((ServerPlayerEntity) owner);
			}
			ScorchJutsuCastHelper.clearActiveGreat(owner, this);
			func_70106_y();
		}

		private void cleanupController(LivingEntity owner) {
			ScorchOrbControllerEntity controller = getController();
			if (controller != null) {
				controller.clearBusy();
				controller.removeWithOrbs();
			}
		}

		/**
		 * Sends only when the whole-second value changes, or at zero. Example: charge 1 leaves 39
		 * ticks and shows 2; charge 21 leaves 19 and shows 1.
		 */
		private void sendCountdown(ServerPlayerEntity owner, boolean charging) {
			if (owner == null) {
				return;
			}
			int remainingTicks = Math.max(0, GREAT_STEAMING_BLAST_COMBINE_TICKS - getChargeTicks());
			int display = (int) Math.ceil(remainingTicks / 20.0D);
			if (display != this.lastSentCountdown || remainingTicks <= 0) {
				this.lastSentCountdown = display;
				IceeMenuNetwork.sendScorchCountdown(owner, this.ownerId, remainingTicks, charging);
			}
		}

		/**
		 * Tries the synced id, then a UUID lookup on the server, then the registry entry for the
		 * owner. A blast with no controller UUID accepts any live controller at its id and adopts
		 * its UUID.
		 */
		private ScorchOrbControllerEntity getController() {
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(CONTROLLER_ID));
			if ((entity == null || (this.controllerUuid != null
					&& !this.controllerUuid.equals(entity.func_110124_au())))
					&& this.field_70170_p instanceof ServerWorld
					&& this.controllerUuid != null) {
				entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.controllerUuid);
			}
			if (!(entity instanceof ScorchOrbControllerEntity) && this.controllerUuid != null) {
				ScorchOrbControllerEntity tracked = ScorchJutsuEntityRegistry.findController(
						this.field_70170_p, this.ownerUuid);
				if (tracked != null && this.controllerUuid.equals(tracked.func_110124_au())) {
					entity = tracked;
				}
			}
			if (entity instanceof ScorchOrbControllerEntity && entity.func_70089_S()
					&& (this.controllerUuid == null || this.controllerUuid.equals(entity.func_110124_au()))) {
				ScorchOrbControllerEntity controller = (ScorchOrbControllerEntity) entity;
				this.controllerUuid = controller.func_110124_au();
				this.field_70180_af.func_187227_b(CONTROLLER_ID, controller.func_145782_y());
				return controller;
			}
			return null;
		}

		/**
		 * Keeps the stored and synced owner id current, as in the other entities.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}

		@Override
		public Element getJutsuElement() {
			return Element.SCORCH;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Registers on the server when added; when the owner cannot be found yet, the tick
		 * decides.
		 */
		@Override
		public void onAddedToWorld() {
			super.onAddedToWorld();
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = getOwnerLiving();
				if (owner != null && !trackGreatSteamingBlast(owner, this)) {
					func_70106_y();
				}
			}
		}

		@Override
		public void onRemovedFromWorld() {
			untrackGreatSteamingBlast(this);
			super.onRemovedFromWorld();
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData; both combine ticks and the synced charge are sent
		 * so client progress resumes mid-combine.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.ownerId);
			writeOptionalOwnerUuid(buffer, this.ownerUuid);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot,
					"Great Steaming Blast spawn data slot"));
			buffer.func_211400_a(requireRequirementId(this.requirementId,
					"Great Steaming Blast spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(CONTROLLER_ID));
			writeOptionalOwnerUuid(buffer, this.controllerUuid);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(this.combineTicks);
			buffer.func_150787_b(getChargeTicks());
			buffer.func_150787_b(this.flightTicks);
			buffer.func_150787_b(getVisualSeed());
		}

		/**
		 * The controller id here must be 0 or more, unlike a rifted orb's. Everything is checked
		 * before any field changes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(),
					"Great Steaming Blast spawn data owner id");
			UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(),
					"Great Steaming Blast spawn data slot");
			String readRequirementId = requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Great Steaming Blast spawn data");
			int readControllerId = requireEntityId(buffer.func_150792_a(),
					"Great Steaming Blast spawn data controller id");
			UUID readControllerUuid = readOptionalOwnerUuid(buffer);
			int readState = requireGreatBlastState(buffer.func_150792_a(),
					"Great Steaming Blast spawn data state");
			int readCombineTicks = requireNonNegativeInt(buffer.func_150792_a(),
					"Great Steaming Blast spawn data combine ticks");
			int readChargeTicks = requireNonNegativeInt(buffer.func_150792_a(),
					"Great Steaming Blast spawn data charge ticks");
			int readFlightTicks = requireNonNegativeInt(buffer.func_150792_a(),
					"Great Steaming Blast spawn data flight ticks");
			int readVisualSeed = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Great Steaming Blast spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.controllerUuid = readControllerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(CONTROLLER_ID, readControllerId);
			this.field_70180_af.func_187227_b(STATE, readState);
			this.combineTicks = readCombineTicks;
			this.flightTicks = readFlightTicks;
			this.field_70180_af.func_187227_b(CHARGE_TICKS, readChargeTicks);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
		}

		/**
		 * Required fields throw when missing or negative; FlightTicks may be missing and reads as
		 * 0, and KamuiRiftRelocated may be missing and reads as false.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
					"Great Steaming Blast saved data"), "Great Steaming Blast saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.controllerUuid = compound.func_186855_b("Controller") ? compound.func_186857_a("Controller") : null;
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
					"Great Steaming Blast saved data"), "Great Steaming Blast saved data slot");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound,
					"RequirementId", "Great Steaming Blast saved data"), "Great Steaming Blast saved data");
			this.resolved = readRequiredSavedBoolean(compound, "Resolved",
					"Great Steaming Blast saved data");
			this.combineTicks = requireNonNegativeInt(readRequiredSavedInt(compound,
					"CombineTicks", "Great Steaming Blast saved data"),
					"Great Steaming Blast saved data combine ticks");
			// A non-numeric FlightTicks also reads as 0 here, not an error.
			this.flightTicks = compound.func_150297_b("FlightTicks", TAG_ANY_NUMERIC)
					? requireNonNegativeInt(compound.func_74762_e("FlightTicks"),
							"Great Steaming Blast saved data flight ticks")
					: 0;
			this.explosionTicks = requireNonNegativeInt(readRequiredSavedInt(compound,
					"ExplosionTicks", "Great Steaming Blast saved data"),
					"Great Steaming Blast saved data explosion ticks");
			// Rift hold ticks are not saved, so a reloaded blast that was rifted but not yet
			// relocated may hold again.
			this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(CONTROLLER_ID, requireEntityId(readRequiredSavedInt(compound,
					"ControllerId", "Great Steaming Blast saved data"),
					"Great Steaming Blast saved data controller id"));
			this.field_70180_af.func_187227_b(STATE, requireGreatBlastState(readRequiredSavedInt(compound,
					"State", "Great Steaming Blast saved data"),
					"Great Steaming Blast saved data"));
			this.field_70180_af.func_187227_b(CHARGE_TICKS, requireNonNegativeInt(readRequiredSavedInt(
					compound, "ChargeTicks", "Great Steaming Blast saved data"),
					"Great Steaming Blast saved data charge ticks"));
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Great Steaming Blast saved data"));
		}

		/**
		 * The rift flag is written only when set, matching the optional read.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			if (this.controllerUuid != null) {
				compound.func_186854_a("Controller", this.controllerUuid);
			}
			compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot,
					"Great Steaming Blast saved data slot"));
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId,
					"Great Steaming Blast saved data"));
			compound.func_74757_a("Resolved", this.resolved);
			compound.func_74768_a("CombineTicks", this.combineTicks);
			compound.func_74768_a("FlightTicks", this.flightTicks);
			compound.func_74768_a("ExplosionTicks", this.explosionTicks);
			if (this.kamuiRiftRelocated) compound.func_74757_a("KamuiRiftRelocated", true);
			compound.func_74768_a("ControllerId", this.field_70180_af.func_187225_a(CONTROLLER_ID));
			compound.func_74768_a("State", getState());
			compound.func_74768_a("ChargeTicks", getChargeTicks());
			compound.func_74768_a("VisualSeed", getVisualSeed());
		}
	}

	/**
	 * A visual-only marker with a type, radius and seed that removes itself on the server after
	 * its lifetime.
	 */
	public static class ScorchImpactVfxEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Integer> VFX_TYPE = EntityDataManager.func_187226_a(ScorchImpactVfxEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(ScorchImpactVfxEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ScorchImpactVfxEntity.class,
				DataSerializers.field_187192_b);

		public ScorchImpactVfxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SCORCH_IMPACT_VFX, world);
		}

		public ScorchImpactVfxEntity(EntityType<? extends ScorchImpactVfxEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Throws for an unknown type or a radius that is not finite or is outside (0, 64].
		 */
		public void configure(double x, double y, double z, int vfxType, float radius, int seed) {
			func_70107_b(x, y, z);
			this.field_70180_af.func_187227_b(VFX_TYPE, requireScorchImpactVfxType(vfxType,
					"Scorch impact VFX configuration"));
			this.field_70180_af.func_187227_b(RADIUS, requireScorchImpactRadius(radius,
					"Scorch impact VFX configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(VFX_TYPE, IMPACT_VFX_HIT);
			this.field_70180_af.func_187214_a(RADIUS, 1.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		@Override
		public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
			if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
			super.func_70071_h_();
			this.field_70145_X = true;
			func_189654_d(true);
			// Removal is left to the server, which also ends the client copy.
			int lifetime = getVfxType() == IMPACT_VFX_EXPLOSION ? 48 : 18;
			if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= lifetime) {
				func_70106_y();
			}
		}
		}

		public int getVfxType() {
			return this.field_70180_af.func_187225_a(VFX_TYPE);
		}

		public float getRadius() {
			return this.field_70180_af.func_187225_a(RADIUS);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Example: a hit visual at age 9 gives progress 0.5.
		 */
		public float getProgress(float partialTicks) {
			float lifetime = getVfxType() == IMPACT_VFX_EXPLOSION ? 48.0F : 18.0F;
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / lifetime, 0.0F, 1.0F);
		}

		@Override
		public Element getJutsuElement() {
			return Element.SCORCH;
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData: type, radius, seed.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(requireScorchImpactVfxType(getVfxType(),
					"Scorch impact VFX spawn data"));
			buffer.writeFloat(requireScorchImpactRadius(getRadius(),
					"Scorch impact VFX spawn data"));
			buffer.func_150787_b(getVisualSeed());
		}

		/**
		 * Validates before assigning and rejects trailing bytes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readVfxType = requireScorchImpactVfxType(buffer.func_150792_a(),
					"Scorch impact VFX spawn data");
			float readRadius = requireScorchImpactRadius(buffer.readFloat(),
					"Scorch impact VFX spawn data");
			int readVisualSeed = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorch impact VFX spawn data");
			this.field_70180_af.func_187227_b(VFX_TYPE, readVfxType);
			this.field_70180_af.func_187227_b(RADIUS, readRadius);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
		}

		/**
		 * All three fields are required; a missing or invalid one throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.field_70180_af.func_187227_b(VFX_TYPE, requireScorchImpactVfxType(readRequiredSavedInt(
					compound, "VfxType", "Scorch impact VFX saved data"),
					"Scorch impact VFX saved data"));
			this.field_70180_af.func_187227_b(RADIUS, requireScorchImpactRadius(readRequiredSavedFloat(
					compound, "Radius", "Scorch impact VFX saved data"),
					"Scorch impact VFX saved data"));
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Scorch impact VFX saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("VfxType", requireScorchImpactVfxType(getVfxType(),
					"Scorch impact VFX saved data"));
			compound.func_74776_a("Radius", requireScorchImpactRadius(getRadius(),
					"Scorch impact VFX saved data"));
			compound.func_74768_a("VisualSeed", getVisualSeed());
		}
	}

	/**
	 * Public entry point with no source entity, so no metadata is inherited.
	 */
	public static void spawnImpact(World world, double x, double y, double z, int type, float radius, int seed) {
		spawnImpact(world, x, y, z, type, radius, seed, null);
	}

	/**
	 * Does nothing on the client or with a null world; the visual is configured before it is
	 * added.
	 */
	private static void spawnImpact(World world, double x, double y, double z, int type, float radius, int seed,
			Entity source) {
		if (world == null || world.field_72995_K) {
			return;
		}
		ScorchImpactVfxEntity vfx = new ScorchImpactVfxEntity(SCORCH_IMPACT_VFX, world);
		vfx.configure(x, y, z, type, radius, seed);
		// The visual takes on the source's metadata, so the same viewing rules apply to it.
		ClanMissionSystem.inheritItachiAnbuJutsuMetadata(vfx, source);
		world.func_217376_c(vfx);
	}

	/** Makes live Scorch Orbs near the damaged entity give off steam. */
	public static void emitSteamNearElementalImpact(LivingEntity damaged, DamageSource source) {
		// Server only. Each orb's own 8-tick cooldown limits how often this actually spawns steam.
		if (damaged == null || damaged.field_70170_p == null || damaged.field_70170_p.field_72995_K || source == null) return;
		AxisAlignedBB area = damaged.func_174813_aQ().func_186662_g(2.75D);
		List<ScorchOrbEntity> orbs = damaged.field_70170_p.func_175647_a(ScorchOrbEntity.class, area,
				orb -> orb != null && orb.func_70089_S() && orb.getState() != ScorchOrbEntity.STATE_CONSUMED);
		for (ScorchOrbEntity orb : orbs) orb.emitSteamFromElementalContact();
	}

	/**
	 * Server only; example radii: 0.5 becomes 0.75, 2.0 stays 2.0, and 3.0 becomes 2.35.
	 */
	public static void spawnScorchSteam(World world, double x, double y, double z, float radius, int seed) {
		if (world == null || world.field_72995_K) {
			return;
		}
		float clampedRadius = MathHelper.func_76131_a(radius, 0.75F, 2.35F);
		spawnImpact(world, x, y, z, IMPACT_VFX_HIT, clampedRadius, seed);
	}

	/**
	 * When ClanMissionSystem names a private viewer, only that player gets the sound, as a HOSTILE
	 * packet; otherwise it plays in the world under PLAYERS with a null player argument.
	 */
	private static void playEffectSound(World world, Entity effect, double x, double y, double z,
			SoundEvent sound, float volume, float pitch) {
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(effect);
		if (privateViewer != null) {
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
					SoundCategory.HOSTILE, x, y, z, volume, pitch));
		} else if (world != null) {
			world.func_184148_a(null, x, y, z, sound, SoundCategory.PLAYERS, volume, pitch);
		}
	}

	/**
	 * Interpolates each axis from the entity's stored previous coordinates to its current ones; a
	 * null entity gives zero.
	 */
	private static Vector3d getInterpolatedEntityPosition(Entity entity, float partialTicks) {
		if (entity == null) {
			return Vector3d.field_186680_a;
		}
		double x = MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
		return new Vector3d(x, y, z);
	}

	/**
	 * Per-axis interpolation; partial tick 0 gives from and 1 gives to.
	 */
	private static Vector3d lerpVector(Vector3d from, Vector3d to, float partialTicks) {
		double x = MathHelper.func_219803_d(partialTicks, from.field_72450_a, to.field_72450_a);
		double y = MathHelper.func_219803_d(partialTicks, from.field_72448_b, to.field_72448_b);
		double z = MathHelper.func_219803_d(partialTicks, from.field_72449_c, to.field_72449_c);
		return new Vector3d(x, y, z);
	}

	/**
	 * Example: (3,0,4) becomes (0.6,0,0.8). A zero or null value uses the fallback, and a zero
	 * fallback becomes +Z, so the result is always a unit vector.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		Vector3d candidate = value == null ? Vector3d.field_186680_a : value;
		if (candidate.func_189985_c() > 1.0E-8D) {
			return candidate.func_72432_b();
		}
		Vector3d safeFallback = fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback;
		return safeFallback.func_189985_c() > 1.0E-8D ? safeFallback.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
	}

	/**
	 * Matches exactly four fixed block constants.
	 */
	private static boolean isIceBlock(Block block) {
		return block == Blocks.field_150432_aD || block == Blocks.field_150403_cj || block == Blocks.field_205164_gk
				|| block == Blocks.field_185778_de;
	}

	/**
	 * Server only; sends one burst at the center pointing up.
	 */
	private static void spawnGreatBlastExplosionParticles(World world, Vector3d center) {
		if (!(world instanceof ServerWorld) || center == null) return;
		ServerWorld serverWorld = (ServerWorld) world;
		JutsuVisualBurstNetwork.send(serverWorld, 32,
				center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F,
				0, serverWorld.field_73012_v.nextInt(), 96.0D);
	}

	/**
	 * Throws IllegalArgumentException, so configure fails before any field is set.
	 */
	private static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null) {
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		}
		return owner;
	}

	/**
	 * A boolean flag followed by the UUID only when present; readOptionalOwnerUuid reads it back
	 * the same way.
	 */
	private static void writeOptionalOwnerUuid(PacketBuffer buffer, UUID ownerUuid) {
		buffer.writeBoolean(ownerUuid != null);
		if (ownerUuid != null) {
			buffer.func_179252_a(ownerUuid);
		}
	}

	private static UUID readOptionalOwnerUuid(PacketBuffer buffer) {
		return buffer.readBoolean() ? buffer.func_179253_g() : null;
	}

	/**
	 * Without a UUID only the id lookup is used. With one, the server first searches by UUID, then
	 * accepts the id lookup only if its UUID matches; clients reach the id-match path directly.
	 */
	private static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		Entity byId = world != null && ownerId >= 0 ? world.func_73045_a(ownerId) : null;
		if (ownerUuid == null) {
			return JutsuOwnerLifecycle.getLiveLivingOwner(world, byId);
		}
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner(
					(ServerWorld) world, ownerUuid);
			if (byUuid != null) {
				return byUuid;
			}
		}
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * A null compound or missing Owner key gives null.
	 */
	private static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Any numeric tag type is accepted, and a missing or non-numeric key throws.
	 */
	private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Also rejects NaN and infinite values.
	 */
	private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value)) {
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	/**
	 * Requires a byte tag, which is how booleans are stored.
	 */
	private static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		}
		return compound.func_74767_n(key);
	}

	private static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		}
		return compound.func_74779_i(key);
	}

	/**
	 * Entity ids must be 0 or more here.
	 */
	private static int requireEntityId(int entityId, String source) {
		if (entityId < 0) {
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Allows -1 as "none"; anything below that throws.
	 */
	private static int requireOptionalEntityId(int entityId, String source) {
		if (entityId < -1) {
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Accepts slot 0 or any slot ShinobiBuildSystem.isNormalSlot allows.
	 */
	static int requireNormalCombatSlot(int slot, String source) {
		if (slot != NPC_COMBAT_SLOT && !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	/**
	 * Like requireNormalCombatSlot but also allows -1 for no slot.
	 */
	static int requireOptionalCombatSlot(int slot, String source) {
		if (slot != -1 && slot != NPC_COMBAT_SLOT
				&& !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	/**
	 * Valid indices are 0..2.
	 */
	private static int requireOrbIndex(int index, String source) {
		if (index < 0 || index >= MAX_ORBS) {
			throw new IllegalStateException(source + " has invalid Scorch orb index " + index + ".");
		}
		return index;
	}

	/**
	 * Valid link counts are 0..3.
	 */
	private static int requireOrbLinkCount(int count, String source) {
		if (count < 0 || count > MAX_ORBS) {
			throw new IllegalStateException(source + " has invalid Scorch orb link count " + count + ".");
		}
		return count;
	}

	/**
	 * Valid states run from orbit to consumed, 0..4.
	 */
	private static int requireScorchOrbState(int state, String source) {
		if (state < ScorchOrbEntity.STATE_ORBIT || state > ScorchOrbEntity.STATE_CONSUMED) {
			throw new IllegalStateException(source + " has invalid Scorch orb state " + state + ".");
		}
		return state;
	}

	private static int requireGreatBlastState(int state, String source) {
		if (state < GreatSteamingBlastEntity.STATE_COMBINE
				|| state > GreatSteamingBlastEntity.STATE_EXPLODING) {
			throw new IllegalStateException(source + " has invalid Great Steaming Blast state " + state + ".");
		}
		return state;
	}

	/**
	 * Only the two impact types are valid.
	 */
	private static int requireScorchImpactVfxType(int type, String source) {
		if (type != IMPACT_VFX_HIT && type != IMPACT_VFX_EXPLOSION) {
			throw new IllegalStateException(source + " has invalid impact VFX type " + type + ".");
		}
		return type;
	}

	private static int requireNonNegativeInt(int value, String source) {
		if (value < 0) {
			throw new IllegalStateException(source + " is invalid: " + value + ".");
		}
		return value;
	}

	/**
	 * Valid tiers are 0..3; every tier read in this class passes through here or is taken from a
	 * value that did.
	 */
	private static int requireKekkeiTier(int tier, String source) {
		if (tier < 0 || tier > 3) {
			throw new IllegalStateException(source + " has invalid Kekkei Jutsu upgrade tier " + tier + ".");
		}
		return tier;
	}

	/**
	 * Radius must be finite and within (0, 64].
	 */
	private static float requireScorchImpactRadius(float value, String source) {
		if (!Float.isFinite(value) || value <= 0.0F || value > MAX_IMPACT_VFX_RADIUS) {
			throw new IllegalStateException(source + " has invalid impact radius " + value + ".");
		}
		return value;
	}

	/**
	 * Damage must be finite, non-negative and at most the cap for the given tier.
	 */
	private static float requireScorchDamage(float value, int tier, String source) {
		float cap = extremelySteamingMurderDamageCap(tier);
		if (!Float.isFinite(value) || value < 0.0F || value > cap) {
			throw new IllegalStateException(source + " is invalid: " + value + ".");
		}
		return value;
	}

	/**
	 * Throws IllegalArgumentException for a null controller.
	 */
	private static ScorchOrbControllerEntity requireController(ScorchOrbControllerEntity controller, String source) {
		if (controller == null) {
			throw new IllegalArgumentException(source + " requires a Scorch Orb controller.");
		}
		return controller;
	}

	private static GreatSteamingBlastEntity requireGreatBlast(GreatSteamingBlastEntity great, String source) {
		if (great == null) {
			throw new IllegalArgumentException(source + " requires a Great Steaming Blast entity.");
		}
		return great;
	}

	/**
	 * Rejects null, empty or unregistered ids, so requireCooldownTicks below always finds a
	 * registry entry.
	 */
	private static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.length() == 0) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
		return requirementId;
	}

	/**
	 * Looks the requirement up again after validation and returns its cooldown.
	 */
	private static int requireCooldownTicks(String requirementId, String source) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requireRequirementId(requirementId, source));
		return requirement.getCooldownTicks();
	}

	/**
	 * Checks run in order and the first refusal wins. Self-targeting, dead and spectating targets,
	 * collision skip rules, mission, NPC and village protection, and same-team targets are all
	 * refused; a null owner skips the owner-based checks.
	 */
	static boolean isValidTarget(Entity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner || target.func_175149_v()) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		return owner == null || !owner.func_184191_r(target);
	}

	/**
	 * Only server-side targets can be suppressed.
	 */
	private static boolean isDeepForestSuppressedTarget(LivingEntity target, Entity source) {
		return target != null && target.field_70170_p instanceof ServerWorld
				&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) target.field_70170_p, target, source);
	}

	/**
	 * Clears the target's hurt-resistance timer so the pulse lands, and puts the old value back on
	 * a miss. With preserveMotion, a landed hit has the target's previous velocity and velocity
	 * flag restored, undoing any push the hit added.
	 */
	private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source, float damage,
			boolean preserveMotion) {
		int previousHurtResistantTime = target.field_70172_ad;
		Vector3d previousMotion = preserveMotion ? target.func_213322_ci() : Vector3d.field_186680_a;
		boolean previousVelocityChanged = target.field_70133_I;
		target.field_70172_ad = 0;
		boolean hit = target.func_70097_a(source, damage);
		if (hit && preserveMotion) {
			target.func_213317_d(previousMotion);
			target.field_70133_I = previousVelocityChanged;
		}
		if (!hit) {
			target.field_70172_ad = previousHurtResistantTime;
		}
		return hit;
	}

	/**
	 * Like the pulse attack, but after a hit it adds a push of 0.045 blocks per tick away from the
	 * center plus 0.018 upward to the previous motion; with no center, or the target at the
	 * center, only the upward part is added.
	 */
	private static boolean attackWithMinimalKnockback(LivingEntity target, DamageSource source, float damage,
			Vector3d center) {
		int previousHurtResistantTime = target.field_70172_ad;
		Vector3d previousMotion = target.func_213322_ci();
		target.field_70172_ad = 0;
		boolean hit = target.func_70097_a(source, damage);
		if (!hit) {
			target.field_70172_ad = previousHurtResistantTime;
			return false;
		}
		Vector3d away = target.func_213303_ch().func_178788_d(center == null ? target.func_213303_ch() : center);
		Vector3d nudge = away.func_189985_c() < 1.0E-6D ? Vector3d.field_186680_a
				: away.func_72432_b().func_186678_a(0.045D);
		target.func_213317_d(previousMotion.func_72441_c(nudge.field_72450_a, 0.018D, nudge.field_72449_c));
		target.field_70133_I = true;
		return true;
	}

}
