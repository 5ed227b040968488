/*
 * Turns a raw Volley response into an ApiResult, which carries the success model, the error model,
 * this request and the status and headers. A custom parser, when set, gets the decoded body
 * instead of the JSON path. Otherwise the body is parsed as the response type, and its success and
 * error models are read from it. Error responses go through the same method, so an error body is
 * parsed the same way.
 */
package com.draratro.sie.http.request.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;
import com.draratro.sie.http.model.ResponseModel;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.net.response.ResponseMetadata;

import java.io.UnsupportedEncodingException;

public class JsonRequest<T extends JsonModel, E extends JsonModel> extends BaseRequest<T, E> {

    /**
     * Parses the raw network response, with the parser if one is set,
     * else as json of the response type.
     * A null or unparsable response gives a result without models.
     *
     * @param response Response from the network
     * @return The parsed response
     */
    @Override
    protected ApiResult<T, E> parse(NetworkResponse response) {
        try {
            if (response == null) {
                // A missing response yields a result that holds only this request.
                return new ApiResult<T, E>(null, null, this, null);
            }

            ResponseMetadata responseMetadata = new ResponseMetadata(response.statusCode, response.headers);
            // The charset comes from the Content-Type header and defaults to UTF-8. An unknown
            // charset name throws UnsupportedEncodingException, which falls through to the empty
            // result.
            String rawResponse = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            if (mParser != null) {
                ApiResult<T, E> apiResult = mParser.parse(rawResponse);
                // The parser's result is completed with this request and its metadata. A null
                // result is returned as is, so callbacks then receive null.
                if (apiResult != null) {
                    apiResult.request = this;
                    apiResult.response = responseMetadata;
                }
                return apiResult;
            } else {

                Any json = JsonIterator.deserialize(rawResponse);

                // The whole document is bound to mType, and the raw JSON is kept on the model so
                // that getModel and getErrorModel can read fields it does not declare.
                ResponseModel responseModel = json.as(mType);
                responseModel.setJson(json);
                T model = (T) responseModel.getModel();
                E errorModel = (E) responseModel.getErrorModel(mErrorType);
                return new ApiResult<T, E>(model, errorModel, this, responseMetadata);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JsonException ex) {
            ex.printStackTrace();
        }

        // Encoding and JSON errors give a result with no models and no metadata, so callbacks
        // still run rather than the request failing.
        return new ApiResult<T, E>(null, null, this, null);
    }
}
