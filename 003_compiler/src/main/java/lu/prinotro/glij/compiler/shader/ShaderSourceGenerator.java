/*
 * Produces GLSL source text for compute and render methods. Both paths start from the same version
 * header, append each binding plan's declaration, and pass the body through rewriteIdentifiers,
 * which renames Java parameter names to their GPU names. compute returns one source with a local
 * size layout line. render returns two sources, vertex then fragment, after checking that every
 * vertex output has a matching fragment input.
 */
package lu.prinotro.glij.compiler.shader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.prinotro.glij.binding.BindingPlan;
import lu.prinotro.glij.binding.GpuNames;
import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.compiler.ast.MethodInfo;
import lu.prinotro.glij.compiler.source.MethodRegionFinder;

public final class ShaderSourceGenerator {

    private ShaderSourceGenerator() {
    }

    public static String compute(final MethodInfo method, final List<BindingPlan> bindings) {
        var source = header(method);
        // Missing sizes default to 1; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int x = Integer.parseInt(method.annotationValue("LocalSize", "x", "1"));
        int y = Integer.parseInt(method.annotationValue("LocalSize", "y", "1"));
        int z = Integer.parseInt(method.annotationValue("LocalSize", "z", "1"));
        if (x <= 0 || y <= 0 || z <= 0) throw new IllegalArgumentException("Local sizes must be positive");
        source.append("layout(local_size_x = ")
                .append(x)
                .append(", local_size_y = ")
                .append(y)
                .append(", local_size_z = ")
                .append(z)
                .append(") in;\n");
        for (var plan : bindings) source.append(plan.shaderDeclaration());
        source.append('\n').append(rewriteIdentifiers(method.region().shaderBody().trim(), method.parameters())).append('\n');
        // A plain substring test on the raw body, done after the source is built.
        if (!method.region().shaderBody().contains("void main")) throw new IllegalArgumentException("Compute shader must contain void main()");
        return source.toString();
    }

    public static List<String> render(final MethodInfo method, final List<BindingPlan> bindings) {
        var stages = ShaderBodyParser.renderingStages(method.region().shaderBody());
        // Each vertex out must meet a fragment in with the same name and type; fragment inputs
        // without a vertex output are not checked.
        for (var output : stages.get(0).parameters()) if ("out".equals(output.qualifier())) {
            boolean linked = stages.get(1)
                    .parameters()
                    .stream()
                    .anyMatch(input -> "in".equals(input.qualifier()) && input.name().equals(output.name()) && input.type().equals(output.type()));
            if (!linked) throw new IllegalArgumentException("Unmatched vertex output: " + output.name());
        }
        return stages.stream().map(stage -> {
            var source = header(method);
            // Stage inputs and outputs are declared before the bindings in each stage's source.
            for (var argument : stage.parameters()) source.append(argument.declaration());
            for (var plan : bindings) source.append(plan.shaderDeclaration());
            source.append('\n').append(rewriteIdentifiers(stage.body().trim(), method.parameters())).append('\n');
            if (!stage.body().contains("void main")) throw new IllegalArgumentException(stage.name() + " shader must contain void main()");
            return source.toString();
        }).toList();
    }

    private static StringBuilder header(final MethodInfo method) {
        // GlCompute takes precedence; with no values set the header is "#version 460 core\n\n".
        var annotation = method.has("GlCompute") ? "GlCompute" : "GlRender";
        var version = method.annotationValue(annotation, "version", "460");
        var profile = method.annotationValue(annotation, "profile", "core");
        return new StringBuilder("#version ").append(version).append(' ').append(profile).append("\n\n");
    }

    private static String rewriteIdentifiers(String source, final List<ParameterSpec> parameters) {
        for (var parameter : parameters) {
            // A non-blank Uniform name replaces the Java name as the basis for the GPU name.
            var requested = parameter.has("Uniform") ? parameter.property("Uniform", "name", "") : "";
            if (requested.isBlank()) requested = parameter.name();
            var gpuName = GpuNames.shaderName(requested);
            // No rewrite is needed when the GPU name equals the Java name.
            if (gpuName.equals(parameter.name())) continue;
            // Recomputed for each parameter because the previous rename changed the text and its
            // offsets.
            var mask = MethodRegionFinder.maskNonCode(source);
            // Whole-word matches are found in the masked copy, which maskNonCode produces from the
            // source.
            var matcher = Pattern.compile("\\b" + Pattern.quote(parameter.name()) + "\\b").matcher(mask);
            var occurrences = new ArrayList<Integer>();
            while (matcher.find()) occurrences.add(matcher.start());
            var sb = new StringBuilder(source);
            // Replacing from the last match backwards keeps earlier offsets valid when the GPU
            // name differs in length.
            for (int i = occurrences.size() - 1; i >= 0; i--) {
                int start = occurrences.get(i);
                sb.replace(start, start + parameter.name().length(), gpuName);
            }
            source = sb.toString();
        }
        return source;
    }
}
