/*
 * Keeps client-side start ticks of Asura animation events in one compound stored under a single
 * key in an entity's persistent data. accept records or clears the start of a firing, recover or
 * stab event, and age turns a stored start into elapsed ticks plus the partial tick. epicAttack
 * stamps a new stab start whenever it sees a different attack object or an elapsed time that went
 * backwards. The player and NPC layers only read these values through age.
 */
package net.mcreator.iceeramen.client.render.asura;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AsuraVisualState {
    private static final String KEY = "iceeramen_asura_visual";

    private AsuraVisualState() {
    }

    public static boolean accept(Entity entity, String event, boolean mark, int ageTicks) {
        // Any other event name is rejected with false and leaves the data untouched, so callers
        // can tell whether the event was handled.
        if (!"asura_firing".equals(event) && !"asura_recover".equals(event) && !"asura_stab".equals(event)) return false;
        CompoundNBT state = entity.getPersistentData().func_74775_l(KEY);
        // The start is stored as game time minus the event's age. Example: an event 3 ticks old at
        // game time 100 is stored as 97, so age reports 3 at once.
        if (mark) state.func_74772_a(event, entity.field_70170_p.func_82737_E() - ageTicks);
        else state.func_82580_o(event);
        // A new firing drops any stored recovery, so an old recovery cannot outlast the fresh fire
        // clip.
        if (mark && "asura_firing".equals(event)) state.func_82580_o("asura_recover");
        // The compound is written back every time, because reading a missing key yields a compound
        // that is not attached to the entity's data.
        entity.getPersistentData().func_218657_a(KEY, state);
        return true;
    }

    public static double age(Entity entity, String event, float partial) {
        CompoundNBT state = entity.getPersistentData().func_74775_l(KEY);
        // Elapsed time is clamped at zero for starts that lie in the future. Example: start 97,
        // game time 100, partial 0.5 gives 3.5. An absent event gives -1.
        return state.func_74764_b(event)
                ? Math.max(0D, (double) entity.field_70170_p.func_82737_E() + partial - state.func_74763_f(event))
                : -1D;
    }

    public static void epicAttack(Entity entity, Object attack, double elapsed) {
        CompoundNBT state = entity.getPersistentData().func_74775_l(KEY);
        int id = System.identityHashCode(attack);
        // A stab starts when the attack object differs from the last one seen, or when the same
        // attack reports a smaller elapsed time than before, meaning it restarted. A null attack
        // never starts one.
        if (attack != null && (state.func_74762_e("epic_animation") != id
                || elapsed < state.func_74769_h("epic_elapsed"))) {
            state.func_74772_a("asura_stab", entity.field_70170_p.func_82737_E());
        }
        state.func_74768_a("epic_animation", attack == null ? 0 : id);
        // The attack id and elapsed time are saved on every call, and the next call compares
        // against them.
        state.func_74780_a("epic_elapsed", elapsed);
        entity.getPersistentData().func_218657_a(KEY, state);
    }
}
