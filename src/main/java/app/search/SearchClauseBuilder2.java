/*
 * Serves two callbacks chosen by the constructor. Mode 0 takes a resolved file and decides how it
 * is removed: through its MediaStore URI when one is found, otherwise by deleting it directly when
 * allowed. Mode 1 turns one query token into an SQL condition and appends its bind arguments to a
 * list shared across calls, in the same order as the condition's placeholders.
 */
package app.search;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import io.quaveria.offlinefilesearch.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

// Mode 0 decides how an indexed file is deleted; mode 1 builds the SQL filter
// for one query token and collects its arguments.
public final class SearchClauseBuilder2 implements Function1 {
    /**
     * Mode 0 or 1, set only by the constructor used; invoke branches on it and casts value to
     * match.
     */
    public final int mode;
    /**
     * The activity in mode 0, the shared list of bind arguments in mode 1.
     */
    public final Object value;
    /**
     * In mode 0 it allows permanent deletion when no media URI exists; in mode 1 it makes concept
     * tokens use the semantic-only clause.
     */
    public final boolean flag;

    public SearchClauseBuilder2(MainActivity mainActivity, boolean flag) {
        this.mode = 0;
        this.value = mainActivity;
        this.flag = flag;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                Context context = (MainActivity) this.value;
                ResolvedIndexedFile resolvedIndexedFile = (ResolvedIndexedFile) obj;
                resolvedIndexedFile.getClass();
                File file = resolvedIndexedFile.file;
                String path = file.getPath();
                Uri uri;
                // The MediaStore lookup runs only on Android 11 and later; on older releases uri
                // stays null and the flag alone decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Context applicationContext = context.getApplicationContext();
                    applicationContext.getClass();
                    path.getClass();
                    uri = MediaUriResolver.findMediaUri(applicationContext, path, resolvedIndexedFile.record.mimeType);
                } else {
                    uri = null;
                }
                DeleteResolution resolution;
                if (uri != null) {
                    // A found media URI takes precedence over the flag, and the file is not
                    // touched in this branch.
                    resolution = new DeleteResolution(Objects.requireNonNull(path), uri, 12);
                } else if (!this.flag) {
                    resolution = new DeleteResolution(Objects.requireNonNull(path), null, 6);
                } else {
                    // Deletion happens here, before the resolution is returned; a failed delete
                    // throws SearchException instead of returning a result.
                    if (!file.delete()) {
                        throw new SearchException("DELETE_FAILED", "The file could not be permanently deleted.");
                    }
                    resolution = new DeleteResolution(Objects.requireNonNull(path), null, 10);
                }
                return resolution;
            }
            default: {
                ArrayList arrayList = (ArrayList) this.value;
                SearchQueryToken queryToken = (SearchQueryToken) obj;
                queryToken.getClass();
                String sql;
                String text = queryToken.value;
                // Picks the clause: a semantic-only token, or a concept token when the flag is
                // set, gets the semantic clause; any other concept token gets the wider concept
                // clause; plain words get the substring clause.
                if (queryToken.semanticOnly || (this.flag && queryToken.isConcept)) {
                    // Spaces around the escaped text, together with the spaces the SQL adds around
                    // semantic_content, match whole words only: "cat" becomes "% cat %", which
                    // matches " a cat sat " but not "concatenate".
                    arrayList.add("% " + FileIndexDatabase.escapeLike(text) + " %");
                    String conceptId = queryToken.conceptId;
                    // Without a concept id the token's own text is compared against visual concept
                    // ids.
                    if (conceptId == null) {
                        conceptId = text;
                    }
                    // Argument order follows the placeholders: padded semantic pattern, concept
                    // id, then the person-name pattern.
                    arrayList.add(conceptId);
                    arrayList.add("%" + FileIndexDatabase.escapeLike(text) + "%");
                    sql = "((' ' || semantic_content || ' ') LIKE ? ESCAPE '\\' COLLATE NOCASE OR EXISTS (SELECT 1 FROM visual_concepts vc WHERE vc.path = files.path AND vc.concept_id COLLATE NOCASE = ?) OR EXISTS (SELECT 1 FROM person_faces person_face JOIN person_identities person_identity ON person_identity.identity_id = person_face.identity_id WHERE person_face.path = files.path AND person_face.excluded = 0 AND person_identity.hidden = 0 AND person_identity.name != '' AND person_identity.name LIKE ? ESCAPE '\\' COLLATE NOCASE))";
                } else if (queryToken.isConcept) {
                    // Text columns only count for files that are neither images nor videos.
                    SqlFragment imageFilter = FileIndexDatabase.typeFilter("image");
                    SqlFragment videoFilter = FileIndexDatabase.typeFilter("video");
                    String mediaClause = "((" + imageFilter.sql + ") OR (" + videoFilter.sql + "))";
                    // The type filter arguments go first because mediaClause is the first part of
                    // the SQL with placeholders.
                    CollectionsKt.addAll(arrayList, (Iterable) imageFilter.args);
                    CollectionsKt.addAll(arrayList, (Iterable) videoFilter.args);
                    String pattern = AppHelpers.concatThree("%", FileIndexDatabase.escapeLike(text), "%");
                    int i = 0;
                    // Three copies for the name, path and content placeholders inside the
                    // non-media branch.
                    while (i < 3) {
                        arrayList.add(pattern);
                        i++;
                    }
                    // The remaining four follow the SQL order: padded semantic pattern, concept
                    // id, location pattern and person-name pattern, giving the type-filter
                    // arguments plus seven in all.
                    arrayList.add("% " + FileIndexDatabase.escapeLike(text) + " %");
                    String conceptId = queryToken.conceptId;
                    if (conceptId == null) {
                        conceptId = text;
                    }
                    arrayList.add(conceptId);
                    arrayList.add(pattern);
                    arrayList.add(pattern);
                    sql = new StringBuilder("((NOT ").append(mediaClause).append(
                            " AND (name LIKE ? ESCAPE '\\' COLLATE NOCASE OR path LIKE ? ESCAPE '\\' COLLATE NOCASE OR content LIKE ? ESCAPE '\\' COLLATE NOCASE)) OR (' ' || semantic_content || ' ') LIKE ? ESCAPE '\\' COLLATE NOCASE OR EXISTS (SELECT 1 FROM visual_concepts vc WHERE vc.path = files.path AND vc.concept_id COLLATE NOCASE = ?) OR location_content LIKE ? ESCAPE '\\' COLLATE NOCASE OR EXISTS (SELECT 1 FROM person_faces person_face JOIN person_identities person_identity ON person_identity.identity_id = person_face.identity_id WHERE person_face.path = files.path AND person_face.excluded = 0 AND person_identity.hidden = 0 AND person_identity.name != '' AND person_identity.name LIKE ? ESCAPE '\\' COLLATE NOCASE))").toString();
                } else {
                    String pattern = AppHelpers.concatThree("%", FileIndexDatabase.escapeLike(text), "%");
                    // Six identical patterns, one for each placeholder: name, path, content,
                    // semantic_content, location_content and person name.
                    for (int i = 0; i < 6; i++) {
                        arrayList.add(pattern);
                    }
                    sql = "(name LIKE ? ESCAPE '\\' COLLATE NOCASE OR path LIKE ? ESCAPE '\\' COLLATE NOCASE OR content LIKE ? ESCAPE '\\' COLLATE NOCASE OR semantic_content LIKE ? ESCAPE '\\' COLLATE NOCASE OR location_content LIKE ? ESCAPE '\\' COLLATE NOCASE OR EXISTS (SELECT 1 FROM person_faces person_face JOIN person_identities person_identity ON person_identity.identity_id = person_face.identity_id WHERE person_face.path = files.path AND person_face.excluded = 0 AND person_identity.hidden = 0 AND person_identity.name != '' AND person_identity.name LIKE ? ESCAPE '\\' COLLATE NOCASE))";
                }
                return sql;
            }
        }
    }

    /**
     * Mode 1 constructor: arrayList is shared and grows with each token passed to invoke.
     */
    public SearchClauseBuilder2(boolean flag, ArrayList arrayList,
            FileIndexDatabase conceptLoaderInput) {
        this.mode = 1;
        this.flag = flag;
        this.value = arrayList;
    }
}
