/*
 * Builds collision geometry for the Manda model. It samples the rest pose once to fix a scale, a
 * floor offset and tail measurements, then maps bone vertices and anchors into world space from an
 * origin and yaw. Scene combines a pose with an optional wrap curve: it lays fixed-length body
 * modules along the curve and blends the tail bones onto its end, giving one hit box per part and
 * an overall bound. pose and blend add a procedural neck sway and cross-fade between actions.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class MandaRig {
	public static final AnimalPose MODEL = new AnimalPose("manda", "manda");
	public static final AnimalPose MODULE = new AnimalPose("manda_body_segment", null);
	public static final AnimalPose.Sample REST = MODEL.sample(null, 0D);
	/**
	 * The order comes from the rest pose's cube map and fixes each bone's slot in
	 * Scene.partBounds; module slots start right after, at MODULE_PART_START.
	 */
	public static final List<String> HIT_BONES = Collections.unmodifiableList(new ArrayList<>(REST.cubeBounds().keySet()));
	public static final int MODULE_PART_START = HIT_BONES.size();
	/**
	 * Example: with N named bones, parts 0..N-1 are bones and N..N+255 are coil modules.
	 */
	public static final int PART_COUNT = MODULE_PART_START + MandaRules.MAX_MODULES;

	public static final AxisAlignedBB AUTHORED_BOUNDS = GedoPose.bounds(solidBounds(REST));
	/**
	 * Scales the rest bounds so their height becomes 12 blocks; FLOOR then lifts the lowest point
	 * of that scaled box to y = 0.
	 */
	public static final float SCALE = (float) (12D / AUTHORED_BOUNDS.func_216360_c());
	public static final double FLOOR = -AUTHORED_BOUNDS.field_72338_b * SCALE;
	public static final double RADIUS = 13.763937255112296D * SCALE / 16D;
	public static final double LENGTH = 10.07458015865818D * SCALE / 16D;
	public static final double RIDER_PELVIS_HEIGHT = 0.75D;

	/**
	 * Tail data covers body_07_skin through body_20_skin, 14 bones, all measured in the rest pose
	 * at zero origin and zero yaw.
	 */
	public static final Map<String, MandaCurve.Frame> TAIL_REST = new LinkedHashMap<>();
	public static final Map<String, AxisAlignedBB> TAIL_BOXES = new LinkedHashMap<>();
	public static final Map<String, Double> TAIL_OFFSETS = new LinkedHashMap<>();
	public static final double TAIL_LENGTH;
	static {
		double length = 0D;
		Vector3d previous = null;
		// TAIL_OFFSETS holds the cumulative distance between successive bone origins, so
		// body_07_skin gets 0 and each later bone gets its path length back to it.
		for (int i = 7; i <= 20; i++) {
			String bone = String.format(Locale.ROOT, "body_%02d_skin", i);
			MandaCurve.Frame frame = frame(REST, bone, Vector3d.field_186680_a, 0F);
			if (previous != null)
				length += previous.func_72438_d(frame.origin);
			TAIL_OFFSETS.put(bone, length);
			TAIL_REST.put(bone, frame);
			AxisAlignedBB local = null;
			// Only the first 8 vertices form the bone's box. They are stored in the bone's own
			// rest frame so Scene can place them again with frame.box after the frame moves.
			for (double[] vertex : REST.vertices(bone).subList(0, 8)) {
				Vector3d v = frame.inverse(worldPoint(vec(vertex), Vector3d.field_186680_a, 0F));
				AxisAlignedBB b = new AxisAlignedBB(v, v);
				local = local == null ? b : local.func_111270_a(b);
			}
			TAIL_BOXES.put(bone, local);
			previous = frame.origin;
		}
		// One LENGTH is added past the last origin so the final bone's own extent is counted.
		TAIL_LENGTH = length + LENGTH;
	}

	private MandaRig() {
	}

	/**
	 * Replaces the cube box of each body_*_skin bone with the box of its first 8 vertices and
	 * leaves other bones as cubeBounds reports them; the map from cubeBounds is edited and
	 * returned.
	 */
	public static Map<String, AxisAlignedBB> solidBounds(AnimalPose.Sample pose) {
		Map<String, AxisAlignedBB> boxes = pose.cubeBounds();
		for (String bone : boxes.keySet()) {
			if (bone.startsWith("body_") && bone.endsWith("_skin")) {
				AxisAlignedBB b = null;
				for (double[] vertex : pose.vertices(bone).subList(0, 8)) {
					Vector3d p = vec(vertex);
					AxisAlignedBB v = new AxisAlignedBB(p, p);
					b = b == null ? v : b.func_111270_a(v);
				}
				boxes.put(bone, b);
			}
		}
		return boxes;
	}

	public static Vector3d vec(double[] p) {
		return new Vector3d(p[0], p[1], p[2]);
	}

	/**
	 * Scales first, then lifts by FLOOR, rotates about Y by -yaw and only then translates, so
	 * rotation pivots on the model origin rather than the world origin.
	 */
	public static Vector3d worldPoint(Vector3d p, Vector3d origin, float yaw) {
		return p.func_186678_a(SCALE).func_72441_c(0D, FLOOR, 0D)
				.func_178785_b((float) -Math.toRadians(yaw)).func_178787_e(origin);
	}

	public static AxisAlignedBB worldBounds(AxisAlignedBB b, Vector3d origin, float yaw) {
		return AnimalModelGeometry.toWorld(b, origin.func_72441_c(0D, FLOOR, 0D),
				SCALE, yaw, 0F, 0F);
	}

	/**
	 * Body skin bones use their first 8 vertices, as in solidBounds; any other bone uses all of
	 * its vertices. Returns null if the bone has no vertices.
	 */
	public static AxisAlignedBB skinBounds(AnimalPose.Sample pose, String bone, Vector3d origin, float yaw) {
		List<double[]> vertices = pose.vertices(bone);
		int count = bone.startsWith("body_") && bone.endsWith("_skin") ? 8 : vertices.size();
		AxisAlignedBB bounds = null;
		for (int i = 0; i < count; i++) {
			Vector3d point = worldPoint(vec(vertices.get(i)), origin, yaw);
			AxisAlignedBB box = new AxisAlignedBB(point, point);
			bounds = bounds == null ? box : bounds.func_111270_a(box);
		}
		return bounds;
	}

	/**
	 * Forward is the bone's local -Z and up is its local +Y, both turned by yaw only; the origin
	 * goes through worldPoint.
	 */
	public static MandaCurve.Frame frame(AnimalPose.Sample pose, String bone, Vector3d origin, float yaw) {
		return new MandaCurve.Frame(worldPoint(vec(pose.anchor(bone)), origin, yaw),
				vec(pose.direction(bone, 0D, 0D, -1D)).func_178785_b((float) -Math.toRadians(yaw)), vec(pose.direction(bone, 0D, 1D, 0D)).func_178785_b((float) -Math.toRadians(yaw)));
	}

	/**
	 * Start of the coil: the body_06_skin rest frame, shifted along its local y, with its
	 * directions kept.
	 */
	public static MandaCurve.Frame entry(Vector3d origin, float yaw) {
		MandaCurve.Frame f = frame(REST, "body_06_skin", origin, yaw);
		return new MandaCurve.Frame(f.point(new Vector3d(0D, -0.1610304573623189D * SCALE / 16D, 0D)), f.forward, f.up);
	}

	public static Vector3d seat(AnimalPose.Sample pose, Vector3d origin, float yaw) {
		return worldPoint(vec(pose.point("head", 0D, 68.2D, -16D)), origin, yaw);
	}

	/**
	 * Samples wrap_loop at time 0 and takes the horizontal direction from a head point to a point
	 * further along local -Z. Returns the spot 5 blocks ahead of the head, at origin height plus
	 * 0.04.
	 */
	public static Vector3d wrapPoint(Vector3d origin, float yaw) {
		AnimalPose.Sample hold = MODEL.sample("wrap_loop", 0D);
		Vector3d head = worldPoint(vec(hold.point("head", 0D, 52D, -16D)), origin, yaw);
		Vector3d mouth = worldPoint(vec(hold.point("head", 0D, 52D, -48D)), origin, yaw);
		Vector3d forward = mouth.func_178788_d(head).func_216372_d(1D, 0D, 1D).func_72432_b();
		Vector3d center = head.func_178787_e(forward.func_186678_a(5D));
		return new Vector3d(center.field_72450_a, origin.field_72448_b + 0.04D, center.field_72449_c);
	}

	/**
	 * Bits 0, 1 and 2 of i choose min or max on X, Y and Z, so all 8 corners are visited; the
	 * result encloses them in the frame's local space.
	 */
	public static AxisAlignedBB localBounds(AxisAlignedBB box, MandaCurve.Frame frame) {
		AxisAlignedBB result = null;
		for (int i = 0; i < 8; i++) {
			Vector3d p = frame.inverse(new Vector3d((i & 1) == 0 ? box.field_72340_a : box.field_72336_d,
					(i & 2) == 0 ? box.field_72338_b : box.field_72337_e, (i & 4) == 0 ? box.field_72339_c : box.field_72334_f));
			AxisAlignedBB b = new AxisAlignedBB(p, p);
			result = result == null ? b : result.func_111270_a(b);
		}
		return result;
	}

	public static final class Section {
		public final MandaCurve.Frame frame;
		public final double length;

		Section(MandaCurve.Frame frame, double length) {
			this.frame = frame;
			this.length = length;
		}

		/**
		 * Spans ±RADIUS across, and along local Z from 4 scaled model pixels behind the frame to
		 * length ahead of it.
		 */
		public AxisAlignedBB bounds() {
			return frame.box(new AxisAlignedBB(-RADIUS, -RADIUS, (-4F * SCALE / 16F), RADIUS, RADIUS, length));
		}
	}

	/**
	 * Slots in partBounds stay null for parts that are not produced; bounds stays null if no boxes
	 * are added.
	 */
	public static final class Scene {
		public final List<Section> modules = new ArrayList<>();
		public final Map<String, MandaCurve.Frame> tail = new LinkedHashMap<>();
		public final List<AxisAlignedBB> boxes = new ArrayList<>();
		public final AxisAlignedBB[] partBounds = new AxisAlignedBB[PART_COUNT];
		public AxisAlignedBB bounds;

		public Scene(AnimalPose.Sample pose, Vector3d origin, float yaw, MandaCurve curve, double progress) {
			// Wrapping needs both a curve and progress above zero; otherwise only the posed bone
			// boxes are used.
			boolean wrapping = curve != null && progress > 0D;
			for (Map.Entry<String, AxisAlignedBB> e : solidBounds(pose).entrySet()) {
				// While wrapping, modules and the moved tail take the place of body_06_skin and
				// the tail bones, so their posed boxes are skipped. Each remaining key must appear
				// in HIT_BONES to get a slot.
				if (wrapping && (e.getKey().equals("body_06_skin") || TAIL_REST.containsKey(e.getKey())))
					continue;
				boxes.add(worldBounds(e.getValue(), origin, yaw));
				partBounds[HIT_BONES.indexOf(e.getKey())] = skinBounds(pose, e.getKey(), origin, yaw);
			}
			if (wrapping) {
				double full = Math.max(LENGTH, curve.length - TAIL_LENGTH);
				// visible grows from one LENGTH at progress 0 to the curve length left after the
				// tail at progress 1. Example: visible = 2.5 LENGTH gives 3 modules, the last one
				// 0.5 LENGTH long.
				double visible = LENGTH + (full - LENGTH) * progress;
				int count = (int) Math.ceil(visible / LENGTH);
				// Stops here so the module loop never writes past the module slots in partBounds.
				if (count > MandaRules.MAX_MODULES)
					throw new IllegalArgumentException("Manda coil exceeds supported segment count");
				for (int i = 0; i < count; i++) {
					Section section = new Section(curve.at(i * LENGTH),
							Math.min(LENGTH, visible - i * LENGTH));
					modules.add(section);
					boxes.add(section.bounds());
					partBounds[MODULE_PART_START + i] = section.bounds();
				}
				MandaCurve.Frame tip = curve.at(visible);
				// shift moves the rest tail so body_07_skin sits on the coil tip. Each tail bone
				// then blends, by progress, from that shifted rest frame to the curve frame at its
				// offset past the tip.
				Vector3d shift = tip.point(new Vector3d(0D, -0.17303045736232114D * SCALE / 16D, 0D))
						.func_178788_d(frame(REST, "body_07_skin", origin, yaw).origin);
				for (String bone : TAIL_REST.keySet()) {
					MandaCurve.Frame original = frame(REST, bone, origin, yaw);
					MandaCurve.Frame end = curve.at(visible + TAIL_OFFSETS.get(bone));
					original = new MandaCurve.Frame(original.origin.func_178787_e(shift),
							original.forward, original.up);
					end = new MandaCurve.Frame(end.point(new Vector3d(0D, -0.17303045736232114D * SCALE / 16D, 0D)), end.forward, end.up);
					MandaCurve.Frame actual = original.blend(end, progress);
					tail.put(bone, actual);
				}
				double lift = 0D;
				for (String bone : tail.keySet()) {
					// The weight rises as a sine from 0 at body_07_skin to 1 at TAIL_LENGTH, so
					// the tail root stays put and distant bones lift most. lift is the smallest
					// value that keeps every weighted tail box bottom 0.03 above the lower of the
					// origin and curve-center heights.
					double weight = Math.sin(Math.min(1D, TAIL_OFFSETS.get(bone) / TAIL_LENGTH) * Math.PI / 2D);
					if (weight > 0.001D)
						lift = Math.max(lift, (Math.min(origin.field_72448_b, curve.center.field_72448_b) + 0.03D - tail.get(bone).box(TAIL_BOXES.get(bone)).field_72338_b) / weight);
				}
				for (String bone : tail.keySet()) {
					MandaCurve.Frame f = tail.get(bone);
					double weight = Math.sin(Math.min(1D, TAIL_OFFSETS.get(bone) / TAIL_LENGTH) * Math.PI / 2D);
					f = new MandaCurve.Frame(f.origin.func_72441_c(0D, lift * weight, 0D), f.forward, f.up);
					tail.put(bone, f);
					boxes.add(f.box(TAIL_BOXES.get(bone)));
					partBounds[HIT_BONES.indexOf(bone)] = f.box(TAIL_BOXES.get(bone));
				}
			}
			// Unions every box collected above.
			for (AxisAlignedBB b : boxes)
				bounds = bounds == null ? b : bounds.func_111270_a(b);
		}
	}

	public static AnimalPose.Sample pose(String action, double age) {
		// age is in ticks and is sampled as seconds (age / 20); negative ages count as 0.
		AnimalPose.Sample pose = MODEL.sample(action, Math.max(0D, age) / 20D);
		if ("slither".equals(action)) {
			// For slither, adds a travelling wave to neck_01..neck_04. Yaw amplitudes shrink 3, 2,
			// 1.5, 1 and each bone lags the previous by 0.35 rad; the head lags by 1.1 rad. One
			// cycle spans one slither loop.
			double phase = (Math.max(0D, age) / 20D) / MODEL.duration("slither") * Math.PI * 2D;
			double[] yaw = {3D, 2D, 1.5D, 1D};
			for (int i = 0; i < 4; i++) {
				AnimalPose.Channels neck = pose.channels.get("neck_0" + (i + 1));
				neck.rotation[1] += yaw[i] * Math.sin(phase - i * 0.35D);
				neck.rotation[0] += 0.5D * Math.sin(phase - i * 0.35D + 0.5D);
			}
			pose.channels.get("head").rotation[1] -= Math.sin(phase - 1.1D);
		}
		return pose;
	}

	/**
	 * Cross-fades from action from at age to the first frame of action to, writing into the to
	 * sample and returning it. Rotation deltas are wrapped into -180..180 degrees first, so 170 to
	 * -170 moves 20 degrees through 180 instead of 340.
	 */
	public static AnimalPose.Sample blend(String from, double age, String to, double alpha) {
		AnimalPose.Sample a = pose(from, age);
		AnimalPose.Sample b = pose(to, 0D);
		alpha = Math.max(0D, Math.min(1D, alpha));
		for (String bone : MODEL.bones())
			for (int i = 0; i < 3; i++) {
				AnimalPose.Channels x = a.channels.get(bone);
				AnimalPose.Channels y = b.channels.get(bone);
				y.position[i] = x.position[i] + (y.position[i] - x.position[i]) * alpha;
				y.rotation[i] = x.rotation[i] + MathHelper.func_76138_g(y.rotation[i] - x.rotation[i]) * alpha;
				y.scale[i] = x.scale[i] + (y.scale[i] - x.scale[i]) * alpha;
			}
		return b;
	}
}
