/*
 * Plays the game of data.xml through Robolectric and checks the static state that ModelApp keeps:
 * the views on the scene, the inventory maps and the attributes of model objects. Each test starts
 * the activity, drives it with clicks and then asserts on the children and visibility of
 * lContainerLayout. Clicks go through tap, so the 500 ms loader timer and the scene build it posts
 * have both run before anything is checked.
 */
package ru.brinovia.quest.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What a player does in the game, played on the app as its manifest starts it, with the game of data.xml.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestTest {

	@Before
	public void setUp() {
		// ModelApp keeps its state in static fields, which stay between tests.
		ModelApp.local = null;
		ModelApp.objsOnScene.clear();
	}

	private static ImageView view(String id) {
		return ModelApp.objsOnScene.get(id);
	}

	/**
	 * performClick runs the click listener at once; waitForLoader then runs what it posted and
	 * waits out the loader, so a scene rebuild is done before the caller asserts.
	 */
	private static void tap(View view) throws InterruptedException {
		view.performClick();
		Launcher.waitForLoader();
	}

	/**
	 * Reads the pixel at (5, 5), so the bitmap must be at least 6 by 6; a view with no drawable
	 * fails with a NullPointerException, and a non-bitmap drawable fails with a
	 * ClassCastException.
	 */
	private static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
	}

	/**
	 * Both conditions are needed: a view detached from the container but still VISIBLE does not
	 * count as shown.
	 */
	private static boolean shown(View view) {
		return view.getParent() == ModelApp.lContainerLayout && view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void startShowsLoaderThenStartScene() throws InterruptedException {
		// Only create is called, with no wait, so the test sees the loader state before the timer
		// posts the build.
		Robolectric.buildActivity(MainActivity.class).create();
		RelativeLayout screen = ModelApp.lContainerLayout;
		assertTrue(screen.getBackground() instanceof BitmapDrawable);
		// The waiter is the last child, so it is drawn over everything else on the screen.
		assertSame(ModelApp.waiter, screen.getChildAt(screen.getChildCount() - 1));
		assertTrue(ModelApp.objsOnScene.isEmpty());

		Launcher.waitForLoader();
		assertEquals(new HashSet<>(Arrays.asList("hall", "doorGarden", "flag", "chest", "lock", "portal", "key")), ModelApp.objsOnScene.keySet());
		assertNull(ModelApp.waiter.getParent());
		// The background first, the objects in source order, the box and active slot on top.
		String[] order = {"hall", "doorGarden", "flag", "chest", "lock", "portal", "key"};
		for (int i = 0; i < order.length; i++) {
			assertSame(view(order[i]), screen.getChildAt(i));
		}
		assertSame(ModelApp.inventory.boardBox, screen.getChildAt(order.length));
		assertSame(ModelApp.inventory.activeBox, screen.getChildAt(order.length + 1));

		RelativeLayout.LayoutParams key = (RelativeLayout.LayoutParams) view("key").getLayoutParams();
		// Design coordinates are scaled and then offset; at zoomQ 1.5 with a left padding of 40,
		// the key's x of 60 gives 40 + 90 = 130.
		assertEquals(ModelApp.paddLeftScreen + (int) (60 * ModelApp.zoomQ), key.leftMargin);
		assertEquals(ModelApp.paddTopScreen + (int) (170 * ModelApp.zoomQ), key.topMargin);
		assertTrue(shown(view("chest")));
		assertEquals(View.INVISIBLE, view("lock").getVisibility());
		assertEquals(View.INVISIBLE, view("portal").getVisibility());

		// The lock's type has no behaviour.
		int children = screen.getChildCount();
		// performClick fires even on an invisible view; an unchanged child count shows that no
		// rebuild happened.
		tap(view("lock"));
		assertEquals(children, screen.getChildCount());
		assertEquals(View.INVISIBLE, view("lock").getVisibility());

		// A view whose image could not be opened has no bitmap for the next build to free.
		ModelApp.objsOnScene.put("lock", SceneBulder.getImage("Images/missing.png", 0, 0));
		tap(view("doorGarden"));
		assertTrue(ModelApp.objsOnScene.containsKey("garden"));
	}

	@Test
	public void getImageScalesAndOffsetsDesignCoordinates() {
		// No activity is built here, so the application is set by hand before getImage uses it.
		ModelApp.app = RuntimeEnvironment.getApplication();
		ModelApp.zoomQ = 1.5F;
		ModelApp.paddLeftScreen = 40;
		ModelApp.paddTopScreen = 10;
		ImageView key = SceneBulder.getImage("Images/key.png", 100, 20);
		// The margins trace as 40 + 100 × 1.5 = 190 and 10 + 20 × 1.5 = 40.
		assertEquals(190, ((RelativeLayout.LayoutParams) key.getLayoutParams()).leftMargin);
		assertEquals(40, ((RelativeLayout.LayoutParams) key.getLayoutParams()).topMargin);
		assertEquals(45, key.getDrawable().getIntrinsicWidth());

		// A missing image still yields a view, only with a null drawable, while a missing XML file
		// yields null from loadDoc.
		assertNull(SceneBulder.getImage("Images/missing.png", 0, 0).getDrawable());
		assertNull(((ModelApp) RuntimeEnvironment.getApplication()).loadDoc("missing.xml"));
	}

	@Test
	public void moveBuildsTheLocationScene() throws InterruptedException {
		Launcher.start();
		view("doorGarden").performClick();
		// Straight after the click the waiter is on top and the old scene is still shown; the
		// garden appears only after the wait.
		assertSame(ModelApp.waiter, ModelApp.lContainerLayout.getChildAt(ModelApp.lContainerLayout.getChildCount() - 1));
		Launcher.waitForLoader();
		assertEquals(new HashSet<>(Arrays.asList("garden", "doorHall", "coin")), ModelApp.objsOnScene.keySet());
		assertTrue(shown(view("coin")));
	}

	@Test
	public void pickUpPutsTheThingIntoTheInventoryForGood() throws InterruptedException {
		Launcher.start();
		ImageView key = view("key");
		tap(key);
		assertTrue(ModelApp.inventory.store.containsKey("key"));
		assertTrue(shown(ModelApp.inventory.storeActive.get("key")));
		// Picking up detaches the scene view, and an active inventory view takes its place.
		assertNull(key.getParent());

		tap(view("doorGarden"));
		tap(view("doorHall"));
		// Going to the garden and back rebuilds the hall, and the key stays hidden, so the pickup
		// outlives the rebuild.
		assertEquals(View.INVISIBLE, view("key").getVisibility());
	}

	@Test
	public void inventoryBoardShowsItemsInAGridAndChoosesTheActiveOne() throws InterruptedException {
		Launcher.start();
		tap(view("key"));
		tap(view("doorGarden"));
		tap(view("coin"));
		ModelApp.inventory.addToStore("lock");
		Inventory inventory = ModelApp.inventory;

		tap(inventory.boardBox);
		assertTrue(shown(inventory.board));
		float zoom = ModelApp.zoomQ;
		// Cells follow the ids in sorted order, two per row; at zoom 1.5 the key at column 1 sits
		// at 30 + 90 = 120 left and 30 top.
		String[] byId = {"coin", "key", "lock"};
		int[][] cells = {{0, 0}, {1, 0}, {0, 1}};
		for (int i = 0; i < byId.length; i++) {
			RelativeLayout.LayoutParams cell = (RelativeLayout.LayoutParams) inventory.store.get(byId[i]).getLayoutParams();
			assertSame(inventory.scrollContentViewsBoard, inventory.store.get(byId[i]).getParent());
			assertEquals((int) (20 * zoom + 60 * cells[i][0] * zoom), cell.leftMargin);
			assertEquals((int) (20 * zoom + 50 * cells[i][1] * zoom), cell.topMargin);
		}

		// The lock has no inventory image, so its active view holds no bitmap to free.
		tap(inventory.store.get("lock"));
		tap(inventory.store.get("key"));
		// Choosing the key replaces the lock, so only one active entry is kept.
		assertEquals(new HashSet<>(Arrays.asList("key")), inventory.storeActive.keySet());
		tap(inventory.boardBox);
		// A second tap on the box closes the board and detaches both the board and its scroll
		// content.
		assertNull(inventory.board.getParent());
		assertNull(inventory.scrollContentBoard.getParent());
	}

	@Test
	public void zoomTogglesTheActiveItemsZoomImage() throws InterruptedException {
		Launcher.start();
		tap(view("key"));
		ImageView zoom = ModelApp.inventory.zoomThing;
		tap(ModelApp.inventory.storeActive.get("key"));
		assertTrue(shown(zoom));
		assertEquals((int) (160 * ModelApp.zoomQ), zoom.getDrawable().getIntrinsicWidth());
		// The zoom image is centred across the container; with a width of 800 and an image of 240
		// the left margin is 400 − 120 = 280.
		assertEquals(ModelApp.lContainerLayout.getWidth() / 2 - zoom.getDrawable().getIntrinsicWidth() / 2, ((RelativeLayout.LayoutParams) zoom.getLayoutParams()).leftMargin);
		tap(ModelApp.inventory.storeActive.get("key"));
		assertEquals(View.INVISIBLE, zoom.getVisibility());
		tap(ModelApp.inventory.storeActive.get("key"));
		// Tapping the zoom image itself hides it, as a second tap on the active item does.
		tap(zoom);
		assertEquals(View.INVISIBLE, zoom.getVisibility());

		// The coin has no zoom image.
		tap(view("doorGarden"));
		tap(view("coin"));
		tap(ModelApp.inventory.storeActive.get("coin"));
		assertNull(zoom.getParent());
	}

	@Test
	public void objectForActionRunsTheActionsOfItsCondition() throws InterruptedException {
		Launcher.start();
		Obj lock = ModelApp.objs.get("hall").contains.get("lock");
		// Without the key, the chest only shows the lock, and the model attribute changes along
		// with the view.
		tap(view("chest"));
		assertTrue(shown(view("lock")));
		assertEquals("true", lock.attrs.get("visible"));
		assertEquals(View.INVISIBLE, view("portal").getVisibility());

		tap(view("key"));
		tap(view("chest"));
		assertEquals(View.INVISIBLE, view("lock").getVisibility());
		assertEquals("false", lock.attrs.get("visible"));
		assertTrue(shown(view("portal")));
		assertEquals("true", ModelApp.objs.get("hall").contains.get("portal").attrs.get("visible"));
		// The key is used up by the action and leaves both the store and the active slot.
		assertTrue(ModelApp.inventory.store.isEmpty());
		assertTrue(ModelApp.inventory.storeActive.isEmpty());

		// The portal's condition names no thing, so it counts as true and moves to the garden.
		tap(view("portal"));
		assertTrue(ModelApp.objsOnScene.containsKey("garden"));
	}

	@Test
	public void localizeSetsTheLocaleAndBuildsTheScene() throws InterruptedException {
		Launcher.start();
		// The default hall is bluish; after the flag the hall comes from the localized images,
		// while the door falls back and keeps a drawable.
		assertTrue(Color.blue(pixel(view("hall"))) > Color.red(pixel(view("hall"))));
		tap(view("flag"));
		assertEquals("ru", ModelApp.local);
		// Images/ru/ has the hall and the key, not the door.
		assertTrue(Color.red(pixel(view("hall"))) > Color.blue(pixel(view("hall"))));
		assertTrue(Color.blue(pixel(view("key"))) > Color.red(pixel(view("key"))));
		assertNotNull(view("doorGarden").getDrawable());
	}
}
