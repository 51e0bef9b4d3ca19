/*
 * Models a type as a tree in which every node has a raw class and nested type arguments become
 * child models.
 */
package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlinpoet.ClassName

internal sealed interface JavaTypeModel {
  val rawClass: ClassName

  /**
   * Leaf node with no nested type arguments.
   */
  class Simple(override val rawClass: ClassName) : JavaTypeModel

  class Collection(
      override val rawClass: ClassName,
      val element: JavaTypeModel
  ) : JavaTypeModel

  class Map(
      override val rawClass: ClassName,
      val key: JavaTypeModel,
      val value: JavaTypeModel
  ) : JavaTypeModel
}
