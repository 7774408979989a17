/*
 * Turns overlay action models into Runnables and runs them: groups become sequence or parallel
 * tasks whose children are built recursively, sleeps become timed waits, link actions open or
 * navigate to a URI, and other overlay actions are handed to a target view. Cancellation travels
 * as CancellationException, thrown by a child whose delegate was canceled or whose wait was
 * interrupted, and the enclosing group loop catches it to stop early. Group children are built
 * with fromGroup true, so each simple action blocks its thread until its target reports done or
 * cancel; this is what gives sequences their order and parallel rounds their end.
 * createTaskForAction is the entry point.
 */
package com.belrerel.android.momentum.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.analytics.UrlDestination;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.BaseOverlayAction;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OpenLinkAction;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
import com.belrerel.android.momentum.foliomodel.OverlayActionGroup;
import com.belrerel.android.momentum.foliomodel.SleepOverlayAction;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks
{

    public static Runnable createTaskForAction( BaseOverlayAction action, IOverlayView sender, String overlayId,
            OnEventOverlayBinding.Type eventType, OverlayBindingActionService overlayBindingService )
    {
        // Top-level actions are built with fromGroup false, so a standalone simple action returns
        // as soon as it is handed to its target instead of waiting for it.
        return internalCreateTaskForAction( action, sender, overlayId, eventType, overlayBindingService, false );
    }

    private static Runnable internalCreateTaskForAction( BaseOverlayAction action, IOverlayView sender, String overlayId,
            OnEventOverlayBinding.Type eventType, OverlayBindingActionService overlayBindingService, boolean fromGroup )
    {
        Runnable tsk = null;
        if ( action instanceof OverlayActionGroup )
        {
            OverlayActionGroup actionGroup = (OverlayActionGroup)action;
            if ( actionGroup.type == OverlayActionGroup.Type.PARALLEL )
            {
                // A parallel group with exactly one child is replaced by that child's task,
                // keeping the caller's fromGroup; the group's own loopCount is not applied in this
                // case.
                if ( actionGroup.actions != null && actionGroup.actions.size() == 1 )
                {
                    return internalCreateTaskForAction( actionGroup.actions.get( 0 ), sender, overlayId, eventType,
                            overlayBindingService, fromGroup );
                }
                else
                {
                    tsk = new ParallelActionTask( actionGroup, sender, overlayId, eventType, overlayBindingService );
                }
            }
            else if ( actionGroup.type == OverlayActionGroup.Type.SEQUENCE )
            {
                // Sequence children are created eagerly in the SequenceActionTask constructor,
                // each with fromGroup true.
                tsk = new SequenceActionTask( actionGroup, sender, overlayId, eventType, overlayBindingService );
            }
        }
        else if ( action instanceof SleepOverlayAction )
        {
            SleepOverlayAction sleepAction = (SleepOverlayAction)action;
            // A loopCount of zero or less runs the sleep once; for example timeInMs 250 with
            // loopCount 4 sleeps 1000 ms, and with loopCount 0 it sleeps 250 ms.
            int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            tsk = new SleepActionTask( sleepAction.timeInMs * loopCount );
        }
        else if ( action instanceof OpenLinkAction )
        {
            // This branch is tested before the general OverlayAction branch, so if OpenLinkAction
            // is an OverlayAction it still gets a link task rather than a target-delegated one.
            tsk = new OpenLinkActionTask( (OpenLinkAction)action, overlayId );
        }
        else if ( action instanceof OverlayAction )
        {
            tsk =
                    new SimpleActionTask( (OverlayAction)action, sender, eventType, overlayBindingService, fromGroup );
        }

        // null comes back for a null action or any unhandled type, including a group whose type is
        // neither PARALLEL nor SEQUENCE; group constructors skip such null children.
        if ( tsk == null )
        {
            DpsLog.d( DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null" );
        }

        return tsk;
    }

    public static class OpenLinkActionTask implements Runnable
    {
        @Inject
        NavigationController _navigationController;

        @Inject
        TrackerService _trackerService;

        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        FileUtils _fileUtils;

        @Inject
        FolioViewModel _folioViewModel;

        @Inject
        ThreadUtils _threadUtils;

        /**
         * Set once in the constructor after any relative-path rewrite, so run() always sees the
         * resolved form.
         */
        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;

        private final String _overlayId;

        OpenLinkActionTask( OpenLinkAction action, String overlayId )
        {
            // Injection must happen first, because the relative-path branch below reads _fileUtils
            // and _folioViewModel.
            MainApplication.getApplication().getApplicationGraph().inject( this );

            //If the uri is a relative path, we need to recompute it.
            if ( action.uri != null && action.uri.getScheme() == null )
            {
                File htmlFile =
                        _fileUtils.appendPathToFile( _folioViewModel.getCurrentFolio().getRoot(), "HTMLResources" );
                _uri = Uri.parse( action.uri.getPath()
                        .replaceFirst( "HTMLResources", "file://" + htmlFile.getAbsolutePath() ) );
            }
            else
            {
                _uri = action.uri;
            }

            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;

            _overlayId = overlayId;
        }

        @Override
        public void run()
        {
            // All handling is posted to the UI thread so dialogs and navigation happen there; this
            // method does not wait for the posted work, so a link task never holds up a sequence.
            _threadUtils.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    String scheme = _uri.getScheme();
                    if ( scheme == null )
                    {
                        DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null." );
                    }
                    else if ( scheme.equalsIgnoreCase( "navto" ) )
                    {
                        // navto and goto links are both recorded as hyperlink starts and then
                        // routed to separate NavigationController handlers, with no confirmation
                        // step.
                        _trackerService
                                .trackFolioOverlayStartedAtCurrentPosition( _overlayId, OverlayType.HYPERLINK );
                        _navigationController.handleNavToUri( _uri );
                    }
                    else if ( scheme.equalsIgnoreCase( "goto" ) )
                    {
                        _trackerService
                                .trackFolioOverlayStartedAtCurrentPosition( _overlayId, OverlayType.HYPERLINK );
                        _navigationController.handleGoToUri( _uri );
                    }
                    else
                    {
                        _trackerService
                                .trackFolioOverlayStartedAtCurrentPosition( _overlayId, OverlayType.HYPERLINK );

                        // HTTP links are also counted as URL clicks with an in-device-browser
                        // destination, including when _openInApp is true.
                        if ( UriUtils.isHttpUri( _uri ) )
                        {
                            _trackerService.trackURLClicks( _uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                                    _overlayId, OverlayType.HYPERLINK );
                        }

                        // The confirmation dialog appears only when the link opens outside the app
                        // and confirmation was requested; with openInApp true, or
                        // requestConfirmation false, the URI opens at once.
                        if ( _openInApp || !_requestConfirmation )
                        {
                            openUri();
                        }
                        else
                        {
                            Activity currentActivity = MainApplication.getCurrentActivity();

                            // Without a current activity no dialog can be shown, so the link is
                            // not opened at all; the failure is only logged.
                            if ( currentActivity != null )
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity );
                                builder.setTitle( R.string.action_item_navigate_to_external_link_confirmation_title );
                                builder.setMessage( R.string.action_item_navigate_to_external_link_confirmation_body );
                                builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                        openUri();
                                    }
                                } );

                                // The null listener makes Cancel just dismiss the dialog, leaving
                                // the link unopened.
                                builder.setNegativeButton( R.string.cancel, null );

                                builder.create().show();
                            }
                            else
                            {
                                DpsLog.e( DpsLogCategory.ACTIVITY,
                                        "Cannot show external link dialog because the currentActivity is null" );
                            }
                        }
                    }
                }
            } );
        }

        private void openUri()
        {
            // Both the immediate path and the dialog's OK button end here, passing the openInApp
            // flag on to the navigation controller.
            _navigationController.handleUri( _uri, _openInApp );
        }
    }

    /**
     * Runs one plain OverlayAction by handing it to a resolved target view, waiting for it only
     * when it belongs to a group.
     */
    private static class SimpleActionTask implements Runnable
    {
        private final IOverlayView _sender;

        private final OverlayAction _action;

        private final OverlayBindingActionService _bindingService;

        private final OnEventOverlayBinding.Type _event;

        /**
         * True when this task is a child of a sequence or parallel group, which selects the
         * blocking delegate.
         */
        private final boolean _forGroup;

        SimpleActionTask( OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type eventType,
                OverlayBindingActionService bindingService, boolean forGroup )
        {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = eventType;
        }

        @Override
        public void run()
        {
            // When no target is found the task returns quietly without throwing, so an enclosing
            // group moves on to its next child.
            IOverlayActionTarget target = resolveTarget();
            if ( target != null )
            {
                invokeActionOnTarget( target );
            }
        }

        private void invokeActionOnTarget( IOverlayActionTarget target )
        {
            /* Delegate class responsible for notifying caller, or cancel to tasks */
            ActionTaskDelegate delegate = null;

            /* If this action is part of a group, it blocks until the target is done */
            if ( _forGroup )
            {
                // The blocking delegate holds this thread until the target calls done or cancel; a
                // target that calls neither leaves the thread waiting forever.
                delegate = new BlockingDelegate();
            }
            else
            {
                delegate = new NonBlockingDelegate();
            }

            // The target receives the delegate and must report completion or cancellation through
            // it; await below relies on that.
            target.executeAction( _action, delegate, _event );

            /* For parallel / sequence, block this thread until done */
            delegate.await();

            /* If we are canceled, we do not want the parent sequence / parallel action
             * to keep running remaining tasks */
            if ( delegate.isCanceled() )
            {
                throw new CancellationException();
            }
        }

        /**
         * Returns the view which should run the action. Might be the sender itself, another overlay, or null if no suitable
         * target can be found
         */
        private IOverlayActionTarget resolveTarget()
        {
            // When the sender has an article and the action names a target, only that overlay in
            // the same article is used; if it is missing or cannot take actions, null is returned
            // with no fallback to the sender.
            if ( _sender.getArticle() != null && _action.target != null )
            {
                /* We must find the target within the same scene / article */
                View asView = _bindingService.getOverlayById( _sender.getArticle(), _action.target );
                if ( asView instanceof IOverlayActionTarget )
                {
                    return (IOverlayActionTarget)asView;
                }
            }
            else if ( _sender instanceof IOverlayActionTarget )
            {
                /* No article or no target id, use sender as the target */
                return (IOverlayActionTarget)_sender;
            }

            // Reached when the looked-up view is not an IOverlayActionTarget, or when the sender
            // itself is not one.
            return null;
        }
    }

    /**
     * Execution delegate that the caller can wait on and query for cancellation.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
    {
        /**
         * Blocks until task completion or cancelation.
         */
        void await();

        /** Returns true iff {@link #cancel()} was called */
        boolean isCanceled();
    }

    /**
     * Used for standalone actions: every method is a no-op and isCanceled is always false, so
     * these tasks never wait and never throw CancellationException.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate
    {
        @Override
        public void await()
        {
        }

        @Override
        public void done()
        {
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public boolean isCanceled()
        {
            return false;
        }
    }

    /**
     * Delegate whose {@link #await()} blocks until the action is done or canceled.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate
    {
        /**
         * volatile together with the synchronized cancel and isCanceled makes the flag set on the
         * target's thread visible to the waiting thread.
         */
        private volatile boolean _canceled;

        private final CountDownLatch _flag;

        BlockingDelegate()
        {
            _canceled = false;
            // A count of one lets either done or cancel release the waiter; later calls on a latch
            // already at zero have no effect.
            _flag = new CountDownLatch( 1 );
        }

        @Override
        public void done()
        {
            _flag.countDown();
        }

        @Override
        public void await()
        {
            /* If blocking mode, wait for tasks to complete */
            try
            {
                _flag.await();
            }
            catch ( InterruptedException e )
            {
                // An interrupt during the wait is turned into cancellation, so the enclosing group
                // stops as it would after cancel.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel()
        {
            synchronized ( this )
            {
                // The flag is set before the latch opens, so a thread released by this cancel
                // already sees isCanceled return true.
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled()
        {
            return _canceled;
        }
    }

    /**
     * Runs a group's children one after another on the calling thread, repeating the whole pass
     * loopCount times.
     */
    private static class SequenceActionTask implements Runnable
    {
        private final OverlayActionGroup _group;

        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        SequenceActionTask( OverlayActionGroup group, IOverlayView sender, String overlayId,
                OnEventOverlayBinding.Type eventType, OverlayBindingActionService overlayBindingService )
        {
            _group = group;

            // Children keep the group's declared order; actions with no supported task are dropped
            // here.
            for ( BaseOverlayAction action : _group.actions )
            {
                Runnable tsk =
                        internalCreateTaskForAction( action, sender, overlayId, eventType, overlayBindingService, true );
                if ( tsk != null )
                {
                    _tasks.add( tsk );
                }
            }
        }

        @Override
        public void run()
        {
            // A group with no usable children does not loop; it only logs that it finished.
            if ( !_tasks.isEmpty() )
            {
                try
                {
                    // A negative loopCount repeats until a child throws CancellationException;
                    // zero runs nothing, and for example 3 runs three full passes.
                    if ( _group.loopCount < 0 )
                    {
                        while ( true )
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        int count = _group.loopCount;
                        while ( count > 0 )
                        {
                            runActions();
                            count--;
                        }
                    }
                }
                catch ( CancellationException e )
                {
                }
            }
            // Reached after both normal completion and cancellation; because the exception is
            // swallowed above, cancellation stops only this group, and its caller sees a normal
            // return.
            DpsLog.d( DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString() );
        }

        private void runActions() throws CancellationException
        {
            // A child that throws CancellationException ends this pass at once, so later children
            // in the pass are skipped.
            for ( Runnable tsk : _tasks )
            {
                tsk.run();
            }
        }
    }

    private static class SleepActionTask implements Runnable
    {
        /**
         * This value is already multiplied by the action's loop count when the task is created.
         */
        private int _timeInMs;

        SleepActionTask( int timeInMs )
        {
            _timeInMs = timeInMs;
        }

        @Override
        public void run()
        {
            try
            {
                // Blocks the current thread, so inside a sequence this delays the next child by
                // the full time.
                Thread.sleep( _timeInMs );
            }
            catch ( InterruptedException e )
            {
                // Interrupting the sleep is reported as cancellation, which ends the surrounding
                // group loop.
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs a group's children concurrently on the injected background executor, treating each loop
     * iteration as a round that finishes only when every child has.
     */
    public static class ParallelActionTask implements Runnable
    {
        @Inject
        BackgroundExecutor _backgroundExecutor;

        private final OverlayActionGroup _group;

        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        ParallelActionTask( OverlayActionGroup group, IOverlayView sender, String overlayId,
                OnEventOverlayBinding.Type eventType, OverlayBindingActionService overlayBindingService )
        {
            // Must run before run(), since runActions submits work through _backgroundExecutor.
            MainApplication.getApplication().getApplicationGraph().inject( this );

            _group = group;

            /* Create tasks */
            if ( _group.actions != null )
            {
                // Children are built with fromGroup true, so each simple child occupies its
                // executor thread until its target finishes.
                for ( BaseOverlayAction action : _group.actions )
                {
                    Runnable tsk =
                            internalCreateTaskForAction( action, sender, overlayId, eventType, overlayBindingService, true 
                                    );
                    if ( tsk != null )
                    {
                        _tasks.add( tsk );
                    }
                }
            }
        }

        @Override
        public void run()
        {
            if ( !_tasks.isEmpty() )
            {
                try
                {
                    // Uses the same loop rules as the sequence: negative repeats until canceled,
                    // zero runs nothing.
                    if ( _group.loopCount < 0 )
                    {
                        while ( true )
                        {
                            runActions();
                        }
                    }
                    else
                    {
                        int count = _group.loopCount;
                        while ( count > 0 )
                        {
                            runActions();
                            count--;
                        }
                    }
                }
                catch ( CancellationException e )
                {
                }
            }
            // Logged after normal completion and after a cancellation that was caught above alike.
            DpsLog.d( DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString() );
        }

        /**
         * Submits each task to the background executor.
         */
        private void runActions() throws CancellationException
        {
            // Returns once every task of this round has finished, so loop rounds run one after
            // another. A canceled task cancels the remaining rounds.
            final CountDownLatch latch = new CountDownLatch( _tasks.size() );
            // An AtomicBoolean is used because several executor threads may set it while this
            // thread reads it after the latch.
            final AtomicBoolean canceled = new AtomicBoolean( false );
            for ( final Runnable task : _tasks )
            {
                // Each child runs on an executor thread; this thread only blocks on the latch
                // below.
                _backgroundExecutor.execute( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            task.run();
                        }
                        catch ( CancellationException e )
                        {
                            // A cancellation is only recorded here; the other children of the same
                            // round still run to completion.
                            canceled.set( true );
                        }
                        finally
                        {
                            // Counting down in finally makes the latch reach zero even if a child
                            // throws something other than CancellationException, so the wait below
                            // still ends.
                            latch.countDown();
                        }
                    }
                } );
            }
            try
            {
                // For example, with three children, this returns only after all three have counted
                // down, however long each one takes.
                latch.await();
            }
            catch ( InterruptedException e )
            {
                throw new CancellationException();
            }
            // If any child of the round was canceled, the exception stops further rounds once all
            // children of this round have finished.
            if ( canceled.get() )
            {
                throw new CancellationException();
            }
        }
    }
}
