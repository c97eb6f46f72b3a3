/*
 * Registers five binding rules that turn an annotated Java parameter into generated shader source
 * plus Java call snippets for a shader target. Each rule answers supports() for a parameter and
 * target, reports a priority, and builds a BindingPlan in plan(). The plan's four slots hold GLSL
 * declarations, per-call setup code, draw code, and a uniform name or null. Storage-buffer indices
 * and texture slots come from the shared BindingContext, so one index feeds both the GLSL layout
 * and the matching Java bind call.
 */
package lu.prinotro.glij.engine;

import lu.prinotro.glij.binding.BindingContext;
import lu.prinotro.glij.binding.BindingPlan;
import lu.prinotro.glij.binding.BindingProvider;
import lu.prinotro.glij.binding.BindingRegistry;
import lu.prinotro.glij.binding.GpuNames;
import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.binding.ShaderBindingRule;
import lu.prinotro.glij.binding.ShaderTarget;

public final class EngineBindingProvider implements BindingProvider {

    /**
     * Fully qualified wrapper class written in front of every emitted GL call and constant, so
     * generated code needs no import for it.
     */
    private static final String GL = "lu.prinotro.standalone.gameengine.generated.gl_wrapper.GL_W";

    @Override
    public void register(BindingRegistry registry) {
        registry.register(new ControlRule());
        registry.register(new UniformRule());
        registry.register(new TextureRule());
        registry.register(new ArrayRule());
        registry.register(new MeshRule());
    }

    /**
     * Maps a Java type name to a GLSL type by its simple name, for example "org.joml.Vector3f"
     * becomes "Vector3f" and then "vec3". A name with no dot gives lastIndexOf -1, so the whole
     * string is used. Array types map to their element type because ArrayRule declares them as
     * unsized arrays.
     */
    private static String gpuType(String javaType) {
        final String simple = javaType.substring(javaType.lastIndexOf('.') + 1);
        return switch (simple) {
            case "Vector2f", "Vector2fc" -> "vec2";
            case "Vector3f", "Vector3fc" -> "vec3";
            case "Vector4f", "Vector4fc" -> "vec4";
            case "Matrix4f", "Matrix4fc", "Mat4fAttribArray" -> "mat4";
            case "Matrix3f", "Matrix3fc" -> "mat3";
            case "Mat3x2fAttribArray" -> "mat3x2";
            case "Vector2i", "Vector2ic" -> "ivec2";
            case "Vector3i", "Vector3ic" -> "ivec3";
            case "Vector4i", "Vector4ic" -> "ivec4";
            case "int", "Integer" -> "int";
            case "boolean", "Boolean" -> "bool";
            case "float", "Float" -> "float";
            case "FloatAttribArray" -> "float";
            case "IntAttribArray" -> "int";
            case "UIntAttribArray", "UByteAttribArray" -> "uint";
            case "Vec2fAttribArray" -> "vec2";
            case "Vec3fAttribArray", "Vec3fPaddedAttribArray" -> "vec3";
            case "Vec4fAttribArray", "SyntheticVec4fAttribArray" -> "vec4";
            case "Vec3iAttribArray" -> "ivec3";
            case "Vec4iAttribArray" -> "ivec4";
            // Any unlisted type throws here, so a parameter must either use a listed type or carry
            // an explicit GpuType value.
            default -> throw new IllegalArgumentException("Unknown GPU type: " + javaType);
        };
    }

    /** Pure control parameters: never bound to a shader. */
    private static final class ControlRule implements ShaderBindingRule {

        @Override
        public boolean supports(ParameterSpec p, ShaderTarget t) {
            // Any one of these annotations marks the parameter as control-only. At 200, this is
            // the highest priority among these five rules.
            return p.has("Blocking") || p.has("GroupSize") || p.has("CacheManager") || p.has("ShaderCache") || p.has("LocalSize");
        }

        @Override
        public int priority() {
            return 200;
        }

        @Override
        public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext ctx) {
            // An empty plan emits no declaration and no call for the parameter.
            return BindingPlan.empty();
        }
    }

    /** {@code @Uniform} parameters: a uniform declaration + push. */
    private static final class UniformRule implements ShaderBindingRule {

        @Override
        public boolean supports(ParameterSpec p, ShaderTarget t) {
            return p.has("Uniform");
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext ctx) {
            String name = p.property("Uniform", "name", "");
            if (name.isBlank())
                name = p.name();
            // Applied after the fallback, so an explicit name and the Java parameter name are
            // mapped the same way.
            name = GpuNames.shaderName(name);

            final String defaultValue = p.property("Uniform", "defaultValue", "");
            // A non-blank GpuType value is used as-is and skips gpuType, avoiding its exception
            // for unmapped Java types.
            final String type = p.property("GpuType", "value", "");

            // For example, a float parameter with defaultValue "1.0" yields "uniform float <name>
            // = 1.0;".
            String decl = "uniform " + (type.isBlank() ? gpuType(p.javaType()) : type) + " " + name
                    + (defaultValue.isBlank() ? "" : " = " + defaultValue) + ";\n";

            // The uniform key is the shader name, while the value passed is the Java parameter
            // itself.
            String call = "super.setUniform(\"" + name + "\", " + p.name() + ");\n";
            return new BindingPlan(decl, call, "", name);
        }
    }

    /** Storage arrays ({@code *AttribArray} types): a buffer block + GL bind. */
    private static final class ArrayRule implements ShaderBindingRule {

        @Override
        public boolean supports(ParameterSpec p, ShaderTarget t) {
            // Arrays annotated @Uniform are excluded here and left to UniformRule.
            return p.simpleType().endsWith("AttribArray") && !p.has("Uniform");
        }

        @Override
        public int priority() {
            return 40;
        }

        @Override
        public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext ctx) {
            // On the render target, an array without @Layout gets only a bind() call and no buffer
            // block.
            if (t == ShaderTarget.OPENGL_RENDER && !p.has("Layout")) {
                return new BindingPlan("", p.name() + ".bind();\n", "", null);
            }
            final String layout = p.property("Layout", "value", "std430");
            String access = p.property("Access", "value", "READ_WRITE");
            // Keeps the text after the last dot, so "Access.READ_ONLY" becomes "READ_ONLY".
            // READ_WRITE and unknown values add no qualifier.
            access = access.substring(access.lastIndexOf('.') + 1);
            final String qualifier = switch (access) {
            case "READ_ONLY" -> "readonly ";
                case "WRITE_ONLY" -> "writeonly ";
                default -> "";
            };
            // The same index goes into the GLSL binding and into glBindBufferBase, keeping both
            // sides in agreement.
            final int idx = ctx.storageBinding(p);
            final String shaderName = GpuNames.shaderName(p.name());
            // For example, "positions" as a read-only Vec3fAttribArray at index 2 gives
            // "layout(std430, binding = 2) readonly buffer PositionsBuffer { vec3 <shaderName>[];
            // };".
            String glsl = "layout(" + layout + ", binding = " + idx + ") " + qualifier + "buffer "
                    + Character.toUpperCase(p.name().charAt(0)) + p.name().substring(1) + "Buffer { "
                    + gpuType(p.javaType()) + " " + shaderName + "[]; };\n";
            String call = GL + ".glBindBufferBase(" + GL + ".GL_SHADER_STORAGE_BUFFER, " + idx + ", " + p.name() + ".getGlId());\n";
            return new BindingPlan(glsl, call, "", null);
        }
    }

    /** Textures: a {@code sampler2D} uniform + bind to the next texture slot. */
    private static final class TextureRule implements ShaderBindingRule {

        @Override
        public boolean supports(ParameterSpec p, ShaderTarget t) {
            // Matches any simple type name ending in "Texture".
            return p.simpleType()
                    .endsWith("Texture");
        }

        @Override
        public int priority() {
            return 120;
        }

        @Override
        public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext ctx) {
            // One slot is used both for the texture bind and as the sampler uniform's value. Slot
            // 1, for example, emits "bind(1)" and setUniform(name, 1).
            final int slot = ctx.textureBinding(p);

            String name = p.property("Uniform", "name", "");
            if (name.isBlank())
                name = p.name();
            name = GpuNames.shaderName(name);

            // Defaults to sampler2D unless GpuType names another type.
            String type = p.property("GpuType", "value", "sampler2D");

            String decl = "uniform " + type + " " + name + ";\n";
            String call = p.name() + ".bind(" + slot + ");\n" + "super.setUniform(\"" + name + "\", " + slot + ");\n";

            return new BindingPlan(decl, call, "", name);
        }
    }

    /** Meshes: no shader state, just a draw call on {@code OPENGL_RENDER}. */
    private static final class MeshRule implements ShaderBindingRule {

        @Override
        public boolean supports(ParameterSpec p, ShaderTarget t) {
            // Applies only to the render target, and only when the simple type is exactly "Mesh".
            return t == ShaderTarget.OPENGL_RENDER && "Mesh".equals(p.simpleType());
        }

        @Override
        public int priority() {
            return 70;
        }

        @Override
        public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext ctx) {
            String mesh = p.name();
            // The emitted code draws indexed triangles when the mesh has indices. With 36 indices
            // it calls glDrawElements(GL_TRIANGLES, 36, GL_UNSIGNED_INT, 0L). Otherwise it falls
            // back to glDrawArrays over the vertex count.
            String draw = mesh + ".bind();\n" + "if (" + mesh + ".getIndicesCount() > 0) {\n" + "  " + GL + ".glDrawElements(" + GL
                    + ".GL_TRIANGLES, " + mesh + ".getIndicesCount(), " + GL + ".GL_UNSIGNED_INT, 0L);\n" + "} else {\n" + "  " + GL
                    + ".glDrawArrays(" + GL + ".GL_TRIANGLES, 0, " + mesh + ".getVertexCount());\n" + "}\n" + mesh + ".unbind();\n";
            // The code goes in the draw slot, leaving the declaration and setup slots empty.
            return new BindingPlan("", "", draw, null);
        }
    }
}
