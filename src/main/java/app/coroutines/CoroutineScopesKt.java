package app.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Static entry points that forward to JobKt. The $default variants apply the defaults that mask
 * selects, as the library's own would.
 */
public final class CoroutineScopesKt {
   public static final CompletableJob createJob(Job parent) {
      return JobKt.Job(parent);
   }

   public static CompletableJob createJob$default(Job parent, int mask, Object handler) {
      // The library's $default methods are synthetic and javac cannot call them: mask bit 1
      // selects the default, no parent (and no cause below).
      return JobKt.Job((mask & 1) != 0 ? null : parent);
   }

   public static final void cancel(CoroutineContext context, CancellationException cause) {
      JobKt.cancel(context, cause);
   }

   public static void cancel$default(CoroutineContext context, CancellationException cause, int mask, Object handler) {
      JobKt.cancel(context, (mask & 1) != 0 ? null : cause);
   }
}
