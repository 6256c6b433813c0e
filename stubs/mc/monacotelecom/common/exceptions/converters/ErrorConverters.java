// Stand-in for the maker's exceptions library, which no registry serves: only what this library calls.
package mc.monacotelecom.common.exceptions.converters;

import java.util.function.BiFunction;

import mc.monacotelecom.common.exceptions.rest.constants.ErrorType;
import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;

import org.slf4j.Logger;

/**
 * Error handlers that turn what a call threw into the exception to throw in its place.
 */
public final class ErrorConverters {

    private ErrorConverters() {
    }

    /**
     * @return a handler giving a ConnectorRuntimeException for INTERNAL_SERVER_ERROR, caused by the original exception
     */
    public static BiFunction<Logger, Exception, ConnectorRuntimeException> connectorExceptionFn() {
        return (logger, e) -> new ConnectorRuntimeException(logger, ErrorType.INTERNAL_SERVER_ERROR.getMessage(), e.getMessage(), e);
    }
}
