/*
 * Holds one persisted on/off flag for mission coordinate testing, always stored in the saved data
 * of the server's World.field_234918_g_ world, so every dimension reads the same value. It starts
 * enabled, and a saved tag without the Enabled key also loads as enabled.
 */
package net.mcreator.iceeramen.systems.villagemissions.testing;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

final class VillageMissionCoordinateTestSavedData extends WorldSavedData {
    private static final String DATA_NAME = "iceeramen_mission_coordinate_test";

    private boolean enabled = true;

    private VillageMissionCoordinateTestSavedData() {
        super(DATA_NAME);
    }

    boolean isEnabled() { return enabled; }

    void setEnabled(boolean enabled) {
        // Returning early on an unchanged value means func_76185_a is called only when the flag
        // actually changes.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        func_76185_a();
    }

    @Override
    public void func_76184_a(CompoundNBT tag) {
        enabled = !tag.func_74764_b("Enabled") || tag.func_74767_n("Enabled");
    }

    @Override
    public CompoundNBT func_189551_b(CompoundNBT tag) {
        tag.func_74757_a("Enabled", enabled);
        return tag;
    }

    /**
     * Whatever world is passed in, the lookup goes to the server's World.field_234918_g_ world and
     * throws IllegalStateException when the server has none.
     */
    static VillageMissionCoordinateTestSavedData get(ServerWorld world) {
        ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
        if (overworld == null) {
            throw new IllegalStateException("Mission coordinate testing requires an overworld");
        }
        return overworld.func_217481_x().func_215752_a(VillageMissionCoordinateTestSavedData::new, DATA_NAME);
    }
}
