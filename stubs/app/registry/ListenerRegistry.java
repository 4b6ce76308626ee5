// Stand-in under the R8 name app.registry.ListenerRegistry (library origin not identified; not served): where
// AppHelpers.bindListener registers an adapted listener.
package app.registry;

import app.listeners.ListenerAdapter;

public interface ListenerRegistry {
    void register(ListenerAdapter adapter);
}
