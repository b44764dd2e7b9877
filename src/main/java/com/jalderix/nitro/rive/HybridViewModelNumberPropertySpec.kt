/*
 * Defines the abstract contract for a numeric view-model property shared with native code:
 * subclasses provide a synchronous value, a promise-based read, an explicit set, and change
 * listeners. @Keep and @DoNotStrip keep these members and their names through code shrinking, so
 * native code can reach them. createCxxPart pairs each instance with a CxxPart whose external
 * initHybrid builds the native half.
 */
package com.jalderix.nitro.rive

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.Promise

@DoNotStrip
@Keep
abstract class HybridViewModelNumberPropertySpec: HybridViewModelPropertySpec() {
  @DoNotStrip
  @Keep
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var value: Double

  @DoNotStrip
  @Keep
  @get:DoNotStrip
  @get:Keep
  abstract val valueAsync: Promise<Double>

  @DoNotStrip
  @Keep
  abstract fun set(value: Double): Unit

  /**
   * This method has no keep annotations, so native callers reach it through addListener_cxx. The
   * function it returns unsubscribes this listener.
   */
  abstract fun addListener(onChanged: (newValue: Double) -> Unit): () -> Unit

  @DoNotStrip
  @Keep
  abstract fun removeListeners(): Unit

  override fun toString(): String {
    return "[HybridObject ViewModelNumberProperty]"
  }

  // Called from native code: wraps the returned unsubscribe function for C++.
  @DoNotStrip
  @Keep
  private fun addListener_cxx(onChanged: Func_void_double): Func_void {
    val __result = this.addListener(onChanged)
    return Func_void_java(__result)
  }

  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(
    javaPart: HybridViewModelNumberPropertySpec
  ): HybridViewModelPropertySpec.CxxPart(javaPart) {
    protected override external fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridViewModelNumberPropertySpec"
  }
}
