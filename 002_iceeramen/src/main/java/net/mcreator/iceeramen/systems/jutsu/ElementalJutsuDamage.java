/*
 * Builds and classifies the mod's jutsu and boss DamageSource objects, and lets other code ask
 * which element or requirement a given source belongs to. Most factories go through source(),
 * which rejects a null or empty type and a null owner, wraps the pair in a
 * JutsuDeathMessageDamageSource and tags it with JutsuEffectContext.current(); fire variants then
 * apply func_76361_j. Requirement damage stores a normalized requirement id in the type string
 * after REQUIREMENT_DAMAGE_TYPE_PREFIX, and the is... checks read it back with
 * requirementFromDamageType. Two synchronized weak maps hold extras for each source instance: an
 * effect context and a melee requirement attribution, which requirementFromDamageSource prefers
 * over the type string.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.ITextComponent;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated. The
 * type strings below identify each damage kind, and every classification check compares against
 * them by exact string equality.
 */
public final class ElementalJutsuDamage {
    /**
     * Every requirement-based type is this prefix plus a normalized id; for example
     * forRequirement("Fire:Dragon", p) yields "iceeramen_jutsu_fire_dragon". Because that also
     * starts with "iceeramen_", isJutsuDamage accepts every such source.
     */
    public static final String REQUIREMENT_DAMAGE_TYPE_PREFIX = "iceeramen_jutsu_";
    public static final String WIND_DAMAGE_TYPE = "iceeramen_wind";
    public static final String AIR_DAMAGE_TYPE = "iceeramen_air";
    public static final String IBURI_SMOKE_AURA_DAMAGE_TYPE = "iceeramen_iburi_smoke";
    public static final String IBURI_SMOKE_FIST_DAMAGE_TYPE = "iceeramen_iburi_smoke_fist";
    public static final String KAGUYA_THORNS_DAMAGE_TYPE = "iceeramen_kaguya_thorns";
    public static final String UZUMAKI_RASENGAN_DAMAGE_TYPE = "iceeramen_uzumaki_rasengan";
    public static final String UZUMAKI_CHAINS_DAMAGE_TYPE = "iceeramen_uzumaki_chains";
    public static final String CHIDORI_DAMAGE_TYPE = "iceeramen_chidori";
    public static final String PURPLE_LIGHTNING_CUTTER_DAMAGE_TYPE = "iceeramen_purple_lightning_cutter";
    public static final String CHIDORI_CURRENT_DAMAGE_TYPE = "iceeramen_chidori_current";
    public static final String CHIDORI_SPEAR_DAMAGE_TYPE = "iceeramen_chidori_spear";
    public static final String SCORCH_DAMAGE_TYPE = "iceeramen_scorch";
    public static final String ICE_DAMAGE_TYPE = "iceeramen_ice";
    public static final String WATER_DAMAGE_TYPE = "iceeramen_water";
    public static final String GREAT_FIREBALL_DAMAGE_TYPE = "iceeramen_great_fireball";
    public static final String DESTROYER_FLAME_DAMAGE_TYPE = "iceeramen_destroyer_flame";
    public static final String LIGHTNING_BALL_DAMAGE_TYPE = "iceeramen_lightning_ball";
    public static final String KIRIN_DAMAGE_TYPE = "iceeramen_kirin";
    public static final String STATIC_FORCE_DAMAGE_TYPE = "iceeramen_static_force";
    public static final String STORM_DAMAGE_TYPE = "iceeramen_storm";
    public static final String CRYSTAL_DAMAGE_TYPE = "iceeramen_crystal";
    public static final String MUD_DAMAGE_TYPE = "iceeramen_mud";
    public static final String EARTH_SPIKES_DAMAGE_TYPE = "iceeramen_earth_spikes";
    public static final String TSUCHIGUMO_DAMAGE_TYPE = "iceeramen_tsuchigumo";
    public static final String KAGUYA_BONE_SPIKES_DAMAGE_TYPE = "iceeramen_kaguya_bone_spikes";
    public static final String KAGUYA_BLEED_DAMAGE_TYPE = "iceeramen_kaguya_bleed";
    public static final String SHARK_BULLET_DAMAGE_TYPE = "iceeramen_shark_bullet";
    public static final String KIKAICHU_SWARM_DAMAGE_TYPE = "iceeramen_kikaichu_swarm";
    public static final String CHAKRA_DRAIN_SWARM_DAMAGE_TYPE = "iceeramen_chakra_drain_swarm";
    public static final String STEAM_EXPLOSION_DAMAGE_TYPE = "iceeramen_steam_explosion";
    public static final String SKILLED_MIST_DAMAGE_TYPE = "iceeramen_skilled_mist";
    public static final String DUST_CUBE_DAMAGE_TYPE = "iceeramen_dust_cube";
    public static final String DUST_BEAM_DAMAGE_TYPE = "iceeramen_dust_beam";
    public static final String SHADOW_STRANGLE_DAMAGE_TYPE = "iceeramen_shadow_strangle";
    public static final String WATER_DROWNING_DAMAGE_TYPE = "iceeramen_water_drowning";
    public static final String WATER_DRAGON_DROWNING_DAMAGE_TYPE = "iceeramen_water_dragon_drowning";
    public static final String BLOOD_DRAGON_DROWNING_DAMAGE_TYPE = "iceeramen_blood_dragon_drowning";
    public static final String CHINOIKE_EXPLODING_HUMAN_DAMAGE_TYPE = "iceeramen_chinoike_exploding_human";
    public static final String LAVA_PLUME_DAMAGE_TYPE = "iceeramen_lava_plume";
    public static final String PHOENIX_FLOWER_DAMAGE_TYPE = "iceeramen_phoenix_flower";
    public static final String ACID_RAIN_DAMAGE_TYPE = "iceeramen_acid_rain";
    public static final String AMATERASU_FIREBALL_DAMAGE_TYPE = "iceeramen_amaterasu_fireball";
    public static final String ITACHI_AMATERASU_DAMAGE_TYPE = "iceeramen_itachi_amaterasu";
    public static final String BLACK_FLAME_DAMAGE_TYPE = "iceeramen_black_flame";
    public static final String BLUE_FIREBALL_DAMAGE_TYPE = "iceeramen_blue_fireball";
    public static final String BOIL_RELEASE_DAMAGE_TYPE = "iceeramen_boil_release";
    public static final String INFERNO_FLAME_CONTROL_DAMAGE_TYPE = "iceeramen_inferno_flame_control";
    public static final String YASAKA_BEADS_DAMAGE_TYPE = "iceeramen_yasaka_beads";
    public static final String LAVA_CHAKRA_MODE_DAMAGE_TYPE = "iceeramen_lava_chakra_mode";
    public static final String SCORCHING_STREAM_ROCK_DAMAGE_TYPE = "iceeramen_scorching_stream_rock";
    public static final String LAVA_DAMAGE_TYPE = "iceeramen_lava";
    public static final String GENJUTSU_DAMAGE_TYPE = "iceeramen_genjutsu";
    public static final String TRUTH_SEEKING_DAMAGE_TYPE = "iceeramen_truth_seeking";
    public static final String STATUS_POISON_DAMAGE_TYPE = "iceeramen_status_poison";
    public static final String STATUS_DECAY_DAMAGE_TYPE = "iceeramen_status_decay";
    public static final String FACILITY_STRUCTURE_JUTSU_DAMAGE_TYPE = "iceeramen_facility_structure_jutsu";
    /**
     * The Kurama types lack the "iceeramen_" prefix, so among them isJutsuDamage accepts only
     * KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE by name; kuramaAttack accepts exactly the ten types
     * listed in isKuramaDamageType.
     */
    public static final String KURAMA_CLAW_SWEEP_DAMAGE_TYPE = "kurama_claw_sweep";
    public static final String KURAMA_ROAR_DAMAGE_TYPE = "kurama_roar";
    public static final String KURAMA_RENDING_BITE_DAMAGE_TYPE = "kurama_rending_bite";
    public static final String KURAMA_POUNCE_DAMAGE_TYPE = "kurama_pounce";
    public static final String KURAMA_CATACLYSM_DAMAGE_TYPE = "kurama_cataclysm";
    public static final String KURAMA_SKYFALL_CRUSH_DAMAGE_TYPE = "kurama_skyfall_crush";
    public static final String KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE = "kurama_tailed_beast_bomb";
    public static final String KURAMA_NINEFOLD_TAILFALL_DAMAGE_TYPE = "kurama_ninefold_tailfall";
    public static final String KURAMA_CYCLONE_CHARGE_DAMAGE_TYPE = "kurama_cyclone_charge";
    public static final String KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE = "kurama_predators_judgment";
    /**
     * Requirement attributions attached to individual sources, written by markMeleeRequirement and
     * read by meleeRequirementFromSource. Weak keys let an entry disappear once its source is no
     * longer strongly reachable, and every access locks on the map itself because WeakHashMap is
     * not thread-safe.
     */
    private static final Map<DamageSource, String> MELEE_REQUIREMENT_ATTRIBUTIONS = new WeakHashMap<>();
    /**
     * Effect contexts attached to individual sources, filled by markEffectContext (most factories
     * call it with JutsuEffectContext.current()) and read by effectContext; it uses the same weak
     * keys and map-level locking.
     */
    private static final Map<DamageSource, JutsuEffectContext.Context> EFFECT_CONTEXTS = new WeakHashMap<>();

    private ElementalJutsuDamage() {
    }

    /**
     * Owner-bound factories like this one add nothing beyond source(): the given type plus the
     * current effect context.
     */
    public static DamageSource wind(Entity owner) {
        return source(WIND_DAMAGE_TYPE, owner);
    }

    public static DamageSource air(Entity owner) {
        return source(AIR_DAMAGE_TYPE, owner);
    }

    public static DamageSource iburiSmokeAura(Entity owner) {
        return source(IBURI_SMOKE_AURA_DAMAGE_TYPE, owner);
    }

    public static DamageSource iburiSmokeFist(Entity owner) {
        return source(IBURI_SMOKE_FIST_DAMAGE_TYPE, owner);
    }

    public static DamageSource kaguyaThorns(Entity owner) {
        return source(KAGUYA_THORNS_DAMAGE_TYPE, owner);
    }

    public static DamageSource uzumakiRasengan(Entity owner) {
        return source(UZUMAKI_RASENGAN_DAMAGE_TYPE, owner);
    }

    public static DamageSource uzumakiChains(Entity owner) {
        return source(UZUMAKI_CHAINS_DAMAGE_TYPE, owner);
    }

    public static DamageSource chidori(Entity owner) {
        return source(CHIDORI_DAMAGE_TYPE, owner);
    }

    public static DamageSource chidoriCurrent(Entity owner) {
        return source(CHIDORI_CURRENT_DAMAGE_TYPE, owner);
    }

    public static DamageSource chidoriSpear(Entity owner) {
        return source(CHIDORI_SPEAR_DAMAGE_TYPE, owner);
    }

    public static DamageSource scorch(Entity owner) {
        return source(SCORCH_DAMAGE_TYPE, owner);
    }

    public static DamageSource ice(Entity owner) {
        return source(ICE_DAMAGE_TYPE, owner);
    }

    public static DamageSource water(Entity owner) {
        return source(WATER_DAMAGE_TYPE, owner);
    }

    /**
     * Goes through fireSource, so func_76361_j is applied after the effect context is attached.
     */
    public static DamageSource greatFireball(Entity owner) {
        return fireSource(GREAT_FIREBALL_DAMAGE_TYPE, owner);
    }

    public static DamageSource destroyerFlame(Entity owner) {
        return fireSource(DESTROYER_FLAME_DAMAGE_TYPE, owner);
    }

    public static DamageSource lightningBall(Entity owner) {
        return source(LIGHTNING_BALL_DAMAGE_TYPE, owner);
    }

    public static DamageSource kirin(Entity owner) {
        return source(KIRIN_DAMAGE_TYPE, owner);
    }

    public static DamageSource staticForce(Entity owner) {
        return source(STATIC_FORCE_DAMAGE_TYPE, owner);
    }

    public static DamageSource storm(Entity owner) {
        return source(STORM_DAMAGE_TYPE, owner);
    }

    public static DamageSource crystal(Entity owner) {
        return source(CRYSTAL_DAMAGE_TYPE, owner);
    }

    public static DamageSource mud(Entity owner) {
        return source(MUD_DAMAGE_TYPE, owner);
    }

    public static DamageSource earthSpikes(Entity owner) {
        return source(EARTH_SPIKES_DAMAGE_TYPE, owner);
    }

    /**
     * Same path as the plain factories, with func_94540_d applied to the returned source.
     */
    public static DamageSource tsuchigumo(Entity owner) {
        return source(TSUCHIGUMO_DAMAGE_TYPE, owner).func_94540_d();
    }

    public static DamageSource kaguyaBoneSpikes(Entity owner) {
        return source(KAGUYA_BONE_SPIKES_DAMAGE_TYPE, owner);
    }

    /**
     * Has no owner and skips source(), so no effect context is attached; func_76348_h is applied
     * to the new source.
     */
    public static DamageSource kaguyaBleed() {
        return new DamageSource(KAGUYA_BLEED_DAMAGE_TYPE).func_76348_h();
    }

    public static DamageSource sharkBullet(Entity owner) {
        return source(SHARK_BULLET_DAMAGE_TYPE, owner);
    }

    public static DamageSource kikaichuSwarm(Entity owner) {
        return source(KIKAICHU_SWARM_DAMAGE_TYPE, owner);
    }

    public static DamageSource chakraDrainSwarm(Entity owner) {
        return source(CHAKRA_DRAIN_SWARM_DAMAGE_TYPE, owner);
    }

    public static DamageSource steamExplosion(Entity owner) {
        return source(STEAM_EXPLOSION_DAMAGE_TYPE, owner);
    }

    public static DamageSource skilledMist(Entity owner) {
        return source(SKILLED_MIST_DAMAGE_TYPE, owner);
    }

    public static DamageSource dustCube(Entity owner) {
        return source(DUST_CUBE_DAMAGE_TYPE, owner);
    }

    public static DamageSource dustBeam(Entity owner) {
        return source(DUST_BEAM_DAMAGE_TYPE, owner);
    }

    public static DamageSource shadowStrangle(Entity owner) {
        return source(SHADOW_STRANGLE_DAMAGE_TYPE, owner);
    }

    /**
     * Delegates to the two-argument overload with the default drowning type.
     */
    public static DamageSource waterDrowning(Entity owner) {
        return waterDrowning(WATER_DROWNING_DAMAGE_TYPE, owner);
    }

    /**
     * Accepts any type and applies func_76348_h. Only the three types checked in
     * isWaterDrowningDamageType are recognized by isWaterDrowning and excluded by
     * isFacilityStructureDamage.
     */
    public static DamageSource waterDrowning(String type, Entity owner) {
        return source(type, owner).func_76348_h();
    }

    public static DamageSource lavaPlume(Entity owner) {
        return fireSource(LAVA_PLUME_DAMAGE_TYPE, owner);
    }

    public static DamageSource phoenixFlower(Entity owner) {
        return fireSource(PHOENIX_FLOWER_DAMAGE_TYPE, owner);
    }

    /**
     * Built with source() rather than fireSource, so func_76361_j is not applied here.
     * fromDamageType(ITACHI_AMATERASU_DAMAGE_TYPE, owner) does apply it, because
     * isFireJutsuDamageType lists this type.
     */
    public static DamageSource itachiAmaterasu(Entity owner) {
        return source(ITACHI_AMATERASU_DAMAGE_TYPE, owner);
    }

    /**
     * Also built without func_76361_j. LAVA_DAMAGE_TYPE is absent from isFireJutsuDamageType, so
     * fromDamageType would not apply the flag either, yet isFireLavaOrBoil matches this type.
     */
    public static DamageSource lava(Entity owner) {
        return source(LAVA_DAMAGE_TYPE, owner);
    }

    /**
     * Generic factory for any type string, including declared types that have no dedicated method
     * here. Types that isFireJutsuDamageType accepts get func_76361_j; for example
     * "iceeramen_jutsu_fire_dragon" strips to "fire_dragon", which starts with "fire_", so the
     * flag is applied. An empty type or a null owner throws from source().
     */
    public static DamageSource fromDamageType(String type, Entity owner) {
        DamageSource damageSource = source(type, owner);
        if (isFireJutsuDamageType(type)) {
            damageSource.func_76361_j();
        }
        return damageSource;
    }

    public static DamageSource genjutsu(Entity owner) {
        return source(GENJUTSU_DAMAGE_TYPE, owner);
    }

    /** Owner-bound soul removal damage. */
    public static DamageSource soulRemoval(Entity owner) {
        // Tags a SoulRemovalDamageSource with the current effect context; isSoulRemoval recognizes
        // it only by that class, not by a type string.
        return markEffectContext(new SoulRemovalDamageSource(owner), JutsuEffectContext.current());
    }

    public static boolean isSoulRemoval(DamageSource source) {
        return source instanceof SoulRemovalDamageSource;
    }

    /**
     * Normalizing comes first, so " Fire:Dragon " becomes "fire_dragon"; a null or blank id
     * throws. The normalized id is passed along with the full type so that isRequirementDamage can
     * compare it directly.
     */
    public static DamageSource forRequirement(String requirementId, Entity owner) {
        String normalized = normalizeRequirementId(requirementId);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Jutsu damage requires a requirement id.");
        }
        return markEffectContext(new JutsuRequirementDamageSource(REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized, normalized, owner),
                JutsuEffectContext.current());
    }

    /** Boss-owned damage whose death message names the given attack. */
    public static DamageSource tailedBeastRaidAttack(String actionId, String attackName, TailedBeastRaidEntity owner) {
        String normalized = normalizeRequirementId(actionId);
        // Every input is checked before anything is built; a blank attackName counts as missing
        // because it is trimmed before the emptiness check.
        if (normalized.isEmpty() || owner == null || attackName == null || attackName.trim().isEmpty()) {
            throw new IllegalArgumentException("Raid damage requires a boss owner, action id, and attack name.");
        }
        // The type string uses the requirement format, so requirementFromDamageType on it returns
        // the normalized action id; isTailedBeastRaidDamage identifies this source by its class.
        return markEffectContext(new TailedBeastRaidDamageSource(REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized,
                attackName, owner), JutsuEffectContext.current());
    }

    public static boolean isTailedBeastRaidDamage(DamageSource source) {
        return source instanceof TailedBeastRaidDamageSource;
    }

    /**
     * Keeps the raw attack name for the death message; the action id survives only inside the type
     * string.
     */
    private static final class TailedBeastRaidDamageSource extends JutsuDeathMessageDamageSource {
        private final String attackName;

        private TailedBeastRaidDamageSource(String type, String attackName, TailedBeastRaidEntity owner) {
            super(type, owner);
            this.attackName = attackName;
        }

        /**
         * Combines the victim's func_145748_c_ component, that of field_76386_o and the stored
         * attack name through JutsuRequirementDamageSource.buildRegisteredMessage, with null as
         * the last argument.
         */
        @Override
        public ITextComponent func_151519_b(LivingEntity victim) {
            return JutsuRequirementDamageSource.buildRegisteredMessage(victim.func_145748_c_(),
                    field_76386_o.func_145748_c_(), attackName, null);
        }
    }

    /**
     * Attaches an effect context to a specific damage source instance without changing its damage type.
     */
    public static DamageSource markEffectContext(DamageSource source, JutsuEffectContext.Context context) {
        // A null source or a null context makes this a no-op that returns the source unchanged, so
        // callers can chain it. Marking the same source again replaces its earlier context.
        if (source != null && context != null) {
            synchronized (EFFECT_CONTEXTS) {
                EFFECT_CONTEXTS.put(source, context);
            }
        }
        return source;
    }

    public static JutsuEffectContext.Context effectContext(DamageSource source) {
        if (source == null) {
            return null;
        }
        // Returns null both for a source that was never marked and for one whose entry has been
        // dropped.
        synchronized (EFFECT_CONTEXTS) {
            return EFFECT_CONTEXTS.get(source);
        }
    }

    /** Operator self-test damage that can also hurt players in creative mode. */
    static DamageSource forOperatorSelfTestRequirement(String requirementId, Entity owner) {
        String normalized = normalizeRequirementId(requirementId);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Operator self-test damage requires a requirement id.");
        }
        // Unlike forRequirement, the result gets no effect context; func_76359_i is applied to it.
        return new OperatorSelfTestJutsuRequirementDamageSource(REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized,
                normalized, owner).func_76359_i();
    }

    public static boolean isOperatorSelfTestDamage(DamageSource source) {
        return source instanceof OperatorSelfTestJutsuRequirementDamageSource;
    }

    public static boolean isRequirementDamage(DamageSource source, String requirementId) {
        String normalized = normalizeRequirementId(requirementId);
        // True when the normalized id is non-empty and either the source is a
        // JutsuRequirementDamageSource carrying that id, or a melee attribution with that id was
        // recorded for this instance. For example, isRequirementDamage(src, "Ice:Sword") compares
        // against "ice_sword".
        return !normalized.isEmpty()
                && ((source instanceof JutsuRequirementDamageSource
                && normalized.equals(((JutsuRequirementDamageSource) source).getRequirementId()))
                || normalized.equals(meleeRequirementFromSource(source)));
    }

    /**
     * Attaches a requirement attribution to an already-created damage source instance. A source can carry only
     * one requirement.
     */
    public static DamageSource markMeleeRequirement(DamageSource source, String requirementId) {
        // Both arguments are checked before locking. The check-then-put below runs under a single
        // lock, so two threads cannot attach different ids to one source.
        if (source == null) {
            throw new IllegalArgumentException("Melee requirement attribution requires a damage source.");
        }
        String normalized = normalizeRequirementId(requirementId);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Melee requirement attribution requires a requirement id.");
        }
        synchronized (MELEE_REQUIREMENT_ATTRIBUTIONS) {
            // Marking again with the same normalized id is accepted and changes nothing; a
            // different id throws IllegalStateException and leaves the first id in place.
            String existing = MELEE_REQUIREMENT_ATTRIBUTIONS.get(source);
            if (existing == null) {
                MELEE_REQUIREMENT_ATTRIBUTIONS.put(source, normalized);
            } else if (!normalized.equals(existing)) {
                throw new IllegalStateException("A canonical melee source cannot carry multiple jutsu requirements.");
            }
        }
        return source;
    }

    public static DamageSource purpleLightningCutter(Entity owner) {
        return source(PURPLE_LIGHTNING_CUTTER_DAMAGE_TYPE, owner);
    }

    public static boolean isLightningJutsuDamageType(String type) {
        // Matches exact type names only, so requirement-based sources with the prefix are never
        // recognized here.
        return CHIDORI_DAMAGE_TYPE.equals(type)
                || PURPLE_LIGHTNING_CUTTER_DAMAGE_TYPE.equals(type)
                || CHIDORI_CURRENT_DAMAGE_TYPE.equals(type)
                || CHIDORI_SPEAR_DAMAGE_TYPE.equals(type)
                || LIGHTNING_BALL_DAMAGE_TYPE.equals(type)
                || KIRIN_DAMAGE_TYPE.equals(type)
                || STATIC_FORCE_DAMAGE_TYPE.equals(type)
                || STORM_DAMAGE_TYPE.equals(type);
    }

    public static DamageSource statusForRequirement(String requirementId) {
        String normalized = normalizeRequirementId(requirementId);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Status jutsu damage requires a requirement id.");
        }
        // Requirement damage without an owner; it uses the same type format as forRequirement and
        // is tagged with the current effect context.
        return markEffectContext(new JutsuRequirementStatusDamageSource(REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized, normalized),
                JutsuEffectContext.current());
    }

    public static String requirementDamageType(String requirementId) {
        String normalized = normalizeRequirementId(requirementId);
        // Returns "" for a null or blank id instead of throwing; for example "Wind/Gust" gives
        // "iceeramen_jutsu_wind_gust".
        return normalized.isEmpty() ? "" : REQUIREMENT_DAMAGE_TYPE_PREFIX + normalized;
    }

    public static String requirementFromDamageType(String damageType) {
        if (damageType == null || !damageType.startsWith(REQUIREMENT_DAMAGE_TYPE_PREFIX)) {
            return "";
        }
        // The reverse of requirementDamageType: "iceeramen_jutsu_ice_sword" gives "ice_sword". The
        // suffix is returned as it is, not normalized, and a type equal to the bare prefix gives
        // "".
        return damageType.substring(REQUIREMENT_DAMAGE_TYPE_PREFIX.length());
    }

    public static String requirementFromDamageSource(DamageSource source) {
        if (source == null) {
            return "";
        }
        String meleeRequirement = meleeRequirementFromSource(source);
        // A melee attribution wins over the type string, so a source of any type that was marked
        // with markMeleeRequirement still reports its requirement.
        return meleeRequirement.isEmpty() ? requirementFromDamageType(source.func_76355_l()) : meleeRequirement;
    }

    public static DamageSource truthSeeking(Entity owner) {
        return source(TRUTH_SEEKING_DAMAGE_TYPE, owner);
    }

    public static DamageSource statusPoison() {
        // Plain source with no owner, no flags and no effect context.
        return new DamageSource(STATUS_POISON_DAMAGE_TYPE);
    }

    public static DamageSource statusDecay() {
        // Also has no owner and no effect context, but func_76348_h is applied.
        return new DamageSource(STATUS_DECAY_DAMAGE_TYPE).func_76348_h();
    }

    public static DamageSource facilityStructure(Entity owner) {
        return source(FACILITY_STRUCTURE_JUTSU_DAMAGE_TYPE, owner);
    }

    /** Creates boss-owned damage for a known Kurama attack type. */
    public static DamageSource kuramaAttack(String sourceId, Entity owner) {
        // Rejects any string outside the ten Kurama types, including null.
        if (!isKuramaDamageType(sourceId)) {
            throw new IllegalArgumentException("Unknown Kurama boss damage source: " + sourceId);
        }
        return source(sourceId, owner);
    }

    public static DamageSource tailedBeastBomb(Entity owner) {
        // Same type as kuramaAttack(KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE, owner), plus
        // func_94540_d.
        return source(KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE, owner).func_94540_d();
    }

    public static DamageSource playerTailedBeastBomb(Entity owner) {
        // The player variant is requirement damage: type "iceeramen_jutsu_tailed_beast_mode_bomb",
        // tagged with the current effect context, then func_94540_d.
        return forRequirement("tailed_beast_mode_bomb", owner).func_94540_d();
    }

    public static DamageSource kuramaExecution(Entity owner) {
        // Uses the predator's judgment type with func_76348_h applied.
        return source(KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE, owner).func_76348_h();
    }

    public static boolean isKuramaDamageType(String type) {
        return KURAMA_CLAW_SWEEP_DAMAGE_TYPE.equals(type)
                || KURAMA_ROAR_DAMAGE_TYPE.equals(type)
                || KURAMA_RENDING_BITE_DAMAGE_TYPE.equals(type)
                || KURAMA_POUNCE_DAMAGE_TYPE.equals(type)
                || KURAMA_CATACLYSM_DAMAGE_TYPE.equals(type)
                || KURAMA_SKYFALL_CRUSH_DAMAGE_TYPE.equals(type)
                || KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE.equals(type)
                || KURAMA_NINEFOLD_TAILFALL_DAMAGE_TYPE.equals(type)
                || KURAMA_CYCLONE_CHARGE_DAMAGE_TYPE.equals(type)
                || KURAMA_PREDATORS_JUDGMENT_DAMAGE_TYPE.equals(type);
    }

    public static boolean isGenjutsu(DamageSource source) {
        // Matches the plain genjutsu type or requirement damage from any of the four listed ids;
        // melee attributions are not consulted.
        return source != null
                && (GENJUTSU_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "uchiha_sasuke_genjutsu", "itachi_shackling_stakes",
                "itachi_tsukuyomi", "kurenai_tree_binding_death"));
    }

    public static boolean isJutsuDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        String type = source.func_76355_l();
        // The prefix test covers the named "iceeramen_" types and every requirement type; a null
        // type falls through to the projectile check.
        if (type != null && (type.startsWith("iceeramen_") || KURAMA_TAILED_BEAST_BOMB_DAMAGE_TYPE.equals(type))) {
            return true;
        }
        Entity immediate = source.func_76364_f();
        // The package name must match exactly, so projectile classes in subpackages do not count,
        // and a class with no Package gives false.
        Package projectilePackage = immediate == null ? null : immediate.getClass().getPackage();
        // Projectiles declared in this package count as jutsu damage unless they are the attacker themselves.
        return immediate instanceof AbstractArrowEntity && immediate != source.func_76346_g()
                && projectilePackage != null
                && "net.mcreator.iceeramen.systems.jutsu".equals(projectilePackage.getName());
    }

    public static boolean isFacilityStructureDamage(DamageSource source) {
        if (!isJutsuDamage(source)) {
            return false;
        }
        String type = source.func_76355_l();
        // Jutsu damage except the two status types, bleed, genjutsu and the three drowning types.
        return !STATUS_POISON_DAMAGE_TYPE.equals(type) && !STATUS_DECAY_DAMAGE_TYPE.equals(type)
                && !KAGUYA_BLEED_DAMAGE_TYPE.equals(type) && !GENJUTSU_DAMAGE_TYPE.equals(type)
                && !isWaterDrowningDamageType(type);
    }

    public static boolean isAirOrWind(DamageSource source) {
        if (source == null) {
            return false;
        }
        String type = source.func_76355_l();
        // Matches the two named types, or one of four requirement ids read from the type string.
        return WIND_DAMAGE_TYPE.equals(type) || AIR_DAMAGE_TYPE.equals(type)
                || isRequirementDamageType(type, "wind_release_vacuum_wave", "wind_release_breakthrough",
                "hyuga_air_palm", "naruto_uzumaki_rasenshuriken");
    }

    public static boolean isIburiSmokeAura(DamageSource source) {
        return source != null
                && (IBURI_SMOKE_AURA_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "iburi_smoke_form"));
    }

    public static boolean isIburiSmokeFist(DamageSource source) {
        return source != null
                && (IBURI_SMOKE_FIST_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "iburi_smoke_fist"));
    }

    public static boolean isKaguyaThorns(DamageSource source) {
        return source != null
                && (KAGUYA_THORNS_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "kaguya_bone_armor"));
    }

    public static boolean isUzumakiRasengan(DamageSource source) {
        return source != null
                && (UZUMAKI_RASENGAN_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "naruto_uzumaki_rasengan"));
    }

    public static boolean isUzumakiChains(DamageSource source) {
        return source != null
                && (UZUMAKI_CHAINS_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "red_hair_uzumaki_sealing_chains"));
    }

    public static boolean isScorch(DamageSource source) {
        return source != null
                && (SCORCH_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "scorch_extremely_steaming_murder", "scorch_great_steaming_blast"));
    }

    public static boolean isIce(DamageSource source) {
        if (source == null) {
            return false;
        }
        // Unlike the sibling checks, the requirement here comes from requirementFromDamageSource,
        // so a melee attribution to one of the three ice ids also counts; otherwise the type's
        // suffix is used.
        String requirementId = requirementFromDamageSource(source);
        return ICE_DAMAGE_TYPE.equals(source.func_76355_l())
                || "ice_shattering_ice_spear".equals(requirementId)
                || "ice_sword".equals(requirementId)
                || "ice_demonic_ice_mirrors".equals(requirementId);
    }

    public static boolean isWater(DamageSource source) {
        if (source == null) {
            return false;
        }
        // Only the type string is consulted, so melee attributions are ignored here, unlike in
        // isIce.
        return WATER_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "water_release_water_dragon",
                "water_release_shark_bullet", "water_release_colliding_wave");
    }

    public static boolean isWaterOrIce(DamageSource source) {
        // Inherits isIce's handling of melee attributions.
        return isWater(source) || isIce(source);
    }

    public static boolean isWaterDrowning(DamageSource source) {
        return source != null && isWaterDrowningDamageType(source.func_76355_l());
    }

    public static boolean isWaterDrowningDamageType(String type) {
        // Only these three exact types are recognized, whatever type waterDrowning(String, Entity)
        // was given.
        return WATER_DROWNING_DAMAGE_TYPE.equals(type)
                || WATER_DRAGON_DROWNING_DAMAGE_TYPE.equals(type)
                || BLOOD_DRAGON_DROWNING_DAMAGE_TYPE.equals(type);
    }

    public static boolean isLava(DamageSource source) {
        return source != null
                && (LAVA_DAMAGE_TYPE.equals(source.func_76355_l())
                || isRequirementDamageType(source.func_76355_l(), "lava_release_scorching_stream_rock"));
    }

    public static boolean isFireLavaOrBoil(DamageSource source) {
        if (source == null) {
            return false;
        }
        String type = source.func_76355_l();
        // Covers a different set than isFireJutsuDamageType: it adds LAVA_DAMAGE_TYPE,
        // SKILLED_MIST_DAMAGE_TYPE and any requirement id starting with "lava_" or "boil_", but
        // leaves out ACID_RAIN_DAMAGE_TYPE and "scorch_" ids. For a type that is not requirement
        // damage, requirementId is "" and the prefix tests fail.
        String requirementId = requirementFromDamageType(type);
        return GREAT_FIREBALL_DAMAGE_TYPE.equals(type)
                || DESTROYER_FLAME_DAMAGE_TYPE.equals(type)
                || PHOENIX_FLOWER_DAMAGE_TYPE.equals(type)
                || AMATERASU_FIREBALL_DAMAGE_TYPE.equals(type)
                || ITACHI_AMATERASU_DAMAGE_TYPE.equals(type)
                || BLACK_FLAME_DAMAGE_TYPE.equals(type)
                || BLUE_FIREBALL_DAMAGE_TYPE.equals(type)
                || INFERNO_FLAME_CONTROL_DAMAGE_TYPE.equals(type)
                || LAVA_DAMAGE_TYPE.equals(type)
                || LAVA_PLUME_DAMAGE_TYPE.equals(type)
                || LAVA_CHAKRA_MODE_DAMAGE_TYPE.equals(type)
                || SCORCHING_STREAM_ROCK_DAMAGE_TYPE.equals(type)
                || STEAM_EXPLOSION_DAMAGE_TYPE.equals(type)
                || SKILLED_MIST_DAMAGE_TYPE.equals(type)
                || BOIL_RELEASE_DAMAGE_TYPE.equals(type)
                || requirementId.startsWith("fire_")
                || requirementId.startsWith("lava_")
                || requirementId.startsWith("boil_");
    }

    public static boolean isFireJutsuDamageType(String type) {
        // Decides which types fromDamageType flags with func_76361_j: the named types here plus
        // the requirement ids that isFireRequirementDamageType accepts.
        return GREAT_FIREBALL_DAMAGE_TYPE.equals(type)
                || DESTROYER_FLAME_DAMAGE_TYPE.equals(type)
                || LAVA_PLUME_DAMAGE_TYPE.equals(type)
                || PHOENIX_FLOWER_DAMAGE_TYPE.equals(type)
                || STEAM_EXPLOSION_DAMAGE_TYPE.equals(type)
                || ACID_RAIN_DAMAGE_TYPE.equals(type)
                || AMATERASU_FIREBALL_DAMAGE_TYPE.equals(type)
                || ITACHI_AMATERASU_DAMAGE_TYPE.equals(type)
                || BLACK_FLAME_DAMAGE_TYPE.equals(type)
                || BLUE_FIREBALL_DAMAGE_TYPE.equals(type)
                || BOIL_RELEASE_DAMAGE_TYPE.equals(type)
                || INFERNO_FLAME_CONTROL_DAMAGE_TYPE.equals(type)
                || LAVA_CHAKRA_MODE_DAMAGE_TYPE.equals(type)
                || SCORCHING_STREAM_ROCK_DAMAGE_TYPE.equals(type)
                || isFireRequirementDamageType(type);
    }

    private static DamageSource source(String type, Entity owner) {
        // Central constructor for owner-bound damage. Any failing check throws
        // IllegalArgumentException before anything is created, so every factory built on it
        // rejects a missing owner.
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("Elemental jutsu damage requires a damage type.");
        }
        if (owner == null) {
            throw new IllegalArgumentException("Elemental jutsu damage " + type + " requires an owner.");
        }
        return markEffectContext(new JutsuDeathMessageDamageSource(type, owner), JutsuEffectContext.current());
    }

    private static DamageSource fireSource(String type, Entity owner) {
        // Used by the four named fire factories; fromDamageType is the equivalent driven by the
        // type string.
        return source(type, owner).func_76361_j();
    }

    private static boolean isRequirementDamageType(String type, String... requirementIds) {
        // Only the expected ids are normalized; the suffix taken from the type is compared as it
        // is. For example, type "iceeramen_jutsu_hyuga_air_palm" gives "hyuga_air_palm", which
        // matches the third id in isAirOrWind. A type that is not requirement damage returns false
        // at once.
        String requirementId = requirementFromDamageType(type);
        if (requirementId.isEmpty()) {
            return false;
        }
        for (String expected : requirementIds) {
            if (requirementId.equals(normalizeRequirementId(expected))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFireRequirementDamageType(String type) {
        // For example, "iceeramen_jutsu_scorch_great_steaming_blast" yields
        // "scorch_great_steaming_blast" and matches by its prefix; "lava_" and "boil_" ids match
        // only through the two exact names.
        String requirementId = requirementFromDamageType(type);
        return requirementId.startsWith("fire_")
                || "lava_release_scorching_stream_rock".equals(requirementId)
                || "boil_steam_explosion".equals(requirementId)
                || requirementId.startsWith("scorch_");
    }

    private static String normalizeRequirementId(String requirementId) {
        // Null maps to "", which every caller treats as a missing id. For example, " Ice:Sword/Alt
        // " becomes "ice_sword_alt".
        return requirementId == null
                ? ""
                : requirementId.trim().toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_');
    }

    /**
     * Never returns null, so callers can use isEmpty or equals on the result directly.
     */
    private static String meleeRequirementFromSource(DamageSource source) {
        if (source == null) {
            return "";
        }
        synchronized (MELEE_REQUIREMENT_ATTRIBUTIONS) {
            String requirement = MELEE_REQUIREMENT_ATTRIBUTIONS.get(source);
            return requirement == null ? "" : requirement;
        }
    }
}
