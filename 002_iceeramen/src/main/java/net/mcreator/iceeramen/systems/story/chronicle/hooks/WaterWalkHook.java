package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;

/**
 * water_walk \u2014 accumulate distance walked while {@link ChakraWaterWalkSystem} is
 * supporting the player on water. The movement check itself lives in that system, so
 * with Chakra Control on, walking across water counts.
 */
public final class WaterWalkHook implements ChronicleHooks.Hook {

    /**
     * Stored as the hook id; renaming it orphans saved progress and chronicle entries that use it.
     */
    public static final String ID = "water_walk";
    static final String BLOCKS = "blocks";
    static final int DEFAULT_BLOCKS = 40;
    // State.
    private static final String WALKED = "walked"; // double: blocks already counted
    private static final String LAST_X = "lx", LAST_Z = "lz";

    @Override
    public List<String> validate(JsonObject params) {
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (BLOCKS.equals(key)) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                    errors.add("blocks must be a whole number of blocks (10-200)");
                    continue;
                }
                double blocks = value.getAsDouble();
                // Rejects fractions and anything outside 10-200 inclusive, so a valid value passes
                // through blocks() unclamped.
                if (blocks != Math.floor(blocks) || blocks < 10 || blocks > 200) {
                    errors.add("blocks must be 10-200");
                }
            } else if ("toward".equals(key)) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                        || !value.getAsString().matches("[a-z0-9_.]+(#[a-z0-9_]+)?")) {
                    errors.add("toward must be a site id or site#anchor");
                }
            } else {
                errors.add("unknown parameter " + key);
            }
        }
        return errors;
    }

    /** Optional site to walk toward (site id or site#anchor). */
    static final String TOWARD = "toward";

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context run) {
        ServerPlayerEntity player = run.player;
        // Starts from the stored total, so progress carries across ticks.
        double walked = run.data.func_74769_h(WALKED);

        if (onWater(player)) {
            // Steps longer than MAX_SAMPLE_STEP are teleports, not walking, and are not counted.
            if (run.data.func_74764_b(LAST_X)) {
                double dx = player.func_226277_ct_() - run.data.func_74769_h(LAST_X);
                double dz = player.func_226281_cx_() - run.data.func_74769_h(LAST_Z);
                double step = Math.sqrt(dx * dx + dz * dz);
                // At a walking pace of 0.25 blocks per tick each step adds 0.25. A 5-block jump
                // adds nothing but still becomes the new baseline.
                if (step <= MAX_SAMPLE_STEP) walked += step;
            }
            run.data.func_74780_a(LAST_X, player.func_226277_ct_());
            run.data.func_74780_a(LAST_Z, player.func_226281_cx_());
        } else {
            // Jumping or swimming over water is not walking it: forget the last position.
            run.data.func_82580_o(LAST_X);
            run.data.func_82580_o(LAST_Z);
        }

        // Read before the overwrite so a whole-block crossing can be detected, e.g. 11.9 to 12.1
        // notifies once.
        int before = (int) run.data.func_74769_h(WALKED);
        run.data.func_74780_a(WALKED, walked);
        // Completion wins over the change notice; the final total is saved either way.
        if (walked >= blocks(run.params)) return "+";
        if ((int) walked != before) ChronicleHookAccess.changed(player, "Chronicle water walk");
        return null;
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context run) {
        int target = blocks(run.params);
        // Floored and capped so the display never passes the target, e.g. 41.7 of 40 shows 40 /
        // 40.
        int shown = Math.min(target, (int) Math.floor(run.data.func_74769_h(WALKED)));
        // The hint appears only while nothing has been counted and the player is off the water.
        String note = !onWater(run.player) && shown <= 0 ? " (Chakra Control on)" : "";
        return String.format(Locale.ROOT, "On the water: %d / %d blocks", shown, target) + note;
    }

    /** Alive, not spectating, riding, flying or in water, and supported by a water surface. */
    static boolean onWater(ServerPlayerEntity player) {
        return player.func_70089_S() && !player.func_175149_v() && !player.func_184218_aH()
                && !player.field_71075_bZ.field_75100_b && !player.func_70090_H()
                && ChakraWaterWalkSystem.isSupportedByWaterSurface(player);
    }

    static int blocks(@Nullable JsonObject params) {
        // A missing or non-primitive value falls back to 40. Other values are clamped to 10-200.
        if (params == null || !params.has(BLOCKS) || !params.get(BLOCKS).isJsonPrimitive()) return DEFAULT_BLOCKS;
        return MathHelper.func_76125_a(params.get(BLOCKS).getAsInt(), 10, 200);
    }

    // Autopilot: stroll along a fixed heading, keeping the feet on the water surface or,
    // failing that, on nearby ground.
    /** Largest per-tick walk step worth reading as walking; more is a teleport. */
    static final double MAX_SAMPLE_STEP = 4.0;
    private static final String AUTOPILOT_HEADING = "water_walk.heading";

    @Override
    public void autopilot(ChronicleHooks.Context run) {
        ServerPlayerEntity player = run.player;
        if (!(player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // The heading is computed once and cached in scratch, so it stays fixed for the rest of
        // the run.
        double[] heading = (double[]) run.scratch.get(AUTOPILOT_HEADING);
        if (heading == null) {
            ChronicleSites.Point aim = null;
            if (run.params.has(TOWARD)) aim = run.place(run.params.get(TOWARD).getAsString());
            double dx;
            double dz;
            // Uses Manhattan distance over 1 so that a target under the player never yields a
            // near-zero direction.
            if (aim != null && Math.abs((aim.x + 0.5) - player.func_226277_ct_())
                    + Math.abs((aim.z + 0.5) - player.func_226281_cx_()) > 1) {
                dx = (aim.x + 0.5) - player.func_226277_ct_();
                dz = (aim.z + 0.5) - player.func_226281_cx_();
            } else {
                double rad = Math.toRadians(player.field_70177_z); // yaw: -sin x, cos z
                dx = -Math.sin(rad);
                dz = Math.cos(rad);
            }
            // The 0.0001 floor keeps the normalization from dividing by zero.
            double length = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
            heading = new double[] {dx / length, dz / length};
            run.scratch.put(AUTOPILOT_HEADING, heading);
        }
        // 0.25 blocks per tick is 5 blocks per second, well under MAX_SAMPLE_STEP, so autopilot
        // steps are counted.
        double step = 0.25; // blocks per tick
        double nx = player.func_226277_ct_() + heading[0] * step;
        double nz = player.func_226281_cx_() + heading[1] * step;
        int bx = MathHelper.func_76128_c(nx);
        int bz = MathHelper.func_76128_c(nz);
        int feetY = MathHelper.func_76128_c(player.func_226278_cu_() + 0.01);
        double standY = Double.NaN;
        // Look for a water surface from the feet block down to four blocks below it.
        for (int dy = 1; dy >= -3; dy--) {
            // Checks from the block at the feet down to four below, top first, so the highest
            // surface wins.
            BlockPos surface = new BlockPos(bx, feetY - 1 + dy, bz);
            if (ChakraWaterWalkSystem.isWaterSurface(world, surface)) {
                standY = surface.func_177956_o() + 1.0; // feet land just above the surface
                break;
            }
        }
        if (Double.isNaN(standY)) {
            BlockPos floor = StoryActorPlacement.floorNear(world, bx, feetY, bz, false, 3);
            // The fallback ground search is used only when no water surface was found.
            if (floor == null) return; // neither water nor ground ahead: hold position
            standY = floor.func_177956_o();
        }
        // atan2(z, x) in degrees minus 90 gives Minecraft yaw. For example, heading (0, 1) gives
        // 90 - 90 = 0, facing +z.
        float yaw = (float) (MathHelper.func_181159_b(heading[1], heading[0]) * 180.0 / Math.PI) - 90.0F;
        player.field_70143_R = 0.0F;
        player.field_71135_a.func_147364_a(nx, standY, nz, yaw, 10.0F);
    }
}
