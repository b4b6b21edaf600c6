/*
 * Runs Chibaku Tensei and Tengai Shinsei spheres, keeping at most one Session per caster UUID in a
 * static map. A cast checks the caster, spends chakra, captures nearby terrain, spawns a
 * ChibakuEntity and registers its Session; non-Pain casters also get a chunk ticket. The sphere
 * entity calls back into tick, canDamage, destroy and forget, while tick drives the
 * ChibakuLifecycle phases: rising while forming, pulling targets, falling with ground contact,
 * then area damage on impact. Casting Tengai Shinsei over a ready sphere turns it into a falling
 * one instead of summoning a new sphere. Event handlers remove spheres on logout, dimension
 * change, death, server stop and world unload.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.server.TicketType;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChibakuTenseiSystem {
	/**
	 * Keyed by owner UUID, so a caster has at most one session; a new summon overwrites the entry.
	 * Lookups by sphere scan every value.
	 */
	private static final Map<UUID, Session> OWNERS = new HashMap<>();
	/**
	 * Ticket values are sphere UUIDs ordered by UUID.compareTo; summon adds the ticket and forget
	 * removes it with the same chunk, level and UUID.
	 */
	private static final TicketType<UUID> TICKET = TicketType.func_219484_a("iceeramen_chibaku", UUID::compareTo);

	private ChibakuTenseiSystem() {
	}

	/**
	 * Bosses only need the technique learned. Anyone else needs a recognised ability id, the
	 * Rinnegan unlock and a per-id unlock such as "iceeramen:rinnegan_tengai_shinsei_unlock".
	 * Chibaku Tensei also needs the Deva Path unlock.
	 */
	public static boolean hasUnlocks(LivingEntity owner, String id) {
		if (RinneganCombatContext.isBoss(owner))
			return RinneganCast.learned(owner, id);
		return ChibakuLifecycle.isAbility(id)
				&& ShinobiUnlockService.hasUnlock(RinneganCast.player(owner), "iceeramen:rinnegan_unlock")
				&& ShinobiUnlockService.hasUnlock(RinneganCast.player(owner), "iceeramen:" + id + "_unlock")
				&& (!"rinnegan_chibaku_tensei".equals(id)
						|| ShinobiUnlockService.hasUnlock(RinneganCast.player(owner), "iceeramen:rinnegan_deva_path"));
	}

	/**
	 * A copy grant authorises on its own; otherwise the owner needs an active Rinnegan plus the
	 * unlocks.
	 */
	private static boolean authorized(LivingEntity owner, String id) {
		return JutsuCopyAuthority.grants(owner, id) || RinneganCast.rinnegan(owner) && hasUnlocks(owner, id);
	}

	/**
	 * Rechecked every tick. A player owner must be the exact object the server's player list holds
	 * for that UUID, so a re-created player entity fails this check. A Pain path must still have
	 * its technique active. Standalone spheres need Tengai authority and the others need Chibaku
	 * authority; a converted sphere needs both.
	 */
	private static boolean validOwner(Session s) {
		return s.owner.func_70089_S() && !s.owner.func_175149_v() && !s.owner.field_70128_L
				&& s.owner.field_70170_p == s.world && (s.owner instanceof PainPathEntity ? PainTechnique.active((PainPathEntity) s.owner)
						: s.world.func_73046_m().func_184103_al().func_177451_a(s.owner.func_110124_au()) == s.owner)
				&& authorized(s.owner, s.standalone ? "rinnegan_tengai_shinsei" : "rinnegan_chibaku_tensei")
				&& (!s.converted || authorized(s.owner, "rinnegan_tengai_shinsei"));
	}

	public static boolean cast(JutsuCastContext context) {
		return cast(RinneganCast.player(context));
	}

	public static boolean castNpc(PainPathEntity owner, String id) {
		return owner.canCast(id) && cast(RinneganCast.npc(owner, id));
	}

	public static boolean hasSphere(LivingEntity actor) {
		return OWNERS.containsKey(actor.func_110124_au());
	}

	/**
	 * True only when a session exists and its lifecycle allows the fall at the owner's current
	 * game time.
	 */
	public static boolean readySphere(LivingEntity actor) {
		Session s = OWNERS.get(actor.func_110124_au());
		return s != null && s.state.canFall(actor.field_70170_p.func_82737_E());
	}

	/**
	 * Chibaku Tensei is refused while any session exists. Tengai Shinsei either converts a valid,
	 * ready sphere or summons a standalone one that replaces any existing sphere.
	 */
	private static boolean cast(RinneganCast context) {
		LivingEntity owner = context.actor();
		String id = context.getRequirement().getId();
		if (!owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v() || !authorized(owner, id)
				|| CombatControlStatusSystem.isJutsuSilenced(owner) || NarakaPathJutsu.isOccupant(owner))
			return false;
		Session existing = OWNERS.get(owner.func_110124_au());
		long now = owner.field_70170_p.func_82737_E();
		if ("rinnegan_tengai_shinsei".equals(id)) {
			// Conversion charges chakra only; the terrain check and spawn in summon are skipped.
			if (existing != null && validOwner(existing) && ChibakuLifecycle.usesReadySphere(existing.state, now)) {
				if (!context.spendChakra(ChibakuLifecycle.cost(id)))
					return false;
				existing.state.beginFall(now);
				existing.converted = true;
				// Removing through the values view deletes from the map directly. Targets outside
				// the sphere's radius are also released from the lifecycle's tracking.
				existing.targets.values().removeIf(target -> {
					boolean outside = !inside(existing, target);
					if (outside)
						existing.state.release(target.func_110124_au());
					return outside;
				});
				existing.sphere.sync(existing.state);
				context.setCooldown(ChibakuLifecycle.cooldown(id));
				return true;
			}
			return summon(context, existing, true);
		}
		if (existing != null)
			return fail(context, "You already have an active Chibaku Tensei.");
		return summon(context, null, false);
	}

	private static boolean summon(RinneganCast context, Session existing, boolean standalone) {
		LivingEntity owner = context.actor();
		String id = context.getRequirement().getId();
		long now = owner.field_70170_p.func_82737_E();
		// Chibaku forms at the caster's hand; a standalone sphere is placed from the owner's
		// position.
		Vector3d hand = standalone ? ChibakuLifecycle.standalonePosition(owner.func_213303_ch())
				: ChidoriTechniqueSupport.getHandCenter(owner, 1.0F);
		ServerWorld world = RinneganCast.world(owner);
		// The point inflated by 12 must lie inside the border. Chibaku also needs at least 13
		// blocks below the world height: with height 256, a hand at y 243 passes and y 244 fails.
		if (!ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, new AxisAlignedBB(hand, hand).func_186662_g(12.0))
				|| !standalone && hand.field_72448_b > world.func_217301_I() - 13)
			return fail(context, standalone
					? "Tengai Shinsei needs room inside the world border."
					: "Chibaku Tensei needs room below the world ceiling and inside the world border.");
		// The same seed goes to the terrain capture and the entity, so both describe the same
		// gathered blocks.
		int seed = owner.func_70681_au().nextInt();
		ChibakuTerrain terrain = ChibakuTerrain.capture(world, owner.func_213303_ch(), seed);
		if (terrain.palette.isEmpty())
			return fail(context, "This jutsu needs nearby terrain to gather.");
		// Chakra is read before and after spending, so a later refund returns what was actually
		// taken.
		double before = JutsuCombatService.getRawChakra(owner, id);
		if (!context.spendChakra(ChibakuLifecycle.cost(id)))
			return false;
		// For example, 100 before and 70 after gives 30. A rise in chakra gives 0, never a
		// negative refund.
		double paid = Math.max(0.0, before - JutsuCombatService.getRawChakra(owner, id));
		ChibakuEntity sphere = new ChibakuEntity(ChibakuEntities.SPHERE, world);
		Session s = new Session(owner, sphere, standalone ? ChibakuLifecycle.standalone(now) : new ChibakuLifecycle(now), standalone);
		sphere.initialize(owner, s.state, hand, seed, terrain);
		// If the world rejects the entity, nothing is registered and the paid chakra is refunded.
		if (!world.func_217376_c(sphere)) {
			sphere.func_70106_y();
			RinneganCast.refund(owner, paid, id);
			return false;
		}
		// The old sphere is removed only after the new one is in the world, so a failed summon
		// leaves it running.
		if (existing != null)
			existing.sphere.func_70106_y();
		OWNERS.put(owner.func_110124_au(), s);
		// Pain path owners get no ticket. For others, a level-2 ticket at the sphere's spawn chunk
		// keeps it loaded until forget.
		if (!(owner instanceof PainPathEntity)) {
			s.chunk = new ChunkPos(sphere.func_233580_cy_());
			world.func_72863_F().func_217228_a(TICKET, s.chunk, 2, sphere.func_110124_au());
		}
		context.setCooldown(ChibakuLifecycle.cooldown(id));
		return true;
	}

	/**
	 * Sends the specific reason to the caster and suppresses the generic failure message, so only
	 * one message appears.
	 */
	private static boolean fail(RinneganCast context, String message) {
		RinneganCast.message(context.actor(), new StringTextComponent(message), true);
		context.suppressFailureMessage();
		return false;
	}

	/**
	 * Linear scan matching by identity; returns null once the session has been forgotten or
	 * replaced.
	 */
	private static Session session(ChibakuEntity sphere) {
		for (Session s : OWNERS.values())
			if (s.sphere == sphere)
				return s;
		return null;
	}

	/**
	 * Hits land only while the lifecycle says the sphere is damageable. The attacker must be a
	 * living entity other than the owner or the sphere and must pass the hostile-impact rule.
	 */
	static boolean canDamage(ChibakuEntity sphere, DamageSource source) {
		Session s = session(sphere);
		if (s == null || !s.state.damageable())
			return false;
		Entity attacker = source.func_76346_g();
		return attacker instanceof LivingEntity && attacker != s.owner && attacker != sphere
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(attacker, s.owner);
	}

	static void destroy(ChibakuEntity sphere) {
		Session s = session(sphere);
		if (s != null)
			breakup(s);
	}

	/**
	 * If the lifecycle rejects the break-apart transition, nothing changes. Otherwise held targets
	 * are dropped and the entity is synced.
	 */
	private static void breakup(Session s) {
		if (!s.state.breakApart(s.world.func_82737_E()))
			return;
		s.targets.clear();
		s.sphere.sync(s.state);
		sound(s, 0.8F);
	}

	/**
	 * The counterpart to summon: drops the map entry, releases the chunk ticket and cancels an
	 * impact camera shake that would otherwise keep playing.
	 */
	static void forget(ChibakuEntity sphere) {
		Session s = session(sphere);
		if (s == null)
			return;
		OWNERS.remove(s.owner.func_110124_au());
		s.targets.clear();
		if (s.chunk != null) {
			s.world.func_72863_F().func_217222_b(TICKET, s.chunk, 2, sphere.func_110124_au());
			s.chunk = null;
		}
		if (s.state.phase() == ChibakuLifecycle.Phase.IMPACT)
			JutsuCameraShake.cancel(s.world, sphere.seed());
	}

	/**
	 * Called by the sphere each tick. It removes the sphere once its session is gone or its owner
	 * is invalid, and finishes any phase transition before moving the sphere or applying effects.
	 */
	static void tick(ChibakuEntity sphere) {
		Session s = session(sphere);
		if (s == null || !validOwner(s)) {
			sphere.func_70106_y();
			return;
		}
		long now = s.world.func_82737_E();
		ChibakuLifecycle.Phase before = s.state.phase();
		s.state.advance(now);
		// Each phase change is pushed to the entity. FORMED notifies the owner. BREAKUP and IMPACT
		// drop all held targets, and IMPACT also records where it happened.
		if (before != s.state.phase()) {
			sphere.sync(s.state);
			if (s.state.phase() == ChibakuLifecycle.Phase.FORMED)
				RinneganCast.message(s.owner, new StringTextComponent(
						"Chibaku Tensei formed — Tengai Shinsei available for 5 seconds."), true);
			else if (s.state.phase() == ChibakuLifecycle.Phase.BREAKUP) {
				s.targets.clear();
				sound(s, 0.8F);
			} else if (s.state.phase() == ChibakuLifecycle.Phase.IMPACT) {
				s.targets.clear();
				s.impact = sphere.func_213303_ch();
				sphere.sync(s.state, s.impact);
				sound(s, 4.0F);
			}
		}
		if (s.state.finished(now)) {
			sphere.func_70106_y();
			return;
		}
		// Stays zero unless this tick is a free-fall step; pull uses it to carry held targets down
		// with the sphere.
		Vector3d movement = Vector3d.field_186680_a;
		if (s.state.phase() == ChibakuLifecycle.Phase.FORMING) {
			Vector3d origin = sphere.origin();
			// While forming, height comes only from origin, cast height, world height and ticks
			// since birth, so x and z stay at the origin.
			double y = ChibakuLifecycle.ascentY(origin.field_72448_b, sphere.castY(), s.world.func_217301_I(),
					now - s.state.birth());
			sphere.func_70107_b(origin.field_72450_a, y, origin.field_72449_c);
		} else if (s.state.phase() == ChibakuLifecycle.Phase.FALLING) {
			Vector3d start = sphere.func_213303_ch();
			// The fall step grows with age. groundContact sweeps from the current y down to endY
			// and returns NaN when nothing is hit.
			double endY = start.field_72448_b - ChibakuLifecycle.fallSpeed(s.state.age(now));
			double contact = groundContact(s, start, endY);
			if (!Double.isNaN(contact)) {
				sphere.func_70107_b(start.field_72450_a, contact, start.field_72449_c);
				// The sphere rests on the contact height. If the lifecycle accepts the impact, the
				// centre is moved to its embedded position relative to the contact point.
				if (s.state.impact(now)) {
					s.targets.clear();
					s.impact = s.contactPoint;
					Vector3d embedded = ChibakuAssembly.embeddedCenter(sphere.func_213303_ch(), s.impact);
					sphere.func_70107_b(embedded.field_72450_a, embedded.field_72448_b, embedded.field_72449_c);
					sphere.sync(s.state, s.impact);
					sound(s, 4.0F);
				}
			} else if (endY + 12.0 < 0.0) {
				sphere.func_70106_y();
				return;
			} else {
				sphere.func_70107_b(start.field_72450_a, endY, start.field_72449_c);
				movement = new Vector3d(0.0, endY - start.field_72448_b, 0.0);
			}
		}
		if (s.state.phase() == ChibakuLifecycle.Phase.IMPACT)
			impact(s, now);
		else if (s.state.suctionActive(now))
			pull(s, now, movement);
	}

	/**
	 * The field box spans 48 blocks either side of the casting origin, from 32 below the cast
	 * height to 12 above the sphere's centre. Effects run inside an area scope so suppression
	 * checks apply.
	 */
	private static void pull(Session s, long now, Vector3d movement) {
		Vector3d heart = s.sphere.func_213303_ch();
		Vector3d origin = s.sphere.castingOrigin();
		boolean falling = s.state.phase() == ChibakuLifecycle.Phase.FALLING;
		AxisAlignedBB field = new AxisAlignedBB(origin.field_72450_a - 48.0,
				s.sphere.castY() - 32.0, origin.field_72449_c - 48.0, origin.field_72450_a + 48.0,
				heart.field_72448_b + 12.0, origin.field_72449_c + 48.0);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(s.world,
				"rinnegan_chibaku_tensei", s.sphere.func_110124_au(), s.owner, field, heart)) {
			// New targets are captured only before the fall; a falling sphere only keeps those it
			// already holds.
			if (!falling)
				for (LivingEntity target : s.world.func_175647_a(LivingEntity.class, field,
						t -> !(t instanceof ChibakuEntity)
								&& RinneganJutsuEntities.isCombatValidTarget(s.owner, t)))
					if (!s.targets.containsKey(target.func_110124_au())
							&& ChibakuLifecycle.inField(origin, s.sphere.castY(), heart, center(target))
							&& RinneganJutsuEntities.hasLineOfEffect(s.world, s.sphere, heart, center(target))) {
						shatterIceMirrors(s, target);
						if (CombatControlStatusSystem.canApplyControlFrom(s.owner, target))
							s.targets.put(target.func_110124_au(), target);
					}
			// Iterates a copy because targets are removed inside the loop.
			for (LivingEntity target : new ArrayList<>(s.targets.values())) {
				// While falling, range is a 12-block radius around the sphere's previous centre
				// (heart minus this tick's movement).
				boolean inRange = falling ? ChibakuLifecycle.inside(heart.func_178788_d(movement), 12.0, center(target))
						: ChibakuLifecycle.inField(origin, s.sphere.castY(), heart, center(target));
				if (inRange && target.field_70170_p == s.world)
					shatterIceMirrors(s, target);
				// Any failed check drops the target and releases it from the lifecycle, so
				// interior pulses stop for it.
				if (!inRange || target.field_70170_p != s.world
						|| !RinneganJutsuEntities.isCombatValidTarget(s.owner, target)
						|| JutsuEffectContext.isCurrentAreaSuppressed(target)
						|| !CombatControlStatusSystem.canMaintainExistingControlFrom(s.owner, target)) {
					s.targets.remove(target.func_110124_au());
					s.state.release(target.func_110124_au());
					continue;
				}
				// Held targets are dismounted. During a fall they move by the sphere's own
				// displacement with fall distance reset, and a player gets a teleport to their new
				// server position so the client follows.
				target.func_184210_p();
				if (falling && movement.func_189985_c() > 0.0) {
					target.field_70143_R = 0.0F;
					target.func_213315_a(MoverType.SELF, movement);
					if (target instanceof ServerPlayerEntity) {
						ServerPlayerEntity p = (ServerPlayerEntity) target;
						p.field_71135_a.func_147364_a(p.func_226277_ct_(), p.func_226278_cu_(), p.func_226281_cx_(),
								p.field_70177_z, p.field_70125_A);
					}
				}
				// The new velocity comes from the lifecycle's pull toward the centre. Marking the
				// entity updates trackers, and players also get their velocity sent directly.
				target.func_213317_d(ChibakuLifecycle.pull(target.func_213322_ci(), heart.func_178788_d(center(target))));
				target.field_70133_I = true;
				target.field_70143_R = 0.0F;
				if (target instanceof ServerPlayerEntity)
					((ServerPlayerEntity) target).field_71135_a
							.func_147359_a(new SEntityVelocityPacket(target));
				// 5 damage whenever the lifecycle reports an interior pulse for this target.
				if (s.state.interiorPulse(target.func_110124_au(), inside(s, target), now))
					damage(s, target, "rinnegan_chibaku_tensei", 5.0F, false);
				// Damage can break or remove the sphere mid-loop, so the pull stops once either
				// happens.
				if (s.sphere.field_70128_L
						|| s.state.phase() == ChibakuLifecycle.Phase.BREAKUP)
					return;
			}
		}
	}

	/**
	 * Players are affected only when their ice mirrors block control and the hostile-impact rule
	 * allows hitting them.
	 */
	private static void shatterIceMirrors(Session s, LivingEntity target) {
		if (target instanceof ServerPlayerEntity
				&& IceJutsuCastHelper.isDemonicIceMirrorsControlBlocked(target)
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpactOnIceMirrors(s.owner, target))
			IceJutsuCastHelper.stopDemonicIceMirrors((ServerPlayerEntity) target);
	}

	/**
	 * True if any live sphere in the target's world currently holds it.
	 */
	public static boolean isHeld(Entity target) {
		for (Session s : OWNERS.values())
			if (s.world == target.field_70170_p && !s.sphere.field_70128_L
					&& s.targets.containsKey(target.func_110124_au()))
				return true;
		return false;
	}

	/**
	 * Uses the radius at partial tick 0.
	 */
	private static boolean inside(Session s, LivingEntity target) {
		return ChibakuLifecycle.inside(s.sphere.func_213303_ch(), s.sphere.radius(0.0F), center(target));
	}

	/**
	 * Middle of the bounding box height, so tall and short entities are judged at their centre.
	 */
	private static Vector3d center(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
	}

	/**
	 * The camera shake (radius 64, strength 1.5, duration 5, seeded) and the damage pulses have
	 * separate timers. The 64-block box is narrowed to a true sphere check for each target.
	 */
	private static void impact(Session s, long now) {
		if (s.state.shockwavePulse(now))
			JutsuCameraShake.send(s.world, s.impact, 64.0, 1.5F, 5, s.sphere.seed());
		if (!s.state.impactPulse(now))
			return;
		float damagePerPulse = ChibakuLifecycle.impactPulseDamage(s.standalone,
				RinneganCombatContext.isBoss(s.owner));
		AxisAlignedBB bounds = new AxisAlignedBB(s.impact, s.impact).func_186662_g(64.0);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(s.world,
				"rinnegan_tengai_shinsei", s.sphere.func_110124_au(), s.owner, bounds, s.impact,
				b -> JutsuEffectContext.sphereIntersects(s.impact, 64.0, b))) {
			for (LivingEntity target : s.world.func_175647_a(LivingEntity.class, bounds,
					t -> !(t instanceof ChibakuEntity)
							&& RinneganJutsuEntities.isCombatValidTarget(s.owner, t)))
				if (JutsuEffectContext.sphereIntersects(s.impact, 64.0, target.func_174813_aQ())
						&& !JutsuEffectContext.isCurrentAreaSuppressed(target)) {
					damage(s, target, "rinnegan_tengai_shinsei", damagePerPulse, true);
					if (s.sphere.field_70128_L)
						break;
				}
		}
	}

	/**
	 * Rapid hits clear the invulnerability timer so every pulse can land. If the attack reports
	 * failure, the old timer is restored so a blocked hit does not strip it.
	 */
	private static void damage(Session s, LivingEntity target, String id, float damage, boolean rapid) {
		int previous = target.field_70172_ad;
		if (rapid)
			target.field_70172_ad = 0;
		if (!ShinobiDamageFeedbackAttribution.attack(s.owner, target,
				ElementalJutsuDamage.forRequirement(id, s.owner), damage) && rapid)
			target.field_70172_ad = previous;
	}

	/**
	 * Scans columns within 12 blocks of the sphere's centre and keeps the highest contact the
	 * sweep reaches. For example, x 10.5 covers columns -2 to 22.
	 */
	private static double groundContact(Session s, Vector3d start, double endY) {
		double best = Double.NaN;
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int x = MathHelper.func_76128_c(start.field_72450_a - 12.0); x <= MathHelper
				.func_76128_c(start.field_72450_a + 12.0); x++)
			for (int z = MathHelper.func_76128_c(start.field_72449_c - 12.0); z <= MathHelper
					.func_76128_c(start.field_72449_c + 12.0); z++) {
				// The load check uses the current height capped at the top buildable block, and
				// unloaded columns are skipped.
				pos.func_181079_c(x, Math.min(s.world.func_217301_I() - 1,
						MathHelper.func_76128_c(start.field_72448_b)), z);
				if (!s.world.func_175667_e(pos))
					continue;
				// Starts at the column's top motion-blocking block or the sphere's height,
				// whichever is lower, and goes down to the sweep's lowest reach but never below 0.
				int top = s.world.func_201676_a(Heightmap.Type.MOTION_BLOCKING, x, z) - 1;
				for (int y = Math.min(top,
						MathHelper.func_76128_c(start.field_72448_b)); y >= Math
								.max(0, MathHelper.func_76128_c(endY - 12.0)); y--) {
					pos.func_181079_c(x, y, z);
					// Stops the column at the first unloaded position.
					if (!s.world.func_175667_e(pos))
						break;
					for (AxisAlignedBB box : s.world.func_180495_p(pos).func_196952_d(s.world, pos)
							.func_197756_d()) {
						// Collision boxes are block-local, so each is offset by the block position
						// before the sweep test.
						AxisAlignedBB placed = box.func_72317_d(x, y, z);
						double contact = ChibakuLifecycle.contactY(start, endY, 12.0, placed);
						if (!Double.isNaN(contact) && (Double.isNaN(best) || contact > best)) {
							best = contact;
							// The contact point is the sphere's x and z clamped into the hit box,
							// 0.02 above its top.
							s.contactPoint = new Vector3d(MathHelper.func_151237_a(start.field_72450_a,
									placed.field_72340_a, placed.field_72336_d), placed.field_72337_e + 0.02,
									MathHelper.func_151237_a(start.field_72449_c, placed.field_72339_c,
											placed.field_72334_f));
						}
					}
				}
			}
		return best;
	}

	private static void sound(Session s, float volume) {
		Vector3d p = s.sphere.func_213303_ch();
		s.world.func_184148_a(null, p.field_72450_a, p.field_72448_b, p.field_72449_c,
				SoundEvents.field_187539_bB, SoundCategory.PLAYERS, volume, 0.65F);
	}

	/**
	 * Acts only when the session's owner is this exact object, so a different entity with the same
	 * UUID leaves the sphere alone.
	 */
	public static void cleanup(Entity owner) {
		Session s = OWNERS.get(owner.func_110124_au());
		if (s != null && s.owner == owner)
			s.sphere.func_70106_y();
	}

	/**
	 * The player must be held by a live session with a valid owner. While falling they must be
	 * inside the sphere; while forming or formed, inside the field.
	 */
	public static boolean isGravitySuspended(ServerPlayerEntity player) {
		for (Session s : OWNERS.values()) {
			if (s.world != player.field_70170_p || !s.targets.containsKey(player.func_110124_au()) || !validOwner(s)
					|| s.sphere.field_70128_L)
				continue;
			if (s.state.phase() == ChibakuLifecycle.Phase.FALLING && inside(s, player))
				return true;
			if ((s.state.phase() == ChibakuLifecycle.Phase.FORMING || s.state.phase() == ChibakuLifecycle.Phase.FORMED)
					&& ChibakuLifecycle.inField(s.sphere.castingOrigin(), s.sphere.castY(), s.sphere.func_213303_ch(),
							center(player)))
				return true;
		}
		return false;
	}

	/**
	 * Players who start tracking a sphere during IMPACT get the rest of the shake, offset by age %
	 * 5, if age is between 1 and 29.
	 */
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof ChibakuEntity))
			return;
		Session s = session((ChibakuEntity) event.getTarget());
		if (s == null || s.state.phase() != ChibakuLifecycle.Phase.IMPACT)
			return;
		int age = s.state.age(s.world.func_82737_E());
		if (age > 0 && age < 30)
			JutsuCameraShake.sendRemainingTo(s.world, (ServerPlayerEntity) event.getPlayer(), s.impact, 64.0, 1.5F, 5, age % 5,
					s.sphere.seed());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		cleanup(event.getPlayer());
	}

	/**
	 * Lowest priority plus the cancel check means the sphere is removed only when the travel
	 * actually goes ahead; death uses the same guard.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void travel(EntityTravelToDimensionEvent event) {
		if (!event.isCanceled())
			cleanup(event.getEntity());
	}

	@SubscribeEvent
	public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		cleanup(event.getPlayer());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		if (!event.isCanceled())
			cleanup(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void stop(FMLServerStoppingEvent event) {
		// Loops over a copy of the map's values while each sphere is removed.
		for (Session s : new ArrayList<>(OWNERS.values()))
			s.sphere.func_70106_y();
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		for (Session s : new ArrayList<>(OWNERS.values()))
			if (s.world == event.getWorld())
				s.sphere.func_70106_y();
	}

	/**
	 * Per-cast state shared between the sphere callbacks and this class's checks. world is fixed
	 * at creation and validOwner compares the owner's world against it.
	 */
	private static final class Session {
		final LivingEntity owner;
		final ChibakuEntity sphere;
		final ServerWorld world;
		final ChibakuLifecycle state;
		final boolean standalone;
		final Map<UUID, LivingEntity> targets = new HashMap<>();
		/**
		 * Set once Tengai Shinsei turns a Chibaku sphere into a falling one; validOwner then also
		 * requires Tengai authority.
		 */
		boolean converted;
		/**
		 * Stays null for Pain path owners and is cleared once the ticket is released.
		 */
		ChunkPos chunk;
		Vector3d impact;
		/**
		 * Written by groundContact on every hit and copied to impact when the lifecycle accepts
		 * the impact.
		 */
		Vector3d contactPoint;

		Session(LivingEntity owner, ChibakuEntity sphere, ChibakuLifecycle state, boolean standalone) {
			this.owner = owner;
			this.sphere = sphere;
			world = RinneganCast.world(owner);
			this.state = state;
			this.standalone = standalone;
		}
	}
}
