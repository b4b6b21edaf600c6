/*
 * Runs Kurama's raid bomb, a straight-flying projectile that the server moves one fixed step per
 * tick. Each step is swept against terrain and eligible living targets, and the earliest contact
 * switches the bomb to an impact phase that deals distance-scaled damage and knockback. All shared
 * state lives in two synced entries: DETAILS (owner, encounter epoch, phase timestamps, seed,
 * damage, radii, flight limit) and PHASE (0 while flying, 1 after impact). Clients read these
 * entries to extrapolate and animate the bomb. The bomb removes itself when its owner is missing,
 * dead or from another epoch, on peaceful difficulty, near unloaded chunks or once its phase age
 * runs out; static helpers let the owner query and clear its bombs.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuProjectileLifecycle;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.KamuiRift;
import net.mcreator.iceeramen.systems.jutsu.KamuiRiftRelocatable;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.PlayerBeastBombSweep;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombSystem;
import net.mcreator.iceeramen.systems.jutsu.RedirectableJutsuProjectile;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastBombProjectile;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class TailedBeastRaidBombEntity extends Entity implements ElementalJutsuEntity, RedirectableJutsuProjectile, TailedBeastBombProjectile, KamuiRiftRelocatable {

	public static final String SOURCE_ID = "kurama_tailed_beast_bomb";
	/**
	 * Distance by which the owner's bounding box is grown to search for its bombs in hasOwned and
	 * removeOwned; bombs beyond it are neither pruned nor counted.
	 */
	private static final double CLEANUP_RADIUS = 256.0;
	/**
	 * A bomb that KamuiRift reports as rifted but that has not yet been relocated may wait this
	 * many ticks; the increment-then-compare lets ticks 1 to 5 pass and removes it on the sixth.
	 */
	private static final int KAMUI_RIFT_HOLD_LIMIT = 5;
	/**
	 * Server-side only and neither synced nor saved; once set, awaitingKamuiRift stays false for
	 * the rest of the bomb's life.
	 */
	private boolean kamuiRiftRelocated;
	private int kamuiRiftHold;
	/**
	 * Always replaced with a modified copy and set back, never edited in place, so the data
	 * manager sees a different value and resends it to clients.
	 */
	private static final DataParameter<CompoundNBT> DETAILS = EntityDataManager.func_187226_a(TailedBeastRaidBombEntity.class, DataSerializers.field_192734_n);
	/**
	 * 0 means in flight and 1 means impact; only beginImpact moves it to 1.
	 */
	private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(TailedBeastRaidBombEntity.class, DataSerializers.field_187192_b);

	public TailedBeastRaidBombEntity(EntityType<? extends TailedBeastRaidBombEntity> type, World world) {
		super(type, world);
		// With gravity off, the bomb's path is only its fixed per-tick motion.
		this.func_189654_d(true);
	}

	/**
	 * Client-side construction from the spawn packet; the owner, timing and radii arrive
	 * afterwards through synced data, not through the packet.
	 */
	public TailedBeastRaidBombEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(TailedBeastRaidContent.BOMB, world);
	}

	/**
	 * Defaults are an empty compound and phase 0; until launch fills DETAILS, the numeric
	 * accessors read missing keys as zero and flightLimit falls back to 62.
	 */
	@Override protected void func_70088_a() { this.field_70180_af.func_187214_a(DETAILS, new CompoundNBT()); this.field_70180_af.func_187214_a(PHASE, 0); }
	/**
	 * A bomb loaded from saved data discards itself and nothing is written on save, so bombs never
	 * survive a reload.
	 */
	@Override protected void func_70037_a(CompoundNBT tag) { this.func_70106_y(); }
	@Override protected void func_213281_b(CompoundNBT tag) {}
	@Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

	/**
	 * Invalid arguments throw: a missing or dead owner, an owner in another world, a non-finite
	 * origin, a visual radius outside (0, 10] or an impact radius outside (0, 80]. Situational
	 * failures return null instead. A non-null result may already be in the impact phase if the
	 * muzzle was blocked.
	 */
	public static TailedBeastRaidBombEntity launch(ServerWorld world, TailedBeastRaidEntity owner, Vector3d origin, Vector3d frozenAimPoint, int seed, float centerDamage, float edgeDamage, double impactRadius, double visualRadius) {
		if (world == null || owner == null || owner.field_70170_p != world || !owner.raidAlive() || !TailedBeastRaidBombRules.finite(origin) || !Double.isFinite(visualRadius) || visualRadius <= 0.0 || visualRadius > 10.0 || !Double.isFinite(impactRadius) || impactRadius <= 0.0 || impactRadius > 80.0)
			throw new IllegalArgumentException("Raid bomb requires its live owner and bounded radii.");
		// The direction is derived from the mouth socket and the frozen aim point, with the
		// owner's current action direction also supplied to the rules.
		Vector3d direction = TailedBeastRaidBombRules.frozenDirection(owner.mouthSocket(0.0F), frozenAimPoint, owner.actionDirection());
		TailedBeastRaidBombRules.damage(0.0, impactRadius, centerDamage, edgeDamage);
		TailedBeastRaidBombEntity bomb = new TailedBeastRaidBombEntity(TailedBeastRaidContent.BOMB, world);
		CompoundNBT data = new CompoundNBT();
		// flight_tick is the world game time at launch; phaseAge and the flight-limit expiry both
		// count from it.
		data.func_186854_a("owner", owner.func_110124_au()); data.func_74768_a("epoch", owner.encounterEpoch()); data.func_74772_a("flight_tick", world.func_82737_E()); data.func_74768_a("seed", seed); data.func_74776_a("center", centerDamage); data.func_74776_a("edge", edgeDamage); data.func_74780_a("impact_radius", impactRadius); data.func_74780_a("visual_radius", visualRadius); data.func_74768_a("flight_limit", TailedBeastRaidBombRules.flightLimit(origin, frozenAimPoint));
		bomb.field_70180_af.func_187227_b(DETAILS, data);
		bomb.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		// Speed is 1.56 blocks per tick along the chosen direction.
		bomb.func_213317_d(direction.func_186678_a(1.56));
		if (!entityTicking(world, origin)) { bomb.func_70106_y(); return null; }
		// Sweeps from the mouth socket to the spawn origin, so a wall between them detonates the
		// bomb at the muzzle. terrainContact discards the bomb if that segment touches an unloaded
		// or out-of-border block, hence the dead check.
		Contact muzzleContact = bomb.terrainContact(owner.mouthSocket(0.0F), origin, visualRadius); if (bomb.field_70128_L) return null;
		if (!world.func_217376_c(bomb)) { bomb.func_70106_y(); return null; }
		PlayerTailedBeastBombSystem.sound(world, origin, "tailed_beast_bomb_fire", 7.5F, 0.9F);
		// Impact is applied only after the entity has joined the world and the fire sound has
		// played, so the phase change syncs on a live entity.
		if (muzzleContact != null) bomb.impact(world, owner, muzzleContact.point);
		return bomb;
	}

	/**
	 * Null when DETAILS carries no owner, as with the empty default before launch.
	 */
	@Nullable public UUID ownerId() { CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS); return data.func_186855_b("owner") ? data.func_186857_a("owner") : null; }
	public UUID getOwnerUUID() { return ownerId(); }
	@Override public UUID getJutsuOwnerUuid() { return ownerId(); }
	@Override public ElementalJutsuEntity.Element getJutsuElement() { return ElementalJutsuEntity.Element.NONE; }
	@Override public Entity getJutsuProjectileOwner() { return getOwner(); }
	/**
	 * Redirection is always refused.
	 */
	@Override public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) { return false; }
	/**
	 * Resolves only on a server world; on clients this is always null.
	 */
	@Nullable public Entity getOwner() { UUID id = ownerId(); return this.field_70170_p instanceof ServerWorld && id != null ? ((ServerWorld)this.field_70170_p).func_217461_a(id) : null; }
	public int epoch() { return this.field_70180_af.func_187225_a(DETAILS).func_74762_e("epoch"); }
	public int phase() { return this.field_70180_af.func_187225_a(PHASE); }
	public int seed() { return this.field_70180_af.func_187225_a(DETAILS).func_74762_e("seed"); }
	public double visualRadius() { return this.field_70180_af.func_187225_a(DETAILS).func_74769_h("visual_radius"); }
	/**
	 * Uses the stored limit only when it is present as a number; otherwise the flight lasts 62
	 * ticks.
	 */
	public int flightLimit() { CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS); return data.func_150297_b("flight_limit", 99) ? data.func_74762_e("flight_limit") : 62; }
	public double impactRadius() { return this.field_70180_af.func_187225_a(DETAILS).func_74769_h("impact_radius"); }
	public double presentationRadius() { return TailedBeastRaidBombRules.PRESENTATION_RADIUS; }
	/**
	 * Age since the current phase's timestamp (flight_tick in phase 0, impact_tick in phase 1),
	 * clamped at zero. For example, with a launch at 1000 and a clock of 1030.5, the age is 30.5.
	 */
	public double phaseAge(float partial) { return Math.max(0.0, TailedBeastRaidPresentationClock.time(this.field_70170_p, partial) - this.field_70180_af.func_187225_a(DETAILS).func_74763_f(this.phase() == 0 ? "flight_tick" : "impact_tick")); }
	/**
	 * On clients, any change to DETAILS or PHASE re-anchors the presentation clock to the
	 * timestamp of the phase now in effect, so the animation restarts in step with the server.
	 */
	@Override public void func_184206_a(DataParameter<?> key) { super.func_184206_a(key); if (this.field_70170_p != null && this.field_70170_p.field_72995_K && (DETAILS.equals(key) || PHASE.equals(key))) TailedBeastRaidPresentationClock.anchorFallback(this.field_70170_p, this.field_70180_af.func_187225_a(DETAILS).func_74763_f(this.phase() == 0 ? "flight_tick" : "impact_tick")); }

	@Override public void func_70071_h_() {
		super.func_70071_h_();
		// Clients extrapolate the flight by adding the motion each tick and never test collisions;
		// after impact, the position stays where the server put it.
		if (this.field_70170_p.field_72995_K) { if (this.phase() == 0) { Vector3d end = this.func_213303_ch().func_178787_e(this.func_213322_ci()); this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c); } return; }
		if (!(this.field_70170_p instanceof ServerWorld) || this.field_70170_p.func_175659_aa() == Difficulty.PEACEFUL) { this.func_70106_y(); return; }
		ServerWorld server = (ServerWorld)this.field_70170_p;
		Entity raw = this.ownerId() == null ? null : server.func_217461_a(this.ownerId());
		// A bomb whose owner has unloaded or died, or has started a new encounter epoch, is
		// discarded before it can land.
		if (!(raw instanceof TailedBeastRaidEntity) || !((TailedBeastRaidEntity)raw).raidAlive() || ((TailedBeastRaidEntity)raw).encounterEpoch() != this.epoch()) { this.func_70106_y(); return; }
		TailedBeastRaidEntity owner = (TailedBeastRaidEntity)raw;
		// The impact phase only waits out 100 ticks of age before removal; it deals no further
		// damage.
		if (this.phase() == 1) { if (this.phaseAge(0.0F) >= 100.0) this.func_70106_y(); return; }
		// kamuiRiftHold advances only on this path, while the rift is pending and no relocation
		// has happened.
		if (awaitingKamuiRift()) { if (++kamuiRiftHold > KAMUI_RIFT_HOLD_LIMIT) this.func_70106_y(); return; }
		// For example, with launch at tick 1000 and limit 62, the bomb is removed on the first
		// tick at or after game time 1062.
		if (this.phaseAge(0.0F) >= this.flightLimit()) { this.func_70106_y(); return; }
		Vector3d start = this.func_213303_ch(); Vector3d end = start.func_178787_e(this.func_213322_ci());
		// Both ends of this step must lie in entity-ticking chunks, or the bomb is dropped instead
		// of moving into unloaded terrain.
		if (!entityTicking(server, start) || !entityTicking(server, end)) { this.func_70106_y(); return; }
		// When the shared lifecycle check reports removal, this tick does nothing more.
		if (JutsuProjectileLifecycle.removeIfInvalid(this, owner, end)) return;
		// Checked again after the lifecycle call, so a rift reported by then also halts this tick.
		if (awaitingKamuiRift()) return;
		Contact contact = this.terrainContact(start, end, this.visualRadius()); if (this.field_70128_L) return;
		// Targets must beat the terrain fraction strictly, so an entity at exactly the same point
		// as a wall loses to the wall.
		double nearest = contact == null ? Double.POSITIVE_INFINITY : contact.fraction;
		AxisAlignedBB sweep = new AxisAlignedBB(start, end).func_186662_g(this.visualRadius());
		for (LivingEntity target : MultipartCombatTargets.livingEntities(server, sweep, candidate -> eligible(candidate, owner))) {
			// Multipart targets are tested part by part, and the earliest part along the step
			// decides the contact.
			for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(target)) {
				double fraction = PlayerBeastBombSweep.fraction(start, end, bounds, this.visualRadius());
				// The contact point is start plus (end − start) × fraction; with a 1.56-block step
				// and fraction 0.25, it lies 0.39 blocks along the path.
				if (fraction >= 0.0 && fraction <= 1.0 && fraction < nearest) { nearest = fraction; contact = new Contact(fraction, start.func_178787_e(end.func_178788_d(start).func_186678_a(fraction))); }
			}
		}
		// Without contact, the bomb advances to the end of the step; with contact, it impacts at
		// the contact point and never moves to the end.
		if (contact == null) { this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c); this.field_70133_I = true; } else this.impact(server, owner, contact.point);
	}

	/**
	 * Scans every block in the swept box, clamped vertically to the world height. Any unloaded or
	 * out-of-border block discards the bomb and returns null, so callers must check the dead flag.
	 * Otherwise it returns the earliest fraction over the collision shapes of non-air blocks, or
	 * null.
	 */
	private Contact terrainContact(Vector3d start, Vector3d end, double radius) {
		AxisAlignedBB swept = new AxisAlignedBB(start, end).func_186662_g(radius); double nearest = Double.POSITIVE_INFINITY;
		for (BlockPos block : BlockPos.func_218278_a(new BlockPos(swept.field_72340_a, Math.max(0.0, swept.field_72338_b), swept.field_72339_c), new BlockPos(swept.field_72336_d, Math.min(this.field_70170_p.func_217301_I() - 1, swept.field_72337_e), swept.field_72334_f))) {
			if (!this.field_70170_p.func_175667_e(block) || !this.field_70170_p.func_175723_af().func_177746_a(block)) { this.func_70106_y(); return null; }
			BlockState state = this.field_70170_p.func_180495_p(block);
			if (state.isAir(this.field_70170_p, block)) continue;
			for (AxisAlignedBB shape : state.func_196952_d(this.field_70170_p, block).func_197756_d()) { double fraction = PlayerBeastBombSweep.fraction(start, end, shape.func_186670_a(block), radius); if (fraction >= 0.0 && fraction <= 1.0 && fraction < nearest) nearest = fraction; }
		}
		// The point is pulled back by 0.0001 of the segment, but not behind the start.
		return Double.isFinite(nearest) ? new Contact(nearest, start.func_178787_e(end.func_178788_d(start).func_186678_a(Math.max(0.0, nearest - 0.0001)))) : null;
	}

	/**
	 * The only way into phase 1. It refuses when the bomb is already impacting or dead, so impact
	 * and detonateWithoutDamage each take effect at most once per bomb.
	 */
	private boolean beginImpact(Vector3d at) {
		if (this.phase() != 0 || this.field_70128_L)
			return false;
		this.field_70180_af.func_187227_b(PHASE, 1);
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		this.field_70133_I = true;
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS).func_74737_b();
		// impact_tick becomes the new base for phaseAge, restarting the age at zero for the
		// 100-tick impact window.
		data.func_74772_a("impact_tick", this.field_70170_p.func_82737_E());
		this.field_70180_af.func_187227_b(DETAILS, data);
		return true;
	}

	/**
	 * Presentation only: the impact sound and a camera shake keyed by this bomb's seed, with no
	 * damage.
	 */
	private void burst(ServerWorld server, Vector3d at) {
		PlayerTailedBeastBombSystem.sound(server, at, "player_beast_bomb_impact", 7.5F, 1.0F);
		LavaJutsuImpactNetwork.sendImpactShake(server, at, 64.0, 1.5F, 20, this.seed());
	}

	@Override
	public boolean isInFlight() {
		// True only while alive and still in phase 0.
		return !field_70128_L && phase() == 0;
	}

	private boolean awaitingKamuiRift() {
		return !kamuiRiftRelocated && KamuiRift.hasRifted(this);
	}

	@Override
	public boolean isKamuiRiftable() {
		return field_70170_p instanceof ServerWorld && isInFlight();
	}

	@Override
	public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
		if (!(field_70170_p instanceof ServerWorld) || !isInFlight() || caster == null
				|| !caster.func_110124_au().equals(ownerId())
				|| !TailedBeastRaidBombRules.finite(origin)
				|| !TailedBeastRaidBombRules.finite(direction) || direction.func_189985_c() < 1.0E-8D
				|| !entityTicking((ServerWorld) field_70170_p, origin))
			return false;
		CompoundNBT data = field_70180_af.func_187225_a(DETAILS).func_74737_b();
		data.func_74772_a("flight_tick", field_70170_p.func_82737_E());
		data.func_74768_a("flight_limit", 62);
		field_70180_af.func_187227_b(DETAILS, data);
		func_213317_d(direction.func_72432_b().func_186678_a(1.56));
		field_70133_I = true;
		// Clearing the hold counter together with this flag ends the rift wait in func_70071_h_.
		kamuiRiftRelocated = true;
		kamuiRiftHold = 0;
		return true;
	}

	@Override
	public boolean detonateWithoutDamage(Vector3d at) {
		// Enters the impact phase and plays the burst without any damage or knockback.
		if (!(field_70170_p instanceof ServerWorld) || !TailedBeastRaidBombRules.finite(at) || !beginImpact(at))
			return false;
		burst((ServerWorld) field_70170_p, at);
		return true;
	}

	private void impact(ServerWorld server, TailedBeastRaidEntity owner, Vector3d at) {
		// The phase switch comes first, so a second call returns before any damage is dealt.
		if (!beginImpact(at)) return;
		double radius = this.impactRadius();
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(server,
				"kurama_tailed_beast_bomb", this.func_110124_au(), owner,
				new AxisAlignedBB(at, at).func_186662_g(radius), at,
				bounds -> JutsuEffectContext.sphereIntersects(at, radius, bounds))) {
			// When the area effect is absorbed, damage is skipped but the burst below still plays.
			if (!JutsuEffectContext.current().tryAbsorb()) damageTargets(server, owner, at, radius);
		}
		burst(server, at);
	}

	private void damageTargets(ServerWorld server, TailedBeastRaidEntity owner, Vector3d at, double radius) {
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS);
		DamageSource source = ElementalJutsuDamage.tailedBeastBomb(owner);
		// Tracks UUIDs, so an entity appearing in several prepared entries, such as several parts,
		// is damaged only once.
		Set<UUID> hit = new HashSet<UUID>();
		for (JutsuRadialCombat.PreparedRadialTarget prepared : JutsuRadialCombat.collectPreparedRadialTargets(server, owner, at, radius)) {
			LivingEntity target = prepared.getTarget();
			if (!eligible(target, owner) || !hit.add(target.func_110124_au())) continue;
			if (!JutsuRadialCombat.hasAreaLineOfEffect(server, at, target,
					bounds -> JutsuEffectContext.sphereIntersects(at, radius, bounds))) continue;
			// Damage is scaled by the prepared distance between the stored center and edge values.
			float damage = TailedBeastRaidBombRules.damage(prepared.getDistance(), radius, data.func_74760_g("center"), data.func_74760_g("edge"));
			// Knockback applies only when the target accepts the damage.
			if (!target.func_70097_a(source, damage)) continue;
			Vector3d away = MultipartCombatTargets.aimPoint(target, at, 0.5).func_178788_d(at);
			// A target centred exactly on the blast point is pushed straight up.
			if (away.func_189985_c() < 1.0E-8) away = new Vector3d(0.0, 1.0, 0.0); away = away.func_72432_b();
			// Strength runs from 1.9 at the center down to 0.7 at the edge; at distance 10 in a
			// 40-block radius, it is 0.7 + 1.2 × 0.75 = 1.6. Upward push is 0.25 plus 0.45 × the
			// upward component of the direction.
			double strength = 0.7 + 1.2 * (1.0 - Math.min(1.0, prepared.getDistance() / radius));
			target.func_70024_g(away.field_72450_a * strength, 0.25 + Math.max(0.0, away.field_72448_b) * 0.45, away.field_72449_c * strength);
			target.field_70133_I = true;
		}
	}

	private static boolean eligible(LivingEntity target, TailedBeastRaidEntity owner) { return target != null && !target.field_70128_L && owner.validVictim(target); }

	/**
	 * Prunes as it counts. Bombs are removed if the owner is not a live raid entity in this world,
	 * is on another epoch, if their phase age has reached its limit (flight limit or 100 ticks) or
	 * if a flight sits in a non-ticking chunk. It returns true only if some surviving bomb is
	 * still in flight; surviving impact-phase bombs never make it true.
	 */
	public static boolean hasOwned(ServerWorld world, Entity owner) {
		if (world == null || owner == null) return false;
		boolean flying = false;
		for (TailedBeastRaidBombEntity bomb : world.func_217357_a(TailedBeastRaidBombEntity.class, owner.func_174813_aQ().func_186662_g(CLEANUP_RADIUS))) {
			if (bomb.field_70128_L || !owner.func_110124_au().equals(bomb.ownerId())) continue;
			int limit = bomb.phase() == 0 ? bomb.flightLimit() : 100;
			if (!(owner instanceof TailedBeastRaidEntity) || owner.field_70170_p != world
					|| !((TailedBeastRaidEntity)owner).raidAlive()
					|| ((TailedBeastRaidEntity)owner).encounterEpoch() != bomb.epoch()
					|| bomb.phaseAge(0.0F) >= limit
					|| bomb.phase() == 0 && !entityTicking(world, bomb.func_213303_ch())) { bomb.func_70106_y(); continue; }
			flying |= bomb.phase() == 0;
		}
		return flying;
	}

	private static boolean entityTicking(ServerWorld world, Vector3d position) {
		// A non-finite position counts as not ticking before any chunk lookup is made.
		return TailedBeastRaidBombRules.finite(position)
				&& world.func_72863_F().func_222865_a(new ChunkPos(new BlockPos(position)));
	}

	public static int removeOwned(ServerWorld world, Entity owner) { return removeOwned(world, owner, false); }

	public static int removeOwnedFlights(ServerWorld world, Entity owner) { return removeOwned(world, owner, true); }

	/**
	 * Returns how many bombs were removed; with flightsOnly set, bombs already in the impact phase
	 * are kept.
	 */
	private static int removeOwned(ServerWorld world, Entity owner, boolean flightsOnly) {
		if (world == null || owner == null) return 0; int removed = 0;
		for (TailedBeastRaidBombEntity bomb : world.func_217357_a(TailedBeastRaidBombEntity.class, owner.func_174813_aQ().func_186662_g(CLEANUP_RADIUS))) {
			if (owner.func_110124_au().equals(bomb.ownerId()) && (!flightsOnly || bomb.phase() == 0)) { bomb.func_70106_y(); removed++; }
		}
		return removed;
	}

	/**
	 * Reports itself as not collidable.
	 */
	@Override public boolean func_70067_L() { return false; }
	@Override public AxisAlignedBB func_184177_bl() {
		// In flight, the render box is the visual radius plus 3 blocks; after impact, the rules
		// supply a wider extent from the visual radius.
		double extent = this.phase() == 0 ? this.visualRadius() + 3.0
				: TailedBeastRaidBombRules.impactRenderExtent(this.visualRadius());
		return new AxisAlignedBB(this.func_213303_ch(), this.func_213303_ch()).func_186662_g(extent);
	}
	/**
	 * The squared distance is compared with 256 squared, so the bomb renders out to 256 blocks.
	 */
	@Override public boolean func_70112_a(double distance) { return distance < 256.0 * 256.0; }

	/**
	 * Holds the fraction along the swept step and the matching world point of the earliest
	 * contact.
	 */
	private static final class Contact { final double fraction; final Vector3d point; Contact(double fraction, Vector3d point) { this.fraction = fraction; this.point = point; } }
}
