// Stand-in for the weather and climate services WeatherOutlook and ClimateNormals call:
// api.open-meteo.com /v1/forecast (daily low, high and precipitation for past_days before and
// forecast_days from the place's local today, with timezone=auto taken from the longitude) and
// power.larc.nasa.gov /api/temporal/climatology/point (monthly means of T2M in °C and PRECTOTCORR
// in mm/day). Values come from one seasonal model of latitude and day of year, so the forecast and
// the normals of a place agree.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherStubs {
	private static final String[] MONTHS={"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};

	private WeatherStubs(){}

	static void register(){StubServer.HOSTS.put("api.open-meteo.com",StubServer.json(WeatherStubs::forecast));StubServer.HOSTS.put("power.larc.nasa.gov",StubServer.json(WeatherStubs::climatology));}

	/** Mean temperature (°C): warmest near the equator, with a seasonal swing growing with latitude and peaking in the local summer. */
	static double mean(double latitude,double dayOfYear){
		double season=Math.cos(2*Math.PI*(dayOfYear-(latitude>=0?196:15))/365.25);
		return 28-0.3*Math.max(0,Math.abs(latitude)-10)+season*Math.min(18,Math.abs(latitude)*0.35);
	}
	/** Rain (mm/day): a monsoon that peaks in the local summer and grows wetter towards the tropics. */
	static double rain(double latitude,double dayOfYear){
		double season=Math.cos(2*Math.PI*(dayOfYear-(latitude>=0?210:30))/365.25);
		return Math.max(0,(Math.abs(latitude)<35?9:3)*season+(Math.abs(latitude)<35?4:2));
	}

	private static void forecast(HttpExchange exchange)throws IOException,JSONException{
		Map<String,String> query=StubServer.query(exchange);
		if(!exchange.getRequestURI().getPath().equals("/v1/forecast")||query.get("latitude")==null||query.get("longitude")==null){StubServer.send(exchange,400,"application/json","{\"error\":true,\"reason\":\"latitude and longitude are required\"}");return;}
		double latitude=Double.parseDouble(query.get("latitude")),longitude=Double.parseDouble(query.get("longitude"));
		int past=Integer.parseInt(query.getOrDefault("past_days","0")),coming=Integer.parseInt(query.getOrDefault("forecast_days","7"));
		// timezone=auto: the solar offset from the longitude, in half hours.
		ZoneOffset zone=ZoneOffset.ofTotalSeconds((int)Math.round(longitude/7.5)*1800);
		LocalDateTime now=LocalDateTime.now(zone).withSecond(0).withNano(0);LocalDate today=now.toLocalDate();
		JSONArray time=new JSONArray(),low=new JSONArray(),high=new JSONArray(),rain=new JSONArray();
		for(LocalDate day=today.minusDays(past);day.isBefore(today.plusDays(coming));day=day.plusDays(1)){
			int doy=day.getDayOfYear();double wobble=Math.sin(day.toEpochDay()*1.7+longitude)*1.5,amplitude=Math.abs(latitude)<35?4.5:6;
			time.put(day.toString());low.put(round(mean(latitude,doy)+wobble-amplitude));high.put(round(mean(latitude,doy)+wobble+amplitude));
			rain.put(round(Math.max(0,rain(latitude,doy)*(1+Math.sin(day.toEpochDay()*2.3+latitude)))));
		}
		JSONObject answer=new JSONObject().put("latitude",latitude).put("longitude",longitude).put("timezone","GMT"+zone.getId()).put("utc_offset_seconds",zone.getTotalSeconds())
			.put("current",new JSONObject().put("time",now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))).put("temperature_2m",round(mean(latitude,today.getDayOfYear()))))
			.put("daily",new JSONObject().put("time",time).put("temperature_2m_min",low).put("temperature_2m_max",high).put("precipitation_sum",rain));
		StubServer.send(exchange,200,"application/json",answer.toString());
	}

	private static void climatology(HttpExchange exchange)throws IOException,JSONException{
		Map<String,String> query=StubServer.query(exchange);
		if(!exchange.getRequestURI().getPath().equals("/api/temporal/climatology/point")||query.get("latitude")==null||query.get("longitude")==null){StubServer.send(exchange,422,"application/json","{\"messages\":[\"latitude and longitude are required\"]}");return;}
		double latitude=Double.parseDouble(query.get("latitude"));
		JSONObject t2m=new JSONObject(),rain=new JSONObject();double yearT=0,yearR=0;
		for(int month=0;month<12;month++){double doy=month*30.44+15;double t=round(mean(latitude,doy)),r=round(rain(latitude,doy));t2m.put(MONTHS[month],t);rain.put(MONTHS[month],r);yearT+=t/12;yearR+=r/12;}
		t2m.put("ANN",round(yearT));rain.put("ANN",round(yearR));
		JSONObject answer=new JSONObject().put("type","Feature")
			.put("geometry",new JSONObject().put("type","Point").put("coordinates",new JSONArray().put(Double.parseDouble(query.get("longitude"))).put(latitude)))
			.put("header",new JSONObject().put("title","NASA/POWER Climatologies").put("range","2001-2020").put("fill_value",-999.0))
			.put("properties",new JSONObject().put("parameter",new JSONObject().put("T2M",t2m).put("PRECTOTCORR",rain)));
		StubServer.send(exchange,200,"application/json",answer.toString());
	}

	private static double round(double value){return Math.round(value*10)/10.0;}
}
