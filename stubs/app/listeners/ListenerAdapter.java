// Stand-in under the R8 name app.listeners.ListenerAdapter (library origin not identified; not served): wraps a
// Listener for registration.
package app.listeners;

public final class ListenerAdapter {
    public final Listener listener;

    public ListenerAdapter(Listener listener) {
        this.listener = listener;
    }
}
