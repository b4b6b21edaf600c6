/*
 * Places a motionless, damage-ignoring scroll entity for an exam, tagged with an exam id, a scroll
 * id and a synced heaven/earth flag. spawn checks its inputs and the ground point with
 * LoreChuninEventPlacement, then reuses one matching scroll nearby or adds a new one. On each
 * server tick the entity removes itself if an id is missing, or, once every 20 ticks, if
 * LoreChuninEventService no longer reports a ground scroll at its position. A main-hand click
 * within 5 blocks with a clear line of sight calls LoreChuninEventService.pickupScroll, and the
 * entity is removed if that succeeds.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class LoreChuninScrollEntity extends Entity {
	/**
	 * Synced flag that picks the heaven or earth scroll; func_70088_a defaults it to true, so a
	 * scroll whose NBT is incomplete reads as heaven.
	 */
	private static final DataParameter<Boolean> HEAVEN = EntityDataManager.func_187226_a(LoreChuninScrollEntity.class,
			DataSerializers.field_187198_h);

	private UUID examId;
	private UUID scrollId;

	/**
	 * Constructor used with the Forge spawn packet; it ignores the packet contents, so examId and
	 * scrollId stay null on that side.
	 */
	public LoreChuninScrollEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(LoreChuninScrollElement.TYPE, world);
	}

	public LoreChuninScrollEntity(EntityType<? extends LoreChuninScrollEntity> type, World world) {
		super((EntityType<?>) type, world);
		field_70145_X = true;
		func_189654_d(true);
		func_184224_h(true);
	}

	/**
	 * Throws on a null argument or a non-finite coordinate; returns null when the ground check
	 * fails or the world refuses the entity, otherwise a reused or newly added scroll.
	 */
	public static LoreChuninScrollEntity spawn(ServerWorld world, UUID examId, UUID scrollId, boolean heaven,
			Vector3d position) {
		if (world == null || examId == null || scrollId == null || position == null
				|| !Double.isFinite(position.field_72450_a) || !Double.isFinite(position.field_72448_b)
				|| !Double.isFinite(position.field_72449_c)) {
			throw new IllegalArgumentException("Exam scroll requires a server world, identity and finite position.");
		}
		// A rejected point yields null rather than an exception, so callers must handle a null
		// result.
		if (!LoreChuninEventPlacement.isSafeGroundPoint(world, position, true)) {
			return null;
		}
		// Reuse only an exact same-position scroll. Duplicate scroll identities and stale copies are discarded.
		LoreChuninScrollEntity reusable = null;
		// Searches a box reaching 3 blocks each way, so a scroll requested at (10, 64, 10) checks
		// live scrolls from (7, 61, 7) to (13, 67, 13).
		for (LoreChuninScrollEntity existing : world.func_225316_b(LoreChuninScrollEntity.class,
				new AxisAlignedBB(position.field_72450_a - 3.0D, position.field_72448_b - 3.0D,
						position.field_72449_c - 3.0D, position.field_72450_a + 3.0D, position.field_72448_b + 3.0D,
						position.field_72449_c + 3.0D),
				entity -> !entity.field_70128_L)) {
			if (examId.equals(existing.examId) && scrollId.equals(existing.scrollId)) {
				// A squared distance under 1.0E-6 means within 0.001 blocks; only the first such
				// scroll with the same flag is kept, and every other copy with the same ids is
				// removed.
				if (reusable == null && existing.func_213303_ch().func_72436_e(position) < 1.0E-6D
						&& existing.isHeaven() == heaven) {
					reusable = existing;
				} else {
					existing.func_70106_y();
				}
			}
		}
		if (reusable != null) {
			return reusable;
		}
		LoreChuninScrollEntity scroll = new LoreChuninScrollEntity(LoreChuninScrollElement.TYPE, world);
		scroll.examId = examId;
		scroll.scrollId = scrollId;
		scroll.field_70180_af.func_187227_b(HEAVEN, heaven);
		scroll.func_200203_b(new StringTextComponent(heaven ? "Heaven Scroll" : "Earth Scroll"));
		scroll.func_174805_g(true);
		scroll.func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
		// Returns null when the world does not accept the new entity.
		return world.func_217376_c(scroll) ? scroll : null;
	}

	@Override
	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(HEAVEN, Boolean.valueOf(true));
	}

	public boolean isHeaven() {
		return this.field_70180_af.func_187225_a(HEAVEN).booleanValue();
	}

	public UUID getExamId() {
		return examId;
	}

	public UUID getScrollId() {
		return scrollId;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Motion, the no-clip flag and fall distance are reset on every tick, so nothing set
		// elsewhere keeps the scroll moving.
		func_213317_d(Vector3d.field_186680_a);
		field_70145_X = true;
		field_70143_R = 0.0F;
		// Runs on the server only; && binds tighter than ||, so a missing id removes the entity at
		// once, while the service lookup runs only when the tick count is a multiple of 20, once a
		// second.
		if (!field_70170_p.field_72995_K && (examId == null || scrollId == null || field_70173_aa % 20 == 0
				&& !LoreChuninEventService.isGroundScrollAt(examId, scrollId, func_213303_ch()))) {
			func_70106_y();
		}
	}

	@Override
	public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
		if (hand != Hand.MAIN_HAND) {
			return ActionResultType.PASS;
		}
		if (field_70170_p.field_72995_K) {
			return ActionResultType.SUCCESS;
		}
		// 25.0 is a squared distance, which caps reach at 5 blocks.
		if (!(player instanceof ServerPlayerEntity) || !player.func_70089_S() || player.func_175149_v()
				|| scrollId == null || player.func_70068_e(this) > 25.0D) {
			return ActionResultType.FAIL;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		// The line of sight is aimed 0.6 blocks above the entity's base.
		Vector3d target = func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D);
		BlockRayTraceResult hit = field_70170_p.func_217299_a(new RayTraceContext(eye, target,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		// A block hit counts as blocking only when its squared distance is more than 0.01 short of
		// the target's, so a hit at the target itself does not block.
		if (hit.func_216346_c() != RayTraceResult.Type.MISS
				&& eye.func_72436_e(hit.func_216347_e()) + 0.01D < eye.func_72436_e(target)) {
			return ActionResultType.FAIL;
		}
		// The entity is removed only after the service accepts the pickup, so a refused claim
		// leaves the scroll in place.
		if (LoreChuninEventService.pickupScroll((ServerPlayerEntity) player, scrollId)) {
			func_70106_y();
			return ActionResultType.SUCCESS;
		}
		return ActionResultType.FAIL;
	}

	@Override
	protected void func_70037_a(CompoundNBT nbt) {
		// All three tags must be present (Heaven as a byte tag, type 1); otherwise the ids stay
		// null and the next server tick removes the entity.
		if (nbt.func_186855_b("ExamId") && nbt.func_186855_b("ScrollId") && nbt.func_150297_b("Heaven", 1)) {
			examId = nbt.func_186857_a("ExamId");
			scrollId = nbt.func_186857_a("ScrollId");
			this.field_70180_af.func_187227_b(HEAVEN, nbt.func_74767_n("Heaven"));
		}
	}

	@Override
	protected void func_213281_b(CompoundNBT nbt) {
		// A scroll without ids writes no tags, so it is removed again after it is loaded.
		if (examId != null && scrollId != null) {
			nbt.func_186854_a("ExamId", examId);
			nbt.func_186854_a("ScrollId", scrollId);
			nbt.func_74757_a("Heaven", isHeaven());
		}
	}

	@Override
	public IPacket<?> func_213297_N() {
		// Uses the Forge spawn packet so the packet constructor above builds the entity on the
		// receiving side.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public boolean func_70067_L() {
		return true;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entity) {
	}

	@Override
	public boolean func_96092_aw() {
		return false;
	}

	/**
	 * Returns false for every damage source, so hits never harm the scroll.
	 */
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean func_180427_aV() {
		return true;
	}
}
