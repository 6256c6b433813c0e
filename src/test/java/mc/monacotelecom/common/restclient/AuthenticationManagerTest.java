/*
 * Runs AuthenticationManager against a LocalServer set as the Keycloak auth server URL; that
 * server answers every call with the same token JSON. After the two token calls, the test reads
 * the requests the server recorded to check the endpoint path, the client authentication and the
 * form bodies.
 */
package mc.monacotelecom.common.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.adapters.springboot.KeycloakSpringBootProperties;

class AuthenticationManagerTest {

    @Test
    void getsAClientCredentialsTokenFromTheRealmsTokenEndpoint() throws Exception {
        try (LocalServer keycloak = new LocalServer("{\"access_token\":\"tok\",\"token_type\":\"bearer\",\"expires_in\":300}")) {
            final KeycloakSpringBootProperties properties = new KeycloakSpringBootProperties();
            properties.setAuthServerUrl(keycloak.url());
            properties.setRealm("demo");
            properties.setResource("app");
            // The "secret" credential and the resource name together make the Basic credentials
            // checked below.
            properties.setCredentials(Map.of("secret", "s3cret"));
            final AuthenticationManager authenticationManager = new AuthenticationManager(properties);

            assertEquals("tok", authenticationManager.getTokenWithClientCredentials());
            // The scopes are sent as one space-separated value, which form encoding writes as
            // read+write.
            assertEquals("tok", authenticationManager.getTokenWithClientCredentials(List.of("read", "write")));

            final LocalServer.Request plain = keycloak.requests.get(0);
            // The realm "demo" is placed in the token path under /realms/.
            assertEquals("/realms/demo/protocol/openid-connect/token", plain.uri().getPath());
            // The expected header is built here: Base64 of resource:secret, that is "app:s3cret".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("app:s3cret".getBytes()),
                    plain.headers().getFirst("Authorization"));
            assertEquals("grant_type=client_credentials", plain.body());
            assertEquals("grant_type=client_credentials&scope=read+write", keycloak.requests.get(1).body());
        }
    }
}
