package com.aldetra.pos.qr

import java.util.Locale

/**
 * Builds the Thai PromptPay QR payload (EMVCo merchant-presented QR, Bank of Thailand AID) for a
 * mobile number, a 13-digit national/tax id or a 15-digit e-wallet id, with the amount in baht.
 */
object PromptPayUtil {

    private const val PROMPTPAY_AID = "A000000677010111"

    /**
     * @param id PromptPay target; anything but digits is ignored ("081-234-5678" works).
     * @param amountBaht amount to pay; above zero gives a one-time (dynamic) QR with the amount,
     * otherwise a reusable (static) QR without one.
     */
    fun generatePayload(id: String, amountBaht: Double): String {
        val digits = id.filter { it in '0'..'9' }
        val target = when {
            digits.length >= 15 -> tlv("03", digits)
            digits.length >= 13 -> tlv("02", digits)
            // Mobile number: the leading 0 becomes country code 66, padded to 13 digits (0066xxxxxxxxx).
            else -> tlv("01", ("66" + digits.removePrefix("0")).padStart(13, '0'))
        }
        val hasAmount = amountBaht > 0.0
        val sb = StringBuilder()
        sb.append(tlv("00", "01"))
        sb.append(tlv("01", if (hasAmount) "12" else "11"))
        sb.append(tlv("29", tlv("00", PROMPTPAY_AID) + target))
        sb.append(tlv("53", "764"))
        if (hasAmount) sb.append(tlv("54", String.format(Locale.US, "%.2f", amountBaht)))
        sb.append(tlv("58", "TH"))
        sb.append("6304")
        return sb.append(crc16(sb.toString())).toString()
    }

    private fun tlv(tag: String, value: String): String =
        tag + value.length.toString().padStart(2, '0') + value

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF), as four upper-case hex digits. */
    private fun crc16(data: String): String {
        var crc = 0xFFFF
        for (b in data.toByteArray(Charsets.US_ASCII)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return String.format(Locale.US, "%04X", crc)
    }
}
