/*
 * Caches per-entity render lookups inside nestable begin()/end() brackets on each thread. begin()
 * pushes a frame. While that frame is open, the first lookup for an entity claims a Selection and
 * later lookups reuse it. Active spec lists, eye offset and tenseigan intensity are each computed
 * once per entity per frame. end() pops the frame and drops its entity references. Outside any
 * bracket, spec lookups return null and the other values are computed uncached. Frames and
 * selections are kept and reused, not reallocated.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.LivingEntity;

public final class PlayerVisualRenderContext {
	/**
	 * Each render thread keeps its own frame stack, so brackets on different threads never share
	 * caches.
	 */
	private static final ThreadLocal<Frames> FRAMES = ThreadLocal.withInitial(Frames::new);

	private PlayerVisualRenderContext() {
	}

	public static void begin() {
		Frames frames = FRAMES.get();
		// A new Frame is allocated only when nesting goes deeper than before; otherwise a stored
		// frame is reused and its used count reset.
		if (frames.depth == frames.frames.size())
			frames.frames.add(new Frame());
		frames.frames.get(frames.depth++).used = 0;
	}

	public static void end() {
		Frames frames = FRAMES.get();
		// An end() without a matching begin() is ignored.
		if (frames.depth == 0)
			return;
		Frame frame = frames.frames.get(--frames.depth);
		for (int index = 0; index < frame.used; index++)
			frame.selections.get(index).entity = null;
		frame.used = 0;
	}

	/**
	 * Only the innermost frame is searched, by identity, so a nested frame recomputes values an
	 * outer frame holds. A newly claimed slot has all ready flags reset.
	 */
	private static Selection selection(LivingEntity entity) {
		Frames frames = FRAMES.get();
		if (frames.depth == 0 || entity == null)
			return null;
		Frame frame = frames.frames.get(frames.depth - 1);
		for (int index = 0; index < frame.used; index++) {
			Selection selection = frame.selections.get(index);
			if (selection.entity == entity)
				return selection;
		}
		if (frame.used == frame.selections.size())
			frame.selections.add(new Selection());
		Selection selection = frame.selections.get(frame.used++);
		selection.entity = entity;
		selection.intensityReady = false;
		selection.eyeReady = false;
		selection.specsReady = false;
		return selection;
	}

	/**
	 * Returns null outside a bracket, so callers need a fallback. The first call fills both kinds
	 * at once, so asking for the other kind later reuses them.
	 */
	static List<ModeRenderSpec> activeSpecs(AbstractClientPlayerEntity player, ModeRenderSpec.RenderKind kind,
			List<ModeRenderSpec> specs) {
		Selection selection = selection(player);
		if (selection == null)
			return null;
		if (!selection.specsReady) {
			selection.textures.clear();
			selection.armor.clear();
			for (ModeRenderSpec spec : specs) {
				if (spec.isActive(player))
					(spec.getRenderKind() == ModeRenderSpec.RenderKind.PLAYER_TEXTURE ? selection.textures : selection.armor)
							.add(spec);
			}
			selection.specsReady = true;
		}
		// The returned list is a read-only view of a reused list, so it changes once the slot is
		// claimed again.
		return kind == ModeRenderSpec.RenderKind.PLAYER_TEXTURE ? selection.textureView : selection.armorView;
	}

	static float eyeOffset(LivingEntity entity) {
		Selection selection = selection(entity);
		if (selection == null)
			return readEyeOffset(entity);
		if (!selection.eyeReady) {
			selection.eyeOffset = readEyeOffset(entity);
			selection.eyeReady = true;
		}
		return selection.eyeOffset;
	}

	static List<ModeRenderSpec> snapshotSpecs(YamatoWoodCloneEntity clone, ModeRenderSpec.RenderKind kind,
			List<ModeRenderSpec> specs) {
		Selection selection = selection(clone);
		if (selection == null)
			return null;
		if (!selection.specsReady) {
			selection.textures.clear();
			selection.armor.clear();
			for (ModeRenderSpec spec : specs) {
				// Specs with an empty snapshot key never apply to a clone.
				if (!spec.getCloneSnapshotKey().isEmpty() && clone.hasModeVisual(spec.getCloneSnapshotKey()))
					(spec.getRenderKind() == ModeRenderSpec.RenderKind.PLAYER_TEXTURE ? selection.textures
							: selection.armor).add(spec);
			}
			selection.specsReady = true;
		}
		return kind == ModeRenderSpec.RenderKind.PLAYER_TEXTURE ? selection.textureView : selection.armorView;
	}

	private static float readEyeOffset(LivingEntity entity) {
		return DefaultPlayerEyeRenderer
				.downwardOffsetForStep(ShinobiProfile.getEyeHeightStep(entity));
	}

	static float tenseiganIntensity(LivingEntity entity, float partialTicks) {
		Selection selection = selection(entity);
		if (selection == null)
			return TenseiganChakraVisualState.uncachedIntensity(entity, partialTicks);
		// The cached value is only reused for the same partialTicks; any other value recomputes
		// it.
		if (!selection.intensityReady || selection.partialTicks != partialTicks) {
			selection.intensity = TenseiganChakraVisualState.uncachedIntensity(entity, partialTicks);
			selection.partialTicks = partialTicks;
			selection.intensityReady = true;
		}
		return selection.intensity;
	}

	private static final class Frames {
		final List<Frame> frames = new ArrayList<>();
		int depth;
	}

	private static final class Frame {
		final List<Selection> selections = new ArrayList<>();
		int used;
	}

	private static final class Selection {
		LivingEntity entity;
		final List<ModeRenderSpec> textures = new ArrayList<>();
		final List<ModeRenderSpec> armor = new ArrayList<>();
		final List<ModeRenderSpec> textureView = Collections.unmodifiableList(textures);
		final List<ModeRenderSpec> armorView = Collections.unmodifiableList(armor);
		boolean specsReady, eyeReady, intensityReady;
		float eyeOffset, intensity, partialTicks;
	}
}
