package mc.monacotelecom.common.restclient.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

/**
 * The proxy used by the REST_VIA_PROXY RestTemplate, bound from proxy.enabled, proxy.host and
 * proxy.port. The proxy is off when nothing is set.
 */
@ConfigurationProperties(prefix = "proxy")
@ConstructorBinding
public class ProxyConfiguration {
    private final boolean enabled;
    private final String host;
    private final int port;

    public ProxyConfiguration(final boolean enabled, final String host, final int port) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
