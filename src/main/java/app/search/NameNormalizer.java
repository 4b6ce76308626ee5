/*
 * Strips known phrases from the start and end of a string and serves as a one-argument Kotlin
 * function. With affix removal on, prefixes come from QueryParser.shotAtPhrases and suffixes from
 * shotPhrases; with noise removal on, prefixes come from searchPhrases and suffixes from
 * contextPhrases. Each pass removes at most one phrase of each kind, and passes repeat until one
 * changes nothing or the string is empty.
 */
package app.search;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class NameNormalizer implements Function1 {
   public final boolean removeNoise;
   public final boolean removeAffixes;
   public final QueryParser dictionary;

   public NameNormalizer(boolean removeNoise, boolean removeAffixes, QueryParser dictionary) {
      this.removeNoise = removeNoise;
      this.removeAffixes = removeAffixes;
      this.dictionary = dictionary;
   }

   @Override
   public final Object invoke(Object var1) {
      // The argument must be a String, or the cast throws ClassCastException.
      String value = (String)var1;
      if (!this.removeNoise && !this.removeAffixes) {
         // With both options off the input is returned untouched.
         return value;
      }

      // Strip known prefixes and suffixes until nothing more changes.
      boolean changed;
      do {
         changed = false;
         if (this.removeAffixes) {
            String affixPrefix = null;
            // The first matching phrase in list order wins, so a shorter phrase listed before a
            // longer one that starts with it leaves the rest of the longer one behind.
            for(Object candidate : (Iterable)QueryParser.shotAtPhrases) {
               if (value.startsWith((String)candidate)) {
                  affixPrefix = (String)candidate;
                  break;
               }
            }

            if (affixPrefix != null) {
               value = StringsKt.removePrefix(value, affixPrefix);
               changed = true;
            }

            String affixSuffix = null;
            for(Object candidate : (Iterable)QueryParser.shotPhrases) {
               if (value.endsWith((String)candidate)) {
                  affixSuffix = (String)candidate;
                  break;
               }
            }

            if (affixSuffix != null) {
               value = StringsKt.removeSuffix(value, affixSuffix);
               changed = true;
            }
         }

         // Noise runs after affixes in the same pass, so a noise phrase exposed by removing an
         // affix goes in that pass. For a value made of a searchPhrases prefix, a core and a
         // contextPhrases suffix, the first pass removes both, the second changes nothing, and the
         // core is returned.
         if (this.removeNoise) {
            String prefix = null;
            for(Object candidate : (Iterable)QueryParser.searchPhrases) {
               if (value.startsWith((String)candidate)) {
                  prefix = (String)candidate;
                  break;
               }
            }

            if (prefix != null) {
               value = StringsKt.removePrefix(value, prefix);
               changed = true;
            }

            String suffix = null;
            for(Object candidate : QueryParser.contextPhrases) {
               if (value.endsWith((String)candidate)) {
                  suffix = (String)candidate;
                  break;
               }
            }

            if (suffix != null) {
               value = StringsKt.removeSuffix(value, suffix);
               changed = true;
            }
         }
      } while(changed && value.length() > 0);

      return value;
   }
}
