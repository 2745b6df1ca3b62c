/*
 * Result bean in which status starts at 200 and either error overload sets it to 400 with a
 * message, while setGroups flattens streams into strings.
 */
package org.rallavan.cloudwatchreader.lambda;

import java.util.ArrayList;
import java.util.List;

import org.rallavan.cloudwatchreader.CWStream;

public class LogLambdaProxyResponse {
	private int status = 200;
	private String message;
	private ArrayList<String> groups;

	public int getStatusCode() {
		return status;
	}
	public String getMessage() {
		return message;
	}

	public ArrayList<String> getGroups() {
		return groups;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	public void error(Throwable ex) {
		status = 400;
		message = ex.toString();
	}
	
	public void error(String msg) {
		status = 400;
		message = msg;
	}
	public void setGroups(List<CWStream> groups) {
		// Each entry joins the group and stream names with one space, and the list is replaced on
		// every call rather than appended to.
		this.groups = new ArrayList<String>();
		for (CWStream s : groups)
			this.groups.add(s.logGroupName() + " " + s.logStreamName());
		
	}
}
