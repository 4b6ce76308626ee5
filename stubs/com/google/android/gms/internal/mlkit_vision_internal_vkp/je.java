// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.je: media3's
// TsUtil.readPcrFromPacket, which R8 moved here (media3 is not served). Returns the PCR of the TS packet at
// startOfPacket when it belongs to pcrPid and carries one, otherwise C.TIME_UNSET.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import mediacommon.ParsableBuffer;

public final class je {
    private static final long TIME_UNSET = -9223372036854775807L;

    private je() {
    }

    public static long a(ParsableBuffer packet, int startOfPacket, int pcrPid) {
        packet.setPosition(startOfPacket);
        if (packet.bytesLeft() < 5) {
            return TIME_UNSET;
        }
        byte[] data = packet.data;
        int p = startOfPacket;
        int header = (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | (data[p + 3] & 0xFF);
        packet.setPosition(p + 4);
        if ((header & 0x800000) != 0 || ((header & 0x1FFF00) >> 8) != pcrPid || (header & 0x20) == 0) {
            return TIME_UNSET;
        }
        int adaptationFieldLength = data[p + 4] & 0xFF;
        packet.setPosition(p + 5);
        if (adaptationFieldLength >= 7 && packet.bytesLeft() >= 7) {
            int flags = data[p + 5] & 0xFF;
            packet.setPosition(p + 6);
            if ((flags & 0x10) == 0x10) {
                packet.setPosition(p + 12);
                return (data[p + 6] & 0xFFL) << 25 | (data[p + 7] & 0xFFL) << 17 | (data[p + 8] & 0xFFL) << 9
                        | (data[p + 9] & 0xFFL) << 1 | (data[p + 10] & 0xFFL) >> 7;
            }
        }
        return TIME_UNSET;
    }
}
