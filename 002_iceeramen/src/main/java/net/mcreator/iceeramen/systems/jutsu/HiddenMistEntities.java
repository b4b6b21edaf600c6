/*
 * Spawns and runs an NPC-owned mist field and the Silent Killing strike that depends on it.
 * castNpc or castNpcAt configure a HiddenMistEntity, spawn it and stamp a ready time in the
 * caster's persistent data. Later queries use findOwnMist to locate the caster's non-fading field.
 * castSilentKillingNpc records a PendingKill, and onLivingUpdate holds the NPC in place until the
 * strike tick and then calls strikeFromBehind. That method either applies the damage itself or
 * leaves a StrikeBonus that onStrikeHurt spends on the next matching hit. Both maps are static and
 * shared by every caster on the server side.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.HiddenMistRenderer;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Hidden Mist (NPC): a stationary mist field owned by its caster, plus the
 * Silent Killing strike that can be used from inside it.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HiddenMistEntities extends IceeramenModElements.ModElement {
	public static final String NPC_JUTSU_ID = "npc_hidden_mist";
	/**
	 * Used by castNpc and as the synced default; configure clamps any radius to between 3 and
	 * MAX_RADIUS.
	 */
	public static final float DEFAULT_RADIUS = 45F;
	// Hard ceiling for the radius; configure() and spawn data clamp to it.
	public static final float MAX_RADIUS = 64F;
	// Total lifetime in ticks (21 seconds).
	public static final int DEFAULT_LIFETIME_TICKS = 420;
	/**
	 * configure and readSpawnData keep only the low 24 bits of any tint.
	 */
	public static final int DEFAULT_TINT = 0xD2DCE6;
	/**
	 * Together with FADE_OUT_TICKS this sets the minimum lifetime configure accepts (24 + 40 = 64
	 * ticks).
	 */
	public static final int FADE_IN_TICKS = 24;
	// ~2 seconds of dissolve before the server removes the entity.
	public static final int FADE_OUT_TICKS = 40;
	// Horizontal band over which depth() ramps from 0 at the rim to 1 inside.
	public static final double RIM_FADE_BLOCKS = 4D;
	// Damage multiplier returned by consumeSilentKilling() when it is ready.
	public static final float SILENT_KILLING_MULTIPLIER = 1.6F;
	/**
	 * Gap between two multiplier grants from consumeSilentKilling.
	 */
	public static final int SILENT_KILLING_COOLDOWN_TICKS = 100;
	/**
	 * Holds the world time before which consumeSilentKilling returns 1.
	 */
	private static final String SILENT_KILLING_READY_KEY = "iceeramen_hidden_mist_silent_kill_ready";
	// Must be used while inside the caster's own active field.
	public static final String SILENT_KILLING_JUTSU_ID = "npc_silent_killing";
	// Ticks the caster stays vanished before striking; the strike is skipped
	// if the target has moved too far from where it stood.
	public static final int SILENT_KILLING_VANISH_TICKS = 24;
	public static final int SILENT_KILLING_NPC_COOLDOWN_TICKS = 240;
	/**
	 * Applied directly in the fallback strike, or to the Epic Fight hit through onStrikeHurt.
	 */
	public static final float SILENT_KILLING_STRIKE_MULTIPLIER = 2.6F;
	/**
	 * Compared against a squared distance, so the effective check is 128 * 128 = 16384.
	 */
	public static final double SILENT_KILLING_MAX_DISTANCE = 128.0D;
	public static final double SILENT_KILLING_TELL_SLOW = 0.75D;
	/**
	 * Measured from the target's position when the strike was cast, not from the caster.
	 */
	public static final double SILENT_KILLING_ESCAPE_DISTANCE = 5.0D;
	/**
	 * Caster to pending strike; an entry's presence is what isVanished reports. Weak keys let
	 * entries vanish with their entity.
	 */
	private static final Map<LivingEntity, PendingKill> PENDING_KILLS = new WeakHashMap<>();
	/**
	 * Attacker to a one-hit damage bonus, spent or expired in onStrikeHurt.
	 */
	private static final Map<LivingEntity, StrikeBonus> STRIKE_BONUS = new WeakHashMap<>();
	// Distance from the target at which the caster reappears.
	private static final double STRIKE_DISTANCE = 1.6D;
	/**
	 * Ticks the bonus stays valid after the slash starts.
	 */
	private static final int STRIKE_BONUS_TICKS = 20;

	/**
	 * The packet constructor serves as the client factory; readSpawnData then fills radius,
	 * lifetime, tint, age and fade state from the server.
	 */
	public static final EntityType<HiddenMistEntity> HIDDEN_MIST = (EntityType<HiddenMistEntity>) EntityType.Builder
			.<HiddenMistEntity>func_220322_a(HiddenMistEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(20).setCustomClientFactory(HiddenMistEntity::new)
			.func_220321_a(0.1F, 0.1F).func_206830_a("hidden_mist").setRegistryName("hidden_mist");

	/**
	 * The renderer registration runs only on the client distribution.
	 */
	public HiddenMistEntities(IceeramenModElements instance) {
		super(instance, 2612);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new HiddenMistRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		this.elements.entities.add(() -> HIDDEN_MIST);
	}

	/**
	 * target is not used. Casting fails if the caster already owns a non-fading mist nearby, or if
	 * the spawn call returns false.
	 */
	public static boolean castNpc(LivingEntity caster, @Nullable LivingEntity target) {
		if (caster == null || !(caster.field_70170_p instanceof ServerWorld) || !caster.func_70089_S() || ownsActiveMist(caster))
			return false;
		// One active field per caster.
		HiddenMistEntity mist = new HiddenMistEntity(HIDDEN_MIST, caster.field_70170_p);
		mist.configure(caster, caster.func_213303_ch(), DEFAULT_RADIUS, DEFAULT_LIFETIME_TICKS, DEFAULT_TINT);
		if (!caster.field_70170_p.func_217376_c(mist))
			return false;
		// Stamping the current time makes Silent Killing ready at once for a mist cast this way.
		caster.getPersistentData().func_74772_a(SILENT_KILLING_READY_KEY, caster.field_70170_p.func_82737_E());
		return true;
	}

	/** Casts the mist at an explicit center with a custom radius, lifetime and tint. */
	public static boolean castNpcAt(LivingEntity caster, Vector3d center, float radius, int lifetime, int tint) {
		if (caster == null || center == null || !(caster.field_70170_p instanceof ServerWorld) || !caster.func_70089_S()
				|| ownsActiveMist(caster))
			return false;
		HiddenMistEntity mist = new HiddenMistEntity(HIDDEN_MIST, caster.field_70170_p);
		// configure clamps the radius and raises short lifetimes to 64 ticks.
		mist.configure(caster, center, radius, lifetime, tint);
		if (!caster.field_70170_p.func_217376_c(mist))
			return false;
		// Silent killing becomes ready only after this field has expired.
		caster.getPersistentData().func_74772_a(SILENT_KILLING_READY_KEY,
				caster.field_70170_p.func_82737_E() + Math.max(lifetime, FADE_IN_TICKS + FADE_OUT_TICKS)
						+ FADE_OUT_TICKS);
		return true;
	}

	public static boolean ownsActiveMist(LivingEntity caster) {
		// Searches a box grown by 80 blocks around the caster. Fading mists are filtered out, so a
		// caster whose old field is fading may cast again.
		return caster != null && findOwnMist(caster, MAX_RADIUS + 16) != null;
	}

	public static boolean isInsideOwnMist(LivingEntity caster) {
		HiddenMistEntity mist = findOwnMist(caster, MAX_RADIUS + 16);
		// Zero margin means the caster must be inside the exact cylinder that contains() tests.
		return mist != null && mist.contains(caster.func_213303_ch(), 0D);
	}

	/**
	 * Returns the silent-killing multiplier at most once per cooldown (5 seconds)
	 * while the caster is inside their own mist; otherwise 1.
	 */
	public static float consumeSilentKilling(LivingEntity caster) {
		// Returns neutral 1 for a null caster or world, when field_72995_K is set, or when the
		// caster is outside its own non-fading mist.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || !isInsideOwnMist(caster))
			return 1F;
		CompoundNBT data = caster.getPersistentData();
		long now = caster.field_70170_p.func_82737_E();
		// Example: castNpc at time 1000 stamps 1000. A call at 1000 returns 1.6 and stamps 1100,
		// and a call at 1050 then returns 1.
		if (now < data.func_74763_f(SILENT_KILLING_READY_KEY))
			return 1F;
		data.func_74772_a(SILENT_KILLING_READY_KEY, now + SILENT_KILLING_COOLDOWN_TICKS);
		return SILENT_KILLING_MULTIPLIER;
	}

	public static boolean isVanished(LivingEntity caster) {
		return caster != null && PENDING_KILLS.containsKey(caster);
	}

	// Caster and target must both be inside the caster's own mist and within range.
	public static boolean canSilentKill(LivingEntity caster, @Nullable LivingEntity target) {
		// A caster with a strike already pending is rejected, so each caster has at most one
		// pending strike.
		if (caster == null || target == null || !target.func_70089_S() || target.field_70170_p != caster.field_70170_p
				|| PENDING_KILLS.containsKey(caster)
				|| caster.func_70068_e(target) > SILENT_KILLING_MAX_DISTANCE * SILENT_KILLING_MAX_DISTANCE)
			return false;
		HiddenMistEntity mist = findOwnMist(caster, MAX_RADIUS + 16);
		// Both the caster and the target are tested against the same field with zero margin.
		return mist != null && mist.contains(caster.func_213303_ch(), 0D) && mist.contains(target.func_213303_ch(), 0D);
	}

	/**
	 * Records the strike, slows the target, barks, clears the NPC's navigation and sets
	 * func_82142_c(true); onLivingUpdate later clears that flag with false.
	 */
	public static boolean castSilentKillingNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canSilentKill(caster, target) || !(caster.field_70170_p instanceof ServerWorld))
			return false;
		// The target is kept by UUID and its position is captured now, so the escape check
		// compares against where it stood at cast time.
		PENDING_KILLS.put(caster,
				new PendingKill(target.func_110124_au(), target.func_213303_ch(), caster.field_70170_p.func_82737_E() + SILENT_KILLING_VANISH_TICKS));
		// Briefly slow the target as a tell for the incoming strike.
		MovementSlowCoordinator.apply(target, "npc_silent_killing:" + caster.func_110124_au(), SILENT_KILLING_TELL_SLOW,
				SILENT_KILLING_VANISH_TICKS + 12);
		NpcFightRuntime.bark(caster, "silent_kill");
		caster.func_70661_as().func_75499_g();
		// Math.max keeps any longer cooldown already running.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), 30));
		caster.func_82142_c(true);
		return true;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// The empty-map check lets the handler return at once for every living entity while no
		// strike is pending.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || PENDING_KILLS.isEmpty())
			return;
		PendingKill pending = PENDING_KILLS.get(entity);
		if (pending == null)
			return;
		// Entries for dead or non-NPC entities are dropped and the flag is cleared, so no entity
		// stays flagged.
		if (!entity.func_70089_S() || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			PENDING_KILLS.remove(entity);
			entity.func_82142_c(false);
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		npc.func_70661_as().func_75499_g();
		// While vanished, horizontal motion is zeroed and vertical motion is capped at 0: the NPC
		// can fall but not rise.
		npc.func_213293_j(0D, Math.min(0D, npc.func_213322_ci().field_72448_b), 0D);
		if (npc.field_70170_p.func_82737_E() < pending.strikeAt)
			return;
		// The entry and flag are cleared before the target lookup, so the strike resolves once
		// even when the target is gone.
		PENDING_KILLS.remove(npc);
		npc.func_82142_c(false);
		Entity found = ((ServerWorld) npc.field_70170_p).func_217461_a(pending.target);
		if (!(found instanceof LivingEntity) || !found.func_70089_S())
			return;
		LivingEntity target = (LivingEntity) found;
		// Example: origin (0,64,0) and target at (4,64,3) gives distance 5, not above 5, so the
		// strike goes ahead; at (4,64,4) the distance is about 5.66 and the target escapes.
		if (target.func_213303_ch().func_72438_d(pending.targetOrigin) > SILENT_KILLING_ESCAPE_DISTANCE) {
			// The target escaped: reappear at its original spot without striking.
			Vector3d safe = NpcSubstitutionReaction.groundAt((ServerWorld) npc.field_70170_p, pending.targetOrigin.field_72450_a,
					pending.targetOrigin.field_72448_b, pending.targetOrigin.field_72449_c);
			// If no ground is found the NPC stays where it is but still swings.
			if (safe != null)
				npc.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
			npc.func_184609_a(Hand.MAIN_HAND);
			return;
		}
		strikeFromBehind(npc, target);
	}

	/**
	 * Teleports the NPC to a grounded spot 1.6 blocks from the target and faces it, then resolves
	 * the damage through Epic Fight or directly.
	 */
	private static void strikeFromBehind(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d look = target.func_70040_Z();
		// When the target's look has almost no horizontal part (squared length below 1.0E-4), the
		// angle points from the target toward the NPC. Otherwise it points opposite the look, in
		// atan2(z, x) form to match the cos/sin offsets below.
		double broadphaseRad = (look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c) < 1.0E-4D
				? Math.atan2(npc.func_226281_cx_() - target.func_226281_cx_(), npc.func_226277_ct_() - target.func_226277_ct_())
				: Math.atan2(-look.field_72449_c, -look.field_72450_a);
		Vector3d safe = null;
		// Prefer directly behind the target, then the flanks.
		for (double offset : new double[] {0, 40, -40, 90, -90}) {
			double radians = broadphaseRad + Math.toRadians(offset);
			safe = NpcSubstitutionReaction.groundAt(world, target.func_226277_ct_() + Math.cos(radians) * STRIKE_DISTANCE,
					target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(radians) * STRIKE_DISTANCE);
			if (safe != null)
				break;
		}
		// With no grounded candidate the strike is dropped, and the NPC reappears where it
		// vanished.
		if (safe == null)
			return;
		npc.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		// atan2(dz, dx) in degrees minus 90 turns the NPC toward the target. Example: target 1.6
		// blocks along +z gives 90 - 90 = 0.
		float yaw = (float) (MathHelper.func_181159_b(target.func_226281_cx_() - safe.field_72449_c, target.func_226277_ct_() - safe.field_72450_a) * (180D / Math.PI)) - 90F;
		// All three fields are assigned the same yaw.
		npc.field_70177_z = npc.field_70759_as = npc.field_70761_aq = yaw;
		npc.func_70671_ap().func_75651_a(target, 90F, 90F);
		npc.func_184609_a(Hand.MAIN_HAND);
		// If Epic Fight plays the slash, its hit gets the bonus in onStrikeHurt;
		// otherwise the strike is applied directly here.
		EpicFightNpcAnimationBridge.HitOwnership ownership = EpicFightNpcAnimationBridge.playMobSlash(npc);
		if (ownership == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
			// Example: with levelScale 1 the fallback deals 3.2 * 2.6 = 8.32.
			float base = 3.2F * NpcJutsuCaster.levelScale(npc);
			ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc),
					base * SILENT_KILLING_STRIKE_MULTIPLIER);
		} else {
			// The bonus names the target by UUID and expires 20 ticks after this world time.
			STRIKE_BONUS.put(npc, new StrikeBonus(target.func_110124_au(), world.func_82737_E() + STRIKE_BONUS_TICKS));
		}
	}

	@SubscribeEvent
	public static void onStrikeHurt(LivingHurtEvent event) {
		// Returns at once while no bonus is waiting, or when field_72995_K is set on the hurt
		// entity's world.
		if (STRIKE_BONUS.isEmpty() || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		Entity attacker = event.getSource().func_76346_g();
		StrikeBonus bonus = attacker instanceof LivingEntity ? STRIKE_BONUS.get(attacker) : null;
		if (bonus == null)
			return;
		// An expired bonus is discarded on the attacker's next hurt event of any kind.
		if (attacker.field_70170_p.func_82737_E() > bonus.until) {
			STRIKE_BONUS.remove(attacker);
			return;
		}
		// Hits on other entities leave the bonus waiting for the named target.
		if (!bonus.target.equals(event.getEntityLiving().func_110124_au()))
			return;
		// Removing the bonus before scaling limits it to one hit. Example: 5 damage becomes 13.
		STRIKE_BONUS.remove(attacker);
		event.setAmount(event.getAmount() * SILENT_KILLING_STRIKE_MULTIPLIER);
	}

	/**
	 * One-shot damage bonus for a given target UUID, valid up to world time until.
	 */
	private static final class StrikeBonus {
		final UUID target;
		final long until;

		StrikeBonus(UUID target, long until) {
			this.target = target;
			this.until = until;
		}
	}

	/**
	 * A strike scheduled for world time strikeAt against target, with targetOrigin used for the
	 * escape check.
	 */
	private static final class PendingKill {
		final UUID target;
		final Vector3d targetOrigin;
		final long strikeAt;

		PendingKill(UUID target, Vector3d targetOrigin, long strikeAt) {
			this.target = target;
			this.targetOrigin = targetOrigin;
			this.strikeAt = strikeAt;
		}
	}

	@Nullable
	private static HiddenMistEntity findOwnMist(LivingEntity caster, double range) {
		if (caster == null || caster.field_70170_p == null)
			return null;
		List<HiddenMistEntity> result = caster.field_70170_p.func_175647_a(HiddenMistEntity.class,
				caster.func_174813_aQ().func_186662_g(range),
				entity -> entity.func_70089_S() && entity.isOwnedBy(caster) && !entity.isFading());
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Stationary mist field owned by a caster. It fades out when the owner is
	 * gone and is removed at the end of its lifetime.
	 */
	public static final class HiddenMistEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Entity id of the owner, -1 until configure runs. resolveOwner may rewrite it when the
		 * owner is found by UUID.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(HiddenMistEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(HiddenMistEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> LIFETIME = EntityDataManager
				.func_187226_a(HiddenMistEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TINT = EntityDataManager.func_187226_a(HiddenMistEntity.class,
				DataSerializers.field_187192_b);
		// -1 means still active; a tick stamp marks when the fade-out began.
		private static final DataParameter<Integer> FADE_START = EntityDataManager
				.func_187226_a(HiddenMistEntity.class, DataSerializers.field_187192_b);
		/**
		 * Set by configure and by save data but never by readSpawnData, so on clients isOwnedBy
		 * falls back to OWNER_ID.
		 */
		private UUID ownerUuid;

		/**
		 * The packet itself is ignored; the field values arrive through readSpawnData.
		 */
		public HiddenMistEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(HIDDEN_MIST, world);
		}

		public HiddenMistEntity(EntityType<? extends HiddenMistEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/**
		 * Must run before spawning, because writeSpawnData sends these values. Example: radius 100
		 * becomes 64, radius 1 becomes 3, and lifetime 20 becomes 64.
		 */
		public void configure(LivingEntity owner, Vector3d center, float radius, int lifetime, int tint) {
			this.ownerUuid = owner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(radius, 3F, MAX_RADIUS));
			this.field_70180_af.func_187227_b(LIFETIME, Math.max(FADE_IN_TICKS + FADE_OUT_TICKS, lifetime));
			this.field_70180_af.func_187227_b(TINT, tint & 0xFFFFFF);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(RADIUS, DEFAULT_RADIUS);
			this.field_70180_af.func_187214_a(LIFETIME, DEFAULT_LIFETIME_TICKS);
			this.field_70180_af.func_187214_a(TINT, DEFAULT_TINT);
			this.field_70180_af.func_187214_a(FADE_START, -1);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is reset every tick, which keeps the field stationary.
			this.func_213317_d(Vector3d.field_186680_a);
			// Start fading once the owner is gone; remove after the fade or at
			// the end of the lifetime.
			if (!this.field_70170_p.field_72995_K) {
				// FADE_START is stamped only once, thanks to the isFading guard. Example: if the
				// owner dies at age 100, removal comes at 140 whatever the lifetime.
				LivingEntity owner = resolveOwner();
				if ((owner == null || !owner.func_70089_S() || owner.field_70128_L) && !isFading()) {
					this.field_70180_af.func_187227_b(FADE_START, this.field_70173_aa);
				}
				int fadeStart = this.field_70180_af.func_187225_a(FADE_START);
				// Natural expiry never sets FADE_START; the entity is removed at LIFETIME, and
				// getDensity's out term supplies the last 40 ticks of dissolve.
				int end = fadeStart >= 0 ? fadeStart + FADE_OUT_TICKS : this.field_70180_af.func_187225_a(LIFETIME);
				if (this.field_70173_aa >= end)
					this.func_70106_y();
			}
		}

		/**
		 * True only for an owner-loss fade, not during the final ticks of a natural lifetime, so
		 * findOwnMist still finds a mist in that final stretch.
		 */
		public boolean isFading() {
			return this.field_70180_af.func_187225_a(FADE_START) >= 0;
		}

		public float getRadius() {
			return this.field_70180_af.func_187225_a(RADIUS);
		}

		public int getTint() {
			return this.field_70180_af.func_187225_a(TINT);
		}

		/** 0..1 presentation density including opening and closing dissolves. */
		public float getDensity(float partialTicks) {
			// Example with lifetime 420: at age 12, in = 0.5 and out = 1, giving 0.5; at age 400,
			// out = 20/40 = 0.5.
			float age = this.field_70173_aa + partialTicks;
			float in = MathHelper.func_76131_a(age / FADE_IN_TICKS, 0F, 1F);
			int fadeStart = this.field_70180_af.func_187225_a(FADE_START);
			float end = fadeStart >= 0 ? fadeStart + FADE_OUT_TICKS : this.field_70180_af.func_187225_a(LIFETIME);
			float out = MathHelper.func_76131_a((end - age) / FADE_OUT_TICKS, 0F, 1F);
			return in * out;
		}

		/**
		 * Tests a vertical cylinder around the entity's position: horizontal radius plus margin,
		 * and a vertical band from -depthBelow to heightAbove, each widened by margin. Example for
		 * radius 45: 10.8 blocks up and 9.2 down.
		 */
		public boolean contains(Vector3d point, double margin) {
			double radius = this.getRadius() + margin;
			double dx = point.field_72450_a - this.func_226277_ct_();
			double dz = point.field_72449_c - this.func_226281_cx_();
			double dy = point.field_72448_b - this.func_226278_cu_();
			return dx * dx + dz * dz <= radius * radius
					&& dy >= -this.depthBelow() - margin && dy <= this.heightAbove() + margin;
		}

		public double heightAbove() {
			return 4.5D + this.getRadius() * 0.14D;
		}

		public double depthBelow() {
			return 2D + this.getRadius() * 0.16D;
		}

		/** 0 at the rim, rising to 1 over RIM_FADE_BLOCKS toward the center. */
		public float depth(Vector3d point) {
			// Example: radius 45 at distance 43 gives (45 - 43) / 4 = 0.5.
			double dx = point.field_72450_a - this.func_226277_ct_();
			double dz = point.field_72449_c - this.func_226281_cx_();
			double distance = Math.sqrt(dx * dx + dz * dz);
			return MathHelper.func_76131_a((float) ((this.getRadius() - distance) / RIM_FADE_BLOCKS), 0F, 1F);
		}

		/**
		 * A known owner UUID decides; without one, the synced entity id is compared.
		 */
		public boolean isOwnedBy(LivingEntity owner) {
			if (owner == null)
				return false;
			if (this.ownerUuid != null)
				return this.ownerUuid.equals(owner.func_110124_au());
			return this.field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y();
		}

		@Nullable
		public LivingEntity resolveOwner() {
			// An id match counts only if its UUID agrees or no UUID is known. On a ServerWorld the
			// UUID fallback also re-syncs OWNER_ID to the owner's current id.
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && (this.ownerUuid == null || this.ownerUuid.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
			if (this.field_70170_p instanceof ServerWorld && this.ownerUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
				if (byUuid instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = resolveOwner();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// The mist cannot be damaged.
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
		public boolean func_70112_a(double distance) {
			// Render from beyond the mist's own radius.
			double range = 96.0D + this.getRadius();
			return distance < range * range;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// OWNER_ID is not saved, so after a load resolveOwner finds the owner by UUID. A
			// missing FadeStart means active.
			this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
			this.field_70180_af.func_187227_b(RADIUS, compound.func_74760_g("Radius"));
			this.field_70180_af.func_187227_b(LIFETIME, compound.func_74762_e("Lifetime"));
			this.field_70180_af.func_187227_b(TINT, compound.func_74762_e("Tint"));
			this.field_70180_af.func_187227_b(FADE_START, compound.func_74764_b("FadeStart") ? compound.func_74762_e("FadeStart") : -1);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74776_a("Radius", this.getRadius());
			compound.func_74768_a("Lifetime", this.field_70180_af.func_187225_a(LIFETIME));
			compound.func_74768_a("Tint", this.getTint());
			// The -1 active sentinel is saved as it stands.
			compound.func_74768_a("FadeStart", this.field_70180_af.func_187225_a(FADE_START));
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Using NetworkHooks routes the spawn through writeSpawnData and readSpawnData.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order must match readSpawnData exactly. Age is sent so client fades line up
			// with the server, and FADE_START is sent plus one so -1 travels as 0.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.writeFloat(this.getRadius());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(LIFETIME));
			buffer.writeInt(this.getTint());
			buffer.func_150787_b(this.field_70173_aa);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(FADE_START) + 1);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The buffer is checked for a payload before reading and for leftover bytes after.
			StrictPacketValidator.requirePayload(buffer, "Hidden Mist spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			// Radius and tint are bounded as in configure, while lifetime is only raised to at
			// least 1 and age to at least 0.
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(buffer.readFloat(), 3F, MAX_RADIUS));
			this.field_70180_af.func_187227_b(LIFETIME, Math.max(1, buffer.func_150792_a()));
			this.field_70180_af.func_187227_b(TINT, buffer.readInt() & 0xFFFFFF);
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(FADE_START, buffer.func_150792_a() - 1);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Hidden Mist spawn data");
		}
	}
}
