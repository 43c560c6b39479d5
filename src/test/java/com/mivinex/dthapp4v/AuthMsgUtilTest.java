/*
 * Feeds analysisMsg hex messages and reads the promise each call settles. A well-formed message
 * resolves to named fields. A wrong version, a missing tag, truncation, non-hex text or null each
 * rejects with AnalysisMsg_Error.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthMsgUtilTest {
    // version 01, then tags 01 timestamp, 02 CA vendor, 03 SoC/HSM ids, 04 position, 0a signature,
    // 10 CA data, 8b with a two-byte length, 3f, 40 STB info, 41 TVOS, 42 EPG, 43 DCAS, 7f signature
    private static final String MESSAGE = "01" + "01045F5E1000" + "02024A01" + "030411112222" + "0402AABB"
            + "0a01CC" + "1001DD" + "8b0002EEFF" + "3f0100" + "400401020304" + "41020506" + "42020708"
            + "430109" + "7f0110";

    private AuthMsgUtilModule module;

    @Before
    public void setUp() {
        module = new TestHost().module("AuthMsgUtil");
    }

    @Test
    public void analysisMsgResolvesTheFieldsOfAWellFormedMessage() throws Exception {
        TestPromise promise = new TestPromise();
        module.analysisMsg(MESSAGE, promise);
        WritableMap result = (WritableMap) promise.await().value;
        assertEquals("02", result.getString("modelType"));
        // Values come from tag, length, value triples: "42020708" is tag 42, length 2, value 0708,
        // and "01045F5E1000" gives timestamp 5F5E1000.
        assertEquals("0708", result.getString("epgVersion"));
        assertEquals("5F5E1000", result.getString("timestamp"));
        // socId is the first two of tag 03's four value bytes: 1111 out of 11112222.
        assertEquals("1111", result.getString("socId"));
    }

    @Test
    public void analysisMsgRejectsAMissingTag() throws Exception {
        TestPromise version = new TestPromise();
        module.analysisMsg("02" + MESSAGE.substring(2), version);
        // Every rejection shares this code; the message tells which check failed.
        assertEquals("AnalysisMsg_Error", version.await().code);
        assertEquals("Message Version format error!", version.message);

        TestPromise vendor = new TestPromise();
        module.analysisMsg(MESSAGE.replace("02024A01", "05024A01"), vendor);
        assertEquals("TCA Vendor ID tag format error", vendor.await().message);

        TestPromise stbInfo = new TestPromise();
        // With the 40 block removed, 41 follows 3f where 40 is required.
        module.analysisMsg(MESSAGE.replace("400401020304", ""), stbInfo);
        assertEquals("STB Info tag format error!", stbInfo.await().message);
    }

    @Test
    public void analysisMsgTakesTag40RightAfterTag10() throws Exception {
        TestPromise promise = new TestPromise();
        // Both the 8b and 3f blocks are gone and the message still parses, so those two are
        // optional between 10 and 40.
        module.analysisMsg(MESSAGE.replace("8b0002EEFF3f0100", ""), promise);
        assertEquals("02", ((WritableMap) promise.await().value).getString("modelType"));
    }

    @Test
    public void analysisMsgRejectsNullTruncatedAndNonHexMessages() throws Exception {
        // The 20 hex characters kept are ten bytes, ending inside the tag 02 block; ZZ is not hex.
        for (String message : new String[]{null, MESSAGE.substring(0, 20), MESSAGE.replace("02024A01", "02ZZ4A01")}) {
            TestPromise promise = new TestPromise();
            module.analysisMsg(message, promise);
            assertEquals("AnalysisMsg_Error", promise.await().code);
        }
    }
}
