package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcWorldEncounterStandard;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dungeon-side enemy helpers: spawning through {@link ShinobiNpcTemplateRegistry}, target
 * balancing and the dungeon damage scalars.
 *
 * <p>Each scaled entity carries two scalars:
 * <ul>
 *   <li>an outgoing damage multiplier, applied to hits the entity (or something it is
 *       responsible for) deals;</li>
 *   <li>an incoming damage factor, applied to hits the entity takes. It covers the part
 *       of the desired health that exceeds the max health cap.</li>
 * </ul>
 *
 * <p>The scalars are stored in a weak map keyed by entity identity.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonEnemies {
    /** Encounter type passed to dungeon-spawned NPCs. */
    public static final String ENCOUNTER_TYPE = "dungeon";

    /** Per-mob dungeon scalars: [damageMultiplier, incomingFactor]. */
    private static final Map<Entity, double[]> SCALES =
            new WeakHashMap<>();

    private DungeonEnemies() {
    }

    // ------------------------------------------------------------------ spawn
    /**
     * Spawn one dungeon enemy: template -> NPC entity (at the snapshot level),
     * scaled for its {@link DungeonScalingMath.Role}, spawned through the context and
     * confined to the current room.
     *
     * @return the spawned NPC, or null when the template is unknown/unusable or
     * the context refuses the spawn
     */
    @Nullable
    public static ShinobiNpcEntity.CustomEntity spawn(DungeonRunService.EncounterContext context, String templateId, Vector3d pos, DungeonScalingMath.Role role, DungeonScalingMath.Snapshot scaling, @Nullable ServerPlayerEntity target) {
        // An unknown template is logged and yields null before any entity exists, so there is
        // nothing to clean up.
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(templateId);
        if (template == null) {
            IceeramenMod.LOGGER.warn("Dungeon {}: unknown enemy template {}", context.instance.id, templateId);
            return null;
        }
        ServerWorld world = context.world;
        ShinobiNpcEntity.CustomEntity npc;
        // A template that fails to build or configure is logged and skipped; no scalars have been
        // stored yet.
        try {
            npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
            npc.configure(template, scaling.level, null, ENCOUNTER_TYPE);
        } catch (RuntimeException invalid) {
            IceeramenMod.LOGGER.warn("Dungeon {}: enemy {} failed: {}", context.instance.id, templateId, invalid.getMessage());
            return null;
        }
        float yaw = 0f;
        // The heading runs from the spawn position toward the target, shifted by 90 degrees.
        // Without a target the NPC spawns at yaw 0.
        if (target != null) {
            yaw = (float) (Math.toDegrees(Math.atan2(target.func_226281_cx_() - pos.field_72449_c, target.func_226277_ct_() - pos.field_72450_a)) - 90.0);
        }
        npc.func_70080_a(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, yaw, 0f);
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
        // never despawns on its own
        npc.func_110163_bv();
        // Scalars are stored before the spawn so they apply from the NPC's first hit onward.
        apply(npc, template.getHealthBase(), scaling.level, scaling.health(role), scaling.damage(role));
        if (!context.spawn(npc)) {
            // A refused NPC never enters the world. Dropping its entry keeps isScaled false for
            // it.
            SCALES.remove(npc);
            return null;
        }
        // Elite cover, room confinement and targeting are applied only to NPCs the context
        // accepted.
        NpcWorldEncounterStandard.coverDungeonEnemy(npc, scaling.eliteTier(role));
        DungeonNpcPathing.register(npc, context.stage);
        if (target != null) {
            npc.func_70624_b(target);
        }
        return npc;
    }

    /**
     * Scale a mob's max health and damage. The desired health comes from
     * {@link DungeonScalingMath#desiredHealth}; the stored base value is capped, and any
     * remainder becomes an incoming damage factor. With damage 1.0 and no incoming
     * reduction nothing is stored.
     */
    public static void apply(LivingEntity entity, double healthBase, int level, double hp, double dmg) {
        double desired = DungeonScalingMath.desiredHealth(healthBase, level, hp);
        // The stored max health never exceeds this cap. Desired health above it is recovered
        // through the incoming factor instead.
        double cap = 1024.0;
        entity.func_110148_a(Attributes.field_233818_a_).func_111128_a(DungeonScalingMath.storedHealth(desired, cap));
        entity.func_70606_j(entity.func_110138_aP());
        double incoming = DungeonScalingMath.incomingFactor(desired, cap);
        // The !(incoming < 1.0) form also treats a NaN factor as no reduction. Neutral values
        // clear any earlier entry rather than leaving stale scalars.
        if (dmg == 1.0 && !(incoming < 1.0)) {
            SCALES.remove(entity);
        } else {
            // Index 0 is read by onHurt as the outgoing multiplier and index 1 as the incoming
            // factor.
            SCALES.put(entity, new double[] {dmg, incoming});
        }
    }

    /**
     * Re-apply health scaling to an NPC from its template, leaving its damage unscaled.
     */
    public static void applyHealth(ShinobiNpcEntity.CustomEntity npc, double hp) {
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(npc.getTemplateId());
        // With an unknown template, the health and any stored scalars stay as they were.
        if (template == null) {
            return;
        }
        // Because apply replaces the whole entry, this also resets any earlier damage multiplier
        // to 1.0.
        apply(npc, template.getHealthBase(), npc.getNpcLevel(), hp, 1.0);
    }

    /** True when {@code entity} carries a dungeon damage scalar. */
    public static boolean isScaled(Entity entity) {
        // This is also true for entities that carry only an incoming factor with damage 1.0.
        return SCALES.containsKey(entity);
    }

    /**
     * Set a mob's incoming-damage factor (clamped to 0.01..1.0), replacing any stored
     * scalars. A factor of 1.0 removes the entry.
     */
    public static void scaleIncoming(LivingEntity entity, double incoming) {
        if (entity == null) {
            return;
        }
        // For example, 0 becomes 0.01 and 1.5 becomes 1.0. A NaN stays NaN and falls through to
        // removal.
        double factor = Math.max(0.01, Math.min(1.0, incoming));
        if (factor < 1.0) {
            // The outgoing multiplier is reset to 1.0, so any earlier damage scaling on this
            // entity is lost.
            SCALES.put(entity, new double[] {1.0, factor});
        } else {
            SCALES.remove(entity);
        }
    }

    // ------------------------------------------------------------------ balancing
    /**
     * The least-targeted party member: whoever the fewest live dungeon mobs are
     * chasing, nearest to {@code near} on ties (when given).
     */
    @Nullable
    public static ServerPlayerEntity leastTargeted(List<ServerPlayerEntity> members, List<? extends ShinobiNpcEntity.CustomEntity> mobs, @Nullable Vector3d near) {
        ServerPlayerEntity best = null;
        int bestLoad = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        // With no members the result is null. With no position, every distance is 0 and the first
        // member in list order wins ties.
        for (ServerPlayerEntity member : members) {
            int load = 0;
            for (ShinobiNpcEntity.CustomEntity mob : mobs) {
                if (mob.func_70089_S() && mob.func_70638_az() == member) {
                    load++;
                }
            }
            double dist = near == null ? 0 : member.func_213303_ch().func_72436_e(near);
            // && binds tighter than ||: a lower load wins outright, and distance only breaks equal
            // loads.
            if (load < bestLoad || load == bestLoad && dist < bestDist) {
                best = member;
                bestLoad = load;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Spread dungeon mobs across the party: mobs without a valid target take the
     * least-targeted member, and mobs already targeting someone switch when their
     * target carries 2+ more mobs than the least-targeted one.
     */
    public static void spreadTargets(List<ServerPlayerEntity> members, List<? extends ShinobiNpcEntity.CustomEntity> mobs) {
        // With no members, every mob keeps its current target.
        if (members.isEmpty()) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity mob : mobs) {
            if (!mob.func_70089_S()) {
                continue;
            }
            LivingEntity current = mob.func_70638_az();
            // A target counts as valid only when it is a living player in this member list.
            boolean valid = current instanceof ServerPlayerEntity && current.func_70089_S() && members.contains(current);
            // Load counts are recomputed for every mob. Retargets made earlier in this loop are
            // therefore seen by later mobs.
            ServerPlayerEntity pick = leastTargeted(members, mobs, mob.func_213303_ch());
            // The 2-mob margin stops mobs bouncing between near-equal players. Loads of 3 against
            // 1 switch, but 2 against 1 do not. Both loads include this mob's own current target.
            if (pick != null && pick != current && (!valid || load(current, mobs) >= load(pick, mobs) + 2)) {
                mob.func_70624_b(pick);
            }
        }
    }

    private static int load(@Nullable LivingEntity member, List<? extends ShinobiNpcEntity.CustomEntity> mobs) {
        int load = 0;
        for (ShinobiNpcEntity.CustomEntity mob : mobs) {
            if (mob.func_70089_S() && mob.func_70638_az() == member) {
                load++;
            }
        }
        return load;
    }

    // ------------------------------------------------------------------ damage scalar
    /** Scale every incoming hit: the entity's own incoming factor times the attacker's damage multiplier. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // This is the fast path while nothing is scaled.
        if (SCALES.isEmpty()) {
            return;
        }
        LivingEntity target = event.getEntityLiving();
        // Zero or negative hits are left untouched.
        if (target == null || target.field_70170_p.field_72995_K || event.getAmount() <= 0) {
            return;
        }
        // The factors multiply. An incoming factor of 0.5 and an attacker multiplier of 1.5 give
        // 0.75, so a hit of 10 becomes 7.5.
        double scale = 1.0;
        double[] ownScale = SCALES.get(target);
        if (ownScale != null) {
            scale *= ownScale[1];
        }
        double[] attackerFactor = attackerScale(event.getSource(), target);
        if (attackerFactor != null) {
            scale *= attackerFactor[0];
        }
        // A neutral scale leaves the amount untouched. At LOW priority, the scaling acts on
        // whatever normal-priority handlers already set.
        if (scale != 1.0) {
            event.setAmount((float) Math.max(0.0, event.getAmount() * scale));
        }
    }

    /**
     * The attacker's scalars when it is a scaled non-player entity, or when the living
     * entity responsible for it (resolved through
     * {@code ShinobiPartyRelations.resolveResponsibleLivingEntity}) is. The resolve only
     * runs while dungeon instances are open.
     */
    @Nullable
    private static double[] attackerScale(@Nullable DamageSource source, LivingEntity target) {
        if (source == null) {
            return null;
        }
        // The second source entity is used only when the first is null.
        Entity entity = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        // Self-inflicted hits and player attackers never take a multiplier, even if the player is
        // in the map.
        if (entity == null || entity == target || entity instanceof PlayerEntity) {
            return null;
        }
        // A direct entry wins. The responsibility lookup runs only for unscaled attackers.
        double[] scale = SCALES.get(entity);
        if (scale != null) {
            return scale;
        }
        if (DungeonRunService.hasOpenInstances() && target.field_70170_p instanceof ServerWorld) {
            LivingEntity living = ShinobiPartyRelations.resolveResponsibleLivingEntity(entity, (ServerWorld) target.field_70170_p);
            // A target is never boosted by its own scalars through something it is responsible
            // for.
            return living != null && living != target ? SCALES.get(living) : null;
        }
        return null;
    }
}
