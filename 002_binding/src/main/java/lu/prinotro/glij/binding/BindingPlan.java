/*
 * Result of planning one parameter; empty() has blank strings and no uniform name.
 */
package lu.prinotro.glij.binding;

public record BindingPlan(String shaderDeclaration, String javaBinding, String javaDraw, String uniformName) {
    public static BindingPlan empty() {
        return new BindingPlan("", "", "", null);
    }
}
