package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganChakraModeSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcWorldIndex;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Helper synchronization.
 *
 * <p>A player who <em>helps</em> someone else's private story is synced to that story owner's
 * power: their max health is scaled by a sync modifier and their damage to private story NPCs
 * is scaled to match.
 *
 * <p>Helping is found through {@link StoryParticipation#liveFightsHelpedBy} and through nearby
 * private story NPCs ({@link NpcEncounterPrivacy}); a player who owns a live fight
 * ({@link StoryParticipation#liveFightOwnedBy}) is never synced.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HelperSyncService {

    /** Re-evaluation cadence in ticks. */
    static final int TICK_INTERVAL = 20;

    /** Status reminder cadence while synced. */
    static final int ACTION_BAR_INTERVAL = 60;

    /** How long a cached power value is reused. */
    static final int POWER_CACHE_TICKS = 100;

    /** Id of the health modifier applied while synced. */
    static final UUID HEALTH_MODIFIER_ID = UUID.fromString("5c1f2a6e-6f0b-4d0e-9a3c-7b2d1e4f8a01");

    static final String HEALTH_MODIFIER_NAME = "Story helper sync";

    /** Extra damage factor for synced helpers in a transformation mode. */
    static final double TRANSFORMED_DAMAGE_SCALE = 0.6d;

    /** Synced helpers keyed by player UUID. */
    private static final Map<UUID, State> SYNCED = new HashMap<>();

    /** Short-lived power cache: value and game time, keyed by player UUID. */
    private static final Map<UUID, long[]> POWER_CACHE = new HashMap<>();

    private HelperSyncService() {}

    /**
     * Synced state of one helper, everything other systems need is one lookup away.
     */
    public static final class State {
        public final UUID owner;
        public final String ownerName;
        /** Effective power of the instance's owner. */
        public final int ownerPower;
        /** Effective power of the helper at synchronization time. */
        public final int helperPower;
        public final StoryScalingPolicy.Sync sync;
        long lastActionBar;

        State(UUID owner, String ownerName, int ownerPower, int helperPower, StoryScalingPolicy.Sync sync) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.ownerPower = ownerPower;
            this.helperPower = helperPower;
            this.sync = sync;
        }

        /** The action-bar reminder shown while synced. */
        public String label() {
            return "Synced: Lv " + this.sync.targetPower;
        }
    }

    /** The synced state of a player, if any. */
    @Nullable
    public static State status(@Nullable UUID player) {
        return player == null ? null : SYNCED.get(player);
    }

    public static boolean isSynced(@Nullable Entity player) {
        return player != null && SYNCED.containsKey(player.func_110124_au());
    }

    /**
     * UUID of the player whose story this player helps, or {@code null} when the player helps
     * no one or holds their own story.
     */
    @Nullable
    public static UUID helpingOwner(ServerPlayerEntity player) {
        Instance instance = findInstance(player);
        return instance == null ? null : instance.owner.func_110124_au();
    }

    /**
     * Periodic evaluation: keeps every player's sync state, health and action bar accurate.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only every 20th server tick is evaluated. A missing server skips the evaluation
        // entirely.
        if (server == null || server.func_71259_af() % TICK_INTERVAL != 0) {
            return;
        }
        // Iterating a copy keeps the loop intact if the player list changes while players are
        // updated.
        for (ServerPlayerEntity player : new ArrayList<>(server.func_184103_al().func_181057_v())) {
            try {
                update(player);
            } catch (RuntimeException exception) {
                // One failing player must never break everyone else's synchronization.
                IceeramenMod.LOGGER.error("Story helper sync failed for {}", player.func_195047_I_(), exception);
            }
        }
    }

    /** Re-evaluates one player. */
    static void update(ServerPlayerEntity player) {
        if (!player.func_70089_S()) {
            return;
        }
        Instance instance = findInstance(player);
        StoryScalingPolicy.Sync sync = null;
        int ownerPower = 0;
        int helperPower = 0;
        if (instance != null) {
            // The power the encounter recorded for a live fight takes precedence, so the owner's
            // level stays fixed for that fight. NPC-based instances use the cached current power.
            ownerPower = instance.lockedOwnerPower != null ? instance.lockedOwnerPower : power(instance.owner);
            helperPower = power(player);
            sync = StoryScalingPolicy.sync(helperPower, ownerPower);
        }
        State current = SYNCED.get(player.func_110124_au());
        if (sync == null) {
            if (current != null) {
                // Leaving a story restores full health scale and tells the player whose story they
                // left.
                clear(player, "You left " + current.ownerName + "'s story: your full power is back.");
            }
            return;
        }
        // The state is rebuilt when the owner, the target level or the helper's own power changes.
        // The join message is only sent when the owner changes (fresh).
        if (current == null || !current.owner.equals(instance.owner.func_110124_au())
            || current.sync.targetPower != sync.targetPower || current.helperPower != helperPower) {
            boolean fresh = current == null || !current.owner.equals(instance.owner.func_110124_au());
            State next = new State(instance.owner.func_110124_au(), instance.owner.func_146103_bH().getName(),
                    ownerPower, helperPower, sync);
            SYNCED.put(player.func_110124_au(), next);
            applyHealth(player, current == null ? 1.0d : current.sync.healthScale, sync.healthScale);
            if (fresh) {
                player.func_146105_b(new StringTextComponent("Synced to " + next.ownerName
                        + "'s story: Lv " + sync.targetPower + " (your power " + helperPower
                        + "). Your damage to their story is scaled to match; modes like Susanoo or Tenseigan Chakra Mode still work, at reduced strength.")
                        .func_240699_a_(TextFormatting.GOLD), false);
            }
            IceeMenuSnapshotScheduler.request(player, false, "Story helper sync");
            current = next;
        } else {
            // Reapply so the modifier stays correct even when nothing else moved.
            applyHealth(player, current.sync.healthScale, current.sync.healthScale);
        }
        long now = player.field_70170_p.func_82737_E();
        // A new State starts with lastActionBar at 0, so the reminder shows on its first
        // evaluation once game time is past the interval.
        if (now - current.lastActionBar >= ACTION_BAR_INTERVAL) {
            current.lastActionBar = now;
            player.func_146105_b(new StringTextComponent(current.label()).func_240699_a_(TextFormatting.GOLD), true);
        }
    }

    /** A resolved story instance: its owner and, for live fights, the owner's power recorded by the encounter. */
    static final class Instance {
        final ServerPlayerEntity owner;
        @Nullable
        final Integer lockedOwnerPower;

        Instance(ServerPlayerEntity owner, @Nullable Integer lockedOwnerPower) {
            this.owner = owner;
            this.lockedOwnerPower = lockedOwnerPower;
        }
    }

    /**
     * The story instance this player helps, if any (lowest-powered owner within range wins):
     * first from the live fights the player helps, then from nearby private story NPCs the
     * player is a viewer of.
     *
     * <p>A player who <em>owns</em> a live fight or a nearby live story NPC returns
     * {@code null}: owners are never synced.
     */
    @Nullable
    static Instance findInstance(ServerPlayerEntity player) {
        // Spectators and players outside a ServerWorld never count as helpers.
        if (!(player.field_70170_p instanceof ServerWorld) || player.func_175149_v()) {
            return null;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        UUID self = player.func_110124_au();
        // A player running an active fight is never synced.
        if (StoryParticipation.liveFightOwnedBy(self) != null) {
            return null;
        }
        final double radius = 64d;
        Instance best = null;
        int bestPower = Integer.MAX_VALUE;
        // 1) Live fights this player helps.
        for (NpcFightRuntime.Encounter encounter : StoryParticipation.liveFightsHelpedBy(self)) {
            ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
            // The owner must be online, in the same world and within 64 blocks (compared squared).
            // Otherwise that fight is ignored.
            if (owner == null || owner.field_70170_p != world || owner.func_70068_e(player) > radius * radius) {
                continue;
            }
            if (encounter.ownerPower < bestPower) {
                bestPower = encounter.ownerPower;
                best = new Instance(owner, encounter.ownerPower);
            }
        }
        // Any live fight in range decides the result. Nearby private NPCs are only consulted when
        // no helped fight qualifies.
        if (best != null) {
            return best;
        }
        // 2) Live story NPCs near the player whose owner is also near and lets this player view them.
        Map<UUID, ServerPlayerEntity> owners = new HashMap<>();
        boolean ownActors = false;
        for (ShinobiNpcEntity.CustomEntity npc : ShinobiNpcWorldIndex.within(world, player.func_174813_aQ().func_186662_g(radius))) {
            if (!isLiveStoryActor(npc)) {
                continue;
            }
            UUID owner = NpcEncounterPrivacy.owner(npc);
            if (owner == null) {
                continue;
            }
            if (owner.equals(self)) {
                // Owns a live story: never synced to anyone else.
                ownActors = true;
                // Owning one live private NPC in range overrides everything else found, including
                // viewer rights on other owners' NPCs.
                break;
            }
            // Each owner is resolved at most once. The player must be listed as a viewer of that
            // owner's NPC.
            if (owners.containsKey(owner) || !NpcEncounterPrivacy.viewers(npc).contains(self)) {
                continue;
            }
            ServerPlayerEntity ownerPlayer = world.func_73046_m().func_184103_al().func_177451_a(owner);
            if (ownerPlayer != null && ownerPlayer.field_70170_p == world && ownerPlayer.func_70068_e(player) <= radius * radius) {
                owners.put(owner, ownerPlayer);
            }
        }
        if (ownActors) {
            return null;
        }
        // The lowest-powered owner wins.
        for (ServerPlayerEntity owner : owners.values()) {
            int power = power(owner);
            if (power < bestPower) {
                bestPower = power;
                best = new Instance(owner, null);
            }
        }
        return best;
    }

    /** A live, story-owned NPC: the only thing that can make anyone else a helper. */
    private static boolean isLiveStoryActor(ShinobiNpcEntity.CustomEntity npc) {
        // The NPC must be both alive and not marked removed, and it must carry private story
        // ownership.
        return npc.func_70089_S() && !npc.field_70128_L && NpcEncounterPrivacy.isPrivate(npc);
    }

    /**
     * The player's effective power, cached briefly.
     */
    static int power(ServerPlayerEntity player) {
        long now = player.field_70170_p.func_82737_E();
        long[] cached = POWER_CACHE.get(player.func_110124_au());
        // A negative age, meaning a stamp ahead of the current game time, counts as stale. With a
        // 20-tick evaluation, effectivePower runs at most once every five evaluations per player.
        if (cached != null && now - cached[1] >= 0 && now - cached[1] < POWER_CACHE_TICKS) {
            return (int) cached[0];
        }
        int power = StoryPowerService.effectivePower(player);
        POWER_CACHE.put(player.func_110124_au(), new long[]{power, now});
        return power;
    }

    /**
     * Sets the sync health modifier (multiply-total) so max health ends up at {@code newScale}
     * times its unsynced value, keeping the current health ratio. Does nothing when the
     * modifier already has the right amount.
     */
    static void applyHealth(ServerPlayerEntity player, double oldScale, double newScale) {
        ModifiableAttributeInstance attribute = player.func_110148_a(Attributes.field_233818_a_);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.func_111127_a(HEALTH_MODIFIER_ID);
        double amount = syncAmount(attribute, newScale);
        // If the amount already matches, nothing is touched. Otherwise the tick-by-tick reapply
        // would reset current health every second.
        if (existing != null && Math.abs(existing.func_111164_d() - amount) < 1.0e-6d) {
            return;
        }
        // The health ratio must be read before the old modifier is removed, since removal changes
        // the max at once. A max of 0 or less counts as full, which avoids dividing by zero.
        float ratio = player.func_110138_aP() <= 0.0f ? 1.0f : player.func_110143_aJ() / player.func_110138_aP();
        if (existing != null) {
            attribute.func_188479_b(HEALTH_MODIFIER_ID);
        }
        if (Math.abs(amount) > 1.0e-6d) {
            attribute.func_233767_b_(new AttributeModifier(HEALTH_MODIFIER_ID,
                HEALTH_MODIFIER_NAME, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (player.func_70089_S()) {
            // Clamp down too, so health never stays above the new maximum.
            player.func_70606_j(Math.max(1.0f, Math.min(player.func_110138_aP(), ratio * player.func_110138_aP())));
        }
    }

    /**
     * The multiply_total amount yielding a final max of {@code scale} times the unsynced,
     * sanitized value, accounting for every other modifier.
     */
    static double syncAmount(ModifiableAttributeInstance attribute, double scale) {
        // A scale of 1 gives amount 0, and applyHealth then removes the modifier without adding a
        // new one.
        if (Math.abs(scale - 1.0d) < 1.0e-9d) {
            return 0.0d;
        }
        double add = attribute.func_111125_b();
        double base = 1.0d;
        double total = 1.0d;
        // This rebuilds the attribute value without the sync modifier: additions are summed onto
        // the base, multiply-base amounts are summed into one factor, and each multiply-total
        // amount multiplies separately. Skipping our own id keeps the result tied to the unsynced
        // value, so reapplying never compounds.
        for (AttributeModifier modifier : attribute.func_225505_c_()) {
            if (HEALTH_MODIFIER_ID.equals(modifier.func_111167_a())) {
                continue;
            }
            switch (modifier.func_220375_c()) {
                case ADDITION:
                    add += modifier.func_111164_d();
                    break;
                case MULTIPLY_BASE:
                    base += modifier.func_111164_d();
                    break;
                default:
                    total *= 1.0d + modifier.func_111164_d();
            }
        }
        double raw = add * base * total;
        // The negated test also catches NaN. With no usable raw value, the amount falls back to
        // plain scale - 1.
        if (!(raw > 0.0d)) {
            return scale - 1.0d;
        }
        double capped = attribute.func_111123_a().func_111109_a(raw);
        // The returned amount m solves raw * (1 + m) = scale * capped, because this modifier is
        // multiplied on last. With base 20, no other modifiers and scale 0.5, m is 0.5 * 20 / 20 -
        // 1 = -0.5, so max health is 10. If raw is 2048 and the attribute range caps it at 1024, m
        // is 0.5 * 1024 / 2048 - 1 = -0.75, giving 512, which is half of the capped value.
        return scale * capped / raw - 1.0d;
    }

    /** Drops a player's sync state, restores full health scale and optionally tells them. */
    static void clear(ServerPlayerEntity player, @Nullable String message) {
        State state = SYNCED.remove(player.func_110124_au());
        if (state == null) {
            return;
        }
        applyHealth(player, state.sync.healthScale, 1.0d);
        if (message != null) {
            player.func_146105_b(new StringTextComponent(message).func_240699_a_(TextFormatting.GRAY), false);
        }
        IceeMenuSnapshotScheduler.request(player, false, "Story helper sync cleared");
    }

    /**
     * The damage a synced player deals to a private story NPC. No-op for everyone else.
     *
     * <p>Transformed helpers get a further reduction by {@link #TRANSFORMED_DAMAGE_SCALE}.
     */
    public static float scaleOutgoing(@Nullable ServerPlayerEntity attacker, @Nullable Entity target, float amount) {
        // Only private story NPCs are scaled. Any other target, or a missing attacker, passes the
        // amount through unchanged.
        if (attacker == null || !(target instanceof ShinobiNpcEntity.CustomEntity) || !NpcEncounterPrivacy.isPrivate(target)) {
            return amount;
        }
        State state = SYNCED.get(attacker.func_110124_au());
        if (state == null) {
            return amount;
        }
        // For example, damage 10 with damageScale 0.4 from a transformed helper becomes 10 * 0.4 *
        // 0.6 = 2.4.
        return (float) (amount * state.sync.damageScale * (transformed(attacker) ? TRANSFORMED_DAMAGE_SCALE : 1.0d));
    }

    /** Whether the player currently runs any power-granting mode. */
    static boolean transformed(ServerPlayerEntity player) {
        try {
            return SusanooModeSystem.isActive(player)
                    || TailedBeastModeSystem.isActive(player)
                    || SageModeSystem.isActive(player)
                    || TenseiganChakraModeSystem.isActive(player);
        } catch (RuntimeException ignored) {
            // A failing mode check counts as not transformed, so the helper just misses the extra
            // 0.6 reduction.
            return false;
        }
    }

    /**
     * Outgoing damage hook: scales damage dealt to story NPCs by the responsible player's sync.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        // An empty SYNCED map skips all lookups, which keeps this cheap on every hurt event.
        if (SYNCED.isEmpty() || !(target instanceof ShinobiNpcEntity.CustomEntity)
            || !(target.field_70170_p instanceof ServerWorld) || event.getAmount() <= 0.0f) {
            return;
        }
        // Actors attached to a live fight are left untouched here.
        if (NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) target)) {
            return;
        }
        DamageSource source = event.getSource();
        // The true source, such as the shooter of a projectile, is preferred. The direct entity is
        // the fallback.
        Entity origin = source == null ? null : (source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f());
        ServerPlayerEntity player = origin == null ? null
            : ShinobiPartyRelations.resolveResponsiblePlayer(origin, (ServerWorld) target.field_70170_p);
        // If no responsible player resolves, scaleOutgoing receives null and leaves the damage
        // unchanged.
        event.setAmount(scaleOutgoing(player, target, event.getAmount()));
    }

    /**
     * Whether a jutsu must be blocked for the synced player; casts are currently never blocked.
     */
    public static boolean blocksCast(@Nullable ServerPlayerEntity player, @Nullable String requirementId) {
        return false;
    }

    /** Whether a requirement id belongs to the transformation tiers. */
    public static boolean isTransformationTier(String requirementId) {
        try {
            if (SusanooModeSystem.isSusanooRequirement(requirementId)
                    || TailedBeastModeSystem.isTailedBeastRequirement(requirementId)
                    || "tenseigan_chakra_mode".equals(requirementId)) {
                return true;
            }
            for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
                if (definition.getRequirementId().equals(requirementId)) {
                    return true;
                }
            }
            JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
            return requirement != null && (RinneganPathProgression.findPath(requirement.getReleaseKey()) != null
                    || requirement.getUseUnlocks().stream().anyMatch(unlock ->
                    "iceeramen:eternal_mangekyo_sharingan_unlock".equals(unlock.getId())));
        } catch (RuntimeException ignored) {
            // Any failure in the lookups reports the id as not a transformation tier.
            return false;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // Logging out restores full health scale silently. The power cache entry goes too, so
            // a returning player is measured again.
            clear((ServerPlayerEntity) event.getPlayer(), null);
            POWER_CACHE.remove(event.getPlayer().func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Drop the state so the next tick re-evaluates from scratch.
        if (event.getPlayer() != null) {
            // This uses remove rather than clear, so no message is sent and no health change
            // happens here. The next evaluation sees no current state and applies the sync scale
            // afresh.
            SYNCED.remove(event.getPlayer().func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            // The instance is left with the dimension: the next tick re-evaluates.
            clear((ServerPlayerEntity) event.getPlayer(),
                    "You left the story instance: your full power is back.");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        // Both maps are static, so they are emptied here to keep a later server in the same
        // process from seeing stale players.
        SYNCED.clear();
        POWER_CACHE.clear();
    }

    /** Read-only view of every synced helper (debugging and inspection). */
    public static Map<UUID, State> all() {
        // The map is copied before wrapping, so the view never reflects later changes to SYNCED.
        return Collections.unmodifiableMap(new HashMap<>(SYNCED));
    }

    /** Synced helpers of the given owner. */
    static List<UUID> syncedHelpersOf(UUID owner) {
        // This is a linear scan over every synced helper. It returns an empty list when the owner
        // has none.
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, State> entry : SYNCED.entrySet()) {
            if (entry.getValue().owner.equals(owner)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
