package com.zendenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zendenex.app.media.MediaService;
import com.zendenex.app.sync.data.database.AppDatabase;
import com.zendenex.app.sync.data.database.ExoAwareLocalDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: what the system would do for the app (WorkManager's start,
 * binding the media browser to the service) and no more.
 */
public class AppHost {

    public final ServiceController<MediaService> service;
    public final ActivityController<MainActivity> activity;

    public AppHost() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public AppHost(Intent launchIntent) {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        service = Robolectric.buildService(MediaService.class);
        routeSessionCommands(service.get());
        service.create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    }

    /**
     * One app process per test: the process-wide singletons (the Room database, media3's download
     * service helpers) start afresh, as they would in a new process.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ExoAwareLocalDatabase.class, "removedStaleDownloads", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /**
     * Hands the intents the app started the media service with to the running service, as the
     * system does, and returns them.
     */
    public List<Intent> deliverServiceStarts() {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.get().onStartCommand(intent, 0, 0);
                delivered.add(intent);
            }
        }
        return delivered;
    }

    /**
     * The platform's media session service passes a controller's transport calls to the session's
     * callback; Robolectric's own session service drops them.
     */
    private static void routeSessionCommands(Context context) {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        ISessionManager sessions = ReflectionHelpers.getField(manager, "mService");
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (p, m, args) -> {
            Object created = m.invoke(sessions, args);
            if (!m.getName().equals("createSession")) {
                return created;
            }
            ISession session = (ISession) created;
            ISessionCallback callback = (ISessionCallback) args[1];
            ISessionController controller = session.getController();
            ISessionController routed = proxy(ISessionController.class, (cp, cm, cargs) -> {
                String name = cm.getName().replaceFirst("^send", "");
                int count = cargs == null ? 0 : cargs.length;
                for (Method target : ISessionCallback.class.getMethods()) {
                    if (count > 0 && target.getName().equalsIgnoreCase("on" + name) && target.getParameterCount() == count + 2) {
                        Object[] targetArgs = new Object[count + 2];
                        targetArgs[0] = cargs[0];
                        targetArgs[1] = Process.myPid();
                        targetArgs[2] = Process.myUid();
                        System.arraycopy(cargs, 1, targetArgs, 3, count - 1);
                        return target.invoke(callback, targetArgs);
                    }
                }
                return cm.invoke(controller, cargs);
            });
            return proxy(ISession.class, (sp, sm, sargs) -> sm.getName().equals("getController") ? routed : sm.invoke(session, sargs));
        }));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    public MainActivity main() {
        return activity.get();
    }

    public ShadowWebView webView() {
        return shadowOf((WebView) ((ViewGroup) main().findViewById(R.id.webViewContainer)).getChildAt(0));
    }

    public Map<String, Object> bridges() {
        return ReflectionHelpers.getField(webView(), "javascriptInterfaces");
    }

    public void close() {
        activity.pause().stop().destroy();
        service.destroy();
    }
}
