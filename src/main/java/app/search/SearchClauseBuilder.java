/*
 * Turns one search token at a time into an SQL fragment over the files table and appends the
 * values for its ? placeholders to a shared argument list. The list order must therefore follow
 * the order in which the fragments appear in the final statement. Most modes yield a WHERE
 * condition; modes 4, 5, 7, 8 and 19 and the default yield integer score expressions. Mode 0
 * instead tests a StoredPersonFace against the faces held in arguments; the other modes cast their
 * argument to SearchQueryToken or String.
 */
package app.search;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;

public final class SearchClauseBuilder implements Function1 {
    public final int mode;
    /**
     * Shared with the caller; every mode except 0 appends to it, and mode 0 only reads it.
     */
    public final ArrayList arguments;

    public SearchClauseBuilder(ArrayList arguments, FileIndexDatabase database, int mode) {
        this.mode = mode;
        this.arguments = arguments;
    }

    public SearchClauseBuilder(int mode, ArrayList arguments) {
        this.mode = mode;
        this.arguments = arguments;
    }

    @Override
    public final Object invoke(Object o) {
        Object arg = o;
        switch (this.mode) {
            case 0: {
                // In this mode arguments holds StoredPersonFace objects, and the match is by id
                // alone.
                Iterator<StoredPersonFace> iterator = this.arguments.iterator();
                // Returns true at the first face with an equal id; an empty list yields false.
                while (iterator.hasNext()) {
                    StoredPersonFace tokenInfo = iterator.next();
                    if (tokenInfo.id != ((StoredPersonFace)arg).id) continue;
                    return true;
                }
                return false;
            }
            case 1: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                // The escaped value is wrapped in %, so "paris" binds as "%paris%" and matches
                // anywhere in location_content. ESCAPE '\' declares backslash as the escape
                // character for the pattern that escapeLike produces.
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(tokenInfo.value), "%", this.arguments);
                return "location_content LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 2: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                // Padding both the content and the pattern with spaces limits the match to
                // space-delimited words. "cat" becomes "% cat %", which matches "a cat sat" and
                // content that is just "cat", but not "catalog".
                if (tokenInfo.semanticOnly) {
                    AppHelpers.addConcatenated("% ", FileIndexDatabase.escapeLike(tokenInfo.value), " %", this.arguments);
                    return "(' ' || content || ' ') LIKE ? ESCAPE '\\' COLLATE NOCASE";
                }
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(tokenInfo.value), "%", this.arguments);
                return "content LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 3: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(tokenInfo.value), "%", this.arguments);
                // Builds the same condition as mode 1.
                return "location_content LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 4: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(tokenInfo.value), "%", this.arguments);
                // Contributes 10 to a score when location_content contains the value, otherwise 0.
                return "CASE WHEN location_content LIKE ? ESCAPE '\\' COLLATE NOCASE THEN 10 ELSE 0 END";
            }
            case 5: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(tokenInfo.value), "%", this.arguments);
                // Adds 500 when the file has at least one non-excluded face linked to a non-hidden
                // identity whose name contains the value. The correlated subquery relies on the
                // outer table being named files.
                return "CASE WHEN EXISTS (SELECT 1 FROM person_faces score_token_pf JOIN person_identities score_token_pi ON score_token_pi.identity_id = score_token_pf.identity_id WHERE score_token_pf.path = files.path AND score_token_pf.excluded = 0 AND score_token_pi.hidden = 0 AND score_token_pi.name LIKE ? ESCAPE '\\' COLLATE NOCASE) THEN 500 ELSE 0 END";
            }
            case 6: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                // The content is lowercased and stripped of spaces, line feeds, carriage returns,
                // tabs, hyphens, underscores and full-width colons before matching, while the
                // token is only escaped. A token that still contains any of those characters can
                // never match. Modes 9, 11, 14 to 18 and 20 to 22 build this same condition.
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 7: {
                SearchQueryToken tokenInfo = (SearchQueryToken)arg;
                String conceptId = tokenInfo.conceptId;
                if (conceptId == null) {
                    conceptId = tokenInfo.value;
                }
                this.arguments.add(conceptId);
                // conceptId falls back to the token value when it is null. The subquery gives 0
                // when no row matches or the best score is below 0.225. Otherwise it takes the
                // best score capped at 0.34, subtracts 0.2, multiplies by 22000 and truncates with
                // CAST: 0.3 gives about 2200, and anything at or above 0.34 gives about 3080.
                return "COALESCE((\n    SELECT CASE\n        WHEN MAX(vc.score) >= 0.225 THEN\n            CAST(\n                (min(MAX(vc.score), 0.34) -\n                    0.2) * 22000\n                AS INTEGER\n            )\n        ELSE 0\n    END\n    FROM visual_concepts vc\n    WHERE vc.path = files.path AND vc.concept_id COLLATE NOCASE = ?\n), 0)";
            }
            case 8: {
                String token = (String)arg;
                // The spaces added around the content let [^a-z] match at its edges, so "cat" is
                // found in "cat food" but not in "catalog". GLOB is case-sensitive and the content
                // is lowercased, so an uppercase letter in the token cannot match. The token is
                // not escaped, so *, ? and [ in it act as wildcards. The expression scores 1 or 0.
                String pattern = "*[^a-z]" + token + "[^a-z]*";
                this.arguments.add(pattern);
                return "CASE WHEN (' ' || lower(content) || ' ') GLOB ? THEN 1 ELSE 0 END";
            }
            case 9: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 10: {
                String token = (String)arg;
                // The token is bound as the entire GLOB pattern, so it must carry its own
                // wildcards; without any, it must equal the padded, lowercased content exactly.
                this.arguments.add(token);
                return "(' ' || lower(content) || ' ') GLOB ?";
            }
            case 11: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 12: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                // Substring match on the file path rather than on its text.
                return "path LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 13: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                // Unlike mode 6, this matches the raw content, so spacing and punctuation in the
                // text must line up with the token.
                return "content LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 14: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 15: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 16: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 17: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 18: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 19: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                // Score form of the normalized match: 1 when it matches, otherwise 0. The default
                // branch produces the same expression.
                return "CASE WHEN replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE THEN 1 ELSE 0 END";
            }
            case 20: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 21: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            case 22: {
                String token = (String)arg;
                AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(token), "%", this.arguments);
                return "replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE";
            }
            default: {
                String token = (String)arg;
                // Any mode below 0 or above 22 lands here; the %-wrapped pattern is built by plain
                // concatenation before it is added.
                String pattern = "%" + FileIndexDatabase.escapeLike(token) + "%";
                this.arguments.add(pattern);
                return "CASE WHEN replace(replace(replace(replace(replace(replace(replace(lower(content), ' ', ''), char(10), ''), char(13), ''), char(9), ''), '-', ''), '_', ''), '：', '') LIKE ? ESCAPE '\\' COLLATE NOCASE THEN 1 ELSE 0 END";
            }
        }
    }
}
