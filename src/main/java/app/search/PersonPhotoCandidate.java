/*
 * Immutable description of one photo file: path, name, size, modification and capture times, and
 * whether its analysis is current. Equality covers all six fields, and the hash combines them in
 * declaration order.
 */
package app.search;

import java.util.Objects;

public final class PersonPhotoCandidate {
    public final String path;
    public final String name;
    public final long size;
    public final long modifiedAt;
    public final long capturedAt;
    public final boolean analysisCurrent;

    public PersonPhotoCandidate(String str, String str2, long j, long j2, long j3, boolean z) {
        this.path = str;
        this.name = str2;
        this.size = j;
        this.modifiedAt = j2;
        this.capturedAt = j3;
        this.analysisCurrent = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PersonPhotoCandidate)) {
            return false;
        }
        PersonPhotoCandidate personPhotoCandidate = (PersonPhotoCandidate) obj;
        return this.path.equals(personPhotoCandidate.path) && this.name.equals(personPhotoCandidate.name) && this.size == personPhotoCandidate.size && this.modifiedAt == personPhotoCandidate.modifiedAt && this.capturedAt == personPhotoCandidate.capturedAt && this.analysisCurrent == personPhotoCandidate.analysisCurrent;
    }

    @Override
    public final int hashCode() {
        // path and name start the hash as 31·(31·hash(path) + hash(name)); Objects.hashCode gives
        // 0 for a null name.
        int iA = (this.path.hashCode() * 31 + Objects.hashCode(this.name)) * 31;
        // Each long field is folded in through AppHelpers.mixHash with multiplier 31, each step
        // taking the previous result, so reordering the steps changes the hash.
        int i = AppHelpers.mixHash(this.size, iA, 31);
        int i2 = AppHelpers.mixHash(this.modifiedAt, i, 31);
        int i3 = AppHelpers.mixHash(this.capturedAt, i2, 31);
        // The boolean's hash is added last, with no further multiply.
        return Boolean.hashCode(this.analysisCurrent) + i3;
    }

    @Override
    public final String toString() {
        return new StringBuilder("PersonPhotoCandidate(path=").append(this.path).append(", name=").append(this.name).append(", size=").append(this.size)
                .append(", modifiedAt=").append(this.modifiedAt).append(", capturedAt=").append(this.capturedAt)
                .append(", analysisCurrent=").append(this.analysisCurrent).append(")").toString();
    }
}
