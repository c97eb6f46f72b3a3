/*
 * Emits @ShaderFunction Java methods and included files as GLSL text ahead of a shader's code,
 * following @Include and @StaticInclude annotations on the caller and, transitively, on each
 * included function. apply collects that text, places it right after the shader's first line, then
 * expands #include directives through IncludeResolver. append writes each function's dependencies
 * before the function itself, and shares an emitted set across one apply call so that every file
 * or function appears once. A separate active set holds the current chain of functions and rejects
 * cycles.
 */
package lu.prinotro.glij.compiler.shader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.compiler.ast.MethodInfo;

public final class ShaderFunctionResolver {

    /**
     * Keyed by fully qualified owner class name, which resolveOwner must produce exactly.
     */
    private final Map<String, List<MethodInfo>> functions;
    private final IncludeResolver files;

    public ShaderFunctionResolver(final Map<String, List<MethodInfo>> functions, final IncludeResolver files) {
        this.functions = Map.copyOf(functions);
        this.files = files;
    }

    public String apply(final String shader, final MethodInfo caller) throws IOException {
        var declarations = new StringBuilder();
        // Shared across every annotation of this call, so a function reached from two includes is
        // written once.
        var emitted = new LinkedHashSet<String>();
        for (var annotation : caller.annotations().entrySet())
            if (isInclude(annotation.getKey())) this.append(annotation.getValue(), caller, declarations, emitted, new HashSet<>());
        var linePosition = shader.indexOf('\n');
        if (linePosition == -1) throw new IllegalArgumentException("Shader is missing a #version header");
        // With "#version 460 core\nrest", the declarations land between the version line and rest;
        // the final resolve also expands #include lines inside the inserted code.
        return this.files.resolve(shader.substring(0, linePosition + 1) + declarations + shader.substring(linePosition + 1));
    }

    private void append(
            final Map<String, String> annotation,
            final MethodInfo caller,
            final StringBuilder output,
            final Set<String> emitted,
            final Set<String> active
    ) throws IOException {
        var path = annotation.getOrDefault("path", "");
        // type wins over value when both are given.
        var owner = annotation.getOrDefault("type", annotation.getOrDefault("value", ""));
        var name = annotation.getOrDefault("methodName", "");
        if (!path.isBlank()) {
            if (!owner.isBlank() || !name.isBlank()) throw new IllegalArgumentException("@Include must specify either path or type/methodName");
            // The "file:" prefix keeps path keys apart from "Owner#name" function keys;
            // resolveFile has already expanded the file's own includes.
            if (emitted.add("file:" + path)) output.append(this.files.resolveFile(path)).append('\n');
            return;
        }
        // Void.class counts as no type given.
        if (name.isBlank() || owner.isBlank() || "Void.class".equals(owner)) throw new IllegalArgumentException("@Include requires path or type=... and methodName=...");
        // A trailing ".class" is dropped, so "Noise.class" is looked up as "Noise".
        var ownerName = this.resolveOwner(owner.replaceFirst("\\.class$", ""), caller);
        var methods = this.functions.getOrDefault(ownerName, List.of()).stream().filter(m -> m.name().equals(name) && m.has("ShaderFunction")).toList();
        // Overloads share a name, so two same-named @ShaderFunction methods also fail here.
        if (methods.size() != 1)
            throw new IllegalArgumentException("Expected one @ShaderFunction " + ownerName + "." + name + "; found " + methods.size());
        var method = methods.getFirst();
        var key = ownerName + "#" + name;
        // Checked before the cycle test so an already written function reached again is skipped
        // silently.
        if (emitted.contains(key)) return;
        if (!active.add(key)) throw new IllegalArgumentException("Cyclic @Include: " + key);
        try {
            for (var dependency : method.annotations().entrySet())
                if (isInclude(dependency.getKey())) this.append(dependency.getValue(), method, output, emitted, active);
            // Dependencies come first because GLSL needs a function declared before it is called.
            output.append(functionType(method.returnType(), method.annotationValue("GpuType", "value", ""))).append(' ').append(method.name()).append('(');
            var parameters = new ArrayList<String>();
            for (ParameterSpec p : method.parameters())
                parameters.add(functionType(p.javaType(), p.property("GpuType", "value", "")) + " " + p.name());
            // Gives, for example, "float f(vec3 v) {\n<body>\n}\n".
            output.append(String.join(", ", parameters)).append(") {\n").append(method.region().shaderBody().strip()).append("\n}\n");
            // Marked only after the text is complete, so a failure part-way never records the key.
            emitted.add(key);
        } finally {
            active.remove(key);
        }
    }

    /**
     * Lookup order: an exact dotted name; an import ending in ".Name"; the caller's package; then
     * a sole class name in the map that ends with ".Name" or equals the name.
     */
    private String resolveOwner(final String requested, final MethodInfo caller) {
        if (requested.contains(".")) {
            if (this.functions.containsKey(requested)) return requested;
            throw new IllegalArgumentException("Unknown @Include class: " + requested);
        } else {
            for (var imported : caller.imports()) {
                // "import static a.b.Noise;" becomes "a.b.Noise".
                var value = imported.replace("import", "").replace("static", "").replace(";", "").trim();
                if (value.endsWith("." + requested) && this.functions.containsKey(value)) return value;
            }
            var samePackage = caller.packageName().isBlank() ? requested : caller.packageName() + "." + requested;
            if (this.functions.containsKey(samePackage)) return samePackage;
            var matches = this.functions.keySet().stream().filter(c -> c.endsWith("." + requested) || c.equals(requested)).toList();
            // Two or more candidates fall through to the ambiguity error.
            if (matches.size() == 1) return matches.getFirst();
        }
        throw new IllegalArgumentException("Unknown or ambiguous @Include class: " + requested);
    }

    private static String functionType(final String javaType, final String override) {
        // A non-blank @GpuType value always wins over the Java type.
        if (!override.isBlank()) return override;
        // Only the simple name is used, so "org.joml.Vector3f" maps to vec3. Primitives pass
        // through unchanged but boolean, which is GLSL's bool, and any other type needs @GpuType.
        return switch (javaType.substring(javaType.lastIndexOf('.') + 1)) {
            case "void", "int", "float", "double" -> javaType;
            case "boolean" -> "bool";
            case "long" -> "int64_t";
            case "Vector2f", "Vector2fc" -> "vec2";
            case "Vector3f", "Vector3fc" -> "vec3";
            case "Vector4f", "Vector4fc" -> "vec4";
            case "Vector2i", "Vector2ic" -> "ivec2";
            case "Vector3i", "Vector3ic" -> "ivec3";
            case "Matrix4f", "Matrix4fc" -> "mat4";
            default -> throw new IllegalArgumentException("@ShaderFunction needs @GpuType for " + javaType);
        };
    }

    private static boolean isInclude(final String name) {
        // Accepts the plain annotation names and keys that add a "#" suffix to them.
        return "Include".equals(name) || name.startsWith("Include#") || "StaticInclude".equals(name) || name.startsWith("StaticInclude#");
    }
}
