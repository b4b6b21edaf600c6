package net.mcreator.iceeramen.systems.story;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
    // Qualified access keeps this initializer legal even though ITEMS is declared further down the class.
    private static final ItemDefinition[] ELITE_DROPS = new ItemDefinition[]{
            JoninTrialStorySystem.ITEMS[2], JoninTrialStorySystem.ITEMS[3], JoninTrialStorySystem.ITEMS[4]
    };

    /**
     * Keyed by captain UUID, then by player UUID. These maps are static, so they span every world
     * and are not saved with the captain.
     */
    private static final Map<UUID, Map<UUID, Float>> CAPTAIN_DAMAGE = new HashMap<>();
    private static final Map<UUID, Map<UUID, Long>> CAPTAIN_DAMAGE_TICKS = new HashMap<>();

    /**
     * The scene is usable only with at least ten comrades and one guard. EMPTY has zero of each,
     * so it is never ready.
     */
    private static final class RescueSceneSpawnResult {
        private static final RescueSceneSpawnResult EMPTY = new RescueSceneSpawnResult();
        private int comrades;
        private int guards;

        private boolean isReady() {
            return comrades >= 10 && guards >= 1;
        }
    }

    private static final class ClueDefinition {
        private final String id;
        private final String label;
        private final double x;
        private final double y;
        private final double z;
        private final double radius;
        private final String discoveryText;

        private ClueDefinition(String id, String label, double x, double y, double z, double radius, String discoveryText) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.discoveryText = discoveryText;
        }
    }

    /**
     * The key also serves as the name of the item's counter in the trial compound.
     */
    private static final class ItemDefinition {
        private final String key;
        private final String label;
        private final double chance;

        private ItemDefinition(String key, String label, double chance) {
            this.key = key;
            this.label = label;
            this.chance = chance;
        }
    }

    /**
     * Promotes only from LEADERSHIP_REPORT_READY. The rank and the COMPLETE stage are written
     * before the trainees are cleaned up and the squad is granted.
     */
    public static void reportLeadership(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        if (!"LEADERSHIP_REPORT_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("There is no completed leadership trial to report yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("leadership_token"), "Leadership Trial");
        grantItem(player, trial, getItem("sensei_qualification_mark"), "Leadership Trial");
        root.func_74778_a("story_rank", "JONIN");
        setStage(trial, "COMPLETE");
        // Every path that changes the trial puts it back under jonin_trial so the change is kept.
        root.func_218657_a("jonin_trial", trial);
        cleanupOwnedJoninNpcs(player);
        ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
        player.func_146105_b(new StringTextComponent("Jonin Trials complete. Rank promoted to Jonin."), false);
        IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Kage Report", "Story", -10958738, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Needs no stage and does not initialize the story data. It only ensures the player holds both
     * promotion items.
     */
    public static boolean grantChroniclePromotionMarks(ServerPlayerEntity player, String sourceName) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        ItemDefinition token = getItem("leadership_token");
        ItemDefinition mark = getItem("sensei_qualification_mark");
        // Checked before the grants, so the result tells whether either item was missing. The
        // items are granted either way, and the snapshot is sent only when this is true.
        boolean granted = getItemCount(trial, token) <= 0 || getItemCount(trial, mark) <= 0;
        grantItem(player, trial, token, sourceName);
        grantItem(player, trial, mark, sourceName);
        root.func_218657_a("jonin_trial", trial);
        if (granted) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return granted;
    }

    /**
     * Dying fails the rescue and leadership phases. During the elite hunt it only clears the area
     * flag, so the hunt stays open. Other stages are unaffected.
     */
    public static void onPlayerDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if ("RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) {
            failRescue(player, root, trial, "Rescue failed. Regroup and try the extraction again.");
            return;
        }
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            failLeadership(player, root, trial, "Leadership trial failed. Your trainees have been withdrawn.");
            return;
        }
        if ("ELITE_HUNT".equals(stage)) {
            trial.func_74757_a("jonin_captain_area_reached", false);
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("You lost the Missing-Nin captain's trail. Return to the Grass village to re-engage."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * The captain kill is resolved from the NPC alone and the killer argument is not used.
     * Leadership ambush kills are credited to the NPC's owner, not to whoever struck the last
     * blow.
     */
    public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }
        if (isEliteCaptain(npc)) {
            completeCaptainKill(npc);
            return;
        }
        if (isLeadershipEnemy(npc)) {
            ServerPlayerEntity owner = ownerOf(npc);
            if (owner == null) {
                return;
            }
            CompoundNBT root = getStoryRoot(owner);
            CompoundNBT trial = getTrial(root);
            if ("LEADERSHIP_AMBUSH_ACTIVE".equals(normalizeStage(trial.func_74779_i("stage")))) {
                // Capped at 12, the same value the story command writes to mark the ambush as
                // done.
                trial.func_74768_a("ambush_kills", Math.min(12, trial.func_74762_e("ambush_kills") + 1));
                root.func_218657_a("jonin_trial", trial);
                IceeMenuNetwork.sendSnapshot(owner, false);
            }
        }
    }

    /**
     * The elite stage blocks ambient spawns only while the captain area is active.
     */
    public static boolean shouldBlockAmbientSpawns(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        String stage = normalizeStage(getTrial(getStoryRoot(player)).func_74779_i("stage"));
        return "RESCUE_TRAVEL".equals(stage)
                || "RESCUE_ACTIVE".equals(stage)
                || "RESCUE_RETURN".equals(stage)
                || isEliteCaptainAreaActive(player, stage)
                || "LEADERSHIP_TRAVEL".equals(stage)
                || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
    }

    /**
     * The player is only null-checked. The decision rests on the encounter type and the template
     * id.
     */
    public static boolean canSpawnStoryNpc(ServerPlayerEntity player, ShinobiNpcTemplate template, String encounterType) {
        if (player == null || template == null || encounterType == null) {
            return false;
        }
        return isJoninEncounterType(encounterType) && isStoryTemplateId(template.getId());
    }

    public static boolean isStoryNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && isJoninEncounterType(npc.getEncounterType());
    }

    public static boolean isJoninAlly(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && ("jonin_investigation".equals(npc.getEncounterType())
                || "jonin_rescue_comrade".equals(npc.getEncounterType())
                || "jonin_leadership_trainee".equals(npc.getEncounterType()));
    }

    /**
     * Returns null when neither entity is a story NPC, meaning no opinion. TRUE puts the pair on
     * the same side (shared team, ally and its player), FALSE makes them opposed. The checks run
     * in a fixed order: the squad rule wins over teams, and teams win over opposed pairs.
     */
    public static Boolean shouldOverrideNpcInteraction(Entity source, Entity target) {
        ShinobiNpcEntity.CustomEntity sourceNpc = source instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) source : null;
        ShinobiNpcEntity.CustomEntity targetNpc = target instanceof ShinobiNpcEntity.CustomEntity ? (ShinobiNpcEntity.CustomEntity) target : null;
        if (sourceNpc == null && targetNpc == null) {
            return null;
        }
        boolean sourceJonin = isStoryNpc(sourceNpc);
        boolean targetJonin = isStoryNpc(targetNpc);
        if (!sourceJonin && !targetJonin) {
            return null;
        }
        // When a squad NPC is involved, only a Jonin ally on either side makes the pair friendly;
        // otherwise they are hostile, whatever their teams.
        if (sourceNpc != null && targetNpc != null
                && (ShinobiSquadSystem.isSquadNpc(sourceNpc) || ShinobiSquadSystem.isSquadNpc(targetNpc))) {
            return isJoninAlly(sourceNpc) || isJoninAlly(targetNpc) ? Boolean.TRUE : Boolean.FALSE;
        }
        if (sourceNpc != null && targetNpc != null) {
            String sourceTeam = sourceNpc.getEncounterTeamId();
            String targetTeam = targetNpc.getEncounterTeamId();
            // An empty team id never counts as shared, so untagged NPCs are not grouped together.
            if (sourceTeam != null && !sourceTeam.isEmpty() && sourceTeam.equals(targetTeam)) {
                return Boolean.TRUE;
            }
            if (isOpposedJoninPair(sourceNpc, targetNpc)) {
                return Boolean.FALSE;
            }
        }
        if (targetNpc != null && isJoninAlly(targetNpc) && isPlayerControlledSource(source, targetNpc)) {
            return Boolean.TRUE;
        }
        if (sourceNpc != null && isJoninAlly(sourceNpc) && target instanceof PlayerEntity) {
            return Boolean.TRUE;
        }
        // Any other pair of NPCs that includes a story NPC is treated as friendly.
        if (sourceNpc != null && targetNpc != null) {
            return Boolean.TRUE;
        }
        // Reached only when one side is not an NPC and no ally rule applied.
        return Boolean.FALSE;
    }

    /**
     * Jumps from any stage of a phase straight to the next phase's ready stage. Returns false for
     * LOCKED, COMPLETE and unrecognised stages.
     */
    public static boolean debugAdvanceActiveStory(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT trial = getTrial(root);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if ("LOCKED".equals(stage) || "COMPLETE".equals(stage)) {
            return false;
        }
        if ("INVESTIGATION_READY".equals(stage)
                || "INVESTIGATION_ACTIVE".equals(stage)
                || "INVESTIGATION_REPORT_READY".equals(stage)) {
            // The clue index is moved to the final clue so the investigation reads as finished.
            trial.func_74768_a("clue_index", CLUES.length - 1);
            grantItem(player, trial, getItem("mission_intel_report"), "Story Command");
            setStage(trial, "RESCUE_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Investigation complete. Rescue mission unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("RESCUE_READY".equals(stage)
                || "RESCUE_TRAVEL".equals(stage)
                || "RESCUE_ACTIVE".equals(stage)
                || "RESCUE_RETURN".equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a("rescue_scene_spawned", false);
            // Two freed and alive is the minimum the rescue requires.
            trial.func_74768_a("rescue_freed", 2);
            trial.func_74768_a("rescue_alive", 2);
            resetRescueEscortAmbushes(trial);
            grantItem(player, trial, getItem("rescue_commendation"), "Story Command");
            setStage(trial, "ELITE_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Rescue mission complete. Missing-Nin captain hunt unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("ELITE_READY".equals(stage) || "ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) {
            // The captain proof counters are zeroed, as a turn-in would consume them.
            for (ItemDefinition item : ELITE_DROPS) {
                trial.func_74768_a(item.key, 0);
            }
            setStage(trial, "LEADERSHIP_READY");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Missing-Nin captain proof accepted. Leadership trial unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else if ("LEADERSHIP_READY".equals(stage)
                || "LEADERSHIP_TRAVEL".equals(stage)
                || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)
                || "LEADERSHIP_REPORT_READY".equals(stage)) {
            cleanupOwnedJoninNpcs(player);
            trial.func_74757_a("leadership_spawned", false);
            trial.func_74757_a("ambush_started", false);
            // 12 is the ambush kill cap, so the ambush counts as cleared.
            trial.func_74768_a("ambush_kills", 12);
            grantItem(player, trial, getItem("leadership_token"), "Story Command");
            grantItem(player, trial, getItem("sensei_qualification_mark"), "Story Command");
            root.func_74778_a("story_rank", "JONIN");
            setStage(trial, "COMPLETE");
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("Story command: Jonin Trials complete. Rank promoted to Jonin."), false);
            ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
            IceeMenuNetwork.sendDropNotification(player, "New Rank: Jonin", "Story Command", "Story", -10958738, 1);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Story NPCs are removed while the trial data still exists, then the whole trial compound is
     * dropped. The shared captain is checked last.
     */
    public static void resetStoryDataForCommand(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }
        cleanupOwnedJoninNpcs(player);
        CompoundNBT root = getStoryRoot(player);
        root.func_82580_o("jonin_trial");
        if (player.field_70170_p instanceof ServerWorld) {
            cleanupSharedCaptainIfUnused((ServerWorld) player.field_70170_p);
        }
    }

    /**
     * HIGH priority lets the substitution zero the damage before normal-priority handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) target;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // Engagement is marked before the trainee and captain checks, so it also counts hits that
        // end up dodged.
        if (StoryNpcTacticalCoordinator.isTacticalJoninEnemy(npc)) {
            ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), world);
            if (responsible != null) {
                StoryNpcTacticalCoordinator.markPlayerEngaged(responsible);
            }
        }
        if (tryRetreatingTraineeSubstitution(npc, event)) {
            return;
        }
        if (!isEliteCaptain(npc)) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        long now = world.func_82737_E();
        // The captain occasionally dodges a hit with a substitution, then waits out a cooldown.
        if (data.func_74763_f("jonin_captain_substitution_until") > now || npc.func_70681_au().nextDouble() > 0.18) {
            return;
        }
        data.func_74772_a("jonin_captain_substitution_until", now + 170L + npc.func_70681_au().nextInt(80));
        event.setAmount(0.0F);
        // Each horizontal offset falls in [-5, 5) blocks. The height is left unchanged when the
        // captain is moved.
        Vector3d offset = new Vector3d(
                (npc.func_70681_au().nextDouble() - 0.5) * 10.0,
                0.0,
                (npc.func_70681_au().nextDouble() - 0.5) * 10.0);
        npc.func_70107_b(npc.func_226277_ct_() + offset.field_72450_a, npc.func_226278_cu_(), npc.func_226281_cx_() + offset.field_72449_c);
        NpcPathingStandard.smoke(world, npc.func_213303_ch(), false);
        world.func_184133_a(null, npc.func_233580_cy_(), SoundEvents.field_187534_aX, SoundCategory.HOSTILE, 0.7F, 1.4F);
    }

    /**
     * LOWEST priority runs after other damage handlers, so the recorded amount is the final value;
     * zero or negative amounts are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (!(target instanceof ShinobiNpcEntity.CustomEntity) || !(target.field_70170_p instanceof ServerWorld) || !isEliteCaptain((ShinobiNpcEntity.CustomEntity) target) || event.getAmount() <= 0.0F) {
            return;
        }
        ShinobiNpcEntity.CustomEntity captain = (ShinobiNpcEntity.CustomEntity) target;
        ServerPlayerEntity responsible = resolveResponsiblePlayer(event.getSource(), (ServerWorld) target.field_70170_p);
        if (responsible == null) {
            return;
        }
        final UUID playerId = responsible.func_110124_au();
        Map<UUID, Long> damageTicks = CAPTAIN_DAMAGE_TICKS.get(captain.func_110124_au());
        if (damageTicks == null) {
            damageTicks = new HashMap<>();
            CAPTAIN_DAMAGE_TICKS.put(captain.func_110124_au(), damageTicks);
        }
        // The hit tick is stored for every responsible player, but damage is tallied only for
        // elite candidates, so the two maps can hold different players.
        damageTicks.put(playerId, target.field_70170_p.func_82737_E());
        if (!isEliteCandidate(responsible)) {
            return;
        }
        Map<UUID, Float> damage = CAPTAIN_DAMAGE.get(captain.func_110124_au());
        if (damage == null) {
            damage = new HashMap<>();
            CAPTAIN_DAMAGE.put(captain.func_110124_au(), damage);
        }
        // Damage adds up per player across hits, e.g. hits of 4.0 and 6.5 leave 10.5.
        damage.put(playerId, damage.containsKey(playerId) ? damage.get(playerId) + event.getAmount() : event.getAmount());
    }

    private static void tickInvestigation(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        ClueDefinition clue = currentClue(trial);
        if (isNearClue(player, clue)) {
            advanceInvestigationClue(player, root, trial, clue);
        }
    }

    /**
     * The report can only be taken while the player is near the final clue.
     */
    private static void talkToInjuredShinobi(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial) {
        if (!isNearClue(player, CLUES[CLUES.length - 1])) {
            player.func_146105_b(new StringTextComponent("Find the injured Leaf shinobi in the hidden cave first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        grantItem(player, trial, getItem("mission_intel_report"), "Injured Leaf Shinobi");
        setStage(trial, "RESCUE_READY");
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("The shinobi reports that his comrades were taken. Rescue mission unlocked."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Runs only inside the rescue area and once both the restart and the retry cooldowns have run
     * out.
     */
    private static void tickRescueTravel(ServerPlayerEntity player, CompoundNBT root, CompoundNBT trial, OwnedStoryNpcs ownedNpcs) {
        // 6724 = 82 blocks squared around the rescue site.
        boolean insideRescueArea = distanceSq(player, -1501.0, 30.0) <= 6724.0;
        if (!insideRescueArea) {
            return;
        }
        if (getRescueRestartRemainingTicks(player, trial) > 0) {
            return;
        }
        if (getRescueSceneRetryRemainingTicks(player, trial) > 0) {
            return;
        }
        // Leftover story NPCs are removed and the counters reset before spawning, so the new
        // counts start from zero.
        cleanupOwnedJoninNpcs(player, ownedNpcs);
        trial.func_82580_o("rescue_restart_at");
        trial.func_82580_o("rescue_scene_retry_at");
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        RescueSceneSpawnResult scene = spawnRescueScene(player, ownedNpcs);
        if (!scene.isReady()) {
            // A partial scene is removed instead of kept, and the stage stays RESCUE_TRAVEL so the
            // next tick can try again.
            cleanupOwnedJoninNpcs(player, ownedNpcs);
            setStage(trial, "RESCUE_TRAVEL");
            trial.func_74757_a("rescue_scene_spawned", false);
            // The retry waits 40 ticks, so a blocked site is not re-spawned on every tick.
            trial.func_74772_a("rescue_scene_retry_at", player.field_70170_p.func_82737_E() + 40L);
            root.func_218657_a("jonin_trial", trial);
            player.func_146105_b(new StringTextComponent("The rescue meetup is not clear enough for all ten comrades yet. Hold position while the extraction regroups."), true);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "RESCUE_ACTIVE");
        trial.func_74757_a("rescue_scene_spawned", true);
        trial.func_82580_o("rescue_scene_retry_at");
        // The alive count starts at the number of comrades actually spawned, which is at least
        // ten.
        trial.func_74768_a("rescue_alive", scene.comrades);
        root.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Rescue target found. Free the captured Leaf comrades, keep at least two alive, and prepare to escort them home."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

}
