/*
 * Stand-in for the host platform's id generator: time-ordered 64-bit ids, milliseconds since
 * 2020 then a random node number per process then a sequence within the millisecond.
 */
package kd.bos.id;

import java.security.SecureRandom;

public class ID {
    private static final long EPOCH = 1577836800000L;
    private static final long NODE = new SecureRandom().nextInt(1 << 10);
    private static long lastMillis;
    private static long sequence;

    public static synchronized long genLongId() {
        long now = System.currentTimeMillis();
        if (now < lastMillis) {
            now = lastMillis;
        }
        if (now == lastMillis) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                now = ++lastMillis;
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << 22) | (NODE << 12) | sequence;
    }
}
