package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmProperty

/**
 * Orders properties by their field index; properties without a known index come last.
 */
internal class JacksonGeneratorProcessorContextPropertiesInlinedSortedByClosure<T>(
  private val fieldIndexes: Map<String, Int>
) : Comparator<T> {

  override fun compare(a: T, b: T): Int =
      compareValues(
          fieldIndexes[(a as KmProperty).name] ?: Int.MAX_VALUE,
          fieldIndexes[(b as KmProperty).name] ?: Int.MAX_VALUE
      )
}
