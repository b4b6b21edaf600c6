/*
 * Scales the combat of player-owned summons (animal summons, Pain paths, King of Hell) by how many
 * enemies crowd them. enemyCount scans a box around the body, counts targets that isEnemy accepts
 * up to 18, and caches the count per body in SAMPLES for up to 10 ticks. attackMultiplier and
 * damageMultiplier turn that count into outgoing and incoming factors. Forge events apply the
 * outgoing factor to Pain path hits and the incoming factor to damage the King of Hell takes, and
 * a world unload clears that world's cached samples.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RinneganSummonScaling {
	static final int RADIUS = 64;
	static final int REFRESH_TICKS = 10;
	/**
	 * Counting stops here because attackMultiplier already reaches its 0.80 cap at 18 enemies.
	 */
	static final int SATURATED_ENEMIES = 18;
	private static final Map<LivingEntity, Sample> SAMPLES = new WeakHashMap<>();

	private RinneganSummonScaling() {}

	static double attackMultiplier(int enemies) {
		// The first two enemies add nothing, and each one after that adds 5%: 6 enemies give 1.20,
		// and 18 or more give 1.80.
		return 1.0 + Math.min(.80, .05 * Math.max(0, enemies - 2));
	}

	static double damageMultiplier(double baseReduction, int enemies) {
		// The reduction is baseReduction plus 5% per enemy beyond two, capped at 60%. With
		// baseReduction 0, 10 enemies give 0.60, and 14 or more give 0.40.
		return 1.0 - Math.min(.60, baseReduction + .05 * Math.max(0, enemies - 2));
	}

	public static float scaleAttack(LivingEntity body, float damage) {
		return (float) (damage * attackMultiplier(enemyCount(body)));
	}

	public static double incomingMultiplier(LivingEntity body, double baseReduction) {
		return damageMultiplier(baseReduction, enemyCount(body));
	}

	public static void scalePainAttack(LivingHurtEvent event, Entity actor, ShinobiMeleeHitContext melee) {
		// A non-null melee context must win the claim for this key, so one hit context is scaled
		// only once; a hit with no context is always scaled.
		if (!(actor instanceof PainPathEntity) || melee != null && !melee.claim("rinnegan_summon_crowd"))
			return;
		event.setAmount(scaleAttack((LivingEntity) actor, event.getAmount()));
	}

	static int enemyCount(LivingEntity body) {
		PlayerEntity owner = owner(body);
		if (owner == null || body.field_70128_L || !body.func_70089_S() || !(body.field_70170_p instanceof ServerWorld)
				|| owner.field_70170_p != body.field_70170_p) {
			// An invalid body forgets its sample and counts zero, which leaves both multipliers at
			// their base values.
			SAMPLES.remove(body);
			return 0;
		}
		long tick = body.field_70170_p.func_82737_E();
		// The cache also forces a rescan if world time has gone below the sample's tick or the
		// owner UUID has changed.
		Sample sample = SAMPLES.get(body);
		// Reuse a recent count while the body has stayed near where it was taken
		if (sample != null && sample.world.get() == body.field_70170_p && sample.owner.equals(owner.func_110124_au())
				&& tick >= sample.tick && tick - sample.tick < REFRESH_TICKS
				&& sample.origin.func_72436_e(body.func_213303_ch()) <= 64.0 * 64.0)
			return sample.enemies;
		int enemies = 0;
		Vector3d origin = body.func_213303_ch();
		for (LivingEntity target : body.field_70170_p.func_175647_a(LivingEntity.class,
				new AxisAlignedBB(origin, origin).func_186662_g(RADIUS), candidate -> candidate != body && candidate != owner)) {
			if (isEnemy(body, owner, target) && ++enemies >= SATURATED_ENEMIES)
				break;
		}
		// The sample is stored even when the count is zero, so an empty area is not rescanned for
		// the next 10 ticks.
		SAMPLES.put(body, new Sample(body.field_70170_p, owner.func_110124_au(), origin, tick, enemies));
		return enemies;
	}

	private static PlayerEntity owner(LivingEntity body) {
		// Only these three types have an owner; any other body yields null and so counts no
		// enemies.
		if (body instanceof AnimalSummonEntity)
			return ((AnimalSummonEntity) body).getOwner();
		if (body instanceof PainPathEntity)
			return ((PainPathEntity) body).getOwnerPlayer();
		if (body instanceof KingOfHellEntity)
			return ((KingOfHellEntity) body).getOwner();
		return null;
	}

	static boolean isEnemy(LivingEntity body, PlayerEntity owner, LivingEntity target) {
		// Cheap exclusions come first: the body or owner, another world, dead or flagged targets,
		// anything farther than 64 units, func_184812_l_ players, and targets failing the
		// func_175723_af().func_177743_a box check.
		if (target == body || target == owner || target.field_70170_p != body.field_70170_p || !target.func_70089_S()
				|| target.field_70128_L || target.func_175149_v() || target.func_190530_aW() || target.func_82150_aj()
				|| body.func_70068_e(target) > 64.0 * 64.0 || target instanceof PlayerEntity && ((PlayerEntity) target).func_184812_l_()
				|| !body.field_70170_p.func_175723_af().func_177743_a(target.func_174813_aQ()))
			return false;
		// Summons in transition (dying, materializing or cloaked, or a king materializing or
		// dismissing) never count.
		if (target instanceof AnimalSummonEntity && (((AnimalSummonEntity) target).dying() || ((AnimalSummonEntity) target).materializing()
				|| ((AnimalSummonEntity) target).cloaked()))
			return false;
		if (target instanceof PainPathEntity && ((PainPathEntity) target).materializing())
			return false;
		if (target instanceof KingOfHellEntity && (((KingOfHellEntity) target).phase() == KingOfHellLifecycle.Phase.MATERIALIZING
				|| ((KingOfHellEntity) target).phase() == KingOfHellLifecycle.Phase.DISMISSING))
			return false;
		// Tameables owned by the summon owner's UUID are treated as allies.
		if (target instanceof TameableEntity && owner.func_110124_au().equals(((TameableEntity) target).func_184753_b()))
			return false;
		// A target is a combatant if PainTactics flags it, if it is a tameable with any owner (the
		// owner's own were already excluded), or if it is engaged with the body or the owner.
		boolean combatant = PainTactics.automaticEnemy(target)
				|| target instanceof TameableEntity && ((TameableEntity) target).func_184753_b() != null
				|| engaged(body, target) || engaged(owner, target);
		if (!combatant) {
			// Failing those checks, engagement with any Pain path in the owner's squad also makes
			// the target a combatant.
			PainTechnique.Squad squad = PainTechnique.squad(owner);
			if (squad != null)
				for (PainPathEntity path : squad.bodies.values())
					if (engaged(path, target)) {
						combatant = true;
						break;
					}
		}
		// A combatant must still pass JutsuRadialCombat's hostility check against the owner.
		return combatant && JutsuRadialCombat.isHostileByCombatRelation(owner, target);
	}

	private static boolean engaged(LivingEntity ally, LivingEntity target) {
		// Engagement works in both directions: one of the ally's two recorded entities is the
		// target, or the target is a mob whose func_70638_az is the ally.
		return ally.func_70643_av() == target || ally.func_110144_aD() == target
				|| target instanceof MobEntity && ((MobEntity) target).func_70638_az() == ally;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void kingDefense(LivingHurtEvent event) {
		if (!(event.getEntityLiving() instanceof KingOfHellEntity) || event.getSource().func_151517_h()
				|| event.getSource().func_76357_e())
			return;
		event.setAmount((float) (event.getAmount() * incomingMultiplier(event.getEntityLiving(), 0)));
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		// Runs only when func_201670_d is false, and drops samples whose weak world reference
		// matches the unloading world.
		if (!event.getWorld().func_201670_d())
			SAMPLES.values().removeIf(sample -> sample.world.get() == event.getWorld());
	}

	private static final class Sample {
		/**
		 * The world is held weakly, so a cached sample does not keep an unloaded world reachable.
		 */
		final WeakReference<World> world;
		final UUID owner;
		final Vector3d origin;
		final long tick;
		final int enemies;

		Sample(World world, UUID owner, Vector3d origin, long tick, int enemies) {
			this.world = new WeakReference<>(world);
			this.owner = owner;
			this.origin = origin;
			this.tick = tick;
			this.enemies = enemies;
		}
	}
}
