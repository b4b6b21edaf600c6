package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.items.NpcCharacterOutfits;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DosuEchoJutsu;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuSessions;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryJutsu;
import net.mcreator.iceeramen.systems.jutsu.TemariRangeReading;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.StoryWalkMap;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Runs {@code story_fight} encounters: spawns the boss from its template, compiles its
 * phases and movement profile, summons adds and allies, checks win and fail conditions,
 * and reports outcomes to listeners.
 */
public final class NpcFightRuntime {
    /** Folder that authored skin names are resolved against. */
    public static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

    /** Persistent-data keys naming an NPC's encounter and role. */
    static final String ENCOUNTER_KEY = "iceeramen_fight_encounter";

    static final String ROLE_KEY = "iceeramen_fight_role";

    /** The authored id of the add spec an NPC was spawned from. */
    static final String ADD_ID_KEY = "iceeramen_fight_add";

    /** How long a witness cast keeps retrying before it is dropped. */
    static final int WITNESS_CAST_RETRY_TICKS = 40;

    /**
     * Live and finished fights by encounter id, in spawn order. A finished fight stays here until
     * tick() drops it, which happens only after a withdrawing boss has despawned.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new LinkedHashMap<>();

    /** Members by entity, so hooks can resolve them without scanning. */
    private static final Map<ShinobiNpcEntity.CustomEntity, Encounter> MEMBERS = new WeakHashMap<>();

    /**
     * Copy-on-write, so a listener that adds another listener during dispatch does not break the
     * loop that is calling it.
     */
    private static final List<OutcomeListener> LISTENERS = new CopyOnWriteArrayList<>();

    static {
        // Runs once, when the class initializes. Fields declared below this block, such as
        // START_LISTENERS, are not yet set while it runs, so neither registration may call back
        // into them.
        NpcPhaseDirector.addListener(NpcFightRuntime::onPhaseEntered);
        GenjutsuSessions.addReleaseListener(NpcFightRuntime::onGenjutsuReleased);
    }

    private static final List<StartListener> START_LISTENERS = new CopyOnWriteArrayList<>();

    /** NPCs marked as director-owned, which are never orphans. */
    private static final Map<ShinobiNpcEntity.CustomEntity, Boolean> DIRECTOR_ONLY = new WeakHashMap<>();

    /**
     * 100 ticks, which is five seconds at 20 ticks per second.
     */
    public static final int KNOCKBACK_GRACE_TICKS = 100;

    private NpcFightRuntime() {}

    public static void addListener(OutcomeListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void addStartListener(StartListener listener) {
        if (listener != null) {
            START_LISTENERS.add(listener);
        }
    }

    public enum Role {
        BOSS,
        ADD,
        PROTECTED,
        ALLY
    }

    /**
     * One live fight, shared by its boss and adds. The spec is immutable; everything
     * here is runtime state, created at spawn and dropped when the fight ends.
     */
    public static final class Encounter {
        public final UUID id = UUID.randomUUID();

        public final NpcFightSpec spec;

        /**
         * The player the fight is run for. Mutable so a managed fight can hand the
         * fight over to another player when the owner drops out.
         */
        public UUID owner;

        /** Picks a successor owner; null for fights nobody manages. */
        @Nullable
        public Manager manager;

        /** Read-only view of the other players allowed into the fight. */
        public final Set<UUID> allowlist;

        /** The other players allowed into the fight. */
        final Set<UUID> team;

        /** The scaling the fight currently runs at; {@link StoryTeamScaling} may retune it. */
        public StoryScalingPolicy.Result scaling;

        /** The owner's power at spawn. */
        public final int ownerPower;

        public final StoryScalingPolicy.Mode mode;

        final ServerWorld world;

        final Vector3d anchor;

        final List<NpcCombatPhase> phases;

        @Nullable
        final NpcCombatProfile profile;

        /** Stored max health divided by desired max health, for health above the attribute cap. */
        double incomingDivisor;

        /** The unclamped desired max health. */
        double desiredHealth;

        /**
         * Role of each member, keyed by entity UUID. unregister() drops an entry here, but the
         * UUID stays in casters.
         */
        final Map<UUID, Role> members = new LinkedHashMap<>();

        /** Every actor that has cast for this fight, so its controls can be released. */
        final Set<UUID> casters = new LinkedHashSet<>();

        /**
         * Flags set by SET_FLAG script events. Nothing here ever clears one.
         */
        final Set<String> flags = new LinkedHashSet<>();

        final Map<String, Integer> lastBarkLine = new LinkedHashMap<>();

        final long startTick;

        @Nullable
        ShinobiNpcEntity.CustomEntity boss;

        @Nullable
        NpcFightSpec.Outcome outcome;

        /**
         * The tick at which a withdrawing boss is removed. -1 means no removal is pending.
         */
        long exitDespawnTick = -1L;

        long lastBarkTick = -1000L;

        /**
         * The first tick the owner was seen outside the arena. -1 means the owner is inside, or
         * was excused by a recent hit.
         */
        long outsideSince = -1L;

        long ownerFloorUntil = -1L;

        final Set<UUID> knockedOut = new LinkedHashSet<>();

        /** Last tick a fight member landed a hit. */
        long lastMemberHitTick = -4611686018427387904L;

        int landedHits;

        /** Last counted land-hit, for the {@code spacing} gate. */
        long lastCountedHitTick = -4611686018427387904L;

        int releases;

        int phantomHits;

        int clonesDispersed;

        int substitutions;

        /**
         * The last tick of the open substitution escape window. -1 means no window is open.
         */
        long escapeUntil = -1L;

        /** Elapsed ticks the witness timeline has already processed. */
        long witnessElapsed = -1L;

        final List<WitnessCast> witnessCasts = new ArrayList<>();

        boolean playerLowBarked;

        boolean selfLowBarked;

        Encounter(NpcFightSpec spec, UUID owner, Set<UUID> allowlist, StoryScalingPolicy.Result scaling,
                int ownerPower, ServerWorld world, Vector3d anchor, List<NpcCombatPhase> phases,
                @Nullable NpcCombatProfile profile, double incomingDivisor) {
            this.spec = spec;
            this.owner = owner;
            // The team is a private copy, so later changes to the caller's set do not reach the
            // fight.
            this.team = new LinkedHashSet<>(allowlist);
            // This is a read-only view over team, not a copy. When handOver() removes the
            // successor from team, the change shows up here too.
            this.allowlist = Collections.unmodifiableSet(team);
            this.scaling = scaling;
            this.ownerPower = ownerPower;
            this.mode = scaling.mode;
            this.world = world;
            this.anchor = anchor;
            this.phases = Collections.unmodifiableList(phases);
            this.profile = profile;
            this.incomingDivisor = incomingDivisor;
            // The start tick is read from the world, so every elapsed value equals gameTime minus
            // startTick on that same world.
            this.startTick = world.func_82737_E();
        }

        public boolean isFinished() {
            return outcome != null;
        }

        @Nullable
        public ShinobiNpcEntity.CustomEntity boss() {
            return boss;
        }

        @Nullable
        public NpcFightSpec.Outcome getOutcome() {
            return outcome;
        }

        /** The boss's in-world name: the spec's override, else the template's. */
        public String displayName() {
            // Falls back to spec.character when the template id no longer resolves.
            if (spec.name != null) return spec.name;
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(spec.template);
            return template == null ? spec.character : template.getDisplayName();
        }

        boolean allows(UUID player) {
            // The owner is never inside team, so both sets are checked. A null UUID is never
            // allowed.
            return player != null && (player.equals(owner) || allowlist.contains(player));
        }

        /** Allowed, but knocked out for the rest of the fight. */
        public boolean isKnockedOut(@Nullable UUID player) {
            return player != null && knockedOut.contains(player);
        }
    }

    /** What the spawner lets the fight use. */
    public static final class Options {
        /** The power to scale against. Null = read the owner's power. */
        @Nullable
        public Integer forcedPower;

        public StoryScalingPolicy.Mode mode = StoryScalingPolicy.Mode.SHINOBI;

        /** Other players allowed into the fight alongside the owner. */
        public Collection<UUID> allowlist = Collections.emptySet();

        /** Where the encounter is anchored; null plants it at the owner. */
        @Nullable
        public BlockPos anchor;

        /** A precomputed scaling; null computes one from the power and team. */
        @Nullable
        public StoryScalingPolicy.Result scaling;
    }
    /**
    * Spawns a fight's boss. A failed spawn returns its reason.
    */
    public static NpcStoryActorFactory.Result spawn(ServerPlayerEntity owner, NpcFightSpec spec,
            Options options) {
        // A missing owner, or an owner that is not in a server world, fails before the script is
        // even validated.
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
            return NpcStoryActorFactory.failure("A story fight needs an online owner.");
        }
        List<String> violations = NpcFightValidator.violations(spec);
        if (!violations.isEmpty()) {
            return NpcStoryActorFactory.failure("Fight script is invalid: " + violations);
        }
        ServerWorld world = (ServerWorld) owner.field_70170_p;
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.require(spec.template, "Story fight");
        // A forced power replaces the owner's own power for scaling. The result message still
        // reports it as "your power".
        int power = options.forcedPower != null
                ? options.forcedPower
                : StoryPowerService.effectivePower(owner);
        Set<UUID> allowlist = new LinkedHashSet<>(options.allowlist);
        // The owner has their own seat, so any copy of them in the allowlist is dropped.
        allowlist.remove(owner.func_110124_au());
        StoryScalingPolicy.Result scaling = options.scaling != null
                ? options.scaling
                : StoryScalingPolicy.scale(power, spec.challenge(),
                        StoryTeamScaling.team(world, owner, allowlist), options.mode);

        ShinobiNpcEntity.CustomEntity boss;
        // Building from a template can throw for an invalid id. The exception message is returned
        // as the failure reason.
        try {
            boss = ShinobiNpcEntity.createForTemplate(world, template.getId());
        } catch (RuntimeException invalid) {
            return NpcStoryActorFactory.failure(invalid.getMessage());
        }
        boss.configure(template, scaling.level, owner, "story_fight");
        if (spec.scale != 1.0) boss.setActorScale((float) spec.scale);
        if (spec.weapon != null) equipWeapon(boss, spec.weapon);

        // Max health is clamped to the attribute cap; the ratio to the desired
        // health is kept on the encounter.
        List<NpcCombatPhase> phases = compilePhases(spec, template, scaling);
        // Worked example: base 40 at level 20 gives 40 × (1 + 20 × 0.045) = 76. A health
        // multiplier of 1.5 then gives 114, and that is scaled again by the script's health scale.
        double desiredHealth = template.getHealthBase() * (1.0 + scaling.level * 0.045) * scaling.healthMultiplier
                * spec.effectiveHealthScale();
        // Stored health is clamped to the range 1 to 1024. A desired 2048 is stored as 1024, which
        // gives incomingDivisor 1024 / 2048 = 0.5.
        double storedHealth = Math.min(1024.0, Math.max(1.0, desiredHealth));
        boss.func_110148_a(Attributes.field_233818_a_).func_111128_a(storedHealth);
        boss.func_110148_a(Attributes.field_233821_d_).func_111128_a(template.getSpeed() * spec.speedScale);
        // Max health is set before this heal, so the boss starts at the new maximum rather than
        // the template default.
        boss.func_70606_j(boss.func_110138_aP());

        Vector3d anchor = options.anchor == null ? owner.func_213303_ch() : Vector3d.func_237492_c_(options.anchor);
        // The divisor's denominator is floored at 1, the same floor that desiredHealth gets below,
        // so a desired health under 1 gives a divisor of 1.
        Encounter encounter = new Encounter(spec, owner.func_110124_au(), allowlist, scaling, power, world, anchor,
                phases, compileProfile(spec, template, scaling),
                storedHealth / Math.max(1.0, desiredHealth));
        encounter.desiredHealth = Math.max(1.0, desiredHealth);
        // This runs before the boss is registered or placed, so a failure here leaves nothing to
        // undo.
        if (!NpcPhaseDirector.attach(boss)) return NpcStoryActorFactory.failure(spec.template + " cannot be phase-directed.");
        NpcEncounterPrivacy.makePrivate(boss, owner.func_110124_au(), allowlist);
        if (spec.bossBar) NpcEncounterBossBars.enable(boss, encounter.displayName());
        boss.func_200203_b(new StringTextComponent(encounter.displayName() + " Lv. " + scaling.level));

        // Registration happens before placement so the boss already carries its encounter keys.
        // Each failure path below has to undo it through unregister and ENCOUNTERS.remove.
        register(encounter, boss, Role.BOSS);
        // The first compiled phase is shown at spawn. An empty phase list would make this throw.
        boss.applyCombatPhaseVisual(phases.get(0));
        // Witness fights pass true for the last argument, so the boss is placed for a watched
        // scene rather than for a fight with the owner.
        if (!NpcStoryActorFactory.placeNear(world, owner, boss, options.anchor,
                spec.win.type == NpcFightSpec.WinType.WITNESS)) {
            unregister(boss);
            ENCOUNTERS.remove(encounter.id);
            return NpcStoryActorFactory.failure("No safe spot for " + encounter.displayName() + ".");
        }
        // The boss targets the owner before it is added to the world. A witness fight replaces
        // this target further down.
        boss.func_70624_b(owner);
        if (!world.func_217376_c(boss)) {
            unregister(boss);
            ENCOUNTERS.remove(encounter.id);
            return NpcStoryActorFactory.failure("The world refused the story actor.");
        }
        // boss is set only after the world accepts the entity. summon() returns early while it is
        // null, so no add can spawn before this line.
        encounter.boss = boss;
        // A protect fight spawns exactly one charge, taken from the add spec that the win names.
        if (spec.win.type == NpcFightSpec.WinType.PROTECT) {
            summon(encounter, spec.adds.get(spec.win.add), 1);
        }
        // Allies stand from the start.
        for (NpcFightSpec.AddSpec add : spec.adds.values()) {
            if (add.role == NpcFightSpec.AddRole.ALLY) summon(encounter, add, 1);
        }
        // In a watched fight the boss fights the allies, not the owner.
        if (spec.win.type == NpcFightSpec.WinType.WITNESS) {
            // This can be null when no ally is standing, which leaves the boss with no target.
            ShinobiNpcEntity.CustomEntity ally = nearestAlly(encounter, boss);
            boss.func_70624_b(ally);
            owner.func_146105_b(new StringTextComponent("You are watching: stay back.")
                    .func_240699_a_(TextFormatting.GRAY), true);
        }
        // The first phase's events run here at spawn. onPhaseEntered handles the phases after it.
        runEvents(encounter, boss, spec.phases.isEmpty() ? Collections.emptyList() : spec.phases.get(0).onEnter);
        if (spec.barks.containsKey("open")) NpcBarkService.bark(encounter, "open", true);

        // A failing start listener is logged and skipped, so the other listeners still run and the
        // spawn still succeeds.
        for (StartListener listener : START_LISTENERS) {
            try {
                listener.onStart(encounter, owner);
            } catch (RuntimeException failure) {
                IceeramenMod.LOGGER.error("Story fight start listener failed", failure);
            }
        }
        return NpcStoryActorFactory.success(boss, String.format(Locale.ROOT,
                "%s Lv. %d | CR %d vs your power %d -> enemy power %.0f, %s%s%s",
                encounter.displayName(), scaling.level, spec.effectiveCr(), power,
                scaling.enemyPower, scaling.label.name(),
                scaling.eliteTier > 0 ? ", elite " + scaling.eliteTier : "",
                options.mode == StoryScalingPolicy.Mode.SHINOBI ? "" : ", " + options.mode.name()));
    }

    /**
     * Marks an NPC as owned by a director rather than by a fight encounter, so it is
     * not treated as an orphan.
     */
    static void registerDirectorOnly(ShinobiNpcEntity.CustomEntity npc) {
        npc.getPersistentData().func_74778_a(ENCOUNTER_KEY, "director");
        DIRECTOR_ONLY.put(npc, Boolean.TRUE);
    }

    // ------------------------------------------------------------------
    // Compilation
    // ------------------------------------------------------------------

    /**
     * Builds the boss's runtime phases from the script's phases, or from the
     * template's own phases when the script authors none.
     */
    static List<NpcCombatPhase> compilePhases(NpcFightSpec spec, ShinobiNpcTemplate template,
            StoryScalingPolicy.Result scaling) {
        // The template's phases are used only when the script authors none. Otherwise the script's
        // phases replace them entirely.
        List<NpcCombatPhase> source = new ArrayList<>();
        if (spec.phases.isEmpty()) source.addAll(template.getCombatPhases());
        int count = spec.phases.isEmpty() ? source.size() : spec.phases.size();

        List<List<String>> loadouts = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            loadouts.add(new ArrayList<>(spec.phases.isEmpty()
                    ? source.get(index).getLoadout() : spec.phases.get(index).moves));
        }
        // A full kit gives every phase a copy of the last phase's loadout.
        if (scaling.fullKit) {
            List<String> full = loadouts.get(count - 1);
            for (int index = 0; index < count; index++) loadouts.set(index, new ArrayList<>(full));
        } else if (scaling.eliteTier >= 1 && count >= 2) {
            // Elite tiers pull the second phase's moves into the first.
            for (String move : loadouts.get(1)) {
                // Phase 2's moves are appended to phase 1 in their own order, and duplicates are
                // skipped.
                if (!loadouts.get(0).contains(move)) loadouts.get(0).add(move);
            }
        }

        // Phase 1 always activates at full health (ratio 1.0), and this value seeds the step-down
        // for the phases after it.
        double previous = 1.0;
        List<NpcCombatPhase> compiled = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Exactly one of base and authored is non-null: base when the template's phases are
            // used, authored when the script's are.
            NpcCombatPhase base = spec.phases.isEmpty() ? source.get(index) : null;
            NpcFightSpec.PhaseSpec authored = spec.phases.isEmpty() ? null : spec.phases.get(index);
            // phaseShift is added only to later phases, because the ternary binds looser than the
            // addition. With hp 0.6, 0.6 and a shift of 0.1, phase 2 activates at 0.7 and phase 3
            // is pushed down to 0.68.
            double activation = index == 0 ? 1.0 : (authored != null ? authored.hp : base.getActivationHealthRatio())
                    + scaling.phaseShift;
            // Each later phase stays strictly below the one before it.
            if (index > 0) activation = Math.max(0.02, Math.min(previous - 0.02, activation));
            // Once a phase reaches the 0.02 floor, min(previous - 0.02, …) falls below it, so
            // every later phase also sits at 0.02.
            previous = activation;
            int number = index + 1;
            String name = authored != null ? authored.displayName(number) : base.getDisplayName();
            NpcCombatPhase.Builder builder = NpcCombatPhase.builder(number, name, activation)
                    .loadout(loadouts.get(index).toArray(new String[0]));
            List<String> signature = authored != null ? authored.signature : new ArrayList<>(base.getSignatureMoves());
            builder.signatureMoves(signature.toArray(new String[0]));
            double recovery = (authored != null ? authored.recovery : base.getRecoveryScale()) * scaling.recoveryScale;
            double cooldown = (authored != null ? authored.cooldown : base.getCooldownScale()) * scaling.cooldownScale;
            builder.timing(recovery, cooldown)
                    .damageScale(authored != null ? authored.damageScale : base.getDamageScale());
            // An authored skin name is resolved under SKIN_ROOT. Without one, the template's skin
            // path is used.
            String skinPath = authored != null ? (authored.skin != null ? SKIN_ROOT + authored.skin : template.getSkinPath())
                    : base.getSkinPath();
            ShinobiNpcDojutsuVisual eyes = authored != null ? (authored.eyes != null ? authored.eyes : template.getDojutsuVisual())
                    : base.getDojutsuVisual();
            builder.visual(skinPath, eyes);
            // Susanoo data is copied from whichever source is in use. Only a stage above 0 enables
            // it.
            if (base != null && base.getSusanooStage() > 0) {
                builder.susanoo(base.getSusanooStage(), base.getSusanooType(), base.getSusanooColorRgb());
            } else if (authored != null && authored.susanooStage > 0) {
                builder.susanoo(authored.susanooStage, authored.susanooType, authored.susanooColor);
            }
            if (base != null && base.getKekkeiForgeTier() > 0) {
                builder.kekkeiForgeTier(base.getKekkeiForgeTier());
            }
            compiled.add(builder.build());
        }
        return compiled;
    }

    /** Compiles the movement profile without any scaling. */
    static @Nullable NpcCombatProfile compileProfile(NpcFightSpec spec, ShinobiNpcTemplate template) {
        return compileProfile(spec, template, null);
    }

    /**
     * Re-tunes the template's movement profile for the script's {@code style} and
     * {@code profile} block and for the scaling's aggression and speed. A fight that
     * tunes nothing returns null and keeps the template's own profile.
     */
    static @Nullable NpcCombatProfile compileProfile(NpcFightSpec spec, ShinobiNpcTemplate template,
            @Nullable StoryScalingPolicy.Result scaling) {
        double aggression = scaling == null ? 1.0 : scaling.aggressionScale;
        boolean aggressive = Math.abs(aggression - 1.0) > 1.0E-6;
        double speedScale = StoryScalingPolicy.speedScale(scaling);
        boolean quick = Math.abs(speedScale - 1.0) > 1.0E-6;
        // The comparison allows 1e-6 of slack, so a scaling that is 1.0 up to rounding counts as
        // "tunes nothing" and returns null.
        if (spec.profile == null && spec.style == null && !aggressive && !quick) return null;
        NpcCombatProfile base = template.getCombatProfile();
        NpcCombatProfile.Style style = spec.style != null ? spec.style : base.getStyle();
        NpcFightSpec.ProfileSpec authored = spec.profile;
        // An authored profile replaces the template's values wholesale. Only speed is still
        // multiplied by the scaling's speed scale.
        double speed = (authored != null ? authored.speed : base.getMovementSpeed()) * speedScale;
        double minRange = authored != null ? authored.range[0] : base.getPreferredMinRange();
        double maxRange = authored != null ? authored.range[1] : base.getPreferredMaxRange();
        double retreat = authored != null ? authored.retreatInside : base.getRetreatInsideRange();
        int[] melee = authored != null ? authored.meleeWindow
                : new int[]{base.getMeleeWindowMinTicks(), base.getMeleeWindowMaxTicks()};
        int[] ranged = authored != null ? authored.rangedWindow
                : new int[]{base.getRangedWindowMinTicks(), base.getRangedWindowMaxTicks()};
        int[] hop = authored != null ? authored.hopCooldown
                : new int[]{base.getHopCooldownMinTicks(), base.getHopCooldownMaxTicks()};
        double signature = authored != null ? authored.signatureWeight : base.getSignatureMoveWeightMultiplier();
        // For example, a melee window of 10–20 ticks becomes 14–28 ticks.
        if (style == NpcCombatProfile.Style.BRAWLER) {
            // A brawler gets a wider melee window.
            melee = new int[]{(int) Math.round(melee[0] * 1.4), (int) Math.round(melee[1] * 1.4)};
        } else if (style == NpcCombatProfile.Style.KITER) {
            // With a minimum range of 8, a kiter retreats inside at least 6.
            retreat = Math.max(retreat, minRange * 0.75);
        }
        if (aggressive) {
            // Aggression scales the ranged and hop windows; melee stays as authored.
            ranged = StoryTeamScaling.scaleWindow(ranged, aggression);
            hop = StoryTeamScaling.scaleWindow(hop, aggression);
        }

        // The retreat distance is capped at the minimum range, which is floored at 0, so it never
        // exceeds the preferred minimum.
        NpcCombatProfile.Builder builder = NpcCombatProfile.builder(style, speed)
                .preferredRange(minRange, maxRange)
                .retreatInside(Math.min(retreat, Math.max(0.0, minRange)))
                .meleeWindow(melee[0], melee[1])
                .rangedWindow(ranged[0], ranged[1])
                .hopCooldown(hop[0], hop[1])
                .signatureMoveWeightMultiplier(signature);
        // Dust and aerial traits always come from the template, whatever the script authors.
        if (base.isDustSpecialist()) builder.dustSpecialist();
        if (base.hasAerialProfile()) builder.aerialProfile(base.getAerialProfile());
        return builder.build();
    }

    // ------------------------------------------------------------------
    // Runtime access
    // ------------------------------------------------------------------

    /** The encounter this NPC belongs to, or null when it is not part of one. */
    @Nullable
    static Encounter encounter(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc == null ? null : MEMBERS.get(npc);
    }

    /** Whether this NPC belongs to a fight encounter. */
    public static boolean isAttached(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return encounter(npc) != null;
    }

    @Nullable
    public static NpcFightRuntime.Encounter encounterOf(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return encounter(npc);
    }

    /** Whether this NPC is the fight's boss or one of its adds. */
    public static boolean isHostileMember(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Role role = npc == null ? null : role(npc);
        return role == Role.BOSS || role == Role.ADD;
    }

    /** Adds the fight's living boss and adds to {@code out}. */
    public static void hostileMembers(Encounter encounter, List<ShinobiNpcEntity.CustomEntity> out) {
        for (Map.Entry<ShinobiNpcEntity.CustomEntity, Encounter> entry : MEMBERS.entrySet()) {
            if (entry.getValue() != encounter || !entry.getKey().func_70089_S() || entry.getKey().field_70128_L) continue;
            Role role = encounter.members.get(entry.getKey().func_110124_au());
            if (role == Role.BOSS || role == Role.ADD) out.add(entry.getKey());
        }
    }

    /**
     * Hands a managed fight to the successor its manager names. A manager that
     * throws or names no one leaves the fight to be ended.
     *
     * @return whether the fight survived the loss of its owner.
     */
    static boolean handOver(Encounter encounter) {
        if (encounter.manager == null || encounter.isFinished()) return false;
        UUID next;
        try {
            next = encounter.manager.successor(encounter);
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error("Fight manager failed to pick a successor", failure);
            return false;
        }
        if (next == null || next.equals(encounter.owner)) return false;
        // The new owner is no longer a team seat.
        encounter.team.remove(next);
        encounter.owner = next;
        encounter.ownerFloorUntil = -1L;
        encounter.outsideSince = -1L;
        // Privacy follows the new owner.
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            NpcEncounterPrivacy.makePrivate(member, next, encounter.team);
        }
        ServerPlayerEntity lead = encounter.world.func_73046_m().func_184103_al().func_177451_a(next);
        if (encounter.boss != null && encounter.boss.func_70089_S() && lead != null) {
            encounter.boss.func_70624_b(lead);
        }
        return true;
    }


    /** Whether this NPC still has a fight running. */
    public static boolean isFightLive(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter != null && !encounter.isFinished();
    }

    /** Whether the fight this entity belongs to has already ended. */
    public static boolean isFightOver(@Nullable Entity entity) {
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
        Encounter encounter = encounter((ShinobiNpcEntity.CustomEntity) entity);
        return encounter != null && encounter.isFinished();
    }

    /** The role this NPC plays, or null when it is not part of a fight. */
    @Nullable
    static Role role(ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? null : encounter.members.get(npc.func_110124_au());
    }

    /** The compiled phase list, but only for the boss; null otherwise. */
    @Nullable
    public static List<NpcCombatPhase> phases(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null || role(npc) != Role.BOSS ? null : encounter.phases;
    }

    /** The compiled phase matching the boss's current phase number, clamped. */
    @Nullable
    public static NpcCombatPhase scriptedPhase(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        List<NpcCombatPhase> phases = phases(npc);
        if (phases == null) return null;
        // The phase number is clamped to 1..size: 0 maps to the first phase, and 5 of 3 maps to
        // the third.
        int number = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, phases.size());
        return phases.get(number - 1);
    }

    /**
     * The compiled movement profile, adjusted by {@link TemariRangeReading}, but only
     * for the boss; null otherwise.
     */
    @Nullable
    public static NpcCombatProfile profile(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter != null && role(npc) == Role.BOSS
                ? TemariRangeReading.adjust(npc, encounter.profile) : null;
    }

    /**
     * The fight style's weight for one move: controllers favour control moves,
     * artillery favours area moves, attrition favours anything but plain offensive
     * moves, and brawlers favour melee.
     */
    public static double styleWeight(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable NpcJutsuDefinition definition) {
        Encounter encounter = encounter(npc);
        if (encounter == null || definition == null) return 1.0;
        NpcCombatProfile profile = encounter.profile;
        NpcCombatProfile.Style style = encounter.spec.style != null
                ? encounter.spec.style : profile == null ? null : profile.getStyle();
        if (style == null) return 1.0;
        switch (style) {
            case CONTROLLER:
                return definition.requiresControlPacing() ? 1.5 : 1.0;
            case ARTILLERY:
                return definition.isAreaEffect() ? 1.5 : 1.0;
            case ATTRITION:
                // Attrition leaves plain offensive moves at 1.0 and gives every other move,
                // control moves included, 1.3.
                return definition.isOffensiveAction()
                        && !definition.requiresControlPacing() ? 1.0 : 1.3;
            case BRAWLER:
                return "melee".equals(definition.getId()) ? 1.4 : 1.0;
            default:
                return 1.0;
        }
    }

    /** The style weight times the team weight; 1 outside a fight. */
    public static double weight(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable NpcJutsuDefinition definition) {
        Encounter encounter = encounter(npc);
        if (encounter == null || definition == null) return 1.0;
        return styleWeight(npc, definition) * StoryTeamScaling.teamWeight(encounter, definition);
    }

    /** A script's free-form parameter for one move. */
    public static double moveParam(@Nullable ShinobiNpcEntity.CustomEntity npc, String move, String key, double fallback) {
        Encounter encounter = encounter(npc);
        return encounter == null ? fallback : encounter.spec.moveParam(move, key, fallback);
    }

    /** Whether a script asked for this marker on this move. */
    public static boolean moveFlag(@Nullable ShinobiNpcEntity.CustomEntity npc, String move, String key) {
        // An absent parameter falls back to 0, so a flag is set only by a value above 0.5.
        return moveParam(npc, move, key, 0) > 0.5;
    }

    /** The encounter's fixed arena centre, or null when none is attached. */
    @Nullable
    public static Vector3d arenaCenter(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? null : encounter.anchor;
    }

    /** The arena radius, or 0 when none is attached. */
    public static double arenaRadius(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? 0 : encounter.spec.arenaRadius;
    }

    /** The encounter's owning player, resolved online, or null. */
    @Nullable
    public static ServerPlayerEntity storyOwner(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? null
                : encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
    }

    /**
     * The health floor this NPC must not be damaged below, or 0 for none. Applies only
     * to a boss whose win is health-gated, and only while the fight runs.
     */
    public static double reduceToFloor(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        if (encounter == null || role(npc) != Role.BOSS || encounter.isFinished()
                || (encounter.spec.win.type != NpcFightSpec.WinType.REDUCE_TO
                        && encounter.spec.win.type != NpcFightSpec.WinType.CLONES)) return 0;
        // Clone fights share the health floor with reduce-to fights.
        return encounter.spec.win.hp;
    }

    /**
     * The phase number to persist: unchanged outside a fight boss, else clamped to
     * the template's phase count.
     */
    public static int persistablePhase(ShinobiNpcEntity.CustomEntity npc, int current) {
        if (phases(npc) == null) return current;
        ShinobiNpcTemplate template = npc.getTemplate();
        // The clamp uses the template's phase count, not the compiled list. A template that is
        // gone clamps to 1.
        int max = template == null ? 1 : template.getCombatPhases().size();
        return MathHelper.func_76125_a(current, 1, max);
    }

    /**
     * Whether this NPC is a story fight actor with no live encounter and no director
     * owning it.
     */
    public static boolean isOrphan(ShinobiNpcEntity.CustomEntity npc) {
        // Only the "story_fight" encounter type can be an orphan. Director-owned NPCs carry a
        // "director" encounter key and are excluded here.
        return "story_fight".equals(npc.getEncounterType())
                && encounter(npc) == null
                && !DIRECTOR_ONLY.containsKey(npc);
    }

    // ------------------------------------------------------------------
    // Role bookkeeping
    // ------------------------------------------------------------------

    static void register(Encounter encounter, ShinobiNpcEntity.CustomEntity npc, Role role) {
        ENCOUNTERS.put(encounter.id, encounter);
        // Registering twice only refreshes the role, because members, casters and MEMBERS are all
        // keyed maps or sets.
        encounter.members.put(npc.func_110124_au(), role);
        // Every registered member becomes a caster, so controls it applied are still released
        // after it leaves members.
        encounter.casters.add(npc.func_110124_au());
        MEMBERS.put(npc, encounter);
        npc.getPersistentData().func_74778_a(ENCOUNTER_KEY, encounter.id.toString());
        npc.getPersistentData().func_74778_a(ROLE_KEY, role.name());
        // Outfits are applied after the persistent keys are written.
        NpcCharacterOutfits.apply(npc);
    }

    static void unregister(ShinobiNpcEntity.CustomEntity npc) {
        // Only the MEMBERS entry and the role are dropped. The caster id and the encounter itself
        // stay.
        Encounter encounter = MEMBERS.remove(npc);
        if (encounter != null) encounter.members.remove(npc.func_110124_au());
    }

    static Collection<Encounter> encounters() {
        // Returns a snapshot copy, so callers can finish or remove encounters while they iterate.
        return Collections.unmodifiableCollection(new ArrayList<>(ENCOUNTERS.values()));
    }

    /** The unfinished fight {@code owner} currently owns, or null. */
    @Nullable
    static Encounter ownedBy(UUID owner) {
        // Fights are searched in spawn order, and the first unfinished one owned by this player
        // wins.
        for (Encounter encounter : ENCOUNTERS.values()) {
            if (encounter.isFinished()) continue;
            if (encounter.owner.equals(owner)) return encounter;
        }
        return null;
    }

    /** The unfinished fight {@code helper} is on the team of, without owning it, or null. */
    @Nullable
    static Encounter helpedBy(UUID helper) {
        for (Encounter encounter : ENCOUNTERS.values()) {
            if (encounter.isFinished() || encounter.owner.equals(helper)) continue;
            if (encounter.team.contains(helper)) return encounter;
        }
        return null;
    }

    /** Whether a helper is in the owner's world and within 64 blocks of the owner. */
    static boolean inFightArea(Encounter encounter, ServerPlayerEntity helper) {
        ServerPlayerEntity lead = encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        // Distances are compared squared: 64 blocks is 4096.
        double radius = 64.0D;
        return lead != null && lead.field_70170_p == helper.field_70170_p
                && helper.func_70068_e(lead) <= radius * radius;
    }

    /** Knocks a helper out of the fight and tells the other allowed players. */
    static void knockOutHelper(Encounter encounter, ServerPlayerEntity helper) {
        // A helper who is already knocked out returns here, so nobody gets the messages twice.
        if (!encounter.knockedOut.add(helper.func_110124_au())) return;
        ServerPlayerEntity lead = encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        if (lead != null) dropKnockedOutTargets(encounter, lead);
        helper.func_146105_b(new StringTextComponent("Knocked out: you're back in when the fight ends")
                .func_240699_a_(TextFormatting.RED), false);
        StringTextComponent line = new StringTextComponent(
                helper.func_200200_C_().getString() + " is knocked out");
        line.func_240699_a_(TextFormatting.YELLOW);
        // Every allowed player in the fight's world is told, including the owner, but not the
        // helper.
        for (ServerPlayerEntity player : encounter.world.func_217490_a(
                viewer -> encounter.allows(viewer.func_110124_au()) && viewer != helper)) {
            player.func_146105_b(line, false);
        }
    }

    /**
     * Repoints every fight actor whose target is a knocked-out helper at the nearest
     * fight player. Candidates are gathered lazily.
     */
    static void dropKnockedOutTargets(Encounter encounter, ServerPlayerEntity owner) {
        List<ServerPlayerEntity> players = null;
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            LivingEntity target = member.func_70638_az();
            if (!(target instanceof ServerPlayerEntity)
                    || !encounter.isKnockedOut(target.func_110124_au())) continue;
            // The player list is built only for the first member that needs a new target, and is
            // reused for the rest.
            if (players == null) players = NpcFightAdds.fightPlayers(encounter, owner);
            member.func_70624_b(NpcFightAdds.nearest(member, players));
        }
    }

    /** Heals every knocked-out helper to full and clears the knockouts. */
    static void reviveKnockedOut(Encounter encounter) {
        // Helpers who are offline or dead are not healed, but they are still cleared below.
        for (UUID id : encounter.knockedOut) {
            ServerPlayerEntity helper = encounter.world.func_73046_m().func_184103_al().func_177451_a(id);
            if (helper == null || !helper.func_70089_S()) continue;
            helper.func_70606_j(helper.func_110138_aP());
            helper.func_146105_b(new StringTextComponent("Back on your feet")
                    .func_240699_a_(TextFormatting.GREEN), true);
        }
        encounter.knockedOut.clear();
    }

    /** Clears a logging-out helper's knockout and heals them to full. */
    static void onHelperLogout(ServerPlayerEntity helper) {
        Encounter encounter = helpedBy(helper.func_110124_au());
        // Only a helper who is currently knocked out is healed on logout.
        if (encounter == null || !encounter.knockedOut.remove(helper.func_110124_au())) return;
        if (helper.func_70089_S()) helper.func_70606_j(helper.func_110138_aP());
    }

    /** The fight's members that are alive and not removed. */
    static List<ShinobiNpcEntity.CustomEntity> liveMembers(Encounter encounter) {
        List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>();
        for (Map.Entry<ShinobiNpcEntity.CustomEntity, Encounter> entry : MEMBERS.entrySet()) {
            if (entry.getValue() != encounter || !entry.getKey().func_70089_S() || entry.getKey().field_70128_L) continue;
            result.add(entry.getKey());
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Reactions
    // ------------------------------------------------------------------

    private static void onPhaseEntered(ShinobiNpcEntity.CustomEntity npc, int previous, NpcCombatPhase phase) {
        Encounter encounter = encounter(npc);
        if (encounter == null || role(npc) != Role.BOSS) return;
        // Team scaling is relocked on every phase entry, including fights that use the template's
        // phases.
        StoryTeamScaling.relock(encounter, npc);
        if (encounter.spec.phases.isEmpty()) return;
        int index = phase.getPhaseNumber() - 1;
        // Template phases without a matching script phase have no events or barks to run.
        if (index < 0 || index >= encounter.spec.phases.size()) return;
        NpcFightSpec.PhaseSpec spec = encounter.spec.phases.get(index);
        // The phase's own bark is only fired automatically when its events do not
        // already fire it.
        String autoBark = "phase." + spec.id;
        // If onEnter already barks "phase.<id>", the automatic bark is skipped, so the line is not
        // said twice.
        boolean explicit = false;
        for (NpcFightSpec.EventSpec event : spec.onEnter) {
            if (event.type == NpcFightSpec.EventType.BARK && autoBark.equals(event.key))
                explicit = true;
        }
        if (!explicit && encounter.spec.barks.containsKey(autoBark)) {
            NpcBarkService.bark(encounter, autoBark, true);
        }
        runEvents(encounter, npc, spec.onEnter);
    }

    static void runEvents(Encounter encounter, ShinobiNpcEntity.CustomEntity npc,
            List<NpcFightSpec.EventSpec> events) {
        for (NpcFightSpec.EventSpec event : events) {
            // Checked before each event, so an END event, or a cast that ends the fight, stops the
            // events after it.
            if (encounter.isFinished()) return;
            switch (event.type) {
                case BARK:
                    NpcBarkService.bark(encounter, event.key, true);
                    break;
                case CAST:
                    castNow(encounter, npc, event.move);
                    break;
                case SUMMON:
                    summon(encounter, encounter.spec.adds.get(event.add), event.count);
                    break;
                case INVULNERABLE:
                    NpcPhaseDirector.grantInvulnerability(npc, event.ticks);
                    break;
                case HEAL:
                    // Raises health to a fraction of max and never lowers it. With max 200 and to
                    // 0.5, health 60 becomes 100, while health 150 stays at 150.
                    npc.func_70606_j(Math.max(npc.func_110143_aJ(), (float) (npc.func_110138_aP() * event.to)));
                    break;
                case SET_FLAG:
                    encounter.flags.add(event.flag);
                    break;
                case END:
                    finish(encounter, event.outcome, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Casts a move from a script event at the NPC's target, or at the owner when it
     * has none, if the move is registered, allowed and castable.
     */
    private static void castNow(Encounter encounter, ShinobiNpcEntity.CustomEntity npc, @Nullable String move) {
        NpcJutsuDefinition definition = move == null ? null : NpcJutsuRegistry.find(move);
        if (definition == null) return;
        if (!NpcFightMovePolicy.isAllowed(move)) return;
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        // Falls back to the owner only when the NPC has no target. With the owner offline as well,
        // nothing is cast.
        LivingEntity target = npc.func_70638_az() != null ? npc.func_70638_az() : owner;
        if (target == null || !definition.canCast(encounter.world, npc, target)) return;
        definition.cast(encounter.world, npc, target);
    }

    /** Spawns an add spec's members for the given number of waves. */
    static void summon(Encounter encounter, @Nullable NpcFightSpec.AddSpec add, int waves) {
        // summon() does nothing until spawn() has set the boss, because hostile placement and
        // witness rings are built around it.
        if (add == null || encounter.boss == null) return;
        if (!encounter.spec.spawnsIn(add, encounter.mode)) return;
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(add.template);
        if (template == null) return;
        boolean ally = add.role == NpcFightSpec.AddRole.ALLY;
        // Members are capped: three allies, six adds and protected charges.
        int alive = 0;
        // Allies are counted against allies, and adds against adds plus protected charges, so the
        // two caps are separate.
        for (Role role : encounter.members.values()) {
            if (ally ? role == Role.ALLY
                    : role == Role.ADD || role == Role.PROTECTED) alive++;
        }
        // Protected charges are always 1 and allies use their authored count. Hostile adds are
        // scaled by the team scaling, with waves floored at 1.
        int wanted = add.role == NpcFightSpec.AddRole.PROTECTED ? 1
                : ally ? add.count
                : encounter.scaling.addCount(add.count * Math.max(1, waves));
        // The count can come out zero or negative when the cap is already full, and then nothing
        // spawns.
        int count = Math.min(wanted, (ally ? 3 : 6) - alive);
        ServerWorld world = encounter.world;
        ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        // Built at most once per call, and only when needed.
        StoryWalkMap reach = null;

        for (int index = 0; index < count; index++) {
            ShinobiNpcEntity.CustomEntity npc;
            try {
                npc = ShinobiNpcEntity.createForTemplate(world, template.getId());
            } catch (RuntimeException invalid) {
                IceeramenMod.LOGGER.warn("Story fight add {} failed: {}", add.template, invalid.getMessage());
                return;
            }
            // Level is the fight's level plus the add's offset, clamped to 1..100. Level 98 with
            // an offset of +5 becomes 100.
            int level = MathHelper.func_76125_a(encounter.scaling.level + add.levelOffset, 1, 100);
            npc.configure(template, level, owner, "story_fight");
            if (add.scale != 1.0) npc.setActorScale((float) add.scale);
            if (add.skin != null) npc.setSkinPath(SKIN_ROOT + add.skin);
            if (add.name != null) npc.func_200203_b(new StringTextComponent(add.name));
            if (add.yields) NpcFightSparYield.markYielding(npc);
            if (add.weapon != null) equipWeapon(npc, add.weapon);
            npc.getPersistentData().func_74778_a(ADD_ID_KEY, add.id);
            NpcEncounterPrivacy.makePrivate(npc, encounter.owner, encounter.allowlist);
            Role role = add.role == NpcFightSpec.AddRole.PROTECTED ? Role.PROTECTED
                    : ally ? Role.ALLY : Role.ADD;
            register(encounter, npc, role);
            if (ally) NpcAllyController.registerAlly(npc, add);
            // Members are spread on a ring rather than piled on one spot.
            double angle = 2.0 * Math.PI * index / Math.max(1, count);
            // Witness fights spread every member around the boss and skip the placements that use
            // the owner.
            boolean witness = encounter.spec.win.type == NpcFightSpec.WinType.WITNESS;
            Entity origin = ally && owner != null && !witness ? owner : encounter.boss;
            // With four members the ring angles are 0°, 90°, 180° and 270°, at 2.5 blocks for
            // allies and 3 blocks for others.
            double ring = ally ? 2.5 : 3.0;
            BlockPos near = new BlockPos(origin.func_226277_ct_() + Math.cos(angle) * ring,
                    origin.func_226278_cu_(), origin.func_226281_cx_() + Math.sin(angle) * ring);
            // A hostile add is placed between the owner and the boss.
            boolean hostileAdd = role == Role.ADD && owner != null && !witness;
            if (hostileAdd) {
                near = NpcFightAdds.centerPos(owner.func_226277_ct_(), owner.func_226281_cx_(),
                        encounter.boss.func_226277_ct_(), encounter.boss.func_226281_cx_(),
                        owner.func_226278_cu_(), index, count);
                NpcFightAdds.raiseFollowRange(encounter, npc);
            }
            // Speed scaling is applied only to hostile adds, not to allies or charges.
            if (role == Role.ADD) NpcFightAdds.applySpeedScale(encounter, npc, template);
            ShinobiNpcEntity.CustomEntity placing = npc;
            // The walk map is built lazily, at most once per call, and never for witness fights or
            // while the owner is offline.
            if (owner != null && reach == null && !witness) {
                reach = StoryWalkMap.build(world, owner.func_233580_cy_(), 56, 40000);
            }
            StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                    .radius(0, 6).withReach(reach);
            // In a witness fight, whether members search indoors depends on the block above the
            // boss.
            if (witness) {
                search.indoors = !world.func_226660_f_(
                        encounter.boss.func_233580_cy_().func_177984_a());
            } else if (owner != null && !ally) {
                search.avoid = owner.func_213303_ch();
                search.avoidRadius = 3.0;
            }
            // A hostile add may walk at most 16 blocks from its planned spot to the one it is
            // placed on.
            if (hostileAdd) search.maxWalk = 16.0;
            ServerPlayerEntity fighter = owner;
            // A hostile add must stand somewhere it can walk to the owner from.
            boolean mustReach = owner != null && reach != null && !ally
                    && role != Role.PROTECTED && !witness;
            // A spot has to pass spawn safety and the world's collision check, and for hostile
            // adds it must also let the add reach the owner within 2.5 blocks.
            Predicate<BlockPos> stand = spot -> ShinobiNpcSpawnSafety.placeForMissionSpawn(world, placing, spot)
                    && world.func_226669_j_(placing)
                    && (!mustReach
                            || StoryActorPlacement.mobCanReach(placing, fighter, 2.5));
            BlockPos placed = StoryActorPlacement.find(world, near, search, npc.func_70681_au(), stand);
            // Only hostile adds get a second search around the owner.
            if (placed == null && hostileAdd) {
                // Fall back to a ring around the owner.
                placed = StoryActorPlacement.find(world, owner.func_233580_cy_(),
                        NpcFightAdds.ownerRing(search), npc.func_70681_au(), stand);
            }
            if (placed == null) {
                StoryActorPlacement.report("story fight add " + add.template + " found no spot that can "
                        + "reach the owner near " + near.func_177958_n() + " " + near.func_177956_o() + " "
                        + near.func_177952_p());
                // An unplaceable member is unregistered and skipped. It is not retried, so the
                // wave comes out smaller.
                unregister(npc);
                continue;
            }
            if (role == Role.PROTECTED) {
                npc.func_94061_f(true);
            } else if (ally && add.watching) {
                // A watching ally stands still and is seated after spawning.
                npc.func_94061_f(true);
            } else if (ally) {
                npc.func_70624_b(encounter.boss);
            } else if (owner != null) {
                npc.func_70624_b(owner);
            }
            // The world can refuse the entity, and then it is unregistered without being retried.
            if (!world.func_217376_c(npc)) {
                unregister(npc);
            } else if (ally && add.watching) {
                StoryWatcherSeat.seat(npc);
            }
        }
    }

    // ------------------------------------------------------------------
    // Outcomes
    // ------------------------------------------------------------------

    static void finish(Encounter encounter, NpcFightSpec.Outcome outcome, @Nullable String reason) {
        // A fight is decided once. Later calls, including ones from hooks set off by removals
        // below, return here.
        if (encounter.isFinished()) return;
        // Unmanaged fights have their outcome checked against actual participation.
        StoryParticipation.Verdict verdict = encounter.manager != null ? null
                : StoryParticipation.verify(encounter, outcome, reason);
        // For a fight with no manager, participation can overrule both the outcome and its reason.
        if (verdict != null) {
            outcome = verdict.outcome;
            reason = verdict.reason;
        }
        // The outcome is set before barks, removals and listeners run, so anything they trigger
        // already sees the fight as finished.
        encounter.outcome = outcome;
        ShinobiNpcEntity.CustomEntity boss = encounter.boss;
        // On a win or exit a living boss stays until its despawn tick; otherwise
        // every member is removed at once.
        boolean bossLeaves = boss != null && boss.func_70089_S() && !boss.field_70128_L
                && (outcome == NpcFightSpec.Outcome.EXIT || outcome == NpcFightSpec.Outcome.WIN);
        if (bossLeaves) {
            // A win only uses "defeat". An exit prefers the win's own exitBark and then "exit".
            // Either can end up null, and then there is no bark.
            String leaveBark = outcome == NpcFightSpec.Outcome.WIN
                    ? encounter.spec.barks.containsKey("defeat") ? "defeat" : null
                    : encounter.spec.win.exitBark != null ? encounter.spec.win.exitBark
                    : encounter.spec.barks.containsKey("exit") ? "exit" : null;
            if (leaveBark != null) NpcBarkService.bark(encounter, leaveBark, true);
            // The leaving boss gets 60 ticks of invulnerability and stays until exitDespawnTick.
            // tick() then removes it.
            NpcPhaseDirector.grantInvulnerability(boss, 60);
            boss.func_70624_b(null);
            boss.func_70661_as().func_75499_g();
            // With exitDespawnTicks of 0, the boss is removed on the next tick() that sees this
            // fight.
            encounter.exitDespawnTick = encounter.world.func_82737_E()
                    + encounter.spec.win.exitDespawnTicks;
        } else if (outcome == NpcFightSpec.Outcome.WIN && encounter.spec.barks.containsKey("defeat")) {
            NpcBarkService.bark(encounter, "defeat", true);
        } else if ((outcome == NpcFightSpec.Outcome.LOSS || outcome == NpcFightSpec.Outcome.LOSS_SCRIPTED)
                && encounter.spec.barks.containsKey("victory")) {
            NpcBarkService.bark(encounter, "victory", true);
        }

        // Members are cancelled before they are removed, and a leaving boss keeps its boss bar
        // until it despawns.
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            NpcActionDirector.cancel(member);
            if (member == boss && bossLeaves) continue;
            NpcEncounterBossBars.close(member);
            if (member == boss && outcome == NpcFightSpec.Outcome.WIN) continue;
            // Every removed member shows the substitution burst to its boss-bar viewers before it
            // goes.
            substitutionExit(member);
            member.func_70106_y();
        }
        // Genjutsu and restraints end with their source.
        releaseControls(encounter);

        // Knocked-out helpers are revived whatever the outcome.
        reviveKnockedOut(encounter);
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        if (owner != null) {
            StringTextComponent line = new StringTextComponent(
                    "Story fight: " + encounter.displayName() + " - " + outcomeLabel(outcome)
                            + (reason == null ? "" : " (" + reason + ")"));
            // An exit counts as a success here, matching its "won (they withdrew)" label.
            line.func_240699_a_(outcome == NpcFightSpec.Outcome.WIN || outcome == NpcFightSpec.Outcome.EXIT
                    ? TextFormatting.GREEN : TextFormatting.RED);
            owner.func_146105_b(line, false);
        }
        // A failing outcome listener is logged and skipped, so the later listeners still hear the
        // outcome.
        for (OutcomeListener listener : LISTENERS) {
            try {
                listener.onOutcome(encounter, outcome);
            } catch (RuntimeException failure) {
                IceeramenMod.LOGGER.error("Story fight outcome listener failed", failure);
            }
        }
    }

    /** Equips a fight weapon by registry name; unknown ids are logged and ignored. */
    static void equipWeapon(ShinobiNpcEntity.CustomEntity npc, String itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        // An unknown id comes back from the registry as air, so null and air are both treated as
        // unregistered.
        if (item == null || item == Items.field_190931_a) {
            IceeramenMod.LOGGER.warn("Story fight weapon {} is not a registered item", itemId);
            return;
        }
        npc.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(item));
        npc.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
    }

    /** Shows the substitution burst and plays its sound to the NPC's boss-bar viewers. */
    private static void substitutionExit(ShinobiNpcEntity.CustomEntity npc) {
        if (!(npc.field_70170_p instanceof ServerWorld)) return;
        Vector3d center = npc.func_213303_ch();
        // When the sound is not registered, viewers still see the burst but hear nothing.
        SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
        // Only players watching this NPC's boss bar receive the burst and the sound.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuVisualBurstNetwork.sendTo(viewer, 14, center,
                    new Vector3d(0.0D, 1.0D, 0.0D),
                    1.0F, 0, npc.func_70681_au().nextInt());
            // Volume 0.75 and pitch 1.0, at the NPC's position.
            if (sound != null) {
                viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
                        SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                        0.75F, 1.0F));
            }
        }
    }

    /** The sound played when an actor leaves by substitution. */
    private static final ResourceLocation SUBSTITUTION_SOUND =
            new ResourceLocation("iceeramen", "substitution");

    // ------------------------------------------------------------------
    // Barks and ticking
    // ------------------------------------------------------------------

    /** Fires a named bark for one NPC's encounter; no-op outside a fight. */
    public static void bark(@Nullable ShinobiNpcEntity.CustomEntity npc, String key) {
        Encounter encounter = encounter(npc);
        if (encounter == null || !encounter.spec.barks.containsKey(key)) return;
        NpcBarkService.bark(encounter, key, true);
    }

    static String outcomeLabel(NpcFightSpec.Outcome outcome) {
        switch (outcome) {
            case WIN:
                return "won";
            case EXIT:
                return "won (they withdrew)";
            case LOSS:
                return "lost";
            case LOSS_SCRIPTED:
                return "the story continues";
            default:
                return "aborted";
        }
    }
    /**
     * Per-server-tick bookkeeping: despawning withdrawn bosses, dropping finished
     * encounters and ticking live ones.
     */
    static void tick() {
        if (ENCOUNTERS.isEmpty()) return;
        List<UUID> done = new ArrayList<>();
        // Iterates a snapshot, so finishing, registering or handing over fights during the pass
        // cannot disturb the loop.
        for (Encounter encounter : new ArrayList<>(ENCOUNTERS.values())) {
            long gameTime = encounter.world.func_82737_E();
            if (encounter.isFinished()) {
                ShinobiNpcEntity.CustomEntity boss = encounter.boss;
                // A withdrawing boss lingers until its despawn tick. Until then the fight stays
                // listed, so bossWithdrawingNear can find it.
                if (encounter.exitDespawnTick >= 0L && gameTime >= encounter.exitDespawnTick
                        && boss != null) {
                    NpcEncounterBossBars.close(boss);
                    substitutionExit(boss);
                    boss.func_70106_y();
                    // Cleared here so the check just below queues the fight for removal on this
                    // same tick.
                    encounter.exitDespawnTick = -1L;
                    // The boss's controls are released again here, because it kept casting while
                    // it withdrew.
                    releaseControls(encounter);
                }
                // Fights that end without a withdrawing boss are dropped on the first tick after
                // they finish.
                if (encounter.exitDespawnTick < 0L) done.add(encounter.id);
                continue;
            }
            tickEncounter(encounter, gameTime);
        }
        for (UUID id : done) {
            Encounter removed = ENCOUNTERS.remove(id);
            if (removed != null) {
                // Every member is unmapped here, dead or removed ones included, because the
                // encounter value holds its boss strongly and the weak map would never drop it.
                MEMBERS.values().removeIf(value -> value == removed);
            }
        }
    }

    private static void tickEncounter(Encounter encounter, long gameTime) {
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
        long elapsed = gameTime - encounter.startTick;
        // The owner being offline or in another world always triggers a handover or an abort. A
        // dead owner triggers one only in a managed fight.
        if (owner == null || owner.field_70170_p != encounter.world
                || (encounter.manager != null && !owner.func_70089_S())) {
            // A managed fight is handed over; anything else is aborted.
            if (!handOver(encounter)) {
                finish(encounter, NpcFightSpec.Outcome.ABORT, "owner left");
            }
            return;
        }
        ShinobiNpcEntity.CustomEntity boss = encounter.boss;
        // Being removed while still above 0 health means the boss was unloaded, not killed. Deaths
        // are handled by onMemberDeath.
        if (boss == null || (boss.field_70128_L && boss.func_110143_aJ() > 0F)) {
            finish(encounter, NpcFightSpec.Outcome.ABORT, "actor unloaded");
            return;
        }
        NpcFightSpec spec = encounter.spec;

        NpcAllyController.tick(encounter, owner, gameTime);
        StoryTeamScaling.tick(encounter, owner, gameTime);
        NpcFightAdds.tick(encounter, owner, gameTime);
        // Retargeting runs every tick while anyone is knocked out, so members that pick a
        // knocked-out helper again are moved off.
        if (!encounter.knockedOut.isEmpty()) dropKnockedOutTargets(encounter, owner);

        // Fail specs are checked in authored order, and the first one that fires ends the fight.
        for (NpcFightSpec.FailSpec fail : spec.fails) {
            // Managed fights ignore timeouts and leaving the arena, because their owner can
            // change.
            if (encounter.manager != null
                    && (fail.type == NpcFightSpec.FailType.TIMEOUT
                            || fail.type == NpcFightSpec.FailType.LEFT_ARENA)) continue;
            if (fail.type == NpcFightSpec.FailType.ALLIES_DOWN
                    && NpcAllyController.allAlliesDown(encounter)) {
                finish(encounter, NpcFightSpec.Outcome.LOSS, "your allies fell");
                return;
            }
            if (fail.type == NpcFightSpec.FailType.TIMEOUT && elapsed >= fail.ticks) {
                finish(encounter, NpcFightSpec.Outcome.LOSS, "out of time");
                return;
            }
            if (fail.type == NpcFightSpec.FailType.LEFT_ARENA) {
                // Distances are compared squared against the radius.
                if (owner.func_213303_ch().func_72436_e(encounter.anchor) <= spec.arenaRadius * spec.arenaRadius) {
                    encounter.outsideSince = -1L;
                    continue;
                }
                // Being knocked out of the arena by a recent hit does not count.
                if (knockedOut(gameTime, encounter.lastMemberHitTick)) {
                    // A member hit in the last 100 ticks excuses being outside the arena and
                    // restarts the grace period.
                    encounter.outsideSince = -1L;
                    continue;
                }
                // The first tick outside warns the owner. The loss comes once leaveGraceTicks have
                // passed since then.
                if (encounter.outsideSince < 0L) {
                    encounter.outsideSince = gameTime;
                    owner.func_146105_b(new StringTextComponent("Return to the fight!")
                            .func_240699_a_(TextFormatting.YELLOW), true);
                } else if (gameTime - encounter.outsideSince >= spec.leaveGraceTicks) {
                    finish(encounter, NpcFightSpec.Outcome.LOSS, "left the arena");
                    return;
                }
            }
        }

        // Counting wins are decided by their hooks. Here they can only fail, when their window
        // runs out, and a window of 0 means no limit.
        switch (spec.win.type) {
            case SURVIVE:
                if (elapsed >= spec.win.ticks) {
                    finish(encounter, NpcFightSpec.Outcome.WIN, "survived");
                    return;
                }
                break;
            case LAND_HITS:
                if (spec.win.window > 0 && elapsed >= spec.win.window) {
                    finish(encounter, NpcFightSpec.Outcome.LOSS,
                            encounter.landedHits + "/" + spec.win.count + " hits");
                    return;
                }
                break;
            case RELEASES:
                if (spec.win.window > 0 && elapsed >= spec.win.window) {
                    finish(encounter, NpcFightSpec.Outcome.LOSS,
                            encounter.releases + "/" + spec.win.count + " releases");
                    return;
                }
                break;
            case CLONES:
                if (spec.win.window > 0 && elapsed >= spec.win.window) {
                    finish(encounter, NpcFightSpec.Outcome.LOSS,
                            encounter.clonesDispersed + "/" + spec.win.count + " clones");
                    return;
                }
                break;
            case SUBSTITUTIONS:
                // Missing the escape window restarts the drill rather than ending the fight.
                if (encounter.escapeUntil >= 0L && gameTime > encounter.escapeUntil) {
                    // The window is cleared before the restart, so the restart always shows its
                    // message.
                    encounter.escapeUntil = -1L;
                    restartDrill(encounter, owner, "Too slow! Again from the start.");
                }
                break;
            case PROTECT:
                // Protect, defeat, defeat-all and reduce-to fights are won by holding out only
                // when a tick limit is set.
                if (spec.win.ticks > 0 && elapsed >= spec.win.ticks) {
                    finish(encounter, NpcFightSpec.Outcome.WIN, "protected");
                    return;
                }
                break;
            case WITNESS:
                // A witness fight ends as an exit when its time is up, and on that tick the
                // timeline is not advanced.
                if (elapsed >= spec.win.ticks) {
                    finish(encounter, NpcFightSpec.Outcome.EXIT, "the scene ends");
                    return;
                }
                tickWitness(encounter, elapsed, gameTime);
                break;
            case DEFEAT:
            case DEFEAT_ALL:
            case REDUCE_TO:
                if (spec.win.ticks > 0 && elapsed >= spec.win.ticks) {
                    finish(encounter, NpcFightSpec.Outcome.WIN, "held out");
                    return;
                }
                break;
            default:
                break;
        }

        // Low-health barks fire once each, checked once a second.
        if (gameTime % 20L == 0L) {
            // These are checked every 20 ticks. Each flag is set to what the bark returns, so a
            // bark that did not play is tried again a second later.
            if (!encounter.playerLowBarked && owner.func_110143_aJ() < owner.func_110138_aP() * 0.25F
                    && spec.barks.containsKey("player_low")) {
                encounter.playerLowBarked = NpcBarkService.bark(encounter, "player_low", false);
            }
            if (!encounter.selfLowBarked && boss.func_70089_S()
                    && boss.func_110143_aJ() < boss.func_110138_aP() * 0.2F
                    && spec.barks.containsKey("self_low")) {
                encounter.selfLowBarked = NpcBarkService.bark(encounter, "self_low", false);
            }
            // Steering runs once a second and is then gated again to one call in three.
            if (spec.win.type == NpcFightSpec.WinType.PROTECT && boss.func_70089_S()) {
                steerTowardProtected(encounter, boss);
            }
        }
    }

    // Witness mode: the script drives health, casts and deaths while the owner watches.

    /** A witness cast waiting to be fired. */
    static final class WitnessCast {
        /**
         * A cast queued by a keyframe for one actor, valid up to and including tick until.
         */
        final UUID actor;
        final String move;
        final long until;

        WitnessCast(UUID actor, String move, long until) {
            this.actor = actor;
            this.move = move;
            this.until = until;
        }
    }

    static boolean isWitness(@Nullable Encounter encounter) {
        return encounter != null && encounter.spec.win.type == NpcFightSpec.WinType.WITNESS;
    }

    private static void tickWitness(Encounter encounter, long elapsed, long gameTime) {
        NpcFightSpec.WinSpec win = encounter.spec.win;
        // Health follows the script: one share for the boss side, one for allies.
        double bossShare = win.health(elapsed, true);
        // Members other than allies, boss and adds get -1, and their health is left alone.
        double allyShare = win.health(elapsed, false);
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            Role role = encounter.members.get(member.func_110124_au());
            double share = role == Role.ALLY ? allyShare
                    : role == Role.BOSS || role == Role.ADD ? bossShare : -1.0;
            if (share > 0) {
                // Health is held at 1 or more, so the health script never kills anyone. Deaths
                // come only from keyframe kills.
                member.func_70606_j(Math.max(1.0F, (float) (member.func_110138_aP() * share)));
            }
            // Hostiles keep a live ally as target, else retarget the nearest one.
            if (role == Role.BOSS || role == Role.ADD) {
                // Retargeting happens only every 10 ticks, while health follows the script every
                // tick.
                if (gameTime % 10L != 0L) continue;
                LivingEntity target = member.func_70638_az();
                boolean onAlly = target != null && target.func_70089_S()
                        && encounter.members.get(target.func_110124_au()) == Role.ALLY
                        && !NpcAllyController.isDowned(target);
                if (!onAlly) member.func_70624_b(nearestAlly(encounter, member));
            }
        }

        // Each keyframe fires once, when the timeline passes it.
        for (NpcFightSpec.Keyframe frame : win.timeline) {
            // A keyframe fires when its time is in the range (witnessElapsed, elapsed]. Because
            // witnessElapsed starts at -1, a keyframe at 0 fires on the first witness tick.
            if (frame.at <= encounter.witnessElapsed || frame.at > elapsed) continue;
            if (frame.bark != null) NpcBarkService.bark(encounter, frame.bark, true);
            for (NpcFightSpec.CastCue cue : frame.casts) {
                for (ShinobiNpcEntity.CustomEntity actor : witnessActors(encounter, cue.by)) {
                    // Each named actor gets its own queued cast, which is retried for up to 40
                    // ticks.
                    encounter.witnessCasts.add(new WitnessCast(actor.func_110124_au(), cue.move,
                            gameTime + WITNESS_CAST_RETRY_TICKS));
                }
            }
            for (String kill : frame.kills) {
                for (ShinobiNpcEntity.CustomEntity actor : witnessActors(encounter, kill)) {
                    witnessFall(actor);
                }
            }
        }
        // This must be saved after the keyframes run, or the same keyframes would fire again next
        // tick.
        encounter.witnessElapsed = elapsed;
        tickWitnessCasts(encounter, gameTime);
    }

    /** Who a keyframe names: the boss by its role, anyone else by its authored add id. */
    static List<ShinobiNpcEntity.CustomEntity> witnessActors(Encounter encounter, String by) {
        List<ShinobiNpcEntity.CustomEntity> actors = new ArrayList<>();
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            Role role = encounter.members.get(member.func_110124_au());
            // "boss" matches by role. Any other name matches the ADD_ID_KEY written at summon
            // time, so several adds can share one name.
            boolean match = "boss".equals(by) ? role == Role.BOSS
                    : by.equals(member.getPersistentData().func_74779_i(ADD_ID_KEY));
            if (match) actors.add(member);
        }
        return actors;
    }

    /** Fires queued witness casts at the nearest opposing fighter, retrying until they expire. */
    private static void tickWitnessCasts(Encounter encounter, long gameTime) {
        if (encounter.witnessCasts.isEmpty()) return;
        Iterator<WitnessCast> pending = encounter.witnessCasts.iterator();
        while (pending.hasNext()) {
            WitnessCast cast = pending.next();
            Entity entity = encounter.world.func_217461_a(cast.actor);
            // An actor that is gone or dead, or a cast past its until tick, is dropped without
            // being cast.
            if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
                    || !entity.func_70089_S() || gameTime > cast.until) {
                pending.remove();
                continue;
            }
            ShinobiNpcEntity.CustomEntity actor = (ShinobiNpcEntity.CustomEntity) entity;
            NpcJutsuDefinition definition = NpcJutsuRegistry.find(cast.move);
            // Unknown or disallowed moves are dropped for good rather than retried.
            if (definition == null || !NpcFightMovePolicy.isAllowed(cast.move)) { pending.remove(); continue; }
            LivingEntity foe = witnessFoe(encounter, actor);
            // Having no foe, or being unable to cast right now, keeps the cast queued for the next
            // tick.
            if (foe == null || !definition.canCast(encounter.world, actor, foe)) continue;
            actor.func_70624_b(foe);
            // A cast that does not go off stays queued. Cooldowns are applied only after a
            // successful cast.
            if (definition.cast(encounter.world, actor, foe)) {
                actor.setJutsuCooldown(cast.move, definition.getCooldownTicks());
                actor.setCastCooldown(Math.max(actor.getCastCooldown(), definition.getRecoveryTicks()));
                pending.remove();
            }
        }
    }

    /** The actor's current opposing target, else the nearest standing actor on the other side. */
    @Nullable
    private static LivingEntity witnessFoe(Encounter encounter, ShinobiNpcEntity.CustomEntity actor) {
        Role role = encounter.members.get(actor.func_110124_au());
        boolean allySide = role == Role.ALLY;
        LivingEntity target = actor.func_70638_az();
        // The current target is kept only when it is a fight member on the other side.
        if (target != null && target.func_70089_S()) {
            Role targetRole = encounter.members.get(target.func_110124_au());
            boolean targetAllySide = targetRole == Role.ALLY;
            if (targetRole != null && targetAllySide != allySide) return target;
        }
        ShinobiNpcEntity.CustomEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            Role memberRole = encounter.members.get(member.func_110124_au());
            // Charges are never chosen as foes.
            if (memberRole == null || memberRole == Role.PROTECTED) continue;
            boolean memberAllySide = memberRole == Role.ALLY;
            // Sides are split as allies versus everyone else.
            if (memberAllySide == allySide) continue;
            // Downed allies are spared.
            if (memberRole == Role.ALLY && NpcAllyController.isDowned(member)) continue;
            // Distances are squared, which is enough for finding the nearest.
            double distance = member.func_70068_e(actor);
            if (distance < bestDistance) { bestDistance = distance; best = member; }
        }
        return best;
    }

    /** A keyframe's kill: health drops to zero and the actor dies. */
    private static void witnessFall(ShinobiNpcEntity.CustomEntity actor) {
        // Health is set to zero before the death call.
        actor.func_70606_j(0F);
        actor.func_70645_a(DamageSource.field_76377_j);
    }

    /** The standing ally closest to {@code from}, or null with none standing. */
    @Nullable
    private static ShinobiNpcEntity.CustomEntity nearestAlly(Encounter encounter,
                                                              Entity from) {
        ShinobiNpcEntity.CustomEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            if (encounter.members.get(member.func_110124_au()) != Role.ALLY
                    || NpcAllyController.isDowned(member)) continue;
            double distance = member.func_70068_e(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = member;
            }
        }
        return best;
    }

    /**
     * Re-aims the boss at a protected charge within 16 blocks, about one call in
     * three.
     */
    private static void steerTowardProtected(Encounter encounter, ShinobiNpcEntity.CustomEntity boss) {
        // Passes about one call in three.
        if (boss.func_70681_au().nextInt(3) != 0) return;
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            // The first charge within 16 blocks (256 squared) is chosen, not the nearest one.
            if (encounter.members.get(member.func_110124_au()) == Role.PROTECTED
                    && boss.func_70068_e(member) < 256.0) {
                boss.func_70624_b(member);
                return;
            }
        }
    }

    /** Death hook: a fallen member decides the fight by its role and the win type. */
    static void onMemberDeath(ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        if (encounter == null || encounter.isFinished()) return;
        Role role = encounter.members.get(npc.func_110124_au());

        NpcFightSpec.WinType win = encounter.spec.win.type;
        // A charge's death loses the fight whatever the win type.
        if (role == Role.PROTECTED) {
            finish(encounter, NpcFightSpec.Outcome.LOSS, "your charge fell");
        } else if (role == Role.BOSS) {
            // Boss death wins these types outright. Defeat-all waits for every boss and add,
            // survive wins early, witness ends as an exit, and a substitution drill ignores it.
            if (win == NpcFightSpec.WinType.DEFEAT || win == NpcFightSpec.WinType.REDUCE_TO
                    || win == NpcFightSpec.WinType.LAND_HITS
                    || win == NpcFightSpec.WinType.PROTECT
                    || win == NpcFightSpec.WinType.RELEASES
                    || win == NpcFightSpec.WinType.CLONES) {
                finish(encounter, NpcFightSpec.Outcome.WIN, null);
            } else if (win == NpcFightSpec.WinType.DEFEAT_ALL
                    && !anyEnemyAlive(encounter, npc)) {
                finish(encounter, NpcFightSpec.Outcome.WIN, null);
            } else if (win == NpcFightSpec.WinType.SURVIVE) {
                finish(encounter, NpcFightSpec.Outcome.WIN, "defeated early");
            } else if (win == NpcFightSpec.WinType.WITNESS) {
                finish(encounter, NpcFightSpec.Outcome.EXIT, "the scene ends early");
            }
        } else if (win == NpcFightSpec.WinType.DEFEAT_ALL && !anyEnemyAlive(encounter, npc)) {
            finish(encounter, NpcFightSpec.Outcome.WIN, null);
        }
    }

    private static boolean anyEnemyAlive(Encounter encounter, ShinobiNpcEntity.CustomEntity dying) {
        for (ShinobiNpcEntity.CustomEntity member : liveMembers(encounter)) {
            Role role = encounter.members.get(member.func_110124_au());
            // The dying NPC can still be counted as live during the hook, so it is excluded by
            // identity.
            if (member != dying && (role == Role.BOSS || role == Role.ADD)) return true;
        }
        return false;
    }

    /** Cast hook: the drill move cast at an allowed player counts as a hit on them. */
    static void onMemberCast(ShinobiNpcEntity.CustomEntity npc,
                             @Nullable LivingEntity target, String move) {
        Encounter encounter = encounter(npc);
        // Only the drill's own move counts, and only when it is cast at a player allowed in the
        // fight.
        if (encounter == null || encounter.spec.win.type != NpcFightSpec.WinType.SUBSTITUTIONS
                || encounter.spec.win.move == null || !encounter.spec.win.move.equals(move)
                || !(target instanceof ServerPlayerEntity) || !encounter.allows(target.func_110124_au())) return;
        onOwnerHitByMember(encounter, (ServerPlayerEntity) target, encounter.world.func_82737_E());
    }

    /**
     * A fight member's blow reached the owner. Opens the substitution escape window;
     * a second blow while one is still open restarts the drill.
     */
    static void onOwnerHitByMember(Encounter encounter, ServerPlayerEntity owner, long gameTime) {
        if (encounter.isFinished() || encounter.spec.win.type != NpcFightSpec.WinType.SUBSTITUTIONS) return;
        // A window that is still open, up to and including its last tick, means a second blow, and
        // that restarts the drill.
        if (encounter.escapeUntil >= gameTime) {
            restartDrill(encounter, owner, "Caught twice! Again from the start.");
        }
        // The window is opened again in either case, and lasts 60 ticks when the spec sets none.
        encounter.escapeUntil = gameTime + (encounter.spec.win.window > 0 ? encounter.spec.win.window : 60);
    }

    /** The owner's substitution; counts as an escape while the window is open. */
    public static void onOwnerSubstitution(@Nullable ServerPlayerEntity player) {
        if (player == null) return;
        Encounter encounter = ownedBy(player.func_110124_au());
        if (encounter == null || encounter.spec.win.type != NpcFightSpec.WinType.SUBSTITUTIONS) return;
        long now = encounter.world.func_82737_E();
        // A substitution outside an open window does not count.
        if (encounter.escapeUntil < now) return;
        // One window allows one counted escape.
        encounter.escapeUntil = -1L;
        encounter.substitutions++;
        // The cooldown is cleared so the owner can substitute again in the next window.
        ShinobiProfile.clearSubstitutionCooldown(player);
        // This is the only drill path that ends the fight, and it ends it as a win.
        if (encounter.substitutions >= encounter.spec.win.count) {
            finish(encounter, NpcFightSpec.Outcome.WIN,
                    encounter.substitutions + " clean escapes");
            return;
        }
        player.func_146105_b(new StringTextComponent("Clean escape "
                + encounter.substitutions + "/" + encounter.spec.win.count)
                .func_240699_a_(TextFormatting.GREEN), true);
    }

    private static void restartDrill(Encounter encounter, ServerPlayerEntity owner, String text) {
        // The message shows only when progress is lost, or when no window is open. A blow that
        // lands twice before any escape restarts silently.
        if (encounter.substitutions > 0 || encounter.escapeUntil < 0L) {
            owner.func_146105_b(new StringTextComponent(text)
                    .func_240699_a_(TextFormatting.YELLOW), true);
        }
        encounter.substitutions = 0;
    }

    /** The boss reached its health floor. */
    static void onReduceToReached(ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        // Clone fights use the floor but are decided by dispersed clones, not by reaching it.
        if (encounter != null && encounter.spec.win.type == NpcFightSpec.WinType.CLONES) return;
        if (encounter == null || encounter.isFinished()) return;
        // While spar partners are standing, reaching the floor is handed to the yield logic
        // instead of ending the fight.
        if (NpcFightSparYield.partnersStillStanding(encounter)) {
            NpcFightSparYield.bossReachedFloor(encounter);
            return;
        }
        finish(encounter, NpcFightSpec.Outcome.EXIT, null);
    }

    /** Removes an actor and releases the controls it cast. */
    static void withdraw(ShinobiNpcEntity.CustomEntity npc) {
        NpcActionDirector.cancel(npc);
        substitutionExit(npc);
        npc.func_70106_y();
        if (npc.field_70170_p instanceof ServerWorld) {
            // Only this actor's own controls are released, because it is passed as a single caster
            // id.
            releaseControls((ServerWorld) npc.field_70170_p, Collections.singleton(npc.func_110124_au()));
        }
    }

    static int releaseControls(Encounter encounter) {
        Set<UUID> casters = casterIds(encounter);
        if (casters.isEmpty()) return 0;
        return releaseControls(encounter.world, casters);
    }

    /** Ends every genjutsu, stun, root, silence and jutsu hold the casters applied. */
    public static int releaseControls(ServerWorld world, Set<UUID> casters) {
        // Returns the total number of effects ended, across all the release systems.
        int released = GenjutsuSessions.endFromCasters(casters);
        released += CombatControlStatusSystem.clearFullStunsFromCasters(casters);
        released += CombatControlStatusSystem.clearRootAndSilenceFromCasters(world, casters);
        released += MoonMercenaryJutsu.releaseFromCasters(casters);
        released += DosuEchoJutsu.releaseFromCasters(casters);
        return released;
    }

    static Set<UUID> casterIds(Encounter encounter) {
        Set<UUID> casters = new LinkedHashSet<>(encounter.casters);
        // Current members are added to the recorded casters, and the boss is added even after it
        // has been unregistered.
        casters.addAll(encounter.members.keySet());
        if (encounter.boss != null) casters.add(encounter.boss.func_110124_au());
        return casters;
    }

    /** Genjutsu releases counted in this NPC's fight. */
    public static int releases(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? 0 : encounter.releases;
    }

    /** Genjutsu end hook: every release of the owner counts toward a releases win. */
    static void onGenjutsuReleased(LivingEntity victim,
            @Nullable LivingEntity caster, String sourceKey,
            GenjutsuSessions.Kind kind) {
        // Only releases of genjutsu cast by a fight NPC count, and the victim must be the current
        // owner.
        if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || victim == null) return;
        Encounter encounter = encounter((ShinobiNpcEntity.CustomEntity) caster);
        if (encounter == null || encounter.isFinished()
                || encounter.spec.win.type != NpcFightSpec.WinType.RELEASES
                || !encounter.owner.equals(victim.func_110124_au())) return;
        encounter.releases++;
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        if (owner != null) {
            owner.func_146105_b(new StringTextComponent("Released " + encounter.releases
                    + "/" + encounter.spec.win.count).func_240699_a_(TextFormatting.LIGHT_PURPLE), true);
        }
        // Reaching the count ends the fight as an exit, not a win.
        if (encounter.releases >= encounter.spec.win.count) {
            finish(encounter, NpcFightSpec.Outcome.EXIT, encounter.releases + " illusions broken");
        }
    }

    /** One shadow clone dispersed. */
    static void onShadowCloneDispersed(Encounter encounter) {
        if (encounter.isFinished()
                || encounter.spec.win.type != NpcFightSpec.WinType.CLONES) return;
        encounter.clonesDispersed++;
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        if (owner != null) {
            owner.func_146105_b(new StringTextComponent("Clones dispersed "
                    + encounter.clonesDispersed + "/" + encounter.spec.win.count)
                    .func_240699_a_(TextFormatting.AQUA), true);
        }
        // Reaching the count ends the fight as an exit, not a win.
        if (encounter.clonesDispersed >= encounter.spec.win.count) {
            finish(encounter, NpcFightSpec.Outcome.EXIT,
                    encounter.clonesDispersed + " clones dispersed");
        }
    }

    /** One hit by the owner on the boss, for a land-hits win. */
    static void onOwnerHitBoss(Encounter encounter, double healthBefore) {
        if (encounter.isFinished() || encounter.spec.win.type != NpcFightSpec.WinType.LAND_HITS) return;
        NpcFightSpec.WinSpec win = encounter.spec.win;
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        // Hits count only once healthBefore is at or below win.hp, with 1e-4 of slack. win.hp of 0
        // turns the gate off.
        if (win.hp > 0 && healthBefore > win.hp + 1.0E-4D) {
            if (owner != null) {
                owner.func_146105_b(new StringTextComponent("Wear "
                        + encounter.displayName() + " down first ("
                        + Math.round(win.hp * 100) + "%)")
                        .func_240699_a_(TextFormatting.GRAY), true);
            }
            return;
        }
        long now = encounter.world.func_82737_E();
        // lastCountedHitTick starts at -2^62, so the first hit always passes this gate without
        // overflow. With spacing 20, a hit at tick 100 counts, a hit at 110 does not, and a hit at
        // 120 does.
        if (win.spacing > 0 && now - encounter.lastCountedHitTick < win.spacing) return;
        encounter.lastCountedHitTick = now;
        encounter.landedHits++;
        if (owner != null) {
            owner.func_146105_b(new StringTextComponent("Hits " + encounter.landedHits
                    + "/" + encounter.spec.win.count).func_240699_a_(TextFormatting.AQUA), true);
        }
        if (encounter.landedHits >= encounter.spec.win.count) {
            finish(encounter, NpcFightSpec.Outcome.EXIT, encounter.landedHits + " clean hits");
        }
    }

    /** One phantom struck; too many lose the fight. */
    static void onPhantomHit(Encounter encounter) {
        if (encounter.isFinished()) return;
        encounter.phantomHits++;
        int limit = phantomHitLimit(encounter.spec);
        ServerPlayerEntity owner = encounter.world.func_73046_m().func_184103_al()
                .func_177451_a(encounter.owner);
        // A limit of 0 means no phantom-hit fail is authored. Hits are still counted, but there is
        // no message and no loss.
        if (owner != null && limit > 0) {
            owner.func_146105_b(new StringTextComponent("Phantoms struck "
                    + encounter.phantomHits + "/" + limit)
                    .func_240699_a_(TextFormatting.LIGHT_PURPLE), true);
        }
        if (limit > 0 && encounter.phantomHits >= limit) {
            finish(encounter, NpcFightSpec.Outcome.LOSS,
                    encounter.phantomHits + " phantoms struck");
        }
    }

    static int phantomHitLimit(NpcFightSpec spec) {
        for (NpcFightSpec.FailSpec fail : spec.fails) {
            if (fail.type == NpcFightSpec.FailType.PHANTOM_HITS) return fail.count;
        }
        return 0;
    }

    /** Phantoms struck so far in this NPC's fight. */
    public static int phantomHits(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        Encounter encounter = encounter(npc);
        return encounter == null ? 0 : encounter.phantomHits;
    }

    /** Whether a member's last hit is recent enough to explain the owner being knocked away. */
    static boolean knockedOut(long gameTime, long lastMemberHitTick) {
        // lastMemberHitTick starts at -2^62, so gameTime minus it stays within a long and is false
        // until a member hits. The window is 100 ticks.
        return gameTime - lastMemberHitTick < 100L;
    }

    /** Whether a withdrawing boss of this owner's finished fight is within range of a point. */
    public static boolean bossWithdrawingNear(UUID owner, ServerWorld world,
            double x, double y, double z, double range) {
        for (Encounter encounter : ENCOUNTERS.values()) {
            // Only finished fights whose boss is still waiting to despawn are considered.
            if (!encounter.isFinished() || encounter.exitDespawnTick < 0L || encounter.world != world) continue;
            if (!encounter.owner.equals(owner)) continue;
            ShinobiNpcEntity.CustomEntity boss = encounter.boss;
            if (boss == null || !boss.func_70089_S() || boss.field_70128_L) continue;
            // Range is compared squared.
            if (boss.func_70092_e(x, y, z) <= range * range) return true;
        }
        return false;
    }

    /** Admin stop: aborts one player's fight; returns whether one was running. */
    public static boolean stop(UUID owner) {
        // Only a fight the player owns can be stopped. A helper's fight is not affected.
        Encounter encounter = ownedBy(owner);
        if (encounter == null) return false;
        finish(encounter, NpcFightSpec.Outcome.ABORT, "stopped by an admin");
        return true;
    }

    /**
     * Ends the owner's fight with the given outcome, unless it can be handed over to
     * another player.
     */
    static void endForOwner(UUID owner, NpcFightSpec.Outcome outcome, String reason) {
        Encounter encounter = ownedBy(owner);
        if (encounter == null) return;
        // A handover keeps the fight running, and outcome and reason are then discarded.
        if (!handOver(encounter)) finish(encounter, outcome, reason);
    }

    public interface Manager {
        @Nullable
        UUID successor(Encounter encounter);
    }

    public interface StartListener {
        void onStart(Encounter encounter, ServerPlayerEntity owner);
    }

    public interface OutcomeListener {
        void onOutcome(Encounter encounter, NpcFightSpec.Outcome outcome);
    }
}
