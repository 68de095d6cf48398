// Stand-in for the online tile servers the basemaps use (ObservationMap.onlineTileUrl/satelliteUrl and
// XyzTiles): OpenStreetMap, OpenTopoMap, NASA GIBS (best/ and all/ layers, dated and undated), EOX
// Sentinel-2 cloudless, Esri World Imagery (token required) and the shared imagery of fieldmaps.example.
// Every tile is drawn on request from its own z/x/y: a fill that differs by source and tile, and the
// tile's numbers, encoded as the URL's extension asks (PNG or JPEG).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TileStubs {
	private static final String FORMAT="/(\\d{1,2})/(\\d+)/(\\d+)\\.(png|jpe?g)";
	/** GIBS: a layer under best/ or all/, an optional date, a tile matrix set whose level caps the zoom, then z/row/column. */
	private static final Pattern GIBS=Pattern.compile("/wmts/epsg3857/(best|all)/([A-Za-z0-9_]+)/default/(?:(\\d{4}-\\d{2}-\\d{2})/)?GoogleMapsCompatible_Level(\\d+)"+FORMAT);
	private static final Pattern XYZ=Pattern.compile(FORMAT);
	private static final Pattern EOX=Pattern.compile("/wmts/1\\.0\\.0/s2cloudless_3857/default/g"+FORMAT);
	private static final Pattern ESRI=Pattern.compile("/arcgis/rest/services/World_Imagery/MapServer/tile/(\\d{1,2})/(\\d+)/(\\d+)");
	private static final Pattern SHARED=Pattern.compile("/api/imagery/tile"+FORMAT);
	private static final Pattern TOKEN=Pattern.compile("(?:^|&)token=([A-Za-z0-9._~-]{16,4096})(?:&|$)");

	private TileStubs(){}

	/** Registers the routes; one tile drawn at once loads the fonts and image writers, which would otherwise hold up the first requests past the map's read timeout. */
	static void register()throws IOException{
		draw("",0,0,0,true);
		StubServer.HOSTS.put("tile.openstreetmap.org",exchange->xyz(exchange,XYZ,"OSM",false));
		StubServer.HOSTS.put("a.tile.opentopomap.org",exchange->xyz(exchange,XYZ,"OpenTopoMap",false));
		StubServer.HOSTS.put("tiles.maps.eox.at",exchange->xyz(exchange,EOX,"EOX s2cloudless",true));
		StubServer.HOSTS.put("fieldmaps.example",exchange->xyz(exchange,SHARED,"Shared imagery",false));
		StubServer.HOSTS.put("gibs.earthdata.nasa.gov",TileStubs::gibs);
		StubServer.HOSTS.put("ibasemaps-api.arcgis.com",TileStubs::esri);
	}

	/** z/x/y (or z/y/x when rowFirst) in the path; the extension picks the format. */
	private static void xyz(HttpExchange exchange,Pattern pattern,String source,boolean rowFirst)throws IOException{
		Matcher m=pattern.matcher(exchange.getRequestURI().getPath());
		if(!m.matches()){StubServer.send(exchange,404,"text/plain","No such tile");return;}
		int z=Integer.parseInt(m.group(1)),a=Integer.parseInt(m.group(2)),b=Integer.parseInt(m.group(3));
		tile(exchange,source,z,rowFirst?b:a,rowFirst?a:b,m.group(4),22);
	}

	private static void gibs(HttpExchange exchange)throws IOException{
		Matcher m=GIBS.matcher(exchange.getRequestURI().getPath());
		if(!m.matches()){StubServer.send(exchange,404,"text/plain","No such layer or tile");return;}
		String source="GIBS "+m.group(1)+" "+m.group(2)+(m.group(3)==null?"":" "+m.group(3));
		tile(exchange,source,Integer.parseInt(m.group(5)),Integer.parseInt(m.group(7)),Integer.parseInt(m.group(6)),m.group(8),Integer.parseInt(m.group(4)));
	}

	/** World Imagery answers JPEG tiles at z/y/x, only with a token of the shape Esri keys have. */
	private static void esri(HttpExchange exchange)throws IOException{
		Matcher m=ESRI.matcher(exchange.getRequestURI().getPath());
		if(!m.matches()){StubServer.send(exchange,404,"text/plain","No such tile");return;}
		String query=exchange.getRequestURI().getRawQuery();
		if(query==null||!TOKEN.matcher(query).find()){StubServer.send(exchange,498,"application/json","{\"error\":{\"code\":498,\"message\":\"Invalid token.\"}}");return;}
		tile(exchange,"Esri World Imagery",Integer.parseInt(m.group(1)),Integer.parseInt(m.group(3)),Integer.parseInt(m.group(2)),"jpg",23);
	}

	/** Draws one 256-pixel tile; a tile outside the zoom's grid or beyond maxZoom is not found. */
	private static void tile(HttpExchange exchange,String source,int z,int x,int y,String extension,int maxZoom)throws IOException{
		if(z>maxZoom||x>=1<<z||y>=1<<z){StubServer.send(exchange,404,"text/plain","Tile outside the grid");return;}
		boolean png=extension.equals("png");
		exchange.getResponseHeaders().set("Cache-Control","max-age=3600");
		StubServer.send(exchange,200,png?"image/png":"image/jpeg",draw(source,z,x,y,png));
	}

	private static byte[] draw(String source,int z,int x,int y,boolean png)throws IOException{
		BufferedImage image=new BufferedImage(256,256,BufferedImage.TYPE_INT_RGB);
		Graphics2D g=image.createGraphics();
		float hue=(source.hashCode()&0xffff)/65536f;
		g.setColor(Color.getHSBColor(hue,.35f+.1f*((x+y)&3),.55f+.1f*(z%4)));g.fillRect(0,0,256,256);
		g.setColor(Color.getHSBColor(hue,.6f,.3f));g.drawRect(0,0,255,255);
		g.setFont(new Font(Font.SANS_SERIF,Font.BOLD,14));g.drawString(source,8,24);g.drawString(z+"/"+x+"/"+y,8,44);
		g.dispose();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ImageIO.write(image,png?"png":"jpeg",out);
		return out.toByteArray();
	}
}
