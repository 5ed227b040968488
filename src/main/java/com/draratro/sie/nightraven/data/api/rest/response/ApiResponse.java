/*
 * Models responses whose JSON has a header node and a body node. The body field is the typed
 * model, and errors are read from the header. The header is parsed lazily from the stored JSON on
 * first use and then cached, while setJson attaches the raw body node to a body that mapping has
 * already created.
 */
package com.draratro.sie.nightraven.data.api.rest.response;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;
import com.draratro.sie.http.model.ResponseModel;
import com.draratro.sie.nightraven.data.model.Header;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ApiResponse<T extends JsonModel, E extends JsonModel> extends ResponseModel<T, E> {
	private T body;
	@JsonIgnore
	private Header<E> header;
	
	public Header<E> getHeader() {
		// A missing or invalid header node leaves header null, so each later call tries parsing
		// again.
		if(header == null) {
			try {
				Any headerNode = mJson.get("header").mustBeValid();
				header = headerNode.as(Header.class);
				header.setJson(headerNode);
			} catch(JsonException ignored) {
			}
		}
		return header;
	}
	
	@Override
	@JsonIgnore
	public T getModel() {
		return body;
	}
	
	@Override
	@JsonIgnore
	public E getErrorModel(Class<E> errorClazz) {
		Header<E> header = getHeader();
		// With no header there is nothing to read an error from.
		if(header == null) return null;
		return header.getError(errorClazz);
	}
	
	@Override
	@JsonIgnore
	public void setJson(Any json) {
		super.setJson(json);
		// Only a body that mapping has already filled gets its node, so setJson has to run after
		// the mapping step; a missing body node is ignored.
		if(body != null) {
			try {
				Any bodyNode = json.get("body").mustBeValid();
				body.setJson(bodyNode);
			} catch(JsonException ignored) {
			}
		}
	}
	
}
