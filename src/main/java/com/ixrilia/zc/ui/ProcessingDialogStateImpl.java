/*
 * Runs one of four background tasks behind a processing dialog: searching for devices, connecting,
 * disconnecting or canceling a device search. The constructor's stateType picks the task, and the
 * constructor, start and run each switch on that type to reach the matching init, start and run
 * method. Each start method sets the dialog title and message, records a default next state,
 * clears the done flag and launches a thread on this object. The matching run method then replaces
 * the next state on success and sets done at the end, so the next state is settled before done
 * becomes true.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * Processing dialog state that runs one of several background tasks (searching for devices,
 * connecting, disconnecting, canceling a device search) depending on its state type.
 */
final class ProcessingDialogStateImpl extends ProcessingDialogState implements IProgressMonitor, Runnable
{
   /**
    * These values are only compared by the switches below; any other value makes the constructor
    * throw IllegalStateException.
    */
   protected static final int CANCELING_DEVICE_SEARCH_STATE = 0;
   protected static final int CONNECTING_STATE = 1;
   protected static final int DISCONNECTING_STATE = 2;
   protected static final int SEARCHING_FOR_DEVICES_STATE = 3;

   private static final String THREAD_NAME = ProcessingDialogStateImpl.class.getName();

   /**
    * Assigned only in the constructor, so one instance always runs the same task.
    */
   private int stateType;

   /**
    * The stream connector which is used by the <code>startConnectingState()</code> and <code>runConnectingState()</code>
    * methods (the <code>setStreamConnectorConnectingState()</code> method is used to initialize it).
    */
   private IStreamConnector connector;

   /**
    * State passed on to the connection failed message; set by <code>setPostFailMessageStateConnectingState()</code>.
    */
   private State postFailMessageState;

   public ProcessingDialogStateImpl( StateManager stateManager, final int stateType )
   {
      super( stateManager );
      this.stateType = stateType;

      switch( stateType )
      {
         case SEARCHING_FOR_DEVICES_STATE:
            initSearchingForDevicesState();
            break;

         case DISCONNECTING_STATE:
            initDisconnectingState();
            break;

         case CONNECTING_STATE:
            initConnectingState();
            break;

         case CANCELING_DEVICE_SEARCH_STATE:
            initCancelingDeviceSearchState();
            break;

         default:
            throw new IllegalStateException();
      }
   }

   /**
    * Starts the processing for this state.
    */
   protected void start()
   {
      switch( stateType )
      {
         case SEARCHING_FOR_DEVICES_STATE:
            startSearchingForDevicesState();
            break;

         case DISCONNECTING_STATE:
            startDisconnectingState();
            break;

         case CONNECTING_STATE:
            startConnectingState();
            break;

         case CANCELING_DEVICE_SEARCH_STATE:
            startCancelingDeviceSearchState();
            break;

         default:
            throw new IllegalStateException();
      }
   }

   /**
    * Entry point for the thread that each start method creates; it runs on that thread, not on the
    * caller's.
    */
   public void run()
   {
      switch( stateType )
      {
         case SEARCHING_FOR_DEVICES_STATE:
            runSearchingForDevicesState();
            break;

         case DISCONNECTING_STATE:
            runDisconnectingState();
            break;

         case CONNECTING_STATE:
            runConnectingState();
            break;

         case CANCELING_DEVICE_SEARCH_STATE:
            runCancelingDeviceSearchState();
            break;

         default:
            throw new IllegalStateException();
      }
   }

   protected void initCancelingDeviceSearchState()
   {
      // currently there is nothing to do.
   }

   protected void startCancelingDeviceSearchState()
   {
      // A canceled search leads back to the hidden state when the UI was opened by the
      // start-connection process, and otherwise to the disconnected menu.
      if( getStateManager().getEnteredUiViaStartConnectionProcess() )
      {
         setNextState( getStateManager().getHiddenState() );
      }
      else
      {
         setNextState( getStateManager().getMenuDisconnectedState() );
      }

      setTitle( Strings.getStrings().get( 0 ) );
      setMessage( Strings.getStrings().get( 8 ) );
      setDone( false );
      // The thread only waits for the search to stop, because the next state is already fixed
      // here.
      new Thread( this, THREAD_NAME ).start();
   }

   protected void runCancelingDeviceSearchState()
   {
      try
      {
         final IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();

         // After cancel returns, the loop polls isSearching every 250 ms and keeps waiting through
         // interrupts, so this thread ends only once the search has stopped.
         deviceSearch.cancel();

         while( deviceSearch.isSearching() )
         {
            try
            {
               Thread.sleep( 250 );
            }
            catch( InterruptedException ex )
            {
               // continue on
            }
         }
      }
      catch( IOException e )
      {
         // ignored
      }
      catch( Throwable e )
      {
         try
         {
            System.err.println( "Caught " + e.getClass().getName() + " while canceling device search :" + e.getMessage() );
            e.printStackTrace();
         }
         catch( Throwable e1 )
         {
            // If even reporting the error throws, done is still set before rethrowing, so the
            // dialog is not left waiting on an unfinished state.
            setDone( true );
            throw e1;
         }
      }

      setDone( true );
   }

   void initConnectingState()
   {
      // currently nothing to do
   }

   /**
    * Must be called before start for a connecting state, since startConnectingState reads the
    * connector's name.
    */
   void setStreamConnectorConnectingState( IStreamConnector streamConnector )
   {
      connector = streamConnector;
   }

   /**
    * May stay null; it is passed through unchanged to every connection-failed state built below.
    */
   void setPostFailMessageStateConnectingState( State postFailMessageState )
   {
      this.postFailMessageState = postFailMessageState;
   }

   protected void startConnectingState()
   {
      setDone( false );

      setTitle( Strings.getStrings().get( 0 ) );
      setMessage( Strings.getStrings().get( 10, new String[] { connector.getName() } ) );

      // Default outcome is a connection failure with no exception, and it is kept if connect
      // returns without connecting.
      setNextState( getStateManager().getConnectionFailedMessageDialogState( null, postFailMessageState ) );

      new Thread( this, THREAD_NAME ).start();
   }

   protected void runConnectingState()
   {
      try
      {
         final Controller controller = getStateManager().getController();

         try
         {
            // Recorded before the attempt, so the last attempted connector is known even when
            // connect throws.
            getStateManager().setLastAttemptedConnection( connector );
            controller.connect( connector );
         }
         catch( SecurityException ex )
         {
            // Replaces the default failure state with one that carries the cause.
            setNextState( getStateManager().getConnectionFailedMessageDialogState( ex, postFailMessageState ) );
         }
         catch( IOException ex )
         {
            setNextState( getStateManager().getConnectionFailedMessageDialogState( ex, postFailMessageState ) );
         }

         // Success is judged by the controller's state after the attempt, not by whether connect
         // threw. Only then is the connector stored as the last working one.
         if( controller.isConnected() )
         {
            getStateManager().setLastStreamConnector( connector );

            setNextState( getStateManager().getConnectionWorkedMessageDialogState() );
         }
      }
      catch( Throwable e )
      {
         try
         {
            System.err.println( "Caught " + e.getClass().getName() + " while connecting :" + e.getMessage() );
            e.printStackTrace();

            // we should jump to ConnectionFailedMessageDialog
            setNextState( getStateManager().getConnectionFailedMessageDialogState( null, postFailMessageState ) );
         }
         catch( Throwable e1 )
         {
            setDone( true );
            throw e1;
         }
      }

      setDone( true );
   }

   void initDisconnectingState()
   {
      // currently there is nothing to do
   }

   protected void startDisconnectingState()
   {
      setDone( false );

      setTitle( Strings.getStrings().get( 0 ) );
      IStreamConnector streamConnector = getStateManager().getLastStreamConnector();
      // Reads the name of the connector recorded by the last successful connection.
      setMessage( Strings.getStrings().get( 13, new String[] { streamConnector.getName() } ) );
      // Default outcome is failure; runDisconnectingState switches to the success state only when
      // the controller reports it is disconnected.
      setNextState( getStateManager().getDisconnectFailedMessageDialogState() );

      new Thread( this, THREAD_NAME ).start();
   }

   protected void runDisconnectingState()
   {
      try
      {
         Controller controller = getStateManager().getController();

         try
         {
            controller.disconnect();
         }
         catch( IOException ex )
         {
            // we should jump to DisconnectFailedMessageDialog which is already there by default
         }

         // An IOException from disconnect was swallowed above, so the outcome is decided only by
         // this check.
         if( !controller.isConnected() )
         {
            setNextState( getStateManager().getDisconnectWorkedMessageDialogState() );

         }

      }
      catch( Throwable e )
      {
         try
         {
            System.err.println( "Caught " + e.getClass().getName() + " while disconnecting :" + e.getMessage() );
            e.printStackTrace();
         }
         catch( Throwable e1 )
         {
            setDone( true );
            throw e1;
         }

      }

      setDone( true );
   }

   void initSearchingForDevicesState()
   {
      // Canceling the dialog while searching moves to the canceling-device-search state, which
      // stops the search in the background.
      setCancelState( getStateManager().getCancelingDeviceSearchState() );
   }

   protected void startSearchingForDevicesState()
   {
      setDone( false );

      setTitle( Strings.getStrings().get( 0 ) );
      setMessage( Strings.getStrings().get( 5 ) );

      // This default outcome covers a search that finds nothing or returns a null list.
      setNextState( getStateManager().getFoundNoDevicesDialogState() );

      new Thread( this, THREAD_NAME ).start();
   }

   protected void runSearchingForDevicesState()
   {
      try
      {
         final IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();

         try
         {
            // The search receives this object as its IProgressMonitor.
            deviceSearch.findDevices( this );
            final Vector<IStreamConnector> streamConnectorList = deviceSearch.getStreamConnectorList();

            if( streamConnectorList != null )
            {
               // Only a non-empty connector list switches to the discovered-device list; for
               // example, an empty Vector keeps the found-no-devices state.
               if( streamConnectorList.size() > 0 )
               {
                  setNextState( getStateManager().getShowingDiscoveredDeviceListState() );
               }
            }
         }
         catch( SecurityException ex )
         {
            setNextState( getStateManager().getDeviceSearchErrorMessageState( ex ) );
         }
         catch( IOException ex )
         {
            setNextState( getStateManager().getDeviceSearchErrorMessageState( ex ) );
         }
      }
      catch( Throwable e )
      {
         try
         {
            System.err.println( "Caught " + e.getClass().getName() + " while searching for devices :" + e.getMessage() );
            e.printStackTrace();

            // Unlike the cancel and disconnect tasks, an unexpected failure here is shown through
            // the search error state.
            setNextState( getStateManager().getDeviceSearchErrorMessageState( e ) );
         }
         catch( Throwable e1 )
         {
            setDone( true );
            throw e1;
         }
      }

      setDone( true );
   }

   // ////////////////////////////////////////////////////////////////////////////////////////////////////////
   // IProgressMonitor methods

   public void setMessage( String message )
   {
      // Public override that satisfies IProgressMonitor by forwarding the message unchanged to the
      // dialog state.
      super.setMessage( message );
   }
}
