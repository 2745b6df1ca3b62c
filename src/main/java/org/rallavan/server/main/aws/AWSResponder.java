package org.rallavan.server.main.aws;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.WrappedException;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.apigatewaymanagementapi.ApiGatewayManagementApiClient;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.DeleteConnectionRequest;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.GoneException;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.PostToConnectionRequest;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.PostToConnectionResponse;

public class AWSResponder implements WSResponder {
	private static final Logger logger = LoggerFactory.getLogger("AWSResponder");
	private final String host;
	private final String connectionId;
	private final String domainName;
    private final String stage;
    private String dessication;

    public AWSResponder(String server, Map<String, Object> context) {
    	host = server;
    	// Each context value is cast to String, so a missing key leaves its field null.
    	connectionId = (String) context.get("connectionId");
    	domainName = (String) context.get("domainName");
    	stage = (String) context.get("stage");
    	logger.info("host = " + host + "; connectionId = " + connectionId + " / " + domainName + " / " + stage);
    }

    // It's also got to be able to revive itself
    public AWSResponder(URI uri) {
    	String path = uri.getPath();
    	String[] parts = path.split("/");
    	// Splitting "/c1/d.example/dev" on "/" gives ["", "c1", "d.example", "dev"], four parts
    	// with an empty first. Any other shape throws.
    	if (parts.length == 4 && parts[0].length() == 0) {
    		// connectionName writes domainName as the URI host, so a revived responder has host
    		// equal to domainName rather than the server value given to the other constructor.
    		host = uri.getHost();
    		connectionId = parts[1];
    		domainName = parts[2];
    		stage = parts[3];
    		return;
    	}
    	throw new RuntimeException(path +" was not correctly formatted");
    }
    
	public void setDessication(String token) {
		logger.info("Setting dessication of " + this);
		this.dessication = token;
	}

    public String dessicated() {
    	return dessication;
    }

	@Override
	public void send(String json) {
		logger.info("Want to respond to " + connectionName() + " with " + json);
		sendMessageTo(json);
	}
	
    /**
     * Returns false only when the connection is gone. It logs any other error and returns true,
     * and send discards the result either way.
     */
    private boolean sendMessageTo(String text) {
    	URI endpoint = URI.create("https://"+domainName);
    	try (ApiGatewayManagementApiClient wsapi = ApiGatewayManagementApiClient.builder().endpointOverride(endpoint).build()) {
    		logger.info("Trying to send to endpoint " + endpoint + " for connectionId " + connectionId);
            // The text is sent as UTF-8 bytes.
            PostToConnectionRequest msg = PostToConnectionRequest.builder().connectionId(connectionId).data(SdkBytes.fromString(text, Charset.forName("UTF-8"))).build();
            PostToConnectionResponse response = wsapi.postToConnection(msg);
            logger.info("sent message to " + connectionId + " with result " + response);
            return true;
        } catch (GoneException ex) {
            logger.error("gone when sending message to " + connectionId);
            return false;
        } catch (Throwable t) {
        	logger.error("error sending message", t);
        	return true;
        }
    }

	@Override
	public URI connectionName() {
		try {
			// Port -1 leaves the port out of the URI. URISyntaxException is rethrown unchecked
			// through WrappedException.
			return new URI("wsconn", null, domainName, -1, "/"+connectionId +"/" + domainName + "/" + stage, null, null);
		} catch (URISyntaxException e) {
			throw WrappedException.wrap(e);
		}
	}

	public void close(String reason) {
		URI endpoint = URI.create("https://"+domainName);
		logger.info("Trying to close " + endpoint + " for connectionId " + connectionId);
        // No exception is caught here, so a failed delete propagates to the caller of close.
        try (ApiGatewayManagementApiClient wsapi = ApiGatewayManagementApiClient.builder().endpointOverride(endpoint).build()) {
        	DeleteConnectionRequest msg = DeleteConnectionRequest.builder().connectionId(connectionId).build();
        	wsapi.deleteConnection(msg);
        }
        
	}

}
