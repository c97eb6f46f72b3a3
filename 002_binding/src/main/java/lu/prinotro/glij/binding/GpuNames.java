package lu.prinotro.glij.binding;

import java.util.Set;

/** Sanitizes Java names before they become GLSL identifiers. */
public final class GpuNames {
    /**
     * Words reserved in GLSL that are legal Java identifiers.
     */
    private static final Set<String> RESERVED = Set.of(
            "input", "output", "attribute", "varying", "buffer", "common", "partition", "active",
            "filter", "resource", "namespace", "using", "cast", "class", "union", "enum", "typedef", "template",
            "this", "long", "short", "half", "fixed", "unsigned", "superp", "subroutine", "sampler", "interface",
            "public", "static", "extern", "external", "sizeof", "goto", "inline", "noinline", "volatile", "restrict",
            "readable", "writable", "atomic_uint", "packed", "row_major");

    private GpuNames() {}

    public static String shaderName(String original) {
        // Reserved names and the gl_ prefix get a poly_ prefix. "input" becomes "poly_input" and
        // "gl_Pos" becomes "poly_gl_Pos".
        return RESERVED.contains(original) || original.startsWith("gl_") ? "poly_" + original : original;
    }
}
