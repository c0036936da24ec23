/*
 * Plain mutable holder of a type, record id and Long deletion value.
 */
package com.image.locker.model

class DeletedRecord {
    /**
     * JvmField exposes each property to Java as a public field, without accessors.
     */
    @JvmField
    var mType = 1
    @JvmField
    var mRecordId = ""
    @JvmField
    var mDeleted = 0L
}
