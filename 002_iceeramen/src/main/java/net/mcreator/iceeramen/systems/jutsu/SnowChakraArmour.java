/*
 * Tracks chakra armour integrity for each NPC and applies it in a high-priority server hurt
 * handler. onHurt first checks wears, which needs a live fight, a scripted phase whose loadout
 * holds ID, and plating that is not broken. It then creates the state on first use, subtracts
 * drain from the budget, and either breaks the armour or, for non-melee hits, cuts the damage with
 * through. State sits in a WeakHashMap keyed by the NPC object, so it lasts only as long as that
 * object is referenced. contact and chest place the effects, and absorb and shatter send bursts
 * and sounds to the encounter's boss-bar viewers.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.items.NpcCharacterOutfits;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chakra armour worn by NPCs whose scripted combat phase lists it. The
 * plating has an integrity budget taken from the wearer's max health; ranged
 * hits are mostly absorbed, melee hits pass through but crack the plating
 * twice as hard. Once the budget is spent the armour breaks for good.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SnowChakraArmour {

    public static final String ID = "npc_chakra_armour";
    public static final float ABSORBED_SHARE = 0.25F;
    public static final float INTEGRITY_SHARE = 0.35F;
    public static final float MELEE_CRACK = 2.0F;
    public static final int BARK_GAP_TICKS = 160;

    /**
     * Three floats per NPC, written only from onHurt on the server. A missing entry means the
     * armour has not been hit yet and counts as intact at full integrity.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, float[]> STATE = new WeakHashMap<>();
    // 0 = remaining integrity, 1 = broken flag, 2 = next absorb bark.
    private static final int INTEGRITY = 0;
    private static final int BROKEN = 1;
    private static final int NEXT_BARK = 2;

    private SnowChakraArmour() {
    }

    /**
     * True only when the true attacker is a living entity that also dealt the hit directly.
     * Projectile, explosion and magic sources, and sources with no attacker, count as ranged.
     */
    public static boolean plainMelee(@Nullable DamageSource source) {
        if (source == null || source.func_76352_a() || source.func_94541_c() || source.func_82725_o()) {
            return false;
        }
        Entity attacker = source.func_76346_g();
        return attacker instanceof LivingEntity && source.func_76364_f() == attacker;
    }

    /** What one hit costs the integrity budget; melee cracks the plating twice as hard. */
    public static float drain(float amount, boolean melee) {
        // Negative amounts drain nothing. Example: a 4-point melee hit drains 8, and a 4-point
        // arrow drains 4.
        return Math.max(0.0F, amount) * (melee ? MELEE_CRACK : 1.0F);
    }

    /** What reaches the wearer: a quarter of ranged hits, all of melee. */
    public static float through(float amount, boolean melee) {
        // Example: an 8-point ranged hit leaves 2, while a melee hit returns its amount unchanged.
        return melee ? amount : amount * ABSORBED_SHARE;
    }

    public static boolean wears(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // Outside a live fight the armour does nothing even if the loadout lists it, and a dead or
        // removed NPC never wears it.
        if (npc == null || !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc)) {
            return false;
        }
        NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
        if (phase == null || !phase.getLoadout().contains(ID)) {
            return false;
        }
        float[] state = STATE.get(npc);
        // An NPC that has not been hit counts as wearing it. Once the broken flag is set this
        // stays false for as long as the map keeps the entry.
        return state == null || state[BROKEN] == 0.0F;
    }

    /** The armour is never cast by the AI. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return false;
    }

    public static float integrity(ShinobiNpcEntity.CustomEntity npc) {
        float[] state = STATE.get(npc);
        if (state == null) {
            return 1.0F;
        }
        // Remaining integrity divided by 35% of the current max health, or 0 when broken. The
        // divisor is floored at 1, so a tiny max health cannot divide by zero. Example: 40 max
        // health gives 14, so 7 left reads 0.5.
        return state[BROKEN] != 0.0F ? 0.0F : state[INTEGRITY] / Math.max(1.0F, npc.func_110138_aP() * INTEGRITY_SHARE);
    }

    private static float[] state(ShinobiNpcEntity.CustomEntity npc) {
        float[] state = STATE.get(npc);
        if (state == null) {
            // The budget is fixed from max health at the first real hit, e.g. 40 max health gives
            // 14. Later changes to max health do not refill it.
            state = new float[] { npc.func_110138_aP() * INTEGRITY_SHARE, 0.0F, 0.0F };
            STATE.put(npc, state);
        }
        return state;
    }

    /**
     * HIGH priority runs this before normal-priority hurt handlers, so those handlers see the
     * reduced amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // Client worlds are skipped, so the shared state changes only on the server.
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        DamageSource source = event.getSource();
        // Void damage and self-inflicted hits ignore the armour and cost no integrity.
        if (source == null || source == DamageSource.field_76380_i || source.func_76346_g() == npc || !wears(npc)) {
            return;
        }
        float amount = event.getAmount();
        // Zero or negative hits neither drain integrity nor create state.
        if (amount <= 0.0F) {
            return;
        }
        boolean melee = plainMelee(source);
        float[] state = state(npc);
        // Traced with a 14 budget: an 8-point arrow leaves 6 and the wearer takes 2. A following
        // 4-point punch drains 8, reaching -2, which breaks the plating.
        state[INTEGRITY] -= drain(amount, melee);
        Vector3d contact = contact(npc, source);
        // The breaking hit keeps its full amount, ranged or not, because the method returns before
        // setAmount.
        if (state[INTEGRITY] <= 0.0F) {
            state[BROKEN] = 1.0F;
            shatter(npc);
            NpcFightRuntime.bark(npc, "armour_break");
            return;
        }
        if (melee) {
            // Melee damage passes through unchanged; it only cracks the plating.
            return;
        }
        event.setAmount(through(amount, false));
        absorb(npc, contact);
        // The absorb bark waits BARK_GAP_TICKS of game time between calls. NEXT_BARK starts at 0,
        // so the first absorbed hit barks at once.
        long now = npc.field_70170_p.func_82737_E();
        if (now >= (long) state[NEXT_BARK]) {
            state[NEXT_BARK] = now + BARK_GAP_TICKS;
            NpcFightRuntime.bark(npc, "absorb");
        }
    }

    /** Point on the plating facing the hit's source, or in front of the chest if there is none. */
    private static Vector3d contact(ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
        Vector3d chest = chest(npc);
        // Prefers the entity that dealt the hit directly, such as a projectile, over the attacker
        // behind it.
        Entity from = source.func_76364_f() != null ? source.func_76364_f() : source.func_76346_g();
        if (from == null) {
            return chest.func_178787_e(npc.func_70040_Z().func_186678_a(0.6));
        }
        // Aims from the chest toward the source's mid-height. A near-zero vector means the source
        // sits at the chest, so the look direction is used rather than normalising a zero vector.
        Vector3d toward = from.func_213303_ch().func_72441_c(0.0, from.func_213302_cg() * 0.5, 0.0).func_178788_d(chest);
        if (toward.func_189985_c() < 1.0E-4) {
            return chest.func_178787_e(npc.func_70040_Z().func_186678_a(0.6));
        }
        return chest.func_178787_e(toward.func_72432_b().func_186678_a(0.75));
    }

    /** Where the plating anchors: the skin's crystal offset from the NPC position. */
    private static Vector3d chest(ShinobiNpcEntity.CustomEntity npc) {
        // Body yaw is passed rather than head yaw, so the anchor turns with the torso.
        double[] offset = SnowChakraArmourAnchor.offset(
                NpcCharacterOutfits.skinFile(npc.getSkinPath()), npc.field_70761_aq, npc.func_213302_cg());
        return npc.func_213303_ch().func_72441_c(offset[0], offset[1], offset[2]);
    }

    private static void absorb(ShinobiNpcEntity.CustomEntity npc, Vector3d contact) {
        Vector3d chest = chest(npc);
        // One seed per hit is shared by every viewer, so all of them see the same burst. The sound
        // pitch is rolled separately for each viewer, between 1.6 and 1.8.
        int seed = npc.func_70681_au().nextInt();
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            // The burst starts at the contact point and is aimed back toward the chest.
            JutsuVisualBurstNetwork.sendTo(viewer, 57, contact,
                    chest.func_178788_d(contact), 1.0F, 9, seed);
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206941_N,
                    SoundCategory.HOSTILE, chest.field_72450_a, chest.field_72448_b, chest.field_72449_c, 0.5F,
                    1.6F + npc.func_70681_au().nextFloat() * 0.2F));
        }
    }

    /** The plating breaks: a burst out of the chest plus break sounds. */
    private static void shatter(ShinobiNpcEntity.CustomEntity npc) {
        Vector3d chest = chest(npc);
        int seed = npc.func_70681_au().nextInt();
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            // The breaking burst is centred on the chest and aimed along the NPC's look vector.
            JutsuVisualBurstNetwork.sendTo(viewer, 57, chest,
                    npc.func_70040_Z(), 1.0F, 10, seed);
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187561_bM,
                    SoundCategory.HOSTILE, chest.field_72450_a, chest.field_72448_b, chest.field_72449_c, 1.0F, 0.7F));
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206940_M,
                    SoundCategory.HOSTILE, chest.field_72450_a, chest.field_72448_b, chest.field_72449_c, 0.8F, 1.3F));
        }
    }
}
