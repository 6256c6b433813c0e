/*
 * Writes a Spring Data Pageable as a JSON object of size, page and a sort array, each order given
 * as "property,direction".
 */
package mc.monacotelecom.common.restclient.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import mc.monacotelecom.common.exceptions.rest.constants.ErrorType;
import mc.monacotelecom.common.exceptions.rest.runtime.ConnectorRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;

public class PageJsonSerializer extends JsonSerializer<Pageable> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageJsonSerializer.class);

    @Override
    public void serialize (Pageable value, JsonGenerator jsonGen, SerializerProvider serializers) throws IOException {
        jsonGen.writeStartObject();

          jsonGen.writeFieldName("size");
          jsonGen.writeNumber(value.getPageSize());

          jsonGen.writeFieldName("page");
          // The page number as Pageable reports it, which is zero-based, so the first page is 0.
          jsonGen.writeNumber(value.getPageNumber());

          // The sort orders form one "sort" array, in order, which gives one query value each:
          // {"size":20,"page":0,"sort":["name,asc","id,desc"]}. No order gives an empty array.
          jsonGen.writeArrayFieldStart("sort");
          value.getSort().get().forEach(sort -> {
              try {
                  // The direction enum name is lowercased, so ASC on property name gives
                  // "name,asc".
                  jsonGen.writeString(sort.getProperty()+","+sort.getDirection().name().toLowerCase());
              } catch (IOException e) {
                  // The forEach lambda cannot throw IOException, so a write failure is rethrown
                  // unchecked as INTERNAL_SERVER_ERROR and stops serialization.
                  throw new ConnectorRuntimeException(LOGGER, ErrorType.INTERNAL_SERVER_ERROR, e.getMessage());
              }
          });
          jsonGen.writeEndArray();

        jsonGen.writeEndObject();
    }
}
