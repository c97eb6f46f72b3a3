package lu.prinotro.glij.compiler.ast;

import java.util.List;
import java.util.Map;

import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.compiler.source.MethodRegion;

/**
 * Java metadata required to generate a shader class.
 *
 * @param packageName Java package
 * @param className enclosing Java class
 * @param name method name
 * @param returnType Java return type
 * @param imports Java import declarations of the compilation unit
 * @param parameters parameters in declaration order
 * @param annotations normalised annotations by simple annotation name
 * @param region location of the shader body
 */
public record MethodInfo(
        String packageName,
        String className,
        String name,
        String returnType,
        List<String> imports,
        List<ParameterSpec> parameters,
        Map<String, Map<String, String>> annotations,
        MethodRegion region) {

    /** Returns whether an annotation was declared on the method. */
    public boolean has(final String name) {
        // This is an exact key lookup. It needs the simple name, and a repeated annotation is
        // found only under its plain first key.
        return annotations.containsKey(name);
    }

    /**
     * Reads an annotation attribute from the normalised annotation map.
     *
     * @param name annotation name
     * @param property attribute name, or {@code value}
     * @param fallback value returned when absent
     * @return attribute value
     */
    public String annotationValue(final String name, final String property, final String fallback) {
        // A missing annotation and a missing attribute both yield the fallback. Only the first
        // occurrence of a repeated annotation is read.
        return annotations.getOrDefault(name, Map.of()).getOrDefault(property, fallback);
    }

}
