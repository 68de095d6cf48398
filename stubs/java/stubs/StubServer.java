// Stand-in for the online services the app names: one HTTPS server on 127.0.0.1:443 that answers
// for every host in stubs/hosts, dispatching on the Host header to the routes registered below.
// Its certificate is the build-time keystore target/stubs.jks (see pom.xml), which the test JVM trusts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

public final class StubServer {
	/** Routes by host name; each service's stand-in registers its own in start(). */
	static final Map<String,HttpHandler> HOSTS=new ConcurrentHashMap<>();

	private StubServer(){}

	/**
	 * Starts the server once per JVM; later calls return at once. Each Robolectric sandbox loads
	 * this class anew, so the JVM-wide system properties, not a static field, tell whether it runs.
	 */
	public static void start(){
		synchronized(System.getProperties()){
		if(System.getProperties().containsKey("stubs.server"))return;
		try{
			String password=System.getProperty("javax.net.ssl.trustStorePassword","stubs-pass");
			KeyStore keys=KeyStore.getInstance("PKCS12");
			try(InputStream in=new FileInputStream(System.getProperty("javax.net.ssl.trustStore","target/stubs.jks"))){keys.load(in,password.toCharArray());}
			KeyManagerFactory factory=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());factory.init(keys,password.toCharArray());
			SSLContext context=SSLContext.getInstance("TLS");context.init(factory.getKeyManagers(),null,null);
			HttpsServer created=HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address","127.0.0.1"),443),64);
			created.setHttpsConfigurator(new HttpsConfigurator(context));
			created.createContext("/",StubServer::dispatch);
			TileStubs.register();AccountStubs.register();LandCoverStubs.register();WeatherStubs.register();EarthquakeStubs.register();CopernicusStubs.register();ElevationStubs.register();
			created.setExecutor(Executors.newFixedThreadPool(4,run->{Thread thread=new Thread(run,"stub-server");thread.setDaemon(true);return thread;}));
			created.start();System.getProperties().put("stubs.server",created);
		}catch(Exception failed){throw new IllegalStateException("Could not start the stub server",failed);}
		}
	}

	private static void dispatch(HttpExchange exchange)throws IOException{
		try{
			String host=exchange.getRequestHeaders().getFirst("Host");host=host==null?"":host.replaceFirst(":\\d+$","");
			HttpHandler handler=HOSTS.get(host);
			if(handler==null)send(exchange,404,"text/plain","No stand-in for "+host);else handler.handle(exchange);
		}catch(RuntimeException failed){send(exchange,500,"text/plain",String.valueOf(failed));}
		finally{exchange.close();}
	}

	/** Writes a whole answer. */
	static void send(HttpExchange exchange,int status,String type,byte[] body)throws IOException{
		exchange.getResponseHeaders().set("Content-Type",type);exchange.sendResponseHeaders(status,body.length==0?-1:body.length);
		if(body.length>0)try(OutputStream out=exchange.getResponseBody()){out.write(body);}
	}
	static void send(HttpExchange exchange,int status,String type,String body)throws IOException{send(exchange,status,type,body.getBytes(StandardCharsets.UTF_8));}
	/** Answers with the image as PNG. */
	static void png(HttpExchange exchange,BufferedImage image)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();ImageIO.write(image,"png",out);send(exchange,200,"image/png",out.toByteArray());}
	/** The request's URL query, decoded. */
	static Map<String,String> query(HttpExchange exchange){return form(exchange.getRequestURI().getRawQuery());}
	/** name=value pairs joined by "&", decoded; null gives none. */
	static Map<String,String> form(String text){Map<String,String> out=new HashMap<>();if(text==null)return out;for(String pair:text.split("&")){int equals=pair.indexOf('=');if(equals>0)out.put(URLDecoder.decode(pair.substring(0,equals),StandardCharsets.UTF_8),URLDecoder.decode(pair.substring(equals+1),StandardCharsets.UTF_8));}return out;}
	interface JsonRoute{void handle(HttpExchange exchange)throws IOException,JSONException;}
	/** A route whose malformed JSON request is answered 400. */
	static HttpHandler json(JsonRoute route){return exchange->{try{route.handle(exchange);}catch(JSONException bad){send(exchange,400,"text/plain",String.valueOf(bad.getMessage()));}};}
	static String body(HttpExchange exchange)throws IOException{try(InputStream in=exchange.getRequestBody()){return new String(in.readAllBytes(),StandardCharsets.UTF_8);}}
}
