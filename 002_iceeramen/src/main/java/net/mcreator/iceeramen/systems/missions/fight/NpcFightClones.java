/*
 * Spawns and retires short-lived clones of fight NPCs: water clones set around the caster, and a
 * beeswax clone left where the caster stood while the caster moves beside its target. Each clone
 * is marked by persistent-data keys (kind, owner UUID string, expiry game time) and registered
 * into the caster's encounter, which aliveClones and the six-add cap read back. Two event handlers
 * then run the clones: onHurt pops a clone on a solid or lethal hit instead of letting the damage
 * land, and onLivingUpdate pops it on expiry or once it is detached from its fight, and also ends
 * caster camouflage. burst shows the effect, unregisters the clone, closes its boss bar and
 * removes the entity.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.StoryKitVisuals;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short-lived fight-only water and beeswax clones. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcFightClones {
    /**
     * Holds the clone kind, "water" or "wax"; the key's presence alone makes isClone true, and
     * splash reads the kind.
     */
    static final String CLONE_KEY = "iceeramen_fight_clone";
    /**
     * Stores the caster's UUID as a string; aliveClones matches clones to their caster by string
     * equality.
     */
    static final String CLONE_OWNER_KEY = "iceeramen_fight_clone_owner";
    /**
     * Absolute game time: spawn time plus the lifetime, so a water clone made at time 1000 expires
     * at 1600.
     */
    static final String CLONE_EXPIRES_KEY = "iceeramen_fight_clone_expires";
    /** Game time until which a beeswax-clone caster stays invisible. */
    static final String CAMOUFLAGE_UNTIL_KEY = "iceeramen_wax_camouflage_until";
    /**
     * Clone health is max(4, caster func_110138_aP × 0.10): a value of 200 gives 20, and a value
     * of 30 gives 3, raised to 4.
     */
    public static final double HEALTH_FRACTION = 0.10;
    public static final float DAMAGE_SCALE = 0.50F;
    /**
     * For a clone at 20, any hit of 3 or more (20 × 0.15) pops it.
     */
    public static final float SOLID_HIT_FRACTION = 0.15F;
    public static final int LIFETIME_TICKS = 30 * 20;
    public static final String WAX_ID = "npc_beeswax_clone";
    public static final int WAX_LIFETIME_TICKS = 10 * 20;
    public static final int CAMOUFLAGE_TICKS = 4 * 20;
    /**
     * Distance in blocks from the target at which the caster's new spot is aimed, before the 0–3
     * block search adjusts it.
     */
    public static final double CAMOUFLAGE_STEP = 8.0;

    private NpcFightClones() {
    }

    /**
     * The instanceof check makes null return false, so callers may pass null.
     */
    public static boolean isClone(@Nullable Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && entity.getPersistentData().func_74764_b(CLONE_KEY);
    }

    /**
     * Multiplier for damage dealt by clone attackers; every other attacker gets 1.
     */
    static float damageScale(ShinobiNpcEntity.CustomEntity attacker) {
        return isClone(attacker) ? DAMAGE_SCALE : 1.0F;
    }

    /**
     * Counts live encounter members that are clones owned by this caster; clones of other casters
     * are ignored, and a caster outside any encounter has 0.
     */
    public static int aliveClones(ShinobiNpcEntity.CustomEntity caster) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        if (encounter == null) {
            return 0;
        }
        int count = 0;
        for (ShinobiNpcEntity.CustomEntity member : NpcFightRuntime.liveMembers(encounter)) {
            if (isClone(member) && caster.func_110124_au().toString().equals(
                    member.getPersistentData().func_74779_i(CLONE_OWNER_KEY))) {
                count++;
            }
        }
        return count;
    }

    /** Whether the caster is in a running fight, is no clone itself, and has fewer than {@code need} clones. */
    public static boolean canSpawnWaterClones(ShinobiNpcEntity.CustomEntity caster, int need) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        return encounter != null && !encounter.isFinished() && !isClone(caster)
                && aliveClones(caster) < need;
    }

    /** Spawns water clones of the caster around it, up to {@code need} alive; true if any spawned. */
    public static boolean spawnWaterClones(ShinobiNpcEntity.CustomEntity caster,
            LivingEntity target, int need) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        ShinobiNpcTemplate template = caster.getTemplate();
        if (encounter == null || template == null
                || !(caster.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        /** At most six adds per encounter. */
        int addCount = 0;
        for (NpcFightRuntime.Role role : encounter.members.values()) {
            if (role == NpcFightRuntime.Role.ADD) {
                addCount++;
            }
        }
        // The clone count is bounded by both the wanted total and the add cap: need 3, one alive
        // and 5 adds give min(2, 1) = 1. A zero or negative result skips the loop and returns
        // false. Earlier clones already count as adds.
        int count = Math.min(need - aliveClones(caster), 6 - addCount);
        ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        int minted = 0;
        for (int i = 0; i < count; i++) {
            ShinobiNpcEntity.CustomEntity clone;
            // A creation failure is logged and ends the loop; clones already spawned stay, so the
            // result is true when at least one made it.
            try {
                clone = ShinobiNpcEntity.createForTemplate(world, template.getId());
            } catch (RuntimeException ex) {
                IceeramenMod.LOGGER.warn("Water clone of {} failed: {}",
                        template.getId(), ex.getMessage());
                return minted > 0;
            }
            clone.configure(template, caster.getNpcLevel(), owner, "story_fight");
            double health = Math.max(4.0, caster.func_110138_aP() * HEALTH_FRACTION);
            clone.func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
            clone.func_70606_j((float) health);
            clone.setSkinPath(caster.getSkinPath());
            clone.setActorScale(caster.getActorScale());
            clone.func_184201_a(EquipmentSlotType.MAINHAND, caster.func_184614_ca().func_77946_l());
            clone.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
            clone.func_200203_b(caster.func_200201_e());
            // The clone keys are written before the clone enters the world, so the event handlers
            // treat it as a clone from its first tick.
            clone.getPersistentData().func_74778_a(CLONE_KEY, "water");
            clone.getPersistentData().func_74778_a(CLONE_OWNER_KEY, caster.func_110124_au().toString());
            clone.getPersistentData().func_74772_a(CLONE_EXPIRES_KEY,
                    world.func_82737_E() + LIFETIME_TICKS);
            NpcEncounterPrivacy.makePrivate(clone, encounter.owner, encounter.allowlist);
            // The clone joins the encounter before placement; every later failure unregisters it,
            // so the encounter keeps no member that never spawned.
            NpcFightRuntime.register(encounter, clone, NpcFightRuntime.Role.ADD);
            // Even spacing plus a random 0–1 radian offset per clone: with count 3, the base
            // angles are 0, 2.09 and 4.19 radians, on a 2.5-block ring.
            double angle = 2.0 * Math.PI * i / Math.max(1, count) + caster.func_70681_au().nextDouble();
            BlockPos near = new BlockPos(caster.func_226277_ct_() + Math.cos(angle) * 2.5,
                    caster.func_226278_cu_(),
                    caster.func_226281_cx_() + Math.sin(angle) * 2.5);
            ShinobiNpcEntity.CustomEntity placing = clone;
            StoryActorPlacement.Search searcher = new StoryActorPlacement.Search().radius(0, 3);
            // Reach settings are taken from the target only when it is a player.
            if (target instanceof PlayerEntity) {
                searcher.reachFrom(world, target, near);
            }
            // A spot is accepted only when placeForMissionSpawn succeeds for the clone and the
            // world.func_226669_j_ test passes; null means no spot, so this clone is dropped and
            // the next index is tried.
            BlockPos landing = StoryActorPlacement.find(world, near, searcher, clone.func_70681_au(),
                    pos -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world, placing, pos)
                            && world.func_226669_j_(placing));
            if (landing == null) {
                NpcFightRuntime.unregister(clone);
                continue;
            }
            clone.func_70624_b(target);
            // Only a clone the world accepted is counted and splashed.
            if (world.func_217376_c(clone)) {
                minted++;
                splash(clone);
            } else {
                NpcFightRuntime.unregister(clone);
            }
        }
        return minted > 0;
    }

    /** Whether the caster may cast one beeswax clone: in a running fight, no clone alive, target within 12 blocks. */
    public static boolean canSpawnWaxClone(@Nullable ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        if (caster == null || target == null || !caster.func_70089_S() || !target.func_70089_S()) {
            return false;
        }
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        // Requiring zero alive clones also blocks a beeswax clone while any water clone of the
        // same caster lives, and the target must be within 12 blocks by func_70032_d.
        return encounter != null && !encounter.isFinished()
                && !isClone(caster) && aliveClones(caster) == 0
                && caster.func_70032_d(target) <= 12.0;
    }

    /**
     * Moves the caster to a spot beside the target, leaves a beeswax clone where it stood
     * and hides the caster for {@link #CAMOUFLAGE_TICKS}. The clone pops on its next solid hit.
     */
    public static boolean spawnWaxClone(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        // The gate is checked again so that direct callers get the same rules; after it, the
        // encounter is known to be non-null.
        if (!canSpawnWaxClone(caster, target)) {
            return false;
        }
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
        ShinobiNpcTemplate template = caster.getTemplate();
        if (template == null || !(caster.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        // An ally caster gets an ally clone; any other role, the boss included, yields an add.
        NpcFightRuntime.Role cloneRole = NpcFightRuntime.role(caster) == NpcFightRuntime.Role.ALLY
                ? NpcFightRuntime.Role.ALLY : NpcFightRuntime.Role.ADD;
        /** Clones on the enemy side count toward the six-add cap. */
        int staffed = 0;
        for (NpcFightRuntime.Role role : encounter.members.values()) {
            if (role == NpcFightRuntime.Role.ADD) {
                staffed++;
            }
        }
        // The cap applies only to add clones; ally clones spawn regardless of the add count.
        if (cloneRole == NpcFightRuntime.Role.ADD && staffed >= 6) {
            return false;
        }
        // The vector points from the target to the caster, and base is its angle in the XZ plane.
        // With the caster due east of the target (base 0) and a twist of +0.9, the spot lands
        // about (5.0, 6.3) blocks from the target, at the caster's height.
        Vector3d away = caster.func_213303_ch().func_178788_d(target.func_213303_ch());
        double base = Math.atan2(away.field_72449_c, away.field_72450_a);
        /** Turn 0.6 to 1.2 radians to either side of the line away from the target. */
        double twistSign = caster.func_70681_au().nextBoolean() ? 1.0 : -1.0;
        double angle = base + twistSign * (0.6 + caster.func_70681_au().nextDouble() * 0.6);
        BlockPos near = new BlockPos(target.func_226277_ct_() + Math.cos(angle) * CAMOUFLAGE_STEP,
                caster.func_226278_cu_(),
                target.func_226281_cx_() + Math.sin(angle) * CAMOUFLAGE_STEP);
        StoryActorPlacement.Search searcher = new StoryActorPlacement.Search().radius(0, 3);
        if (target instanceof PlayerEntity) {
            searcher.reachFrom(world, target, near);
        }
        /** The search places the caster itself; remember where it stood. */
        Vector3d dashedFrom = caster.func_213303_ch();
        float dashedYaw = caster.field_70177_z;
        // Each candidate moves the caster itself, so every failure path below teleports it back to
        // dashedFrom.
        BlockPos vantage = StoryActorPlacement.find(world, near, searcher,
                caster.func_70681_au(),
                pos -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world, caster, pos)
                        && world.func_226669_j_(caster));
        if (vantage == null) {
            caster.func_70634_a(dashedFrom.field_72450_a, dashedFrom.field_72448_b, dashedFrom.field_72449_c);
            return false;
        }
        ShinobiNpcEntity.CustomEntity clone;
        try {
            clone = ShinobiNpcEntity.createForTemplate(world, template.getId());
        } catch (RuntimeException ex) {
            IceeramenMod.LOGGER.warn("Beeswax clone of {} failed: {}", template.getId(), ex.getMessage());
            caster.func_70634_a(dashedFrom.field_72450_a, dashedFrom.field_72448_b, dashedFrom.field_72449_c);
            return false;
        }
        ServerPlayerEntity owner = world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        clone.configure(template, caster.getNpcLevel(), owner, "story_fight");
        double health = Math.max(4.0, caster.func_110138_aP() * HEALTH_FRACTION);
        clone.func_110148_a(Attributes.field_233818_a_).func_111128_a(health);
        clone.func_70606_j((float) health);
        clone.setSkinPath(caster.getSkinPath());
        clone.setActorScale(caster.getActorScale());
        clone.func_184201_a(EquipmentSlotType.MAINHAND, caster.func_184614_ca().func_77946_l());
        clone.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
        clone.func_200203_b(caster.func_200201_e());
        clone.getPersistentData().func_74778_a(CLONE_KEY, "wax");
        clone.getPersistentData().func_74778_a(CLONE_OWNER_KEY, caster.func_110124_au().toString());
        // Same setup as a water clone, but of kind "wax" and with the shorter 200-tick lifetime.
        clone.getPersistentData().func_74772_a(CLONE_EXPIRES_KEY, world.func_82737_E() + WAX_LIFETIME_TICKS);
        NpcEncounterPrivacy.makePrivate(clone, encounter.owner, encounter.allowlist);
        NpcFightRuntime.register(encounter, clone, cloneRole);
        /** Clones on the ally side are handed to the ally controller. */
        if (cloneRole == NpcFightRuntime.Role.ALLY) {
            // Only ally-side clones are handed over; add clones are retargeted by the regular add
            // logic.
            NpcAllyController.registerClone(clone);
        }
        // The clone takes the caster's old position and yaw with zero pitch, so it stands exactly
        // where the caster was.
        clone.func_70012_b(dashedFrom.field_72450_a, dashedFrom.field_72448_b, dashedFrom.field_72449_c, dashedYaw, 0.0F);
        clone.func_70624_b(target);
        if (!world.func_217376_c(clone)) {
            NpcFightRuntime.unregister(clone);
            caster.func_70634_a(dashedFrom.field_72450_a, dashedFrom.field_72448_b, dashedFrom.field_72449_c);
            return false;
        }
        for (ServerPlayerEntity witness : NpcEncounterBossBars.viewers(caster)) {
            // Effect 57 goes to the caster's boss bar viewers at the clone's position.
            JutsuVisualBurstNetwork.sendTo(witness, 57, clone.func_213303_ch(),
                    new Vector3d(0.0, 1.0, 0.0), 12.0F, 15, clone.func_145782_y());
        }
        /** Hide the caster until the camouflage runs out. */
        caster.func_82142_c(true);
        // The expiry is stored with the hiding; onLivingUpdate clears both once the time is
        // reached.
        caster.getPersistentData().func_74772_a(CAMOUFLAGE_UNTIL_KEY, world.func_82737_E() + CAMOUFLAGE_TICKS);
        NpcFightRuntime.bark(caster, "beeswax_clone");
        return true;
    }

    /**
     * Lowest priority lets every other handler adjust or cancel the hit first; canceled hits are
     * then ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        /** Only uncanceled hits on server-side clones count. */
        if (event.isCanceled() || !isClone(event.getEntityLiving()) || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        ShinobiNpcEntity.CustomEntity clone = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        /** Out-of-world damage goes through unchanged. */
        if (event.getSource() == DamageSource.field_76380_i) {
            return;
        }
        /** A solid or lethal hit is canceled and pops the clone instead. */
        if (event.getAmount() >= clone.func_110138_aP() * SOLID_HIT_FRACTION
                || event.getAmount() >= clone.func_110143_aJ()) {
            event.setCanceled(true);
            burst(clone);
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Clones and camouflage are handled only on the server side.
        if (entity.field_70170_p.field_72995_K) {
            return;
        }
        /** Camouflage ends when it runs out, when the entity dies, or when it leaves its fight. */
        if (entity.getPersistentData().func_74764_b(CAMOUFLAGE_UNTIL_KEY)
                && (entity.field_70170_p.func_82737_E()
                        >= entity.getPersistentData().func_74763_f(CAMOUFLAGE_UNTIL_KEY)
                        || !entity.func_70089_S()
                        || entity instanceof ShinobiNpcEntity.CustomEntity
                                && !NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) entity))) {
            entity.getPersistentData().func_82580_o(CAMOUFLAGE_UNTIL_KEY);
            entity.func_82142_c(false);
        }
        if (!isClone(entity)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity clone = (ShinobiNpcEntity.CustomEntity) entity;
        // Detachment bursts at once, and an expired clone bursts on its first update at or after
        // its expiry time.
        if (!NpcFightRuntime.isAttached(clone) || clone.field_70170_p.func_82737_E()
                >= clone.getPersistentData().func_74763_f(CLONE_EXPIRES_KEY)) {
            burst(clone);
        }
    }

    private static void burst(ShinobiNpcEntity.CustomEntity clone) {
        // The early return keeps a clone that is already flagged field_70128_L from splashing or
        // unregistering twice, for example after onHurt and an update in the same tick.
        if (clone.field_70128_L) {
            return;
        }
        // The splash runs first, while the clone is still registered and its boss bar still open,
        // since its viewers are read from NpcEncounterBossBars for the clone.
        splash(clone);
        NpcFightRuntime.unregister(clone);
        NpcEncounterBossBars.close(clone);
        clone.func_70106_y();
    }

    private static void splash(ShinobiNpcEntity.CustomEntity clone) {
        // The midpoint at half the clone's height is used only for the water splash.
        Vector3d center = clone.func_213303_ch().func_72441_c(0.0, clone.func_213302_cg() * 0.5, 0.0);
        List<ServerPlayerEntity> viewers = NpcEncounterBossBars.viewers(clone);
        // Wax clones send effect 57 sized by the clone's height and facing its func_70761_aq; any
        // other kind sends effect 24 upward.
        if ("wax".equals(clone.getPersistentData().func_74779_i(CLONE_KEY))) {
            /** Wax clones show the wax effect where they stand; others a water splash. */
            for (ServerPlayerEntity viewer : viewers) {
                JutsuVisualBurstNetwork.sendTo(viewer, 57, clone.func_213303_ch(),
                        StoryKitVisuals.facing(clone.field_70761_aq),
                        clone.func_213302_cg(), 14, clone.func_70681_au().nextInt());
            }
            return;
        }
        for (ServerPlayerEntity viewer : viewers) {
            JutsuVisualBurstNetwork.sendTo(viewer, 24, center,
                    new Vector3d(0.0, 1.0, 0.0), 1.3F, 0, clone.func_70681_au().nextInt());
        }
    }
}
