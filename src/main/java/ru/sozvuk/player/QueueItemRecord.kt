package ru.sozvuk.player

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * One queue item as JavaScript gives it: { id, url }.
 */
class QueueItemRecord : Record {
    @Field
    val id: String = ""

    @Field
    val url: String = ""
}
