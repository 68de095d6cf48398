/*
 * Holds the user's chosen display formats as five small indices and turns WGS 84 positions,
 * lengths and areas into labelled strings. The indices select entries of the label arrays and are
 * stored in one preferences file; load replaces the shared current instance, and save replaces it
 * only after a successful write. location picks decimal or sexagesimal angles, UTM, MGRS or a
 * Myanmar Datum 2000 grid from the coordinate index. gridOffset uses the same zone choice, through
 * referenceZone, to measure the angle between true and grid north.
 */
package mm.geomap.fieldcollector;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

final class DisplayUnits {
    /**
     * The coordinate index is a position in this array, and location, referenceZone and gridOffset
     * test it by number: 0–2 are angles, 3 is UTM, 4 is MGRS, and 5 and 6 are the two Myanmar
     * zones.
     */
    static final String[] LOCATIONS = new String[] {
            "Lat/Long (Deg) · WGS 84","Lat/Long (Deg Min) · WGS 84",
            "Lat/Long (Deg Min Sec) · WGS 84","UTM WGS 84 · metres",
            "MGRS WGS 84 · 1 metre","UTM Myanmar Datum 2000 · Zone 46N",
            "UTM Myanmar Datum 2000 · Zone 47N"
    };
    /**
     * Index 0 switches between metres and kilometres by size; length and scaleBarMetres depend on
     * this order.
     */
    static final String[] DISTANCES = new String[] {
            "Metric · m / km","Metres","Kilometres","Feet","Miles"
    };
    /**
     * Same order as the scale and unit tables in area.
     */
    static final String[] AREAS = new String[] {
            "Square metres","Hectares","Acres","Square feet","Square kilometres"
    };
    static final String[] NORTHS = new String[] {
            "Magnetic North","True North","Grid North · selected UTM zone"
    };
    /**
     * Volatile, so a replacement made by load or save on one thread is seen by readers on other
     * threads; starts with every choice at its default.
     */
    static volatile DisplayUnits current = new DisplayUnits(0,0,0,0,0);
    final int coordinate,distance,area,north,zone;
    /**
     * Any out-of-range index falls back to 0, so a stale or corrupt preference still gives a valid
     * format; zone 0 means no forced UTM zone, and only 1–60 are kept.
     */
    DisplayUnits(int coordinate,int distance,int area,int north,int zone) {
        this.coordinate=bounded(coordinate,LOCATIONS.length); this.distance=bounded(distance,DISTANCES.length);
        this.area=bounded(area,AREAS.length); this.north=bounded(north,NORTHS.length);
        this.zone=zone<1||zone>60?0:zone;
    }
    private static int bounded(int value,int size){return value<0||value>=size?0:value;}
    static void load(Context context) {
        SharedPreferences preferences=context.getSharedPreferences("display-units",Context.MODE_PRIVATE);
        current=new DisplayUnits(preferences.getInt("coordinate",0),preferences.getInt("distance",0),
                preferences.getInt("area",0),preferences.getInt("north",0),preferences.getInt("zone",0));
    }
    boolean save(Context context) {
        boolean ok=context.getSharedPreferences("display-units",Context.MODE_PRIVATE).edit()
                .putInt("coordinate",coordinate).putInt("distance",distance).putInt("area",area)
                .putInt("north",north).putInt("zone",zone).commit();
        // Publishes the settings only after commit succeeds, so current never holds values that
        // failed to store.
        if(ok) current=this;
        return ok;
    }
    String location(double lat,double lon) {
        if(!Double.isFinite(lat)||!Double.isFinite(lon)||Math.abs(lat)>90||Math.abs(lon)>180)
            return "Location unavailable";
        // Indices 0–2 also serve as the format code passed to angle.
        if(coordinate<=2)
            return angle(lat,true,coordinate)+", "+angle(lon,false,coordinate)+" · WGS 84";
        // Any IllegalArgumentException from the conversions, including the column check in mgrs,
        // becomes the coverage message.
        try {
            if(coordinate>=5) {
                // Index 5 uses Zone 46N and index 6 uses Zone 47N; positions outside 0–84°N,
                // 90–102°E fall back to decimal degrees.
                int mmZone=coordinate==5?46:47;
                if(lat<0||lat>84||lon<90||lon>102)
                    return "Outside Myanmar display coverage · "+angle(lat,true,0)+", "+angle(lon,false,0)+" WGS 84";
                SurveyGeometry.Vertex geographic=MyanmarDatum.wgs84ToMyanmarGeographic(new SurveyGeometry.Vertex(lon,lat));
                double[] grid=MyanmarDatum.myanmarGrid(geographic.y,geographic.x,mmZone);
                return String.format(Locale.US,"MMD 2000 · %dN · E %.2f m · N %.2f m",mmZone,grid[0],grid[1]);
            }
            // MGRS always uses the position's own zone, so that zone is computed before any forced
            // zone is applied.
            MyanmarDatum.Utm utm=MyanmarDatum.wgs84ToUtm(lat,lon);
            if(coordinate==4) return mgrs(lat,utm);
            if(zone!=0) utm=MyanmarDatum.wgs84ToUtm(lat,lon,zone,lat<0);
            // Reject a forced zone whose central meridian is more than 9 degrees away
            double center=utm.zone*6-183.0;
            // Zone 46 gives a central meridian of 93°, so longitude 96 is 3° away and passes;
            // IEEEremainder wraps the difference into ±180 so positions across the antimeridian
            // still compare correctly.
            if(Math.abs(Math.IEEEremainder(lon-center,360))>9) return "Selected UTM zone is too far from this location";
            return String.format(Locale.US,"WGS 84 · %d%s · E %.2f m · N %.2f m",
                    utm.zone,utm.south?"S":"N",utm.easting,utm.northing);
        } catch(IllegalArgumentException e){return "UTM/MGRS available from 80°S to 84°N";}
    }
    static String angle(double value,boolean latitude,int format) {
        String hemisphere=latitude?(value<0?"S":"N"):(value<0?"W":"E");
        double absolute=Math.abs(value);
        if(format==0) return String.format(Locale.US,"%.6f° %s",absolute,hemisphere);
        // Rounds once to whole units of 1e-4 minute or 1e-2 second, so carries can never print 60;
        // for example, 16.5 in format 1 gives total 9,900,000, degrees 16 and remainder 300,000,
        // printed as 16° 30.0000′.
        long scale=format==1?600000:360000, total=Math.round(absolute*scale),degrees=total/scale;
        if(format==1) return String.format(Locale.US,"%d° %07.4f′ %s",degrees,(total%scale)/10000.0,hemisphere);
        // In format 2, 16.5 gives total 5,940,000, and the remainder 180,000 divided by 6000 is 30
        // minutes with 0 seconds, printed as 16° 30′ 00.00″.
        return String.format(Locale.US,"%d° %02d′ %05.2f″ %s",degrees,(total%scale)/6000,(total%6000)/100.0,hemisphere);
    }
    static String mgrs(double lat,MyanmarDatum.Utm utm) {
        String[] columns={"ABCDEFGH","JKLMNPQR","STUVWXYZ"};
        // The column letter sets repeat every three zones.
        String columnLetters=columns[(utm.zone-1)%3];
        // Eastings from 100 to 900 km map to columns 0–7; for example, 450,000 m gives column 3.
        int column=(int)Math.floor(utm.easting/100000)-1;
        if(column<0||column>7) throw new IllegalArgumentException("MGRS easting");
        // Even zones shift the 100 km row letters by five
        int row=(int)Math.floor(utm.northing/100000)+ (utm.zone%2==0?5:0);
        // Row letters cycle every 2,000 km; for example, northing 1,800,000 m in an even zone
        // gives 18+5=23, which wraps to row 3.
        row%=20;
        String bands="CDEFGHJKLMNPQRSTUVWX";
        // Latitude bands are 8° wide starting at 80°S; 16°N gives index 12, 'Q', and the cap at 19
        // keeps 72–84°N in the last band.
        char band=bands.charAt(Math.min(19,(int)Math.floor((lat+80)/8)));
        String squareBand="ABCDEFGHJKLMNPQRSTUV";
        return String.format(Locale.US,"%d%c %c%c %05d %05d · MGRS WGS 84 (1 m)",
                utm.zone,band,columnLetters.charAt(column),squareBand.charAt(row),
                (int)Math.floor(utm.easting)%100000,(int)Math.floor(utm.northing)%100000);
    }
    String length(double metres){
        // The divisors are the exact lengths of the international foot and mile in metres.
        switch(distance){case 1:return number(metres,"m");case 2:return number(metres/1000,"km");
            case 3:return number(metres/.3048,"ft");case 4:return number(metres/1609.344,"mi");
            default:return metres>=1000?number(metres/1000,"km"):number(metres,"m");}
    }
    String area(double squareMetres){
        // Indexed by the stored area choice, which the constructor keeps within the table's
        // bounds.
        double[] scale={1,10000,4046.8564224,.09290304,1e6};
        String[] unit={"m²","ha","acres","ft²","km²"};
        return number(squareMetres/scale[area],unit[area]);
    }
    double scaleBarMetres(double screenMetres){
        // Converts to the chosen unit so the bar is a round number in that unit, then converts
        // back to metres; the metric choices use a factor of 1.
        double metresPerUnit=distance==3?.3048:(distance==4?1609.344:
                (distance==2?1000:1));
        return MapCoordinates.scaleBarDistance(screenMetres/metresPerUnit)*metresPerUnit;
    }
    private static String number(double value,String unit){
        // Values below 1 in magnitude get four decimals, others get two with grouping; for
        // example, 0.5 prints 0.5000 m and 1234.5 prints 1,234.50 m.
        return String.format(Locale.US,"%,."+(Math.abs(value)<1?"4":"2")+"f %s",value,unit);
    }
    int referenceZone(double lat,double lon) {
        if(coordinate==5) return 46; if(coordinate==6) return 47;
        // A forced zone applies only to the UTM format; the MGRS and angle formats use the
        // position's own zone.
        if(zone>0&&coordinate==3) return zone;
        return MyanmarDatum.wgs84ToUtm(lat,lon).zone;
    }
    /** Angle in degrees from true north to grid north, measured by stepping a small distance north. */
    double gridOffset(double lat,double lon) {
        // The limits stay just inside UTM coverage, so the step north cannot leave it.
        if(lat<-79.99||lat>83.99) throw new IllegalArgumentException("Grid North requires UTM coverage");
        if(coordinate>=5&&(lat<0||lon<90||lon>102))
            throw new IllegalArgumentException("Myanmar Grid North requires a location in Myanmar coverage");
        int referenceZone=referenceZone(lat,lon);
        if(Math.abs(Math.IEEEremainder(lon-(referenceZone*6-183.0),360))>9)
            throw new IllegalArgumentException("Choose a nearby UTM zone");
        double deltaEast,deltaNorth;
        if(coordinate>=5) {
            SurveyGeometry.Vertex origin=MyanmarDatum.wgs84ToMyanmarGeographic(new SurveyGeometry.Vertex(lon,lat));
            // The step of 1e-5° is about a metre north; both points go through the same datum
            // shift, so only the grid direction remains.
            SurveyGeometry.Vertex north=MyanmarDatum.wgs84ToMyanmarGeographic(new SurveyGeometry.Vertex(lon,lat+1e-5));
            double[] first=MyanmarDatum.myanmarGrid(origin.y,origin.x,referenceZone);
            double[] second=MyanmarDatum.myanmarGrid(north.y,north.x,referenceZone);
            deltaEast=second[0]-first[0]; deltaNorth=second[1]-first[1];
        } else {
            // The hemisphere is fixed from the start point, so both points share one false
            // northing.
            MyanmarDatum.Utm first=MyanmarDatum.wgs84ToUtm(lat,lon,referenceZone,lat<0);
            MyanmarDatum.Utm second=MyanmarDatum.wgs84ToUtm(lat+1e-5,lon,referenceZone,lat<0);
            deltaEast=second.easting-first.easting; deltaNorth=second.northing-first.northing;
        }
        // atan2(east, north) gives the angle of the northward step measured clockwise from grid
        // north.
        return Math.toDegrees(Math.atan2(deltaEast,deltaNorth));
    }
}
