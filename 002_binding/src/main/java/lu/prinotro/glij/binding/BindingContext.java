/*
 * Hands out binding indices while one set of parameters is planned. Storage and texture indices
 * sit in separate pools, so the same number can appear in both. Each index a call returns stays
 * reserved.
 */
package lu.prinotro.glij.binding;

import java.util.HashSet;
import java.util.Set;

public final class BindingContext {
    private final Set<Integer> storage = new HashSet<>(), textures = new HashSet<>();

    public int storageBinding(ParameterSpec p) {
        return allocate(storage, p, "Binding");
    }

    public int textureBinding(ParameterSpec p) {
        return allocate(textures, p, "Binding");
    }

    // Uses the annotated index if present, otherwise the first free index.
    private int allocate(Set<Integer> reserved, ParameterSpec p, String annotation) {
        // A Binding annotation without a value property yields 0, and a non-numeric value makes
        // parseInt throw. Example: with storage holding 0 and 1, an unannotated parameter gets 2,
        // and a later annotated value of 1 or -1 throws.
        int value = p.has(annotation) ? Integer.parseInt(p.property(annotation, "value", "0")) : 0;
        if (!p.has(annotation))
            while (reserved.contains(value))
                value++;
        if (value < 0 || !reserved.add(value))
            throw new IllegalArgumentException("Duplicate or invalid binding " + value + " for " + p.name());
        return value;
    }
}
