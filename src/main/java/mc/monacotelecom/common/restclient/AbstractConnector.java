package mc.monacotelecom.common.restclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import mc.monacotelecom.common.exceptions.converters.ErrorConverters;
import mc.monacotelecom.common.exceptions.rest.constants.ErrorType;
import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;
import mc.monacotelecom.common.restclient.deserializer.MultiValueMapDeserializer;
import mc.monacotelecom.common.restclient.serializer.PageJsonSerializer;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * an abstract class which contains common REST logic
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConnector.class);

    private static final String UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_LOG = "AbstractConnector: Unable to build URL";
    private static final String UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_EXCEPTION = "Unable to generate URI in AbstractConnector.";

    /**
     * The RestTemplate used for connecting to the backend.
     */
    protected final RestTemplate restTemplate;
    protected final AuthenticationManager authenticationManager;
    /**
     * The base URL for this connector.
     */
    private final String baseUrl;

    /**
     * Creates a new AbstractConnector.
     *
     * @param baseUrl               the backendUrl used for connecting to the backend
     * @param restTemplate          the restTemplate used for connection
     * @param authenticationManager the AuthenticationManager used for authenticating the requests
     */
    protected AbstractConnector(final String baseUrl,
                                final RestTemplate restTemplate,
                                final AuthenticationManager authenticationManager) {
        this.baseUrl = baseUrl;
        this.restTemplate = restTemplate;
        this.authenticationManager = authenticationManager;
    }

    /**
     * Creates an absolute URL.
     *
     * @param paths the paths that this URL consists of
     * @return the URL as String
     */
    @SuppressWarnings("WeakerAccess")
    protected String getAbsoluteUrl(final String... paths) {
        try {
            return getBuilder(paths).toString();
        } catch (URISyntaxException | NullPointerException e) {
            LOGGER.error(UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_LOG, e);
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR, UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_EXCEPTION);
        }
    }

    /**
     * Gets a URIBuilder using the supplied paths and the base URL.
     *
     * @param paths the paths that the URL consists of
     * @return the URIBuilder with the supplied paths
     * @throws URISyntaxException if an error occurs during transformation
     */
    private URIBuilder getBuilder(final String... paths) throws URISyntaxException {
        // Each path is appended with a "/" and then runs of slashes are collapsed, so callers may
        // pass paths with or without slashes at either end. For example, base path "/api" with
        // "v1/" and "/users" gives "/api/v1/" and then "/api/v1/users".
        final URIBuilder uriBuilder = new URIBuilder(baseUrl);

        for (final String path : paths) {
            String p = "";
            // getPath() is null when the base URL has no path, so it is treated as empty.
            if (uriBuilder.getPath() != null) {
                p = uriBuilder.getPath();
            }
            uriBuilder.setPath((p+ "/" + path).replaceAll("//+", "/"));
        }

        return uriBuilder;
    }

    /**
     * Creates an URI from the supplied paths.
     *
     * @param paths the paths which will be used to build the URI
     * @return the URI
     */
    protected URI getUri(final String... paths) {
        return getComponentsBuilder(paths).build().toUri();
    }

    /**
     * Creates an UriComponentsBuilder from the paths given to the method.
     *
     * @param paths the paths which will be used to construct the UriComponentsBuilder
     * @return the UriComponentsBuilder
     */
    protected UriComponentsBuilder getComponentsBuilder(final String... paths) {
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(this.baseUrl);

        try {
            // Leading and trailing slashes are stripped so each path becomes a single segment
            // appended after the base URL's own path, in the order given.
            Arrays.stream(paths)
                    .map(path -> StringUtils.trimTrailingCharacter(StringUtils.trimLeadingCharacter(path, '/'), '/'))
                    .forEachOrdered(uriComponentsBuilder::pathSegment);
            // Every URI built here ends with a trailing slash before any query. For example, base
            // "/api" with "/v1/" and "users" gives "/api/v1/users/".
            uriComponentsBuilder.path("/");
            return uriComponentsBuilder;
        } catch (NullPointerException e) {
            LOGGER.error(UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_LOG, e);
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR.getMessage(), UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_EXCEPTION, e);
        }
    }


    /**
     * Gets an URI with GET-parameters.
     *
     * @param paths      paths which will be used to build the URI after the baseUrl
     * @param parameters the parameters for the URIs query strings
     * @return the URI with query parameters from request
     */
    protected URI getUriWithParameters(final String[] paths, final Map<String, List<String>> parameters) {
        try {
            final UriComponentsBuilder uriComponentsBuilder = getComponentsBuilder(paths);

            // A key with several values becomes a repeated query parameter, for example
            // "id=1&id=2". A key with an empty list adds nothing. A null map is reported as
            // URI_SYNTAX_ERROR.
            parameters.forEach((key, valueList) -> valueList.forEach(value -> uriComponentsBuilder.queryParam(key, value)));
            return uriComponentsBuilder.build().toUri();
        } catch (NullPointerException e) {
            LOGGER.error(UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_LOG, e);
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR.getMessage(), UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_EXCEPTION, e);
        }
    }

    /**
     * Gets an URI with GET-parameters written into an object.
     *
     * @param paths           paths which will be used to build the URI after the baseUrl
     * @param parameterObject the parameterObject to build the URI upon
     * @return the URI with query parameters from request
     */
    protected URI getUriWithParameters(final String[] paths, final Object parameterObject) {
        // The parameter object is flattened into a MultiValueMap through Jackson. The mapper is
        // configured the same way as in the pageable overload so both give the same query format.
        final SimpleModule multiValueDeserializerModule = new SimpleModule();
        multiValueDeserializerModule.addDeserializer(MultiValueMap.class, new MultiValueMapDeserializer());

        // A fresh mapper is built on every call.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(multiValueDeserializerModule);
        // Java time values become ISO strings rather than numeric timestamps, so they can be read
        // back as query values.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Lets a scalar field become a one-element value list in the map.
        objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Null fields are left out, so they produce no query parameter at all.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        final TypeReference<MultiValueMap<String, String>> multiValueMapType = new TypeReference<MultiValueMap<String, String>>() {
        };
        final MultiValueMap<String, String> params = objectMapper.convertValue(parameterObject, multiValueMapType);

        return getUriWithParameters(paths, params);
    }

    /**
     * Gets an URI with GET-parameters written into an object.
     *
     * @param paths           paths which will be used to build the URI after the baseUrl
     * @param parameterObject the parameterObject to build the URI upon
     * @param pageable        pagination for getting partial objects
     * @return the URI with query parameters from request
     */
    protected URI getUriWithParameters(final String[] paths, final Object parameterObject, final Pageable pageable) {
        final SimpleModule multiValueDeserializerModule = new SimpleModule();
        multiValueDeserializerModule.addDeserializer(MultiValueMap.class, new MultiValueMapDeserializer());
        final SimpleModule pageSerializerModule = new SimpleModule();
        pageSerializerModule.addSerializer(Pageable.class, new PageJsonSerializer());

        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(multiValueDeserializerModule);
        objectMapper.registerModule(pageSerializerModule);
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        final TypeReference<MultiValueMap<String, String>> multiValueMapType = new TypeReference<MultiValueMap<String, String>>() {
        };
        final MultiValueMap<String, String> params = objectMapper.convertValue(parameterObject, multiValueMapType);
        // Map.putAll replaces whole entries, so a pageable key also present in the parameter
        // object overwrites that object's values.
        params.putAll(objectMapper.convertValue(pageable, multiValueMapType));

        // The merged map is passed to the list variant, which adds each key with all its values.
        return getUriWithListParameters(paths, params);
    }

    /**
     * Gets an URI with GET-parameters.
     *
     * @param paths      paths which will be used to build the URI after the baseUrl
     * @param parameters the parameters for the URIs query strings
     * @return the URI with query parameters from request
     */
    protected URI getUriWithListParameters(final String[] paths, final MultiValueMap<String, String> parameters) {
        try {
            // Adds every key and value of the map as query parameters. A null map is reported as
            // URI_SYNTAX_ERROR.
            return getComponentsBuilder(paths).queryParams(parameters).build().toUri();
        } catch (NullPointerException e) {
            LOGGER.error(UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_LOG, e);
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR.getMessage(), UNABLE_TO_BUILD_URL_ERROR_MESSAGE_FOR_EXCEPTION, e);
        }
    }

    /**
     * Calls the supplied restTemplate and returns its response.
     *
     * @param uri           the URI used for the call
     * @param method        the HTTP method used for the request
     * @param httpEntity    the HTTP entity containing the body
     * @param responseClass a Class object for the response object, e.g. Account.class
     * @param <T>           the type of the responseObject
     * @return the response of the Connector
     */
    protected <T> T exchange(final URI uri,
                             final HttpMethod method,
                             final HttpEntity<?> httpEntity,
                             final Class<T> responseClass) {
        // Uses the connector's default error conversion when the caller gives no handler.
        return exchange(uri, method, httpEntity, responseClass, ErrorConverters.connectorExceptionFn());
    }

    /**
     * Calls the supplied restTemplate and returns its response.
     *
     * @param uri           the URI used for the call
     * @param method        the HTTP method used for the request
     * @param httpEntity    the HTTP entity containing the body
     * @param responseClass a Class object for the response object, e.g. Account.class
     * @param errorHandler  the errorHandler
     * @param <T>           the type of the responseObject
     * @return the response of the Connector
     */
    protected <T> T exchange(final URI uri,
                             final HttpMethod method,
                             final HttpEntity<?> httpEntity,
                             final Class<T> responseClass,
                             final BiFunction<Logger, Exception, ? extends RuntimeException> errorHandler) {
        // The call is wrapped in a Supplier so that manageCall can catch whatever the exchange
        // throws and pass it to the handler.
        return manageCall(() -> restTemplate.exchange(uri, method, httpEntity, responseClass), errorHandler);
    }

    /**
     * Calls the supplied restTemplate and returns its response.
     *
     * @param uri             the URI used for the call
     * @param method          the HTTP method used for the request
     * @param httpEntity      the HTTP entity containing the body
     * @param responseTypeRef a ParameterizedTypeReference for the response object
     * @param <T>             the type of the responseObject
     * @return the response of the Connector
     */
    protected <T> T exchange(final URI uri,
                             final HttpMethod method,
                             final HttpEntity<?> httpEntity,
                             final ParameterizedTypeReference<T> responseTypeRef) {
        return exchange(uri, method, httpEntity, responseTypeRef, ErrorConverters.connectorExceptionFn());
    }

    /**
     * Calls the supplied restTemplate and returns its response.
     *
     * @param uri             the URI used for the call
     * @param method          the HTTP method used for the request
     * @param httpEntity      the HTTP entity containing the body
     * @param responseTypeRef a ParameterizedTypeReference for the response object
     * @param errorHandler    the errorHandler
     * @param <T>             the type of the responseObject
     * @return the response of the Connector
     */
    protected <T> T exchange(final URI uri,
                             final HttpMethod method,
                             final HttpEntity<?> httpEntity,
                             final ParameterizedTypeReference<T> responseTypeRef,
                             final BiFunction<Logger, Exception, ? extends RuntimeException> errorHandler) {
        return manageCall(() -> restTemplate.exchange(uri, method, httpEntity, responseTypeRef), errorHandler);
    }

    /**
     * A method to call a restTemplate.
     *
     * @param call         the restTemplate call
     * @param errorHandler the errorHandler
     * @param <T>          the type of the body
     * @return the body of the response
     */
    private <T> T manageCall(final Supplier<ResponseEntity<T>> call, final BiFunction<Logger, Exception, ? extends RuntimeException> errorHandler) {
        try {
            // Any exception from the call, checked or runtime, goes to the handler, and the
            // exception it returns is thrown in its place.
            final ResponseEntity<T> response = call.get();
            // Only the body is returned; status and headers are dropped. The body may be null when
            // the response has none.
            return response.getBody();
        } catch (Exception e) {
            throw errorHandler.apply(LOGGER, e);
        }
    }


}
