package org.quavono.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginStationListTest extends QuavoNoTestBase {
    @Test
    public void logsInInRelayModeAndShowsTheStationList() {
        startLoggedIn("2");
        waitFor(() -> QuavoNo.getService().getStationMap() != null
                && QuavoNo.getService().getStationMap().containsKey("*ECHOTEST*"), 30000);
        assertTrue(QuavoNo.getService().getStationMap().containsKey("K1STB"));
    }
}
