/*
 * Copies the four string fields of a VoipGetTokenResponse out of the unmarshaller context into the
 * response object that was passed in, and returns that same object.
 */
package com.aliyuncs.dyvmsapi.transform.v20170525;

import com.aliyuncs.dyvmsapi.model.v20170525.VoipGetTokenResponse;
import com.aliyuncs.transform.UnmarshallerContext;

public class VoipGetTokenResponseUnmarshaller {

public static VoipGetTokenResponse unmarshall(VoipGetTokenResponse voipGetTokenResponse, UnmarshallerContext context) {
		
		// Each key is the response name followed by the field name; the setter gets whatever
		// stringValue returns for that path.
		voipGetTokenResponse.setRequestId(context.stringValue("VoipGetTokenResponse.RequestId"));
		voipGetTokenResponse.setModule(context.stringValue("VoipGetTokenResponse.Module"));
		voipGetTokenResponse.setCode(context.stringValue("VoipGetTokenResponse.Code"));
		voipGetTokenResponse.setMessage(context.stringValue("VoipGetTokenResponse.Message"));
	 
	 return voipGetTokenResponse;
	}
}
