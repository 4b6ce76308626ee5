// Stand-in for Guava's com.google.common.base.Function under the R8 name mapping.ValueMapper (Guava is not served to the
// app).
package mapping;

/**
 * Not generic, unlike Guava's Function<F, T>.
 */
public interface ValueMapper {
    Object apply(Object input);
}
