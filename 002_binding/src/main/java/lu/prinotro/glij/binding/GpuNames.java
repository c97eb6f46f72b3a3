package lu.prinotro.glij.binding;

import java.util.Set;
import java.util.regex.Pattern;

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
            "readable", "writable", "atomic_uint", "packed", "row_major",
            "in", "out", "inout", "uniform", "shared", "centroid", "sample", "patch", "flat", "smooth", "noperspective",
            "invariant", "precise", "coherent", "readonly", "writeonly", "layout", "lowp", "mediump", "highp", "precision",
            "discard", "struct", "bool", "uint");
    /** GLSL's built-in vector, matrix, sampler and image types. */
    private static final Pattern BUILTIN_TYPE = Pattern.compile("[biud]?vec[234]|d?mat[234](x[234])?|[iu]?(sampler|image)(\\d\\w*|Cube\\w*|Buffer)");

    private GpuNames() {}

    public static String shaderName(String original) {
        // Reserved names, built-in type names and the gl_ prefix get a poly_ prefix. "input" becomes
        // "poly_input", "vec3" becomes "poly_vec3" and "gl_Pos" becomes "poly_gl_Pos".
        return RESERVED.contains(original) || BUILTIN_TYPE.matcher(original).matches() || original.startsWith("gl_") ? "poly_" + original : original;
    }
}
