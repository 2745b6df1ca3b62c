// Stand-in for the AWS Lambda Java runtime's host part: event JSON -> handler's request object -> handleRequest -> response JSON.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.amazonaws.services.lambda.runtime.serialization.factories.JacksonFactory;

// usage: LambdaHost <handler class> [event.json ...]   (no event file, or "-": the event is read from stdin); an event's {{k}} is k of an earlier JSON response body
public class LambdaHost {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) throws Exception {
		Class<?> hc = Class.forName(args[0]);
		RequestHandler handler = (RequestHandler) hc.getDeclaredConstructor().newInstance();
		PojoSerializer<Object> in = serializer(requestType(hc));
		PrintStream out = System.out;
		System.setOut(System.err); // as in Lambda, what the handler prints goes to the log, not the response
		Map<String, String> vars = new HashMap<>();
		for (int i = 1; i < Math.max(args.length, 2); i++) {
			try (InputStream is = i >= args.length || args[i].equals("-") ? System.in : new FileInputStream(args[i])) {
				String event = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				for (Map.Entry<String, String> v : vars.entrySet())
					event = event.replace("{{" + v.getKey() + "}}", v.getValue());
				Object resp = handler.handleRequest(in.fromJson(new ByteArrayInputStream(event.getBytes(StandardCharsets.UTF_8))), context(hc.getSimpleName()));
				ByteArrayOutputStream json = new ByteArrayOutputStream();
				serializer(resp.getClass()).toJson(resp, json);
				out.println(json);
				remember(json.toString(), vars);
			}
		}
	}

	// an event may say {{k}} for the field k of the JSON body of an earlier response (e.g. a login's token)
	static void remember(String resp, Map<String, String> vars) {
		try {
			JSONObject body = new JSONObject(new JSONObject(resp).getString("body"));
			for (Iterator<?> it = body.keys(); it.hasNext();) {
				String k = (String) it.next();
				vars.put(k, body.getString(k));
			}
		} catch (Exception ex) {
			// not a JSON object body
		}
	}

	// the I of the RequestHandler<I, O> the class implements
	static Class<?> requestType(Class<?> c) {
		for (; c != null; c = c.getSuperclass())
			for (Type t : c.getGenericInterfaces())
				if (t instanceof ParameterizedType pt && pt.getRawType() == RequestHandler.class)
					return (Class<?>) pt.getActualTypeArguments()[0];
		throw new IllegalArgumentException("not a RequestHandler");
	}

	@SuppressWarnings("unchecked")
	static PojoSerializer<Object> serializer(Class<?> c) {
		if (LambdaEventSerializers.isLambdaSupportedEvent(c.getName()))
			return LambdaEventSerializers.serializerFor((Class<Object>) c, c.getClassLoader());
		return JacksonFactory.getInstance().getSerializer((Class<Object>) c);
	}

	static Context context(String fn) {
		String id = UUID.randomUUID().toString();
		return new Context() {
			public String getAwsRequestId() { return id; }
			public String getLogGroupName() { return "/aws/lambda/" + fn; }
			public String getLogStreamName() { return "local/[$LATEST]" + id; }
			public String getFunctionName() { return fn; }
			public String getFunctionVersion() { return "$LATEST"; }
			public String getInvokedFunctionArn() { return "arn:aws:lambda:local:000000000000:function:" + fn; }
			public CognitoIdentity getIdentity() { return null; }
			public ClientContext getClientContext() { return null; }
			public int getRemainingTimeInMillis() { return 900000; }
			public int getMemoryLimitInMB() { return 512; }
			public LambdaLogger getLogger() {
				return new LambdaLogger() {
					public void log(String msg) { System.err.println(msg); }
					public void log(byte[] msg) { log(new String(msg, StandardCharsets.UTF_8)); }
				};
			}
		};
	}
}
