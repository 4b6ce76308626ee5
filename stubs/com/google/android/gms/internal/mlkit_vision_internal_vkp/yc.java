// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.yc: R8's outlines of kotlin.collections.CollectionsKt's list builder (createListBuilder, build) and listOf(element); the builder is kotlin's ListBuilder.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.ListBuilder;

public final class yc {
    private yc() {
    }

    public static ListBuilder a(List builder) {
        return (ListBuilder) CollectionsKt.build(builder);
    }

    public static ListBuilder b() {
        return (ListBuilder) CollectionsKt.createListBuilder();
    }

    public static <T> List<T> c(T element) {
        return CollectionsKt.listOf(element);
    }
}
