/*
 * Declares the Stack subtype that serialized layouts tag as "hstack", with no members of its own.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
internal class HStack : Stack()
