/*
 * Decides whether a damage source counts as a direct melee hit and, if so, which attacker and
 * framework (Epic Fight or vanilla) it came from. The result is cached per source for one target
 * and one world tick. claim lets several consumers of the same hit make sure each acts once per
 * attacker/target pair per tick. Both maps have weak keys, so entries go away once a world or
 * damage source is no longer referenced.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.integration.EpicFightMeleeDamageAdapter;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ShinobiMeleeHitContext {
    private static final Map<World, TickClaims> CLAIMS = new WeakHashMap<>();
    private static final Map<DamageSource, CachedClassification> CLASSIFICATIONS = new WeakHashMap<>();
    public enum Framework { VANILLA, EPIC_FIGHT }
    private final LivingEntity attacker;
    private final LivingEntity target;
    private final Framework framework;

    private ShinobiMeleeHitContext(LivingEntity attacker, LivingEntity target, Framework framework) {
        this.attacker = attacker; this.target = target; this.framework = framework;
    }

    public static ShinobiMeleeHitContext from(LivingHurtEvent event) {
        return event == null ? null : from(event.getSource(), event.getEntityLiving());
    }

    public static ShinobiMeleeHitContext from(DamageSource source, LivingEntity target) {
        if (!isDirectCandidate(source)) return null;
        // Long.MIN_VALUE marks "no target or world", so calls without a target share cache entries
        // only with other target-less calls.
        long tick = target != null && target.field_70170_p != null ? target.field_70170_p.func_82737_E() : Long.MIN_VALUE;
        synchronized (CLASSIFICATIONS) {
            CachedClassification cached = CLASSIFICATIONS.get(source);
            // A cached null is returned too, so a rejected source is not classified again for the
            // same target and tick. The target is compared by identity.
            if (cached != null && cached.target == target && cached.tick == tick) return cached.context;
        }

        EpicFightMeleeDamageAdapter.Result epicFight = EpicFightMeleeDamageAdapter.classify(source);
        ShinobiMeleeHitContext context;
        // The Epic Fight adapter decides first: REJECTED gives null, and BASIC_ATTACK takes the
        // adapter's owner as attacker. Any other status falls back to vanilla, which needs a
        // living true source and a normalized type of "player" or "mob".
        if (epicFight.getStatus() == EpicFightMeleeDamageAdapter.Result.Status.REJECTED) {
            context = null;
        } else if (epicFight.getStatus() == EpicFightMeleeDamageAdapter.Result.Status.BASIC_ATTACK) {
            context = new ShinobiMeleeHitContext(epicFight.getOwner(), target, Framework.EPIC_FIGHT);
        } else {
            String type = normalize(source.func_76355_l());
            Entity trueSource = source.func_76346_g();
            context = (trueSource instanceof LivingEntity && ("player".equals(type) || "mob".equals(type)))
                    ? new ShinobiMeleeHitContext((LivingEntity)trueSource, target, Framework.VANILLA) : null;
        }
        synchronized (CLASSIFICATIONS) { CLASSIFICATIONS.put(source, new CachedClassification(target, tick, context)); }
        return context;
    }

    public LivingEntity getAttacker() { return this.attacker; }
    public ServerPlayerEntity getPlayerAttacker() { return this.attacker instanceof ServerPlayerEntity ? (ServerPlayerEntity)this.attacker : null; }
    public LivingEntity getTarget() { return this.target; }
    public Framework getFramework() { return this.framework; }

    public boolean claim(String consumerId) {
        // Returns true without recording anything when there is no consumer id, no target, or no
        // attacker world, so such calls are never deduplicated.
        if (consumerId == null || consumerId.isEmpty() || this.target == null || this.attacker.field_70170_p == null) return true;
        World world = this.attacker.field_70170_p; long tick = world.func_82737_E();
        synchronized (CLAIMS) {
            TickClaims tickClaims = CLAIMS.get(world);
            // The first claim in a new tick replaces the whole set.
            if (tickClaims == null || tickClaims.tick != tick) { tickClaims = new TickClaims(tick); CLAIMS.put(world, tickClaims); }
            // Set.add reports whether the key is new. Two consumers with different ids both get
            // true, but the same id claiming again for the same attacker and target in the same
            // tick gets false.
            return tickClaims.claims.add(new ClaimKey(this.attacker.func_145782_y(), this.target.func_145782_y(), consumerId));
        }
    }

    private static boolean isDirectCandidate(DamageSource source) {
        // Needs a true source, and rejects a source when any of the four flag checks is true.
        if (source == null || source.func_76346_g() == null || source.func_76352_a() || source.func_94541_c()
                || source.func_82725_o() || source.func_76347_k()) return false;
        // These fixed DamageSource constants are excluded by identity.
        if (source == DamageSource.field_76380_i || source == DamageSource.field_76379_h
                || source == DamageSource.field_76367_g || source == DamageSource.field_76369_e
                || source == DamageSource.field_76366_f || source == DamageSource.field_76372_a
                || source == DamageSource.field_76370_b || source == DamageSource.field_76371_c
                || source == DamageSource.field_190095_e || source == DamageSource.field_180137_b
                || source == DamageSource.field_76376_m || source == DamageSource.field_82727_n
                || source == DamageSource.field_82728_o || source == DamageSource.field_82729_p
                || source == DamageSource.field_188407_q) return false;
        // The mod's own damage types, whose normalized id starts with "iceeramen", never count as
        // melee.
        if (normalize(source.func_76355_l()).startsWith("iceeramen")) return false;
        Entity immediate = source.func_76364_f();
        // Accepts a hit delivered by the attacker itself or by no immediate entity. Otherwise it
        // accepts only when the immediate entity is not a ProjectileEntity.
        return immediate == null || immediate == source.func_76346_g() || !(immediate instanceof ProjectileEntity);
    }

    private static String normalize(String value) {
        // For example, " Iceeramen.Shark_Bullet " becomes "iceeramensharkbullet". Null becomes "".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(".", "").replace("_", "");
    }

    private static final class TickClaims {
        private final long tick; private final Set<ClaimKey> claims = new HashSet<>();
        private TickClaims(long tick) { this.tick = tick; }
    }

    private static final class ClaimKey {
        /**
         * The entity ids plus the consumer id identify one claim. consumer is never null here
         * because claim rejects null ids first.
         */
        private final int attacker; private final int target; private final String consumer;
        private ClaimKey(int attacker, int target, String consumer) { this.attacker = attacker; this.target = target; this.consumer = consumer; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ClaimKey)) return false;
            ClaimKey key = (ClaimKey)other;
            return this.attacker == key.attacker && this.target == key.target && this.consumer.equals(key.consumer);
        }
        @Override public int hashCode() {
            int result = this.attacker; result = 31 * result + this.target; return 31 * result + this.consumer.hashCode();
        }
    }

    private static final class CachedClassification {
        private final LivingEntity target; private final long tick; private final ShinobiMeleeHitContext context;
        private CachedClassification(LivingEntity target, long tick, ShinobiMeleeHitContext context) {
            this.target = target; this.tick = tick; this.context = context;
        }
    }
}
