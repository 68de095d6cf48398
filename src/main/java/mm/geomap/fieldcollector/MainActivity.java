package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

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
	private FrameLayout root;
	private LinearLayout tools;
	/** Menu entries in the order shown; each issue's tools add theirs in onCreate. */
	private final Map<String,Runnable> menu=new LinkedHashMap<>();
	/** The callback waiting for ACTION_OPEN_DOCUMENT, and the writer waiting for ACTION_CREATE_DOCUMENT. */
	private UriTask opening;
	private Output saving;
	private AlertDialog busyDialog;
	/** Issue 13: request code for BLUETOOTH_CONNECT; the open compass dialog's dial, fed by locationChanged; the receiver status shown while the external GNSS dialog is open. */
	private static final int BLUETOOTH = 13;
	private FieldCompass compass;
	private TextView gnssStatus;
	/** Runs on the main thread from ExternalGnssService.listeners; restarting location makes the map follow the receiver just chosen (or phone GPS again). */
	private final Runnable gnssRefresh=()->{if(gnssStatus!=null)gnssStatus.setText(ExternalGnssService.status);location.start(false);};
	/** Issue 5: the sketch panel shown over the map while sketch() runs, or null. */
	private LinearLayout sketchPanel;
	/** Issue 5: the camera request code; the open capture form's record (null when none), whether it edits a saved one, what reads its inputs into it and what redraws its photos; the camera photo awaited. */
	private static final int PHOTO_CAMERA=51;
	private SurveyRecord formRecord;private boolean formEditing;private Task formRead;private Runnable formPhotos;private String pendingPhoto;
	/** Issue 5: detail keys of trench and borehole logs (the other keys are the form's labels and ParcelDetails' constants). */
	static final String INTERVALS="Intervals (From | To | Lithology)",DEPTH="Total depth (m)";
	// -- fields of later issues --

	interface Task{void run() throws Exception;}
	interface UriTask{void run(Uri uri) throws Exception;}
	interface Output{void write(OutputStream out) throws Exception;}

	@Override public void onCreate(Bundle saved){
		setTheme(R.style.FieldTheme);
		super.onCreate(saved);
		DisplayUnits.load(this);store=new SurveyStore(this);
		location=new ForegroundLocation(this,this::locationChanged);
		List<SurveyRecord> records=new ArrayList<>();
		try{records=store.list();}catch(Exception failed){fail(failed);}
		map=new ObservationMap(this,records);
		root=new FrameLayout(this);root.addView(map,new FrameLayout.LayoutParams(-1,-1));
		tools=new LinearLayout(this);tools.setBackgroundColor(0xE6FFFFFF);
		HorizontalScrollView bar=new HorizontalScrollView(this);bar.addView(tools);
		root.addView(bar,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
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
		// -- tools of later issues --
		setContentView(root);
		root.setOnApplyWindowInsetsListener((v,inset)->{v.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());return inset;});root.requestApplyInsets();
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
		if(GpsTrackService.OPEN.equals(intent.getAction()))gpsTrack();
		// -- intents of later issues --
	}

	private void locationChanged(){map.setCurrentLocation(location.fix(FixQuality.PREVIEW_AGE_MS));if(compass!=null)compass.setLocation(location.fix(FixQuality.PREVIEW_AGE_MS));}
	private void myLocation(){Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);message("Waiting for a location fix…");}else map.setCurrentLocation(fix);map.followCurrentLocation();}
	private void showMenu(){String[] names=menu.keySet().toArray(new String[0]);if(names.length==0){message("No tools yet.");return;}new AlertDialog.Builder(this).setTitle("Tools").setItems(names,(dialog,which)->menu.get(names[which]).run()).show();}

	/**
	 * Decodes a photo no larger than maxSide on its longer side, into a new bitmap on each call.
	 * Returns null, without throwing, when the file is missing or cannot be decoded.
	 */
	static Bitmap photoBitmap(File file,int maxSide){
		if(file==null||!file.isFile()||maxSide<=0)return null;
		BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),bounds);
		if(bounds.outWidth<=0||bounds.outHeight<=0)return null;
		BitmapFactory.Options options=new BitmapFactory.Options();int longer=Math.max(bounds.outWidth,bounds.outHeight);while(longer/(options.inSampleSize*2)>=maxSide)options.inSampleSize*=2;
		Bitmap decoded=BitmapFactory.decodeFile(file.getPath(),options);if(decoded==null)return null;
		float scale=Math.min(1f,maxSide/(float)Math.max(decoded.getWidth(),decoded.getHeight()));if(scale>=1f)return decoded;
		Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);if(scaled!=decoded)decoded.recycle();return scaled;
	}

	/** The current project's id, or null for none; kept across restarts. */
	String currentProject(){return getSharedPreferences("projects",MODE_PRIVATE).getString("current",null);}

	// Issue 13: GPS track, external GNSS, satellites, compass, plane orientation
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
		TrackElevationView profile=new TrackElevationView(this);profile.setData(elevation);content.addView(profile,new LinearLayout.LayoutParams(-1,dp(180)));
		profile.selection=index->{SurveyGeometry.Vertex point=track.samples.get(index).point;int zoom=map.viewport().zoom;map.setViewport(new ObservationMap.Viewport(MapCoordinates.x(point.x,zoom),MapCoordinates.y(point.y,zoom),zoom));};
		content.addView(button("Export splits CSV",()->{String csv=track.splitCsv();save("text/csv",base+"-splits.csv",out->out.write(csv.getBytes(StandardCharsets.UTF_8)));}));
		content.addView(button("Export elevation CSV",()->{String csv=elevation.csv(track);save("text/csv",base+"-elevation.csv",out->out.write(csv.getBytes(StandardCharsets.UTF_8)));}));
		content.addView(button("Export elevation PNG",()->{Bitmap image=Bitmap.createBitmap(900,450,Bitmap.Config.ARGB_8888);profile.render(new Canvas(image),900,450);save("image/png",base+"-elevation.png",out->image.compress(Bitmap.CompressFormat.PNG,100,out));}));
		dialog("GPS track",content,"Delete",()->{if(activeTrack(file))throw new IllegalStateException("Stop recording before deleting this track.");if(!file.delete())throw new IOException("Could not delete the track.");map.setRecordedTrack(new ArrayList<>(),false);message("Track deleted.");});
	}
	/** A scrolling dialog with a Close button only. */
	private AlertDialog panel(String title,LinearLayout content){ScrollView scroll=new ScrollView(this);scroll.addView(content);return new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).show();}
	/** Paired receivers (BLUETOOTH_CONNECT is asked for first from Android 12) and the switch back to phone GPS. */
	private void externalGnss(){
		if(Build.VERSION.SDK_INT>=31&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},BLUETOOTH);message("Allow nearby devices to list paired receivers.");return;}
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
		content.addView(summary);content.addView(status.sky,new LinearLayout.LayoutParams(-1,dp(260)));content.addView(fix);content.addView(status.signals,new LinearLayout.LayoutParams(-1,-2));
		status.start(location.precise());panel("Satellites",content).setOnDismissListener(d->status.stop());
	}
	/** The compass dial; locationChanged gives it fixes for declination while it is open. */
	private void compass(){
		LinearLayout content=column();TextView readout=label("",22,true);readout.setGravity(Gravity.CENTER);FieldCompass dial=new FieldCompass(this,readout);
		content.addView(readout,new LinearLayout.LayoutParams(-1,-2));content.addView(dial,new LinearLayout.LayoutParams(-1,dp(280)));
		dial.setLocation(location.fix(FixQuality.PREVIEW_AGE_MS));compass=dial;dial.start();panel("Compass",content).setOnDismissListener(d->{dial.stop();compass=null;});
	}
	/**
	 * J9: the form's plane type and orientation, typed (dip and dip direction from true north) or measured with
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
	/** A typed number, or NaN, which PlaneOrientation refuses with its own message. */
	private static double number(String text){try{return MyanmarDatum.parseNumber(text);}catch(RuntimeException unreadable){return Double.NaN;}}
	/** Magnetic declination (° east) at the fix today; 0 without a fix. */
	private static double declination(Location fix){return fix==null?0:new GeomagneticField((float)fix.getLatitude(),(float)fix.getLongitude(),fix.hasAltitude()?(float)fix.getAltitude():0,System.currentTimeMillis()).getDeclination();}
	/** A phone reading of the plane it lies on; Capture takes it only once PlaneSensor calls it stable. */
	private void measurePlane(Consumer<PlaneOrientation> done){
		Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){message("Waiting for a location fix for the magnetic declination…");return;}
		LinearLayout content=column();TextView readout=label("Lay the phone on the plane, screen up.",16,true);PlaneCompassView dial=new PlaneCompassView(this);content.addView(readout);content.addView(dial,new LinearLayout.LayoutParams(-1,dp(260)));
		PlaneOrientation[] last=new PlaneOrientation[1];boolean[] steady=new boolean[1];
		PlaneSensor sensor=new PlaneSensor(getSystemService(SensorManager.class),declination(fix),(plane,stable)->{last[0]=plane;steady[0]=stable;dial.update(plane,stable);readout.setText(plane==null?"Compass unreliable: move away from metal.":plane.summary()+(stable?"\nStable: press Capture.":"\nHold still…"));});
		if(!sensor.start()){message("This device lacks a gravity or magnetic sensor.");return;}
		dialog("Measure plane",content,"Capture",()->{if(!steady[0]||last[0]==null)throw new IllegalStateException("Hold the phone still until the reading is stable.");done.accept(last[0]);}).setOnDismissListener(d->sensor.stop());
	}
	/** J9: equal-area stereonet of the saved planes, each as its great circle and pole in its type's colour. */
	private void stereonet(){run(()->{
		List<SurveyRecord> planes=new ArrayList<>();for(SurveyRecord saved:store.list())if(saved.plane!=null&&saved.planeType!=null)planes.add(saved);if(planes.isEmpty()){message("No planes saved yet.");return;}
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		View net=new View(this){@Override protected void onDraw(Canvas canvas){float cx=getWidth()/2f,cy=getHeight()/2f,radius=Math.min(cx,cy)-dp(12);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(0xFF596D78);canvas.drawCircle(cx,cy,radius,paint);canvas.drawLine(cx,cy-radius-dp(8),cx,cy-radius+dp(8),paint);
			for(SurveyRecord record:planes){paint.setColor(record.planeType.color);paint.setStyle(Paint.Style.STROKE);Path circle=new Path();
				for(int step=0;step<=90;step++){double[] at=StereonetMath.equalArea(StereonetMath.planePoint(record.plane,Math.PI*step/90));if(step==0)circle.moveTo(cx+(float)at[0]*radius,cy+(float)at[1]*radius);else circle.lineTo(cx+(float)at[0]*radius,cy+(float)at[1]*radius);}
				canvas.drawPath(circle,paint);paint.setStyle(Paint.Style.FILL);double[] pole=StereonetMath.equalArea(StereonetMath.pole(record.plane));canvas.drawCircle(cx+(float)pole[0]*radius,cy+(float)pole[1]*radius,dp(4),paint);}}};
		net.setContentDescription("Stereonet");LinearLayout content=column();content.addView(label("Equal area · north at top · "+planes.size()+" planes: great circles and poles",13,false));content.addView(net,new LinearLayout.LayoutParams(-1,dp(300)));
		for(PlaneOrientation.Type type:PlaneOrientation.Type.values()){int count=0;for(SurveyRecord record:planes)if(record.planeType==type)count++;if(count>0){TextView key=label(type.label+": "+count,14,true);key.setTextColor(type.color);content.addView(key);}}
		panel("Stereonet",content);});}

	// Issue 5: projects, the shared sketch tool, capture, browse/edit/delete, mining and parcel records, road inspection
	/**
	 * The shared sketch tool: a panel over the map (status, Undo, Redo, Done, Cancel) while each map tap adds a
	 * vertex, snapped by SketchEditing.snap to the saved features within map.snapTolerancePixels(). start (null
	 * for none) is copied, never changed; a point keeps its last tap only. Done hands the geometry to done when
	 * validationError() is null, else shows that message and keeps sketching; Cancel drops the sketch.
	 */
	void sketch(SurveyGeometry.Type type,SurveyGeometry start,Consumer<SurveyGeometry> done){
		closeSketch();SurveyGeometry geometry=new SurveyGeometry(type);if(start!=null)geometry.vertices.addAll(start.vertices);
		SketchEditing.History history=new SketchEditing.History(geometry);
		LinearLayout panel=column();panel.setBackgroundColor(0xF0FFFFFF);TextView status=label("",14,false);panel.addView(status);
		LinearLayout row=new LinearLayout(this);panel.addView(row);Button[] buttons=new Button[2];
		Runnable states=()->{buttons[0].setEnabled(!history.undo.isEmpty());buttons[1].setEnabled(!history.redo.isEmpty());};
		buttons[0]=button("Undo",()->{if(history.undo())new GeometryRunnable(this,status,panel,geometry,states,map).run();});
		Drawable undo=getDrawable(R.drawable.ic_tool_undo);undo.setBounds(0,0,dp(20),dp(20));buttons[0].setCompoundDrawables(undo,null,null,null);
		buttons[1]=button("Redo",()->{if(history.redo())new GeometryRunnable(this,status,panel,geometry,states,map).run();});
		row.addView(buttons[0]);row.addView(buttons[1]);
		row.addView(button("Done",()->{String error=geometry.validationError();if(error!=null){message(error);return;}closeSketch();run(()->done.accept(geometry));}));
		row.addView(button("Cancel",this::closeSketch));
		sketchPanel=panel;root.addView(panel,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
		map.setSketch(geometry,tap->{List<SurveyGeometry> targets=new ArrayList<>();for(SurveyRecord saved:map.savedMapRecords())targets.add(saved.geometry());
			SketchEditing.Snap snap=SketchEditing.snap(tap,targets,map.viewport().zoom,map.snapTolerancePixels());
			history.before();if(type==SurveyGeometry.Type.POINT)geometry.vertices.clear();if(!geometry.append(snap.vertex))history.undo.pop();
			new GeometryRunnable(this,status,panel,geometry,()->{states.run();status.append("\n"+snap.description);},map).run();});
		new GeometryRunnable(this,status,panel,geometry,states,map).run();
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
		shown[0]=dialog("Projects",content,"Create",()->{String text=name.getText().toString().trim();if(text.isEmpty())throw new IllegalArgumentException("Enter a project name.");String id=UUID.randomUUID().toString();names.put(id,text);getSharedPreferences("projects",MODE_PRIVATE).edit().putString("names",names.toString()).putString("current",id).apply();message("Project: "+text);});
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
			if(record.mining==Mining.TRENCH&&!log.trim().isEmpty())Mining.checkIntervals(log,record.geometry().lengthMeters(),false);
			if(record.mining==Mining.BOREHOLE&&!log.trim().isEmpty())Mining.checkIntervals(log,MyanmarDatum.parseNumber(record.miningDetails.optString(DEPTH)),true);
			if(record.mining==Mining.PARCEL)ParcelDetails.validate(record);
			if(record.roadId==null){record.roadName=null;record.roadSide=null;record.roadChainage=null;record.roadOffset=null;}
			else{SurveyRecord road=null;for(SurveyRecord line:store.list())if(line.id.equals(record.roadId)&&line.sketch!=null)road=line;
				if(road==null)throw new IllegalArgumentException("The chosen road is no longer saved.");
				if(!record.hasCoordinates())throw new IllegalArgumentException("Add the location before placing it on the road.");
				SpatialAnalysis.RoadPosition position=SpatialAnalysis.roadPosition(road.sketch.vertices,new SurveyGeometry.Vertex(record.longitude,record.latitude));
				record.roadName=road.site;record.roadChainage=position.chainage;record.roadOffset=position.offset;record.roadSide="Auto".equals(record.roadSideOverride)?position.side:record.roadSideOverride;}
			record.savedTime=System.currentTimeMillis();store.save(record);
			map.replacePlotPoints(store.list());if(!editing)store.clearDraft();if(formRecord==record)formRecord=null;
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

	/** J7: a record's fields, place, measures, mining/parcel/road summaries and photos; Edit and Delete. */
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
		content.addView(button("Delete…",()->new AlertDialog.Builder(this).setMessage("Delete this observation and its photos?").setNegativeButton("Keep",null).setPositiveButton("Delete",(asked,which)->run(()->{store.delete(record);map.replacePlotPoints(store.list());shown[0].dismiss();message("Observation deleted.");})).show()));
		shown[0]=dialog(title(record),content,"Edit",()->form(SurveyRecord.fromJson(record.toJson()),true));
	}
	private void showList(){run(()->{List<SurveyRecord> all=store.list();if(all.isEmpty()){message("No observations saved yet.");return;}String[] rows=new String[all.size()];for(int i=0;i<rows.length;i++){SurveyRecord record=all.get(i);rows[i]=title(record)+" · "+typeWord(record.geometry().type)+(record.mining==null?"":" · "+record.mining.title);}new AlertDialog.Builder(this).setTitle("Observations").setItems(rows,(list,which)->showRecord(all.get(which))).show();});}
	/** J8: the type sets the geometry (a point at the GPS fix, or a sketched line or polygon). */
	private void pickMining(){Mining[] types=Mining.values();String[] rows=new String[types.length];for(int i=0;i<types.length;i++)rows[i]=types[i].title+" ("+typeWord(types[i].geometry)+")\n"+types[i].description;new AlertDialog.Builder(this).setTitle("Mining & parcel records").setItems(rows,(list,which)->capture(types[which].geometry,types[which],null,false)).show();}
	/** J10: a saved line is the road; the inspection point is taken at the GPS fix. */
	private void roadInspection(){run(()->{List<SurveyRecord> roads=new ArrayList<>();for(SurveyRecord saved:store.list())if(saved.sketch!=null&&saved.sketch.type==SurveyGeometry.Type.LINE)roads.add(saved);if(roads.isEmpty()){message("Save a line observation for the road first.");return;}String[] names=new String[roads.size()];for(int i=0;i<names.length;i++)names[i]=title(roads.get(i));new AlertDialog.Builder(this).setTitle("Road").setItems(names,(list,which)->capture(SurveyGeometry.Type.POINT,null,roads.get(which).id,false)).show();});}
	// -- methods of later issues --

	/**
	 * ACTION_OPEN_DOCUMENT for one file; the chosen URI goes to then. Only one pick waits at a time.
	 */
	void open(String type,UriTask then){opening=then;run(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),OPEN));}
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
	private void tool(int icon,String word,Runnable action){Button out=button(word,action);Drawable image=getDrawable(icon);int size=dp(28);image.setBounds(0,0,size,size);out.setCompoundDrawables(null,image,null,null);out.setTextSize(11);out.setContentDescription(word);tools.addView(out,new LinearLayout.LayoutParams(-2,-2));}
	TextView label(String text,int size,boolean strong){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(0xFF203643);if(strong)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);view.setPadding(dp(4),dp(6),dp(4),dp(6));return view;}
	LinearLayout column(){LinearLayout out=new LinearLayout(this);out.setOrientation(LinearLayout.VERTICAL);out.setPadding(dp(12),dp(6),dp(12),dp(12));return out;}
	Button button(String text,Runnable action){Button out=new Button(this);out.setAllCaps(false);out.setText(text);out.setMinHeight(dp(48));out.setOnClickListener(v->action.run());return out;}
	/**
	 * An empty name adds no label. Text is capped at 10000 characters.
	 */
	EditText edit(LinearLayout parent,String name,String value){if(!name.isEmpty())parent.addView(label(name,14,true));EditText out=new EditText(this);out.setText(value);out.setTextSize(16);out.setSingleLine(true);out.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});parent.addView(out,new LinearLayout.LayoutParams(-1,-2));return out;}
	Spinner spinner(String... values){Spinner out=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);out.setAdapter(adapter);out.setMinimumHeight(dp(48));return out;}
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
