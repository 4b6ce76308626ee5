/*
 * Expands visual concept matches into one row per alias, keeping the input order.
 */
package io.quaveria.offlinefilesearch;

import app.search.VisualAliasEvidence;
import app.search.VisualConceptMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens the kept concept matches into visual_concepts rows: one row per alias, each with the
 * match's id and score. A match without aliases gives one row with its id as the alias, so it can
 * still be found by its concept id.
 */
public final class VisualConceptRows {
    private VisualConceptRows() {
    }

    public static List flatten(List matches) {
        ArrayList rows = new ArrayList();
        for (Object item : matches) {
            VisualConceptMatch match = (VisualConceptMatch) item;
            // Comparing the row count before and after the alias loop shows whether this match
            // added anything.
            int before = rows.size();
            for (Object alias : match.aliases) {
                rows.add(new VisualAliasEvidence(match.id, (String) alias, match.score));
            }
            if (rows.size() == before) {
                // Example: a match with aliases [a, b] gives two rows; one with no aliases gives
                // the row (id, id, score). Duplicate aliases are kept as separate rows.
                rows.add(new VisualAliasEvidence(match.id, match.id, match.score));
            }
        }
        return rows;
    }
}
