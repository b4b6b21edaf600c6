/*
 * Reads authored socket points from a bundled JSON file once, at class load, and turns them into
 * world positions where a bomb leaves the beast. base picks the socket group by stage, point reads
 * a three-number array, and release rotates that offset by the player's yaw around the player's
 * position. At stage 4 the full beast rig's mouth is used instead. A missing or unreadable
 * resource fails class initialization with an IllegalStateException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

public final class PlayerTailedBeastBombSocket {
	private static final JsonObject SOCKETS = load();

	private PlayerTailedBeastBombSocket() {}

	private static JsonObject load() {
		try (InputStreamReader reader = new InputStreamReader(PlayerTailedBeastBombSocket.class.getResourceAsStream(
			"/assets/iceeramen/data/tailed_beast/bomb_sockets.json"), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader).getAsJsonObject();
		}
		catch (Exception error) {
			throw new IllegalStateException("Missing authored beast bomb sockets", error);
		}
	}

	/**
	 * Stage 4 uses the rig's own group, stage 2 shares one group, and every other stage is chosen
	 * by the beast's tail number.
	 */
	public static String base(int stage, String beast) {
		return stage == 4 ? FullTailedBeastRig.of(beast).base()
			: stage == 2 ? "stage_two_tailed_beast"
			: "bone_stage_tailed_beast_" + TailedBeastDefinitionRegistry.require(beast).getTailNumber();
	}

	public static Vector3d point(String base, String key) {
		// A missing group or key throws instead of returning a default point.
		JsonArray p = SOCKETS.getAsJsonObject(base).getAsJsonArray(key);
		return new Vector3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
	}

	public static Vector3d release(ServerPlayerEntity player, int stage, String beast) {
		if (stage == 4) {
			// Release ahead of the mouth along the look direction by the bomb radius plus a small margin.
			return fullMouth(player, beast).func_178787_e(player.func_70040_Z()
				.func_186678_a(FullTailedBeastRig.of(beast).bombRadius() + 0.10D));
		}
		Vector3d p = point(base(stage, beast), "release_offset");
		// Rotates the local offset by negative yaw: offset (1, 0, 2) stays (1, 0, 2) at yaw 0 and
		// becomes (-2, 0, 1) at yaw 90.
		double yaw = Math.toRadians(-player.field_70177_z);
		return player.func_213303_ch().func_72441_c(
			p.field_72450_a * Math.cos(yaw) + p.field_72449_c * Math.sin(yaw), p.field_72448_b,
			-p.field_72450_a * Math.sin(yaw) + p.field_72449_c * Math.cos(yaw));
	}

	public static Vector3d fullMouth(ServerPlayerEntity player, String beast) {
		FullTailedBeastBodyEntity body = FullTailedBeastBodySystem.body(player);
		FullTailedBeastRig rig = FullTailedBeastRig.of(beast);
		// Without a spawned body, the rig is sampled in a fixed idle pose, scaled and rotated by
		// the player's yaw. With a body, the body's own transform places the mouth in the world.
		AnimalPose.Sample sample = body == null ? rig.sample(2, 0, 80.0D, "idle", 0.0D)
			: body.sample(0.0F);
		if (body != null) return FullTailedBeastBodySystem.worldPoint(player, rig.mouth(sample));
		Vector3d point = rig.mouth(sample).func_186678_a(rig.scale());
		double yaw = Math.toRadians(-player.field_70177_z);
		return player.func_213303_ch().func_72441_c(
			point.field_72450_a * Math.cos(yaw) + point.field_72449_c * Math.sin(yaw), point.field_72448_b,
			-point.field_72450_a * Math.sin(yaw) + point.field_72449_c * Math.cos(yaw));
	}
}
