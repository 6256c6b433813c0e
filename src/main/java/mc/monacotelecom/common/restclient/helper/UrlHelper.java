/*
 * Fills {name} placeholders in a route from a map. It throws ConnectorRuntimeException with
 * URI_SYNTAX_ERROR when the result is unchanged or still holds braces.
 */
package mc.monacotelecom.common.restclient.helper;

import java.util.Map;

import mc.monacotelecom.common.exceptions.rest.constants.ErrorType;
import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to interpolate path parameters into URL routes
 */
public final class UrlHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(UrlHelper.class);

	private UrlHelper() {
	}


    /**
     * @param inputRoute string to interpolate. Example for /2/lol/{param1}/lol/{param2}
     * @param values values used to interpolate the parameters
     * @return interpolated
     */
    public static String interpolateUrl(String inputRoute, Map<String, String> values) {
        String result = StringSubstitutor.replace(inputRoute, values, "{", "}");

        // An unchanged string means no placeholder matched a key, so a route with no placeholders
        // at all is rejected too.
        if (result.equals(inputRoute)) {
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR, String.format("Nothing has been interpolated. inputRoute=%s values=%s", inputRoute, values));
        }

        // Leftover braces mean a placeholder had no value: "/a/{x}/b/{y}" with only x=1 becomes
        // "/a/1/b/{y}" and is rejected. A value that itself contains a brace is rejected the same
        // way.
        if (result.contains("{") || result.contains("}")) {
            throw new ConnectorRuntimeException(LOGGER, ErrorType.URI_SYNTAX_ERROR, String.format("Interpolated not complete, the output string still have interpolation symbols. (result=%s, values=%s) ", result, values));
        }

        return result;
    }
}
