/*
 * Wraps a ListBuilder and exposes it to readers only as a List.
 */
package app.search;

import java.util.List;

import kotlin.collections.builders.ListBuilder;

public final class ResultListHolder {
    public final List list;

    public ResultListHolder(ListBuilder list) {
        this.list = list;
    }
}
