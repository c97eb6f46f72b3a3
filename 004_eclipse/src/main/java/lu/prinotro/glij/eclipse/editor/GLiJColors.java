/*
 * Resolves highlight colors for the categories listed in CATEGORIES and caches SWT Color objects
 * by key. The STYLE preference selects one of four sources: the built-in dark table, the built-in
 * light table, the custom per-category preferences, or, for any other value, JDT's Java editor
 * colors looked up through JAVA_KEYS. text() and javaSemantic() share one cache. reset() disposes
 * and clears that cache, so the next lookup reads the preferences again.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.HashMap;
import java.util.Map;

import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Preference-backed palette for GPU-code highlighting. */
public final class GLiJColors {

    /**
     * Preference key that selects the palette; the four constants below are the values pick()
     * distinguishes.
     */
    public static final String STYLE = "palette";
    public static final String FOLLOW_JAVA = "java";
    public static final String DARK = "dark";
    public static final String LIGHT = "light";
    public static final String CUSTOM = "custom";

    /**
     * Each of the three tables below has an entry for each of these twelve names.
     */
    public static final String[] CATEGORIES = {
            "default", "keyword", "type", "builtin", "uniform", "variable", "function",
            "systemConstant", "comment", "string", "number", "preprocessor"
    };

    /**
     * Values are "r,g,b" strings, in the same form that pick() parses from preferences.
     */
    private static final Map<String, String> DARK_RGB = Map.ofEntries(
            Map.entry("default", "220,220,220"), Map.entry("keyword", "86,156,214"),
            Map.entry("type", "78,201,176"), Map.entry("builtin", "220,220,170"),
            Map.entry("uniform", "156,220,254"), Map.entry("variable", "220,220,220"),
            Map.entry("function", "220,220,170"), Map.entry("systemConstant", "235,185,110"),
            Map.entry("comment", "106,153,85"), Map.entry("string", "206,145,120"),
            Map.entry("number", "181,206,168"), Map.entry("preprocessor", "197,134,192")
    );
    private static final Map<String, String> LIGHT_RGB = Map.ofEntries(
            Map.entry("default", "25,25,25"), Map.entry("keyword", "127,0,85"),
            Map.entry("type", "42,0,255"), Map.entry("builtin", "98,69,0"),
            Map.entry("uniform", "0,96,128"), Map.entry("variable", "25,25,25"),
            Map.entry("function", "98,69,0"), Map.entry("systemConstant", "122,61,0"),
            Map.entry("comment", "63,127,95"), Map.entry("string", "42,0,255"),
            Map.entry("number", "100,0,125"), Map.entry("preprocessor", "125,0,80")
    );
    /**
     * Maps each category to a JDT UI preference key; several categories share a key, for example
     * type and keyword both use java_keyword.
     */
    private static final Map<String, String> JAVA_KEYS = Map.ofEntries(
            Map.entry("default", "java_default"), Map.entry("keyword", "java_keyword"),
            Map.entry("type", "java_keyword"), Map.entry("builtin", "semanticHighlighting.staticField.color"),
            Map.entry("uniform", "semanticHighlighting.field.color"), Map.entry("variable", "semanticHighlighting.localVariable.color"),
            Map.entry("function", "java_method_name"), Map.entry("systemConstant", "semanticHighlighting.staticField.color"),
            Map.entry("comment", "java_single_line_comment"), Map.entry("string", "java_string"),
            Map.entry("number", "java_default"), Map.entry("preprocessor", "java_annotation")
    );

    /**
     * Palette colors are keyed by category name, and JDT colors by "javaSemantic." plus the
     * category and the RGB text; every Color held here is disposed by reset().
     */
    private final Map<String, Color> cache = new HashMap<>();

    public static String colorKey(String category) {
        return "color." + category;
    }

    /**
     * Defaults come from the dark table; an unknown category gives null.
     */
    public static String defaultRgb(String category) {
        return DARK_RGB.get(category);
    }

    public TextAttribute text(String category) {
        // A category's color is resolved once and then reused until reset(), so preference changes
        // have no effect before reset() is called.
        Color color = cache.computeIfAbsent(category, key -> new Color(Display.getCurrent(), pick(key)));
        // Only keyword and preprocessor text is drawn bold.
        int style = "keyword".equals(category) || "preprocessor".equals(category) ? SWT.BOLD : SWT.NORMAL;
        return new TextAttribute(color, null, style);
    }

    private static RGB pick(String category) {
        IPreferenceStore prefs = GLiJPlugin.getDefault().getPreferenceStore();
        // An unset STYLE reads as an empty string, so it, "java" and any unknown value all take
        // the JDT branch.
        String value = switch (prefs.getString(STYLE)) {
            case DARK -> DARK_RGB.get(category);
            case LIGHT -> LIGHT_RGB.get(category);
            case CUSTOM -> prefs.getString(colorKey(category));
            default -> {
                var javaKey = JAVA_KEYS.get(category);
                String javaValue = Platform.getPreferencesService().getString("org.eclipse.jdt.ui", javaKey, "", null);
                // A blank JDT value falls back to this category's custom color preference.
                yield javaValue.isBlank() ? prefs.getString(colorKey(category)) : javaValue;
            }
        };
        // Parses "r,g,b". A null value (unknown category), a missing part, a non-number or a
        // component outside 0..255 throws, and the fallback is 25,25,25.
        try {
            var parts = value.split(",");
            return new RGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (RuntimeException ignored) {
            return new RGB(25, 25, 25);
        }
    }

    /** Semantic Java colors come from JDT's preferences. */
    public TextAttribute javaSemantic(String category) {
        // Any category other than class, method or annotation uses java_default.
        String key = switch (category) {
            case "class" -> "semanticHighlighting.class.color";
            case "method" -> "semanticHighlighting.method.color";
            case "annotation" -> "semanticHighlighting.annotation.color";
            default -> "java_default";
        };
        String value = Platform.getPreferencesService().getString("org.eclipse.jdt.ui", key, "", null);
        // If JDT has no value for the key, java_default is used, and 0,0,0 if that is unset too.
        if (value.isBlank()) value = Platform.getPreferencesService().getString("org.eclipse.jdt.ui", "java_default", "0,0,0", null);
        String rgb = value;
        // The RGB text is part of the key, so a changed JDT color creates a new entry, and the old
        // one remains until reset().
        Color color = cache.computeIfAbsent("javaSemantic." + category + "." + rgb, ignored -> {
            try {
                var parts = rgb.split(",");
                return new Color(Display.getCurrent(), new RGB(Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())));
            } catch (RuntimeException invalid) {
                return new Color(Display.getCurrent(), new RGB(0, 0, 0));
            }
        });
        return new TextAttribute(color);
    }

    public void reset() {
        // Colors are disposed before the map is cleared, since the map holds the references needed
        // to release them.
        cache.values().forEach(Color::dispose);
        cache.clear();
    }

    /**
     * Same as reset(), so the object stays usable and the cache simply refills on the next lookup.
     */
    public void dispose() {
        reset();
    }
}
