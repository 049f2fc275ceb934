/*
 * Receives analytics messages and routes each named event to one of two sinks by its "_o" origin.
 * Messages without extras or without a "name" are dropped, and a missing "params" bundle becomes
 * an empty one. Params tagged "clx" go to crashlyticsListener, and all others go to
 * analyticsListener.
 */
package analytics;

import android.os.Bundle;

import java.util.Locale;

import connector.AnalyticsApi;

import logging.Logger;

import events.EventSink;

class AnalyticsListener implements AnalyticsApi.MessageListener {
    private EventSink crashlyticsListener;
    private EventSink analyticsListener;

    private static void dispatch(EventSink sink, String name, Bundle extras) {
        // The sinks stay null until the setters run, so events that arrive earlier are discarded
        // without notice.
        if (sink == null) {
            return;
        }

        sink.onEvent(name, extras);

    }

    private void dispatchEvent(String name, Bundle params) {
        String origin = params.getString("_o");
        // Example: params with "_o" = "clx" go to crashlyticsListener, while "_o" = "app" or no
        // "_o" at all go to analyticsListener.
        EventSink sink = "clx".equals(origin) ? crashlyticsListener : analyticsListener;
        dispatch(sink, name, params);
    }


    @Override
    public void onMessage(int id, Bundle extras) {
        Logger.getInstance().info(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, extras));
        if (extras == null) {
            return;

        }

        String eventName = extras.getString("name");
        if (eventName == null) {
            return;
        }

        Bundle params = extras.getBundle("params");
        if (params == null) {
            params = new Bundle();

        }

        dispatchEvent(eventName, params);
    }


    public void setAnalyticsListener(EventSink sink) {
        analyticsListener = sink;
    }

    public void setCrashlyticsListener(EventSink sink) {
        crashlyticsListener = sink;
    }
}
