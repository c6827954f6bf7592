/*
 * Slides a view in or out by a full screen width or height using a TranslateAnimation, with one of
 * eight direction codes choosing the start and end offsets. Each start call reads the display
 * size, runs the animation on the view and, if asked, sets the view to GONE once it ends, because
 * the translation is not kept afterwards. When the build release is "4.1.2" the animation is
 * skipped and visibility is set directly. A separate handler-posted runnable steps the view's Y
 * position toward a target and cancels a timer once its step count is reached.
 */
package com.mimeren.lightwaverf.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Timer;

@SuppressLint("NewApi")
public class SlideAnimation {
    /**
     * Log tag shared by the animation listener callbacks and the screen-size line at the end of
     * start.
     */
    private String TAG = "SlideAnimation";

    /**
     * Codes 1 to 4 slide in and 5 to 8 slide out, and start relies on this split when it tests
     * direction > 4.
     */
    public static final int IN_UP 		= 1;
    public static final int IN_DOWN 	= 2;
    public static final int IN_LEFT 	= 3;
	public static final int IN_RIGHT 	= 4;
    public static final int OUT_UP 		= 5;
    public static final int OUT_DOWN 	= 6;
    public static final int OUT_LEFT 	= 7;
    public static final int OUT_RIGHT 	= 8;

    private int duration;
    /**
     * Each start call sets this and that call's end listener reads it later, so a second start
     * before the first slide ends also changes what the first listener does.
     */
    private boolean hideOnEnd;
    private View view;
    private Context context;

    /**
     * Step counter and step total read by guiRunnable, which treats animCount reaching animTotal
     * as the final step.
     */
    private int animCount, animTotal;
    private float startX, startY, targetX, targetY;
    private long startTime;

    /**
     * Handler() binds to the Looper of the thread that builds this object, so the runnable runs on
     * that thread; building the object on a thread without a Looper makes this line throw.
     */
    private Handler guiHandler = new Handler();
    private final Runnable guiRunnable = new Runnable()
    {
        public void run()
        {
        	animCount ++;
        	// On the last step the view is put exactly on targetY and the timer is cancelled and
        	// cleared, so anim_tmr must be set by then.
        	if (animCount == animTotal){
        		view.setY(targetY);
        		
        		anim_tmr.cancel();
        		anim_tmr = null;
        		return;
        		
        	} else {
        		float newY = (targetY - startY) * (animCount / animTotal) + startY;
        		view.setY(newY);
        	}
        }
    };
	private Timer anim_tmr;
    
	public SlideAnimation(View _view, Context _context, int _duration)
	{
		view = _view;
		context = _context;
		duration = _duration;
	}
	
	public void start(int direction, boolean hide) 
	{
		hideOnEnd = hide;
		
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w, h;
        float xFrom = 0;
        float yFrom = 0;
        float xTo = 0;
        float yTo = 0;
          
        // Newer releases report the size through a Point; the older branch falls back to the
        // deprecated width and height getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Point size = new Point();
            display.getSize(size);
            w = size.x;
            h = size.y; 
        } else {
	        w = display.getWidth();
	        h = display.getHeight();
        }

        // Example on a 1080x1920 screen: IN_UP gives yFrom 1920 and yTo 0, so the view starts one
        // screen height below its laid-out place and rises into it. An unknown code leaves all
        // four offsets at 0, so the view is only made visible.
        switch (direction){
        case IN_UP:
        	xFrom = 0;
        	xTo = 0;
        	yFrom = h;
        	yTo = 0;
        	break;
        	
        case IN_DOWN:
        	xFrom = 0;
        	xTo = 0;
        	yFrom = -h;
        	yTo = 0;
        	break;
        	
        case IN_LEFT:
        	xFrom = w;
        	xTo = 0;
        	yFrom = 0;
        	yTo = 0;
        	break;
        	
        case IN_RIGHT:
        	xFrom = -w;
        	xTo = 0;
        	yFrom = 0;
        	yTo = 0;
        	break;
        	
        case OUT_UP:
        	xFrom = 0;
        	xTo = 0;
        	yFrom = 0;
        	yTo = -h;
        	break;
        	
        case OUT_DOWN:
        	xFrom = 0;
        	xTo = 0;
        	yFrom = 0;
        	yTo = h;
        	break;
        	
        case OUT_LEFT:
        	xFrom = 0;
        	xTo = -w;
        	yFrom = 0;
        	yTo = 0;
        	break;
        	
        case OUT_RIGHT:
        	xFrom = 0;
        	xTo = w;
        	yFrom = 0;
        	yTo = 0;
        	break;
        }
        

        
        if (android.os.Build.VERSION.RELEASE.equals("4.1.2")){
        	// on 4.1.2 the visibility is switched directly instead of animating
        	if (direction > 4){
        		view.setVisibility(View.GONE);
        	} else {
        		view.setVisibility(View.VISIBLE);
        	}
        	
        } else {
            // The view is made visible before animating, for out slides as well, since they start
            // from the laid-out position.
            this.view.setVisibility(View.VISIBLE);
            Animation slide = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
            slide.setDuration(duration);
            // With fill-after off the view snaps back to its layout position when the slide ends,
            // which is why out slides need hideOnEnd to hide it there.
            slide.setFillAfter(false);
            slide.setAnimationListener(new Animation.AnimationListener() {
            	  public void onAnimationEnd(Animation animation) {
            		  	Log.d(TAG, "onAnimationEnd");
            		  	// If hide was false the view stays visible at its original position after
            		  	// an out slide.
            		  	if (hideOnEnd){
            		  		view.setVisibility(View.GONE);
            		  	}
            	    }
            	  public void onAnimationRepeat(Animation animation) {
            		  	Log.d(TAG, "onAnimationRepeat");
            	    }
            	  public void onAnimationStart(Animation animation) {
          		  	Log.d(TAG, "onAnimationStart");
            	    }
            });

            // Start the animation running
            view.startAnimation(slide);        	
            
        }
        Log.d(TAG, "Screen size ("+w+", "+h+")  direction:"+direction+" deltas:"+xFrom+">"+xTo+" - "+yFrom+">"+yTo+" " + android.os.Build.VERSION.SDK_INT + " " + android.os.Build.VERSION.RELEASE);
	}
 
	/**
	 * Posting through guiHandler makes the setY calls in guiRunnable run on the handler's thread
	 * instead of the caller's.
	 */
	private void UpdateAnim(){
		guiHandler.post(guiRunnable);
	}
    
}
