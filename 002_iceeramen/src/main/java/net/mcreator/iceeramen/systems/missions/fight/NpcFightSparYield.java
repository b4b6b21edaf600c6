package net.mcreator.iceeramen.systems.missions.fight;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.concurrent.TickDelayedTask;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sparring fights: NPCs marked to yield are never killed in the fight. Damage is capped at their
 * floor (a fraction of maximum health), where they yield the spar and withdraw on the next tick.
 * Out-of-world damage is left alone. Once the boss has reached its floor and no partner is left
 * to yield, the spar is called and the fight exits.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcFightSparYield {

    static final String YIELDING_KEY = "iceeramen_fight_yields";
    static final String YIELDED_KEY = "iceeramen_fight_yielded";
    /** The spar floor when the succeed rule names none: fraction of maximum health. */
    static final double DEFAULT_FLOOR = 0.2;

    /** Encounter flag set once the boss has reached its spar floor. */
    private static final String BOSS_AT_FLOOR_FLAG = "spar.boss_at_floor";

    private NpcFightSparYield() {
    }

    // ------------------------------------------------------------------ marking

    /** Enroll {@code npc} as a yielding partner (it will yield at its own floor). */
    static void markYielding(ShinobiNpcEntity.CustomEntity npc) {
        npc.getPersistentData().func_74757_a(YIELDING_KEY, true);
    }

    static boolean isYielding(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // Once an NPC has yielded this turns false, so neither hook caps its damage or cancels its
        // death any more.
        return npc != null && npc.getPersistentData().func_74767_n(YIELDING_KEY)
                && !npc.getPersistentData().func_74767_n(YIELDED_KEY);
    }

    /** The spar floor (fraction of maximum health) for this fight's spec. */
    static double floor(NpcFightSpec spec) {
        // A zero or negative hp in a REDUCE_TO rule falls back to 0.2.
        return spec.win.type == NpcFightSpec.WinType.REDUCE_TO && spec.win.hp > 0 ? spec.win.hp : DEFAULT_FLOOR;
    }

    // ------------------------------------------------------------------
    // Combat outcomes
    // ------------------------------------------------------------------

    /** Whether any live add is marked to yield and has not yielded yet. */
    static boolean partnersStillStanding(NpcFightRuntime.Encounter encounter) {
        for (ShinobiNpcEntity.CustomEntity npc : NpcFightRuntime.liveMembers(encounter)) {
            if (NpcFightRuntime.role(npc) == NpcFightRuntime.Role.ADD && isYielding(npc))
                return true;
        }
        return false;
    }

    /**
     * Records that the boss has reached its floor; the spar is then called once no partner is
     * left to yield.
     */
    static void bossReachedFloor(NpcFightRuntime.Encounter encounter) {
        encounter.flags.add(BOSS_AT_FLOOR_FLAG);
    }

    // ------------------------------------------------------------------
    // No death: yielding NPCs stop at their floor.
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K)
            return;
        // Out-of-world damage is never capped, so a yielding NPC can still be lost to the void.
        if (event.getSource() == DamageSource.field_76380_i)
            return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || encounter.isFinished() || !isYielding(npc))
            return;
        // Example: 100 max health with a floor of 0.2 keeps 20; at 35 health any hit of 15 or more
        // becomes 15 and the NPC yields.
        float keep = (float) (npc.func_110138_aP() * floor(encounter.spec));
        // Already at or below the floor, capped is 0, so any hit is zeroed and the NPC yields.
        float capped = Math.max(0, npc.func_110143_aJ() - keep);
        if (event.getAmount() >= capped) {
            // Reduces TO the floor, never past it, and yields there.
            event.setAmount(capped);
            yieldNow(encounter, npc);
        }
    }

    /**
     * Highest priority, so the death is cancelled before other handlers react to it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K)
            return;
        if (event.getSource() == DamageSource.field_76380_i)
            return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || encounter.isFinished() || !isYielding(npc))
            return;
        // Cancel the death and leave it standing at its floor.
        event.setCanceled(true);
        // Health returns to the floor, and to at least 1 so the NPC is not left at zero.
        npc.func_70606_j(Math.max(1, (float) (npc.func_110138_aP() * floor(encounter.spec))));
        yieldNow(encounter, npc);
    }

    /**
     * Mark {@code npc} as yielded and announce it; on the next tick withdraw it and check whether
     * the fight ends.
     */
    private static void yieldNow(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity npc) {
        // Damage and death can both reach here for one NPC; only the first call announces and
        // schedules the withdrawal.
        if (npc.getPersistentData().func_74767_n(YIELDED_KEY))
            return;
        npc.getPersistentData().func_74757_a(YIELDED_KEY, true);
        // It stops fighting.
        npc.func_70624_b(null);
        npc.func_70661_as().func_75499_g();
        String name = npc.func_200201_e() != null ? npc.func_200201_e().getString() : npc.getNpcDisplayName();
        // Drops a " Lv. " suffix; a name that starts with it is left as it is.
        int level = name.indexOf(" Lv. ");
        if (level > 0)
            name = name.substring(0, level);
        StringTextComponent message = new StringTextComponent(name + " yields the spar.");
        message.func_240699_a_(TextFormatting.GRAY);
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc))
            viewer.func_146105_b(message, true);

        UUID uuid = npc.func_110124_au();
        // Runs one tick later on the server thread, after the current damage or death has been
        // handled.
        npc.func_184102_h().func_212871_a_(new TickDelayedTask(
                npc.func_184102_h().func_71259_af() + 1, () -> {
                    // Withdraws only if the same NPC is still present and alive by then.
                    if (!npc.field_70128_L && npc.func_70089_S() && uuid.equals(npc.func_110124_au()))
                        NpcFightRuntime.withdraw(npc);
                    // The fight may have ended during that tick.
                    if (encounter.isFinished())
                        return;
                    // The boss at its floor with nobody left to yield: the spar is called -> exit.
                    if (encounter.flags.contains(BOSS_AT_FLOOR_FLAG) && !partnersStillStanding(encounter)) {
                        NpcFightRuntime.finish(encounter, NpcFightSpec.Outcome.EXIT, "the spar is called");
                    } else if (encounter.spec.win.type == NpcFightSpec.WinType.DEFEAT_ALL
                            && !enemiesStanding(encounter)) {
                        // Defeat-all: won once no enemy is left standing.
                        NpcFightRuntime.finish(encounter, NpcFightSpec.Outcome.WIN, null);
                    }
                }));
    }

    /** Anyone on the enemy side still standing? */
    private static boolean enemiesStanding(NpcFightRuntime.Encounter encounter) {
        for (ShinobiNpcEntity.CustomEntity npc : NpcFightRuntime.liveMembers(encounter)) {
            NpcFightRuntime.Role role = NpcFightRuntime.role(npc);
            if (role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ADD)
                return true;
        }
        return false;
    }

    /** Number of live adds marked to yield that have not yielded yet. */
    static int standing(NpcFightRuntime.Encounter encounter) {
        int standing = 0;
        for (ShinobiNpcEntity.CustomEntity npc : NpcFightRuntime.liveMembers(encounter)) {
            // Counts with the same test that partnersStillStanding uses.
            if (NpcFightRuntime.role(npc) == NpcFightRuntime.Role.ADD && isYielding(npc))
                standing++;
        }
        return standing;
    }
}
