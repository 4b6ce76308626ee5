package app.search;


import kotlin.jvm.functions.Function1;

/**
 * Kind 0 keeps faces whose id differs from the reference, which drops the reference itself. Every
 * other kind returns FaceClustering.similarity applied to the two embeddings.
 */
public final class FilterPredicate implements Function1 {
    public final StoredPersonFace reference;
    public final int kind;

    public FilterPredicate(StoredPersonFace reference, int kind) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                StoredPersonFace target = (StoredPersonFace) obj;
                return target.id != reference.id;
            }
            default: {
                StoredPersonFace target = (StoredPersonFace) obj;
                return FaceClustering.similarity(reference.embedding, target.embedding);
            }
        }
    }
}
