/*
 * Describes one Java parameter with its annotations, each mapping property names to string values.
 */
package lu.prinotro.glij.binding;

import java.util.Map;

public record ParameterSpec(String name, String javaType, Map<String, Map<String, String>> annotations) {
    public boolean has(String annotation) {
        return annotations.containsKey(annotation);
    }

    /**
     * A missing annotation and a missing property both yield the fallback.
     */
    public String property(String annotation, String property, String fallback) {
        return annotations.getOrDefault(annotation, Map.of()).getOrDefault(property, fallback);
    }

    public String simpleType() {
        String type = javaType;
        // Generics are cut first, so dots inside type arguments are ignored. Example:
        // java.util.List<a.B> becomes java.util.List, then List.
        int generic = type.indexOf('<');
        if (generic >= 0)
            type = type.substring(0, generic);
        int dot = type.lastIndexOf('.');
        return dot < 0 ? type : type.substring(dot + 1);
    }
}
