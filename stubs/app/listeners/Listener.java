// Stand-in under the R8 name app.listeners.Listener (library origin not identified; not served): the listener type that
// AppHelpers.bindListener wraps.
package app.listeners;

public interface Listener {
}
