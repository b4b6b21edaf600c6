/*
 * Drives looping charge sounds for tailed beast raid bombs from the end phase of each client tick.
 * Every five ticks a box scan fills NEARBY with living raid entities. Each tick, active sounds are
 * first checked against their owner and either stopped or moved, with tail-arrival pings played.
 * Then NEARBY is pruned, and a sound is started for any charging owner within audible range that
 * has none. The static maps, the scan timers and activeWorld form shared state that clear resets
 * on a world change, a world unload, logout, or a missing world or player.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombVisualPlan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side charge sound for tailed beast raid bombs. One looping charge sound is kept per raid
 * entity while its bomb is charging, bound to the entity's epoch, cycle start, shot and seed so that
 * a new cycle or shot never reuses an old sound. One low-gain arrival ping is played per tail whose
 * arrival time is crossed during the charge.
 *
 * Nearby raid entities are found by a bounded entity scan every few ticks; the resulting set is then
 * pruned each tick as entities die or leave the world.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastRaidBombChargeSound extends TickableSound {
    /** Distance within which a charge is audible; volume rolls off linearly to zero here. */
    private static final double AUDIBLE_DISTANCE = 144.0;
    /**
     * The scan box is inflated by this in every direction, so it reaches past AUDIBLE_DISTANCE
     * (144). Owners just out of earshot are already in NEARBY when the listener approaches.
     */
    private static final double SEARCH_DISTANCE = 208.0;
    private static final ResourceLocation CHARGE = new ResourceLocation("iceeramen", "player_beast_bomb_charge");
    /**
     * Chosen instead of CHARGE when the owner's bombChargeRate exceeds 1.
     */
    private static final ResourceLocation RECHARGE = new ResourceLocation("iceeramen", "raid_beast_bomb_recharge");
    private static final ResourceLocation ABSORB = new ResourceLocation("iceeramen", "player_beast_bomb_absorb");
    /**
     * Holds at most one sound per owner. Entries leave only through the tick loop or clear.
     */
    private static final Map<TailedBeastRaidEntity, TailedBeastRaidBombChargeSound> ACTIVE = new HashMap<>();
    private static final Set<TailedBeastRaidEntity> NEARBY = new HashSet<>();
    /**
     * The world that all static state belongs to. If the client world differs, everything is
     * cleared first.
     */
    private static ClientWorld activeWorld;
    private static long nextScan;
    /**
     * With nextScan at 0 and lastScan at the minimum, the first tick after a reset always scans.
     */
    private static long lastScan = Long.MIN_VALUE;
    /**
     * Counts every arrival ping played. clear does not reset it.
     */
    private static long absorptionCount;

    private final TailedBeastRaidEntity owner;
    private final UUID ownerId;
    private final int epoch;
    private final int shot;
    private final long cycleStart;
    private final long seed;
    private double lastAge;

    /**
     * The owner's identity, epoch, cycle start, shot and seed are captured here, and ended
     * compares them every tick. lastAge starts at the current age, so arrivals before this sound
     * began are never pinged. The sound does not repeat, and built-in attenuation is off because
     * updatePosition scales the volume itself. Ticking once here sets position and volume before
     * playback.
     */
    private TailedBeastRaidBombChargeSound(TailedBeastRaidEntity owner, SoundEvent sound) {
        super(sound, SoundCategory.PLAYERS);
        this.owner = owner;
        this.ownerId = owner.func_110124_au();
        this.epoch = owner.encounterEpoch();
        this.cycleStart = owner.bombChargeCycleStart();
        this.shot = owner.barrageShot();
        this.seed = owner.bombChargeSeed();
        this.lastAge = owner.bombChargeAge(0.0F);
        this.field_147662_b = 0.2F;
        this.field_147659_g = false;
        this.field_147666_i = ISound.AttenuationType.NONE;
        this.field_147663_c = 1.0F;
        func_73660_a();
    }

    /**
     * Any change to the captured values means a new shot or cycle, so the old sound ends rather
     * than being reused.
     */
    private boolean ended(Minecraft minecraft) {
        return minecraft.field_71441_e == null || minecraft.field_71439_g == null || owner.field_70170_p != minecraft.field_71441_e
                || owner.field_70128_L || minecraft.field_71441_e.func_73045_a(owner.func_145782_y()) != owner
                || !owner.raidAlive() || !ownerId.equals(owner.func_110124_au()) || epoch != owner.encounterEpoch()
                || cycleStart != owner.bombChargeCycleStart() || shot != owner.barrageShot()
                || seed != owner.bombChargeSeed()
                || !charging(owner.bombChargeAge(0.0F));
    }

    @Override
    public void func_73660_a() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (ended(minecraft)) {
            func_239509_o_();
            return;
        }
        updatePosition(minecraft);
    }

    private void updatePosition(Minecraft minecraft) {
        Vector3d center = owner.bombChargeCenter(0.0F);
        field_147660_d = center.field_72450_a;
        field_147661_e = center.field_72448_b;
        field_147658_f = center.field_72449_c;
        // Linear roll-off reaches zero at the audible distance.
        Vector3d listener = minecraft.field_71460_t.func_215316_n().func_216785_c();
        // Worked value: a listener 72 blocks away gets 0.2 × (1 − 0.5) = 0.1. At 144 blocks or
        // more the volume is clamped to 0.
        field_147662_b = 0.2F * (float) Math.max(0.0, 1.0 - listener.func_72438_d(center) / AUDIBLE_DISTANCE);
    }

    private void arrivals(Minecraft minecraft) {
        double age = owner.bombChargeAge(0.0F);
        // Only arrivals after the last age this sound saw are returned, so each tail pings at most
        // once per sound.
        long arrivals = crossedArrivals(seed, lastAge, age);
        SoundEvent sound = IceeramenModElements.sounds.get(ABSORB);
        if (sound != null && arrivals != 0L) {
            Vector3d at = owner.bombChargeCenter(0.0F);
            // The 48 bits map to tail indices 0–47. Red tails ping at the lower pitch, 0.8.
            for (int index = 0; index < 48; index++) {
                if ((arrivals & (1L << index)) != 0L) {
                    minecraft.field_71441_e.func_184134_a(at.field_72450_a, at.field_72448_b, at.field_72449_c, sound, SoundCategory.PLAYERS,
                            0.06F, PlayerTailedBeastBombVisualPlan.red(index) ? 0.8F : 1.15F, false);
                    absorptionCount++;
                }
            }
        }
        // Taking the maximum means an age that moves backwards never re-arms arrivals that were
        // already played.
        lastAge = Math.max(lastAge, age);
    }

    /** True while the bomb charge age lies within the charging window. */
    static boolean charging(double age) {
        // The window is [8, 80): an age of 8.0 is charging, while 80.0 is not, and NaN or infinite
        // ages are not either.
        return Double.isFinite(age) && age >= 8.0D && age < 80.0D;
    }

    /** Bit mask of the tail arrivals whose arrival time falls in (previousAge, age]. */
    static long crossedArrivals(long seed, double previousAge, double age) {
        // The interval is half-open, so consecutive calls never double-count. With ages 10→12 then
        // 12→14, an arrival at 12 is reported only by the first call.
        if (!Double.isFinite(previousAge) || !Double.isFinite(age) || age <= previousAge) {
            return 0L;
        }
        long crossed = 0L;
        for (int index = 0; index < 48; index++) {
            double arrival = PlayerTailedBeastBombVisualPlan.arrival(seed, index);
            if (arrival > previousAge && arrival <= age) {
                crossed |= 1L << index;
            }
        }
        return crossed;
    }

    @SubscribeEvent
    public static void client(TickEvent.ClientTickEvent event) {
        // Running only in the END phase keeps the work to once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
            clear(minecraft);
            return;
        }
        if (activeWorld != minecraft.field_71441_e) {
            clear(minecraft);
            activeWorld = minecraft.field_71441_e;
        }
        long now = minecraft.field_71441_e.func_82737_E();
        // A world time earlier than the last scan also forces a rescan, so a clock that goes
        // backwards cannot stall scanning for a long time.
        if (now >= nextScan || now < lastScan) {
            Vector3d listener = minecraft.field_71460_t.func_215316_n().func_216785_c();
            NEARBY.clear();
            NEARBY.addAll(minecraft.field_71441_e.func_175647_a(TailedBeastRaidEntity.class,
                    new AxisAlignedBB(listener, listener).func_186662_g(SEARCH_DISTANCE), TailedBeastRaidEntity::raidAlive));
            lastScan = now;
            nextScan = now + 5L;
        }
        // Existing sounds are handled before new ones start, and removal goes through the iterator
        // so the map is not changed during iteration.
        for (Iterator<TailedBeastRaidBombChargeSound> sounds = ACTIVE.values().iterator(); sounds.hasNext(); ) {
            TailedBeastRaidBombChargeSound sound = sounds.next();
            if (sound.ended(minecraft)) {
                stop(minecraft, sound);
                sounds.remove();
            } else {
                sound.updatePosition(minecraft);
                // Arrivals keep being tracked even after the listener moves out of range.
                sound.arrivals(minecraft);
            }
        }
        Vector3d listener = minecraft.field_71460_t.func_215316_n().func_216785_c();
        for (Iterator<TailedBeastRaidEntity> nearby = NEARBY.iterator(); nearby.hasNext(); ) {
            TailedBeastRaidEntity owner = nearby.next();
            // These are the same liveness checks ended uses, which keeps NEARBY from holding
            // owners whose sounds would end at once.
            if (owner.field_70128_L || owner.field_70170_p != minecraft.field_71441_e || !owner.raidAlive()
                    || minecraft.field_71441_e.func_73045_a(owner.func_145782_y()) != owner) {
                nearby.remove();
            } else if (!ACTIVE.containsKey(owner) && charging(owner.bombChargeAge(0.0F))
                    && !(listener.func_72436_e(owner.bombChargeCenter(0.0F)) >= AUDIBLE_DISTANCE * AUDIBLE_DISTANCE)) {
                SoundEvent charge = IceeramenModElements.sounds.get(owner.bombChargeRate() > 1.0F ? RECHARGE : CHARGE);
                if (charge == null) {
                    // A sound event that is not registered only skips this owner. It is tried
                    // again on the next tick.
                    continue;
                }
                TailedBeastRaidBombChargeSound sound = new TailedBeastRaidBombChargeSound(owner, charge);
                ACTIVE.put(owner, sound);
                minecraft.func_147118_V().func_147682_a(sound);
            }
        }
    }

    private static void stop(Minecraft minecraft, TailedBeastRaidBombChargeSound sound) {
        // The sound is marked done and also stopped in the sound handler, so it ends at once
        // instead of on its next tick.
        sound.func_239509_o_();
        minecraft.func_147118_V().func_147683_b(sound);
    }

    private static void clear(Minecraft minecraft) {
        for (TailedBeastRaidBombChargeSound sound : ACTIVE.values()) {
            stop(minecraft, sound);
        }
        ACTIVE.clear();
        NEARBY.clear();
        activeWorld = null;
        // Resetting the scan timers makes the first tick after a clear rescan immediately.
        nextScan = 0L;
        lastScan = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Unloads of other worlds leave the current state alone.
        if (event.getWorld() == activeWorld) {
            clear(Minecraft.func_71410_x());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clear(Minecraft.func_71410_x());
    }

    /**
     * Read-only views of the static state. None of them change it.
     */
    public static long absorptionsPlayed() {
        return absorptionCount;
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    public static boolean isActive(TailedBeastRaidEntity owner) {
        return ACTIVE.containsKey(owner);
    }
}
