/*
 * BindingRegistry.plan selects a rule by supports and priority, then calls plan.
 */
package lu.prinotro.glij.binding;

public interface ShaderBindingRule {
    boolean supports(ParameterSpec parameter, ShaderTarget target);
    int priority();
    BindingPlan plan(ParameterSpec parameter, ShaderTarget target, BindingContext context);
}
