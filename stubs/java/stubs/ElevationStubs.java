// Stand-in for the SRTM elevation service ElevationProfile.calculateOnline calls: GET
// api.opentopodata.org/v1/srtm30m?interpolation=bilinear&locations=lat,lon|lat,lon|… (at most 100
// locations) answering {"status":"OK","results":[{"elevation":…,"location":{"lat":…,"lng":…},
// "dataset":"srtm30m"}]}, one result per location in order. Heights come from terrain(); places
// outside SRTM's 56°S–60°N cover get a null elevation, as the real service gives.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ElevationStubs {
	private ElevationStubs(){}

	static void register(){StubServer.HOSTS.put("api.opentopodata.org",StubServer.json(ElevationStubs::srtm));}

	/** The stand-in's terrain in metres: rolling hills of about 11 km wavelength on a slope rising to the north-east. */
	public static double terrain(double latitude,double longitude){
		return 400+120*Math.sin(longitude*60)*Math.cos(latitude*45)+800*(latitude-16)+300*(longitude-96);
	}

	private static void srtm(HttpExchange exchange)throws IOException,JSONException{
		if(!exchange.getRequestURI().getPath().equals("/v1/srtm30m")){invalid(exchange,404,"Dataset not in config.");return;}
		String locations=StubServer.query(exchange).get("locations");
		if(locations==null||locations.isEmpty()){invalid(exchange,400,"No locations provided.");return;}
		String[] places=locations.split("\\|");
		if(places.length>100){invalid(exchange,400,"Too many locations provided (100 is the limit).");return;}
		JSONArray results=new JSONArray();
		for(String place:places){String[] pair=place.split(",");double latitude,longitude;
			try{latitude=Double.parseDouble(pair[0].trim());longitude=Double.parseDouble(pair[1].trim());}catch(RuntimeException bad){invalid(exchange,400,"Invalid location: "+place);return;}
			if(Math.abs(latitude)>90||Math.abs(longitude)>180){invalid(exchange,400,"Location out of range: "+place);return;}
			boolean covered=latitude>=-56&&latitude<=60;
			results.put(new JSONObject().put("dataset","srtm30m").put("elevation",covered?terrain(latitude,longitude):JSONObject.NULL).put("location",new JSONObject().put("lat",latitude).put("lng",longitude)));}
		StubServer.send(exchange,200,"application/json",new JSONObject().put("status","OK").put("results",results).toString());
	}

	private static void invalid(HttpExchange exchange,int status,String error)throws IOException,JSONException{StubServer.send(exchange,status,"application/json",new JSONObject().put("status","INVALID_REQUEST").put("error",error).toString());}
}
