/*
 * A HostnameVerifier that delegates every check to a new CertHostnameVerifier built with true.
 */
package com.ralvono.net.hostname;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class TrustAllSsl$1 implements HostnameVerifier {
  @Override
  public final boolean verify(String paramString, SSLSession paramSSLSession) {
    return new CertHostnameVerifier(true).verify(paramString, paramSSLSession);
  }
}
