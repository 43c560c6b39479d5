/*
 * Tests StationInfo's getInfos against cells fed to Robolectric's TelephonyManager shadow. infos()
 * grants the location and phone-state permissions and installs the cell list, then builds a host
 * and reads the module's array of maps with Lac, Cid and Signal keys. The tests expect Lac and Cid
 * as lowercase hex text, "--" for a Lac of 1 or an unavailable LTE TAC, and no entry for a cell
 * without a Lac.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StationInfoTest {
    private List<Object> infos(CellInfo... cells) {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and cells are set before the host is built, so the module finds them
        // when getInfos runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(cells));
        WritableArray infos = ((StationInfoModule) new TestHost().module("StationInfo")).getInfos();
        // The assignment compiles because WritableArray here is a List of the entry maps.
        return infos;
    }

    private static CellInfo gsm(int lac, int cid, int rssi) {
        return CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(cid).build())
                .setCellSignalStrength(new CellSignalStrengthGsm(rssi, 0, 0)).build();
    }

    @Test
    public void getInfosReturnsLacCidAndSignalOfTheCells() {
        List<Object> infos = infos(gsm(0x1234, 0x5678, -105));
        assertEquals(1, infos.size());
        Map<?, ?> cell = (Map<?, ?>) infos.get(0);
        assertEquals("1234", cell.get("Lac"));
        // 0x1234 and 0x5678 come back as their hex digits, with no "0x" prefix.
        assertEquals("5678", cell.get("Cid"));
        assertEquals(3, cell.get("Signal"));
    }

    @Test
    public void lteUnavailableAndLacOneShowAsDashes() {
        CellInfo lte = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(Integer.MAX_VALUE).setCi(0xABC).build())
                .setCellSignalStrength(new CellSignalStrengthLte(-60, -113, -10, 0, 0, 0)).build();
        // an NR cell has no Lac and adds no entry
        List<Object> infos = infos(lte, CellInfoNrBuilder.newBuilder().build(), gsm(1, 2, -60));
        // Three cells go in and two entries come out, in the order the cells were given.
        assertEquals(2, infos.size());
        Map<?, ?> first = (Map<?, ?>) infos.get(0);
        assertEquals("--", first.get("Lac"));
        assertEquals("abc", first.get("Cid"));
        assertEquals(1, first.get("Signal"));
        Map<?, ?> second = (Map<?, ?>) infos.get(1);
        // A GSM Lac of 1 also shows as "--".
        assertEquals("--", second.get("Lac"));
        assertEquals(5, second.get("Signal"));
    }
}
