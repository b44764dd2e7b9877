/*
 * Defers ClassData.Functions.inherited for the captured owner until invoke; nothing is stored, so
 * each call repeats it.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class InheritedFunctionsThunk implements Function0 {
  private final ClassData.Functions owner;

  public InheritedFunctionsThunk(ClassData.Functions owner) {
    this.owner = owner;
  }

   
  @Override
  public final Object invoke() {
      return ClassData.Functions.inherited(owner);
  }
}
