/*
 * Builds the RestTemplate beans used for outbound REST calls, each with the same injected logging
 * interceptor. The primary bean, picked wherever no qualifier is given, always connects directly.
 * The bean named by REST_VIA_PROXY sets an HTTP proxy from ProxyConfiguration only when that
 * configuration is enabled. Both go through getRestTemplate, which wraps a freshly created request
 * factory.
 */
package mc.monacotelecom.common.restclient;

import java.net.InetSocketAddress;
import java.net.Proxy;

import mc.monacotelecom.common.restclient.configuration.ProxyConfiguration;
import mc.monacotelecom.common.restclient.interceptor.LoggingRequestInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties(ProxyConfiguration.class)
@Import(LoggingRequestInterceptor.class)
public class ConnectorSpringConfiguration {
    /**
     * Bean name callers must use as a qualifier to get the proxy-capable template instead of the
     * primary one.
     */
    public static final String REST_VIA_PROXY_QUALIFIER = "REST_VIA_PROXY";

    private final ProxyConfiguration proxyConfiguration;
    protected final LoggingRequestInterceptor loggingRequestInterceptor;

    /**
     * Falls back to the default after the colon when spring.application.name is not set.
     */
    @Value("${spring.application.name:acme-dummy-backend-webservice}")
    protected String projectArtifactId;

    @Autowired
    public ConnectorSpringConfiguration(final ProxyConfiguration proxyConfiguration,
                                        final LoggingRequestInterceptor loggingRequestInterceptor) {
        this.proxyConfiguration = proxyConfiguration;
        this.loggingRequestInterceptor = loggingRequestInterceptor;
    }

    /**
     * A bean for the RestTemplate without proxy
     *
     * @return RestTemplate the REST template
     */
    @Bean
    @Primary
    public RestTemplate restTemplate() {
        return getRestTemplate(getRequestFactory());
    }

    /**
     * Returns a new factory on every call, so setting a proxy on one bean's factory cannot reach
     * the other bean.
     */
    private SimpleClientHttpRequestFactory getRequestFactory() {
        return new SimpleClientHttpRequestFactory();
    }

    private RestTemplate getRestTemplate(final ClientHttpRequestFactory requestFactory) {
        final RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Appends the shared interceptor, so every request sent through either bean passes through
        // it.
        restTemplate.getInterceptors().add(loggingRequestInterceptor);
        return restTemplate;
    }

    /**
     * Bean for the RestTemplate with proxy if the property is set to true.
     *
     * @return RestTemplate the REST template
     */
    @Bean(value = REST_VIA_PROXY_QUALIFIER)
    public RestTemplate restTemplateViaProxy() {
        final SimpleClientHttpRequestFactory requestFactory = getRequestFactory();

        // If disabled, the factory keeps no proxy, and this bean then connects directly, the same
        // as the primary one.
        if (proxyConfiguration.isEnabled()) {
            requestFactory.setProxy(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyConfiguration.getHost(), proxyConfiguration.getPort())));
        }

        return getRestTemplate(requestFactory);
    }
}
