/*
 * A server-driven projectile that flies straight at a fixed speed, sweeps its sphere against
 * blocks and living targets each tick, and switches once into a stationary impact phase that deals
 * radial damage. Its state lives in two synced entries: a tag holding owner, timestamps, stage,
 * seed and optional overrides, and a phase integer, 0 while flying and 1 after impact. launch
 * builds and spawns the bomb, the server tick removes it whenever the owner's active mode no
 * longer matches the stored activation tick and seed, and impact and detonateWithoutDamage both go
 * through beginImpact so the phase changes only once. A Kamui rift can redirect it mid-flight
 * through relocateForKamuiRift, and the tick holds a rifted bomb briefly while relocation is
 * pending.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Server-authoritative player projectile: one fixed velocity, one impact, bound to the owner's active mode.
 */
public final class PlayerTailedBeastBombEntity extends Entity implements TailedBeastBombProjectile, KamuiRiftRelocatable {
	/**
	 * A 1.7-block square hitbox tracked up to 160 blocks and updated every tick with velocity
	 * updates, so clients can extrapolate the flight between server positions.
	 */
	public static final EntityType<PlayerTailedBeastBombEntity> TYPE =
		EntityType.Builder.<PlayerTailedBeastBombEntity>func_220322_a(PlayerTailedBeastBombEntity::new, EntityClassification.MISC)
			.setCustomClientFactory(PlayerTailedBeastBombEntity::new).func_200706_c().func_220321_a(1.7f, 1.7f)
			.setTrackingRange(160).setUpdateInterval(1).setShouldReceiveVelocityUpdates(true)
			.func_206830_a("player_tailed_beast_bomb");

	/**
	 * Holds every per-bomb parameter, and readers treat absent keys as defaults. Writers copy the
	 * tag and set the copy, because setting the same mutated instance compares equal and would not
	 * be marked dirty for syncing.
	 */
	private static final DataParameter<CompoundNBT> DETAILS = EntityDataManager.func_187226_a(PlayerTailedBeastBombEntity.class, DataSerializers.field_192734_n);
	private static final DataParameter<Integer> PHASE =
		EntityDataManager.func_187226_a(PlayerTailedBeastBombEntity.class, DataSerializers.field_187192_b);
	/**
	 * With a limit of 5, a rifted bomb still waiting to be relocated is removed on the sixth held
	 * tick, when the counter reaches 6.
	 */
	private static final int KAMUI_RIFT_HOLD_LIMIT = 5;

	private boolean kamuiRiftRelocated;
	private int kamuiRiftHold;

	static {
		TYPE.setRegistryName("iceeramen", "player_tailed_beast_bomb");
	}

	/**
	 * Gravity and frustum culling are turned off, so the bomb keeps only the motion it is given
	 * and is still drawn when its centre is off screen.
	 */
	public PlayerTailedBeastBombEntity(EntityType<? extends PlayerTailedBeastBombEntity> type, World world) {
		super(type, world);
		this.func_189654_d(true);
		this.field_70158_ak = true;
	}

	/**
	 * The spawn packet carries nothing used here; position and motion arrive through the entity's
	 * standard spawn data.
	 */
	public PlayerTailedBeastBombEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(TYPE, world);
	}

	@Override protected void func_70088_a() {
		this.field_70180_af.func_187214_a(DETAILS, new CompoundNBT());
		this.field_70180_af.func_187214_a(PHASE, 0);
	}

	/**
	 * Nothing is written to or read from saved data, so the bomb's state exists only in its synced
	 * entries.
	 */
	@Override protected void func_70037_a(CompoundNBT data) {}
	@Override protected void func_213281_b(CompoundNBT data) {}
	@Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }

	/**
	 * Returns null when the tag has no owner, and the server tick then removes the bomb.
	 */
	public UUID ownerId() {
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS);
		return data.func_186855_b("owner") ? data.func_186857_a("owner") : null;
	}

	public UUID getOwnerUUID() {
		return this.ownerId();
	}

	public int phase() { return this.field_70180_af.func_187225_a(PHASE); }
	public long flightTick() { return this.field_70180_af.func_187225_a(DETAILS).func_74763_f("flight_tick"); }

	/**
	 * Mixes two tag entries with XOR, for example seed 5 and tick 3 give 6; the owner check in the
	 * tick compares only the raw seed entry.
	 */
	public long seed() {
		return this.field_70180_af.func_187225_a(DETAILS).func_74763_f("seed")
			^ this.field_70180_af.func_187225_a(DETAILS).func_74763_f("tick");
	}

	/**
	 * Ticks since the current phase began, plus the render partial tick: with flight_tick 1000,
	 * game time 1030 and partial 0.5 this gives 30.5. After impact it counts from impact_tick
	 * instead.
	 */
	public double phaseAge(double partial) {
		return this.field_70170_p.func_82737_E() + partial - this.field_70180_af.func_187225_a(DETAILS)
			.func_74763_f(this.phase() == 0 ? "flight_tick" : "impact_tick");
	}

	public int stage() { return this.field_70180_af.func_187225_a(DETAILS).func_74762_e("stage"); }

	/**
	 * Tag overrides win over the stage-based balance values; sphereRadius and centerDamage follow
	 * the same rule, and sphere radius falls back to 0.85.
	 */
	public double damageRadius() {
		return this.field_70180_af.func_187225_a(DETAILS).func_74764_b("damage_radius")
			? this.field_70180_af.func_187225_a(DETAILS).func_74769_h("damage_radius")
			: PlayerTailedBeastBombBalance.blastRadius(this.stage());
	}

	public double presentationRadius() { return PlayerTailedBeastBombBalance.radius(this.stage()); }
	public double sphereRadius() { return this.field_70180_af.func_187225_a(DETAILS).func_74764_b("sphere_radius")
		? this.field_70180_af.func_187225_a(DETAILS).func_74769_h("sphere_radius") : 0.85D; }

	public float centerDamage() {
		return this.field_70180_af.func_187225_a(DETAILS).func_74764_b("center_damage")
			? this.field_70180_af.func_187225_a(DETAILS).func_74760_g("center_damage")
			: PlayerTailedBeastBombBalance.center(this.stage());
	}

	/**
	 * Fails without spawning for a near-zero direction and fails silently if the world refuses the
	 * entity. The pending tag is copied, so the caller's tag is left unchanged. Speed is the
	 * normalized direction times 1.56 blocks per tick, and stage 4 fires louder and lower.
	 */
	public static boolean launch(ServerWorld world, ServerPlayerEntity owner, TailedBeastModeSystem.ActiveState mode,
			CompoundNBT pending, Vector3d origin, Vector3d direction) {
		if (direction.func_189985_c() < 1.0e-8D) return false;
		PlayerTailedBeastBombEntity bomb = new PlayerTailedBeastBombEntity(TYPE, world);
		CompoundNBT data = pending.func_74737_b();
		data.func_186854_a("owner", owner.func_110124_au());
		data.func_74772_a("flight_tick", world.func_82737_E());
		bomb.field_70180_af.func_187227_b(DETAILS, data);
		bomb.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		bomb.func_213317_d(direction.func_72432_b().func_186678_a(1.56D));
		if (!world.func_217376_c(bomb)) return false;
		PlayerTailedBeastBombSystem.sound(world, origin, "tailed_beast_bomb_fire",
			mode.getStage() == 4 ? 7.5F : 2.5F, mode.getStage() == 4 ? 0.9F : 1.0F);
		// When a mouth position is given, the path from the mouth to the release origin is checked
		// first, so a bomb released behind a wall detonates at once instead of starting on the far
		// side; launch still returns true in that case.
		if (data.func_74764_b("mouth_x")) {
			Vector3d mouth = new Vector3d(data.func_74769_h("mouth_x"), data.func_74769_h("mouth_y"), data.func_74769_h("mouth_z"));
			Vector3d blocked = bomb.terrainContact(mouth, origin, bomb.sphereRadius());
			if (blocked != null) bomb.impact(owner, blocked);
		}
		return true;
	}

	/**
	 * Clients only extrapolate position from velocity while flying; every decision is made on the
	 * server.
	 */
	@Override public void func_70071_h_() {
		super.func_70071_h_();
		if (this.field_70170_p.field_72995_K) {
			if (this.phase() == 0) {
				Vector3d to = this.func_213303_ch().func_178787_e(this.func_213322_ci());
				this.func_70107_b(to.field_72450_a, to.field_72448_b, to.field_72449_c);
			}
			return;
		}
		Entity raw = this.ownerId() == null ? null : ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerId());
		TailedBeastModeSystem.ActiveState mode = raw instanceof ServerPlayerEntity
			? TailedBeastModeSystem.getActiveState((ServerPlayerEntity) raw) : null;
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS);
		// Binding to the activation tick and visual seed removes bombs left over from an earlier
		// activation of the mode, even when the same owner is still transformed.
		if (mode == null || !raw.func_70089_S() || mode.getActivationGameTick() != data.func_74763_f("activation")
			|| mode.getVisualSeed() != data.func_74763_f("seed")) {
			this.func_70106_y();
			return;
		}

		// The impact phase lasts 100 ticks, matching the age at which the impact plan's core fade
		// reaches zero.
		if (this.phase() == 1) {
			if (this.phaseAge(0.0D) >= 100.0D) this.func_70106_y();
			return;
		}

		if (this.awaitingKamuiRift()) {
			if (++this.kamuiRiftHold > KAMUI_RIFT_HOLD_LIMIT) this.func_70106_y();
			return;
		}
		// At 1.56 blocks per tick, 62 ticks of flight cover about 96.7 blocks. A rift relocation
		// resets flight_tick, which restarts this limit.
		if (this.phaseAge(0.0D) >= 62.0D) {
			this.func_70106_y();
			return;
		}
		ServerPlayerEntity owner = (ServerPlayerEntity) raw;
		Vector3d start = this.func_213303_ch();
		Vector3d end = start.func_178787_e(this.func_213322_ci());
		if (JutsuProjectileLifecycle.removeIfInvalid(this, owner, end)) return;
		// The rift state is checked again after the lifecycle call, and the sweep is skipped if a
		// rift is now pending.
		if (this.awaitingKamuiRift()) return;
		double nearest = Double.POSITIVE_INFINITY;
		Vector3d contact = null;
		double radius = this.sphereRadius();
		// The swept volume is the box from start to end, grown by the sphere radius; any unloaded
		// block inside it removes the bomb rather than sweeping through unknown terrain.
		AxisAlignedBB sweep = new AxisAlignedBB(start, end).func_186662_g(radius);
		for (BlockPos block : BlockPos.func_218278_a(
			new BlockPos(sweep.field_72340_a, sweep.field_72338_b, sweep.field_72339_c),
			new BlockPos(sweep.field_72336_d, sweep.field_72337_e, sweep.field_72334_f))) {
			if (!this.field_70170_p.func_175667_e(block)) { this.func_70106_y(); return; }
			for (AxisAlignedBB shape : this.field_70170_p.func_180495_p(block).func_196952_d(this.field_70170_p, block).func_197756_d()) {
				// Stage 4 bombs use the beast bomb sweep; other stages use the kunai sweep.
				double fraction = this.stage() == 4
					? PlayerBeastBombSweep.fraction(start, end, shape.func_186670_a(block), radius)
					: NamikazeKunaiSweepGeometry.firstIntersectionFraction(start, end, shape.func_186670_a(block), radius);
				// Only hits within this tick's step are kept, and the smallest fraction wins.
				// Block contacts are pulled back by 0.0001 of the step, so at fraction 0.5 the
				// centre stops at 0.4999 of the step, just short of the surface.
				if (fraction >= 0.0D && fraction <= 1.0D && fraction < nearest) {
					nearest = fraction;
					contact = start.func_178787_e(end.func_178788_d(start).func_186678_a(Math.max(0.0D, fraction - 0.0001D)));
				}
			}
		}
		// Targets share the same nearest value as blocks, so an entity is hit only if it lies
		// earlier on the path than any block. Multipart targets use their closest part.
		for (LivingEntity target : MultipartCombatTargets.livingEntities((ServerWorld) this.field_70170_p, sweep,
			candidate -> FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, candidate))) {
			double fraction = Double.POSITIVE_INFINITY;
			for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(target)) {
				fraction = Math.min(fraction, this.stage() == 4
					? PlayerBeastBombSweep.fraction(start, end, bounds, radius)
					: NamikazeKunaiSweepGeometry.firstIntersectionFraction(start, end, bounds, radius));
			}
			if (fraction >= 0.0D && fraction <= 1.0D && fraction < nearest) {
				nearest = fraction;
				contact = start.func_178787_e(end.func_178788_d(start).func_186678_a(fraction));
			}
		}
		// Marking the velocity as changed pushes the new motion to clients each tick, which is
		// what the client-side extrapolation relies on.
		if (contact == null) {
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			this.field_70133_I = true;
		}
		else this.impact(owner, contact);
	}

	/**
	 * Returns false if the bomb already impacted or was removed, which is what makes detonation
	 * happen once. It stops motion, snaps the bomb to the contact point and records impact_tick
	 * for phaseAge.
	 */
	private boolean beginImpact(Vector3d at) {
		if (this.phase() != 0 || this.field_70128_L) return false;
		this.field_70180_af.func_187227_b(PHASE, 1);
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS).func_74737_b();
		data.func_74772_a("impact_tick", this.field_70170_p.func_82737_E());
		this.field_70180_af.func_187227_b(DETAILS, data);
		return true;
	}

	@Override public boolean isInFlight() { return !this.field_70128_L && this.phase() == 0; }

	/**
	 * Becomes false for good once the bomb has been relocated, since the flag is never cleared.
	 */
	private boolean awaitingKamuiRift() { return !this.kamuiRiftRelocated && KamuiRift.hasRifted(this); }

	@Override public boolean isKamuiRiftable() { return !this.field_70170_p.field_72995_K && this.isInFlight(); }

	@Override
	public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
		// Only the owner can redirect a bomb that is still flying on the server, and only into a
		// loaded chunk. The new velocity uses the launch speed along the new direction, and origin
		// is used here only for that chunk check.
		if (this.field_70170_p.field_72995_K || !this.isInFlight() || caster == null
			|| !caster.func_110124_au().equals(this.ownerId()) || origin == null || direction == null
			|| direction.func_189985_c() < 1.0E-8D) return false;
		// Only relocate into a chunk that is already loaded.
		if (!((ServerWorld) this.field_70170_p).func_72863_F().func_222865_a(new ChunkPos(new BlockPos(origin)))) return false;
		CompoundNBT data = this.field_70180_af.func_187225_a(DETAILS).func_74737_b();
		// Restart the flight clock and drop the stale mouth position.
		data.func_74772_a("flight_tick", this.field_70170_p.func_82737_E());
		data.func_82580_o("mouth_x");
		data.func_82580_o("mouth_y");
		data.func_82580_o("mouth_z");
		this.field_70180_af.func_187227_b(DETAILS, data);
		this.func_213317_d(direction.func_72432_b().func_186678_a(1.56D));
		this.field_70133_I = true;
		// Setting the flag ends the hold in the tick, and clearing the counter discards the ticks
		// already held.
		this.kamuiRiftRelocated = true;
		this.kamuiRiftHold = 0;
		return true;
	}

	/**
	 * Enters the impact phase and plays the impact sound but applies no damage.
	 */
	@Override public boolean detonateWithoutDamage(Vector3d at) {
		if (this.field_70170_p.field_72995_K || at == null || !this.beginImpact(at)) return false;
		PlayerTailedBeastBombSystem.sound(this.field_70170_p, at, "player_beast_bomb_impact",
			this.stage() == 4 ? 7.5F : 2.5F, 1.0F);
		return true;
	}

	/**
	 * Damage falls off with distance inside the damage radius and skips the owner by reference or
	 * UUID. If the effect context absorbs the blast, no target is hit but the sound still plays.
	 * The two trailing factors run from 2.35 and 0.9 at the centre to 0.7 and 0.25 at the edge,
	 * for example 1.525 and 0.575 at half the radius.
	 */
	private void impact(ServerPlayerEntity owner, Vector3d at) {
		if (!this.beginImpact(at)) return;
		ServerWorld server = (ServerWorld) this.field_70170_p;
		double radius = this.damageRadius();
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(server, "tailed_beast_mode_bomb",
				this.func_110124_au(), owner, new AxisAlignedBB(at, at).func_186662_g(radius), at,
				candidate -> JutsuEffectContext.sphereIntersects(at, radius, candidate))) {
			if (!JutsuEffectContext.current().tryAbsorb()) {
				for (JutsuRadialCombat.PreparedRadialTarget target
					: JutsuRadialCombat.collectPreparedRadialTargets(server, owner, at, radius)) {
					if (target.getTarget() == owner || owner.func_110124_au().equals(target.getTarget().func_110124_au())) continue;
					double distance = target.getDistance();
					JutsuRadialCombat.applyPreparedRadialHit(server, owner, at, radius, 0.0D, target,
						ElementalJutsuDamage.playerTailedBeastBomb(owner),
						PlayerTailedBeastBombBalance.damage(this.centerDamage(), radius, distance),
						0.7D + 1.65D * Math.max(0.0D, 1.0D - distance / radius),
						0.25D + 0.65D * Math.max(0.0D, 1.0D - distance / radius));
				}
			}
		}
		PlayerTailedBeastBombSystem.sound(this.field_70170_p, at, "player_beast_bomb_impact",
			this.stage() == 4 ? 7.5F : 2.5F, 1.0F);
	}

	/**
	 * A block-only version of the flight sweep that always uses the beast bomb geometry. An
	 * unloaded block counts as an immediate contact at start, and a clear path returns null.
	 */
	private Vector3d terrainContact(Vector3d start, Vector3d end, double radius) {
		AxisAlignedBB bounds = new AxisAlignedBB(start, end).func_186662_g(radius);
		double nearest = Double.POSITIVE_INFINITY;
		for (BlockPos block : BlockPos.func_218278_a(
			new BlockPos(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c),
			new BlockPos(bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f))) {
			if (!this.field_70170_p.func_175667_e(block)) return start;
			for (AxisAlignedBB shape : this.field_70170_p.func_180495_p(block)
				.func_196952_d(this.field_70170_p, block).func_197756_d()) {
				double f = PlayerBeastBombSweep.fraction(start, end, shape.func_186670_a(block), radius);
				if (f >= 0.0D && f <= 1.0D && f < nearest) nearest = f;
			}
		}
		return Double.isFinite(nearest) ? start.func_178787_e(end.func_178788_d(start)
			.func_186678_a(Math.max(0.0D, nearest - 0.0001D))) : null;
	}
}
