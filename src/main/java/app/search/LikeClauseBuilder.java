/*
 * Turns each search token into a SQL CASE fragment that yields $score when the column matches and
 * 0 otherwise, adding exactly one bind value per call. Fragments must be joined in call order,
 * because each carries one positional ? that pairs with the next entry in $bindArgs.
 */
package app.search;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class LikeClauseBuilder implements Function1 {
    public final boolean $caseInsensitive;
    public final ArrayList $bindArgs;
    public final String $column;
    public final int $score;

    public LikeClauseBuilder(boolean z, ArrayList arrayList, FileIndexDatabase conceptLoaderInput, String str, int i) {
        this.$caseInsensitive = z;
        this.$bindArgs = arrayList;
        this.$column = str;
        this.$score = i;
    }

    @Override
    public final Object invoke(Object obj) {
        SearchQueryToken token = (SearchQueryToken) obj;
        String it = token.value;
        // Concept and person-word tokens pad the column with spaces. That way "% word %" matches
        // only whole words, including at the start or end of the value.
        if (this.$caseInsensitive && (token.semanticOnly || token.isConcept)) {
            this.$bindArgs.add("% " + FileIndexDatabase.escapeLike(it) + " %");
            return "CASE WHEN " + new StringBuilder("(' ' || ").append(this.$column).append(" || ' ') LIKE ? ESCAPE '\\' COLLATE NOCASE").toString() + " THEN " + this.$score + " ELSE 0 END";
        }
        ArrayList arrayList = this.$bindArgs;
        // Substring branch, also taken by every token when $caseInsensitive is false. Example:
        // value "cat" binds "%cat%", and for column name with score 5 the fragment is CASE WHEN
        // name LIKE ? ESCAPE '\' COLLATE NOCASE THEN 5 ELSE 0 END.
        AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(it), "%", arrayList);
        return "CASE WHEN " + this.$column.concat(" LIKE ? ESCAPE '\\' COLLATE NOCASE") + " THEN " + this.$score + " ELSE 0 END";
    }
}
