/*
 * Immutable pair of an SQL text and its argument list, with equality and hashing over both.
 */
package app.search;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SqlFragment {
    public final String sql;
    public final List args;

    public SqlFragment(final String sql, final List args) {
        this.sql = sql;
        this.args = args;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this != obj) {
            if (obj instanceof SqlFragment) {
                final SqlFragment sqlFragment = (SqlFragment)obj;
                // The sql is compared null-tolerantly, while args.equals compares element by
                // element in order.
                if (!Intrinsics.areEqual(this.sql, sqlFragment.sql) || !this.args.equals(sqlFragment.args)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced here, so they must be non-null for the fragment to be
        // hashed.
        return this.sql.hashCode() * 31 + this.args.hashCode();
    }

    @Override
    public String toString() {
        return "SqlFragment(sql=" + this.sql + ", args=" + this.args + ')';
    }
}
