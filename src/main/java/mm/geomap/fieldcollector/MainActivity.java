package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
	/** Issue 5: the sketch panel shown over the map while sketch() runs, or null. */
	private LinearLayout sketchPanel;
	/** Issue 10: the digitizer's layers, the ids of those drawn on the map, and the digitizer dialog while shown. */
	private final List<DigitizerLayer> digitizerLayers=new ArrayList<>();
	private final Set<String> digitizerDrawn=new HashSet<>();
	private AlertDialog digitizerShown;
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
		menu.put("Projects…",this::showProjects);
		menu.put("Georeference scan…",this::georeference);
		menu.put("Digitizer…",this::digitizer);
		// -- tools of later issues --
		setContentView(root);
		root.setOnApplyWindowInsetsListener((v,inset)->{v.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());return inset;});root.requestApplyInsets();
		if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);
		handleIntent(getIntent());
	}
	@Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}
	@Override protected void onStart(){super.onStart();location.start(false);}
	@Override protected void onStop(){location.stop();super.onStop();}
	@Override protected void onDestroy(){if(busyDialog!=null)busyDialog.dismiss();super.onDestroy();}
	@Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==LOCATION)location.start(false);}

	/**
	 * The one entry for intents, from onCreate and onNewIntent alike.
	 */
	private void handleIntent(Intent intent){
		if(intent==null||intent.getAction()==null)return;
		// -- intents of later issues --
	}

	private void locationChanged(){map.setCurrentLocation(location.fix(FixQuality.PREVIEW_AGE_MS));}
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
		DisplayUnits units=DisplayUnits.current;int count=geometry.vertices.size();String error=geometry.validationError();
		String size=count==0?"":geometry.type==SurveyGeometry.Type.POLYGON?units.area(geometry.areaSquareMeters())+" · perimeter "+units.length(geometry.lengthMeters()):geometry.type==SurveyGeometry.Type.LINE?units.length(geometry.lengthMeters()):units.location(geometry.vertices.get(0).y,geometry.vertices.get(0).x);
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
		for(java.util.Iterator<String> ids=names.keys();ids.hasNext();){String id=ids.next();content.addView(button("Use "+names.optString(id),()->{chooseProject(id);shown[0].dismiss();message("Project: "+names.optString(id));}));}
		content.addView(button("No project",()->{chooseProject(null);shown[0].dismiss();message("No project chosen.");}));
		EditText name=edit(content,"New project","");
		shown[0]=dialog("Projects",content,"Create",()->{String text=name.getText().toString().trim();if(text.isEmpty())throw new IllegalArgumentException("Enter a project name.");String id=UUID.randomUUID().toString();names.put(id,text);getSharedPreferences("projects",MODE_PRIVATE).edit().putString("names",names.toString()).putString("current",id).apply();message("Project: "+text);});
	}
	// Issue 10: georeference a scanned map (J21) and the digitizer (J22)
	private static void onPick(Spinner spinner,java.util.function.IntConsumer then){spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){then.accept(position);}@Override public void onNothingSelected(AdapterView<?> parent){}});}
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
		LinearLayout zoom=new LinearLayout(this);zoom.addView(button("Zoom in",()->view[0].zoomBy(2)));zoom.addView(button("Zoom out",()->view[0].zoomBy(.5f)));zoom.addView(button("Fit",view[0]::fit));
		content.addView(label("Georeference "+file,16,true));content.addView(zoom);content.addView(view[0],new LinearLayout.LayoutParams(-1,dp(260)));content.addView(picked);
		Spinner system=spinner("Easting / northing (Myanmar Datum 2000)","Latitude / longitude (WGS 84)"),zone=spinner("UTM zone 46","UTM zone 47"),choice=spinner();zone.setSelection(1);
		content.addView(system);content.addView(zone);EditText first=edit(content,"Easting or latitude",""),second=edit(content,"Northing or longitude","");
		CheckBox grid=check("1 km grid on the scan",false);
		SpinnerUpdateRunnable listing=new SpinnerUpdateRunnable(this,view[0],list,gcps,choice,params);BitmapRunnable drawing=new BitmapRunnable(this,gcps,status,zone,scan,params,view[0],grid);
		Runnable changed=()->{drawing.run();listing.run();};
		content.addView(button("Add GCP",()->run(()->{double[] at=view[0].selection();if(at==null)throw new IllegalArgumentException("Tap the scan to select the GCP's pixel first.");int number=zone.getSelectedItemPosition()==0?46:47;
			double[] coordinates=system.getSelectedItemPosition()==0?new double[]{MyanmarDatum.parseNumber(first.getText().toString()),MyanmarDatum.parseNumber(second.getText().toString())}:GeoReference.grid(MyanmarDatum.parseAngle(first.getText().toString(),true),MyanmarDatum.parseAngle(second.getText().toString(),false),number);
			gcps.add(new double[]{at[0],at[1],coordinates[0],coordinates[1]});first.setText("");second.setText("");view[0].clearSelection();changed.run();})));
		content.addView(list);content.addView(choice);
		content.addView(button("Delete GCP",()->{int index=choice.getSelectedItemPosition();if(index>=0&&index<gcps.size()){gcps.remove(index);changed.run();}}));
		content.addView(grid);content.addView(status);grid.setOnCheckedChangeListener((box,on)->drawing.run());onPick(zone,position->{if(!gcps.isEmpty())drawing.run();});
		String base=file.replaceAll("\\.[^.]*$","");
		content.addView(button("Export GeoTIFF…",()->run(()->{double[] fitted=GeoReference.fit(gcps,scan.getWidth(),scan.getHeight());int number=zone.getSelectedItemPosition()==0?46:47;int width=scan.getWidth();
			save("image/tiff",base+"_georeferenced.tif",out->GeoReference.write(out,width,scan.getHeight(),number,fitted,(y,row)->scan.getPixels(row,0,width,0,y,width,1)));})));
		content.addView(button("Close",()->{root.removeView(panel);if(params[0]!=null){map.setPreviewGrid(Collections.emptyList());map.clearRasterOverlay();}}));
		root.addView(panel,new FrameLayout.LayoutParams(-1,getResources().getDisplayMetrics().heightPixels*3/5,Gravity.TOP));listing.run();
	}
	/** The GCP list (pixel → easting, northing, and its residual in metres once params holds a fit) and the same GCPs in the delete spinner. */
	void updateSpinnerAndList(TopoScanView view,TextView list,List gcps,Spinner choice,double[][] params){
		StringBuilder text=new StringBuilder(gcps.isEmpty()?"No GCPs yet.":"");String[] names=new String[gcps.size()];double[] p=params[0];
		for(int i=0;i<gcps.size();i++){double[] gcp=(double[])gcps.get(i);names[i]="GCP "+(i+1);text.append(i>0?"\n":"").append(String.format(Locale.ROOT,"%d. pixel %.1f, %.1f → E %.2f, N %.2f",i+1,gcp[0],gcp[1],gcp[2],gcp[3]));
			if(p!=null)text.append(String.format(Locale.ROOT," · residual %.2f m",Math.hypot(p[0]+p[1]*gcp[0]+p[2]*gcp[1]-gcp[2],p[3]+p[4]*gcp[0]+p[5]*gcp[1]-gcp[3])));}
		list.setText(text);ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);choice.setAdapter(adapter);view.invalidate();
	}
	/**
	 * GeoReference.fit of the GCPs into params[0] (null and the fit's message in status when it refuses); with a
	 * fit: the parameters in status, the 1 km grid on the scan when ticked, the grid and (off the UI thread) the
	 * warped scan on the map; a refused fit takes away the preview it replaced.
	 */
	void drawBitmapAndStatus(List gcps,TextView status,Spinner zone,Bitmap scan,double[][] params,TopoScanView view,CheckBox grid){
		int number=zone.getSelectedItemPosition()==0?46:47;
		try{params[0]=GeoReference.fit(gcps,scan.getWidth(),scan.getHeight());}catch(IllegalArgumentException refused){if(params[0]!=null){map.setPreviewGrid(Collections.emptyList());map.clearRasterOverlay();}params[0]=null;view.setGrid(null);status.setText(refused.getMessage());return;}
		double[] p=params[0];view.setGrid(grid.isChecked()?p:null);
		status.setText(String.format(Locale.ROOT,"E = %.3f %+.6f·x %+.6f·y\nN = %.3f %+.6f·x %+.6f·y",p[0],p[1],p[2],p[3],p[4],p[5]));
		map.setPreviewGrid(GeoReference.previewGrid(number,GeoReference.gridBounds(p,scan.getWidth(),scan.getHeight())));
		background("Preview…",()->GeoReference.preview(scan,number,p),preview->map.setRasterOverlay(preview.west,preview.north,preview.east,preview.south,preview.bitmap));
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
		ScrollView scroll=new ScrollView(this);scroll.addView(content);digitizerShown=new AlertDialog.Builder(this).setTitle("Digitizer").setView(scroll).setNegativeButton("Close",null).show();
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
			LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);line.addView(label(values.toString(),14,false),new LinearLayout.LayoutParams(0,-2,1));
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
		try{layer.save(this);}catch(IOException|org.json.JSONException failed){throw new IllegalStateException(failed.getMessage(),failed);}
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
	 * error), the geometry's validationError(); an edit moves the shared vertices of the other features
	 * (SketchEditing.shared). Saved with layer.save, then the digitizer reopens with the map back at view.
	 */
	void onDialogShown(AlertDialog dialog,DigitizerLayer layer,List inputs,boolean adding,SurveyGeometry geometry,int index,DigitizerLayer.Feature original,Map moved,TextView error,ObservationMap.Viewport view,android.content.DialogInterface shown){
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{List<String> values=new ArrayList<>();
			for(int i=0;i<layer.fields.size();i++){DigitizerLayer.Field field=layer.fields.get(i);try{values.add(field.normalize(((EditText)inputs.get(i)).getText().toString()));}catch(IllegalArgumentException bad){throw new IllegalArgumentException(field.name+": "+bad.getMessage());}}
			String invalid=geometry.validationError();if(invalid!=null)throw new IllegalArgumentException(invalid);
			DigitizerLayer copy=layer.snapshot();if(adding)copy.features.add(new DigitizerLayer.Feature(geometry,values));
			else{List<DigitizerLayer.Feature> changed=SketchEditing.shared(copy.features,index,original.geometry,geometry,moved);changed.set(index,new DigitizerLayer.Feature(geometry,values,original.created));copy.features.clear();copy.features.addAll(changed);}
			copy.save(this);layer.features.clear();layer.features.addAll(copy.features);shown.dismiss();digitizerDialog(digitizerLayers.indexOf(layer),view);
		}catch(Exception refused){error.setText(refused.getMessage()==null?"Could not save the feature.":refused.getMessage());}});
	}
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
