/*
 * Found through ServiceLoader by BindingRegistry.discover; each implementation adds rules to the
 * given registry.
 */
package lu.prinotro.glij.binding;

public interface BindingProvider {
    void register(BindingRegistry registry);
}
