// Stand-in under the R8 name app.checks.NullChecks: the same as checks.NullChecks (the code calls areEqual).
package app.checks;

public final class NullChecks extends checks.NullChecks {
    private NullChecks() {
    }
}
