/*
 * Lambda entry point that checks since and env, turns since into a cutoff date, asks Main for log
 * streams from that date and returns them as strings in the response. Missing or non-numeric input
 * gives a 400 response instead.
 */
package org.rallavan.cloudwatchreader.lambda;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.rallavan.cloudwatchreader.CWStream;
import org.rallavan.cloudwatchreader.Main;
import org.zinutils.utils.FileUtils;

public class LogReaderHandler implements RequestHandler<LogLambdaProxyRequest, LogLambdaProxyResponse> {

	@Override
	public LogLambdaProxyResponse handleRequest(LogLambdaProxyRequest request, Context context) {
		LogLambdaProxyResponse ret = new LogLambdaProxyResponse();
		File file = new File("/mnt/storage");
		System.out.println("file " + file + " exists: " + file.exists() + " is dir: " + file.isDirectory());
		File fred = new File(file, "fred");
		// The probe write runs only when the mount is writable, so a missing volume does not stop
		// the request.
		if (file.canWrite()) {
			FileUtils.writeFile(fred, "hello, world");
			FileUtils.cat(fred);
		}
		ret.setMessage("hello, world");
		if (request.getSince() == null) {
			ret.error("there is no argument 'since'");
			return ret;
		}
		if (request.getEnv() == null) {
			ret.error("there is no argument 'env'");
			return ret;
		}
		
		// 'since' is a number of seconds before now
		Date d;
		try {
			Long l = Long.valueOf(request.getSince());
			// For example, since of 300 gives a cutoff five minutes before the current time.
			d = new Date(new Date().getTime() - (l*1000));
		} catch (NumberFormatException ex) {
			ret.error(ex);
			return ret;
		}
		String env = request.getEnv();
		
		Main m = new Main();
		List<CWStream> groups = m.getLogGroups(d, env);
		ret.setGroups(groups);
		return ret;
	}
}
