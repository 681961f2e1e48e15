package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays Android's part in the tests: it hands started services their intents, runs the main
 * looper, records local broadcasts and serves files on 127.0.0.1.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper, a layout pass included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Hands the intent to the IntentService's worker step, on the calling thread. */
    static void handle(Service service, Intent intent) {
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service that a recorded intent names, hands it the intent and ends it, as Android does. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws ClassNotFoundException {
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<Service> controller = Robolectric.buildService(type, intent).create();
        handle(controller.get(), intent);
        controller.destroy();
        idle();
    }

    /** Runs each service started so far, and each that they start, in order. */
    static void drain() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    /** Hands the local broadcasts of the given actions to the receiver, after those registered before. */
    static void listen(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** Records the local broadcasts of the given actions, in order. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        listen(received::add, actions);
        return received;
    }

    /** An HTTP server on 127.0.0.1 only, on a free port. */
    static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the path with the status, the content type and the whole body. */
    static void serve(HttpServer server, String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
