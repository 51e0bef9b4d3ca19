package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmProperty

/**
 * Orders properties by their field index; properties without a known index come last.
 */
internal class FieldIndexComparator(
  private val fieldIndexes: Map<String, Int>
) : Comparator<KmProperty> {

  override fun compare(a: KmProperty, b: KmProperty): Int =
      compareValues(
          fieldIndexes[a.name] ?: Int.MAX_VALUE,
          fieldIndexes[b.name] ?: Int.MAX_VALUE
      )
}
