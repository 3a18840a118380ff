/*
 * Loads the quest description from the asset data.xml into a shared DOM. In init it builds the
 * root black layout with a centred background and computes a uniform scale and centring margins
 * from the design size in /root/params. It then turns every /root/model/obj element into an Obj in
 * the static objs map, with its attributes, contained entries and condition/action lists. All
 * state is static so SceneBulder and its click handlers can reach it. init needs onCreate to have
 * loaded doc and activity to be set first. It ends by showing the waiter image and, 500 ms later,
 * building the start scene on the UI thread.
 */
package ru.brinovia.quest.room;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelApp extends Application{

	/**
	 * Parsed in onCreate; stays null if the asset could not be read or parsed, and then init
	 * cannot read its parameters.
	 */
	public static Document doc;
	//отображаемые объекты на сцене
	public static HashMap<String, ImageView> objsOnScene = new HashMap<String, ImageView>();
	//объекты в базе
	public static HashMap<String, Obj> objs = new HashMap<String, Obj>();	
	//top layout
	public static RelativeLayout lContainerLayout;
	public static Application app;
	/**
	 * Must be assigned before init runs, because init reads the display metrics through it and
	 * every hand-off to the UI thread uses it.
	 */
	public static Activity activity;
	public static Display display;
	/**
	 * Uniform scale from design pixels to screen pixels: the smaller of the width and height
	 * ratios, so the whole design fits on the screen.
	 */
	public static float zoomQ;
	/**
	 * Margin that centres the scaled design horizontally; SceneBulder.getImage adds it to every
	 * left margin.
	 */
	public static int paddLeftScreen;
	/**
	 * Margin that centres the scaled design vertically; SceneBulder.getImage adds it to every top
	 * margin.
	 */
	public static int paddTopScreen;
	public static Inventory inventory;
	/**
	 * Loader image kept above the scene while a scene change is pending; build removes it along
	 * with all other views.
	 */
	public static ImageView waiter;
	/**
	 * Locale folder name under Images/ that is tried first for each picture; the plain Images/
	 * path is used when that asset is absent.
	 */
	public static String local;

	@Override
	public void onCreate() {

		super.onCreate();	
		app = this;
		// The null check keeps a document that the static field already holds instead of parsing
		// the asset again.
		if (doc == null) {
			doc = loadDoc("data.xml");
		}
	}

	public void init() {	

		try {

			lContainerLayout = new RelativeLayout(app);
			lContainerLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			lContainerLayout.setBackgroundColor(Color.BLACK);
			// The background bitmap is drawn centred and unscaled over the black fill, so any area
			// outside it stays black.
			InputStream is =  getResources().getAssets().open("Images/background.jpg");
			Bitmap src = BitmapFactory.decodeStream(is);
			is.close();
			BitmapDrawable background = new BitmapDrawable(getResources(), src);
			background.setGravity(Gravity.CENTER);
			lContainerLayout.setBackgroundDrawable(background);	

			final SceneBulder sceneBulder = new SceneBulder();

			//определение коээфициент скалирования и отступы 
			XPathFactory factory = XPathFactory.newInstance();
			final XPath xPath = factory.newXPath();

			// Design width and height, in the same units as the x and y attributes of contained
			// objects; a missing or non-numeric value throws and aborts init.
			int w = new Integer((String) xPath.evaluate("/root/params/w/.", doc, XPathConstants.STRING));
			int h = new Integer((String) xPath.evaluate("/root/params/h/.", doc, XPathConstants.STRING));

			display = activity.getWindowManager().getDefaultDisplay();
			float zoomWidthScreen = (float)display.getWidth() / (float)w;
			float zoomHeightScreen = (float)display.getHeight() / (float)h;

			//zoom quot
			if(zoomWidthScreen > zoomHeightScreen) {
				zoomQ = zoomHeightScreen;
			} else {
				zoomQ = zoomWidthScreen;
			}

			//отступы левый
			paddLeftScreen = (int)((display.getWidth()-(w*zoomQ))/2.0F);
			//отступы верхний
			paddTopScreen = (int)((display.getHeight()-(h*zoomQ))/2.0F);

			//инвентарь
			inventory =	new Inventory();

			//только по элементам от корня
			NodeList nodes = (NodeList) xPath.evaluate("/root/model/obj", doc, XPathConstants.NODESET);

			//проход по слоям по планировке
			for (int i = 0; i < nodes.getLength(); i++) {

				// Each obj under /root/model becomes one Obj whose ord is its document position.
				// The map is keyed by its id attribute, so a repeated id replaces the earlier
				// entry.
				Node node = nodes.item(i);
				Element el = (Element) node;
				NamedNodeMap attrs = el.getAttributes();

				Obj obj = new Obj();
				obj.ord = i;

				//атрибуты
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					obj.attrs.put(attr.getNodeName(),  attr.getNodeValue());
				}		 

				//обработка элементов contains объектов
				NodeList contains = el.getElementsByTagName("contains");

				//contains может отсутствовать
				if (contains.getLength() > 0 ){

					// getElementsByTagName searches all descendants. Only the first contains
					// element anywhere under this obj is used, and every obj element inside it, at
					// any depth, becomes an entry.
					contains = ((Element)contains.item(0)).getElementsByTagName("obj");
				} else {				

					contains = null;
				}

				if (contains != null) {		 			
					obj.contains = new HashMap<String, Obj>();

					for (int j = 0; j < contains.getLength(); j++) {

						Element objEl = (Element) contains.item(j);
						NamedNodeMap objElAttrs = objEl.getAttributes();
						// Entries are keyed by objId, so of two entries with the same objId only
						// the last is kept. ord follows the order inside contains, and build sorts
						// by it to stack the images.
						Obj objO = new Obj();
						//сортировка слоев
						objO.ord = j;
						//атрибуты в Java-объект
						for (int l = 0; l < objElAttrs.getLength(); l++) {
							Node propNode = objElAttrs.item(l);
							objO.attrs.put(propNode.getNodeName(),  propNode.getNodeValue());	
						 }

						obj.contains.put(objO.attrs.get("objId"), objO);

					}
				}

				// Conditions are kept in document order, and the click handler evaluates them in
				// that order; the descendant search also collects condition elements nested deeper
				// below this obj.
				NodeList conditions = el.getElementsByTagName("condition");

				if(conditions.getLength() < 1){
					 conditions = null;
				}

				if (conditions != null) {
					obj.conditions = new ArrayList<Condition>();
					for(int j= 0; j < conditions.getLength(); j++) {

						// Only the first inventoryActive, true and false element under each
						// condition is read. A missing inventoryActive leaves the field null,
						// which the click handler treats as satisfied.
						Condition conditionO = new Condition();
						Element condition = (Element)conditions.item(j);

						//условные статусы - определенный объект в инвентаре
						Element inventoryActive = null;
						NodeList els = condition.getElementsByTagName("inventoryActive");
						if(els.getLength() > 0) {
							inventoryActive = (Element)els.item(0);
						} 
						if(inventoryActive != null) {
							conditionO.inventoryActive = inventoryActive.getAttribute("objId");
						}

						//условные действия условно истина
						Element conditionTrue = null;
						els = condition.getElementsByTagName("true");
						if(els.getLength() > 0) {
							conditionTrue = (Element)els.item(0);
						}
						if (conditionTrue != null) {

							// The true list is created even when it holds no actions. A missing
							// true element leaves conditionTrue null, and the handler then runs
							// nothing for that branch.
							conditionO.conditionTrue = new ArrayList<Action>();
							NodeList actions = conditionTrue.getElementsByTagName("action");

							if(actions != null) {

								for(int l = 0; l < actions.getLength(); l++) {

									Element action = (Element) actions.item(l);
									Action actionO  = new Action();						
									conditionO.conditionTrue.add(actionO);
									NamedNodeMap actionAttrs = action.getAttributes();

									//атрибуты
									for (int m = 0; m < actionAttrs.getLength(); m++) {
										Node attr = actionAttrs.item(m);
										actionO.attrs .put(attr.getNodeName(),  attr.getNodeValue());	
									}								
								}
							}							
						}

						//условные действия условно ложь
						Element conditionFalse = null;
						els = condition.getElementsByTagName("false");
						if(els.getLength() > 0) {
							conditionFalse = (Element)els.item(0);
						}

						if (conditionFalse != null) {

							conditionO.conditionFalse = new ArrayList<Action>();
							NodeList actions = conditionFalse.getElementsByTagName("action");

							//для каждого действия
							if(actions != null) {

								for(int k = 0; k < actions.getLength(); k++) {

									Element action = (Element) actions.item(k);
									Action actionO  = new Action();
									NamedNodeMap actionAttrs = action.getAttributes();
									conditionO.conditionFalse.add(actionO);						
									//атрибуты
									for (int l = 0; l < actionAttrs.getLength(); l++) {
										Node attr = actionAttrs.item(l);
										actionO.attrs.put(attr.getNodeName(),  attr.getNodeValue());	
									}					
								}
							}	
						}

						obj.conditions.add(conditionO);
					}
				}
				objs.put(obj.attrs.get("id"), obj);
			}	

			//waiter
			//лоадер 
			waiter = SceneBulder.getImage("Images/waiter.png", 0, 0);
			// Removing before adding avoids adding a view that is already a child, which Android
			// rejects with an exception. Re-adding puts the waiter last, so it draws above
			// everything else.
			lContainerLayout.removeView(waiter);
			lContainerLayout.addView(waiter);

			//стартовая сцена
			final Timer timer = new Timer();
			// A one-shot timer delays the first build by 500 ms so the waiter can be drawn. The
			// task runs on the timer thread, so the build is posted to the UI thread, and cancel
			// ends the timer thread after this single run.
			timer.schedule(new TimerTask(){

				@Override
				public synchronized void run() {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {

								sceneBulder.build((String) xPath.evaluate("/root/params/startObj/.", doc, XPathConstants.STRING));

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					timer.cancel();
				}

			}, 500);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the asset line by line and joins the lines without separators before passing the
	 * string to XMLDOMParser, so line breaks inside text or attribute values are lost. Any read or
	 * parse failure is printed, and null is returned.
	 */
	protected Document loadDoc(String name) {

		XMLDOMParser parser = new XMLDOMParser();
		AssetManager am =  getAssets();	
		Document doc = null;

		try {

			InputStream is =  am.open(name);
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();

			while (true) {

				String line = r.readLine();

				if (line == null) {
					break;
				}

				total.append(line);
			}
			r.close();

			String str = total.toString();
			doc = parser.getDocument(str);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * The method checks whether exist asset
	 * @param path full resource name
	 * @return true if exist, false if not
	 */
	public static boolean assetExists(AssetManager am, String path) {

		// Checks existence by listing the parent folder in the asset tree and comparing names. For
		// example, Images/en/hall.png lists Images/en and looks for hall.png, while a path with no
		// folder lists the asset root.
		final File f = new File(path);
		final String parentPath = f.getParent() == null ? "" : f.getParent();
		final String fileName = f.getName();
		try {
			final String[] parentContents = am.list(parentPath);

			// An empty or missing folder listing and an IOException both yield false.
			if (parentContents != null && parentContents.length > 0) {
				for (final String string : parentContents) {
					if (fileName.equals(string)) {
						return true;
					}
				}
				return false;
			}
		} catch (final IOException e) {
		}
		return false;
	}

}
