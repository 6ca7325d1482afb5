/*
 * Supplies ExoPlayer with HTTP data sources: each time the base factory asks for one,
 * createDataSourceInternal builds a new IcyMetadata through IcyMetadata.OkHttpDataSourceBuilder
 * from the settings stored here. Those settings live in private fields that only the nested
 * IcyDataSourceBuilder fills in, writing straight into one factory object. The base factory's
 * default request properties are passed along with them. The builder has no setter for the
 * content-type predicate or the cache control, so both stay null when forwarded.
 */
package com.pelrivo.media.library.service.okhttp;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import okhttp3.CacheControl;
import okhttp3.Call;

/**
 * Factory for HTTP data sources that delegate to a [Call.Factory].
 */
public final class IcyDataSource extends HttpDataSource.BaseFactory {

    private Call.Factory callFactory;
    private String userAgent;
    private Predicate<String> contentTypePredicate;
    private CacheControl cacheControl;
    private IcyMetadata.MetadataListener metadataListener;
    private IcyMetadata.HeadersListener headersListener;

    /**
     * Private so that instances come only from IcyDataSourceBuilder, which assigns the fields
     * directly.
     */
    private IcyDataSource() {
    }

    /**
     * Creates a fresh IcyMetadata on every call, handing over each stored field as it is at that
     * moment; its use as the HttpDataSource below implies IcyMetadata is one.
     */
    protected IcyMetadata createHttpDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new IcyMetadata.OkHttpDataSourceBuilder(callFactory).setUserAgent(userAgent)
                .setContentTypePredicate(contentTypePredicate)
                .setCacheControl(cacheControl)
                .setDefaultRequestProperties(defaultRequestProperties)
                .setMetadataListener(metadataListener)
                .setHeadersListener(headersListener)
                .build();
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return createHttpDataSource(defaultRequestProperties);
    }

    /**
     * Builder for [IcyDataSource].
     */
    public static final class IcyDataSourceBuilder {

        /**
         * The single instance that every setter writes into; build returns this same object, so
         * setter calls made after build still change the built factory.
         */
        private final IcyDataSource factory;

        /**
         * Creates a new builder for an [IcyDataSource] that uses the
         * given `callFactory`.
         *
         * @param callFactory The [Call.Factory] used by the created instance for requests.
         */
        public IcyDataSourceBuilder(Call.Factory callFactory) {
            this.factory = new IcyDataSource();
            this.factory.callFactory = callFactory;
        }

        /**
         * Sets the user agent.
         */
        public IcyDataSourceBuilder setUserAgent(String userAgent) {
            factory.userAgent = userAgent;
            return this;
        }

        public IcyDataSourceBuilder setHeadersListener(IcyMetadata.HeadersListener headersListener) {
            this.factory.headersListener = headersListener;
            return this;
        }

        public IcyDataSourceBuilder setMetadataListener(IcyMetadata.MetadataListener metadataListener) {
            this.factory.metadataListener = metadataListener;
            return this;
        }

        /**
         * Returns the built [IcyDataSource].
         */
        public IcyDataSource build() {
            return factory;
        }
    }
}
