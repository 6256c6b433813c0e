/*
 * Loads ConnectorSpringConfiguration in a bare application context and drives its RestTemplate
 * beans against a LocalServer. The first test records the interceptor's logger output alongside
 * the headers that reached the server. The second sets the proxy.* properties to the LocalServer's
 * port, so that server receives a request addressed to another host.
 */
package mc.monacotelecom.common.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.URI;

import mc.monacotelecom.common.restclient.interceptor.LoggingRequestInterceptor;
import net.logstash.logback.marker.ObjectAppendingMarker;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.web.client.RestTemplate;

class ConnectorSpringConfigurationTest {

    /**
     * Each run starts a fresh context holding only this configuration and any properties added for
     * that run.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(ConnectorSpringConfiguration.class);

    @Test
    void primaryRestTemplateSendsTheRequestorIdAndLogsRequestAndResponse() throws Exception {
        final ListAppender<ILoggingEvent> logs = new ListAppender<>();
        // A logback appender that has not been started drops every event, so it is started before
        // being attached.
        logs.start();
        ((Logger) LoggerFactory.getLogger(LoggingRequestInterceptor.class)).addAppender(logs);
        try (LocalServer server = new LocalServer("\"ok\"")) {
            // The RestTemplate resolved by type is the one used; the request goes straight to the
            // local server.
            runner.run(context -> context.getBean(RestTemplate.class).getForObject(server.url() + "/hello", String.class));

            // The header value comes from the configuration's defaults, since no property is set
            // for this run.
            assertEquals("dummy-backend-webservice", server.requests.get(0).headers().getFirst("requestor-id"));
            // The first event is the request line, ending in a newline; the second is the
            // response.
            assertEquals("Request from dummy-backend-webservice : GET " + server.url() + "/hello\n",
                    logs.list.get(0).getFormattedMessage());
            assertEquals("Response: StatusCode=200 OK, StatusText=OK", logs.list.get(1).getFormattedMessage());
            // The response event carries the status code as a structured field named
            // http.status_code.
            assertEquals("http.status_code", ((ObjectAppendingMarker) logs.list.get(1).getMarker()).getFieldName());
        }
    }

    @Test
    void proxyRestTemplateSendsRequestsThroughTheConfiguredProxy() throws Exception {
        try (LocalServer proxy = new LocalServer("\"ok\"")) {
            // Only the proxy settings point at the local server; the target host in the URL is
            // never contacted.
            runner.withPropertyValues("proxy.enabled=true", "proxy.host=localhost", "proxy.port=" + proxy.port())
                    .run(context -> context.getBean(ConnectorSpringConfiguration.REST_VIA_PROXY_QUALIFIER, RestTemplate.class)
                            .getForObject("http://backend.test/x", String.class));

            // The proxy sees the full absolute URI in the request line, which shows the call went
            // through it.
            assertEquals(URI.create("http://backend.test/x"), proxy.requests.get(0).uri());
        }
    }
}
