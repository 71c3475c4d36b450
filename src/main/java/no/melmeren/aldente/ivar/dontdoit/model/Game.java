/*
 * Runs a touch game drawn with OpenGL ES in which objects fall from the top and the player flings
 * them away before they land in the bowl. The constructor scans an asset folder for item and cover
 * textures, initializeGL uploads them, and each drawFrame call advances game time, spawns and
 * speeds up items, decides how every item left the screen, updates the score and then draws the
 * layers. Touch handlers grab items by pointer id, move them and relaunch them with the release
 * speed. State goes from INITIALIZING to INITIALIZED (initialize), PLAYING (resume), PAUSED
 * (pause) or ENDED (end), and back to INITIALIZED (reset). Item, cover and score changes are
 * guarded by synchronizing on the Game instance, and most callbacks are posted through a Handler.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;
import no.melmeren.aldente.ivar.dontdoit.view.PlaySurfaceView;

public class Game {
	
	
	
	/**
	 * Game-time milliseconds between spawns and between speed-ups at the start; each speed-up
	 * multiplies spawn spacing by 0.995 and acceleration by 1.009, so after 100 speed-ups (about
	 * 100 s) spawns come roughly every 606 ms and fall about 2.45 times faster.
	 */
	private static final float INITIAL_TIME_BETWEEN_ITEMS = 1000;
	private static final float INITIAL_TIME_BETWEEN_SPEEDUPS = 1000;
	private static final float ITEM_TIME_UPDATE_FACTOR = 0.995f;
	private static final float ITEM_ACCELERATION_UPDATE_FACTOR = 1.009f;
	private static final float INITIAL_ITEM_ACCELERATION = 0.0000005f;
    /**
     * These three arrays are indexed by the group digit in an item's asset name; only group 0
     * counts as allowed, and addItem walks the distribution cumulatively.
     */
    private static final float[] ITEM_GROUP_DISTRIBUTION = new float[] { 0.3f, 0.3f, 0.2f, 0.2f };
    private static final int[] ITEM_GROUP_REWARD = new int[] { 5, 10, 10, 10 };
    private static final boolean[] ITEM_GROUP_ALLOWED = new boolean[] { true, false, false, false };
    /**
     * Extra points for each item beyond the first in a batch of deferred items that left within
     * MULTISCORE_TIME ms of the batch's first item.
     */
    private static final int MULTI_ITEM_BONUS = 5;
    private static final long MULTISCORE_TIME = 300;    
    /**
     * Durations in real-time milliseconds for the pause splash fading in and out and for the grace
     * period after unpausing, during which game time stays frozen.
     */
    private static final long PAUSE_FADE_IN_TIME = 200;
    private static final long PAUSE_FADE_OUT_TIME = 200;
    /**
     * End animation timings, measured in real milliseconds from gameEndTime: the splash starts
     * after 200 ms and grows in over 400 ms, and the banner lives for 2000 ms.
     */
    private static final long END_SPLASH_START = 200;
    private static final long END_SPLASH_TIME = 400;
    private static final long END_DONTDOIT_FADE_IN_TIME = 200;
    private static final long END_DONTDOIT_FADE_OUT_TIME = 100;
    private static final long END_DONTDOIT_TIME = 2000;
    private static final long END_ITEM_FADE_OUT_TIME = 200;
	private static final long FLOWER_SHOWER_FADEOUT_TIME = 300;
	private static final long FLOWER_SHOWER_ITEM_TIME = 300;
	private static final long UNPAUSE_GRACE_TIME = 400;
	
    
    private RectF viewRect;
    
    public static enum State { INITIALIZING, INITIALIZED, PLAYING, PAUSED, ENDED }
    private State state = State.INITIALIZING;
    
    
    /**
     * Positions in textureIdArray and textureInfos; they must match the order of the paths passed
     * to GLUtil.loadTextures in initializeGL.
     */
    public static final int TEXTURE_BACKGROUND_INDEX = 0;
    public static final int TEXTURE_TOILET_FOREGROUND_INDEX = 1;
    public static final int TEXTURE_PAUSE_SPLASH_INDEX = 2;
    public static final int TEXTURE_GAMEOVER_DONTDOIT_INDEX = 3;
    public static final int TEXTURE_GAMEOVER_SPLASH_INDEX = 4;
    
    /**
     * Height of the bowl rim: items falling below it while 0.25 < |x| < 0.55 are bounced back up
     * in cleanItemsAndCovers.
     */
    public static final float BOUNCE_Y_POSITION = -0.4f;
    
    //game models
    private List<ItemType>[] itemTypes = new List[] { new ArrayList<ItemType>(), new ArrayList<ItemType>(), new ArrayList<ItemType>(), new ArrayList<ItemType>()};
    /**
     * Items currently in play; the render thread and the touch handlers both change this list, so
     * it is read and written under the Game lock.
     */
    private List<Item> items = new ArrayList<Item>();
    private List<CoverType> coverTypes = new ArrayList<CoverType>();
	/**
	 * Decorative items of the flower shower; they are updated and drawn only in drawFrame and
	 * never scored.
	 */
	private List<Item> flowerItems = new ArrayList<Item>();
    /**
     * Groups cover types by the type-name part of their asset name, so addCover can pick a cover
     * whose type matches the item that left.
     */
    private Map<String, List<CoverType>> typeNameToCoverMap = new HashMap<String, List<CoverType>>();
    private List<Cover> covers = new ArrayList<Cover>();
    private Random random = new Random();
    
    //textures
    private int[] textureIdArray = new int[] { 0, 0, 0, 0, 0 };
    /**
     * Texture coordinates returned by GLUtil.loadTextures, parallel to textureIdArray.
     */
    private GLUtil.TextureInfo[] textureInfos;

    private GameCallback callback;
    
    /**
     * Created when the Game is constructed, so posted callbacks run on that thread's looper rather
     * than the GL thread.
     */
    private Handler handler = new Handler();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator(2.0f);
    private Interpolator acceleratorInterpolator = new AccelerateInterpolator(2.0f);
    /**
     * Single quad reused for every full-screen layer; the draw calls place and scale it.
     */
    private FloatBuffer fullScreenVertexBuffer;
    
    //timers
    private long currentTimeOffset = 0;
    /**
     * Game time from the previous update; updateGameTime skips moving items when it equals
     * currentGameTime.
     */
    private long lastGameTime = 0;
    /**
     * Real time minus currentTimeOffset; it only advances while PLAYING, or while ENDED with items
     * or covers still animating.
     */
    private long currentGameTime = 0;
    /**
     * Both timers advance by whole steps instead of jumping to the current time, so missed spawns
     * and speed-ups are caught up one per frame.
     */
    private long lastItemTime = 0;
    private long lastAccelerationTime = 0;
    private long gameEndTime = 0;
    private long gamePauseTime = 0;
    private long gameUnpauseTime = 0;
	/**
	 * Real time when the shower started, moved forward by every paused span so flower time
	 * continues where it stopped.
	 */
	private long flowerShowerOffset = 0;
	private long flowerShowerPauseTime = 0;

    //game state
    private int score = 0;
    /**
     * Illegal items thrown out while multi-dragged, waiting to be scored as a batch; they are
     * appended in exit order, so the first one holds the oldest exitTime.
     */
    private List<Item> scoringItems = new ArrayList<Item>();
    
    private float itemAcceleration = INITIAL_ITEM_ACCELERATION;
    private float timeBetweeenItems = INITIAL_TIME_BETWEEN_ITEMS;
    private float timeBetweenSpeedups = INITIAL_TIME_BETWEEN_SPEEDUPS;

    //stats
    private int allowedIn = 0;
    /**
     * Incremented in addCover whether or not a matching cover exists.
     */
    private int allowedOut = 0;
    private int unallowedOut = 0;
    
    /**
     * Item held by each active pointer; an item is in this map exactly while its dragged flag is
     * set by the touch handlers.
     */
    private Map<Integer, Item> pointerIdToItemMap = new HashMap<Integer, Item>();
    private String assetPath;
	private PlaySurfaceView playView;

	private ItemType flowerItemType;
    
    /**
     * @param assetPath Path of the asset folder where the textures are located
     */
    public Game(GameCallback callback, AssetManager assetManager, String assetPath, float itemScale, PlaySurfaceView playView) {
        this.callback = callback;
        this.assetPath = assetPath;
		this.playView = playView;
        // Item assets are parsed by position: the character at index 10 after "ido_item_g" is the
        // group digit and the type name runs from index 12, so "ido_item_g1_abc.png" gives group 1
        // and type "abc". A group digit outside 0–3, or a name without the expected separators,
        // throws and is wrapped in GameException.
        try {
            //use the asset manager to parse a list of textures in the asset folder, 
            //then construct ItemType and CoverType objects wrapping each texture
            String[] list = assetManager.list(assetPath);
            for (String name : list) {
                if (name.startsWith("ido_item_g")) {
                    int itemGroup = Integer.parseInt(name.substring(10, 11));
                    //allowed, reward, texturePath, type, scale
                    ItemType itemType = new ItemType(ITEM_GROUP_ALLOWED[itemGroup], ITEM_GROUP_REWARD[itemGroup], 
                            assetPath + "/" + name, getNamePartAt(name, 12), itemScale);
                    // Only allowed item types get a legalType, chosen by type name; any other name
                    // leaves it unset.
                    if(itemType.allowed){
                    	if("bais".equals(itemType.typeName)){
                    		itemType.legalType = LegalItemType.POOP;
                    	} else if("tiss".equals(itemType.typeName)){
                    		itemType.legalType = LegalItemType.PEE;
                    	} else if("dopapir".equals(itemType.typeName)){
                    		itemType.legalType = LegalItemType.TOILET_PAPER;
                    	}
                    }
                    itemTypes[itemGroup].add(itemType);
                } else if (name.startsWith("ido_cover_")) {
                    // Cover assets take their type from index 10, right after "ido_cover_".
                    String type = getNamePartAt(name, 10);
                    CoverType coverType = new CoverType(assetPath + "/" + name, type);
                    coverTypes.add(coverType);
                    if(!typeNameToCoverMap.containsKey(type)){
                        typeNameToCoverMap.put(type, new ArrayList<CoverType>());
                    }
                    typeNameToCoverMap.get(type).add(coverType);
                }
            }
			// Flowers are allowed and reward 0, and they never enter the items list.
			flowerItemType = new ItemType(true, 0, assetPath + "/ido_blomst.png", "blomst", itemScale);
        } catch (Exception e) {
            throw new GameException("Failed to find textures", e);
        }
    }
    
    /**
     * Records when the app paused during a shower so onResume can shift flowerShowerOffset by the
     * paused span.
     */
    public void onPause(){
    	if(this.flowerShower){
    		this.flowerShowerPauseTime = SystemClock.elapsedRealtime();
    	}
    }
    
    public void onResume(){
    	if(this.flowerShower && this.flowerShowerPauseTime > 0){
    		this.flowerShowerOffset += SystemClock.elapsedRealtime()-this.flowerShowerPauseTime;
    	}
    }

	private boolean flowerShower = false;
	private long flowerShowerLastItemTime = 0;
	private long flowerShowerStopTime = 0;
    
	/**
	 * Starting the offset at now makes flower time begin at 0; with flowerShowerLastItemTime at
	 * 2000, the first flower appears once flower time passes 2300 ms.
	 */
	public void startFlowerShower() {
		if (!this.flowerShower) {
			this.flowerShower = true;
			this.flowerShowerOffset = SystemClock.elapsedRealtime();
			this.flowerShowerLastItemTime = 2000;
		}
	}
    
	
	/**
	 * The stop time drives a 300 ms fade of the remaining flowers in drawFrame.
	 */
	public void stopFlowerShower(){
		if (this.flowerShower) {
			this.flowerShower = false;
			this.flowerShowerStopTime = SystemClock.elapsedRealtime();
		}
	}
    
    /**
     * Returns the text from start up to the next '_' or, if there is none, the next '.';
     * "ido_cover_xyz.png" with start 10 gives "xyz". A name with neither character makes substring
     * throw.
     */
    private String getNamePartAt(String name, int start) {
        int index = name.indexOf('_', start);
        if(index < 0){
            index = name.indexOf('.', start);
        }
        return name.substring(start, index);
    }
    
    /**
     * Must run on the GL thread after construction and before the first drawFrame; textureIdArray
     * receives the ids in the same order as the path array.
     */
    public void initializeGL(Context context, GL10 gl) {
        try {
            //load the textures
            textureInfos = GLUtil.loadTextures(context, gl, textureIdArray, new String[] {
                    assetPath + "/ido_bakgrunn_dass.jpg", 
                    assetPath + "/ido_doskaal.png",
                    assetPath + "/ido_dopause_bakgrunn.png",
                    assetPath + "/ido_dontdoit.png",
                    assetPath + "/ido_gameover_splash.png"
                    });

            fullScreenVertexBuffer = GLUtil.buildRectVertexBuffer(0.75f, 1f);
            
            //initialize the textures of all the item and cover types
            for (int i = 0; i < itemTypes.length; i++) {
                for (ItemType itemType : itemTypes[i]) {
                    itemType.initializeGL(context, gl);
                }
            }
            for (CoverType coverType : coverTypes) {
                coverType.initializeGL(context, gl);
            }
			flowerItemType.initializeGL(context, gl);
        } catch (IOException e) {
            throw new GameException("Failed to load textures", e);
        }
    }

    /**
     * Releases the screen textures and every type's textures; GL texture ids belong to the
     * context, so this must run on the GL thread.
     */
    public void finalizeGL(GL10 gl) {
        gl.glDeleteTextures(textureIdArray.length, textureIdArray, 0);
        
        //release the textures of all the item and cover types
        for (int i = 0; i < itemTypes.length; i++) {
            for (ItemType itemType : itemTypes[i]) {
                itemType.finalizeGL(gl);
            }
        }
        for (CoverType coverType : coverTypes) {
            coverType.finalizeGL(gl);
        }
        flowerItemType.finalizeGL(gl);
    }
    
    /**
     * Layers are drawn back to front: background, end splash, items, bowl foreground, covers,
     * pause splash, end banner, flowers.
     */
    public void drawFrame(GL10 gl) {
        
    	GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_BACKGROUND_INDEX], 0, 0, 0, 1, fullScreenVertexBuffer, textureInfos[TEXTURE_BACKGROUND_INDEX].textureCoords);
    	
		long currentRealTime = SystemClock.elapsedRealtime();
		// Caps the frame rate near 60 fps: if the previous frame began 10 ms ago, msSinceLast is
		// 11 and the thread sleeps 5 ms.
		long msSinceLast = currentRealTime-this.lastRenderTime+1;
		if(msSinceLast < 16){
			long msTillNext = 16-msSinceLast;
			try {
				Thread.sleep(msTillNext);
			} catch (InterruptedException e) {}
		}
    	
        // The lock is taken only after the sleep, so touch handlers are not blocked while the
        // frame waits.
        synchronized(this){
        	currentRealTime = SystemClock.elapsedRealtime();
			this.lastRenderTime = currentRealTime;
			
            // Positions are advanced before cleanItemsAndCovers checks them against the view
            // bounds.
            updateGameTime();
            
            cleanItemsAndCovers(currentRealTime);
            
            // At 200 ms into the splash the fraction is 0.5, the 2.0 decelerate curve gives
            // 1-(0.5)^4 = 0.9375, and scale is (1.2+0.9375)/2 ≈ 1.07; the scale settles at 1.1.
            if (state == State.ENDED && currentRealTime-gameEndTime > END_SPLASH_START) {
            	long endAnimDiff = currentRealTime-gameEndTime-END_SPLASH_START;
            	float splashAlpha = 1;
            	float splashScale = 1.1f;
            	if(endAnimDiff < END_SPLASH_TIME){
            		splashAlpha = decelerateInterpolator.getInterpolation((float)endAnimDiff/END_SPLASH_TIME);
            		splashScale = (1.2f+splashAlpha)/2;
            	} else if(!flowerShower && items.size()+covers.size() == 0){
					playView.setRenderMode(PlaySurfaceView.RENDERMODE_WHEN_DIRTY);
            		Log.d("Game", "rendermode dirty after ended animation");
				}
                // Every colour channel is multiplied by the same factor so the texture fades as a
                // whole.
                gl.glColor4f(splashAlpha, splashAlpha, splashAlpha, splashAlpha);
            	GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_GAMEOVER_SPLASH_INDEX], 0.1f, 0.05f-(1-splashAlpha)/2, 0, splashScale, fullScreenVertexBuffer, textureInfos[TEXTURE_GAMEOVER_SPLASH_INDEX].textureCoords);
                gl.glColor4f(1, 1, 1, 1);
            }
            
            // After the game ends, ordinary items fade out over 200 ms; the item that caused the
            // end is drawn at full colour.
            float itemAlpha = 1;
            if(state == State.ENDED){
            	long endAnimDiff = currentRealTime-gameEndTime;
                if(endAnimDiff < END_ITEM_FADE_OUT_TIME){
                	itemAlpha = 1f-(float)endAnimDiff/END_ITEM_FADE_OUT_TIME;
                } else {
                	itemAlpha = 0;
                }
            	gl.glColor4f(itemAlpha, itemAlpha, itemAlpha, itemAlpha);
            } 
            
            for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
                Item item = iterator.next();
                if(state == State.ENDED && item.endItem){
                	gl.glColor4f(1, 1, 1, 1);
                	item.draw(gl);
                	gl.glColor4f(itemAlpha, itemAlpha, itemAlpha, itemAlpha);
                } else {
                	item.draw(gl);
                }
            }
            
            gl.glColor4f(1, 1, 1, 1);

            GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_TOILET_FOREGROUND_INDEX], 0, 0, 0, 1, fullScreenVertexBuffer, textureInfos[TEXTURE_TOILET_FOREGROUND_INDEX].textureCoords);
            
            for (Iterator<Cover> iterator = covers.iterator(); iterator.hasNext();) {
                iterator.next().draw(gl);
            }
            
            
            // After unpausing, the splash fades out over 200 ms: inTime runs from 1 to 0, so alpha
            // drops to 0 while scale = 2 - alpha grows from 1 to 2.
            if(state == State.PLAYING && currentRealTime-gameUnpauseTime < UNPAUSE_GRACE_TIME){
            	if(currentRealTime-gameUnpauseTime < PAUSE_FADE_IN_TIME){
            		float inTime = 1-(float)(currentRealTime-gameUnpauseTime)/PAUSE_FADE_IN_TIME;
            		float alpha = decelerateInterpolator.getInterpolation(inTime);
                    float scale = 1+1-alpha;
                	gl.glColor4f(alpha, alpha, alpha, alpha);
                	GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_PAUSE_SPLASH_INDEX], 0, 0, 0, scale, fullScreenVertexBuffer, textureInfos[TEXTURE_PAUSE_SPLASH_INDEX].textureCoords);
                    gl.glColor4f(1, 1, 1, 1);
            	}
            } else if(state == State.PAUSED){
                float alpha = 1;
                float scale = 1;
                if(currentRealTime-gamePauseTime < PAUSE_FADE_IN_TIME){
                	float inTime = (float)(currentRealTime-gamePauseTime)/PAUSE_FADE_IN_TIME;
                	alpha = decelerateInterpolator.getInterpolation(inTime);
                	scale = 1+1-alpha;
                } else {
					playView.setRenderMode(PlaySurfaceView.RENDERMODE_WHEN_DIRTY);
                	Log.d("Game", "rendermode dirty after pause animation");
                }
            	gl.glColor4f(alpha, alpha, alpha, alpha);
            	GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_PAUSE_SPLASH_INDEX], 0, 0, 0, scale, fullScreenVertexBuffer, textureInfos[TEXTURE_PAUSE_SPLASH_INDEX].textureCoords);
                gl.glColor4f(1, 1, 1, 1);
            }
            
            // The banner reaches full alpha within 50 ms (a quarter of the fade-in time), shrinks
            // from 2 to 0.5 over 200 ms and fades out in its last 100 ms; at 1950 ms alpha is
            // (2000-1950)/100 = 0.5.
            if (state == State.ENDED){
                float alpha = 1;
                float scale = 0.5f;
                long end_diff = currentRealTime-gameEndTime;
                if(end_diff < END_DONTDOIT_FADE_IN_TIME/4){
                	alpha = 4*(float)(currentRealTime-gameEndTime)/END_DONTDOIT_FADE_IN_TIME;
                } 
                if(end_diff < END_DONTDOIT_FADE_IN_TIME){
                	scale = 2f-1.5f*((float)(currentRealTime-gameEndTime)/END_DONTDOIT_FADE_IN_TIME);
                }
                
                if(end_diff > END_DONTDOIT_TIME-END_DONTDOIT_FADE_OUT_TIME){
                	alpha = (float)(END_DONTDOIT_TIME-end_diff)/END_DONTDOIT_FADE_OUT_TIME;
                }
                
                if(end_diff < END_DONTDOIT_TIME){
                	gl.glColor4f(alpha, alpha, alpha, alpha);
                	GLUtil.drawTexturedRect(gl, textureIdArray[TEXTURE_GAMEOVER_DONTDOIT_INDEX], 0, 0.4f, 0, scale, fullScreenVertexBuffer, textureInfos[TEXTURE_GAMEOVER_DONTDOIT_INDEX].textureCoords);
                	gl.glColor4f(1, 1, 1, 1);
                }
            }
			
			// Flowers keep falling for 300 ms after stopFlowerShower, fading out linearly.
			if (this.flowerShower
					|| currentRealTime - this.flowerShowerStopTime < FLOWER_SHOWER_FADEOUT_TIME) {
				long flowerTime = currentRealTime - this.flowerShowerOffset;
				float alpha = 1;
				if (!this.flowerShower) {
					alpha = 1f
							- (float) (currentRealTime - this.flowerShowerStopTime)
							/ FLOWER_SHOWER_FADEOUT_TIME;
				}
				// At most one flower is added per frame, and the spawn clock advances by a fixed
				// 300 ms, so after a stall flowers are caught up one per frame.
				if (flowerTime - this.flowerShowerLastItemTime > FLOWER_SHOWER_ITEM_TIME) {
					this.addFlowerItem(flowerTime);
					this.flowerShowerLastItemTime += FLOWER_SHOWER_ITEM_TIME;
				}
				gl.glColor4f(alpha, alpha, alpha, alpha);
				for (Iterator<Item> iterator = this.flowerItems.iterator(); iterator.hasNext();) {
					Item flowerItem = iterator.next();
					flowerItem.updateGameTime(flowerTime);
					// Flowers are dropped once they are below y = -1.2.
					if (flowerItem.cy < -1.2f) {
						iterator.remove();
					} else {
						flowerItem.draw(gl);
					}
				}
				gl.glColor4f(1, 1, 1, 1);
			}
        }
    }

	private void addFlowerItem(long time) {
		Item item = new Item();
        // Starts above the top edge at an x in [-0.7, 0.8), drifting slowly left and falling with
        // a small acceleration.
        item.ix = 1.5f * random.nextFloat() - 0.7f;
		item.iy = 1.2f;
		item.sx = -0.00004f;
		item.sy = -0.0005f;
		item.acceleration = 0.0000001f;
		item.ir = 0;
		item.sr = 0;
		item.size =  0.2f;
		item.startTime = time;
		item.itemType = flowerItemType;
		
		this.flowerItems.add(item);
	}

    /**
     * Sorts each non-dragged item into one of three cases: it left through a side, it fell below
     * the bottom, or it is still in view and may hit the rim. Scoring and callbacks happen only
     * while PLAYING.
     */
    private void cleanItemsAndCovers(long currentRealTime) {
        synchronized (this) {
        	boolean endGame = false;
        	for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
                Item item = iterator.next();
                if(!item.dragged){
                	boolean allowedOutGain = false;
                    // The size margin keeps an item alive until it is fully out of view, and it
                    // counts only if it is still moving outward.
                    if ((item.cx < viewRect.left - item.size && item.sx < 0) || (item.cx > viewRect.right + item.size && item.sx > 0)){
                        iterator.remove();
                        if (state == State.PLAYING){
                        	if(item.itemType.allowed){ 
                        		allowedOutGain = true;
    							if(callback != null){
    							    callback.legalItemOut(item.itemType.legalType);
    							}
                        	} else {
    							// Illegal items thrown during a multi-touch are deferred to
    							// scoringItems so they can earn the batch bonus in
    							// handleScoringItems.
    							if(item.hasBeenMultiDragged){
    								item.exitTime = currentRealTime;
    								scoringItems.add(item);
    							} else {
    								if(callback != null){
    									callback.illegalItemOut(1);
    								}
    								incScore(item);
    							}
    						}
                        }
                    } else if(item.cy < viewRect.bottom - item.size){
                    	boolean remove = true;
                    	if (state == State.PLAYING){
                    		if (Math.abs(item.cx) > 0.35) {
								if(item.itemType.allowed){
									allowedOutGain = true;
									if(callback != null){
									    callback.legalItemOut(item.itemType.legalType);
									}
								} else {
									if(item.hasBeenMultiDragged){
										item.exitTime = currentRealTime;
										scoringItems.add(item);
									} else {
										if(callback != null){
											callback.illegalItemOut(1);
										}
										incScore(item);
									}
								}
							} else if(!item.itemType.allowed){
								// An illegal item in the bowl ends the game: it is relaunched
								// upward from (0, -0.9) with a slight sideways drift, marked as
								// endItem and kept in the list so it animates during the end
								// sequence.
								endGame = true;
                                item.iy = -0.9f;
                                item.cy = -0.9f;
                                item.ix = 0f;
                                item.cx = 0f;
                                item.sy = 0.0013f;
                                item.sx = item.sx > 0 ? 0.0003f : -0.0003f;
                                item.acceleration = INITIAL_ITEM_ACCELERATION;
                                item.startTime = currentGameTime;
                                item.endItem = true;
								remove = false;
							} else { 
								if(item.hasBeenMultiDragged){
									item.exitTime = currentRealTime;
									scoringItems.add(item);
								} else {
									if(callback != null){
									    callback.legalItemIn();
									}
									incScore(item);
								}
							}
                    	}
                    	if (remove){
                            iterator.remove();
						}
                    } else {
                        float abscx = Math.abs(item.cx);
                        // Rim bounce: the item restarts from its current spot, and its upward
                        // speed is a fifth of its negated vertical speed, but never less than
                        // 0.0004.
                        if(!item.endItem && item.cy < BOUNCE_Y_POSITION && abscx > 0.25f && abscx < 0.55f){
                            item.ix = item.cx; 
                            item.iy = BOUNCE_Y_POSITION;
                            item.cy = BOUNCE_Y_POSITION;
                            item.ir = item.cr;
                            item.sy = Math.max(0.0004f, -item.getCurrentSpeedY(currentGameTime)/5);
                            item.startTime = currentGameTime;
                            // On the inner rim, sx is set so the item reaches x = 0 after
                            // getTimeUntilOut(-1.0f); on the outer rim it is pushed outward, so at
                            // |x| = 0.45, sx changes by 0.2*0.005 = 0.001.
                            if(abscx < 0.37f){ 
                                item.sx = -item.ix / item.getTimeUntilOut(-1.0f);
                            } else {
                                item.sx += Math.signum(item.cx) * (abscx-0.25f) * 0.005f;
                            }
                        }
                    }
                    // A legal item that left the screen spawns a cover and counts toward
                    // allowedOut.
                    if(allowedOutGain){
                    	this.addCover(item);
                    }
                }
            }
        	
        	// end() runs after the loop, and endGame is passed on so a pending batch is scored at
        	// once instead of waiting for its window.
        	if(endGame){
        		end();
        	}
        	
        	handleScoringItems(currentRealTime, endGame);
        	
            for (Iterator<Cover> iterator = covers.iterator(); iterator.hasNext();) {
                Cover cover = iterator.next();
                // Covers are removed LIFE_TIME ms of game time after they appear.
                if(currentGameTime - cover.startTime > Cover.LIFE_TIME){
                    iterator.remove();
                }
            }
        }
    }

	/**
	 * Waits until the oldest deferred item is MULTISCORE_TIME ms old, or the game is ending, then
	 * scores every item within that window of it together, adding (multi-1)*MULTI_ITEM_BONUS;
	 * three items worth 10 each give 30 + 10 = 40.
	 */
	private void handleScoringItems(long currentRealTime, boolean lastItem) {
		if(scoringItems.size() > 0){
			int oldScore = this.score;
			long time = scoringItems.get(0).exitTime;
			if(lastItem || currentRealTime-time >= MULTISCORE_TIME){
				int multi = 0;
				int multiScore = 0;
				for (Iterator<Item> iterator = scoringItems.iterator(); iterator.hasNext();) {
					Item item = iterator.next();
					if((item.exitTime-time) < MULTISCORE_TIME){
						multi++;
						multiScore += item.itemType.reward;
						logScoredItem(item);
					} else {
						// When not ending, the first item outside the window is scored alone and
						// the loop stops, so the remaining items start the next batch.
						if(!lastItem){
							score += item.itemType.reward;
							logScoredItem(item);
							iterator.remove();
							break;
						}
					}
					iterator.remove();
				}
				if(multi > 1) {
					multiScore += (multi-1)*MULTI_ITEM_BONUS;
				}
				this.score += multiScore;
				final int finalMulti = multi;
				// Listeners are notified only if the score rose; the posted runnable reads score
				// when it runs, so it reports the latest value.
				if(this.score > oldScore && callback != null){
					handler.post(new Runnable(){
						public void run(){
							callback.updateScore(score, finalMulti);
							callback.illegalItemOut(finalMulti);
						}
					});
				}
			}
		}
	}

    /**
     * Adds the reward only while PLAYING and posts a single-item score update.
     */
    private void incScore(final Item item) {
		if(state == State.PLAYING){
		    score += item.itemType.reward;
			logScoredItem(item);
			if(callback != null){
			handler.post(new Runnable(){
				public void run(){
					callback.updateScore(score, 1);
				}
			});
			}
		}
	}
    
	
	private void logScoredItem(Item item) {
		if(item.itemType.allowed){
			allowedIn++;
		} else {
			unallowedOut++;
		}
	}

	private long lastRenderTime = 0;
    
    /**
     * Game time advances only while PLAYING, or while ENDED with items or covers left, and not
     * during the unpause grace period. Each call does at most one speed-up and at most one spawn.
     */
    private void updateGameTime() {
        this.lastGameTime = currentGameTime;
        if(state == State.PLAYING || (state == State.ENDED && items.size() + covers.size() > 0)){
        	long currentRealTime = SystemClock.elapsedRealtime();
        	// resume adds the grace time to the offset, so when the grace ends game time continues
        	// from the paused value: paused at 5000, resumed at real time R, the offset is R-4600,
        	// and at R+400 game time is 5000 again.
        	if(currentRealTime-gameUnpauseTime >= UNPAUSE_GRACE_TIME){
        		currentGameTime = currentRealTime - currentTimeOffset;
        		if (currentGameTime > lastAccelerationTime + timeBetweenSpeedups) {
        			itemAcceleration *= ITEM_ACCELERATION_UPDATE_FACTOR;
        			timeBetweeenItems *= ITEM_TIME_UPDATE_FACTOR;
        			lastAccelerationTime += timeBetweenSpeedups;
        		}
        		if (state == State.PLAYING && currentGameTime > lastItemTime + timeBetweeenItems) {
        			addItem();
        			lastItemTime += timeBetweeenItems;
        		}
        	}
        }
        // The lock is re-entrant, so taking it here is fine when called from drawFrame or the
        // touch handlers, which already hold it.
        synchronized (this) {
            if(currentGameTime != lastGameTime){
                for (Item item : items) {
                    item.updateGameTime(currentGameTime);
                }
                for (Cover cover : covers) {
                    cover.updateGameTime(currentGameTime);
                }
            }
        }
    }
    
    private void addItem() {
        if(state == State.PLAYING){
            Item item = new Item();
            
            // Cumulative pick: r = 0.65 passes group 0 (0.35 left) and group 1 (0.05 left) and
            // stops at group 2; the group < 3 bound keeps rounding leftovers inside the array.
            // Each group needs at least one type, because nextInt(0) throws.
            float groupRandom = random.nextFloat();
            int group = 0;
            while(group < 3 && groupRandom >= ITEM_GROUP_DISTRIBUTION[group]){
                groupRandom -= ITEM_GROUP_DISTRIBUTION[group];
                group++;
            }
            
            item.itemType = itemTypes[group].get(random.nextInt(itemTypes[group].size()));
            
            
            
            
            item.acceleration = this.itemAcceleration;
            // Starts above the top at an x in [-0.7, 0.7), with horizontal speed chosen so the
            // item reaches x = 0 after getTimeUntilOut(); types that rotate get a much larger
            // initial angle and spin.
            item.ix = 1.4f * random.nextFloat() - 0.7f;
            item.iy = 1.2f;
            float spinRandom = random.nextFloat()-0.5f;
            item.ir = spinRandom*(item.itemType.rotate ? 100f : 0.02f);
            item.sy = 0f;
            item.sx = -item.ix / item.getTimeUntilOut();
            item.sr = (random.nextFloat() - 0.5f)*(item.itemType.rotate ? 0.1f : 0.02f);
            
            item.size =  0.2f;
            
            item.startTime = currentGameTime;
            
            synchronized (this) {
				items.add(item);
			}
        }
    }
    
    private void addCover(Item item) {
    	allowedOut++;
        // allowedOut is counted before the check, so it grows even when no cover type matches the
        // item's type name.
        if(state == State.PLAYING && typeNameToCoverMap.containsKey(item.itemType.typeName)){
            List<CoverType> typeGroup = typeNameToCoverMap.get(item.itemType.typeName);
            Cover cover = new Cover();
            cover.ix = random.nextFloat() - 0.5f;
            cover.iy = random.nextFloat() - 0.3f;
            cover.sx = 0;
            cover.sy = -0.0003f;
            cover.maxAlpha = 1;
            cover.maxSize = 1;
            cover.coverType = typeGroup.get(random.nextInt(typeGroup.size()));
            cover.startTime = currentGameTime; 
            // Computes the cover's position now so it is placed correctly before its first draw.
            cover.updateGameTime(currentGameTime);
            
            synchronized (this) {
				covers.add(cover);
			}
            
        }
    }
    
    /**
     * Updates game time first so item positions match the moment of the touch, then grabs the
     * first free item under the point. A second grab at the same time marks both held items as
     * multi-dragged; later grabs mark only the new one. The stored offset keeps the grab point
     * under the finger.
     */
    public boolean handleTouchDown(int pointerId, PointF point) {
        boolean consumed = false;
        if(state == State.PLAYING){
            synchronized (this) {
                updateGameTime();
                for (Iterator<Item> iterator = items.iterator(); iterator.hasNext();) {
                    Item item = iterator.next();
                    if(!item.dragged && item.matchPos(point)){
                        pointerIdToItemMap.put(pointerId, item);
                        item.dragged = true;
                        if(pointerIdToItemMap.size() == 2){
                        	for (Map.Entry<Integer, Item> entry : pointerIdToItemMap.entrySet()) {
								entry.getValue().hasBeenMultiDragged = true;
							}
                        } else if(pointerIdToItemMap.size() > 2){
							item.hasBeenMultiDragged = true;
                        }
                        item.tx = point.x - item.cx;
                        item.ty = point.y - item.cy;
                        consumed = true;
                        break;
                    } 
                }
            }
        }
        return consumed;
    }
    
    /**
     * Relaunches the item from the release point with the release speed as a new trajectory
     * starting at the current game time; it is then checked again by cleanItemsAndCovers.
     */
    public synchronized void handleTouchUp(int pointerId, PointF point, PointF speed) {
        Item item = pointerIdToItemMap.get(pointerId);
        if(item != null){
            updateGameTime();
            pointerIdToItemMap.remove(pointerId);
            item.dragged = false;
            item.startTime = currentGameTime;
            item.ix = item.cx = point.x - item.tx;
            item.iy = item.cy = point.y - item.ty;
            item.ir = item.cr;
            item.sx = speed.x;
            item.sy = speed.y;
        }
    }
    
    public void handleTouchCancel(int pointerId) {
        Item item = pointerIdToItemMap.get(pointerId);
        if(item != null){
            // Rebuilds the pointer position from the item's position plus the grab offset, so the
            // item drops where it is, with no speed.
            handleTouchUp(pointerId, new PointF(item.cx + item.tx, item.cy + item.ty), new PointF(0, 0));
        }
    }
    
    public void handleTouchMove(int pointerId, PointF point) {
        Item item = pointerIdToItemMap.get(pointerId);
        if(item != null){
            // Only the current position changes; the trajectory fields are reset on release.
            item.cx = point.x - item.tx;
            item.cy = point.y - item.ty;
        }
    }
    
    /**
     * Must be set before drawing starts, since cleanItemsAndCovers reads its bounds every frame.
     */
    public void setViewRect(RectF viewRect){
        this.viewRect = viewRect;
    }
    
    /**
     * Fills the caller's object and returns it; playTime is game time in milliseconds, cast to
     * int.
     */
    public ScoreExtended updateScore(ScoreExtended score) {
		score.score = this.score;
		score.playTime = (int)currentGameTime;
		score.allowedIn = allowedIn;
        score.allowedOut = allowedOut;
        score.unallowedOut = unallowedOut;
        return score;
	}
    
    public boolean isRunning(){
        return state == State.PLAYING;
    }
    
    public boolean isEnded(){
        return state == State.ENDED;
    }
    
    public boolean isPaused(){
        return state == State.PAUSED;
    }
    
    public void initialize(){
        // May be called only once, straight after construction.
        if(state != State.INITIALIZING){
            throw new GameException("Unable to initialize game");
        }
        state = State.INITIALIZED;
    }
    
    public void pause(){
        if(state == State.PLAYING){
            state = State.PAUSED;
            gamePauseTime = SystemClock.elapsedRealtime();
        }
    }
    
    public void resume(){
        if(state == State.INITIALIZED || state == State.PAUSED){
            // The offset is chosen so game time continues from currentGameTime; after reset that
            // value is 0, so a new game starts at game time 0.
            currentTimeOffset = SystemClock.elapsedRealtime() - currentGameTime;
            if(state == State.PAUSED){
                gameUnpauseTime = SystemClock.elapsedRealtime();
                currentTimeOffset += UNPAUSE_GRACE_TIME;
            }
            state = State.PLAYING;
			playView.setRenderMode(PlaySurfaceView.RENDERMODE_CONTINUOUSLY);
			Log.d("Game", "rendermode continuously at resume");
        }
    }

    /**
     * Only a playing game can end; the score is posted to the callback thread.
     */
    public void end(){
        if(state == State.PLAYING){
            gameEndTime = SystemClock.elapsedRealtime();
            state = State.ENDED;
            if(callback != null){
			    handler.post(new Runnable(){
					public void run() {
					    callback.gameEnded(score);
					}
				});
            }
        }
    }
    
    /**
     * Returns to INITIALIZED with cleared items, covers, score and speeds; after that, resume
     * starts a new game. One redraw is requested so the cleared scene appears with on-demand
     * rendering.
     */
    public void reset(){
        state = State.INITIALIZED;
        synchronized (this) {
            items.clear();
            covers.clear();
            scoringItems.clear();
            score = 0;
            allowedIn = 0;
            allowedOut = 0;
            unallowedOut = 0;
            lastAccelerationTime = 0;
            lastItemTime = 0;
            currentGameTime = 0;
            itemAcceleration = INITIAL_ITEM_ACCELERATION;
            timeBetweeenItems = INITIAL_TIME_BETWEEN_ITEMS;
            timeBetweenSpeedups = INITIAL_TIME_BETWEEN_SPEEDUPS;
			stopFlowerShower();
        }
        playView.setRenderMode(PlaySurfaceView.RENDERMODE_WHEN_DIRTY);
        Log.d("Game", "rendermode dirty at reset");
        playView.requestRender();
        if(callback != null){
			handler.post(new Runnable(){
				public void run() {
				    callback.updateScore(0, 0);
				}
			});
        }
    }

    /**
     * legalItemOut, legalItemIn and single-item illegalItemOut are called directly on the thread
     * running drawFrame; score updates, batch illegalItemOut and gameEnded are posted through the
     * Handler.
     */
    public static interface GameCallback {
        void gameEnded(int score);
        void legalItemIn();
        void updateScore(int score, int multi);
        void illegalItemOut(int multi);
        void legalItemOut(LegalItemType type);
    }

	/**
	 * Assigned in the constructor by type name, for allowed item types only.
	 */
	public enum LegalItemType { PEE, POOP, TOILET_PAPER }
    
}
