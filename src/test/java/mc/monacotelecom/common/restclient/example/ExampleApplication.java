/*
 * Wires the connector library into a Spring Boot application without a web server. The Keycloak
 * properties feed an AuthenticationManager. That manager, the proxy RestTemplate from
 * ConnectorSpringConfiguration and backend.url build a BackendConnector. A CommandLineRunner calls
 * it once the context is ready.
 */
package mc.monacotelecom.common.restclient.example;

import java.util.Map;

import mc.monacotelecom.common.restclient.AbstractConnector;
import mc.monacotelecom.common.restclient.AuthenticationManager;
import mc.monacotelecom.common.restclient.ConnectorSpringConfiguration;

import org.keycloak.adapters.springboot.KeycloakSpringBootProperties;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * An example back end: it gets a token from Keycloak, calls backend.url once with it and prints the body.
 */
@Configuration
@Import(ConnectorSpringConfiguration.class)
@EnableConfigurationProperties(KeycloakSpringBootProperties.class)
public class ExampleApplication {

    public static void main(final String[] args) {
        // With WebApplicationType.NONE no embedded server starts, so the runner's one call is all
        // the application does.
        new SpringApplicationBuilder(ExampleApplication.class).web(WebApplicationType.NONE).run(args);
    }

    @Bean
    public AuthenticationManager authenticationManager(final KeycloakSpringBootProperties keycloakSpringBootProperties) {
        return new AuthenticationManager(keycloakSpringBootProperties);
    }

    @Bean
    public BackendConnector backendConnector(@Value("${backend.url}") final String baseUrl,
                                             @Qualifier(ConnectorSpringConfiguration.REST_VIA_PROXY_QUALIFIER) final RestTemplate restTemplate,
                                             final AuthenticationManager authenticationManager) {
        return new BackendConnector(baseUrl, restTemplate, authenticationManager);
    }

    @Bean
    public CommandLineRunner callBackend(final BackendConnector backendConnector) {
        // Runs after the context has refreshed, once all the beans above exist.
        return args -> System.out.println(backendConnector.get());
    }

    /**
     * Adds no state of its own; it uses the base URL, RestTemplate and authenticationManager held
     * by AbstractConnector.
     */
    static class BackendConnector extends AbstractConnector {

        BackendConnector(final String baseUrl, final RestTemplate restTemplate, final AuthenticationManager authenticationManager) {
            super(baseUrl, restTemplate, authenticationManager);
        }

        String get() {
            final HttpHeaders headers = new HttpHeaders();
            // A new client-credentials token is requested on every call and sent as a Bearer
            // header.
            headers.setBearerAuth(authenticationManager.getTokenWithClientCredentials());
            // No path segments are added; the PageRequest adds size=10&page=0 after the map's
            // parameters, and no sort pair because it is unsorted.
            return exchange(getUriWithParameters(new String[0], Map.of("lang", "en"), PageRequest.of(0, 10)),
                    HttpMethod.GET, new HttpEntity<>(headers), String.class);
        }
    }
}
