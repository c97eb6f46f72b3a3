/*
 * Collects binding rules and picks one for each parameter. Rules can be registered directly, built
 * with RuleBuilder, or added by providers found through ServiceLoader. plan() checks every rule
 * and keeps the highest-priority one that supports the parameter and target. It passes the shared
 * BindingContext on to that rule, so indices reserved for earlier parameters affect later ones.
 * RuleBuilder gathers type names, targets, a priority and a factory, then register() fixes them
 * into an anonymous rule.
 */
package lu.prinotro.glij.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

public final class BindingRegistry {
    private final List<ShaderBindingRule> rules = new ArrayList<>();

    public BindingRegistry register(ShaderBindingRule rule) {
        rules.add(rule);
        return this;
    }

    /**
     * Set.of throws when a name is repeated or null.
     */
    public RuleBuilder rule(String... javaTypes) {
        return new RuleBuilder(Set.of(javaTypes));
    }

    /**
     * Unlike the String overload, a class listed twice collapses into one entry here instead of
     * throwing.
     */
    public RuleBuilder rule(Class<?>... javaTypes) {
        return new RuleBuilder(Arrays.stream(javaTypes).map(Class::getName).collect(Collectors.toUnmodifiableSet()));
    }

    public BindingRegistry discover(ClassLoader loader) {
        // Provider rules join those already present; registration order does not change selection,
        // since plan() ranks by priority.
        ServiceLoader.load(BindingProvider.class, loader).forEach(provider -> provider.register(this));
        return this;
    }

    /**
     * The highest-priority supporting rule wins, whatever the registration order. Two supporting
     * rules sharing the highest priority are ambiguous.
     */
    public BindingPlan plan(ParameterSpec p, ShaderTarget target, BindingContext context) {
        ShaderBindingRule chosen = null;
        boolean tied = false;
        for (ShaderBindingRule rule : rules) {
            if (!rule.supports(p, target))
                continue;
            // Example: priorities 40, 60, 60 end with chosen at 60 and tied set, while 60, 60, 70
            // clears tied when 70 arrives. Only a tie at the top priority counts, and lower rules
            // are ignored.
            if (chosen == null || rule.priority() > chosen.priority()) {
                chosen = rule;
                tied = false;
            } else if (rule.priority() == chosen.priority())
                tied = true;
        }
        if (chosen == null)
            throw new IllegalArgumentException("No binding rule for " + p.javaType() + " " + p.name());
        if (tied)
            throw new IllegalArgumentException("Ambiguous binding rules for " + p.name());
        return chosen.plan(p, target, context);
    }

    @FunctionalInterface
    public interface BindingFactory {
        BindingPlan create(ParameterSpec parameter, ShaderTarget target, BindingContext context);
    }

    public final class RuleBuilder {
        private final Set<String> types;
        /**
         * Defaults: every target and priority 50.
         */
        private EnumSet<ShaderTarget> targets = EnumSet.allOf(ShaderTarget.class);
        private int priority = 50;
        private BindingFactory factory;

        private RuleBuilder(final Set<String> types) {
            this.types = types;
        }
        public RuleBuilder forPipeline(ShaderTarget first, ShaderTarget... more) {
            // Replaces the target set rather than adding to it.
            targets = EnumSet.of(first, more);
            return this;
        }
        public RuleBuilder priority(int value) {
            priority = value;
            return this;
        }
        public RuleBuilder binding(BindingFactory value) {
            factory = value;
            return this;
        }
        public BindingRegistry register() {
            if (factory == null)
                throw new IllegalStateException("Binding function required");
            // Copies taken here keep later builder calls from changing a rule already registered,
            // so one builder can register several variants; the type set is already immutable.
            int rank = priority;
            EnumSet<ShaderTarget> accepted = targets.clone();
            BindingFactory binding = factory;
            BindingRegistry.this.register(new ShaderBindingRule() {
                public boolean supports(ParameterSpec parameter, ShaderTarget target) {
                    // A name matches the full Java type, the simple type, or any qualified name
                    // ending in that simple type. Example: for java.nio.FloatBuffer, the names
                    // FloatBuffer, java.nio.FloatBuffer and other.FloatBuffer all match.
                    return accepted.contains(target)
                            && types.stream().anyMatch(t -> t.equals(parameter.javaType())
                                    || t.equals(parameter.simpleType()) || t.endsWith("." + parameter.simpleType()));
                }
                public int priority() {
                    return rank;
                }
                public BindingPlan plan(ParameterSpec p, ShaderTarget t, BindingContext c) {
                    return binding.create(p, t, c);
                }
            });
            return BindingRegistry.this;
        }
    }
}
