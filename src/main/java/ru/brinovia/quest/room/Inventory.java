/*
 * Builds and runs the on-screen inventory. The constructor reads layout numbers from the shared
 * XML document and creates the board, toggle box and active-item box images. addToStore loads item
 * pictures into store, show lays them out in a scrollable grid over the board, and hide takes that
 * grid down again. Tapping an item makes it the one entry in storeActive, drawn in the active box,
 * and a tap on that image toggles a centred zoom picture. Every view goes into the shared ModelApp
 * container layout, scaled by ModelApp.zoomQ.
 */
package ru.brinovia.quest.room;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

public class Inventory {

    /** Store for all inventory objects */
    public HashMap<String, ImageView> store;

    /** Store for active inventory object (exists or not) */
    public HashMap<String, ImageView> storeActive;

    /** Link to board image */
    ImageView board;

    ImageView boardUp;

    ImageView boardDown;

    /**
     * Scroll viewport that each show call builds anew; it stays null until the first show.
     */
    ScrollView scrollContentBoard;

    RelativeLayout scrollContentViewsBoard;

    /** Link to box image */
    ImageView boardBox;

    /** Top padding of board */
    int boardPaddingTop = 0;

    /** Left padding of board */
    int boardPaddingLeft = 0;

    /** Top padding of board button for showing and hiding inventory board */
    int boxPaddingTop = 0;

    /** Left padding of board button for showing and hiding inventory board */
    int boxPaddingLeft = 0;

    /** Top padding of active inventory object field */
    int activeBoxPaddingTop = 0;

    /** Left padding of active inventory object field */
    int activeBoxPaddingLeft = 0;

    /** Link to active box image */
    ImageView activeBox;

    /** Width of scroll content board for all items board */
    int scrollContentBoardW = 0;

    /** Height of scroll content board for all items board */
    int scrollContentBoardH = 0;

    /** Top padding of scroll content board for all items board */
    int scrollContentBoardPaddingTop = 0;

    /** Left padding of scroll content board for all items board */
    int scrollContentBoardPaddingLeft = 0;

    /** Count of columns in inventory board */
    int colNum = 0;

    /** Row height of inventory board */
    int cellHeigh = 0;

    /** Cell width of inventory board */
    int cellWidth = 0;

    /**
     * True between show and hide; the boardBox tap reads it to pick which one to call, which keeps
     * the two alternating.
     */
    boolean isShow = false;
    /**
     * One view reused for every zoom: its bitmap is swapped and its visibility toggled, rather
     * than a new view being made per tap.
     */
    ImageView zoomThing;
    /**
     * Key whose zoom picture zoomThing currently holds; a tap on the active item only toggles
     * visibility when this matches the active key.
     */
    String zoomThingId;

    /**
     * All values come from /root/params/inventory in ModelApp.doc, so that document must be loaded
     * first. The first value that is not an integer throws, and the catch then leaves that field
     * and every later one at zero, with board, boardBox, activeBox and zoomThing left null.
     */
    public Inventory(){
        this.store = new HashMap<String, ImageView>();
        this.storeActive = new HashMap<String, ImageView>();

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {

            this.boardPaddingTop = new Integer((String) xpath.evaluate("/root/params/inventory/boardPaddingTop/.", ModelApp.doc, XPathConstants.STRING));
            this.boardPaddingLeft = new Integer((String) xpath.evaluate("/root/params/inventory/boardPaddingLeft/.", ModelApp.doc, XPathConstants.STRING));

            this.scrollContentBoardW = new Integer((String) xpath.evaluate("/root/params/inventory/scrollContentBoardW/.", ModelApp.doc, XPathConstants.STRING));
            this.scrollContentBoardH = new Integer((String) xpath.evaluate("/root/params/inventory/scrollContentBoardH/.", ModelApp.doc, XPathConstants.STRING));

            this.scrollContentBoardPaddingTop = new Integer((String) xpath.evaluate("/root/params/inventory/scrollContentBoardPaddingTop/.", ModelApp.doc, XPathConstants.STRING));
            this.scrollContentBoardPaddingLeft = new Integer((String) xpath.evaluate("/root/params/inventory/scrollContentBoardPaddingLeft/.", ModelApp.doc, XPathConstants.STRING));

            this.boxPaddingTop = new Integer((String) xpath.evaluate("/root/params/inventory/boxPaddingTop/.", ModelApp.doc, XPathConstants.STRING));
            this.boxPaddingLeft = new Integer((String) xpath.evaluate("/root/params/inventory/boxPaddingLeft/.", ModelApp.doc, XPathConstants.STRING));

            this.activeBoxPaddingTop = new Integer((String) xpath.evaluate("/root/params/inventory/activeBoxPaddingTop/.", ModelApp.doc, XPathConstants.STRING));
            this.activeBoxPaddingLeft = new Integer((String) xpath.evaluate("/root/params/inventory/activeBoxPaddingLeft/.", ModelApp.doc, XPathConstants.STRING));

            this.colNum = new Integer((String) xpath.evaluate("/root/params/inventory/colNum/.", ModelApp.doc, XPathConstants.STRING));

            this.cellHeigh = new Integer((String) xpath.evaluate("/root/params/inventory/cellHeigh/.", ModelApp.doc, XPathConstants.STRING));
            this.cellWidth = new Integer((String) xpath.evaluate("/root/params/inventory/cellWidth/.", ModelApp.doc, XPathConstants.STRING));

            String path;
            // Each image is looked up first in the folder named by ModelApp.local, falling back to
            // the shared Images folder.
            if( ModelApp.assetExists( ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/inventory.png") ) {
                path = "Images/" + ModelApp.local + "/inventory.png";
            }else{
                path = "Images/inventory.png";
            }

            this.board = SceneBulder.getImage(path, this.boardPaddingLeft, this.boardPaddingTop);
            // The empty listener still makes the board clickable, so taps on it stop there instead
            // of reaching views underneath; activeBox below gets the same treatment.
            this.board.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            if( ModelApp.assetExists( ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/inventoryBox.png") ) {
                path = "Images/" + ModelApp.local + "/inventoryBox.png";
            }else{
                path = "Images/inventoryBox.png";
            }

            this.boardBox = SceneBulder.getImage(path, this.boxPaddingLeft, this.boxPaddingTop);
            this.boardBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through ModelApp.inventory rather than this object, so the toggle acts
                    // on the shared instance.
                    if( isShow ) {
                        ModelApp.inventory.hide();
                    }else{
                        ModelApp.inventory.show();
                    }
                }
            });

            if( ModelApp.assetExists( ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/activeBox.png") ) {
                path = "Images/" + ModelApp.local + "/activeBox.png";
            }else{
                path = "Images/activeBox.png";
            }

            this.activeBox = SceneBulder.getImage(path, this.activeBoxPaddingLeft, this.activeBoxPaddingTop);
            this.activeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            zoomThing = new ImageView(ModelApp.app);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must alternate with hide: the board and every item view are attached here, and adding a view
     * that still has a parent throws, so a second show without a hide fails.
     */
    public void show(){

        this.isShow = true;

        ModelApp.lContainerLayout.addView(this.board);

        List<String> storeByKey = new ArrayList<String>(this.store.keySet());

        // Keys are ordered by String.compareTo, so "key10" is placed before "key2".
        Collections.sort(storeByKey, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });

        int row = 0;
        int col = 0;

        this.scrollContentBoard = new ScrollView( ModelApp.app );
        // The viewport is the XML size times zoomQ, offset by the screen padding; for example a
        // width of 300 at zoomQ 1.5 gives 450 pixels.
        RelativeLayout.LayoutParams scrollContentBoardLayParams = new RelativeLayout.LayoutParams((int)(this.scrollContentBoardW*ModelApp.zoomQ),(int)(this.scrollContentBoardH*ModelApp.zoomQ));
        scrollContentBoardLayParams.leftMargin = (int)(ModelApp.paddLeftScreen + this.scrollContentBoardPaddingLeft*ModelApp.zoomQ);
        scrollContentBoardLayParams.topMargin = (int)(ModelApp.paddTopScreen + this.scrollContentBoardPaddingTop*ModelApp.zoomQ);
        this.scrollContentBoard.setLayoutParams(scrollContentBoardLayParams);

        this.scrollContentViewsBoard = new RelativeLayout( ModelApp.app );
        RelativeLayout.LayoutParams scrollContentViewsLayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        this.scrollContentViewsBoard.setLayoutParams(scrollContentViewsLayParams);

        for (final String key : storeByKey) {

            ImageView obj = this.store.get(key);

            // The wrap test runs before placing an item: with colNum 3 the fourth item finds col 3
            // and moves to row 1, col 0. With colNum 0 every item starts a new row at col 0,
            // beginning at row 1.
            if( col >= this.colNum) {
                col = 0;
                row += 1;
            }

            RelativeLayout.LayoutParams boardLayParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // Margins are relative to the inner layout and include the board padding;
            // boardPaddingLeft 10, cellWidth 100, col 2 and zoomQ 1.5 give 15 + 300 = 315,
            // truncated once after the sum.
            boardLayParams.leftMargin = (int)(this.boardPaddingLeft*ModelApp.zoomQ + (this.cellWidth*col)*ModelApp.zoomQ);
            boardLayParams.topMargin = (int)(this.boardPaddingTop*ModelApp.zoomQ + (this.cellHeigh*row)*ModelApp.zoomQ);
            obj.setLayoutParams(boardLayParams);

            obj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovers the key by scanning store for the entry whose view is the tapped
                    // one, then makes that key the active item.
                    for (Map.Entry<String, ImageView> obj : store.entrySet()) {
                        if (obj.getValue().equals(v)) {
                            showActiveThing(obj.getKey());
                        }
                    }
                }
            });

            this.scrollContentViewsBoard.addView(obj);

            col += 1;
        }

        //добавляем view в scroll выше
        this.scrollContentBoard.addView( this.scrollContentViewsBoard );

        //добавить на экран
        ModelApp.lContainerLayout.addView( this.scrollContentBoard );
    }

    /**
     * Stores the picture for key, scaled by zoomQ, in the shared ModelApp.inventory.store; a
     * repeated key replaces the earlier view. If the asset can't be opened or decoded, the
     * exception is printed and an empty ImageView is still stored, leaving a blank cell in the
     * grid.
     */
    public void addToStore( String key ) {

            String path = "Images/inv_" + key + ".png";

            if( ModelApp.assetExists( ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/inv_" + key + ".png") ) {
                path = "Images/" + ModelApp.local + "/inv_" + key + ".png";
            }

            ImageView imageView = new ImageView(ModelApp.app);
            // MATRIX draws the bitmap from the top-left without fitting it, so the bitmap's own
            // pre-scaled size is what shows on screen.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);

            try {

                InputStream is = ModelApp.app.getResources().getAssets().open(path);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                int heightImage = bmp.getHeight();
                int widthImage = bmp.getWidth();

                // For example, an 80x60 picture at zoomQ 1.5 becomes 120x90, with the casts
                // truncating any fraction.
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int)(widthImage*ModelApp.zoomQ),(int)(heightImage*ModelApp.zoomQ), false));

            } catch (Exception e) {

                e.printStackTrace();
            }

            ModelApp.inventory.store.put(key, imageView);
    }

    /**
     * Needs a prior show, because both scroll views are null until then. Emptying the inner layout
     * detaches the item views, so the next show can attach them again.
     */
    public void hide(){
        this.isShow = false;

        this.scrollContentViewsBoard.removeAllViews();
        this.scrollContentBoard.removeAllViews();
        ModelApp.lContainerLayout.removeView(this.board);

        //Удаляем с экрана
        ModelApp.lContainerLayout.removeView(this.scrollContentBoard);

        for (ImageView obj : this.store.values()) {
            ModelApp.lContainerLayout.removeView(obj);
        }


    }

    /**
     * Removing before adding makes the call repeatable without the has-a-parent error, and it
     * moves both boxes to the end of the child list so they draw above earlier views. Passing null
     * redraws the current active item on top without changing the selection.
     */
    public void showBox() {
        ModelApp.lContainerLayout.removeView(this.boardBox);
        ModelApp.lContainerLayout.addView(this.boardBox);

        ModelApp.lContainerLayout.removeView(this.activeBox);
        ModelApp.lContainerLayout.addView(this.activeBox);

        this.showActiveThing(null);
    }

    /**
     * Given a key, this drops the previous active view, recycles its bitmap and records the new
     * key with a null view; given null, it keeps the current key. Then, if a key is recorded, a
     * fresh image is drawn in the active box and stored back. This class clears storeActive before
     * each put, so from here it holds at most one entry.
     */
    public void showActiveThing(String key) {

        if( key != null ) {
            if( this.storeActive.size() > 0) {
                Map.Entry<String, ImageView> storeActiveThing = this.storeActive.entrySet().iterator().next();

                if( storeActiveThing.getValue() != null ) {
                    ModelApp.lContainerLayout.removeView(storeActiveThing.getValue());
                    if( storeActiveThing.getValue().getDrawable() != null ) {
                        ((BitmapDrawable)storeActiveThing.getValue().getDrawable()).getBitmap().recycle();
                    }
                }
            }
            this.storeActive.clear();
            // The null view marks a key whose image is not built yet; the block below builds it.
            this.storeActive.put(key, null);
        }

        if( this.storeActive.size() > 0) {
            final Map.Entry<String, ImageView> storeActiveThing = this.storeActive.entrySet().iterator().next();
            // Only non-null on a redraw (null key), where the old view must go before its
            // replacement is added.
            if (storeActiveThing.getValue() != null) {
                ModelApp.lContainerLayout.removeView(storeActiveThing.getValue());
            }

            final String activeThingId = storeActiveThing.getKey();

            String path;
            if (ModelApp.assetExists(ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/inv_" + activeThingId + ".png")) {
                path = "Images/" + ModelApp.local + "/inv_" + activeThingId + ".png";
            } else {
                path = "Images/inv_" + activeThingId + ".png";
            }
            ImageView activeThing = SceneBulder.getImage(path, this.activeBoxPaddingLeft, this.activeBoxPaddingTop);


            ModelApp.lContainerLayout.addView(activeThing);
            // Re-adding zoomThing after the new active image keeps the zoom above it in drawing
            // order.
            if (this.zoomThing != null) {
                ModelApp.lContainerLayout.removeView(this.zoomThing);
                ModelApp.lContainerLayout.addView(this.zoomThing);
            }

            activeThing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        // If zoomThing already holds this item's zoom, the tap just flips
                        // INVISIBLE and VISIBLE; any other state or id reloads the zoom picture.
                        if (zoomThing.getVisibility() == View.INVISIBLE && zoomThing != null && zoomThingId == activeThingId) {
                            zoomThing.setVisibility(View.VISIBLE);
                        } else if (zoomThing.getVisibility() == View.VISIBLE && zoomThing != null && zoomThingId == activeThingId) {
                            zoomThing.setVisibility(View.INVISIBLE);
                        } else {
                            ModelApp.lContainerLayout.removeView(zoomThing);

                            String path;
                            if (ModelApp.assetExists(ModelApp.app.getResources().getAssets(), "Images/" + ModelApp.local + "/zoom_" + activeThingId + ".png")) {
                                path = "Images/" + ModelApp.local + "/zoom_" + activeThingId + ".png";
                            } else {
                                path = "Images/zoom_" + activeThingId + ".png";
                            }
                            // With no zoom asset for this item, zoomThing is only taken off the
                            // screen, and zoomThingId keeps its earlier value.
                            if (ModelApp.assetExists(ModelApp.app.getResources().getAssets(), path)) {
                                zoomThingId = activeThingId;

                                // Only one zoom bitmap is held at a time, so the previous one is
                                // recycled before the new one replaces it.
                                if (zoomThing.getDrawable() != null && ((BitmapDrawable)zoomThing.getDrawable()).getBitmap() != null) {
                                    ((BitmapDrawable)zoomThing.getDrawable()).getBitmap().recycle();
                                }
                                zoomThing.setScaleType(ImageView.ScaleType.MATRIX);
                                try {

                                    InputStream is = ModelApp.app.getResources().getAssets().open(path);
                                    Bitmap bmp = BitmapFactory.decodeStream(is);
                                    is.close();
                                    int heightImage = bmp.getHeight();
                                    int widthImage = bmp.getWidth();

                                    zoomThing.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int) (widthImage * ModelApp.zoomQ), (int) (heightImage * ModelApp.zoomQ), false));

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                RelativeLayout.LayoutParams zoomLayParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT
                                );

                                // Centres the scaled picture in the container; a container width
                                // of 1280 and a picture width of 400 give 640 - 200 = 440.
                                zoomLayParams.leftMargin = ModelApp.lContainerLayout.getWidth() / 2 - zoomThing.getDrawable().getIntrinsicWidth() / 2;
                                zoomLayParams.topMargin = ModelApp.lContainerLayout.getHeight() / 2 - zoomThing.getDrawable().getIntrinsicHeight() / 2;
                                zoomThing.setLayoutParams(zoomLayParams);
                                ModelApp.lContainerLayout.addView(zoomThing);
                                zoomThing.setVisibility(View.VISIBLE);

                                zoomThing.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap on the enlarged picture hides it while zoomThingId
                                        // stays set, so the next tap on the active item shows it
                                        // again without reloading.
                                        zoomThing.setVisibility(View.INVISIBLE);
                                    }
                                });

                            } else {
                                ModelApp.lContainerLayout.removeView(zoomThing);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // The new view is stored under the same key, so the next call can remove it and, when
            // switching items, recycle its bitmap.
            this.storeActive.clear();
            this.storeActive.put(activeThingId, activeThing);
        }

    }
}
