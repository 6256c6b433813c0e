/*
 * Turns a JSON object into a Spring MultiValueMap of strings for Jackson, keeping field order
 * through LinkedMultiValueMap. The whole value is read as a tree, and each field then adds zero or
 * more string values under its name.
 */
package mc.monacotelecom.common.restclient.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class MultiValueMapDeserializer extends StdDeserializer<MultiValueMap<String, String>> {

	public MultiValueMapDeserializer() {
		super((Class<?>) null);
	}

	@Override
	public MultiValueMap<String, String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		MultiValueMap<String, String> result = new LinkedMultiValueMap<>();
	    JsonNode node = p.getCodec().readTree(p);

		Iterator<Map.Entry<String, JsonNode>> fieldsIt = node.fields();
		while (fieldsIt.hasNext()) {
			Map.Entry<String, JsonNode> field = fieldsIt.next();
			// Null fields add nothing, so the key is left out rather than mapped to an empty list.
			if (field.getValue().isNull()) {
				continue;
			}

			// An array adds each scalar element in order and skips nested arrays or objects, a
			// scalar adds one value, and an object field adds nothing. Example:
			// {"a":["1",2],"b":true,"c":{}} gives a=[1,2] and b=[true], with c absent.
			if (field.getValue().isArray()) {
				for (JsonNode item : field.getValue()) {
					if (item.isValueNode()) {
						result.add(field.getKey(), item.asText());
					}
				}
			} else if (field.getValue().isValueNode()) {
				result.add(field.getKey(), field.getValue().asText());
			}
		}

		return result;
	}


}
