package app.search;

import kotlin.jvm.functions.Function0;
import io.quaveria.offlinefilesearch.LocalFileSearchEngine;

import java.util.Collection;

// Runs one of the engine's person-photo edits, chosen by kind
public final class SearchTask implements Function0 {
    public final int kind;
    public final LocalFileSearchEngine engine;
    public final String query;
    public final Collection candidates;

    public SearchTask(LocalFileSearchEngine engine, String query, Collection candidates, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.query = query;
        this.candidates = candidates;
    }

    /**
     * The int result is returned boxed. Kind 0 restores the photos to the person, kind 1 excludes
     * them, and any other value adds the faces to the person.
     */
    @Override
    public final Object invoke() {
        int result;
        switch (kind) {
            case 0:
                result = engine.restorePhotosToPersonIdentity(query, candidates);
                break;
            case 1:
                result = engine.excludePhotosFromPersonIdentity(query, candidates);
                break;
            default:
                result = engine.addFacesToPersonIdentity(query, candidates);
                break;
        }
        return result;
    }
}
