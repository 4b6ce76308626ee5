/*
 * Supplies one of two helpers built from the owning analyzer's application context: mode 0 loads a
 * country resolver and yields null if loading fails, any other mode builds a region locator.
 */
package app.search;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import java.util.Objects;

import search.ImageAnalyzer;

public final class ContextServiceSupplier implements Function0 {
    public final int mode;
    public final ImageAnalyzer owner;

    public ContextServiceSupplier(ImageAnalyzer imageAnalyzer, int mode) {
        this.mode = mode;
        this.owner = imageAnalyzer;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // A geocoder that cannot be created is reported as null.
                RegionResolver geoCoder = null;
                try {
                    ImageAnalyzer imageAnalyzer = this.owner;
                    Context context = imageAnalyzer.appContext;
                    // A null context throws here, inside the try, so mode 0 also returns null
                    // rather than failing.
                    context.getClass();
                    geoCoder = CountryResolverLoader.load(context);
                } catch (Exception ignored) {}
                return geoCoder;
            default:
                // Unlike mode 0, a null context is not caught here: requireNonNull throws
                // NullPointerException to the caller.
                return new RegionLocator(Objects.requireNonNull(this.owner.appContext));
        }
    }
}
