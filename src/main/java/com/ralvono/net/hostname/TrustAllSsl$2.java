/*
 * An X509TrustManager that forwards client and server checks to the platform's default trust
 * manager, looked up afresh on each call. getAcceptedIssuers returns an empty array when no such
 * manager can be obtained.
 */
package com.ralvono.net.hostname;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllSsl$2 implements X509TrustManager {
  @Override
  public final void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException {
    platformTrustManager().checkClientTrusted(paramArrayOfX509Certificate, paramString);
  }

  @Override
  public final void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException {
    platformTrustManager().checkServerTrusted(paramArrayOfX509Certificate, paramString);
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    try {
      return platformTrustManager().getAcceptedIssuers();
    } catch (CertificateException e) {
      return new X509Certificate[]{};
    }
  }

  /**
   * Initializing with a null KeyStore makes the factory use the platform's default trust store,
   * and the first X509TrustManager returned is used. Setup errors, or finding none, become a
   * CertificateException, so the check methods fail rather than pass.
   */
  private static X509TrustManager platformTrustManager() throws CertificateException {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No X509TrustManager available");
  }
}
