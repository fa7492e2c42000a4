/*
 * Registers a JCA provider with a TrustManagerFactory algorithm whose trust managers never reject
 * a certificate chain. setAlwaysTrust(true) inserts the provider at the front, saves the current
 * default algorithm property and points that property at this algorithm. setAlwaysTrust(false)
 * removes the provider and restores the saved value. The static originalAlgorithm carries state
 * between the two calls, and the class lock guards it.
 */
package uk.wellarix.mediamagic.common.util;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * A security provider whose trust manager accepts every certificate; setAlwaysTrust(true) makes it the default.
 */
public final class NaiveTrustProvider extends Provider {
    private static final long serialVersionUID = 1L;

    private static final String NAME = "NaiveTrustProvider";
    private static final String ALGORITHM = "TrustAllCertificates";
    private static final String ALGORITHM_PROPERTY = "ssl.TrustManagerFactory.algorithm";

    private static String originalAlgorithm;

    public NaiveTrustProvider() {
        super(NAME, "1.0", "Trusts every certificate");
        // Maps the algorithm name to the factory class, which the JCA creates by name through its
        // public no-argument constructor.
        put("TrustManagerFactory." + ALGORITHM, TrustAllManagerFactory.class.getName());
    }

    public static synchronized void setAlwaysTrust(final boolean enable) {
        if (enable) {
            // The check by name keeps a second enable from overwriting the saved algorithm with
            // this provider's own.
            if (Security.getProvider(NAME) == null) {
                Security.insertProviderAt(new NaiveTrustProvider(), 1);
                originalAlgorithm = Security.getProperty(ALGORITHM_PROPERTY);
                Security.setProperty(ALGORITHM_PROPERTY, ALGORITHM);
            }
        } else if (Security.getProvider(NAME) != null) {
            Security.removeProvider(NAME);
            Security.setProperty(ALGORITHM_PROPERTY, originalAlgorithm);
        }
    }

    public static final class TrustAllManagerFactory extends TrustManagerFactorySpi {
        /**
         * Every factory returns this one array. Its checks return without throwing, which an
         * X509TrustManager caller takes as acceptance, and it lists no issuers.
         */
        private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };

        public TrustAllManagerFactory() {
        }

        @Override
        protected void engineInit(final KeyStore ks) {
        }

        @Override
        protected void engineInit(final ManagerFactoryParameters spec) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return TRUST_ALL;
        }
    }
}
