/*
 * Lists the model shapes a village armor definition can name; VillageArmorItem treats HEADBAND
 * specially.
 */
package net.mcreator.iceeramen.systems.items;

public enum VillageArmorModelType {
    HEADBAND,
    FLAK_JACKET,
    CLOUD_FLAK_JACKET,
    FLAK_LEGWEAR,
    SAND_FLAK_JACKET,
    SAND_FLAK_LEGWEAR,
    UCHIHA_POLICE_EXTENDED_JACKET,
    UCHIHA_POLICE_EXTENDED_LEGWEAR
}
