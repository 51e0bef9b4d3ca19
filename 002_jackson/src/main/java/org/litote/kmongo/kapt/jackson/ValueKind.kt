/*
 * Each value kind carries the name of a write method and a read property, or nulls when the kind
 * has neither.
 */
package org.litote.kmongo.kapt.jackson

internal enum class ValueKind(
    val writeMethod: String?,
    val readProperty: String?
) {
  STRING("writeString", "string"),
  BOOLEAN("writeBoolean", "booleanValue"),
  /**
   * Every numeric kind shares writeNumber, so only readProperty tells INT, LONG, SHORT, FLOAT,
   * DOUBLE, BIG_INTEGER and BIG_DECIMAL apart.
   */
  INT("writeNumber", "intValue"),
  LONG("writeNumber", "longValue"),
  SHORT("writeNumber", "shortValue"),
  FLOAT("writeNumber", "floatValue"),
  DOUBLE("writeNumber", "doubleValue"),
  BIG_INTEGER("writeNumber", "bigIntegerValue"),
  BIG_DECIMAL("writeNumber", "decimalValue"),
  /**
   * COLLECTION, MAP and OTHER have no single write or read name, so both values are null.
   */
  COLLECTION(null, null),
  MAP(null, null),
  OTHER(null, null)
}
