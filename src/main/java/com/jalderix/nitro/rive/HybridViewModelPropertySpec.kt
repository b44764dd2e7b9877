/*
 * Base contract for view-model property types such as the number property. It extends HybridObject
 * and creates its own CxxPart, whose external initHybrid returns the HybridData that links the
 * Kotlin object to its native counterpart.
 */
package com.jalderix.nitro.rive

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridViewModelPropertySpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject ViewModelProperty]"
  }

  /**
   * Subclasses override this to return their own CxxPart subclass, as the number property does.
   */
  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(
    javaPart: HybridViewModelPropertySpec
  ): HybridObject.CxxPart(javaPart) {
    protected override external fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridViewModelPropertySpec"
  }
}
