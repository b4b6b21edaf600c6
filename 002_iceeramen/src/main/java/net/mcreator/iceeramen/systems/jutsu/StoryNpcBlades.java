package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Storyline-NPC blade care: an NPC draws a tagged blade for a sword move, and
 * the blade is put away again once the NPC is no longer in a sword move.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StoryNpcBlades {
	/** Marks a storyline-NPC weapon as its owner's drawn blade (so the sheathe knows what to remove). */
	public static final String TAG = "IceeStoryBladeDrawn";

	public static final ResourceLocation STEEL = new ResourceLocation("iceeramen", "stone_katana");
	public static final ResourceLocation WOOD = new ResourceLocation("iceeramen", "wood_katana");

	/** Ticks between checks of the NPC's main hand. */
	static final int SWEEP_TICKS = 10;

	private StoryNpcBlades() {
	}

	public static boolean isDrawn(@Nullable ItemStack stack) {
		// The tag is checked for presence first, so an untagged stack is never asked for its tag.
		return stack != null && !stack.func_190926_b() && stack.func_77942_o()
			&& stack.func_77978_p().func_74767_n(TAG);
	}

	/** Puts the tagged {@code item} into the NPC's main hand unless that blade is already drawn. */
	public static void draw(@Nullable ShinobiNpcEntity.CustomEntity npc, ResourceLocation item) {
		// Changes to equipment are made on the server only. The client is left to pick them up.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return; // server side only
		ItemStack current = npc.func_184582_a(EquipmentSlotType.MAINHAND);
		// Never overwrite an item the NPC holds itself;
		// only an empty hand or an already-drawn blade is replaceable.
		if (!current.func_190926_b() && !isDrawn(current))
			return;
		Item resolved = ForgeRegistries.ITEMS.getValue(item);
		// An unknown id can resolve to air, so air is rejected the same way as null.
		if (resolved == null || resolved == Items.field_190931_a)
			return;
		// a different drawn blade gets swapped; the same one is kept
		if (isDrawn(current) && current.func_77973_b() == resolved)
			return;
		ItemStack blade = new ItemStack(resolved);
		// Only stacks carrying this tag are ever removed by sheathe, so an item the NPC picked up
		// itself stays where it is.
		blade.func_196082_o().func_74757_a(TAG, true);
		npc.func_184201_a(EquipmentSlotType.MAINHAND, blade);
		npc.func_184642_a(EquipmentSlotType.MAINHAND, 0f); // keep it from dropping on death
	}

	/** Empties the main hand if it holds a tagged drawn blade. */
	public static void sheathe(@Nullable LivingEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return;
		if (isDrawn(npc.func_184582_a(EquipmentSlotType.MAINHAND)))
			npc.func_184201_a(EquipmentSlotType.MAINHAND, ItemStack.field_190927_a);
	}

	/** True while the NPC performs a move that needs the drawn blade. */
	static boolean inSwordMove(LivingEntity npc) {
		return KillerBAcrobat.isFlurrying(npc) || KumoKenjutsu.isActing(npc);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		// The sweep runs only every SWEEP_TICKS ticks, so a blade can stay out for up to 9 ticks
		// after a sword move ends.
		if (entity.field_70173_aa % SWEEP_TICKS != 0)
			return;
		if (isDrawn(entity.func_184582_a(EquipmentSlotType.MAINHAND)) && !inSwordMove(entity))
			sheathe(entity);
	}
}
