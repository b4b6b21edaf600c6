/*
 * Plays client-side sounds for dust beam entities and for one shared beam clash. At the END phase
 * of each client tick, onClientTick passes every DustBeamEntity in the loaded world to tickBeam.
 * tickBeam keeps one BeamSoundSet per entity id in BEAM_SOUNDS, and onClientTick then prunes sets
 * whose beam has gone. A set plays a charge sound while field_70173_aa is below 40 and an active
 * sound from 40 up to 200, each as a BeamEntitySound that follows the beam. The clash sound is a
 * single ClashCollisionSound tagged with clashSessionId, started or moved by tickClash and ended
 * by stopClash.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The client event bus calls onClientTick without any caller in this class, and the private
 * constructor keeps the class static-only.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DustBeamSoundClientHandler {

    private static final ResourceLocation DUST_BEAM_START = new ResourceLocation("iceeramen", "dust_beam_start");
    private static final ResourceLocation BEAM_CLASH_COLLIDE = new ResourceLocation("iceeramen", "beam_clash_collide");

    /**
     * Keyed by func_145782_y, so an entity that reuses an id finds the older entity's set, which
     * tickBeam then replaces.
     */
    private static final Map<Integer, BeamSoundSet> BEAM_SOUNDS = new HashMap<Integer, BeamSoundSet>();

    private static ClashCollisionSound clashSound;
    /**
     * Zero means no clash is playing, and stopClash treats zero as "stop whatever is playing".
     */
    private static int clashSessionId;

    private DustBeamSoundClientHandler() {
    }

    public static void tickBeam(KekkeiJutsuEntities.DustBeamEntity beam) {
        // Does nothing unless the beam has a world and that world's field_72995_K is true.
        if (beam == null || beam.field_70170_p == null || !beam.field_70170_p.field_72995_K) {
            return;
        }

        BeamSoundSet set = BEAM_SOUNDS.get(Integer.valueOf(beam.func_145782_y()));
        // The same id now holds a different object, so the old object's sounds are stopped before
        // a new set is built.
        if (set != null && set.beam != beam) {
            set.stop();
            BEAM_SOUNDS.remove(Integer.valueOf(beam.func_145782_y()));
            set = null;
        }
        // A removed or dead beam drops its set and never gets a new one.
        if (beam.field_70128_L || !beam.func_70089_S()) {
            if (set != null) {
                set.stop();
                BEAM_SOUNDS.remove(Integer.valueOf(beam.func_145782_y()));
            }
            return;
        }

        if (set == null) {
            set = new BeamSoundSet(beam);
            BEAM_SOUNDS.put(Integer.valueOf(beam.func_145782_y()), set);
        }
        set.tick();
    }

    public static void tickClash(int sessionId, Vector3d collisionPoint, boolean shouldPlay) {
        if (!shouldPlay || collisionPoint == null) {
            stopClash(sessionId);
            return;
        }

        // Restarts the sound when none exists, the session changed or the current sound reports
        // func_147667_k. The old session is stopped first so that two clash sounds never overlap.
        if (clashSound == null || clashSessionId != sessionId || clashSound.func_147667_k()) {
            stopClash(clashSessionId);
            SoundEvent sound = sound(BEAM_CLASH_COLLIDE);
            // If the registry has no such sound, nothing plays and clashSound stays null, so the
            // next call tries again.
            if (sound == null) {
                return;
            }
            clashSessionId = sessionId;
            clashSound = new ClashCollisionSound(sessionId, sound, collisionPoint);
            play(clashSound);
        }
        // Runs on every call, so the sound follows a moving collision point.
        clashSound.setPosition(collisionPoint);
    }

    public static void stopClash(int sessionId) {
        // A non-zero id that does not match is ignored, so a stale session cannot cut off a newer
        // one.
        if (clashSound == null || (sessionId != 0 && sessionId != clashSessionId)) {
            return;
        }
        clashSound.stopNow();
        stop(clashSound);
        clashSound = null;
        clashSessionId = 0;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase passes, so the body runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null && minecraft.field_71441_e != null) {
            for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
                if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
                    tickBeam((KekkeiJutsuEntities.DustBeamEntity) entity);
                }
            }
        }

        // tickBeam only reaches entities still listed in the world, so this pass clears sets whose
        // beam left the list or whose world changed.
        Iterator<Map.Entry<Integer, BeamSoundSet>> iterator = BEAM_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            BeamSoundSet set = iterator.next().getValue();
            if (set == null) {
                iterator.remove();
                continue;
            }
            if (set.shouldRemove()) {
                set.stop();
                iterator.remove();
            }
        }
    }

    private static SoundEvent sound(ResourceLocation id) {
        return ForgeRegistries.SOUND_EVENTS.getValue(id);
    }

    private static void play(ISound sound) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.func_147118_V() == null || sound == null) {
            return;
        }
        minecraft.func_147118_V().func_147682_a(sound);
    }

    private static void stop(ISound sound) {
        Minecraft minecraft = Minecraft.func_71410_x();
        SoundHandler handler = minecraft == null ? null : minecraft.func_147118_V();
        if (handler != null && sound != null) {
            handler.func_147683_b(sound);
        }
    }

    /**
     * Holds one beam's two sounds. The started flags let each sound begin at most once per set,
     * even after it has stopped.
     */
    private static final class BeamSoundSet {
        private final KekkeiJutsuEntities.DustBeamEntity beam;
        private BeamEntitySound chargeSound;
        private BeamEntitySound activeSound;
        private boolean chargeStarted;
        private boolean activeStarted;

        private BeamSoundSet(KekkeiJutsuEntities.DustBeamEntity beam) {
            this.beam = beam;
        }

        private void tick() {
            if (beam == null || beam.field_70128_L || !beam.func_70089_S()) {
                stop();
                return;
            }
            if (beam.isGoldenWheelApertureFading()) {
                stop();
                return;
            }

            // The charge sound only starts if the set exists by tick 40, so a set created at tick
            // 55 never plays it. Golden wheel beams skip the sound but still set chargeStarted.
            if (!chargeStarted && beam.field_70173_aa <= 40) {
                chargeStarted = true;
                if (!beam.isGoldenWheel()) {
                    SoundEvent sound = sound(DUST_BEAM_START);
                    if (sound != null) {
                        chargeSound = new BeamEntitySound(sound, beam, 0.92F, 40, SoundStage.CHARGE);
                        play(chargeSound);
                    }
                }
            }
            // Ends the charge at tick 40, when the active window opens, or earlier if the sound
            // has already finished.
            if (chargeSound != null && (beam.field_70173_aa >= 40 || chargeSound.func_147667_k())) {
                chargeSound.stopNow();
                DustBeamSoundClientHandler.stop(chargeSound);
                chargeSound = null;
            }

            // The window runs from tick 40 up to, but not including, 200. That is 160 ticks, which
            // matches the active sound's maxTicks.
            boolean activeWindow = beam.field_70173_aa >= 40
                    && beam.field_70173_aa < 200;
            // activeStarted is only set once the sound is found, so a missing registry entry is
            // retried on every tick.
            if (!activeStarted && activeWindow && !beam.isClashControlled()) {
                SoundEvent sound = sound(BEAM_CLASH_COLLIDE);
                if (sound != null) {
                    activeStarted = true;
                    activeSound = new BeamEntitySound(sound, beam, 0.82F, 160, SoundStage.ACTIVE);
                    play(activeSound);
                }
            }
            // While isClashControlled is true, the clash sound takes over from this one.
            // activeStarted stays true, so the active sound does not start again after the clash
            // ends.
            if (activeSound != null && (!activeWindow || beam.isClashControlled() || activeSound.func_147667_k())) {
                activeSound.stopNow();
                DustBeamSoundClientHandler.stop(activeSound);
                activeSound = null;
            }
        }

        private void stop() {
            if (chargeSound != null) {
                chargeSound.stopNow();
                DustBeamSoundClientHandler.stop(chargeSound);
                chargeSound = null;
            }
            if (activeSound != null) {
                activeSound.stopNow();
                DustBeamSoundClientHandler.stop(activeSound);
                activeSound = null;
            }
        }

        private boolean shouldRemove() {
            // Also true when the beam's world is no longer the client's current world.
            return beam == null || beam.field_70128_L || !beam.func_70089_S()
                    || beam.field_70170_p != Minecraft.func_71410_x().field_71441_e;
        }
    }

    private enum SoundStage {
        CHARGE,
        ACTIVE
    }

    /**
     * Moves to the beam's position on every tick, does not repeat and fades linearly with
     * distance. It finishes at whichever limit it reaches first.
     */
    private static final class BeamEntitySound extends TickableSound {
        private final KekkeiJutsuEntities.DustBeamEntity beam;
        private final int maxTicks;
        private final SoundStage stage;
        private int age;

        private BeamEntitySound(SoundEvent sound, KekkeiJutsuEntities.DustBeamEntity beam, float volume, int maxTicks, SoundStage stage) {
            super(sound, SoundCategory.PLAYERS);
            this.beam = beam;
            this.field_147662_b = volume;
            this.field_147663_c = 1.0F;
            this.field_147659_g = false;
            this.field_147665_h = 0;
            // Clamped to at least one tick, so a zero or negative value still ends after the first
            // tick.
            this.maxTicks = Math.max(1, maxTicks);
            this.stage = stage;
            this.field_147666_i = ISound.AttenuationType.LINEAR;
            updatePosition();
        }

        @Override
        public void func_73660_a() {
            // age counts the sound's own ticks, not the beam's. An active sound started at beam
            // tick 40 with maxTicks 160 ends at about beam tick 200 either way.
            age++;
            if (beam == null || beam.field_70128_L || !beam.func_70089_S() || age >= maxTicks) {
                func_239509_o_();
                return;
            }
            // The stage checks repeat BeamSoundSet's limits, so the sound also stops itself if the
            // set stops ticking it.
            if (stage == SoundStage.CHARGE && beam.field_70173_aa >= 40) {
                func_239509_o_();
                return;
            }
            if (stage == SoundStage.ACTIVE && (beam.isClashControlled() || beam.field_70173_aa >= 200)) {
                func_239509_o_();
                return;
            }
            updatePosition();
        }

        private void updatePosition() {
            // A null beam places the sound at the zero vector.
            Vector3d position = beam == null ? Vector3d.field_186680_a : beam.func_213303_ch();
            this.field_147660_d = position.field_72450_a;
            this.field_147661_e = position.field_72448_b;
            this.field_147658_f = position.field_72449_c;
        }

        private void stopNow() {
            func_239509_o_();
        }
    }

    /**
     * Stays where tickClash last placed it and finishes after 120 of its own ticks. If the
     * collision continues, tickClash then sees func_147667_k and starts a fresh sound for the same
     * session.
     */
    private static final class ClashCollisionSound extends TickableSound {
        private int age;

        private ClashCollisionSound(int sessionId, SoundEvent sound, Vector3d position) {
            super(sound, SoundCategory.PLAYERS);
            this.field_147662_b = 1.0F;
            this.field_147663_c = 1.0F;
            this.field_147659_g = false;
            this.field_147665_h = 0;
            this.field_147666_i = ISound.AttenuationType.LINEAR;
            setPosition(position);
        }

        @Override
        public void func_73660_a() {
            age++;
            if (age >= 120) {
                func_239509_o_();
            }
        }

        private void setPosition(Vector3d position) {
            // A null position keeps the previous coordinates.
            if (position == null) {
                return;
            }
            this.field_147660_d = position.field_72450_a;
            this.field_147661_e = position.field_72448_b;
            this.field_147658_f = position.field_72449_c;
        }

        private void stopNow() {
            func_239509_o_();
        }
    }
}
