/*
 * Runs a damage-over-time bleed on living entities for as long as StatusController reports
 * "kaguya_bleed" active. apply starts the status and stores the UUID of whoever gets credit in the
 * target's persistent data. onLivingUpdate runs on each server-side living update: it turns that
 * UUID back into an entity and deals damage once per interval, storing the tick of the last hit in
 * the same data. When the status ends or village protection blocks it, both keys are removed so
 * that a later bleed starts fresh.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Persistent Kaguya bone bleed, driven by StatusController.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KaguyaBleedStatusSystem {

    public static final float BLEED_DAMAGE = 1.0f;
    public static final int BLEED_INTERVAL_TICKS = 20;

    private static final String LAST_BLEED_TICK_KEY = "iceeramen_kaguya_bleed_last_tick";
    private static final String BLEED_CASTER_KEY = "iceeramen_kaguya_bleed_caster";
    private static final String SOURCE_ID = "kaguya_bone_spikes";
    /**
     * NBT type id that matches any numeric tag, so the stored tick passes the check whichever
     * numeric type was written.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private KaguyaBleedStatusSystem() {
    }

    public static void apply(Entity source, LivingEntity target, int durationTicks, int amplifier) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || durationTicks <= 0) {
            return;
        }
        // Nothing is stored if StatusController declines the activation, so a refused reapply
        // leaves the earlier caster in place.
        if (!StatusController.tryActivateFrom(source, target, "kaguya_bleed", durationTicks, amplifier, SOURCE_ID)) {
            return;
        }
        CompoundNBT data = target.getPersistentData();
        LivingEntity caster = null;
        if (target.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) target.field_70170_p;
            LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
            // A facility defender is credited directly. PvE combat NPC sources get no credit.
            // Anything else is credited to the responsible player, which may resolve to null.
            if (FacilityDefenseActorControl.isDefender(responsible)) {
                caster = responsible;
            } else if (!ShinobiPartyRelations.isPveCombatNpcSource(source, world)) {
                caster = ShinobiPartyRelations.resolveResponsiblePlayer(source, world);
            }
        }
        // Removing the key on a null caster keeps a reapplied bleed from crediting an earlier
        // caster.
        if (caster == null) {
            data.func_82580_o(BLEED_CASTER_KEY);
        } else {
            data.func_186854_a(BLEED_CASTER_KEY, caster.func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K || !living.func_70089_S()) {
            return;
        }
        // This runs on every update while the status is inactive, so keys left over from an ended
        // bleed are gone before the next one starts.
        if (!StatusController.isActive(living, "kaguya_bleed")) {
            clearBleedTick(living, "Kaguya bleed inactive cleanup");
            return;
        }

        LivingEntity caster = resolveCaster(living);
        // The cast holds because resolveCaster only returns non-null on a ServerWorld.
        ServerPlayerEntity responsiblePlayer = caster == null ? null : ShinobiPartyRelations.resolveResponsiblePlayer(caster, (ServerWorld) living.field_70170_p);
        // Only player targets are checked here, and a block ends the status outright rather than
        // skipping a single hit.
        if (living instanceof ServerPlayerEntity
                && VillagePvpProtectionService.shouldBlock(responsiblePlayer, (ServerPlayerEntity) living)) {
            StatusController.clear(living, "kaguya_bleed");
            clearBleedTick(living, "Kaguya bleed village protection cleanup");
            return;
        }

        int amplifier = StatusController.getAmplifier(living, "kaguya_bleed");
        // Example: amplifier 0 gives 20 ticks, and amplifier 2 gives max(8, 20 - 8) = 12.
        // Amplifier 3 or higher hits the floor of 8, and negative amplifiers count as 0.
        int interval = Math.max(8, BLEED_INTERVAL_TICKS - Math.max(0, amplifier) * 4);
        long now = living.field_70170_p.func_82737_E();
        CompoundNBT data = living.getPersistentData();
        long lastTick = readLastBleedTick(data, now, "Kaguya bleed tick");
        // A lastTick of 0 means no record, so the first update after apply bleeds at once.
        if (lastTick > 0L && now - lastTick < interval) {
            return;
        }
        // The tick is recorded before damage is dealt, so the next hit is timed from this one
        // whatever the damage call does.
        data.func_74772_a(LAST_BLEED_TICK_KEY, now);
        // Amplifier 2 gives 1.0 + 1.0 = 2.0 damage per hit.
        float damage = BLEED_DAMAGE + (0.5f * Math.max(0, amplifier));
        if (caster == null) {
            living.func_70097_a(ElementalJutsuDamage.kaguyaBleed(), damage);
        } else {
            ShinobiDamageFeedbackAttribution.attack(caster, living,
                    ElementalJutsuDamage.kaguyaBleed(), damage);
        }
    }

    /**
     * Looks the stored UUID up among online players first, then among the target's own world
     * entities. Returns null if neither lookup yields a living entity.
     */
    private static LivingEntity resolveCaster(LivingEntity target) {
        if (!(target.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        CompoundNBT data = target.getPersistentData();
        if (!data.func_186855_b(BLEED_CASTER_KEY)) {
            return null;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        UUID casterId = data.func_186857_a(BLEED_CASTER_KEY);
        ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(casterId);
        if (player != null) {
            return player;
        }
        Entity caster = world.func_217461_a(casterId);
        return caster instanceof LivingEntity ? (LivingEntity) caster : null;
    }

    /**
     * The stored tick is read before removal only to validate it, so a malformed value still
     * throws here. The caster key is removed whether or not a tick was stored.
     */
    private static void clearBleedTick(LivingEntity living, String source) {
        CompoundNBT data = living.getPersistentData();
        if (data.func_74764_b(LAST_BLEED_TICK_KEY)) {
            readLastBleedTick(data, living.field_70170_p.func_82737_E(), source);
            data.func_82580_o(LAST_BLEED_TICK_KEY);
        }
        data.func_82580_o(BLEED_CASTER_KEY);
    }

    /**
     * Returns 0 when no tick is stored. A non-numeric tag, or a value that is fractional,
     * negative, infinite, NaN or beyond long range, throws with source in the message.
     */
    private static long readLastBleedTick(CompoundNBT data, long now, String source) {
        if (!data.func_74764_b(LAST_BLEED_TICK_KEY)) {
            return 0L;
        }
        if (!data.func_150297_b(LAST_BLEED_TICK_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " last tick must be numeric.");
        }
        double value = data.func_74769_h(LAST_BLEED_TICK_KEY);
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
            throw new IllegalStateException(source + " last tick must be a non-negative whole tick in long range: " + value + ".");
        }
        long tick = data.func_74763_f(LAST_BLEED_TICK_KEY);
        // Example: a stored 500 with now at 100 is removed and treated as no record, so the next
        // update bleeds immediately.
        if (tick > now) {
            data.func_82580_o(LAST_BLEED_TICK_KEY);
            return 0L;
        }
        return tick;
    }
}
