/*
 * Server-side Forge handlers give legendary weapons their on-hit effects, while static helpers
 * cover melee damage scaling and ability math. For Kabutowari, a lowest-priority crit handler
 * stores the crit's game time and target id in the attacker's persistent data. A highest-priority
 * hurt handler then swaps the damage for a share of the target's max health and puts the source in
 * a weak set that a lowest-priority hurt handler re-caps for non-players. Hiramekarei sources are
 * marked during melee scaling and capped once by another lowest-priority hurt handler. After final
 * damage is known, the damage handler runs at most one of the Kiba chain, Kubikiribocho heal,
 * Samehada drain or Shibuki blast.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooSwordDamage;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeCombatPolicy;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFieldSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiStatLanes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LegendaryWeaponAbilityService {
	/**
	 * isIntrinsicDamageSource matches exactly these three type strings, so secondary hits dealt
	 * with them can be told apart from ordinary melee.
	 */
	public static final String KIBA_CHAIN_DAMAGE_TYPE = "iceeramen_kiba_chain";
	public static final String SHIBUKI_BLAST_DAMAGE_TYPE = "iceeramen_shibuki_blast";
	public static final String NUIBARI_TETHER_DAMAGE_TYPE = "iceeramen_nuibari_tether";
	public static final double HIRAMEKAREI_BONUS_REACH = 1.0D;
	/**
	 * This ceiling is applied twice: inside calculateHiramekareiChakraDamage, and again by
	 * capHiramekareiChakraDamage after other hurt handlers have changed the amount.
	 */
	public static final float HIRAMEKAREI_DAMAGE_CAP = 23.0F;
	/**
	 * calculateKabutowariDamage uses MIN plus 0.03 times tier progress, so the fraction reaches
	 * 0.04 only when progress is 1, at tier level 5.
	 */
	public static final double KABUTOWARI_MIN_HEALTH_FRACTION = 0.01D;
	public static final double KABUTOWARI_MAX_HEALTH_FRACTION = 0.04D;
	public static final float KABUTOWARI_NPC_DAMAGE_CAP = 40.0F;
	/**
	 * Each chain hop searches this radius around the previous target, and each chained target
	 * takes half of the landed damage, up to eight chained targets per hit.
	 */
	public static final double KIBA_CHAIN_RADIUS = 4.0D;
	public static final float KIBA_CHAIN_DAMAGE_FRACTION = 0.50F;
	public static final int KIBA_MAX_CHAIN_TARGETS = 8;
	public static final float KIBA_PRIMARY_VFX_RADIUS = 1.65F;
	public static final float KIBA_CHAIN_VFX_RADIUS = 1.35F;
	public static final int KIBA_CHAIN_VFX_DURATION_TICKS = 10;
	/**
	 * Share of landed damage healed to the wielder; for example, 20 landed damage heals 1.8.
	 */
	public static final float KUBIKIRIBOCHO_LIFESTEAL_FRACTION = 0.09F;
	/**
	 * Share of the target's max chakra drained per hit, scaled by the weapon soft multiplier and
	 * limited to the target's current chakra.
	 */
	public static final double SAMEHADA_CHAKRA_DRAIN_FRACTION = 0.02D;
	/**
	 * Shibuki splash covers a 5-block radius around the main target, and each other target in it
	 * takes 84% of the landed damage.
	 */
	public static final double SHIBUKI_BLAST_RADIUS = 5.0D;
	public static final float SHIBUKI_BLAST_DAMAGE_FRACTION = 0.84F;
	public static final float SHIBUKI_MAIN_TARGET_KNOCKBACK = 1.15F;
	public static final double SHIBUKI_MAIN_TARGET_VERTICAL_KNOCKBACK = 0.32D;
	private static final ResourceLocation HIRAMEKAREI = itemId("hiramekarei");
	private static final ResourceLocation KABUTOWARI = itemId("kabutowari");
	private static final ResourceLocation KIBA_BLADES = itemId("kiba_blades");
	private static final ResourceLocation KUBIKIRIBOCHO = itemId("kubikiribocho");
	private static final ResourceLocation SAMEHADA = itemId("samehada");
	private static final ResourceLocation SHIBUKI = itemId("shibuki");
	/**
	 * Persistent-data keys for the game time and entity id of the last Kabutowari crit; both must
	 * match the later hurt event.
	 */
	private static final String KABUTOWARI_CRIT_TICK_TAG = "IceeKabutowariCritTick";
	private static final String KABUTOWARI_CRIT_TARGET_TAG = "IceeKabutowariCritTarget";
	/**
	 * Weak-keyed sets drop a DamageSource once nothing else refers to it, so no removal is
	 * required. The WeakHashMap-backed set has no locking of its own, which is why each access
	 * below synchronizes on the set.
	 */
	private static final Set<DamageSource> KABUTOWARI_PERCENT_SOURCES =
			Collections.newSetFromMap(new WeakHashMap<DamageSource, Boolean>());
	private static final Set<DamageSource> HIRAMEKAREI_CHAKRA_SOURCES =
			Collections.newSetFromMap(new WeakHashMap<DamageSource, Boolean>());

	private LegendaryWeaponAbilityService() {
	}

	/**
	 * Lowest priority lets this handler see the crit result that other handlers have already
	 * settled on.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCriticalHit(CriticalHitEvent event) {
		if (event == null || event.getPlayer() == null || event.getPlayer().field_70170_p == null || event.getPlayer().field_70170_p.field_72995_K
				|| !ShinobiMeleeCombatPolicy.canUseOffensiveEffects(event.getPlayer())
				|| !(event.getTarget() instanceof LivingEntity)
				|| !KABUTOWARI.equals(weaponId(event.getPlayer()))) {
			return;
		}
		// ALLOW forces a crit and DENY blocks one. Otherwise the vanilla crit decision stands.
		boolean critical = event.getResult() == Event.Result.ALLOW
				|| event.getResult() != Event.Result.DENY && event.isVanillaCritical();
		if (!critical)
			return;
		// Storing the tick and target together means a crit mark counts only for a hurt event on
		// the same target in the same game tick.
		event.getPlayer().getPersistentData().func_74772_a(KABUTOWARI_CRIT_TICK_TAG, event.getPlayer().field_70170_p.func_82737_E());
		event.getPlayer().getPersistentData().func_74768_a(KABUTOWARI_CRIT_TARGET_TAG, event.getTarget().func_145782_y());
	}

	/**
	 * Highest priority replaces the amount before other hurt handlers scale it. The claim key
	 * stops a second application for the same melee hit.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		if (melee == null || !melee.canApplyOffensiveEffects()
				|| !KABUTOWARI.equals(weaponId(melee.getAttacker()))
				|| !activatesKabutowari(melee)
				|| !melee.claim("legendary_weapon_kabutowari")) {
			return;
		}
		// Damage depends on the target's max health. For example, 200 max health at tier level 3
		// gives progress 0.5, fraction 0.025 and damage 5.0. Non-player targets are capped at 40.
		float damage = calculateKabutowariDamage(event.getEntityLiving().func_110138_aP(), tier(melee.getAttacker()),
				!(event.getEntityLiving() instanceof PlayerEntity));
		event.setAmount(damage);
		AkimichiJutsuSystem.replaceMultiSizeNpcMeleeDamageAnchors(event.getSource(), damage);
		synchronized (KABUTOWARI_PERCENT_SOURCES) {
			// Marking the source lets capKabutowariNpcDamage re-cap it later. It also makes
			// scalePlayerMeleeDamageInternal stop after the soft multiplier.
			KABUTOWARI_PERCENT_SOURCES.add(event.getSource());
		}
	}

	/**
	 * Runs last, after other handlers may have raised the percent damage, and reapplies the 40 cap
	 * to non-players only. The source stays in the set, so later hurt events with the same source
	 * are capped again.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void capKabutowariNpcDamage(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving() instanceof PlayerEntity
				|| !isKabutowariPercentSource(event.getSource()))
			return;
		// Anchors are synced to the current amount before capping. The candidate anchor is then
		// capped by the same limit and resolved against the capped amount, so both amounts respect
		// one ceiling.
		AkimichiJutsuSystem.synchronizeMultiSizeNpcMeleeDamageAnchors(event.getSource(), event.getAmount());
		float normal = Math.min(KABUTOWARI_NPC_DAMAGE_CAP, event.getAmount());
		float candidate = AkimichiJutsuSystem.getMultiSizeNpcMeleeCandidateAnchor(event.getSource());
		event.setAmount(normal);
		// Anchor resolution runs only when the candidate anchor is finite.
		if (Float.isFinite(candidate))
			AkimichiJutsuSystem.resolveMultiSizeNpcMeleeDamageAnchors(event.getSource(),
					Math.min(KABUTOWARI_NPC_DAMAGE_CAP, candidate), normal);
	}

	/**
	 * consumeHiramekareiChakraSource removes the source as it matches, so each tracked source is
	 * capped once. For example, 30 damage after other modifiers becomes 23.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void capHiramekareiChakraDamage(LivingHurtEvent event) {
		if (event == null || !consumeHiramekareiChakraSource(event.getSource()))
			return;
		AkimichiJutsuSystem.synchronizeMultiSizeNpcMeleeDamageAnchors(event.getSource(), event.getAmount());
		float normal = Math.min(HIRAMEKAREI_DAMAGE_CAP, event.getAmount());
		float candidate = AkimichiJutsuSystem.getMultiSizeNpcMeleeCandidateAnchor(event.getSource());
		event.setAmount(normal);
		if (Float.isFinite(candidate))
			AkimichiJutsuSystem.resolveMultiSizeNpcMeleeDamageAnchors(event.getSource(),
					Math.min(HIRAMEKAREI_DAMAGE_CAP, candidate), normal);
	}

	/**
	 * Lowest priority on the damage event means the amount is final, so effects scale from damage
	 * that actually landed. Zero or negative damage triggers nothing.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null || event.getAmount() <= 0.0F || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event.getSource(), event.getEntityLiving());
		if (melee == null || !melee.canApplyOffensiveEffects())
			return;
		ResourceLocation weapon = weaponId(melee.getAttacker());
		// The branches are exclusive, and each claim key blocks the same effect from running twice
		// for one melee hit.
		if (KIBA_BLADES.equals(weapon) && melee.claim("legendary_weapon_kiba_chain")) {
			applyKibaChain(melee, event.getAmount());
		} else if (KUBIKIRIBOCHO.equals(weapon) && melee.claim("legendary_weapon_kubikiribocho_lifesteal")) {
			melee.getAttacker().func_70691_i(event.getAmount() * KUBIKIRIBOCHO_LIFESTEAL_FRACTION);
		} else if (SAMEHADA.equals(weapon) && melee.claim("legendary_weapon_samehada_chakra_drain")) {
			transferSamehadaChakra(melee.getAttacker(), melee.getTarget());
		} else if (SHIBUKI.equals(weapon) && melee.claim("legendary_weapon_shibuki_blast")) {
			applyShibukiBlast(melee, event.getAmount());
		}
	}

	/**
	 * Living-target entry point. It also tracks active Hiramekarei sources so the post-hurt cap
	 * can find them.
	 */
	public static float scalePlayerMeleeDamage(PlayerEntity attacker, DamageSource source, float amount) {
		return scalePlayerMeleeDamageInternal(attacker, source, amount, true);
	}

	// Non-living recipients never fire LivingHurtEvent, so the source is not
	// tracked for Hiramekarei's post-hurt cap.
	public static float scalePlayerMeleeDamageForNonLivingTarget(PlayerEntity attacker, DamageSource source, float amount) {
		return scalePlayerMeleeDamageInternal(attacker, source, amount, false);
	}

	/**
	 * True while the attacker wields Hiramekarei in its temporary combat form.
	 */
	public static boolean isActiveHiramekarei(PlayerEntity attacker) {
		// Requires both the Hiramekarei combat identity and the held stack being in its temporary
		// combat form.
		return attacker != null && HIRAMEKAREI.equals(weaponId(attacker))
				&& HiramekareiReleaseService.isTemporaryCombatForm(attacker.func_184614_ca());
	}

	/**
	 * Caps the damage at the 23-damage ceiling while Hiramekarei is active;
	 * otherwise returns it unchanged.
	 */
	public static float capHiramekareiDamageAfterOffensiveModifiers(PlayerEntity attacker, float amount) {
		// NaN, infinite and negative amounts are rejected rather than passed through.
		if (!Float.isFinite(amount) || amount < 0.0F)
			throw new IllegalArgumentException("Hiramekarei final damage must be finite and non-negative.");
		return isActiveHiramekarei(attacker) ? Math.min(HIRAMEKAREI_DAMAGE_CAP, amount) : amount;
	}

	private static float scalePlayerMeleeDamageInternal(PlayerEntity attacker, DamageSource source,
			float amount, boolean trackLivingHurtCap) {
		if (attacker == null)
			throw new IllegalArgumentException("Legendary weapon melee scaling requires an attacker.");
		// When offensive effects are not allowed, the amount is returned untouched, without even
		// the soft multiplier.
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(attacker))
			return amount;
		// Apply the weapon's soft multiplier before Hiramekarei converts the
		// damage through chakra.
		amount *= ShinobiStatLanes.weaponSoftMultiplier(attacker);
		// Kabutowari percent damage already encodes its strength, so it takes only the soft
		// multiplier and skips chakra and lane scaling.
		if (isKabutowariPercentSource(source))
			return amount;
		if (isActiveHiramekarei(attacker)) {
			double chakra = ShinobiBuildSystem.getEffectiveStat(attacker, "chakra");
			// Anchors are synced to the pre-conversion amount, and the candidate anchor is
			// converted with the same chakra stat, so both values follow one formula.
			AkimichiJutsuSystem.synchronizeMultiSizeNpcMeleeDamageAnchors(source, amount);
			float scaled = calculateHiramekareiChakraDamage(amount, chakra);
			float candidate = AkimichiJutsuSystem.getMultiSizeNpcMeleeCandidateAnchor(source);
			if (Float.isFinite(candidate))
				AkimichiJutsuSystem.resolveMultiSizeNpcMeleeDamageAnchors(source,
						calculateHiramekareiChakraDamage(candidate, chakra), scaled);
			// Sources are tracked only for living recipients and only when non-null, because only
			// LivingHurtEvent consumes the entry.
			if (trackLivingHurtCap && source != null)
				synchronized (HIRAMEKAREI_CHAKRA_SOURCES) {
					HIRAMEKAREI_CHAKRA_SOURCES.add(source);
				}
			return scaled;
		}
		// In every other case the damage is scaled by the stat lane that outgoingLaneStat picks
		// for this source and attacker.
		return ShinobiBuildSystem.scaleOutgoingDamageForLane(attacker,
				ShinobiStatLanes.outgoingLaneStat(source, attacker), amount);
	}

	/**
	 * Negative inputs are clamped to 0. The result is base times the lane multiplier for the
	 * chakra stat, capped at 23: a base of 10 with a multiplier of 1.8 gives 18, and with a
	 * multiplier of 3 gives 23.
	 */
	public static float calculateHiramekareiChakraDamage(double baseDamage, double chakraStat) {
		double safeBase = Math.max(0.0D, baseDamage);
		double safeChakra = Math.max(0.0D, chakraStat);
		return (float) Math.min(HIRAMEKAREI_DAMAGE_CAP,
				safeBase * ShinobiBuildSystem.getLaneDamageMultiplierForStat(safeChakra));
	}

	private static boolean consumeHiramekareiChakraSource(DamageSource source) {
		if (source == null)
			return false;
		synchronized (HIRAMEKAREI_CHAKRA_SOURCES) {
			// remove tests membership and deletes in one locked step, so two callers cannot both
			// consume the same source.
			return HIRAMEKAREI_CHAKRA_SOURCES.remove(source);
		}
	}

	public static float calculateKabutowariDamage(float targetMaxHealth, LegendaryWeaponTier tier, boolean npcTarget) {
		if (!Float.isFinite(targetMaxHealth) || targetMaxHealth < 0.0F)
			throw new IllegalArgumentException("Kabutowari requires finite non-negative maximum health.");
		// A null tier counts as TIER_ONE, giving progress 0 and the 1% minimum.
		LegendaryWeaponTier safeTier = tier == null ? LegendaryWeaponTier.TIER_ONE : tier;
		double progress = (safeTier.getLevel() - 1) / 4.0D;
		float damage = (float) (targetMaxHealth * (KABUTOWARI_MIN_HEALTH_FRACTION + 0.03D * progress));
		return npcTarget ? Math.min(KABUTOWARI_NPC_DAMAGE_CAP, damage) : damage;
	}

	/**
	 * For example, 10 landed damage gives 8.4 splash damage.
	 */
	public static float calculateShibukiBlastDamage(float mainDamage) {
		if (!Float.isFinite(mainDamage) || mainDamage < 0.0F)
			throw new IllegalArgumentException("Shibuki requires finite non-negative landed melee damage.");
		return mainDamage * SHIBUKI_BLAST_DAMAGE_FRACTION;
	}

	public static boolean isIntrinsicDamageSource(DamageSource source) {
		if (source == null)
			return false;
		String type = source.func_76355_l();
		return KIBA_CHAIN_DAMAGE_TYPE.equals(type) || SHIBUKI_BLAST_DAMAGE_TYPE.equals(type)
				|| NUIBARI_TETHER_DAMAGE_TYPE.equals(type);
	}

	/**
	 * Epic Fight hits always qualify. Otherwise only a player attacker whose stored crit tick and
	 * target id match this hit qualifies.
	 */
	private static boolean activatesKabutowari(ShinobiMeleeHitContext melee) {
		if (melee.getFramework() == ShinobiMeleeHitContext.Framework.EPIC_FIGHT)
			return true;
		LivingEntity attacker = melee.getAttacker();
		return attacker instanceof PlayerEntity
				&& attacker.getPersistentData().func_74763_f(KABUTOWARI_CRIT_TICK_TAG) == attacker.field_70170_p.func_82737_E()
				&& attacker.getPersistentData().func_74762_e(KABUTOWARI_CRIT_TARGET_TAG) == melee.getTarget().func_145782_y();
	}

	private static boolean isKabutowariPercentSource(DamageSource source) {
		synchronized (KABUTOWARI_PERCENT_SOURCES) {
			return source != null && KABUTOWARI_PERCENT_SOURCES.contains(source);
		}
	}

	/**
	 * Spreads lightning breadth-first from the main target. Each newly hit target becomes a later
	 * search origin, until eight targets are chained or no origin is left.
	 */
	private static void applyKibaChain(ShinobiMeleeHitContext melee, float mainDamage) {
		LivingEntity attacker = melee.getAttacker();
		LivingEntity mainTarget = melee.getTarget();
		if (!(attacker.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) attacker.field_70170_p;
		// The primary zap starts at the attacker's hand and uses the larger primary radius.
		spawnKibaZap(world, attackerCenter(attacker), center(mainTarget), true,
				attacker.func_70681_au().nextInt());
		// The attacker and main target start as visited, so the chain never hits them.
		Set<Integer> visited = new HashSet<>();
		visited.add(attacker.func_145782_y());
		visited.add(mainTarget.func_145782_y());
		Deque<LivingEntity> frontier = new ArrayDeque<>();
		frontier.add(mainTarget);
		int chained = 0;
		while (!frontier.isEmpty() && chained < KIBA_MAX_CHAIN_TARGETS) {
			LivingEntity origin = frontier.removeFirst();
			AxisAlignedBB bounds = origin.func_174813_aQ().func_186662_g(KIBA_CHAIN_RADIUS);
			// The box search is refined by a squared-distance test, so only targets within the
			// 4-block sphere of the origin are kept.
			ArrayList<LivingEntity> candidates = new ArrayList<>(MultipartCombatTargets.livingEntities(world, bounds,
					nearby -> !visited.contains(nearby.func_145782_y()) && ChidoriTechniqueSupport.isValidTarget(attacker, nearby)
							&& MultipartCombatTargets.targetDistanceSquared(nearby, origin.func_213303_ch()) <= KIBA_CHAIN_RADIUS * KIBA_CHAIN_RADIUS));
			// Sorting nearest first means the closest candidates take the limited chain slots.
			candidates.sort(Comparator.comparingDouble(
					nearby -> MultipartCombatTargets.targetDistanceSquared(nearby, origin.func_213303_ch())));
			for (LivingEntity target : candidates) {
				if (chained >= KIBA_MAX_CHAIN_TARGETS)
					break;
				// Targets blocked from this origin are skipped without being marked visited, so a
				// later origin may still reach them.
				if (!JutsuRadialCombat.hasAreaLineOfEffect(world, center(origin), target,
						surface -> JutsuEffectContext.sphereIntersects(origin.func_213303_ch(), KIBA_CHAIN_RADIUS, surface)))
					continue;
				visited.add(target.func_145782_y());
				frontier.addLast(target);
				chained++;
				spawnKibaZap(world, center(origin), MultipartCombatTargets.aimPoint(target, center(origin), 0.5D),
						false, attacker.func_70681_au().nextInt());
				// Every hop deals half of the original landed damage with no falloff; for example,
				// 12 landed gives 6 per chained target.
				target.func_70097_a(new LegendaryWeaponDamageSource(KIBA_CHAIN_DAMAGE_TYPE, attacker),
						mainDamage * KIBA_CHAIN_DAMAGE_FRACTION);
			}
		}
	}

	private static void transferSamehadaChakra(LivingEntity attacker, LivingEntity target) {
		// Targets trapped in a Tsukuyomi field are not drained.
		if (TsukuyomiFieldSystem.isTrapped(target))
			return;
		double targetMax = ShinobiBuildSystem.getMaxChakra(target);
		double targetCurrent = Math.max(0.0D, JutsuCombatService.getRawChakra(target, "samehada target drain"));
		// For example, a target with 200 max chakra and a soft multiplier of 1 loses 4, or only 3
		// if that is all it has left.
		double drained = Math.min(targetCurrent, targetMax * SAMEHADA_CHAKRA_DRAIN_FRACTION
				* ShinobiStatLanes.weaponSoftMultiplier(attacker));
		// The wielder is restored only after the target's spend succeeds, so a failed spend
		// transfers nothing.
		if (drained <= 0.0D || !JutsuCombatService.spendRawChakra(target, drained, "samehada target drain"))
			return;
		JutsuCombatService.restoreRawChakra(attacker, drained, ShinobiBuildSystem.getMaxChakra(attacker),
				"samehada wielder transfer");
	}

	private static void applyShibukiBlast(ShinobiMeleeHitContext melee, float mainDamage) {
		LivingEntity attacker = melee.getAttacker();
		LivingEntity mainTarget = melee.getTarget();
		if (!(attacker.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) attacker.field_70170_p;
		// Particles and a sound at the main target, with sound pitch randomly spread between 0.92
		// and 1.04.
		world.func_195598_a(ParticleTypes.field_197627_t, mainTarget.func_226277_ct_(),
				mainTarget.func_226283_e_(0.5D), mainTarget.func_226281_cx_(), 3, 0.35D, 0.35D, 0.35D, 0.02D);
		world.func_184148_a(null, mainTarget.func_226277_ct_(), mainTarget.func_226278_cu_(), mainTarget.func_226281_cx_(),
				SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 0.85F,
				0.92F + attacker.func_70681_au().nextFloat() * 0.12F);
		applyShibukiKnockback(attacker, mainTarget);
		AxisAlignedBB area = mainTarget.func_174813_aQ().func_186662_g(SHIBUKI_BLAST_RADIUS);
		Vector3d blastCenter = center(mainTarget);
		// The main target is excluded, and the distance test keeps only entities within 5 blocks
		// of the main target.
		for (LivingEntity target : world.func_175647_a(LivingEntity.class, area,
				candidate -> candidate != mainTarget && ChidoriTechniqueSupport.isValidTarget(attacker, candidate)
						&& mainTarget.func_70068_e(candidate) <= SHIBUKI_BLAST_RADIUS * SHIBUKI_BLAST_RADIUS)) {
			// Each splash target needs line of effect from the main target's center.
			if (!JutsuRadialCombat.hasAreaLineOfEffect(world, blastCenter, target))
				continue;
			target.func_70097_a(new LegendaryWeaponDamageSource(SHIBUKI_BLAST_DAMAGE_TYPE, attacker),
					calculateShibukiBlastDamage(mainDamage));
		}
	}

	/**
	 * Pushes the target horizontally away from the attacker. If the two positions coincide, it
	 * falls back to the attacker's horizontal look, then to +X.
	 */
	private static void applyShibukiKnockback(LivingEntity attacker, LivingEntity mainTarget) {
		Vector3d away = mainTarget.func_213303_ch().func_178788_d(attacker.func_213303_ch());
		away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
		if (away.func_189985_c() < 1.0E-8D) {
			Vector3d look = attacker.func_70040_Z();
			away = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
		}
		if (away.func_189985_c() < 1.0E-8D)
			away = new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d direction = away.func_72432_b();
		Vector3d current = mainTarget.func_213322_ci();
		// Vertical speed is at least 0.32. If the target is already rising, half its current
		// vertical speed is added, so 0.4 upward becomes 0.52.
		mainTarget.func_213293_j(direction.field_72450_a * SHIBUKI_MAIN_TARGET_KNOCKBACK,
				Math.max(SHIBUKI_MAIN_TARGET_VERTICAL_KNOCKBACK,
						current.field_72448_b * 0.5D + SHIBUKI_MAIN_TARGET_VERTICAL_KNOCKBACK),
				direction.field_72449_c * SHIBUKI_MAIN_TARGET_KNOCKBACK);
		mainTarget.field_70133_I = true;
		mainTarget.field_70143_R = 0.0F;
	}

	private static void spawnKibaZap(ServerWorld world, Vector3d from, Vector3d to, boolean primary, int seed) {
		// Primary zaps use a 1.65 radius and chain zaps 1.35; both last 10 ticks.
		LightningStyleVfxEntity.spawn(world, 11, from, to,
				primary ? KIBA_PRIMARY_VFX_RADIUS : KIBA_CHAIN_VFX_RADIUS, KIBA_CHAIN_VFX_DURATION_TICKS, seed);
	}

	private static Vector3d attackerCenter(LivingEntity attacker) {
		Vector3d hand = ChidoriTechniqueSupport.getHandCenter(attacker, 1.0F);
		// Falls back to the body center when no hand position is available.
		return hand == null ? center(attacker) : hand;
	}

	private static Vector3d center(LivingEntity entity) {
		// Aims at 55% of the entity's height rather than at its feet.
		return new Vector3d(entity.func_226277_ct_(), entity.func_226283_e_(0.55D), entity.func_226281_cx_());
	}

	private static LegendaryWeaponTier tier(LivingEntity attacker) {
		ItemStack stack = attacker.func_184614_ca();
		// Tier comes from the progression state stored on the main-hand stack.
		return LegendaryWeaponProgression.readState(stack).getTier();
	}

	private static ResourceLocation weaponId(LivingEntity attacker) {
		// No legendary weapon identity while Perfect Susanoo's sword damage applies.
		if (attacker == null || PerfectSusanooSwordDamage.appliesTo(attacker))
			return null;
		LegendaryWeaponRegistry.Definition definition = LegendaryWeaponRegistry.findCombatIdentity(attacker.func_184614_ca());
		return definition == null ? null : definition.getItemId();
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}
}
