// Stand-in for the sign-in service (identitytoolkit.googleapis.com accounts:signUp,
// accounts:signInWithPassword, accounts:sendOobCode; securetoken.googleapis.com v1/token) that
// AccountService calls. Accounts live in memory. Only the key in
// src/main/assets/firebase-web-api-key.txt is accepted. A verification or password-reset mail is
// a link printed to standard output; fetching it (as a user clicks the mail) completes the step.
// ID tokens are HMAC-signed, carry email_verified and never pro_until, so Pro stays off.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountStubs {
	private static final class Account{final String email,uid;String password;boolean verified;Account(String email,String password,String uid){this.email=email;this.password=password;this.uid=uid;}}
	private static final Map<String,Account> ACCOUNTS=new ConcurrentHashMap<>();
	/** Refresh tokens and mailed one-time codes, each to the account's email. */
	private static final Map<String,String> REFRESH=new ConcurrentHashMap<>(),VERIFY=new ConcurrentHashMap<>(),RESET=new ConcurrentHashMap<>();
	/**
	 * The secret is random for each run, so tokens signed by this stub fail claims() after a
	 * restart. They are HS256, whereas the real service signs ID tokens with RS256 and a key held
	 * by Google.
	 */
	private static final byte[] SECRET=new byte[32];
	private static final SecureRandom RANDOM=new SecureRandom();
	static{RANDOM.nextBytes(SECRET);}

	private AccountStubs(){}

	static void register(){StubServer.HOSTS.put("identitytoolkit.googleapis.com",StubServer.json(AccountStubs::toolkit));StubServer.HOSTS.put("securetoken.googleapis.com",StubServer.json(AccountStubs::token));}

	private static void toolkit(HttpExchange exchange)throws IOException,JSONException{
		String path=exchange.getRequestURI().getPath();Map<String,String> query=StubServer.query(exchange);
		if(path.equals("/verify")||path.equals("/reset")){mailLink(exchange,path,query);return;}
		if(!validKey(query.get("key"))){error(exchange,400,"API key not valid. Please pass a valid API key.");return;}
		JSONObject request;try{request=new JSONObject(StubServer.body(exchange));}catch(Exception bad){error(exchange,400,"INVALID_JSON_PAYLOAD");return;}
		String email=request.optString("email").trim().toLowerCase(),password=request.optString("password");
		switch(path){
			case "/v1/accounts:signUp":{
				if(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")){error(exchange,400,"INVALID_EMAIL");return;}
				if(password.length()<6){error(exchange,400,"WEAK_PASSWORD : Password should be at least 6 characters");return;}
				if(ACCOUNTS.putIfAbsent(email,new Account(email,password,code()))!=null){error(exchange,400,"EMAIL_EXISTS");return;}
				signedIn(exchange,ACCOUNTS.get(email));return;}
			case "/v1/accounts:signInWithPassword":{
				Account account=ACCOUNTS.get(email);
				if(account==null||!account.password.equals(password)){error(exchange,400,"INVALID_LOGIN_CREDENTIALS");return;}
				signedIn(exchange,account);return;}
			case "/v1/accounts:sendOobCode":{
				String type=request.optString("requestType");
				if("VERIFY_EMAIL".equals(type)){Account account=fromToken(request.optString("idToken"));if(account==null){error(exchange,400,"INVALID_ID_TOKEN");return;}String code=code();VERIFY.put(code,account.email);mail("https://identitytoolkit.googleapis.com/verify?oobCode="+code);StubServer.send(exchange,200,"application/json",new JSONObject().put("email",account.email).toString());return;}
				if("PASSWORD_RESET".equals(type)){if(!ACCOUNTS.containsKey(email)){error(exchange,400,"EMAIL_NOT_FOUND");return;}String code=code();RESET.put(code,email);mail("https://identitytoolkit.googleapis.com/reset?oobCode="+code+"&newPassword=");StubServer.send(exchange,200,"application/json",new JSONObject().put("email",email).toString());return;}
				error(exchange,400,"INVALID_REQ_TYPE");return;}
			// Any other path gets 404 NOT_FOUND here. That includes accounts:lookup,
			// accounts:update and accounts:delete, which the real Identity Toolkit serves.
			default:error(exchange,404,"NOT_FOUND");
		}
	}

	/** The secure-token service: a refresh token for a new ID token with the account's current state. */
	private static void token(HttpExchange exchange)throws IOException,JSONException{
		if(!validKey(StubServer.query(exchange).get("key"))){error(exchange,400,"API key not valid. Please pass a valid API key.");return;}
		Map<String,String> request=StubServer.form(StubServer.body(exchange));String email=REFRESH.get(String.valueOf(request.get("refresh_token")));
		if(!"refresh_token".equals(request.get("grant_type"))||email==null||!ACCOUNTS.containsKey(email)){error(exchange,400,"INVALID_REFRESH_TOKEN");return;}
		Account account=ACCOUNTS.get(email);String refresh=code();REFRESH.put(refresh,email);
		StubServer.send(exchange,200,"application/json",new JSONObject().put("id_token",idToken(account)).put("refresh_token",refresh).put("expires_in","3600").put("user_id",account.uid).toString());
	}

	/** A mailed link: verification marks the account verified; a reset link sets newPassword. */
	private static void mailLink(HttpExchange exchange,String path,Map<String,String> query)throws IOException,JSONException{
		String email=(path.equals("/verify")?VERIFY:RESET).remove(String.valueOf(query.get("oobCode")));
		if(email==null){StubServer.send(exchange,400,"text/plain","This link has expired or was already used.");return;}
		Account account=ACCOUNTS.get(email);
		if(path.equals("/verify"))account.verified=true;
		else{String next=query.getOrDefault("newPassword","");if(next.length()<6){RESET.put(query.get("oobCode"),email);StubServer.send(exchange,400,"text/plain","Choose a password of at least 6 characters.");return;}account.password=next;}
		StubServer.send(exchange,200,"text/plain",path.equals("/verify")?"Your email has been verified.":"Your password has been changed.");
	}

	private static void signedIn(HttpExchange exchange,Account account)throws IOException,JSONException{
		String refresh=code();REFRESH.put(refresh,account.email);
		StubServer.send(exchange,200,"application/json",new JSONObject().put("idToken",idToken(account)).put("refreshToken",refresh).put("email",account.email).put("localId",account.uid).put("expiresIn","3600").toString());
	}

	private static String idToken(Account account)throws JSONException{
		long now=System.currentTimeMillis()/1000;
		String header=encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String payload=encode(new JSONObject().put("email",account.email).put("email_verified",account.verified).put("sub",account.uid).put("iat",now).put("exp",now+3600).toString().getBytes(StandardCharsets.UTF_8));
		return header+"."+payload+"."+sign(header+"."+payload);
	}

	/** The verified claims of a well-signed, unexpired ID token, or null. */
	static JSONObject claims(String token){try{
		if(token==null)return null;String[] parts=token.split("\\.",-1);
		if(parts.length!=3||!sign(parts[0]+"."+parts[1]).equals(parts[2]))return null;
		JSONObject claims=new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),StandardCharsets.UTF_8));
		return claims.optLong("exp")<System.currentTimeMillis()/1000?null:claims;}catch(JSONException bad){return null;}
	}
	private static Account fromToken(String token){JSONObject claims=claims(token);return claims==null?null:ACCOUNTS.get(claims.optString("email"));}

	private static boolean validKey(String key){try{return key!=null&&key.equals(new String(Files.readAllBytes(Paths.get("src/main/assets/firebase-web-api-key.txt")),StandardCharsets.UTF_8).trim());}catch(IOException missing){return false;}}
	private static void error(HttpExchange exchange,int status,String message)throws IOException,JSONException{StubServer.send(exchange,status,"application/json",new JSONObject().put("error",new JSONObject().put("code",status).put("message",message)).toString());}
	/** The last link "mailed" also stays in the system property stubs.mail, for a user (or a test) to open. */
	private static void mail(String link){System.setProperty("stubs.mail",link);System.out.println("Mail from the sign-in stand-in: open "+link);}
	private static String code(){byte[] bytes=new byte[18];RANDOM.nextBytes(bytes);return encode(bytes);}
	private static String encode(byte[] bytes){return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);}
	private static String sign(String text){try{Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(SECRET,"HmacSHA256"));return encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));}catch(Exception failed){throw new IllegalStateException(failed);}}
}
