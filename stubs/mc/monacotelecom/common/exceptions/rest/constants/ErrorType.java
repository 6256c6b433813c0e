// Stand-in for the maker's exceptions library, which no registry serves: only what this library calls.
package mc.monacotelecom.common.exceptions.rest.constants;

/**
 * The kinds of error a ConnectorRuntimeException reports.
 */
public enum ErrorType {
    INTERNAL_SERVER_ERROR("Internal server error"),
    URI_SYNTAX_ERROR("URI syntax error");

    private final String message;

    ErrorType(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
