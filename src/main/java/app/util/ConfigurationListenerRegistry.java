package app.util;

import app.core.Consumer;

/**
 * Each add should be paired with a remove of the same Consumer instance.
 */
public interface ConfigurationListenerRegistry {

    void addOnConfigurationChangedListener(Consumer listener);

    void removeOnConfigurationChangedListener(Consumer listener);

}
