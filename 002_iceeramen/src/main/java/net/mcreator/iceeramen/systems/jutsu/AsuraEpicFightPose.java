/*
 * Finds where the Asura muzzle sits in the world from an Epic Fight hand pose. It calls a compat
 * class by reflection, and only when that mod is loaded.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.Method;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.fml.ModList;

final class AsuraEpicFightPose
{
	private static boolean resolved;
	private static Method muzzle;
	private AsuraEpicFightPose() { }
	static Vector3d worldMuzzle(LivingEntity owner, double[] anchor)
	{
		// Returns null without Epic Fight, and callers must handle that.
		if(!ModList.get().isLoaded("epicfight"))return null;
		try
		{
			if(!resolved)
			{
				// The flag is set before the lookup, so a failed lookup throws once and later
				// calls return null instead of trying again.
				resolved=true;
				muzzle=Class.forName("net.mcreator.iceeramen.compat.epicfight.AsuraServerPose")
						.getMethod("worldMuzzle", LivingEntity.class, double[].class);
			}
			// Invokes the static method, passing the owner and anchor through unchanged.
			return muzzle==null?null:(Vector3d)muzzle.invoke(null,owner,anchor);
		}
		catch(ReflectiveOperationException | LinkageError exception)
		{
			throw new IllegalStateException("Cannot resolve Asura's Epic Fight hand pose", exception);
		}
	}
}
