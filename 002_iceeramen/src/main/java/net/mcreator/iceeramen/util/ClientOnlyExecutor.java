/*
 * Runs a public static method only on the client side through Forge's DistExecutor. The class and
 * method are given as strings and resolved by reflection, so the class is never referenced
 * directly from common code.
 */
package net.mcreator.iceeramen.util;

import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class ClientOnlyExecutor {
	private ClientOnlyExecutor() {
	}

	public static void run(String className, String methodName) {
		run(className, methodName, new Class<?>[0]);
	}

	public static void run(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> invoke(className, methodName, parameterTypes, args));
	}

	private static void invoke(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
		try {
			Class<?> type = Class.forName(className);
			// Null parameter types or arguments count as none. Lookup, invocation and
			// class-loading failures are rethrown as IllegalStateException naming class#method.
			Method method = type.getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
			method.invoke(null, args == null ? new Object[0] : args);
		} catch (ReflectiveOperationException | LinkageError exception) {
			throw new IllegalStateException("Failed to run client-only hook " + className + "#" + methodName, exception);
		}
	}
}
