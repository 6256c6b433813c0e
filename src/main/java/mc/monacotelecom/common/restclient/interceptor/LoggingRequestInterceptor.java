/*
 * Wraps each outgoing client HTTP call. It logs the method and URI, adds a requestor-id header
 * holding the configured artifact id, and runs the rest of the chain. It then logs the response
 * status and returns the response unchanged.
 */
package mc.monacotelecom.common.restclient.interceptor;

import java.io.IOException;

import net.logstash.logback.marker.Markers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingRequestInterceptor.class);

    /**
     * Falls back to the default name when the maven.project.artifactId property is not set.
     */
    @Value("${maven.project.artifactId:dummy-backend-webservice}")
    private String projectArtifactId;

	public static final String HEADER_NAME_REQUESTOR_ID = "requestor-id";
	private static final String HTTP = "http";
	public static final String HTTP_STATUS_CODE = HTTP + ".status_code";

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		logRequest(request);
		// add appends, so any requestor-id value already on the request stays next to this one.
		request.getHeaders().add(HEADER_NAME_REQUESTOR_ID, projectArtifactId);

		// Hands the call to the next interceptor or the real request. If this throws IOException,
		// nothing about the response is logged.
		ClientHttpResponse response = execution.execute(request, body);
		logResponse(response);
		return response;
	}

	private void logRequest(HttpRequest request) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Request from {} : {} {}\n", projectArtifactId, request.getMethod(), request.getURI());
		}
	}

	private void logResponse(ClientHttpResponse response) throws IOException {
		if (LOGGER.isInfoEnabled()) {
			// The status code is also attached as a structured http.status_code field for
			// Logstash-encoded output, and the body is never read.
			LOGGER.info(Markers.append(HTTP_STATUS_CODE, response.getStatusCode()), "Response: StatusCode={}, StatusText={}", response.getStatusCode(), response.getStatusText());
		}
	}
}
