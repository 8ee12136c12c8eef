/*
 * Picks a language from the device locale and loads the matching string table from assets into one
 * static Properties shared by all callers. The getString lookups then read that table.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;

public class LocaleStrings {
    private static Properties props = new Properties();

    public static int getLocaleIndex() {
        String lang = Locale.getDefault().getLanguage();
        // The languages ru, uk and be map to 2, and every other language maps to 1; for example,
        // de gives 1.
        int selectedId = lang.equalsIgnoreCase("ru") ? 2 : lang.equalsIgnoreCase("uk") ? 2 : lang.equalsIgnoreCase("be") ? 2 : 1;
        GameState.logInfo("Locale lang = " + lang);
        return selectedId;
    }

    /**
     * Id 1 loads engstr.properties and any other id loads russtr.properties, both read as UTF-8.
     * New keys are added on top of whatever an earlier call put in props. Any failure is logged
     * and returns false.
     */
    public static boolean loadLocale(int selectedId, Context context) {
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open("loc/" + (selectedId == 1 ? "engstr.properties" : "russtr.properties"));
             Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))) {
            props.load(reader);
            return true;
        } catch (Exception ex) {
            GameState.logError(ex);
            return false;
        }
    }

    /**
     * A missing key returns the marker string rather than null.
     */
    public static String getString(String key) {
        if (props.containsKey(key)) {
            return (String) props.get(key);
        }
        return "_NO_STRING_";
    }

    /**
     * Integer keys are looked up by their decimal text, so 12 reads key "12".
     */
    public String getString(int index) {
        return getString(Integer.toString(index));
    }

    /**
     * Returns the path unchanged for every language.
     */
    public String filterForLanguage(String assetPath) {
        return assetPath;
    }
}
