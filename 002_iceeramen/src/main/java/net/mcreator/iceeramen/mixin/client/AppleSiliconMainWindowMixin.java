/*
 * Cancels MainWindow.setWindowIcon before its body runs whenever the JVM reports an Apple Silicon
 * Mac.
 */
package net.mcreator.iceeramen.mixin.client;

import java.io.InputStream;
import java.util.Locale;

import net.minecraft.client.MainWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips setting the window icon when running on an Apple Silicon Mac.
 */
@Mixin(MainWindow.class)
public abstract class AppleSiliconMainWindowMixin {
	/**
	 * Injected at HEAD and cancellable, so on a matching machine none of the vanilla icon code
	 * runs.
	 */
	@Inject(method = "setWindowIcon", at = @At("HEAD"), cancellable = true)
	private void iceeramen$skipWindowIconOnAppleSilicon(InputStream icon16, InputStream icon32,
			CallbackInfo ci) {
		if (iceeramen$isAppleSilicon())
			ci.cancel();
	}

	@Unique
	private static boolean iceeramen$isAppleSilicon() {
		String os = System.getProperty("os.name", "");
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// os.name must match exactly, case included, while os.arch is lowercased first, so both
		// "AARCH64" and "arm64" qualify. An Intel Mac, or a missing property (which defaults to
		// ""), returns false.
		return "Mac OS X".equals(os) && ("aarch64".equals(arch) || "arm64".equals(arch));
	}
}
