// Stand-in for the AWS Lambda Java runtime's host part: event JSON -> handler's request object -> handleRequest -> response JSON.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.amazonaws.services.lambda.runtime.serialization.factories.JacksonFactory;

// usage: LambdaHost <handler class> [event.json ...]   (no event file, or "-": the event is read from stdin)
public class LambdaHost {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) throws Exception {
		Class<?> hc = Class.forName(args[0]);
		RequestHandler handler = (RequestHandler) hc.getDeclaredConstructor().newInstance();
		PojoSerializer<Object> in = serializer(requestType(hc));
		PrintStream out = System.out;
		System.setOut(System.err); // as in Lambda, what the handler prints goes to the log, not the response
		for (int i = 1; i < Math.max(args.length, 2); i++) {
			try (InputStream is = i >= args.length || args[i].equals("-") ? System.in : new FileInputStream(args[i])) {
				Object resp = handler.handleRequest(in.fromJson(is), context(hc.getSimpleName()));
				serializer(resp.getClass()).toJson(resp, out);
				out.println();
			}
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
