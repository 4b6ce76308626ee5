/*
 * Keeps the newest state map and passes each accepted update to every registered listener. update
 * is synchronized so the version check, replacement and notification run as one step, and state is
 * volatile so readers on other threads see the latest snapshot.
 */
package app.search;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class StateStore {
   public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
   public volatile Object state = MapsKt.emptyMap();

   public final synchronized void update(Map next) {
      // Copying keeps later changes to the caller's map out of the stored state.
      LinkedHashMap snapshot = new LinkedHashMap(next);
      Object nextSequence = snapshot.get("sequence");
      // A missing or non-numeric sequence counts as 0 for the update but -1 for the current state,
      // so an update without one replaces a state without one. An empty state accepts anything,
      // and an equal sequence, such as 5 after 5, is ignored.
      long nextVersion = nextSequence instanceof Number ? ((Number)nextSequence).longValue() : 0L;
      Object currentSequence = ((Map)this.state).get("sequence");
      long currentVersion = currentSequence instanceof Number ? ((Number)currentSequence).longValue() : -1L;
      if (((Map)this.state).isEmpty() || nextVersion > currentVersion) {
         this.state = snapshot;

         for(Object listener : this.listeners) {
            try {
               ((Function1)listener).invoke(snapshot);
            } catch (RuntimeException e) {
               // A failing listener must not keep the others from being notified.
            }
         }
      }
   }
}
