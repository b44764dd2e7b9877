/*
 * Defers ClassData.Functions.declared for the captured owner until invoke; nothing is stored, so
 * every call repeats the lookup.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class DeclaredFunctionsThunk implements Function0 {
  private final ClassData.Functions owner;

  public DeclaredFunctionsThunk(ClassData.Functions owner) {
    this.owner = owner;
  }

   
  @Override
  public final Object invoke() {
      return ClassData.Functions.declared(owner);
  }
}
