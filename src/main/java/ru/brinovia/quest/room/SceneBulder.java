/*
 * Builds a scene on the shared root layout from the model that ModelApp loaded, and wires up its
 * clicks. getImage loads an asset bitmap, scales it by ModelApp.zoomQ and places it at design
 * coordinates shifted by the centring margins. build frees the current scene's bitmaps, shows the
 * scene background and adds each contained object in ord order. Each object gets a click listener
 * chosen by its type attribute: move and localize switch scenes, thing goes to the inventory, and
 * objectForAction runs condition-driven actions. Scene switches show the waiter, wait 500 ms, and
 * then run on the UI thread.
 */
package ru.brinovia.quest.room;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SceneBulder {	

	/**
	 * Both the position and the bitmap are scaled by zoomQ. For example, with zoomQ 1.5 and
	 * paddLeftScreen 40, x = 100 becomes a left margin of 40 + 150 = 190, and a 200-pixel-wide
	 * image becomes 300 pixels. The compound assignment truncates the scaled coordinate to int. If
	 * the asset cannot be opened or decoded, the exception is printed and an empty ImageView is
	 * still returned.
	 */
	public static ImageView getImage(String src, int x, int y) {

		x *= ModelApp.zoomQ;
		y *= ModelApp.zoomQ;
		ImageView iv = new ImageView(ModelApp.app);
		// With its default identity matrix, MATRIX draws the pre-scaled bitmap at its own size
		// from the top-left corner.
		iv.setScaleType(ImageView.ScaleType.MATRIX);

		try {

			InputStream is =  ModelApp.app.getResources().getAssets().open(src);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();

			int heightImage = bitmap.getHeight();
			int widthImage = bitmap.getWidth();
			iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(widthImage * ModelApp.zoomQ), (int)(heightImage * ModelApp.zoomQ), false));

		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout.LayoutParams imageLayParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageLayParams.leftMargin =  ModelApp.paddLeftScreen + x;
		imageLayParams.topMargin =  ModelApp.paddTopScreen + y;
		iv.setLayoutParams(imageLayParams);
		return iv;

	}

	XPathFactory factory = XPathFactory.newInstance();
	XPath xPath = factory.newXPath();

	/**
	 * Must run on the UI thread because it replaces the views of lContainerLayout; ModelApp.init
	 * and every scene switch post it there.
	 */
	public void build(String sceneId) {

		// Bitmaps of the outgoing scene are recycled before their views are dropped, so their
		// memory is released at once rather than at collection.
		for (Map.Entry<String, ImageView> obj : ModelApp.objsOnScene.entrySet()) {
			BitmapDrawable bd = (BitmapDrawable) obj.getValue().getDrawable();  
			if (bd != null) {
				Bitmap bm = bd.getBitmap();
				bm.recycle();      
			}
		}

		ModelApp.objsOnScene.clear();
		// This also removes the waiter, which ends the loading display of a scene switch.
		ModelApp.lContainerLayout.removeAllViews();

		//background
		String bgSrc = "";
		// The localized background comes first, for example Images/en/hall.jpg, otherwise
		// Images/hall.jpg. It is stored under the scene id in objsOnScene so the next build
		// recycles it with the rest.
		if (ModelApp.assetExists(ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/" + sceneId + ".jpg")) {
			bgSrc = "Images/" + ModelApp.local + "/" + sceneId + ".jpg";
		} else {
			bgSrc = "Images/" + sceneId + ".jpg";
		}

		ImageView iv = getImage(bgSrc, 0, 0);
		ModelApp.lContainerLayout.addView(iv);
		ModelApp.objsOnScene.put(sceneId, iv );		

		Element elObjC = (Element)ModelApp.doc.getElementById(sceneId).getElementsByTagName("contains").item(0);
		NodeList nl = elObjC.getElementsByTagName("obj");

		//для сцены по contains
		Obj sceneObj = ModelApp.objs.get(sceneId);					

		//сортировка по порядку отображения
		List<Obj> sceneObjContainsByOrd = new ArrayList<Obj>(sceneObj.contains.values());
		// Sorting by ord restores the order of the entries inside contains, which HashMap
		// iteration does not keep. Entries are added in that order, so later ones draw above
		// earlier ones.
		Collections.sort(sceneObjContainsByOrd, new Comparator<Obj>() {

			@Override
			public int compare(Obj a, Obj b) {
				return a.ord - b.ord;
			}
		});

		for (final Obj containObj : sceneObjContainsByOrd) {

			// Each entry is drawn from its objId image (localized path first) at its
			// scene-specific x and y. It is keyed in objsOnScene by objId, so actions can find it
			// while this scene is shown.
			String id = containObj.attrs.get("objId");

			//filepath
			String src = "";
			if (ModelApp.assetExists(ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/" + id + ".png")) {
				src = "Images/" + ModelApp.local + "/" + id + ".png"; 
			} else {
				src = "Images/" + id + ".png";
			}

			final ImageView objView = SceneBulder.getImage(src, new Integer(containObj.attrs.get("x")), new Integer(containObj.attrs.get("y")));

			ModelApp.objsOnScene.put(id, objView);
			//видимость
			if (containObj.attrs.get("visible") != null) {				
				// Only the value false hides the view; any other value shows it, and a missing
				// attribute leaves the default visibility. Picking up a thing and scene actions
				// both write this attribute, so the state survives later rebuilds.
				if (containObj.attrs.get("visible").equals("false")) {					
					objView.setVisibility(View.INVISIBLE);				
				} else {
					objView.setVisibility(View.VISIBLE);
				}
			}

			// Behaviour comes from the global object with this id, while placement and visibility
			// come from containObj. containObj is the same Obj instance held in the scene's
			// contains map in ModelApp.objs, so changes to it persist.
			final Obj obj = ModelApp.objs.get(id);

			if(obj.attrs.get("type").equals("move")) {

				//движение между локациями
				objView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Shows the waiter on top, then rebuilds with the scene named by location
						// after 500 ms; the timer runs once and is cancelled from its own task.
						ModelApp.lContainerLayout.removeView(ModelApp.waiter);
						ModelApp.lContainerLayout.addView(ModelApp.waiter);
						final Timer timer = new Timer();
						timer.schedule(new TimerTask(){

							@Override
							public synchronized void run() {

								ModelApp.activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {	
										build(obj.attrs.get("location"));
									}						
								});
								timer.cancel();
							}

						}, 500);	
					}					
				});
			} else if (obj.attrs.get("type").equals("thing")) {

				// вещи перемещаемые в инвентарь
				objView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The clicked view is matched among the shown views to recover its objId
						// key for the inventory.
						for (Map.Entry<String, ImageView> obj : ModelApp.objsOnScene.entrySet()) {

							if (obj.getValue().equals(v)) {
								ModelApp.inventory.addToStore(obj.getKey());
								ModelApp.inventory.showActiveThing(obj.getKey());	
							}					
						}						

						// Marking the scene entry invisible keeps the picked-up thing from
						// reappearing when the scene is built again.
						ModelApp.lContainerLayout.removeView(v);
						//и в локации
						containObj.attrs.put("visible", "false");
					}
				});
			} else if (obj.attrs.get("type").equals("localize")) {

				//установка локали
				objView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The locale changes even without moveTo, but the new locale only affects
						// images loaded by later builds.
						ModelApp.local = obj.attrs.get("local");
						//если идти куда то, а не просто сменить локализацию
						if (obj.attrs.get("moveTo") != null) {
							ModelApp.lContainerLayout.removeView(ModelApp.waiter);
							ModelApp.lContainerLayout.addView(ModelApp.waiter);
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {

								@Override
								public synchronized void run() {

									ModelApp.activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {	
											build(obj.attrs.get("moveTo"));
										}						
									});
									timer.cancel();
								}

							}, 500);	
						}	
					}					
				});
			} else if(obj.attrs.get("type").equals("objectForAction")) {

				objView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (obj.conditions != null) {

							// Conditions are evaluated in order, and each one runs its true or
							// false actions, unless a moveTo action returns from the handler
							// first.
							for (int i = 0; i < obj.conditions.size(); i++) {

								// A condition with no inventoryActive counts as true; otherwise it
								// is true only while that objId is a key of the inventory's
								// storeActive map.
								boolean isCondition = true;
								Condition objCondition = obj.conditions.get(i);

								try {

									if (objCondition.inventoryActive != null ) {

										if (!ModelApp.inventory.storeActive.containsKey(objCondition.inventoryActive)) {
											isCondition = false;
										} else {
											isCondition = true;
										}
									}	

									ArrayList<Action> actionList;
									if (isCondition) {
										actionList = objCondition.conditionTrue;
									} else {
										actionList = objCondition.conditionFalse;
									}

									if (actionList != null) {
										for (int j = 0; j < actionList.size(); j++) {
											final Action action = actionList.get(j);
											//видимость или не видимость объекта в сцене
											if(action.attrs.get("scene") != null) {

												// Updates the stored visible attribute of that
												// scene's entry, so the change applies the next time
												// that scene is built. It also toggles the view at
												// once if a view with that objId is currently shown.
												Obj sceneModel = ModelApp.objs.get(action.attrs.get("scene"));
												Obj objModel =  sceneModel.contains.get(action.attrs.get("objId"));
												objModel.attrs.put("visible", action.attrs.get("visible"));
												if(objModel.attrs.get("visible").equals("true")) {

													if (ModelApp.objsOnScene.get(action.attrs.get("objId")) != null) {
														ModelApp.objsOnScene.get(action.attrs.get("objId")).setVisibility(View.VISIBLE);
													}

												} else {

													if (ModelApp.objsOnScene.get(action.attrs.get("objId")) !=null) {
														ModelApp.objsOnScene.get(action.attrs.get("objId")).setVisibility(View.INVISIBLE);
													}
												}
											}

											if (action.attrs.get("removeFromInventory") != null) {	

												// The first entry of storeActive, whatever its key,
												// has its view taken off the layout and its bitmap
												// recycled. Then the objId named by the action is
												// dropped from both inventory maps, and showBox is
												// called.
												if (ModelApp.inventory.storeActive.size() > 0) {

													Map.Entry<String, ImageView> storeActiveThing =  ModelApp.inventory.storeActive.entrySet().iterator().next();

													if (storeActiveThing.getValue() != null) {
														ModelApp.lContainerLayout.removeView(storeActiveThing.getValue());
														BitmapDrawable bd = (BitmapDrawable) storeActiveThing.getValue().getDrawable();  
														if (bd != null) {
															Bitmap bm = bd.getBitmap();
															bm.recycle();  
														}
													}	
												}											

												ModelApp.inventory.store.remove(action.attrs.get("objId"));
												ModelApp.inventory.storeActive.remove(action.attrs.get("objId"));
												ModelApp.inventory.showBox();				
											}

											//если идти куда то, а не просто сменить видимость или удалить из инвентаря
											if (action.attrs.get("moveTo") != null) {

												// moveTo schedules the scene switch and returns from
												// onClick, so no further actions or conditions run
												// for this click.
												ModelApp.lContainerLayout.removeView(ModelApp.waiter);
												ModelApp.lContainerLayout.addView(ModelApp.waiter);
												final Timer timer = new Timer();
												timer.schedule(new TimerTask() {

													@Override
													public synchronized void run() {

														ModelApp.activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {	

																build(action.attrs.get("moveTo"));															
															}						
														});
														timer.cancel();
													}

												}, 500);	
												return;
											}

										}
									}

								} catch (Exception e) {
									// A failure in one condition is printed, and the loop moves on
									// to the next condition.
									e.printStackTrace();
								}
							}
						}	
					}					
				});

			} else {

				//при нажатии событий не происходит - пустой обработчик
				objView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}					
				});
			}

			// Each view is added after its listener is set, and views are appended in ord order,
			// so later entries cover earlier ones.
			ModelApp.lContainerLayout.addView(objView);	
		}
		ModelApp.inventory.showBox();		
	}


}
