/*
 * Checks HostnameMatcher.matchesDomain's wildcard rules: the host's case is ignored, a star covers
 * part or all of exactly one label, and neither the bare parent domain nor a deeper subdomain
 * matches.
 */
package com.ralvono.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvono.net.hostname.HostnameMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The certificate check of SocketThread's TLS connection rests on these label rules. */
@RunWith(RobolectricTestRunner.class)
public class HostnameMatcherTest {
    @Test
    public void wildcardMatchesOneLabelOnly() {
        assertTrue(HostnameMatcher.matchesDomain("Chat.Example.org", "*.example.org"));
        assertTrue(HostnameMatcher.matchesDomain("www.example.org", "w*w.example.org"));
        assertFalse(HostnameMatcher.matchesDomain("example.org", "*.example.org"));
        assertFalse(HostnameMatcher.matchesDomain("a.b.example.org", "*.example.org"));
        // Fails because the label's fixed leading "w" does not match the host's leading "x".
        assertFalse(HostnameMatcher.matchesDomain("xwww.example.org", "w*.example.org"));
    }
}
