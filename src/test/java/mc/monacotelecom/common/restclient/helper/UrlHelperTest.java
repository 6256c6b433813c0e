/*
 * Checks UrlHelper.interpolateUrl: each {name} is replaced by its map value, and a mismatch
 * between the placeholders and the keys throws ConnectorRuntimeException.
 */
package mc.monacotelecom.common.restclient.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;

import org.junit.jupiter.api.Test;

class UrlHelperTest {

    @Test
    void fillsEveryPlaceholderAndRejectsARouteLeftUnfilled() {
        assertEquals("/a/7/b/x", UrlHelper.interpolateUrl("/a/{id}/b/{n}", Map.of("id", "7", "n", "x")));
        // Fails even though the route has no placeholders: "id" has nothing to fill.
        assertThrows(ConnectorRuntimeException.class, () -> UrlHelper.interpolateUrl("/a/b", Map.of("id", "7")));
        // {x} has no entry in the map.
        assertThrows(ConnectorRuntimeException.class, () -> UrlHelper.interpolateUrl("/a/{id}/{x}", Map.of("id", "7")));
    }
}
