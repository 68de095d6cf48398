package mm.geomap.fieldcollector;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/** The map screen: saved observations on an ObservationMap, and the tool bar that starts every other job. */
public final class MainActivity extends Activity {
	/**
	 * Request codes routed by onActivityResult; LOCATION is the permission request code.
	 */
	private static final int OPEN = 1, CREATE = 2, LOCATION = 3;
	/**
	 * Static and single-threaded, so long work (files, network, rasters) runs one job at a time in
	 * submission order, off the UI thread. The thread outlives the activity.
	 */
	static final ExecutorService WORK=Executors.newSingleThreadExecutor();
	private final Handler handler=new Handler(Looper.getMainLooper());
	private SurveyStore store;
	private ForegroundLocation location;
	ObservationMap map;
	/** The map and what lies over it; the tool bar is below it. */
	private FrameLayout root;
	private LinearLayout tools;
	/** Menu entries in the order shown; each job's tools add theirs in onCreate. */
	private final Map<String,Runnable> menu=new LinkedHashMap<>();
	/** The callback waiting for ACTION_OPEN_DOCUMENT, and the writer waiting for ACTION_CREATE_DOCUMENT. */
	private UriTask opening;
	private Output saving;
	private AlertDialog busyDialog;
	/** Request code for BLUETOOTH_CONNECT; the open compass dialog's dial, fed by locationChanged; the receiver status shown while the external GNSS dialog is open. */
	private static final int BLUETOOTH = 13;
	private FieldCompass compass;
	private TextView gnssStatus;
	/** Runs on the main thread from ExternalGnssService.listeners; restarting location makes the map follow the receiver just chosen (or phone GPS again). */
	private final Runnable gnssRefresh=()->{if(gnssStatus!=null)gnssStatus.setText(ExternalGnssService.status);location.start(false);};
	/** The sketch panel shown over the map while sketch() runs, or null. */
	private LinearLayout sketchPanel;
	/** The camera request code; the open capture form's record (null when none), whether it edits a saved one, what reads its inputs into it and what redraws its photos; the camera photo awaited. */
	private static final int PHOTO_CAMERA=51;
	private SurveyRecord formRecord;private boolean formEditing;private Task formRead;private Runnable formPhotos;private String pendingPhoto;
	/** Detail keys of trench and borehole logs (the other keys are the form's labels and ParcelDetails' constants). */
	static final String INTERVALS="Intervals (From | To | Lithology)",DEPTH="Total depth (m)";
	/** The signed-in account, or null, kept for this run only; only one whose hasPro() is true opens the shared imagery. */
	AccountService.Account account;
	/** The layers on the map, bottom first as drawn; the vector ones are the home layers HomeLayers keeps. */
	final List<VisualizerLayer> layers=new ArrayList<>();
	/** The operator names GeoJsonLayer.matches knows, in the filter spinner's order. */
	private static final String[] OPERATORS={"contains","=",">=","<="};
	/** The request code asking for the notification permission when earthquake alerts are switched on. */
	private static final int NOTIFY=141;
	/** The Sentinel-2 panel while open (hidden while an image is viewed), and the preview over the map. */
	private AlertDialog sentinelDialog;private LinearLayout sentinelOverlay;
	/** The raster shown as the GEOTIFF basemap (null before one is imported); the DEM preview read for the DEM modes, and the DEM dialog's reveal slider. */
	private GeoReference.Preview geoTiffBasemap;private DemMap demMap;private SeekBar demReveal;
	/** The digitizer's layers, the ids of those drawn on the map, and the digitizer dialog while shown. */
	private final List<DigitizerLayer> digitizerLayers=new ArrayList<>();
	private final Set<String> digitizerDrawn=new HashSet<>();
	private AlertDialog digitizerShown;
	/** The active basemap's attribution, over the map's top edge. */
	private TextView attribution;
	/** The imported MBTiles basemap (restored at start), and the tile source of the custom or Esri basemap. */
	private RasterBasemap imported;
	private XyzTiles xyzTiles;
	private UtmGridOverlay utmGrid;
	/** The tool bar button that brings the observations back after a field survey map. */
	private Button observationsTool;
	/** The IDW column in use, the drawn IDW boundary, and idwBoundaryInUse[0]: that boundary is in use (else the expanded sample hull). */
	private final AssayIdw.Column[] idwColumn=new AssayIdw.Column[1];
	private final SurveyGeometry idwBoundary=new SurveyGeometry(SurveyGeometry.Type.POLYGON);
	private final boolean[] idwBoundaryInUse=new boolean[1];
	/** The loaded survey surface, its drawn boundary, the tools dialog, and the last surface result with the layer showing it. */
	private final SurveySurface[] surface=new SurveySurface[1];
	private final SurveyGeometry surfaceBoundary=new SurveyGeometry(SurveyGeometry.Type.POLYGON);
	private AlertDialog surfaceDialog;
	private volatile GeoJsonLayer surfaceResult;
	private VisualizerLayer surfaceLayer;

	interface Task{void run() throws Exception;}
	interface UriTask{void run(Uri uri) throws Exception;}
	interface Output{void write(OutputStream out) throws Exception;}

	@Override public void onCreate(Bundle saved){
		setTheme(R.style.FieldTheme);
		super.onCreate(saved);
		DisplayUnits.load(this);store=new SurveyStore(this);
		location=new ForegroundLocation(this,this::locationChanged);
		List<SurveyRecord> records=new ArrayList<>();
		try{records=recordsWithTargets();}catch(Exception failed){fail(failed);}
		map=new ObservationMap(this,records);
		root=new FrameLayout(this);root.addView(map,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
		tools=new LinearLayout(this);tools.setBackgroundColor(0xE6FFFFFF);
		HorizontalScrollView bar=new HorizontalScrollView(this);bar.addView(tools);
		LinearLayout screen=new LinearLayout(this);screen.setOrientation(LinearLayout.VERTICAL);screen.addView(root,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));screen.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		observationsTool=tool(R.drawable.ic_tool_home,"Observations",this::showObservations);observationsTool.setVisibility(View.GONE);
		tool(R.drawable.ic_tool_zoom_in,"Zoom in",()->map.changeZoom(1));
		tool(R.drawable.ic_tool_zoom_out,"Zoom out",()->map.changeZoom(-1));
		tool(R.drawable.ic_tool_full,"Fit",map::recenter);
		tool(R.drawable.ic_tool_gps,"My location",this::myLocation);
		tool(R.drawable.ic_tool_menu,"Menu",this::showMenu);
		tool(R.drawable.ic_tool_walk,"Track",this::gpsTrack);
		tool(R.drawable.ic_tool_satellite,"Satellites",this::satellites);
		tool(R.drawable.ic_tool_compass,"Compass",this::compass);
		menu.put("External GNSS receiver…",this::externalGnss);
		menu.put("Stereonet of planes",this::stereonet);
		menu.put("Projects…",this::showProjects);
		tool(R.drawable.ic_tool_add_observation,"Observe",()->capture(SurveyGeometry.Type.POINT,null,null,false));
		tool(R.drawable.ic_tool_point,"Point",()->capture(SurveyGeometry.Type.POINT,null,null,true));
		tool(R.drawable.ic_tool_line,"Line",()->capture(SurveyGeometry.Type.LINE,null,null,false));
		tool(R.drawable.ic_tool_polygon,"Polygon",()->capture(SurveyGeometry.Type.POLYGON,null,null,false));
		menu.put("Observations list",this::showList);
		menu.put("Mining & parcel records…",this::pickMining);
		menu.put("Road inspection…",this::roadInspection);
		map.setFeatureTap(this::showRecord);restoreDraft();
		menu.put("Account…",this::accountDialog);
		menu.put("Land cover…",this::landCoverDialog);
		tool(R.drawable.ic_tool_import,"Import",this::importLayer);
		tool(R.drawable.ic_tool_layers,"Layers",this::showLayers);
		run(()->{layers.addAll(HomeLayers.load(this));map.setGeoJsonLayers(layers);});
		tool(R.drawable.ic_tool_climate,"Weather",this::weather);
		tool(R.drawable.ic_tool_plot,"Quakes",this::earthquakes);
		menu.put("Sentinel-2…",this::sentinel);
		menu.put("GeoTIFF…",this::geoTiffTool);
		menu.put("DEM…",this::demTool);
		tool(R.drawable.ic_tool_3d,"3D",this::terrain3d);
		tool(R.drawable.ic_tool_elevation,"Profile",this::profileTool);
		menu.put("Georeference scan…",this::georeference);
		menu.put("Digitizer…",this::digitizer);
		tool(R.drawable.ic_tool_convert,"Convert",this::showConverter);
		tool(R.drawable.ic_tool_distance,"COGO",this::showCogo);
		tool(R.drawable.ic_tool_area,"Area",this::showBoundary);
		menu.put("COGO traverse…",this::showTraverse);
		tool(R.drawable.ic_tool_analysis,"Analysis",this::showAnalysisTools);
		menu.put("Navigation targets…",this::showTargets);
		menu.put("Import samples…",this::importSamples);
		menu.put("Import structures…",this::importStructures);
		menu.put("Basemap…",this::showBasemaps);menu.put("Display units…",this::showDisplayUnits);menu.put("UTM grid…",this::showUtmGrid);
		tool(R.drawable.ic_tool_grid,"Grid",this::showUtmGrid);
		attribution=label("",10,false);attribution.setBackgroundColor(0xCCFFFFFF);root.addView(attribution,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.END));restoreBasemap();
		menu.put("Questionnaire survey…",()->fieldSurvey("questionnaire"));menu.put("Traffic count…",()->fieldSurvey("traffic"));menu.put("Air quality…",()->fieldSurvey("air"));
		tool(R.drawable.ic_tool_export,"Export",this::showExport);
		tool(R.drawable.ic_tool_coverage,"IDW",this::showIdw);
		tool(R.drawable.ic_tool_elevation,"Surface",this::showSurface);
		setContentView(screen);
		screen.setOnApplyWindowInsetsListener((v,inset)->{v.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());return inset;});screen.requestApplyInsets();
		if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);
		handleIntent(getIntent());
	}
	@Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}
	@Override protected void onStart(){super.onStart();location.start(false);}
	@Override protected void onStop(){location.stop();super.onStop();}
	@Override protected void onDestroy(){ExternalGnssService.listeners.remove(gnssRefresh);if(busyDialog!=null)busyDialog.dismiss();super.onDestroy();}
	@Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==LOCATION)location.start(false);}

	/**
	 * The one entry for intents, from onCreate and onNewIntent alike.
	 */
	private void handleIntent(Intent intent){
		if(intent==null||intent.getAction()==null)return;
		if(EarthquakeAlerts.OPEN.equals(intent.getAction()))earthquakes();
		if(GpsTrackService.OPEN.equals(intent.getAction()))gpsTrack();
		if(FieldSurveyActivity.MAP.equals(intent.getAction()))showSurveyMap(intent);
	}

	private void locationChanged(){Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);map.setCurrentLocation(fix);if(compass!=null)compass.setLocation(fix);}
	private void myLocation(){Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);message("Waiting for a location fix… "+location.searchTimeMillis()/1000+" s");}else map.setCurrentLocation(fix);map.followCurrentLocation();}
	private void showMenu(){String[] names=menu.keySet().toArray(new String[0]);new AlertDialog.Builder(this).setTitle("Tools").setItems(names,(dialog,which)->menu.get(names[which]).run()).show();}

	/**
	 * Decodes a photo no larger than maxSide on its longer side, into a new bitmap on each call.
	 * Returns null, without throwing, when the file is missing or cannot be decoded.
	 */
	static Bitmap photoBitmap(File file,int maxSide){
		BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),bounds);
		if(bounds.outWidth<=0||bounds.outHeight<=0)return null;
		BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;int longer=Math.max(bounds.outWidth,bounds.outHeight);while(longer/(options.inSampleSize*2)>=maxSide)options.inSampleSize*=2;
		Bitmap decoded=BitmapFactory.decodeFile(file.getPath(),options);if(decoded==null)return null;
		float scale=Math.min(1f,maxSide/(float)Math.max(decoded.getWidth(),decoded.getHeight()));if(scale>=1f)return decoded;
		Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);if(scaled!=decoded)decoded.recycle();return scaled;
	}

	/** The current project's id, or null for none; kept across restarts. */
	String currentProject(){return getSharedPreferences("projects",MODE_PRIVATE).getString("current",null);}

	// GPS track, external GNSS, satellites, compass, plane orientation
	/** The track panel; while it is open it shows the recording track each second and draws its route. */
	private void gpsTrack(){
		LinearLayout content=column(),row=new LinearLayout(this);TextView status=label("",15,true),summary=label("",14,false),splits=label("",14,false),error=label("",14,true);error.setTextColor(0xFFB3261E);
		row.addView(button("Start walk",()->startTrack("Walk")));row.addView(button("Start run",()->startTrack("Run")));row.addView(button("Stop",()->startService(new Intent(this,GpsTrackService.class).setAction(GpsTrackService.STOP))));
		content.addView(row);content.addView(status);content.addView(summary);content.addView(splits);content.addView(error);
		Runnable[] tick=new Runnable[1];tick[0]=()->{GpsTrackSession track=GpsTrackService.current;
			if(GpsTrackService.recording&&track!=null){status.setText(track.status);summary.setText(track.summary(SystemClock.elapsedRealtime(),true));splits.setText(track.splitText());map.setRecordedTrack(track.route(),false);}else status.setText("Not recording.");
			error.setText(GpsTrackService.error);if(!isDestroyed())handler.postDelayed(tick[0],1000);};
		tick[0].run();dialog("GPS track",content,"History",this::trackHistory).setOnDismissListener(d->handler.removeCallbacks(tick[0]));
	}
	private void startTrack(String mode){startForegroundService(new Intent(this,GpsTrackService.class).putExtra("mode",mode).putExtra("project",currentProject()));}
	/** The track being recorded, if file is its journal: it is shown from memory, never read while it is appended. */
	private boolean activeTrack(File file){GpsTrackSession track=GpsTrackService.current;return GpsTrackService.recording&&track!=null&&track.file(this).equals(file);}
	/** Saved tracks, newest first, named by their start time. */
	private void trackHistory(){
		List<File> files=GpsTrackSession.files(this);if(files.isEmpty()){message("No recorded tracks yet.");return;}
		String[] names=new String[files.size()];for(int i=0;i<names.length;i++)names[i]=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(Long.parseLong(files.get(i).getName().substring(0,13))))+(activeTrack(files.get(i))?" · recording":"");
		new AlertDialog.Builder(this).setTitle("Track history").setItems(names,(d,which)->{File file=files.get(which);if(activeTrack(file))showTrack(file,GpsTrackService.current);else background("Reading track…",()->GpsTrackSession.read(file),track->showTrack(file,track));}).setNegativeButton("Close",null).show();
	}
	/** One track: its route on the map, summary, splits and elevation profile (a tap on the profile centres the map on that fix), exports and delete. */
	private void showTrack(File file,GpsTrackSession track){
		map.setRecordedTrack(track.route(),true);TrackElevation elevation=new TrackElevation(track);String base="track-"+file.getName().substring(0,13);
		LinearLayout content=column();content.addView(label(track.mode,16,true));content.addView(label(track.summary(SystemClock.elapsedRealtime(),activeTrack(file)),14,false));content.addView(label(track.splitText(),14,false));content.addView(label(elevation.summary(),14,false));
		TrackElevationView profile=new TrackElevationView(this);profile.setData(elevation);content.addView(profile,new LinearLayout.LayoutParams(MATCH_PARENT,dp(180)));
		profile.selection=index->{SurveyGeometry.Vertex point=track.samples.get(index).point;int zoom=map.viewport().zoom;map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(point.x,zoom),MapCoordinates.y(point.y,zoom),zoom));};
		content.addView(button("Export splits CSV",()->{String csv=track.splitCsv();saveText("text/csv",base+"-splits.csv",()->csv);}));
		content.addView(button("Export elevation CSV",()->{String csv=elevation.csv(track);saveText("text/csv",base+"-elevation.csv",()->csv);}));
		content.addView(button("Export elevation PNG",()->{Bitmap image=Bitmap.createBitmap(900,450,Bitmap.Config.ARGB_8888);profile.render(new Canvas(image),900,450);save("image/png",base+"-elevation.png",out->image.compress(Bitmap.CompressFormat.PNG,100,out));}));
		dialog("GPS track",content,"Delete",()->{if(activeTrack(file))throw new IllegalStateException("Stop recording before deleting this track.");if(!file.delete())throw new IOException("Could not delete the track.");map.setRecordedTrack(new ArrayList<>(),false);message("Track deleted.");});
	}
	/** A scrolling dialog with a Close button only. */
	private AlertDialog panel(String title,LinearLayout content){ScrollView scroll=new ScrollView(this);scroll.addView(content);return new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).show();}
	/** Paired receivers (BLUETOOTH_CONNECT is asked for first from Android 12) and the switch back to phone GPS. */
	private void externalGnss(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},BLUETOOTH);message("Allow nearby devices to list paired receivers.");return;}
		BluetoothManager bluetooth=getSystemService(BluetoothManager.class);BluetoothAdapter adapter=bluetooth==null?null:bluetooth.getAdapter();if(adapter==null){message("This device has no Bluetooth.");return;}
		LinearLayout content=column();gnssStatus=label(ExternalGnssService.status,14,true);content.addView(gnssStatus);content.addView(label("Paired receivers",14,false));
		for(BluetoothDevice device:adapter.getBondedDevices())content.addView(button((device.getName()==null?"Receiver":device.getName())+" · "+device.getAddress(),()->startForegroundService(new Intent(this,ExternalGnssService.class).putExtra("address",device.getAddress()))));
		if(adapter.getBondedDevices().isEmpty())content.addView(label("No paired receivers. Pair the receiver in Bluetooth settings first.",14,false));
		content.addView(button("Use phone GPS",()->startService(new Intent(this,ExternalGnssService.class).setAction(ExternalGnssService.STOP))));
		ExternalGnssService.listeners.addIfAbsent(gnssRefresh);panel("External GNSS",content).setOnDismissListener(d->{ExternalGnssService.listeners.remove(gnssRefresh);gnssStatus=null;});
	}
	/** Satellite sky plot and signal bars, listening only while the dialog is open. */
	private void satellites(){
		LinearLayout content=column();TextView summary=label("",14,true),fix=label("",14,false);GnssStatusPanel status=new GnssStatusPanel(this,summary,fix);
		content.addView(summary);content.addView(status.sky,new LinearLayout.LayoutParams(MATCH_PARENT,dp(260)));content.addView(fix);content.addView(status.signals,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
		status.start(location.precise());panel("Satellites",content).setOnDismissListener(d->status.stop());
	}
	/** The compass dial; locationChanged gives it fixes for declination while it is open. */
	private void compass(){
		LinearLayout content=column();TextView readout=label("",22,true);readout.setGravity(Gravity.CENTER);FieldCompass dial=new FieldCompass(this,readout);
		content.addView(readout,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));content.addView(dial,new LinearLayout.LayoutParams(MATCH_PARENT,dp(280)));
		dial.setLocation(location.fix(FixQuality.PREVIEW_AGE_MS));compass=dial;dial.start();panel("Compass",content).setOnDismissListener(d->{dial.stop();compass=null;});
	}
	/**
	 * The form's plane type and orientation, typed (dip and dip direction from true north) or measured with
	 * the phone; typed values win over a reading. The returned task reads them into the record ("No plane" clears both).
	 */
	private Task planeFields(LinearLayout content,SurveyRecord record){
		PlaneOrientation.Type[] types=PlaneOrientation.Type.values();String[] names=new String[types.length+1];names[0]="No plane";for(int i=0;i<types.length;i++)names[i+1]=types[i].label;
		content.addView(label("Plane type",14,true));Spinner type=spinner(names);type.setSelection(record.planeType==null?0:record.planeType.ordinal()+1);content.addView(type);
		boolean manual=record.plane!=null&&"manual".equals(record.plane.source);PlaneOrientation[] measured={manual?null:record.plane};
		EditText dip=edit(content,"Dip (°)",manual?String.valueOf(record.plane.dip):""),direction=edit(content,"Dip direction (° true north)",manual&&record.plane.direction!=null?String.valueOf(record.plane.direction):"");
		TextView reading=label(measured[0]==null?"":"Measured: "+measured[0].summary(),14,false);content.addView(reading);
		content.addView(button("Measure with phone",()->measurePlane(plane->{measured[0]=plane;dip.setText("");direction.setText("");reading.setText("Measured: "+plane.summary());})));
		return()->{int chosen=type.getSelectedItemPosition();if(chosen==0){record.planeType=null;record.plane=null;return;}
			String typedDip=dip.getText().toString().trim(),typedDirection=direction.getText().toString().trim();
			record.plane=measured[0]!=null&&typedDip.isEmpty()&&typedDirection.isEmpty()?measured[0]:new PlaneOrientation(number(typedDip),typedDirection.isEmpty()?null:number(typedDirection),"manual",declination(location.fix(FixQuality.PREVIEW_AGE_MS)));record.planeType=types[chosen-1];};
	}
	/** A typed number, or NaN, which the receiving class (PlaneOrientation, DemMap.render, the survey surface tools) refuses with its own message. */
	private static double number(String text){try{return MyanmarDatum.parseNumber(text);}catch(RuntimeException unreadable){return Double.NaN;}}
	/** Magnetic declination (° east) at the fix today; 0 without a fix. */
	private static double declination(Location fix){return fix==null?0:new GeomagneticField((float)fix.getLatitude(),(float)fix.getLongitude(),fix.hasAltitude()?(float)fix.getAltitude():0,System.currentTimeMillis()).getDeclination();}
	/** A phone reading of the plane it lies on; Capture takes it only once PlaneSensor calls it stable. */
	private void measurePlane(Consumer<PlaneOrientation> done){
		LinearLayout content=column();TextView readout=label("Lay the phone on the plane, screen up.",16,true);PlaneCompassView dial=new PlaneCompassView(this);content.addView(readout);content.addView(dial,new LinearLayout.LayoutParams(MATCH_PARENT,dp(260)));
		PlaneOrientation[] last=new PlaneOrientation[1];boolean[] steady=new boolean[1];
		PlaneSensor sensor=new PlaneSensor(getSystemService(SensorManager.class),declination(location.fix(FixQuality.PREVIEW_AGE_MS)),(plane,stable)->{last[0]=plane;steady[0]=stable;dial.update(plane,stable);readout.setText(plane==null?"Compass unreliable: move away from metal.":plane.summary()+(stable?"\nStable: press Capture.":"\nHold still…"));});
		if(!sensor.start()){message("This device lacks a gravity or magnetic sensor.");return;}
		dialog("Measure plane",content,"Capture",()->{if(!steady[0]||last[0]==null)throw new IllegalStateException("Hold the phone still until the reading is stable.");done.accept(last[0]);}).setOnDismissListener(d->sensor.stop());
	}
	/** Equal-area stereonet of the saved planes, each as its great circle and pole in its type's colour. */
	private void stereonet(){run(()->{
		List<SurveyRecord> planes=new ArrayList<>();for(SurveyRecord saved:store.list())if(saved.plane!=null&&saved.planeType!=null)planes.add(saved);if(planes.isEmpty()){message("No planes saved yet.");return;}
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		View net=new View(this){@Override protected void onDraw(Canvas canvas){float cx=getWidth()/2f,cy=getHeight()/2f,radius=Math.min(cx,cy)-dp(12);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(0xFF596D78);canvas.drawCircle(cx,cy,radius,paint);canvas.drawLine(cx,cy-radius-dp(8),cx,cy-radius+dp(8),paint);
			for(SurveyRecord record:planes){paint.setColor(record.planeType.color);paint.setStyle(Paint.Style.STROKE);Path circle=new Path();
				for(int step=0;step<=90;step++){double[] at=StereonetMath.equalArea(StereonetMath.planePoint(record.plane,Math.PI*step/90));if(step==0)circle.moveTo(cx+(float)at[0]*radius,cy+(float)at[1]*radius);else circle.lineTo(cx+(float)at[0]*radius,cy+(float)at[1]*radius);}
				canvas.drawPath(circle,paint);paint.setStyle(Paint.Style.FILL);double[] pole=StereonetMath.equalArea(StereonetMath.pole(record.plane));canvas.drawCircle(cx+(float)pole[0]*radius,cy+(float)pole[1]*radius,dp(4),paint);}}};
		net.setContentDescription("Stereonet");LinearLayout content=column();content.addView(label("Equal area · north at top · "+planes.size()+" planes: great circles and poles",13,false));content.addView(net,new LinearLayout.LayoutParams(MATCH_PARENT,dp(300)));
		for(PlaneOrientation.Type type:PlaneOrientation.Type.values()){int count=0;for(SurveyRecord record:planes)if(record.planeType==type)count++;if(count>0){TextView key=label(type.label+": "+count,14,true);key.setTextColor(type.color);content.addView(key);}}
		panel("Stereonet",content);});}

	// Projects, the shared sketch tool, capture, browse/edit/delete, mining and parcel records, road inspection
	/**
	 * The shared sketch tool: a panel over the map (status, Undo, Redo, Done, Cancel) while each map tap adds a
	 * vertex, snapped by SketchEditing.snap to the saved features and those of the drawn digitizer layers within map.snapTolerancePixels(). start (null
	 * for none) is copied, never changed; a point keeps its last tap only. Done hands the geometry to done when
	 * validationError() is null, else shows that message and keeps sketching; Cancel drops the sketch.
	 */
	void sketch(SurveyGeometry.Type type,SurveyGeometry start,Consumer<SurveyGeometry> done){
		closeSketch();SurveyGeometry geometry=new SurveyGeometry(type);if(start!=null)geometry.vertices.addAll(start.vertices);
		SketchEditing.History history=new SketchEditing.History(geometry);
		LinearLayout panel=column();panel.setBackgroundColor(0xF0FFFFFF);TextView status=label("",14,false);panel.addView(status);
		LinearLayout row=new LinearLayout(this);panel.addView(row);Button[] buttons=new Button[2];
		Runnable states=()->{buttons[0].setEnabled(!history.undo.isEmpty());buttons[1].setEnabled(!history.redo.isEmpty());};
		Runnable refresh=new GeometryRunnable(this,status,panel,geometry,states,map);
		buttons[0]=button("Undo",()->{if(history.undo())refresh.run();});
		Drawable undo=getDrawable(R.drawable.ic_tool_undo);undo.setBounds(0,0,dp(20),dp(20));buttons[0].setCompoundDrawables(undo,null,null,null);
		buttons[1]=button("Redo",()->{if(history.redo())refresh.run();});
		row.addView(buttons[0]);row.addView(buttons[1]);
		row.addView(button("Done",()->{String error=geometry.validationError();if(error!=null){message(error);return;}closeSketch();run(()->done.accept(geometry));}));
		row.addView(button("Cancel",this::closeSketch));
		sketchPanel=panel;root.addView(panel,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));
		map.setSketch(geometry,tap->{List<SurveyGeometry> targets=new ArrayList<>();for(SurveyRecord saved:map.savedMapRecords())targets.add(saved.geometry());
			for(DigitizerLayer layer:digitizerLayers)if(digitizerDrawn.contains(layer.id))for(DigitizerLayer.Feature feature:layer.features)targets.add(feature.geometry);
			SketchEditing.Snap snap=SketchEditing.snap(tap,targets,map.viewport().zoom,map.snapTolerancePixels());
			history.before();if(type==SurveyGeometry.Type.POINT)geometry.vertices.clear();if(!geometry.append(snap.vertex))history.undo.pop();
			new GeometryRunnable(this,status,panel,geometry,()->{states.run();status.append("\n"+snap.description);},map).run();});
		refresh.run();
	}
	private void closeSketch(){if(sketchPanel==null)return;root.removeView(sketchPanel);sketchPanel=null;map.clearSketch();}
	/**
	 * After each sketch change: vertex count, length (line) or area and perimeter (polygon) in DisplayUnits, and
	 * validationError() or "Ready"; the panel turns green when the geometry is valid. after runs last.
	 */
	void updateSurveyGeometry(TextView status,LinearLayout panel,SurveyGeometry geometry,Runnable after,ObservationMap map){
		int count=geometry.vertices.size();String error=geometry.validationError();
		String size=measure(geometry);
		status.setText(typeWord(geometry.type)+" · "+count+(count==1?" vertex":" vertices")+(size.isEmpty()?"":" · "+size)+"\n"+(error==null?"Ready: press Done.":error));
		panel.setBackgroundColor(error==null?0xF0E3F4EA:0xF0FFFFFF);map.invalidate();if(after!=null)after.run();
	}
	static String typeWord(SurveyGeometry.Type type){return type==SurveyGeometry.Type.POINT?"Point":type==SurveyGeometry.Type.LINE?"Line":"Polygon";}

	/** Projects live in SharedPreferences "projects": "current" holds the chosen id, "names" a JSON object id → name. */
	private JSONObject projects(){try{return new JSONObject(getSharedPreferences("projects",MODE_PRIVATE).getString("names","{}"));}catch(JSONException broken){return new JSONObject();}}
	private void chooseProject(String id){getSharedPreferences("projects",MODE_PRIVATE).edit().putString("current",id).apply();}
	/** Create (name field + Create), choose (one button per project) or None. */
	private void showProjects(){
		JSONObject names=projects();String current=currentProject();LinearLayout content=column();
		content.addView(label("Current: "+(current==null?"none":names.optString(current,current)),14,true));AlertDialog[] shown=new AlertDialog[1];
		for(Iterator<String> ids=names.keys();ids.hasNext();){String id=ids.next();content.addView(button("Use "+names.optString(id),()->{chooseProject(id);shown[0].dismiss();message("Project: "+names.optString(id));}));}
		content.addView(button("No project",()->{chooseProject(null);shown[0].dismiss();message("No project chosen.");}));
		EditText name=edit(content,"New project","");
		shown[0]=dialog("Projects",content,"Create",()->{String text=name.getText().toString().trim();String id=UUID.randomUUID().toString();names.put(id,text);getSharedPreferences("projects",MODE_PRIVATE).edit().putString("names",names.toString()).putString("current",id).apply();message("Project: "+text);});
	}
	/**
	 * Starts a capture: a point at the GPS fix (tap false) or tapped on the map (tap true), or a sketched line or
	 * polygon; then the form. New records carry the current project, the mining type and the road chosen.
	 */
	private void capture(SurveyGeometry.Type type,Mining mining,String roadId,boolean tap){
		SurveyRecord record=new SurveyRecord();record.mining=mining;record.roadId=roadId;record.projectId=currentProject();
		if(type==SurveyGeometry.Type.POINT&&tap)sketch(type,null,point->{record.longitude=point.vertices.get(0).x;record.latitude=point.vertices.get(0).y;form(record,false);});
		else if(type==SurveyGeometry.Type.POINT){setFix(record,location.fix(FixQuality.SAMPLE_AGE_MS));form(record,false);}
		else sketch(type,null,shape->{record.sketch=shape;setFix(record,location.fix(FixQuality.SAMPLE_AGE_MS));form(record,false);});
	}
	/** The receiver's metadata goes into record.gnss only while an external receiver is connected. */
	private void setFix(SurveyRecord record,Location fix){if(fix==null)return;record.latitude=fix.getLatitude();record.longitude=fix.getLongitude();record.accuracy=fix.hasAccuracy()?fix.getAccuracy():null;record.fixTime=fix.getTime();record.gnss=ExternalGnssService.connected?ExternalGnssService.metadata(fix):new JSONObject();}
	/** The detail fields of each mining type, in form order. */
	static String[] miningFields(Mining type){switch(type){
		case SAMPLE:return new String[]{"Sample type",ParcelDetails.DATE};
		case TRENCH:return new String[]{ParcelDetails.DATE,INTERVALS};
		case BOREHOLE:return new String[]{DEPTH,ParcelDetails.DATE,INTERVALS};
		case MONITOR:return new String[]{ParcelDetails.DATE,"Condition"};
		default:return new String[]{ParcelDetails.PRICE,ParcelDetails.PRICE_TYPE,ParcelDetails.DEED_AREA,ParcelDetails.FRONTAGE,ParcelDetails.ACCESS,ParcelDetails.CONTACT,ParcelDetails.DATE};}}
	private String title(SurveyRecord record){return !record.site.isEmpty()?record.site:!record.category.isEmpty()?record.category:"Observation";}
	private String measure(SurveyGeometry geometry){DisplayUnits units=DisplayUnits.current;return geometry.vertices.isEmpty()?"":geometry.type==SurveyGeometry.Type.POLYGON?units.area(geometry.areaSquareMeters())+" · perimeter "+units.length(geometry.lengthMeters()):geometry.type==SurveyGeometry.Type.LINE?units.length(geometry.lengthMeters()):units.location(geometry.vertices.get(0).y,geometry.vertices.get(0).x);}
	private String place(SurveyRecord record){String fix=record.hasCoordinates()?DisplayUnits.current.location(record.latitude,record.longitude)+(record.accuracy==null?"":String.format(Locale.US," · ±%.0f m",record.accuracy)):"No location yet";return record.sketch==null?fix:typeWord(record.sketch.type)+" · "+record.sketch.vertices.size()+" vertices · "+measure(record.sketch)+"\n"+fix;}
	/** Thumbnails of the photos; a tap opens one through PhotoProvider. */
	private void thumbnails(LinearLayout row,List<String> names){row.removeAllViews();for(String name:names){ObservationThumbnail thumb=new ObservationThumbnail(this,store.photo(name));thumb.setContentDescription("Photo "+name);thumb.setOnClickListener(v->run(()->startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://"+getPackageName()+".photos/"+name),"image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))));row.addView(thumb,new LinearLayout.LayoutParams(dp(72),dp(72)));}}
	private View strip(LinearLayout row){HorizontalScrollView out=new HorizontalScrollView(this);out.addView(row);return out;}

	/**
	 * The capture form, also for editing a saved record (a copy of it). A new record's form is kept as the draft
	 * (onPause, each photo); Close drops the draft and the photos added in this form.
	 */
	private void form(SurveyRecord record,boolean editing){
		formRecord=record;formEditing=editing;List<String> before=new ArrayList<>(editing?record.photos:new ArrayList<>());
		LinearLayout content=column();TextView where=label(place(record),14,false);content.addView(where);
		if(record.sketch==null)content.addView(button("Use current location",()->{Location fix=location.fix(FixQuality.SAMPLE_AGE_MS);if(fix==null){message("Waiting for a location fix…");return;}setFix(record,fix);where.setText(place(record));}));
		if(record.mining!=null)content.addView(label(record.mining.title,16,true));
		EditText site=edit(content,record.mining==Mining.PARCEL?"Parcel ID":record.mining==Mining.SAMPLE?"Sample ID":"Site",record.site),category=edit(content,"Category",record.category),notes=edit(content,"Notes",record.notes);notes.setSingleLine(false);
		Map<String,EditText> details=new LinkedHashMap<>();
		if(record.mining!=null)for(String key:miningFields(record.mining)){EditText field=edit(content,key,record.miningDetails.optString(key));if(key.equals(INTERVALS)){field.setSingleLine(false);field.setMinLines(3);}details.put(key,field);}
		Task[] readRoad={()->{}};List<SurveyRecord> roads=new ArrayList<>();
		if(record.sketch==null){try{for(SurveyRecord saved:store.list())if(saved.sketch!=null&&saved.sketch.type==SurveyGeometry.Type.LINE&&!saved.id.equals(record.id))roads.add(saved);}catch(Exception failed){fail(failed);}}
		if(!roads.isEmpty()){
			String[] names=new String[roads.size()+1];names[0]="No road";int chosen=0;for(int i=0;i<roads.size();i++){names[i+1]=title(roads.get(i));if(roads.get(i).id.equals(record.roadId))chosen=i+1;}
			content.addView(label("Road",14,true));Spinner road=spinner(names);road.setSelection(chosen);content.addView(road);
			String[] sides={"Auto","Left","Right","Center"};content.addView(label("Side",14,true));Spinner side=spinner(sides);side.setSelection(Math.max(0,Arrays.asList(sides).indexOf(record.roadSideOverride)));content.addView(side);
			EditText damage=edit(content,"Damage length (m)",record.damageLength==null?"":String.valueOf(record.damageLength));
			SurveyRecord.InspectionStatus[] statuses=SurveyRecord.InspectionStatus.values();String[] states=new String[statuses.length+1];states[0]="No status";for(int i=0;i<statuses.length;i++)states[i+1]=statuses[i].label;
			content.addView(label("Inspection status",14,true));Spinner state=spinner(states);state.setSelection(record.inspectionStatus==null?0:record.inspectionStatus.ordinal()+1);content.addView(state);
			readRoad[0]=()->{int pick=road.getSelectedItemPosition();record.roadId=pick==0?null:roads.get(pick-1).id;record.roadSideOverride=sides[side.getSelectedItemPosition()];String length=damage.getText().toString().trim();record.damageLength=length.isEmpty()?null:MyanmarDatum.parseNumber(length);int status=state.getSelectedItemPosition();record.inspectionStatus=status==0?null:statuses[status-1];};
		}
		Task readPlane=planeFields(content,record);
		content.addView(label("Photos",14,true));LinearLayout photos=new LinearLayout(this);content.addView(strip(photos));formPhotos=()->thumbnails(photos,record.photos);formPhotos.run();
		LinearLayout row=new LinearLayout(this);content.addView(row);Button camera=button("Camera",this::takePhoto),gallery=button("Gallery",this::pickPhoto);row.addView(camera);row.addView(gallery);
		TextView status=label("",13,false);content.addView(status);
		formRead=()->{record.site=site.getText().toString().trim();record.category=category.getText().toString().trim();record.notes=notes.getText().toString().trim();for(Map.Entry<String,EditText> detail:details.entrySet())record.miningDetails.put(detail.getKey(),detail.getValue().getText().toString().trim());readRoad[0].run();readPlane.run();};
		AlertDialog[] shown=new AlertDialog[1];
		shown[0]=dialog(editing?"Edit observation":"New observation",content,"Save",()->{formRead.run();SurveyRecord[] saved=new SurveyRecord[1];new SaveRecordRunnable(this,record,saved,status,shown[0].getButton(AlertDialog.BUTTON_POSITIVE),editing,null,camera,gallery,map).run();if(editing)showRecord(saved[0]);});
		Runnable discard=()->{if(formRecord!=record)return;formRecord=null;for(String photo:record.photos)if(!before.contains(photo))store.photo(photo).delete();if(!editing)store.clearDraft();};
		shown[0].getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v->{discard.run();shown[0].dismiss();});shown[0].setOnCancelListener(cancelled->discard.run());
	}
	/**
	 * The form's save step: checks a trench or borehole interval log (trench depth = the line's length; borehole
	 * depth = its total depth) or the parcel fields, places a point on its road (SpatialAnalysis.roadPosition; a
	 * side other than Auto overrides), stores it (SurveyStore.save; its duplicate-id message is thrown on), redraws
	 * the map and drops a new record's draft. saved[0] receives the stored record; status shows the outcome; the
	 * save button is off while saving, camera and gallery once stored. file is not used by this form (null).
	 */
	void saveSurveyRecord(SurveyRecord record,SurveyRecord[] saved,TextView status,Button save,boolean editing,File file,Button camera,Button gallery,ObservationMap map){
		save.setEnabled(false);
		try{
			String log=record.miningDetails.optString(INTERVALS);
			if(record.mining==Mining.TRENCH)Mining.checkIntervals(log,record.geometry().lengthMeters(),false);
			if(record.mining==Mining.BOREHOLE&&!log.trim().isEmpty())Mining.checkIntervals(log,MyanmarDatum.parseNumber(record.miningDetails.optString(DEPTH)),true);
			if(record.mining==Mining.PARCEL)ParcelDetails.validate(record);
			if(record.roadId==null){record.roadName=null;record.roadSide=null;record.roadChainage=null;record.roadOffset=null;}
			else{SurveyRecord road=null;for(SurveyRecord line:store.list())if(line.id.equals(record.roadId)&&line.sketch!=null)road=line;
				if(road==null)throw new IllegalArgumentException("The chosen road is no longer saved.");
				if(!record.hasCoordinates())throw new IllegalArgumentException("Add the location before placing it on the road.");
				SpatialAnalysis.RoadPosition position=SpatialAnalysis.roadPosition(road.sketch.vertices,new SurveyGeometry.Vertex(record.longitude,record.latitude));
				record.roadName=road.site;record.roadChainage=position.chainage;record.roadOffset=position.offset;record.roadSide="Auto".equals(record.roadSideOverride)?position.side:record.roadSideOverride;}
			record.savedTime=System.currentTimeMillis();store.save(record);
			plotWithTargets();if(!editing)store.clearDraft();if(formRecord==record)formRecord=null;
			saved[0]=record;status.setText("Saved.");camera.setEnabled(false);gallery.setEnabled(false);message(title(record)+" saved.");
		}catch(IOException|JSONException failed){status.setText(failed.getMessage());save.setEnabled(true);throw new IllegalStateException(failed.getMessage(),failed);}
		catch(RuntimeException failed){status.setText(failed.getMessage());save.setEnabled(true);throw failed;}
	}
	private void takePhoto(){run(()->{store.preparePhotos();pendingPhoto=UUID.randomUUID()+".jpg";Uri output=Uri.parse("content://"+getPackageName()+".photos/"+pendingPhoto);Intent shot=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,output).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);shot.setClipData(ClipData.newRawUri("Observation photo",output));saveFormDraft();startActivityForResult(shot,PHOTO_CAMERA);});}
	/** The camera wrote straight into SurveyStore.photo(name); an empty or cancelled shot is deleted. */
	private void cameraResult(boolean ok){String name=pendingPhoto;pendingPhoto=null;if(!PhotoNames.isValid(name))return;File photo=store.photo(name);if(ok&&photo.length()>0)addPhoto(name);else photo.delete();}
	/** A gallery pick is copied into SurveyStore.photo under a new name. */
	private void pickPhoto(){open("image/*",uri->background("Copying photo…",()->{store.preparePhotos();String name=UUID.randomUUID()+".jpg";try(InputStream in=input(uri);OutputStream out=new FileOutputStream(store.photo(name))){in.transferTo(out);}return name;},this::addPhoto));}
	private void addPhoto(String name){if(formRecord==null){store.photo(name).delete();return;}formRecord.photos.add(name);formPhotos.run();saveFormDraft();}
	/** The draft is the new record's JSON plus "pendingPhoto", the camera shot awaited. */
	private void saveFormDraft(){if(formRecord==null||formEditing)return;try{formRead.run();}catch(Exception unreadable){}try{store.saveDraft(formRecord.toJson().put("pendingPhoto",pendingPhoto));}catch(Exception failed){fail(failed);}}
	@Override protected void onPause(){saveFormDraft();super.onPause();}
	private void restoreDraft(){try{JSONObject draft=store.readDraft();if(draft==null)return;pendingPhoto=draft.optString("pendingPhoto",null);form(SurveyRecord.fromJson(draft),false);message("Unsaved observation restored.");}catch(Exception failed){store.clearDraft();fail(failed);}}

	/** A record's fields, place, measures, mining/parcel/road summaries and photos; Edit and Delete. */
	private void showRecord(SurveyRecord record){
		LinearLayout content=column();if(record.mining!=null)content.addView(label(record.mining.title,14,true));
		content.addView(label(place(record),14,false));
		if(!record.category.isEmpty())content.addView(label("Category: "+record.category,14,false));
		if(!record.notes.isEmpty())content.addView(label(record.notes,14,false));
		if(record.projectId!=null)content.addView(label("Project: "+projects().optString(record.projectId,record.projectId),13,false));
		if(record.mining==Mining.PARCEL){try{for(String line:ParcelDetails.summary(record))content.addView(label(line,14,false));}catch(RuntimeException invalid){content.addView(label(invalid.getMessage(),14,false));}}
		else if(record.mining!=null)for(Iterator<String> keys=record.miningDetails.keys();keys.hasNext();){String key=keys.next(),value=record.miningDetails.optString(key);if(!value.isEmpty())content.addView(label(key+": "+value,14,false));}
		String road=record.roadSummary();if(!road.isEmpty())content.addView(label((record.roadName==null||record.roadName.isEmpty()?"":record.roadName+" · ")+road,14,false));
		if(record.damageLength!=null)content.addView(label("Damage length: "+DisplayUnits.current.length(record.damageLength),14,false));
		if(record.inspectionStatus!=null){TextView state=label(record.inspectionStatus.label,14,true);state.setTextColor(record.inspectionStatus.color);content.addView(state);}
		LinearLayout photos=new LinearLayout(this);thumbnails(photos,record.photos);content.addView(strip(photos));
		AlertDialog[] shown=new AlertDialog[1];
		content.addView(button("Delete…",()->new AlertDialog.Builder(this).setMessage("Delete this observation and its photos?").setNegativeButton("Keep",null).setPositiveButton("Delete",(asked,which)->run(()->{store.delete(record);plotWithTargets();shown[0].dismiss();message("Observation deleted.");})).show()));
		shown[0]=dialog(title(record),content,"Edit",()->form(SurveyRecord.fromJson(record.toJson()),true));
	}
	private void showList(){run(()->{List<SurveyRecord> all=store.list();if(all.isEmpty()){message("No observations saved yet.");return;}String[] rows=new String[all.size()];for(int i=0;i<rows.length;i++){SurveyRecord record=all.get(i);rows[i]=title(record)+" · "+typeWord(record.geometry().type)+(record.mining==null?"":" · "+record.mining.title);}new AlertDialog.Builder(this).setTitle("Observations").setItems(rows,(list,which)->showRecord(all.get(which))).show();});}
	/** The type sets the geometry (a point at the GPS fix, or a sketched line or polygon). */
	private void pickMining(){Mining[] types=Mining.values();String[] rows=new String[types.length];for(int i=0;i<types.length;i++)rows[i]=types[i].title+" ("+typeWord(types[i].geometry)+")\n"+types[i].description;new AlertDialog.Builder(this).setTitle("Mining & parcel records").setItems(rows,(list,which)->capture(types[which].geometry,types[which],null,false)).show();}
	/** A saved line is the road; the inspection point is taken at the GPS fix. */
	private void roadInspection(){run(()->{List<SurveyRecord> roads=new ArrayList<>();for(SurveyRecord saved:store.list())if(saved.sketch!=null&&saved.sketch.type==SurveyGeometry.Type.LINE)roads.add(saved);if(roads.isEmpty()){message("Save a line observation for the road first.");return;}String[] names=new String[roads.size()];for(int i=0;i<names.length;i++)names[i]=title(roads.get(i));new AlertDialog.Builder(this).setTitle("Road").setItems(names,(list,which)->capture(SurveyGeometry.Type.POINT,null,roads.get(which).id,false)).show();});}
	// Account and land cover
	/** The account dialog: login, register, resend verification, reset password and log out, with AccountService's messages. */
	private void accountDialog(){
		AccountService service=new AccountService(this);LinearLayout sheet=column();TextView state=label(accountState(),14,true);sheet.addView(state);
		EditText email=edit(sheet,"Email",account==null?"":account.email),password=edit(sheet,"Password","");password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		sheet.addView(button("Login",()->background("Signing in…",()->service.login(email.getText().toString().trim(),password.getText().toString()),signedIn->{account=signedIn;map.refreshLandCoverAccess(signedIn);state.setText(accountState());message(signedIn.verified?"Signed in.":"Signed in. Open the link in the verification email, then log in again.");})));
		sheet.addView(button("Register",()->background("Creating account…",()->{service.register(email.getText().toString().trim(),password.getText().toString());return email;},done->message("Account created. Open the link in the verification email, then log in."))));
		sheet.addView(button("Resend verification",()->background("Sending…",()->{service.resendVerification(email.getText().toString().trim(),password.getText().toString());return email;},done->message("Verification email sent."))));
		sheet.addView(button("Reset password",()->background("Sending…",()->{service.resetPassword(email.getText().toString().trim());return email;},done->message("Password reset email sent."))));
		sheet.addView(button("Log out",()->{account=null;map.refreshLandCoverAccess(null);state.setText(accountState());message("Signed out.");}));
		panel("Account",sheet);
	}
	private String accountState(){return account==null?"Not signed in.":account.email+(account.verified?" · verified":" · email not verified")+(account.hasPro()?" · Pro active":" · Pro off");}
	/** Refreshes the ID token before use and hands it to the map's land cover layer; without an account, then gets null. */
	private void withFreshAccount(Consumer<AccountService.Account> then){
		AccountService.Account old=account;if(old==null){then.accept(null);return;}
		background("Refreshing sign-in…",()->new AccountService(this).refresh(old),fresh->{account=fresh;map.refreshLandCoverAccess(fresh);then.accept(fresh);});
	}
	/** Land cover: off, ESA WorldCover or Dynamic World for a month; opacity, legend, identify on a tap and the Dynamic World explorer. */
	private void landCoverDialog(){
		LandCover current=map.landCover();LinearLayout sheet=column();
		Spinner layer=spinner("Off","ESA WorldCover 2021","Dynamic World · monthly");layer.setSelection(current==null?0:current.dynamic()?2:1);sheet.addView(layer);
		EditText month=edit(sheet,"Dynamic World month · YYYY-MM",current!=null&&current.dynamic()?current.month:YearMonth.now().minusMonths(1).toString());
		EditText opacity=edit(sheet,"Opacity · %",String.valueOf(Math.round(map.landCoverOpacity()*100)));opacity.setInputType(InputType.TYPE_CLASS_NUMBER);
		LinearLayout legend=column();sheet.addView(legend);
		onPick(layer,position->{legend.removeAllViews();if(position==0)return;LandCover shown=new LandCover(position==2?"":null,null);String[] names=shown.names();for(int i=0;i<names.length;i++){TextView row=label("■  "+names[i],14,false);SpannableString text=new SpannableString(row.getText());text.setSpan(new ForegroundColorSpan(shown.color(i)),0,1,0);row.setText(text);legend.addView(row);}});
		AlertDialog[] shown=new AlertDialog[1];
		sheet.addView(button("Identify land cover at a tap",()->{if(shown[0]!=null)shown[0].dismiss();identifyLandCover();}));
		sheet.addView(button("Open Dynamic World explorer",()->run(()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(LandCover.DYNAMIC_WORLD_EXPLORER))))));
		shown[0]=dialog("Land cover",sheet,"Apply",()->{
			map.setLandCoverOpacity(Integer.parseInt(opacity.getText().toString().trim())/100f);int choice=layer.getSelectedItemPosition();
			if(choice==0){map.setLandCover(null);return;}
			if(choice==1){map.setLandCover(new LandCover(null,account));return;}
			String chosen=month.getText().toString().trim();
			withFreshAccount(fresh->{LandCover cover=new LandCover(chosen,fresh);map.setLandCover(cover);if(!cover.allowed())message("Log in with a verified account to show Dynamic World.");});
		});
	}
	/** The next map tap asks the active land cover layer for its class there, off the UI thread. */
	private void identifyLandCover(){
		LandCover cover=map.landCover();
		if(cover==null){message("Choose a land cover layer first.");return;}
		if(account==null){message("Log in to identify land cover.");return;}
		message("Tap the map to identify land cover.");
		map.identifyLandCover(vertex->withFreshAccount(fresh->background("Identifying land cover…",()->cover.query("identify",new JSONObject().put("longitude",vertex.x).put("latitude",vertex.y)),answer->run(()->{
			int value=answer.getInt("value");String name="Unknown class "+value;for(int i=0;i<cover.names().length;i++)if(cover.code(i)==value)name=cover.names()[i];
			new AlertDialog.Builder(this).setTitle(cover.title()).setMessage(name+"\n"+DisplayUnits.current.location(vertex.y,vertex.x)).setPositiveButton("OK",null).show();
		}))));
	}
	// Vector layers and map projects
	/** Import tool: a .kml, .kmz or .zip (shapefile) goes through VectorImport, anything else is read as GeoJSON; the layer goes on top and the view fits it. */
	private void importLayer(){open("*/*",uri->{String name=name(uri);background("Importing "+name+"…",()->{try(InputStream in=input(uri)){return new VisualizerLayer(vectorImport(name)?new GeoJsonLayer(VectorImport.read(in,name)):GeoJsonLayer.read(in),name);}},layer->{layers.add(layer);layersChanged();map.fitGeoJson(layer.data);message(name+": "+layer.data.features.size()+" features.");});});}
	/** KML, KMZ and zipped shapefiles go through VectorImport; other files are read as GeoJSON. */
	private static boolean vectorImport(String name){String lower=name.toLowerCase(Locale.ROOT);return lower.endsWith(".kml")||lower.endsWith(".kmz")||lower.endsWith(".zip");}
	/** Redraws the layers and saves the vector ones as the home layers, off the UI thread and in order. */
	private void layersChanged(){map.setGeoJsonLayers(layers);List<VisualizerLayer> home=new ArrayList<>();for(VisualizerLayer layer:layers)if(layer.data!=null)home.add(layer);WORK.execute(()->{try{HomeLayers.save(this,home);}catch(Exception failed){handler.post(()->fail(failed));}});}
	/** Layers tool: the layers top first, each with visibility, opacity, order, zoom to, swipe compare, remove and (vector) style, filter and table; then zoom to the visible layers, identify and projects. */
	private void showLayers(){LinearLayout content=column();AlertDialog[] box={null};Runnable reopen=()->{box[0].dismiss();showLayers();};
		if(layers.isEmpty())content.addView(label("No layers yet: Import adds GeoJSON, KML, KMZ or a zipped shapefile.",14,false));
		for(int i=layers.size()-1;i>=0;i--){VisualizerLayer layer=layers.get(i);int index=i;content.addView(label(layer.name,16,true));
			CheckBox visible=check("Visible",layer.visible);visible.setOnCheckedChangeListener((view,on)->{layer.visible=on;layersChanged();});content.addView(visible);
			content.addView(label("Opacity",14,false));content.addView(seek(Math.round(layer.opacity*100),value->{layer.opacity=value/100f;map.invalidate();}));
			LinearLayout row=new LinearLayout(this);HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.addView(row);content.addView(scroll);
			row.addView(button("Up",()->{if(index<layers.size()-1){Collections.swap(layers,index,index+1);layersChanged();}reopen.run();}));
			row.addView(button("Down",()->{if(index>0){Collections.swap(layers,index,index-1);layersChanged();}reopen.run();}));
			row.addView(button("Zoom to",()->{box[0].dismiss();if(layer.data!=null)map.fitGeoJson(layer.data);else map.fitRaster(layer.raster);}));
			row.addView(button(map.swipeLayer==layer?"Stop swipe":"Swipe",()->{map.swipeLayer=map.swipeLayer==layer?null:layer;map.invalidate();reopen.run();}));
			if(layer.data!=null){row.addView(button("Style…",()->{box[0].dismiss();run(()->styleLayer(layer));}));row.addView(button("Filter…",()->{box[0].dismiss();filterLayer(layer.data);}));row.addView(button("Table…",()->{box[0].dismiss();attributeTable(layer);}));}
			row.addView(button("Remove",()->{layers.remove(layer);if(map.swipeLayer==layer)map.swipeLayer=null;layersChanged();reopen.run();}));}
		if(map.swipeLayer!=null){content.addView(label("Swipe divider",14,true));content.addView(seek(Math.round(map.swipeFraction*100),value->{map.swipeFraction=value/100f;map.invalidate();}));}
		content.addView(button("Zoom to visible layers",()->{box[0].dismiss();if(!map.fitVisibleGeoJson())message("No visible layer has features.");}));
		content.addView(button("Identify a feature",()->{box[0].dismiss();identify();}));
		content.addView(button("Save map project…",()->{box[0].dismiss();saveProject();}));
		content.addView(button("Map projects…",()->{box[0].dismiss();mapProjects();}));
		box[0]=panel("Layers",content);}
	/** A 0–100 slider reporting every move. */
	private SeekBar seek(int value,IntConsumer change){SeekBar out=new SeekBar(this);out.setMax(100);out.setProgress(value);out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar bar,int progress,boolean user){change.accept(progress);}@Override public void onStartTrackingTouch(SeekBar bar){}@Override public void onStopTrackingTouch(SeekBar bar){}});return out;}
	/**
	 * Style: one class, a class per value, or five equal intervals of a numeric field; the classes' colours
	 * (#RRGGBB, kept for classes that stay), labels, zoom ranges and sizes.
	 */
	private void styleLayer(VisualizerLayer layer)throws JSONException{GeoJsonLayer data=layer.data;JSONObject style=data.savedStyle();LinearLayout content=column();String[] fields=data.fields.toArray(new String[0]);
		List<String> labelled=new ArrayList<>(data.fields);labelled.add(0,"(none)");
		content.addView(label("Style",14,true));Spinner mode=spinner("Single","Categorised","Graduated");mode.setSelection(!style.has("field")?0:style.optBoolean("graduated")?2:1);content.addView(mode);
		content.addView(label("By field",14,true));Spinner field=spinner(fields);field.setSelection(Math.max(0,data.fields.indexOf(style.optString("field"))));content.addView(field);
		content.addView(label("Labels",14,true));Spinner labels=spinner(labelled.toArray(new String[0]));labels.setSelection(Math.max(0,labelled.indexOf(style.optString("labels","(none)"))));content.addView(labels);
		Map<String,EditText> colours=new LinkedHashMap<>();for(Map.Entry<String,Integer> entry:data.legend().entrySet()){EditText colour=edit(content,entry.getKey(),String.format("#%06X",entry.getValue()&0xFFFFFF));colour.setTextColor(entry.getValue()|0xFF000000);colours.put(entry.getKey(),colour);}
		EditText min=edit(content,"Shown from zoom",""+data.minZoom),max=edit(content,"Shown to zoom",""+data.maxZoom),labelMin=edit(content,"Labels from zoom",""+data.labelMinZoom),labelMax=edit(content,"Labels to zoom",""+data.labelMaxZoom);
		EditText radius=edit(content,"Point radius (dp)",""+data.pointRadius),width=edit(content,"Line width (dp)",""+data.lineWidth),size=edit(content,"Label size (dp)",""+data.labelSize),halo=edit(content,"Label halo (dp)",""+data.haloWidth);
		dialog("Style: "+layer.name,content,"Apply",()->{int[] zooms={Integer.parseInt(min.getText().toString().trim()),Integer.parseInt(max.getText().toString().trim()),Integer.parseInt(labelMin.getText().toString().trim()),Integer.parseInt(labelMax.getText().toString().trim())};
			float[] sizes={Float.parseFloat(radius.getText().toString()),Float.parseFloat(width.getText().toString()),Float.parseFloat(size.getText().toString()),Float.parseFloat(halo.getText().toString())};
			Map<String,Integer> parsed=new LinkedHashMap<>();for(Map.Entry<String,EditText> entry:colours.entrySet())parsed.put(entry.getKey(),Color.parseColor(entry.getValue().getText().toString().trim()));
			int chosen=mode.getSelectedItemPosition();String by=chosen==0||fields.length==0?null:fields[field.getSelectedItemPosition()];
			if(!data.style(by,chosen==2))throw new IOException(by+" has no numeric values.");
			for(Map.Entry<String,Integer> entry:parsed.entrySet())data.setClassColor(entry.getKey(),entry.getValue());
			data.setLabels(labels.getSelectedItemPosition()==0?null:labelled.get(labels.getSelectedItemPosition()));
			data.minZoom=zooms[0];data.maxZoom=zooms[1];data.labelMinZoom=zooms[2];data.labelMaxZoom=zooms[3];data.pointRadius=sizes[0];data.lineWidth=sizes[1];data.labelSize=sizes[2];data.haloWidth=sizes[3];map.invalidate();});}
	/** Filter and select: the layer then draws only the features passing field, operator and value, and exactly those are selected. */
	private void filterLayer(GeoJsonLayer data){LinearLayout content=column();List<String> fields=new ArrayList<>(data.fields);fields.add(0,"");String[] shown=fields.toArray(new String[0]);shown[0]="Any field";
		content.addView(label("Field",14,true));Spinner field=spinner(shown);field.setSelection(Math.max(0,fields.indexOf(data.filterField)));content.addView(field);
		content.addView(label("Operator",14,true));Spinner operator=spinner(OPERATORS);operator.setSelection(Math.max(0,Arrays.asList(OPERATORS).indexOf(data.filterOperator)));content.addView(operator);
		EditText value=edit(content,"Value (empty: all features)",data.filterValue);
		ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog box=new AlertDialog.Builder(this).setTitle("Filter and select").setView(scroll).setNegativeButton("Close",null).setPositiveButton("Select",null).create();
		GeoJsonRunnable select=new GeoJsonRunnable(this,data,field,fields,OPERATORS,operator,value,box);box.setOnShowListener(opened->box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->select.run()));box.show();}
	/** The filter dialog's Select, through GeoJsonRunnable: fields holds "" (any field) first, as the spinner shows them. */
	void applyGeoJsonSelection(GeoJsonLayer layer,Spinner field,List fields,String[] operators,Spinner operator,EditText value,AlertDialog dialog){layer.filterField=(String)fields.get(field.getSelectedItemPosition());layer.filterOperator=operators[operator.getSelectedItemPosition()];layer.filterValue=value.getText().toString();layer.selectFiltered();map.invalidate();dialog.dismiss();message(layer.rows().size()+" of "+layer.features.size()+" features selected.");}
	/** Attribute table of the rows passing the filter; ticking a row selects its feature. Exports the table as CSV and the selection as GeoJSON. */
	private void attributeTable(VisualizerLayer layer){GeoJsonLayer data=layer.data;List<Integer> rows=data.rows();String[] items=new String[rows.size()];boolean[] ticked=new boolean[rows.size()];String base=layer.name.replaceFirst("\\.[^.]*$","");
		for(int i=0;i<items.length;i++){int row=rows.get(i);StringBuilder text=new StringBuilder("#"+(row+1));for(String field:data.fields)text.append(" · ").append(field).append(": ").append(data.attributes(row).optString(field,""));items[i]=text.toString();ticked[i]=data.selected(row);}
		new AlertDialog.Builder(this).setTitle(layer.name+": "+rows.size()+" rows").setMultiChoiceItems(items,ticked,(shown,which,on)->data.select(rows.get(which),on)).setNegativeButton("Close",null)
			.setPositiveButton("Table CSV",(shown,which)->saveText("text/csv",base+".csv",()->data.tableCsv(false)))
			.setNeutralButton("Selection GeoJSON",(shown,which)->run(()->{JSONObject selection=data.selectedGeoJson();saveText("application/geo+json",base+"-selection.geojson",()->selection.toString());})).show();}
	/** Identify: the next map tap shows the attributes of the top drawn vector feature within 12 dp (in zoom-0 units for identify). */
	private void identify(){message("Tap a feature on the map.");map.setMapTap(vertex->{map.setMapTap(null);double tolerance=dp(12)/(map.exportTileScale()*(double)(1<<map.viewport().zoom));
		for(int i=layers.size()-1;i>=0;i--){VisualizerLayer layer=layers.get(i);String found=layer.isDrawn()&&layer.data!=null?layer.data.identify(vertex,tolerance):null;if(found!=null){new AlertDialog.Builder(this).setTitle(layer.name).setMessage(found).setPositiveButton("Close",null).show();return;}}
		message("No layer feature here.");});}
	private File projectsFolder(){return new File(getFilesDir(),"map-projects");}
	/** Save project: the layers (at most 8, as VisualizerProject.load takes) with their styles, the view and the basemap, under a name. */
	private void saveProject(){LinearLayout content=column();EditText name=edit(content,"Project name","Map project");
		dialog("Save map project",content,"Save",()->{if(layers.size()>8)throw new IOException("A project holds at most 8 layers.");JSONObject manifest=VisualizerProject.snapshot(layers,map.viewport(),name.getText().toString(),map.basemap().name());File folder=projectsFolder();background("Saving project…",()->{VisualizerProject.save(folder,manifest);return folder;},done->message("Project saved."));});}
	/** Projects: the saved ones, newest first, by name and date. */
	private void mapProjects(){background("Reading projects…",()->{Map<String,File> found=new LinkedHashMap<>();File[] folders=projectsFolder().listFiles(File::isDirectory);List<File> files=new ArrayList<>();if(folders!=null)for(File folder:folders)if(new File(folder,"project.json").isFile())files.add(new File(folder,"project.json"));
			files.sort((a,b)->Long.compare(b.lastModified(),a.lastModified()));DateFormat format=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);for(File file:files)found.put(VisualizerProject.read(file).optString("name")+" · "+format.format(new Date(file.lastModified())),file);return found;},
		found->{if(found.isEmpty()){message("No saved projects.");return;}String[] names=found.keySet().toArray(new String[0]);new AlertDialog.Builder(this).setTitle("Map projects").setItems(names,(shown,which)->openProject(found.get(names[which]))).setNegativeButton("Close",null).show();});}
	/** Opening a project replaces the layers (and so the home layers), then restores the view and shows the basemap as the Basemap picker does (restoreBasemap). */
	private void openProject(File file){JSONObject[] manifest={null};background("Opening project…",()->{manifest[0]=VisualizerProject.read(file);return VisualizerProject.load(file,manifest[0]);},loaded->run(()->{layers.clear();layers.addAll(loaded);map.swipeLayer=null;layersChanged();
		map.setViewport(new ObservationMap.Viewport(manifest[0].getDouble("x"),manifest[0].getDouble("y"),manifest[0].getInt("zoom")));basemapPrefs().edit().putString("choice",manifest[0].getString("basemap")).apply();restoreBasemap();message(manifest[0].optString("name")+": "+loaded.size()+" layers.");}));}

	// Weather and climate, earthquakes, Sentinel-2
	/** Weather: the next map tap marks the place and shows its past and coming 7 days and its NASA POWER monthly normals. */
	private void weather(){message("Tap a place for its weather and climate.");map.setMapTap(place->{map.setMapTap(null);
		background("Fetching weather…",()->new Object[]{WeatherOutlook.fetch(place.y,place.x),ClimateNormals.fetch(place.y,place.x)},found->showWeather(place,(WeatherOutlook)found[0],(ClimateNormals)found[1]));});}
	/** The marker's label is today's high and low; the table lists each month's mean temperature and rain. */
	private void showWeather(SurveyGeometry.Vertex place,WeatherOutlook outlook,ClimateNormals normals){
		WeatherOutlook.Day today=outlook.forecast.get(0);map.addWeatherSample(place,reading(today.high,"°")+" / "+reading(today.low,"°"));
		LinearLayout content=column();content.addView(label(DisplayUnits.current.location(place.y,place.x)+" · "+outlook.timezone,13,false));
		content.addView(label("Past 7 days",14,true));content.addView(new WeatherChart(this,outlook.recent),new LinearLayout.LayoutParams(MATCH_PARENT,dp(262)));
		content.addView(label("Today and the next 6 days",14,true));content.addView(new WeatherChart(this,outlook.forecast),new LinearLayout.LayoutParams(MATCH_PARENT,dp(262)));
		StringBuilder table=new StringBuilder(String.format(Locale.US,"%-5s%9s%12s","","Temp °C","Rain mm/day"));
		for(int month=0;month<12;month++)table.append(String.format(Locale.US,"\n%-5s%9s%12s",ClimateNormals.MONTHS[month],reading(normals.temperature[month],""),reading(normals.precipitation[month],"")));
		content.addView(label("Monthly normals "+normals.period+" · NASA POWER",14,true));TextView rows=label(table.toString(),13,false);rows.setTypeface(Typeface.MONOSPACE);content.addView(rows);
		ScrollView scroll=new ScrollView(this);scroll.addView(content);
		new AlertDialog.Builder(this).setTitle("Weather and climate").setView(scroll).setPositiveButton("Close",null).setNeutralButton("Clear markers",(shown,which)->map.clearWeatherSamples()).show();
	}
	private static String reading(double value,String unit){return Double.isFinite(value)?String.format(Locale.US,"%.1f",value)+unit:"—";}

	/** Earthquakes: source, period and region → the list (a tap opens the event page), the daily chart and a day's report image; then the alert settings. */
	private void earthquakes(){
		LinearLayout content=column();Spinner source=spinner("USGS","TMD"),period=spinner("Past 24 hours","Past 7 days"),region=spinner("Myanmar region","All regions");
		content.addView(label("Source",14,true));content.addView(source);content.addView(label("Period",14,true));content.addView(period);content.addView(label("Region",14,true));content.addView(region);
		LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);
		content.addView(button("Show earthquakes",()->{boolean tmd=source.getSelectedItemPosition()==1,week=period.getSelectedItemPosition()==1,myanmar=region.getSelectedItemPosition()==0;
			background("Loading earthquakes…",()->RecentEarthquakes.fetch(week,tmd),recent->showEarthquakes(results,recent,week,tmd,myanmar));}));
		content.addView(results);
		SharedPreferences saved=EarthquakeAlerts.prefs(this);content.addView(label("Alerts · USGS, checked about every 15 minutes",14,true));
		CheckBox on=check("Alerts on",saved.getBoolean("enabled",false)),regional=check("Myanmar region only",saved.getBoolean("regional",true));content.addView(on);
		EditText minimum=edit(content,"Minimum magnitude",String.valueOf(saved.getFloat("magnitude",4.5f)));content.addView(regional);
		TextView last=label(lastCheck(),13,false);content.addView(last);
		content.addView(button("Apply alerts",()->run(()->{EarthquakeAlerts.schedule(this,on.isChecked(),(float)MyanmarDatum.parseNumber(minimum.getText().toString()),regional.isChecked());
			if(on.isChecked()&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFY);
			last.setText(lastCheck());message(on.isChecked()?"Earthquake alerts on.":"Earthquake alerts off.");})));
		panel("Earthquakes",content);
	}
	private String lastCheck(){long at=EarthquakeAlerts.prefs(this).getLong("lastCheck",0);return "Last alert check: "+(at==0?"not yet":DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(at)));}
	/** The Myanmar region is the alerts' box, 9–30°N and 91–103°E. The report's day picker counts back from the newest day. */
	private void showEarthquakes(LinearLayout results,RecentEarthquakes recent,boolean week,boolean tmd,boolean myanmar){
		List<RecentEarthquakes.Event> events=new ArrayList<>();for(RecentEarthquakes.Event event:recent.events)if(!myanmar||event.latitude>=9&&event.latitude<=30&&event.longitude>=91&&event.longitude<=103)events.add(event);
		EarthquakeReport report=new EarthquakeReport(events,week,System.currentTimeMillis(),tmd?"TMD":"USGS",myanmar?"Myanmar region":"All regions",myanmar,tmd);
		results.removeAllViews();results.addView(label(events.size()+" earthquakes",15,true));results.addView(report.chart(this),new LinearLayout.LayoutParams(MATCH_PARENT,dp(150)));
		Spinner day=spinner(report.dateOptions());results.addView(day);
		results.addView(button("Save report image",()->{int chosen=day.getSelectedItemPosition();save("image/png","earthquake-report-"+report.date(chosen)+".png",out->{OfflineBasemaps.prepare(this);Bitmap image=report.image(chosen,OfflineBasemaps.current());image.compress(Bitmap.CompressFormat.PNG,100,out);image.recycle();});}));
		DateFormat format=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
		for(RecentEarthquakes.Event event:events){TextView row=label(event.magnitudeLabel()+" · "+event.place+"\n"+format.format(new Date(event.time))+" · depth "+(Double.isFinite(event.depth)?String.format(Locale.US,"%.1f km",event.depth):"—"),13,false);
			row.setOnClickListener(v->run(()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(event.url())))));results.addView(row);}
	}
	// GeoTIFF, DEM, 3D terrain and elevation profile
	/** GeoTIFF tool: import as a layer or as the basemap; for each imported raster its class editor (class rasters) and AOI statistics. */
	private void geoTiffTool(){LinearLayout content=column();AlertDialog[] box={null};
		content.addView(button("Import as layer…",()->{box[0].dismiss();importGeoTiff(false);}));
		content.addView(button("Import as basemap…",()->{box[0].dismiss();importGeoTiff(true);}));
		for(int i=layers.size()-1;i>=-1;i--){GeoReference.Preview raster=i<0?geoTiffBasemap:layers.get(i).raster;if(raster==null)continue;int index=i;
			content.addView(label(i<0?"GeoTIFF basemap":layers.get(i).name,16,true));LinearLayout row=new LinearLayout(this);content.addView(row);
			if(raster.classes!=null)row.addView(button("Classes…",()->{box[0].dismiss();run(()->classEditor(raster,raster.classes.draft(),index));}));
			row.addView(button("AOI statistics…",()->{box[0].dismiss();aoiStatistics(raster);}));}
		box[0]=panel("GeoTIFF",content);}
	/**
	 * The chosen GeoTIFF is copied into app storage (up to GeoTiffDem.MAX_BYTES; a larger one stops the copy) and read there; a class raster also draws
	 * its original pixels through OriginalRasterSource. The raster goes on top of the layers or becomes the
	 * GEOTIFF basemap, and the view fits it.
	 */
	private void importGeoTiff(boolean basemap){open("*/*",uri->{String name=name(uri);File folder=new File(getFilesDir(),"geotiff");
		background("Importing "+name+"…",()->{folder.mkdirs();File file=new File(folder,UUID.randomUUID()+".tif");
			try{try(InputStream in=input(uri);OutputStream out=new FileOutputStream(file)){byte[] buffer=new byte[65536];long total=0;for(int count;(count=in.read(buffer))!=-1;out.write(buffer,0,count))if((total+=count)>GeoTiffDem.MAX_BYTES)throw new IOException("Choose a GeoTIFF up to 512 MB.");}
				GeoReference.Preview preview=ImportedGeoTiff.read(file);preview.sourceFile=file;return preview;}catch(IOException|RuntimeException failed){file.delete();throw failed;}},
		preview->{if(preview.classes!=null)preview.original=new OriginalRasterSource(preview.sourceFile);
			if(basemap){geoTiffBasemap=preview;map.setGeoTiffBasemap(preview);map.setBasemap(ObservationMap.Basemap.GEOTIFF,null);}else{layers.add(new VisualizerLayer(null,preview,name));layersChanged();}
			map.fitRaster(preview);message(name+(basemap?" is the basemap.":" added as a layer.")+(preview.classes!=null?" GeoTIFF tool: Classes…":""));});});}
	/**
	 * Class editor on a draft of the raster's classes (label, #RRGGBB colour and visibility of each listed class,
	 * legend); preset, DBF names and style load reopen it on the changed draft. Apply runs ReferencePreviewRunnable.
	 * index is the raster's place in layers, or -1 for the GeoTIFF basemap.
	 */
	private void classEditor(GeoReference.Preview preview,RasterClasses draft,int index){LinearLayout content=column();AlertDialog[] box={null};
		List<Integer> codes=new ArrayList<>();for(int code=0;code<draft.labels.length;code++)if(draft.listed[code])codes.add(code);
		EditText[] labels=new EditText[codes.size()],colours=new EditText[codes.size()];CheckBox[] shown=new CheckBox[codes.size()];
		for(int k=0;k<codes.size();k++){int code=codes.get(k);content.addView(label("Class "+code,14,true));labels[k]=edit(content,"",draft.labels[code]);colours[k]=edit(content,"",String.format("#%06X",draft.colors[code]&0xFFFFFF));colours[k].setTextColor(draft.colors[code]|0xFF000000);shown[k]=check("Visible",draft.visible[code]);content.addView(shown[k]);}
		CheckBox legend=check("Legend on the map",draft.legend);content.addView(legend);
		Task read=()->{for(int k=0;k<codes.size();k++){int code=codes.get(k);draft.labels[code]=labels[k].getText().toString().trim();draft.colors[code]=Color.parseColor(colours[k].getText().toString().trim());draft.visible[code]=shown[k].isChecked();}draft.legend=legend.isChecked();};
		Runnable reopen=()->{box[0].dismiss();classEditor(preview,draft,index);};
		content.addView(button("Forest preset",()->run(()->{read.run();draft.forestPreset();reopen.run();})));
		content.addView(button("Class names from DBF…",()->run(()->{read.run();open("*/*",uri->background("Reading DBF…",()->{try(InputStream in=input(uri)){draft.importAttributes(in.readAllBytes());}return draft;},done->reopen.run()));})));
		content.addView(button("Save style…",()->run(()->{read.run();String style=draft.style();saveText("application/json","raster-style.json",()->style);})));
		content.addView(button("Load style…",()->run(()->{read.run();open("*/*",uri->background("Reading style…",()->{try(InputStream in=input(uri)){draft.restore(new String(in.readAllBytes(),StandardCharsets.UTF_8));}return draft;},done->reopen.run()));})));
		ScrollView scroll=new ScrollView(this);scroll.addView(content);box[0]=new AlertDialog.Builder(this).setTitle("Classes: "+(index<0?"GeoTIFF basemap":layers.get(index).name)).setView(scroll).setNegativeButton("Close",null).setPositiveButton("Apply",null).create();
		ReferencePreviewRunnable apply=new ReferencePreviewRunnable(this,box[0],preview,draft,index);
		box[0].setOnShowListener(opened->box[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->run(()->{read.run();apply.run();})));box[0].show();}
	/** The class editor's Apply: the draft goes back into the raster's classes (checked there), a new revision recolours its tiles, the preview bitmap is rebuilt and the map redrawn. */
	void applyReferencePreview(AlertDialog dialog,GeoReference.Preview preview,RasterClasses classes,int index){run(()->{RasterClasses live=preview.classes;live.restore(classes.style());live.revision++;
		preview.bitmap=Bitmap.createBitmap(live.pixels(),live.width,live.height,Bitmap.Config.ARGB_8888);map.rasterLegendEnabled=live.legend;map.invalidate();dialog.dismiss();message("Classes applied to "+(index<0?"the GeoTIFF basemap":layers.get(index).name)+".");});}
	/** AOI statistics of a raster's cells inside a drawn polygon, a layer's polygon feature or a one-polygon file; report shown, CSV exported. */
	private void aoiStatistics(GeoReference.Preview raster){Consumer<SurveyGeometry> then=polygon->background("Calculating statistics…",()->RasterAoiStats.calculate(raster.sourceFile,raster.classes!=null,polygon),stats->
			new AlertDialog.Builder(this).setTitle("AOI statistics").setMessage(stats.report(raster.classes)).setNegativeButton("Close",null).setPositiveButton("Export CSV",(shown,which)->saveText("text/csv","aoi-statistics.csv",()->stats.csv(raster.classes))).show());
		new AlertDialog.Builder(this).setTitle("AOI").setItems(new String[]{"Draw a polygon","A polygon of a layer","A file (GeoJSON, KML, KMZ, zipped shapefile)"},(shown,which)->{
			if(which==0)sketch(SurveyGeometry.Type.POLYGON,null,then);
			else if(which==1)layerPolygon(then);
			else open("*/*",uri->{String name=name(uri);background("Reading AOI…",()->{try(InputStream in=input(uri)){return VectorImport.aoi(vectorImport(name)?VectorImport.read(in,name):new JSONObject(new String(in.readAllBytes(),StandardCharsets.UTF_8)));}},then);});}).show();}
	/** A vector layer, then one of its features (those passing its filter). */
	private void layerPolygon(Consumer<SurveyGeometry> then){List<VisualizerLayer> vectors=new ArrayList<>();for(VisualizerLayer layer:layers)if(layer.data!=null)vectors.add(layer);
		if(vectors.isEmpty()){message("Import a polygon layer first.");return;}String[] names=new String[vectors.size()];for(int i=0;i<names.length;i++)names[i]=vectors.get(i).name;
		new AlertDialog.Builder(this).setTitle("Layer").setItems(names,(shown,which)->{GeoJsonLayer data=vectors.get(which).data;List<Integer> rows=data.rows();String[] items=new String[rows.size()];for(int i=0;i<items.length;i++)items[i]="#"+(rows.get(i)+1)+" "+data.attributes(rows.get(i));
			new AlertDialog.Builder(this).setTitle("Feature").setItems(items,(box,row)->run(()->then.accept(data.polygon(rows.get(row))))).show();}).show();}

	/** DEM tool: import the DEM (kept as ElevationProfile.demFile, also used by 3D and profiles), six display modes with sun azimuth and altitude, legend, reveal slider, clear. */
	private void demTool(){File file=ElevationProfile.demFile(getFilesDir());if(demMap==null&&file.isFile()){background("Reading DEM…",()->DemMap.read(file),read->{demMap=read;demTool();});return;}
		LinearLayout content=column();AlertDialog[] box={null};
		content.addView(label(demMap==null?"No DEM yet: import a single-band GeoTIFF DEM.":String.format(Locale.US,"DEM %d × %d cells · %.1f–%.1f m",demMap.columns,demMap.rows,demMap.minimum,demMap.maximum),14,false));
		content.addView(button("Import DEM…",()->open("*/*",uri->background("Importing DEM…",()->{try(InputStream in=input(uri)){ElevationProfile.importDem(file,in);}return DemMap.read(file);},read->{demMap=read;box[0].dismiss();demTool();}))));
		EditText azimuth=edit(content,"Sun azimuth (°)","315"),altitude=edit(content,"Sun altitude (°)","45");TextView legend=label("",13,false);
		for(DemMap.Mode mode:DemMap.Mode.values())content.addView(button(mode.title,new DemModeRunnable(this,azimuth,altitude,legend,map,mode)));
		content.addView(legend);content.addView(label("Reveal",14,true));demReveal=new SeekBar(this);demReveal.setMax(100);demReveal.setProgress(100);demReveal.setOnSeekBarChangeListener(new RasterRevealListener(this,map));content.addView(demReveal);
		content.addView(button("Clear overlay",()->{map.clearRasterOverlay();legend.setText("");}));
		box[0]=panel("DEM",content);}
	/** One DEM mode button, through its DemModeRunnable: the render (which checks the sun angles) becomes the map's overlay, shown whole, with its legend. */
	void applyDemMode(EditText azimuth,EditText altitude,TextView legend,ObservationMap map,DemMap.Mode mode){DemMap dem=demMap;if(dem==null){message("Import a DEM first.");return;}
		run(()->{Bitmap bitmap=dem.render(mode,number(azimuth.getText().toString()),number(altitude.getText().toString()));map.setDemOverlay(dem,bitmap);demReveal.setProgress(100);
			String[] names=mode==DemMap.Mode.SLOPE?DemMap.SLOPE_LABELS:mode==DemMap.Mode.ASPECT?DemMap.ASPECT_LABELS:null;int[] colours=mode==DemMap.Mode.SLOPE?DemMap.SLOPE_COLORS:DemMap.ASPECT_COLORS;
			SpannableStringBuilder text=new SpannableStringBuilder(mode.title+"\n");
			if(names==null)text.append(String.format(Locale.US,"%.1f m – %.1f m",dem.minimum,dem.maximum));
			else for(int i=0;i<names.length;i++){int start=text.length();text.append("■");text.setSpan(new ForegroundColorSpan(colours[i]),start,start+1,0);text.append(" ").append(names[i]).append(i+1<names.length?"\n":"");}
			legend.setText(text);});}

	/** 3D tool: the current view drawn into a texture and draped over the DEM heights of the same view (flat without a DEM). */
	private void terrain3d(){int width=map.getWidth(),height=map.getHeight();Bitmap texture=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);map.draw(new Canvas(texture));
		ObservationMap.Viewport view=map.viewport();float scale=map.exportTileScale();File file=ElevationProfile.demFile(getFilesDir());
		background("Reading terrain…",()->HomeTerrain.read(file,view,width,height,scale),terrain->{HomeTerrainView surface=new HomeTerrainView(this,texture);surface.setTerrain(terrain);
			LinearLayout content=column();content.addView(label(terrain.status,13,false));content.addView(surface,new LinearLayout.LayoutParams(MATCH_PARENT,dp(360)));
			LinearLayout row=new LinearLayout(this);content.addView(strip(row));for(int factor:new int[]{1,2,3,5})row.addView(button("×"+factor,()->surface.exaggerate(factor)));row.addView(button("Reset",surface::reset));
			panel("3D terrain",content);});}

	/** Profile tool: a saved line observation or a newly drawn line. */
	private void profileTool(){List<SurveyRecord> lines=new ArrayList<>();for(SurveyRecord record:map.savedMapRecords())if(record.sketch!=null&&record.sketch.type==SurveyGeometry.Type.LINE)lines.add(record);
		String[] items=new String[lines.size()+1];items[0]="Draw a line…";for(int i=0;i<lines.size();i++)items[i+1]=(lines.get(i).site.isEmpty()?"Line":lines.get(i).site)+" · "+measure(lines.get(i).sketch);
		new AlertDialog.Builder(this).setTitle("Elevation profile").setItems(items,(shown,which)->{if(which>0)elevationProfile(lines.get(which-1));else sketch(SurveyGeometry.Type.LINE,null,line->{SurveyRecord drawn=new SurveyRecord();drawn.site="Drawn line";drawn.sketch=line;elevationProfile(drawn);});}).show();}
	/** From the imported DEM when there is one; otherwise (or on request) from the online SRTM service. */
	private void elevationProfile(SurveyRecord line){File file=ElevationProfile.demFile(getFilesDir());
		if(file.isFile())background("Sampling the DEM…",()->ElevationProfile.calculate(file,line),this::showProfile);
		else new AlertDialog.Builder(this).setTitle("Elevation profile").setMessage("No DEM imported (DEM tool). Fetch the profile from the online SRTM service?").setNegativeButton("Close",null).setPositiveButton("Online SRTM",(shown,which)->onlineProfile(line)).show();}
	private void onlineProfile(SurveyRecord line){background("Fetching SRTM elevations…",()->ElevationProfile.calculateOnline(line),this::showProfile);}
	/** Chart, samples covered, min–max and length; CSV export; a DEM profile offers the online one too. */
	private void showProfile(ElevationProfile profile){LinearLayout content=column();
		content.addView(label(String.format(Locale.US,"%s · %d of %d samples with elevation",profile.online?"Online SRTM":"DEM",profile.covered,profile.samples.size())+(profile.covered==0?"":String.format(Locale.US,"\nMin %.1f m · Max %.1f m",profile.minimum,profile.maximum))+"\nLength "+DisplayUnits.current.length(profile.length),14,false));
		content.addView(new ElevationChart(this,profile),new LinearLayout.LayoutParams(MATCH_PARENT,dp(240)));
		AlertDialog.Builder box=new AlertDialog.Builder(this).setTitle("Elevation profile").setView(content).setNegativeButton("Close",null).setPositiveButton("CSV",(shown,which)->save("text/csv","elevation-profile.csv",profile::writeCsv));
		if(!profile.online)box.setNeutralButton("Online SRTM",(shown,which)->onlineProfile(profile.line));box.show();}

	// Georeference a scanned map and the digitizer
	private static void onPick(Spinner spinner,IntConsumer then){spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){then.accept(position);}@Override public void onNothingSelected(AdapterView<?> parent){}});}
	/** Menu "Georeference scan…": the picked image goes to the GCP panel. */
	private void georeference(){open("image/*",uri->background("Opening…",()->{try(InputStream in=input(uri)){Bitmap scan=BitmapFactory.decodeStream(in);if(scan==null)throw new IOException("Could not read the image.");return scan;}},scan->georeferencePanel(scan,name(uri))));}
	/**
	 * The GCP panel over the upper part of the map, so the preview shows below it. A GCP is {pixel x, pixel y,
	 * easting, northing} in Myanmar Datum 2000 / UTM of the chosen zone; latitude/longitude (WGS 84) are turned
	 * into easting/northing by GeoReference.grid. Close removes the panel and the preview (the map's raster
	 * overlay and preview grid, which the digitizer also draws its layers with).
	 */
	private void georeferencePanel(Bitmap scan,String file){
		List<double[]> gcps=new ArrayList<>();double[][] params=new double[1][];TopoScanView[] view=new TopoScanView[1];
		LinearLayout content=column();content.setBackgroundColor(0xF2FFFFFF);ScrollView panel=new ScrollView(this);panel.addView(content);
		TextView picked=label("Tap the scan to select a GCP's pixel.",14,false),list=label("",13,false),status=label("",14,false);
		view[0]=new TopoScanView(this,scan,gcps,()->{double[] at=view[0].selection();picked.setText(at==null?"Tap the scan to select a GCP's pixel.":String.format(Locale.ROOT,"Selected pixel %.1f, %.1f",at[0],at[1]));});
		LinearLayout zoom=new LinearLayout(this);zoom.addView(button("Zoom in",()->view[0].zoomBy(2)));zoom.addView(button("Zoom out",()->view[0].zoomBy(.5f)));zoom.addView(button("Fit",view[0]::fit));zoom.addView(button("Pixels",view[0]::zoomToPixels));
		content.addView(label("Georeference "+file,16,true));content.addView(zoom);content.addView(view[0],new LinearLayout.LayoutParams(MATCH_PARENT,dp(260)));content.addView(picked);
		Spinner system=spinner("Easting / northing (Myanmar Datum 2000)","Latitude / longitude (WGS 84)"),zone=spinner("UTM zone 46","UTM zone 47"),choice=spinner();zone.setSelection(1);
		content.addView(system);content.addView(zone);EditText first=edit(content,"Easting or latitude",""),second=edit(content,"Northing or longitude","");
		CheckBox grid=check("1 km grid on the scan",false);
		SpinnerUpdateRunnable listing=new SpinnerUpdateRunnable(this,view[0],list,gcps,choice,params);BitmapRunnable drawing=new BitmapRunnable(this,gcps,status,zone,scan,params,view[0],grid);
		Runnable changed=()->{drawing.run();listing.run();};
		content.addView(button("Add GCP",()->run(()->{double[] at=view[0].selection();if(at==null)throw new IllegalArgumentException("Tap the scan to select the GCP's pixel first.");int number=scanZone(zone);
			double[] coordinates=system.getSelectedItemPosition()==0?new double[]{MyanmarDatum.parseNumber(first.getText().toString()),MyanmarDatum.parseNumber(second.getText().toString())}:GeoReference.grid(MyanmarDatum.parseAngle(first.getText().toString(),true),MyanmarDatum.parseAngle(second.getText().toString(),false),number);
			gcps.add(new double[]{at[0],at[1],coordinates[0],coordinates[1]});first.setText("");second.setText("");view[0].clearSelection();changed.run();})));
		content.addView(list);content.addView(choice);
		content.addView(button("Delete GCP",()->{int index=choice.getSelectedItemPosition();if(index>=0&&index<gcps.size()){gcps.remove(index);changed.run();}}));
		content.addView(grid);content.addView(status);grid.setOnCheckedChangeListener((box,on)->drawing.run());onPick(zone,position->{if(!gcps.isEmpty())drawing.run();});
		String base=file.replaceAll("\\.[^.]*$","");
		content.addView(button("Export GeoTIFF…",()->run(()->{double[] fitted=GeoReference.fit(gcps,scan.getWidth(),scan.getHeight());int number=scanZone(zone);int width=scan.getWidth();
			save("image/tiff",base+"_georeferenced.tif",out->GeoReference.write(out,width,scan.getHeight(),number,fitted,(y,row)->scan.getPixels(row,0,width,0,y,width,1)));})));
		content.addView(button("Close",()->{root.removeView(panel);if(params[0]!=null){map.setPreviewGrid(Collections.emptyList());map.clearRasterOverlay();}}));
		root.addView(panel,new FrameLayout.LayoutParams(MATCH_PARENT,getResources().getDisplayMetrics().heightPixels*3/5,Gravity.TOP));listing.run();
	}
	/** The zone spinner of the GCP panel: UTM 46 or 47. */
	private static int scanZone(Spinner zone){return zone.getSelectedItemPosition()==0?46:47;}
	/** The GCP list (pixel → easting, northing, and its residual in metres once params holds a fit) and the same GCPs in the delete spinner. */
	void updateSpinnerAndList(TopoScanView view,TextView list,List gcps,Spinner choice,double[][] params){
		StringBuilder text=new StringBuilder(gcps.isEmpty()?"No GCPs yet.":"");String[] names=new String[gcps.size()];double[] p=params[0];
		for(int i=0;i<gcps.size();i++){double[] gcp=(double[])gcps.get(i);names[i]="GCP "+(i+1);text.append(i>0?"\n":"").append(String.format(Locale.ROOT,"%d. pixel %.1f, %.1f → E %.2f, N %.2f",i+1,gcp[0],gcp[1],gcp[2],gcp[3]));
			if(p!=null)text.append(String.format(Locale.ROOT," · residual %.2f m",Math.hypot(p[0]+p[1]*gcp[0]+p[2]*gcp[1]-gcp[2],p[3]+p[4]*gcp[0]+p[5]*gcp[1]-gcp[3])));}
		list.setText(text);items(choice,Arrays.asList(names));view.invalidate();
	}
	/**
	 * GeoReference.fit of the GCPs into params[0] (null and the fit's message in status when it refuses); with a
	 * fit: the parameters in status, the 1 km grid on the scan when ticked, the grid and (off the UI thread) the
	 * warped scan on the map, fitted below the GCP panel (the screen's top three fifths); a refused fit takes away the preview it replaced.
	 */
	void drawBitmapAndStatus(List gcps,TextView status,Spinner zone,Bitmap scan,double[][] params,TopoScanView view,CheckBox grid){
		int number=scanZone(zone);
		try{params[0]=GeoReference.fit(gcps,scan.getWidth(),scan.getHeight());}catch(IllegalArgumentException refused){if(params[0]!=null){map.setPreviewGrid(Collections.emptyList());map.clearRasterOverlay();}params[0]=null;view.setGrid(null);status.setText(refused.getMessage());return;}
		double[] p=params[0];view.setGrid(grid.isChecked()?p:null);
		status.setText(String.format(Locale.ROOT,"E = %.3f %+.6f·x %+.6f·y\nN = %.3f %+.6f·x %+.6f·y",p[0],p[1],p[2],p[3],p[4],p[5]));
		map.setPreviewGrid(GeoReference.previewGrid(number,GeoReference.gridBounds(p,scan.getWidth(),scan.getHeight())));
		background("Preview…",()->GeoReference.preview(scan,number,p),preview->{map.setRasterOverlay(preview.west,preview.north,preview.east,preview.south,preview.bitmap);map.post(()->map.fitRaster(preview,Math.min(getResources().getDisplayMetrics().heightPixels*3/5,map.getHeight()-1)));});
	}
	/** Menu "Digitizer…": the saved layers (DigitizerLayer.load), each drawn on the map until unticked. */
	private void digitizer(){run(()->{digitizerLayers.clear();digitizerLayers.addAll(DigitizerLayer.load(this));digitizerDrawn.clear();for(DigitizerLayer layer:digitizerLayers)digitizerDrawn.add(layer.id);digitizerDialog(0,null);});}
	/** The digitizer: new layer, import, and the shown layer (picked in the spinner) with its features; view (or null) is the map view to go back to. */
	private void digitizerDialog(int shown,ObservationMap.Viewport view){
		List<DigitizerLayer> layers=digitizerLayers;int[] index={Math.max(0,Math.min(shown,layers.size()-1))};LinearLayout content=column();
		LinearLayout row=new LinearLayout(this);content.addView(row);
		row.addView(button("New layer…",()->{digitizerShown.dismiss();layerSettings(null);}));
		row.addView(button("Import shapefile…",()->{digitizerShown.dismiss();open("application/zip",uri->background("Importing…",()->{try(InputStream in=input(uri)){return VectorImport.editableShapefile(in);}},this::layerSettings));}));
		if(layers.isEmpty()){content.addView(label("No layers yet.",14,false));map.setPreviewGrid(Collections.emptyList());}
		else{String[] names=new String[layers.size()];for(int i=0;i<names.length;i++)names[i]=layers.get(i).name;Spinner choice=spinner(names);choice.setSelection(index[0]);
			TextView status=label("",14,false);LinearLayout features=new LinearLayout(this);features.setOrientation(LinearLayout.VERTICAL);content.addView(choice);content.addView(status);content.addView(features);
			onPick(choice,position->{if(position!=index[0]){index[0]=position;new DigitizerRunnable(this,features,status,layers,digitizerDrawn,layers.get(position),index,null).run();}});
			new DigitizerRunnable(this,features,status,layers,digitizerDrawn,layers.get(index[0]),index,view).run();}
		digitizerShown=panel("Digitizer",content);
	}
	/**
	 * The shown layer: its summary in status, the features listed (Edit sketches from the feature, Delete) with
	 * Add feature, Export shapefile, Delete layer; every layer whose id is in drawn is drawn on the map, and the
	 * map goes back to view when given. Deleting the layer shows the first one (index[0] = 0).
	 */
	void updateDigitizerFeatures(LinearLayout features,TextView status,List layers,Set drawn,DigitizerLayer layer,int[] index,ObservationMap.Viewport view){
		StringBuilder fields=new StringBuilder();for(DigitizerLayer.Field field:layer.fields)fields.append(fields.length()>0?", ":"").append(field.name).append(" (").append(field.kind.name().toLowerCase(Locale.ROOT)).append(')');
		status.setText(layer.name+" · "+typeWord(layer.type)+" · "+layer.features.size()+(layer.features.size()==1?" feature":" features")+"\nFields: "+(fields.length()==0?"none":fields));
		List<SurveyGeometry> shapes=new ArrayList<>();for(Object each:layers){DigitizerLayer other=(DigitizerLayer)each;if(drawn.contains(other.id))for(DigitizerLayer.Feature feature:other.features)shapes.add(feature.geometry);}
		map.setPreviewGrid(shapes);if(view!=null)map.setViewport(view);
		Runnable again=()->new DigitizerRunnable(this,features,status,layers,drawn,layer,index,null).run();
		features.removeAllViews();CheckBox draw=check("Draw on the map",drawn.contains(layer.id));features.addView(draw);
		draw.setOnCheckedChangeListener((box,on)->{if(on)drawn.add(layer.id);else drawn.remove(layer.id);again.run();});
		features.addView(button("Add feature",()->{ObservationMap.Viewport before=map.viewport();digitizerShown.dismiss();sketch(layer.type,null,geometry->featureAttributes(layer,geometry,-1,before));}));
		features.addView(button("Export shapefile…",()->{DigitizerLayer copy=layer.snapshot();save("application/zip",layer.name.replaceAll("[^A-Za-z0-9_-]+","_")+".zip",out->ShapefileExport.writeDigitizer(copy,out));}));
		features.addView(button("Delete layer",()->new AlertDialog.Builder(this).setMessage("Delete the layer "+layer.name+" and its features?").setNegativeButton("Cancel",null).setPositiveButton("Delete",(dialog,which)->run(()->{
			// DigitizerLayer.save keeps each layer in files/digitizer/<id>.json.
			File saved=new File(new File(getFilesDir(),"digitizer"),layer.id+".json");if(saved.exists()&&!saved.delete())throw new IOException("Could not delete the layer.");
			layers.remove(layer);drawn.remove(layer.id);index[0]=0;digitizerShown.dismiss();digitizerDialog(index[0],null);})).show()));
		for(int i=0;i<layer.features.size();i++){int at=i;DigitizerLayer.Feature feature=layer.features.get(i);StringBuilder values=new StringBuilder((i+1)+".");
			for(int f=0;f<layer.fields.size();f++)values.append(' ').append(layer.fields.get(f).name).append('=').append(feature.values.get(f));
			LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);line.addView(label(values.toString(),14,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
			line.addView(button("Edit",()->{ObservationMap.Viewport before=map.viewport();digitizerShown.dismiss();sketch(layer.type,feature.geometry,geometry->featureAttributes(layer,geometry,at,before));}));
			line.addView(button("Delete",()->run(()->{DigitizerLayer copy=layer.snapshot();copy.features.remove(at);copy.save(this);layer.features.remove(at);again.run();})));
			features.addView(line);}
	}
	/**
	 * New layer (source null) or an imported shapefile's layer (source, whose type is kept): name, geometry
	 * type and fields, each added by Add field; the OK goes to applyDigitizerSettings.
	 */
	private void layerSettings(DigitizerLayer source){
		LinearLayout content=column();EditText name=edit(content,"Layer name",source==null?"":source.name);content.addView(label("Geometry",14,true));
		Spinner type=spinner("Point","Line","Polygon");content.addView(type);if(source!=null){type.setSelection(source.type.ordinal());type.setEnabled(false);}
		List<DigitizerLayer.Field> fields=new ArrayList<>();if(source!=null)fields.addAll(source.fields);
		TextView listed=label("",14,false);content.addView(listed);
		Runnable list=()->{StringBuilder text=new StringBuilder("Fields:");for(DigitizerLayer.Field field:fields)text.append("\n").append(field.name).append(" · ").append(field.kind.name().toLowerCase(Locale.ROOT)).append(field.kind==DigitizerLayer.Kind.TEXT?"":" "+field.width+"."+field.decimals);listed.setText(fields.isEmpty()?"No fields yet.":text);};list.run();
		content.addView(label("New field",14,true));EditText fieldName=edit(content,"Field name",""),width=edit(content,"Width (blank: default)",""),decimals=edit(content,"Decimal places (blank: default)","");
		Spinner kinds=spinner("Text","Integer","Decimal");content.addView(kinds);int[] kind={0};InputsRunnable add=new InputsRunnable(this,fields,fieldName,width,decimals,kind,list);
		content.addView(button("Add field",()->{kind[0]=kinds.getSelectedItemPosition();add.run();}));
		int[] shown={0};DigitizerSettingsRunnable apply=new DigitizerSettingsRunnable(this,name,fieldName,width,source,type,fields,digitizerDrawn,shown,()->digitizerDialog(shown[0],null));
		dialog(source==null?"New layer":"Import layer",content,"Save",apply::run);
	}
	/** Add field: name, Kind.values()[kind[0]], width and decimals (blank for the kind's); the inputs are cleared and then lists the fields. */
	void readInputsThenRun(List fields,EditText name,EditText width,EditText decimals,int[] kind,Runnable then){run(()->{DigitizerLayer.Kind chosen=DigitizerLayer.Kind.values()[kind[0]];String w=width.getText().toString().trim(),d=decimals.getText().toString().trim();
		DigitizerLayer.Field field;try{field=new DigitizerLayer.Field(name.getText().toString().trim(),chosen,w.isEmpty()?chosen.width:Integer.parseInt(w),d.isEmpty()?chosen.decimals:Integer.parseInt(d));}catch(NumberFormatException bad){throw new IllegalArgumentException("Width and decimal places are whole numbers.");}
		fields.add(field);name.setText("");width.setText("");decimals.setText("");then.run();});}
	/**
	 * The layer dialog's Save: a field still typed (name or width) must be added first; the layer (with source's
	 * features, values padded for added fields) is saved, drawn, and shown (shown[0]) when then reopens the digitizer.
	 */
	void applyDigitizerSettings(EditText name,EditText fieldName,EditText width,DigitizerLayer source,Spinner type,List fields,Set drawn,int[] shown,Runnable then){
		if(!fieldName.getText().toString().trim().isEmpty()||!width.getText().toString().trim().isEmpty())throw new IllegalArgumentException("Press Add field for the typed field, or clear it.");
		DigitizerLayer layer=new DigitizerLayer(name.getText().toString(),SurveyGeometry.Type.values()[type.getSelectedItemPosition()],fields);
		if(source!=null)for(DigitizerLayer.Feature feature:source.features){List<String> values=new ArrayList<>(feature.values);while(values.size()<fields.size())values.add("");layer.features.add(new DigitizerLayer.Feature(feature.geometry,values,feature.created));}
		try{layer.save(this);}catch(IOException|JSONException failed){throw new IllegalStateException(failed.getMessage(),failed);}
		digitizerLayers.add(layer);digitizerLayers.sort((a,b)->String.CASE_INSENSITIVE_ORDER.compare(a.name,b.name));drawn.add(layer.id);shown[0]=digitizerLayers.indexOf(layer);then.run();
	}
	/** After a sketch: the attribute dialog of a new (index -1) or edited feature; vertices the edit moved (by position) are in moved for SketchEditing.shared. */
	private void featureAttributes(DigitizerLayer layer,SurveyGeometry geometry,int index,ObservationMap.Viewport before){
		DigitizerLayer.Feature original=index<0?null:layer.features.get(index);Map<SurveyGeometry.Vertex,SurveyGeometry.Vertex> moved=new LinkedHashMap<>();
		if(original!=null)for(int i=0;i<Math.min(original.geometry.vertices.size(),geometry.vertices.size());i++){SurveyGeometry.Vertex from=original.geometry.vertices.get(i),to=geometry.vertices.get(i);if(!from.matches(to))moved.put(from,to);}
		LinearLayout content=column();List<EditText> inputs=new ArrayList<>();
		for(int i=0;i<layer.fields.size();i++){DigitizerLayer.Field field=layer.fields.get(i);inputs.add(edit(content,field.name+" ("+field.kind.name().toLowerCase(Locale.ROOT)+")",original==null?"":original.values.get(i)));}
		TextView error=label("",14,false);error.setTextColor(0xFFB00020);content.addView(error);ScrollView scroll=new ScrollView(this);scroll.addView(content);
		AlertDialog dialog=new AlertDialog.Builder(this).setTitle(index<0?"New feature":"Feature "+(index+1)).setView(scroll).setNegativeButton("Cancel",(shown,which)->digitizerDialog(digitizerLayers.indexOf(layer),before)).setPositiveButton("Save",null).setCancelable(false).create();
		dialog.setOnShowListener(new DialogShowListener(this,dialog,layer,inputs,index<0,geometry,index,original,moved,error,before));dialog.show();
	}
	/**
	 * The attribute dialog's Save: each value through Field.normalize (its message, with the field name, in
	 * error); the geometry was checked by the sketch's Done. An edit moves the shared vertices of the other features
	 * (SketchEditing.shared). Saved with layer.save, then the digitizer reopens with the map back at view.
	 */
	void onDialogShown(AlertDialog dialog,DigitizerLayer layer,List inputs,boolean adding,SurveyGeometry geometry,int index,DigitizerLayer.Feature original,Map moved,TextView error,ObservationMap.Viewport view,DialogInterface shown){
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{List<String> values=new ArrayList<>();
			for(int i=0;i<layer.fields.size();i++){DigitizerLayer.Field field=layer.fields.get(i);try{values.add(field.normalize(((EditText)inputs.get(i)).getText().toString()));}catch(IllegalArgumentException bad){throw new IllegalArgumentException(field.name+": "+bad.getMessage());}}
			DigitizerLayer copy=layer.snapshot();if(adding)copy.features.add(new DigitizerLayer.Feature(geometry,values));
			else{List<DigitizerLayer.Feature> changed=SketchEditing.shared(copy.features,index,original.geometry,geometry,moved);changed.set(index,new DigitizerLayer.Feature(geometry,values,original.created));copy.features.clear();copy.features.addAll(changed);}
			copy.save(this);layer.features.clear();layer.features.addAll(copy.features);shown.dismiss();digitizerDialog(digitizerLayers.indexOf(layer),view);
		}catch(Exception refused){error.setText(refused.getMessage()==null?"Could not save the feature.":refused.getMessage());}});
	}
	// Coordinate conversion and COGO
	/** Source and target system, two values, zones and hemispheres; Convert shows the target, marks the point on the map and offers the CSV. */
	private void showConverter(){CoordinateConversion.System[] systems=CoordinateConversion.System.values();String[] titles=new String[systems.length];for(int i=0;i<titles.length;i++)titles[i]=systems[i].title;
		LinearLayout content=column();content.addView(label("From",14,true));Spinner source=spinner(titles);content.addView(source);
		EditText first=edit(content,"Latitude or easting",""),second=edit(content,"Longitude or northing",""),sourceZone=edit(content,"UTM zone","47");Spinner sourceSouth=spinner("North","South");content.addView(sourceSouth);
		content.addView(label("To",14,true));Spinner target=spinner(titles);target.setSelection(systems.length-1);content.addView(target);
		EditText targetZone=edit(content,"UTM zone (blank: automatic for WGS 84)","47");Spinner targetSouth=spinner("North","South");content.addView(targetSouth);
		TextView result=label("",16,false);CoordinateConversion[] last=new CoordinateConversion[1];LinearLayout actions=column();actions.setVisibility(View.GONE);
		actions.addView(button("Export CSV",()->saveText("text/csv","coordinate-conversion.csv",()->last[0].csv())));
		Runnable onMap=()->{SurveyGeometry point=new SurveyGeometry(SurveyGeometry.Type.POINT);point.append(last[0].wgs);map.setAnalysisReference(point,0);};
		content.addView(button("Convert",new CoordinateRunnable(this,onMap,source,result,systems,target,first,second,sourceZone,targetZone,sourceSouth,targetSouth,last,actions)));
		content.addView(result);content.addView(actions);panel("Coordinate conversion",content);}
	/**
	 * Geographic values take degrees or degrees, minutes and seconds; UTM values metres. A blank zone is 0.
	 * A refused conversion shows its message in place of the result and hides the export.
	 */
	void applyCoordinateConversion(Runnable onMap,Spinner source,TextView result,CoordinateConversion.System[] systems,Spinner target,EditText first,EditText second,EditText sourceZone,EditText targetZone,Spinner sourceSouth,Spinner targetSouth,CoordinateConversion[] last,LinearLayout actions){
		try{CoordinateConversion.System from=systems[source.getSelectedItemPosition()];String a=first.getText().toString(),b=second.getText().toString();
			last[0]=new CoordinateConversion(from,zone(sourceZone),sourceSouth.getSelectedItemPosition()==1,from.utm?MyanmarDatum.parseNumber(a):MyanmarDatum.parseAngle(a,true),from.utm?MyanmarDatum.parseNumber(b):MyanmarDatum.parseAngle(b,false),systems[target.getSelectedItemPosition()],zone(targetZone),targetSouth.getSelectedItemPosition()==1);
			result.setText(last[0].targetName+"\n"+last[0].targetDisplay);actions.setVisibility(View.VISIBLE);onMap.run();}
		catch(IllegalArgumentException refused){last[0]=null;result.setText(refused.getMessage());actions.setVisibility(View.GONE);}
	}
	private static int zone(EditText field){String text=field.getText().toString().trim();return text.isEmpty()?0:(int)MyanmarDatum.parseNumber(text);}
	/** Forward (B from A, grid azimuth and distance) and inverse (azimuth and distance from A to B), in grid metres. */
	private void showCogo(){LinearLayout content=column();
		EditText ae=edit(content,"Point A easting (m)",""),an=edit(content,"Point A northing (m)",""),azimuth=edit(content,"Grid azimuth (°)",""),distance=edit(content,"Grid distance (m)",""),be=edit(content,"Point B easting (m)",""),bn=edit(content,"Point B northing (m)","");TextView result=label("",16,false);
		content.addView(button("Forward: B from A",()->run(()->{Cogo.Point b=Cogo.forward(point(ae,an),number(azimuth),number(distance));be.setText(decimal(b.east));bn.setText(decimal(b.north));result.setText(String.format(Locale.US,"Point B: E %.3f m · N %.3f m",b.east,b.north));})));
		content.addView(button("Inverse: A to B",()->run(()->{Cogo.Point a=point(ae,an),b=point(be,bn);double angle=Cogo.azimuth(a,b),length=Cogo.distance(a,b);azimuth.setText(String.format(Locale.US,"%.4f",angle));distance.setText(decimal(length));result.setText(String.format(Locale.US,"Grid azimuth %.4f° · grid distance %.3f m",angle,length));})));
		content.addView(result);panel("COGO",content);}
	/** Legs as grid azimuth/distance pairs from a start point; Compute gives the TraverseReport summary and its CSV and PDF. */
	private void showTraverse(){LinearLayout content=column();ArrayList<double[]> legs=new ArrayList<>();LinearLayout results=column();
		EditText startEast=edit(content,"Start easting (m)","0"),startNorth=edit(content,"Start northing (m)","0"),azimuth=edit(content,"Leg grid azimuth (°)",""),distance=edit(content,"Leg grid distance (m)","");
		entryRows(content,azimuth,distance,"Add leg","Leg %d: %.4f° · %.3f m",legs,results);
		EditText grid=edit(content,"Grid","WGS 84 · UTM 47N"),tolerance=edit(content,"Closure tolerance (m, blank for none)","");CheckBox bowditch=check("Bowditch adjustment",true);content.addView(bowditch);
		content.addView(button("Compute",()->run(()->{Cogo.Point at=point(startEast,startNorth);List<Cogo.Point> raw=new ArrayList<>();List<Double> lengths=new ArrayList<>();raw.add(at);
			for(double[] leg:legs){at=Cogo.forward(at,leg[0],leg[1]);raw.add(at);lengths.add(leg[1]);}
			String limit=tolerance.getText().toString().trim();TraverseReport report=new TraverseReport(new Cogo.Traverse(raw,lengths),grid.getText().toString(),limit.isEmpty()?null:MyanmarDatum.parseNumber(limit),bowditch.isChecked());
			results.removeAllViews();results.addView(label(report.summary(),14,false));
			results.addView(button("Export CSV",()->saveText("text/csv","traverse.csv",()->report.csv())));
			results.addView(button("Export PDF",()->save("application/pdf","traverse.pdf",report::writePdf)));})));
		content.addView(results);panel("COGO traverse",content);}
	/** Boundary corners in order; Compute gives the CogoBoundary area, perimeter and sides, and its CSV. */
	private void showBoundary(){LinearLayout content=column();ArrayList<double[]> corners=new ArrayList<>();LinearLayout results=column();
		EditText east=edit(content,"Corner easting (m)",""),north=edit(content,"Corner northing (m)","");
		entryRows(content,east,north,"Add corner","P%d: E %.3f m · N %.3f m",corners,results);EditText grid=edit(content,"Grid","WGS 84 · UTM 47N");
		content.addView(button("Compute area",()->run(()->{List<Cogo.Point> points=new ArrayList<>();for(double[] corner:corners)points.add(new Cogo.Point(corner[0],corner[1]));CogoBoundary boundary=new CogoBoundary(points);
			StringBuilder text=new StringBuilder(boundary.summary());for(int i=0;i<boundary.corners.size();i++)text.append('\n').append(boundary.side(i));String name=grid.getText().toString();
			results.removeAllViews();results.addView(label(text.toString(),14,false));results.addView(button("Export CSV",()->saveText("text/csv","boundary.csv",()->boundary.csv(name))));})));
		content.addView(results);panel("COGO boundary area",content);}
	/** Add (EntriesRunnable) and Clear (the entries, then ClearInputsRunnable) below two inputs, and the list of entries so far. */
	private void entryRows(LinearLayout content,EditText first,EditText second,String add,String line,ArrayList<double[]> entries,LinearLayout results){TextView list=label("",14,false);
		content.addView(button(add,new EntriesRunnable(this,first,second,line,entries,list)));ClearInputsRunnable clear=new ClearInputsRunnable(this,first,second,list,results);content.addView(button("Clear",()->{entries.clear();clear.run();}));content.addView(list);}
	/** line formats one entry from its number and its two values; the inputs are emptied for the next entry. */
	void addEntriesFromInputs(EditText first,EditText second,String line,ArrayList<double[]> entries,TextView list){run(()->{entries.add(new double[]{number(first),number(second)});
		StringBuilder text=new StringBuilder();for(int i=0;i<entries.size();i++)text.append(i==0?"":"\n").append(String.format(Locale.US,line,i+1,entries.get(i)[0],entries.get(i)[1]));list.setText(text);first.setText("");second.setText("");first.requestFocus();});}
	void clearInputFields(EditText first,EditText second,TextView list,LinearLayout results){first.setText("");second.setText("");list.setText("");results.removeAllViews();}
	private static double number(EditText field){return MyanmarDatum.parseNumber(field.getText().toString());}
	private static Cogo.Point point(EditText east,EditText north){return new Cogo.Point(number(east),number(north));}
	private static String decimal(double value){return String.format(Locale.US,"%.3f",value);}
	// Targets, sample and structural imports, spatial analysis
	/** The saved targets, one tap to navigate to each, and the CSV import that replaces them. */
	private void showTargets(){run(()->{List<SurveyRecord> targets=store.surveyTargets();String[] names=new String[targets.size()];for(int i=0;i<names.length;i++)names[i]=targets.get(i).site;
		AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle("Navigation targets").setNegativeButton("Close",null).setPositiveButton("Import targets CSV",(shown,which)->importTargets());
		if(names.length==0)builder.setMessage("Import a CSV with point_id,latitude,longitude.");else builder.setItems(names,(shown,which)->navigate(targets.get(which)));builder.show();});}
	private void importTargets(){open("*/*",uri->background("Importing targets…",()->{List<SurveyRecord> targets;try(BufferedReader reader=reader(uri)){targets=SurveyTargets.readCsv(reader);}store.replaceSurveyTargets(targets);return targets.size();},count->run(()->{plotWithTargets();message("Imported "+count+" targets.");})));}
	/**
	 * A line from the current fix to the target. The bearing follows the display units' north:
	 * magnetic subtracts the declination, grid adds the grid offset (as FieldCompass turns a heading).
	 */
	private void navigate(SurveyRecord target){run(()->{Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){message("Waiting for a location fix…");return;}
		SurveyGeometry.Vertex from=new SurveyGeometry.Vertex(fix.getLongitude(),fix.getLatitude()),to=new SurveyGeometry.Vertex(target.longitude,target.latitude);DisplayUnits units=DisplayUnits.current;
		double offset=units.north==0?-declination(fix):units.north==2?units.gridOffset(fix.getLatitude(),fix.getLongitude()):0;
		plotWithTargets();map.setNavigationLine(from,to);map.showNavigationExtent();
		message(String.format(Locale.US,"%s: %s · %03d° %s",target.site,units.length(SurveyGeometry.distance(from,to)),Math.round(SurveyTargets.bearing(from,to)+offset+720)%360,DisplayUnits.NORTHS[units.north]));});}
	/** Saved records and the navigation targets (saved time 0, so never tapped or labelled as records). */
	private List<SurveyRecord> recordsWithTargets()throws IOException,JSONException{List<SurveyRecord> records=store.list();records.addAll(store.surveyTargets());return records;}
	/** recordsWithTargets on the map, in place of a survey map. */
	private void plotWithTargets()throws IOException,JSONException{map.replacePlotPoints(recordsWithTargets());map.setFeatureTap(this::showRecord);observationsTool.setVisibility(View.GONE);}
	private BufferedReader reader(Uri uri)throws IOException{return new BufferedReader(new InputStreamReader(input(uri),StandardCharsets.UTF_8));}
	/** Samples (sample_id,latitude,longitude) into the current project; importSamples needs one. */
	private void importSamples(){String project=currentProject();if(project==null){message("Choose a project for the samples first.");return;}
		open("*/*",uri->background("Importing samples…",()->{List<SurveyRecord> samples;try(BufferedReader reader=reader(uri)){samples=SurveyTargets.readSampleCsv(reader);}store.importSamples(project,samples);return samples.size();},count->run(()->{plotWithTargets();message("Imported "+count+" samples.");})));}
	/** Structural measurements into the current project (none is allowed) from a CSV with the plane columns Exports writes. */
	private void importStructures(){String project=currentProject();
		open("*/*",uri->background("Importing structures…",()->{List<SurveyRecord> records;try(BufferedReader reader=reader(uri)){records=readStructures(reader);}store.importStructures(project,records);return records.size();},count->run(()->{plotWithTargets();message("Imported "+count+" structural measurements.");})));}
	/**
	 * Columns site_id, latitude, longitude, plane_type (label or name), dip_deg and dip_direction_deg (true north),
	 * found by header name. Rows with no plane type are records without a plane in an Exports CSV and are skipped.
	 */
	static List<SurveyRecord> readStructures(BufferedReader reader)throws IOException{String[] lines=SurveyTargets.readLines(reader);List<String> columns=SurveyTargets.fields(lines[0].replaceFirst("^\ufeff",""),1);columns.replaceAll(name->name.toLowerCase(Locale.ROOT));
		int site=columns.indexOf("site_id"),latitude=columns.indexOf("latitude"),longitude=columns.indexOf("longitude"),type=columns.indexOf("plane_type"),dip=columns.indexOf("dip_deg"),direction=columns.indexOf("dip_direction_deg");
		if(site<0||latitude<0||longitude<0||type<0||dip<0||direction<0)throw new IllegalArgumentException("CSV needs the columns site_id,latitude,longitude,plane_type,dip_deg,dip_direction_deg.");
		List<SurveyRecord> records=new ArrayList<>();
		for(int row=1;row<lines.length;row++){if(lines[row].trim().isEmpty())continue;
			try{List<String> values=SurveyTargets.fields(lines[row],row+1);if(values.get(type).isEmpty())continue;SurveyRecord record=new SurveyRecord();record.site=values.get(site);
				for(PlaneOrientation.Type each:PlaneOrientation.Type.values())if(each.label.equalsIgnoreCase(values.get(type))||each.name().equalsIgnoreCase(values.get(type)))record.planeType=each;
				record.latitude=MyanmarDatum.parseNumber(values.get(latitude));record.longitude=MyanmarDatum.parseNumber(values.get(longitude));String toward=values.get(direction);
				record.plane=new PlaneOrientation(MyanmarDatum.parseNumber(values.get(dip)),toward.isEmpty()?null:MyanmarDatum.parseNumber(toward),"import",0);
				if(record.planeType==null||record.site.isEmpty()||!record.hasCoordinates())throw new IllegalArgumentException();records.add(record);}
			catch(IllegalArgumentException|IndexOutOfBoundsException bad){throw new IllegalArgumentException("Check CSV row "+(row+1)+" for a site ID, coordinates, plane type, dip and dip direction.");}}
		return records;}
	/** The four SpatialAnalysis tools by title. */
	private void showAnalysisTools(){SpatialAnalysis.Tool[] tools=SpatialAnalysis.Tool.values();String[] titles=new String[tools.length];for(int i=0;i<titles.length;i++)titles[i]=tools[i].title;
		new AlertDialog.Builder(this).setTitle("Spatial analysis").setItems(titles,(shown,which)->showAnalysis(tools[which])).show();}
	/** References are the saved features canUse accepts; only the buffer tools ask for a radius. */
	private void showAnalysis(SpatialAnalysis.Tool tool){run(()->{List<SurveyRecord> records=store.list(),references=new ArrayList<>();for(SurveyRecord record:records)if(SpatialAnalysis.canUse(tool,record))references.add(record);
		if(references.isEmpty()){message("No saved feature can be the reference for "+tool.title+".");return;}
		String[] names=new String[references.size()];for(int i=0;i<names.length;i++)names[i]=references.get(i).site+" · "+references.get(i).geometry().type.name;
		LinearLayout content=column();content.addView(label(tool.description+"\n"+tool.example,14,false));content.addView(label("Reference",14,true));Spinner reference=spinner(names);content.addView(reference);
		EditText radius=tool.usesRadius()?edit(content,"Buffer distance (m)","100"):null;
		dialog(tool.title,content,"Run",()->{double metres=radius==null?0:MyanmarDatum.parseNumber(radius.getText().toString());
			SpatialAnalysis.Result result=SpatialAnalysis.run(new SpatialAnalysis.Request(tool,references.get(reference.getSelectedItemPosition()).id,metres),records);
			map.setAnalysisReference(result.reference.geometry(),metres);showAnalysisResult(result);});});}
	/** Match count, then one line per point (site, distance, match), with CSV and GeoPackage export. */
	private void showAnalysisResult(SpatialAnalysis.Result result){DisplayUnits units=DisplayUnits.current;
		StringBuilder text=new StringBuilder(result.request.tool==SpatialAnalysis.Tool.DISTANCE?result.rows.size()+" points measured":result.matched+" of "+result.rows.size()+" points match");
		for(SpatialAnalysis.Row row:result.rows)text.append('\n').append(row.point.site).append(row.distance==null?"":" · "+units.length(row.distance)).append(row.matches==null?"":row.matches?" · match":" · no match");
		new AlertDialog.Builder(this).setTitle(result.request.tool.title+" · "+result.reference.site).setMessage(text).setNegativeButton("Close",null)
			.setPositiveButton("Export CSV",(shown,which)->save("text/csv","spatial-analysis.csv",out->AnalysisExports.write(Exports.Format.CSV,result,getCacheDir(),out)))
			.setNeutralButton("Export GeoPackage",(shown,which)->save("application/geopackage+sqlite3","spatial-analysis.gpkg",out->AnalysisExports.write(Exports.Format.GEOPACKAGE,result,getCacheDir(),out))).show();}

	// Basemaps, display units, UTM grid
	private SharedPreferences basemapPrefs(){return getSharedPreferences("basemap",MODE_PRIVATE);}
	/**
	 * Brings back the chosen basemap with the imported MBTiles, the custom template or the Esri key, at start
	 * and for an opened map project; one that no longer opens leaves the streets with its message.
	 */
	private void restoreBasemap(){
		SharedPreferences p=basemapPrefs();File stored=RasterBasemap.storage(getFilesDir());ObservationMap.Basemap chosen=ObservationMap.Basemap.STREETS;
		try{if(stored.isFile())imported=RasterBasemap.inspect(stored);chosen=ObservationMap.Basemap.valueOf(p.getString("choice",chosen.name()));
			if(chosen==ObservationMap.Basemap.CUSTOM_XYZ)xyzTiles=XyzTiles.custom(p.getString("template",""),p.getString("attribution",""));
			else if(chosen==ObservationMap.Basemap.ESRI_IMAGERY)xyzTiles=esriTiles(esriKey());
			else if(chosen==ObservationMap.Basemap.IMPORTED&&imported==null)chosen=ObservationMap.Basemap.STREETS;
		}catch(Exception failed){chosen=ObservationMap.Basemap.STREETS;fail(failed);}
		showBasemap(map,attribution,chosen);
	}
	/** The saved Esri key, "" when none; throws when this device's key can no longer open it. */
	private String esriKey()throws GeneralSecurityException,IOException{String stored=basemapPrefs().getString("esri-key",null);return stored==null?"":TileSecrets.decrypt(stored);}
	/** World Imagery with the user's key; without one the shared imagery, for a Pro account only. */
	private XyzTiles esriTiles(String key){return key.isEmpty()&&account!=null&&account.hasPro()?XyzTiles.sharedImagery():XyzTiles.worldImagery(key);}
	private void showBasemap(ObservationMap target,TextView credits,ObservationMap.Basemap chosen){
		target.setXyzTiles(chosen.usesXyzSource()?xyzTiles:null);target.setBasemap(chosen,chosen==ObservationMap.Basemap.IMPORTED?imported:null);target.invalidate();
		basemapPrefs().edit().putString("choice",chosen.name()).apply();
		String text=chosen.title;
		if(chosen==ObservationMap.Basemap.VIIRS)text+=" · "+target.viirsDate();
		else if(chosen.usesXyzSource())text+=" · "+xyzTiles.attribution;
		else if(chosen==ObservationMap.Basemap.IMPORTED)text+=" · "+imported.name+(imported.attribution.isEmpty()?"":" · "+imported.attribution);
		credits.setText(text);
	}
	/** The basemap picker, with the custom XYZ template and attribution and the Esri key. */
	private void showBasemaps(){
		List<ObservationMap.Basemap> basemaps=Arrays.asList(ObservationMap.Basemap.values());List<String> titles=new ArrayList<>();for(ObservationMap.Basemap basemap:basemaps)titles.add(basemap.title);
		SharedPreferences p=basemapPrefs();String key;try{key=esriKey();}catch(GeneralSecurityException|IOException unreadable){key="";}
		LinearLayout content=column();Spinner choice=spinner(titles.toArray(new String[0]));content.addView(choice);
		TextView note=label("",13,false);content.addView(note);CheckBox again=check("Choose a new MBTiles file",imported==null);content.addView(again);
		EditText template=edit(content,"Custom XYZ tile URL",p.getString("template","https://")),credit=edit(content,"Custom attribution",p.getString("attribution","")),esri=edit(content,"Esri API key",key);
		choice.setSelection(basemaps.indexOf(ObservationMap.Basemap.valueOf(p.getString("choice","STREETS"))));
		StaticSpinnerRunnable state=new StaticSpinnerRunnable(basemaps,choice,map,again,note);state.run();
		onPick(choice,position->state.run());
		dialog("Basemap",content,"Use",new OptionsRunnable(this,map,attribution,template,key,credit,esri,basemaps,choice,titles,again)::run);
	}
	/** What the selected basemap needs, or its imagery date for VIIRS; the MBTiles choice shows for the imported basemap only. */
	static void populateSpinnerState(List basemaps,Spinner choice,ObservationMap target,CheckBox again,TextView note){
		ObservationMap.Basemap chosen=(ObservationMap.Basemap)basemaps.get(choice.getSelectedItemPosition());
		again.setVisibility(chosen==ObservationMap.Basemap.IMPORTED?View.VISIBLE:View.GONE);
		switch(chosen){
			case VIIRS:note.setText("Imagery of "+target.viirsDate()+" (UTC)");break;
			case IMPORTED:note.setText("An .mbtiles file with PNG, JPEG or WebP tiles, up to 512 MB.");break;
			case CUSTOM_XYZ:note.setText("An HTTPS tile URL with {z}, {x} and {y}, and its attribution.");break;
			case ESRI_IMAGERY:note.setText("Your Esri API key, kept encrypted on this device.");break;
			case ATLAS:case MYANMAR:note.setText("Works offline.");break;
			case GEOTIFF:note.setText("The GeoTIFF imported as basemap.");break;
			default:note.setText("Online tiles.");
		}
	}
	/**
	 * Applies the selected basemap (basemaps and titles follow the spinner). savedKey is the Esri
	 * key as the dialog opened; a changed key is stored encrypted, an emptied one forgotten. The
	 * imported basemap asks for a file when none is kept or again is checked.
	 */
	void updateOptionsFromInputs(ObservationMap target,TextView credits,EditText template,String savedKey,EditText customAttribution,EditText esriKey,List basemaps,Spinner choice,List titles,CheckBox again){
		int position=choice.getSelectedItemPosition();ObservationMap.Basemap chosen=(ObservationMap.Basemap)basemaps.get(position);
		if(chosen==ObservationMap.Basemap.IMPORTED&&(again.isChecked()||imported==null)){
			open("*/*",uri->background("Importing "+name(uri)+"…",()->RasterBasemap.importFile(getContentResolver(),uri,getFilesDir()),basemap->{imported=basemap;showBasemap(target,credits,chosen);target.showImportedCoverage();}));return;}
		SharedPreferences.Editor editor=basemapPrefs().edit();
		if(chosen==ObservationMap.Basemap.CUSTOM_XYZ){String url=template.getText().toString().trim(),credit=customAttribution.getText().toString().trim();xyzTiles=XyzTiles.custom(url,credit);editor.putString("template",url).putString("attribution",credit);}
		else if(chosen==ObservationMap.Basemap.ESRI_IMAGERY){String key=esriKey.getText().toString().trim();
			if(key.isEmpty())editor.remove("esri-key").apply();
			else if(!key.equals(savedKey))try{editor.putString("esri-key",TileSecrets.encrypt(key));}catch(GeneralSecurityException|IOException failed){throw new IllegalStateException("Could not keep the Esri key on this device.",failed);}
			xyzTiles=esriTiles(key);}
		editor.apply();showBasemap(target,credits,chosen);message(titles.get(position)+" basemap");
	}
	private static String[] zones(){String[] out=new String[61];out[0]="Auto";for(int zone=1;zone<=60;zone++)out[zone]=String.valueOf(zone);return out;}
	/** The map centre in the given units. */
	private String centre(DisplayUnits units){ObservationMap.Viewport view=map.viewport();return units.location(MapCoordinates.latitude(view.y,view.zoom),MapCoordinates.longitude(view.x,view.zoom));}
	/** Display units; the scale bar and every coordinate text follow the saved choice. */
	private void showDisplayUnits(){
		LinearLayout content=column();Spinner location=spinner(DisplayUnits.LOCATIONS),distance=spinner(DisplayUnits.DISTANCES),area=spinner(DisplayUnits.AREAS),north=spinner(DisplayUnits.NORTHS),zone=spinner(zones());
		content.addView(label("Coordinates",14,true));content.addView(location);content.addView(label("Distances",14,true));content.addView(distance);content.addView(label("Areas",14,true));content.addView(area);
		content.addView(label("North",14,true));content.addView(north);content.addView(label("UTM zone",14,true));content.addView(zone);
		TextView sample=label("",13,false);content.addView(sample);
		new SpinnerSelectRunnable(this,location,distance,area,north,zone,sample).run();
		dialog("Display units",content,"Save",()->{DisplayUnits units=new DisplayUnits(location.getSelectedItemPosition(),distance.getSelectedItemPosition(),area.getSelectedItemPosition(),north.getSelectedItemPosition(),zone.getSelectedItemPosition());
			if(!units.save(this))throw new IOException("Could not save the display units.");map.invalidate();message("Map centre: "+centre(units));});
	}
	/** Selects the current units in the five spinners (zone 0 is automatic) and shows the map centre in them. */
	void setSpinnerSelections(Spinner location,Spinner distance,Spinner area,Spinner north,Spinner zone,TextView sample){
		DisplayUnits units=DisplayUnits.current;location.setSelection(units.coordinate);distance.setSelection(units.distance);area.setSelection(units.area);north.setSelection(units.north);zone.setSelection(units.zone);
		sample.setText("Map centre: "+centre(units));
	}
	/** The UTM grid over the map, or none; the overlay refuses a choice it cannot draw (Myanmar Datum 2000 needs zone 46 or 47 north). */
	private void showUtmGrid(){
		LinearLayout content=column();Spinner datum=spinner("Off","WGS 84","Myanmar Datum 2000"),zone=spinner(zones()),hemisphere=spinner("North","South"),spacing=spinner("100 m","1 km");
		content.addView(label("Grid",14,true));content.addView(datum);content.addView(label("Zone",14,true));content.addView(zone);content.addView(label("Hemisphere",14,true));content.addView(hemisphere);content.addView(label("Spacing",14,true));content.addView(spacing);
		spacing.setSelection(1);
		if(utmGrid!=null){datum.setSelection(utmGrid.myanmar?2:1);zone.setSelection(utmGrid.zone);hemisphere.setSelection(utmGrid.south?1:0);spacing.setSelection(utmGrid.spacing==100?0:1);}
		dialog("UTM grid",content,"Apply",()->{int kind=datum.getSelectedItemPosition();
			utmGrid=kind==0?null:new UtmGridOverlay(kind==2,zone.getSelectedItemPosition(),hemisphere.getSelectedItemPosition()==1,spacing.getSelectedItemPosition()==0?100:1000);map.setUtmGrid(utmGrid);});
	}
	/** Sentinel-2: draw the area of interest, then the Copernicus panel over it. */
	private void sentinel(){message("Draw the area of interest, then press Done.");sketch(SurveyGeometry.Type.POLYGON,null,this::sentinelPanel);}
	/**
	 * The panel (a dialog) and the preview over the map. generation[0] grows with each search and pick and when the panel
	 * closes; a result arriving for an older one is dropped. Dates are whole UTC days; the search looks back 30 days by default.
	 */
	private void sentinelPanel(SurveyGeometry aoi){
		SentinelExploration exploration=new SentinelExploration(this);LinearLayout panel=column();TextView status=label("",14,false),caption=label("",14,true);int[] generation={0};
		LocalDate today=LocalDate.now(ZoneOffset.UTC);EditText from=entry(today.minusDays(30).toString()),to=entry(today.toString()),cloud=entry("30");cloud.setInputType(InputType.TYPE_CLASS_NUMBER);
		if(sentinelOverlay==null){sentinelOverlay=column();sentinelOverlay.setBackgroundColor(0xF0FFFFFF);}
		new SentinelLayoutRunnable(this,exploration,status,from,to,aoi,generation,cloud,panel,map,caption,sentinelOverlay).run();
		if(sentinelDialog!=null)sentinelDialog.dismiss();
		sentinelDialog=panel("Sentinel-2",panel);sentinelDialog.setOnDismissListener(closed->generation[0]++);
	}
	private EditText entry(String value){EditText out=new EditText(this);out.setText(value);out.setSingleLine(true);return out;}
	/** Without saved credentials: the client form (Connect keeps them only when Copernicus accepts them); with them: dates, cloud limit, mode, Search and Disconnect, while the saved credentials are checked in the background (a refusal shows in status). */
	void showSentinelLayout(SentinelExploration exploration,TextView status,EditText from,EditText to,SurveyGeometry aoi,int[] generation,EditText cloud,LinearLayout panel,ObservationMap map,TextView caption,LinearLayout overlay){
		panel.removeAllViews();panel.addView(status);Runnable again=()->new SentinelLayoutRunnable(this,exploration,status,from,to,aoi,generation,cloud,panel,map,caption,overlay).run();
		if(!exploration.configured()){status.setText("Connect a Copernicus Data Space OAuth client.");EditText id=edit(panel,"Client ID",""),secret=edit(panel,"Client secret","");secret.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			panel.addView(button("Connect",()->background("Connecting to Copernicus…",()->{exploration.save(id.getText().toString().trim(),secret.getText().toString().trim());return true;},done->{message("Copernicus connected.");again.run();})));return;}
		status.setText("Area of interest: "+measure(aoi));WORK.execute(()->{try{exploration.verifyConnection();}catch(Exception refused){handler.post(()->status.setText(refused.getMessage()));}});
		panel.addView(label("From (UTC date)",14,true));panel.addView(from);panel.addView(label("To (UTC date)",14,true));panel.addView(to);panel.addView(label("Cloud cover at most (%)",14,true));panel.addView(cloud);
		Spinner mode=spinner("True colour","NDVI");panel.addView(mode);Button[] search=new Button[1];
		search[0]=button("Search scenes",()->run(()->{LocalDate start=LocalDate.parse(from.getText().toString().trim()),end=LocalDate.parse(to.getText().toString().trim());int limit=Integer.parseInt(cloud.getText().toString().trim());
			double[] box=bounds(aoi);int request=++generation[0],chosen=mode.getSelectedItemPosition();search[0].setEnabled(false);status.setText("Searching…");
			background("Searching Sentinel-2…",()->{try{return exploration.search(box[0],box[1],box[2],box[3],start,end,limit);}catch(Exception failed){handler.post(()->{search[0].setEnabled(true);status.setText(failed.getMessage());});throw failed;}},
				dates->{if(generation[0]==request)new ExplorationLayoutRunnable(this,panel,search[0],generation,limit,dates,status,exploration,map,caption,overlay,box[0],box[1],box[2],box[3],chosen,aoi).run();});}));
		panel.addView(search[0]);panel.addView(button("Disconnect",()->run(()->{exploration.disconnect();message("Copernicus disconnected.");again.run();})));
	}
	/** The area's bounding box in zoom-0 map units: west, north, east, south. */
	private static double[] bounds(SurveyGeometry aoi){double[] box={Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
		for(SurveyGeometry.Vertex vertex:aoi.vertices){double x=MapCoordinates.x(vertex.x,0),y=MapCoordinates.y(vertex.y,0);box[0]=Math.min(box[0],x);box[1]=Math.min(box[1],y);box[2]=Math.max(box[2],x);box[3]=Math.max(box[3],y);}return box;}
	/** The search result (date → lowest cloud cover, newest first) as a date list; a pick processes that day. mode 1 is NDVI. */
	void showExplorationLayout(LinearLayout panel,Button search,int[] generation,int cloud,Map dates,TextView status,SentinelExploration exploration,ObservationMap map,TextView caption,LinearLayout overlay,double west,double north,double east,double south,int mode,SurveyGeometry aoi){
		search.setEnabled(true);if(dates.isEmpty()){status.setText("No Sentinel-2 scenes with at most "+cloud+" % cloud in these dates.");return;}
		List<LocalDate> days=new ArrayList<>();List<String> items=new ArrayList<>();
		for(Map.Entry<?,?> scene:((Map<?,?>)dates).entrySet()){days.add((LocalDate)scene.getKey());items.add(scene.getKey()+String.format(Locale.US," · cloud %.0f %%",scene.getValue()));}
		status.setText(days.size()+" acquisition dates found.");
		new AlertDialog.Builder(this).setTitle("Sentinel-2 dates").setItems(items.toArray(new String[0]),new ExplorationChoiceListener(this,days,exploration,map,status,panel,caption,overlay,search,west,north,east,south,cloud,aoi,generation,mode)).setNegativeButton("Close",null).show();
	}
	void applyExplorationChoice(List days,SentinelExploration exploration,ObservationMap map,TextView status,LinearLayout panel,TextView caption,LinearLayout overlay,Button search,double west,double north,double east,double south,int cloud,SurveyGeometry aoi,int[] generation,int mode,DialogInterface dialog,int which){
		dialog.dismiss();LocalDate date=(LocalDate)days.get(which);int request=++generation[0];search.setEnabled(false);status.setText("Processing "+date+"…");
		new SurveyAnalysisRunnable(this,exploration,west,north,east,south,date,mode==1,cloud,aoi,panel,search,()->generation[0]==request,map,status,overlay,caption).run();
	}
	/** The chosen day's image, clipped to the area, off the UI thread. */
	void runSurveyAnalysis(SentinelExploration exploration,double west,double north,double east,double south,LocalDate date,boolean ndvi,int cloud,SurveyGeometry aoi,LinearLayout panel,Button search,BooleanSupplier current,ObservationMap map,TextView status,LinearLayout overlay,TextView caption){
		background("Processing Sentinel-2…",()->{try{return exploration.process(west,north,east,south,date,date,ndvi,cloud,aoi);}catch(Exception failed){handler.post(()->{search.setEnabled(true);status.setText(failed.getMessage());});throw failed;}},
			image->new BitmapPreviewRunnable(this,panel,image,search,current,map,west,north,east,south,ndvi,date,status,overlay,caption).run());
	}
	private static final String[] NDVI_CLASSES={"Water (NDVI < 0)","Bare or sparse (0–0.2)","Moderate vegetation (0.2–0.5)","Dense vegetation (≥ 0.5)"};
	private static final int[] NDVI_COLORS={0xFF4073B3,0xFFB87A40,0xFFFAD940,0xFF268C3B};
	/** The image on the map under the overlay: caption, the NDVI legend, a reveal slider (full at first), Panel and Remove (which brings the panel back); the panel steps aside. */
	void showBitmapPreview(LinearLayout panel,Bitmap image,Button search,BooleanSupplier current,ObservationMap map,double west,double north,double east,double south,boolean ndvi,LocalDate date,TextView status,LinearLayout overlay,TextView caption){
		search.setEnabled(true);if(!current.getAsBoolean()){image.recycle();return;}
		map.setRasterOverlay(west,north,east,south,image);caption.setText("Sentinel-2 L2A · "+date+" · "+(ndvi?"NDVI":"true colour"));status.setText("On the map: "+caption.getText());
		overlay.removeAllViews();overlay.addView(caption);
		if(ndvi)for(int i=0;i<NDVI_CLASSES.length;i++){SpannableString key=new SpannableString("■ "+NDVI_CLASSES[i]);key.setSpan(new ForegroundColorSpan(NDVI_COLORS[i]),0,1,0);TextView legend=label("",13,false);legend.setText(key);overlay.addView(legend);}
		SeekBar reveal=new SeekBar(this);reveal.setMax(100);reveal.setContentDescription("Reveal");reveal.setOnSeekBarChangeListener(new RasterRevealListener(this,map));reveal.setProgress(100);overlay.addView(reveal);
		LinearLayout row=new LinearLayout(this);overlay.addView(row);row.addView(button("Panel",()->{if(sentinelDialog!=null)sentinelDialog.show();}));row.addView(button("Remove image",()->{map.clearRasterOverlay();root.removeView(overlay);if(sentinelDialog!=null)sentinelDialog.show();}));
		if(overlay.getParent()==null)root.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));
		if(sentinelDialog!=null)sentinelDialog.hide();
	}
	// Field surveys (questionnaire, traffic count, air quality) and their maps
	private void fieldSurvey(String tool){run(()->startActivity(new Intent(this,FieldSurveyActivity.class).putExtra("tool",tool).putExtra("dark",false).putExtra("project",currentProject())));}
	/** Survey records replace the observations on the map until the Observations tool brings them back. */
	private void showSurveyMap(Intent intent){run(()->{FieldSurveyStore surveys=new FieldSurveyStore(this);String kind=intent.getStringExtra("kind");
		map.replacePlotPoints("air".equals(kind)?AirQualityData.markers(surveys,AirQualityData.KEYS[intent.getIntExtra("parameter",0)],intent.getStringExtra("period")):surveys.mapRecords(kind,intent.getStringExtra("filter")));observationsTool.setVisibility(View.VISIBLE);
		map.setFeatureTap(record->new AlertDialog.Builder(this).setTitle(title(record)).setMessage(place(record)+(record.notes.isEmpty()?"":"\n"+record.notes)).setNegativeButton("Close",null).show());});}
	private void showObservations(){run(this::plotWithTargets);}
	// Export observations and reports
	/** The export tool: the six observation formats, the reports and the map image; the check narrows every export to the current project. */
	private void showExport(){LinearLayout content=column();String project=currentProject();CheckBox only=check("Current project only",project!=null);only.setEnabled(project!=null);content.addView(only);AlertDialog sheet=panel("Export",content);
		String[] titles={"CSV","GeoJSON","ZIP with photos","GeoPackage","Shapefile (ZIP)","KMZ"};
		for(Exports.Format format:Exports.Format.values())content.addView(button(titles[format.ordinal()],()->{sheet.dismiss();run(()->exportObservations(format,only.isChecked()));}));
		content.addView(button("Site inspection report (PDF)",()->{sheet.dismiss();run(()->inspectionReport(only.isChecked()));}));
		content.addView(button("Parcels (KMZ)",()->{sheet.dismiss();run(()->{List<SurveyRecord> parcels=parcels(only.isChecked());export("application/vnd.google-earth.kmz","parcels.kmz",out->ParcelKmz.write(out,parcels,scope(only.isChecked())));});}));
		content.addView(button("Parcel report (PDF)…",()->{sheet.dismiss();run(()->parcelReport(only.isChecked()));}));
		content.addView(button("Site plan (PNG or PDF)…",()->{sheet.dismiss();run(()->sitePlan(only.isChecked()));}));
		content.addView(button("Map image (PNG)…",()->{sheet.dismiss();mapImageLayout();}));}
	/** Saved records, newest first: all, or the current project's. */
	private List<SurveyRecord> exportRecords(boolean project)throws Exception{String id=currentProject();List<SurveyRecord> out=new ArrayList<>();for(SurveyRecord record:store.list())if(!project||id==null||id.equals(record.projectId))out.add(record);if(out.isEmpty())throw new IllegalStateException(project?"The current project has no saved observations.":"There are no saved observations to export.");return out;}
	/** "Project <name>" (names as the projects tool keeps them) or "All observations". */
	private String scope(boolean project){String id=currentProject();return !project||id==null?"All observations":"Project "+projects().optString(id,id);}
	/** Shapefile and ZIP share the .zip extension, so the Shapefile name says what it holds. */
	private void exportObservations(Exports.Format format,boolean project)throws Exception{List<SurveyRecord> records=exportRecords(project);export(format.mimeType,(format==Exports.Format.SHAPEFILE?"observations-shapefile.":"observations.")+format.extension,out->Exports.write(format,records,store::photo,getCacheDir(),out));}
	/**
	 * Writes into the cache first, off the UI thread, so a failure shows the writer's message before
	 * any document is created; then the user picks where the finished file goes.
	 */
	void export(String mime,String name,Output writer){File file=new File(getCacheDir(),"export.tmp");background("Exporting…",()->{try(OutputStream out=new FileOutputStream(file)){writer.write(out);}return file;},done->save(mime,name,out->Files.copy(done.toPath(),out)));}
	/** Only records with an inspection status go into the report; the cover map shows just them. */
	private void inspectionReport(boolean project)throws Exception{List<SurveyRecord> records=new ArrayList<>();for(SurveyRecord record:exportRecords(project))if(record.inspectionStatus!=null)records.add(record);if(records.isEmpty())throw new IllegalStateException("No saved record has an inspection status.");
		renderMap(records,1038,1038,null,preview->export("application/pdf","site-inspection-report.pdf",out->SiteInspectionReport.write(out,preview,records,store,scope(project))));}
	/** Parcel records with a polygon of at least three vertices. */
	private List<SurveyRecord> parcels(boolean project)throws Exception{List<SurveyRecord> out=new ArrayList<>();for(SurveyRecord record:exportRecords(project)){SurveyGeometry shape=record.geometry();if(record.mining==Mining.PARCEL&&shape.type==SurveyGeometry.Type.POLYGON&&shape.vertices.size()>=3)out.add(record);}if(out.isEmpty())throw new IllegalStateException("No parcel polygon to export.");return out;}
	private void parcelReport(boolean project)throws Exception{List<SurveyRecord> parcels=parcels(project);String[] names=new String[parcels.size()];for(int i=0;i<names.length;i++)names[i]=parcels.get(i).site;
		new AlertDialog.Builder(this).setTitle("Parcel report").setItems(names,(d,which)->run(()->{SurveyRecord parcel=parcels.get(which);renderMap(List.of(parcel),1038,1000,null,preview->export("application/pdf","parcel-report.pdf",out->SiteInspectionReport.writeParcel(out,preview,parcel,store,scope(project))));})).show();}
	/** The site boundary is any saved polygon, or none; the plan map is its own ObservationMap in site plan mode. */
	private void sitePlan(boolean project)throws Exception{List<SurveyRecord> records=exportRecords(project),areas=new ArrayList<>();List<String> names=new ArrayList<>(List.of("No site boundary"));for(SurveyRecord record:records)if(record.geometry().type==SurveyGeometry.Type.POLYGON&&record.geometry().vertices.size()>=3){areas.add(record);names.add(record.site);}
		LinearLayout content=column();EditText title=edit(content,"Title","Site plan");content.addView(label("Site boundary",14,true));Spinner boundary=spinner(names.toArray(new String[0]));content.addView(boundary);CheckBox edges=check("Edge lengths",true);content.addView(edges);AlertDialog sheet=panel("Site plan",content);
		for(String kind:new String[]{"PNG","PDF"})content.addView(button("Save "+kind,()->run(()->{int chosen=boundary.getSelectedItemPosition();SurveyRecord site=chosen>0?areas.get(chosen-1):null;
			String heading=title.getText().toString().trim(),when=DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm",Locale.ENGLISH).format(LocalDateTime.now());boolean dimensions=edges.isChecked();sheet.dismiss();
			renderMap(records,1120,984,view->view.setSitePlan(site,dimensions),image->{Bitmap plan=SitePlanLayout.create(image,"MYAYTAING GIS",heading,scope(project),when,site,records,dimensions);
				if(kind.equals("PNG"))export("image/png","site-plan.png",out->plan.compress(Bitmap.CompressFormat.PNG,100,out));else export("application/pdf","site-plan.pdf",out->SitePlanLayout.writePdf(plan,out));});})));}
	/**
	 * Draws records on an ObservationMap of their own, width × height pixels, over the street basemap; mode (or null)
	 * sets it up first. recenter fits them into 210 × tileScale pixels, so the zoom then goes up as far as the image
	 * still holds them. Off the UI thread, up to 10 s are given to the street tiles (each draw asks for those missing,
	 * drawStreetPoster tells when all are in); then done gets the image with what has come.
	 */
	private void renderMap(List<SurveyRecord> records,int width,int height,Consumer<ObservationMap> mode,Consumer<Bitmap> done){ObservationMap view=new ObservationMap(this,records);if(mode!=null)mode.accept(view);view.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));view.layout(0,0,width,height);view.recenter();view.changeZoom((int)Math.floor(Math.log(Math.min(width,height)/(210*view.exportTileScale()))/Math.log(2)));Bitmap out=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(out);
		AtomicBoolean loaded=new AtomicBoolean();Runnable check=()->{view.draw(canvas);loaded.set(view.drawStreetPoster(canvas,false,false));};view.retryStreetTiles();
		background("Loading the basemap…",()->{for(int wait=0;wait<40&&!loaded.get();wait++){handler.post(check);Thread.sleep(250);}return out;},image->{view.draw(canvas);done.accept(image);});}
	/** The map image's layout dialog; its Save button goes through LayoutRunnable to applyLayoutSettings. */
	private void mapImageLayout(){LinearLayout content=column();EditText name=edit(content,"File name","map.png"),title=edit(content,"Title (drawn in the top margin)","");content.addView(label("Grid",14,true));Spinner grid=spinner("No grid","Coordinate grid");content.addView(grid);content.addView(label("Inset",14,true));Spinner inset=spinner("No inset","Layer extent inset");content.addView(inset);
		EditText left=edit(content,"Left margin (px)","0"),top=edit(content,"Top margin (px)","0"),right=edit(content,"Right margin (px)","0"),bottom=edit(content,"Bottom margin (px)","0");CheckBox decorations=check("North arrow and scale bar",true);content.addView(decorations);TextView status=label(map.getWidth()+" × "+map.getHeight()+" px map view",13,false);content.addView(status);
		LayoutRunnable apply=new LayoutRunnable(this,content,name,grid,inset,Color.WHITE,title,status,left,top,right,bottom,decorations);dialog("Map image",content,"Save PNG",apply::run);}
	/**
	 * Renders the current map view at its screen size inside margins of the paper colour, with the
	 * chosen grid, inset and decorations drawn over the map, then saves it as PNG. The status shows
	 * the image size.
	 */
	void applyLayoutSettings(LinearLayout content,EditText name,Spinner grid,Spinner inset,int paper,EditText title,TextView status,EditText left,EditText top,EditText right,EditText bottom,CheckBox decorations){
		int l=margin(left),t=margin(top),r=margin(right),b=margin(bottom),w=map.getWidth(),h=map.getHeight();
		Bitmap image=Bitmap.createBitmap(w+l+r,h+t+b,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(image);canvas.drawColor(paper);String heading=title.getText().toString().trim();
		if(!heading.isEmpty()&&t>0){Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);ink.setColor(0xFF203643);ink.setTypeface(Typeface.DEFAULT_BOLD);ink.setTextSize(t/2f);canvas.drawText(heading,l,t*0.7f,ink);}
		canvas.translate(l,t);canvas.clipRect(0,0,w,h);map.draw(canvas);if(decorations.isChecked())map.drawExportDecorations(canvas,0,0);
		if(grid.getSelectedItemPosition()==1)VisualizerLayoutExtras.grid(canvas,map.viewport(),w,h,map.exportTileScale());
		if(inset.getSelectedItemPosition()==1)VisualizerLayoutExtras.inset(canvas,map.viewport(),map.geoJsonLayers(),w,h,map.exportTileScale());
		status.setText(image.getWidth()+" × "+image.getHeight()+" px");String file=name.getText().toString().trim();export("image/png",file.isEmpty()?"map.png":file,out->image.compress(Bitmap.CompressFormat.PNG,100,out));}
	private static int margin(EditText field){return Integer.parseInt(field.getText().toString().trim());}
	// IDW surfaces and survey surfaces
	/** The surface tool buttons, one SurfaceClickListener each. */
	enum SurfaceTool{TIN,CONTOURS,ELEVATION,IDW,CUT_FILL,SECTIONS}
	/**
	 * IDW tool: a result column of an IDW CSV, or an assay group joined to the project's samples. The
	 * boundary is the expanded sample hull until one is drawn on the map.
	 */
	private void showIdw(){
		LinearLayout content=column();TextView status=label("Open an IDW CSV (sample_id,latitude,longitude and result columns) or an assay CSV (sample_id,element,value,unit).",14,false);
		content.addView(label("Result column",14,true));Spinner choice=spinner();content.addView(choice);List<AssayIdw.Column> columns=new ArrayList<>();Map<String,Map<String,Mining.Assay>> groups=new HashMap<>();List<String> names=new ArrayList<>();List<SurveyRecord> samples=new ArrayList<>();
		Consumer<SurveyGeometry> regenerate=changed->{if(idwColumn[0]!=null){status.setText("Generating…");WORK.execute(new RasterStatusRunnable(idwColumn,idwBoundary,idwBoundaryInUse,map,status));}};
		AlertDialog[] shown=new AlertDialog[1];
		content.addView(button("Open IDW CSV…",()->open("*/*",uri->background("Reading IDW CSV…",()->{try(BufferedReader reader=reader(uri)){return AssayIdw.read(reader);}},read->{columns.clear();columns.addAll(read);names.clear();for(AssayIdw.Column column:read)names.add(column.name);items(choice,names);status.setText(read.size()+" result columns.");}))));
		content.addView(button("Open assay CSV…",()->open("*/*",uri->{String project=currentProject();background("Reading assays…",()->{List<Mining.Assay> read;try(BufferedReader reader=reader(uri)){read=Mining.readAssays(reader);}new RefreshListsRunnable(this,project,read,groups,names,samples).run();return read;},read->{columns.clear();items(choice,names);status.setText(read.size()+" assays in "+names.size()+" groups, "+samples.size()+" project samples.");});})));
		content.addView(button("Draw boundary",()->{shown[0].dismiss();sketch(SurveyGeometry.Type.POLYGON,idwBoundaryInUse[0]?idwBoundary:null,drawn->{idwBoundary.vertices.clear();idwBoundary.vertices.addAll(drawn.vertices);idwBoundaryInUse[0]=true;shown[0].show();new RasterNotifyRunnable(idwBoundaryInUse,idwBoundary,map,regenerate,status).run();});}));
		content.addView(button("Use sample extent",()->{idwBoundaryInUse[0]=false;new RasterNotifyRunnable(idwBoundaryInUse,idwBoundary,map,regenerate,status).run();}));
		content.addView(button("Generate",()->run(()->{int index=choice.getSelectedItemPosition();if(index<0)throw new IllegalStateException("Open an IDW or assay CSV first.");
			if(!columns.isEmpty())idwColumn[0]=columns.get(index);else{Map<String,Mining.Assay> group=groups.get(names.get(index));List<SurveyRecord> points=new ArrayList<>();for(SurveyRecord sample:samples)if(group.containsKey(Mining.key(sample.site)))points.add(sample);idwColumn[0]=AssayIdw.fromAssays(names.get(index),points,group);}
			regenerate.accept(idwBoundaryInUse[0]?idwBoundary:null);})));
		content.addView(button("Clear overlay",map::clearRasterOverlay));content.addView(status);shown[0]=panel("IDW surface",content);
	}
	private void items(Spinner spinner,List<String> values){ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new ArrayList<>(values));adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);}
	/**
	 * Joins assays (Mining.Assay) to the SAMPLE records of project (null: those without a project):
	 * samples gets those records, groups maps each Assay.group() to its assays by Mining.key(sample) and
	 * names lists the groups in file order.
	 */
	@SuppressWarnings("unchecked")
	void refreshLists(String project,List assays,Map groups,List names,List samples){
		samples.clear();groups.clear();names.clear();Set<String> keys=new HashSet<>();
		try{for(SurveyRecord record:store.list())if(record.mining==Mining.SAMPLE&&Objects.equals(project,record.projectId)){samples.add(record);keys.add(Mining.key(record.site));}}catch(IOException|JSONException failed){throw new IllegalStateException(failed.getMessage(),failed);}
		for(Object item:assays){Mining.Assay assay=(Mining.Assay)item;if(!keys.contains(Mining.key(assay.sample)))throw new IllegalArgumentException("Sample "+assay.sample+" is not a saved sample of this project.");
			Map<String,Mining.Assay> group=(Map<String,Mining.Assay>)groups.get(assay.group());if(group==null){groups.put(assay.group(),group=new HashMap<>());names.add(assay.group());}group.put(Mining.key(assay.sample),assay);}
	}
	/**
	 * Runs on WORK: the IDW surface of columns[0] inside boundary when flags[0] (a drawn boundary is in
	 * use), else inside AssayIdw.expandedBoundary. On the UI thread it becomes the raster overlay, and
	 * status shows the legend (AssayIdw.COLORS in equal steps from minimum to maximum), the range and the
	 * omitted samples; or the error.
	 */
	static void computeRasterStatus(AssayIdw.Column[] columns,SurveyGeometry boundary,boolean[] flags,ObservationMap map,TextView status){
		AssayIdw.Column column=columns[0];
		try{AssayIdw.Surface surface=AssayIdw.generate(column,flags[0]?boundary:AssayIdw.expandedBoundary(column));Bitmap image=Bitmap.createBitmap(surface.pixels,surface.width,surface.height,Bitmap.Config.ARGB_8888);
			SpannableStringBuilder legend=new SpannableStringBuilder(column.name+"\n");double step=(surface.maximum-surface.minimum)/AssayIdw.COLORS.length;
			for(int i=0;i<AssayIdw.COLORS.length;i++){int start=legend.length();legend.append("■");legend.setSpan(new ForegroundColorSpan(AssayIdw.COLORS[i]),start,legend.length(),0);legend.append(String.format(Locale.US," %,.2f – %,.2f\n",surface.minimum+step*i,surface.minimum+step*(i+1)));}
			legend.append(String.format(Locale.US,"Min %,.2f · max %,.2f · %d samples · %d omitted",surface.minimum,surface.maximum,surface.points.size(),column.omitted));
			map.post(()->{map.setRasterOverlay(surface.west,surface.north,surface.east,surface.south,image);status.setText(legend);});}
		catch(RuntimeException failed){map.post(()->status.setText(failed.getMessage()));}
	}
	/** After the IDW boundary changes: shows which one is in use, drops the overlay of the old one and hands the boundary (null for the sample extent) to then. */
	@SuppressWarnings("unchecked")
	static void computeRasterStatusAndNotify(boolean[] flags,SurveyGeometry boundary,ObservationMap map,Consumer then,TextView status){
		status.setText(flags[0]?"Boundary: drawn, "+boundary.vertices.size()+" vertices, "+DisplayUnits.current.area(boundary.areaSquareMeters()):"Boundary: sample extent expanded by 10%");map.clearRasterOverlay();then.accept(flags[0]?boundary:null);
	}

	/** Survey surface tool: loads a survey CSV in a UTM zone, lists its points, and opens the surface tools. */
	private void showSurface(){
		LinearLayout content=column();EditText zone=edit(content,"UTM zone","47");CheckBox south=check("Southern hemisphere",false),myanmar=check("Myanmar Datum 2000",false);content.addView(south);content.addView(myanmar);
		TextView status=label(surface[0]==null?"Open a survey CSV: point_id,easting,northing,elevation or point_id,latitude,longitude,elevation.":surface[0].points.size()+" survey points loaded.",14,false);LinearLayout list=column();
		Button tools=button("Surface tools…",this::surfaceTools);tools.setEnabled(surface[0]!=null);
		content.addView(button("Open survey CSV…",()->run(()->{int utm=zone(zone);boolean southern=south.isChecked(),myanmarDatum=myanmar.isChecked();
			open("*/*",uri->background("Reading survey…",()->{SurveySurface read;try(BufferedReader reader=reader(uri)){read=SurveySurface.read(reader,utm,southern,myanmarDatum);}surface[0]=read;surfaceBoundary.vertices.clear();return read.elevationColumn().points().toArray(new SurveyRecord[0]);},
				points->new SurfaceListRunnable(this,points,status,list,tools,surface).run()));})));
		content.addView(tools);content.addView(status);content.addView(list);
		panel("Survey surface",content);
	}
	/** After a survey loads: its summary in status, a row per point (records in WGS 84, in survey order) in list, and button (the surface tools) enabled. */
	void updateSurfaceList(SurveyRecord[] records,TextView status,LinearLayout list,Button button,SurveySurface[] surfaces){
		SurveySurface loaded=surfaces[0];double low=Double.POSITIVE_INFINITY,high=Double.NEGATIVE_INFINITY;for(SurveySurface.Point point:loaded.points){low=Math.min(low,point.z);high=Math.max(high,point.z);}
		status.setText(String.format(Locale.US,"%d survey points · %s · elevation %,.2f – %,.2f m",loaded.points.size(),loaded.gridName(),low,high));list.removeAllViews();
		for(int i=0;i<Math.min(records.length,50);i++)list.addView(label(records[i].site+" · "+DisplayUnits.current.location(records[i].latitude,records[i].longitude)+String.format(Locale.US," · %.2f m",loaded.points.get(i).z),13,false));
		if(records.length>50)list.addView(label("… and "+(records.length-50)+" more",13,false));button.setEnabled(true);
	}
	/** The surface tools: boundary, contour interval and design level, one button per SurfaceTool, the result and its files. */
	private void surfaceTools(){
		LinearLayout content=column();TextView status=label(surfaceBoundary.vertices.isEmpty()?"Draw a boundary for the TIN, contours and cut/fill.":"Boundary: "+surfaceBoundary.vertices.size()+" vertices, "+DisplayUnits.current.area(surfaceBoundary.areaSquareMeters()),14,false);
		content.addView(button("Draw boundary",()->{surfaceDialog.dismiss();sketch(SurveyGeometry.Type.POLYGON,surfaceBoundary.vertices.isEmpty()?null:surfaceBoundary,drawn->{surfaceBoundary.vertices.clear();surfaceBoundary.vertices.addAll(drawn.vertices);surfaceTools();});}));
		EditText interval=edit(content,"Contour interval (m)","1"),design=edit(content,"Design elevation (m)","");Button files=button("Save results…",()->{});files.setEnabled(false);
		String[] titles={"TIN","Contours","Elevation at a point","Elevation IDW","Cut/fill","Sections"};
		for(SurfaceTool tool:SurfaceTool.values()){Button action=button(titles[tool.ordinal()],()->{});action.setOnClickListener(new SurfaceClickListener(this,surface,surfaceBoundary,status,tool==SurfaceTool.CONTOURS,interval,files,tool,idwColumn,tool==SurfaceTool.TIN||tool==SurfaceTool.CONTOURS||tool==SurfaceTool.CUT_FILL,design));content.addView(action);}
		content.addView(status);content.addView(files);surfaceDialog=panel("Survey surface tools",content);
	}
	/**
	 * One surface tool. contours picks contours over TIN faces (interval in metres); needsBoundary tools
	 * work inside the drawn boundary. Results show as a layer or overlay, their summary in status, and
	 * files (GeoJSON, CSV, DXF…) saves them.
	 */
	void onSurfaceButtonClick(SurveySurface[] surfaces,SurveyGeometry boundary,TextView status,boolean contours,EditText interval,Button files,SurfaceTool tool,AssayIdw.Column[] columns,boolean needsBoundary,EditText design,View view){
		SurveySurface loaded=surfaces[0];if(loaded==null){message("Open a survey CSV first.");return;}if(needsBoundary&&boundary.vertices.isEmpty()){message("Draw a boundary first.");return;}
		files.setEnabled(false);
		run(()->{switch(tool){
			case TIN:case CONTOURS:{double step=contours?number(interval.getText().toString()):0;String base=contours?"contours":"tin";
				background(contours?"Contours…":"TIN…",()->{SurveySurfaceOutput output=loaded.generate(contours,step,boundary);Map<String,String> texts=new LinkedHashMap<>();texts.put(base+".geojson",output.geoJson().toString());texts.put(base+".csv",output.csv());texts.put(base+".dxf",output.dxf());surfaceResult=new GeoJsonLayer(output.geoJson());return texts;},
					texts->{showSurfaceLayer(contours?"Contours":"TIN");status.setText(surfaceResult.features.size()+(contours?" contour segments":" TIN triangles")+" in the boundary.");resultFiles(files,texts);});break;}
			case ELEVATION:surfaceDialog.hide();message("Tap the map for its elevation.");map.setMapTap(vertex->{map.setMapTap(null);double[] grid=loaded.toGrid(vertex);double z=loaded.elevationAt(grid[0],grid[1]);status.setText(Double.isNaN(z)?"Outside the survey TIN.":String.format(Locale.US,"Elevation %.2f m at E %.2f N %.2f",z,grid[0],grid[1]));surfaceDialog.show();});break;
			case IDW:columns[0]=loaded.elevationColumn();boolean[] flags={!boundary.vertices.isEmpty()};status.setText("Generating…");WORK.execute(new RasterStatusRunnable(columns,boundary,flags,map,status));break;
			case CUT_FILL:{double level=number(design.getText().toString());
				background("Cut/fill…",()->{CutFillVolume volume=CutFillVolume.calculate(loaded,boundary,level);GeoJsonLayer layer=new GeoJsonLayer(volume.geoJson());layer.style("Class",false);layer.setClassColor("Cut",CutFillVolume.CUT_COLOR);layer.setClassColor("Fill",CutFillVolume.FILL_COLOR);layer.setClassColor("At grade",CutFillVolume.LEVEL_COLOR);surfaceResult=layer;
					Map<String,String> texts=new LinkedHashMap<>();texts.put("cut-fill.csv",volume.csv());texts.put("cut-fill.geojson",volume.geoJson().toString());texts.put("summary",String.join("\n",volume.summary()));return texts;},
					texts->{showSurfaceLayer("Cut/fill");status.setText(texts.remove("summary"));resultFiles(files,texts);});break;}
			case SECTIONS:surfaceDialog.hide();sketch(SurveyGeometry.Type.LINE,null,line->{surfaceDialog.show();LinearLayout content=column();EditText spacing=edit(content,"Station spacing (m)","10"),offset=edit(content,"Maximum offset (m)","20");
				dialog("Sections",content,"Calculate",()->{SurveySections sections=SurveySections.calculate(loaded,line,number(spacing.getText().toString()),number(offset.getText().toString()));
					status.setText(sections.profile.size()+" profile stations · "+sections.measured.size()+" survey points within the offset at "+sections.stations.size()+" stations.");Map<String,String> texts=new LinkedHashMap<>();texts.put("long-profile.csv",sections.profileCsv());texts.put("cross-sections.csv",sections.sectionCsv());resultFiles(files,texts);showSections(sections);});});break;
		}});
	}
	/** Shows surfaceResult as the one surface layer on the map, over the other layers. */
	private void showSurfaceLayer(String name){List<VisualizerLayer> layers=new ArrayList<>();for(VisualizerLayer layer:map.geoJsonLayers())if(layer!=surfaceLayer)layers.add(layer);surfaceLayer=new VisualizerLayer(surfaceResult,name);layers.add(surfaceLayer);map.setGeoJsonLayers(layers);map.fitGeoJson(surfaceResult);}
	/** files offers each named text for saving. */
	private void resultFiles(Button files,Map<String,String> texts){String[] names=texts.keySet().toArray(new String[0]);files.setEnabled(true);
		files.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Save").setItems(names,(d,which)->{String name=names[which];saveText(name.endsWith(".csv")?"text/csv":name.endsWith(".dxf")?"application/dxf":"application/geo+json",name,()->texts.get(name));}).show());}
	/** The long profile, then one cross section per station that has survey points. */
	private void showSections(SurveySections sections){LinearLayout content=column();int height=dp(290);
		content.addView(new SurveySectionPlot(this,"Long profile","Chainage (m)",sections.profile,false),new LinearLayout.LayoutParams(MATCH_PARENT,height));
		sections.stations.forEach((station,rows)->content.addView(new SurveySectionPlot(this,String.format(Locale.US,"Station %.1f m",station),"Offset (m)",rows,true),new LinearLayout.LayoutParams(MATCH_PARENT,height)));panel("Sections",content);}

	/**
	 * ACTION_OPEN_DOCUMENT for one file; the chosen URI goes to then. Only one pick waits at a time.
	 */
	void open(String type,UriTask then){opening=then;run(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),OPEN));}
	/** save() for a text, written as UTF-8. */
	void saveText(String type,String name,Callable<String> text){save(type,name,out->out.write(text.call().getBytes(StandardCharsets.UTF_8)));}
	/**
	 * ACTION_CREATE_DOCUMENT under the suggested name; writer fills the chosen document off the UI thread.
	 */
	void save(String type,String name,Output writer){saving=writer;run(()->startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name),CREATE));}
	@Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);Uri uri=result==RESULT_OK&&data!=null?data.getData():null;
		if(code==OPEN){UriTask then=opening;opening=null;if(uri!=null&&then!=null)run(()->then.run(uri));}
		else if(code==CREATE){Output writer=saving;saving=null;if(uri!=null&&writer!=null)background("Saving…",()->{try(OutputStream out=getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IOException("Could not write the file.");writer.write(out);}return uri;},done->message("Saved."));}
		else if(code==PHOTO_CAMERA)cameraResult(result==RESULT_OK);
	}
	InputStream input(Uri uri)throws IOException{InputStream in=getContentResolver().openInputStream(uri);if(in==null)throw new IOException("Could not open the file.");return in;}
	/** The document's display name, or its last path segment when the provider gives none. */
	String name(Uri uri){try(Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst()&&cursor.getString(0)!=null)return cursor.getString(0);}catch(RuntimeException ignored){}String last=uri.getLastPathSegment();return last==null?"file":last;}

	/**
	 * One background job at a time, guarded by busyDialog, on WORK. OutOfMemoryError is reported
	 * as a failure too. The result is delivered on the main thread, unless the activity is gone.
	 */
	<T> void background(String title,Callable<T> work,Consumer<T> done){if(busyDialog!=null){message("Wait for the current operation.");return;}busyDialog=new AlertDialog.Builder(this).setTitle(title).setView(new ProgressBar(this)).setCancelable(false).create();busyDialog.show();WORK.execute(()->{T value=null;Throwable failure=null;try{value=work.call();}catch(Exception|OutOfMemoryError thrown){failure=thrown;}T result=value;Throwable error=failure;handler.post(()->{if(busyDialog!=null){busyDialog.dismiss();busyDialog=null;}if(isDestroyed()||isFinishing())return;if(error!=null)fail(error);else run(()->done.accept(result));});});}
	void run(Task task){try{task.run();}catch(Exception|OutOfMemoryError failed){fail(failed);}}
	/**
	 * The positive button's listener is replaced after the dialog is shown, so an action that
	 * throws shows the error and keeps the dialog open with its input.
	 */
	AlertDialog dialog(String title,LinearLayout content,String positive,Task action){ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).setPositiveButton(positive,null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{action.run();dialog.dismiss();}catch(Exception failed){fail(failed);}}));dialog.show();return dialog;}
	/** A tool bar button: its icon above its word. */
	private Button tool(int icon,String word,Runnable action){Button out=button(word,action);Drawable image=getDrawable(icon);int size=dp(28);image.setBounds(0,0,size,size);out.setCompoundDrawables(null,image,null,null);out.setTextSize(11);out.setMinWidth(dp(72));out.setMinimumWidth(dp(72));out.setPadding(dp(6),dp(4),dp(6),dp(4));out.setContentDescription(word);tools.addView(out,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));return out;}
	TextView label(String text,int size,boolean strong){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(0xFF203643);if(strong)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);view.setPadding(dp(4),dp(6),dp(4),dp(6));return view;}
	LinearLayout column(){LinearLayout out=new LinearLayout(this);out.setOrientation(LinearLayout.VERTICAL);out.setPadding(dp(12),dp(6),dp(12),dp(12));return out;}
	Button button(String text,Runnable action){Button out=new Button(this);out.setAllCaps(false);out.setText(text);out.setMinHeight(dp(48));out.setOnClickListener(v->action.run());return out;}
	/**
	 * An empty name adds no label. Text is capped at 10000 characters.
	 */
	EditText edit(LinearLayout parent,String name,String value){if(!name.isEmpty())parent.addView(label(name,14,true));EditText out=new EditText(this);out.setText(value);out.setTextSize(16);out.setSingleLine(true);out.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});parent.addView(out,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return out;}
	Spinner spinner(String... values){Spinner out=new Spinner(this);items(out,Arrays.asList(values));out.setMinimumHeight(dp(48));return out;}
	CheckBox check(String text,boolean checked){CheckBox out=new CheckBox(this);out.setText(text);out.setChecked(checked);return out;}
	/**
	 * Rounds to whole pixels; 48 dp at density 2.625 gives 126.
	 */
	int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
	void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
	/**
	 * Falls back to a generic text when the throwable has no message.
	 */
	void fail(Throwable failure){String text=failure.getMessage();message(text==null?"Could not complete the action.":text);}
}
