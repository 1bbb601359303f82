package com.brarilia.mavapi;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Data model to hold APC configuration
 */
public class MavapiAPCConfig {

    private String apiKey; // Product specific key

    private Context context;

    private Proxy proxy; // Proxy configuration to be used for APC requests

    private APCUrl apcUrl; // Custom selection of country for the CLOUD service

    private String reserved; // Client additional information, used for correlation

    /**
     * Only reachable through Builder.build(), so an instance holds whatever the builder had at
     * that moment; nothing here reassigns a field afterwards.
     */
    private MavapiAPCConfig(String apiKey,
                            Proxy proxy,
                            APCUrl apcUrl,
                            String reserved,
                            Context context) {
        this.apiKey = apiKey;
        this.context = context;
        this.proxy = proxy;
        this.apcUrl = apcUrl;
        this.reserved = reserved;
    }

    public APCUrl getApcUrl() {
        return apcUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Context getContext() {
        return context;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getReserved() {
        return reserved;
    }

    public static class APCUrl {

        // ISO country code, stored in lower case
        private String countryCode;

        private String url;

        public APCUrl(String url, String countryCode) {
            this.url = url;
            // The country code is lower-cased here so that setApcUrl can compare it with the
            // lower-cased ISO list. A null country code throws NullPointerException at
            // construction.
            this.countryCode = countryCode.toLowerCase();
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getUrl() {
            return url;
        }

    }

    /**
     * Defaults are an empty API key with no proxy, APC URL or reserved value; each setter returns
     * this so calls can be chained.
     */
    public static class Builder {

        // The API key
        private String apiKey = "";

        // Application context
        private Context context = null;

        // Proxy configuration to be used for APC requests
        private Proxy proxy = null;

        // Custom selection of country for the CLOUD service
        private APCUrl apcUrl = null;

        // Client additional information, used for correlation
        private String reserved = null;

        /**
         * Constructor
         *
         * @param context The application context
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Finalized creation of the configuration object, makes a call to other Builder methods to
         * fill in the configuration object.
         *
         * @return Filled configuration object
         */
        public MavapiAPCConfig build() {
            return new MavapiAPCConfig(
                    apiKey,
                    proxy,
                    apcUrl,
                    reserved,
                    context);
        }

        /**
         * Custom selection of country for the CLOUD service.
         * The URL is only taken if its country code is a valid ISO country code.
         *
         * @param apcUrl Country code used by the APC
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setApcUrl(APCUrl apcUrl) {
            // The URL is kept only if its country code matches an entry of
            // Locale.getISOCountries() in lower case. For example "DE" is stored as "de" and
            // accepted, while "xx" is rejected. On rejection the earlier apcUrl stays and only an
            // error is logged, so a chain of calls never breaks. A null apcUrl throws
            // NullPointerException.
            boolean countryCodeValid = false;

            // The loop keeps scanning after a match; the result is the same as stopping early.
            for(String countryCode: Locale.getISOCountries()) {
                if(countryCode.toLowerCase().equals(apcUrl.countryCode)) {
                    countryCodeValid = true;
                }
            }

            if(countryCodeValid) {
                this.apcUrl = apcUrl;
            } else {
                Log.e("MavapiAPCConfig.Builder", String.format("Country code '%s' is not a valid one", apcUrl.countryCode));
            }

            return this;
        }

        /**
         * Set the API key.
         *
         * @param apiKey The API key
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Proxy configuration to be used for APC requests
         *
         * @param proxy A MavapiAPCConfig.Proxy object containing the proxy config
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * Client additional information, used for correlation.
         * Maximum length: 64.
         *
         * @param reserved Client additional information used for correlation
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setReserved(String reserved) {
            // Truncates to at most 64 characters: a 70-character value keeps its first 64 and a
            // shorter one is kept whole. A null argument throws NullPointerException.
            int maxLength = 64;

            this.reserved = reserved.substring(0, Math.min(reserved.length(), maxLength));
            return this;
        }
    }

    /**
     * Proxy configuration
     */
    public static class Proxy {

        private String url;  // Proxy URL

        private int port; // Proxy port

        /**
         * Constructor
         *
         * @param proxyUrl  Proxy URL
         * @param proxyPort Proxy port
         */
        public Proxy(String proxyUrl, int proxyPort) {
            this.url = proxyUrl;
            this.port = proxyPort;
        }

        public int getPort() {
            return port;
        }

        public String getUrl() {
            return url;
        }
    }

}
