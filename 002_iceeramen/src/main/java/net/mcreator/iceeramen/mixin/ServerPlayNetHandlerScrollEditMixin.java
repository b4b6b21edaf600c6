/*
 * Two server-side hooks on the player's network handler run before vanilla. A container click from
 * a player below permission level 2 is refused, and the open container resent, when the carried
 * stack, the packet's stack, the clicked slot or a hotbar swap target is a protected scroll; the
 * player's own inventory container is exempt. Book-edit packets for a writable scroll in a hotbar
 * or offhand slot are applied here in place of vanilla. Page text is capped at 100 pages, and
 * signing swaps the scroll for its signed counterpart with the player's name as author.
 */
package net.mcreator.iceeramen.mixin;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.ClickType;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.WritableBookItem;
import net.minecraft.item.WrittenBookItem;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.PacketThreadUtil;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CClickWindowPacket;
import net.minecraft.network.play.client.CEditBookPacket;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.common.util.Constants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Guards protected scrolls in container clicks and handles edits of writable scrolls. */
@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerScrollEditMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;

	@Inject(method = "processClickWindow", at = @At("HEAD"), cancellable = true)
	private void iceeramen$guardProtectedScrollContainerClick(CClickWindowPacket packet, CallbackInfo ci) {
		if (field_147369_b == null || field_147369_b.func_211513_k(2))
			return;
		Container openContainer = field_147369_b.field_71070_bA;
		if (openContainer == null || openContainer == field_147369_b.field_71069_bz)
			return;
		if (!containerClickInvolvesProtectedScroll(packet, openContainer))
			return;
		field_147369_b.func_71120_a(openContainer);
		ci.cancel();
	}

	@Inject(method = "processEditBook", at = @At("HEAD"), cancellable = true)
	private void iceeramen$processShinobiScrollEdit(CEditBookPacket packet, CallbackInfo ci) {
		// Moves handling onto the server thread first, as vanilla does; when called on the network
		// thread this call exits early, so nothing below runs twice.
		PacketThreadUtil.func_218796_a(packet, (ServerPlayNetHandler) (Object) this, field_147369_b.func_71121_q());
		int slot = packet.func_244708_d();
		// Slot 40 is the offhand index. Any other non-hotbar slot, and below that any item that is
		// not a writable scroll, falls through to the vanilla handler.
		if (!PlayerInventory.func_184435_e(slot) && slot != 40)
			return;
		ItemStack held = field_147369_b.field_71071_by.func_70301_a(slot);
		if (held.func_190926_b() || !ShinobiKeepsakeItems.isWritableScroll(held.func_77973_b()))
			return;
		ItemStack packetStack = packet.func_210346_a();
		CompoundNBT packetTag = packetStack.func_77978_p();
		// A malformed page tag is cancelled rather than passed to vanilla, so the default handler
		// never edits this scroll.
		if (packetTag == null || !WritableBookItem.func_150930_a(packetTag)) {
			ci.cancel();
			return;
		}
		ListNBT pages = pagesFrom(packetTag);
		if (packet.func_210345_b()) {
			// A writable scroll with no signed counterpart cancels the edit, and the held scroll
			// stays unchanged.
			Item signedItem = ShinobiKeepsakeItems.signedScrollFor(held.func_77973_b());
			if (signedItem == null) {
				ci.cancel();
				return;
			}
			ItemStack signed = new ItemStack(signedItem);
			CompoundNBT signedTag = new CompoundNBT();
			ListNBT signedPages = new ListNBT();
			// Each plain page string is wrapped as a serialized text component, the form signed
			// pages are stored in. The title comes from the packet and the author from the
			// player's display name.
			for (int i = 0; i < pages.size(); i++)
				signedPages.add(StringNBT.func_229705_a_(ITextComponent.Serializer.func_150696_a(new StringTextComponent(pages.func_150307_f(i)))));
			signedTag.func_218657_a("pages", signedPages);
			signedTag.func_74778_a("title", packetTag.func_74779_i("title"));
			signedTag.func_74778_a("author", field_147369_b.func_200200_C_().getString());
			// If the built tag fails validation, the held scroll stays unsigned.
			if (!WrittenBookItem.func_77828_a(signedTag)) {
				ci.cancel();
				return;
			}
			signed.func_77982_d(signedTag);
			field_147369_b.field_71071_by.func_70299_a(slot, signed);
		} else {
			held.func_77983_a("pages", pages);
		}
		// Marks the inventory changed and resends the player's own container so the client sees
		// the new pages or the signed item.
		field_147369_b.field_71071_by.func_70296_d();
		field_147369_b.func_71120_a(field_147369_b.field_71069_bz);
		ci.cancel();
	}

	private boolean containerClickInvolvesProtectedScroll(CClickWindowPacket packet, Container openContainer) {
		if (isProtectedScrollStack(field_147369_b.field_71071_by.func_70445_o()))
			return true;
		if (isProtectedScrollStack(packet.func_149546_g()))
			return true;
		int slotId = packet.func_149544_d();
		if (slotId >= 0 && slotId < openContainer.field_75151_b.size()) {
			Slot slot = openContainer.func_75139_a(slotId);
			if (slot != null && isProtectedScrollStack(slot.func_75211_c()))
				return true;
		}
		if (packet.func_186993_f() == ClickType.SWAP) {
			int button = packet.func_149543_e();
			// Buttons 0–8 are hotbar indexes and 40 is the offhand, the inventory slots a swap
			// would exchange with.
			if ((button >= 0 && button < 9) || button == 40)
				return isProtectedScrollStack(field_147369_b.field_71071_by.func_70301_a(button));
		}
		return false;
	}

	private static boolean isProtectedScrollStack(ItemStack stack) {
		return stack != null && !stack.func_190926_b() && ShinobiKeepsakeItems.isProtectedScroll(stack.func_77973_b());
	}

	private static ListNBT pagesFrom(CompoundNBT tag) {
		List<String> pageStrings = new ArrayList<>();
		// The list is read as string tags only, and the cap bounds oversized packets: a packet
		// with 150 pages keeps the first 100.
		final int maxPages = 100;
		ListNBT source = tag.func_150295_c("pages", Constants.NBT.TAG_STRING);
		int count = Math.min(source.size(), maxPages);
		for (int i = 0; i < count; i++)
			pageStrings.add(source.func_150307_f(i));
		ListNBT pages = new ListNBT();
		for (String page : pageStrings)
			pages.add(StringNBT.func_229705_a_(page));
		return pages;
	}
}
