/*
 * Checks how AimingLinkDeepLink buffers URLs. While no callback is accepting, only the newest URL
 * is held. That URL is handed over once when a callback is enabled. Later URLs go straight
 * through, and enabling the callback a second time does not replay the held URL.
 */
package com.norlanex.link.deeplink;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AimingLinkDeepLinkTest {

    @Test
    public void urlsReachTheCallbackAndOnlyTheLastWaitingOneIsKeptOnce() {
        List<String> urls = new ArrayList<>();
        AimingLinkDeepLink.acceptUrl(false, null);
        AimingLinkDeepLink.onAcceptUrl("app://first");
        AimingLinkDeepLink.onAcceptUrl("app://second");
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        AimingLinkDeepLink.onAcceptUrl("app://third");
        AimingLinkDeepLink.acceptUrl(true, urls::add);
        AimingLinkDeepLink.acceptUrl(false, null);
        assertEquals(List.of("app://second", "app://third"), urls);
    }
}
