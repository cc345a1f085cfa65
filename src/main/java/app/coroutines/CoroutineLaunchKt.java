package app.coroutines;

import base.Unit;
import core.Continuation;
import core.CoroutineContext;
import functions.Function2;

/**
 * Forwards launch and its $default variant unchanged to CoroutineBuilders, in the same argument
 * order.
 */
public final class CoroutineLaunchKt {
   public static final Job launch(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
           Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      return CoroutineBuilders.launch(scope, context, start, block);
   }

   public static Job launch$default(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object handler) {
      return CoroutineBuilders.launch$default(scope, context, start, block, mask, handler);
   }
}
