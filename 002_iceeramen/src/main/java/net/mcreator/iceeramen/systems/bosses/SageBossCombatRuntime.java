/*
 * Runs the server-side fight loop for the sage world bosses and keeps their combat state in one
 * compound tag in the boss's persistent data, so the fight can be checkpointed and resumed. Before
 * the boss ticks, initialize turns a saved snapshot back into attributes, chakra, cooldowns and
 * absolute timers. Each tick then picks a target, manages the summoned creature and its boss bar,
 * advances the phase, and either recharges chakra or picks and casts a weighted jutsu. The hurt
 * handler adds reactive defenses. Unload events call suspend, which snapshots the state with
 * timers stored as remaining ticks and tears down everything the boss owns.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceCastHelper;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuTaskScheduler;
import net.mcreator.iceeramen.systems.jutsu.NpcSageSummonOwner;
import net.mcreator.iceeramen.systems.jutsu.OwnedJutsuEntityCleanup;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.SummonGroundPlacement;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.missions.EmsUchihaTacticalMovementController;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RockArmorSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Hand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SageBossCombatRuntime {
    /**
     * Key of the compound tag in the boss's persistent data that holds all combat state read
     * through state().
     */
    public static final String KEY = "iceeramen_sage_boss_combat";
    /**
     * All three registries use weak keys, so an entry goes away once its boss is
     * garbage-collected. cleanup removes entries explicitly when a fight ends or is suspended.
     */
    private static final Set<ShinobiNpcEntity.CustomEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Each boss's current summoned creature. tick drops the entry once the creature is dead or
     * removed.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, LivingEntity> SUMMONS = new WeakHashMap<>();
    /**
     * Boss bar that shows the summon's health. It exists only while a summon is present.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, ServerBossInfo> BARS = new WeakHashMap<>();
    private SageBossCombatRuntime() {}

    public static boolean owns(Entity entity) {
        return NpcSageSummonOwner.isBoss(entity);
    }
    public static boolean initialized(ShinobiNpcEntity.CustomEntity boss) {
        return ACTIVE.contains(boss);
    }
    public static String phaseName(ShinobiNpcEntity.CustomEntity boss) {
        switch (state(boss).func_74762_e("Phase")) {
            case 1: return "Summoning";
            case 2: return "Mounted";
            case 3: return "Final stand";
            default: return "On foot";
        }
    }

    /**
     * Creates an empty compound under KEY when no compound-typed tag (type 10) is stored yet, so
     * callers always get a live tag to write into and never null.
     */
    public static CompoundNBT state(ShinobiNpcEntity.CustomEntity boss) {
        if (!boss.getPersistentData().func_150297_b(KEY, 10))
            boss.getPersistentData().func_218657_a(KEY, new CompoundNBT());
        return boss.getPersistentData().func_74775_l(KEY);
    }
    /**
     * Any template id other than the four listed falls back to the dragon mode. summonId follows
     * the same mapping, so each mode is paired with exactly one summon.
     */
    public static String modeId(ShinobiNpcEntity.CustomEntity boss) {
        String id = boss.getTemplateId();
        if (id.equals("hourly_sage_imperfect_toad")) return "sage_imperfect_toad";
        if (id.equals("hourly_sage_perfect_toad")) return "sage_perfect_toad";
        if (id.equals("hourly_sage_snake")) return "sage_snake";
        if (id.equals("hourly_sage_hashirama")) return "sage_hashirama";
        return "sage_dragon";
    }
    public static String summonId(ShinobiNpcEntity.CustomEntity boss) {
        String mode = modeId(boss);
        if (mode.equals("sage_imperfect_toad")) return "sage_gamakichi_summon";
        if (mode.equals("sage_perfect_toad")) return "sage_gamabunta_summon";
        if (mode.equals("sage_snake")) return "sage_manda_summon";
        if (mode.equals("sage_hashirama")) return "sage_wood_golem_summon";
        return "sage_dragon_summon";
    }

    /**
     * Works on a copy of the saved tag, so the caller's snapshot is left as it was. The copy
     * becomes the live state at the later put under KEY.
     */
    public static void initialize(ShinobiNpcEntity.CustomEntity boss, CompoundNBT saved, boolean legacy) {
        CompoundNBT data = saved.func_74737_b();
        // A saved flag showing the summon was already used puts the boss back into its grounded
        // form before anything else is applied.
        if (data.func_74767_n("SummonUsed")) NpcSageSummonOwner.restoreGroundedBoss(boss);
        // A missing numeric Health entry means a fresh encounter rather than a resumed one, so
        // level, player count and health are worked out once here and then kept for good.
        if (!data.func_150297_b("Health", 99)) {
            // Only living players within 64 blocks of horizontal surface distance count, and
            // creative and spectator players are left out.
            List<ServerPlayerEntity> players = ((ServerWorld) boss.field_70170_p).func_217490_a(p -> !p.func_184812_l_()
                    && !p.func_175149_v() && p.func_70089_S() && EnhancedClanBossSystem.horizontalSurfaceDistance(boss, p) <= 64D);
            int[] levels = new int[players.size()];
            for (int i = 0; i < levels.length; i++) levels[i] = ProgressionSystem.getLevel(players.get(i));
            // Legacy bosses get a fixed level of 80. All others lock their level from the nearby
            // players' levels.
            int level = legacy ? 80 : EnhancedClanBossSystem.lockedBossLevel(levels);
            // Players is stored as at least 1, so an encounter that starts with nobody in range
            // still scales as if one player were present.
            data.func_74768_a("Level", level); data.func_74768_a("Players", Math.max(1, players.size()));
            // Legacy bosses keep their current maximum health. Others ask for an effective health
            // based on 1024, the locked level and the raw player count.
            data.func_74780_a("Health", legacy ? boss.func_110138_aP() : EnhancedClanBossSystem.desiredEffectiveHealth(1024D, level, players.size()));
            if (legacy) data.func_74772_a("BossCredit", HourlySageBossSavedData.get((ServerWorld) boss.field_70170_p).getTotalDamageUnits());
        }
        // The encounter team id is read before configure and written back after it, so
        // reconfiguring at the stored level keeps the boss on the same team.
        String team = boss.getEncounterTeamId(); boss.configure(boss.getTemplate(), data.func_74762_e("Level"), null, "hourly_sage_world_boss");
        boss.setEncounterTeamId(team);
        ACTIVE.add(boss); boss.getPersistentData().func_218657_a(KEY, data);
        // Signature-move cooldowns saved in the snapshot replace the boss's PlayerPersisted tag,
        // and the remaining-tick entries are then turned back into absolute game times from the
        // current time.
        if (data.func_150297_b("SignatureCooldowns", 10)) boss.getPersistentData().func_218657_a("PlayerPersisted", data.func_74775_l("SignatureCooldowns").func_74737_b());
        CompoundNBT signatures = boss.getPersistentData().func_74775_l("PlayerPersisted"); CompoundNBT remaining = data.func_74775_l("SignatureRemaining");
        for (String key : remaining.func_150296_c()) signatures.func_74772_a(key, boss.field_70170_p.func_82737_E() + remaining.func_74763_f(key));
        // Maximum health is capped at 1024 even when the stored effective health is higher.
        boss.func_110148_a(Attributes.field_233818_a_).func_111128_a(Math.min(1024D, data.func_74769_h("Health")));
        boss.func_110148_a(Attributes.field_233823_f_).func_111128_a(18D);
        // Every build stat is set to level × 0.6 and capped at 60. For example, level 80 gives 48
        // and any level of 100 or more gives 60.
        for (String stat : ShinobiBuildSystem.getStatKeys()) ShinobiBuildSystem.getData(boss).func_74780_a("stat_" + stat, Math.min(60D, data.func_74762_e("Level") * 0.6D));
        maintainMode(boss);
        // Raw chakra is seeded from the saved value, or from the maximum on a fresh start. When a
        // saved value exists, the code then reads the result back and spends or restores the
        // difference so the pool lands exactly on the saved amount.
        JutsuCombatService.setRawChakra(boss, data.func_150297_b("Chakra", 99)
                ? data.func_74769_h("Chakra") : ShinobiBuildSystem.getMaxChakra(boss), ShinobiBuildSystem.getMaxChakra(boss), modeId(boss));
        if (data.func_150297_b("Chakra", 99)) {
            double current = JutsuCombatService.getRawChakra(boss, modeId(boss));
            if (current > data.func_74769_h("Chakra")) JutsuCombatService.spendMoveChakra(boss, current - data.func_74769_h("Chakra"), modeId(boss));
            else JutsuCombatService.restoreRawChakra(boss, data.func_74769_h("Chakra") - current, ShinobiBuildSystem.getMaxChakra(boss), modeId(boss));
        }
        // Per-jutsu cooldowns are only read for ids in the current loadout, and negative stored
        // values are clamped to 0.
        CompoundNBT cooldowns = data.func_74775_l("Cooldowns");
        for (String id : boss.getTemplate().getLoadout()) boss.setJutsuCooldown(id, Math.max(0, cooldowns.func_74762_e(id)));
        boss.setCastCooldown(Math.max(0, data.func_74762_e("Recovery")));
        CompoundNBT timers = data.func_74775_l("Timers");
        // The snapshot stores timers as ticks remaining. For example, a stored DefenseUntil of 40
        // restored at game time 5000 becomes 5040.
        for (String key : timers.func_150296_c()) data.func_74772_a(key, boss.field_70170_p.func_82737_E() + timers.func_74763_f(key));
        // Any stored intent is thrown away, so the first tick after loading chooses a fresh move
        // against whatever target is present.
        data.func_82580_o("Intent"); data.func_82580_o("IntentUntil");
        // A summon that was alive at snapshot time is marked for re-summoning with its saved
        // health, not treated as a first summon.
        data.func_74757_a("RestoreSummon", data.func_74767_n("SummonAlive"));
        // Flight is held back for at least 200 ticks after loading. A later saved readiness time
        // is kept.
        data.func_74772_a("FlightReady", Math.max(data.func_74763_f("FlightReady"), boss.field_70170_p.func_82737_E() + 200L));
    }

    private static void maintainMode(ShinobiNpcEntity.CustomEntity boss) {
        SageModeSystem.maintainForNpc(boss, modeId(boss));
        ModifiableAttributeInstance speed = boss.func_110148_a(Attributes.field_233821_d_);
        // Sets the base speed so that scaling by (1 + modifier amount) lands on 0.408. For
        // example, an amount of 0.2 gives a base of 0.34, and 0.34 × 1.2 = 0.408.
        AttributeModifier sage = speed.func_111127_a(SageModeSystem.getMovementSpeedModifierId());
        // Base speed is divided by the sage modifier so the effective speed stays fixed
        speed.func_111128_a(0.40800000000000003D / (sage == null ? 1D : 1D + sage.func_111164_d()));
    }

    /**
     * Writes the live chakra, recovery, loadout cooldowns and summon status into the state tag. It
     * returns a copy, so later ticks do not change the snapshot.
     */
    public static CompoundNBT snapshot(ShinobiNpcEntity.CustomEntity boss) {
        CompoundNBT data = state(boss); data.func_74780_a("Chakra", JutsuCombatService.getRawChakra(boss, modeId(boss))); data.func_74768_a("Recovery", boss.getCastCooldown());
        CompoundNBT cooldowns = new CompoundNBT(); for (String id : boss.getTemplate().getLoadout()) cooldowns.func_74768_a(id, boss.getJutsuCooldown(id)); data.func_218657_a("Cooldowns", cooldowns);
        LivingEntity body = SUMMONS.get(boss);
        if (body != null) { data.func_74757_a("SummonAlive", body.func_70089_S() && !body.field_70128_L); data.func_74776_a("SummonHealth", body.func_110143_aJ());
            data.func_74776_a("SummonMaximum", body.func_110138_aP()); data.func_74768_a("SummonEntrance", NpcSageSummonOwner.entranceRemaining(body)); }
        // Signature cooldowns are copied out of PlayerPersisted. For the three named keys, the
        // remaining ticks are also stored and floored at 0, because absolute times would be wrong
        // once game time differs on reload.
        data.func_218657_a("SignatureCooldowns", boss.getPersistentData().func_74775_l("PlayerPersisted").func_74737_b());
        CompoundNBT remaining = new CompoundNBT();
        for (String key : new String[]{"iceeramen_manda_wrap_until", "iceeramen_wood_golem_wrap_until", "iceeramen_dragon_planet_until"})
            remaining.func_74772_a(key, Math.max(0L, data.func_74775_l("SignatureCooldowns").func_74763_f(key) - boss.field_70170_p.func_82737_E()));
        data.func_218657_a("SignatureRemaining", remaining);
        CompoundNBT timers = new CompoundNBT();
        // Only these six timers are carried as remaining ticks. initialize converts back whatever
        // is stored under Timers.
        for (String key : new String[]{"DefenseUntil", "SubstitutionUntil", "ControlUntil", "FlightReady", "SummonRetry", "SummonReady"})
            timers.func_74772_a(key, Math.max(0L, data.func_74763_f(key) - boss.field_70170_p.func_82737_E()));
        data.func_218657_a("Timers", timers); return data.func_74737_b();
    }

    /**
     * Tears down everything the boss owns: the summon, registry entries, the boss bar and its
     * viewers, pending frog and forest casts, owned jutsu entities, roots and silences it applied,
     * scheduled jutsu, tactical movement and a synchronized animation.
     */
    public static void cleanup(ShinobiNpcEntity.CustomEntity boss) {
        NpcSageSummonOwner.cleanup(boss); SUMMONS.remove(boss); ACTIVE.remove(boss); ServerBossInfo bar = BARS.remove(boss);
        if (bar != null) bar.func_201360_b(); SageJutsuCastHelper.cancelFrogCallForOwner(boss); DeepForestEmergenceCastHelper.cleanupOwner(boss);
        OwnedJutsuEntityCleanup.cancelSageBossJutsu(boss); if (boss.field_70170_p instanceof ServerWorld) CombatControlStatusSystem.clearRootAndSilenceFromCasters((ServerWorld) boss.field_70170_p, Collections.singleton(boss.func_110124_au()));
        JutsuTaskScheduler.cancelScheduledJutsu(Collections.singleton(boss.func_110124_au())); EmsUchihaTacticalMovementController.reset(boss); EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(boss);
    }

    public static LivingEntity summon(ShinobiNpcEntity.CustomEntity boss) { return SUMMONS.get(boss); }

    /**
     * Returns false only for entities this runtime does not own. Every other path returns true,
     * including a paused boss, which skips all work.
     */
    public static boolean tick(ShinobiNpcEntity.CustomEntity boss) {
        if (!owns(boss)) return false;
        if (NpcSageSummonOwner.paused(boss)) return true;
        // Re-adding the boss to ACTIVE keeps it registered even if the tick path is reached
        // without initialize.
        ACTIVE.add(boss); maintainMode(boss); CompoundNBT data = state(boss); long now = boss.field_70170_p.func_82737_E();
        // The cast cooldown counts down by one per tick and stops at 0.
        if (boss.getCastCooldown() > 0) boss.setCastCooldown(boss.getCastCooldown() - 1);
        LivingEntity target = boss.func_70638_az();
        // The target is kept unless it is missing, dead or no longer counts as an enemy. In that
        // case the nearest enemy player within 64 blocks is picked, which may be null.
        if (target == null || !target.func_70089_S() || !NpcSageSummonOwner.enemy(boss, target)) {
            target = ((ServerWorld) boss.field_70170_p).func_190525_a(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_(), 64D,
                    candidate -> candidate instanceof ServerPlayerEntity && NpcSageSummonOwner.enemy(boss, (ServerPlayerEntity) candidate));
            boss.func_70624_b(target);
        }

        // A summon that died or was removed ends the mounted phase for good: phase 3 is set and
        // the entry is dropped.
        LivingEntity body = SUMMONS.get(boss);
        if (body != null && (!body.func_70089_S() || body.field_70128_L)) {
            data.func_74757_a("SummonAlive", false); data.func_74768_a("Phase", 3); SUMMONS.remove(boss); body = null;
        }
        // A boss with an active Rasengan or an anchored forest cast is committed. It will not
        // summon and, further down, it only stops moving.
        boolean committed = UzumakiJutsuEntities.hasActiveRasengan(boss) || DeepForestEmergenceCastHelper.isCastingAnchored(boss);
        boolean restore = data.func_74767_n("RestoreSummon") || (body == null && data.func_74767_n("SummonAlive"));
        // Once the summon has been used and nothing is pending restoration, the boss stays in the
        // final stand phase.
        if (body == null && data.func_74767_n("SummonUsed") && !restore) data.func_74768_a("Phase", 3);
        boolean request = SageBossCombatPolicy.maySummon(data.func_74767_n("SummonUsed"), boss.func_110143_aJ() / boss.func_110138_aP(), target != null, now, data.func_74763_f("SummonRetry"));
        // A summon attempt needs a restore or a policy request, plus an elapsed retry time, a zero
        // cast cooldown, no committed cast, and no root or silence.
        if (body == null && (restore || request) && now >= data.func_74763_f("SummonRetry") && boss.getCastCooldown() == 0 && !committed
                && !CombatControlStatusSystem.isMovementRooted(boss) && !CombatControlStatusSystem.isJutsuSilenced(boss)) {
            // The retry time is pushed 20 ticks ahead before the attempt, so a failed summon is
            // not retried every tick.
            data.func_74772_a("SummonRetry", now + 20L); body = NpcSageSummonOwner.summon(boss, restore);
            // A restored summon gets its saved health, capped at its own maximum. Phase 1 is set
            // only for a first summon, so restoring keeps the phase it had.
            if (body != null) { SUMMONS.put(boss, body); if (restore) body.func_70606_j(Math.min(body.func_110138_aP(), data.func_74760_g("SummonHealth"))); data.func_74757_a("SummonUsed", true);
                data.func_74757_a("SummonAlive", true); data.func_74757_a("RestoreSummon", false); data.func_74776_a("SummonMaximum", body.func_110138_aP()); if (!restore) data.func_74768_a("Phase", 1); }
        }
        if (body != null) {
            // The phase comes from the current phase, both health fractions and whether the summon
            // is ready.
            int phase = SageBossCombatPolicy.phase(data.func_74762_e("Phase"), boss.func_110143_aJ() / boss.func_110138_aP(), body.func_110143_aJ() / body.func_110138_aP(), true, true, NpcSageSummonOwner.ready(body));
            data.func_74768_a("Phase", phase);
            // Entering phase 2 stops pathing and zeroes velocity before forcing the boss onto the
            // summon.
            if (phase == 2 && !boss.func_184218_aH()) { boss.func_70661_as().func_75499_g(); boss.func_213317_d(Vector3d.field_186680_a); boss.func_184205_a(body, true); }
            if (phase == 3 && boss.func_184218_aH()) NpcSageSummonOwner.dismountBoss(boss, body);
            ServerBossInfo bar = BARS.computeIfAbsent(boss, owner -> new ServerBossInfo(new StringTextComponent("Sage Summon"), BossInfo.Color.GREEN, BossInfo.Overlay.PROGRESS));
            bar.func_186739_a(new StringTextComponent(body.func_200200_C_().getString() + (phase == 2 ? " — Mounted" : " — Fighting alongside")));
            // Viewers beyond 96 blocks (9216 = 96²) are removed, and non-spectators within 64
            // blocks (4096 = 64²) are added. A player between the two distances keeps the bar if
            // they already had it.
            bar.func_186735_a(body.func_110143_aJ() / body.func_110138_aP()); for (ServerPlayerEntity player : new ArrayList<>(bar.func_186757_c())) if (player.func_70068_e(boss) > 9216D) bar.func_186761_b(player);
            for (ServerPlayerEntity player : ((ServerWorld) boss.field_70170_p).func_217369_A()) if (player.func_70068_e(boss) <= 4096D && !player.func_175149_v()) bar.func_186760_a(player);
        } else {
            // With no summon, the bar is removed and cleared of all viewers.
            ServerBossInfo bar = BARS.remove(boss); if (bar != null) bar.func_201360_b();
        }

        // While riding, the boss makes no decisions of its own. It only cancels pathing each tick.
        if (boss.func_184218_aH()) { boss.func_70661_as().func_75499_g(); return true; }
        // With no target, any pending intent is dropped so a stale move is not carried over to the
        // next target.
        if (target == null) { data.func_82580_o("Intent"); return true; }
        if (committed) { boss.func_70661_as().func_75499_g(); EmsUchihaTacticalMovementController.reset(boss); return true; }
        if (CombatControlStatusSystem.isMovementRooted(boss) || CombatControlStatusSystem.isJutsuSilenced(boss)) {
            boss.func_70661_as().func_75499_g(); boss.func_213317_d(Vector3d.field_186680_a); return true;
        }

        // Chakra comes back passively by 2% of the maximum every 140 ticks of game time.
        double maximum = ShinobiBuildSystem.getMaxChakra(boss); double chakra = JutsuCombatService.getRawChakra(boss, modeId(boss));
        if (now % 140L == 0L) JutsuCombatService.restoreRawChakra(boss, maximum * 0.02D, maximum, modeId(boss));
        // Charging has hysteresis: it turns on below 25% chakra and off only at 75% or more.
        // Between the two, the previous state holds.
        if (chakra < maximum * 0.25D) data.func_74757_a("Charging", true); if (chakra >= maximum * 0.75D) data.func_74757_a("Charging", false);
        if (data.func_74767_n("Charging") && boss.getCastCooldown() == 0 && !CombatControlStatusSystem.isChakraChargeBlocked(boss)) {
            data.func_82580_o("Intent");
            // While charging, a target more than 12 blocks away (144 = 12²) and 40 ticks without
            // damage let the boss stand still and regain an extra 6% every 40 ticks. Otherwise it
            // keeps moving tactically with no intent and does not cast.
            if (boss.func_70068_e(target) > 144D && now - data.func_74763_f("LastDamage") > 40L) {
                if (now % 40L == 0L) JutsuCombatService.restoreRawChakra(boss, maximum * 0.06D, maximum, modeId(boss));
                boss.func_70661_as().func_75499_g(); return true;
            }
            EmsUchihaTacticalMovementController.tickSage(boss, target, boss.getTemplate().getLoadout(), null); return true;
        }

        // A new intent is chosen when there is none, when it expired after 100 ticks, when it is
        // on cooldown, or when the stored target UUID is missing or differs from the current
        // target.
        NpcJutsuDefinition intent = NpcJutsuRegistry.find(data.func_74779_i("Intent")); if (intent == null || now >= data.func_74763_f("IntentUntil")
                || boss.getJutsuCooldown(intent.getId()) > 0 || !data.func_186855_b("Target") || !data.func_186857_a("Target").equals(target.func_110124_au())) {
            List<NpcJutsuDefinition> choices = new ArrayList<>(); int total = 0;
            for (String id : boss.getTemplate().getLoadout()) {
                NpcJutsuDefinition move = NpcJutsuRegistry.get(id); if (!move.canCast((ServerWorld) boss.field_70170_p, boss, target)) continue;
                // A move is only a candidate if it can be cast, passes the cooldown and chakra
                // check, is not rock armor while armor is active, and, for control moves, only
                // once ControlUntil has passed.
                if (!SageBossCombatPolicy.usable(boss.getJutsuCooldown(id), chakra, cost(move), id.equals("earth_release_rock_armor") && RockArmorSystem.isActive(boss), !controlMove(move) || now >= data.func_74763_f("ControlUntil"))) continue;
                choices.add(move); total += weight(boss, move, data);
            }
            // Weighted pick: a random number in [0, total) goes to the policy with each
            // candidate's weight. A total of 0, as with no candidates, leaves the intent null.
            intent = null; if (total > 0) { int[] weights = new int[choices.size()]; for (int i = 0; i < weights.length; i++) weights[i] = weight(boss, choices.get(i), data); intent = choices.get(SageBossCombatPolicy.choose(weights, boss.func_70681_au().nextInt(total))); }
            // An empty string is stored when no move was chosen. Registry lookup of that id on the
            // next tick gives the null path until the 100-tick window expires.
            data.func_74778_a("Intent", intent == null ? "" : intent.getId()); data.func_186854_a("Target", target.func_110124_au()); data.func_74772_a("IntentUntil", now + 100L);
        }
        EmsUchihaTacticalMovementController.tickSage(boss, target, boss.getTemplate().getLoadout(), intent);
        if (intent == null) return true; double distance = boss.func_70032_d(target);
        // Melee reach grows by 2 blocks when frog kumite can be used with the main hand. Anything
        // short of EXECUTE, such as being out of range, having no line of sight or still
        // recovering, leaves the intent for a later tick.
        SageBossCombatPolicy.Preparation prepared = SageBossCombatPolicy.prepare(distance, intent.getMinRange(), intent.getId().equals("melee") && FrogKumiteSystem.isEligible(boss, Hand.MAIN_HAND) ? intent.getMaxRange() + 2D : intent.getMaxRange(), boss.func_70685_l(target), false, boss.getCastCooldown());
        if (prepared != SageBossCombatPolicy.Preparation.EXECUTE) return true;
        // If chakra dropped below the cost since the pick, the intent is dropped and not
        // attempted.
        double before = JutsuCombatService.getRawChakra(boss, modeId(boss)); double cost = cost(intent); if (before < cost) { data.func_82580_o("Intent"); return true; } boolean cast;
        if (intent.getId().equals("melee")) {
            NpcAimHelper.aimAtTarget(boss, target); boss.func_184609_a(Hand.MAIN_HAND); cast = EpicFightNpcAnimationBridge.playSwordDash(boss)
                    == EpicFightNpcAnimationBridge.HitOwnership.EPIC_FIGHT_OWNS_HIT || boss.func_70652_k(target);
        } else cast = NpcJutsuCaster.cast(boss, target, intent);
        // The intent is cleared whether or not the cast worked, so each attempt leads to a new
        // choice.
        data.func_82580_o("Intent"); if (cast) { double spent = before - JutsuCombatService.getRawChakra(boss, modeId(boss));
            // If the cast itself took less than the move's cost, the rest is charged here. For
            // example, a cost of 50 with 20 already spent charges 30 more.
            if (spent < cost) JutsuCombatService.spendMoveChakra(boss, cost - Math.max(0.0D, spent), modeId(boss)); data.func_74778_a("Last", intent.getId());
            data.func_74778_a("LastFamily", SageBossCombatPolicy.family(intent.getId())); boss.setJutsuCooldown(intent.getId(), intent.getCooldownTicks());
            // Control moves block further control for max(60, commitment) + 60 ticks. For example,
            // a commitment of 30 gives now + 120.
            boss.setCastCooldown(intent.getRecoveryTicks()); if (controlMove(intent)) data.func_74772_a("ControlUntil", now + Math.max(60, intent.getControlCommitmentTicks()) + 60L); }
        else boss.setCastCooldown(10);
        return true;
    }

    /**
     * Melee and moves with no registered requirement cost 0 chakra.
     */
    private static double cost(NpcJutsuDefinition move) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(move.getId());
        return requirement == null || move.getId().equals("melee") ? 0D : requirement.getChakraCost();
    }
    private static boolean controlMove(NpcJutsuDefinition move) {
        return move.requiresControlPacing() || SageBossCombatPolicy.family(move.getId()).equals("control");
    }
    /**
     * Entities not owned by this runtime are always allowed. For a boss, the call fails while a
     * control window is open, and otherwise opens a new window of ticks + 60, shared with the
     * boss's own control casts.
     */
    public static boolean reserveSummonControl(LivingEntity owner, int ticks) {
        if (!owns(owner)) return true; CompoundNBT data = state((ShinobiNpcEntity.CustomEntity) owner); long now = owner.field_70170_p.func_82737_E();
        if (now < data.func_74763_f("ControlUntil")) return false; data.func_74772_a("ControlUntil", now + ticks + 60L); return true;
    }
    private static int weight(ShinobiNpcEntity.CustomEntity boss, NpcJutsuDefinition move, CompoundNBT data) {
        return SageBossCombatPolicy.weight(boss.getTemplateId(), move.getId(), move.getWeight(), data.func_74779_i("Last"), data.func_74779_i("LastFamily"));
    }

    /**
     * Only acts on a living boss in a server world whose UUID matches the world's saved boss id.
     * Any other instance is left alone.
     */
    public static void suspend(ShinobiNpcEntity.CustomEntity boss) {
        if (!(boss.field_70170_p instanceof ServerWorld) || !boss.func_70089_S()) return; HourlySageBossSavedData data = HourlySageBossSavedData.get((ServerWorld) boss.field_70170_p);
        // The snapshot is taken before cleanup, because cleanup drops the summon entry that
        // snapshot reads.
        if (!boss.func_110124_au().equals(data.getEntityId())) return; CompoundNBT saved = snapshot(boss); data.checkpointCombat(saved); cleanup(boss);
        // The health fraction is floored at 1e-6, so the checkpoint never records a boss with zero
        // health.
        data.checkpointActive(Math.max(1.0E-6D, boss.func_110143_aJ() / boss.func_110138_aP()), boss.func_233580_cy_());
        // The snapshot is written back into the boss's persistent data after cleanup, so the
        // entity's own data also holds the saved state.
        EnhancedClanBossSystem.cleanupBossLifecycleLocal(boss); boss.getPersistentData().func_218657_a(KEY, saved);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void unload(WorldEvent.Unload event) {
        // Iterates over a copy because suspend removes the boss from ACTIVE.
        for (ShinobiNpcEntity.CustomEntity boss : new ArrayList<>(ACTIVE)) if (boss.field_70170_p == event.getWorld()) suspend(boss);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void unloadChunk(ChunkEvent.Unload event) {
        // Client-side chunk unloads are ignored.
        if (event.getWorld().func_201670_d()) return;
        for (ShinobiNpcEntity.CustomEntity boss : new ArrayList<>(ACTIVE)) {
            LivingEntity body = SUMMONS.get(boss);
            // The boss is suspended when its own chunk or its summon's chunk unloads, so the pair
            // is never split across loaded and unloaded chunks.
            if (boss.field_70170_p == event.getWorld() && (new ChunkPos(boss.func_233580_cy_()).equals(event.getChunk().func_76632_l())
                    || body != null && new ChunkPos(body.func_233580_cy_()).equals(event.getChunk().func_76632_l()))) suspend(boss);
        }
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (owns(event.getEntityLiving())) cleanup((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
    }
    /**
     * Runs at low priority and skips events already canceled, so it reacts only to damage that
     * earlier handlers let through.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void defend(LivingHurtEvent event) {
        if (!owns(event.getEntityLiving()) || event.isCanceled() || event.getEntityLiving().field_70170_p.field_72995_K) return;
        ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving(); CompoundNBT data = state(boss); long now = boss.field_70170_p.func_82737_E();
        // LastDamage is stamped before the defense checks, so even undefended hits hold off the
        // far-range chakra recharge in tick.
        data.func_74772_a("LastDamage", now); if (!SageBossCombatPolicy.mayDefend(boss.func_184218_aH(), boss.getCastCooldown() > 0 || UzumakiJutsuEntities.hasActiveRasengan(boss)
                || DeepForestEmergenceCastHelper.isCastingAnchored(boss), CombatControlStatusSystem.isMovementRooted(boss) || CombatControlStatusSystem.isJutsuSilenced(boss), now, data.func_74763_f("DefenseUntil"))) return;
        // No defense is used when there is no causing entity or when the source's flag check is
        // true.
        Entity attacker = event.getSource().func_76346_g(); if (attacker == null || event.getSource().func_151517_h()) return;
        // The flee direction is the horizontal unit vector from the attacker to the boss.
        // DefenseUntil spaces defenses at least 40 ticks apart.
        data.func_74772_a("DefenseUntil", now + 40L); Vector3d away = boss.func_213303_ch().func_178788_d(attacker.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D).func_72432_b();
        // Below 40% health the boss tries to substitute to a spot 12 blocks away. On success the
        // whole hit is canceled.
        if (boss.func_110143_aJ() < boss.func_110138_aP() * 0.4D && SubstitutionJutsuSystem.tryCastNpc(boss, boss.func_213303_ch().func_178787_e(away.func_186678_a(12.0D)))) {
            event.setCanceled(true); boss.setCastCooldown(20); return;
        }
        // Otherwise, a 30% roll with the attacker within 6 blocks (36 = 6²) tries a 2-block
        // backstep. It needs room at the landing spot and a solid block half a block under it, and
        // then it cancels the damage. If the roll passes but the spot fails, the hit lands in
        // full.
        if (boss.func_70681_au().nextFloat() < 0.30F && boss.func_70068_e(attacker) < 36D) {
            Vector3d safe = boss.func_213303_ch().func_178787_e(away.func_186678_a(2.0D)); if (SummonGroundPlacement.fits(boss, safe) && boss.field_70170_p.func_180495_p(new BlockPos(safe.func_72441_c(0.0D, -0.5D, 0.0D))).func_185904_a().func_76220_a()) {
                // The impulse is 0.6 horizontally away plus 0.12 upward. The velocity flag is set
                // so the change reaches clients.
                boss.func_213317_d(away.func_186678_a(0.60D).func_72441_c(0.0D, 0.12D, 0.0D)); boss.field_70133_I = true; EpicFightNpcAnimationBridge.playStepBackward(boss); boss.setCastCooldown(8); event.setCanceled(true);
            }
        } else { event.setAmount(event.getAmount() * 0.65F); boss.setCastCooldown(8); }
    }
}
