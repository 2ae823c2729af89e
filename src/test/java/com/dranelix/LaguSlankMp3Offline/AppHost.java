package com.dranelix.LaguSlankMp3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, which starts no service by itself: it
 * creates the app's real services, hands their binders to the app's bindService calls, delivers
 * the intents that the app starts its services with, and tells the media player what the media
 * holds. The start example and the tests share it.
 */
public final class AppHost
{
    /** The length that the host's media player gives every track. */
    public static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    private AppHost()
    {
    }

    /** Starts the host as a new process would: the app's and the support library's statics start empty. */
    public static AppHost start()
    {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        Audio619335_PlaylistManager.setCurrentPlaylist(null);
        AppHost host = new AppHost();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // the cache service's binder first: the audio service binds it when it is created
        host.registerBinder(AudioCacheService.class, AudioCacheService.ACTION_START);
        host.registerBinder(AudioService.class, "com.dranelix.LaguSlankMp3Offline.audio.action.START");
        host.registerBinder(AudioService.class, "com.dranelix.LaguSlankMp3Offline.audio.action.PLAY");
        return host;
    }

    private static void clearStatic(Class<?> owner, String name)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private void registerBinder(Class<? extends Service> serviceClass, String action)
    {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** The one instance of a service class that the host created (it creates it on first use). */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<T> controller = (ServiceController<T>)controllers.get(serviceClass);
        if (controller == null)
        {
            controller = Robolectric.buildService(serviceClass).create();
            controllers.put(serviceClass, controller);
        }
        return controller.get();
    }

    /** Starts the launcher activity, with extras when given, and delivers what it starts. */
    public ActivityController<Audio619335> launch(Intent extras)
    {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null)
            launcher.putExtras(extras);
        ActivityController<Audio619335> controller = Robolectric.buildActivity(Audio619335.class, launcher).setup();
        pump();
        return controller;
    }

    /** Runs the main looper and delivers every started service intent until none is left. */
    public void pump()
    {
        for (int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Pumps until the condition holds, for work that the app does on other threads. */
    public void pumpUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands one intent to the service that it names, as the system would. */
    @SuppressWarnings("unchecked")
    public void deliver(Intent intent)
    {
        try
        {
            Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass);
            if (service instanceof IntentService)
            {
                Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(service, intent);
            }
            else
            {
                controllers.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** What the screen shows: its title, the track rows and the controls' state. */
    public static String describe(Audio619335 screen)
    {
        StringBuilder text = new StringBuilder();
        text.append("title: ").append(screen.getSupportActionBar() != null
                ? screen.getSupportActionBar().getTitle() : screen.getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            text.append("row ").append(i).append(": ").append(texts(list.getChildAt(i))).append('\n');
        text.append("now playing: ").append(((TextView)screen.findViewById(R.id.track_title)).getText()).append('\n');
        text.append("time: ").append(((TextView)screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView)screen.findViewById(R.id.time_total)).getText()).append('\n');
        text.append("controls: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append(", seek bar ").append(screen.findViewById(R.id.seekbar).isEnabled() ? "on" : "off").append('\n');
        return text.toString();
    }

    /** Long-presses a row of the screen's list and returns the context menu that opens. */
    public static AlertDialog longPress(Audio619335 screen, int row)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        if (!list.getChildAt(row).performLongClick())
            throw new AssertionError("row " + row + " opens no menu");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    public static List<String> entries(AlertDialog menu)
    {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getItem(i).toString());
        return titles;
    }

    /** Taps an entry of an open context menu, as a user chooses it. */
    public static void choose(AlertDialog menu, String entry)
    {
        int index = entries(menu).indexOf(entry);
        if (index < 0)
            throw new AssertionError(entry + " is not in " + entries(menu));
        shadowOf(menu.getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
            return ((TextView)view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                String child = texts(((ViewGroup)view).getChildAt(i)).trim();
                if (child.length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        return text.toString();
    }
}
