/*
 * Declares the ParentComponent subtype that serialized layouts tag as "zstack", with no members of
 * its own.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("zstack")
internal class Frame : ParentComponent()
