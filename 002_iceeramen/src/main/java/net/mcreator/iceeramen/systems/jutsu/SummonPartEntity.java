/*
 * Base for tiny hitbox parts attached to a multipart summon. A subclass passes the box it wants to
 * bounds; the part moves to the box's bottom centre and takes the box as its own, or collapses to
 * a zero-size box at the parent via deactivate when the box is null or flat. positioned,
 * positionTick and parentPosition remember the last call so bounds can tell ordinary motion, which
 * keeps the old position as previous-tick history, from a jump, which resets that history.
 * resolveCombatTargets is a static filter that maps parts in a hit list to their parents and drops
 * whole summons.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.entity.PartEntity;

/** Shared base for multipart summon hitbox parts. */
public abstract class SummonPartEntity<T extends LivingEntity> extends PartEntity<T> {
	/**
	 * Fixed 0.1 by 0.1 size for every pose; the real hitbox always comes from bounds.
	 */
	private static final EntitySize SIZE = EntitySize.func_220314_b(0.1F, 0.1F);
	/**
	 * Whether bounds has placed the part since construction or the last deactivate.
	 */
	private boolean positioned;
	/**
	 * Parent tick count at the last bounds call, used to tell a repeat call in the same tick from
	 * a new tick.
	 */
	private int positionTick;
	/**
	 * Parent position seen at the last bounds call; null before the first call and after
	 * deactivate.
	 */
	private Vector3d parentPosition;

	protected SummonPartEntity(T parent) {
		super(parent);
		this.field_70145_X = true;
	}

	/** Moves the part onto the box; interpolation history is reset when the parent snapped or moved more than 64 blocks. */
	protected final void bounds(@Nullable AxisAlignedBB box) {
		// Any zero or negative extent counts as no box, so the part is parked instead of keeping a
		// degenerate hitbox.
		if (box == null || box.func_216364_b() <= 0D || box.func_216360_c() <= 0D || box.func_216362_d() <= 0D) {
			deactivate();
			return;
		}
		Vector3d old = this.func_213303_ch(), origin = this.getParent().func_213303_ch(), center = box.func_189972_c();
		// True when the parent's field_70142_S, field_70137_T or field_70136_U differ from the
		// position recorded last call.
		boolean historyChanged = this.parentPosition != null && (this.getParent().field_70142_S != this.parentPosition.field_72450_a
				|| this.getParent().field_70137_T != this.parentPosition.field_72448_b
				|| this.getParent().field_70136_U != this.parentPosition.field_72449_c);
		// A history change counts as a snap if it came in a new tick, or if the parent's history
		// now equals its current position.
		boolean parentSnapped = historyChanged && (this.positionTick != this.getParent().field_70173_aa
				|| this.getParent().field_70142_S == origin.field_72450_a && this.getParent().field_70137_T == origin.field_72448_b
						&& this.getParent().field_70136_U == origin.field_72449_c);
		// Also snaps when the parent moved more than 64 blocks since the last call, since 64
		// squared is 4096.
		boolean snap = !this.positioned || parentSnapped
				|| this.parentPosition != null && this.parentPosition.func_72436_e(origin) > 4096D;
		this.func_70107_b(center.field_72450_a, box.field_72338_b, center.field_72449_c);
		// On a snap the history takes the new position, so nothing is interpolated from the old
		// spot.
		if (snap) old = this.func_213303_ch();
		// History is rewritten at most once per parent tick unless snapping, so a repeat call in
		// the same tick keeps the first recorded old position.
		if (snap || this.positionTick != this.getParent().field_70173_aa) {
			this.field_70169_q = this.field_70142_S = old.field_72450_a;
			this.field_70167_r = this.field_70137_T = old.field_72448_b;
			this.field_70166_s = this.field_70136_U = old.field_72449_c;
		}
		this.positionTick = this.getParent().field_70173_aa;
		this.parentPosition = origin;
		this.positioned = true;
		this.func_174826_a(box);
	}

	/**
	 * Parks the part at the parent with matching history and an empty box, and clears the state so
	 * the next bounds call snaps.
	 */
	protected final void deactivate() {
		Vector3d p = this.getParent().func_213303_ch();
		this.func_70107_b(p.field_72450_a, p.field_72448_b, p.field_72449_c);
		this.field_70169_q = this.field_70142_S = p.field_72450_a;
		this.field_70167_r = this.field_70137_T = p.field_72448_b;
		this.field_70166_s = this.field_70136_U = p.field_72449_c;
		this.func_174826_a(new AxisAlignedBB(p, p));
		this.positioned = false;
		this.parentPosition = null;
	}

	/**
	 * True only while placed and neither the part nor its parent has field_70128_L set.
	 */
	protected final boolean positioned() { return this.positioned && !this.field_70128_L && !this.getParent().field_70128_L; }
	@Override public EntitySize func_213305_a(Pose pose) { return SIZE; }
	@Override public boolean func_241845_aY() { return false; }
	@Override public boolean func_241849_j(Entity entity) { return false; }

	/**
	 * Returns the input itself when null, empty, or holding no part, summon or
	 * TailedBeastRaidEntity. Otherwise builds a new list: a part passing func_70067_L becomes its
	 * parent, other parts are dropped, duplicates are kept once in first-seen order. For instance,
	 * two parts of summon S plus a zombie yield S and the zombie.
	 */
	public static List<Entity> resolveCombatTargets(List<Entity> candidates) {
		if (candidates == null || candidates.isEmpty()) return candidates;
		boolean relevant = false;
		for (Entity e : candidates) {
			if (e instanceof SummonPartEntity || SageSummonMovement.isSummon(e) || e instanceof TailedBeastRaidEntity) {
				relevant = true;
				break;
			}
		}
		if (!relevant) return candidates;
		List<Entity> result = new ArrayList<Entity>();
		for (Entity e : candidates) {
			if (e instanceof SummonPartEntity) {
				SummonPartEntity<?> part = (SummonPartEntity<?>) e;
				if (!part.func_70067_L()) continue;
				e = part.getParent();
			} else if (SageSummonMovement.isSummon(e) || e instanceof TailedBeastRaidEntity) continue;
			if (!result.contains(e)) result.add(e);
		}
		return result;
	}
}
