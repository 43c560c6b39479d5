/*
 * Tests the InfraRed module against a fake consumer IR service registered with Robolectric's
 * service manager. A dynamic proxy stands in for the service: it records the frequency and pattern
 * of each transmit call in transmitted and answers hasIrEmitter with the flag given to module().
 * module() registers this fake before TestHost builds the activity. pattern() builds the timings
 * the test expects for a 32-bit frame.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.IConsumerIrService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfraRedTest {
    /** What the IR service was asked to transmit: carrier frequency, then the pattern. */
    private final List<Object[]> transmitted = new ArrayList<>();

    private InfraRedMoudle module(boolean emitter) {
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class,
                (IConsumerIrService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IConsumerIrService.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("transmit")) {
                                // The first argument is skipped; the second and third arguments
                                // are stored as entries 0 and 1, which the test reads as frequency
                                // and pattern.
                                transmitted.add(new Object[]{args[1], args[2]});
                            }
                            // Every other call on the service returns null.
                            return method.getName().equals("hasIrEmitter") ? emitter : null;
                        }));
        return new TestHost().module("InfraRed");
    }

    private static int[] pattern(String bits) {
        // Two leader entries, two per bit and two trailer entries: 32 bits give 2 + 64 + 2 = 68,
        // as asserted below.
        int[] pattern = new int[2 + bits.length() * 2 + 2];
        // The leader is a 9000 mark followed by a 4500 space, in the alternating on/off durations
        // a transmit pattern takes.
        pattern[0] = 9000;
        pattern[1] = 4500;
        for (int i = 0; i < bits.length(); i++) {
            pattern[2 + 2 * i] = 560;
            // Each bit is a 560 mark, then a space of 1680 for '1' or 565 for '0'.
            pattern[3 + 2 * i] = bits.charAt(i) == '1' ? 1680 : 565;
        }
        // The frame ends with a 560 mark and a 2000 space.
        pattern[pattern.length - 2] = 560;
        pattern[pattern.length - 1] = 2000;
        return pattern;
    }

    @Test
    public void sendKeyTransmitsTheKeysPatternAt38kHz() throws Exception {
        InfraRedMoudle module = module(true);
        TestPromise has = new TestPromise();
        module.hasIrEmitter(has);
        assertEquals(true, has.await().value);

        TestPromise sent = new TestPromise();
        module.sendKey("key0", sent);
        assertNull(sent.await().code);
        assertEquals(1, transmitted.size());
        assertEquals(38000, transmitted.get(0)[0]);
        // user code 204, 29, then key 135 and its complement, each byte least significant bit first
        int[] expected = pattern("00110011" + "10111000" + "11100001" + "00011110");
        assertEquals(68, expected.length);
        assertArrayEquals(expected, (int[]) transmitted.get(0)[1]);

        // An unknown key name transmits nothing, so the count stays at 1; this promise is not
        // awaited.
        module.sendKey("keyNone", new TestPromise());
        assertEquals(1, transmitted.size());
    }

    @Test
    public void missingEmitterRejects() throws Exception {
        InfraRedMoudle without = module(false);
        TestPromise has = new TestPromise();
        without.hasIrEmitter(has);
        assertEquals(false, has.await().value);
        TestPromise sent = new TestPromise();
        without.sendKey("key0", sent);
        assertEquals("ERROR_SENDKEY", sent.await().code);
        // The rejection comes without any transmit call reaching the service.
        assertEquals(0, transmitted.size());
    }
}
