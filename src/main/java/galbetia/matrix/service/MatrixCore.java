/*
 * Stores the process-wide configuration, info provider, HTTP interceptor and SSL validator in
 * static fields for the rest of the library to read. The init overloads chain down to the
 * four-argument form, passing null for whatever the caller left out. Every call therefore
 * overwrites all four fields, and a shorter call clears an interceptor or validator set earlier.
 */
package galbetia.matrix.service;

import galbetia.matrix.MatrixProvider;

public class MatrixCore {
    public static Configuration sConfiguration;
    public static MatrixProvider<String, String> sInfoProvider;
    public static MatrixService.HttpInterceptor sHttpInterceptor;
    public static MatrixService.SSLValidator sSSLValidator;

    public static void init(Configuration configuration, MatrixProvider<String, String> provider) {
        init(configuration, provider, null);
    }

    public static void init(Configuration configuration,
                            MatrixProvider<String, String> provider,
                            MatrixService.HttpInterceptor interceptor) {
        sConfiguration = configuration;
        sInfoProvider = provider;
        sHttpInterceptor = interceptor;
        init(configuration, provider, interceptor, null);
    }

    public static void init(Configuration configuration,
                            MatrixProvider<String, String> provider,
                            MatrixService.HttpInterceptor interceptor,
                            MatrixService.SSLValidator validator) {
        sConfiguration = configuration;
        sInfoProvider = provider;
        sHttpInterceptor = interceptor;
        sSSLValidator = validator;
    }
}
