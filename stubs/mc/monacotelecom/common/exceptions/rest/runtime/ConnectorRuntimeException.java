// Stand-in for the maker's exceptions library, which no registry serves: only what this library calls.
package mc.monacotelecom.common.exceptions.rest.runtime;

import mc.monacotelecom.common.exceptions.rest.constants.ErrorType;

import org.slf4j.Logger;

/**
 * A failure of a call to another service; it logs itself at error level on the logger it is given.
 */
public class ConnectorRuntimeException extends RuntimeException {

    public ConnectorRuntimeException(final Logger logger, final ErrorType errorType, final String message) {
        this(logger, errorType.getMessage(), message, null);
    }

    public ConnectorRuntimeException(final Logger logger, final String error, final String message, final Throwable cause) {
        super(message, cause);
        logger.error("{}: {}", error, message, cause);
    }
}
