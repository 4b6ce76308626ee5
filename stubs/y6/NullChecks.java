// Stand-in under the R8 name y6.NullChecks: the same as checks.NullChecks (the code calls areEqual).
package y6;

public final class NullChecks extends checks.NullChecks {
    private NullChecks() {
    }
}
