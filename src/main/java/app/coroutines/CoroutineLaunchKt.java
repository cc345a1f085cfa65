package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Forwards launch and its $default variant to BuildersKt, in the same argument order.
 */
public final class CoroutineLaunchKt {
   public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
           Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      return BuildersKt.launch(scope, context, start, block);
   }

   public static Job launch$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object handler) {
      // The library's launch$default is synthetic and javac cannot call it: mask bits 1 and 2
      // select the defaults of context and start, as they do there.
      return BuildersKt.launch(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context,
              (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
   }
}
