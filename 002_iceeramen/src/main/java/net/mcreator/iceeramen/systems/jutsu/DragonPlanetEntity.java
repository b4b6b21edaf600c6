/*
 * Drives a sage dragon summon's planet projectile on the server. While flying it moves in steps of
 * up to 2 blocks, sweeping each step for blocks and enemies, and is discarded after 128 blocks,
 * 100 ticks, an unloaded or out-of-border corridor, or a dead or paused session. Impact freezes it
 * and writes an impact flag, start tick and point into the synced STATE compound. Clients read
 * STATE through impacted(), impactAge() and impactPoint(). For the first 39 ticks after impact it
 * pulls enemies within 12 blocks toward itself, then bursts once for 100 damage within 8 blocks,
 * and it removes itself at PLANET_EFFECT_TICKS. Nothing is saved to disk.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Dragon planet projectile: flies straight, then on impact pulls enemies in and finally bursts. */
public final class DragonPlanetEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Synced compound: empty while flying; after impact it holds "impact", "start" and the x/y/z
     * impact point.
     */
    private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(DragonPlanetEntity.class, DataSerializers.field_192734_n);
    /**
     * The owning session; removal also takes this entity out of the session's projectile set.
     */
    DragonSageSummons.Session session;
    /**
     * Total distance flown, used for the 128-block range cap.
     */
    private double travelled;
    /**
     * One-shot guard so the burst fires on a single tick only.
     */
    private boolean burst;
    /**
     * UUIDs of targets pulled on the previous tick. Tracked targets only need to keep existing
     * control; new ones must pass the stricter apply check.
     */
    private final Set<UUID> pulling = new HashSet<>();

    /**
     * No gravity, so the planet flies in a straight line.
     */
    public DragonPlanetEntity(EntityType<? extends DragonPlanetEntity> type, World world) { super(type, world); func_189654_d(true); }
    public DragonPlanetEntity(FMLPlayMessages.SpawnEntity packet, World world) { this(AnimalEntities.DRAGON_PLANET, world); }

    /**
     * Speed is fixed at 2 blocks per tick, so the full 128 blocks takes 64 ticks, under the
     * 100-tick cap.
     */
    void initialize(DragonSageSummons.Session session, Vector3d point, Vector3d direction) {
        this.session = session;
        func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        func_213317_d(direction.func_72432_b().func_186678_a(2.0));
    }

    /**
     * An empty compound means impacted() reads false until impact() replaces it.
     */
    @Override protected void func_70088_a() { func_184212_Q().func_187214_a(STATE, new CompoundNBT()); }
    public boolean impacted() { return func_184212_Q().func_187225_a(STATE).func_74767_n("impact"); }
    /**
     * Example: start 1000, world tick 1012, partial 0.5 gives 12.5. Before impact the age is 0.
     */
    public double impactAge(float partial) {
        return impacted() ? Math.max(0.0f, field_70170_p.func_82737_E() - func_184212_Q().func_187225_a(STATE).func_74763_f("start") + partial) : 0.0;
    }
    /**
     * Idempotent: a second impact is ignored, so the start tick and point stay fixed. A fresh
     * compound is set so the data manager sees a new value to sync.
     */
    void impact(Vector3d point) {
        if (impacted()) return;
        func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        func_213317_d(Vector3d.field_186680_a);
        field_70133_I = true;
        CompoundNBT state = new CompoundNBT();
        state.func_74757_a("impact", true);
        state.func_74772_a("start", field_70170_p.func_82737_E());
        state.func_74780_a("x", point.field_72450_a);
        state.func_74780_a("y", point.field_72448_b);
        state.func_74780_a("z", point.field_72449_c);
        func_184212_Q().func_187227_b(STATE, state);
        JutsuCameraShake.send(field_70170_p, point, 32.0, 0.9f, 12, func_145782_y());
    }
    /**
     * Before impact this falls back to the live position.
     */
    public Vector3d impactPoint() {
        CompoundNBT state = func_184212_Q().func_187225_a(STATE);
        return impacted() ? new Vector3d(state.func_74769_h("x"), state.func_74769_h("y"), state.func_74769_h("z")) : func_213303_ch();
    }

    @Override public void func_70071_h_() {
        super.func_70071_h_();
        // All logic is server-side; clients only render from STATE.
        if (field_70170_p.field_72995_K) return;
        if (!DragonSageSummons.alive(session)) { func_70106_y(); return; }
        if (NpcSageSummonOwner.paused(session.owner)) { func_70106_y(); return; }
        if (!impacted()) {
            travelPlanet();
            return;
        }
        int age = (int) impactAge(0.0f);
        // Ticks 0–38 pull. Tick 39 or later bursts once, then the entity is removed when it
        // reaches the effect length.
        if (age < 39) {
            pull();
        } else if (!burst) {
            burst = true;
            pulling.clear();
            burst();
        }
        if (age >= DragonSageRules.PLANET_EFFECT_TICKS) func_70106_y();
    }

    /**
     * Example: 127 blocks travelled leaves 1, so a 2-block step is cut to 1 and the planet ends
     * exactly at 128.
     */
    private void travelPlanet() {
        double remaining = 128.0 - travelled;
        if (remaining <= 0 || field_70173_aa > 100) { func_70106_y(); return; }
        Vector3d start = func_213303_ch();
        Vector3d motion = func_213322_ci();
        if (motion.func_72433_c() > remaining) motion = motion.func_72432_b().func_186678_a(remaining);
        Vector3d end = start.func_178787_e(motion);
        AxisAlignedBB corridor = new AxisAlignedBB(start, end).func_186662_g(0.5);
        // The whole swept corridor must be loaded and inside the world border before moving.
        if (!AnimalPathSummons.loaded(field_70170_p, corridor)
                || !field_70170_p.func_175723_af().func_177743_a(corridor)) { func_70106_y(); return; }
        Vector3d hit = null;
        double nearest = Double.MAX_VALUE;
        // Each block collision box and each enemy is widened by 0.5 for the planet's radius. The
        // nearest hit by squared distance from the start wins, across both blocks and entities.
        for (BlockPos pos : BlockPos.func_218278_a(new BlockPos(corridor.field_72340_a, corridor.field_72338_b, corridor.field_72339_c), new BlockPos(corridor.field_72336_d, corridor.field_72337_e, corridor.field_72334_f))) {
            for (AxisAlignedBB box : field_70170_p.func_180495_p(pos).func_196952_d(field_70170_p, pos).func_197756_d()) {
                Optional<Vector3d> point = AsuraFlightMath.sweep(box.func_186670_a(pos).func_186662_g(0.5), start, end);
                if (point.isPresent() && start.func_72436_e(point.get()) < nearest) {
                    hit = point.get();
                    nearest = start.func_72436_e(hit);
                }
            }
        }
        for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, corridor, t -> DragonSageSummons.enemy(session.owner, t))) {
            Optional<Vector3d> point = Optional.ofNullable(MultipartCombatTargets.rayHit(target, start, end, 0.5));
            if (point.isPresent() && start.func_72436_e(point.get()) < nearest) {
                hit = point.get();
                nearest = start.func_72436_e(hit);
            }
        }
        if (hit != null) {
            impact(hit);
            return;
        }
        // No hit on this step, so the planet moves to the step's end and its distance is added.
        func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
        travelled += motion.func_72433_c();
        if (travelled >= 128.0) func_70106_y();
    }

    private boolean visible(LivingEntity target) {
        return RinneganJutsuEntities.hasLineOfEffect(field_70170_p, this, func_213303_ch(),
                MultipartCombatTargets.aimPoint(target, func_213303_ch(), 0.5));
    }

    private void pull() {
        // 144 below is 12², the same reach as the box.
        AxisAlignedBB field = func_174813_aQ().func_186662_g(12.0);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) field_70170_p,
                "sage_dragon_summon", func_110124_au(), session.owner, field, func_213303_ch())) {
            Set<UUID> current = new HashSet<>();
            for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, field, t -> DragonSageSummons.enemy(session.owner, t))) {
                Vector3d center = MultipartCombatTargets.aimPoint(target, func_213303_ch(), 0.5);
                // Movement-root targets use the helper's own distance; others use the squared
                // distance from the aim point.
                double distance = MultipartCombatTargets.isMovementRoot(target)
                        ? MultipartCombatTargets.distanceSquared(target, func_213303_ch())
                        : center.func_72436_e(func_213303_ch());
                if (distance > 144.0 || !visible(target) || JutsuEffectContext.isCurrentAreaSuppressed(target)
                        || (pulling.contains(target.func_110124_au())
                        ? !CombatControlStatusSystem.canMaintainExistingControlFrom(session.owner, target)
                        : !CombatControlStatusSystem.canApplyControlFrom(session.owner, target))) continue;
                current.add(target.func_110124_au());
                // Targets are dismounted before their velocity is replaced.
                target.func_184210_p();
                target.func_213317_d(ChibakuLifecycle.pull(target.func_213322_ci(),
                        func_213303_ch().func_178788_d(center)));
                target.field_70133_I = true;
                // Fall distance is reset so being pulled through the air causes no fall damage.
                target.field_70143_R = 0.0f;
                // Players get an explicit velocity packet so their own client applies the pull.
                if (target instanceof ServerPlayerEntity) {
                    ((ServerPlayerEntity) target).field_71135_a.func_147359_a(new SEntityVelocityPacket(target));
                }
            }
            // Only targets pulled this tick stay tracked.
            pulling.retainAll(current);
            pulling.addAll(current);
        }
    }

    private void burst() {
        JutsuCameraShake.send(field_70170_p, impactPoint(), 32.0, 1.5f, 20, func_145782_y());
        field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 2.0f, 0.7f);
        // 64 below is 8². Distance is measured from half the target's height, or by the helper for
        // movement-root targets.
        AxisAlignedBB field = func_174813_aQ().func_186662_g(8.0);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) field_70170_p,
                "sage_dragon_summon", func_110124_au(), session.owner, field, func_213303_ch())) {
            for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, field, t -> DragonSageSummons.enemy(session.owner, t))) {
                double distance = MultipartCombatTargets.isMovementRoot(target)
                        ? MultipartCombatTargets.distanceSquared(target, func_213303_ch())
                        : target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.5, 0).func_72436_e(func_213303_ch());
                if (distance <= 64.0 && visible(target) && !JutsuEffectContext.isCurrentAreaSuppressed(target)) {
                    DragonSageSummons.damage(session, target, 100.0F);
                }
            }
        }
    }

    @Override public void func_70106_y() {
        // The shake is cancelled by this entity's id only after impact, the point where impact()
        // first started one.
        if (impacted()) JutsuCameraShake.cancel(field_70170_p, func_145782_y());
        if (session != null) session.projectiles.remove(this);
        pulling.clear();
        super.func_70106_y();
    }

    @Override protected void func_70037_a(CompoundNBT tag) {}
    @Override protected void func_213281_b(CompoundNBT tag) {}
    /**
     * Returning false keeps the entity out of saved chunk data; together with the empty read and
     * write methods, the planet does not survive a reload.
     */
    @Override public boolean func_184198_c(CompoundNBT tag) { return false; }
    @Override public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * STATE is sent with the spawn packet so clients that start tracking after impact render the
     * impact state immediately.
     */
    @Override public void writeSpawnData(PacketBuffer buffer) { buffer.func_150786_a(func_184212_Q().func_187225_a(STATE)); }
    @Override public void readSpawnData(PacketBuffer buffer) {
        CompoundNBT state = buffer.func_150793_b();
        // Extra bytes or a missing compound reject the spawn packet instead of being ignored.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Dragon planet spawn");
        if (state == null) throw new IllegalArgumentException("Missing dragon planet state");
        func_184212_Q().func_187227_b(STATE, state);
    }
    /**
     * The render box is widened by 32 so the impact effect is not culled while the small hitbox is
     * off-screen.
     */
    @Override public AxisAlignedBB func_184177_bl() { return func_174813_aQ().func_186662_g(32.0); }
}
