package com.ralvono.net.hostname;

import java.util.StringTokenizer;

/**
 * Matches hostnames label by label. Both arguments must be non-null, because toLowerCase is called
 * on each.
 */
public final class HostnameMatcher {
    /**
     * Verifies that the given hostname respects the following rules on domain names:
     * Hostname and domain are converted to lowercase
     * Both are split into segments using '.' as a delimiter.
     * Number of segments must be equal
     * Each segment is checked on its own, that means the comparisons www.q.com and www.r.com return false (as "q" != "r")
     * Each segment of the domain can contain a '*', which matches any number of characters
     * Examples for '*' usage:
     * `*.example.org` matches `foo.example.org`
     * `*.example.org` doesn't match `example.org`
     * `w*w.example.org` matches `www.example.org`
     * `w*.example.org` matches `www.example.org`
     * Note that `*.example.org` matches `*.example.org`
     *
     * @param hostname The hostname to test
     * @param domain   The domain name to check (e.g. from the certificate)
     * @return <code>true</code>, if the hostname is accepted
     */
    public static boolean  matchesDomain(String hostname, String domain) {
        String serverName = hostname.toLowerCase();
        String cn = domain.toLowerCase();

        boolean bMatch = true;
            StringTokenizer stServer = new StringTokenizer(serverName, ".");
            StringTokenizer stCN = new StringTokenizer(cn, ".");
            // A different label count fails at once, so "*.example.org" never matches
            // "example.org" or "a.b.example.org".
            if (stServer.countTokens() == stCN.countTokens()) {
                while (stServer.hasMoreTokens()) {
                    String sServer = stServer.nextToken();
                    String sCN = stCN.nextToken();
                    bMatch = matchesWildcard(sServer, sCN);
                    if (!bMatch) {
                        break;
                    }
                }
            } else {
                bMatch = false;
            }


        return bMatch;
    }

    /**
     * Checks if both strings match, allows wildcards (*)
     *
     * @param stringToMatch The string to match
     * @param cn            The string with the '*' wildcards
     * @return <code>true</code>, if both strings match
     */
    private static boolean matchesWildcard(String stringToMatch, String cn) {

        // The text between wildcards must appear in order, and the first piece must be a prefix.
        // For example, "w*w" against "www": "w" is found at 0, leaving "ww", which ends with "w".
        int index = cn.indexOf("*");
        boolean result = true;

        if (index != -1) {
            boolean beginning = true;
            while (index != -1) {
                String part = cn.substring(0, index); // substring until first wildcard
                cn = cn.substring(index + 1); // cut off processed string

                // check part of the string
                index = stringToMatch.indexOf(part); // find beginning of part
                // Only the first piece is anchored at the start. Later pieces may appear anywhere
                // after the previous one. indexOf("") is 0, so an empty piece (a leading '*' or
                // "**") always passes.
                if (index == -1 || (beginning && index != 0)) {
                    result = false;
                    break;
                }
                // cut off processed part
                stringToMatch = stringToMatch.substring(index + part.length());

                // next round
                index = cn.indexOf("*"); // find next wildcard
                beginning = false;
            }

            // Is there some text after the last wildcard?
            // If yes, check if current stringToMatch ends with the remaining text
            if (!cn.equals("")) {
                result = stringToMatch.endsWith(cn);
            }
        } else {
            // only plain text
            result = stringToMatch.equals(cn);
        }
        // When the pattern ends in '*', cn is empty here and result stays true, whatever text is
        // left.
        return result;
    }
}
