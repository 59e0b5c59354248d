/*
 * Keeps feature switches as bits indexed by SwitchBit ordinal, held by the single enum constant
 * UniversalBitSwitch. Init seeds the bits from each SwitchBit's default status; update replaces
 * them all with the binary digits of a decimal string, and getFinalConfSwitch packs them back into
 * a number. isOn, turnOn and turnOff read and write single bits, while reset clears them all. The
 * companion main drives these calls with assertions.
 */
package com.alletia.cyriren.utils.iswitch

import android.util.Log
import java.math.BigInteger
import java.util.BitSet

enum class BitSetSwitch {

    UniversalBitSwitch;

    /**
     * Bit i belongs to the SwitchBit with ordinal i; update replaces the whole set.
     */
    private var switches: BitSet
    /**
     * Last decimal string applied; because it starts as "0", an incoming "0" is skipped and the
     * init defaults stay.
     */
    private var lastUpdateSwitchFlags = "0"
    private var bitString = "0"

    /**
     * With the current defaults, ordinals 0 and 8 are on, which getFinalConfSwitch reports as 257.
     */
    init {
        switches = BitSet()
        for (bit in SwitchBit.values()) {
            if (bit.status) {
                switches.set(bit.ordinal, true)
            }
        }
        println("local switches: $switches")
    }

    /**
     * 把十进制bitInt转化成定长的二进制
     */
    private fun bigIntegerToBitSet(bitInt: BigInteger): BitSet {
        // Big-endian two's complement bytes, possibly with a leading sign byte.
        val byteArray = bitInt.toByteArray()
        val bits = BitSet()
        val bitSize = byteArray.size * 8
        for (i in 0 until bitSize) {
            // Bit i comes from byte i/8 counted from the end, bit i%8 within it, so BitSet index i
            // equals bit i of the number; for 6 (0b110) bits 1 and 2 are set. The mask test also
            // holds for bit 7 of a sign-extended byte.
            if (byteArray[byteArray.size - i / 8 - 1].toInt() and (1 shl (i % 8)) > 0) {
                bits.set(i)
            }
        }
        bitString = bitInt.toString(2)
        return bits
    }

    /**
     * 获取十进制
     */
    fun getFinalConfSwitch(): Int {
        // Walks the entries from the highest ordinal down, shifting left each time, so ordinal i
        // lands at bit i; ordinals 0 and 8 on gives 257.
        var fInt = 0 // 计算最终值
        val bits = SwitchBit.values()
        bits.reverse()
        for (bit in bits) {
            fInt = (fInt shl 1) or (if (UniversalBitSwitch.isOn(bit)) 1 else 0)
        }
        return fInt
    }


    fun isOn(switchBit: SwitchBit): Boolean {
        // BitSet returns false for indexes past its set bits, so a switch missing from an update
        // reads as off.
        return switches[switchBit.ordinal]
    }

    /**
     * Unlike init, leaves every bit off rather than restoring the SwitchBit defaults.
     */
    fun reset() {
        lastUpdateSwitchFlags = "0"
        switches.clear()
    }

    /**
     * Lists each SwitchBit's status field, which holds its default unless describeSwitches has
     * copied the live bits into it.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        for (bit in SwitchBit.values()) {
            sb.append("\t$bit,\n")
        }
        val fInt = getFinalConfSwitch()
        val bInt = BigInteger(fInt.toString())
        val fString = bInt.toString(2)

        return "switches=$switches$fInt', bitString: $fString\nBitSetSwitch(\t\n $sb)"
    }

    fun turnOff(switchBit: SwitchBit) {
        switches[switchBit.ordinal] = false
    }

    fun turnOn(switchBit: SwitchBit) {
        switches[switchBit.ordinal] = true
    }

    fun update(configs: String) {
        // Skipping a repeated string avoids rebuilding the bits on every isSwitchOn call.
        if (configs.isEmpty() || configs == lastUpdateSwitchFlags) {
            Log.d("BitSetSwitch", "empty config, skip, configs:$configs lastUpdateSwitchFlags:$lastUpdateSwitchFlags")
            return
        }
        println("BitSetSwitch $UniversalBitSwitch")
        runCatching {
            // A non-decimal string throws here, before lastUpdateSwitchFlags changes, so the old
            // bits and string stay and a later retry of a valid string is not skipped.
            val bitInt = BigInteger(configs, 10)
            lastUpdateSwitchFlags = configs
            switches = bigIntegerToBitSet(bitInt)
            println("BitSetSwitch updated   $UniversalBitSwitch")
        }.onFailure {
            it.printStackTrace()
        }

    }

    companion object {
        private fun describeSwitches(): String {
            val sb = StringBuilder()
            for (bit in SwitchBit.values()) {
                // Overwrites each SwitchBit's status with its live bit, so later toString output
                // reflects it.
                bit.status = UniversalBitSwitch.isOn(bit)
                sb.append("\t$bit,\n")
            }
            return "BitSetSwitch(\t\n $sb)"
        }

        private fun printFinalSwitch() {
            println("final switch bit:${UniversalBitSwitch.getFinalConfSwitch()} \n${describeSwitches()}")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            UniversalBitSwitch.update("1")
            assert(UniversalBitSwitch.isOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY))
            assert(!UniversalBitSwitch.isOn(SwitchBit.INSTALLED_WIDGET))
            assert(!UniversalBitSwitch.isOn(SwitchBit.GET_ASSETS_INFO))
            assert(!UniversalBitSwitch.isOn(SwitchBit.GET_ASSETS_INFO))
            UniversalBitSwitch.update("2423")
            assert(!UniversalBitSwitch.isOn(SwitchBit.LAUNCH_SDK_START))

            UniversalBitSwitch.update("7")
            assert(UniversalBitSwitch.isOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY))
            assert(UniversalBitSwitch.isOn(SwitchBit.INSTALLED_WIDGET))
            assert(UniversalBitSwitch.isOn(SwitchBit.GET_ASSETS_INFO))

            UniversalBitSwitch.update("64")
            assert(!UniversalBitSwitch.isOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY))
            assert(!UniversalBitSwitch.isOn(SwitchBit.INSTALLED_WIDGET))
            assert(!UniversalBitSwitch.isOn(SwitchBit.GET_ASSETS_INFO))

            // test turnOn and turnOff
            UniversalBitSwitch.reset()
            UniversalBitSwitch.turnOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY)
            UniversalBitSwitch.turnOn(SwitchBit.INSTALLED_WIDGET)
            UniversalBitSwitch.turnOn(SwitchBit.GET_ASSETS_INFO)
            UniversalBitSwitch.turnOn(SwitchBit.ENABLE_NATIVE_QAPM)
            UniversalBitSwitch.turnOn(SwitchBit.LAUNCH_SDK_START)
            UniversalBitSwitch.turnOn(SwitchBit.LAUNCH_SDK)
            UniversalBitSwitch.turnOn(SwitchBit.SNS_ON_CREATE)
            UniversalBitSwitch.turnOn(SwitchBit.SNS_ACTIVITY)
            UniversalBitSwitch.turnOff(SwitchBit.NET_METRICS)

            // After the calls above, ordinals 0–2 and 4–8 are on and 3 is off, so the packed value
            // is 511 − 8 = 503.
            printFinalSwitch()
            println(UniversalBitSwitch.toString())
        }
    }
}
