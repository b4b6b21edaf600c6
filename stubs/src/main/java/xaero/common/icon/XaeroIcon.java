// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.icon.XaeroIcon, only the members the mod's mixins name as targets.
package xaero.common.icon;

/** A radar icon (named only as the return type of a mixin target). */
public class XaeroIcon {
}
