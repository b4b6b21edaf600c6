/*
 * Turns a hired boss's combat phase into a boss bar shown to attacking-village players near the
 * defended facility. Each tick reads the boss's health ratio, picks the matching phase from its
 * template, and compares it with the phase number stored in the boss's persistent data. On a real
 * change it clears the boss's ongoing commitments and announces the new phase. The bars live in a
 * static map keyed by boss UUID. tick creates them lazily; close, closeWorld and the death handler
 * hide them from viewers.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Presents a hired boss's NPC combat phase as a boss bar.
 *
 * <p>This component only (1) exposes that phase to players of the attacking village inside the
 * defense radius and (2) emits one local telegraph when the phase changes after it was first
 * recorded.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FacilityDefenseBossRuntime {
    /**
     * Persistent-data key holding the last phase number seen, so each tick can compare against the
     * phase recorded on an earlier tick.
     */
    private static final String PHASE = "IceeFacilityDefenseBossPhase";
    /**
     * One bar per boss UUID, shared by every call; an entry is added in tick, removed by
     * close(boss), and dropped wholesale by closeWorld.
     */
    private static final Map<UUID, ServerBossInfo> BARS = new HashMap<>();

    private FacilityDefenseBossRuntime() {
    }

    /**
     * Expected to be called repeatedly while the defense runs; returns early without touching any
     * bar unless all three arguments are present and the entity is a hired boss.
     */
    static void tick(ServerWorld world, ShinobiNpcEntity.CustomEntity boss,
                     FacilityDefenseObjective objective) {
        if (world == null || boss == null || objective == null || !FacilityDefenseActorControl.isHiredBoss(boss)) {
            return;
        }
        ShinobiNpcTemplate template = boss.getTemplate();
        // Flooring the divisor at 1 keeps the ratio finite even if the maximum reads as zero or
        // negative.
        float maximum = Math.max(1f, boss.func_110138_aP());
        double health = MathHelper.func_76131_a(boss.func_110143_aJ() / maximum, 0.0F, 1.0F);
        NpcCombatPhase phase = template.getCombatPhase(health);
        CompoundNBT data = boss.getPersistentData();
        // A stored value of 0 or below counts as no earlier record.
        int previous = data.func_74762_e(PHASE);
        int current = phase.getPhaseNumber();
        if (previous != current) {
            data.func_74768_a(PHASE, current);
            boss.applyCombatPhaseVisual(phase);
            // Only a move from an already recorded phase is a transition, so the first tick stores
            // the phase and applies its visual without cancelling actions or announcing anything.
            if (previous > 0) {
                cancelPhaseCommitments(boss);
                telegraphTransition(world, boss, objective, phase);
            }
        }
        // The name is computed every tick so the bar title follows the owner binding and display
        // name, even though the bar itself is created only once.
        String name = FacilityDefenseAppearancePolicy.affiliatedBossName(objective.getOwnerIdentity(),
                boss.getNpcDisplayName());
        ServerBossInfo bar = BARS.get(boss.func_110124_au());
        if (bar == null) {
            bar = new ServerBossInfo(new StringTextComponent(name), color(current), BossInfo.Overlay.PROGRESS);
            BARS.put(boss.func_110124_au(), bar);
        }
        // Rounded and clamped percentage for the title; for example 37.4 of 50 gives 74.8, shown
        // as 75%.
        int percent = Math.max(0, Math.min(100, Math.round(boss.func_110143_aJ() / maximum * 100f)));
        String phasePrefix = phase.getDisplayName();
        bar.func_186739_a(new StringTextComponent(name + " | " + phasePrefix + " | " + percent + "%"));
        bar.func_186745_a(color(current));
        bar.func_186735_a(MathHelper.func_76131_a(boss.func_110143_aJ() / maximum, 0f, 1f));
        // Viewers are reconciled after the bar's title, colour and progress are updated.
        reconcileViewers(world, bar, objective);
    }

    /**
     * Builds the set of players who should see the bar and adds any who are missing. It then
     * removes current viewers who are no longer wanted, for example players who left the box
     * around the root or changed village.
     */
    private static void reconcileViewers(ServerWorld world, ServerBossInfo bar,
                                         FacilityDefenseObjective objective) {
        Set<UUID> desired = new HashSet<>();
        double radius = FacilityDefenseConfig.defenseRadiusBlocks();
        AxisAlignedBB scan = new AxisAlignedBB(objective.getRoot()).func_186662_g(radius);
        for (ServerPlayerEntity player : world.func_175647_a(
                ServerPlayerEntity.class, scan, p -> p.func_70089_S() && !p.func_175149_v())) {
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
            // When the objective has no attacking village, the comparison is never true, so no
            // player is kept as a viewer.
            if (village == null || !village.name().equals(objective.getAttackingVillageId())) {
                continue;
            }
            desired.add(player.func_110124_au());
            if (!bar.func_186757_c().contains(player)) {
                bar.func_186760_a(player);
            }
        }
        // Iterates a copy because removing a viewer changes the collection being read.
        for (ServerPlayerEntity viewer : new java.util.ArrayList<>(bar.func_186757_c())) {
            if (!desired.contains(viewer.func_110124_au())) {
                bar.func_186761_b(viewer);
            }
        }
    }

    /**
     * Sends the red bold message only to the same attacking-village players in range. The sound is
     * played at the boss's position with no village filter.
     */
    private static void telegraphTransition(ServerWorld world, ShinobiNpcEntity.CustomEntity boss,
                                            FacilityDefenseObjective objective, NpcCombatPhase phase) {
        StringTextComponent message = new StringTextComponent(
                boss.getNpcDisplayName() + " enters " + phase.getDisplayName() + "!");
        message.func_240701_a_(TextFormatting.RED, TextFormatting.BOLD);
        double radius = FacilityDefenseConfig.defenseRadiusBlocks();
        AxisAlignedBB scan = new AxisAlignedBB(objective.getRoot()).func_186662_g(radius);
        for (ServerPlayerEntity player : world.func_175647_a(
                ServerPlayerEntity.class, scan, p -> p.func_70089_S() && !p.func_175149_v())) {
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
            if (village == null || !village.name().equals(objective.getAttackingVillageId())) {
                continue;
            }
            player.func_146105_b(message, false);
        }
        world.func_184133_a(null, boss.func_233580_cy_(), SoundEvents.field_193784_dd,
                SoundCategory.HOSTILE, 1.0f, activePitch(phase.getPhaseNumber()));
    }

    /**
     * Resets the boss's current movement, aerial, dust-channel, scorch and control commitments so
     * the new phase does not continue an action started in the old one.
     */
    private static void cancelPhaseCommitments(ShinobiNpcEntity.CustomEntity boss) {
        boss.func_70624_b(null);
        boss.func_70661_as().func_75499_g();
        NpcTacticalSpacingController.cancelAerialMovement(boss);
        ShinobiNpcCombatBrain.cancelDustChannel(boss);
        NpcModernJutsuAdapters.cleanupScorchCommitment(boss);
        NpcModernJutsuAdapters.cleanupControlCommitments(boss);
    }

    static void close(ShinobiNpcEntity.CustomEntity boss) {
        if (boss == null) {
            return;
        }
        ServerBossInfo bar = BARS.remove(boss.func_110124_au());
        close(bar);
    }

    /**
     * The world is only null-checked; every bar in the map is hidden and the map is cleared,
     * whatever world each boss is in.
     */
    static void closeWorld(ServerWorld world) {
        if (world == null) {
            return;
        }
        for (ServerBossInfo bar : BARS.values()) {
            close(bar);
        }
        BARS.clear();
    }

    /**
     * Closes the bar when a hired boss dies, so the bar does not linger after tick stops being
     * called for it.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event == null) {
            return;
        }
        if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity) {
            if (FacilityDefenseActorControl.isHiredBoss(
                    (ShinobiNpcEntity.CustomEntity) event.getEntityLiving())) {
                close((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
            }
        }
    }

    /**
     * Only hides the bar from its viewers; removing the map entry is up to the caller.
     */
    private static void close(ServerBossInfo bar) {
        if (bar == null) {
            return;
        }
        for (ServerPlayerEntity viewer : new java.util.ArrayList<>(bar.func_186757_c())) {
            bar.func_186761_b(viewer);
        }
    }

    /**
     * Phase 1 or lower is purple, phase 2 is yellow, and phase 3 and above is red.
     */
    private static BossInfo.Color color(int phase) {
        return phase >= 3 ? BossInfo.Color.RED : phase == 2 ? BossInfo.Color.YELLOW : BossInfo.Color.PURPLE;
    }

    /**
     * Pitch falls as the phase rises: 1.1 up to phase 1, 0.9 at phase 2, and 0.72 from phase 3.
     */
    private static float activePitch(int phase) {
        return phase >= 3 ? 0.72f : phase == 2 ? 0.9f : 1.1f;
    }
}
