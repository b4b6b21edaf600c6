/*
 * Routes damage aimed at a player or boss, or at its panda summon, through one shared absorption
 * budget so the panda soaks hits taken near its owner. The lowest-priority damage handler resolves
 * owner and panda, then for area effects and explosions finds or creates one Transaction per
 * world, owner, effect and tick in PULSES, so the owner's hit and the panda's hit from one pulse
 * charge a single budget. Other combat hits get a fresh Transaction used for that event only.
 * expire, clearWorld and clear drop stored transactions, and clear also forgets explosion ids.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Panda block entry point. The owner and its panda share one transaction per
 * exact effect/server tick so area damage does not drain the panda twice.
 * Separate effects are tracked independently.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AnimalPandaGuard {
    /**
     * Entries stay until expire, clearWorld or clear removes them; nothing in the handler deletes
     * one.
     */
    private static final Map<Key, Transaction> PULSES = new HashMap<>();
    /**
     * Gives each explosion source object one random effect id, so every target it hits builds the
     * same Key; weak keys let an entry vanish once the source is no longer referenced.
     */
    private static final Map<DamageSource, UUID> EXPLOSIONS = new WeakHashMap<>();

    private AnimalPandaGuard() {
    }

    /**
     * Two keys match only for the same world instance by reference, the same owner and effect ids,
     * and the same tick value.
     */
    private static final class Key {
        final World world;
        final UUID owner;
        final UUID effect;
        final long tick;

        Key(World world, UUID owner, UUID effect) {
            this.world = world;
            this.owner = owner;
            this.effect = effect;
            // The tick is read once at construction, so a key built in a later tick never finds an
            // earlier transaction.
            this.tick = world.func_82737_E();
        }

        @Override
        public int hashCode() {
            // identityHashCode keeps the hash consistent with the reference comparison of worlds
            // in equals.
            return Objects.hash(System.identityHashCode(world), owner, effect, tick);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            Key k = (Key) other;
            return world == k.world && owner.equals(k.owner) && effect.equals(k.effect)
                    && tick == k.tick;
        }
    }

    private static final class Transaction {
        final AnimalSummonEntity panda;
        final AnimalRules.Absorption budget;

        Transaction(AnimalSummonEntity panda) {
            this.panda = panda;
            // The budget is seeded from the panda's func_110143_aJ value when the first hit of the
            // pulse arrives, not when later hits come in.
            this.budget = new AnimalRules.Absorption(panda.func_110143_aJ(),
                    RinneganSummonScaling.incomingMultiplier(panda, AnimalKind.PANDA.reduction));
        }

        void absorb(double finalPandaDamage, DamageSource source) {
            // Only the positive amount returned by charge is taken from the panda; zero or less,
            // or a dying panda, means no reveal, animation or health change.
            double delta = budget.charge(finalPandaDamage);
            if (delta <= 0 || panda.dying()) {
                return;
            }
            AnimalPathSummons.reveal(panda);
            panda.restartAction("block_impact");
            // Health is clamped at zero, and reaching zero calls func_70645_a with the triggering
            // source.
            panda.func_70606_j((float) Math.max(0.0, panda.func_110143_aJ() - delta));
            if (panda.func_110143_aJ() <= 0.0f) {
                panda.func_70645_a(source);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        // Skips canceled events, non-positive amounts and targets whose world has field_72995_K
        // set.
        if (event.isCanceled() || target.field_70170_p.field_72995_K || event.getAmount() <= 0) {
            return;
        }
        // Only players, bosses and panda summons go further.
        if (!(target instanceof net.minecraft.entity.player.ServerPlayerEntity)
                && !RinneganCombatContext.isBoss(target)
                && !(target instanceof AnimalSummonEntity
                && ((AnimalSummonEntity) target).kind() == AnimalKind.PANDA)) {
            return;
        }
        // A player with no panda session and no stored pulses leaves early; bosses skip this
        // shortcut.
        if (target instanceof net.minecraft.entity.player.ServerPlayerEntity
                && AnimalPathSummons.session(target, AnimalKind.PANDA) == null && PULSES.isEmpty()) {
            return;
        }

        JutsuEffectContext.Context context = ElementalJutsuDamage.effectContext(event.getSource());
        if (context == null) {
            context = JutsuEffectContext.current();
        }
        UUID effect = null;
        // Area contexts supply their own effect id and explosions use the per-source id; every
        // other hit keeps effect null.
        if (context != null && context.isArea()) {
            effect = context.getEffectId();
        } else if (event.getSource().func_94541_c()) {
            effect = EXPLOSIONS.computeIfAbsent(event.getSource(), ignored -> UUID.randomUUID());
        }
        // Without an effect id, only combat damage to a player or boss continues; a panda hit on
        // its own replays block_impact and keeps its full damage.
        if (effect == null && ((!(target instanceof net.minecraft.entity.player.ServerPlayerEntity)
                && !RinneganCombatContext.isBoss(target)) || !isCombatDamage(event.getSource()))) {
            if (target instanceof AnimalSummonEntity
                    && ((AnimalSummonEntity) target).kind() == AnimalKind.PANDA) {
                ((AnimalSummonEntity) target).restartAction("block_impact");
            }
            return;
        }

        LivingEntity owner = target instanceof net.minecraft.entity.player.ServerPlayerEntity
                || RinneganCombatContext.isBoss(target) ? target : null;
        AnimalSummonEntity panda = null;
        if (target instanceof AnimalSummonEntity
                && ((AnimalSummonEntity) target).kind() == AnimalKind.PANDA) {
            panda = (AnimalSummonEntity) target;
            AnimalPathSummons.Session s = AnimalPathSummons.session(panda);
            if (s != null) {
                owner = s.owner;
            }
        }
        if (owner == null) {
            return;
        }
        // With no effect id there is no key, so the Transaction built below is never stored.
        Key key = effect == null ? null
                : new Key(target.field_70170_p, owner.func_110124_au(), effect);
        Transaction transaction = key == null ? null : PULSES.get(key);
        if (transaction == null) {
            if (panda == null) {
                AnimalPathSummons.Session s = AnimalPathSummons.session(owner, AnimalKind.PANDA);
                if (s == null || s.living.isEmpty()) {
                    return;
                }
                // The first living panda of the session is the one that guards.
                panda = s.living.get(0);
            }
            // The panda must not be dying or materializing, must be at least 20 old by age(), and
            // its box must touch a sphere of radius 5 around the owner.
            if (panda.dying() || panda.materializing() || panda.age() < 20L
                    || !JutsuEffectContext.sphereIntersects(owner.func_213303_ch(), 5.0,
                    panda.func_174813_aQ())) {
                return;
            }
            transaction = new Transaction(panda);
            if (key != null) {
                PULSES.put(key, transaction);
            }
        }

        double damage = event.getAmount();
        if (target == owner) {
            // The owner keeps only the overflow while the panda is charged the damage times
            // damageFactor.
            event.setAmount((float) transaction.budget.ownerOverflow(damage));
            transaction.absorb(damage * transaction.budget.damageFactor, event.getSource());
        } else if (target == transaction.panda) {
            event.setAmount(0.0f);
            transaction.absorb(damage, event.getSource());
        }
    }

    /**
     * A null source is never combat damage.
     */
    static boolean isCombatDamage(DamageSource source) {
        return source != null && (source.func_76346_g() != null || source.func_76364_f() != null
                || source.func_94541_c() || source.func_82725_o()
                || ElementalJutsuDamage.isJutsuDamage(source));
    }

    static void expire(World world) {
        // The current tick's keys survive, so pulses still running this tick keep sharing their
        // budget.
        PULSES.keySet().removeIf(k -> k.world == world && k.tick < world.func_82737_E());
    }

    static void clearWorld(World world) {
        PULSES.keySet().removeIf(k -> k.world == world);
    }

    static void clear() {
        PULSES.clear();
        EXPLOSIONS.clear();
    }
}
