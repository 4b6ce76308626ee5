package app.config;

import kotlin.jvm.functions.Function1;

/**
 * Base class for a configuration option.
 */
public abstract class ConfigOption {

    /**
     * Returns an option for the given attribute and value.
     *
     * @param attribute the attribute to apply
     * @param value the value to apply
     */
    public abstract ConfigOption withAttribute(String attribute, Function1 value);

    /**
     * Gets the current value of this option.
     *
     * @return the value
     */
    public abstract Object getValue();
}
