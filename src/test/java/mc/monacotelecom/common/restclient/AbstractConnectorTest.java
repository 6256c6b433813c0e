/*
 * Checks AbstractConnector through an anonymous subclass over a plain RestTemplate, with null as
 * the AuthenticationManager. The URL tests compare exact strings, so they pin down the slash
 * handling, parameter order and value formatting the connector produces. The exchange test binds
 * MockRestServiceServer to the same RestTemplate, so the connector's calls reach the mock instead
 * of the network, and the mock's expectations are consumed in the order they are declared.
 */
package mc.monacotelecom.common.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.net.URI;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class AbstractConnectorTest {

    /**
     * Parameter object for the flattening tests; the expected URLs show that a list becomes a
     * repeated key, a date becomes ISO text, and a null field or a map adds nothing.
     */
    record Filter(List<String> tag, LocalDate from, String name, Map<String, String> nested) {
    }

    /**
     * Shared with every connector built here, so the mock server bound to it in the exchange test
     * answers the connector's requests.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final AbstractConnector connector = connector("http://h:1/api");

    private AbstractConnector connector(final String baseUrl) {
        // The null third argument leaves the connector without an AuthenticationManager; none of
        // these tests asks for a token.
        return new AbstractConnector(baseUrl, restTemplate, null) {
        };
    }

    @Test
    void absoluteUrlJoinsPathsWithOneSlashAndRejectsABadBaseUrl() {
        // The trailing slash of "v1/" and the leading slash of "/users" collapse into one, and no
        // trailing slash is added; the space in the second base URL makes it unparsable, which
        // comes back as ConnectorRuntimeException.
        assertEquals("http://h:1/api/v1/users", connector.getAbsoluteUrl("v1/", "/users"));
        assertThrows(ConnectorRuntimeException.class, () -> connector("http://h:1/a b").getAbsoluteUrl("x"));
    }

    @Test
    void uriAddsEachPathAsASegmentWithATrailingSlash() {
        // Unlike getAbsoluteUrl, getUri ends with a slash: "/v1/" and "users" become the segments
        // v1 and users, and then a final /.
        assertEquals(URI.create("http://h:1/api/v1/users/"), connector.getUri("/v1/", "users"));
    }

    @Test
    void mapParametersRepeatAKeyForEachValueAndRejectANullMap() {
        // Insertion order fixes the order of the query string compared below.
        final Map<String, List<String>> parameters = new LinkedHashMap<>();
        parameters.put("id", List.of("1", "2"));
        // A key with an empty list adds nothing to the query, not even "none=".
        parameters.put("none", List.of());
        assertEquals("http://h:1/api/x/?id=1&id=2", connector.getUriWithParameters(new String[]{"x"}, parameters).toString());
        assertEquals("http://h:1/api/x/?id=1&id=2", connector.getUriWithListParameters(new String[]{"x"},
                new LinkedMultiValueMap<>(Map.of("id", List.of("1", "2")))).toString());
        // The cast selects the Map overload, whose null argument is reported as
        // ConnectorRuntimeException.
        assertThrows(ConnectorRuntimeException.class,
                () -> connector.getUriWithParameters(new String[]{"x"}, (Map<String, List<String>>) null));
    }

    @Test
    void parameterObjectIsFlattenedLeavingOutNullsAndNestedObjects() {
        // Traced: tag gives tag=a&tag=b, the date gives from=2024-01-31, the null name is left out
        // and the nested map adds nothing.
        final Filter filter = new Filter(List.of("a", "b"), LocalDate.of(2024, 1, 31), null, Map.of("k", "v"));
        assertEquals("http://h:1/api/x/?tag=a&tag=b&from=2024-01-31",
                connector.getUriWithParameters(new String[]{"x"}, filter).toString());
    }

    @Test
    void pageableAddsSizePageAndEverySortOrder() {
        final Filter filter = new Filter(null, null, "bob", null);
        // Page 2 of size 20 adds size=20&page=2 after the object's fields, then one
        // sort=property,direction pair for each order, in the order given.
        assertEquals("http://h:1/api/orders/?name=bob&size=20&page=2&sort=name,asc&sort=id,desc",
                connector.getUriWithParameters(new String[]{"orders"}, filter,
                        PageRequest.of(2, 20, Sort.by(Sort.Order.asc("name"), Sort.Order.desc("id")))).toString());
        // An unsorted PageRequest adds no sort parameter at all.
        assertEquals("http://h:1/api/orders/?name=bob&size=5&page=0",
                connector.getUriWithParameters(new String[]{"orders"}, filter, PageRequest.of(0, 5)).toString());
    }

    @Test
    void exchangeReturnsTheBodyAndConvertsFailures() {
        // One expectation for each of the four exchange calls below, matched in order.
        final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        final URI uri = connector.getUri("a");
        server.expect(requestTo(uri)).andRespond(withSuccess("{\"id\":\"7\"}", MediaType.APPLICATION_JSON));
        server.expect(requestTo(uri)).andRespond(withSuccess("[\"x\"]", MediaType.APPLICATION_JSON));
        server.expect(requestTo(uri)).andRespond(withStatus(HttpStatus.NOT_FOUND));
        server.expect(requestTo(uri)).andRespond(withStatus(HttpStatus.NOT_FOUND));

        // With a raw Class, the JSON object body is read into a Map.
        assertEquals(Map.of("id", "7"), connector.exchange(uri, HttpMethod.GET, HttpEntity.EMPTY, Map.class));
        // The ParameterizedTypeReference overload keeps the generic type, so the JSON array comes
        // back as a List of strings.
        assertEquals(List.of("x"), connector.exchange(uri, HttpMethod.GET, HttpEntity.EMPTY,
                new ParameterizedTypeReference<List<String>>() {
                }));
        // The 404 is wrapped, and the NotFound that RestTemplate threw is kept as the cause.
        final ConnectorRuntimeException failure = assertThrows(ConnectorRuntimeException.class,
                () -> connector.exchange(uri, HttpMethod.GET, HttpEntity.EMPTY, String.class));
        assertInstanceOf(HttpClientErrorException.NotFound.class, failure.getCause());
        final IllegalStateException own = new IllegalStateException();
        // With its own converter, the connector throws whatever that function returns in place of
        // the default ConnectorRuntimeException.
        assertSame(own, assertThrows(IllegalStateException.class,
                () -> connector.exchange(uri, HttpMethod.GET, HttpEntity.EMPTY, String.class, (logger, e) -> own)));
        // Fails if any of the four expected requests was not made.
        server.verify();
    }
}
