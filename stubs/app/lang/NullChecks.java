// Stand-in under the R8 name app.lang.NullChecks: the same as checks.NullChecks.
package app.lang;

public final class NullChecks extends checks.NullChecks {
    private NullChecks() {
    }
}
