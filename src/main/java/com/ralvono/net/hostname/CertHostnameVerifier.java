/*
 * Checks that a TLS peer's certificate names the requested host. verify delegates to
 * verifyHostname, which takes the first peer certificate and accepts only when one of its DNS
 * subject alternative names matches through HostnameMatcher.matchesDomain. A certificate without a
 * matching DNS entry, a non-X.509 first certificate, an empty chain or an unverified peer all
 * yield false.
 */
package com.ralvono.net.hostname;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CertHostnameVerifier implements HostnameVerifier {
  private boolean strict;
  public CertHostnameVerifier(boolean isProduction) {
    this.strict = isProduction;
  }

  private boolean verifyHostname(String serverName, SSLSession sslSession) {
    boolean match;
    // Every host is checked against the names in the peer certificate
    HostnameMatcher hostnameMatcher = new HostnameMatcher();
    boolean exception = false;
    try {
      Certificate[] serverCerts = sslSession.getPeerCertificates();
      if (serverCerts.length > 0 && serverCerts[0] instanceof X509Certificate) {
        X509Certificate x509 = (X509Certificate) serverCerts[0];
        try {
          Collection<List<?>> subjectAltNames = x509.getSubjectAlternativeNames();
          boolean dnsMatch = false;
          if (subjectAltNames != null) {
            boolean foundDns = false;
            for (List<?> list : subjectAltNames) {
              // Each entry is a list whose first element is the name type; type 2 is a DNS name
              // under X509Certificate.getSubjectAlternativeNames, and the second element holds the
              // name string.
              int altNameType = (Integer) list.get(0);
              if (altNameType == 2) {
                foundDns = true;
                // The loop stops at the first DNS name that matches, so host mail.example.org
                // against entries example.org then *.example.org succeeds on the second.
                dnsMatch = hostnameMatcher.matchesDomain(serverName, (String) list.get(1));
                if (dnsMatch)
                  break;
              }
            }
            if (foundDns && !dnsMatch) {
              throw new CertificateException("No subject alternative DNS name matching " + serverName + " found.");
            }
          }
          // This is also reached when the certificate lists no alternative names at all, so a
          // subject common name alone is never accepted here.
          if (!dnsMatch) {
            throw new CertificateException("No name matching " + serverName + " found");
          }
        } catch (CertificateException e) {
          exception = true;
        }
      } else {
        exception = true;
      }
    } catch (SSLPeerUnverifiedException px) {
      exception = true;
      verifyByPrincipal(serverName, sslSession);
    }

    // match is true only when no step set exception, that is, when a DNS alternative name matched.
    match = !exception;

    return match;
  }

  /**
   * Splits the peer principal name on commas and then on '=' and matches the last CN value against
   * serverName. Pieces that do not split into exactly two parts are skipped. An unverified peer or
   * a missing CN gives false.
   */
  private static boolean verifyByPrincipal(String serverName, SSLSession sslSession) {
    String team = null;
    try {
      Principal peerPrincipal = sslSession.getPeerPrincipal();
      String[] entries = peerPrincipal.getName().split(",");
      for (String entry : entries) {
        String[] keyValuePair = entry.split("=");
        if (keyValuePair.length != 2) {
          continue;
        }
        if (keyValuePair[0].equalsIgnoreCase("CN")) {
          team = keyValuePair[1];
        }
      }
      if (team != null)
        return HostnameMatcher.matchesDomain(serverName, team);
    } catch (SSLPeerUnverifiedException ex) {
      Logger.getLogger(CertHostnameVerifier.class.getName()).log(Level.SEVERE, null, ex);
    }
    return false;
  }
  @Override
  public boolean verify(String hostname, SSLSession sslSession) {
    return verifyHostname(hostname, sslSession);
  }


}
