package net.mcreator.iceeramen.gui.scroll.hub;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ConfirmOpenLinkScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.Util;

/**
 * Treasury helpers: external links, boss-drop actions over
 * {@link IceeMenuNetwork}, and CC shop lookups from the client snapshot.
 */
public final class TreasuryActions {
    /** The external CC store. */
    public static final String CC_STORE_URL = "https://shop.example/";

    /** Open an external link with the game-wide confirmation dialog —
     *  the player always sees where they're going. */
    public static void openLink(String url) {
        Minecraft mc = Minecraft.func_71410_x();
        Screen previous = mc.field_71462_r;
        // The previous screen comes back whether the player accepts or cancels. The URL opens only
        // on accept.
        mc.func_147108_a(new ConfirmOpenLinkScreen(accepted -> {
            if (accepted) Util.func_110647_a().func_195640_a(url);
            mc.func_147108_a(previous);
        }, url, false));
    }

    /** Boss-drop action; sends a copy of the payload tagged with a fresh request id. */
    public static void bossDrop(String action, CompoundNBT payload) {
        // The caller's tag is copied, never changed. A null payload sends only the request id.
        CompoundNBT p = payload == null ? new CompoundNBT() : payload.func_74737_b();
        // Each call gets a new id and overwrites any request_id already in the payload.
        p.func_74778_a("request_id", UUID.randomUUID().toString());
        IceeMenuNetwork.sendBossDropAction(action, p);
    }

    /** One-field boss-drop action. */
    public static void bossDropId(String action, String field, String id) {
        CompoundNBT p = new CompoundNBT();
        p.func_74778_a(field, id);
        bossDrop(action, p);
    }

    /** The boss-drop slice of the live hub snapshot. */
    public static CompoundNBT bossDrops() {
        return HubData.snapshot().func_74775_l("boss_drops");
    }

    /** Whether the server marked the boss drops read-only. */
    public static boolean readOnly() {
        return bossDrops().func_74767_n("read_only");
    }

    /** One catalog product from the iceeMenu snapshot, or an empty tag. */
    public static CompoundNBT product(String id) {
        // 10 is the NBT compound tag type; list entries of any other type are not returned.
        ListNBT products = IceeMenuClientState.getCcShop().func_150295_c("products", 10);
        for (int i = 0; i < products.size(); i++) {
            // The first product with a matching id wins.
            if (id.equals(products.func_150305_b(i).func_74779_i("id"))) return products.func_150305_b(i);
        }
        // Gives an empty tag rather than null, so callers can read fields without a null check.
        return new CompoundNBT();
    }

    /** Current CC balance from the shared currency block. */
    public static int cc() {
        // A negative or absent balance reads as 0.
        return Math.max(0, IceeMenuClientState.getCurrency().func_74762_e("cc"));
    }

    /** Product id → icon id. */
    public static String productIcon(String id) {
        switch (id) {
            case "summoning_contract": return "shop_contract";
            case "clan_reroll": return "shop_clan";
            case "sage_mode_reroll": return "shop_sage";
            case "squad_reroll": return "shop_squad";
            case "unidentified_dna": return "dna_unid";
            case "legendary_sword": return "shop_sword";
            case "halloween_outfit_roll": return "shop_halloween";
            case "halloween_weapon_roll": return "shop_halloween_weapon";
            case "xp_boost": return "shop_xp";
            case "stat_reset": return "shop_reset";
            case "enhanced_dna": return "dna_enhanced";
            case "enhanced_clan_reroll": return "shop_eclan";
            case "chakra_color_reroll": return "shop_chakra_color";
            case "susanoo_color_reroll": return "shop_susanoo_color";
            // Unknown product ids fall back to the notice icon.
            default: return "act_notice";
        }
    }

    private TreasuryActions() {
    }
}
