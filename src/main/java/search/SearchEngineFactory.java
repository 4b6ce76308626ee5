/*
 * Producer whose kind picks the result: kinds 0 and 1 each build a new SearchComponent on every
 * call, and any other kind returns LocalFileSearchEngine.getInstance().
 */
package search;

import io.quaveria.offlinefilesearch.LocalFileSearchEngine;

import provider.Producer;

public final class SearchEngineFactory implements Producer {
    public final int kind;

    public SearchEngineFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new SearchComponent();
            case 1:
                return new SearchComponent();
            default:
                return LocalFileSearchEngine.getInstance();
        }
    }
}
