/*
 * Pipeline kinds a rule can be limited to through forPipeline.
 */
package lu.prinotro.glij.binding;

public enum ShaderTarget {
    OPENGL_COMPUTE, OPENGL_RENDER
}
