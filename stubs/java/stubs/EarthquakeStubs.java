// Stand-in for the earthquake feeds RecentEarthquakes calls: the USGS summary files on
// earthquake.usgs.gov (/earthquakes/feed/v1.0/summary/all_day.geojson: every event of the past 24
// hours; 2.5_week.geojson: M2.5+ of the past 7 days) and the TMD ArcGIS query on
// pherportal.moph.go.th (events of Myanmar, Thailand and the region, plus strong ones elsewhere, in
// its fields, newest first, at most resultRecordCount). Both read one synthetic catalogue: one event
// every 90 minutes of real time, whose place, magnitude and depth follow from its time slot, so an
// event keeps its id and values from request to request and new ones appear as time passes.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EarthquakeStubs {
	static final long SLOT=90*60_000L;
	/** Epicentre areas: latitude, longitude and name; the first six lie in the Myanmar alert box (9–30°N, 91–103°E). */
	private static final Object[][] AREAS={{21.88,95.98,"Sagaing, Myanmar"},{21.97,96.08,"Mandalay, Myanmar"},{22.65,93.60,"Hakha, Myanmar"},{20.78,97.04,"Taunggyi, Myanmar"},
		{25.38,97.40,"Myitkyina, Myanmar"},{19.90,99.83,"Chiang Rai, Thailand"},{-0.95,100.35,"Padang, Indonesia"},{28.21,84.73,"Gorkha, Nepal"},{37.50,141.00,"Namie, Japan"},
		{61.22,-149.90,"Anchorage, Alaska"},{-33.05,-71.62,"Valparaiso, Chile"},{36.60,-121.90,"Monterey, CA"}};
	private static final String[] DIRECTIONS={"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};

	private EarthquakeStubs(){}

	static void register(){StubServer.HOSTS.put("earthquake.usgs.gov",StubServer.json(EarthquakeStubs::usgs));StubServer.HOSTS.put("pherportal.moph.go.th",StubServer.json(EarthquakeStubs::tmd));}

	/** One catalogue event: its time slot fixes everything. */
	static final class Quake{
		final long slot,time;final double latitude,longitude,depth,magnitude;final String area,place;
		Quake(long slot){
			this.slot=slot;long h=mix(slot);time=slot*SLOT+Math.floorMod(h,SLOT);
			Object[] at=AREAS[(int)Math.floorMod(h>>>20,(long)AREAS.length)];area=(String)at[2];
			double bearing=Math.floorMod(h>>>28,360L),distance=3+Math.floorMod(h>>>37,80L);
			latitude=(double)at[0]+distance/111.2*Math.cos(Math.toRadians(bearing));longitude=(double)at[1]+distance/111.2*Math.sin(Math.toRadians(bearing))/Math.cos(Math.toRadians((double)at[0]));
			double u=Math.floorMod(h>>>44,1000L)/1000.0;magnitude=Math.round((1.0+5.8*u*u)*10)/10.0;depth=Math.round((5+Math.floorMod(h>>>8,150L))*100)/100.0;
			place=Math.round(distance)+" km "+DIRECTIONS[(int)Math.round(bearing/22.5)%16]+" of "+area;
		}
	}
	static long mix(long z){z+=0x9E3779B97F4A7C15L;z=(z^(z>>>30))*0xBF58476D1CE4E5B9L;z=(z^(z>>>27))*0x94D049BB133111EBL;return (z^(z>>>31))&Long.MAX_VALUE;}

	private static void usgs(HttpExchange exchange)throws IOException,JSONException{
		String path=exchange.getRequestURI().getPath();boolean week=path.endsWith("/2.5_week.geojson");
		if(!week&&!path.endsWith("/all_day.geojson")||!path.startsWith("/earthquakes/feed/v1.0/summary/")){StubServer.send(exchange,404,"text/plain","No such feed");return;}
		long now=System.currentTimeMillis(),from=now-(week?7:1)*86_400_000L;JSONArray features=new JSONArray();
		for(long slot=now/SLOT;slot>=from/SLOT-1;slot--){Quake quake=new Quake(slot);if(quake.time>now||quake.time<=from||week&&quake.magnitude<2.5)continue;
			String id="us7"+Long.toString(slot,36);
			features.put(new JSONObject().put("type","Feature").put("id",id)
				.put("properties",new JSONObject().put("mag",quake.magnitude).put("place",quake.place).put("time",quake.time).put("updated",quake.time+600_000).put("type","earthquake").put("status","reviewed")
					.put("url","https://earthquake.usgs.gov/earthquakes/eventpage/"+id).put("title",String.format(Locale.US,"M %.1f - %s",quake.magnitude,quake.place)))
				.put("geometry",new JSONObject().put("type","Point").put("coordinates",new JSONArray().put(round(quake.longitude)).put(round(quake.latitude)).put(quake.depth))));}
		JSONObject answer=new JSONObject().put("type","FeatureCollection").put("metadata",new JSONObject().put("generated",now).put("url","https://earthquake.usgs.gov"+path).put("title",week?"USGS Magnitude 2.5+ Earthquakes, Past Week":"USGS All Earthquakes, Past Day").put("status",200).put("count",features.length()))
			.put("features",features);
		StubServer.send(exchange,200,"application/geo+json",answer.toString());
	}

	/** The TMD layer lists 30 days of the catalogue: the region (75–120°E, 2°S–36°N) at any magnitude, elsewhere M5+. */
	private static void tmd(HttpExchange exchange)throws IOException,JSONException{
		Map<String,String> query=StubServer.query(exchange);
		if(!exchange.getRequestURI().getPath().equals("/arcgis/rest/services/DISASTER/TMD_Earthquake_Events/MapServer/0/query")||!"geojson".equals(query.get("f"))){StubServer.send(exchange,400,"application/json","{\"error\":{\"code\":400,\"message\":\"Invalid or missing input parameters.\"}}");return;}
		int limit=Integer.parseInt(query.getOrDefault("resultRecordCount","1000"));long now=System.currentTimeMillis();JSONArray features=new JSONArray();
		for(long slot=now/SLOT;slot>=(now-30*86_400_000L)/SLOT&&features.length()<limit;slot--){Quake quake=new Quake(slot);
			boolean regional=quake.longitude>=75&&quake.longitude<=120&&quake.latitude>=-2&&quake.latitude<=36;if(quake.time>now||!regional&&quake.magnitude<5)continue;
			features.put(new JSONObject().put("type","Feature").put("id",features.length()+1)
				.put("geometry",new JSONObject().put("type","Point").put("coordinates",new JSONArray().put(round(quake.longitude)).put(round(quake.latitude))))
				.put("properties",new JSONObject().put("event_uid","tmd"+slot).put("title",String.format(Locale.US,"Earthquake %s",quake.area)).put("region",quake.area)
					.put("origin_time_utc",quake.time).put("magnitude",quake.magnitude).put("depth_km",Math.round(quake.depth))));}
		StubServer.send(exchange,200,"application/geo+json",new JSONObject().put("type","FeatureCollection").put("features",features).toString());
	}

	private static double round(double value){return Math.round(value*10000)/10000.0;}
}
