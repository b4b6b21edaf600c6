package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hero Water surge for non-player NPCs: while active the caster's speed and attack are raised,
 * the "hero_water" {@link NpcFightMelee} mode is applied, a dark-blue flare is shown to viewers,
 * projectile damage taken is reduced, and an optional burn drains health down to a floor.
 *
 * <p>Active state is kept in the entity's persistent NBT (start, until and burn-start ticks).
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HeroWaterSurge {
    private HeroWaterSurge() {
    }

    public static final String NPC_JUTSU_ID = "npc_hero_water";
    static final String MELEE_MODE_ID = "hero_water";
    /** Default duration in ticks (90 s). */
    public static final int DEFAULT_DURATION_TICKS = 1800;
    /** Movement speed bonus, applied as a total multiplier (+25%). */
    public static final double SPEED_BONUS = 0.25D;
    /** Melee damage multiplier while active. */
    public static final float MELEE_DAMAGE_SCALE = 1.35F;
    /** Melee pace multiplier passed to the melee mode. */
    public static final float MELEE_PACE_SCALE = 0.8F;
    /** Multiplier for projectile damage taken while active. */
    public static final float PROJECTILE_DAMAGE_SCALE = 0.5F;
    /** Fraction of max health drained each second once the burn has started. */
    public static final float BURN_PER_SECOND = 0.01F;
    /** Fraction of max health the burn never drains below. */
    public static final float BURN_FLOOR = 0.05F;
    public static final int COOLDOWN_TICKS = 6000;
    static final String START_KEY = "iceeramen_hero_water_start";
    static final String UNTIL_KEY = "iceeramen_hero_water_until";
    static final String BURN_KEY = "iceeramen_hero_water_burn_at";
    public static final ChakraColor FLARE_COLOR = ChakraColor.DARK_BLUE;
    /** Stable modifier ids, removed before each re-add. */
    public static final UUID SPEED_MODIFIER_ID = UUID.fromString("3f7e1c52-9a4d-4b0e-8c61-7d2f5e9a1b43");
    public static final UUID ATTACK_MODIFIER_ID = UUID.fromString("a51d6e08-2c7b-4f39-9e14-6b8c0d3f7a25");
    private static final ResourceLocation JUTSU_CUE = new ResourceLocation("iceeramen", "sfx_jutsu");

    public static boolean isActive(@Nullable LivingEntity e) {
        // Players are never active. A missing until key reads as 0, so it counts as inactive. On
        // the tick equal to "until" the surge has already ended.
        return e != null && !(e instanceof PlayerEntity) && e.field_70170_p != null
                && e.getPersistentData().func_74763_f(UNTIL_KEY) > e.field_70170_p.func_82737_E();
    }

    /** Alive, server side, not already active and not jutsu-silenced. */
    public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity c) {
        return c != null && c.func_70089_S() && !c.field_70170_p.field_72995_K && !isActive(c)
                && !CombatControlStatusSystem.isJutsuSilenced(c);
    }

    static int duration(double raw) {
        // Rounds, then clamps to 400..72000 ticks. A raw 1800.4 gives 1800, and 100 is raised to
        // 400.
        return MathHelper.func_76125_a((int) Math.round(raw), 400, 72000);
    }

    /** The burn clock: -1 (never) when {@code burnAfter} is not positive, else {@code burnAfter} ticks after now. */
    static long burnStart(long now, double burnAfter) {
        return burnAfter <= 0 ? -1L : now + Math.round(burnAfter);
    }

    /**
     * One burn step: {@link #BURN_PER_SECOND} of max health, never going below {@link #BURN_FLOOR}
     * of max health; health already at or below the floor is left unchanged.
     */
    static float burnedHealth(float current, float max) {
        float floor = max * BURN_FLOOR;
        if (current <= floor) {
            return current;
        }
        // With max 40 the floor is 2.0 and each step takes 0.4, so 2.3 becomes 2.0, not 1.9.
        // Health already at or below 2.0 is returned as is.
        return Math.max(floor, current - max * BURN_PER_SECOND);
    }

    /**
     * NPC cast: stores the active window, applies the speed and attack modifiers and the melee
     * mode, shows the flare, plays the sounds and barks. Refused while already active.
     */
    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc) {
        if (!canCastNpc(npc)) {
            return false;
        }
        long now = npc.field_70170_p.func_82737_E();
        int duration = duration(NpcFightRuntime.moveParam(npc, NPC_JUTSU_ID, "duration", DEFAULT_DURATION_TICKS));
        // The default of 0 means no burn unless a "burn_after" parameter is set.
        long burnAt = burnStart(now, NpcFightRuntime.moveParam(npc, NPC_JUTSU_ID, "burn_after", 0));
        npc.getPersistentData().func_74772_a(START_KEY, now);
        npc.getPersistentData().func_74772_a(UNTIL_KEY, now + duration);
        // -1 when there is no burn.
        npc.getPersistentData().func_74772_a(BURN_KEY, burnAt);
        // Remove before adding so the same modifier id can be applied again.
        ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
        if (speed != null) {
            if (speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
                speed.func_188479_b(SPEED_MODIFIER_ID);
            }
            // MULTIPLY_TOTAL with 0.25 makes the final speed x1.25 after all other modifiers.
            speed.func_233767_b_(new AttributeModifier(SPEED_MODIFIER_ID, "Hero Water",
                    SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        ModifiableAttributeInstance attack = npc.func_110148_a(Attributes.field_233823_f_);
        if (attack != null) {
            if (attack.func_111127_a(ATTACK_MODIFIER_ID) != null) {
                attack.func_188479_b(ATTACK_MODIFIER_ID);
            }
            // MULTIPLY_TOTAL adds value times total, so 0.35 here gives a final attack of x1.35,
            // matching the melee scale.
            attack.func_233767_b_(new AttributeModifier(ATTACK_MODIFIER_ID, "Hero Water",
                    MELEE_DAMAGE_SCALE - 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        NpcFightMelee.applyMode(npc, MELEE_MODE_ID, MELEE_DAMAGE_SCALE, MELEE_PACE_SCALE, duration);
        // The seed mixes entity id and tick so that concurrent casters get different flares. The
        // tick is truncated to int.
        flare(npc, 2.2F, true, npc.func_145782_y() * 977 + (int) now);
        play(npc, SoundEvents.field_187664_bz, 1.0F, 0.75F);
        SoundEvent cue = ForgeRegistries.SOUND_EVENTS.getValue(JUTSU_CUE);
        if (cue != null) {
            play(npc, cue, 0.9F, 0.85F);
        }
        NpcFightRuntime.bark(npc, MELEE_MODE_ID);
        return true;
    }

    /**
     * Each removal checks presence first, so calling this on an entity that was never active
     * changes nothing.
     */
    static void deactivate(LivingEntity e) {
        e.getPersistentData().func_82580_o(START_KEY);
        e.getPersistentData().func_82580_o(UNTIL_KEY);
        e.getPersistentData().func_82580_o(BURN_KEY);
        ModifiableAttributeInstance speed = e.func_110148_a(Attributes.field_233821_d_);
        if (speed != null && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
            speed.func_188479_b(SPEED_MODIFIER_ID);
        }
        ModifiableAttributeInstance attack = e.func_110148_a(Attributes.field_233823_f_);
        if (attack != null && attack.func_111127_a(ATTACK_MODIFIER_ID) != null) {
            attack.func_188479_b(ATTACK_MODIFIER_ID);
        }
        NpcFightMelee.clearMode(e, MELEE_MODE_ID);
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity e = event.getEntityLiving();
        // Only entities carrying the until key go on. Once deactivate removes the key, later ticks
        // exit here.
        if (e == null || e.field_70170_p == null || e.field_70170_p.field_72995_K
                || !e.getPersistentData().func_74764_b(UNTIL_KEY)) {
            return;
        }
        // Expired, dead or removed: clear all state.
        if (!e.func_70089_S() || !isActive(e)) {
            deactivate(e);
            return;
        }
        long now = e.field_70170_p.func_82737_E();
        // Flare every 3 ticks, the upper variant every 6.
        if (e instanceof ShinobiNpcEntity.CustomEntity && now % 3 == 0) {
            flare((ShinobiNpcEntity.CustomEntity) e, 1.25F, now % 6 == 0, e.func_145782_y() * 31 + (int) now);
        }
        // Burn once per second from the burn-start tick on.
        long burnAt = e.getPersistentData().func_74763_f(BURN_KEY);
        // A burn-start of -1 (no burn), or 0 from a missing key, never drains. With burnAt 1000,
        // health drops at ticks 1000, 1020, 1040 and so on, so the first drain falls on the start
        // tick itself.
        if (burnAt > 0 && now >= burnAt && (now - burnAt) % 20 == 0) {
            e.func_70606_j(burnedHealth(e.func_110143_aJ(), e.func_110138_aP()));
        }
    }

    /**
     * Projectile resistance while active: projectile damage is scaled by
     * {@link #PROJECTILE_DAMAGE_SCALE}; other damage passes untouched.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity e = event.getEntityLiving();
        // The reduction applies only while isActive holds, so a surge that has expired but not yet
        // been cleared this tick does not reduce damage.
        if (e == null || e.field_70170_p == null || e.field_70170_p.field_72995_K || !isActive(e)) {
            return;
        }
        DamageSource src = event.getSource();
        if (src == null || !src.func_76352_a()) {
            return; // only projectile damage is reduced
        }
        event.setAmount(event.getAmount() * PROJECTILE_DAMAGE_SCALE);
    }

    private static void flare(ShinobiNpcEntity.CustomEntity npc, float strength, boolean expand, int seed) {
        int variant = JutsuVisualBurstNetwork.encodeChakraChargeVariant(FLARE_COLOR, expand);
        Vector3d origin = npc.func_213303_ch();
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuVisualBurstNetwork.sendTo(viewer, 38, origin,
                    new Vector3d(0.0D, 1.0D, 0.0D), strength, variant, seed);
        }
    }

    private static void play(ShinobiNpcEntity.CustomEntity npc, SoundEvent sound, float volume, float pitch) {
        // Sound goes only to boss-bar viewers, placed one block above the caster's position.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                    npc.func_226277_ct_(), npc.func_226278_cu_() + 1.0D, npc.func_226281_cx_(), volume, pitch));
        }
    }
}
