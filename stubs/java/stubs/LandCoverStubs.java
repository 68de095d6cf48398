// Stand-in for the land-cover services LandCover calls: the ESA WorldCover WMS on
// mapproxy.terrascope.be (GetMap in EPSG:3857, no token) and land-cover.example (Dynamic World
// tiles /api/land-cover/tile/{month}/{z}/{x}/{y}.png and the identify query, both with the Bearer
// ID token of the sign-in stand-in; Dynamic World needs a verified account). Classes are computed
// from the coordinates (and the month), the same in tiles and in identify. Identify is POST
// /api/land-cover/identify {longitude, latitude, dataset, month} answering {"value": class value}.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;


import org.json.JSONException;
import org.json.JSONObject;

public final class LandCoverStubs {
	private static final double RADIUS=6378137;
	private static final int[] ESA_CODES={10,20,30,40,50,60,70,80,90,95,100};
	private static final int[] ESA_COLORS={0x006400,0xffbb22,0xffff4c,0xf096ff,0xfa0000,0xb4b4b4,0xf0f0f0,0x0064c8,0x0096a0,0x00cf75,0xfae6a0};
	private static final int[] DW_COLORS={0x419bdf,0x397d49,0x88b053,0x7a87c6,0xe49635,0xdfc35a,0xc4281b,0xa59b8f,0xb39fe1};

	private LandCoverStubs(){}

	static void register(){StubServer.HOSTS.put("mapproxy.terrascope.be",LandCoverStubs::worldCover);StubServer.HOSTS.put("land-cover.example",StubServer.json(LandCoverStubs::dynamic));}

	/** The class index at a place: blocks of 0.025° whose class shifts with the month for Dynamic World. */
	static int classAt(double longitude,double latitude,int classes,String month){
		int salt=month==null?0:Math.floorMod(month.hashCode(),classes);
		return Math.floorMod((int)Math.floor(longitude*40)*7+(int)Math.floor(latitude*40)*13+salt,classes);
	}

	private static void worldCover(HttpExchange exchange)throws IOException{
		java.util.Map<String,String> query=StubServer.query(exchange);
		// Only the upper-case names REQUEST, BBOX, WIDTH and HEIGHT are looked up, unlike WMS,
		// whose parameter names are case-insensitive.
		if(!exchange.getRequestURI().getPath().equals("/mapproxy/service")||!"GetMap".equals(query.get("REQUEST"))||query.get("BBOX")==null){StubServer.send(exchange,400,"text/plain","Unsupported WMS request");return;}
		String[] box=query.get("BBOX").split(",");int width=Integer.parseInt(query.getOrDefault("WIDTH","256")),height=Integer.parseInt(query.getOrDefault("HEIGHT","256"));
		double west=Double.parseDouble(box[0]),south=Double.parseDouble(box[1]),east=Double.parseDouble(box[2]),north=Double.parseDouble(box[3]);
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		// BBOX is always read as EPSG:3857 metres, whatever CRS or SRS the request gives, unlike
		// WMS, where BBOX is in the requested CRS.
		for(int y=0;y<height;y++)for(int x=0;x<width;x++){double mx=west+(x+.5)*(east-west)/width,my=north-(y+.5)*(north-south)/height;image.setRGB(x,y,0xFF000000|ESA_COLORS[classAt(Math.toDegrees(mx/RADIUS),Math.toDegrees(Math.atan(Math.sinh(my/RADIUS))),ESA_CODES.length,null)]);}
		// The answer is always PNG, and the FORMAT parameter is ignored, unlike WMS GetMap, which
		// encodes the map in the requested FORMAT.
		StubServer.png(exchange,image);
	}

	private static void dynamic(HttpExchange exchange)throws IOException,JSONException{
		String path=exchange.getRequestURI().getPath();String auth=exchange.getRequestHeaders().getFirst("Authorization");
		JSONObject claims=auth==null||!auth.startsWith("Bearer ")?null:AccountStubs.claims(auth.substring(7));
		if(claims==null){StubServer.send(exchange,401,"application/json","{\"error\":\"Sign in first.\"}");return;}
		if(path.startsWith("/api/land-cover/tile/")){
			if(!claims.optBoolean("email_verified")){StubServer.send(exchange,403,"application/json","{\"error\":\"Verify your email first.\"}");return;}
			String[] part=path.substring("/api/land-cover/tile/".length()).replace(".png","").split("/");
			if(part.length!=4){StubServer.send(exchange,404,"text/plain","No such tile");return;}
			int z=Integer.parseInt(part[1]),tx=Integer.parseInt(part[2]),ty=Integer.parseInt(part[3]);double n=1<<z;
			BufferedImage image=new BufferedImage(256,256,BufferedImage.TYPE_INT_ARGB);
			for(int y=0;y<256;y++)for(int x=0;x<256;x++){double longitude=(tx+(x+.5)/256)/n*360-180,latitude=Math.toDegrees(Math.atan(Math.sinh(Math.PI*(1-2*(ty+(y+.5)/256)/n))));image.setRGB(x,y,0xFF000000|DW_COLORS[classAt(longitude,latitude,DW_COLORS.length,part[0])]);}
			StubServer.png(exchange,image);return;
		}
		if(path.equals("/api/land-cover/identify")&&"POST".equals(exchange.getRequestMethod())){
			JSONObject request=new JSONObject(StubServer.body(exchange));boolean dynamic="dynamic".equals(request.optString("dataset"));
			if(dynamic&&!claims.optBoolean("email_verified")){StubServer.send(exchange,403,"application/json","{\"error\":\"Verify your email first.\"}");return;}
			double longitude=request.getDouble("longitude"),latitude=request.getDouble("latitude");
			int index=dynamic?classAt(longitude,latitude,DW_COLORS.length,request.optString("month")):classAt(longitude,latitude,ESA_CODES.length,null);
			StubServer.send(exchange,200,"application/json",new JSONObject().put("value",dynamic?index:ESA_CODES[index]).toString());return;
		}
		StubServer.send(exchange,404,"application/json","{\"error\":\"Unknown land cover request.\"}");
	}

}
