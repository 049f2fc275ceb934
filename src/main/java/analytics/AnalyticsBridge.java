/*
 * Bridges a deferred analytics connector to event and listener consumers, and uses default
 * handlers until the connector arrives. The constructor asks the connector for a callback. Until
 * that callback fires, events go to the default event listener, and each added listener is
 * registered on the default delegate and also queued. onConnectorAvailable registers an
 * AnalyticsListener with the API; if that works, it replays the queue into a new registry and
 * swaps both volatile fields under the lock that addListener takes. The lambdas from
 * getEventHandler and getListener read the fields on every call, so their holders follow the swap.
 */
package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import deferred.AnalyticsConnector;
import deferred.DeferredConnector;

import connector.AnalyticsApi;

import logging.Logger;

import events.ConnectorAdapter;
import events.DefaultEventListener;
import events.EventListener;
import events.ListenerRegistry;
import events.ThrottledSink;

import listeners.ConnectorListener;
import listeners.DefaultListenerDelegate;
import listeners.ListenerDelegate;

public class AnalyticsBridge {
  private final AnalyticsConnector analyticsConnector;
  /**
   * Raw list of ConnectorListener objects added while the default delegate was in place; it is
   * only touched inside synchronized (this).
   */
  private final List pendingListeners;
  /**
   * Both handler fields are volatile because forwardEvent reads eventListener without the lock;
   * they are replaced together once the connector is available.
   */
  private volatile ListenerDelegate listenerDelegate;
  private volatile EventListener eventListener;


  public AnalyticsBridge(AnalyticsConnector connector) {
    this(connector, new DefaultListenerDelegate(), new DefaultEventListener());
  }

  private void registerListener() {
    analyticsConnector.whenAvailable(deferredConnector -> onConnectorAvailable(deferredConnector));
  }


  private void forwardEvent(String event, Bundle params) {
    eventListener.logEvent(event, params);
  }

  private void addListener(ConnectorListener listener) {
    // Holding the lock ties the instanceof check and the registration to the swap, so a listener
    // cannot reach the default delegate after the queue has already been replayed.
    synchronized (this) {
      // Listeners added before the connector is available are kept so they can be moved over later.
      if (listenerDelegate instanceof DefaultListenerDelegate) {
        pendingListeners.add(listener);
      }
      listenerDelegate.register(listener);
    }
  }


  private void onConnectorAvailable(DeferredConnector deferredConnector) {
    Logger.getInstance().debug("AnalyticsConnector now available.");
    AnalyticsApi analyticsApi = (AnalyticsApi) deferredConnector.get();
    ConnectorAdapter adapter = new ConnectorAdapter(analyticsApi);
    AnalyticsListener analyticsListener = new AnalyticsListener();

    // Null means neither origin could be registered, and the defaults then stay in place for the
    // life of the bridge.
    AnalyticsApi.ListenerHandle handle = registerCrashlyticsListener(analyticsApi, analyticsListener);
    if (handle != null) {
      Logger.getInstance().debug("Registered Firebase Analytics listener.");
      ListenerRegistry analyticsSink = new ListenerRegistry();
      // Events with the "clx" origin reach the adapter through this sink, which is given a 500 ms
      // window; what it does with that window is up to ThrottledSink.
      ThrottledSink crashlyticsSink =
              new ThrottledSink(adapter, 500, TimeUnit.MILLISECONDS);

      synchronized (this) {
        Iterator iterator = pendingListeners.iterator();

        while (iterator.hasNext()) {
          ConnectorListener connectorListener = (ConnectorListener) iterator.next();
          analyticsSink.register(connectorListener);
        }

        analyticsListener.setAnalyticsListener(analyticsSink);
        analyticsListener.setCrashlyticsListener(crashlyticsSink);
        listenerDelegate = analyticsSink;
        eventListener = crashlyticsSink;
      }
    } else {
      Logger.getInstance().warn("Could not register Firebase Analytics listener; a listener is already registered.");
    }
  }


  private static AnalyticsApi.ListenerHandle registerCrashlyticsListener(AnalyticsApi analyticsApi, final AnalyticsListener listener) {
    // Tries the "clx" origin first and falls back to "crash"; a handle from the fallback only adds
    // a warning and is used the same way.
    AnalyticsApi.ListenerHandle listenerHandle = analyticsApi.registerListener("clx", listener);
    if (listenerHandle == null) {
      Logger.getInstance().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
      listenerHandle = analyticsApi.registerListener("crash", listener);
      if (listenerHandle != null) {
        Logger.getInstance().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with " +
                        "Crashlytics, please update to the latest version.");
      }
    }

    return listenerHandle;
  }

  public EventListener getEventHandler() {
    return (event, params) -> forwardEvent(event, params);
  }

  public ListenerDelegate getListener() {
    return listener -> addListener(listener);
  }

  /**
   * Fields are assigned before registerListener, so the connector callback finds the queue and
   * both defaults set whenever it runs.
   */
  public AnalyticsBridge(AnalyticsConnector connector, ListenerDelegate delegate, EventListener listener) {
    analyticsConnector = connector;
    listenerDelegate = delegate;
    pendingListeners = new ArrayList();
    eventListener = listener;
    registerListener();
  }

}
