package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.StoryParticipation;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Story participation in a friend's mission does not make you the owner; the Chronicle stays
 * personal. Instead, every player who keeps an owner company for at least
 * {@value #MIN_PRESENCE_SECONDS} seconds during the owner's mission (and, on combat missions,
 * deals damage to enemies) earns credit when the owner completes it. Helpers whose own active
 * step is the same mission receive full credit. Otherwise, the helper banks a seal for the
 * mission and receives duty credit and half-rate Ryo based on the mission's act.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryHelperCredit {
    /** Minimum accumulated presence before a mission counts (seconds). */
    static final int MIN_PRESENCE_SECONDS = 30;
    /** owner uuid -> tally for the mission they are currently running. */
    private static final Map<UUID, Ledger> LEDGERS = new HashMap<>();
    /** Helpers whose full credit is being processed right now (their own completion skips crediting). */
    private static final Set<UUID> CREDITING = new HashSet<>();
    /**
     * Set once and never reset, so the fight listener is added on the first END tick only;
     * stopping the server clears ledgers, not this flag.
     */
    private static boolean listening;

    private StoryHelperCredit() {}

    static final class Ledger {
        final String mission;
        /**
         * Insertion order keeps helpers in first-seen order for helpers() and for crediting.
         */
        final Map<UUID, Entry> helpers = new LinkedHashMap<>();

        Ledger(String mission) {
            this.mission = mission;
        }

        Entry entry(UUID helper) {
            Entry e = helpers.get(helper);
            if (e == null) {
                e = new Entry();
                helpers.put(helper, e);
            }
            return e;
        }
    }

    static final class Entry {
        int presentSeconds;
        double damage;
        int fights;
    }

    /**
     * The recorded helpers for an owner's current mission who pass the credit gate (empty if the
     * mission does not match).
     */
    public static List<UUID> helpers(UUID owner, String missionId, boolean missionHasCombat) {
        List<UUID> out = new ArrayList<>();
        Ledger l = LEDGERS.get(owner);
        // Empty when the owner has no ledger or is running a different mission.
        if (l == null || !l.mission.equals(missionId)) return out;
        for (Map.Entry<UUID, Entry> e : l.helpers.entrySet()) {
            if (helped(e.getValue(), missionHasCombat)) out.add(e.getKey());
        }
        return out;
    }

    /**
     * The credit gate: enough seconds of presence, and on combat missions some damage dealt to
     * enemies.
     */
    static boolean helped(Entry entry, boolean missionHasCombat) {
        // Exactly 30 seconds passes; any positive damage passes, and zero never does on combat
        // missions.
        return entry.presentSeconds >= MIN_PRESENCE_SECONDS
                && (!missionHasCombat || entry.damage > 0.0);
    }

    @Nullable
    private static Ledger ledger(ServerPlayerEntity owner) {
        // Has side effects: no active mission drops the owner's ledger, and a changed active
        // mission replaces it, so tallies never carry over between missions.
        CompoundNBT chronicle = ChronicleState.peek(owner);
        String active = chronicle == null ? null : ChronicleState.activeMission(chronicle);
        if (active == null) {
            LEDGERS.remove(owner.func_110124_au());
            return null;
        }
        Ledger l = LEDGERS.get(owner.func_110124_au());
        if (l == null || !l.mission.equals(active)) {
            l = new Ledger(active);
            LEDGERS.put(owner.func_110124_au(), l);
        }
        return l;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (!listening) {
            NpcFightRuntime.addListener(StoryHelperCredit::onFightOutcome);
            listening = true;
        }
        // Presence is counted in seconds, so scan once a second rather than every tick.
        if (server.func_71259_af() % 20 != 0) return;
        for (ServerPlayerEntity owner : server.func_184103_al().func_181057_v()) {
            // Caught per owner so one failing tally does not stop the scan for everyone else.
            try {
                Ledger l = ledger(owner);
                if (l == null) continue;
                for (ServerPlayerEntity mate : StoryTeam.members(owner)) {
                    // One increment per one-second scan, so 30 scans reach the presence gate. A
                    // player can gain seconds in several owners' ledgers at once.
                    l.entry(mate.func_110124_au()).presentSeconds++;
                }
            } catch (RuntimeException failure) {
                IceeramenMod.LOGGER.error("Story helper tally failed for {}",
                        owner.func_195047_I_(), failure);
            }
        }
    }

    /** Adds enemy damage from the mod's own NPC fights to the owner's ledger. */
    static void onFightOutcome(NpcFightRuntime.Encounter encounter, NpcFightSpec.Outcome outcome) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayerEntity owner = server == null ? null
                : server.func_184103_al().func_177451_a(encounter.owner);
        Ledger l = owner == null ? null : ledger(owner);
        // Fight damage is discarded when the owner is offline or has no active mission.
        if (l == null) return;
        StoryParticipation.Tally tally = StoryParticipation.tally(encounter);
        for (UUID contributor : tally.contributors()) {
            if (contributor.equals(encounter.owner)) continue; // the owner is not their own helper
            Entry e = l.entry(contributor);
            e.damage += tally.enemyDamageBy(contributor);
            e.fights++;
        }
    }

    /**
     * Records damage a non-owner player deals to a story actor of an owner's encounter, as long as
     * that player is one of the encounter's viewers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntityLiving();
        // LOWEST priority runs after other handlers, so cancellation and the amount are final
        // here.
        if (event.isCanceled() || event.getAmount() <= 0f
                || !ChronicleActors.isActor(victim)
                || !(victim.field_70170_p instanceof ServerWorld)) {
            return;
        }
        net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity actor =
                (net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) victim;
        UUID owner = net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy.owner(actor);
        net.minecraft.util.DamageSource source = event.getSource();
        net.minecraft.entity.Entity direct = source == null ? null
                : (source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f());
        ServerPlayerEntity helper = direct == null ? null
                : net.mcreator.iceeramen.systems.party.ShinobiPartyRelations
                        .resolveResponsiblePlayer(direct, (ServerWorld) victim.field_70170_p);
        // Owners never credit themselves, and only the encounter's viewers count as helpers.
        if (owner == null || helper == null || owner.equals(helper.func_110124_au())
                || !net.mcreator.iceeramen.systems.missions.fight
                        .NpcEncounterPrivacy.viewers(actor).contains(helper.func_110124_au())) {
            return;
        }
        ServerPlayerEntity ownerPlayer = helper.func_184102_h() == null ? null
                : helper.func_184102_h().func_184103_al().func_177451_a(owner);
        Ledger l = ownerPlayer == null ? null : ledger(ownerPlayer);
        // Capped at actor.func_110143_aJ(), e.g. an amount of 20 against a value of 5 adds only 5.
        if (l != null) l.entry(helper.func_110124_au()).damage += Math.min(event.getAmount(), actor.func_110143_aJ());
    }

    static void onOwnerCompleted(ServerPlayerEntity owner, ChronicleMission mission, boolean reused) {
        // Removed before any check, so a mismatched or repeated completion pays nothing.
        Ledger l = LEDGERS.remove(owner.func_110124_au());
        if (l == null || !l.mission.equals(mission.id) || owner.func_184102_h() == null) return;
        // The ledger was already removed above, so when a helper's own completion arrives here
        // during full crediting, that helper's tally is dropped without paying their own helpers.
        if (CREDITING.contains(owner.func_110124_au())) return; // no nested crediting
        boolean hasCombat = hasCombat(mission);
        // Helpers must be in the owner's world and within this radius of the owner at completion.
        double radius = 64.0;
        for (Map.Entry<UUID, Entry> en : l.helpers.entrySet()) {
            if (!helped(en.getValue(), hasCombat)) continue;
            ServerPlayerEntity helper = owner.func_184102_h().func_184103_al().func_177451_a(en.getKey());
            // Compared squared against 64 * 64 = 4096 to avoid a square root.
            if (helper == null || helper.field_70170_p != owner.field_70170_p
                    || helper.func_70068_e(owner) > radius * radius) continue;
            try {
                credit(owner, helper, mission);
            } catch (RuntimeException failure) {
                IceeramenMod.LOGGER.error("Story helper credit failed for {} in {}",
                        helper.func_195047_I_(), mission.id, failure);
            }
        }
    }

    static void credit(ServerPlayerEntity owner, ServerPlayerEntity helper, ChronicleMission mission) {
        CompoundNBT chronicle = ChronicleState.peek(helper);
        String activeMission = chronicle == null ? null : ChronicleState.activeMission(chronicle);
        boolean alreadyComplete = chronicle != null && ChronicleState.isComplete(chronicle, mission.id);
        // && binds tighter than ||: a match means the helper's active mission is this one, or they
        // have no active mission, have not completed it, and have no blockers.
        boolean sameObjective = mission.id.equals(activeMission)
                || activeMission == null && !alreadyComplete
                        && ChronicleProgress.blockers(helper, mission).isEmpty();
        if (sameObjective) {
            helper.func_146105_b(new StringTextComponent("You helped "
                    + owner.func_146103_bH().getName()
                    + " through a mission that is also yours: full credit.")
                    .func_240699_a_(net.minecraft.util.text.TextFormatting.GOLD), false);
            CREDITING.add(helper.func_110124_au());
            boolean finished;
            try {
                finished = ChronicleRunner.creditRemaining(helper, mission);
            } finally {
                CREDITING.remove(helper.func_110124_au());
            }
            if (!finished) {
                helper.func_146105_b(new StringTextComponent(
                        "Your copy of the mission waits on its last unlock: see the Story HUD.")
                        .func_240699_a_(net.minecraft.util.text.TextFormatting.GOLD), false);
            }
            return;
        }

        ChronicleProgress.bankSeal(helper, mission);
        VillageMissionTypes.MissionRank rank = dutyRank(mission.act);
        // Half the base reward, never below 1: a base of 101 pays 50, a base of 1 pays 1.
        long reward = Math.max(1L, rank.baseRyoReward / 2L);
        String origin = "help." + mission.id + "." + Long.toString(System.currentTimeMillis(), 36);
        // When no Ryo is paid, the seal and duty credit above still stand and the message leaves
        // the Ryo out.
        boolean ryoPaid = BossDropEconomyService.grantChronicleRyo(helper, origin, reward);
        ChronicleSummons.onDutyCompleted(helper.func_110124_au(), rank);
        helper.func_146105_b(new StringTextComponent("Helper reward for "
                + ChronicleText.get(mission.titleKey())
                + ": Duty credit" + (ryoPaid ? " and " + reward + " Ryo" : "") + ".")
                .func_240699_a_(net.minecraft.util.text.TextFormatting.GOLD), false);
        ChronicleProgress.changed(helper, "Chronicle helper reward");
    }

    /** Maps the mission's act to the duty rank used for the helper reward. */
    static VillageMissionTypes.MissionRank dutyRank(@Nullable String act) {
        // Null and unlisted acts, "I" included, fall back to rank C.
        if (act == null) return VillageMissionTypes.MissionRank.C;
        switch (act) {
            case "II": return VillageMissionTypes.MissionRank.B;
            case "III": return VillageMissionTypes.MissionRank.A;
            case "IV": case "V": case "L": return VillageMissionTypes.MissionRank.S;
            default: return VillageMissionTypes.MissionRank.C;
        }
    }

    /** A mission has combat if it has a boss or eliminate step, or an escort step with an ambush. */
    static boolean hasCombat(ChronicleMission mission) {
        for (ChronicleMission.Step step : mission.steps) {
            if (step.type == ChronicleMission.StepType.BOSS
                    || step.type == ChronicleMission.StepType.ELIMINATE
                    || step.type == ChronicleMission.StepType.ESCORT && step.ambush != null) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        LEDGERS.clear();
    }
}
