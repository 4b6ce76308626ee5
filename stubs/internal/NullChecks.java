// Stand-in under the R8 name internal.NullChecks: the same as checks.NullChecks (the code calls areEqual).
package internal;

public final class NullChecks extends checks.NullChecks {
    private NullChecks() {
    }
}
