package com.belrerel.android.momentum.content;

import android.graphics.Rect;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HorizontalJustification;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.foliomodel.VerticalJustification;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The AbstractRenderer is a class which is responsible for rendering a {@link RefCountedBitmap}.
 */
public abstract class AbstractRenderer
{
    /**
     * Runs render tasks in the order given by their LoadPriority.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    /** The _render task. */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    /**
     * The _load priority.
     */
    private LoadPriority                           _loadPriority = null;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler)
    {
        this._taskScheduler = taskScheduler;
    }

    /**
     * Sets the load priority.
     * 
     * @param loadPriority
     *            the new load priority
     */
    public synchronized void setLoadPriority(LoadPriority loadPriority)
    {
        // A pending task is handed to the scheduler again under the new priority. Passing the same
        // priority does nothing.
        if (loadPriority != this._loadPriority)
        {
            if (this._renderTask != null)
            {
                this._taskScheduler.schedule(this._renderTask, loadPriority);
            }
            this._loadPriority = loadPriority;
        }
    }

    /**
     * Subclasses should call this to cancel a started render task. Subclasses will need to decide if
     * the renderAsync task should be cancelable or not, but any utilizations of internal caches in
     * subclass render methods will need to done so in a way that is interrupt-friendly (i.e. when
     * the thread is interrupted, it will throw an InterruptedException).
     */
    public synchronized void cancel()
    {
        // cancel(true) interrupts a running render. Dropping the reference means the next
        // renderAsync starts a new task.
        if (this._renderTask != null)
        {
            this._renderTask.cancel(true);
        }
        this._renderTask = null;
    }

    /**
     * Render a particular resource asynchronously. If a Renderer currently has a render task that
     * is not complete, it should call the handler with the result of that completed task. The
     * Renderer should only throw an InterruptedException at task end (InterruptedExceptions caught
     * during a rendering step should be handled and no further work should be done) and NOT in
     * methods used for rendering.
     * 
     * @param resultHandler
     *            the result handler
     * 
     * @return a future for the RefCountedBitmap resulting from the rendered operation
     * 
     * @throws IllegalStateException
     *             when a LoadPriority has not been set for this Renderer and it is asked to rendered.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> resultHandler)
    {
        // setLoadPriority must be called before the first render request.
        if (this._loadPriority == null)
        {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> retVal;
        // While a task is pending, every caller gets the same future, and each handler is attached
        // to it. This keeps one resource from being rendered twice at once.
        if (this._renderTask != null)
        {
            retVal = this._renderTask;
            if (resultHandler != null)
            {
                Futures.addCallback(retVal, resultHandler, MoreExecutors.directExecutor());
            }
        }
        else
        {
            retVal = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
            {
                @Override
                public RefCountedBitmap call() throws Exception
                {
                    return AbstractRenderer.this.render();
                }
            });
            // Clears the task slot on success, failure or cancellation, so that a later
            // renderAsync starts a fresh render instead of returning a finished future.
            Futures.addCallback(retVal, new FutureCallback<RefCountedBitmap>()
            {
                public void onFailure(Throwable t)
                {
                    AbstractRenderer.this.clearRenderTask();
                }

                public void onSuccess(RefCountedBitmap result)
                {
                    AbstractRenderer.this.clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            if (resultHandler != null)
            {
                Futures.addCallback(retVal, resultHandler, MoreExecutors.directExecutor());
            }
            // Scheduling and storing happen under the same lock as setLoadPriority, so a priority
            // change always sees the task it must reschedule.
            this._taskScheduler.schedule(retVal, this._loadPriority);
            this._renderTask = retVal;
        }

        return retVal;
    }

    /**
     * Actually rendering a Bitmap occurs here.
     * 
     * @return a RefCountedBitmap from a resource
     * 
     * @throws InterruptedException
     *             when the thread is interrupted.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Whether or not the bitmap is viewport-capable. If so, it should support an internal means to provide
     * different scaled sizes, in order to shrink the size of the bitmap to the size of the currently shown
     * rectangle if requested.
     * 
     * @return whether or not the bitmap can handle viewport loading
     */
    public boolean isViewportScalable()
    {
        // Default is false. Subclasses that support viewport loading override this along with
        // setScalingFactor and setViewport.
        return false;
    }

    /**
     * Asks the renderer to scale the resulting viewport by the given factors.
     * 
     * @param x
     *            the horizontal scaling factor
     * @param y
     *            the vertical scaling factor
     */
    public void setScalingFactor(float x, float y)
    {
        // no-op
    }

    /**
     * Sets the viewport.
     * 
     * @param viewport
     *            the new viewport
     */
    public void setViewport(Rect viewport)
    {
    }

    public Rect getViewport()
    {
        // No viewport by default.
        return null;
    }

    /**
     * Sets the window size of the view being utilized at.
     * 
     * @param dimension
     *            the new window size
     */
    public void setWindowSize(Dimension dimension)
    {
    }

    /**
     * Sets the declared size of the content, which the Renderer can use to cap the size of the
     * image provided.
     * 
     * @param size
     *            the new content size
     */
    public void setContentDeclaredSize(Dimension size)
    {
    }

    /**
     * Ask if the image should be scaled to fit it's container dimensions.
     * 
     * @param scalingBehavior
     *            the new scaling behavior
     */
    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
    }

    /**
     * Sets the horizontal justification.
     * 
     * @param horizontalJustification
     *            the new horizontal justification
     */
    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
    }

    /**
     * Sets the vertical justification.
     * 
     * @param verticalJustification
     *            the new vertical justification
     */
    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
    }

    /**
     * Set a Renderer to get rid of itself.
     */
    public void unload()
    {
        // no-op
    }

    /**
     * Clears the task associated with this Renderer, so that subequent renderAsync calls should
     * indicate that a Renderer should kick off a new task for retaining a RefCountedBitmap.
     */
    private synchronized void clearRenderTask()
    {
        // Called from completion callbacks on whatever thread finishes the task. Synchronized with
        // renderAsync and cancel so the slot is never read half-updated.
        this._renderTask = null;
    }
}
