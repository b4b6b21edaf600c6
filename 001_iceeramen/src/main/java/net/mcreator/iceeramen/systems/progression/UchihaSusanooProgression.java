/*
 * Counts qualifying kills, on the server only, for an Uchiha player who owns the Itachi or Sasuke
 * Mangekyo unlock, and turns counts of 25, 75 and 150 into Susanoo stage unlocks, jutsu-tree nodes
 * and a randomly chosen color. Progress lives in a versioned compound inside the player's build
 * profile, which getData creates, upgrades and validates on every read. Death events credit the
 * responsible player once per victim per game tick. Login reconciles the stored count with unlocks
 * already owned, and migrateLegacy lifts old per-color stage flags into the same record.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-owned canonical Susanoo lifetime progression. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UchihaSusanooProgression {
    /**
     * Records with a lower version are raised in place by getData, while a higher version makes
     * getData throw.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String ROOT_KEY = "uchiha_susanoo_progression";
    public static final String STAGE_ONE_UNLOCK = "iceeramen:susanoo_stage_1_unlock";
    public static final String STAGE_TWO_UNLOCK = "iceeramen:susanoo_stage_2_unlock";
    public static final String STAGE_THREE_UNLOCK = "iceeramen:susanoo_stage_3_unlock";
    public static final String AWAKENED_UNLOCK = "iceeramen:susanoo_awakened";

    private static final String VERSION_KEY = "version";
    private static final String KILLS_KEY = "eligible_kills";
    private static final String COLOR_KEY = "color";
    /**
     * Stored on the victim's own persistent data and holds the game time at which that death was
     * credited.
     */
    private static final String CREDITED_DEATH_TICK_KEY =
            "iceeramen_susanoo_credited_death_tick";
    /**
     * NBT tag type ids for the typed contains checks; 99 matches any numeric tag type.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    private UchihaSusanooProgression() {
    }

    /**
     * Never returns null. A missing record is built with the current version, zero kills and an
     * empty color, then stored in the profile, so even a plain read writes. An existing record
     * must be a compound, with a whole non-negative version no higher than SCHEMA_VERSION, whole
     * non-negative kills, and a color that is empty or a known SusanooColor id. Any breach throws
     * IllegalStateException.
     */
    public static CompoundNBT getData(Entity entity) {
        requireEntity(entity, "Susanoo progression");
        CompoundNBT profile = ShinobiBuildSystem.getData(entity);
        if (!profile.func_74764_b(ROOT_KEY)) {
            CompoundNBT created = new CompoundNBT();
            created.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
            created.func_74768_a(KILLS_KEY, 0);
            created.func_74778_a(COLOR_KEY, "");
            profile.func_218657_a(ROOT_KEY, created);
            return created;
        }
        if (!profile.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
            throw new IllegalStateException(
                    "Saved Susanoo progression must be a compound tag.");
        }
        CompoundNBT data = profile.func_74775_l(ROOT_KEY);
        int version = requireNonNegativeInt(data, VERSION_KEY,
                "Susanoo progression version");
        if (version > SCHEMA_VERSION) {
            throw new IllegalStateException(
                    "Saved Susanoo progression version " + version
                            + " is newer than supported version "
                            + SCHEMA_VERSION + ".");
        }
        // Older records only have their version number raised; no field is rewritten.
        if (version < SCHEMA_VERSION) {
            data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        }
        requireNonNegativeInt(data, KILLS_KEY, "Susanoo eligible kills");
        // A missing color is stored as empty, which the rest of the class reads as no color
        // assigned yet.
        if (!data.func_74764_b(COLOR_KEY)) {
            data.func_74778_a(COLOR_KEY, "");
        } else if (!data.func_150297_b(COLOR_KEY, TAG_STRING)) {
            throw new IllegalStateException("Saved Susanoo color must be a string.");
        } else if (!data.func_74779_i(COLOR_KEY).isEmpty()) {
            SusanooColor.requireById(data.func_74779_i(COLOR_KEY),
                    "saved Susanoo progression");
        }
        return data;
    }

    public static int getEligibleKills(Entity entity) {
        return getData(entity).func_74762_e(KILLS_KEY);
    }

    @Nullable
    public static SusanooColor getAssignedColor(Entity entity) {
        // An empty id means no color yet; a non-empty id is resolved through requireById.
        String id = getData(entity).func_74779_i(COLOR_KEY);
        return id.isEmpty() ? null
                : SusanooColor.requireById(id, "Susanoo color read");
    }

    /**
     * For callers that need the color to exist. Throws until reconcile or grantStagesForKills has
     * assigned one.
     */
    public static SusanooColor requireAssignedColor(Entity entity) {
        SusanooColor color = getAssignedColor(entity);
        if (color == null) {
            throw new IllegalStateException(
                    "Susanoo owner is missing a server-assigned color.");
        }
        return color;
    }

    /**
     * Reconciles first, so the snapshot carries a kill count raised to the owned-stage floor and
     * any color just assigned. Reconcile throws for a player whose world is missing or
     * client-side.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException(
                    "Susanoo snapshot requires a server player.");
        }
        reconcile(player);
        CompoundNBT snapshot = new CompoundNBT();
        snapshot.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
        snapshot.func_74768_a(KILLS_KEY, getEligibleKills(player));
        SusanooColor color = getAssignedColor(player);
        snapshot.func_74778_a(COLOR_KEY, color == null ? "" : color.getId());
        // These required counts are literals and must stay equal to the thresholds in
        // grantStagesForKills and minimumKillsFromUnlocks.
        snapshot.func_74768_a("stage_one_required", 25);
        snapshot.func_74768_a("stage_two_required", 75);
        snapshot.func_74768_a("stage_three_required", 150);
        return snapshot;
    }

    /** Restores the Mangekyo unlock, kill floor from owned stages, color, and stage unlocks. */
    public static boolean reconcile(ServerPlayerEntity player) {
        // Null players and client-side worlds are rejected before any profile data is touched.
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(
                    "Susanoo reconciliation requires a server player.");
        }
        CompoundNBT data = getData(player);
        int kills = data.func_74762_e(KILLS_KEY);
        // Example: a player who owns STAGE_TWO_UNLOCK but has 10 stored kills gets 75 as the
        // floor, so kills is raised to 75 and the grants below also add stage one and the awakened
        // unlock.
        int minimum = minimumKillsFromUnlocks(player);
        boolean changed = false;
        // Restores the general Mangekyo unlock for a player who owns one of the two supported
        // Mangekyo unlocks but lacks it.
        if (ownsSupportedMangekyo(player)
                && !ShinobiUnlockService.hasUnlock(player,
                        "iceeramen:mangekyo_sharingan_unlocked")) {
            changed |= ShinobiUnlockService.grantUnlock(player,
                    "iceeramen:mangekyo_sharingan_unlocked");
        }
        if (kills < minimum) {
            kills = minimum;
            data.func_74768_a(KILLS_KEY, kills);
            changed = true;
        }
        // A color is assigned once the count reaches 25 or any stage unlock is owned, picked
        // uniformly from all SusanooColor values with the player's random source.
        if (kills >= 25
                || ownsAnyStage(player)) {
            if (data.func_74779_i(COLOR_KEY).isEmpty()) {
                SusanooColor[] colors = SusanooColor.values();
                SusanooColor assigned = colors[player.func_70681_au()
                        .nextInt(colors.length)];
                data.func_74778_a(COLOR_KEY, assigned.getId());
                changed = true;
            }
        }
        // Returns true if the floor, the color or any grant changed something, so login knows
        // whether to resend a snapshot.
        changed |= grantStagesForKills(player, kills);
        return changed;
    }

    /**
     * Returns false for an ineligible owner or when the count already sits at Integer.MAX_VALUE,
     * which caps it and prevents overflow. Otherwise it stores count plus one and grants what that
     * count reaches, for example 74 to 75 grants stage two. The chat message is sent only when a
     * grant changed something, but a snapshot is sent for every counted kill.
     */
    public static boolean addEligibleKill(ServerPlayerEntity player) {
        if (!isEligibleOwner(player)) {
            return false;
        }
        CompoundNBT data = getData(player);
        int previous = data.func_74762_e(KILLS_KEY);
        int next = previous == Integer.MAX_VALUE ? previous : previous + 1;
        if (next == previous) {
            return false;
        }
        data.func_74768_a(KILLS_KEY, next);
        boolean unlockChanged = grantStagesForKills(player, next);
        if (unlockChanged) {
            ShinobiUnlockService.message(player,
                    "Susanoo progression advanced at " + next
                            + " eligible kills.");
        }
        IceeMenuNetwork.sendSnapshot(player, false);
        return true;
    }

    /**
     * The owner must be alive, not spectating, in a server world, and hold both the Uchiha unlock
     * and a supported Mangekyo unlock.
     */
    public static boolean isEligibleOwner(ServerPlayerEntity player) {
        return player != null && player.field_70170_p != null
                && !player.field_70170_p.field_72995_K
                && player.func_70089_S() && !player.func_175149_v()
                && ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha")
                && ownsSupportedMangekyo(player);
    }

    /**
     * Credits a kill only when a responsible eligible player is found and the victim qualifies.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.getEntityLiving() == null
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        ServerWorld world = (ServerWorld) victim.field_70170_p;
        ServerPlayerEntity killer = resolveKiller(event.getSource(), world);
        if (!isEligibleOwner(killer) || !isEligibleVictim(killer, victim)) {
            return;
        }
        // If this victim was already credited at the same game time, a repeated death event in
        // that tick adds nothing. A later death of the same entity has a different tick and is
        // counted.
        long deathTick = world.func_82737_E();
        CompoundNBT victimData = victim.getPersistentData();
        if (victimData.func_150297_b(CREDITED_DEATH_TICK_KEY, TAG_ANY_NUMERIC)
                && victimData.func_74763_f(CREDITED_DEATH_TICK_KEY)
                == deathTick) {
            return;
        }
        victimData.func_74772_a(CREDITED_DEATH_TICK_KEY, deathTick);
        addEligibleKill(killer);
    }

    /**
     * Login is where kill floors, color and stage unlocks are brought back in line with owned
     * unlocks. A corrupt saved record makes getData throw here.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(
            PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (reconcile(player)) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Only raises the kill count to the legacy stage's requirement and never lowers it. The legacy
     * color is used only when none is assigned yet. No unlocks are granted here; reconcile later
     * grants whatever the raised count reaches.
     */
    public static void migrateLegacy(Entity owner, CompoundNBT legacy) {
        requireEntity(owner, "legacy Susanoo migration");
        if (legacy == null) {
            throw new IllegalArgumentException(
                    "Legacy Susanoo migration requires player-variable NBT.");
        }
        CompoundNBT data = getData(owner);
        int stage = legacyStage(legacy);
        // Stage 0 means no legacy Susanoo, so no floor is set.
        int minimum = stage <= 0 ? 0 : SusanooProgressionTuning.requiredKills(stage);
        if (data.func_74762_e(KILLS_KEY) < minimum) {
            data.func_74768_a(KILLS_KEY, minimum);
        }
        if (data.func_74779_i(COLOR_KEY).isEmpty()) {
            SusanooColor color = legacyColor(legacy);
            if (color != null) {
                data.func_74778_a(COLOR_KEY, color.getId());
            }
        }
    }

    /**
     * Thresholds are checked independently, so 150 kills grants all three stages. Compound
     * assignment with the non-short-circuit or operator runs every grant even after an earlier one
     * reports a change. The color is ensured before stage one is granted.
     */
    private static boolean grantStagesForKills(ServerPlayerEntity player,
            int kills) {
        boolean changed = false;
        if (kills >= 25) {
            changed |= ensureColor(player);
            changed |= ShinobiUnlockService.grantUnlock(player,
                    AWAKENED_UNLOCK);
            changed |= ShinobiUnlockService.grantUnlock(player,
                    STAGE_ONE_UNLOCK);
            changed |= JutsuTreeSystem.completeAcquisitionNode(player,
                    "susanoo_stage_1");
        }
        if (kills >= 75) {
            changed |= ShinobiUnlockService.grantUnlock(player, STAGE_TWO_UNLOCK);
            changed |= JutsuTreeSystem.completeAcquisitionNode(player,
                    "susanoo_stage_2");
        }
        if (kills >= 150) {
            changed |= ShinobiUnlockService.grantUnlock(player,
                    STAGE_THREE_UNLOCK);
            changed |= JutsuTreeSystem.completeAcquisitionNode(player,
                    "susanoo_stage_3");
        }
        return changed;
    }

    private static boolean ownsSupportedMangekyo(ServerPlayerEntity player) {
        return player != null && (ShinobiUnlockService.hasUnlock(player,
                "iceeramen:itachi_ms_unlock")
                || ShinobiUnlockService.hasUnlock(player,
                        "iceeramen:sasuke_ms_unlock"));
    }

    /**
     * Returns true only when it had to pick and store a new color.
     */
    private static boolean ensureColor(ServerPlayerEntity player) {
        CompoundNBT data = getData(player);
        if (!data.func_74779_i(COLOR_KEY).isEmpty()) {
            return false;
        }
        SusanooColor[] colors = SusanooColor.values();
        data.func_74778_a(COLOR_KEY, colors[player.func_70681_au()
                .nextInt(colors.length)].getId());
        return true;
    }

    /**
     * Checks the highest stage first and returns its threshold. The awakened unlock alone also
     * counts as 25.
     */
    private static int minimumKillsFromUnlocks(ServerPlayerEntity player) {
        if (ShinobiUnlockService.hasUnlock(player, STAGE_THREE_UNLOCK)) {
            return 150;
        }
        if (ShinobiUnlockService.hasUnlock(player, STAGE_TWO_UNLOCK)) {
            return 75;
        }
        if (ShinobiUnlockService.hasUnlock(player, STAGE_ONE_UNLOCK)
                || ShinobiUnlockService.hasUnlock(player, AWAKENED_UNLOCK)) {
            return 25;
        }
        return 0;
    }

    private static boolean ownsAnyStage(ServerPlayerEntity player) {
        return minimumKillsFromUnlocks(player) > 0;
    }

    /**
     * The damage-attribution tracker's current player wins. Only when it has none does the damage
     * source get asked.
     */
    @Nullable
    private static ServerPlayerEntity resolveKiller(DamageSource source,
            ServerWorld world) {
        ServerPlayerEntity player =
                ShinobiDamageFeedbackAttribution.getCurrentResponsiblePlayer(world);
        // The true source is tried before the immediate source, which covers kills made through
        // projectiles or other indirect entities. With no tracked player and no source, the result
        // is null.
        if (player == null && source != null) {
            player = ShinobiPartyRelations
                    .resolveResponsiblePlayer(source.func_76346_g(), world);
            return player != null ? player
                    : ShinobiPartyRelations.resolveResponsiblePlayer(
                            source.func_76364_f(), world);
        }
        return player;
    }

    /**
     * Excludes the killer itself, shadow clones and same-team entities first. Players count only
     * when not spectating and when party rules allow hostility with the killer.
     */
    private static boolean isEligibleVictim(ServerPlayerEntity killer,
            LivingEntity victim) {
        if (killer == null || victim == null || victim == killer
                || victim instanceof ShadowCloneEntity
                || killer.func_184191_r(victim)) {
            return false;
        }
        if (victim instanceof PlayerEntity) {
            PlayerEntity playerVictim = (PlayerEntity) victim;
            return !playerVictim.func_175149_v()
                    && !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(
                            killer, playerVictim);
        }
        // Shinobi NPCs count only when they belong to no clan mission or mission instance, have no
        // owner, are not summons or clones, and are not managed world-boss actors.
        if (victim instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
            return !ClanMissionSystem.isClanMissionActor(npc)
                    && npc.getMissionInstanceId().isEmpty()
                    && npc.getOwnerUUID() == null
                    && !isSummonedNpc(npc)
                    && !ManagedWorldBossActorPolicy.suppressesGenericNpcRewards(
                            npc);
        }
        // Every other living entity counts only if it is a MonsterEntity.
        return victim instanceof MonsterEntity;
    }

    /**
     * A null NPC is treated as summoned, so it is excluded.
     */
    private static boolean isSummonedNpc(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return true;
        }
        String template = npc.getTemplateId();
        String encounter = npc.getEncounterType();
        String archetype = npc.getTemplate() == null ? ""
                : npc.getTemplate().getArchetype();
        return containsCloneOrSummon(template) || containsCloneOrSummon(encounter)
                || containsCloneOrSummon(archetype)
                || npc.getPersistentData().func_74767_n(
                        "iceeramen_squad_shadow_clone");
    }

    private static boolean containsCloneOrSummon(String value) {
        // The match ignores case and treats null as empty, so a template such as "ShadowClone_A"
        // is excluded.
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return normalized.contains("clone") || normalized.contains("summon");
    }

    /**
     * The highest stage found wins. A record with both a stage-one and a stage-three flag yields
     * 3.
     */
    private static int legacyStage(CompoundNBT legacy) {
        if (positive(legacy, "BlueStage3") || positive(legacy, "GreenSus3")
                || positive(legacy, "PinkSus3") || positive(legacy, "SasStage3")
                || positive(legacy, "ItachISusStage3")
                || positive(legacy, "ObitoSusStage3")) {
            return 3;
        }
        if (positive(legacy, "BlueStage2") || positive(legacy, "GreenSus2")
                || positive(legacy, "PinkSusStage2") || positive(legacy, "SasSusanoo2")
                || positive(legacy, "ItachiSusano2")
                || positive(legacy, "ObitoSusStage2") || positive(legacy, "shustage2")) {
            return 2;
        }
        return positive(legacy, "BlueStage1") || positive(legacy, "GreenSus1")
                || positive(legacy, "PinkSusStage1")
                || positive(legacy, "SasSusanoo1")
                || positive(legacy, "ObitoSusStage1") || positive(legacy, "Susano")
                ? 1 : 0;
    }

    /**
     * Colors are checked in a fixed order, so a record carrying both pink and blue flags migrates
     * as pink.
     */
    @Nullable
    private static SusanooColor legacyColor(CompoundNBT legacy) {
        if (positiveAny(legacy, "PinkSus3", "PinkSusStage1", "PinkSusStage2")) {
            return SusanooColor.PINK;
        }
        if (positiveAny(legacy, "GreenSus1", "GreenSus2", "GreenSus3",
                "shustage2")) {
            return SusanooColor.GREEN;
        }
        if (positiveAny(legacy, "ItachiSusano2", "ItachISusStage3")) {
            return SusanooColor.ORANGE;
        }
        if (positiveAny(legacy, "SasSusanoo1", "SasSusanoo2", "SasStage3")) {
            return SusanooColor.PURPLE;
        }
        if (positiveAny(legacy, "BlueStage1", "BlueStage2", "BlueStage3",
                "ObitoSusStage1", "ObitoSusStage2", "ObitoSusStage3")) {
            return SusanooColor.BLUE;
        }
        return null;
    }

    private static boolean positiveAny(CompoundNBT nbt, String... keys) {
        for (String key : keys) {
            if (positive(nbt, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only numeric tags above zero count; a string "1" or a value of 0 is ignored.
     */
    private static boolean positive(CompoundNBT nbt, String key) {
        return nbt.func_150297_b(key, TAG_ANY_NUMERIC)
                && nbt.func_74769_h(key) > 0.0D;
    }

    /**
     * Compares the double reading with the int reading to reject fractional values. For example, a
     * stored 3.5 reads as int 3, so 3.5 does not equal 3.0 and it throws. A stored -1, or a key
     * that is missing or not numeric, also throws.
     */
    private static int requireNonNegativeInt(CompoundNBT data, String key,
            String source) {
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing.");
        }
        double raw = data.func_74769_h(key);
        int value = data.func_74762_e(key);
        if (!Double.isFinite(raw) || raw < 0.0D || raw != (double) value) {
            throw new IllegalStateException(source + " is invalid: " + raw);
        }
        return value;
    }

    /**
     * Gives callers an argument error naming the operation instead of a later failure inside
     * profile access.
     */
    private static void requireEntity(Entity entity, String source) {
        if (entity == null) {
            throw new IllegalArgumentException(source + " requires an entity.");
        }
    }
}
