package mc.monacotelecom.common.restclient;

import java.util.Collections;
import java.util.List;

import org.keycloak.adapters.springboot.KeycloakSpringBootProperties;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * AuthenticationManager gets an OAuth2 token from Keycloak using the client credentials grant.
 */
public class AuthenticationManager {
    private final KeycloakSpringBootProperties keycloakSpringBootProperties;

    /**
     * Use this method if you want to get a new OAuth 2 token from the external component.
     * @return OAuth2 token
     */
    public String getTokenWithClientCredentials() {
        // With an empty list no scope is set on the request.
        return this.getTokenWithClientCredentials(Collections.emptyList());
    }

    /**
     * Use this method if you want to get a new OAuth 2 token from the external component with a list of scopes.
     * @return OAuth2 token with a list of scopes
     */
    public String getTokenWithClientCredentials(final List<String> scopes) {
        // A new OAuth2RestTemplate is built on every call, so no token is cached. Each call
        // requests a fresh token from the token endpoint.
        final ClientCredentialsResourceDetails resourceDetails = new ClientCredentialsResourceDetails();
        resourceDetails.setClientId(keycloakSpringBootProperties.getResource());
        // The client secret is read from the Keycloak credentials map under the key "secret".
        resourceDetails.setClientSecret(String.valueOf(keycloakSpringBootProperties.getCredentials().get("secret")));
        // Yields "<auth-server-url>/realms/<realm>/protocol/openid-connect/token" from the
        // Keycloak properties.
        resourceDetails.setAccessTokenUri(
                keycloakSpringBootProperties.getAuthServerUrl() + "/realms/"
                        + keycloakSpringBootProperties.getRealm() + "/protocol/openid-connect/token"
        );
        resourceDetails.setGrantType("client_credentials");
        // A null or empty list leaves the scope unset, the same as the no-argument overload.
        if(scopes != null && !scopes.isEmpty()) {
            resourceDetails.setScope(scopes);
        }
        final OAuth2RestTemplate oAuth2RestTemplate = new OAuth2RestTemplate(resourceDetails);

        final OAuth2AccessToken accessToken = oAuth2RestTemplate.getAccessToken();
        return accessToken.getValue();
    }

    public AuthenticationManager(KeycloakSpringBootProperties keycloakSpringBootProperties) {
        this.keycloakSpringBootProperties = keycloakSpringBootProperties;
    }

}
