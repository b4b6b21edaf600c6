/*
 * Runs a scripted melee clip for server players in tailed beast form. start stores a clip record
 * in persistent data, and tick advances it, firing timed contacts through the player's ordinary
 * attack. Thread-local markers let directAttack and the strength queries recognize those swings.
 * Regular clips hit the one target under the aim at two fixed ages; stage-4 full clips sweep
 * animated contact volumes from the body rig and hit each reachable target once per contact. A
 * queued follow-up waits out the current clip and then restarts through the mode system, and both
 * records stay valid only while the mode's activation, seed and action timing still match.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.mcreator.iceeramen.systems.pasture.PastureDamageReceiverEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastMeleeSystem {
	/**
	 * Length of a regular clip. It is also the minimum wait tickQueued applies after an action-3
	 * start, even when that clip is full.
	 */
	public static final int DURATION_TICKS = 10;
	/**
	 * Ages at which the two regular contacts fire; they are checked with >= so a skipped tick
	 * still fires them late.
	 */
	public static final int FIRST_CONTACT_TICK = 2;
	public static final int SECOND_CONTACT_TICK = 6;
	/**
	 * Added after selectTarget has taken 2.0 off the reach attribute.
	 */
	public static final double FORM_REACH_BONUS = 3.0;
	/**
	 * Extra growth of each candidate's hitbox, on top of its collision border, so near-misses of
	 * the aim ray still count.
	 */
	static final double AIM_TOLERANCE = 0.40;
	/**
	 * A queued entry stamped at tick 100 is still usable at 112 and is dropped at 113.
	 */
	static final int QUEUE_TICKS = DURATION_TICKS + 2;

	private static final String KEY = "iceeramen_tailed_beast_melee";
	private static final String QUEUED_KEY = KEY + "_queued";
	/**
	 * Player whose swing this class is issuing on the current thread; it is set only around the
	 * attack call.
	 */
	private static final ThreadLocal<ServerPlayerEntity> EXECUTING = new ThreadLocal<>();
	private static final ThreadLocal<Float> FULL_CONTACT_STRENGTH = new ThreadLocal<>();
	private static final ThreadLocal<Float> CONTACT_STRENGTH = new ThreadLocal<>();
	/**
	 * Reflection handles cached lazily in static fields.
	 */
	private static Field ticksSinceLastSwing;
	private static Method clientOwnership;

	private TailedBeastMeleeSystem() {
	}

	/**
	 * Server side: true only for a living player at mode stage 2 or higher. Client side: delegates to
	 * the client state class. A missing class or method throws rather than returning false.
	 */
	public static boolean ownsCombat(Entity entity) {
		if (!(entity instanceof PlayerEntity) || !entity.func_70089_S() || entity.field_70170_p == null)
			return false;
		if (!entity.field_70170_p.field_72995_K) {
			TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState((LivingEntity) entity);
			return state != null && state.getStage() >= 2;
		}
		// The client state class is only looked up reflectively on the client side.
		try {
			// Looked up once; later calls reuse the cached Method.
			if (clientOwnership == null) {
				clientOwnership = Class.forName("net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState")
						.getMethod("ownsCombat", Entity.class);
			}
			// Boolean.TRUE.equals turns a null or non-Boolean result into false.
			return Boolean.TRUE.equals(clientOwnership.invoke(null, entity));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read tailed beast combat ownership", e);
		}
	}

	public static boolean isExecutingOwnAttack(Entity entity) {
		// Identity comparison that holds only inside the attack call made by contact or
		// fullContact for that same player.
		return EXECUTING.get() == entity;
	}

	public static boolean isExecutingFullAttack(Entity entity) {
		return isExecutingOwnAttack(entity) && FULL_CONTACT_STRENGTH.get() != null;
	}

	public static float currentFullContactStrength(Entity entity) {
		return isExecutingFullAttack(entity) ? FULL_CONTACT_STRENGTH.get() : Float.NaN;
	}

	public static float currentContactStrength(Entity entity) {
		// Prefers the full-contact strength, falls back to the regular one, and gives NaN outside
		// an own attack or when neither is set.
		return !isExecutingOwnAttack(entity) ? Float.NaN
				: FULL_CONTACT_STRENGTH.get() != null ? FULL_CONTACT_STRENGTH.get()
						: CONTACT_STRENGTH.get() != null ? CONTACT_STRENGTH.get() : Float.NaN;
	}

	/**
	 * Uses the attack profile of the body's current action variant; non-players and players
	 * without a full body get DURATION_TICKS.
	 */
	public static int duration(Entity entity) {
		FullTailedBeastBodyEntity body = entity instanceof PlayerEntity
				? FullTailedBeastBodySystem.body((PlayerEntity) entity)
				: null;
		return body == null ? DURATION_TICKS
				: body.profile().attack(body.getActionVariant()).durationTicks;
	}

	public static int duration(String beast, int attack) {
		FullTailedBeastRig.AttackProfile profile = FullTailedBeastRig.of(beast).attack(attack);
		return profile.durationTicks;
	}

	public static void start(ServerPlayerEntity player, long activation, long seed, long tick) {
		// A player blocked by the exam event service gets no clip, and any existing record is left
		// untouched.
		if (!LoreChuninEventService.canAct(player)) {
			return;
		}
		CompoundNBT nbt = new CompoundNBT();
		nbt.func_74772_a("activation", activation);
		nbt.func_74772_a("seed", seed);
		nbt.func_74772_a("tick", tick);
		nbt.func_74768_a("contacts", 0);
		TailedBeastModeSystem.ActiveState state = TailedBeastModeSystem.getActiveState(player);
		// Only stage 4 marks the clip full and fixes the action variant at start, so tickClip's
		// duration and fullContact's windows use one attack profile for the whole clip.
		if (state != null && state.getStage() == 4) {
			nbt.func_74757_a("full", true);
			nbt.func_74768_a("variant", TailedBeastModeSystem.visualDetails(player).func_74762_e("action_variant"));
		}
		// Replaces any earlier clip, and dropping the queued entry stops a stale follow-up from
		// restarting the melee right after.
		player.getPersistentData().func_218657_a(KEY, nbt);
		player.getPersistentData().func_82580_o(QUEUED_KEY);
	}

	/**
	 * Overwrites any earlier queued entry; the game-time stamp drives expiry in tickQueued.
	 */
	public static void queueNext(ServerPlayerEntity player, long activation, long seed) {
		CompoundNBT queued = new CompoundNBT();
		queued.func_74772_a("activation", activation);
		queued.func_74772_a("seed", seed);
		queued.func_74772_a("tick", player.field_70170_p.func_82737_E());
		player.getPersistentData().func_218657_a(QUEUED_KEY, queued);
	}

	public static void clear(ServerPlayerEntity player) {
		player.getPersistentData().func_82580_o(KEY);
		player.getPersistentData().func_82580_o(QUEUED_KEY);
	}

	/**
	 * The running clip resolves its contacts for this tick before a queued melee may start.
	 */
	public static void tick(ServerPlayerEntity player) {
		tickClip(player);
		tickQueued(player);
	}

	private static void tickQueued(ServerPlayerEntity player) {
		if (!player.getPersistentData().func_150297_b(QUEUED_KEY, Constants.NBT.TAG_COMPOUND))
			return;
		CompoundNBT queued = player.getPersistentData().func_74775_l(QUEUED_KEY);
		CompoundNBT mode = TailedBeastModeSystem.visualDetails(player);
		long now = player.field_70170_p.func_82737_E();
		// The entry is dropped when combat ownership has ended, when the mode has been reactivated
		// or reseeded since queuing, or when it is older than QUEUE_TICKS.
		if (!ownsCombat(player) || mode.func_74763_f("activation_tick") != queued.func_74763_f("activation")
				|| mode.func_74763_f("visual_seed") != queued.func_74763_f("seed")
				|| now - queued.func_74763_f("tick") > QUEUE_TICKS) {
			player.getPersistentData().func_82580_o(QUEUED_KEY);
			return;
		}
		// Never restart a clip early; the queued melee waits until the current one has run its duration.
		if (mode.func_74762_e("action") == 3
				&& now - mode.func_74763_f("action_tick") < DURATION_TICKS) return;
		// Removed before startBufferedMelee so the entry is consumed only once.
		player.getPersistentData().func_82580_o(QUEUED_KEY);
		TailedBeastModeSystem.startBufferedMelee(player);
	}

	private static void tickClip(ServerPlayerEntity player) {
		if (!player.getPersistentData().func_150297_b(KEY, Constants.NBT.TAG_COMPOUND))
			return;
		if (!LoreChuninEventService.canAct(player)) {
			clear(player);
			return;
		}
		// The record was just checked to be present, so edits made through nbt below (contact
		// bits, strengths, hit sets) land in the stored record.
		CompoundNBT nbt = player.getPersistentData().func_74775_l(KEY);
		CompoundNBT mode = TailedBeastModeSystem.visualDetails(player);
		long age = player.field_70170_p.func_82737_E() - nbt.func_74763_f("tick");
		// The clip ends once the mode no longer shows it as the current melee (action 3 started on
		// the same tick with the same activation and seed), on negative age, or when age reaches
		// the duration; a regular clip started at 100 runs ages 0 to 9 and is removed at 110.
		if (!ownsCombat(player)
				|| mode.func_74762_e("action") != 3
				|| mode.func_74763_f("action_tick") != nbt.func_74763_f("tick")
				|| mode.func_74763_f("activation_tick") != nbt.func_74763_f("activation")
				|| mode.func_74763_f("visual_seed") != nbt.func_74763_f("seed")
				|| age < 0
				|| age >= (nbt.func_74767_n("full")
						? duration(mode.func_74779_i("beast_id"), nbt.func_74762_e("variant")) : DURATION_TICKS)) {
			player.getPersistentData().func_82580_o(KEY);
			return;
		}
		if (nbt.func_74767_n("full")) {
			fullContact(player, nbt, (int) age);
			return;
		}
		// Bit 1 marks the first contact and bit 2 the second; each bit is set before contact runs,
		// so the contact never repeats, even when it found no target.
		int contacts = nbt.func_74762_e("contacts");
		if (age >= FIRST_CONTACT_TICK && (contacts & 1) == 0) {
			nbt.func_74768_a("contacts", contacts | 1);
			contact(player, nbt, 1.10f);
		}
		// Re-read so the second update keeps bit 1. If age jumps from 1 to 7, both contacts fire
		// in this tick, first then second.
		contacts = nbt.func_74762_e("contacts");
		if (age >= SECOND_CONTACT_TICK && (contacts & 2) == 0) {
			nbt.func_74768_a("contacts", contacts | 2);
			contact(player, nbt, 0.95f);
		}
	}

	private static void fullContact(ServerPlayerEntity player, CompoundNBT nbt, int age) {
		FullTailedBeastBodyEntity body = FullTailedBeastBodySystem.body(player);
		// A rooted or silenced player skips contacts this tick while the clip keeps aging, so
		// contact windows that pass in the meantime are lost.
		if (body == null || CombatControlStatusSystem.isMovementRooted(player)
				|| CombatControlStatusSystem.isJutsuSilenced(player)) {
			return;
		}
		FullTailedBeastRig rig = body.profile();
		int variant = nbt.func_74762_e("variant");
		FullTailedBeastRig.AttackProfile attack = rig.attack(variant);
		for (int contact = 0; contact < attack.contactCount(); contact++) {
			if (!attack.contact(contact, age)) continue;
			String key = "contact_" + contact;
			// Per-contact set of target UUIDs, so a target is hit at most once per contact across
			// all ticks of its window; a missing key yields an empty compound, which is stored
			// back afterwards.
			CompoundNBT hit = nbt.func_74775_l(key);
			AxisAlignedBB sweep = fullSweep(body, variant, contact, age);
			if (sweep == null) continue;
			// Other players count only when this player may attack them.
			java.util.List<LivingEntity> targets = MultipartCombatTargets.livingEntities(player.field_70170_p, sweep,
					candidate -> candidate != player
							&& ChidoriTechniqueSupport.isValidTarget(player, candidate)
							&& (!(candidate instanceof PlayerEntity) || player.func_96122_a((PlayerEntity) candidate)));
			Vector3d center = sweep.func_189972_c();
			// Targets nearest the sweep center are attacked first.
			targets.sort(java.util.Comparator.comparingDouble(candidate ->
					MultipartCombatTargets.distanceSquared(candidate, center)));
			ContactReach reach = fullContactReach(body, variant, contact, age);
			Float previousStrength = FULL_CONTACT_STRENGTH.get();
			ServerPlayerEntity previous = EXECUTING.get();
			String strengthKey = "strength_" + contact;
			// The first tick of a contact records the cooled strength, and later ticks reuse it so
			// the cooldown reset by the first hit does not weaken later hits.
			float strength = nbt.func_150297_b(strengthKey, Constants.NBT.TAG_FLOAT)
					? nbt.func_74760_g(strengthKey) : player.func_184825_o(0.5f);
			nbt.func_74776_a(strengthKey, strength);
			// Previous marker values are restored in finally, so an outer use of the markers on
			// the same thread survives this one.
			EXECUTING.set(player);
			FULL_CONTACT_STRENGTH.set(strength);
			try {
				for (LivingEntity target : targets) {
					String id = target.func_110124_au().toString();
					// Skips targets already hit, targets with no bounds overlapping the sweep, and
					// targets no contact root can reach.
					if (hit.func_74767_n(id)
							|| !MultipartCombatTargets.anyBounds(target, sweep::func_72326_a)
							|| !fullContactVisible(reach, target)) continue;
					hit.func_74757_a(id, true);
					FullTailedBeastBodySystem.withContact(target, player, () -> player.func_71059_n(target));
				}
			} finally {
				if (previous == null) EXECUTING.remove();
				else EXECUTING.set(previous);
				if (previousStrength == null) FULL_CONTACT_STRENGTH.remove();
				else FULL_CONTACT_STRENGTH.set(previousStrength);
			}
			nbt.func_218657_a(key, hit);
			// One sound per contact, at the sweep center on the window's first tick, whether or
			// not anything was hit.
			if (age == attack.contactStart(contact)) {
				player.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 1.2f, 0.65f);
			}
		}
	}

	/**
	 * Rig-only overload with no head yaw and no pitch.
	 */
	static AxisAlignedBB fullSweep(FullTailedBeastRig rig, int attack, int contact, double age, Vector3d origin,
			float yaw) {
		return fullSweep(rig, attack, contact, age, origin, yaw, 0f, 0f);
	}

	/**
	 * Sweep for all contact roots of the contact together.
	 */
	private static AxisAlignedBB fullSweep(FullTailedBeastBodyEntity body, int attack, int contact, double age) {
		return fullSweep(body, attack, contact, age, null);
	}

	private static AxisAlignedBB fullSweep(FullTailedBeastBodyEntity body, int attack, int contact, double age,
			String root) {
		AxisAlignedBB local = null;
		// Unions bounds sampled every eighth of a tick from one tick back up to now, so fast limbs
		// cover their whole path: age 5 samples 4.0, 4.125 and so on to 5.0, which is 9 samples,
		// while age 0 samples only 0. The 0.001 keeps the last sample despite rounding.
		for (double tick = Math.max(0, age - 1); tick <= age + 0.001; tick += 0.125) {
			AxisAlignedBB bounds = root == null
					? body.profile().contactBounds(body.attackSample(tick), attack, contact)
					: body.profile().contactBounds(body.attackSample(tick), attack, contact, root);
			if (bounds != null) local = local == null ? bounds : local.func_111270_a(bounds);
		}
		// Null when no sample gave bounds; otherwise the box is placed at the body's position and
		// yaw, then grown by 0.25 on every side.
		return local == null ? null : AnimalModelGeometry.toWorld(local, body.func_213303_ch(), 1.0f,
				body.bodyYaw(1.0f), 0f, 0f).func_186662_g(0.25);
	}

	static boolean fullContactVisible(FullTailedBeastBodyEntity body, int attack, int contact, double age,
			LivingEntity target) {
		return fullContactVisible(fullContactReach(body, attack, contact, age), target);
	}

	/**
	 * Its branches stay empty when the body's core is blocked, which makes fullContactVisible
	 * false for every target.
	 */
	private static final class ContactReach {
		final FullTailedBeastBodyEntity body;
		final java.util.List<ContactBranch> branches = new java.util.ArrayList<>();

		ContactReach(FullTailedBeastBodyEntity body) {
			this.body = body;
		}
	}

	/**
	 * World point of one contact root, paired with the sweep of that root alone.
	 */
	private static final class ContactBranch {
		final Vector3d from;
		final AxisAlignedBB sweep;

		ContactBranch(Vector3d from, AxisAlignedBB sweep) {
			this.from = from;
			this.sweep = sweep;
		}
	}

	private static ContactReach fullContactReach(FullTailedBeastBodyEntity body, int attack, int contact, double age) {
		FullTailedBeastRig rig = body.profile();
		// Pose one tick back, clamped at 0, matching the start of the sweep window.
		AnimalPose.Sample pose = body.attackSample(Math.max(0, age - 1));
		double[] anchor = pose.anchor(rig.crouchBone());
		Vector3d core = FullTailedBeastBodySystem.scaledWorldPoint(body,
				new Vector3d(anchor[0], anchor[1], anchor[2]).func_186678_a(rig.scale()));
		// Body x/z at the core's height, so the first sight check runs level from the body's
		// centre line to the core.
		Vector3d column = new Vector3d(body.func_226277_ct_(), core.field_72448_b, body.func_226281_cx_());
		ContactReach result = new ContactReach(body);
		// Reach needs an unbroken line from the column to the core, then to a root, then to the
		// target; a root blocked from the core is left out.
		if (!FullTailedBeastBodySystem.visible(body, column, core)) return result;
		for (String root : rig.contactRoots(attack, contact)) {
			anchor = pose.anchor(root);
			Vector3d from = FullTailedBeastBodySystem.scaledWorldPoint(body,
					new Vector3d(anchor[0], anchor[1], anchor[2]).func_186678_a(rig.scale()));
			if (FullTailedBeastBodySystem.visible(body, core, from)) {
				AxisAlignedBB sweep = fullSweep(body, attack, contact, age, root);
				if (sweep != null) result.branches.add(new ContactBranch(from, sweep));
			}
		}
		return result;
	}

	private static boolean fullContactVisible(ContactReach reach, LivingEntity target) {
		for (ContactBranch branch : reach.branches) {
			Vector3d from = branch.from;
			AxisAlignedBB sweep = branch.sweep;
			for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
				if (!surface.func_72326_a(sweep)) continue;
				// Overlap of target box and sweep; x ranges 0..2 and 1..3 give 1..2.
				AxisAlignedBB contactBounds = new AxisAlignedBB(
						Math.max(surface.field_72340_a, sweep.field_72340_a),
						Math.max(surface.field_72338_b, sweep.field_72338_b),
						Math.max(surface.field_72339_c, sweep.field_72339_c),
						Math.min(surface.field_72336_d, sweep.field_72336_d),
						Math.min(surface.field_72337_e, sweep.field_72337_e),
						Math.min(surface.field_72334_f, sweep.field_72334_f));
				// Only the overlap point nearest the root is tested for line of sight; one visible
				// surface on any branch is enough.
				Vector3d point = FullTailedBeastBodySystem.nearest(contactBounds, from);
				if (FullTailedBeastBodySystem.visible(reach.body, from, point)) {
					return true;
				}
			}
		}
		return false;
	}

	static AxisAlignedBB fullSweep(FullTailedBeastRig rig, int attack, int contact, double age, Vector3d origin,
			float yaw, float headYaw, float pitch) {
		AxisAlignedBB local = null;
		for (double tick = Math.max(0, age - 1); tick <= age + 0.001; tick += 0.125) {
			AnimalPose.Sample pose = rig.sample(rig.attack(attack).clip, rig.attack(attack).time(tick));
			// Aim and crouch layers are applied to per-entry copy() results held in a new
			// insertion-ordered map, not to the sampled pose's own channels.
			java.util.Map<String, AnimalPose.Channels> channels = new java.util.LinkedHashMap<>();
			for (java.util.Map.Entry<String, AnimalPose.Channels> entry : pose.channels.entrySet())
				channels.put(entry.getKey(), entry.getValue().copy());
			FullTailedBeastPoseLayers.aimAndCrouch(rig, channels, headYaw, pitch, 0f);
			AxisAlignedBB bounds = rig.contactBounds(rig.sample(channels), attack, contact);
			if (bounds != null)
				local = local == null ? bounds : local.func_111270_a(bounds);
		}
		if (local == null)
			return null;
		return AnimalModelGeometry.toWorld(local, origin, 1.0f, yaw, 0f, 0f).func_186662_g(0.25);
	}

	private static void contact(ServerPlayerEntity player, CompoundNBT nbt, float pitch) {
		// The swing sound plays at the player on every contact, even when no target is found.
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(),
				SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.6f, pitch);
		LivingEntity target = selectTarget(player);
		if (target == null)
			return;
		// Strength is captured on the first contact that finds a target and is reused for the
		// second, so the cooldown reset by the first attack does not weaken the second.
		boolean firstSwing = !nbt.func_74767_n("swung");
		float strength = nbt.func_150297_b("strength", Constants.NBT.TAG_FLOAT) ? nbt.func_74760_g("strength")
				: player.func_184825_o(0.5f);
		nbt.func_74776_a("strength", strength);
		nbt.func_74757_a("swung", true);
		// On the first swing, -1 skips the restore in finally, leaving the attack's own cooldown
		// handling in place.
		int cooldown = firstSwing ? -1 : ticksSinceLastSwing(player);
		ServerPlayerEntity previous = EXECUTING.get();
		Float previousStrength = CONTACT_STRENGTH.get();
		EXECUTING.set(player);
		CONTACT_STRENGTH.set(strength);
		try {
			player.func_71059_n(target);
		} finally {
			if (previous == null) EXECUTING.remove();
			else EXECUTING.set(previous);
			if (previousStrength == null) CONTACT_STRENGTH.remove();
			else CONTACT_STRENGTH.set(previousStrength);
			// Later swings of the same clip keep the swing cooldown they started with.
			if (cooldown >= 0) setTicksSinceLastSwing(player, cooldown);
		}
	}

	/**
	 * Found once by its mapped field name and cached; both accessors below rethrow an access
	 * failure as IllegalStateException.
	 */
	private static Field swingField() {
		if (ticksSinceLastSwing == null)
			ticksSinceLastSwing = ObfuscationReflectionHelper.findField(LivingEntity.class, "field_184617_aD");
		return ticksSinceLastSwing;
	}

	static int ticksSinceLastSwing(LivingEntity entity) {
		try {
			return swingField().getInt(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("attack cooldown", e);
		}
	}

	static void setTicksSinceLastSwing(LivingEntity entity, int ticks) {
		try {
			swingField().setInt(entity, ticks);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("attack cooldown", e);
		}
	}

	static LivingEntity selectTarget(ServerPlayerEntity player) {
		// A reach attribute of 5.0 gives 5.0 - 2.0 + 3.0 = 6.0 blocks from the eyes; an attribute
		// below 2.0 clamps its part to 0, leaving 3.0.
		double reach = Math.max(0.0,
				player.func_233637_b_(ForgeMod.REACH_DISTANCE.get()) - 2.0) + FORM_REACH_BONUS;
		Vector3d origin = player.func_174824_e(1.0f);
		Vector3d end = origin.func_178787_e(player.func_70040_Z().func_186678_a(reach));
		// Block hit along the aim ray, ignoring fluids; on a miss the hit vector is the ray end,
		// so the wall distance equals full reach.
		Vector3d wall = player.field_70170_p
				.func_217299_a(new RayTraceContext(origin, end, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, player))
				.func_216347_e();
		// Squared distance, compared with squared distances to the entry points below, with a
		// small epsilon so a target exactly at the wall still counts.
		double wallDistance = origin.func_72436_e(wall);
		// Collidable, non-root entities near the ray are turned into living targets with entry
		// points; candidates behind the first block are rejected.
		return player.field_70170_p
				.func_175674_a(player, new AxisAlignedBB(origin, end).func_186662_g(1.0),
						e -> e.func_70067_L())
				.stream()
				.filter(e -> !MultipartCombatTargets.isMovementRoot(e))
				.map(e -> new Target(e, origin, end))
				.filter(hit -> hit.living != null && hit.point.isPresent()
						&& ChidoriTechniqueSupport.isValidTarget(player, hit.living)
						&& (!(hit.living instanceof PlayerEntity) || player.func_96122_a((PlayerEntity) hit.living)))
				.filter(hit -> origin.func_72436_e(hit.point.get()) <= wallDistance + 1.0e-6)
				// Non-structure targets win over structure receivers, then the nearest hit.
				.min(java.util.Comparator
						.comparing((Target hit) -> isStructureReceiver(hit.living))
						.thenComparingDouble(hit -> origin.func_72436_e(hit.point.get())))
				.map(hit -> hit.living)
				.orElse(null);
	}

	public static boolean isStructureReceiver(Entity entity) {
		return entity instanceof MiningFacilityDamageReceiverEntity
				|| entity instanceof PastureDamageReceiverEntity;
	}

	/**
	 * The living target is resolved from the hit entity and may be null, and selectTarget filters
	 * such entries out.
	 */
	private static final class Target {
		final LivingEntity living;
		final Optional<Vector3d> point;

		Target(Entity entity, Vector3d origin, Vector3d end) {
			living = MultipartCombatTargets.livingTarget(entity);
			AxisAlignedBB bounds = entity.func_174813_aQ().func_186662_g(entity.func_70111_Y() + AIM_TOLERANCE);
			// Eyes already inside the grown box count as a hit at distance 0; otherwise the point
			// is the ray segment's entry, which is empty on a miss.
			point = bounds.func_72318_a(origin) ? Optional.of(origin) : bounds.func_216365_b(origin, end);
		}
	}

	/**
	 * While the form owns combat, every attack event is canceled at highest priority unless this
	 * class issued it for the same player, so only clip contacts deal melee hits.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void directAttack(AttackEntityEvent event) {
		if (ownsCombat(event.getPlayer()) && !isExecutingOwnAttack(event.getPlayer()))
			event.setCanceled(true);
	}
}
