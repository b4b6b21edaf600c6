package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;

/**
 * Single per-tick dispatcher for the story-kit move systems. Each move system
 * keeps its own state; this class only collects the calls in one place.
 *
 * <p>{@link #isScripted(LivingEntity)} reports whether any of those systems is
 * currently mid-action for an entity.
 */
public final class StoryKitMoves {

    private StoryKitMoves() {
    }

    /**
     * Run every per-tick mechanics system for one drive. Returns
     * {@code true} when one of them owns the movement this tick; except for
     * {@link MoonMercenaryJutsu}, the NPC's navigator path is cleared then.
     */
    public static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        // A null NPC claims nothing, so no system is polled for it.
        if (npc == null) {
            return false;
        }
        // Checked first; claims the drive without clearing the path.
        if (MoonMercenaryJutsu.ownsTick(npc)) {
            return true;
        }
        // Order is priority: each branch returns, so the first system that claims the tick wins
        // and the ones after it are not called this tick.
        if (DosuEchoJutsu.ownsTick(npc)) {
            npc.func_70661_as().func_75499_g();
            return true;
        }
        if (GaaraSandCoffin.ownsTick(npc)) {
            npc.func_70661_as().func_75499_g();
            return true;
        }
        if (ZakuAirwaves.ownsTick(npc)) {
            npc.func_70661_as().func_75499_g();
            return true;
        }
        if (KinBellEntities.ownsTick(npc)) {
            npc.func_70661_as().func_75499_g();
            return true;
        }
        // The || chain short-circuits the same way. Any system whose ownsTick does per-tick work
        // gets no call while an earlier one in the chain holds the drive.
        if (YugitoFlyingClaw.ownsTick(npc)
                || RaikageLightningMoves.ownsTick(npc)
                || KillerBAcrobat.ownsTick(npc)
                || KitsuchiSandwich.ownsTick(npc)
                || ChojuroHiramekarei.ownsTick(npc)
                || KumoKenjutsu.ownsTick(npc)
                || GariLandmineFist.ownsTick(npc)
                || QuickBeheadingDance.ownsTick(npc)
                || MightGuyEighthGate.ownsTick(npc)
                || TemariFanKit.ownsTick(npc)) {
            npc.func_70661_as().func_75499_g();
            return true;
        }
        return false;
    }

    /**
     * {@code true} while ANY story-kit system is mid-action for the given
     * entity.
     */
    public static boolean isScripted(@Nullable net.minecraft.entity.LivingEntity npc) {
        // Unlike ownsTick, npc may be null here and goes unchecked to every system. The order does
        // not change the result, only which checks run.
        return KinBellEntities.isScripted(npc)
                || DosuEchoJutsu.isScripted(npc)
                || GaaraSandCoffin.isScripted(npc)
                || ZakuAirwaves.isActing(npc)
                || YugitoFlyingClaw.isLeaping(npc)
                || RaikageLightningMoves.isActing(npc)
                || KillerBAcrobat.isFlurrying(npc)
                || KitsuchiSandwich.isCasting(npc)
                || ChojuroHiramekarei.isSwinging(npc)
                || KumoKenjutsu.isActing(npc)
                || GariLandmineFist.isActing(npc)
                || MoonMercenaryJutsu.isScripted(npc)
                || QuickBeheadingDance.isCasting(npc)
                || MightGuyEighthGate.isActing(npc)
                || TemariFanKit.isScripted(npc);
    }
}
