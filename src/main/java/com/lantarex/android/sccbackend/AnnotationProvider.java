/*
 * Keeps a transparent annotation layer the size of a source bitmap, records drawing actions tagged
 * with a stroke id and that id's stroke counter, and composites source plus layer into an output
 * bitmap handed to the screen capture pipeline. initialize must run first; until then redraw,
 * getOutputBitmap and capture do no drawing. Callers bracket actions with beginStroke and
 * endStroke. addAction records under the current id and counter, and endStroke bumps the counter
 * and draws the newest stroke. undoStroke drops the last finished stroke of an id and replays the
 * rest, and release frees the bitmaps and returns the object to the uninitialized state.
 */
package com.lantarex.android.sccbackend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;

import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;
import com.lantarex.android.tuple.Quad;

import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Handle tool events and generate a layer to be overlaid onto the current screen.
 */
public class AnnotationProvider implements ScraperBase.FrameSink
{
    /**
     * Representation of the actions allowed by AnnotationProvider.
     */
    public enum Tool
    {
        POINT, LINE, ELLIPSE, RECTANGLE, ERASE
    }
    
    /**
     * Composite of sourceBitmap with drawnBitmap, rewritten in place by each getOutputBitmap call
     * and returned to callers.
     */
    private Bitmap          outputBitmap;
    private Canvas          outputCanvas;
    
    /**
     * Layer that holds only the annotations on a transparent background; erased and replayed on a
     * full redraw, drawn over on an incremental one.
     */
    private Bitmap          drawnBitmap;
    private Bitmap          sourceBitmap;
    private Canvas          drawCanvas;
    
    /**
     * Every recorded action in insertion order as (stroke id, stroke counter at the time, tool,
     * arguments); the first two fields together identify one stroke, so actions added between one
     * beginStroke and endStroke share them.
     */
    private LinkedList<Quad<ByteArray, Integer, Tool, Bundle>>   actions = new LinkedList<Quad<ByteArray,Integer,Tool,Bundle>>();
    /**
     * Per stroke id, the number of finished strokes; it is also the counter stamped on actions of
     * the stroke in progress.
     */
    private TreeMap<ByteArray, Integer>   strokeCounts = new TreeMap<ByteArray, Integer>();
    private ByteArray       currentStrokeId;
    private Paint           paint;
    /**
     * Tool of the most recent addAction call; redraw uses it to choose between incremental and
     * full drawing.
     */
    private Tool            tool;
    
    private boolean         initialized = false;
    
    public boolean isInitialized()
    {
        return initialized;
    }
    
    /**
     * Set the source bitmap onto which the tools will be drawn.
     */
    public void initialize(Bitmap source)
    {
        sourceBitmap = source;
        
        // Same size and config as the source so the layer lines up pixel for pixel when
        // composited.
        drawnBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        drawnBitmap.eraseColor(Color.TRANSPARENT);
        
        drawCanvas = new Canvas(drawnBitmap);
        
        outputBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        
        outputCanvas = new Canvas(outputBitmap);
        
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        
        // SRC_OVER paints over existing pixels; drawAction switches the mode temporarily and
        // restores it, since this paint is also used for compositing.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
        
        // Primes the output with the plain source so it shows something before any stroke exists.
        outputCanvas.drawBitmap(source, 0.0f, 0.0f, paint);
        
        initialized = true;
    }
    
    /**
     * Make this the current stroke id and start its stroke counter if it has none.
     */
    public void beginStroke(ByteArray strokeId)
    {
        currentStrokeId = strokeId;
        
        // An id seen before keeps its counter, so a repeated id continues from its last finished
        // stroke: after two finished strokes with id A, new actions for A are stamped 2.
        if(strokeCounts.get(strokeId) == null)
        {
            strokeCounts.put(strokeId, 0);
        }
    }
    
    /**
     * Increment the stroke counter for the current stroke id.
     */
    public void endStroke()
    {
        if(currentStrokeId == null)
        {
            return;
        }
        
        Integer strokeCount = strokeCounts.get(currentStrokeId);
        
        // After this, the next stroke with this id gets a higher counter, which lets undo target
        // the stroke just closed on its own.
        strokeCounts.put(currentStrokeId, strokeCount + 1);
        
        currentStrokeId = null;
        
        // Incremental redraw draws only the stroke just closed, unless the last tool was LINE,
        // which forces a full redraw.
        redraw(false);
    }
    
    /**
     * Add a drawable action to be rendered onto the current stroke.
     */
    public void addAction(Tool newTool, Bundle args)
    {
        tool = newTool;
        
        // Stamped with the current id and its counter; actions added outside beginStroke get null
        // for both.
        actions.add(new Quad<ByteArray, Integer, Tool, Bundle>(currentStrokeId, strokeCounts.get(currentStrokeId), newTool, args));
    }
    
    /**
     * Remove the latest actions of the given stroke id.  Return true if no actions remain afterwards,
     * false otherwise.
     */
    public boolean undoStroke(ByteArray strokeId)
    {
        if(strokeCounts.get(strokeId) != null)
        {
            // The last finished stroke carries counter minus one: with counter 3, actions stamped
            // 2 are removed and the counter drops to 2. A counter of 0 means nothing is finished,
            // so nothing is removed.
            int newCount = strokeCounts.get(strokeId) - 1;
            
            if(newCount >= 0)
            {
                for(int i = 0; i < actions.size(); i++)
                {
                    Quad<ByteArray, Integer, Tool, Bundle> action = actions.get(i);
                    
                    if(action.getFirst().equals(strokeId) && action.getSecond() == newCount)
                    {
                        actions.remove(i);
                        // Step back after a removal so the element shifted into index i is not
                        // skipped.
                        i--;
                    }
                }
                
                strokeCounts.put(strokeId, newCount);
                
                if(actions.isEmpty())
                {
                    // No action remains for any id; the layer is not redrawn in this case.
                    return true;
                }
                else
                {
                    // A full redraw is needed because the removed shapes are already painted into
                    // drawnBitmap.
                    redraw(true);
                }
            }
        }
        
        return false;
    }
    
    /**
     * Get the current bitmap.
     */
    public synchronized Bitmap getOutputBitmap()
    {
        if(initialized)
        {
            // Source first, then the layer on top with SRC_OVER, so transparent layer pixels let
            // the source show; the same bitmap object is returned on each call.
            outputCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, paint);
            outputCanvas.drawBitmap(drawnBitmap, 0.0f, 0.0f, paint);
        }
        
        return outputBitmap;
    }
    
    /**
     * Draw the actions of the newest stroke, or redraw all of the actions for lines and when all is set (undo, a new source).
     */
    public void redraw(boolean all)
    {// always rebuild lines
        if(!initialized)
        {
            return;
        }
        
        // Incremental path: without erasing, it draws every action that shares the last action's
        // id and counter, which is the newest stroke.
        if(tool != AnnotationProvider.Tool.LINE && !all)
        {
            if(!actions.isEmpty())
            {
                Quad<ByteArray, Integer, Tool, Bundle> last = actions.getLast();
                
                for(Quad<ByteArray, Integer, Tool, Bundle> entry : actions)
                {
                    if(entry.getFirst().equals(last.getFirst()) && entry.getSecond().equals(last.getSecond()))
                    {
                        drawAction(entry.getThird(), entry.getFourth());
                    }
                }
            }
        }
        else
        {
            // Full path: clear the layer and replay all actions in insertion order, so later
            // shapes and erases land over earlier ones.
            drawnBitmap.eraseColor(Color.TRANSPARENT);
            
            for(Quad<ByteArray, Integer, Tool, Bundle> entry : actions)
            {
                drawAction(entry.getThird(), entry.getFourth());
            }
        }
    }
    
    /**
     * Draw a single action.
     */
    private void drawAction(Tool tool, Bundle args)
    {
        // Width and colour are set per action from the bundle, defaulting to 3 and black; a
        // missing coordinate reads as 0.
        paint.setStrokeWidth(args.getInt("weight", 3));
        paint.setColor(args.getInt("color", Color.BLACK));
        
        switch(tool)
        {
            case ELLIPSE:
                drawCanvas.drawOval(new RectF(args.getInt("x1"), args.getInt("y1"), args.getInt("x2"), args.getInt("y2")), paint);
            break;
            case LINE:
                drawCanvas.drawLine(args.getInt("x1"), args.getInt("y1"), args.getInt("x2"), args.getInt("y2"), paint);
            break;
            case POINT:
                drawCanvas.drawPoint(args.getInt("x"), args.getInt("y"), paint);
            break;
            case RECTANGLE:
                drawCanvas.drawRect(args.getInt("x1"), args.getInt("y1"), args.getInt("x2"), args.getInt("y2"), paint);
            break;
            case ERASE:
                // CLEAR with a filled rectangle makes that area of the layer transparent, so the
                // source shows through after compositing.
                paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
                paint.setStyle(Paint.Style.FILL);
                
                drawCanvas.drawRect(args.getInt("x1"), args.getInt("y1"), args.getInt("x2"), args.getInt("y2"), paint);
                
                // Restore the defaults because the same paint serves the following actions and
                // getOutputBitmap.
                paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
                paint.setStyle(Paint.Style.STROKE);
            break;
        }
    }

    @Override
    public boolean capturesOnRequest()
    {
        return false;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void capture(ScreenGeometry geometry)
    {
        if(initialized)
        {
            // Hands the freshly composited bitmap and its size to the geometry; nothing happens
            // before initialize.
            Bitmap bitmap = getOutputBitmap();

            geometry.configure(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    public void release(ScreenGeometry reference)
    {
    }
    
    /**
     * Release all resources related to this annotation delegate.
     */
    public synchronized void release()
    {
        if(!initialized)
        {
            Logger.logDebug(this, "Annotation provider already freed.");
            
            return;
        }
        
        // Cleared first so redraw, capture and getOutputBitmap stop drawing; both this method and
        // getOutputBitmap are synchronized, so compositing cannot run while the bitmaps are freed.
        initialized = false;
        
        actions.clear();
        strokeCounts.clear();
        
        // The canvases are detached before their bitmaps are recycled.
        drawCanvas.setBitmap(null);
        outputCanvas.setBitmap(null);
        
        sourceBitmap.recycle();
        sourceBitmap = null;
        
        drawnBitmap.recycle();
        drawnBitmap = null;
        
        outputBitmap = null;
    }
}
