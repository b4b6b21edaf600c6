/*
 * Tracks venom per victim in a weak map, driven by two Forge event hooks. onDamage runs at lowest
 * priority and adds a stack for each qualifying direct hit by a live scripted NPC whose phase
 * loadout holds the venom. It also refreshes the decay deadline, then applies the slow or a full
 * stun depending on the stack count. onLivingUpdate runs for each server-side victim with venom:
 * it removes a stack when the decay deadline passes and deals scaled pain when the pain deadline
 * passes, finding the caster by UUID. clear drops both the map entry and the movement slow tagged
 * with SOURCE.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcMeleeCombo;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hanzo's Salamander Venom. Each venomous melee hit stacks one poison on the
 * victim, up to {@value #MAX_STACKS}; stacks decay one level per quiet
 * {@value #DECAY_TICKS}-tick window. Venom deals pain every
 * {@value #PAIN_INTERVAL_TICKS} ticks (scaled by Hanzo's level multiplier),
 * 2+ stacks numb the victim with a movement slow, and a 3-stack victim is
 * paralyzed for 2 seconds.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HanzoSalamanderVenom {

    public static final String ID = "npc_salamander_venom";
    public static final String SOURCE = ID;
    public static final int MAX_STACKS = 3;
    /** Decay window: one stack falls when the last hit is this old. */
    public static final int DECAY_TICKS = 120;
    /** Ticks between pain procs. */
    public static final int PAIN_INTERVAL_TICKS = 20;
    /** Pain per second per stack at Hanzo's 1.0 multiplier. */
    public static final float PAIN_PER_STACK = 0.6f;
    public static final double NUMB_SLOW = 0.25;
    public static final int PARALYSIS_TICKS = 40;

    /**
     * Only server-side paths read or write this map. Weak keys let entries for discarded entities
     * be collected.
     */
    private static final Map<LivingEntity, Venom> VENOM = new WeakHashMap<>();

    private HanzoSalamanderVenom() {
    }

    /**
     * caster is the UUID of the latest venomous attacker. decayAt and painAt are the game times
     * when the next decay and the next pain proc are due.
     */
    static final class Venom {
        UUID caster;
        int stacks;
        long decayAt;
        long painAt;
    }

    /** Next stack count after a venomous hit. */
    public static int afterHit(int stacks) {
        // Negative counts are treated as 0 and the result caps at MAX_STACKS: 1 gives 2, and 3
        // stays 3.
        return Math.min(MAX_STACKS, Math.max(0, stacks) + 1);
    }

    /** Pain per second for a stack count at a level multiplier. */
    public static float painPerSecond(int stacks, float levelScale) {
        // Stacks are clamped to 0..3 and multipliers below 1.0 count as 1.0. For example, 2 stacks
        // at 1.5 give 0.6 * 2 * 1.5 = 1.8. Pain fires once per 20-tick interval, so this is also
        // the damage of each proc.
        return PAIN_PER_STACK * MathHelper.func_76125_a(stacks, 0, MAX_STACKS)
                * Math.max(1.0f, levelScale);
    }

    public static int stacks(@Nullable LivingEntity victim) {
        Venom venom = victim == null ? null : VENOM.get(victim);
        return venom == null ? 0 : venom.stacks;
    }

    /** Never cast directly; venom is applied through melee hits. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc,
            @Nullable LivingEntity target) {
        return false;
    }

    private static boolean venomous(@Nullable Entity attacker) {
        if (!(attacker instanceof ShinobiNpcEntity.CustomEntity)) return false;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) attacker;
        // The NPC must be alive and in a live fight, and its current scripted phase loadout must
        // list ID.
        if (!npc.func_70089_S() || !NpcFightRuntime.isFightLive(npc)) return false;
        NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
        return phase != null && phase.getLoadout().contains(ID);
    }

    /**
     * At lowest priority, other handlers can cancel or reduce the hit first; canceled or
     * zero-damage hits add no stack.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntityLiving();
        DamageSource source = event.getSource();
        if (victim == null || victim.field_70170_p.field_72995_K || event.isCanceled()
                || event.getAmount() <= 0.0f || source == null) return;
        Entity attacker = source.func_76346_g();
        // Direct venomous melee hits only: no projectiles, explosions or magic.
        if (attacker == null || source.func_76364_f() != attacker) return;
        // Explosion, magic and projectile sources are excluded even when the attacker is the
        // immediate source.
        if (source.func_94541_c() || source.func_82725_o() || source.func_76352_a()) return;
        if (!venomous(attacker) || NpcMeleeCombo.isChainFollowUp(attacker)) return;
        // venomous has already confirmed the attacker is a ShinobiNpcEntity.CustomEntity, so this
        // cast and the later ones hold.
        if (!RaigaLightningMoves.isHostile((ShinobiNpcEntity.CustomEntity) attacker, victim)) return;

        long now = victim.field_70170_p.func_82737_E();
        Venom venom = VENOM.get(victim);
        if (venom == null) {
            venom = new Venom();
            // A new entry schedules its first pain one interval after the first hit; later hits
            // never move painAt.
            venom.painAt = now + PAIN_INTERVAL_TICKS;
            VENOM.put(victim, venom);
        }
        // Each hit hands the venom to the latest attacker and restarts the decay window.
        venom.caster = attacker.func_110124_au();
        venom.stacks = afterHit(venom.stacks);
        venom.decayAt = now + DECAY_TICKS;

        ShinobiNpcEntity.CustomEntity caster = (ShinobiNpcEntity.CustomEntity) attacker;
        RockLeeTaijutsu.burstAt(caster, 38,
                victim.func_213303_ch().func_72441_c(0.0, victim.func_213302_cg() * 0.35, 0.0),
                UP, 0.5f, JutsuVisualBurstNetwork.encodeChakraChargeVariant(
                        ChakraColor.GREEN, false));
        if (venom.stacks >= 2) {
            // Two or more stacks apply the numbing slow.
            MovementSlowCoordinator.apply(victim, SOURCE, NUMB_SLOW, DECAY_TICKS);
        }
        if (venom.stacks >= MAX_STACKS) {
            CombatControlStatusSystem.tryFullStunFrom(caster, victim, PARALYSIS_TICKS,
                    victim.func_213303_ch(), SOURCE);
            NpcFightRuntime.bark(caster, "venom");
            // The entry and the numbing slow are both removed, so the next hit starts again at one
            // stack; the message below still reports the full count.
            clear(victim); // paralysis replaces venom
        }
        notify(victim, venom.stacks);
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity victim = event.getEntityLiving();
        // The empty-map check lets most entities return before any lookup.
        if (victim == null || victim.field_70170_p.field_72995_K || VENOM.isEmpty()) return;
        Venom venom = VENOM.get(victim);
        if (venom == null) return;
        if (!victim.func_70089_S()) {
            clear(victim);
            return;
        }
        ServerWorld world = (ServerWorld) victim.field_70170_p;
        long now = world.func_82737_E();
        // One stack falls per elapsed window, and the window then restarts. Two stacks with the
        // last hit at tick 0 drop to 1 at tick 120 and fade at 240.
        if (now >= venom.decayAt) {
            venom.stacks--;
            venom.decayAt = now + DECAY_TICKS;
            if (venom.stacks <= 0) {
                clear(victim);
                notify(victim, 0);
                return;
            }
            if (venom.stacks < 2) {
                // Below two stacks the numbing slow is lifted.
                MovementSlowCoordinator.clearSource(victim, SOURCE);
            }
            notify(victim, venom.stacks);
        }
        // Pain is checked in the same tick as decay and uses the stacks left after any decay.
        if (now < venom.painAt) return;
        venom.painAt = now + PAIN_INTERVAL_TICKS;
        // The caster is looked up by UUID on every proc. A missing, non-NPC or dead caster ends
        // the venom.
        Entity caster = world.func_217461_a(venom.caster);
        if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || !caster.func_70089_S()) {
            clear(victim);
            notify(victim, 0);
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
        float pain = painPerSecond(venom.stacks, NpcJutsuCaster.levelScale(npc));
        int previousTime = victim.field_70172_ad;
        victim.field_70172_ad = 0; // pain ticks bypass hurt invulnerability; restored if the attack is refused
        if (!ShinobiDamageFeedbackAttribution.attack(
                npc, victim, DamageSource.func_76354_b(npc, npc), pain)) {
            victim.field_70172_ad = previousTime;
        }
    }

    private static void clear(LivingEntity victim) {
        VENOM.remove(victim);
        MovementSlowCoordinator.clearSource(victim, SOURCE);
    }

    private static void notify(LivingEntity victim, int stacks) {
        if (!(victim instanceof ServerPlayerEntity)) return;
        ((ServerPlayerEntity) victim).func_146105_b(new StringTextComponent(
                stacks <= 0 ? "The venom fades"
                        : "Salamander venom " + stacks + "/" + MAX_STACKS)
                .func_240699_a_(TextFormatting.DARK_GREEN), true);
    }

    private static final Vector3d UP = new Vector3d(0.0, 1.0, 0.0);
}
