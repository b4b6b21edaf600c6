package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.TemariWarFanItemRenderer;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

/**
 * Temari's war fan: an ordinary {@link Item} held in her vanilla main hand.
 *
 * <p>This class owns the server side: the {@code Moons} stamp, the {@code Mode} (back / hand / glide),
 * the swing-smear timer and the clack sounds. The panel maths lives in {@link TemariWarFanMath}; the
 * item renderer is attached on the client only.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemariWarFan {

	public static final String ITEM_ID = "npc_temari_war_fan";
	public static final String TAG = "IceeTemariFan";
	/**
	 * The target count is stored under "Moons", not "To". Changing any of these key strings makes
	 * stamps already on a stack read as absent.
	 */
	static final String TAG_TO = "Moons";
	static final String TAG_FROM = "From";
	static final String TAG_AT = "At";
	static final String TAG_MODE = "Mode";
	static final String TAG_SMEAR = "Smear";

	/** How long the fan stays open with no new order before folding back. */
	public static final int HOLD_OPEN_TICKS = 70;

	/** Clack played as the fan opens and closes. */
	public static final ResourceLocation CLACK_SOUND = new ResourceLocation("iceeramen", "temari_fan_clack");
	/** Staggered clacks while the fan opens; pitched higher than the close clack. */
	private static final float OPEN_CLACK_VOLUME = 0.90F;
	/**
	 * The open pitch rises by 0.12 per moon. Opening from 0 gives 0.92, 1.04 and 1.16, always
	 * above the 0.72 close clack.
	 */
	private static final float OPEN_CLACK_PITCH = 0.92F;
	/** The single clack when the fan closes. */
	private static final float CLOSE_CLACK_VOLUME = 0.55F;
	private static final float CLOSE_CLACK_PITCH = 0.72F;

	/**
	 * Set only by createItem. Until then ensure never seeds a fan.
	 */
	private static Item item;

	private TemariWarFan() {
	}

	public static final class FanItem extends Item {
		public FanItem() {
			super(rendered(new Item.Properties().func_200917_a(1)));
			setRegistryName(new ResourceLocation("iceeramen", ITEM_ID));
		}
	}

	/**
	 * Attaches the custom item renderer on the client only; on a dedicated server the supplier is never
	 * called, so the client renderer class is never loaded.
	 */
	private static Item.Properties rendered(Item.Properties properties) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientOnly.attach(properties));
		return properties;
	}

	/**
	 * The renderer reference lives in its own class, so it is resolved only when attach actually
	 * runs.
	 */
	private static final class ClientOnly {
		private static void attach(Item.Properties properties) {
			properties.setISTER(() -> () -> TemariWarFanItemRenderer.INSTANCE);
		}
	}

	static Item createItem() {
		item = new FanItem();
		return item;
	}

	@Nullable
	public static Item item() {
		return item;
	}

	public static boolean isFan(@Nullable ItemStack stack) {
		// Only FanItem stacks count. A null or empty stack is never a fan.
		return stack != null && !stack.func_190926_b() && stack.func_77973_b() instanceof FanItem;
	}

	// ---------------------------------------------------------------- stamp --------------------------

	/** The stamped target moons (0-3). */
	public static int targetMoons(ItemStack stack) {
		CompoundNBT tag = isFan(stack) ? stack.func_179543_a(TAG) : null;
		// Clamped, so a stray stored byte can never report more than MAX_MOONS.
		return tag == null ? 0 : MathHelper.func_76125_a(tag.func_74771_c(TAG_TO), 0, TemariWarFanMath.MAX_MOONS);
	}

	/** The moon count the last grip transition started from (anchor for the clocked interpolation). */
	public static int fromMoons(ItemStack stack) {
		CompoundNBT tag = isFan(stack) ? stack.func_179543_a(TAG) : null;
		return tag == null ? 0 : MathHelper.func_76125_a(tag.func_74771_c(TAG_FROM), 0, TemariWarFanMath.MAX_MOONS);
	}

	/** World tick of the last grip change (opens and closes both restart the clock). */
	public static long changedAt(ItemStack stack) {
		CompoundNBT tag = isFan(stack) ? stack.func_179543_a(TAG) : null;
		// With no tag this is 0, but from and target are then both 0, so the shown value is still
		// 0.
		return tag == null ? 0L : tag.func_74763_f(TAG_AT);
	}

	/** Current mode (MODE_* constants). */
	public static int mode(ItemStack stack) {
		CompoundNBT tag = isFan(stack) ? stack.func_179543_a(TAG) : null;
		return tag == null ? 0 : MathHelper.func_76125_a(tag.func_74771_c(TAG_MODE), 0, TemariWarFanMath.MODE_COUNT - 1);
	}

	/** Exact mid-transition grip value (clock is the game time + partial ticks). */
	public static float shownMoons(ItemStack stack, long gameTime, float partialTicks) {
		// Example: a stamp from 0 to 3 at tick 100, read at tick 104 with partial 0.5, gives 4.5
		// ticks, 1.5 steps and a shown 1.875. A negative elapsed time shows the from count.
		return TemariWarFanMath.shownMoons(fromMoons(stack), targetMoons(stack), (gameTime - changedAt(stack)) + partialTicks);
	}

	// ---------------------------------------------------------------- client rig ---------------------

	/**
	 * Resting arm rig for a holder whose main-hand fan is in hand mode, weighted by how far the fan is
	 * shown open.
	 *
	 * @return null, or the rig from {@link TemariWarFanMath#restRig(float)}.
	 */
	@Nullable
	public static float[] restRig(@Nullable LivingEntity holder, float partialTicks) {
		if (holder == null || holder.field_70170_p == null) return null;
		ItemStack stack = holder.func_184614_ca();
		if (!isFan(stack) || mode(stack) != TemariWarFanMath.MODE_HAND) return null;
		// restRig clamps its input to 0-1, so the rest weight is already full once one moon is
		// shown.
		return TemariWarFanMath.restRig(shownMoons(stack, holder.field_70170_p.func_82737_E(), partialTicks));
	}

	// ---------------------------------------------------------------- smear stamp --------------------

	/** Smear age in ticks (client-animated off the stamped tick), or -1 when no smear is to show. */
	public static float smearAge(ItemStack stack, long gameTime, float partialTicks) {
		CompoundNBT tag = isFan(stack) ? stack.func_179543_a(TAG) : null;
		if (tag == null || !tag.func_74764_b(TAG_SMEAR)) return -1.0F;
		long at = tag.func_74763_f(TAG_SMEAR);
		// A stamp of 0 or less means no smear. Ages up to hold plus fade plus 2 (106 ticks) are
		// still returned, and smearShows ends the smear at 104.
		if (at <= 0L || (gameTime - at) > (TemariWarFanMath.SMEAR_HOLD_TICKS
				+ TemariWarFanMath.SMEAR_FADE_TICKS + 2)) return -1.0F;
		return (gameTime - at) + partialTicks;
	}

	// ---------------------------------------------------------------- renderer reads -----------------

	public static boolean outOfBack(@Nullable LivingEntity entity) {
		if (entity == null) return false;
		ItemStack held = entity.func_184614_ca();
		// True in hand and glide modes.
		return isFan(held) && mode(held) != TemariWarFanMath.MODE_BACK;
	}

	/** Is this one of the entities that carries the fan? (The story Temari.) */
	public static boolean carries(@Nullable LivingEntity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity
				&& "story_temari".equals(((ShinobiNpcEntity.CustomEntity) entity).getTemplateId());
	}

	// ---------------------------------------------------------------- server behaviour ---------------

	@Nullable
	private static ItemStack held(ShinobiNpcEntity.CustomEntity npc) {
		ItemStack stack = npc.func_184614_ca();
		return isFan(stack) ? stack : null;
	}

	/** Give her the fan once (idempotent); null when her main hand holds something else. */
	@Nullable
	static ItemStack ensure(ShinobiNpcEntity.CustomEntity npc) {
		ItemStack stack = held(npc);
		if (stack == null && item != null) {
			// Seed the fan only into a free main hand; never replace what she already holds.
			if (!npc.func_184614_ca().func_190926_b()) return null;
			ItemStack fan = new ItemStack(item);
			CompoundNBT tag = fan.func_190925_c(TAG);
			tag.func_74774_a(TAG_TO, (byte) 0);
			tag.func_74774_a(TAG_FROM, (byte) 0);
			// Backdate the anchor so the first (close) settle reads as already-finished.
			tag.func_74772_a(TAG_AT, npc.field_70170_p.func_82737_E() - 100L);
			tag.func_74774_a(TAG_MODE, (byte) TemariWarFanMath.MODE_BACK);
			npc.func_184201_a(EquipmentSlotType.MAINHAND, fan);
			npc.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
			return npc.func_184614_ca();
		}
		return stack;
	}

	/**
	 * The single grip-change entry point. Opening queues one clack per moon, a step apart, while the
	 * panels travel; closing clacks once.
	 */
	public static void open(ShinobiNpcEntity.CustomEntity npc, int moons) {
		ItemStack stack = ensure(npc);
		if (stack == null) return;
		moons = MathHelper.func_76125_a(moons, 0, TemariWarFanMath.MAX_MOONS);
		long now = npc.field_70170_p.func_82737_E();
		// The use time is refreshed even when the target is unchanged, so repeated orders keep the
		// fan from folding.
		LAST_USE.put(npc, now);
		// Any open brings the fan out: to GLIDE mid-glide, otherwise to the hand.
		if (moons > 0) setMode(npc, stack, TemariFanGlide.isGliding(npc) ? TemariWarFanMath.MODE_GLIDE : TemariWarFanMath.MODE_HAND);
		int to = targetMoons(stack);
		if (to == moons) return;
		// Example: an open from 0 to 3 interrupted at 4.5 ticks shows 1.875, so the new transition
		// starts from 2.
		int from = Math.round(shownMoons(stack, now, 0.0F)); // re-anchor on the LIVE angle (no snap)
		CompoundNBT tag = stack.func_190925_c(TAG);
		tag.func_74774_a(TAG_FROM, (byte) from);
		tag.func_74774_a(TAG_TO, (byte) moons);
		tag.func_74772_a(TAG_AT, now);
		// If the rounded live value already equals the new target, this falls to the close branch:
		// no open clacks and one close clack.
		if (moons > from) CLACKS.put(npc, new long[] {now, moons - from, from});
		else {
			// Drops pending open clacks, so an interrupted open stops clacking.
			CLACKS.remove(npc);
			sound(npc, CLOSE_CLACK_VOLUME, CLOSE_CLACK_PITCH); // one lock clack as it seats
		}
	}

	/** Stamp a swing smear (the strike animates client-side). Ignored while a smear is still showing. */
	public static void smear(ShinobiNpcEntity.CustomEntity npc) {
		ItemStack stack = ensure(npc);
		if (stack == null) return;
		long now = npc.field_70170_p.func_82737_E();
		CompoundNBT tag = stack.func_190925_c(TAG);
		long at = tag.func_74763_f(TAG_SMEAR);
		// A stamp in the future (now before at) falls outside the window and is overwritten.
		// Otherwise a new smear waits out the 104-tick hold and fade.
		if (at > 0L && now - at >= 0L && now - at < TemariWarFanMath.SMEAR_HOLD_TICKS + TemariWarFanMath.SMEAR_FADE_TICKS) return;
		tag.func_74772_a(TAG_SMEAR, now);
	}

	/** Reset the fold-back timer. */
	public static void touch(ShinobiNpcEntity.CustomEntity npc) {
		LAST_USE.put(npc, npc.field_70170_p.func_82737_E());
	}

	/** Writes the mode only when it changes. */
	private static void setMode(ShinobiNpcEntity.CustomEntity npc, ItemStack stack, int mode) {
		if (mode(stack) == mode) return;
		// Leaves the tag untouched when the mode is unchanged, since this runs every update.
		stack.func_190925_c(TAG).func_74774_a(TAG_MODE, (byte) mode);
	}

	/** The fan clack at her body; skipped when the sound is not registered. */
	private static void sound(ShinobiNpcEntity.CustomEntity npc, float volume, float pitch) {
		SoundEvent clack = IceeramenModElements.sounds.get(CLACK_SOUND);
		if (clack == null) return;
		// The clack plays from 0.65 of her height above her position.
		Vector3d pos = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.65, 0.0);
		RockLeeTaijutsu.sound(npc, clack, pos, volume, pitch);
	}

	/** Pending open clacks per holder: {startTick, count, fromMoons, played}; cleared on close. */
	private static final Map<LivingEntity, long[]> CLACKS = new WeakHashMap<>();
	/** Ticks of last grip use per holder, for the fold-back timeout. */
	private static final Map<LivingEntity, Long> LAST_USE = new WeakHashMap<>();

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| event.getEntityLiving().field_70170_p.field_72995_K) return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		if (!carries(npc) || !npc.func_70089_S()) return;
		ItemStack stack = ensure(npc);
		if (stack == null) return;
		long now = npc.field_70170_p.func_82737_E();

		// Mode follows her state: gliding wins, then fighting (live fight or a target), else the back.
		boolean fighting = NpcFightRuntime.isFightLive(npc)
				|| npc.func_70638_az() != null;
		// Priority order is glide, then fighting, then back.
		int mode = TemariFanGlide.isGliding(npc) ? TemariWarFanMath.MODE_GLIDE : (fighting ? TemariWarFanMath.MODE_HAND : TemariWarFanMath.MODE_BACK);
		setMode(npc, stack, mode);

		// Staggered open clacks, one per moon step.
		long[] clacks = CLACKS.get(npc);
		if (clacks != null) {
			// Array layout: start tick, clack count, starting moons, clacks played. A freshly
			// queued array has length 3, so played starts at 0.
			long step = (now - clacks[0]) / TemariWarFanMath.MOON_STEP_TICKS;
			long played = clacks.length > 3 ? clacks[3] : 0L; // clacks already played
			// Fires only on exact step ticks (start, +3, +6 for three moons). A boundary passed
			// without an update is skipped, not replayed. The played index stops a second update
			// in the same tick from clacking twice.
			if ((now - clacks[0]) % TemariWarFanMath.MOON_STEP_TICKS == 0L && step < clacks[1] && step >= played) {
				// Rising pitch per moon rather than identical clacks.
				sound(npc, OPEN_CLACK_VOLUME, OPEN_CLACK_PITCH + 0.12F * (clacks[2] + step));
				CLACKS.put(npc, new long[] {clacks[0], clacks[1], clacks[2], step + 1L});
			}
			// Once every step has passed, the entry is removed even if some clacks were skipped.
			if (step >= clacks[1]) CLACKS.remove(npc);
		}

		// Fold back when unused for HOLD_OPEN_TICKS or when the fan belongs on her back, unless she is
		// mid-swing or mid-glide.
		Long last = LAST_USE.get(npc);
		boolean busy = TemariSickleWeasel.isSwinging(npc) || TemariFanGlide.isGliding(npc);
		// Back mode closes at once, even within the hold window. No recorded use (null) also
		// closes at once. Swinging or gliding always defers the close.
		if (targetMoons(stack) > 0 && !busy && (last == null || now - last > HOLD_OPEN_TICKS || mode == TemariWarFanMath.MODE_BACK)) open(npc, 0);
	}
}
