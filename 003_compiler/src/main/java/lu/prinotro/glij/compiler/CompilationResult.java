/*
 * Carries the Java and shader file paths that one compilation run generated.
 */
package lu.prinotro.glij.compiler;

import java.nio.file.Path;
import java.util.List;

public record CompilationResult(List<Path> javaFiles, List<Path> shaderFiles) {}
