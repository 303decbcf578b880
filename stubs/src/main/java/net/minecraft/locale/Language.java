// Stand-in for the game's current language: translation keys to text, loaded from assets/<mod>/lang/en_us.json by the client's resource reload.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> translations = new ConcurrentHashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text for the key, or the key itself when no language file names it (as the game shows it). */
    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    public void putAll(Map<String, String> loaded) {
        translations.putAll(loaded);
    }
}
