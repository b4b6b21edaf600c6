/*
 * Keeps one extra chat-box scale option in the same options file that GameSettings uses. After
 * loadOptions the scale is reset to 2.0, and the file is scanned for the first key:value line that
 * IceeramenChatSettings accepts. After saveOptions the line from serializeOption replaces the
 * matching line or is appended. The file comes from a reflected field cached in a static, and
 * IOExceptions are ignored.
 */
package net.mcreator.iceeramen.mixin.client;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.chat.IceeramenChatSettings;
import net.minecraft.client.GameSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameSettings.class)
public abstract class GameSettingsMixin {
    private static Field iceeramen$optionsFileHandle;

    @Inject(method = "loadOptions", at = @At("TAIL"))
    private void iceeramen$loadChatboxScale(CallbackInfo ci) {
        // Set before reading, so a missing file, a read error or no accepted line leaves the scale
        // at 2.0.
        IceeramenChatSettings.setChatboxScale(2.0D);
        File optionsFile = iceeramen$getOptionsFile();
        if (optionsFile == null || !optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                // split > 0 skips lines with no colon (-1) and lines that start with one;
                // "iceeramenChatboxScale:1.5" splits into that key and "1.5".
                int split = line.indexOf(':');
                if (split > 0
                        && IceeramenChatSettings.tryLoadOption(line.substring(0, split), line.substring(split + 1))) {
                    return;
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Inject(method = "saveOptions", at = @At("TAIL"))
    private void iceeramen$saveChatboxScale(CallbackInfo ci) {
        File optionsFile = iceeramen$getOptionsFile();
        if (optionsFile == null) {
            return;
        }
        try {
            List<String> lines = optionsFile.isFile()
                    ? new ArrayList<>(Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<String>();
            // Lines are matched by this prefix. A later save finds the written line only if
            // serializeOption's result begins with it; otherwise another line is appended on every
            // save.
            String keyPrefix = "iceeramenChatboxScale:";
            String value = IceeramenChatSettings.serializeOption();
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(keyPrefix)) {
                    lines.set(i, value);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                lines.add(value);
            }
            // Runs at TAIL, after the vanilla save body, so the file is read back and rewritten
            // with the extra line kept.
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * While the lookup keeps failing the handle stays null, so every call retries it and then
     * returns null.
     */
    private File iceeramen$getOptionsFile() {
        if (iceeramen$optionsFileHandle == null) {
            iceeramen$optionsFileHandle = iceeramen$findOptionsFileField();
        }
        if (iceeramen$optionsFileHandle == null) {
            return null;
        }
        try {
            return (File) iceeramen$optionsFileHandle.get(this);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * The known names are tried first and must hold a File. If both fail, the first File-typed
     * declared field is used, in whatever order getDeclaredFields returns, which the JDK leaves
     * unspecified.
     */
    private static Field iceeramen$findOptionsFileField() {
        for (String name : new String[]{"optionsFile", "field_74354_ai"}) {
            try {
                Field field = GameSettings.class.getDeclaredField(name);
                if (!File.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        for (Field field : GameSettings.class.getDeclaredFields()) {
            if (File.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
