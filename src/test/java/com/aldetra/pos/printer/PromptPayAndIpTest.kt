/*
 * Pins PromptPayUtil.generatePayload to exact strings for a phone number and a 13-digit tax id, so
 * any change in field order, formatting or checksum shows up as a mismatch. It also lists the
 * strings ValidationEngine.isIp must accept or reject as dotted IPv4.
 */
package com.aldetra.pos.printer

import com.aldetra.pos.qr.PromptPayUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptPayAndIpTest {

    @Test
    fun promptPayPayloadForAPhoneNumber() {
        // Fields: format 01, dynamic 12, merchant info (AID + mobile 0066…), THB, amount, TH, CRC-16/CCITT-FALSE.
        assertEquals(
            "00020101021229370016A0000006770101110113006681234567853037645406150.505802TH6304CAAD",
            PromptPayUtil.generatePayload("081-234-5678", 150.5),
        )
    }

    @Test
    fun promptPayPayloadForATaxId() {
        assertEquals(
            "00020101021229370016A00000067701011102131234567890123530376454071070.005802TH63044EFA",
            PromptPayUtil.generatePayload("1234567890123", 1070.0),
        )
    }

    @Test
    fun isIpAcceptsDottedIpv4Only() {
        listOf("127.0.0.1", "192.168.1.200", "0.0.0.0", "255.255.255.255").forEach { assertTrue(it, ValidationEngine.isIp(it)) }
        // The rejected inputs cover an empty string, a host name, an octet over 255, three and
        // five parts, an empty part, letters and a sign.
        listOf("", "localhost", "256.1.1.1", "1.2.3", "1.2.3.4.5", "1..2.3", "a.b.c.d", "-1.2.3.4").forEach { assertFalse(it, ValidationEngine.isIp(it)) }
    }
}
