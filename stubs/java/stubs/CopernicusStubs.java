// Stand-in for the Copernicus Data Space services SentinelExploration calls:
// identity.dataspace.copernicus.eu (OAuth client-credentials token; the one client this stand-in
// knows is id "field-collector" with secret "stand-in-secret", anything else is refused with 401),
// and sh.dataspace.copernicus.eu with that Bearer token: the catalog search (Sentinel-2 L2A scenes
// every 5 days by the place's orbit, each with a cloud cover from its date and place, kept when
// within the request's dates and its "eo:cloud_cover <= N" filter) and the process API (a PNG of
// the requested width and height over the EPSG:3857 bbox: the least cloudy scene in the time range
// within maxCloudCoverage, drawn from synthetic red, green, blue and near-infrared bands as the
// request's evalscript asks, true colour or the four NDVI classes; cloudy pixels, pixels outside
// the request's polygon and requests without a matching scene are transparent).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CopernicusStubs {
	private static final double HALF=20037508.342789244;
	/** The OAuth clients this stand-in knows: id → secret. */
	private static final Map<String,String> CLIENTS=Map.of("field-collector","stand-in-secret");
	/** Issued access tokens → expiry time (ms). */
	private static final Map<String,Long> TOKENS=new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM=new SecureRandom();

	private CopernicusStubs(){}

	static void register(){StubServer.HOSTS.put("identity.dataspace.copernicus.eu",StubServer.json(CopernicusStubs::token));StubServer.HOSTS.put("sh.dataspace.copernicus.eu",StubServer.json(CopernicusStubs::hub));}

	private static void token(HttpExchange exchange)throws IOException,JSONException{
		if(!exchange.getRequestURI().getPath().equals("/auth/realms/CDSE/protocol/openid-connect/token")||!"POST".equals(exchange.getRequestMethod())){StubServer.send(exchange,404,"application/json","{\"error\":\"not_found\"}");return;}
		Map<String,String> form=StubServer.form(StubServer.body(exchange));
		if(!"client_credentials".equals(form.get("grant_type"))){StubServer.send(exchange,400,"application/json","{\"error\":\"unsupported_grant_type\"}");return;}
		String secret=CLIENTS.get(form.getOrDefault("client_id",""));
		if(secret==null||!secret.equals(form.get("client_secret"))){StubServer.send(exchange,401,"application/json","{\"error\":\"invalid_client\",\"error_description\":\"Invalid client or Invalid client credentials\"}");return;}
		byte[] bytes=new byte[24];RANDOM.nextBytes(bytes);String token=Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);TOKENS.put(token,System.currentTimeMillis()+600_000L);
		StubServer.send(exchange,200,"application/json",new JSONObject().put("access_token",token).put("expires_in",600).put("token_type","Bearer").put("scope","email profile").toString());
	}

	private static void hub(HttpExchange exchange)throws IOException,JSONException{
		String auth=exchange.getRequestHeaders().getFirst("Authorization");Long expiry=auth==null||!auth.startsWith("Bearer ")?null:TOKENS.get(auth.substring(7));
		if(expiry==null||expiry<System.currentTimeMillis()){StubServer.send(exchange,401,"application/json","{\"error\":{\"status\":401,\"reason\":\"Unauthorized\"}}");return;}
		String path=exchange.getRequestURI().getPath();
		if(path.equals("/catalog/v1/search")&&"POST".equals(exchange.getRequestMethod()))search(exchange,new JSONObject(StubServer.body(exchange)));
		else if(path.equals("/api/v1/process")&&"POST".equals(exchange.getRequestMethod()))process(exchange,new JSONObject(StubServer.body(exchange)));
		else StubServer.send(exchange,404,"application/json","{\"error\":{\"status\":404,\"reason\":\"Not Found\"}}");
	}

	/** A scene is taken every 5 days, on days set by the longitude's orbit, about 10:30 local solar time. */
	static boolean acquired(LocalDate day,double longitude){return Math.floorMod(day.toEpochDay()+(long)Math.floor((longitude+180)/7),5)==0;}
	static Instant time(LocalDate day,double longitude){return day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds((long)Math.max(0,(10.5-longitude/15)*3600));}
	/** Cloud cover (%): cloudier in the local monsoon season, varied per scene by its date and the half-degree cell. */
	static double cloud(LocalDate day,double longitude,double latitude){
		double season=25+25*Math.cos(2*Math.PI*(day.getDayOfYear()-(latitude>=0?200:20))/365.25);
		long h=EarthquakeStubs.mix(day.toEpochDay()*1_000_003L+(long)Math.floor(longitude*2)*7919+(long)Math.floor(latitude*2));
		return Math.round(Math.max(0,Math.min(100,season+Math.floorMod(h,7000L)/100.0-20))*100)/100.0;
	}

	private static void search(HttpExchange exchange,JSONObject request)throws IOException,JSONException{
		JSONArray box=request.getJSONArray("bbox");double longitude=(box.getDouble(0)+box.getDouble(2))/2,latitude=(box.getDouble(1)+box.getDouble(3))/2;
		String[] range=request.getString("datetime").split("/");Instant from=Instant.parse(range[0]),to=Instant.parse(range[1]);
		Matcher limit=Pattern.compile("eo:cloud_cover\\s*<=\\s*([0-9.]+)").matcher(request.optString("filter"));double most=limit.find()?Double.parseDouble(limit.group(1)):100;
		JSONArray features=new JSONArray();
		for(LocalDate day=from.atZone(ZoneOffset.UTC).toLocalDate();!day.isAfter(to.atZone(ZoneOffset.UTC).toLocalDate())&&features.length()<request.optInt("limit",10);day=day.plusDays(1)){
			Instant at=time(day,longitude);double cover=cloud(day,longitude,latitude);if(!acquired(day,longitude)||at.isBefore(from)||at.isAfter(to)||cover>most)continue;
			features.put(new JSONObject().put("type","Feature").put("stac_version","1.0.0").put("id","S2_MSIL2A_"+day.toString().replace("-","")+"_"+Math.round(longitude)+"_"+Math.round(latitude))
				.put("bbox",box).put("properties",new JSONObject().put("datetime",at.toString()).put("eo:cloud_cover",cover)));
		}
		StubServer.send(exchange,200,"application/json",new JSONObject().put("type","FeatureCollection").put("features",features).put("context",new JSONObject().put("returned",features.length())).toString());
	}

	private static void process(HttpExchange exchange,JSONObject request)throws IOException,JSONException{
		JSONObject input=request.getJSONObject("input"),bounds=input.getJSONObject("bounds"),filter=input.getJSONArray("data").getJSONObject(0).getJSONObject("dataFilter");
		JSONArray box=bounds.getJSONArray("bbox");double minX=box.getDouble(0),minY=box.getDouble(1),maxX=box.getDouble(2),maxY=box.getDouble(3);
		int width=request.getJSONObject("output").getInt("width"),height=request.getJSONObject("output").getInt("height");
		String script=request.getString("evalscript");boolean ndvi=script.contains("(s.B08-s.B04)");
		if(!ndvi&&!script.contains("2.5*s.B04")||width<1||height<1||width>2500||height>2500){StubServer.send(exchange,400,"application/json","{\"error\":{\"status\":400,\"reason\":\"Unsupported evalscript or output size\"}}");return;}
		// The polygon, when given, in the same EPSG:3857 metres as the bbox.
		Path2D.Double polygon=null;JSONObject geometry=bounds.optJSONObject("geometry");
		if(geometry!=null){JSONArray ring=geometry.getJSONArray("coordinates").getJSONArray(0);polygon=new Path2D.Double();
			for(int i=0;i<ring.length();i++){double x=ring.getJSONArray(i).getDouble(0),y=ring.getJSONArray(i).getDouble(1);if(i==0)polygon.moveTo(x,y);else polygon.lineTo(x,y);}polygon.closePath();}
		// leastCC: the least cloudy scene of the time range within the cloud limit, at the box's centre.
		double centreLongitude=longitude((minX+maxX)/2),centreLatitude=latitude((minY+maxY)/2);
		Instant from=Instant.parse(filter.getJSONObject("timeRange").getString("from")),to=Instant.parse(filter.getJSONObject("timeRange").getString("to"));
		LocalDate scene=null;double cover=101;
		for(LocalDate day=from.atZone(ZoneOffset.UTC).toLocalDate();!day.isAfter(to.atZone(ZoneOffset.UTC).toLocalDate());day=day.plusDays(1)){
			Instant at=time(day,centreLongitude);double cloud=cloud(day,centreLongitude,centreLatitude);
			if(acquired(day,centreLongitude)&&!at.isBefore(from)&&!at.isAfter(to)&&cloud<=filter.optDouble("maxCloudCoverage",100)&&cloud<cover){scene=day;cover=cloud;}
		}
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		for(int row=0;row<height&&scene!=null;row++)for(int column=0;column<width;column++){
			double x=minX+(column+.5)*(maxX-minX)/width,y=maxY-(row+.5)*(maxY-minY)/height;
			if(polygon!=null&&!polygon.contains(x,y))continue;
			double longitude=longitude(x),latitude=latitude(y);
			// Cloud (scene class 8/9) where a per-scene noise falls under the cover.
			if(Math.floorMod(EarthquakeStubs.mix(scene.toEpochDay()*31+(long)Math.floor(longitude*300)*1_000_003L+(long)Math.floor(latitude*300)),10000L)<cover*100)continue;
			double index=Math.max(-0.4,Math.min(0.85,0.3+0.35*Math.sin(longitude*90)*Math.cos(latitude*70)+0.25*Math.sin((longitude+latitude)*240)));
			double red=0.05+0.08*(1-index),nir=red*(1+index)/(1-index),green=red*1.1+0.02,blue=red*0.9+0.02;
			image.setRGB(column,row,ndvi?ndviClass((nir-red)/(nir+red)):argb(2.5*red,2.5*green,2.5*blue));
		}
		StubServer.png(exchange,image);
	}
	/** The evalscript's NDVI classes: water, bare or sparse, moderate, dense. */
	private static int ndviClass(double value){return value<0?argb(0.25,0.45,0.70):value<0.2?argb(0.72,0.48,0.25):value<0.5?argb(0.98,0.85,0.25):argb(0.15,0.55,0.23);}
	private static int argb(double red,double green,double blue){return 0xFF000000|channel(red)<<16|channel(green)<<8|channel(blue);}
	private static int channel(double value){return (int)Math.round(Math.max(0,Math.min(1,value))*255);}
	private static double longitude(double x){return x/HALF*180;}
	private static double latitude(double y){return Math.toDegrees(Math.atan(Math.sinh(y/HALF*Math.PI)));}
}
