package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.passive.CatEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.DyeColor;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * Spawns and recognises chronicle story actors: template NPCs configured
 * under the {@code chronicle_actor} encounter type, plus chase animals.
 * Each is stamped in persistent data with its session token and role and
 * kept private to the owner's squad.
 */
public final class ChronicleActors {

    /** The encounter type every story actor registers under. */
    public static final String ENCOUNTER_TYPE = "chronicle_actor";

    /** Persistent-data stamp: the owning session token. */
    static final String SESSION_KEY = "iceeramen_chronicle_session";
    /** Persistent-data stamp: the actor's job ({@link Role}). */
    static final String ROLE_KEY = "iceeramen_chronicle_role";

    /** Squad radius, in blocks. */
    static final double SQUAD_RADIUS = 64.0D;

    /** What the actor is FOR — recovered from persistent data after save/load. */
    public enum Role {
        /** Stands still, cannot be hurt, and is shown as right-clickable. */
        CONTACT,
        /** A non-combat companion the squad protects. */
        ESCORT,
        /** Fights the owner. */
        ENEMY,
        /** The chased target; never fights. */
        QUARRY,
    }

    private ChronicleActors() {}

    // =========================================================================
    // FLAGS
    // =========================================================================

    /** True for any chronicle actor NPC. */
    public static boolean isActor(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && ENCOUNTER_TYPE.equals(
                ((ShinobiNpcEntity.CustomEntity) entity).getEncounterType());
    }

    /** The stamped session token, or null for anything not chronicle-made. */
    @Nullable
    static String session(ShinobiNpcEntity.CustomEntity npc) {
        // A missing key reads as an empty string, so an unstamped NPC has no session.
        final String token = npc.getPersistentData().func_74779_i(SESSION_KEY);
        return token.isEmpty() ? null : token;
    }

    /** The recovered job (CONTACT when the stamp is missing or unknown). */
    static Role role(ShinobiNpcEntity.CustomEntity npc) {
        final String name = npc.getPersistentData().func_74779_i(ROLE_KEY);
        // Anything other than the three exact names falls back to CONTACT, including an absent
        // stamp or a differently cased one.
        return "ENEMY".equals(name) ? Role.ENEMY
                : "ESCORT".equals(name) ? Role.ESCORT
                : "QUARRY".equals(name) ? Role.QUARRY
                : Role.CONTACT;
    }

    /** True only for escorts. */
    public static boolean isEscort(@Nullable Entity entity) {
        // This reads the raw stamp rather than role(), so an NPC with no stamp is not taken for an
        // escort.
        return isActor(entity)
                && "ESCORT".equals(entity.getPersistentData().func_74779_i(ROLE_KEY));
    }

    /** True for combat-disabled actors (escorts and quarry). */
    public static boolean isNonCombat(@Nullable Entity entity) {
        // Only shinobi NPC actors qualify. A chase cat fails here despite its QUARRY stamp;
        // isStoryAnimal covers it.
        if (!isActor(entity)) {
            return false;
        }
        final String role = entity.getPersistentData().func_74779_i(ROLE_KEY);
        return "ESCORT".equals(role) || "QUARRY".equals(role);
    }

    /**
     * Place the chase target for a session: a template NPC when the actor
     * names one, otherwise a cat placed on a floor the owner can walk to.
     */
    @Nullable
    static MobEntity spawnQuarry(ServerPlayerEntity owner, String sessionToken,
                                 ChronicleMission.Actor actor, int level,
                                 BlockPos at, Collection<UUID> hosts) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        if (actor.template != null) {
            ShinobiNpcEntity.CustomEntity quarry = spawn(owner, sessionToken,
                    Role.QUARRY, actor.template, level, at, actor.nameKey(),
                    actor.skin, hosts);
            if (quarry != null) {
                // A template quarry starts with no target. Its QUARRY stamp already makes
                // isNonCombat true for it.
                quarry.func_184224_h(true);
                quarry.func_70624_b(null);
            }
            return quarry;
        }
        // Without a template, only a cat is supported; any other animal name gives null.
        if (!"cat".equals(actor.animal)) {
            return null;
        }
        CatEntity cat = EntityType.field_220360_g.func_200721_a(world);
        if (cat == null) {
            return null;
        }
        cat.func_213422_r(0);
        cat.func_70903_f(true);
        cat.func_213417_a(DyeColor.RED);
        cat.func_110163_bv();
        cat.func_184224_h(true);
        cat.func_200203_b(actor.nameKey() != null
                ? ChronicleText.component(actor.nameKey())
                : new StringTextComponent("Cat"));
        cat.func_174805_g(true);

        // Stamps and privacy go on before the cat enters the world, so it is never live without
        // them.
        CompoundNBT data = cat.getPersistentData();
        data.func_74778_a(SESSION_KEY, sessionToken);
        data.func_74778_a(ROLE_KEY, Role.QUARRY.name());
        NpcEncounterPrivacy.makePrivateEntity(cat, owner.func_110124_au(), hosts);

        StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                .radius(0, 8).reachFrom(world, owner, at, at);
        search.avoid = owner.func_213303_ch();
        search.avoidRadius = 6.0D; // keep clear of the owner
        BlockPos base = StoryActorPlacement.find(world, at, search,
                world.field_73012_v, feet -> {
                    cat.func_70012_b(feet.func_177958_n() + 0.5D,
                            feet.func_177956_o(), feet.func_177952_p() + 0.5D,
                            world.field_73012_v.nextFloat() * 360F, 0F);
                    return world.func_226669_j_(cat);
                });
        if (base == null) {
            // The message tells apart a missing walk map from one whose floors all failed.
            StoryActorPlacement.report("CHASE cat near "
                    + at.func_177958_n() + " " + at.func_177956_o() + " "
                    + at.func_177952_p()
                    + ": no floor the owner can walk to"
                    + (search.reach == null
                    ? " (no walk map)" : " (walk map " + search.reach.size() + " floors)"));
            return null;
        }
        if (!world.func_217376_c(cat)) {
            StoryActorPlacement.report("CHASE cat at "
                    + base.func_177958_n() + " " + base.func_177956_o() + " "
                    + base.func_177952_p() + ": the world refused it");
            return null;
        }
        return cat;
    }

    /**
     * True for a chase animal: a mob that is not a shinobi NPC but carries
     * a QUARRY stamp and a session token.
     */
    public static boolean isStoryAnimal(@Nullable Entity entity) {
        return entity instanceof MobEntity
                && !(entity instanceof ShinobiNpcEntity.CustomEntity)
                && "QUARRY".equals(
                        entity.getPersistentData().func_74779_i(ROLE_KEY))
                && !entity.getPersistentData().func_74779_i(SESSION_KEY).isEmpty();
    }

    /** The stamped session token of ANY actor kind, or null. */
    @Nullable
    static String sessionOf(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        final String token = entity.getPersistentData().func_74779_i(SESSION_KEY);
        return token.isEmpty() ? null : token;
    }

    /** The owner's squad, as {@link StoryTeam} reports it. */
    static Set<UUID> squad(ServerPlayerEntity owner) {
        return StoryTeam.squad(owner);
    }

    // =========================================================================
    // SPAWNING
    // =========================================================================

    /**
     * Spawn one actor for a session near {@code at}, preferring spots the
     * owner can walk to and falling back to a plain search when none fits.
     */
    @Nullable
    static ShinobiNpcEntity.CustomEntity spawn(ServerPlayerEntity owner,
                                               String sessionToken,
                                               Role role,
                                               String templateId,
                                               int npcLevel,
                                               BlockPos at,
                                               @Nullable String nameKey,
                                               @Nullable String skin,
                                               Collection<UUID> hosts) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        // The search covers offsets 0 to 6 around at, must be walk-reachable from the owner, and
        // stays at least 2 blocks from him.
        StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                .radius(0, 6).reachFrom(world, owner, at, at);
        search.avoid = owner.func_213303_ch();
        search.avoidRadius = 2.0D; // never spawn inside the player
        ShinobiNpcEntity.CustomEntity npc =
                spawn(owner, sessionToken, role, templateId, npcLevel, at,
                        nameKey, skin, hosts, search);
        // The retry exists only to drop the reach rule, so it runs only when a walk map applied.
        // The failed NPC was never added to the world, and the retry creates a fresh one.
        if (npc == null && search.reach != null) {
            // no reachable spot: report it and retry without the reach rule
            StoryActorPlacement.report(role + " " + templateId
                    + " at " + at.func_177958_n() + " " + at.func_177956_o()
                    + " " + at.func_177952_p()
                    + ": no spot the owner can walk to; placed without the reach rule");
            StoryActorPlacement.Search plain = new StoryActorPlacement.Search()
                    .radius(0, 6);
            // indoors when the spot has no sky above it
            plain.indoors = !world.func_226660_f_(at.func_177984_a());
            plain.avoid = owner.func_213303_ch();
            plain.avoidRadius = 2.0D;
            return spawn(owner, sessionToken, role, templateId, npcLevel,
                    at, nameKey, skin, hosts, plain);
        }
        return npc;
    }

    /**
     * Spawn one actor with a caller-shaped search: configure it from the
     * template, stamp session and role, name it by role and place it.
     * Returns null when the template is unknown or no spot fits.
     */
    @Nullable
    static ShinobiNpcEntity.CustomEntity spawn(ServerPlayerEntity owner,
                                               String sessionToken,
                                               Role role,
                                               String templateId,
                                               int npcLevel,
                                               BlockPos at,
                                               @Nullable String nameKey,
                                               @Nullable String skin,
                                               Collection<UUID> hosts,
                                               StoryActorPlacement.Search search) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) owner.field_70170_p;

        // An unknown template returns before any entity is created.
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            return null;
        }
        ShinobiNpcEntity.CustomEntity npc;
        try {
            // A creation failure yields null instead of propagating to the caller.
            npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
        } catch (RuntimeException creationFailure) {
            return null;
        }
        // The level is clamped to 1..100, so 0 becomes 1 and 250 becomes 100.
        npc.configure(template,
                MathHelper.func_76125_a(npcLevel, 1, 100), owner, ENCOUNTER_TYPE);

        // non-enemy actors take the step's configured size; enemies stay full size
        float scale = role == Role.ENEMY ? 1.0F
                : stepActorScale(owner, sessionToken, templateId, nameKey, skin);
        // Only a scale other than 1 is applied to the NPC.
        if (scale != 1.0F) {
            npc.setActorScale(scale);
        }

        // Stamps and privacy are set before placement and before the NPC joins the world.
        CompoundNBT data = npc.getPersistentData();
        data.func_74778_a(SESSION_KEY, sessionToken);
        data.func_74778_a(ROLE_KEY, role.name());
        NpcEncounterPrivacy.makePrivate(npc, owner.func_110124_au(), hosts);

        // imported character skin
        if (skin != null) {
            npc.setSkinPath("textures/entity/shinobi_imported/" + skin);
        }

        // the role shows in the name: contacts are marked right-clickable,
        // escorts as escorts, everyone else shows a level plate
        IFormattableTextComponent name = nameKey != null
                ? ChronicleText.component(nameKey)
                : new StringTextComponent(template.getDisplayName());
        // CONTACT and ESCORT both clear the target. Only ENEMY and QUARRY show the level plate.
        if (role == Role.CONTACT) {
            npc.func_94061_f(true);
            npc.func_184224_h(true);
            npc.func_70624_b(null);
            npc.func_200203_b(name.func_230529_a_(new StringTextComponent(
                    " [Right-click]").func_240699_a_(TextFormatting.GRAY)));
        } else if (role == Role.ESCORT) {
            npc.func_70624_b(null);
            npc.func_200203_b(name.func_230529_a_(new StringTextComponent(
                    " [Escort]").func_240699_a_(TextFormatting.GREEN)));
        } else {
            npc.func_200203_b(name.func_230529_a_(
                    new StringTextComponent(" Lv. " + npc.getNpcLevel())));
        }
        npc.func_174805_g(true);

        // place through the shared placement search; enemies must also be
        // able to reach the owner when a walk map exists
        ShinobiNpcEntity.CustomEntity placing = npc;
        // The reach check applies only to enemies, and only when this search carries a walk map.
        boolean mustReach = role == Role.ENEMY && search.reach != null;
        // placeForMissionSpawn runs first and moves the NPC onto the candidate, so the collision,
        // crowding and reach checks all test that spot. On success, the NPC stays on the accepted
        // spot.
        BlockPos base = StoryActorPlacement.find(world, at, search,
                world.field_73012_v,
                feet -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world,
                        placing, feet) && world.func_226669_j_(placing)
                        // never stack actors on one spot
                        && !crowded(world, placing)
                        && (!mustReach || StoryActorPlacement.mobCanReach(
                        placing, owner, 2.5D)));
        if (base == null) {
            return null;
        }
        // enemies start out targeting the owner
        if (role == Role.ENEMY) {
            npc.func_70624_b(owner);
        }
        // If the world refuses the NPC, the result is null, the same as finding no spot.
        return world.func_217376_c(npc) ? npc : null;
    }

    /** True when another living mob already stands on this part of the floor. */
    static boolean crowded(ServerWorld world,
                           Entity npc) {
        // Any other living mob counts, actor or not. The test box is the NPC's own box widened by
        // 0.6 sideways and not at all vertically.
        return !world.func_175647_a(MobEntity.class,
                npc.func_174813_aQ().func_72314_b(0.6D, 0.0D, 0.6D),
                other -> other != npc && other.func_70089_S()).isEmpty();
    }

    /**
     * A group of enemies from one template around {@code center}, spaced
     * apart: the search ring widens, then the rest are tried near the owner,
     * and if still short the reach rule is dropped for the remainder.
     */
    static List<ShinobiNpcEntity.CustomEntity> spawnGroup(ServerPlayerEntity owner,
                                                          String sessionToken,
                                                          String templateId,
                                                          int npcLevel,
                                                          BlockPos center,
                                                          int count,
                                                          Collection<UUID> hosts) {
        // A count of 0 or less returns the empty list; no stage runs and nothing is reported.
        List<ShinobiNpcEntity.CustomEntity> spawned = new ArrayList<>();
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return spawned;
        }
        // the group contributes only the formation spacing and its back-off ladder
        StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                .radius(4, 24);
        search.spacing = 2.5D;
        search.avoid = owner.func_213303_ch();
        search.avoidRadius = 5.0D;
        search.reachFrom((ServerWorld) owner.field_70170_p, owner, center);
        // The first ring covers 4 to 14 blocks from center, the second 2 to 24. Each ring stops at
        // its first failure and hands the remainder to the next stage.
        int[][] widen = {{4, 14}, {2, 24}};
        for (int[] ring : widen) {
            search.radius(ring[0], ring[1]);
            while (spawned.size() < count) {
                ShinobiNpcEntity.CustomEntity npc = spawn(owner, sessionToken,
                        Role.ENEMY, templateId, npcLevel, center, null, null,
                        hosts, search);
                if (npc == null) {
                    break;
                }
                spawned.add(npc);
            }
            search.avoidRadius = 3.0D; // allow spots closer to the owner from here on
        }
        if (spawned.size() < count) {
            search.radius(5, 12); // spread around the owner, still not on him
            // From here on, searches center on the owner's block instead of on center.
            BlockPos near = owner.func_233580_cy_();
            while (spawned.size() < count) {
                ShinobiNpcEntity.CustomEntity npc = spawn(owner, sessionToken,
                        Role.ENEMY, templateId, npcLevel, near, null, null,
                        hosts, search);
                if (npc == null) {
                    break;
                }
                spawned.add(npc);
            }
        }
        // This last stage runs only when a walk map applied. Without one, a shortfall is returned
        // as is and goes unreported.
        if (spawned.size() < count && search.reach != null) {
            // the reach rule left no spots: report it and place the rest without it
            StoryActorPlacement.report((count - spawned.size()) + " of "
                    + count + " " + templateId + " near "
                    + center.func_177958_n() + " " + center.func_177956_o()
                    + " " + center.func_177952_p()
                    + " found no spot that can reach the owner;"
                    + " placed without the reach rule");
            // Clearing reach also turns off the enemy reach check inside spawn, because mustReach
            // is derived from it.
            search.reach = null;
            search.radius(3, 12);
            while (spawned.size() < count) {
                ShinobiNpcEntity.CustomEntity npc = spawn(owner, sessionToken,
                        Role.ENEMY, templateId, npcLevel,
                        owner.func_233580_cy_(), null, null, hosts, search);
                if (npc == null) {
                    break;
                }
                spawned.add(npc);
            }
        }
        // The list may hold fewer than count NPCs.
        return spawned;
    }

    /**
     * The {@code scale} of the current step's cast member when it matches
     * this NPC and the owner's live session has the given token; 1 otherwise.
     */
    static float stepActorScale(ServerPlayerEntity owner, String sessionToken,
                                String templateId, @Nullable String nameKey,
                                @Nullable String skin) {
        ChronicleRunner.Session session = ChronicleRunner.session(owner.func_110124_au());
        // A token mismatch means the NPC belongs to another session, so it keeps scale 1.
        if (session == null || !session.token.equals(sessionToken)) {
            return 1.0F;
        }
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        return scaleFor(mission == null ? null : mission.step(session.step),
                templateId, nameKey, skin);
    }

    /** Pure: the scale of the step's cast member that this NPC stands for. */
    static float scaleFor(@Nullable ChronicleMission.Step step, String templateId,
                          @Nullable String nameKey, @Nullable String skin) {
        // A null step, a step with no cast member or a member that does not match all give 1.
        return step != null && step.actor != null && step.actor.describes(templateId, nameKey, skin)
                ? step.actor.scale : 1.0F;
    }

    /** Turn the NPC to face the owner when the owner is within 12 blocks. */
    static void face(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity owner) {
        double dx = owner.func_226277_ct_() - npc.func_226277_ct_();
        double dz = owner.func_226281_cx_() - npc.func_226281_cx_();
        if (dx * dx + dz * dz > 144.0D) { // farther than 12 blocks: leave it
            return;
        }
        // atan2 gives the direction from +x in degrees, and subtracting 90 turns it into yaw. For
        // an owner straight along +z (dx 0, dz 1): 90 - 90 = 0.
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180F / Math.PI)) - 90F;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }
}
