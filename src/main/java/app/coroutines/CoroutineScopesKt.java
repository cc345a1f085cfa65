package app.coroutines;

import java.util.concurrent.CancellationException;

import core.CoroutineContext;

/**
 * Static entry points that forward unchanged to JobFunctions. The $default variants pass mask and
 * handler through as given.
 */
public final class CoroutineScopesKt {
   public static final CompletableJob createJob(Job parent) {
      return JobFunctions.createJob(parent);
   }

   public static CompletableJob createJob$default(Job parent, int mask, Object handler) {
      return JobFunctions.createJob$default(parent, mask, handler);
   }

   public static final void cancel(CoroutineContext context, CancellationException cause) {
      JobFunctions.cancel(context, cause);
   }

   public static void cancel$default(CoroutineContext context, CancellationException cause, int mask, Object handler) {
      JobFunctions.cancel$default(context, cause, mask, handler);
   }
}
