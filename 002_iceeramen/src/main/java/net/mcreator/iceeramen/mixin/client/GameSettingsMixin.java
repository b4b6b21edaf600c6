/*
 * Stores two mod options, the chat box scale and the scroll UI theme, in the vanilla options file
 * as extra key:value lines. After vanilla loads its options, the defaults are reset and the file
 * is re-read for those keys. After vanilla saves, the file is read back, the two lines are
 * replaced or appended, and the file is rewritten. The file is located by reflection on
 * GameSettings, and the field is cached statically.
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
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.minecraft.client.GameSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameSettings.class)
public abstract class GameSettingsMixin {
    /**
     * Cached reflective handle to the options File field. It stays null until a lookup finds a
     * File-typed field.
     */
    private static Field iceeramen$optionsFileHandle;

    @Inject(method = "loadOptions", at = @At("TAIL"))
    private void iceeramen$loadChatboxScale(CallbackInfo callbackInfo) {
        // Defaults are set before reading, so a missing file, an unreadable file or an absent key
        // leaves these values in place.
        IceeramenChatSettings.setChatboxScale(2.0d);
        ScrollTheme.setDark(false);
        File optionsFile = iceeramen$getOptionsFile();
        if (optionsFile == null || !optionsFile.isFile()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                // Splits at the first colon, so values may contain colons: "a:b:c" gives key "a"
                // and value "b:c". Lines with no colon, or one at index 0, are skipped.
                int split = line.indexOf(':');
                if (split <= 0) {
                    continue;
                }
                String key = line.substring(0, split);
                String value = line.substring(split + 1);
                // Each pair is offered to the chat settings first. Only keys it does not accept go
                // on to the scroll theme.
                if (!IceeramenChatSettings.tryLoadOption(key, value)) {
                    ScrollTheme.tryLoadOption(key, value);
                }
            }
        } catch (IOException ignore) {
        }
    }

    @Inject(method = "saveOptions", at = @At("TAIL"))
    private void iceeramen$saveChatboxScale(CallbackInfo callbackInfo) {
        File optionsFile = iceeramen$getOptionsFile();
        if (optionsFile == null) {
            return;
        }
        try {
            List<String> lines = optionsFile.isFile()
                    ? new ArrayList<>(Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<String>();
            // putOption stores the serialized text as the entire line. So the serialized text must
            // begin with the same "key:" prefix for the next save to find and replace it rather
            // than append a copy.
            iceeramen$putOption(lines, "iceeramenChatboxScale", IceeramenChatSettings.serializeOption());
            iceeramen$putOption(lines, "iceeramenUiTheme", ScrollTheme.serializeOption());
            // Rewrites the whole file, including the vanilla lines just read back.
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ignore) {
        }
    }

    /**
     * Only the first line starting with "key:" is replaced, and any later duplicates stay. If no
     * line matches, the value is appended at the end.
     */
    private static void iceeramen$putOption(List<String> lines, String key, String value) {
        String keyPrefix = key + ':';
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(keyPrefix)) {
                lines.set(i, value);
                return;
            }
        }
        lines.add(value);
    }

    /**
     * A failed lookup leaves the cache null, so every call repeats the search.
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
     * Tries the two known names first and accepts a field only if it is File-typed. If neither
     * matches, it takes whichever File-typed field getDeclaredFields lists first. It returns null
     * if GameSettings has none.
     */
    private static Field iceeramen$findOptionsFileField() {
        String[] names = {"optionsFile", "field_74354_ai"};
        for (String name : names) {
            try {
                Field field = GameSettings.class.getDeclaredField(name);
                if (File.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field;
                }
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
