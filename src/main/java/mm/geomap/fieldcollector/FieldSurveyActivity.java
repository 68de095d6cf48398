/*
 * Runs three offline survey tools in one Android activity: questionnaires, manual traffic counts
 * and air quality readings, picked by the intent's "tool" extra, with every screen built in code.
 * Each screen method calls page(), which clears the body and the shared input maps and resets the
 * screen field that saveDraft, visibility, the tick and back handling all test. Records are JSON
 * objects in a FieldSurveyStore, and most edits copy the current record, change the copy, save it
 * and rebuild the screen from the store. Exports, merges and PDF reports run on one background
 * thread through background(), and picker and camera results return through onActivityResult by
 * request code. Failures from any step become toast messages through run() and fail().
 */
package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Questionnaire, traffic count and air quality survey screens, stored offline. */
public final class FieldSurveyActivity extends Activity {
	/**
	 * Request codes for startActivityForResult and requestPermissions, told apart in
	 * onActivityResult and onRequestPermissionsResult; each must stay distinct.
	 */
	private static final int SAVE = 1, TEMPLATE = 2, TRANSFER = 3, GALLERY = 4, CAMERA = 5, GPS = 6, AIR_CSV = 7;
	/**
	 * Static, so every instance of the activity shares this one worker thread and background jobs
	 * run one after another, never in parallel.
	 */
	private static final ExecutorService FILES=Executors.newSingleThreadExecutor();
	/**
	 * Intent action sent to MainActivity to open the map view for traffic, response or air
	 * records.
	 */
	static final String MAP = "field-surveys.map";
	private FieldSurveyStore store;
	private ForegroundLocation location;
	private LinearLayout body;
	/**
	 * inputs maps a question key to its input view and rows maps it to the row holding that
	 * question; both are cleared by page(). LinkedHashMap keeps question order, so collect() walks
	 * the answers in form order.
	 */
	private final Map<String,View> inputs=new LinkedHashMap<>(),rows=new LinkedHashMap<>();
	/**
	 * The form, response and traffic session the current screen works on; response is non-null
	 * only while filling, and saveDraft writes nothing without it.
	 */
	private JSONObject form,response,traffic;
	/**
	 * screen names the page shown ("home", "form", "fill", "count", and so on) and is "" while a
	 * page is being built. pendingFile and pendingPhoto name cache files that wait for an activity
	 * result; mediaKind/mediaId and gpsKind/gpsId point at the record that will receive a photo or
	 * a GPS fix.
	 */
	private String screen="",formId,responseId,sessionId,pendingFile,pendingPhoto,mediaKind,mediaId,gpsKind,gpsId;
	private TextView countStatus;
	private boolean dark;
	private AlertDialog busyDialog;
	private final Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * Refreshes the traffic headline once a second while the count screen is open. It stops
	 * rescheduling itself once the screen changes, and page() and onStop also remove it.
	 */
	private final Runnable tick=new Runnable(){public void run(){
		if(!"count".equals(screen)||traffic==null||countStatus==null)return;
		countStatus.setText(FieldSurveyReports.trafficHeadline(traffic));
		handler.postDelayed(this,1000);
	}};

	/**
	 * The theme has to be set before super.onCreate, so the "dark" extra is read first.
	 */
	@Override public void onCreate(Bundle saved){
		dark=getIntent().getBooleanExtra("dark",false);
		setTheme(dark?R.style.FieldThemeDark:R.style.FieldTheme);
		super.onCreate(saved); store=new FieldSurveyStore(this);
		location=new ForegroundLocation(this,this::acceptLocation);
		try{
			// Close any count left running, using its last update time.
			JSONArray all=store.list("traffic");
			// A session still marked running was left that way when the app stopped. Its active
			// time is closed at its last "updated" stamp, or at running_since when it has none, so
			// the time the app was gone is not counted.
			for(int i=0;i<all.length();i++){
				JSONObject old=all.getJSONObject(i);
				if(old.optLong("running_since")>0){
					old.put("active_ms",FieldSurveyStore.observedMillis(old,old.optLong("updated",old.optLong("running_since")))).put("running_since",0);
					store.save("traffic",old);
				}
			}
			// Restores the screen open before recreation, but only when the id that screen needs
			// was saved as well; any other case falls back to home().
			if(saved!=null){pendingFile=saved.getString("file");pendingPhoto=saved.getString("photo");mediaKind=saved.getString("mediaKind");mediaId=saved.getString("mediaId");formId=saved.getString("form");responseId=saved.getString("response");sessionId=saved.getString("session");String restore=saved.getString("screen","");if("fill".equals(restore)&&formId!=null)fill(formId,responseId);else if("builder".equals(restore)&&formId!=null)builder(formId);else if("count".equals(restore)&&sessionId!=null)counter(sessionId);else if("form".equals(restore)&&formId!=null)formPage(formId);else home();}
			else home();
		}catch(Exception failed){home();fail(failed);}
	}
	/**
	 * The draft is written first so that the restored fill screen reloads the latest answers from
	 * the store.
	 */
	@Override protected void onSaveInstanceState(Bundle out){saveDraft();out.putString("screen",screen);out.putString("form",formId);out.putString("response",responseId);out.putString("session",sessionId);out.putString("file",pendingFile);out.putString("photo",pendingPhoto);out.putString("mediaKind",mediaKind);out.putString("mediaId",mediaId);super.onSaveInstanceState(out);}
	/**
	 * Leaving the screen saves the draft and pauses a running count, so time spent away is not
	 * added to active_ms. It also stops location updates and the headline tick.
	 */
	@Override protected void onStop(){saveDraft();pauseTraffic();location.stop();handler.removeCallbacks(tick);super.onStop();}
	/**
	 * onStop removed the tick and paused the count, so the counter screen is rebuilt from the
	 * store, which posts the tick again.
	 */
	@Override protected void onStart(){
		super.onStart();
		if("count".equals(screen)&&traffic!=null)run(()->counter(sessionId));
	}
	/**
	 * Closes the progress dialog so its window does not outlive the activity; a background job
	 * that finishes later sees isDestroyed and skips its callback.
	 */
	@Override protected void onDestroy(){if(busyDialog!=null)busyDialog.dismiss();super.onDestroy();}
	/**
	 * Fill, builder and summary go back to their form page, home closes the activity, and any
	 * other screen returns to home(). In the air tool, home() redirects to airHome.
	 */
	@Override public void onBackPressed(){String current=screen;saveDraft();pauseTraffic();if("fill".equals(current)||"builder".equals(current)||"summary".equals(current))run(()->formPage(formId));else if("home".equals(current))finish();else home();}

	/**
	 * A Runnable that may throw checked exceptions; run(), dialog() and confirm() turn a thrown
	 * exception into a toast.
	 */
	interface Task{void run() throws Exception;}

	/**
	 * Resets screen to "", so every caller must set its own screen value after calling page. The
	 * back arrow saves the draft and pauses the count before running back, so every screen leaves
	 * in the same state. Notes and actions are added to body, which scrolls under a fixed title
	 * bar, and the window insets become padding so content clears the system bars.
	 */
	private void page(String title,Runnable back){
		handler.removeCallbacks(tick);screen="";inputs.clear();rows.clear();LinearLayout root=column();root.setPadding(0,0,0,0);root.setBackgroundColor(dark?0xFF0D1B2A:0xFFF4F8FB);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(button("‹",()->{saveDraft();pauseTraffic();back.run();}),new LinearLayout.LayoutParams(dp(48),dp(48)));top.addView(label(title,20,true),new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1));root.addView(top);ScrollView scroll=new ScrollView(this);body=column();scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,1));setContentView(root);root.setOnApplyWindowInsetsListener((v,inset)->{v.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());return inset;});root.requestApplyInsets();
	}

	private void home(){
		if("air".equals(getIntent().getStringExtra("tool"))){run(this::airHome);return;}
		// Any tool value other than "air" or "traffic" opens the questionnaire tool.
		boolean traffic="traffic".equals(getIntent().getStringExtra("tool"));page(traffic?"Traffic Survey":"Questionnaire Survey",this::finish);screen="home";
		run(()->{
			if(traffic){
				note("Manual counts by vehicle class, direction and movement. Data is stored offline.");action("New traffic count",this::newTraffic);
				// Walks the stored list from its end, so later entries are listed first. A session
				// shows as Paused until it is finished, whether or not it is running.
				JSONArray list=store.list("traffic");for(int i=list.length()-1;i>=0;i--){JSONObject session=list.getJSONObject(i);action(session.getString("name")+" · "+session.getJSONArray("events").length()+" vehicles"+(session.optBoolean("finished")?" · Finished":" · Paused"),()->run(()->counter(session.getString("id"))));}
				action("Map traffic stations",()->map("traffic",null));
			}else{
				note("Create forms, collect offline responses with GPS/photos and merge data from other phones.");action("New questionnaire",this::newForm);action("Import published form (JSON)",()->picker(TEMPLATE,"application/json"));
				// Skips the built-in air quality form, whose readings are stored as responses but
				// shown only by the air tool.
				JSONArray forms=store.list("forms");for(int i=0;i<forms.length();i++){JSONObject f=forms.getJSONObject(i);if(AirQualityData.FORM.equals(f.optString("id")))continue;action(f.getString("name")+(f.optBoolean("published")?" · Published":" · Draft"),()->run(()->formPage(f.getString("id"))));}
			}
			action("Export all survey data & photos (ZIP)",this::exportTransfer);action("Merge survey transfer ZIP",()->picker(TRANSFER,"application/zip"));
			note("Matching IDs are skipped. Edited copies with the same ID are reported as conflicts. Transfer includes both survey tools.");
		});
	}

	/**
	 * Loads every reading (all filters null), then offers station, parameter and period pickers,
	 * exports, and the most recent readings.
	 */
	private void airHome()throws Exception{
		page("Air Quality Monitoring",this::finish);screen="home";note("Offline station measurements · CSV / manual records. No live feed or AQI is calculated.");
		note("Concentrations: µg/m³ (including CO). Convert mg/m³ or ppm before import. Choose one station and averaging period for time comparisons.");
		action("New manual reading",this::airEntry);action("Import readings CSV",()->picker(AIR_CSV,"*/*"));
		action("Download sample CSV",()->run(()->exportText(AirQualityData.sample(),"text/csv","Air_Quality_Sample.csv")));
		List<JSONObject> readings=AirQualityData.readings(store,null,null,null);note(readings.size()+" saved readings");
		// The TreeSet removes duplicate station ids and sorts them, so the spinner positions line
		// up with stationIds.
		String[] stationIds;Set<String> stations=new TreeSet<>();for(JSONObject row:readings)stations.add(row.getJSONObject("answers").getString("station_id"));
		if(!stations.isEmpty()){
			stationIds=stations.toArray(new String[0]);body.addView(label("Station · time chart / report",15,true));
			// Parameter positions index both LABELS and KEYS, so those two arrays must stay the
			// same length and order.
			Spinner station=spinner(stationIds),parameter=spinner(AirQualityData.LABELS),period=spinner(AirQualityData.PERIODS);
			body.addView(station);body.addView(parameter);body.addView(period);
			action("View time chart & report",()->run(()->airResults(stationIds[station.getSelectedItemPosition()],parameter.getSelectedItemPosition(),AirQualityData.PERIODS[period.getSelectedItemPosition()])));
			action("Station map · latest reading per station",()->startActivity(new Intent(this,MainActivity.class).setAction(MAP).putExtra("kind","air").putExtra("parameter",parameter.getSelectedItemPosition()).putExtra("period",AirQualityData.PERIODS[period.getSelectedItemPosition()])));
			note("Map colours show relative concentration, not health/AQI categories. Latest station timestamps may differ.");
		}
		action("Export all readings CSV",()->run(()->exportText(AirQualityData.csv(readings),"text/csv","MyayTaing_Air_Quality.csv")));
		action("Export survey data backup ZIP",this::exportTransfer);action("Merge survey transfer ZIP",()->picker(TRANSFER,"application/zip"));
		note("Recent readings · showing up to 100. Use CSV export for all records.");
		// Counts down from the newest reading and stops after 100. For example, with 250 readings
		// i runs from 249 down to 150.
		for(int i=readings.size()-1;i>=Math.max(0,readings.size()-100);i--){JSONObject r=readings.get(i),a=r.getJSONObject("answers");action(a.getString("station_id")+" · "+a.getString("timestamp")+" · "+a.getString("averaging_period"),()->run(()->airDetail(r)));}
	}
	private void airEntry(){
		// The timestamp defaults to the current instant in ISO 8601 UTC form, for example ending
		// in "Z".
		LinearLayout sheet=column();EditText station=edit(sheet,"Station ID","",false),timestamp=edit(sheet,"Timestamp · ISO 8601 with timezone",Instant.now().toString(),false);
		sheet.addView(label("Averaging period",14,true));Spinner period=spinner(AirQualityData.PERIODS);sheet.addView(period);
		// Fills the coordinates from location.fix(30_000) when it returns a fix; otherwise both
		// fields start empty.
		Location initial=location.fix(30_000);EditText latitude=edit(sheet,"WGS 84 latitude · decimal degrees",initial==null?"":Double.toString(initial.getLatitude()),false),longitude=edit(sheet,"WGS 84 longitude · decimal degrees",initial==null?"":Double.toString(initial.getLongitude()),false);
		// Without permission this only asks for it; onRequestPermissionsResult then starts
		// updates, and the user presses the button again to copy the fix in.
		sheet.addView(button("Use recent GPS location",()->{if(!location.permitted()){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},GPS);return;}Location fix=location.fix(30_000);if(fix==null){startLocation();message("Wait outdoors, then press Use recent GPS again.");return;}latitude.setText(Double.toString(fix.getLatitude()));longitude.setText(Double.toString(fix.getLongitude()));}));
		EditText[] values=new EditText[AirQualityData.KEYS.length];for(int i=0;i<values.length;i++)values[i]=edit(sheet,AirQualityData.LABELS[i],"",false);
		EditText notes=edit(sheet,"Notes / instrument","",true);
		// An empty or non-numeric coordinate makes parseDouble throw. dialog() catches it, shows
		// the message and keeps the sheet open. The reading is saved through importResponses with
		// the air form, and location updates are stopped once it is stored.
		dialog("New air quality reading",sheet,()->{String chosenPeriod=AirQualityData.PERIODS[period.getSelectedItemPosition()];JSONObject answers=new JSONObject().put("notes",notes.getText().toString());for(int i=0;i<values.length;i++)answers.put(AirQualityData.KEYS[i],values[i].getText().toString());JSONObject reading=AirQualityData.record(station.getText().toString(),timestamp.getText().toString(),chosenPeriod,Double.parseDouble(latitude.getText().toString()),Double.parseDouble(longitude.getText().toString()),answers);store.importResponses(AirQualityData.form(),new JSONArray().put(reading));location.stop();airHome();});
	}
	private void airDetail(JSONObject reading)throws Exception{
		// The back arrow and the delete action both return through airHome, which reloads the
		// readings list.
		page("Air quality reading",()->run(this::airHome));screen="air-detail";JSONObject a=reading.getJSONObject("answers");note(a.getString("station_id")+" · "+a.getString("timestamp")+" · "+a.getString("averaging_period"));note(DisplayUnits.current.location(reading.getDouble("latitude"),reading.getDouble("longitude")));
		// Only parameters present in the answers are listed; notes always print, even when empty.
		for(int i=0;i<AirQualityData.KEYS.length;i++)if(a.has(AirQualityData.KEYS[i]))note(AirQualityData.LABELS[i]+" : "+a.getString(AirQualityData.KEYS[i]));note(a.optString("notes"));
		action("Delete reading",()->confirm("Delete reading?","Export a CSV backup first if needed.",()->{store.remove("responses",reading.getString("id"));airHome();}));
	}
	/**
	 * index selects both the answer key and its label; readings are filtered by station, key and
	 * period.
	 */
	private void airResults(String station,int index,String period)throws Exception{
		page("Air Quality · "+station,()->run(this::airHome));screen="air-results";String key=AirQualityData.KEYS[index],parameter=AirQualityData.LABELS[index];List<JSONObject> rows=AirQualityData.readings(store,station,key,period);note(station+" · "+parameter+" · "+period+" · UTC timestamps");
		body.addView(new AirQualityChart(this,rows,key,parameter),new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(270)));List<String> lines=new ArrayList<>();lines.add("Station "+station+" · "+parameter+" · Averaging period "+period);lines.add(rows.size()+" readings. Measured values only; no AQI or health classification.");
		if(!rows.isEmpty()){
			// Single pass for minimum, running mean and maximum.
			double low=Double.POSITIVE_INFINITY,high=Double.NEGATIVE_INFINITY,average=0;int count=0;for(JSONObject row:rows){double value=row.getJSONObject("answers").getDouble(key);++count;average=average*((double)(count-1)/count)+value/count;low=Math.min(low,value);high=Math.max(high,value);}
			// Locale.US keeps a dot as the decimal mark. %.4g keeps four significant digits, so 30
			// prints as 30.00 and 1234.56 as 1235.
			String summary=String.format(Locale.US,"Minimum %.4g · Mean %.4g · Maximum %.4g",low,average,high);note(summary);
			lines.add(summary);
		}
		// The report lines list every filtered reading, after the summary, for the PDF export.
		for(JSONObject row:rows){JSONObject a=row.getJSONObject("answers");lines.add(a.getString("timestamp")+" · "+a.getString(key));}
		action("Export filtered readings CSV",()->run(()->exportText(AirQualityData.csv(rows),"text/csv","Air_Quality_Filtered.csv")));
		// The PDF is built on the background thread; the finished file then goes through the
		// save-document flow.
		action("Export report PDF",()->background("Preparing air quality report…",()->FieldSurveyReports.pdf(this,"Air Quality Monitoring",lines),file->saveFile(file,"application/pdf","MyayTaing_Air_Quality_Report.pdf")));
	}
	/**
	 * A new form starts unpublished at version 1 with no questions and opens straight in the
	 * builder.
	 */
	private void newForm(){LinearLayout sheet=column();EditText name=edit(sheet,"Form name","",false);dialog("New questionnaire",sheet,()->{JSONObject f=new JSONObject().put("id",FieldSurveyStore.id()).put("name",name.getText().toString().trim()).put("published",false).put("version",1).put("questions",new JSONArray());store.save("forms",f);builder(f.getString("id"));});}

	private void formPage(String id)throws Exception{
		// Clears the response state so that saveDraft does nothing on this page.
		form=required("forms",id);formId=id;response=null;responseId=null;page(form.getString("name"),this::home);screen="form";
		note(form.getJSONArray("questions").length()+" questions · "+(form.optBoolean("published")?"Published":"Draft"));
		// Publishing saves a changed copy of the form. On success the page is rebuilt from the
		// store; if the save throws, the in-memory form is untouched.
		if(!form.optBoolean("published")){action("Edit form / add questions",()->run(()->builder(id)));action("Publish form",()->confirm("Publish this form?","Question IDs and skip rules become fixed for reliable team data merging. Duplicate the form to design a new version.",()->{JSONObject changed=new JSONObject(form.toString()).put("published",true);store.save("forms",changed);formPage(id);}));}
		else{
			action("New response",()->run(()->fill(id,null)));action("Export / share form template (JSON)",()->run(()->exportText(new JSONObject().put("format","myaytaing-questionnaire").put("version",1).put("form",form).toString(2),"application/json","MyayTaing_Form.json")));
			action("Map responses",()->map("responses",id));action("Response summary",()->run(()->summary(id)));action("Export responses (CSV)",()->run(()->exportText(FieldSurveyReports.responseCsv(store,id),"text/csv","MyayTaing_Responses.csv")));
		}
		// The copy keeps all questions but gets a new id and returns to draft, so a published
		// form's ids and skip rules are never edited in place.
		action("Duplicate form for a new version",()->run(()->{JSONObject copy=new JSONObject(form.toString()).put("id",FieldSurveyStore.id()).put("name",form.getString("name")+" copy").put("published",false);store.save("forms",copy);builder(copy.getString("id"));}));
		// Lists this form's drafts first, then its saved responses, newest stored first. Labels
		// use the first eight characters of the id, so ids must be at least that long.
		for(String kind:new String[]{"drafts","responses"}){JSONArray rows=store.list(kind);for(int i=rows.length()-1;i>=0;i--){JSONObject row=rows.getJSONObject(i);if(!id.equals(row.optString("form_id")))continue;String rid=row.getString("id");action((kind.equals("drafts")?"Continue draft · ":"Response · ")+rid.substring(0,8),()->run(()->fill(id,rid)));}}
	}

	private void builder(String id)throws Exception{
		// Every builder action saves a changed copy of the form and calls builder(id) again, which
		// reloads the form from the store.
		form=required("forms",id);formId=id;page("Form Builder · "+form.getString("name"),()->run(()->formPage(id)));screen="builder";
		// Published forms only show the hint; editing them would break merges of data collected
		// with fixed question ids.
		if(form.optBoolean("published")){note("Duplicate this published form to edit questions.");return;}
		action("Rename form",()->{LinearLayout sheet=column();EditText name=edit(sheet,"Name",form.optString("name"),false);dialog("Rename form",sheet,()->{JSONObject changed=new JSONObject(form.toString()).put("name",name.getText().toString().trim());store.save("forms",changed);builder(id);});});
		action("Add question",()->question(-1));JSONArray questions=form.getJSONArray("questions");
		// Each arrow swaps a question with its neighbour. Up on the first question gives target
		// -1, and down on the last gives the length, so both return without saving. Remove shifts
		// the later questions down one place.
		for(int i=0;i<questions.length();i++){JSONObject q=questions.getJSONObject(i);note((i+1)+". "+q.getString("label")+" · "+FieldSurveyStore.TYPES[q.getInt("type")]+(q.optBoolean("required")?" · Required":"")+"\nField: "+q.getString("key")+(q.optString("when").isEmpty()?"":"\nShow when "+q.optString("when")+" = "+q.optString("equals")));final int index=i;action("Edit question",()->question(index));LinearLayout move=new LinearLayout(this);for(int direction:new int[]{-1,1})move.addView(button(direction<0?"↑":"↓",()->run(()->{JSONObject changed=new JSONObject(form.toString());JSONArray qs=changed.getJSONArray("questions");int target=direction+index;if(target<0||target>=qs.length())return;Object moved=qs.get(index);qs.put(index,qs.get(target));qs.put(target,moved);store.save("forms",changed);builder(id);})),new LinearLayout.LayoutParams(0,dp(48),1));move.addView(button("Remove",()->run(()->{JSONObject changed=new JSONObject(form.toString());changed.getJSONArray("questions").remove(index);store.save("forms",changed);builder(id);})),new LinearLayout.LayoutParams(0,dp(48),1));body.addView(move);}
	}

	private void question(int index){
		// index -1 means a new question. The default key counts existing questions, so a form with
		// three questions suggests "q_4".
		run(()->{JSONArray existing=form.getJSONArray("questions");JSONObject q=index<0?new JSONObject():existing.getJSONObject(index);LinearLayout sheet=column();EditText key=edit(sheet,"Field name · letters, numbers, underscore",q.optString("key","q_"+(existing.length()+1)),false),label=edit(sheet,"Question",q.optString("label"),false);Spinner type=spinner(FieldSurveyStore.TYPES);type.setSelection(q.optInt("type"));sheet.addView(type);CheckBox required=check("Answer required",q.optBoolean("required"));sheet.addView(required);EditText options=edit(sheet,"Choices · one per line for choice questions",join(q.optJSONArray("options"),"\n"),true);
			// A skip rule may only refer to questions before this one: all existing keys for a new
			// question, keys 0..index-1 when editing. A stored "when" that is no longer listed
			// gives indexOf -1, which Math.max turns into "Always show".
			List<String> whenChoices=new ArrayList<>();whenChoices.add("Always show");for(int i=0;i<(index<0?existing.length():index);i++)whenChoices.add(existing.getJSONObject(i).getString("key"));sheet.addView(label("Show only when earlier answer matches",14,true));Spinner when=spinner(whenChoices.toArray(new String[0]));sheet.addView(when);when.setSelection(Math.max(0,whenChoices.indexOf(q.optString("when"))));EditText matches=edit(sheet,"Matching answer · exact option / Yes / No",q.optString("equals"),false);
			// The type is stored as the spinner position in FieldSurveyStore.TYPES. "Always show"
			// is stored as an empty "when", and choices are split into trimmed, non-blank lines.
			dialog(index<0?"Add question":"Edit question",sheet,()->{JSONObject next=new JSONObject().put("key",key.getText().toString().trim()).put("label",label.getText().toString().trim()).put("type",type.getSelectedItemPosition()).put("required",required.isChecked()).put("options",lines(options.getText().toString())).put("when",when.getSelectedItemPosition()==0?"":whenChoices.get(when.getSelectedItemPosition())).put("equals",matches.getText().toString().trim());JSONObject changed=new JSONObject(form.toString());JSONArray target=changed.getJSONArray("questions");if(index<0)target.put(next);else target.put(index,next);store.save("forms",changed);builder(formId);});});
	}

	private void fill(String id,String draftId)throws Exception{
		// Responses are collected only for published forms, so their question keys are fixed.
		form=required("forms",id);formId=id;FieldSurveyStore.require(form.optBoolean("published"),"Publish this form first.");
		// Looks for a draft with this id first, then a saved response, so editing a saved answer
		// reopens it with its stored answers.
		response=draftId==null?null:store.get("drafts",draftId);if(response==null&&draftId!=null)response=store.get("responses",draftId);
		// A new response gets a fresh id, the project extra from the intent, and empty answers and
		// photos.
		if(response==null)response=new JSONObject().put("id",FieldSurveyStore.id()).put("form_id",id).put("created",System.currentTimeMillis()).put("project_id",getIntent().getStringExtra("project")).put("answers",new JSONObject()).put("photos",new JSONArray());
		responseId=response.getString("id");page(form.getString("name")+" · Response",()->run(()->formPage(id)));screen="fill";note("Response "+responseId.substring(0,8)+" · Required questions are marked *.");JSONObject answers=response.getJSONObject("answers");JSONArray questions=form.getJSONArray("questions");
		// Types 0-2 are typed text, 3 yes/no, 4 single choice, above 4 multiple choice.
		for(int i=0;i<questions.length();i++){JSONObject q=questions.getJSONObject(i);String key=q.getString("key");int type=q.getInt("type");LinearLayout row=column();row.addView(label(q.getString("label")+(q.optBoolean("required")?" *":""),16,true));
			// Type 0 is multi-line text, 1 a signed decimal number, and 2 a single line with a
			// date hint. The watcher is added after setText, so loading a saved answer does not
			// trigger it, but every later keystroke rechecks skip rules.
			if(type<=2){EditText input=edit(row,type==2?"YYYY-MM-DD":"",answers.optString(key),type==0);if(type==1)input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);inputs.put(key,input);input.addTextChangedListener(watcher(this::visibility));}
			else if(type>4){LinearLayout group=column();JSONArray options=q.getJSONArray("options");JSONArray checked=answers.optJSONArray(key);for(int optionIndex=0;optionIndex<options.length();optionIndex++){String option=options.getString(optionIndex);CheckBox box=check(option,checked!=null&&FieldSurveyStore.contains(checked,option));box.setOnCheckedChangeListener((view,value)->visibility());group.addView(box);}row.addView(group);inputs.put(key,group);}
			else{List<String> choices=new ArrayList<>();choices.add("Select…");if(type==3){choices.add("Yes");choices.add("No");}else for(int optionIndex=0;optionIndex<q.getJSONArray("options").length();optionIndex++)choices.add(q.getJSONArray("options").getString(optionIndex));Spinner spinner=spinner(choices.toArray(new String[0]));spinner.setSelection(Math.max(0,choices.indexOf(answers.optString(key))));row.addView(spinner);inputs.put(key,spinner);spinner.setOnItemSelectedListener(selection(this::visibility));}
			// rows is what visibility() shows or hides for each question key.
			rows.put(key,row);body.addView(row);
		}
		// Photos and GPS from this screen go into the "drafts" record. Final save stores answers
		// built with the flag set to true (drafts and visibility pass false) and deletes the draft
		// with the same id. screen is cleared before leaving, so a saveDraft from onStop or back
		// cannot write the finished or deleted draft back.
		visibility();media(response,"drafts");action("Save draft",()->{if(saveDraft())message("Draft saved.");});action("Save response",()->run(()->{response.put("answers",FieldSurveyStore.answers(form,collect(),true)).put("updated",System.currentTimeMillis());store.save("responses",response);store.remove("drafts",responseId);screen="";formPage(formId);message("Response saved.");}));action("Delete response / draft",()->confirm("Delete this response?","This removes the selected response and its draft.",()->{store.remove("responses",responseId);store.remove("drafts",responseId);screen="";formPage(formId);}));
	}

	/**
	 * Text answers are trimmed. A spinner at position 0 ("Select…") is left out as unanswered, and
	 * a checkbox group always gives an array, which is empty when nothing is ticked.
	 */
	private JSONObject collect()throws Exception{JSONObject out=new JSONObject();for(Map.Entry<String,View> item:inputs.entrySet()){View view=item.getValue();if(view instanceof EditText)out.put(item.getKey(),((EditText)view).getText().toString().trim());else if(view instanceof Spinner){Spinner spinner=(Spinner)view;if(spinner.getSelectedItemPosition()>0)out.put(item.getKey(),spinner.getSelectedItem().toString());}else{JSONArray selected=new JSONArray();LinearLayout group=(LinearLayout)view;for(int i=0;i<group.getChildCount();i++){CheckBox box=(CheckBox)group.getChildAt(i);if(box.isChecked())selected.put(box.getText().toString());}out.put(item.getKey(),selected);}}return out;}
	/**
	 * Runs only on the fill screen. It rebuilds the answers from every input and shows or hides
	 * each question's row according to FieldSurveyStore.visible.
	 */
	private void visibility(){if(!"fill".equals(screen)||form==null)return;run(()->{JSONObject answers=FieldSurveyStore.answers(form,collect(),false);JSONArray questions=form.getJSONArray("questions");for(int i=0;i<questions.length();i++){JSONObject q=questions.getJSONObject(i);View row=rows.get(q.getString("key"));if(row!=null)row.setVisibility(FieldSurveyStore.visible(q,answers)?View.VISIBLE:View.GONE);}});}
	/**
	 * Returns true when there is no draft to save and false only when the save failed. Callers
	 * such as GPS capture, photo attach and export stop on false, so they never act on stale data.
	 */
	private boolean saveDraft(){if(!"fill".equals(screen)||response==null)return true;try{response.put("answers",FieldSurveyStore.answers(form,collect(),false)).put("updated",System.currentTimeMillis());store.save("drafts",response);return true;}catch(Exception failed){fail(failed);return false;}}

	/**
	 * The interval spinner maps positions 0, 1 and 2 to 5, 15 and 60 minutes, defaulting to 15. A
	 * session starts paused, with no active time and no events.
	 */
	private void newTraffic(){LinearLayout sheet=column();EditText name=edit(sheet,"Station / road name","",false);EditText classes=edit(sheet,"Vehicle classes · one per line","Motorcycle\nCar\nPickup / Van\nBus\nLight truck\nHeavy truck\nBicycle\nOther",true);EditText directions=edit(sheet,"Directions / approaches · one per line","A to B\nB to A",true);sheet.addView(label("Count interval",14,true));Spinner interval=spinner("5 minutes","15 minutes","60 minutes");interval.setSelection(1);sheet.addView(interval);CheckBox turns=check("Record turning movements",false);sheet.addView(turns);dialog("New traffic count",sheet,()->{JSONObject session=new JSONObject().put("id",FieldSurveyStore.id()).put("name",name.getText().toString().trim()).put("types",lines(classes.getText().toString())).put("directions",lines(directions.getText().toString())).put("interval",(new int[]{5,15,60})[interval.getSelectedItemPosition()]).put("turns",turns.isChecked()).put("started",System.currentTimeMillis()).put("active_ms",0).put("running_since",0).put("project_id",getIntent().getStringExtra("project")).put("photos",new JSONArray()).put("events",new JSONArray());store.save("traffic",session);counter(session.getString("id"));});}
	/**
	 * Rebuilt after every start, pause, undo and finish; countStatus is the headline the tick and
	 * count taps refresh.
	 */
	private void counter(String id)throws Exception{traffic=required("traffic",id);sessionId=id;page("Traffic Survey · "+traffic.getString("name"),this::home);screen="count";countStatus=label(FieldSurveyReports.trafficHeadline(traffic),16,true);body.addView(countStatus);note("Select direction, then tap a vehicle once per passing vehicle. Recording pauses when you leave this screen.");
		// Restores the last direction and movement. indexOf falls back to 0 when the stored value
		// is missing. The movement spinner is only shown when turns are recorded, but its
		// selection is still read.
		Spinner direction=spinner(strings(traffic.getJSONArray("directions")));body.addView(direction);direction.setSelection(Math.max(0,indexOf(traffic.getJSONArray("directions"),traffic.optString("direction"))));Spinner movement=spinner("Straight","Left","Right","U-turn");movement.setSelection(Math.max(0,Arrays.asList("Straight","Left","Right","U-turn").indexOf(traffic.optString("movement","Straight"))));if(traffic.optBoolean("turns"))body.addView(movement);
		// Toggles the session. Resuming stores running_since = now; a session with no events and
		// no active time also moves "started" to that moment, so the clock runs from the first
		// start rather than from creation. The chosen direction and movement are saved either way.
		action(traffic.optLong("running_since")==0?"Start / Resume":"Pause",()->run(()->{FieldSurveyStore.require(!traffic.optBoolean("finished"),"This session is finished. Start a new count.");if(traffic.optLong("running_since")>0)pauseTraffic();else{JSONObject changed=new JSONObject(traffic.toString()).put("running_since",System.currentTimeMillis()).put("updated",System.currentTimeMillis());if(changed.getJSONArray("events").length()==0&&changed.optLong("active_ms")==0)changed.put("started",changed.getLong("running_since"));store.save("traffic",changed);traffic=changed;}traffic.put("direction",direction.getSelectedItem().toString()).put("movement",movement.getSelectedItem().toString());store.save("traffic",traffic);counter(sessionId);}));
		// Removes only the newest event; on an empty list it just refreshes "updated".
		action("Undo last count",()->run(()->{JSONObject changed=new JSONObject(traffic.toString());JSONArray events=changed.getJSONArray("events");if(events.length()>0)events.remove(events.length()-1);changed.put("updated",System.currentTimeMillis());store.save("traffic",changed);traffic=changed;counter(sessionId);}));
		// Type buttons are placed two per row; each even index starts a new row. A tap needs a
		// running, unfinished session and a clock not earlier than "started", then appends an
		// event with its time, the active time so far, type, direction, and movement ("All" when
		// turns are off). Only the headline is updated, not the whole screen.
		JSONArray types=traffic.getJSONArray("types");LinearLayout row=null;for(int i=0;i<types.length();i++){if(i%2==0){row=new LinearLayout(this);body.addView(row);}String type=types.getString(i);Button count=button(type,()->run(()->{FieldSurveyStore.require(traffic.optLong("running_since")>0&&!traffic.optBoolean("finished"),"Start / Resume before counting.");long now=System.currentTimeMillis();FieldSurveyStore.require(now>=traffic.getLong("started"),"Correct the device clock before counting.");JSONObject changed=new JSONObject(traffic.toString()).put("updated",now).put("direction",direction.getSelectedItem().toString()).put("movement",movement.getSelectedItem().toString());changed.getJSONArray("events").put(new JSONObject().put("time",now).put("active_ms",FieldSurveyStore.observedMillis(changed,now)).put("type",type).put("direction",direction.getSelectedItem().toString()).put("movement",changed.optBoolean("turns")?movement.getSelectedItem().toString():"All"));store.save("traffic",changed);traffic=changed;countStatus.setText(FieldSurveyReports.trafficHeadline(traffic));}));count.setTextSize(18);row.addView(count,new LinearLayout.LayoutParams(0,dp(76),1));}
		// Finishing pauses first so active_ms is final before "finished" is set. Results, map and
		// export also pause first, and the tick is posted last so it sees screen "count".
		media(traffic,"traffic");action("Finish count",()->confirm("Finish this count?","Completed sessions remain available for reports and export.",()->{pauseTraffic();traffic.put("finished",true);store.save("traffic",traffic);counter(sessionId);}));action("Results & charts",()->{pauseTraffic();run(()->trafficResults(sessionId));});action("Map this station",()->{pauseTraffic();map("traffic",sessionId);});action("Export counts CSV",()->{pauseTraffic();run(()->exportText(FieldSurveyReports.trafficCsv(required("traffic",sessionId)),"text/csv","MyayTaing_Traffic.csv"));});handler.post(tick);}
	/**
	 * Does nothing unless a count is running. It adds the elapsed time to active_ms on a copy,
	 * clears running_since and replaces traffic only after the save succeeds.
	 */
	private void pauseTraffic(){if(traffic==null||traffic.optLong("running_since")==0)return;run(()->{JSONObject row=new JSONObject(traffic.toString());long now=System.currentTimeMillis();row.put("active_ms",FieldSurveyStore.observedMillis(row,now)).put("running_since",0).put("updated",now);store.save("traffic",row);traffic=row;});}

	private void media(JSONObject row,String kind)throws Exception{
		// Shows the stored coordinates, with accuracy in metres or "unknown", or a note that none
		// is set.
		note(row.has("latitude")?DisplayUnits.current.location(row.getDouble("latitude"),row.getDouble("longitude"))+" · Accuracy "+row.optString("accuracy","unknown")+" m":"GPS location not set.");String targetId=row.getString("id");
		// Saves typed answers first, then records which record the next fix belongs to; without
		// permission the request result continues through startLocation.
		action("Capture current GPS location",()->{if(!saveDraft())return;gpsKind=kind;gpsId=targetId;if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},GPS);else startLocation();});
		// Photos open through the app's ".photos" content provider with read permission granted to
		// the viewer.
		JSONArray photos=row.optJSONArray("photos");if(photos!=null)for(int i=0;i<photos.length();i++){String photo=photos.getString(i);action("Open photo "+(i+1),()->run(()->startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://"+getPackageName()+".photos/"+photo),"image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))));}
		// kind is "drafts" or "traffic", which reloadMedia relies on to rebuild the right screen.
		action("Take photo",()->attach(kind,targetId,true));action("Attach photo from phone",()->attach(kind,targetId,false));
	}
	/**
	 * Checks permission and device location before starting updates, then calls acceptLocation at
	 * once in case a recent fix is already available.
	 */
	private void startLocation(){if(!location.permitted()){message("Allow location permission.");return;}if(!location.enabled()){message("Turn on device Location and try again.");return;}location.start(false);message("Waiting for a recent GPS/location fix…");acceptLocation();}
	/**
	 * Acts only while a GPS target is pending. The draft is saved first, so answers typed while
	 * waiting for the fix survive the rebuild. gpsKind is cleared after the save so later fixes
	 * are ignored, and then the screen is rebuilt for the record that received the location.
	 */
	private void acceptLocation(){Location fix=location.fix(30_000);if(fix==null||gpsKind==null)return;run(()->{if(!saveDraft())return;JSONObject target=required(gpsKind,gpsId);target.put("latitude",fix.getLatitude()).put("longitude",fix.getLongitude()).put("gps_time",fix.getTime());if(fix.hasAccuracy())target.put("accuracy",fix.getAccuracy());FieldSurveyStore.validateLocation(target);store.save(gpsKind,target);String kind=gpsKind,id=gpsId;gpsKind=null;location.stop();reloadMedia(kind,id);});}
	/**
	 * Calls startLocation whether or not permission was granted; startLocation checks it again and
	 * shows a message when it is still missing.
	 */
	@Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){super.onRequestPermissionsResult(code,permissions,grants);if(code==GPS)startLocation();}
	/**
	 * Up to eight photos per record: a record with eight is refused, one with seven may take
	 * another. mediaKind and mediaId are kept in saved state, so the result still finds its record
	 * after recreation.
	 */
	private void attach(String kind,String id,boolean camera){run(()->{if(!saveDraft())return;JSONObject target=required(kind,id);JSONArray photos=target.optJSONArray("photos");FieldSurveyStore.require(photos==null||photos.length()<8,"Attach up to eight photos.");mediaKind=kind;mediaId=id;if(!camera){picker(GALLERY,"image/*");return;}
		// The camera writes to a URI of the app's photo provider.
		store.preparePhotos();pendingPhoto=FieldSurveyStore.id()+".jpg";Uri output=Uri.parse("content://"+getPackageName()+".photos/"+pendingPhoto);Intent shot=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,output).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);shot.setClipData(ClipData.newRawUri("Survey photo",output));startActivityForResult(shot,CAMERA);});
	}
	/**
	 * Reads the picked or captured image, re-encodes it as a new file and adds that name to the
	 * target record, then rebuilds the screen.
	 */
	private void addPhoto(Uri uri)throws Exception{
		// Copy the image, downsample it until its longer side is at most 2048 px and store it as JPEG.
		store.preparePhotos();
		// The whole image is buffered in memory so it can be decoded twice: once for size and once
		// scaled.
		ByteArrayOutputStream original=new ByteArrayOutputStream();try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IOException("Could not open photo.");FieldSurveyStore.copy(in,original,24000000);}
		// Decoding bounds only reads the dimensions; a width or height of zero or less means the
		// data is not an image.
		byte[] source=original.toByteArray();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(source,0,source.length,bounds);FieldSurveyStore.require(bounds.outWidth>0&&bounds.outHeight>0,"Select a valid image.");
		// Doubles inSampleSize until the longer side fits. A 6000×4000 image gives 6000 > 2048 so
		// 2, 3000 > 2048 so 4, then 1500 stops, decoding at about 1500×1000.
		BitmapFactory.Options scale=new BitmapFactory.Options();scale.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/scale.inSampleSize>2048)scale.inSampleSize*=2;Bitmap scaled=BitmapFactory.decodeByteArray(source,0,source.length,scale);FieldSurveyStore.require(scaled!=null,"Could not decode image.");String photo=FieldSurveyStore.id()+".jpg";File output=store.photo(photo);
		// JPEG quality 88; the bitmap is recycled even when compression fails.
		try(OutputStream out=new FileOutputStream(output)){if(!scaled.compress(Bitmap.CompressFormat.JPEG,88,out))throw new IOException("Could not save photo.");}finally{scaled.recycle();}
		// If the record cannot be updated, the new photo file is deleted so no orphan image stays.
		try{JSONObject target=required(mediaKind,mediaId);JSONArray photos=target.optJSONArray("photos");if(photos==null)photos=new JSONArray();photos.put(photo);target.put("photos",photos);store.save(mediaKind,target);}catch(Exception failed){output.delete();throw failed;}
		reloadMedia(mediaKind,mediaId);
	}
	/**
	 * "drafts" reopens the fill screen for the draft's form; any other kind is treated as a
	 * traffic session.
	 */
	private void reloadMedia(String kind,String id)throws Exception{if("drafts".equals(kind))fill(required(kind,id).getString("form_id"),id);else counter(id);}
	/**
	 * Saves typed answers first and refuses to open the map when no record of this kind and filter
	 * has coordinates.
	 */
	private void map(String kind,String filter){run(()->{saveDraft();FieldSurveyStore.require(!store.mapRecords(kind,filter).isEmpty(),"Capture GPS locations before opening the map.");startActivity(new Intent(this,MainActivity.class).setAction(MAP).putExtra("kind",kind).putExtra("filter",filter));});}

	/**
	 * Adds answer-count bars for every question of type 3 or higher, which covers yes/no and both
	 * choice types.
	 */
	private void summary(String id)throws Exception{JSONObject target=required("forms",id);page(target.getString("name")+" · Summary",()->run(()->formPage(id)));screen="summary";formId=id;List<String> summary=FieldSurveyReports.responses(store,target);for(String line:summary)note(line);JSONArray questions=target.getJSONArray("questions");for(int i=0;i<questions.length();i++){JSONObject q=questions.getJSONObject(i);if(q.getInt("type")>=3){note(q.getString("label")+" · Answer counts");bars(FieldSurveyReports.choiceCounts(store,target,q));}}action("Export summary PDF",()->background("Preparing report…",()->FieldSurveyReports.pdf(this,target.optString("name"),summary),file->saveFile(file,"application/pdf","MyayTaing_Questionnaire_Report.pdf")));action("Map responses",()->map("responses",id));}
	/**
	 * Bars show vehicles per session interval, from FieldSurveyReports.bins.
	 */
	private void trafficResults(String id)throws Exception{JSONObject target=required("traffic",id);page("Traffic results · "+target.getString("name"),()->run(()->counter(id)));screen="traffic-results";List<String> summary=FieldSurveyReports.traffic(target);for(String line:summary)note(line);Map<String,Integer> bins=FieldSurveyReports.bins(target);note("Vehicles per "+target.getInt("interval")+" minutes");bars(bins);action("Export report PDF",()->background("Preparing report…",()->FieldSurveyReports.pdf(this,"Traffic Survey · "+target.optString("name"),summary),file->saveFile(file,"application/pdf","MyayTaing_Traffic_Report.pdf")));action("Export counts CSV",()->run(()->exportText(FieldSurveyReports.trafficCsv(target),"text/csv","MyayTaing_Traffic.csv")));action("Map station",()->map("traffic",id));}

	/**
	 * Pausing and saving first puts the latest count and answers in the ZIP. The "fs-export-"
	 * prefix is what onActivityResult requires, and a failed write deletes the partial file.
	 */
	private void exportTransfer(){pauseTraffic();if(!saveDraft())return;background("Preparing survey transfer…",()->{File zip=File.createTempFile("fs-export-",".zip",getCacheDir());try(OutputStream out=new FileOutputStream(zip)){store.exportPackage(out);return zip;}catch(Exception failed){zip.delete();throw failed;}},file->saveFile(file,"application/zip","MyayTaing_Field_Surveys.zip"));}
	/**
	 * Writes the text as UTF-8 to a cache file, then hands it to the save-document flow.
	 */
	private void exportText(String text,String type,String name)throws Exception{File out=File.createTempFile("fs-export-",".dat",getCacheDir());try(OutputStream stream=new FileOutputStream(out)){stream.write(text.getBytes(StandardCharsets.UTF_8));}saveFile(out,type,name);}
	/**
	 * Allows one export at a time. Only the file name is kept, so it survives recreation, and the
	 * file waits in the cache until the SAVE result. If the picker cannot start, the file is
	 * deleted.
	 */
	private void saveFile(File source,String type,String name){if(pendingFile!=null){source.delete();message("Finish the current export first.");return;}pendingFile=source.getName();try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name),SAVE);}catch(RuntimeException failed){pendingFile=null;source.delete();fail(failed);}}
	/**
	 * Opens the document picker; run() turns a missing picker app into a message.
	 */
	private void picker(int code,String type){run(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),code));}
	/**
	 * SAVE copies the staged cache file to the chosen document, opened in "wt" mode, and always
	 * deletes it, even on cancel; the name pattern keeps it inside the cache directory. CAMERA
	 * re-encodes the captured file into a new photo, then deletes the capture. Every other code
	 * needs RESULT_OK and a URI. Air CSV rows are validated in the background, then confirmed. A
	 * template must have the expected format, version 1, and be published, and a stored form with
	 * its id must match it canonically. Transfers merge in the background after confirmation.
	 */
	@Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);run(()->{if(code==SAVE){String staged=pendingFile;pendingFile=null;if(staged==null||!staged.matches("fs-export-[A-Za-z0-9._-]+"))return;File source=new File(getCacheDir(),staged);try{if(result==RESULT_OK&&data!=null&&data.getData()!=null){try(InputStream in=new FileInputStream(source);OutputStream out=getContentResolver().openOutputStream(data.getData(),"wt")){if(out==null)throw new IOException("Could not write export.");FieldSurveyStore.copy(in,out,80000000);}message("Export saved.");}}finally{source.delete();}}
		else if(code==CAMERA){String temp=pendingPhoto;pendingPhoto=null;if(!PhotoNames.isValid(temp))return;File photo=store.photo(temp);try{if(result==RESULT_OK)addPhoto(Uri.fromFile(photo));}finally{photo.delete();}}
		else if(result==RESULT_OK&&data!=null&&data.getData()!=null){if(code==AIR_CSV){Uri uri=data.getData();background("Validating air quality CSV…",()->{try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IOException("Could not open CSV.");return AirQualityData.read(new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8)));}},rows->confirm("Import "+rows.length()+" readings?","All rows were validated. Identical readings are skipped; conflicting records stop the entire import.",()->{int count=store.importResponses(AirQualityData.form(),rows);airHome();message(count+" readings imported.");}));}
		else if(code==GALLERY)addPhoto(data.getData());else if(code==TEMPLATE){try(InputStream in=getContentResolver().openInputStream(data.getData())){if(in==null)throw new IOException("Could not open form.");ByteArrayOutputStream bytes=new ByteArrayOutputStream();FieldSurveyStore.copy(in,bytes,1000000);JSONObject document=new JSONObject(new String(bytes.toByteArray(),StandardCharsets.UTF_8));FieldSurveyStore.require("myaytaing-questionnaire".equals(document.optString("format"))&&document.optInt("version")==1,"Select a MyayTaing form template.");JSONObject imported=document.getJSONObject("form");FieldSurveyStore.validateForm(imported);FieldSurveyStore.require(imported.optBoolean("published"),"Import a published form.");JSONObject existing=store.get("forms",imported.getString("id"));FieldSurveyStore.require(existing==null||FieldSurveyStore.canonical(existing).equals(FieldSurveyStore.canonical(imported)),"A different version of this form already exists.");if(existing==null)store.save("forms",imported);formPage(imported.getString("id"));}}
		else if(code==TRANSFER){Uri uri=data.getData();confirm("Merge field survey data?","Identical records are skipped. Conflicting edited copies stop the merge. Local drafts stay on this phone.",()->background("Merging field survey data…",()->{try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IOException("Could not read transfer.");return store.mergePackage(in);}},summary->{home();message(summary);}));}}
		});
	}

	/**
	 * Turns a missing record into an exception with a readable message instead of a null.
	 */
	private JSONObject required(String kind,String id)throws Exception{JSONObject value=store.get(kind,id);FieldSurveyStore.require(value!=null,"The selected survey record is unavailable.");return value;}
	/**
	 * max starts at 1, so every bar has a non-zero range. Counts of 3 and 7 give max 7, so the
	 * first bar is three sevenths full.
	 */
	private void bars(Map<String,Integer> values){int max=1;for(int value:values.values())max=Math.max(max,value);for(Map.Entry<String,Integer> item:values.entrySet()){note(item.getKey()+" · "+item.getValue());ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(max);bar.setProgress(item.getValue());body.addView(bar,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(12)));}}
	/**
	 * Refuses a second job while one runs, and catches OutOfMemoryError as well. The result goes
	 * back to the main thread; if the activity is finishing by then, a File result is deleted
	 * instead of delivered.
	 */
	private <T> void background(String title,Callable<T> work,Consumer<T> done){if(busyDialog!=null){message("Wait for the current operation.");return;}ProgressBar progress=new ProgressBar(this);busyDialog=new AlertDialog.Builder(this).setTitle(title).setView(progress).setCancelable(false).create();busyDialog.show();FILES.execute(()->{T value=null;Throwable failure=null;try{value=work.call();}catch(Exception|OutOfMemoryError thrown){failure=thrown;}T result=value;Throwable error=failure;handler.post(()->{if(busyDialog!=null){busyDialog.dismiss();busyDialog=null;}if(isDestroyed()||isFinishing()){if(result instanceof File)((File)result).delete();return;}if(error!=null)fail(error);else done.accept(result);});});}
	/**
	 * Catches OutOfMemoryError too, so a large photo or file shows a message instead of ending the
	 * app.
	 */
	private void run(Task task){try{task.run();}catch(Exception|OutOfMemoryError failed){fail(failed);}}
	/**
	 * The Save listener is set after the dialog is shown, so a failing save shows its error and
	 * keeps the dialog open; only success dismisses it.
	 */
	private void dialog(String title,LinearLayout content,Task save){ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{save.run();dialog.dismiss();}catch(Exception failed){fail(failed);}}));dialog.show();}
	/**
	 * The action runs only on Continue, through run(), so its errors become messages.
	 */
	private void confirm(String title,String message,Task action){new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Cancel",null).setPositiveButton("Continue",(dialog,which)->run(action)).show();}
	/**
	 * Text colour follows the dark flag read in onCreate.
	 */
	private TextView label(String text,int size,boolean strong){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(dark?0xFFE6EEF5:0xFF203643);if(strong)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);view.setPadding(dp(4),dp(6),dp(4),dp(6));return view;}
	private void note(String text){body.addView(label(text,14,false));}
	private LinearLayout column(){LinearLayout out=new LinearLayout(this);out.setOrientation(LinearLayout.VERTICAL);out.setPadding(dp(12),dp(6),dp(12),dp(12));return out;}
	private Button button(String text,Runnable action){Button out=new Button(this);out.setAllCaps(false);out.setText(text);out.setMinHeight(dp(48));out.setOnClickListener(v->action.run());return out;}
	private void action(String text,Runnable action){body.addView(button(text,action),new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));}
	/**
	 * An empty name adds no label. Input is limited to 10000 characters, and multi=false keeps the
	 * field to a single line.
	 */
	private EditText edit(LinearLayout parent,String name,String value,boolean multi){if(!name.isEmpty())parent.addView(label(name,14,true));EditText out=new EditText(this);out.setText(value);out.setTextSize(16);out.setSingleLine(!multi);out.setTextColor(dark?0xFFE6EEF5:0xFF203643);out.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});parent.addView(out,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));return out;}
	private Spinner spinner(String... values){Spinner out=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);out.setAdapter(adapter);out.setMinimumHeight(dp(48));return out;}
	private CheckBox check(String text,boolean checked){CheckBox out=new CheckBox(this);out.setText(text);out.setChecked(checked);out.setTextColor(dark?0xFFE6EEF5:0xFF203643);return out;}
	/**
	 * Converts dp to pixels; at density 2.75, dp(48) rounds 132.0 to 132.
	 */
	private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
	private void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
	/**
	 * Falls back to a generic text when the exception has no message.
	 */
	private void fail(Throwable failure){String text=failure.getMessage();message(text==null?"Could not complete survey action.":text);}

	/**
	 * Splits on \n or \r\n, trims each line and drops blank ones, so "Car\r\n\n Bus " gives
	 * ["Car","Bus"].
	 */
	private static JSONArray lines(String text){JSONArray out=new JSONArray();for(String line:text.split("\\r?\\n"))if(!line.trim().isEmpty())out.put(line.trim());return out;}
	/**
	 * A null array joins to an empty string.
	 */
	private static String join(JSONArray values,String separator){List<String> out=new ArrayList<>();if(values!=null)for(int i=0;i<values.length();i++)out.add(values.optString(i));return String.join(separator,out);}
	private static String[] strings(JSONArray values){String[] out=new String[values.length()];for(int i=0;i<out.length;i++)out[i]=values.optString(i);return out;}
	/**
	 * Returns 0 when the value is not found, so a missing stored direction selects the first one.
	 */
	private static int indexOf(JSONArray values,String value){for(int i=0;i<values.length();i++)if(value.equals(values.optString(i)))return i;return 0;}
	/**
	 * Runs the action on every text change.
	 */
	private static TextWatcher watcher(Runnable action){return new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){action.run();}public void afterTextChanged(Editable s){}};}
	/**
	 * Runs the action whenever a selection is made, including the Spinner's initial selection
	 * after layout.
	 */
	private static AdapterView.OnItemSelectedListener selection(Runnable action){return new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){action.run();}public void onNothingSelected(AdapterView<?> parent){}};}
}
