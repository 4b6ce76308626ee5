/*
 * Gives each thread its own value, built lazily by the stored factory on that thread's first get
 * call.
 */
package app.search;

public final class FactoryThreadLocal extends ThreadLocal {
   public final ChineseDateFormatSupplier factory;

   public FactoryThreadLocal(ChineseDateFormatSupplier factory) {
      this.factory = factory;
   }

   @Override
   public final Object initialValue() {
      return this.factory.get();
   }
}
