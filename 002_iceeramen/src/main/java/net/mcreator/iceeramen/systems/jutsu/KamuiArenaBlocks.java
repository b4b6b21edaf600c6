/*
 * Defines two arena blocks and hands them to the mod element's block list. Each is built once at
 * class load with a map color and a fixed light level: 0 for void and STONE_LIGHT for stone.
 * initElements registers those instances. The ObjectHolder fields are filled by Forge after
 * registration, while voidState and stoneState read the static instances directly. isArenaBlock
 * recognizes either block by its type.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.block.material.PushReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;
import net.minecraftforge.registries.ObjectHolder;

/**
 * Kamui arena's own block states. Void is the colorless backdrop; stone is the luminous floor.
 * Both are unbreakable, drop nothing, can't be pushed by pistons or destroyed by entities, and
 * allow no mob spawns.
 */
@IceeramenModElements.ModElement.Tag
public final class KamuiArenaBlocks extends IceeramenModElements.ModElement {
    public static final int STONE_LIGHT = 8;

    /**
     * Built eagerly at class load so voidState and stoneState work without going through the
     * registry holders.
     */
    private static final KamuiArenaBlock VOID_BLOCK =
            create("kamui_void", MaterialColor.field_151646_E, 0);
    private static final KamuiArenaBlock STONE_BLOCK =
            create("kamui_stone", MaterialColor.field_151665_m, STONE_LIGHT);

    /**
     * Stays null until Forge injects the registered block.
     */
    @ObjectHolder("iceeramen:kamui_void")
    public static final Block KAMUI_VOID = null;
    @ObjectHolder("iceeramen:kamui_stone")
    public static final Block KAMUI_STONE = null;

    public KamuiArenaBlocks(IceeramenModElements elements) {
        super(elements, 9914);
    }

    @Override
    public void initElements() {
        elements.blocks.add((Supplier<Block>) () -> VOID_BLOCK);
        elements.blocks.add((Supplier<Block>) () -> STONE_BLOCK);
    }

    public static BlockState voidState() {
        return VOID_BLOCK.func_176223_P();
    }

    public static BlockState stoneState() {
        return STONE_BLOCK.func_176223_P();
    }

    public static boolean isArenaBlock(Block block) {
        return block instanceof KamuiArenaBlock;
    }

    private static KamuiArenaBlock create(String registryName, MaterialColor color, int light) {
        return (KamuiArenaBlock) new KamuiArenaBlock(color, light).setRegistryName(registryName);
    }

    public static final class KamuiArenaBlock extends Block {
        private KamuiArenaBlock(MaterialColor color, int light) {
            // Hardness -1 makes the block unbreakable by mining, and 3,600,000 resistance makes it
            // ignore explosions. The light lambda returns the constant for every state, and the
            // spawn predicate always returns false.
            super(AbstractBlock.Properties.func_200949_a(Material.field_151576_e, color)
                    .func_200948_a(-1f, 3600000f)
                    .func_222380_e()
                    .func_235838_a_(state -> light)
                    .func_235827_a_((state, reader, pos, type) -> false));
        }

        @Override
        public boolean canEntityDestroy(BlockState state, IBlockReader world, BlockPos pos, Entity entity) {
            return false;
        }

        @Override
        public PushReaction func_149656_h(BlockState state) {
            // BLOCK makes pistons unable to move the block, so it stops them.
            return PushReaction.BLOCK;
        }
    }
}
