/*
 * A small hand-written protobuf encoder. Each message holds numbered UInt64 fields, and
 * toByteArray writes only the fields that are set, in the order their numbers were given, each as
 * a varint tag followed by a varint value. The request and event classes name their fields by
 * position in that list.
 */
package com.tencent.filament.zplanservice.pbjava.sceneevent

import java.io.ByteArrayOutputStream

/**
 * The scene focus-state messages of the message channel, in protobuf wire format: each field a
 * varint with its number.
 */
object SceneFocusState {
    class UInt64Field(val number: Int) {
        private var value = 0L
        var isSet = false
            private set

        fun get() = value

        /**
         * Setting a field, even to 0, marks it set, so it is written; a field never set is left
         * out.
         */
        fun set(value: Long) {
            this.value = value
            isSet = true
        }
    }

    open class Message(vararg fieldNumbers: Int) {
        protected val fields = fieldNumbers.map { UInt64Field(it) }

        fun get() = this

        fun toByteArray(): ByteArray {
            val out = ByteArrayOutputStream()
            fields.filter { it.isSet }.forEach {
                // The tag is the number shifted left by three with wire type 0 (varint): field 2
                // gives 16.
                writeVarint(out, (it.number shl 3).toLong())
                writeVarint(out, it.get())
            }
            return out.toByteArray()
        }

        /**
         * Prints only the set fields, e.g. "{1: 5, 2: 7}".
         */
        override fun toString() = fields.filter { it.isSet }.joinToString(prefix = "{", postfix = "}") { "${it.number}: ${it.get()}" }

        /**
         * Base-128, lowest seven bits first, with the high bit marking that more bytes follow: 300
         * becomes 0xAC 0x02.
         */
        private fun writeVarint(out: ByteArrayOutputStream, value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                // ushr shifts in zeros, so a negative value ends after ten bytes.
                v = v ushr 7
            }
            out.write(v.toInt())
        }
    }

    class EnterFocusStateRequest : Message(1, 2) {
        val room_host_uin = fields[0]
        val scene_address = fields[1]
    }

    class ExitFocusStateRequest : Message(1, 2) {
        val room_host_uin = fields[0]
        val scene_address = fields[1]
    }

    class OnFocusStateEvent : Message(1) {
        val room_host_uin = fields[0]
    }

    class OnExitFocusStateEvent : Message(1) {
        val room_host_uin = fields[0]
    }
}
