/*
 * Builds a client-side summary of a finished dungeon run from an NBT tag, for the reward scroll
 * screens. parse fills the run fields, then collects one Draw per entry in roll2s, or a single
 * Draw from a top-level roll2 or item tag when that list is empty. The top-level kind and itemRyo
 * copy the first draw so callers that show a single reward keep working. The accessors format
 * names, difficulty and ryo amounts for display.
 */
package net.mcreator.iceeramen.gui.scroll.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Dungeon reward summary read from NBT. kind/itemRyo mirror the first drawing;
 * draws carries every drawing (from roll2s, or a single legacy roll2/item entry). */
@OnlyIn(Dist.CLIENT) public final class DungeonReward {
    public enum Kind {
        CLAN_REROLL("Clan Reroll Credit", "shop_clan", "Added to your Clan Reroll credits.", "reveal_clan_reroll", 10, 4, 5, 1),
        ENHANCED_CLAN_REROLL("Enhanced Clan Reroll", "shop_eclan", "Waiting in your Boss Vault.", "reveal_enhanced_clan_reroll", 11, 4, 11, 2),
        ENHANCED_DNA("Enhanced DNA Roll", "dna_enhanced", "Waiting in your Boss Vault.", "reveal_enhanced_dna", 12, 11, 12, 1),
        SEAL_STAGE1("Cursed Seal Stage 1 Set", "dungeon_seal_stage1", "Sent to your Reward Stash.", "reveal_seal1_set", 12, 2, 11, 1),
        SEAL_STAGE2("Cursed Seal Stage 2 Set", "dungeon_seal_stage2", "Sent to your Reward Stash.", "reveal_seal2_set", 14, 9, 14, 2),
        RYO("Ryo", "cur_ryo", "Added to your ryo.", "reveal_ryo", 8, 0, -1, 0);
        public final String title,icon,where,reveal; public final int showFrame,shakeFrom,shakeTo,shakePx;
        /**
         * Arguments map in order to title, icon key, destination text, reveal key, then the four
         * frame and shake integers.
         */
        Kind(String t,String i,String w,String r,int s,int from,int to,int px){title=t;icon=i;where=w;reveal=r;showFrame=s;shakeFrom=from;shakeTo=to;shakePx=px;}
    }
    /** One score drawing and the reward image/result it revealed. */
    public static final class Draw {
        public final Kind kind; public final int itemRyo;
        /**
         * A null kind falls back to RYO and a negative amount is clamped, so new Draw(null,-5)
         * gives RYO with 0.
         */
        public Draw(Kind k,int ryo){kind=k==null?Kind.RYO:k; itemRyo=Math.max(0,ryo);}
        public String icon(){ return ScrollIcons.set(kind.icon); }
        /**
         * Only ryo draws show their amount, for example 1500 becomes "1,500 Ryo"; other kinds use
         * the fixed title.
         */
        public String title(){ return kind==Kind.RYO ? ryoText(itemRyo)+" Ryo" : kind.title; }
    }
    public String token=""; public String dungeonId="tayuya"; public String dungeonName=""; public String difficulty="NORMAL";
    public int ryo; public final List<Draw> draws=new ArrayList<>();
    public Kind kind=Kind.RYO; public int itemRyo;

    public static DungeonReward parse(CompoundNBT n) {
        DungeonReward r=new DungeonReward(); r.token=n.func_74779_i("runToken");
        if(!n.func_74779_i("dungeonId").isEmpty()) r.dungeonId=n.func_74779_i("dungeonId");
        r.dungeonName=n.func_74779_i("dungeonName");
        // Upper-cased so that "hard" and "HARD" compare alike; an empty value keeps the NORMAL
        // default.
        if(!n.func_74779_i("difficulty").isEmpty()) r.difficulty=n.func_74779_i("difficulty").toUpperCase(Locale.ROOT);
        // ryo1 wins over ryo when present, and the result is never below zero.
        r.ryo=Math.max(0,n.func_74764_b("ryo1")?n.func_74762_e("ryo1"):n.func_74762_e("ryo"));
        ListNBT arr=n.func_150295_c("roll2s",10);
        for(int i=0;i<arr.size();++i) r.draws.add(draw(arr.func_150305_b(i),null));
        // The legacy fallback passes the whole tag so draw can read itemKind and itemRyo from the
        // top level.
        if(r.draws.isEmpty()){
            CompoundNBT i=n.func_74764_b("roll2")?n.func_74775_l("roll2"):n.func_74775_l("item");
            r.draws.add(draw(i,n));
        }
        // At least one draw exists here, because the fallback above adds one whenever roll2s gave
        // none.
        r.kind=r.draws.get(0).kind; r.itemRyo=r.draws.get(0).itemRyo;
        return r;
    }
    private static Draw draw(CompoundNBT item,CompoundNBT legacy){
        // A kind on the entry wins; otherwise only a legacy parent supplies itemKind, else the
        // empty string maps to RYO.
        String k=!item.func_74779_i("kind").isEmpty()?item.func_74779_i("kind"):(legacy==null?"":legacy.func_74779_i("itemKind"));
        // Amount priority is ryo2, then ryo, then the legacy itemRyo, then 0.
        int ryo=item.func_74764_b("ryo2")?item.func_74762_e("ryo2"):item.func_74764_b("ryo")?item.func_74762_e("ryo"):(legacy==null?0:legacy.func_74762_e("itemRyo"));
        return new Draw(kind(k),ryo);
    }
    public int drawCount(){return draws.size();}
    /**
     * The index is clamped into range: with 3 draws, draw(7) returns index 2 and draw(-1) returns
     * index 0.
     */
    public Draw draw(int i){return draws.get(Math.max(0,Math.min(draws.size()-1,i)));}
    /**
     * Title-cases the difficulty, so "HARD" becomes "Hard".
     */
    public String difficultyName(){String s=difficulty.toLowerCase(Locale.ROOT); return s.isEmpty()?"Normal":Character.toUpperCase(s.charAt(0))+s.substring(1);}
    /**
     * Accepts several alias spellings first, then exact enum names; an unknown string such as
     * "foo" yields RYO, while "stage2" yields SEAL_STAGE2.
     */
    static Kind kind(String s) { String k = s == null ? "" : s.toUpperCase(Locale.ROOT); switch (k) { case "CLAN_REROLL_CREDIT": return Kind.CLAN_REROLL; case "ENHANCED_CLAN": case "ENHANCED_CLAN_REROLL_CREDIT": return Kind.ENHANCED_CLAN_REROLL; case "ENHANCED_DNA_CREDIT": case "DNA": return Kind.ENHANCED_DNA; case "SEAL1_SET": case "CURSED_SEAL_STAGE1": case "CURSED_SEAL_STAGE_1": case "STAGE1": return Kind.SEAL_STAGE1; case "SEAL2_SET": case "CURSED_SEAL_STAGE2": case "CURSED_SEAL_STAGE_2": case "STAGE2": return Kind.SEAL_STAGE2; default: try { return Kind.valueOf(k); } catch (IllegalArgumentException e) { return Kind.RYO; } } }
    public String itemIcon(){return draw(0).icon();} public String itemTitle(){return draw(0).title();}
    /**
     * An explicit name is used first, then the tayuya view's name for that id, else the generic
     * "Dungeon".
     */
    public String name(){return !dungeonName.isEmpty()?dungeonName:"tayuya".equals(dungeonId)?DungeonView.tayuya().name:"Dungeon";}
    /**
     * ROOT locale keeps comma grouping regardless of the client's language.
     */
    public static String ryoText(long n){return String.format(Locale.ROOT,"%,d",n);}
}
